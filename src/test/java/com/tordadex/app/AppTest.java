package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.tordadex.stubs.StubServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Shared setup: one stand-in server per test JVM, and helpers that find, tap and wait like a user. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static StubServer server;

    @Before public void startServer() {
        if (server == null) {
            server = StubServer.start(0);
            // An address given on the command line (README's start) wins over the in-process server.
            if (System.getProperty("tordadex.api") == null) System.setProperty("tordadex.api", "http://127.0.0.1:" + server.port());
        }
        Consent.mark(context());
        Onboarding.mark(context());
    }

    static Context context() { return RuntimeEnvironment.getApplication(); }

    /** Signs in through the server's SMS flow and stores the session as LoginActivity does. */
    static JSONObject signIn(String phone) throws Exception {
        return signIn(phone, true);
    }

    static JSONObject signIn(String phone, boolean profile) throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Api.post(a, "/auth/send-sms", new JSONObject().put("phone", phone));
        JSONObject d = Api.post(a, "/auth/sms-login",
                new JSONObject().put("phone", phone).put("code", server.smsCode(phone))).object();
        Session.saveLogin(a, d.getString("token"), d.getString("refreshToken"), d.optJSONObject("userInfo"));
        if (profile) Api.post(a, "/auth/complete-profile", new JSONObject().put("nickname", "测试"));
        return d;
    }

    /** A noisy JPEG, large enough for the stand-in to judge it usable; the seed picks the cow. */
    static Uri photo(long seed) throws Exception {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(seed);
        for (int x = 0; x < 320; x++) for (int y = 0; y < 240; y++) img.setRGB(x, y, r.nextInt());
        File f = File.createTempFile("cow", ".jpg");
        ImageIO.write(img, "jpg", f);
        return Uri.fromFile(f);
    }

    /** Adds a cattle to the signed-in user's herd by a photo estimate, as CameraActivity uploads. */
    static JSONObject cow(String breed, long seed) throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("breed", breed);
        byte[] jpeg = Files.readAllBytes(new File(photo(seed).getPath()).toPath());
        return Api.upload(context(), "/weight/estimate", new Api.Upload("image", jpeg, "c.jpg", form))
                .object().getJSONObject("cattle");
    }

    /** Waits for the activity that from starts next, checks its class and runs it. */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static <T extends Activity> T start(Class<T> c) {
        return Robolectric.buildActivity(c).setup().get();
    }

    /** Runs the main looper, its clock 50 ms a step, until the condition holds (background jobs post there). */
    static void waitFor(BooleanSupplier ok) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (ok.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out");
    }

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    static View dialogRoot() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (v == null) return out;
        if (type.isInstance(v) && v.isShown()) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** The view whose text is exactly the given text, else the first that contains it. */
    static TextView find(View root, String text) {
        TextView part = null;
        for (TextView t : all(root, TextView.class)) {
            String s = t.getText().toString();
            if (s.equals(text)) return t;
            if (part == null && s.contains(text)) part = t;
        }
        return part;
    }

    static boolean shows(View root, String text) { return find(root, text) != null; }

    /** Waits for a text, then taps it (or its nearest clickable parent). */
    static void tap(View root, String text) {
        waitFor(() -> target(root, text) != null);
        View v = target(root, text);
        while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        assertNotNull("nothing to tap at " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View target(View root, String text) {
        View t = find(root, text);
        if (t != null) return t;
        for (View v : all(root, View.class)) if (text.equals(String.valueOf(v.getContentDescription()))) return v;
        return null;
    }

    /** Picks an item of the latest list dialog. */
    static void choose(int item) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE / NEGATIVE) of the latest alert dialog. */
    static void press(int which) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into the field whose hint contains the given text. */
    static void type(View root, String hint, String value) {
        for (EditText e : all(root, EditText.class)) {
            if (e.getHint() != null && e.getHint().toString().contains(hint)) { e.setText(value); return; }
        }
        fail("no field " + hint);
    }
}
