/*
 * Drives RecognizeActivity through face registration, matching, history, and deletion from the
 * face library, then checks how RemoteImage handles a view that is given a new source before its
 * earlier load finishes. Each identify call sends a seeded photo through the gallery picker and
 * opens the ResultActivity that follows.
 */
package com.tordadex.app;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;

/** Job 7: an unseen face is registered, the same face then matches; the face library and history. */
public class FaceTest extends AppTest {

    /**
     * Seeding the photo with the same number yields the same random pixels, so two calls with
     * equal seeds upload the same image.
     */
    static ResultActivity identify(RecognizeActivity rec, long seed) throws Exception {
        tap(root(rec), "从相册选择");
        Intent pick = shadowOf(rec).getNextStartedActivity();
        shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo(seed)));
        return next(rec, ResultActivity.class);
    }

    @Test public void identifyNewThenMatched() throws Exception {
        signIn("13900000007");
        RecognizeActivity rec = start(RecognizeActivity.class);
        type(root(rec), "西门塔尔", "西门塔尔");
        type(root(rec), "便于日后查找", "花花");
        // The first upload of seed 71 must be filed as a new cow, and the second upload of that
        // seed must match it.
        ResultActivity first = identify(rec, 71);
        waitFor(() -> shows(root(first), "未命中，已按新牛建档"));
        ResultActivity second = identify(rec, 71);
        waitFor(() -> shows(root(second), "命中已有牛只"));

        tap(root(rec), "识别历史");
        ListActivity history = next(rec, ListActivity.class);
        waitFor(() -> shows(root(history), "MATCHED"));

        tap(root(rec), "牛脸库");
        ListActivity library = next(rec, ListActivity.class);
        // Tapping the name "花花" typed before identification opens a dialog, whose delete row then
        // needs a positive confirmation.
        tap(root(library), "花花");
        tap(dialogRoot(), "删除这头牛");
        press(AlertDialog.BUTTON_POSITIVE);
        // The library must fall back to its empty text, and the deleted name must be gone.
        waitFor(() -> shows(root(library), "暂无"));
        assertFalse(shows(root(library), "花花"));
    }

    /** A picture view rebound to a cow without a photo drops the earlier cow's pending photo. */
    @Test public void reboundViewDropsPendingPhoto() throws Exception {
        signIn("13900000018");
        String url = System.getProperty("tordadex.api") + cow("西门塔尔", 72).getString("imageUrl");
        ImageView view = new ImageView(context()), other = new ImageView(context());
        boolean[] late = {false}, done = {false};
        RemoteImage.load(url, view, 64, 64, new RemoteImage.Callback() {
            public void onLoaded(Bitmap b) { late[0] = true; }
            public void onFailed() { late[0] = true; }
        });
        // Rebinding view to a null URL happens before its first load can finish, so that load's
        // callback must never fire.
        RemoteImage.load(null, view, 64, 64, null);
        RemoteImage.load(url, other, 32, 32, new RemoteImage.Callback() {
            public void onLoaded(Bitmap b) { done[0] = true; }
            public void onFailed() { done[0] = true; }
        });
        // The load into other uses the same URL, so its completion shows that the fetch has
        // finished.
        waitFor(() -> done[0]);
        int[] steps = {0};
        // This spins the looper 11 more times, 50 ms of clock each, because the condition first
        // passes at steps = 11, giving any late callback for view time to post.
        waitFor(() -> ++steps[0] > 10);
        assertFalse(late[0]);
    }
}
