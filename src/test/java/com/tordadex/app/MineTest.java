/*
 * Runs every row of the mine tab (tab 3) against the server: profile nickname, invite code,
 * password change, feedback, the order list, logout, and account deletion by SMS code. Changes are
 * checked through API calls and toasts, not only the screen.
 */
package com.tordadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 12: the mine tab edits the profile, invites, changes the password, sends feedback, lists orders, logs out and deletes the account. */
public class MineTest extends AppTest {

    @Test public void accountRows() throws Exception {
        String phone = "13900000012";
        signIn(phone);
        // Creates an order for the 50-point pack so the order list has a row to show.
        Api.post(context(), "/membership/orders", new JSONObject().put("kind", "pack").put("code", "pack50"));
        MainActivity a = start(MainActivity.class);
        a.selectTab(3);

        tap(root(a), "个人信息");
        ProfileActivity p = next(a, ProfileActivity.class);
        waitFor(() -> shows(root(p), "提交昵称并解除资料门"));
        type(root(p), "昵称（1–20 字）", "牛哥");
        tap(root(p), "提交昵称并解除资料门");
        waitFor(p::isFinishing);
        // The nickname is read back from the server, not from the screen.
        assertEquals("牛哥", Api.get(a, "/auth/userinfo", null).object().getString("nickname"));

        tap(root(a), "邀请好友");
        waitFor(() -> "邀请好友".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // The invite message has to begin with the code prefix "邀请码：NJ".
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("邀请码：NJ"));
        press(AlertDialog.BUTTON_NEGATIVE);

        tap(root(a), "修改密码");
        FormActivity pw = next(a, FormActivity.class);
        // type fills the first field whose hint matches, so "必填" is taken as the old-password
        // field and "至少 6 位" as the new one.
        type(root(pw), "必填", "x");
        type(root(pw), "至少 6 位", "secret6");
        tap(root(pw), "提交");
        waitFor(pw::isFinishing);
        // Signing in through the API with the new password is the only check that the change
        // reached the server.
        Api.post(a, "/auth/login", new JSONObject().put("username", phone).put("password", "secret6"));

        tap(root(a), "反馈建议");
        FormActivity fb = next(a, FormActivity.class);
        type(root(fb), "必填", "识别慢");
        tap(root(fb), "提交");
        waitFor(fb::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        tap(root(a), "我的订单");
        ListActivity o = next(a, ListActivity.class);
        // The order created at the start must appear with its pack name and its unpaid status.
        waitFor(() -> shows(root(o), "50 点数包"));
        assertTrue(shows(root(o), "待支付"));
    }

    @Test public void logoutThenDeleteAccount() throws Exception {
        String phone = "13900000013";
        signIn(phone);
        String token = Session.token(context());
        MainActivity a = start(MainActivity.class);
        a.selectTab(3);
        tap(root(a), "退出登录");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Session.isLoggedIn(a));
        // The saved token is replayed until the server refuses it, so the test passes once logout
        // has revoked it and fails if it is still accepted after the waitFor limit.
        waitFor(() -> {
            try { Api.postWithToken(a, "/auth/complete-profile", new JSONObject().put("nickname", "测试"), token); return false; }
            catch (Exception e) { return true; }
        });

        signIn(phone);
        a.selectTab(3);
        tap(root(a), "注销账号");
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming deletion opens a dialog that asks for the SMS code, with a note that the code
        // is valid for five minutes.
        waitFor(() -> shows(dialogRoot(), "5 分钟内有效"));
        type(dialogRoot(), "6 位验证码", server.smsCode(phone));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "账号已注销".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(Session.isLoggedIn(a));
        // With profile set to false, the new sign-in only reports whether the server sees a fresh
        // account, and it must because the old one was deleted.
        assertTrue(signIn(phone, false).getBoolean("isNewUser"));
    }
}
