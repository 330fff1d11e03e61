/*
 * Unpacks API replies into either a JSON array or a single JSON object, and builds Android views
 * from JSON records: a card of label/value rows, a plain-text summary, and a tappable list row
 * with a title, a subtitle, an optional status pill and an arrow. Field descriptors, which are
 * objects with "key" and "label", choose and order the fields. Without descriptors, the record's
 * own keys are walked up to a fixed cap. The class keeps no state; each call builds fresh views on
 * the given Activity.
 */
package com.tordadex.app;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 共用的列表项 / 详情渲染器。
 */
public final class Render {
    private Render() {
    }

    /**
     * 解出列表数组，兼容顶层数组、{records|list|items|rows|data|result:[..]} 与空。
     */
    public static JSONArray array(Api.Reply r) {
        // A null reply, or a reply with no usable list, gives null rather than an empty array, so
        // callers must check for null.
        if (r == null) return null;
        if (r.array() != null) return r.array();
        JSONObject o = r.object();
        if (o == null) return null;
        // Keys are tried in this order and the first that holds an array wins, so
        // {"list":[..],"data":[..]} returns the "list" array; {"total":0} returns null.
        String[] keys = {"records", "list", "items", "rows", "data", "result"};
        for (String k : keys) {
            JSONArray a = o.optJSONArray(k);
            if (a != null) return a;
        }
        return null;
    }

    /** 解出详情对象，兼容顶层对象与单元素数组。 */
    public static JSONObject object(Api.Reply r) {
        if (r == null) return null;
        if (r.object() != null) return r.object();
        JSONArray a = r.array();
        // An empty array gives null, and so does a first element that is not an object.
        if (a != null && a.length() > 0) return a.optJSONObject(0);
        return null;
    }

    /**
     * 记录卡片。card 为字段描述数组：
     * {@code [{"key":"address","label":"地址"}]}；
     * 缺失时按记录自身的字段依次展示（最多 14 个）。
     */
    public static LinearLayout itemCard(Activity a, JSONObject it, JSONArray card,
                                        View.OnClickListener onClick) {
        LinearLayout c = Ui.card(a);
        // A null record still returns a card, holding a placeholder line instead of fields.
        if (it == null) {
            c.addView(Ui.muted(a, "这条记录没有可展示的数据"));
            return c;
        }
        if (card != null && card.length() > 0) {
            for (int i = 0; i < card.length(); i++) {
                JSONObject f = card.optJSONObject(i);
                if (f == null) continue;
                // A descriptor without "key" looks up "", and a missing "label" falls back to the
                // key, so {"key":"address"} is labelled "address".
                String key = f.optString("key", "");
                String label = f.optString("label", key);
                c.addView(Ui.kv(a, label, Ui.str(it, key, null)));
            }
        } else {
            Iterator<String> keys = it.keys();
            int shown = 0;
            // Order follows JSONObject.keys() iteration, and only the first 14 keys are shown; a
            // record with 20 keys shows 14 rows.
            while (keys.hasNext() && shown < 14) {
                String key = keys.next();
                c.addView(Ui.kv(a, key, Ui.str(it, key, null)));
                shown++;
            }
        }
        if (onClick != null) c.setOnClickListener(onClick);
        return c;
    }

    /**
     * 生成短摘要。
     */
    public static String describe(JSONObject o) {
        if (o == null) return "没有可展示的数据";
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = o.keys();
        int n = 0;
        // At most 30 fields are emitted, one "key：value" line each; the final trim drops the
        // trailing newline.
        while (it.hasNext() && n < 30) {
            String k = it.next();
            String v = Ui.str(o, k, null);
            sb.append(k).append('：').append(v == null ? "—（未提供）" : v).append('\n');
            n++;
        }
        // An object with no keys still produces text, so the result is never empty.
        if (n == 0) sb.append("（服务端返回空对象）");
        return sb.toString().trim();
    }

    /**
     * 通用列表项：首个字段做标题（缺失显式占位一眼可辨），其余字段做副标题，
     * 按字段描述渲染时 PASS/RETRY/MATCHED/NEW 转状态圆点，右侧 "›" 提示可进详情。
     */
    public static View listItem(final Activity a, JSONObject it,
                                final JSONArray mappedCard, final View.OnClickListener onClick) {
        if (it == null) {
            LinearLayout c = Ui.column(a);
            c.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
            c.addView(Ui.muted(a, "这条记录没有可展示的数据"));
            return c;
        }
        String title = null;
        String titleKey = "记录";
        StringBuilder sub = new StringBuilder();
        String status = null;
        // The pill style is read only when a status value was found; 4 is its starting value, and
        // 0, 1 and 3 replace it.
        int pillStyle = 4;
        if (mappedCard != null && mappedCard.length() > 0) {
            // card[0] 为标题，其余为副标题，状态值转圆点
            for (int i = 0; i < mappedCard.length(); i++) {
                JSONObject f = mappedCard.optJSONObject(i);
                if (f == null) continue;
                String key = f.optString("key", "");
                String label = f.optString("label", key);
                String v = Ui.str(it, key, null);
                // The first descriptor is always the title, even when its value is empty. Its
                // label then feeds the placeholder, so an empty value under label "编号" shows
                // "编号：未提供".
                if (i == 0) { title = v; titleKey = label; continue; }
                if (v == null || v.isEmpty()) continue;
                // Matching ignores case and a later status field overrides an earlier one;
                // "matched" becomes "命中" with style 0, and status values never enter the subtitle.
                if ("PASS".equalsIgnoreCase(v)) { status = "PASS"; pillStyle = 0; }
                else if ("RETRY".equalsIgnoreCase(v)) { status = "RETRY"; pillStyle = 1; }
                else if ("MATCHED".equalsIgnoreCase(v)) { status = "命中"; pillStyle = 0; }
                else if ("NEW".equalsIgnoreCase(v)) { status = "新牛"; pillStyle = 3; }
                else { if (sub.length() > 0) sub.append(" · "); sub.append(label).append(' ').append(v); }
            }
        } else {
        Iterator<String> keys = it.keys();
        int n = 0;
        // Without descriptors, the first 6 keys are used. The first key is the title; the rest add
        // bare values, and no status detection happens.
        while (keys.hasNext() && n < 6) {
            String k = keys.next();
            String v = Ui.str(it, k, null);
            if (n == 0) { titleKey = k; title = v; }
            else if (v != null && !v.isEmpty()) {
                if (sub.length() > 0) sub.append(" · ");
                sub.append(v);
            }
            n++;
        }
        }

        LinearLayout c = Ui.row(a);
        c.setMinimumHeight(Ui.dp(a, 64));
        c.setPadding(0, Ui.dp(a, 12), 0, Ui.dp(a, 12));
        // 透明底上的淡色水波纹
        c.setBackground(Ui.ripple(a, new ColorDrawable(0), 0x1A16834A));

        LinearLayout left = Ui.column(a);
        // Width 0 with weight 1 lets the text column take the leftover width, keeping the pill and
        // arrow at the right edge; -2 is WRAP_CONTENT.
        left.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView t = Ui.text(a, title == null || title.isEmpty()
                ? (titleKey + "：未提供") : title, 15, 0xFF1A211C, true);
        t.setMaxLines(2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        left.addView(t);
        if (sub.length() > 0) {
            TextView ts = Ui.text(a, sub.toString(), 11.5f, 0xFF55655B, false);
            ts.setPadding(0, Ui.dp(a, 2), 0, 0);
            left.addView(ts);
        }
        c.addView(left);

        if (status != null) c.addView(Ui.statusPill(a, status, pillStyle));
        TextView arrow = Ui.text(a, "›", 17, 0xFF55655B, false);
        arrow.setPadding(Ui.dp(a, 8), 0, 0, 0);
        c.addView(arrow);
        if (onClick != null) {
            c.setOnClickListener(onClick);
            c.setClickable(true);
        }
        return c;
    }
}
