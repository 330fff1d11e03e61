/*
 * Signs in, gives CountActivity a temporary .mp4 of 200,000 random bytes as its picker result,
 * starts the count and waits for the net-passage line, which can appear only after the upload and
 * the polling of the task have finished.
 */
package com.tordadex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** Job 8: a video is uploaded, the task is polled, and the head-count shows. */
public class CountTest extends AppTest {

    @Test public void uploadPollResult() throws Exception {
        signIn("13900000008");
        byte[] video = new byte[200_000];
        new Random(8).nextBytes(video);
        File f = File.createTempFile("herd", ".mp4");
        Files.write(f.toPath(), video);

        CountActivity a = start(CountActivity.class);
        tap(root(a), "从相册选择视频");
        Intent pick = shadowOf(a).getNextStartedActivity();
        // The picker intent is answered directly with RESULT_OK and the file URI, so no real
        // picker runs.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        tap(root(a), "开始计数");
        waitFor(() -> shows(root(a), "净通过 = 进 "));
    }
}
