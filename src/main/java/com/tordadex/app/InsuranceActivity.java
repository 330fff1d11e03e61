/*
 * Builds an insurance screen with a static banner and feature list, an apply button that only
 * opens a contact dialog, and a policy list filled from the cattle list endpoint. onCreate builds
 * the layout and keeps policyBox. onResume calls loadPolicies whenever the login state differs
 * from the one last rendered, which includes the first resume. loadPolicies sets the loading,
 * error and policies fields, fetches up to 100 cattle on a background task and keeps only those
 * with a non-blank insurance number. Every outcome ends in renderPolicies, which redraws policyBox
 * from those fields.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 保险服务
 * 查询当前账号已登记保单，不在端内开放未对接的线上投保流程。
 */
public class InsuranceActivity extends Activity {

    /**
     * Container that is cleared and rebuilt on every render; it stays null until onCreate assigns
     * it, so loading and rendering do nothing before then.
     */
    private LinearLayout policyBox;
    /**
     * Holds only insured cattle rows; null means not loaded yet, logged out or no result, and
     * renders the same as an empty array.
     */
    private JSONArray policies = null;
    /**
     * Server total of all cattle, not of policies; it is only used to decide whether the
     * truncation tip appears.
     */
    private int cattleTotal = 0;
    private boolean loading = false;
    private String error = null;
    /**
     * Login state at the last reload; it is a Boolean so that null can force the first onResume to
     * load.
     */
    private Boolean renderedLogged = null;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(UiV7.topBar(this, "保险服务"));

        LinearLayout page = UiV7.pageFlush(this);
        page.addView(buildHero(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout body = UiV7.column(this);
        body.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), 0);
        body.addView(UiV7.checkRow(this, "牛脸识别，防止重复投保"));
        body.addView(UiV7.checkRow(this, "体重达标，科学承保"));
        body.addView(UiV7.checkRow(this, "出险核验，理赔更高效"));

        LinearLayout.LayoutParams applyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Ui.dp(this, 48));
        applyLp.topMargin = Ui.dp(this, 14);
        // The button starts no purchase flow; it only shows the notice dialog.
        body.addView(UiV7.primary(this, "立即投保", v -> showApplyNotice()), applyLp);

        LinearLayout.LayoutParams policyLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        policyLp.topMargin = Ui.dp(this, 12);
        // The header link opens the generic list screen on the same endpoint with page size 20,
        // separate from this screen's own 100-row fetch.
        body.addView(UiV7.sectionHead(this, "我的保单", "查看全部",
                v -> ListActivity.open(this, "保单明细（牛只登记）", "/cattle/list",
                        "page=1&pageSize=20",
                        "[{\"key\":\"cattleNo\",\"label\":\"牛只编号\"},{\"key\":\"insuranceNo\",\"label\":\"保单号\"}]")), policyLp);
        body.addView(policyBox = UiV7.column(this));

        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        noteLp.topMargin = Ui.dp(this, 16);
        body.addView(buildNote("保单数据来自牛只档案登记；投保与理赔以合作保险公司为准。"), noteLp);
        page.addView(body);
        // Zero height with weight 1 lets the scroll area take all the space below the top bar.
        root.addView(UiV7.scroll(this, page), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean logged = Session.isLoggedIn(this);
        // Reloading only on a change means that returning from LoginActivity after signing in
        // fetches policies, while an ordinary resume keeps the current list without a new request.
        if (renderedLogged == null || renderedLogged != logged) {
            renderedLogged = logged;
            policies = null;
            cattleTotal = 0;
            error = null;
            loading = false;
            loadPolicies();
        }
    }

    private View buildHero() {
        LinearLayout hero = UiV7.column(this);
        hero.setGravity(Gravity.CENTER_HORIZONTAL);
        hero.setMinimumHeight(Ui.dp(this, 160));
        hero.setPadding(Ui.dp(this, 16), Ui.dp(this, 18), Ui.dp(this, 16), Ui.dp(this, 16));
        hero.setBackground(Ui.gradient(this, 0xFFEEF8F1, 0xFFFBFAF7, 0));

        ImageView shield = new ImageView(this);
        shield.setImageResource(R.drawable.ic_shield_check);
        shield.setScaleType(ImageView.ScaleType.FIT_CENTER);
        shield.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 84), Ui.dp(this, 84)));
        shield.setContentDescription("保险保障");
        hero.addView(shield);

        TextView title = UiV7.text(this, "为牛只投保", 20, 0xFF0C6136, 700);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, Ui.dp(this, 8), 0, 0);
        hero.addView(title);
        TextView title2 = UiV7.text(this, "让养殖更安心", 20, 0xFF0C6136, 700);
        title2.setGravity(Gravity.CENTER);
        hero.addView(title2);
        TextView desc = UiV7.text(this, "已登记的保单可在此查询，线上投保暂未开放", 13, 0xFF55655B, 400);
        desc.setGravity(Gravity.CENTER);
        desc.setPadding(0, Ui.dp(this, 8), 0, 0);
        hero.addView(desc);
        return hero;
    }

    private void loadPolicies() {
        if (policyBox == null) return;
        // When logged out, no request is made; state is cleared and the render shows the login
        // prompt.
        if (!Session.isLoggedIn(this)) {
            loading = false;
            error = null;
            policies = null;
            renderPolicies();
            return;
        }
        loading = true;
        error = null;
        // Rendering before the task starts shows the skeleton at once, while the request is still
        // running.
        renderPolicies();
        Tasks.go(this, () -> {
            Map<String, String> params = new HashMap<>();
            params.put("page", "1");
            params.put("pageSize", "100");
            // A null object yields total 0 and no rows, which renders as the empty card rather
            // than an error.
            JSONObject data = Api.get(this, "/cattle/list", params).object();
            JSONArray list = data == null ? null : data.optJSONArray("list");
            PolicyData result = new PolicyData();
            result.total = data == null ? 0 : data.optInt("total", 0);
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject cattle = list.optJSONObject(i);
                    // Cattle whose insurance number is blank after trimming are dropped; for
                    // example, three cattle with numbers "A1", "  " and none give one row.
                    if (cattle == null || Ui.optStr(cattle, "insuranceNo").trim().isEmpty()) continue;
                    result.rows.put(cattle);
                }
            }
            return result;
        }, result -> {
            loading = false;
            error = null;
            policies = result == null ? null : result.rows;
            cattleTotal = result == null ? 0 : result.total;
            renderPolicies();
        }, e -> {
            loading = false;
            // The error path leaves policies untouched, but renderPolicies checks error before
            // policies, so the failure card is shown.
            error = messageOf(e);
            renderPolicies();
        });
    }

    private void renderPolicies() {
        if (policyBox == null) return;
        policyBox.removeAllViews();
        // The checks run in a fixed priority: logged out, loading, error, empty, then rows. Login
        // is read live from Session rather than from renderedLogged.
        if (!Session.isLoggedIn(this)) {
            LinearLayout card = UiV7.cardPlain(this);
            card.addView(UiV7.empty(this, R.drawable.ic_shield, "登录后查看保单",
                    "保单信息来自你名下牛只档案里的保单号登记。", "去登录",
                    v -> startActivity(new Intent(this, LoginActivity.class))));
            policyBox.addView(card);
            return;
        }
        if (loading) {
            policyBox.addView(UiV7.skeleton(this, 3));
            return;
        }
        if (error != null) {
            LinearLayout card = UiV7.cardPlain(this);
            card.addView(UiV7.empty(this, R.drawable.ic_warning, "保单读取失败",
                    error, "重试", v -> loadPolicies()));
            policyBox.addView(card);
            return;
        }
        if (policies == null || policies.length() == 0) {
            LinearLayout card = UiV7.cardPlain(this);
            card.addView(UiV7.empty(this, R.drawable.ic_shield, "暂无保单",
                    "在牛只档案里登记保单号后，这里会显示对应保单。", null, null));
            policyBox.addView(card);
            return;
        }
        for (int i = 0; i < policies.length(); i++) {
            JSONObject item = policies.optJSONObject(i);
            if (item == null) continue;
            // The spacer is added before every row except index 0, so it separates rows without
            // leading space.
            if (i > 0) UiV7.space(policyBox, 10);
            policyBox.addView(buildPolicyRow(item));
        }
        // The request asks for only one page of 100 cattle, so with a total of 150 the tip reports
        // 150 while the rows come only from the first 100 returned.
        if (cattleTotal > 100) {
            TextView tip = UiV7.caption(this,
                    "共 " + cattleTotal + " 头牛，这里只按最近 100 头展示已登记保单。");
            tip.setPadding(0, Ui.dp(this, 8), 0, 0);
            policyBox.addView(tip);
        }
    }

    private View buildPolicyRow(JSONObject cattle) {
        LinearLayout card = UiV7.cardPlain(this);
        LinearLayout row = UiV7.row(this);
        row.setPadding(Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12), Ui.dp(this, 12));
        row.setMinimumHeight(Ui.dp(this, 64));
        // The relative image path is turned into an absolute URL before the thumbnail loads it.
        String url = Ui.absUrl(Ui.optStr(cattle, "imageUrl"));
        row.addView(UiV7.thumb(this, 44, 12, url));

        LinearLayout text = UiV7.column(this);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        tlp.leftMargin = Ui.dp(this, 12);
        text.setLayoutParams(tlp);
        text.addView(UiV7.text(this, "肉牛养殖保险", 15, 0xFF1A211C, 500));
        text.addView(UiV7.text(this, "保单号：" + Ui.optStr(cattle, "insuranceNo"),
                12, 0xFF55655B, 400));
        row.addView(text);
        row.addView(UiV7.tag(this, "已登记", 0));
        // The whole cattle JSON is passed as a string, so the detail screen receives the same
        // record that was listed here.
        row.setOnClickListener(v -> CattleDetailActivity.open(this, cattle.toString()));
        UiV7.press(row);
        card.addView(row);
        return card;
    }

    private void showApplyNotice() {
        // The dialog explains that online application is unavailable and offers a dial button
        // wired to dial().
        new AlertDialog.Builder(this)
                .setTitle("投保说明")
                .setMessage("Android 端暂不开放线上投保。\n\n"
                        + "如需投保或咨询，请联系客服：\n"
                        + "张经理 13000000001\n"
                        + "李经理 13000000002\n"
                        + "工作日 9:00 - 18:00\n"
                        + "邮箱 service@company.example\n\n"
                        + "本页保单信息来自牛只档案登记，投保与理赔以合作保险公司为准。")
                .setPositiveButton("拨打电话", (d, i) -> dial())
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showAllNotice() {
        Ui.toast(this, "保单列表来自牛只档案登记；完整保单管理待保险公司系统对接后开放。");
    }

    private void dial() {
        try {
            // ACTION_DIAL opens the dialer with the number filled in and places no call; the catch
            // turns a missing handler into a toast that asks the user to dial by hand.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:13000000001")));
        } catch (Exception e) {
            Ui.toast(this, "无法拨号，请手动拨打 13000000001");
        }
    }

    /**
     * Places an info icon, aligned to the top, beside the note text so that wrapped lines stay
     * next to the icon.
     */
    private View buildNote(String text) {
        LinearLayout w = UiV7.row(this);
        w.setGravity(Gravity.TOP);
        w.addView(Ui.icon(this, R.drawable.ic_info, 14, 0xFF5C6A61));
        TextView t = UiV7.text(this, text, 12, 0xFF5C6A61, 400);
        t.setPadding(Ui.dp(this, 6), 0, 0, 0);
        w.addView(t);
        return w;
    }

    /**
     * A null exception, or a null or blank message, falls back to a generic network-error text.
     */
    private static String messageOf(Exception e) {
        String msg = e == null ? null : e.getMessage();
        return msg == null || msg.trim().isEmpty() ? "网络异常，请稍后重试" : msg;
    }

    /**
     * Carries the background result to the UI callback: rows holds the insured cattle and total
     * holds the server's overall cattle count.
     */
    private static final class PolicyData {
        JSONArray rows = new JSONArray();
        int total = 0;
    }
}
