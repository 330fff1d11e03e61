/*
 * Shows one cattle record that arrives as JSON in the launching intent, then refetches it from
 * /cattle/{id} and rebuilds the page from the server copy. The parsed record and its id are shared
 * by every builder and text helper, so parseCattle must run before any view is built. The weight
 * section is built first as an empty host with a loading line, and loadHistory fills it after each
 * rebuild. The edit action sets a flag that onResume turns into a reload, and delete asks for
 * confirmation, sends a DELETE and closes the screen on success.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 牛只档案页：头像 + 标题状态行 + 品种月龄性别生日信息卡 + 体重记录
 * （最新估重 + 趋势图）+ 相关服务分区（保险记录 / 金融记录跳到各自页面）+
 * 档案编辑表单 + 删除牛只档案（二次确认）。
 * 路由：cattleJson 为牛只的 JSON。
 * 接口：GET /cattle/{id} · PUT/DELETE /cattle/{id} · GET /weight/history?cattleId=&page=&pageSize=
 */
public class CattleDetailActivity extends Activity {

    /**
     * Intent extra key written by open() and read back in onCreate.
     */
    private static final String EXTRA_JSON = "cattleJson";
    /**
     * Cap on chart points: with 13 usable weight rows, only the last 10 in time order are kept.
     */
    private static final int TREND_POINTS = 10;

    /** 编辑时可提交的字段。 */
    private static final String[] EDITABLE = {
            "cattleNo", "nickname", "breed", "gender", "color", "birthDate", "ageMonths",
            "weight", "height", "chestCircumference", "bodyLength", "farmId", "status",
            "imageUrl", "entryDate", "purchasePrice", "remarks",
    };
    /** 编辑表单的内容字段。 */
    private static final String EDIT_FIELDS = "["
            + "{\"key\":\"nickname\",\"label\":\"名称或备注名\",\"type\":\"text\"},"
            + "{\"key\":\"cattleNo\",\"label\":\"牛只编号\",\"type\":\"text\"},"
            + "{\"key\":\"breed\",\"label\":\"品种\",\"type\":\"text\"},"
            + "{\"key\":\"gender\",\"label\":\"性别\",\"type\":\"select\","
            + "\"options\":[{\"label\":\"母牛\",\"value\":\"female\"},{\"label\":\"公牛\",\"value\":\"male\"}]},"
            + "{\"key\":\"remarks\",\"label\":\"备注\",\"type\":\"text\"}]";
    /**
     * Column descriptors handed to ListActivity for the full weight list; the keys match fields of
     * /weight/history rows.
     */
    private static final String RECORD_FIELDS = "["
            + "{\"key\":\"recordNo\",\"label\":\"记录号\"},"
            + "{\"key\":\"estimatedWeight\",\"label\":\"估算体重 kg\"},"
            + "{\"key\":\"recordedAt\",\"label\":\"时间\"}]";

    /**
     * Starts as an empty string rather than null, so the isEmpty() guards work even when parsing
     * failed; a reload may replace it with the server's id.
     */
    private String id = "";
    /**
     * Null only when valid is false; the text helpers read it without null checks, so they are
     * reached only after a successful parse.
     */
    private JSONObject cattle;
    /**
     * Set once the extra parses as a JSON object, even if neither id key is present.
     */
    private boolean valid;
    /**
     * Raised just before the edit form opens and cleared by onResume, so only a return from
     * editing triggers a refresh.
     */
    private boolean editOpened;

    private LinearLayout page;
    /**
     * Replaced on every buildContent; the history renderers check it for null because it stays
     * unset on the invalid path.
     */
    private LinearLayout weightHost;

    /**
     * Entry point for callers: packs the raw cattle JSON into the intent under EXTRA_JSON.
     */
    public static void open(Activity activity, String cattleJson) {
        Intent intent = new Intent(activity, CattleDetailActivity.class);
        intent.putExtra(EXTRA_JSON, cattleJson);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        // Parsing has to come before the top bar is built, because the bar's more-menu icon
        // depends on valid and id.
        parseCattle(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_JSON));

        LinearLayout column = Ui.column(this);
        column.setBackgroundColor(Color.WHITE);
        // 更多按钮仅在档案可编辑时出现。
        column.addView(UiV7.topBar(this, "牛只档案",
                valid && !id.isEmpty() ? R.drawable.ic_more : 0, 0xFF1A211C, "更多", view -> showMore()));

        page = UiV7.column(this);
        page.setBackgroundColor(Color.WHITE);
        page.setPadding(0, 0, 0, Ui.dp(this, 24));
        // Zero height with weight 1 lets the scroll area fill whatever space the top bar leaves.
        column.addView(UiV7.scroll(this, page), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(column);

        // Without parseable data only the error card is shown and no request is made.
        if (!valid) {
            buildInvalid();
            return;
        }
        // The page is first drawn from the intent's copy; reloadCattle(true) then redraws it from
        // the server without a failure toast.
        buildContent();
        reloadCattle(true);
    }

    /**
     * Blank, null or unparseable JSON leaves cattle null and valid false; otherwise the id comes
     * from "id", falling back to "cattleId".
     */
    private void parseCattle(String json) {
        if (json == null || json.trim().isEmpty()) {
            return;
        }
        try {
            cattle = new JSONObject(json);
        } catch (Exception e) {
            cattle = null;
        }
        if (cattle == null) {
            return;
        }
        id = Ui.optStr(cattle, "id").trim();
        if (id.isEmpty()) {
            id = Ui.optStr(cattle, "cattleId").trim();
        }
        valid = true;
    }

    private void buildInvalid() {
        page.removeAllViews();
        LinearLayout card = UiV7.card(this);
        card.addView(UiV7.empty(this, R.drawable.ic_warning, "牛只档案打不开",
                "打开这条档案时缺少牛只数据，请返回列表重新进入。", "返回", view -> finish()));
        page.addView(padded(card), topLp(12));
    }

    /** 构建基础页面容器（支持重复构建 —— 编辑返回后刷新用）。 */
    private void buildContent() {
        // Clearing first makes repeated builds replace the old sections; buildWeightSection also
        // points weightHost at a new host.
        page.removeAllViews();
        page.addView(buildProfileHeader());
        page.addView(padded(buildInfoCard()), topLp(12));
        page.addView(buildWeightSection());
        page.addView(buildServicesSection());
    }

    // ----- 版块：档案头 + 信息卡 -----

    private View padded(View child) {
        LinearLayout box = UiV7.column(this);
        box.setPadding(Ui.dp(this, 16), 0, Ui.dp(this, 16), 0);
        box.addView(child);
        return box;
    }

    private LinearLayout.LayoutParams topLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    /** 顶部档案区：头像 + 标题 + 状态 + 元信息行。 */
    private View buildProfileHeader() {
        LinearLayout header = UiV7.column(this);
        header.setBackgroundColor(Color.WHITE);
        header.setPadding(Ui.dp(this, 16), Ui.dp(this, 14),
                Ui.dp(this, 16), Ui.dp(this, 16));

        LinearLayout row = UiV7.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(UiV7.cattleAvatar(this, 96, imageUrl()));

        LinearLayout info = UiV7.column(this);
        LinearLayout.LayoutParams infoLp = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        infoLp.leftMargin = Ui.dp(this, 16);
        info.setLayoutParams(infoLp);

        TextView title = UiV7.text(this, titleOf(), 24, 0xFF1A211C, 700);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        info.addView(title);

        // 有状态文案时显示状态徽标。
        String status = statusText();
        if (!status.isEmpty()) {
            TextView badge = UiV7.tag(this, status, statusTone());
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bl.topMargin = Ui.dp(this, 8);
            badge.setLayoutParams(bl);
            info.addView(badge);
        }

        String meta = metaLine();
        // metaLine returns "—" when it has nothing to show, and then the meta row is left out.
        if (!"—".equals(meta)) {
            TextView metaV = UiV7.muted(this, meta);
            metaV.setPadding(0, Ui.dp(this, 7), 0, 0);
            metaV.setSingleLine(true);
            metaV.setEllipsize(TextUtils.TruncateAt.END);
            info.addView(metaV);
        }
        row.addView(info);
        header.addView(row);
        return header;
    }

    /** 品种/月龄/性别/出生日期信息卡。 */
    private View buildInfoCard() {
        LinearLayout card = UiV7.card(this);
        card.addView(UiV7.kv(this, "品种", breedText()));
        card.addView(UiV7.divider(this));
        card.addView(UiV7.kv(this, "月龄", ageText()));
        card.addView(UiV7.divider(this));
        card.addView(UiV7.kv(this, "性别", genderText()));
        card.addView(UiV7.divider(this));
        card.addView(UiV7.kv(this, "出生日期", birthText()));
        return card;
    }

    // ----- 版块：体重记录 -----

    private View buildWeightSection() {
        LinearLayout section = UiV7.column(this);
        section.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), 0);
        section.addView(UiV7.sectionHead(this, "体重记录", "全部",
                view -> openWeightList()));
        weightHost = UiV7.column(this);
        section.addView(weightHost);
        // The loading line stays until loadHistory renders a result, an error or a note.
        renderHistoryLoading();
        return section;
    }

    // ----- 版块：相关服务（保险 + 金融两个入口）-----

    private View buildServicesSection() {
        LinearLayout section = UiV7.column(this);
        section.setPadding(Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16), 0);
        section.addView(UiV7.sectionHead(this, "相关服务"));
        LinearLayout grid = UiV7.row(this);
        LinearLayout insurance = UiV7.serviceTile(this, R.drawable.ic_shield_check, 0, "保险记录",
                insuranceSub(), view -> startActivity(new Intent(this, InsuranceActivity.class)));
        LinearLayout.LayoutParams il = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        il.rightMargin = Ui.dp(this, 6);
        insurance.setLayoutParams(il);
        LinearLayout finance = UiV7.serviceTile(this, R.drawable.ic_circle_yuan, 0, "金融记录",
                financeSub(), view -> startActivity(new Intent(this, FinanceActivity.class)));
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        fl.leftMargin = Ui.dp(this, 6);
        finance.setLayoutParams(fl);
        grid.addView(insurance);
        grid.addView(finance);
        section.addView(grid);
        return section;
    }

    // ----- 体重历史 -----

    private void loadHistory() {
        // Without an id no request is made and a plain note replaces the loading line.
        if (id.isEmpty()) {
            renderHistoryNote("缺少牛只编号，无法读取体重记录。");
            return;
        }
        renderHistoryLoading();
        // Asks for page 1 with 20 rows; a missing body or list becomes an empty array, so the
        // empty state is rendered instead of an error.
        Tasks.go(this, () -> {
            Map<String, String> query = new HashMap<>();
            query.put("cattleId", id);
            query.put("page", "1");
            query.put("pageSize", "20");
            JSONObject body = Api.get(this, "/weight/history", query).object();
            JSONArray list = body == null ? null : body.optJSONArray("list");
            return list == null ? new JSONArray() : list;
        }, this::renderHistory, error -> renderHistoryError(
                error.getMessage() == null ? "读取失败" : error.getMessage()));
    }

    private void renderHistoryLoading() {
        if (weightHost == null) {
            return;
        }
        weightHost.removeAllViews();
        weightHost.addView(UiV7.muted(this, "正在读取体重记录…"));
    }

    private void renderHistoryNote(String message) {
        if (weightHost == null) {
            return;
        }
        weightHost.removeAllViews();
        weightHost.addView(UiV7.errorBanner(this, message, null, null));
    }

    private void renderHistoryError(String message) {
        if (weightHost == null) {
            return;
        }
        weightHost.removeAllViews();
        // The retry button re-runs loadHistory, which shows the loading line again before
        // refetching.
        weightHost.addView(UiV7.errorBanner(this, "体重记录读取失败：" + message, "重试",
                view -> loadHistory()));
    }

    /**
     * Rows count only if they have a parseable weight and a time of at least 10 characters; that
     * length is what date() and mmdd rely on when they take substrings.
     */
    private void renderHistory(JSONArray list) {
        if (weightHost == null) {
            return;
        }
        // 收集有体重且带日期的记录。
        List<WeightPoint> points = new ArrayList<>();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject row = list.optJSONObject(i);
                if (row == null) {
                    continue;
                }
                Double weight = weightOf(row);
                String time = timeOf(row);
                if (weight != null && time.length() >= 10) {
                    points.add(new WeightPoint(weight, time));
                }
            }
        }
        // 按时间升序，只展示最近十次。
        Collections.sort(points, new Comparator<WeightPoint>() {
            @Override
            public int compare(WeightPoint a, WeightPoint b) {
                return a.time.compareTo(b.time);
            }
        });
        // The tail is copied into a new list, so the chart works on its own list rather than a
        // view of points.
        List<WeightPoint> shown = points.size() > TREND_POINTS
                ? new ArrayList<>(points.subList(points.size() - TREND_POINTS, points.size()))
                : points;
        renderHistoryPoints(shown);
    }

    private void renderHistoryPoints(List<WeightPoint> points) {
        weightHost.removeAllViews();
        // The last point is the newest after the ascending sort; an empty list shows the no-record
        // text and an empty trend block.
        WeightPoint latest = points.isEmpty() ? null : points.get(points.size() - 1);
        if (latest == null) {
            weightHost.addView(UiV7.muted(this, "还没有体重记录"));
            UiV7.space(weightHost, 10);
            weightHost.addView(UiV7.trendBlock(this, "体重趋势", "暂无记录", null,
                    "拍照估重后，最近一次估重会自动出现在这里。"));
            return;
        }
        // The headline is the newest weight; with at least two points the tag is the change from
        // the previous one, e.g. 412.3 after 405 gives 7.3 and the tag "+7.3kg".
        String heroValue = formatKg(latest.weight);
        String heroNote = latest.date();
        // 只有一条记录时没有前一次，不显示差值。
        String tag = points.size() >= 2
                ? deltaText(latest.weight - points.get(points.size() - 2).weight) : null;
        weightHost.addView(UiV7.weightHero(this, heroValue, "kg", heroNote, tag));

        UiV7.space(weightHost, 12);
        TrendChart chart = UiV7.trendChart(this);
        // A line needs at least two points; a single record gets the chart's empty text instead.
        if (points.size() >= 2) {
            float[] values = new float[points.size()];
            String[] labels = new String[points.size()];
            for (int i = 0; i < points.size(); i++) {
                values[i] = (float) points.get(i).weight;
                // Labels use the month and day characters of each time, turning "YYYY-MM-DD…" into
                // "MM.DD".
                labels[i] = mmdd(points.get(i).time);
            }
            chart.setSeries(values, labels, Color.WHITE,
                    formatKg(latest.weight) + "kg");
        } else {
            chart.setEmptyText("记录不足，暂不画趋势");
        }
        String kpi = "最近 " + points.size() + " 次";
        weightHost.addView(UiV7.trendBlock(this, "体重趋势", kpi, chart,
                "口径：数据来自服务端估重记录（估重值，非实测体重）。"));
    }

    /**
     * Opens the generic list screen on the same endpoint and page size as the inline history, with
     * the query string assembled by hand.
     */
    private void openWeightList() {
        if (id.isEmpty()) {
            Ui.toast(this, "缺少牛只编号，无法查看估重记录");
            return;
        }
        ListActivity.open(this, "估重记录", "/weight/history",
                "cattleId=" + id + "&page=1&pageSize=20", RECORD_FIELDS);
    }

    // ----- 更多菜单：编辑 / 删除 -----

    private void showMore() {
        // Same condition that decides whether the top bar shows the menu button.
        if (!valid || id.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("牛只档案")
                .setItems(new String[]{"编辑档案", "删除牛只"}, (dialog, which) -> {
                    // Item 0 is edit; any other choice, i.e. item 1, goes to delete.
                    if (which == 0) {
                        openEdit();
                    } else {
                        confirmDelete();
                    }
                })
                .show();
    }

    /**
     * Builds two payloads from the current record: save holds every EDITABLE key with a usable
     * value, and seed holds only those keys the form does not display, such as farmId, status or
     * weight.
     */
    private void openEdit() {
        if (id.isEmpty()) {
            Ui.toast(this, "缺少牛只编号，无法编辑");
            return;
        }
        // save 带上全部可提交字段；不在表单里的字段另放进 seed。
        Set<String> inForm = new HashSet<>(Arrays.asList(
                "nickname", "cattleNo", "breed", "gender", "remarks"));
        JSONObject save = new JSONObject();
        JSONObject seed = new JSONObject();
        for (String key : EDITABLE) {
            // Absent keys, JSON null, empty strings and the literal text "null" are all skipped,
            // so they appear in neither payload.
            if (!cattle.has(key) || cattle.isNull(key)) {
                continue;
            }
            Object value = cattle.opt(key);
            if (value == null || value == JSONObject.NULL
                    || String.valueOf(value).isEmpty() || "null".equals(String.valueOf(value))) {
                continue;
            }
            try {
                save.put(key, value);
                if (!inForm.contains(key)) {
                    seed.put(key, value);
                }
            } catch (Exception ignored) {
            }
        }
        // 日期字段只保留前 10 位 "YYYY-MM-DD"。
        trimDate(seed, "birthDate");
        trimDate(seed, "entryDate");
        // The flag is set before launching, so the onResume that follows the form's return reloads
        // the record.
        editOpened = true;
        FormActivity.open(this, "编辑牛只档案", "/cattle/" + id,
                EDIT_FIELDS, null, "PUT", seed.toString(), save.toString());
    }

    /**
     * Cuts a value to its first 10 characters, e.g. "YYYY-MM-DDThh:mm:ss" becomes "YYYY-MM-DD";
     * only seed is trimmed, and save keeps the full values.
     */
    private static void trimDate(JSONObject obj, String key) {
        try {
            if (!obj.has(key)) {
                return;
            }
            String value = String.valueOf(obj.opt(key));
            if (value.length() > 10) {
                obj.put(key, value.substring(0, 10));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The dialog names the cattle by the same title the header shows; nothing is sent unless the
     * positive button is pressed.
     */
    private void confirmDelete() {
        if (id.isEmpty()) {
            return;
        }
        String label = titleOf();
        new AlertDialog.Builder(this)
                .setTitle("删除牛只档案")
                .setMessage("确定删除「" + label + "」吗？\n\n服务端会同时清理这头牛的照片与特征记录，删除后不可恢复。\n（历史估重记录仍保留，但不再关联到这头牛。）")
                .setPositiveButton("删除", (dialog, which) -> doDelete())
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * The progress dialog is dismissed in both callbacks; success closes the screen, API errors go
     * to Ui.handleError and other errors become a toast with their message.
     */
    private void doDelete() {
        Dialog progress = Ui.progress(this, "正在删除…");
        progress.show();
        Tasks.go(this, () -> Api.delete(this, "/cattle/" + id),
                result -> {
                    Ui.dismiss(progress);
                    Ui.toast(this, "已删除");
                    finish();
                },
                error -> {
                    Ui.dismiss(progress);
                    if (error instanceof Api.ApiException) {
                        Ui.handleError(this, (Api.ApiException) error);
                    } else {
                        Ui.toast(this, "删除失败：" + error.getMessage());
                    }
                });
    }

    // ----- 详情重载 -----

    @Override
    protected void onResume() {
        // onResume also runs after onCreate, but editOpened is still false then, so it does not
        // repeat the initial reload.
        super.onResume();
        if (valid && editOpened) {
            editOpened = false;
            reloadCattle(false);
        }
    }

    /**
     * Both outcomes rebuild the page and load the history, so the weight section always leaves its
     * loading state; on success the server object replaces cattle.
     */
    private void reloadCattle(boolean firstBuild) {
        if (id.isEmpty()) {
            return;
        }
        Tasks.go(this, () -> Api.get(this, "/cattle/" + id, null).object(),
                fresh -> {
                    // Skips view work once the screen is closing, for example after a delete.
                    if (isFinishing()) {
                        return;
                    }
                    if (fresh != null) {
                        cattle = fresh;
                        // 以服务端返回的 id 为准。
                        String freshId = Ui.optStr(fresh, "id").trim();
                        if (!freshId.isEmpty()) {
                            // A non-empty server id overrides the one from the intent, so later
                            // edits, deletes and history queries use it.
                            id = freshId;
                        }
                    }
                    buildContent();
                    loadHistory();
                },
                error -> {
                    if (isFinishing()) {
                        return;
                    }
                    // On the first build the intent data is still on screen, so a failed fetch
                    // stays silent; after an edit the toast warns that the shown data predates the
                    // edit.
                    if (!firstBuild) {
                        Ui.toast(this, "档案刷新失败，当前显示的是编辑前的数据");
                    }
                    buildContent();
                    loadHistory();
                });
    }

    // ----- 展示与规则 -----

    private String titleOf() {
        // Order of preference: cattle number, then nickname, then "牛只 #id", then plain "牛只" when
        // there is no id.
        String cattleNo = Ui.optStr(cattle, "cattleNo").trim();
        if (!cattleNo.isEmpty()) {
            return cattleNo;
        }
        String nickname = Ui.optStr(cattle, "nickname").trim();
        if (!nickname.isEmpty()) {
            return nickname;
        }
        return id.isEmpty() ? "牛只" : "牛只 #" + id;
    }

    /**
     * A display name from breedName wins over the raw breed code; if neither is set the result is
     * "—".
     */
    private String breedText() {
        String name = Ui.optStr(cattle, "breedName").trim();
        if (!name.isEmpty()) {
            return name;
        }
        String code = Ui.optStr(cattle, "breed").trim();
        return code.isEmpty() ? "—" : code;
    }

    private String ageText() {
        // A missing, zero or negative ageMonths all show "—".
        int months = cattle.optInt("ageMonths", 0);
        return months > 0 ? months + " 月" : "—";
    }

    /**
     * Known gender codes are matched ignoring case; any other non-empty value is shown as it is.
     */
    private String genderText() {
        String gender = Ui.optStr(cattle, "gender").trim();
        if ("male".equalsIgnoreCase(gender)) {
            return "公";
        }
        if ("female".equalsIgnoreCase(gender)) {
            return "母";
        }
        return gender.isEmpty() ? "—" : gender;
    }

    private String birthText() {
        String birth = Ui.optStr(cattle, "birthDate").trim();
        if (birth.isEmpty()) {
            return "—";
        }
        // Longer date-time values are cut to the first 10 characters.
        return birth.length() > 10 ? birth.substring(0, 10) : birth;
    }

    /** 标题下面的元信息行：品种 · 性别 · 月龄。 */
    private String metaLine() {
        List<String> parts = new ArrayList<>();
        String breed = breedText();
        // "—" and "未确定" are both treated as no breed; for example, breed B, male, 18 months gives
        // "B · 公 · 18 月龄".
        if (!"—".equals(breed) && !"未确定".equals(breed)) {
            parts.add(breed);
        }
        String gender = genderText();
        if (!"—".equals(gender)) {
            parts.add(gender);
        }
        int months = cattle.optInt("ageMonths", 0);
        if (months > 0) {
            parts.add(months + " 月龄");
        }
        return parts.isEmpty() ? "—" : join(parts, " · ");
    }

    /** 正常态返回「健康」；其余返回对应的状态文案。 */
    private String statusText() {
        // Unknown codes fall back to statusName; if that is also empty the header shows no badge.
        String status = Ui.optStr(cattle, "status").trim();
        if ("normal".equals(status) || "healthy".equals(status)) {
            return "健康";
        }
        if ("sick".equals(status)) {
            return "患病";
        }
        if ("quarantine".equals(status)) {
            return "隔离";
        }
        if ("sold".equals(status)) {
            return "已出售";
        }
        if ("dead".equals(status)) {
            return "死亡";
        }
        if ("lost".equals(status)) {
            return "丢失";
        }
        return Ui.optStr(cattle, "statusName").trim();
    }

    /**
     * Tone 0 for normal or healthy, 1 for sick or quarantine, and 3 for everything else, including
     * an empty status.
     */
    private int statusTone() {
        String status = Ui.optStr(cattle, "status").trim();
        if ("normal".equals(status) || "healthy".equals(status)) {
            return 0;
        }
        if ("sick".equals(status) || "quarantine".equals(status)) {
            return 1;
        }
        return 3;
    }

    private String insuranceSub() {
        // Only the presence of a non-blank insuranceNo is checked.
        return Ui.optStr(cattle, "insuranceNo").trim().isEmpty() ? "未投保" : "已承保";
    }

    /**
     * A missing, non-numeric, zero or negative currentPrice all give "待评估"; e.g. 12500 becomes "¥"
     * followed by Ui.num(12500, 0).
     */
    private String financeSub() {
        Object price = cattle.opt("currentPrice");
        if (price == null || price == JSONObject.NULL) {
            return "待评估";
        }
        double value;
        try {
            value = Double.parseDouble(String.valueOf(price));
        } catch (Exception e) {
            return "待评估";
        }
        return value <= 0 ? "待评估" : "¥" + Ui.num(value, 0);
    }

    private String imageUrl() {
        // The stored imageUrl is passed through Ui.absUrl before it reaches the avatar.
        return Ui.absUrl(Ui.optStr(cattle, "imageUrl"));
    }

    /**
     * weight takes priority over estimatedWeight; numbers and numeric strings both parse, and
     * anything else yields null so the row is dropped.
     */
    private static Double weightOf(JSONObject row) {
        Object value = row.opt("weight");
        if (value == null || value == JSONObject.NULL) {
            value = row.opt("estimatedWeight");
        }
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the first non-blank value in this key order, or "" when none is set, which also
     * drops the row.
     */
    private static String timeOf(JSONObject row) {
        for (String key : new String[]{"estimateTime", "recordedAt", "createdAt",
                "createTime", "create_time"}) {
            String value = Ui.optStr(row, key).trim();
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Values within 0.05 of a whole number print as an integer: 412.04 gives "412", while 412.3
     * goes to Ui.num with one decimal.
     */
    private static String formatKg(double value) {
        double rounded = Math.round(value);
        return Math.abs(value - rounded) < 0.05
                ? String.valueOf((long) rounded) : Ui.num(value, 1);
    }

    /**
     * Changes under 0.05 kg in either direction read "0kg"; positive changes get an explicit "+",
     * and negative ones keep whatever sign formatKg produces.
     */
    private static String deltaText(double value) {
        if (Math.abs(value) < 0.05) {
            return "0kg";
        }
        return (value > 0 ? "+" : "") + formatKg(value) + "kg";
    }

    /**
     * Takes characters 6–7 and 9–10, assuming a dash-separated date; shorter strings are returned
     * unchanged.
     */
    private static String mmdd(String isoDate) {
        return isoDate.length() >= 10
                ? isoDate.substring(5, 7) + "." + isoDate.substring(8, 10) : isoDate;
    }

    /**
     * Puts the separator only between elements; an empty list gives "".
     */
    private static String join(List<String> parts, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * One usable weight record; time keeps the raw string, which drives both the sort order and
     * the chart labels.
     */
    private static final class WeightPoint {
        final double weight;
        final String time;

        WeightPoint(double weight, String time) {
            this.weight = weight;
            this.time = time;
        }

        /**
         * The first 10 characters of the time, shown under the headline weight.
         */
        String date() {
            return time.length() >= 10 ? time.substring(0, 10) : time;
        }
    }
}
