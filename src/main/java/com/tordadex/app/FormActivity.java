/*
 * Builds a data-entry screen from a JSON field list carried in the launching Intent and sends what
 * the user enters to a server path. The static open overloads pack title, path, fields, result
 * mode, method, fixed values and prefill into extras, and onCreate reads them back and builds one
 * row per visible field, recording each row in five parallel lists. submit walks those lists in
 * the same order, merges the entries with the fixed values into one JSON body, and sends it by PUT
 * or POST. On success it either opens ResultActivity or shows a toast, and then closes the form.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 通用表单。字段由 fields JSON 数组定义；提交时与 fixed 中的固定值合并后按 method（POST/PUT）发往 path。
 * 配置了 resultMode 时跳转结果页，否则 Toast 提示。
 */
public class FormActivity extends Activity {

    /**
     * Extra keys shared by open, which writes them, and onCreate, which reads them back; renaming
     * one side alone would silently lose that value.
     */
    private static final String E_TITLE = "title";
    private static final String E_PATH = "path";
    private static final String E_FIELDS = "fields";
    private static final String E_RESULT = "resultMode";
    private static final String E_METHOD = "method";
    private static final String E_FIXED = "fixed";
    private static final String E_PREFILL = "prefill";

    /**
     * Copied from the Intent in onCreate; submit later reads path, resultMode, method and
     * fixedJson.
     */
    private String title;
    private String path;
    private String resultMode;
    private String method;
    private String fixedJson;
    private String prefillJson;

    /**
     * Stays null when no prefill extra was given or when it was not valid JSON; in that case
     * fields fall back to their own "default" values.
     */
    private JSONObject prefill;

    // 每个字段一项：键名、是否数字、文本输入框（下拉为 null）、下拉选中下标（文本为 null）、下拉候选值
    private final List<String> keys = new ArrayList<>();
    /**
     * These lists run parallel to keys: index i describes the same field in all five. onCreate
     * appends exactly one entry to each per displayed field, and submit relies on that alignment.
     */
    private final List<Boolean> numeric = new ArrayList<>();
    private final List<EditText> inputs = new ArrayList<>();
    /**
     * A one-element array, so the picker's click lambda can change the chosen index that submit
     * reads later.
     */
    private final List<int[]> selectState = new ArrayList<>(); // [选中下标]，下拉用
    private final List<String[]> spinnerValues = new ArrayList<>();

    // 客户端校验的必填字段，界面上据此标注必填
    private static final Set<String> REQUIRED = new HashSet<>(Arrays.asList(
            "breed", "gender", "name", "content", "oldPassword", "newPassword",
            "chestCircumference", "bodyLength", "reallyWeight"));

    /**
     * The shorter overloads default to POST with no result page, no fixed values and no prefill.
     */
    public static void open(Activity from, String title, String path, String fields) {
        open(from, title, path, fields, null, "POST", null);
    }

    public static void open(Activity from, String title, String path, String fields, String result) {
        open(from, title, path, fields, result, "POST", null);
    }

    public static void open(Activity from, String title, String path, String fields,
                            String result, String method, String fixed) {
        open(from, title, path, fields, result, method, fixed, null);
    }

    /**
     * A null method is stored as "POST", so onCreate never sees a missing method from this path.
     */
    public static void open(Activity from, String title, String path, String fields,
                            String result, String method, String fixed, String prefill) {
        Intent i = new Intent(from, FormActivity.class);
        i.putExtra(E_TITLE, title);
        i.putExtra(E_PATH, path);
        i.putExtra(E_FIELDS, fields);
        i.putExtra(E_RESULT, result);
        i.putExtra(E_METHOD, method == null ? "POST" : method);
        i.putExtra(E_FIXED, fixed);
        i.putExtra(E_PREFILL, prefill);
        from.startActivity(i);
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        title = getIntent().getStringExtra(E_TITLE);
        path = getIntent().getStringExtra(E_PATH);
        resultMode = getIntent().getStringExtra(E_RESULT);
        method = getIntent().getStringExtra(E_METHOD);
        fixedJson = getIntent().getStringExtra(E_FIXED);
        prefillJson = getIntent().getStringExtra(E_PREFILL);
        // A blank or unparsable prefill is ignored rather than failing the screen.
        if (prefillJson != null && !prefillJson.trim().isEmpty()) {
            try { prefill = new JSONObject(prefillJson); }
            catch (Exception ignored) { prefill = null; }
        }
        String fieldsJson = getIntent().getStringExtra(E_FIELDS);
        // Falls back to a generic heading when the caller gave no title.
        if (title == null) title = "填写信息";

        // V7: light, edge-to-edge form canvas.
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, title));

        // 输入表单：相邻的同类字段（文本 / 下拉）合入同一张卡片；可滚动。
        LinearLayout page = UiV7.page(this);

        // 固定值字段不在界面展示
        Set<String> fixedKeys = new HashSet<>();
        // Collects only the keys of the fixed object so the loop below can hide those fields. A
        // malformed fixed string is ignored here, but submit parses it again and reports the
        // failure there.
        try {
            if (fixedJson != null) {
                JSONObject fix = new JSONObject(fixedJson);
                java.util.Iterator<String> it = fix.keys();
                while (it.hasNext()) fixedKeys.add(it.next());
            }
        } catch (Exception ignored) {}

        try {
            // A missing fields extra yields an empty form that can still submit the fixed values.
            JSONArray fields = new JSONArray(fieldsJson == null ? "[]" : fieldsJson);
            LinearLayout group = null;
            boolean groupIsSelect = false;
            for (int i = 0; i < fields.length(); i++) {
                JSONObject f = fields.optJSONObject(i);
                if (f == null) continue;
                String key = f.optString("key", "");
                if (fixedKeys.contains(key)) continue; // 固定值字段不展示
                String label = f.optString("label", key);
                String hint = f.optString("hint", "");
                // The type defaults to "text"; "select" becomes a picker row, "number" a decimal
                // text box, and any other type a plain text box.
                boolean select = "select".equals(f.optString("type", "text"));
                boolean numericField = "number".equals(f.optString("type", "text"));
                boolean required = REQUIRED.contains(key);
                // label 以全角括号结尾时只显示括号前的字段名；没有 hint 时括号内容作为 hint（「选填」除外）
                int paren = label.indexOf('（');
                if (paren > 0 && label.endsWith("）")) {
                    String inner = label.substring(paren + 1, label.length() - 1).trim();
                    if (hint.isEmpty() && !inner.isEmpty() && !"选填".equals(inner)) hint = inner;
                    label = label.substring(0, paren).trim();
                }
                // When there is still no hint, it reads as required or optional according to
                // REQUIRED.
                if (hint.isEmpty()) hint = required ? "必填" : "选填";
                // The id is applied to the label only when markRequired runs; each text field's
                // caption labels its input through setLabelFor.
                int labelId = View.generateViewId();

                // A new card starts whenever the field kind switches. For example, text, text,
                // select, text produces three cards.
                if (group == null || select != groupIsSelect) {
                    group = select ? Ui.v6Card(this) : Ui.v6CardPad(this, 16);
                    page.addView(group, topLp(12));
                    groupIsSelect = select;
                }

                keys.add(key);
                numeric.add(numericField);

                if (select) {
                    // 下拉：点整行弹出单选列表
                    List<String> disp = new ArrayList<>();
                    List<String> vals = new ArrayList<>();
                    JSONArray opts = f.optJSONArray("options");
                    if (opts != null) {
                        for (int o = 0; o < opts.length(); o++) {
                            JSONObject opt = opts.optJSONObject(o);
                            if (opt == null) continue;
                            disp.add(opt.optString("label", opt.optString("value", "")));
                            vals.add(opt.optString("value", ""));
                        }
                    }
                    // A select with no usable options gets one placeholder with an empty value.
                    // submit then omits the key, because empty values are not sent.
                    if (disp.isEmpty()) { disp.add("未配置选项"); vals.add(""); }
                    final int[] sel = {0};
                    // The preselection is the prefill value if it is non-empty, otherwise
                    // "default". It is matched against option values, not labels, and if nothing
                    // matches the first option stays selected.
                    String def = f.optString("default", "");
                    if (prefill != null) {
                        String pv = Ui.optStr(prefill, key);
                        if (!pv.isEmpty()) def = pv;
                    }
                    for (int k = 0; k < vals.size(); k++) if (vals.get(k).equals(def)) { sel[0] = k; break; }
                    LinearLayout row = Ui.v6SelectRow(this, label, disp.get(sel[0]), null);
                    // Adds a divider only between rows, never above the first row in a card.
                    if (group.getChildCount() > 0) group.addView(Ui.v6Rule(this));
                    group.addView(row);
                    // 行的第二个子视图显示当前选项，选择后同步更新
                    TextView valueView = (row.getChildCount() > 1 && row.getChildAt(1) instanceof TextView)
                            ? (TextView) row.getChildAt(1) : null;
                    if (required && row.getChildCount() > 0 && row.getChildAt(0) instanceof TextView) {
                        markRequired((TextView) row.getChildAt(0), labelId);
                    }
                    // Screen readers hear the label, the required status and the currently shown
                    // choice, read each time the node is built.
                    if (required) {
                        final String reqLabel = label;
                        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                            @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                                super.onInitializeAccessibilityNodeInfo(v, info);
                                info.setText(reqLabel + "，必填，当前 "
                                        + (valueView == null ? "" : valueView.getText()));
                            }
                        });
                    }
                    final String pickerTitle = label;
                    row.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            new AlertDialog.Builder(FormActivity.this)
                                    .setTitle(pickerTitle)
                                    .setSingleChoiceItems(disp.toArray(new String[0]), sel[0], (d, which) -> {
                                        sel[0] = which;
                                        if (valueView != null) valueView.setText(disp.get(which));
                                        d.dismiss();
                                    })
                                    .setNegativeButton("取消", null).show();
                        }
                    });
                    // Select fields keep a null input slot, which submit uses to tell the two
                    // kinds apart.
                    selectState.add(sel);
                    inputs.add(null);
                    spinnerValues.add(vals.toArray(new String[0]));
                } else {
                    // 文本 / 数字输入框；必填项在标签后加红色「＊」
                    selectState.add(null);
                    spinnerValues.add(new String[0]);
                    // Ui.v6Field hands back the created EditText through this one-slot array.
                    EditText[] et = new EditText[1];
                    LinearLayout fieldCell = Ui.v6Field(this, label, hint, numericField, et);
                    EditText input = et[0];
                    if (required && fieldCell.getChildCount() > 0
                            && fieldCell.getChildAt(0) instanceof TextView) {
                        markRequired((TextView) fieldCell.getChildAt(0), labelId);
                    }
                    if (numericField) {
                        // Allows digits and a decimal point; the value is still parsed and checked
                        // in submit.
                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    String def = f.optString("default", "");
                    if (prefill != null) { String pv = Ui.optStr(prefill, key); if (!pv.isEmpty()) def = pv; }
                    if (!def.isEmpty()) input.setText(def);
                    input.setId(View.generateViewId());
                    fieldCell.getChildAt(0).setLabelFor(input.getId());
                    if (required) {
                        final String reqLabel = label;
                        input.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                            @Override public void onInitializeAccessibilityNodeInfo(View v, AccessibilityNodeInfo info) {
                                super.onInitializeAccessibilityNodeInfo(v, info);
                                info.setText(reqLabel + "，必填");
                            }
                        });
                    }
                    inputs.add(input);
                    LinearLayout.LayoutParams flp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Spacing goes only between cells, not above the first cell in a card.
                    if (group.getChildCount() > 0) flp.topMargin = Ui.dp(this, 16);
                    group.addView(fieldCell, flp);
                }
            }
        } catch (Exception e) {
            page.addView(Ui.v6ErrorBanner(this, "表单配置解析失败：" + e.getMessage(), null, null),
                    topLp(12));
        }
        page.addView(Ui.v6Note(this, "提交后由服务端校验；字段缺失会明确报错，不会静默补值。", 0),
                topLp(16));
        // A weight of 1 with zero height lets the scrolling form fill the space left above the
        // submit dock.
        root.addView(Ui.scroll(this, page), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // 底部单一主操作：提交
        root.addView(Ui.v6Dock(this, Ui.v6Primary(this, "提交", new View.OnClickListener() {
            @Override public void onClick(View v) { submit(); }
        })));
        setContentView(root);
    }

    /** 在标签文字后追加红色「＊」标记必填，并给标签设置 id。 */
    private void markRequired(TextView label, int labelId) {
        // The span starts at text.length() + 1, so it skips the added space and colours only the
        // marker. For the label "Name" it covers index 5 to 6.
        CharSequence text = label.getText();
        SpannableString marked = new SpannableString(text + " ＊");
        marked.setSpan(new ForegroundColorSpan(0xFFB03B31), text.length() + 1, marked.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        label.setText(marked);
        label.setId(labelId);
    }

    /**
     * Returns fresh full-width, wrap-height parameters with the given top margin in dp for each
     * card, banner or note.
     */
    private LinearLayout.LayoutParams topLp(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, dp);
        return lp;
    }

    private void submit() {
        // Fixed values go in first. onCreate skipped any field whose key appears in fixed, so the
        // user's fields do not overwrite them.
        final JSONObject body = new JSONObject();
        try {
            if (fixedJson != null) {
                JSONObject fix = new JSONObject(fixedJson);
                java.util.Iterator<String> it = fix.keys();
                while (it.hasNext()) { String k = it.next(); body.put(k, fix.get(k)); }
            }
            for (int i = 0; i < keys.size(); i++) {
                String key = keys.get(i);
                int[] sel = selectState.get(i);
                if (sel != null) {
                    String[] vals = spinnerValues.get(i);
                    // Clamps a stale or out-of-range index. Because every select has at least one
                    // value, vals.length - 1 is never negative: with 3 values, an index of 5
                    // becomes 2.
                    int idx = Math.max(0, Math.min(sel[0], vals.length - 1));
                    if (!vals[idx].isEmpty()) body.put(key, vals[idx]);
                } else {
                    String v = inputs.get(i).getText().toString().trim();
                    // An empty text field stops submission only when its key is in REQUIRED; focus
                    // moves to it and the toast names the key. Optional empty fields are left out
                    // of the body.
                    if (v.isEmpty()) {
                        // 非必填的空串不提交；只在必填空时拦截
                        if (REQUIRED.contains(key)) {
                            inputs.get(i).requestFocus();
                            Ui.toast(this, "「" + key + "」是必填项");
                            return;
                        }
                        continue;
                    }
                    // Number fields are sent as doubles, so "12" is sent as 12.0. Non-numeric text
                    // throws NumberFormatException, which is caught below and stops the submit
                    // with a toast.
                    if (Boolean.TRUE.equals(numeric.get(i))) body.put(key, Double.parseDouble(v));
                    else body.put(key, v);
                }
            }
        } catch (NumberFormatException nfe) {
            Ui.toast(this, "数字格式不对，请检查后重试");
            return;
        } catch (Exception e) {
            Ui.toast(this, "表单组装失败：" + e.getMessage());
            return;
        }

        // The progress dialog is dismissed in both the success and the error callback.
        final Dialog dlg = Ui.progress(this, "正在提交…");
        dlg.show();
        // Only a case-insensitive "PUT" uses Api.put; any other method, including null, is sent
        // with Api.post.
        final boolean isPut = "PUT".equalsIgnoreCase(method);
        // Tasks.go gets the request plus success and error callbacks. The form closes only on
        // success, so on an error the entered values stay for a retry.
        Tasks.go(this, () -> isPut ? Api.put(this, path, body) : Api.post(this, path, body), data -> {
            Ui.dismiss(dlg);
            if (resultMode != null) {
                // A null entity from Render.object is passed on as a null string, and
                // ResultActivity opens anyway.
                JSONObject entity = Render.object(data);
                ResultActivity.open(this, resultMode, entity == null ? null : entity.toString());
            } else {
                Ui.toast(this, "提交成功");
            }
            finish();
        }, err -> {
            Ui.dismiss(dlg);
            if (err instanceof Api.ApiException) Ui.handleError(this, (Api.ApiException) err);
            else Ui.toast(this, "提交失败：" + err.getMessage());
        });
    }
}
