/*
 * Builds the four actions shown on a cattle detail card and carries out the two that need more
 * than one step. The edit action gathers the animal's stored values into two JSON strings and
 * opens a PUT form with them. The delete action asks for confirmation, then sends DELETE
 * /cattle/{id} through Tasks behind a progress dialog. It toasts the outcome and runs the caller's
 * refresh on success. The id is read once in build and captured by every action, so a row without
 * an id yields no actions at all.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Shared per-cattle actions for pages that show a cattle detail card.
 *
 *   编辑档案       → FormActivity PUT /cattle/{id} (EDIT_FIELDS)
 *   再测一次       → CameraActivity
 *   该牛的估重记录 → ListActivity GET /weight/history filtered by cattleId
 *   删除这头牛     → DELETE /cattle/{id} (marked as the danger action)
 *
 * Holds no state; the DELETE runs through Tasks.
 */
public final class CattleActions {

    /** Edit form schema as [{key,label,type[,options]}] for FormActivity. */
    private static final String EDIT_FIELDS =
        "[{\"key\":\"nickname\",\"label\":\"名称或备注名\",\"type\":\"text\"}," +
        "{\"key\":\"cattleNo\",\"label\":\"牛只编号\",\"type\":\"text\"}," +
        "{\"key\":\"breed\",\"label\":\"品种\",\"type\":\"text\"}," +
        "{\"key\":\"gender\",\"label\":\"性别\",\"type\":\"select\",\"options\":[" +
            "{\"label\":\"母牛\",\"value\":\"female\"},{\"label\":\"公牛\",\"value\":\"male\"}]}," +
        "{\"key\":\"remarks\",\"label\":\"备注\",\"type\":\"text\"}]";

    private CattleActions() {}

    /**
     * Build the shared cattle actions.  Only the delete action is marked destructive.
     *
     * @param a        host Activity
     * @param cattle  the cattle JSON row (must carry its {@code id})
     * @param refresh run after a successful delete (may be null)
     */
    public static List<DetailCard.Action> build(final Activity a, final JSONObject cattle,
                                                final Runnable refresh) {
        // An empty list, not null, is returned when the host or the row is missing, so callers can
        // iterate the result without a null check.
        List<DetailCard.Action> actions = new ArrayList<>();
        if (a == null || cattle == null) return actions;
        // The id is trimmed, so an id made only of spaces counts as missing and no actions are
        // offered.
        final String id = Ui.optStr(cattle, "id").trim();
        if (id.isEmpty()) return actions;

        // —— 编辑档案 ——
        actions.add(new DetailCard.Action("编辑档案", new Runnable() {
            @Override public void run() { openEdit(a, cattle, id); }
        }));

        // —— 再测一次: re-run the capture flow ——
        actions.add(new DetailCard.Action("再测一次", new Runnable() {
            @Override public void run() { CameraActivity.open(a); }
        }));

        // —— 该牛的估重记录: paged history filtered to this animal ——
        actions.add(new DetailCard.Action("该牛的估重记录", new Runnable() {
            @Override public void run() {
                // The query asks for the first page of 20 records for this animal; for id 42 it
                // reads cattleId=42&page=1&pageSize=20.
                ListActivity.open(a, "估重记录", "/weight/history",
                        "cattleId=" + id + "&page=1&pageSize=20", RECORD_FIELDS);
            }
        }));

        // —— 删除这头牛: confirm before the irreversible backend call ——
        actions.add(new DetailCard.Action("删除这头牛", new Runnable() {
            @Override public void run() { confirmDelete(a, cattle, id, refresh); }
        }, true));
        return actions;
    }

    /**
     * Opens the edit form.  All non-empty editable values are passed as the form's
     * values; those not covered by EDIT_FIELDS are also passed separately.
     */
    private static void openEdit(final Activity a, final JSONObject cattle, final String id) {
        // These are the keys that EDIT_FIELDS already renders as inputs, so their values go only
        // into vals, while every other collected key also goes into showOnly.
        Set<String> hidden = new HashSet<>(Arrays.asList(
                "nickname", "cattleNo", "breed", "gender", "remarks"));
        JSONObject vals = new JSONObject();
        JSONObject showOnly = new JSONObject();
        for (String k : EDITABLE) {
            // Absent values, JSON null, empty text and the literal text null are all skipped; for
            // example, a row with color "" and weight 350 passes on only weight=350.
            if (!cattle.has(k) || cattle.isNull(k)) continue;
            Object v = cattle.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            String sv = String.valueOf(v);
            if (sv.isEmpty() || "null".equals(sv)) continue;
            try {
                vals.put(k, v);
                if (!hidden.contains(k)) showOnly.put(k, v); // fields outside EDIT_FIELDS
            } catch (Exception ignore) {}
        }
        // Cut date columns to their first 10 chars (YYYY-MM-DD).
        trimDate(showOnly, "birthDate");
        trimDate(showOnly, "entryDate");
        // The form is sent as PUT to /cattle/{id}, and both JSON objects are handed over as
        // strings.
        FormActivity.open(a, "编辑牛只档案", "/cattle/" + id, EDIT_FIELDS,
                null, "PUT", showOnly.toString(), vals.toString());
    }

    /** Cattle fields collected for the edit form. */
    private static final String[] EDITABLE = new String[] {
            "cattleNo", "nickname", "breed", "gender", "color", "birthDate", "ageMonths",
            "weight", "height", "chestCircumference", "bodyLength", "farmId", "status",
            "imageUrl", "entryDate", "purchasePrice", "remarks" };

    /** Keeps only the first 10 characters of a longer value under {@code key}. */
    private static void trimDate(JSONObject o, String key) {
        try {
            if (!o.has(key)) return;
            // String.valueOf turns any value into text, so a number longer than 10 characters
            // would be cut as well.
            String s = String.valueOf(o.opt(key));
            if (s.length() > 10) o.put(key, s.substring(0, 10));
        } catch (Exception ignore) {}
    }

    /** Columns for the weight history list. */
    private static final String RECORD_FIELDS =
        "[{\"key\":\"recordNo\",\"label\":\"记录号\"}," +
        "{\"key\":\"estimatedWeight\",\"label\":\"估算体重 kg\"}," +
        "{\"key\":\"recordedAt\",\"label\":\"时间\"}]";

    /** Asks for confirmation, then deletes. */
    private static void confirmDelete(final Activity a, final JSONObject cattle,
                                      final String id, final Runnable refresh) {
        String name = Ui.optStr(cattle, "nickname");
        // The label falls back from nickname to cattleNo and then to 牛只 # plus the id; for id 42
        // with neither field set it reads 牛只 #42.
        if (name.isEmpty()) name = Ui.optStr(cattle, "cattleNo");
        if (name.isEmpty()) name = "牛只 #" + id;
        // name is copied into a final local because it is reassigned above, and a lambda can only
        // capture effectively final variables.
        final String label = name;
        // The delete button is painted 0xFFB03B31, while the cancel button has a null listener and
        // only closes the dialog.
        showV6(new AlertDialog.Builder(a)
                .setTitle("删除牛只档案")
                .setMessage("确定删除「" + name + "」吗？\n\n"
                        + "服务端会同时清理这头牛的照片与特征记录，删除后不可恢复。\n"
                        + "（历史估重记录仍保留，但不再关联到这头牛。）")
                .setPositiveButton("删除", (d, w) -> doDelete(a, id, label, refresh))
                .setNegativeButton("取消", null), 0xFFB03B31);
    }

    /** Shows the dialog and colours its buttons and message text. */
    private static void showV6(AlertDialog.Builder b, int posColor) {
        // The buttons and message view exist only after show(), so the colouring must come after
        // it; paintButton still tolerates a null button.
        AlertDialog d = b.show();
        paintButton(d, AlertDialog.BUTTON_POSITIVE, posColor);
        paintButton(d, AlertDialog.BUTTON_NEGATIVE, 0xFF55655B);
        TextView msg = d.findViewById(android.R.id.message);
        if (msg != null) {
            msg.setTextColor(0xFF55655B);
            // This adds 3 dp of extra space between message lines and keeps the line-height
            // multiplier at 1.
            msg.setLineSpacing(Ui.dp(msg.getContext(), 3), 1f);
        }
    }
    private static void paintButton(AlertDialog d, int which, int color) {
        Button b = d.getButton(which);
        if (b != null) b.setTextColor(color);
    }

    private static void doDelete(final Activity a, final String id, final String label,
                                 final Runnable refresh) {
        // The progress dialog is dismissed on both the success path and the failure path.
        final Dialog pd = Ui.progress(a, "正在删除…");
        Tasks.go(a, new Tasks.Job<Api.Reply>() {
            @Override public Api.Reply run() throws Exception {
                // The reply's contents are never inspected, so reaching the Done callback alone
                // counts as a successful delete.
                return Api.delete(a, "/cattle/" + id);
            }
        }, new Tasks.Done<Api.Reply>() {
            @Override public void on(Api.Reply r) {
                Ui.dismiss(pd);
                Ui.toast(a, "已删除「" + label + "」");
                if (refresh != null) refresh.run();
            }
        }, new Tasks.Fail() {
            @Override public void on(Exception e) {
                Ui.dismiss(pd);
                // API errors go to Ui.handleError; any other exception shows its own message, or a
                // generic failure text when it has none.
                if (e instanceof Api.ApiException) Ui.handleError(a, (Api.ApiException) e);
                else Ui.toast(a, e.getMessage() == null ? "删除失败" : e.getMessage());
            }
        });
    }
}
