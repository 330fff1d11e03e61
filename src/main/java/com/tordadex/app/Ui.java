/*
 * Static helpers shared by every screen. The first group builds plain views in code: rows,
 * columns, cards, text in a given size, colour and weight, inputs, icons, rounded and outlined
 * backgrounds, ripples and the scroll wrapper. The second group reads JSON leniently, where a
 * missing key, a null and JSONObject.NULL all count as empty, and formats numbers and URLs. A few
 * helpers deal with feedback: toasts, the blocking progress dialog and the shared handling of API
 * errors, which sends an expired sign-in back to the login screen. The v6 helpers are the current
 * design's building blocks: white bordered cards, key/value rows, tags in four tones (0 good,
 * 1 warning, 2 danger, any other value neutral), buttons, notes, banners, a segmented control, a
 * skeleton placeholder and a small bar chart. The class keeps no state.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * 全局共用的视图与数据小工具（代码建视图，无状态）。
 */
public final class Ui {
    private static final int BRAND = 0xFF16834A;
    private static final int BRAND_SOFT = 0xFFEEF8F1;
    private static final int INK = 0xFF1A211C;
    private static final int MUTED = 0xFF55655B;
    private static final int SUBTLE = 0xFF5C6A61;
    private static final int LINE = 0xFFE9F0EB;
    private static final int DANGER = 0xFFB03B31;

    private Ui() {
    }

    // ------------------------------------------------------------------
    // 尺寸与背景
    // ------------------------------------------------------------------

    /** dp → px（四舍五入）。 */
    public static int dp(Context c, float v) {
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** sp → px。 */
    public static float sp(Context c, float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
                c.getResources().getDisplayMetrics());
    }

    /** 纯色圆角背景，radius 单位 dp。 */
    public static GradientDrawable rounded(int color, Context c, int radiusDp) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 带描边的圆角背景：填充色、描边色、描边宽与圆角（dp）。 */
    public static GradientDrawable outlined(Context c, int fill, int stroke, int strokeDp,
                                            int radiusDp) {
        GradientDrawable g = rounded(fill, c, radiusDp);
        g.setStroke(Math.max(1, dp(c, strokeDp)), stroke);
        return g;
    }

    /** 上→下渐变背景，radius 单位 dp（0 为直角）。 */
    public static GradientDrawable gradient(Context c, int top, int bottom, int radiusDp) {
        GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{top, bottom});
        g.setCornerRadius(dp(c, radiusDp));
        return g;
    }

    /** 点按水波纹：content 为常态底，pressed 为波纹色；波纹限定在视图矩形内。 */
    public static Drawable ripple(Context c, Drawable content, int pressed) {
        return new RippleDrawable(ColorStateList.valueOf(pressed), content,
                new ColorDrawable(Color.WHITE));
    }

    /** 同上，波纹裁成 radiusDp 圆角（999 即胶囊）。 */
    public static Drawable ripple(Context c, Drawable content, int pressed, int radiusDp) {
        return new RippleDrawable(ColorStateList.valueOf(pressed), content,
                rounded(Color.WHITE, c, radiusDp));
    }

    // ------------------------------------------------------------------
    // 基础视图
    // ------------------------------------------------------------------

    /** 横向容器，子项垂直居中。 */
    public static LinearLayout row(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    /** 纵向容器。 */
    public static LinearLayout column(Context c) {
        LinearLayout l = new LinearLayout(c);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    /** 竖向滚动外壳，内容至少撑满一屏。 */
    public static ScrollView scroll(Context c, LinearLayout content) {
        ScrollView s = new ScrollView(c);
        s.setFillViewport(true);
        s.setVerticalScrollBarEnabled(false);
        s.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        return s;
    }

    /** 文字：字号 sp、颜色、字重（400 / 500 / 700…）。 */
    public static TextView tx(Context c, CharSequence s, float sizeSp, int color, int weight) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        t.setTextColor(color);
        // Typeface weights need API 28; minSdk 24 gets regular, medium (500) or bold (600+).
        t.setTypeface(weight >= 600 ? Typeface.DEFAULT_BOLD : weight >= 500
                ? Typeface.create("sans-serif-medium", Typeface.NORMAL) : Typeface.DEFAULT);
        t.setIncludeFontPadding(false);
        return t;
    }

    /** 数字用的文字：等宽数字（tnum），其余同 tx。 */
    public static TextView txNum(Context c, CharSequence s, float sizeSp, int color, int weight) {
        TextView t = tx(c, s, sizeSp, color, weight);
        t.setFontFeatureSettings("tnum");
        return t;
    }

    /** 文字：bold 为真时 700，否则 400。 */
    public static TextView text(Context c, CharSequence s, float sizeSp, int color, boolean bold) {
        return tx(c, s, sizeSp, color, bold ? 700 : 400);
    }

    /** 次要说明文字。 */
    public static TextView muted(Context c, CharSequence s) {
        return tx(c, s, 13, MUTED, 400);
    }

    /** 把 text 里出现的每个 parts 片段加粗。 */
    public static CharSequence bold(String text, String... parts) {
        SpannableString s = new SpannableString(text == null ? "" : text);
        if (text == null || parts == null) return s;
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            for (int i = text.indexOf(p); i >= 0; i = text.indexOf(p, i + p.length())) {
                s.setSpan(new StyleSpan(Typeface.BOLD), i, i + p.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }

    /** 着色图标，边长 sizeDp。 */
    public static ImageView icon(Context c, int res, int sizeDp, int color) {
        ImageView iv = new ImageView(c);
        iv.setImageResource(res);
        iv.setColorFilter(color);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return iv;
    }

    /** 单行输入框；numeric 为真时数字键盘。 */
    public static EditText input(Context c, String hint, boolean numeric) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        e.setTextColor(INK);
        e.setHintTextColor(0xFF9AA69E);
        e.setInputType(numeric ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
        e.setBackground(outlined(c, Color.WHITE, LINE, 1, 12));
        e.setPadding(dp(c, 14), 0, dp(c, 14), 0);
        e.setMinHeight(dp(c, 48));
        return e;
    }

    /** 旧式记录卡：白底细边圆角，内边距 16dp。 */
    public static LinearLayout card(Context c) {
        LinearLayout l = column(c);
        l.setBackground(outlined(c, Color.WHITE, LINE, 1, 14));
        l.setPadding(dp(c, 16), dp(c, 12), dp(c, 16), dp(c, 12));
        return l;
    }

    /** 标签：值 一行；值为空显示「—」。 */
    public static LinearLayout kv(Context c, String label, String value) {
        LinearLayout r = row(c);
        r.setPadding(0, dp(c, 6), 0, dp(c, 6));
        TextView l = tx(c, label == null ? "" : label, 13, MUTED, 400);
        l.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 96), LinearLayout.LayoutParams.WRAP_CONTENT));
        r.addView(l);
        boolean empty = value == null || value.isEmpty();
        TextView v = tx(c, empty ? "—" : value, 14, empty ? SUBTLE : INK, 500);
        v.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(v);
        return r;
    }

    /** 列表项的状态胶囊，style 同 v6Tag 的 tone。 */
    public static TextView statusPill(Context c, String text, int style) {
        TextView t = v6Tag(c, text, style);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(c, 8);
        t.setLayoutParams(lp);
        return t;
    }

    // ------------------------------------------------------------------
    // 反馈
    // ------------------------------------------------------------------

    public static void toast(Context c, String msg) {
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show();
    }

    /** 不可取消的进度框（已 show）。 */
    public static Dialog progress(Activity a, String msg) {
        ProgressDialog pd = new ProgressDialog(a);
        pd.setMessage(msg);
        pd.setIndeterminate(true);
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        return pd;
    }

    /** 安全关闭：null 或窗口已失效时静默忽略。 */
    public static void dismiss(Dialog d) {
        if (d == null) return;
        try {
            if (d.isShowing()) d.dismiss();
        } catch (Exception ignore) {
            // The window may already be gone together with its activity.
        }
    }

    /** 接口错误统一处理：登录失效→清会话并去登录页，其余提示错误信息。 */
    public static void handleError(Activity a, Api.ApiException e) {
        if (e.code == Api.CODE_UNAUTHORIZED) {
            Session.clear(a);
            toast(a, "登录已失效，请重新登录");
            a.startActivity(new Intent(a, LoginActivity.class));
            return;
        }
        toast(a, e.getMessage());
    }

    // ------------------------------------------------------------------
    // 数据
    // ------------------------------------------------------------------

    /** 取字段为字符串；非对象、缺失、null、JSONObject.NULL 都返回 ""。 */
    public static String optStr(Object o, String key) {
        if (!(o instanceof JSONObject) || key == null) return "";
        Object v = ((JSONObject) o).opt(key);
        if (v == null || v == JSONObject.NULL) return "";
        return String.valueOf(v);
    }

    /** 同 optStr，但空值返回 def。 */
    public static String str(JSONObject o, String key, String def) {
        String s = optStr(o, key);
        return s.isEmpty() ? def : s;
    }

    /** 原始值转字符串；null、JSONObject.NULL、空串或 "null" 返回 def。 */
    public static String value(Object v, String def) {
        if (v == null || v == JSONObject.NULL) return def;
        String s = String.valueOf(v);
        return s.isEmpty() || "null".equals(s) ? def : s;
    }

    /** 固定小数位数的数字（不分组）。 */
    public static String num(double v, int decimals) {
        return String.format(Locale.US, "%." + Math.max(0, decimals) + "f", v);
    }

    /** 相对路径补成后端绝对地址；空值与 http(s) 地址原样返回。 */
    public static String absUrl(String path) {
        if (path == null || path.isEmpty()) return path;
        if (path.startsWith("http://") || path.startsWith("https://")) return path;
        return Api.base() + (path.startsWith("/") ? path : "/" + path);
    }

    /** 按品种给牛标一个稳定的底色；品种为空时用中性灰。 */
    public static int coatColor(String breed) {
        if (breed == null || breed.trim().isEmpty()) return SUBTLE;
        int[] palette = {0xFF16834A, 0xFF8A5A33, 0xFF3D4A42, 0xFFB0793B, 0xFF2F6F8F, 0xFF7A4B6B};
        return palette[Math.abs(breed.trim().hashCode() % palette.length)];
    }

    // ------------------------------------------------------------------
    // v6 组件
    // ------------------------------------------------------------------

    private static int toneFg(int tone) {
        if (tone == 0) return BRAND;
        if (tone == 1) return 0xFFA05312;
        if (tone == 2) return DANGER;
        return SUBTLE;
    }

    private static int toneBg(int tone) {
        if (tone == 0) return BRAND_SOFT;
        if (tone == 1) return 0xFFFDE6D3;
        if (tone == 2) return 0xFFFCE6E3;
        return 0xFFF1F5F2;
    }

    /** 白底细边圆角卡片（无内边距）。 */
    public static LinearLayout v6Card(Context c) {
        LinearLayout l = column(c);
        l.setBackground(outlined(c, Color.WHITE, LINE, 1, 16));
        return l;
    }

    /** 带内边距的卡片，padDp 四边相同。 */
    public static LinearLayout v6CardPad(Context c, int padDp) {
        LinearLayout l = v6Card(c);
        int p = dp(c, padDp);
        l.setPadding(p, p, p, p);
        return l;
    }

    /** 1px 分隔线。 */
    public static View v6Rule(Context c) {
        View v = new View(c);
        v.setBackgroundColor(LINE);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 0.5f))));
        return v;
    }

    /** 竖向留白 heightDp。 */
    public static View v6Space(Context c, int heightDp) {
        View v = new View(c);
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, heightDp)));
        return v;
    }

    /** 小标签胶囊，tone：0 正常 / 1 警示 / 2 危险 / 其他 中性。 */
    public static TextView v6Tag(Context c, String text, int tone) {
        TextView t = tx(c, text == null ? "" : text, 11.5f, toneFg(tone), 600);
        t.setBackground(rounded(toneBg(tone), c, 999));
        t.setPadding(dp(c, 8), dp(c, 3), dp(c, 8), dp(c, 3));
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        return t;
    }

    /** 数据来源 / 状态标签：前置圆点的 v6Tag。 */
    public static TextView v6Prov(Context c, String text, int tone) {
        return v6Tag(c, "● " + (text == null ? "" : text), tone);
    }

    /** 按 qualityVerdict 给采集质量标签：PASS 可用、RETRY 重拍、其余未判定。 */
    public static TextView v6QualityBadge(Context c, String verdict) {
        if ("PASS".equalsIgnoreCase(verdict)) return v6Tag(c, "采集可用", 0);
        if ("RETRY".equalsIgnoreCase(verdict)) return v6Tag(c, "建议重拍", 1);
        return v6Tag(c, "未判定", 3);
    }

    /** 牛标：color 底的圆角方块，中间白字（如编号末四位），边长 sizeDp。 */
    public static TextView v6Coat(Context c, String text, int color, int sizeDp) {
        TextView t = txNum(c, text == null ? "" : text, sizeDp / 3.6f, Color.WHITE, 700);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setBackground(rounded(color, c, sizeDp / 4));
        t.setLayoutParams(new LinearLayout.LayoutParams(dp(c, sizeDp), dp(c, sizeDp)));
        return t;
    }

    /** 说明框：tone 1 警示底色，其余普通底色。 */
    public static LinearLayout v6Note(Context c, CharSequence text, int tone) {
        LinearLayout box = column(c);
        boolean warn = tone == 1 || tone == 2;
        box.setBackground(rounded(warn ? toneBg(tone) : (tone == 0 ? BRAND_SOFT : toneBg(3)),
                c, 12));
        box.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));
        TextView t = tx(c, text == null ? "" : text, 13, warn ? toneFg(tone) : MUTED, 400);
        t.setLineSpacing(dp(c, 3), 1f);
        box.addView(t);
        return box;
    }

    /** 分组标题，右侧可带一个文字链接。 */
    public static LinearLayout v6SectionHead(Context c, String title, String action,
                                             View.OnClickListener l) {
        LinearLayout r = row(c);
        r.setPadding(dp(c, 4), dp(c, 20), dp(c, 4), dp(c, 8));
        TextView t = tx(c, title, 13, SUBTLE, 700);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(t);
        if (action != null && l != null) r.addView(v6Link(c, action, BRAND, l));
        return r;
    }

    /** 键值行；ruled 为真时行下加分隔线。 */
    public static LinearLayout v6Kv(Context c, String label, String value, boolean ruled) {
        boolean empty = value == null || value.isEmpty();
        TextView v = txNum(c, empty ? "—" : value, 14, empty ? SUBTLE : INK, 500);
        v.setGravity(Gravity.END);
        return v6KvView(c, label, v, ruled);
    }

    /** 键值行，值为任意视图（如 v6Prov）。 */
    public static LinearLayout v6KvView(Context c, String label, View value, boolean ruled) {
        LinearLayout box = column(c);
        LinearLayout r = row(c);
        r.setMinimumHeight(dp(c, 48));
        r.setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10));
        TextView l = tx(c, label, 14, MUTED, 400);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(l);
        if (value != null) r.addView(value);
        box.addView(r);
        if (ruled) box.addView(v6Rule(c));
        return box;
    }

    private static TextView button(Context c, String label, int fg, Drawable bg, int ripple,
                                   View.OnClickListener l) {
        TextView b = tx(c, label, 16, fg, 700);
        b.setGravity(Gravity.CENTER);
        b.setBackground(ripple(c, bg, ripple, 12));
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 52)));
        b.setClickable(true);
        b.setOnClickListener(l);
        return b;
    }

    /** 主按钮：品牌色实底白字，整宽 52dp。 */
    public static TextView v6Primary(Context c, String label, View.OnClickListener l) {
        return button(c, label, Color.WHITE, rounded(BRAND, c, 12), 0x33FFFFFF, l);
    }

    /** 次按钮：浅绿底品牌色字。 */
    public static TextView v6Secondary(Context c, String label, View.OnClickListener l) {
        return button(c, label, BRAND, rounded(BRAND_SOFT, c, 12), 0x1A16834A, l);
    }

    /** 幽灵按钮：透明底，文字颜色 color。 */
    public static TextView v6Ghost(Context c, String label, int color, View.OnClickListener l) {
        TextView b = button(c, label, color, new ColorDrawable(0), 0x1A16834A, l);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        b.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 48)));
        return b;
    }

    /** 文字链接，最小点按高度 48dp。 */
    public static TextView v6Link(Context c, String label, int color, View.OnClickListener l) {
        TextView t = tx(c, label, 14, color, 500);
        t.setMinHeight(dp(c, 48));
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(c, 8), 0, dp(c, 8), 0);
        t.setBackground(ripple(c, new ColorDrawable(0), 0x1A16834A, 8));
        t.setOnClickListener(l);
        return t;
    }

    /** 底部按钮栏：白底，按钮等分横排。 */
    public static LinearLayout v6Dock(Context c, View... actions) {
        LinearLayout d = row(c);
        d.setBackgroundColor(Color.WHITE);
        d.setPadding(dp(c, 16), dp(c, 10), dp(c, 16), dp(c, 12));
        boolean first = true;
        for (View v : actions) {
            if (v == null) continue;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(c, 52), 1f);
            if (!first) lp.leftMargin = dp(c, 10);
            d.addView(v, lp);
            first = false;
        }
        return d;
    }

    /** 给行加按压反馈：可点击，无底时补透明水波纹。 */
    public static void v6Pressable(LinearLayout v) {
        v.setClickable(true);
        v.setFocusable(true);
        if (v.getBackground() == null) v.setBackground(ripple(v.getContext(),
                new ColorDrawable(0), 0x1416834A));
    }

    private static LinearLayout iconTile(Context c, int res) {
        LinearLayout f = new LinearLayout(c);
        f.setGravity(Gravity.CENTER);
        f.setBackground(rounded(BRAND_SOFT, c, 11));
        f.setLayoutParams(new LinearLayout.LayoutParams(dp(c, 36), dp(c, 36)));
        f.addView(icon(c, res, 20, BRAND));
        return f;
    }

    /** 菜单行：图标块 + 标题/副标题 + 右箭头。 */
    public static LinearLayout v6MenuRow(Context c, int iconRes, String title, String sub,
                                         View.OnClickListener l) {
        LinearLayout r = row(c);
        r.setMinimumHeight(dp(c, 64));
        r.setPadding(dp(c, 18), dp(c, 10), dp(c, 18), dp(c, 10));
        r.addView(iconTile(c, iconRes));
        LinearLayout col = column(c);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(c, 12);
        col.setLayoutParams(lp);
        col.addView(tx(c, title, 15, INK, 500));
        if (sub != null && !sub.isEmpty()) {
            TextView s = tx(c, sub, 12, MUTED, 400);
            s.setPadding(0, dp(c, 3), 0, 0);
            col.addView(s);
        }
        r.addView(col);
        r.addView(icon(c, R.drawable.ic_chevron, 17, SUBTLE));
        if (l != null) {
            r.setOnClickListener(l);
            v6Pressable(r);
        }
        return r;
    }

    /** 选择行：子视图 0 为标签、1 为当前选项，末尾右箭头。 */
    public static LinearLayout v6SelectRow(Context c, String label, String value,
                                           View.OnClickListener l) {
        LinearLayout r = row(c);
        r.setMinimumHeight(dp(c, 52));
        r.setPadding(dp(c, 18), 0, dp(c, 14), 0);
        TextView t = tx(c, label, 14.5f, INK, 500);
        t.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        r.addView(t);
        r.addView(tx(c, value == null ? "" : value, 14, MUTED, 400));
        r.addView(icon(c, R.drawable.ic_chevron, 17, SUBTLE));
        if (l != null) r.setOnClickListener(l);
        v6Pressable(r);
        return r;
    }

    /** 带标签的输入框（子视图 0 为标签）；创建的 EditText 放进 out[0]。numeric 为真时数字键盘。 */
    public static LinearLayout v6Field(Context c, String label, String hint, boolean numeric,
                                       EditText[] out) {
        LinearLayout box = column(c);
        box.addView(tx(c, label, 13, MUTED, 500));
        EditText e = input(c, hint, numeric);
        if (numeric) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 50));
        lp.topMargin = dp(c, 6);
        box.addView(e, lp);
        if (out != null && out.length > 0) out[0] = e;
        return box;
    }

    /** 下拉框（simple_spinner_item），细边圆角底。 */
    public static Spinner v6Spinner(Context c, String[] items) {
        Spinner s = new Spinner(c);
        ArrayAdapter<String> ad = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item,
                items);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        s.setAdapter(ad);
        s.setBackground(outlined(c, Color.WHITE, LINE, 1, 12));
        s.setPadding(dp(c, 10), 0, dp(c, 10), 0);
        return s;
    }

    /** 分段控件：点第 i 段即选中它并调用 listeners[i]。 */
    public static LinearLayout v6Seg(Context c, String[] labels, int selected,
                                     View.OnClickListener[] listeners) {
        LinearLayout seg = row(c);
        seg.setBackground(rounded(0xFFF1F5F2, c, 12));
        int p = dp(c, 4);
        seg.setPadding(p, p, p, p);
        TextView[] cells = new TextView[labels.length];
        for (int i = 0; i < labels.length; i++) {
            final int idx = i;
            TextView t = tx(c, labels[i], 14, MUTED, 600);
            t.setGravity(Gravity.CENTER);
            seg.addView(t, new LinearLayout.LayoutParams(0, dp(c, 40), 1f));
            cells[i] = t;
            t.setOnClickListener(v -> {
                paintSeg(c, cells, idx);
                if (listeners != null && idx < listeners.length && listeners[idx] != null) {
                    listeners[idx].onClick(v);
                }
            });
        }
        paintSeg(c, cells, selected);
        return seg;
    }

    private static void paintSeg(Context c, TextView[] cells, int selected) {
        for (int i = 0; i < cells.length; i++) {
            boolean on = i == selected;
            cells[i].setBackground(on ? rounded(Color.WHITE, c, 9) : null);
            cells[i].setTextColor(on ? INK : MUTED);
            cells[i].setSelected(on);
        }
    }

    /** 错误横幅：浅红底 + 警示图标 + 信息，可带一个操作链接。 */
    public static LinearLayout v6ErrorBanner(Context c, String msg, String action,
                                             View.OnClickListener l) {
        LinearLayout r = row(c);
        r.setBackground(rounded(0xFFFCE6E3, c, 12));
        r.setPadding(dp(c, 14), dp(c, 12), dp(c, 10), dp(c, 12));
        r.addView(icon(c, R.drawable.ic_warning, 18, DANGER));
        TextView t = tx(c, msg == null ? "" : msg, 13, DANGER, 400);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        lp.leftMargin = dp(c, 10);
        t.setLayoutParams(lp);
        r.addView(t);
        if (action != null && l != null) r.addView(v6Link(c, action, DANGER, l));
        return r;
    }

    /** 空状态：图标块、标题、说明，可带一个次按钮。 */
    public static LinearLayout v6Empty(Context c, int iconRes, String title, String body,
                                       String action, View.OnClickListener l) {
        LinearLayout box = column(c);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(dp(c, 24), dp(c, 28), dp(c, 24), dp(c, 24));
        box.addView(iconTile(c, iconRes));
        TextView t = tx(c, title, 15, INK, 700);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(c, 12), 0, 0);
        box.addView(t);
        if (body != null && !body.isEmpty()) {
            TextView b = tx(c, body, 12.5f, MUTED, 400);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, dp(c, 6), 0, 0);
            box.addView(b);
        }
        if (action != null && l != null) {
            TextView btn = v6Secondary(c, action, l);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(c, 140), dp(c, 44));
            lp.topMargin = dp(c, 16);
            box.addView(btn, lp);
        }
        return box;
    }

    /** 如实数据块：标签 + 来源标签、大号数值 + 单位、口径说明；l 非空时可点。 */
    public static LinearLayout v6HonestBlock(Context c, String label, String value, String unit,
                                             String prov, int provTone, String meta,
                                             View.OnClickListener l) {
        LinearLayout box = column(c);
        LinearLayout head = row(c);
        TextView lt = tx(c, label, 13, MUTED, 500);
        lt.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        head.addView(lt);
        if (prov != null && !prov.isEmpty()) head.addView(v6Prov(c, prov, provTone));
        box.addView(head);
        LinearLayout line = row(c);
        line.setGravity(Gravity.BOTTOM);
        line.setPadding(0, dp(c, 8), 0, 0);
        line.addView(txNum(c, value == null || value.isEmpty() ? "—" : value, 36, INK, 700));
        if (unit != null && !unit.isEmpty()) {
            TextView u = tx(c, unit, 14, MUTED, 500);
            u.setPadding(dp(c, 4), 0, 0, dp(c, 4));
            line.addView(u);
        }
        box.addView(line);
        if (meta != null && !meta.isEmpty()) {
            TextView m = tx(c, meta, 12, SUBTLE, 400);
            m.setPadding(0, dp(c, 8), 0, 0);
            box.addView(m);
        }
        if (l != null) {
            box.setOnClickListener(l);
            v6Pressable(box);
        }
        return box;
    }

    /** 骨架屏：rows 条灰色占位条。 */
    public static LinearLayout v6Skeleton(Context c, int rows) {
        LinearLayout box = v6CardPad(c, 18);
        for (int i = 0; i < rows; i++) {
            View bar = new View(c);
            bar.setBackground(rounded(0xFFF1F5F2, c, 6));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    i % 2 == 0 ? -1 : dp(c, 180), dp(c, 14));
            if (i > 0) lp.topMargin = dp(c, 12);
            box.addView(bar, lp);
        }
        return box;
    }

    /** 小柱状图：values 为 0..1 的相对高度，labels 画在柱下，highlight 那根用品牌色。 */
    public static View v6Bars(Context c, final float[] values, final String[] labels,
                              final int highlight) {
        final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setTextSize(sp(c, 10.5f));
        text.setColor(SUBTLE);
        text.setTextAlign(Paint.Align.CENTER);
        final float labelH = dp(c, 18);
        final float radius = dp(c, 4);
        View v = new View(c) {
            private final RectF r = new RectF();

            @Override protected void onDraw(Canvas canvas) {
                int n = values == null ? 0 : values.length;
                if (n == 0) return;
                float slot = (float) getWidth() / n;
                float w = Math.min(slot * 0.56f, dp(getContext(), 28));
                float plotH = getHeight() - labelH;
                for (int i = 0; i < n; i++) {
                    float h = Math.max(0f, Math.min(1f, values[i])) * plotH;
                    float cx = slot * i + slot / 2f;
                    r.set(cx - w / 2f, plotH - h, cx + w / 2f, plotH);
                    bar.setColor(i == highlight ? BRAND : 0xFFCFE6D7);
                    canvas.drawRoundRect(r, radius, radius, bar);
                    if (labels != null && i < labels.length && labels[i] != null) {
                        canvas.drawText(labels[i], cx, getHeight() - dp(getContext(), 3), text);
                    }
                }
            }
        };
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c, 120)));
        return v;
    }
}
