/*
 * Drives LoginActivity through an SMS sign-in that is first refused for a wrong code and then
 * accepted, and that ends with the nickname dialog a new account is shown. It also covers a
 * password sign-in after the password has been set through the API and the session cleared.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;

/** Job 2: sign in by SMS code, set the nickname; a wrong code is refused; sign in by password. */
public class LoginTest extends AppTest {

    @Test public void smsLoginThenNickname() {
        LoginActivity a = start(LoginActivity.class);
        type(root(a), "手机号", "13812345678");
        tap(root(a), "获取验证码");
        waitFor(() -> shows(root(a), "重新获取"));
        // The typed code is chosen to differ from the one the server issued, so this attempt is
        // sure to fail.
        type(root(a), "验证码", "000000".equals(server.smsCode("13812345678")) ? "111111" : "000000");
        tap(root(a), "登录");
        // Each login tap raises an alert dialog, and the request goes ahead only after its
        // positive button.
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shows(root(a), "验证码错误"));
        assertFalse(Session.isLoggedIn(a));

        type(root(a), "验证码", server.smsCode("13812345678"));
        tap(root(a), "登录");
        // This number was never given a profile, so a successful sign-in asks for a nickname
        // before the activity finishes.
        waitFor(() -> shows(dialogRoot(), "设置昵称"));
        type(dialogRoot(), "昵称", "老王");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(Session.isLoggedIn(a));
        assertEquals("老王", Session.user(a).optString("nickname"));
    }

    @Test public void passwordLogin() throws Exception {
        signIn("13812345679");
        Api.post(context(), "/auth/password", new JSONObject().put("oldPassword", "").put("newPassword", "secret6"));
        // Clearing the session forces the login screen to sign in with the password just set.
        Session.clear(context());
        LoginActivity a = start(LoginActivity.class);
        tap(root(a), "密码登录");
        type(root(a), "请输入手机号或用户名", "13812345679");
        type(root(a), "请输入密码", "secret6");
        tap(root(a), "登录");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(Session.isLoggedIn(a));
    }
}
