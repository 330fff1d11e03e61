/*
 * Shows the account's point balance and a list of purchasable plans and point packs, then sells
 * the chosen item one of two ways. On open and on every resume, load() fetches account, catalogue
 * and payment settings in the background and render() rebuilds the list. render() also sets
 * onlineReady and provider, which confirmBuy() reads later to choose between an online order and a
 * manual request. An online order opens the payment page in a browser and then offers an
 * order-status check. Success paths and the manual request end in load() to refresh the balance.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 充值/购买中心。读取套餐/点数包与支付配置，选定商品后：在线支付走 /membership/orders 拿支付地址
 * （打开浏览器收银台）；未开通在线支付则走 apply 提交申请由客服确认；支付后 sync 补单查状态。
 * 后端：/membership/me、/membership/plans、/membership/packs、/membership/pay-config、
 *       /membership/orders（下单/补单）、/membership/orders/apply（人工申请）。
 */
public class RechargeActivity extends Activity {
    private TextView balanceText;
    private LinearLayout content;
    /**
     * Set while a load() request is in flight, so a second load() call (refresh button, resume,
     * retry) is ignored until the first one finishes.
     */
    private boolean loading;
    private boolean onlineReady;
    /**
     * True only while createOrder() is waiting for the server. It blocks new purchases and skips
     * the reload in onResume(). Both callbacks reset it before the browser opens, so returning
     * from the payment page does trigger a refresh.
     */
    private boolean paying;
    private boolean purchaseEnabled;
    private String provider = "";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, "充值", R.drawable.ic_refresh, 0xFF55655B, "刷新", v -> load()));
        LinearLayout page = UiV7.page(this);
        LinearLayout balanceCard = UiV7.cardPad(this, 18);
        balanceCard.addView(UiV7.caption(this, "当前点数（估重/识别通用）"));
        balanceText = UiV7.text(this, "—", 34, 0xFF1A211C, 700);
        balanceText.setPadding(0, Ui.dp(this, 4), 0, 0);
        balanceCard.addView(balanceText);
        page.addView(balanceCard, matchLp(0));
        content = Ui.column(this);
        page.addView(content, matchLp(16));
        // Height 0 with weight 1 makes the scroll area take all space left under the top bar.
        root.addView(UiV7.scroll(this, page), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Resuming is how the page refreshes after the user comes back from the browser payment page.
     */
    @Override protected void onResume() { super.onResume(); if (!paying) load(); }

    private void load() {
        if (loading) return;
        loading = true;
        content.removeAllViews();
        content.addView(UiV7.muted(this, "正在读取充值商品…"));
        // The four GETs run one after another on the background task. Any exception skips render
        // and goes to the error branch. Null results become empty objects or arrays, so render()
        // always gets all four keys.
        Tasks.go(this, () -> {
            JSONObject me = Api.get(this, "/membership/me", null).object();
            JSONArray plans = Api.get(this, "/membership/plans", null).array();
            JSONArray packs = Api.get(this, "/membership/packs", null).array();
            JSONObject cfg = Api.get(this, "/membership/pay-config", null).object();
            JSONObject out = new JSONObject();
            out.put("me", me == null ? new JSONObject() : me);
            out.put("plans", plans == null ? new JSONArray() : plans);
            out.put("packs", packs == null ? new JSONArray() : packs);
            out.put("cfg", cfg == null ? new JSONObject() : cfg);
            return out;
        }, out -> { loading = false; render(out); }, e -> {
            loading = false;
            content.removeAllViews();
            content.addView(UiV7.muted(this, "加载失败：" + messageOf(e)));
            content.addView(UiV7.secondary(this, "重试", v -> load()), matchLp(12));
        });
    }

    private void render(JSONObject out) {
        if (out == null) return;
        JSONObject cfg = out.optJSONObject("cfg");
        // A missing config object makes every flag false. onlineReady then ends up false and
        // purchases fall back to manual requests.
        purchaseEnabled = cfg != null && cfg.optBoolean("purchaseEnabled", false);
        provider = Ui.optStr(cfg, "provider").trim();
        boolean saobeiEnabled = cfg != null && cfg.optBoolean("saobeiEnabled", false);
        boolean wxpayEnabled = cfg != null && cfg.optBoolean("wxpayEnabled", false);
        // 在线支付需要：开放购买、配置了渠道名、且至少一个支付渠道可用
        onlineReady = purchaseEnabled && !provider.isEmpty() && (saobeiEnabled || wxpayEnabled);
        JSONObject me = out.optJSONObject("me");
        balanceText.setText(pointsText(me));

        content.removeAllViews();
        content.addView(UiV7.sectionHead(this, "会员套餐", null, null), matchLp(0));
        LinearLayout planList = UiV7.cardPlain(this);
        content.addView(planList, matchLp(0));
        addProducts(planList, out.optJSONArray("plans"), "plan");
        content.addView(UiV7.sectionHead(this, "点数包", null, null), matchLp(16));
        LinearLayout packList = UiV7.cardPlain(this);
        content.addView(packList, matchLp(0));
        addProducts(packList, out.optJSONArray("packs"), "pack");
        // The tip follows the same order as the flags: purchasing closed, then online payment not
        // set up, then online payment active with the provider name shown.
        TextView tip = UiV7.muted(this, !purchaseEnabled
                ? "在线购买入口尚未开放；可以先提交充值申请，客服确认后为你开通。"
                : !onlineReady
                ? "在线支付暂未配置；可以先提交充值申请，客服确认后为你开通。"
                : "在线支付由「" + provider + "」提供；支付完成后回到本页会自动刷新，也可在「我的订单」里查看。");
        tip.setLineSpacing(Ui.dp(this, 4), 1);
        content.addView(tip, matchLp(16));
    }

    private void addProducts(LinearLayout listCard, JSONArray arr, String kind) {
        // A null or empty array shows a kind-specific placeholder. An array whose items are all
        // filtered out shows the generic placeholder at the end instead.
        if (arr == null || arr.length() == 0) {
            listCard.addView(UiV7.muted(this, kind.equals("plan") ? "暂无可购套餐" : "暂无可购点数包"));
            return;
        }
        boolean firstRow = true;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            // Items are skipped if they are not objects, lack a code or name, or are free: either
            // flagged freeTier or with code "free". Free items never get a row.
            if (item == null) continue;
            String code = Ui.optStr(item, "code").trim();
            String name = Ui.optStr(item, "name").trim();
            int priceCents = item.optInt("priceCents", 0);
            boolean freeItem = item.optBoolean("freeTier", false) || "free".equals(code);
            if (code.isEmpty() || name.isEmpty() || freeItem) continue;
            // firstRow stays true until a row is added, so dividers go only between rows and never
            // before the first.
            if (!firstRow) listCard.addView(UiV7.divider(this));
            // A zero or missing price is listed as not yet priced. Tapping it sends a manual
            // request without asking for confirmation.
            String priceText = priceCents <= 0 ? "待定价" : "¥" + yuan(priceCents);
            listCard.addView(UiV7.menuRow(this, kind.equals("plan") ? R.drawable.ic_member : R.drawable.ic_coins_growth,
                    name, priceText, v -> confirmBuy(kind, code, name, priceCents)));
            firstRow = false;
        }
        if (firstRow) listCard.addView(UiV7.muted(this, "暂无可购商品"));
    }

    private void confirmBuy(String kind, String code, String name, int priceCents) {
        if (paying) return;
        // This check runs before onlineReady, so an unpriced item never creates an online order
        // even when online payment is available.
        if (priceCents <= 0) { applyManual(kind, code, name); return; }
        String price = "¥" + yuan(priceCents);
        if (onlineReady) {
            new AlertDialog.Builder(this).setTitle("确认支付")
                    .setMessage(name + "\n金额：" + price + "\n支付方式：" + provider
                            + "\n\n将打开收银台完成支付；支付后回到本页会自动刷新。")
                    .setPositiveButton("去支付", (d, w) -> createOrder(kind, code, name))
                    .setNegativeButton("取消", null).show();
        } else {
            new AlertDialog.Builder(this).setTitle("提交充值申请")
                    .setMessage(name + "\n金额：" + price + "\n\n在线支付尚未开放，提交后由客服确认到账并为你开通。")
                    .setPositiveButton("提交申请", (d, w) -> applyManual(kind, code, name))
                    .setNegativeButton("取消", null).show();
        }
    }

    /**
     * The request carries the item kind and code plus fixed app and client tags. The server's
     * price is used, not priceCents.
     */
    private void createOrder(String kind, String code, String name) {
        paying = true;
        Dialog pd = Ui.progress(this, "正在创建订单…"); pd.show();
        Tasks.go(this, () -> {
            JSONObject body = new JSONObject();
            body.put("kind", kind); body.put("code", code);
            body.put("app", "estimate"); body.put("client", "android");
            return Api.post(this, "/membership/orders", body);
        }, r -> {
            paying = false;
            Ui.dismiss(pd);
            JSONObject order = r.object();
            if (order == null) { Ui.toast(this, "下单响应为空"); return; }
            String orderNo = Ui.optStr(order, "orderNo").trim();
            String payUrl = Ui.optStr(order, "payUrl").trim();
            // With a payment URL, the browser opens first and the status dialog is shown over this
            // page for when the user returns. Without one, the page just reloads.
            if (!payUrl.isEmpty()) {
                openUrl(payUrl);
                showPaidDialog(orderNo);
            } else {
                Ui.toast(this, "服务端未返回收银台地址，请在「我的订单」查看");
                load();
            }
        }, e -> {
            paying = false;
            Ui.dismiss(pd);
            new AlertDialog.Builder(this).setTitle("下单失败").setMessage(messageOf(e))
                    .setPositiveButton("知道了", null).show();
        });
    }

    private void showPaidDialog(String orderNo) {
        // Not cancellable, so the user must choose either to check the order or to wait. Both
        // choices lead to a reload.
        new AlertDialog.Builder(this).setTitle("支付完成后")
                .setMessage("已打开收银台。完成支付后回到本页会刷新；也可以点「我已完成支付」主动查单。")
                .setPositiveButton("我已完成支付", (d, w) -> syncOrder(orderNo))
                .setNegativeButton("稍后", (d, w) -> load())
                .setCancelable(false).show();
    }

    private void syncOrder(String orderNo) {
        // Without an order number there is nothing to query, so it just refreshes.
        if (orderNo == null || orderNo.isEmpty()) { load(); return; }
        Dialog pd = Ui.progress(this, "正在查单…"); pd.show();
        Tasks.go(this, () -> Api.post(this,
                "/membership/orders/" + orderNo + "/sync", new JSONObject()), r -> {
            Ui.dismiss(pd);
            JSONObject d = r.object();
            String st = d == null ? "" : Ui.optStr(d, "status").trim();
            String hint = d == null ? "" : Ui.optStr(d, "message").trim();
            // "granted" and "cancelled" get fixed texts. Any other status is shown raw, or as
            // unknown when empty. A server message is appended on a new line.
            String msg = "granted".equals(st) ? "已到账，点数已更新。"
                    : "cancelled".equals(st) ? "订单已失效，请重新下单。"
                    : "订单状态：" + (st.isEmpty() ? "未知" : st);
            if (!hint.isEmpty()) msg += "\n" + hint;
            // Only closing the result dialog reloads. A failed check leaves the page as it is.
            new AlertDialog.Builder(this).setTitle("查单结果").setMessage(msg)
                    .setPositiveButton("知道了", (dd, w) -> load()).show();
        }, e -> {
            Ui.dismiss(pd);
            new AlertDialog.Builder(this).setTitle("查单失败").setMessage(messageOf(e))
                    .setPositiveButton("知道了", null).show();
        });
    }

    /**
     * Unlike createOrder() this does not set paying, so a second request can be started while one
     * is pending.
     */
    private void applyManual(String kind, String code, String name) {
        Dialog pd = Ui.progress(this, "正在提交申请…"); pd.show();
        Tasks.go(this, () -> {
            JSONObject b = new JSONObject();
            b.put("kind", kind); b.put("code", code); b.put("app", "estimate");
            b.put("remark", "Android 客户端申请：" + name);
            return Api.post(this, "/membership/orders/apply", b);
        }, r -> {
            Ui.dismiss(pd);
            Ui.toast(this, "申请已提交，客服确认后开通");
            load();
        }, e -> {
            Ui.dismiss(pd);
            new AlertDialog.Builder(this).setTitle("提交失败").setMessage(messageOf(e))
                    .setPositiveButton("知道了", null).show();
        });
    }

    /**
     * Returns "—" when there is no account, no quota array, or no entry with a non-null balance.
     */
    private static String pointsText(JSONObject me) {
        if (me == null) return "—";
        JSONArray quotas = me.optJSONArray("quotas");
        if (quotas == null) return "—";
        int total = 0;
        int largest = Integer.MIN_VALUE;
        int smallest = Integer.MAX_VALUE;
        boolean any = false;
        for (int i = 0; i < quotas.length(); i++) {
            JSONObject item = quotas.optJSONObject(i);
            if (item == null || !item.has("balance") || item.isNull("balance")) continue;
            int left = item.optInt("balance", 0);
            any = true;
            total += left;
            largest = Math.max(largest, left);
            smallest = Math.min(smallest, left);
        }
        if (!any) return "—";
        // When every balance is equal, one value is shown instead of the sum. For example,
        // balances 30 and 30 show "30", while 30 and 10 show "40". A single entry always shows its
        // own value.
        return String.valueOf(largest == smallest ? largest : total);
    }

    private static String yuan(int cents) {
        // Locale.ROOT keeps "." as the decimal separator on any device locale. For example, 1990
        // cents gives "19.90" and 5 cents gives "0.05".
        return String.format(Locale.ROOT, "%.2f", cents / 100.0);
    }

    private void openUrl(String url) {
        try {
            // Any failure, such as no app able to open the URL, falls back to a toast that shows
            // the URL so the user can open it by hand.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(this, "无法打开浏览器，请手动访问：" + url);
        }
    }

    private static String messageOf(Exception e) {
        String message = e == null ? null : e.getMessage();
        // A null exception, a null message or a blank message all become the generic network-error
        // text.
        return message == null || message.trim().isEmpty() ? "网络异常，请稍后重试" : message;
    }

    private LinearLayout.LayoutParams matchLp(int margin) {
        // -1 is match_parent width and -2 is wrap_content height. Only the top margin is set,
        // converted from dp.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = Ui.dp(this, margin);
        return params;
    }
}
