/*
 * Builds the account tab: a profile header, a points card, three menu cards and a footer, all
 * added to one body column that render() empties and refills from the session and two cached
 * fields. onShow() compares the current login state with the last rendered one and re-renders when
 * it differs. When logged in, it also starts two background requests. Their replies update the
 * stored user, the points text and the plan name, then call render() again. Row clicks check login
 * when tapped. Logout and successful account deletion both clear the session, reset the cached
 * fields, re-render and ask the host to switch to tab 0.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「我的」页：资料头部、点数卡、功能菜单与账号操作（邀请、退出登录、注销账号等）。
 */
public class MineScreen implements TabScreen {

    /**
     * Host activity. It supplies the context for every view and dialog and starts every intent;
     * selectTab casts it to MainActivity when it is one.
     */
    private final Activity activity;
    private LinearLayout page; // 页面容器；body 承载全部内容，便于整体重渲染
    /**
     * Column inside page that holds every section. render() returns early while it is null, which
     * can only happen before build() assigns it.
     */
    private LinearLayout body;

    // 上次渲染时的登录态（null=尚未渲染过）。onShow 据此决定：登录态变了才整页重渲染。
    private Boolean renderedLogged = null;

    // 防止重复发起请求。
    private boolean loadingUser = false;
    private boolean loadingMembership = false;

    // 点数显示文本（由 /membership/me 算出，未取到时为 null）。
    private String pointsText = null;
    // 套餐名（来自 /membership/me 的 planName，空串时不显示）。
    private String planName = "";

    /**
     * Builds and renders once at construction. renderedLogged stays null, so the first onShow()
     * renders again and records the login state it used.
     */
    public MineScreen(Activity activity) {
        this.activity = activity;
        build();
    }

    /**
     * Clipping is turned off on page and on body (including body's padding) so children are not
     * cut to their parent's bounds, which matters for the points card whose negative top margin
     * pulls it up into the header.
     */
    private void build() {
        page = UiV7.pageFlush(activity);
        page.setClipChildren(false);
        body = UiV7.column(activity);
        body.setClipChildren(false);
        body.setClipToPadding(false);
        page.addView(body, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        render();
    }

    @Override
    public View getView() {
        // page and body are created once in build() and reused by every later render(); only the
        // wrapper from Ui.scroll is made per call.
        return Ui.scroll(activity, page);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // This screen starts activities only with startActivity, never for a result, so it claims
        // no request code.
        return false;
    }

    @Override
    public void onShow() {
        // The null test forces a render on the first show. After that, only a flip between logged
        // in and logged out re-renders here. Clearing pointsText and planName first keeps the
        // previous account's values off the fresh page: the card shows "—" until /membership/me
        // answers.
        boolean logged = Session.isLoggedIn(activity);
        // 登录态变化时整页重渲染。
        if (renderedLogged == null || renderedLogged != logged) {
            renderedLogged = logged;
            pointsText = null;
            planName = "";
            render();
        }
        // Logged-out shows send no requests. When logged in, both refreshes start on every show,
        // and each one returns at once if its previous request has not finished.
        if (!logged) return;
        refreshUser();
        refreshMembership();
    }

    // ===== 渲染 =====

    private void render() {
        // Guard for a call made before build() has created body.
        if (body == null) return;
        // Every section is rebuilt from the session and the cached pointsText/planName. Reply
        // handlers therefore update the page by calling render() instead of changing individual
        // views.
        body.removeAllViews();
        boolean logged = Session.isLoggedIn(activity);
        // Login is read from the session here rather than from renderedLogged, so a render started
        // by a reply handler or by doLogout reflects the session as it is now.
        JSONObject user = logged ? Session.user(activity) : null;

        // 资料头部（含右上设置齿轮）。
        body.addView(buildHeader(logged, user), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 点数卡：负上边距，与头部部分重叠。
        body.addView(buildPointsCard(logged), blockLp(-24));

        // 常用功能。
        body.addView(buildCommonCard(), blockLp(16));

        // 记录与设置。
        body.addView(UiV7.sectionHead(activity, "记录与设置"), blockLp(16));
        // Cards right after a section head use a zero top margin so they sit directly under their
        // heading; the head itself carries the 16dp gap.
        body.addView(buildRecordsCard(), blockLp(0));

        // 关于与帮助。
        body.addView(UiV7.sectionHead(activity, "关于与帮助"), blockLp(16));
        body.addView(buildAboutCard(), blockLp(0));

        // 底部：退出登录（已登录）与版本号。
        body.addView(buildFooter(logged), blockLp(16));
    }

    /** 区块布局参数：左右边距 16dp，上边距 topDp（可为负）。 */
    private LinearLayout.LayoutParams blockLp(int topDp) {
        // All three margins go through Ui.dp. With topDp = -24 the points card begins 24dp above
        // the bottom of the header, which produces the overlap render() sets up.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(activity, topDp);
        lp.leftMargin = Ui.dp(activity, 16);
        lp.rightMargin = Ui.dp(activity, 16);
        return lp;
    }

    // ===== 资料头部 =====

    private View buildHeader(boolean logged, JSONObject user) {
        String name;
        String id;
        String avatar = null;
        String planText = null;
        // Logged in: the name comes from displayName, the ID line is "ID: " plus the user id, the
        // avatar goes through Ui.absUrl, and the plan is shown only when non-empty. Logged out:
        // fixed prompt texts and an empty avatar string.
        if (logged) {
            name = displayName(user);
            // user can be null while logged in, for example before any user has been stored. uid
            // is then the empty string and the line reads "ID: —".
            String uid = user == null ? "" : Ui.optStr(user, "id");
            id = "ID: " + (uid.isEmpty() ? "—" : uid);
            avatar = Ui.absUrl(Ui.optStr(user, "avatar"));
            // An empty or null planName is passed as null, not as an empty string.
            planText = (planName != null && !planName.isEmpty()) ? planName : null;
        } else {
            name = "未登录";
            id = "登录后同步牛只、档案与点数";
            avatar = "";
        }
        return UiV7.profileHeader(activity, avatar, name, id, planText,
                R.drawable.ic_gear,
                b -> { // 点齿轮：已登录→通用设置；未登录→提示登录
                    // Both handlers check the session when tapped, not when built, so a header
                    // rendered in one login state still routes correctly if the state changed
                    // afterwards.
                    if (!Session.isLoggedIn(activity)) promptLogin();
                    else showSettingsDialog();
                },
                b -> { // 点资料卡：已登录→个人资料；未登录→登录页
                    if (Session.isLoggedIn(activity)) {
                        activity.startActivity(new Intent(activity, ProfileActivity.class));
                    } else {
                        activity.startActivity(new Intent(activity, LoginActivity.class));
                    }
                });
    }

    /** 昵称取值优先级：wxNickname → nickname → username → phone → 登录名 → "养牛人"。 */
    private String displayName(JSONObject user) {
        // Each candidate is trimmed before the empty test, so whitespace-only values fall through.
        // Example: wxNickname " ", nickname "" and username "bob" yield "bob". When every field
        // and the session login name are blank, the fixed default name is returned.
        String name = Ui.optStr(user, "wxNickname").trim();
        if (name.isEmpty()) name = Ui.optStr(user, "nickname").trim();
        if (name.isEmpty()) name = Ui.optStr(user, "username").trim();
        if (name.isEmpty()) name = Ui.optStr(user, "phone").trim();
        if (name.isEmpty()) { // 退回会话中保存的登录名
            String u = Session.username(activity);
            name = u == null ? "" : u.trim();
        }
        return name.isEmpty() ? "养牛人" : name;
    }

    // ===== 我的点数卡 =====

    /** 我的点数卡：已登录显示点数与「充值」，未登录显示「—」与「登录」。 */
    private View buildPointsCard(boolean logged) {
        // Points appear only when logged in and a membership reply has set pointsText; otherwise
        // "—". The click handler reads the session at tap time, opening the recharge page when
        // logged in and the login page otherwise.
        String pointsDisplay = (logged && pointsText != null) ? pointsText : "—";
        String action = logged ? "充值" : "登录";
        return UiV7.pointsCard(activity, "我的点数", pointsDisplay, action, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (Session.isLoggedIn(activity)) openRecharge();
                else activity.startActivity(new Intent(activity, LoginActivity.class));
            }
        });
    }

    /** 打开充值页。 */
    private void openRecharge() {
        activity.startActivity(new Intent(activity, RechargeActivity.class));
    }

    // ===== 菜单卡 =====

    /** 常用功能卡：我的订单 / 邀请好友 / 联系客服 / 系统设置 / 关于我们。 */
    private View buildCommonCard() {
        // Every row goes through menuRow, so each action runs only for a logged-in user. The
        // "about" row's subtitle is "v" plus the current version name.
        LinearLayout c = UiV7.cardPlain(activity);
        c.addView(menuRow(R.drawable.ic_receipt, "我的订单", null,
                new View.OnClickListener() { @Override public void onClick(View v) { openOrders(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_person_plus, "邀请好友", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showInvite(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_headset, "联系客服", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showContact(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_gear, "系统设置", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showSettingsDialog(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_info, "关于我们",
                "v" + UpdateChecker.currentName(activity),
                new View.OnClickListener() { @Override public void onClick(View v) { showAbout(); } }));
        return c;
    }

    /** 记录与设置卡：估重记录 / 个人信息 / 修改密码 / 隐私设置 / 通用设置 / 注销账号。 */
    private View buildRecordsCard() {
        LinearLayout c = UiV7.cardPlain(activity);
        c.addView(menuRow(R.drawable.ic_records, "估重记录", null,
                new View.OnClickListener() { @Override public void onClick(View v) { openHistory(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_mine, "个人信息", null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    activity.startActivity(new Intent(activity, ProfileActivity.class));
                } }));
        c.addView(UiV7.divider(activity));
        // 修改密码：旧密码 + 新密码，表单提交到 /auth/password。
        c.addView(menuRow(R.drawable.ic_lock, "修改密码", null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Field spec handed to FormActivity as a JSON array string. Each entry has a
                    // key, a label and an input type. The form submits to /auth/password, and the
                    // final argument is null.
                    String fields = "["
                            + "{\"key\":\"oldPassword\",\"label\":\"当前密码\",\"type\":\"password\"},"
                            + "{\"key\":\"newPassword\",\"label\":\"新密码（至少 6 位）\",\"type\":\"password\"}"
                            + "]";
                    FormActivity.open(activity, "修改密码", "/auth/password", fields, null);
                } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_shield, "隐私设置", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showPrivacyDialog(); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_settings, "通用设置", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showSettingsDialog(); } }));
        c.addView(UiV7.divider(activity));
        // 注销账号为破坏性操作 → 红色行，走短信验证码确认，见 showDeleteAccount。
        c.addView(dangerRow(R.drawable.ic_warning, "注销账号", "删除账号与个人资料，不可恢复",
                new View.OnClickListener() { @Override public void onClick(View v) { showDeleteAccount(); } }));
        return c;
    }

    /** 关于与帮助卡：常见问题 / 反馈建议 / 隐私政策 / 用户协议，非应用商店版另有检查更新。 */
    private View buildAboutCard() {
        LinearLayout c = UiV7.cardPlain(activity);
        c.addView(menuRow(R.drawable.ic_help, "常见问题", null,
                new View.OnClickListener() { @Override public void onClick(View v) { showFaq(); } }));
        c.addView(UiV7.divider(activity));
        // 反馈建议：内容 + 联系方式，表单提交到 /feedback。
        c.addView(menuRow(R.drawable.ic_feedback, "反馈建议", null,
                new View.OnClickListener() { @Override public void onClick(View v) {
                    // Same field-spec format as the password form, with text inputs for the
                    // content and an optional contact, submitted to /feedback.
                    String fields = "["
                            + "{\"key\":\"content\",\"label\":\"问题或建议\",\"type\":\"text\"},"
                            + "{\"key\":\"contact\",\"label\":\"联系方式（选填）\",\"type\":\"text\"}"
                            + "]";
                    FormActivity.open(activity, "意见反馈", "/feedback", fields, null);
                } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_privacy, "隐私政策", null,
                new View.OnClickListener() { @Override public void onClick(View v) { openUrl("https://www.app.example/privacy/"); } }));
        c.addView(UiV7.divider(activity));
        c.addView(menuRow(R.drawable.ic_info, "用户协议", null,
                new View.OnClickListener() { @Override public void onClick(View v) { openUrl("https://www.app.example/terms/"); } }));
        // Build.isStore decides whether the check-update row exists at all. In store builds the
        // card ends with the terms row.
        if (!Build.isStore(activity)) { // 检查更新仅在非应用商店分发版展示
            c.addView(UiV7.divider(activity));
            c.addView(menuRow(R.drawable.ic_refresh, "检查更新", null,
                    new View.OnClickListener() { @Override public void onClick(View v) { UpdateChecker.checkManually(activity); } }));
        }
        return c;
    }

    /** 菜单行：未登录时点击先提示登录。 */
    private View menuRow(int iconRes, String title, String sub, final View.OnClickListener action) {
        // Wraps action in a listener that checks login on each tap. A logged-out tap opens
        // promptLogin, and action is not run.
        return UiV7.menuRow(activity, iconRes, title, sub, new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!Session.isLoggedIn(activity)) { promptLogin(); return; }
                action.onClick(v);
            }
        });
    }

    /** 危险操作行（红色图标与标题），未登录时点击先提示登录。 */
    private View dangerRow(int iconRes, String title, String sub, final View.OnClickListener action) {
        // Laid out by hand so the icon and title can use the red colour: a 54dp minimum height,
        // then the icon, a text column with weight 1 that takes the remaining width, and a
        // chevron.
        LinearLayout r = UiV7.row(activity);
        r.setMinimumHeight(Ui.dp(activity, 54));
        r.setPadding(Ui.dp(activity, 16), 0, Ui.dp(activity, 12), 0);

        int red = 0xFFB03B31;
        r.addView(Ui.icon(activity, iconRes, 22, red));

        LinearLayout txt = UiV7.column(activity);
        LinearLayout.LayoutParams ltxt = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ltxt.leftMargin = Ui.dp(activity, 14);
        txt.setLayoutParams(ltxt);
        txt.addView(UiV7.text(activity, title, 15, red, 400));
        // The subtitle line is added only for a non-null, non-empty sub; otherwise the column
        // holds just the title.
        if (sub != null && !sub.isEmpty()) {
            txt.addView(UiV7.text(activity, sub, 11.5f, 0xFF5C6A61, 400));
        }
        r.addView(txt);
        r.addView(Ui.icon(activity, R.drawable.ic_chevron, 18, 0xFF5C6A61));

        // Same login gate as menuRow: a logged-out tap opens promptLogin instead of running
        // action.
        r.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!Session.isLoggedIn(activity)) { promptLogin(); return; }
                action.onClick(v);
            }
        });
        UiV7.press(r);
        return r;
    }

    // ===== 底部 =====

    /** 底部：已登录时先放退出登录按钮，再放版本号，均水平居中。 */
    private View buildFooter(boolean logged) {
        // Children are centred horizontally. The logout button exists only when render() saw a
        // logged-in session; the version line is always added.
        LinearLayout wrap = UiV7.column(activity);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);

        if (logged) {
            TextView logout = UiV7.text(activity, "退出登录", 14, 0xFFB03B31, 500);
            logout.setGravity(Gravity.CENTER);
            logout.setMinHeight(Ui.dp(activity, 48));
            logout.setPadding(Ui.dp(activity, 24), 0, Ui.dp(activity, 24), 0);
            // 透明底 + 点按涟漪
            logout.setBackground(Ui.ripple(activity,
                    new android.graphics.drawable.ColorDrawable(0),
                    0x1AB03B31, 999));
            // Logout goes through a confirmation dialog before doLogout runs.
            logout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmLogout(); }
            });
            wrap.addView(logout);
        }

        TextView foot = UiV7.text(activity, "v" + UpdateChecker.currentName(activity), 12, 0xFF5C6A61, 400);
        foot.setGravity(Gravity.CENTER);
        foot.setPadding(0, Ui.dp(activity, 8), 0, 0);
        wrap.addView(foot);
        return wrap;
    }

    // ===== 接口刷新 =====

    /** GET /auth/userinfo：缓存用户对象并重渲染。 */
    private void refreshUser() {
        // loadingUser is set before the request and cleared in both the reply and error handlers,
        // so a later onShow can try again. Only a non-null, non-empty object from Render.object is
        // saved and rendered; anything else leaves the stored user unchanged.
        if (loadingUser) return;
        loadingUser = true;
        Tasks.go(activity, () -> Api.get(activity, "/auth/userinfo", null),
                reply -> {
                    loadingUser = false;
                    JSONObject user = Render.object(reply);
                    if (user != null && user.length() != 0) {
                        Session.saveUser(activity, user);
                        render(); // 刷新头部（昵称/头像）
                    }
                },
                e -> { loadingUser = false; });
    }

    /**
     * <p>GET /membership/me：由 quotas 的 balance 算出点数（各项余额相同时取单值，否则求和；
     * 没有可用 balance 时为「—」），并取 planName，成功后重渲染。失败时保留原显示。</p>
     */
    private void refreshMembership() {
        if (loadingMembership) return;
        loadingMembership = true;
        // The JSON parsing and the points calculation run inside the request lambda, which hands a
        // Membership to the reply handler.
        Tasks.go(activity, () -> {
            JSONObject me = Api.get(activity, "/membership/me", null).object();
            Integer total = null; // null=没有可用的 balance
            JSONArray quotas = me == null ? null : me.optJSONArray("quotas");
            if (quotas != null) {
                int sum = 0;
                int max = Integer.MIN_VALUE;
                int min = Integer.MAX_VALUE;
                boolean hasBal = false;
                // Entries that are not objects, or whose balance is missing or null, are skipped.
                // Each remaining balance adds to sum and updates max and min. Example: 5, 5, 5
                // gives max == min, so 5 is shown. 3 and 7 give 10. A non-numeric balance is read
                // as 0 by optInt.
                for (int i = 0; i < quotas.length(); i++) {
                    JSONObject q = quotas.optJSONObject(i);
                    if (q == null || !q.has("balance") || q.isNull("balance")) continue;
                    hasBal = true;
                    int b = q.optInt("balance", 0);
                    sum += b;
                    if (b > max) max = b;
                    if (b < min) min = b;
                }
                // When no entry had a usable balance, or quotas is missing, total stays null and
                // the text becomes "—".
                if (hasBal) total = max == min ? max : sum; // 各项余额相同取单值，否则求和
            }
            // The plan name is trimmed; a null response gives an empty plan, which the header then
            // leaves out.
            String plan = me == null ? "" : Ui.optStr(me, "planName").trim();
            return new Membership(total != null ? String.valueOf(total) : "—", plan);
        }, m -> {
            loadingMembership = false;
            // On success both cached fields are replaced and render() shows them. On error only
            // the flag is cleared, so the last values stay on screen.
            if (m == null) return;
            pointsText = m.points;
            planName = m.plan;
            render();
        }, e -> { loadingMembership = false; }); // 失败静默保留现有显示
    }

    // ===== 各项跳转 =====

    /** 「我的订单」：GET /membership/orders 列表。 */
    private void openOrders() {
        // Column spec for ListActivity: each entry pairs a record key with its column label. The
        // query requests page 1 with a page size of 20.
        String columns = "["
                + "{\"key\":\"targetName\",\"label\":\"项目\"},"
                + "{\"key\":\"amountYuan\",\"label\":\"金额(元)\"},"
                + "{\"key\":\"quotaPoints\",\"label\":\"点数\"},"
                + "{\"key\":\"statusText\",\"label\":\"状态\"},"
                + "{\"key\":\"createdAt\",\"label\":\"时间\"},"
                + "{\"key\":\"orderNo\",\"label\":\"订单号\"}"
                + "]";
        ListActivity.open(activity, "我的订单", "/membership/orders", "page=1&pageSize=20", columns);
    }

    /** 「估重记录」：GET /weight/history 列表（编号 / 体重 / 时间）。 */
    private void openHistory() {
        String columns = "["
                + "{\"key\":\"cattleNo\",\"label\":\"牛只/记录号\"},"
                + "{\"key\":\"weight\",\"label\":\"估算体重 kg\"},"
                + "{\"key\":\"estimateTime\",\"label\":\"时间\"}"
                + "]";
        // Same column-spec format and paging as the order list, with three columns.
        ListActivity.open(activity, "估重记录", "/weight/history", "page=1&pageSize=20", columns);
    }

    /** 用系统浏览器打开链接，失败时提示手动访问。 */
    private void openUrl(String url) {
        // Any exception from starting the view intent, such as no app able to handle it, is caught
        // and the URL is shown in a toast instead.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(activity, "无法打开浏览器，请手动访问：" + url);
        }
    }

    /**
     * <p>邀请好友：GET /membership/invite，展示邀请码、已邀请人数、累计奖励与奖励规则；
     * 有邀请码时可复制或分享。</p>
     */
    private void showInvite() {
        // The progress dialog is dismissed first in both handlers, so it is gone before the result
        // or the error dialog appears.
        final Dialog dlg = Ui.progress(activity, "正在读取邀请信息…");
        dlg.show();
        Tasks.go(activity, () -> Api.get(activity, "/membership/invite", null),
                reply -> {
                    Ui.dismiss(dlg);
                    JSONObject d = reply.object();
                    // A null or empty object is reported as an error instead of a dialog full of
                    // dashes.
                    if (d == null || d.length() == 0) {
                        showOpError("邀请信息为空", "服务端没有返回邀请数据，请稍后重试。");
                        return;
                    }
                    String code = Ui.optStr(d, "inviteCode").trim();
                    // All counts go through countText, so a missing or null field reads "—" rather
                    // than 0.
                    String total = countText(d, "invitedCount");
                    String pending = countText(d, "pendingCount");
                    String rewEst = countText(d, "rewardedEstimate");
                    String rewFace = countText(d, "rewardedFace");
                    // 每邀请一位好友可得的奖励点数
                    String perEst = countText(d, "rewardEstimate");
                    String perFace = countText(d, "rewardFace");

                    StringBuilder msg = new StringBuilder();
                    msg.append("邀请码：").append(code.isEmpty() ? "—" : code).append("\n\n");
                    msg.append("已邀请好友：").append(total).append(" 人\n");
                    msg.append("其中待发放：").append(pending).append(" 人\n");
                    msg.append("累计已得：估重 ").append(rewEst).append(" 点 · 牛脸 ")
                            .append(rewFace).append(" 点\n\n");
                    msg.append("奖励规则：每成功邀请 1 位好友，你可获得估重 ").append(perEst)
                            .append(" 点、牛脸 ").append(perFace).append(" 点")
                            .append("（被邀请人完善手机号与昵称后发放，只发给邀请人）。\n\n")
                            .append("怎么邀请：把邀请码发给好友 → 好友打开微信小程序「牛斤斤」→ 登录页点「有邀请码？点此填写」输入后登录。");

                    AlertDialog.Builder ab = new AlertDialog.Builder(activity)
                            .setTitle("邀请好友")
                            .setMessage(msg.toString())
                            .setNegativeButton("关闭", null);
                    // Copy and share buttons are added only for a non-empty code; without one, the
                    // dialog has just the close button.
                    if (!code.isEmpty()) {
                        ab.setPositiveButton("复制邀请码", (di, w) -> copyInviteCode(code))
                          .setNeutralButton("分享", (di, w) -> shareInvite(code));
                    }
                    ab.show();
                },
                e -> { Ui.dismiss(dlg); showOpError("邀请信息读取失败", "服务端返回：" + messageOf(e)); });
    }

    /** 把邀请码写入系统剪贴板，吐司提示。 */
    private void copyInviteCode(String code) {
        try {
            // getSystemService may return null, which gets its own toast. Any exception while
            // setting the clip falls back to a toast that shows the code so it can be written
            // down.
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                Ui.toast(activity, "系统剪贴板不可用，请手动记录邀请码 " + code);
                return;
            }
            cm.setPrimaryClip(ClipData.newPlainText("牛斤斤邀请码", code));
            Ui.toast(activity, "邀请码已复制");
        } catch (Exception e) {
            Ui.toast(activity, "复制失败，请手动记录邀请码 " + code);
        }
    }

    /** 通过系统分享面板分享邀请码（ACTION_SEND text/plain）。 */
    private void shareInvite(String code) {
        String msg = "我在用「牛斤斤」拍张照估牛重。\n\n我的邀请码："
                + code + "\n打开微信小程序「牛斤斤」→ 登录页点「有邀请码？点此填写」→ 输入后登录，你和我都能得点数。\n\n下载 App：https://www.app.example/download/";
        try {
            // The send intent is wrapped in the system chooser. If starting it throws, the user is
            // told to copy the code and send it by hand.
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, "牛斤斤邀请码 " + code);
            i.putExtra(Intent.EXTRA_TEXT, msg);
            activity.startActivity(Intent.createChooser(i, "分享邀请"));
        } catch (Exception e) {
            Ui.toast(activity, "没有可用的分享应用，请复制邀请码后手动发送");
        }
    }

    /** 计数字段：缺失或为 null 时显示「—」。 */
    private static String countText(JSONObject o, String key) {
        // Example: {invitedCount: 3} gives "3"; a missing key or JSON null gives "—"; a value
        // optInt cannot convert gives "0".
        if (o == null || !o.has(key) || o.isNull(key)) return "—";
        return String.valueOf(o.optInt(key, 0));
    }

    /** 隐私设置弹窗：说明收集范围，并提供隐私政策与用户协议入口。 */
    private void showPrivacyDialog() {
        // Both link buttons go through openUrl, so a device with no browser gets a toast instead
        // of a crash.
        String msg =
                "本应用只收集提供服务所必需的信息：手机号（登录）、你主动拍摄的牛只照片与体尺体重、必要的网络日志。\n\n"
              + "数据存储在中国境内，不接入第三方统计/广告 SDK，不出售个人信息。\n\n"
              + "可随时在「注销账号」删除账号与个人资料，或发邮件至 service@company.example。";
        new AlertDialog.Builder(activity)
                .setTitle("隐私设置")
                .setMessage(msg)
                .setPositiveButton("查看隐私政策", (di, w) -> openUrl("https://www.app.example/privacy/"))
                .setNeutralButton("用户协议", (di, w) -> openUrl("https://www.app.example/terms/"))
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 通用设置弹窗：版本、网络、存储与更新说明；非应用商店版可手动检查更新。 */
    private void showSettingsDialog() {
        StringBuilder msg = new StringBuilder();
        msg.append("当前版本 v").append(UpdateChecker.currentName(activity))
                .append("（").append(UpdateChecker.currentCode(activity)).append("）\n\n")
                .append("网络：直连 api.app.example，与微信小程序同一份数据。\n")
                .append("存储：本机只保存登录态；照片与档案不落地缓存。\n");
        // Build.isStore decides two things: the update line of the message, and whether the
        // check-update button is added. The version name and code both come from UpdateChecker.
        if (Build.isStore(activity)) {
            msg.append("更新：本版通过应用商店分发，更新请在应用商店内完成。");
        } else {
            msg.append("更新：官网直发渠道，支持应用内检查更新。");
        }
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle("通用设置")
                .setMessage(msg.toString())
                .setNegativeButton("关闭", null);
        if (!Build.isStore(activity)) {
            b.setPositiveButton("检查更新", (di, w) -> UpdateChecker.checkManually(activity));
        }
        b.show();
    }

    /** 常见问题弹窗。 */
    private void showFaq() {
        // Fixed text only; no request is made.
        String msg =
                "1. 为什么估重要拍照？\n"
              + "体尺与体重由算法从侧面全身照估算，结果不是称重实测值；填写实测体长/胸围能显著提高精度。\n\n"
              + "2. 为什么牛脸识别会新建牛只？\n"
              + "相似度低于阈值时按规则建档，避免认错牛；多补几张牛脸模板可提高命中率。\n\n"
              + "3. 为什么游客不能拍照？\n"
              + "估重与识别会调用服务端算法并计入账号额度，需要登录。\n\n"
              + "4. 换手机后数据还在吗？\n"
              + "在。账号、牛只档案与估重记录都在服务端，用同一账号登录即可看到。\n\n"
              + "5. 点数用完怎么办？\n"
              + "点「我的 → 充值」进入充值中心：在线支付开通时可直接支付，未开通时可提交充值申请，客服确认后到账。";
        new AlertDialog.Builder(activity)
                .setTitle("常见问题")
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /** 联系客服弹窗，可直接拨号。 */
    private void showContact() {
        // ACTION_DIAL opens the dialer with the number filled in without placing the call. If
        // starting it throws, a toast shows the number instead.
        String msg =
                "张经理 13800000000\n"
              + "李经理 13900000000\n\n"
              + "工作日 9:00 - 18:00\n"
              + "邮箱 service@company.example";
        new AlertDialog.Builder(activity)
                .setTitle("联系客服")
                .setMessage(msg)
                .setPositiveButton("拨打电话", (d, w) -> {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:13800000000")));
                    } catch (Exception e) {
                        Ui.toast(activity, "无法拨号，请手动拨打 13800000000");
                    }
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /** 关于弹窗。 */
    private void showAbout() {
        String msg =
                "牛斤斤 Android 原生客户端。\n\n"
              + "已实现：拍照估重 / 只测体尺 / 手输体尺、估重记录、牛脸识别、牛只档案、养殖场、档案、反馈、账号与资料门、充值中心、邀请好友（复制/系统分享）、应用内检查更新（仅官网直发）。\n\n"
              + "不支持（微信生态边界，不是排期问题）：微信一键登录、微信支付、微信客服会话；充值走扫呗/人工申请。\n\n"
              + "数据：与微信小程序同一账号、同一份档案。\n\n"
              + "联系维护者：13800000000（张经理）/ 13900000000（李经理），工作日 9:00-18:00；邮箱 service@company.example。";
        // The title carries "v" plus the current version name, the same value shown in the footer
        // and the about row.
        new AlertDialog.Builder(activity)
                .setTitle("关于 v" + UpdateChecker.currentName(activity))
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /** 退出登录前确认。 */
    private void confirmLogout() {
        // Only the positive button leads to doLogout; cancelling leaves the session untouched.
        new AlertDialog.Builder(activity)
                .setTitle("确认退出")
                .setMessage("确定要退出登录吗？")
                .setPositiveButton("退出", (d, w) -> doLogout())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * <p>退出登录：先清本地会话、重渲染并回到首页，再用旧 token 尽力通知服务端登出，失败静默。</p>
     */
    private void doLogout() {
        // The token is read before Session.clear so the logout request can still carry it.
        String token = Session.token(activity); // 清理前保存，供登出请求携带
        Session.clear(activity);
        Ui.toast(activity, "已退出登录");
        // Setting renderedLogged to false here means the next onShow sees no change of state and
        // does not render a second time.
        renderedLogged = false;
        pointsText = null;
        planName = "";
        render(); // 立刻切到未登录渲染
        // Index 0 is passed to the host; non-MainActivity hosts stay where they are.
        selectTab(0); // 回到首页

        // Without a saved token no request is sent. Otherwise postWithToken uses the token read
        // before clearing. Both handlers are empty, so the result of the request does not change
        // the local logout.
        if (token == null) return;
        Tasks.go(activity,
                () -> { Api.postWithToken(activity, "/auth/logout", new JSONObject(), token); return null; },
                r -> { }, // 无论成败都已本地登出
                e -> { }); // 网络失败静默，不影响本地退出
    }

    /** 注销账号：确认 → 向绑定手机号发验证码 → 输入验证码 → POST /auth/delete-account。 */
    private void showDeleteAccount() {
        // Deletion needs a logged-in session and a non-empty phone on the stored user, because the
        // confirmation code is sent by SMS to that number.
        if (!Session.isLoggedIn(activity)) { promptLogin(); return; }
        JSONObject user = Session.user(activity);
        String phone = Ui.optStr(user, "phone").trim();
        if (phone.isEmpty()) {
            // 没有绑定手机号 → 无法接收注销验证码
            new AlertDialog.Builder(activity)
                    .setTitle("暂时无法注销")
                    .setMessage("当前账号没有可用的手机号，无法接收注销验证码。\n\n"
                            + "请先在微信小程序内绑定手机号，或联系维护者 service@company.example 处理。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }
        // The phone read here is passed on to sendDeleteCode and then to askDeleteCode, which
        // shows it masked.
        new AlertDialog.Builder(activity)
                .setTitle("注销账号")
                .setMessage("注销后将立即执行以下操作：\n"
                        + "1. 立即退出登录；\n"
                        + "2. 手机号、昵称、头像等个人资料被清除；\n"
                        + "3. 牛只档案与估重记录按隐私政策保留，但不再关联本账号；\n"
                        + "4. 账号与个人资料不可恢复。\n\n"
                        + "确定继续注销？")
                .setPositiveButton("继续注销", (d, w) -> sendDeleteCode(phone))
                .setNegativeButton("取消", null)
                .show();
    }

    /** 发送注销验证码（scene=delete），成功后弹出验证码输入框。 */
    private void sendDeleteCode(String phone) {
        // Sends {phone, scene: "delete"} to /auth/send-sms. The code dialog opens only after a
        // successful reply; a failure shows the server's message through showOpError.
        final Dialog dlg = Ui.progress(activity, "正在发送验证码…");
        dlg.show();
        Tasks.go(activity,
                () -> { JSONObject b = new JSONObject(); b.put("phone", phone);
                        b.put("scene", "delete");
                        return Api.post(activity, "/auth/send-sms", b); },
                reply -> { Ui.dismiss(dlg); askDeleteCode(phone); },
                e -> { Ui.dismiss(dlg); showOpError("验证码发送失败", "服务端返回：" + messageOf(e)); });
    }

    /** 验证码输入框 → 校验通过后 POST /auth/delete-account({code}) 并清本地会话。 */
    private void askDeleteCode(final String phone) {
        // Numeric input limited to six characters by a LengthFilter; the click handler checks the
        // same rules again.
        final android.widget.EditText codeEt = Ui.input(activity, "6 位验证码", true);
        codeEt.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        codeEt.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(6) });
        LinearLayout box = Ui.column(activity);
        int dp16 = Ui.dp(activity, 16);
        box.setPadding(dp16, Ui.dp(activity, 8), dp16, 0);
        box.addView(Ui.tx(activity,
                "验证码已发送至 " + mask(phone) + "，5 分钟内有效。",
                13, 0xFF55655B, 400));
        box.addView(codeEt);
        final AlertDialog dlg = new AlertDialog.Builder(activity)
                .setTitle("输入验证码")
                .setView(box)
                .setPositiveButton("确认注销", null) // 点击在 show 后覆写，校验失败时不关闭弹窗
                .setNegativeButton("取消", null)
                .create();
        dlg.show();
        // The positive button's listener is replaced after show(), because getButton returns the
        // button only once the dialog is shown and the builder's own handler would close the
        // dialog. This listener keeps it open when validation fails.
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String code = codeEt.getText().toString().trim();
            // Exactly six digits pass. Example: "12345" or "12a456" shows a toast and leaves the
            // dialog open for another try.
            if (code.length() != 6 || !TextUtils.isDigitsOnly(code)) {
                Ui.toast(activity, "请输入 6 位数字验证码");
                return;
            }
            // The code dialog closes before the request. After a failure only the error dialog
            // remains, and deletion starts again from the row.
            Ui.dismiss(dlg);
            final Dialog wait = Ui.progress(activity, "正在注销账号…");
            wait.show();
            Tasks.go(activity,
                    () -> { JSONObject b = new JSONObject(); b.put("code", code);
                            return Api.post(activity, "/auth/delete-account", b); },
                    reply -> { Ui.dismiss(wait);
                            // 清本地会话与记住的手机号
                            Session.clear(activity);
                            // Besides the session, the remembered last phone is also dropped.
                            Session.forgetLastPhone(activity);
                            Ui.toast(activity, "账号已注销");
                            // Same reset as doLogout: renderedLogged false, cached points and plan
                            // cleared, re-render as logged out, then tab 0.
                            renderedLogged = false;
                            pointsText = null; planName = "";
                            render();
                            selectTab(0); },
                    e -> { Ui.dismiss(wait); showOpError("注销失败", "服务端返回：" + messageOf(e)); });
        });
    }

    // ===== 辅助 =====

    /** 未登录弹登录提示 → 跳登录页。 */
    private void promptLogin() {
        // The positive button opens the login page; the negative one dismisses the dialog and does
        // nothing else.
        new AlertDialog.Builder(activity)
                .setTitle("需要登录")
                .setMessage("该功能需要登录后使用；登录后数据与微信小程序同步。")
                .setPositiveButton("去登录", (d, w) -> activity.startActivity(new Intent(activity, LoginActivity.class)))
                .setNegativeButton("稍后", null)
                .show();
    }

    /** 切到指定 tab（宿主为 MainActivity 时）。 */
    private void selectTab(int index) {
        // Tab switching works only when the host is a MainActivity; other hosts are left on the
        // current page.
        if (activity instanceof MainActivity) ((MainActivity) activity).selectTab(index);
    }

    /**
     * A null exception, or a null or blank message, maps to the generic network text; otherwise
     * the message is returned untrimmed.
     */
    private static String messageOf(Exception e) {
        String msg = e == null ? null : e.getMessage();
        return (msg == null || msg.trim().isEmpty()) ? "网络异常，请稍后重试" : msg;
    }

    /** 手机号脱敏：前 3 位 + **** + 后 4 位；过短时返回通用文案。 */
    private static String mask(String phone) {
        // Example: "12345678901" gives "123****8901". Anything shorter than 7 characters returns
        // the generic label, so the two substrings never overlap.
        if (phone == null || phone.length() < 7) return "已绑定手机号";
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }

    /** 操作失败提示；无详情时给出通用文案。 */
    private void showOpError(String title, String message) {
        // A null or blank message is replaced by a generic retry-and-contact text, so the dialog
        // body is never empty.
        String msg = (message == null || message.trim().isEmpty())
                ? "请稍后重试；若持续失败，请联系维护者 service@company.example。"
                : message;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("知道了", null)
                .show();
    }

    /** points=点数显示文本；plan=当前套餐名（接口 planName）。 */
    private static final class Membership {
        /**
         * Carries the result of the membership request to its reply handler. points is a number as
         * text, or "—" when no balance was usable; plan is the trimmed planName, possibly empty.
         */
        final String points;
        final String plan;

        Membership(String points, String plan) {
            this.points = points;
            this.plan = plan;
        }
    }
}
