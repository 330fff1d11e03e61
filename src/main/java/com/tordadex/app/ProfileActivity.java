/*
 * Loads the signed-in user's record from /auth/userinfo and shows one of four states in a
 * swappable status area: not logged in, loading, load error or loaded status. It also posts a
 * trimmed nickname to /auth/complete-profile. onCreate builds the fixed layout once and keeps two
 * containers, dynamicBox and dockHost, whose children every render method replaces. The phoneOk
 * field is set only from the latest server response and gates both the nickname field and the
 * submit button, so renderStatus and renderDockMain must run after it is assigned. A successful
 * submit stores the returned user object and closes the screen.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 完善资料页：读取当前资料状态（手机号、昵称、是否已完善），并提交昵称。
 * 缺手机号时昵称输入与提交按钮均禁用。
 */
public class ProfileActivity extends Activity {

    private static final int CARD_INSET_DP = 18;
    private static final String SUBMIT_LABEL = "提交昵称并解除资料门";
    private static final String HINT_NICK = "昵称（1–20 字）";
    private static final String HINT_NICK_DISABLED =
            "缺手机号时无法提交昵称（服务端会返回 4009）";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);

        // 标题栏
        root.addView(UiV7.topBar(this, "完善资料"), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout page = UiV7.page(this);
        page.addView(Ui.v6Note(this, "手机号 + 昵称齐全后，业务接口才能正常调用"
                + "（服务端 4009 资料门）。", 0), matchLp(12));
        page.addView(Ui.v6SectionHead(this, "当前资料状态", null, null), matchLp(0));
        dynamicBox = Ui.column(this);
        page.addView(dynamicBox, matchLp(0));
        page.addView(Ui.v6SectionHead(this, "设置昵称", null, null), matchLp(0));
        // Ui.v6Field is expected to fill slot 0 of this one-element array, which works as an out
        // parameter; nickname is read from it right after the call.
        EditText[] fieldOut = new EditText[1];
        page.addView(Ui.v6Field(this, "昵称", HINT_NICK, false, fieldOut), matchLp(0));
        nickname = fieldOut[0];
        page.addView(Ui.v6Note(this, "手机号只能经微信快捷验证、注册或管理端产生；"
                + "本客户端无法直接绑定，因此这里不提供手机号输入框（写了也提交不进去）。", 0), matchLp(16));

        // Height 0 with weight 1 gives the scroll area all vertical space left after the top bar
        // and the dock, keeping the dock at the bottom.
        root.addView(Ui.scroll(this, page), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // 底部按钮栏，随状态分支重绘
        dockHost = Ui.column(this);
        root.addView(dockHost, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // load runs last because it touches nickname and, through renderDock, dockHost, and both
        // must already exist.
        load();
    }

    private LinearLayout dynamicBox;
    private LinearLayout dockHost;
    private EditText nickname;
    /** 本次从服务端读到的 phone 是否非空（提交昵称的前置条件）。 */
    private boolean phoneOk = false;

    /**
     * Every call, including retries from the error card, starts again from the login check.
     * Tasks.go takes the request, a success handler and an error handler.
     */
    private void load() {
        // 重置为初始态：重试时不残留上一次的提交前置条件。
        phoneOk = false;
        nickname.setEnabled(true);
        nickname.setHint(HINT_NICK);
        if (!Session.isLoggedIn(this)) { renderUnlogged(); return; }
        renderLoading();
        Tasks.go(this,
                () -> Api.get(this, "/auth/userinfo", null),
                res -> {
                    JSONObject me = Render.object(res);
                    // Both a missing object and an empty {} go to the error card, so an empty
                    // reply is never shown as a finished profile.
                    if (me == null || me.length() == 0) {
                        // data 为空：明确提示错误，而不是当作资料已完善
                        renderError("服务端未返回用户资料对象（data 为空）。这不是「资料已完善」，请重试；"
                                + "若持续为空，请联系维护者。");
                        return;
                    }
                    Session.saveUser(this, me);
                    // The value is trimmed, so a phone made only of spaces counts as missing.
                    String phone = Ui.optStr(me, "phone").trim();
                    // phoneOk 仅取自本次服务端返回的 phone 字段。
                    phoneOk = !phone.isEmpty();
                    // A missing profileComplete defaults to false, which shows one of the two
                    // incomplete states.
                    boolean complete = me.optBoolean("profileComplete", false);
                    // 已有昵称时回显到输入框：优先 wxNickname，其次 nickname。
                    String nick = Ui.optStr(me, "wxNickname").trim();
                    if (nick.isEmpty()) nick = Ui.optStr(me, "nickname").trim();
                    // Only a non-empty name is written back. For example, wxNickname "" and
                    // nickname "Li" put "Li" in the field, while two empty names leave whatever
                    // the user already typed.
                    if (!nick.isEmpty()) nickname.setText(nick);
                    renderStatus(phone, nick, complete);
                },
                e -> renderError(e.getMessage()));
    }

    /** 宽度撑满、高度自适应，顶部间距为 topDp（dp）的布局参数。 */
    private LinearLayout.LayoutParams matchLp(int topDp) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Ui.dp converts the dp value to pixels for this context, so 12 means 12 dp on any screen
        // density.
        p.topMargin = Ui.dp(this, topDp);
        return p;
    }

    // ====== 状态渲染（只替换动态区内容） ======
    private void renderLoading() {
        dynamicBox.removeAllViews();
        dynamicBox.addView(Ui.v6Skeleton(this, 3), matchLp(0));
        TextView hint = Ui.tx(this, "正在从服务端读取资料…", 11.5f, 0xFF55655B, 400);
        hint.setGravity(Gravity.CENTER);
        dynamicBox.addView(hint, matchLp(8));
        // Called with no arguments, renderDock gets an empty array, so any is false and the dock
        // is hidden.
        renderDock();   // 加载中不显示按钮栏
    }

    private void renderError(String msg) {
        dynamicBox.removeAllViews();
        LinearLayout card = Ui.v6Card(this);
        card.addView(Ui.v6Empty(this, R.drawable.ic_warning, "资料读取失败",
                msg == null || msg.trim().isEmpty() ? "网络异常，请稍后重试" : msg, "重试", v -> load()), matchLp(0));
        dynamicBox.addView(card, matchLp(0));
        renderDock();   // 出错时不显示按钮栏
    }

    private void renderUnlogged() {
        dynamicBox.removeAllViews();
        LinearLayout card = Ui.v6Card(this);
        card.addView(Ui.v6KvView(this, "当前资料状态", Ui.v6Prov(this, "未登录", 3), true), matchLp(0));
        TextView tip = Ui.tx(this, "请先登录后再查看资料状态。", 15f, 0xFF55655B, 400);
        tip.setPadding(Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 12), Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 16));
        card.addView(tip);
        dynamicBox.addView(card, matchLp(0));
        // 未登录：只显示「去登录」按钮。
        renderDock(Ui.v6Primary(this, "去登录", v ->
                startActivity(new Intent(this, LoginActivity.class))));
    }

    private void renderStatus(String phone, String nick, boolean complete) {
        dynamicBox.removeAllViews();
        LinearLayout card = Ui.v6Card(this);
        // 状态卡：完善状态标签 + 脱敏手机号 + 当前昵称。
        card.addView(Ui.v6KvView(this, "状态",
                complete ? Ui.v6Prov(this, "已完善", 0)
                        : (phoneOk ? Ui.v6Prov(this, "待设置昵称", 1)
                                   : Ui.v6Prov(this, "缺手机号", 2)), true), matchLp(0));
        card.addView(Ui.v6Kv(this, "手机号", phoneOk ? mask(phone) : "未绑定", true), matchLp(0));
        card.addView(Ui.v6Kv(this, "当前昵称", nick.isEmpty() ? null : nick, true), matchLp(0));
        TextView note;
        if (complete) {
            note = Ui.tx(this, "资料已完善，业务接口可正常使用。可在此更新昵称。",
                    15f, 0xFF55655B, 400);
        } else if (!phoneOk) {
            // 缺手机号：本客户端无法补救，只能提示去其他渠道处理。
            note = Ui.tx(this, "不可自愈：这个账号缺手机号。手机号绑定目前只支持在微信小程序"
                    + "内完成，或由维护者在管理端补录 —— 这不是 App 故障，请到对应渠道"
                    + "处理后再回来。", 15f, 0xFFA05312, 400);
        } else {
            note = Ui.tx(this, "可自愈：手机号已绑定，只差确认昵称。提交后即可解除资料门。",
                    15f, 0xFFA05312, 400);
        }
        note.setLineSpacing(Ui.dp(this, 4), 1.0f);
        note.setPadding(Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 12), Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 16));
        card.addView(note);
        dynamicBox.addView(card, matchLp(0));

        // 仅在已绑定手机号时允许编辑昵称。
        nickname.setEnabled(phoneOk);
        if (!phoneOk) nickname.setHint(HINT_NICK_DISABLED);
        renderDockMain();
    }

    // ====== 底部按钮栏 ======
    /** phoneOk 时只有「提交昵称并解除资料门」；否则提交按钮禁用，并附「回到首页」。 */
    private void renderDockMain() {
        // The submit button is built in both branches; without a phone it stays visible but
        // disabled beside a way home.
        TextView submit = Ui.v6Primary(this, SUBMIT_LABEL, v -> submit());
        if (phoneOk) {
            renderDock(submit);
        } else {
            // 缺手机号：提交按钮禁用，另给「回到首页」出口。
            submit.setEnabled(false);
            TextView home = Ui.v6Secondary(this, "回到首页", v -> finish());
            renderDock(submit, home);
        }
    }

    /** 重绘底部按钮栏；没有按钮时隐藏。 */
    private void renderDock(View... actions) {
        if (dockHost == null) return;             // 按钮栏尚未创建时忽略
        dockHost.removeAllViews();
        // Only the first element decides visibility, so renderDock() or renderDock((View) null)
        // hides the dock.
        boolean any = actions != null && actions.length > 0 && actions[0] != null;
        dockHost.setVisibility(any ? View.VISIBLE : View.GONE);
        if (!any) return;
        dockHost.addView(Ui.v6Dock(this, actions), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void submit() {
        // Only emptiness after trimming is checked here, and an empty name is rejected before any
        // dialog or request.
        final String nick = nickname.getText().toString().trim();
        if (nick.isEmpty()) { Ui.toast(this, "请填写昵称"); return; }
        final Dialog pd = Ui.progress(this, "正在提交…");
        pd.show();
        Tasks.go(this,
                () -> {
                    JSONObject body = new JSONObject();
                    body.put("nickname", nick);
                    return Api.post(this, "/auth/complete-profile", body);
                },
                res -> {
                    // Both handlers dismiss the progress dialog first, so it closes whether the
                    // post succeeds or fails.
                    Ui.dismiss(pd);
                    JSONObject me = Render.object(res);
                    // The user is saved only when the reply holds an object, but the toast and
                    // finish run either way.
                    if (me != null) Session.saveUser(this, me);
                    Ui.toast(this, "资料已完善，现在可以使用拍照估重等功能了");
                    finish();
                },
                e -> {
                    Ui.dismiss(pd);
                    // 接口错误交给 Ui.handleError 统一处理，其余异常直接提示。
                    if (e instanceof Api.ApiException) {
                        Ui.handleError(this, (Api.ApiException) e);
                    } else {
                        Ui.toast(this, "提交失败：" + e.getMessage());
                    }
                });
    }

    private static String mask(String phone) {
        // The input here is already trimmed and non-empty. Under 7 characters shows "已绑定";
        // "1234567" becomes "123****4567", keeping the first 3 and last 4.
        if (phone == null || phone.length() < 7) return "已绑定";
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
