/*
 * Publishes an update package on the server and checks the update flow. The automatic check offers
 * it, downloads it and passes the exact bytes to the installer. A version skipped with "稍后" is
 * offered again only by a manual check, and an older version is reported as already current. A
 * forced update hides "稍后", and a download whose SHA-256 does not match fails and leaves no file.
 */
package com.tordadex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.util.Random;

/** Job 13: an offered update downloads, passes its checksum and reaches the installer; skipping and forcing. */
public class UpdateTest extends AppTest {
    /**
     * A fixed seed gives the same 40,000 package bytes in every run, so the bytes the installer
     * reads can be compared with them exactly.
     */
    static byte[] apk = new byte[40000];
    static { new Random(13).nextBytes(apk); }

    @Before public void allowInstalls() {
        // Allowing package installs lets the flow reach the install intent without first asking
        // for the install permission.
        shadowOf(context().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After public void closeDialog() {
        // The latest dialog is kept across tests, so a dialog left open could satisfy the next
        // test's dialog checks.
        if (dialogRoot() != null) ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void autoCheckDownloadsVerifiesAndInstalls() throws Exception {
        server.publishUpdate(apk, 2, "1.1", false);
        MainActivity a = start(MainActivity.class);
        waitFor(() -> shows(dialogRoot(), "发现新版本"));
        tap(dialogRoot(), "立即更新");
        waitFor(() -> shows(dialogRoot(), "已下载完成"));
        tap(dialogRoot(), "立即安装");
        // The install intent must carry the APK MIME type, and the content behind its URI must
        // equal the published bytes.
        Intent install = shadowOf(a).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = a.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    @Test public void skippedVersionStaysQuietUntilCheckedByHand() throws Exception {
        signIn("13900000015");
        server.publishUpdate(apk, 3, "1.2", false);
        start(MainActivity.class);
        waitFor(() -> shows(dialogRoot(), "发现新版本"));
        tap(dialogRoot(), "稍后");
        MainActivity b = start(MainActivity.class);
        // The sleep and idle give the automatic check on the second MainActivity time to run, so
        // the missing dialog shows that skipping worked and not just that the check had not
        // finished.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shows(dialogRoot(), "发现新版本"));

        b.selectTab(3);
        tap(root(b), "通用设置");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shows(dialogRoot(), "发现新版本"));
        ShadowDialog.getLatestDialog().dismiss();

        // Publishing version 1 puts out a package that is not newer, so the manual check must say
        // the app is already up to date.
        server.publishUpdate(apk, 1, "1.0", false);
        tap(root(b), "通用设置");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "检查更新".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("当前已是最新版本"));
    }

    @Test public void forcedUpdateCannotBeSkippedAndBadChecksumIsDropped() throws Exception {
        server.publishUpdate(apk, 4, "2.0", true);
        // Version 4 is marked as ignored, but because it is forced the dialog must still appear,
        // with no way to skip it.
        Session.setIgnoredVersion(context(), 4);
        start(MainActivity.class);
        waitFor(() -> shows(dialogRoot(), "发现新版本"));
        assertFalse(shows(dialogRoot(), "稍后"));

        UpdateChecker.Info info = UpdateChecker.fetch();
        // Replacing the first two hex digits of the checksum makes the download fail verification.
        info.sha256 = "00" + info.sha256.substring(2);
        try {
            UpdateChecker.download(context(), info, null);
            fail("a package with the wrong checksum was kept");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("SHA-256"));
        }
        // After the failed check the downloaded file must not remain at its target path.
        assertFalse(UpdateChecker.targetFile(context(), info).exists());
    }
}
