/*
 * Builds a scrolling finance page with a gradient banner, a valuation card, three service tiles, a
 * loan button and a footnote. Only the valuation card changes after creation. onCreate keeps a
 * handle to the card's inner column, and onResume starts a reload whenever the login state differs
 * from the one last rendered. loadValuation sets the loading flag, fetches the cattle list through
 * Tasks.go, then stores either a Valuation or an error message; renderValuation rebuilds the card
 * from those fields each time. The loan button and the detail pill only open dialogs, and the loan
 * dialog can hand off to the system dialer.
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

/**
 * 金融服务页：渐变 hero banner + 「牛只估值」卡（GET /cattle/list 取 currentPrice，
 * 无则「—」+ 提示）+ 三宫格服务优势 +
 * 「申请贷款」主按钮（Android 暂不开放线上申请，弹联系方式）+ 提示。
 */
public class FinanceActivity extends Activity {

    /**
     * Used only as the top bar title.
     */
    private static final String TOPIC = "金融服务";

    /**
     * Column inside the valuation card that renderValuation clears and refills; it is null until
     * onCreate assigns it, which loadValuation and renderValuation both check.
     */
    private LinearLayout valuationBox;

    /**
     * Result of the last successful fetch; null means nothing has loaded yet or the state was
     * reset.
     */
    private Valuation valuation = null;
    /**
     * While true, renderValuation shows only a skeleton placeholder and nothing else.
     */
    private boolean loading = false;
    /**
     * Message from the last failed fetch; each new load and each success clears it.
     */
    private String error = null;
    /**
     * Login state the card was last loaded for; null means no load has happened yet, so the first
     * onResume always loads.
     */
    private Boolean renderedLogged = null;

    /**
     * Assembles the static layout once; valuationBox stays empty until onResume starts the first
     * load.
     */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(0xFFFFFFFF);
        root.addView(UiV7.topBar(this, TOPIC));

        LinearLayout content = UiV7.page(this);

        // hero 渐变 banner，左文案 + 右插画
        LinearLayout.LayoutParams bannerLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 132));
        bannerLp.topMargin = Ui.dp(this, 4);
        content.addView(buildHeroBanner(), bannerLp);

        // 牛只估值卡
        LinearLayout val = UiV7.card(this);
        LinearLayout.LayoutParams vLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        vLp.topMargin = Ui.dp(this, 16);
        val.setLayoutParams(vLp);
        val.addView(UiV7.text(this, "牛只估值", 17, 0xFF1A211C, 700));
        // Held in a field so the card's content can be replaced without rebuilding the card
        // itself.
        valuationBox = UiV7.column(this);
        LinearLayout.LayoutParams vbLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        vbLp.topMargin = Ui.dp(this, 10);
        val.addView(valuationBox, vbLp);
        content.addView(val);

        // 服务优势三宫格
        LinearLayout.LayoutParams sLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        sLp.topMargin = Ui.dp(this, 14);
        content.addView(UiV7.sectionHead(this, "服务优势"), sLp);
        content.addView(buildTiles());

        LinearLayout.LayoutParams applyLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        applyLp.topMargin = Ui.dp(this, 20);
        content.addView(UiV7.primary(this, "申请贷款", v -> showApplyNotice()), applyLp);

        LinearLayout.LayoutParams noteLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        noteLp.topMargin = Ui.dp(this, 14);
        content.addView(buildNote("本页仅展示已登记的牛只估值信息，不构成贷款承诺。"), noteLp);

        // Zero height with weight 1 lets the scroll area take all the height left under the top
        // bar.
        root.addView(UiV7.scroll(this, content), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Runs on first show and on every return, for example back from LoginActivity; a changed login
     * state drops the old result and refetches, while an unchanged one leaves the card as it is.
     */
    @Override protected void onResume() {
        super.onResume();
        boolean logged = Session.isLoggedIn(this);
        // The null test must come first, because comparing a null Boolean with the boolean would
        // unbox it and throw.
        if (renderedLogged == null || renderedLogged != logged) {
            renderedLogged = logged;
            // Clearing state here keeps a result from the previous login state from being shown
            // while the new load runs.
            valuation = null; error = null; loading = false;
            loadValuation();
        }
    }

    // ---- hero banner：左渐变文案 + 右插画 ----
    private View buildHeroBanner() {
        LinearLayout banner = UiV7.row(this);
        banner.setBackground(
                Ui.gradient(this, 0xFFEEF8F1, 0xFFFBFAF7, 20));
        banner.setPadding(Ui.dp(this, 18), Ui.dp(this, 14),
                Ui.dp(this, 12), Ui.dp(this, 14));
        LinearLayout left = UiV7.column(this);
        left.setLayoutParams(new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        TextView h1 = UiV7.text(this, "牛只抵押贷款", 22, 0xFF0C6136, 700); h1.setLetterSpacing(-0.01f);
        left.addView(h1);
        TextView h2 = UiV7.text(this, "助力养殖发展", 22, 0xFF0C6136, 700); h2.setLetterSpacing(-0.01f);
        left.addView(h2);
        TextView h3 = UiV7.text(this, "估值支撑 · 流程透明", 13, 0xFF55655B, 400);
        h3.setPadding(0, Ui.dp(this, 6), 0, 0);
        left.addView(h3);
        banner.addView(left);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.drawable.ic_coins_growth);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, 96), Ui.dp(this, 64)));
        iv.setContentDescription("金币与上升箭头");
        banner.addView(iv);
        return banner;
    }

    // ---- 牛只估值：GET /cattle/list 取首个有效的 currentPrice ----
    private void loadValuation() {
        // Both guards let this run before the layout exists and from the retry button; when logged
        // out, no request is sent and the card shows the login prompt.
        if (valuationBox == null) return;
        if (!Session.isLoggedIn(this)) {
            loading = false; error = null; valuation = null;
            renderValuation();
            return;
        }
        // The skeleton appears at once, before the request finishes.
        loading = true; error = null; renderValuation();
        // Tasks.go takes three lambdas: the first builds a Valuation from the response, the second
        // receives it, and the third receives a thrown exception; both callbacks reset loading and
        // re-render.
        Tasks.go(this,
                () -> {
                    Map<String, String> p = new HashMap<>();
                    // Only the first page of up to 100 records is examined, so a usable price
                    // beyond that page is never found.
                    p.put("page", "1"); p.put("pageSize", "100");
                    org.json.JSONObject res = Api.get(this, "/cattle/list", p).object();
                    org.json.JSONArray list = res == null ? null : res.optJSONArray("list");
                    // An empty Valuation with has false is returned when the list is missing,
                    // empty or has no usable price, which renders the "no valuation yet" line
                    // rather than an error.
                    Valuation v = new Valuation();
                    if (list != null) {
                        for (int i = 0; i < list.length(); i++) {
                            org.json.JSONObject c = list.optJSONObject(i);
                            if (c == null || !c.has("currentPrice") || c.isNull("currentPrice")) continue;
                            // The NaN default catches values that cannot be read as a number;
                            // these and zero or negative prices are skipped. Example: prices null,
                            // "abc", 0, 12000.5 select the fourth record and stop the loop.
                            double price = c.optDouble("currentPrice", Double.NaN);
                            if (Double.isNaN(price) || price <= 0) continue;
                            v.has = true; v.amount = price;
                            v.cattleNo = Ui.optStr(c, "cattleNo");
                            break;
                        }
                    }
                    return v;
                },
                r -> { loading = false; error = null; valuation = r; renderValuation(); },
                e -> { loading = false; error = messageOf(e); renderValuation(); });
    }

    /**
     * Checks loading first and shows only the skeleton; otherwise the amount row and subtitle
     * always appear, followed by exactly one status line chosen by the first match of: valuation
     * present, logged out, error, or the fallback.
     */
    private void renderValuation() {
        if (valuationBox == null) return;
        valuationBox.removeAllViews();
        if (loading) { valuationBox.addView(UiV7.skeleton(this, 2)); return; }
        boolean logged = Session.isLoggedIn(this);
        Valuation v = valuation;
        // Also requiring login means a valuation kept from an earlier login state is not displayed
        // once the user is logged out.
        boolean has = logged && v != null && v.has;

        // 大金额行：左金额（有估值时）/「¥ —」占位，右「查看详情」胶囊
        LinearLayout row = UiV7.row(this);
        TextView amt = UiV7.text(this,
                has ? money(v.amount) : "¥ —", 40, 0xFF1A211C, 700);
        amt.setLetterSpacing(-0.02f);
        // Zero width with weight 1 lets the amount take the free space and keeps the pill at the
        // right edge.
        amt.setLayoutParams(new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(amt);
        row.addView(buildDetailPill());
        valuationBox.addView(row);

        // 副标题
        TextView sub = UiV7.text(this, "基于当前体重与市场行情", 12, 0xFF5C6A61, 400);
        sub.setPadding(0, Ui.dp(this, 4), 0, 0);
        valuationBox.addView(sub);

        if (has) {
            // An empty cattle number drops the parenthesised suffix.
            TextView st = UiV7.text(this, !v.cattleNo.isEmpty()
                    ? "基于最近一头牛的档案估值（牛号 " + v.cattleNo + "）"
                    : "基于最近一头牛的档案估值",
                    12, 0xFF55655B, 400);
            st.setPadding(0, Ui.dp(this, 6), 0, 0);
            valuationBox.addView(st);
        } else if (!logged) {
            LinearLayout line = UiV7.row(this);
            TextView t = UiV7.text(this, "登录后可查看已登记牛只的档案估值", 12, 0xFF55655B, 400);
            t.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            line.addView(t);
            // After login, returning here changes the login state, so onResume reloads the card.
            line.addView(UiV7.link(this, "去登录", v0 -> startActivity(new Intent(this, LoginActivity.class))));
            LinearLayout.LayoutParams lLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lLp.topMargin = Ui.dp(this, 4);
            valuationBox.addView(line, lLp);
        } else if (error != null) {
            LinearLayout.LayoutParams eLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            eLp.topMargin = Ui.dp(this, 8);
            valuationBox.addView(UiV7.errorBanner(this, "估值读取失败：" + error,
                    "重试", v0 -> loadValuation()), eLp);
        } else {
            TextView st = UiV7.text(this, "行情接入后开放估值（档案里还没有可用的当前估值）",
                    12, 0xFF55655B, 400);
            st.setPadding(0, Ui.dp(this, 6), 0, 0);
            valuationBox.addView(st);
        }
    }

    /** 「查看详情」胶囊 */
    private View buildDetailPill() {
        // Tapping the fixed 100 by 48 dp pill opens the valuation explanation dialog; it never
        // navigates elsewhere.
        TextView p = UiV7.text(this, "查看详情", 13, 0xFF16834A, 700);
        p.setGravity(Gravity.CENTER);
        int h = Ui.dp(this, 48), w = Ui.dp(this, 100);
        p.setBackground(Ui.ripple(this, Ui.rounded(0xFFEEF8F1, this, 999),
                0x1A16834A, 999));
        p.setLayoutParams(new LinearLayout.LayoutParams(w, h));
        p.setOnClickListener(v -> showValuationNotice());
        return p;
    }

    /**
     * icons and labels are parallel arrays read with the same index, so they must stay the same
     * length; zero width with weight 1 splits the row evenly, and only tiles after the first get
     * an 8 dp left gap.
     */
    private View buildTiles() {
        LinearLayout row = UiV7.row(this);
        int[] icons = new int[]{R.drawable.ic_scan, R.drawable.ic_trend, R.drawable.ic_shield};
        String[] labels = new String[]{"身份确认", "价值评估", "贷后监管"};
        for (int i = 0; i < labels.length; i++) {
            LinearLayout tile = UiV7.column(this);
            tile.setGravity(Gravity.CENTER);
            tile.setMinimumHeight(Ui.dp(this, 84));
            tile.setBackground(Ui.rounded(0xFFEEF8F1, this, 14));
            tile.addView(Ui.icon(this, icons[i], 26, 0xFF16834A));
            TextView l = UiV7.text(this, labels[i], 13, 0xFF1A211C, 500);
            l.setPadding(0, Ui.dp(this, 6), 0, 0);
            tile.addView(l);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
            if (i > 0) lp.leftMargin = Ui.dp(this, 8);
            tile.setLayoutParams(lp);
            row.addView(tile);
        }
        return row;
    }

    /**
     * Static explanation; the null listener just dismisses the dialog.
     */
    private void showValuationNotice() {
        new AlertDialog.Builder(this)
                .setTitle("估值口径")
                .setMessage(
                        "• 数据来源：牛只档案里的「当前估值」（currentPrice）字段，本页展示最近一头已登记估值的牛只。\n\n" +
                        "• 「基于当前体重与市场行情」是对估值口径的说明；目前市场行情尚未接入，估值不会自动刷新，显示「—」表示档案里还没有可用的当前估值。\n\n" +
                        "• 本页仅展示已登记的牛只估值信息，不构成贷款承诺；贷款额度、利率与放款条件以合作金融机构审批为准。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * The positive button hands off to dial, and the negative button only closes the dialog.
     */
    private void showApplyNotice() {
        new AlertDialog.Builder(this)
                .setTitle("贷款申请说明")
                .setMessage("Android 端暂不开放线上贷款申请。\n\n如需咨询或办理，请联系客服：\n李经理 13800000001\n赵经理 13800000002\n工作日 9:00 - 18:00\n邮箱 service@company.example\n\n本页仅展示已登记的牛只估值信息，不构成贷款承诺。")
                .setPositiveButton("拨打电话", (d, w) -> dial())
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and needs no call permission; if
     * startActivity throws, for example when no app handles the intent, a toast shows the number
     * instead.
     */
    private void dial() {
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:13800000001")));
        } catch (Exception ignore) {
            Ui.toast(this, "无法拨号，请手动拨打 13800000001");
        }
    }

    /**
     * Values within 0.005 of a whole number get 0 decimals, others 2: 12000.004 is shown without
     * decimals, while 12000.5 asks Ui.num for two.
     */
    private static String money(double n) {
        boolean whole = Math.abs(n - Math.rint(n)) < 0.005;
        return "¥ " + Ui.num(n, whole ? 0 : 2);
    }

    /**
     * Top gravity keeps the icon level with the first line when the text wraps.
     */
    private View buildNote(String text) {
        LinearLayout row = UiV7.row(this);
        row.setGravity(Gravity.TOP);
        row.addView(Ui.icon(this, R.drawable.ic_info, 14, 0xFF5C6A61));
        TextView t = UiV7.text(this, text, 12, 0xFF5C6A61, 400);
        t.setPadding(Ui.dp(this, 6), 0, 0, 0);
        row.addView(t);
        return row;
    }

    /**
     * A null exception, a null message or a whitespace-only message falls back to a generic
     * network message.
     */
    private static String messageOf(Exception e) {
        String m = e == null ? null : e.getMessage();
        return (m == null || m.trim().isEmpty()) ? "网络异常，请稍后重试" : m;
    }

    /** 当前估值（取 /cattle/list 中首个有效的 currentPrice） */
    private static final class Valuation {
        /**
         * Stays false unless loadValuation found a positive price; amount and cattleNo are only
         * read when it is true.
         */
        boolean has = false;
        double amount = 0;
        String cattleNo = "";
    }
}
