package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

/** Job 2: sign in by SMS code, set the nickname; a wrong code is refused. */
public class LoginTest extends AppTest {

    @Test public void smsLoginThenNickname() {
        LoginActivity a = start(LoginActivity.class);
        type(root(a), "手机号", "13812345678");
        tap(root(a), "获取验证码");
        waitFor(() -> shows(root(a), "重新获取"));
        type(root(a), "验证码", "000000".equals(server.smsCode("13812345678")) ? "111111" : "000000");
        tap(root(a), "登录");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shows(root(a), "验证码错误"));
        assertFalse(Session.isLoggedIn(a));

        type(root(a), "验证码", server.smsCode("13812345678"));
        tap(root(a), "登录");
        waitFor(() -> shows(dialogRoot(), "设置昵称"));
        type(dialogRoot(), "昵称", "老王");
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(a::isFinishing);
        assertTrue(Session.isLoggedIn(a));
        assertEquals("老王", Session.user(a).optString("nickname"));
    }
}
