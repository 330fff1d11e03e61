/*
 * Builds a bottom-anchored dialog that shows one JSON record as a two-column grid of label and
 * value facts, followed by a list of tappable action rows. When the record looks like a cattle
 * record, it also shows an identity header, a weight-trend bar panel and up to three recent weight
 * rows. show assembles the whole view tree, sizes the scroll area with fitScroll, and shows the
 * dialog. Only after that does it fill the two history panels, either from a weight-history
 * request or with a login message. Each render method clears its holder first, so the panels can
 * move from loading to result or error and back again on retry, and fitScroll runs again after
 * every refill.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor stops anyone from creating an instance.
 */
public final class DetailCard {
    /**
     * These keys are skipped only in the automatic pass of collectFacts. A caller can still show
     * them by listing them in the fields spec, because that loop never checks this set.
     */
    private static final Set<String> HIDDEN = new HashSet<>(Arrays.asList(
            "deleted", "ownerId", "photoCount", "id"
    ));

    private DetailCard() {}

    /**
     * Describes one extra row in the action card. The label also chooses the icon through
     * iconForAction, and danger switches the row to the warning colours. The dialog is dismissed
     * before onClick runs.
     */
    public static final class Action {
        final String label; final Runnable onClick; final boolean danger;
        public Action(String label, Runnable onClick) { this(label, onClick, false); }
        public Action(String label, Runnable onClick, boolean danger) {
            this.label = label; this.onClick = onClick; this.danger = danger;
        }
    }

    /**
     * Convenience overload that adds no caller-supplied actions.
     */
    public static void show(Activity activity, String title, JSONObject obj,
                            JSONArray fields, String trendCattleId, Runnable onRawJson) {
        show(activity, title, obj, fields, trendCattleId, onRawJson, null);
    }

    /**
     * Returns at once, showing nothing, when the activity is gone or finishing or there is no
     * record. A non-empty trendCattleId adds a trend link, and a non-null onRawJson adds a
     * raw-JSON row.
     */
    public static void show(Activity activity, String title, JSONObject obj,
                            JSONArray fields, String trendCattleId, Runnable onRawJson,
                            List<Action> actions) {
        if (activity == null || activity.isFinishing() || obj == null) return;
        // The cattle layout needs a cattleNo key plus at least one of breedName, genderName or
        // statusName.
        final boolean cattle = looksLikeCattle(obj);
        // The id stays empty for non-cattle records, and an empty id is one of the conditions that
        // skips the history request further down.
        final String cattleId = cattle ? Ui.optStr(obj, "id").trim() : "";
        Dialog dialog = new Dialog(activity);
        // The title bar is removed because the sheet draws its own header and drag handle.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout root = Ui.column(activity);
        root.setBackground(sheetBackground(activity));
        // Drag-handle bar 38dp wide. The max keeps its height at least one pixel even if 4dp
        // rounds down to zero.
        View handle = new View(activity);
        handle.setBackground(Ui.rounded(0xFFE9F0EB, activity, 2));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(
                Ui.dp(activity, 38), Math.max(1, Ui.dp(activity, 4)));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL;
        handleParams.topMargin = Ui.dp(activity, 10);
        handleParams.bottomMargin = Ui.dp(activity, 2);
        handle.setLayoutParams(handleParams);
        root.addView(handle);

        LinearLayout body = Ui.column(activity);
        body.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 8),
                Ui.dp(activity, 20), Ui.dp(activity, 12));

        // Cattle records get the coat-badge identity row instead of a plain heading.
        if (cattle) body.addView(buildIdentity(activity, obj, title));
        else {
            // The heading falls back from the given title, to the record's value for the first key
            // in fields, to a fixed generic text when both are blank.
            String safeTitle = title;
            if ((safeTitle == null || safeTitle.trim().isEmpty())
                    && fields != null && fields.length() > 0) {
                JSONObject first = fields.optJSONObject(0);
                if (first != null) safeTitle = Ui.str(obj, first.optString("key", ""), null);
            }
            TextView heading = Ui.tx(activity,
                    safeTitle == null || safeTitle.trim().isEmpty() ? "详细信息" : safeTitle,
                    21, 0xFF1A211C, 700);
            heading.setMaxLines(2);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            body.addView(heading);
        }
        // The caption is added for every record, whichever layout it uses.
        body.addView(caption(activity, "以下字段为服务端原样返回，未做任何补值。"));

        // Facts come as label and value pairs. The grid is added only when there is at least one
        // pair.
        List<String[]> facts = collectFacts(obj, fields);
        if (!facts.isEmpty()) {
            LinearLayout.LayoutParams factsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            factsParams.topMargin = Ui.dp(activity, 8);
            body.addView(buildFactGrid(activity, facts), factsParams);
        }

        // Both panels are created for every record but are attached only in the cattle branch, so
        // the later render calls never touch a detached view for other records.
        LinearLayout trendPanel = Ui.column(activity);
        LinearLayout recentPanel = Ui.column(activity);
        // The scroll view is created here and kept, so loadCattleHistory can resize it after the
        // history arrives.
        ScrollView scroll = new ScrollView(activity);

        if (cattle) {
            LinearLayout trendCard = Ui.v6CardPad(activity, 18);
            LinearLayout head = Ui.row(activity);
            TextView trendTitle = Ui.tx(activity, "体重趋势", 16, 0xFF1A211C, 700);
            trendTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            head.addView(trendTitle);
            head.addView(Ui.tx(activity, "近 30 天", 11.5f, 0xFF5C6A61, 400));
            trendCard.addView(head);
            // This matches the minimum height that renderTrendLoading sets, so the card does not
            // jump when the loading text replaces the empty panel.
            trendPanel.setMinimumHeight(Ui.dp(activity, 96));
            trendPanel.setPadding(0, Ui.dp(activity, 8), 0, 0);
            trendCard.addView(trendPanel);
            LinearLayout.LayoutParams trendCardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            trendCardParams.topMargin = Ui.dp(activity, 12);
            body.addView(trendCard, trendCardParams);

            body.addView(Ui.v6SectionHead(activity, "最近记录", null, null));
            LinearLayout recentCard = Ui.v6Card(activity);
            recentCard.addView(recentPanel);
            body.addView(recentCard);
        }

        // A null result means there were no action rows at all, so no empty card is added.
        LinearLayout actionSection = buildActions(activity, dialog, actions, trendCattleId, onRawJson);
        if (actionSection != null) {
            LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            actionsParams.topMargin = Ui.dp(activity, 12);
            body.addView(actionSection, actionsParams);
        }

        // The scroll area may take at most 72% of the screen height; on a 2000-pixel-tall screen
        // that is 1440 pixels.
        int maxContentHeight = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.72f);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setClipToPadding(false);
        scroll.addView(body);
        // The scroll height starts as wrap content; fitScroll replaces it with a measured pixel
        // value.
        root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The body is sized before the dialog is shown because the window wraps its content
        // height.
        fitScroll(activity, scroll, body, maxContentHeight);

        // The footer sits outside the scroll view, so the close button stays visible however long
        // the body is.
        LinearLayout footer = Ui.column(activity);
        footer.setBackgroundColor(Color.WHITE);
        View divider = new View(activity);
        divider.setBackgroundColor(0xFFE9F0EB);
        footer.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(activity, 1))));
        LinearLayout footerRow = Ui.row(activity);
        footerRow.setBackgroundColor(Color.WHITE);
        footerRow.setPadding(Ui.dp(activity, 20), Ui.dp(activity, 12),
                Ui.dp(activity, 20), Ui.dp(activity, 12));
        footerRow.addView(Ui.v6Secondary(activity, "关闭", v -> Ui.dismiss(dialog)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        footer.addView(footerRow);
        root.addView(footer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // The window background is made transparent so the rounded top corners of sheetBackground
        // show through. The window is pinned to the bottom at full width and wrap-content height,
        // with the screen behind dimmed at 0.45.
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.dimAmount = 0.45f;
            windowParams.gravity = Gravity.BOTTOM;
            window.setAttributes(windowParams);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();

        // History is requested only for a cattle record with a non-empty id while Session reports
        // a login. Other cattle records get fixed placeholder texts, and non-cattle records touch
        // neither panel.
        if (cattle && !cattleId.isEmpty() && Session.isLoggedIn(activity)) {
            loadCattleHistory(activity, dialog, cattleId, trendPanel, recentPanel,
                    scroll, body, maxContentHeight);
        } else if (cattle) {
            renderTrendInsufficient(activity, trendPanel);
            renderRecentMessage(activity, recentPanel, "登录后可查看这头牛的估重记录");
        }
    }

    /**
     * Lays out a 54dp coat badge and a column holding the name, status tag and meta line. The
     * badge text is the last four characters of the cattle number, and its colour comes from the
     * breed.
     */
    private static LinearLayout buildIdentity(Activity activity, JSONObject obj, String title) {
        LinearLayout row = Ui.row(activity);
        row.setPadding(0, Ui.dp(activity, 2), 0, 0);

        // Each field is read from its camelCase key first and from its alternate key when that is
        // empty.
        String cattleNo = Ui.optStr(obj, "cattleNo");
        if (cattleNo.isEmpty()) cattleNo = Ui.optStr(obj, "cattle_no");
        String breed = Ui.optStr(obj, "breedName");
        if (breed.isEmpty()) breed = Ui.optStr(obj, "breed");
        row.addView(Ui.v6Coat(activity, tail(cattleNo), Ui.coatColor(breed), 54));

        LinearLayout identity = Ui.column(activity);
        LinearLayout.LayoutParams identityParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        identityParams.leftMargin = Ui.dp(activity, 14);
        identity.setLayoutParams(identityParams);

        LinearLayout nameRow = Ui.row(activity);
        String nickname = Ui.optStr(obj, "nickname");
        // The name falls back from nickname, to the trimmed title, to the cattle number, and
        // finally to a fixed unnamed text.
        if (nickname.isEmpty() && title != null) nickname = title.trim();
        if (nickname.isEmpty()) nickname = cattleNo;
        TextView name = Ui.tx(activity, nickname.isEmpty() ? "未命名" : nickname,
                25, 0xFF1A211C, 700);
        name.setLetterSpacing(-0.02f);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        nameRow.addView(name);
        // The status tag is added only when statusText finds something to show.
        String statusText = statusText(obj);
        if (!statusText.isEmpty()) {
            TextView tag = Ui.v6Tag(activity, statusText, statusTone(obj));
            LinearLayout.LayoutParams tagParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            tagParams.leftMargin = Ui.dp(activity, 8);
            tag.setLayoutParams(tagParams);
            nameRow.addView(tag);
        }
        identity.addView(nameRow);

        // The meta line is omitted when breed, gender and age are all missing.
        String meta = identityMeta(obj, breed);
        if (!meta.isEmpty()) {
            TextView metaText = Ui.tx(activity, meta, 11.5f, 0xFF5C6A61, 400);
            metaText.setSingleLine(true);
            metaText.setEllipsize(TextUtils.TruncateAt.END);
            metaText.setPadding(0, Ui.dp(activity, 4), 0, 0);
            identity.addView(metaText);
        }
        row.addView(identity);
        return row;
    }

    /**
     * Pairs items into rows of two, with a rule before every row except the first. For example,
     * five items give rows (0,1), (2,3) and (4 plus spacer), with rules before the second and
     * third rows.
     */
    private static LinearLayout buildFactGrid(Activity activity, List<String[]> items) {
        LinearLayout card = Ui.v6Card(activity);
        for (int i = 0; i < items.size(); i += 2) {
            if (i > 0) card.addView(Ui.v6Rule(activity));
            LinearLayout row = Ui.row(activity);
            row.setMinimumHeight(Ui.dp(activity, 58));
            row.addView(factCell(activity, items.get(i), true));
            if (i + 1 < items.size()) row.addView(factCell(activity, items.get(i + 1), false));
            else {
                View empty = new View(activity);
                empty.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1f));
                row.addView(empty);
            }
            card.addView(row);
        }
        return card;
    }

    /**
     * Left cells have 18dp on the outer edge and 12dp toward the middle, and right cells the
     * reverse, so the pair mirrors around the centre. A null value shows the not-provided
     * placeholder.
     */
    private static LinearLayout factCell(Activity activity, String[] item, boolean left) {
        LinearLayout cell = Ui.column(activity);
        LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        cell.setLayoutParams(cellParams);
        cell.setPadding(Ui.dp(activity, left ? 18 : 12), Ui.dp(activity, 10),
                Ui.dp(activity, left ? 12 : 18), Ui.dp(activity, 10));
        TextView label = Ui.tx(activity, item[0] == null ? "" : item[0], 11.5f, 0xFF5C6A61, 700);
        label.setLetterSpacing(0.03f);
        cell.addView(label);
        TextView value = Ui.tx(activity,
                item[1] == null ? "—（未提供）" : item[1], 14, 0xFF1A211C, 700);
        value.setPadding(0, Ui.dp(activity, 3), 0, 0);
        value.setMaxLines(3);
        value.setEllipsize(TextUtils.TruncateAt.END);
        cell.addView(value);
        return cell;
    }

    /**
     * Shows the loading texts first, then passes a request, a success handler and an error handler
     * to Tasks.go. Both handlers do nothing once the dialog is no longer showing, so a closed
     * sheet is never refilled.
     */
    private static void loadCattleHistory(Activity activity, Dialog dialog, String cattleId,
                                          LinearLayout trendPanel, LinearLayout recentPanel,
                                          ScrollView scroll, LinearLayout body,
                                          int maxContentHeight) {
        renderTrendLoading(activity, trendPanel);
        renderRecentLoading(activity, recentPanel);
        Tasks.go(activity, () -> {
            Map<String, String> query = new HashMap<>();
            query.put("cattleId", cattleId);
            query.put("page", "1");
            // Only the first page of up to 30 records is requested. renderTrend then keeps at most
            // 12 of them and renderRecent at most 3.
            query.put("pageSize", "30");
            JSONObject result = Api.get(activity, "/weight/history", query).object();
            JSONArray history = result == null ? null : result.optJSONArray("list");
            // A missing result or missing list becomes an empty array, so the success path shows
            // the not-enough-records and no-records texts instead of failing.
            return history == null ? new JSONArray() : history;
        }, history -> {
            if (!dialog.isShowing()) return;
            renderTrend(activity, history, trendPanel);
            renderRecent(activity, history, recentPanel);
            // Loaded content changes the body height, so the scroll area is measured again.
            fitScroll(activity, scroll, body, maxContentHeight);
        }, error -> {
            if (!dialog.isShowing()) return;
            renderTrendInsufficient(activity, trendPanel);
            // Retry calls this method again with the same arguments, which redraws the loading
            // texts before the new request.
            renderRecentError(activity, recentPanel, () -> loadCattleHistory(activity, dialog,
                    cattleId, trendPanel, recentPanel, scroll, body, maxContentHeight));
            fitScroll(activity, scroll, body, maxContentHeight);
        });
    }

    /**
     * Reserves 96dp so the trend card keeps a stable height while loading.
     */
    private static void renderTrendLoading(Activity activity, LinearLayout holder) {
        holder.removeAllViews();
        holder.setMinimumHeight(Ui.dp(activity, 96));
        holder.addView(message(activity, "正在读取体重记录…"));
    }

    /**
     * Resets the minimum height to zero, since the one-line message needs less room than the
     * loading placeholder.
     */
    private static void renderTrendInsufficient(Activity activity, LinearLayout holder) {
        holder.removeAllViews();
        holder.setMinimumHeight(0);
        holder.addView(message(activity, "记录不足，暂不画趋势"));
    }

    /**
     * Keeps only rows with a parsable weight and a time of at least ten characters whose first ten
     * characters are on or after the date 30 days ago. The string compare works as a date compare
     * because both sides are yyyy-MM-dd text.
     */
    private static void renderTrend(Activity activity, JSONArray history, LinearLayout holder) {
        holder.removeAllViews();
        holder.setMinimumHeight(0);
        String lower = dateFromDaysAgo(30);
        List<TrendPoint> points = new ArrayList<>();
        if (history != null) {
            for (int i = 0; i < history.length(); i++) {
                JSONObject row = history.optJSONObject(i);
                if (row == null) continue;
                Double weight = weightOf(row);
                String when = timeOf(row);
                if (weight == null || when.length() < 10) continue;
                String day = when.substring(0, 10);
                if (day.compareTo(lower) >= 0) points.add(new TrendPoint(day, weight));
            }
        }
        // Sorts oldest first by day string. Collections.sort is stable, so several records on the
        // same day keep their server order.
        Collections.sort(points, new Comparator<TrendPoint>() {
            @Override
            public int compare(TrendPoint a, TrendPoint b) {
                return a.date.compareTo(b.date);
            }
        });
        // Keeps the 12 newest points. The sublist is copied into a new list rather than used as a
        // view of the old one.
        if (points.size() > 12) points = new ArrayList<>(points.subList(points.size() - 12, points.size()));
        // At least two points are needed both for scaling and for the change against the previous
        // point.
        if (points.size() < 2) {
            holder.addView(message(activity, "记录不足，暂不画趋势"));
            return;
        }
        // Starting at Double.MAX_VALUE and its negative guarantees that the first point sets both
        // bounds.
        double minimum = Double.MAX_VALUE;
        double maximum = -Double.MAX_VALUE;
        for (TrendPoint point : points) {
            minimum = Math.min(minimum, point.weight);
            maximum = Math.max(maximum, point.weight);
        }
        float[] values = new float[points.size()];
        String[] labels = new String[points.size()];
        for (int i = 0; i < points.size(); i++) {
            // For weights 400, 420 and 440, the bars come out as 0.35, 0.675 and 1.0.
            double weight = points.get(i).weight;
            // Bars are scaled into 35%..100% of the height; equal weights fill fully.
            values[i] = maximum > minimum
                    ? (float) (0.35 + 0.65 * (weight - minimum) / (maximum - minimum))
                    : 1f;
            // The bar label is the month and day joined by a dot, taken from the yyyy-MM-dd day.
            labels[i] = mmdd(points.get(i).date);
        }
        // The last argument is the index of the newest bar.
        holder.addView(Ui.v6Bars(activity, values, labels, values.length - 1));

        // The change compares only the two newest points inside the 30-day window, not the whole
        // history. For example, 432.4 and 430 give 2.4.
        double latest = points.get(points.size() - 1).weight;
        double previous = points.get(points.size() - 2).weight;
        double delta = latest - previous;
        LinearLayout summary = Ui.row(activity);
        summary.setPadding(0, Ui.dp(activity, 12), 0, 0);
        LinearLayout deltaTexts = Ui.row(activity);
        deltaTexts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        deltaTexts.addView(Ui.tx(activity, "比上次", 12.5f, 0xFF55655B, 400));
        // Picks one of three colours for a gain, a loss or no change.
        int deltaColor = delta > 0 ? 0xFF16834A : delta < 0 ? 0xFFB03B31 : 0xFF55655B;
        TextView deltaValue = Ui.tx(activity, formatKg(delta) + " kg", 12.5f,
                deltaColor, 700);
        deltaValue.setPadding(Ui.dp(activity, 4), 0, 0, 0);
        deltaTexts.addView(deltaValue);
        summary.addView(deltaTexts);
        LinearLayout latestTexts = Ui.row(activity);
        latestTexts.addView(Ui.tx(activity, "最近", 12.5f, 0xFF55655B, 400));
        TextView latestValue = Ui.txNum(activity, formatKg(latest) + " kg", 13,
                0xFF1A211C, 700);
        latestValue.setPadding(Ui.dp(activity, 4), 0, 0, 0);
        latestTexts.addView(latestValue);
        summary.addView(latestTexts);
        holder.addView(summary);
    }

    /**
     * Uses the same 52dp minimum height as a single recent row.
     */
    private static void renderRecentLoading(Activity activity, LinearLayout holder) {
        holder.removeAllViews();
        holder.setMinimumHeight(Ui.dp(activity, 52));
        holder.addView(message(activity, "正在读取记录…"));
    }

    private static void renderRecentMessage(Activity activity, LinearLayout holder, String text) {
        holder.removeAllViews();
        holder.setMinimumHeight(0);
        holder.addView(message(activity, text));
    }

    /**
     * Draws an error line with a retry link that runs the supplied retry action.
     */
    private static void renderRecentError(Activity activity, LinearLayout holder,
                                          Runnable retry) {
        holder.removeAllViews();
        holder.setMinimumHeight(0);
        LinearLayout row = Ui.row(activity);
        row.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 10),
                Ui.dp(activity, 18), Ui.dp(activity, 10));
        row.setMinimumHeight(Ui.dp(activity, 52));
        TextView text = Ui.tx(activity, "记录暂时读不到", 12.5f, 0xFF5C6A61, 400);
        text.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(text);
        row.addView(Ui.v6Link(activity, "重试", 0xFF16834A, v -> retry.run()));
        holder.addView(row);
    }

    /**
     * Shows up to the first three non-null rows in the order the server returned them, without
     * sorting, with rules between them. If none qualify, it shows the no-records text.
     */
    private static void renderRecent(Activity activity, JSONArray history, LinearLayout holder) {
        holder.removeAllViews();
        holder.setMinimumHeight(0);
        int added = 0;
        if (history != null) {
            for (int i = 0; i < history.length() && added < 3; i++) {
                JSONObject row = history.optJSONObject(i);
                if (row == null) continue;
                if (added > 0) holder.addView(Ui.v6Rule(activity));
                holder.addView(buildRecentRow(activity, row));
                added++;
            }
        }
        if (added == 0) holder.addView(message(activity, "还没有估重记录"));
    }

    /**
     * The date column shows characters 5 to 9 of the time, which is the month-day part when the
     * time begins with a yyyy-MM-dd date. Shorter times show a dash.
     */
    private static LinearLayout buildRecentRow(Activity activity, JSONObject obj) {
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(Ui.dp(activity, 52));
        row.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 10),
                Ui.dp(activity, 18), Ui.dp(activity, 10));
        String when = timeOf(obj);
        TextView date = Ui.txNum(activity,
                when.length() >= 10 ? when.substring(5, 10) : "—", 12, 0xFF5C6A61, 400);
        date.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(activity, 64), LinearLayout.LayoutParams.WRAP_CONTENT));
        row.addView(date);

        Double weight = weightOf(obj);
        LinearLayout value = Ui.row(activity);
        value.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // A missing weight shows a grey dash with no kg unit.
        value.addView(Ui.txNum(activity,
                weight == null ? "—" : formatKg(weight), 15, weight == null ? 0xFF5C6A61 : 0xFF1A211C, 700));
        if (weight != null) {
            TextView unit = Ui.tx(activity, "kg", 10.5f, 0xFF5C6A61, 500);
            unit.setPadding(Ui.dp(activity, 2), 0, 0, 0);
            value.addView(unit);
        }
        row.addView(value);
        // The badge is built from the qualityVerdict text, which may be empty.
        row.addView(Ui.v6QualityBadge(activity, Ui.optStr(obj, "qualityVerdict")));
        return row;
    }

    /**
     * Adds rows in a fixed order: caller actions, then the trend link, then raw JSON. Passing
     * total > 0 puts a rule only between rows. Returns null when no row was added.
     */
    private static LinearLayout buildActions(Activity activity, Dialog dialog,
                                             List<Action> actions, String cattleId,
                                             Runnable onRawJson) {
        LinearLayout card = Ui.v6Card(activity);
        int total = 0;
        if (actions != null) {
            for (Action action : actions) {
                if (action == null) continue;
                // A null handler still dismisses the dialog.
                addActionRow(card, activity, iconForAction(action.label), action.label,
                        action.danger, total > 0, () -> {
                            Ui.dismiss(dialog);
                            if (action.onClick != null) action.onClick.run();
                        });
                total++;
            }
        }
        // The trimmed id goes into the trend path, and the list screen receives a fixed two-column
        // spec for date and weight.
        if (cattleId != null && !cattleId.trim().isEmpty()) {
            String id = cattleId.trim();
            addActionRow(card, activity, R.drawable.ic_trend, "查看增重趋势", false,
                    total > 0, () -> {
                        Ui.dismiss(dialog);
                        ListActivity.open(activity, "增重趋势", "/weight/trend/" + id, null,
                                "[{\"key\":\"date\",\"label\":\"日期\"},"
                                        + "{\"key\":\"weight\",\"label\":\"体重 kg\"}]");
                    });
            total++;
        }
        if (onRawJson != null) {
            addActionRow(card, activity, R.drawable.ic_database, "查看原始 JSON", false,
                    total > 0, () -> {
                        Ui.dismiss(dialog);
                        onRawJson.run();
                    });
            total++;
        }
        return total == 0 ? null : card;
    }

    /**
     * Draws an icon tile, a label taking the remaining width, and a chevron. When rule is true, a
     * separator is added above the row.
     */
    private static void addActionRow(LinearLayout card, Activity activity, int iconRes,
                                     String label, boolean danger, boolean rule,
                                     Runnable onClick) {
        if (rule) card.addView(Ui.v6Rule(activity));
        LinearLayout row = Ui.row(activity);
        row.setMinimumHeight(Ui.dp(activity, 52));
        row.setPadding(Ui.dp(activity, 18), 0, Ui.dp(activity, 18), 0);
        LinearLayout iconFrame = new LinearLayout(activity);
        iconFrame.setGravity(Gravity.CENTER);
        iconFrame.setBackground(Ui.rounded(danger ? 0xFFFCE6E3 : 0xFFEEF8F1, activity, 11));
        iconFrame.setLayoutParams(new LinearLayout.LayoutParams(
                Ui.dp(activity, 32), Ui.dp(activity, 32)));
        iconFrame.addView(Ui.icon(activity, iconRes, 18, danger ? 0xFFB03B31 : 0xFF16834A));
        row.addView(iconFrame);
        TextView text = Ui.tx(activity, label == null ? "" : label, 14.5f,
                danger ? 0xFFB03B31 : 0xFF1A211C, 500);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        textParams.leftMargin = Ui.dp(activity, 12);
        text.setLayoutParams(textParams);
        row.addView(text);
        row.addView(Ui.icon(activity, R.drawable.ic_chevron, 17, 0xFF5C6A61));
        // The label doubles as the accessibility description of the whole row.
        row.setContentDescription(label);
        row.setClickable(true);
        row.setOnClickListener(v -> onClick.run());
        Ui.v6Pressable(row);
        card.addView(row);
    }

    /**
     * Checks keywords in a fixed order and returns the first match. A label containing both the
     * first and second keyword therefore gets the first icon. Labels with no keyword get the info
     * icon.
     */
    private static int iconForAction(String label) {
        String safe = label == null ? "" : label;
        if (safe.contains("编辑")) return R.drawable.ic_edit;
        if (safe.contains("删除")) return R.drawable.ic_warning;
        if (safe.contains("记录")) return R.drawable.ic_records;
        return R.drawable.ic_info;
    }

    private static GradientDrawable sheetBackground(Activity activity) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        // The radius is 26dp in pixels. The radii array holds x and y pairs in the order top-left,
        // top-right, bottom-right, bottom-left.
        float radius = Ui.dp(activity, 26);
        // Only the top corners are rounded.
        drawable.setCornerRadii(new float[]{
                radius, radius, radius, radius, 0, 0, 0, 0
        });
        return drawable;
    }

    /**
     * Measures the body at the exact screen width with unlimited height, then caps the scroll
     * height at maxContentHeight. For example, a 900-pixel body gets 900 pixels, while a
     * 2000-pixel body with a 1440 cap gets 1440 and scrolls.
     */
    private static void fitScroll(Activity activity, ScrollView scroll, LinearLayout body,
                                  int maxContentHeight) {
        body.measure(
                View.MeasureSpec.makeMeasureSpec(
                        activity.getResources().getDisplayMetrics().widthPixels,
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        int contentHeight = Math.min(body.getMeasuredHeight(), maxContentHeight);
        // Updates the existing params when the scroll view is already attached, and otherwise
        // creates full-width params with the computed height.
        if (params != null) {
            params.height = contentHeight;
            scroll.setLayoutParams(params);
        } else scroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, contentHeight));
    }

    private static TextView caption(Activity activity, String text) {
        TextView caption = Ui.tx(activity, text, 12, 0xFF5C6A61, 400);
        caption.setPadding(0, Ui.dp(activity, 4), 0, 0);
        return caption;
    }

    /**
     * A padded grey line used for every loading, empty and placeholder message in the panels.
     */
    private static TextView message(Activity activity, String text) {
        TextView view = Ui.tx(activity, text, 12.5f, 0xFF5C6A61, 400);
        view.setPadding(Ui.dp(activity, 18), Ui.dp(activity, 12),
                Ui.dp(activity, 18), Ui.dp(activity, 12));
        return view;
    }

    /**
     * First adds one pair per valid entry in fields, in the order given. Entries that are not
     * objects or have an empty key are skipped. A label value that is missing, JSON null, empty or
     * the text "null" falls back to labelOf. The second pass then adds every remaining record key
     * not already handled or hidden.
     */
    private static List<String[]> collectFacts(JSONObject obj, JSONArray fields) {
        List<String[]> result = new ArrayList<>();
        Set<String> handled = new HashSet<>();
        if (fields != null && fields.length() > 0) {
            for (int i = 0; i < fields.length(); i++) {
                JSONObject spec = fields.optJSONObject(i);
                if (spec == null) continue;
                String key = spec.optString("key", "");
                if (key.isEmpty()) continue;
                handled.add(key);
                String label = labelOf(key);
                Object labelValue = spec.opt("label");
                if (labelValue != null && labelValue != JSONObject.NULL) {
                    String custom = String.valueOf(labelValue);
                    if (!custom.isEmpty() && !"null".equals(custom)) label = custom;
                }
                result.add(new String[]{label, valueOf(obj, key)});
            }
        }
        Iterator<String> keys = obj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (handled.contains(key) || HIDDEN.contains(key)) continue;
            // "xxxName" is shown through its base key "xxx" when that key exists.
            if (key.endsWith("Name") && obj.has(key.substring(0, key.length() - 4))) {
                continue;
            }
            result.add(new String[]{labelOf(key), valueOf(obj, key)});
        }
        return result;
    }

    /**
     * Prefers the companion key+"Name" text over the raw value. For example, gender "male" with
     * genderName set shows the genderName text. The faceTemplates value gets a count suffix.
     */
    private static String valueOf(JSONObject obj, String key) {
        String textValue = Ui.optStr(obj, key + "Name");
        if (textValue.isEmpty()) textValue = Ui.optStr(obj, key);
        if (textValue.isEmpty()) return "—（未提供）";
        return "faceTemplates".equals(key) ? textValue + " 张" : textValue;
    }

    /**
     * Keys not listed here are shown under their raw key name.
     */
    private static String labelOf(String key) {
        switch (key) {
            case "id": return "ID";
            case "cattleNo": return "牛只编号";
            case "nickname": return "名称";
            case "breed": return "品种";
            case "breedName": return "品种";
            case "gender": return "性别";
            case "genderName": return "性别";
            case "ageMonths": return "月龄";
            case "bodyLength": return "体长";
            case "height": return "体高";
            case "chestCircumference": return "胸围";
            case "status": return "状态";
            case "statusName": return "状态";
            case "ownerId": return "所属用户";
            case "ownerName": return "所属用户";
            case "farmId": return "养殖场 ID";
            case "farmName": return "养殖场";
            case "color": return "毛色";
            case "birthDate": return "出生日期";
            case "entryDate": return "入栏日期";
            case "purchasePrice": return "购入价";
            case "remarks": return "备注";
            case "weight": return "最近体重";
            case "lastLocationLat": return "最近位置纬度";
            case "lastLocationLng": return "最近位置经度";
            case "lastLocationAt": return "最近定位时间";
            case "imageUrl": return "图片地址";
            case "photoCount": return "照片数";
            case "faceTemplates": return "牛脸模板";
            case "createdAt": return "创建时间";
            case "updatedAt": return "更新时间";
            default: return key;
        }
    }

    private static boolean looksLikeCattle(JSONObject obj) {
        return obj.has("cattleNo")
                && (obj.has("breedName") || obj.has("genderName") || obj.has("statusName"));
    }

    /**
     * Returns the last four characters, so "AB123456" gives "3456". Numbers of four or fewer
     * characters are returned whole, and an empty number gives a dash.
     */
    private static String tail(String cattleNo) {
        if (cattleNo == null || cattleNo.isEmpty()) return "—";
        return cattleNo.length() > 4 ? cattleNo.substring(cattleNo.length() - 4) : cattleNo;
    }

    /**
     * Known status codes map to fixed texts. Any other code falls back to statusName, and an empty
     * result means no tag is drawn.
     */
    private static String statusText(JSONObject obj) {
        String status = Ui.optStr(obj, "status").trim();
        if ("normal".equals(status) || "healthy".equals(status)) return "健康";
        if ("sick".equals(status)) return "患病";
        if ("quarantine".equals(status)) return "隔离";
        if ("sold".equals(status)) return "已出售";
        if ("dead".equals(status)) return "死亡";
        if ("lost".equals(status)) return "丢失";
        return Ui.optStr(obj, "statusName");
    }

    /**
     * The returned tone is passed to Ui.v6Tag. Sold, dead, lost and any unknown code all share
     * tone 3.
     */
    private static int statusTone(JSONObject obj) {
        String status = Ui.optStr(obj, "status").trim();
        if ("normal".equals(status) || "healthy".equals(status)) return 0;
        if ("quarantine".equals(status)) return 1;
        if ("sick".equals(status)) return 2;
        return 3;
    }

    /**
     * Joins breed, gender and age with " · ". For example, breed X, a gender of "female" with no
     * genderName, and ageMonths 18 give "X · 母 · 18 月龄". A missing or zero age is left out.
     */
    private static String identityMeta(JSONObject obj, String breed) {
        List<String> parts = new ArrayList<>();
        if (!breed.isEmpty()) parts.add(breed);
        String gender = Ui.optStr(obj, "genderName");
        if (gender.isEmpty()) {
            gender = Ui.optStr(obj, "gender");
            if ("male".equalsIgnoreCase(gender)) gender = "公";
            else if ("female".equalsIgnoreCase(gender)) gender = "母";
        }
        if (!gender.isEmpty()) parts.add(gender);
        int age = obj.optInt("ageMonths", 0);
        if (age > 0) parts.add(age + " 月龄");
        return TextUtils.join(" · ", parts);
    }

    /**
     * Returns the first non-empty value among five possible time keys, checked in order, or an
     * empty string when none is set.
     */
    private static String timeOf(JSONObject row) {
        String[] keys = {"estimateTime", "recordedAt", "createdAt", "createTime", "create_time"};
        for (String key : keys) {
            String value = Ui.optStr(row, key).trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Falls back to estimatedWeight only when weight is missing or JSON null. A weight that is
     * present but not numeric returns null without trying the fallback.
     */
    private static Double weightOf(JSONObject row) {
        Object value = row.opt("weight");
        if (value == null || value == JSONObject.NULL) value = row.opt("estimatedWeight");
        if (value == null || value == JSONObject.NULL) return null;
        try { return Double.parseDouble(String.valueOf(value)); }
        catch (Exception ignore) { return null; }
    }

    /**
     * Values within 0.05 of a whole number print without decimals. For example, 430.03 gives
     * "430", while 430.46 goes to Ui.num with one decimal place.
     */
    private static String formatKg(double kg) {
        double rounded = Math.round(kg);
        if (Math.abs(kg - rounded) < 0.05) return String.valueOf((long) rounded);
        return Ui.num(kg, 1);
    }

    /**
     * Turns a yyyy-MM-dd prefix into month dot day. Shorter strings are returned unchanged.
     */
    private static String mmdd(String date) {
        return date.length() >= 10 ? date.substring(5, 7) + "." + date.substring(8, 10) : date;
    }

    /**
     * Subtracts the days from the local current time and formats the result with Locale.US, so the
     * digits are ASCII and compare correctly against the server's date text.
     */
    private static String dateFromDaysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /**
     * One bar of the trend: the yyyy-MM-dd day used for sorting and labels, and the parsed weight.
     */
    private static final class TrendPoint {
        final String date;
        final double weight;
        TrendPoint(String date, double weight) {
            this.date = date;
            this.weight = weight;
        }
    }

}
