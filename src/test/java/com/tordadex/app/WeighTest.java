package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/** Job 5: a gallery photo is estimated, the result page shows it, the real weight is filled back. */
public class WeighTest extends AppTest {

    /** A noisy JPEG, large enough for the stand-in to judge it usable. */
    static Uri photo(long seed) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, r.nextInt());
        File f = File.createTempFile("cow", ".jpg");
        ImageIO.write(img, "jpg", f);
        return Uri.fromFile(f);
    }

    static <T extends Activity> T next(Activity from, Class<T> c) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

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
