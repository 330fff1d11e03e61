package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


/** Job 5: a gallery photo is estimated, the result page shows it, the real weight is filled back. */
public class WeighTest extends AppTest {

    @Test public void photoEstimateThenBackfill() throws Exception {
        signIn("13900000005");
        CameraActivity cam = start(CameraActivity.class);
        tap(root(cam), "相册");
        Intent pick = shadowOf(cam).getNextStartedActivity();
        shadowOf(cam).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(5)));
        ResultActivity result = next(cam, ResultActivity.class);
        waitFor(() -> shows(root(result), "回填实际体重"));

        tap(root(result), "回填实际体重");
        FormActivity form = next(result, FormActivity.class);
        tap(root(form), "提交");
        assertEquals("「reallyWeight」是必填项", ShadowToast.getTextOfLatestToast());
        type(root(form), "必填", "432");
        tap(root(form), "提交");
        waitFor(form::isFinishing);
        JSONObject rec = Render.array(Api.get(form, "/weight/history", null)).getJSONObject(0);
        assertEquals(432, rec.getDouble("reallyWeight"), 0.01);
    }
}
