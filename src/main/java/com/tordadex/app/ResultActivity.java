/*
 * Builds the result screen for a weight estimate, a body-measurement run or a face match, using
 * only the JSON object handed over in the launching intent. onCreate parses that JSON, maps
 * qualityVerdict to one of three quality levels, and calls buildContent once; buildContent stacks
 * cards into a scrolling page according to mode and quality, and every card reads the shared data
 * and quality fields. Values missing from the JSON are shown as absent, never filled with samples.
 * The weight trend is fetched in the background into trendHost and redrawn when the request
 * returns. Dock buttons lead to the cattle detail page, the history lists or a backfill form.
 */
package com.tordadex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 识别/测重/体尺结果页。
 *
 * 唯一数据源：打开页面时传入的 data JSON（后端返回的 data 对象原值）。
 * 后端没给的字段一律不画，不补示例值。
 *
 * 质量语义按后端 qualityVerdict：
 *   PASS  采集可用。
 *   RETRY 关键点不可靠 —— 结果页明确提示重拍。
 *   其他/未返回 → 标注「质量未判定」。
 */
public class ResultActivity extends Activity {
    /**
     * Intent extra keys: open writes them and onCreate reads them back, so both sides must use the
     * same strings.
     */
    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_JSON = "json";

    /**
     * The three quality levels. onCreate picks one from qualityVerdict, and qualityLabel and
     * qualityTone map each level to a label and a tone.
     */
    private static final int Q_PASS = 0;
    private static final int Q_RETRY = 1;
    private static final int Q_UNKNOWN = 2;

    private String mode;
    private JSONObject data;
    /**
     * Stays at unknown until buildContent stores the parsed level, so any card built on the
     * empty-state path would read it as unknown.
     */
    private int quality = Q_UNKNOWN;
    /**
     * Exists only in weight and face modes. It is null otherwise, and loadTrend and renderTrend
     * return early in that case.
     */
    private LinearLayout trendHost;

    /** mode: weight / measure / face。data: 后端 data 对象原值 JSON（可空）。 */
    public static void open(Activity from, String mode, String dataJson) {
        // The JSON travels as a string extra and is parsed again in onCreate; a null dataJson
        // leads straight to the empty state.
        Intent intent = new Intent(from, ResultActivity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_JSON, dataJson);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        // mode may be null or an unlisted value; buildContent then falls through to the generic
        // field dump.
        mode = getIntent().getStringExtra(EXTRA_MODE);
        String json = getIntent().getStringExtra(EXTRA_JSON);
        // A parse failure is swallowed, which leaves data null, so malformed JSON and missing JSON
        // both end up in buildEmptyState.
        if (json != null) {
            try { data = new JSONObject(json); } catch (Exception ignored) {}
        }
        if (data == null) {
            buildEmptyState();
            return;
        }
        // Matching is case-insensitive and ignores surrounding spaces, so " pass " counts as PASS;
        // any other value, including empty, becomes unknown.
        String verdict = Ui.optStr(data, "qualityVerdict").trim();
        // This local shadows the field of the same name; buildContent copies it into the field
        // before any card reads it.
        int quality;
        if ("PASS".equalsIgnoreCase(verdict)) quality = Q_PASS;
        else if ("RETRY".equalsIgnoreCase(verdict)) quality = Q_RETRY;
        else quality = Q_UNKNOWN;
        buildContent(quality);
    }

    // ==================================================================
    // 空态：后端没返回数据。不构造假结果。
    // ==================================================================

    private void buildEmptyState() {
        // Empty state: a title bar with no record button, and a single card whose button just
        // finishes the activity.
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, titleFor(mode)));
        LinearLayout page = UiV7.page(this);
        page.addView(UiV7.empty(this, R.drawable.ic_warning, "没有收到结果数据",
                        "服务端未返回结果对象。这里不填充任何示例值 —— 请回首页重试，或到「估重记录」确认这次是否已落库。",
                        "返回并重试", v -> finish()),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        attachScroll(root, page);
    }

    // ==================================================================
    // 正常结果页
    // ==================================================================

    private void buildContent(int quality) {
        // Must run before any card is built, because successHeader, mediaInfoCard, captions and
        // the dock all read the quality field.
        this.quality = quality;
        // Exact, case-sensitive comparisons; a mode like "Weight" matches none of the three flags
        // and gets the generic layout.
        boolean weight = "weight".equals(mode);
        boolean measure = "measure".equals(mode);
        boolean face = "face".equals(mode);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        // Known modes get a record button; in face mode it opens the face match history, otherwise
        // the weight history.
        if (weight || measure || face) {
            root.addView(UiV7.topBar(this, titleFor(mode), R.drawable.ic_receipt, 0xFF1A211C,
                    "记录", v -> { if ("face".equals(mode)) openFaceHistory(); else openHistory(); }));
        } else {
            root.addView(UiV7.topBar(this, titleFor(mode)));
        }

        LinearLayout page = UiV7.page(this);

        // Header, media card and status row appear only for the three known modes; an unknown mode
        // skips straight to the generic card.
        if (weight || measure || face) {
            // 第一层：成功大卡
            page.addView(successHeader(), topLp(0));

            // 第二层：媒体信息卡（主体照片 + 右侧信息）
            page.addView(mediaInfoCard(), topLp(16));
            // Only face mode warns about a missing photo, because weight and measure modes show
            // the same fact inside evidenceCard.
            if (face) {
                View hint = photoMissingHint();
                if (hint != null) page.addView(hint, topLp(6));
            }
            // 口径永远写清楚：这是估算值，不是地磅实测。
            if (weight || measure) {
                // The caption says the value is an estimate, and its wording softens unless
                // quality is PASS.
                TextView caliber = UiV7.caption(this, caliberHint());
                caliber.setPadding(0, dp(6), 0, 0);
                page.addView(caliber, topLp(6));
            }

            // 当前状态卡：质量标签 + 关联牛只
            page.addView(statusRow(), topLp(10));
            // qualityCaveat returns null outside weight mode and on PASS, so the warning box is
            // added only when there is something to warn about.
            View caveat = qualityCaveat();
            if (caveat != null) page.addView(caveat, topLp(10));
        }

        // 证据照片卡：本次照片（拿不到图就如实显示）
        if (weight || measure) page.addView(evidenceCard(), topLp(16));

        // 体重变化趋势（估重与识别）
        if (weight || face) {
            // The host is added to the page before loadTrend runs, so the placeholder and later
            // chart show up in place without moving other cards.
            trendHost = UiV7.column(this);
            page.addView(trendHost, topLp(16));
            loadTrend();
        }

        // 第三层：技术详情（采集质量 / 口径 / 额度 / 采集明细折叠块）与说明
        if (weight || measure) {
            // Weight and measure modes share the technical section; face mode gets its own detail
            // and candidate cards instead.
            page.addView(UiV7.sectionHead(this, "采集与口径"), topLp(16));
            page.addView(calibrationCard());
            View detail = extraDetailCard();
            if (detail != null) page.addView(detail, topLp(10));
            page.addView(honestyNote(), topLp(12));
            View tips = actionTips();
            if (tips != null) page.addView(tips, topLp(10));
        } else {
            if (face) {
                page.addView(faceDetailCard(), topLp(16));
                page.addView(faceCandidatesCard(), topLp(16));
                page.addView(honestyNote(), topLp(16));
            } else {
                // 未识别的 mode：把真实 data 摊开展示，一个字段都不补。
                page.addView(genericCard(), topLp(16));
            }
        }

        // 尾部客观说明
        page.addView(tail(), topLp(16));

        // The scroll view is added before the dock, so the dock stays fixed at the bottom below
        // the scrolling page.
        attachScroll(root, page);
        root.addView(UiV7.dock(this, dockButtons()));
    }

    private void attachScroll(LinearLayout root, LinearLayout page) {
        // Height 0 with weight 1 makes the scroll view take whatever height the top bar and dock
        // leave free.
        root.addView(UiV7.scroll(this, page), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    /**
     * Full-width, wrap-height params with a top margin given in dp; every card spacing on the page
     * goes through here.
     */
    private LinearLayout.LayoutParams topLp(int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(dp);
        return lp;
    }

    private int dp(int v) { return Ui.dp(this, v); }

    /**
     * Any mode other than measure or face, including null, gets the weight title.
     */
    private static String titleFor(String mode) {
        if ("measure".equals(mode)) return "体尺测量";
        if ("face".equals(mode)) return "识别结果";
        return "估重结果";
    }

    // ------------------------------------------------------------------
    // 成功大卡：大标题 + 副标题
    // ------------------------------------------------------------------

    private View successHeader() {
        // Order matters: mode checks come first, so quality changes the header only in weight
        // mode; the breed sentence appears only on PASS.
        if ("measure".equals(mode)) return UiV7.successHeader(this, "体尺测量完成", "只输出体尺，不做体重推算");
        if ("face".equals(mode)) return UiV7.successHeader(this, "识别成功", faceSub());
        if (quality == Q_RETRY) return UiV7.successHeader(this, "估重完成 · 建议重拍", "关键点不足，下面的体重仅作参考");
        if (quality == Q_UNKNOWN) return UiV7.successHeader(this, "估重完成", "采集质量未判定，请谨慎参考");
        String breed = breedText();
        // With breed "X" the subtitle reads "这是一头X牛"; a missing or placeholder breed points the
        // user to the cattle record instead.
        String sub = !isUnknownBreed(breed) ? "这是一头" + breedWithCow(breed) : "品种未确定，可到牛只档案补全";
        return UiV7.successHeader(this, "估重成功", sub);
    }

    /** 后端原值（cattle.breed / 顶层 breed）→ 是否按「未确定」处理（只影响文案，不改值）。 */
    private static boolean isUnknownBreed(String breed) {
        // Null is treated as empty; only these three placeholder words and blank count as unknown,
        // and any other text is shown as a breed.
        String b = breed == null ? "" : breed.trim();
        return b.isEmpty() || "未确定".equals(b) || "未知".equals(b) || "未填".equals(b);
    }

    /** 已知品种拼成「XX牛」；原值已带结尾「牛」字就不重复拼。 */
    private static String breedWithCow(String breed) {
        // Example: "X" becomes "X牛", while "X牛" stays as it is; null and blank both give an empty
        // string.
        if (breed == null) return "";
        String b = breed.trim();
        if (b.isEmpty()) return "";
        return b.endsWith("牛") ? b : b + "牛";
    }

    /**
     * The cattle object takes priority over top-level fields. With breed "X" and number "7" the
     * subtitle is "X牛 · 编号 7", and with neither it falls back to a fixed sentence.
     */
    private String faceSub() {
        JSONObject cattle = data.optJSONObject("cattle");
        String breed = firstNonEmpty(Ui.optStr(cattle, "breed"), Ui.optStr(data, "breed"));
        String no = firstNonEmpty(Ui.optStr(cattle, "cattleNo"), Ui.optStr(data, "cattleNo"));
        List<String> parts = new ArrayList<>();
        if (!breed.isEmpty()) parts.add(breedWithCow(breed));
        if (!no.isEmpty()) parts.add("编号 " + no);
        return parts.isEmpty() ? "已生成识别结论" : join(parts, " · ");
    }

    // ------------------------------------------------------------------
    // 媒体信息卡：按结果类型组字段，只画真实字段
    // ------------------------------------------------------------------

    private View mediaInfoCard() {
        // Builds the parallel label and value lists. headline carries the large number, so the
        // first label always gets a null value because its figure is shown through headline.
        String photo = mediaPhotoUrl();
        List<String> labels = new ArrayList<>();
        List<String> values = new ArrayList<>();
        String headline;
        String unit;
        if ("measure".equals(mode)) {
            headline = formatMeasure(data.opt("bodyLength"));
            // Body length is the headline in measure mode, so its row value stays null and the
            // number appears only as headline.
            labels.add("体长"); values.add(null);
            labels.add("胸围"); values.add(formatMeasure(data.opt("chestCircumference")));
            labels.add("体高"); values.add(formatMeasure(data.opt("height")));
            // The unit is dropped when there is no number, so a missing value is never shown as a
            // bare "cm".
            unit = headline != null ? "cm" : "";
        } else if ("face".equals(mode)) {
            JSONObject cattle = data.optJSONObject("cattle");
            headline = firstNonEmpty(Ui.optStr(cattle, "cattleNo"), Ui.optStr(data, "cattleNo"));
            labels.add("牛只编号"); values.add(null);
            labels.add("月龄"); values.add(ageText());
            labels.add("品种"); values.add(breedText());
            // Read before this check, so a real cattle number wins; only an empty one is replaced
            // by the new-cattle label.
            if (headline.isEmpty()) headline = "新牛";
            unit = "";
        } else {
            // On RETRY the weight label itself says it is a reference value, matching the header
            // and the caveat box.
            String weightLabel = quality == Q_RETRY ? "体重（参考值）" : "体重";
            labels.add(weightLabel); values.add(null);
            labels.add("月龄"); values.add(ageText());
            labels.add("品种"); values.add(breedText());
            String gender = genderText();
            // Gender and farm rows are added only when present, unlike age and breed, which are
            // always listed even when null.
            if (gender != null) { labels.add("性别"); values.add(gender); }
            String farm = farmText();
            if (farm != null) { labels.add("牧场"); values.add(farm); }
            headline = weightText();
            unit = headline != null ? "kg" : "";
        }
        // The lists are turned into arrays with their order kept, so label i always pairs with
        // value i.
        LinearLayout card = UiV7.mediaInfoCard(this, photo, headline, unit,
                labels.toArray(new String[0]), values.toArray(new String[0]));
        // 有照片时，点主图用浏览器打开大图。
        if (photo != null && card.getChildCount() > 0) {
            View body = card.getChildAt(0);
            UiV7.roundClip(body, 16);
            body.setContentDescription("本次照片，点开查看大图");
            body.setOnClickListener(v -> openUrl(photo));
            UiV7.press(body);
        }
        return card;
    }

    private View photoMissingHint() {
        // Shown only when mediaPhotoUrl finds neither imageUrl nor overlayUrl.
        if (mediaPhotoUrl() != null) return null;
        TextView tv = UiV7.caption(this, "服务端未返回本次照片，媒体卡显示占位图");
        tv.setPadding(0, dp(6), 0, 0);
        return tv;
    }

    /**
     * In weight mode, only PASS gets the short wording; RETRY and unknown both add "仅作参考".
     */
    private String caliberHint() {
        if ("measure".equals(mode)) return "体尺由关键点与尺度推算，不是卷尺实测";
        return quality == Q_PASS ? "估算值 · 不是地磅实测" : "估算值 · 仅作参考，不是地磅实测";
    }

    // ------------------------------------------------------------------
    // 当前状态卡：质量标签 + 关联牛只简码
    // ------------------------------------------------------------------

    private View statusRow() {
        // Face mode tags from the match verdict, and the other modes tag from the collection
        // quality.
        LinearLayout row = Ui.row(this);
        if ("face".equals(mode)) {
            String verdict = Ui.optStr(data, "verdict").trim();
            boolean matched = "MATCHED".equalsIgnoreCase(verdict);
            boolean isNew = "NEW".equalsIgnoreCase(verdict);
            // MATCHED and NEW get their own text and tone; any other verdict, including empty, is
            // shown as a plain "已识别".
            row.addView(UiV7.tag(this, matched ? "命中已有牛只" : isNew ? "未命中 · 已建档" : "已识别",
                    matched ? 0 : isNew ? 1 : 3));
        } else {
            row.addView(UiV7.tag(this, qualityLabel(quality), qualityTone(quality)));
        }
        // The archive text takes the remaining row width through weight 1, with an 8dp gap after
        // the tag.
        TextView archive = UiV7.text(this, cattleInfoText(), 12.5f, 0xFF5C6A61, 400);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = dp(8);
        archive.setLayoutParams(lp);
        row.addView(archive);
        return row;
    }

    /** 关联牛只：简码一句话。没关联就如实落「未关联」，不硬说已建档。 */
    private String cattleInfoText() {
        // Example: number "7" and name "A" give "牛只档案：A · 7"; with only an id "12" it says "已关联牛只
        // #12"; with no id at all it says not linked.
        String cattleId = cattleId();
        if (cattleId.isEmpty()) return "未关联牛只档案";
        JSONObject cattle = data.optJSONObject("cattle");
        String no = firstNonEmpty(Ui.optStr(cattle, "cattleNo"), Ui.optStr(data, "cattleNo"),
                Ui.optStr(data, "earTag"));
        String name = firstNonEmpty(Ui.optStr(cattle, "nickname"), Ui.optStr(data, "cattleName"),
                Ui.optStr(data, "nickname"));
        if (!no.isEmpty() && !name.isEmpty()) return "牛只档案：" + name + " · " + no;
        if (!no.isEmpty()) return "牛只档案：编号 " + no;
        if (!name.isEmpty()) return "牛只档案：" + name;
        return "已关联牛只 #" + cattleId;
    }

    /** 估重质量未通过时在页面上直接点明白（与质量标签互补）。 */
    private View qualityCaveat() {
        // Weight mode only: RETRY and unknown each get a warning box (tone 1), and PASS gets none.
        if (!"weight".equals(mode)) return null;
        if (quality == Q_RETRY) {
            return note("关键点不可靠，服务端不会回写牛只主档；上面的数字不是这头牛的体重。", 1);
        }
        if (quality == Q_UNKNOWN) {
            return note("采集质量未判定：上面的体重是估算值，请谨慎参考，不是地磅实测。", 1);
        }
        return null;
    }

    // 照片证据：有图就预览（优先关键点叠加图），没图就如实说明；点开用浏览器看大图
    private View evidenceCard() {
        // Prefers the overlay image here, the reverse of mediaPhotoUrl, and the caption badge
        // names whichever image was picked.
        String raw = absolute(Ui.optStr(data, "imageUrl"));
        String overlay = absolute(Ui.optStr(data, "overlayUrl"));
        String photo = overlay != null ? overlay : raw;
        String captionText = overlay != null ? "关键点叠加图" : "本次照片";

        LinearLayout card = UiV7.card(this);
        LinearLayout head = Ui.row(this);
        head.addView(UiV7.title(this, "照片证据"));
        View fill = new View(this);
        // An empty view with weight 1 pushes the "点开大图" link to the right edge of the header row.
        head.addView(fill, new LinearLayout.LayoutParams(0, dp(1), 1));
        if (photo != null) {
            // The click opens the same URL that is previewed.
            head.addView(UiV7.link(this, "点开大图", v -> openUrl(photo)));
        }
        card.addView(head);
        UiV7.space(card, 8);

        // With no URL the card explains that no image came back and returns early, so no frame or
        // loader is built.
        if (photo == null) {
            LinearLayout noPhoto = Ui.row(this);
            noPhoto.addView(Ui.icon(this, R.drawable.ic_camera, 20, 0xFF5C6A61));
            TextView tv = UiV7.text(this, "本次没有可展示的照片", 14, 0xFF1A211C, 500);
            tv.setPadding(dp(8), 0, 0, 0);
            noPhoto.addView(tv);
            card.addView(noPhoto);
            TextView tip = UiV7.text(this, "服务端没返回原图或关键点叠加图地址；上面的数值仍然是本次接口的真实返回。",
                    12.5f, 0xFF55655B, 400);
            tip.setPadding(0, dp(8), 0, 0);
            card.addView(tip);
            return card;
        }

        // Fixed 180dp preview frame; the badge offsets below are worked out from this same height.
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(180)));
        // 真图加载完成前先给 12dp 圆角预览框背景。
        frame.setBackground(Ui.rounded(0xFFEEF8F1, this, 12));
        UiV7.roundClip(frame, 12);
        frame.setContentDescription("本次照片，点开查看大图");

        // The image is added first and the loading text second, so the text sits on top until
        // onLoaded hides it.
        ImageView img = new ImageView(this);
        img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        frame.addView(img, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        TextView loading = UiV7.text(this, "正在加载照片…", 13, 0xFF55655B, 400);
        loading.setGravity(Gravity.CENTER);
        frame.addView(loading, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 两个徽标：只画后端真实给的体长/胸围；没给就不画。
        List<View> badges = new ArrayList<>();
        // Badges appear only for values that formatMeasure can parse; a missing or non-numeric
        // value draws no badge.
        String bl = formatMeasure(data.opt("bodyLength"));
        String bc = formatMeasure(data.opt("chestCircumference"));
        if (bl != null && !bl.isEmpty()) {
            TextView badge = UiV7.tag(this, "体长 " + bl + " cm", 0);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            badgeLp.gravity = Gravity.START | Gravity.TOP;
            // 180 * 46 / 100 is 82 in integer arithmetic, so the length badge sits 82dp from the
            // top.
            badgeLp.leftMargin = dp(12); badgeLp.topMargin = dp(180 * 46 / 100);
            frame.addView(badge, badgeLp);
            badges.add(badge);
        }
        if (bc != null && !bc.isEmpty()) {
            TextView badge = UiV7.tag(this, "胸围 " + bc + " cm", 0);
            FrameLayout.LayoutParams badgeLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            badgeLp.gravity = Gravity.END | Gravity.TOP;
            // 180 * 62 / 100 is 111, placing the chest badge 111dp down on the right, below the
            // length badge.
            badgeLp.rightMargin = dp(12); badgeLp.topMargin = dp(180 * 62 / 100);
            frame.addView(badge, badgeLp);
            badges.add(badge);
        }
        // The caption badge is added to the badges list too, so a failed load hides it along with
        // the measurement badges.
        TextView caption = UiV7.tag(this, captionText, 3);
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        cl.gravity = Gravity.START | Gravity.BOTTOM;
        cl.leftMargin = dp(12); cl.bottomMargin = dp(12);
        frame.addView(caption, cl);
        badges.add(caption);

        // Clicking still opens the URL after a failed load, which is what the failure text tells
        // the user to do.
        frame.setOnClickListener(v -> openUrl(photo));
        UiV7.press(frame);

        // Requested width is the screen width minus 64dp, at the frame's 180dp height.
        RemoteImage.load(photo, img, getResources().getDisplayMetrics().widthPixels - dp(32) * 2,
                dp(180), new RemoteImage.Callback() {
                    @Override public void onLoaded(Bitmap bitmap) {
                        loading.setVisibility(View.GONE);
                    }
                    @Override public void onFailed() {
                        // 图裂了如实说加载失败，徽标一并隐藏，点开仍可走原图入口。
                        for (View b : badges) b.setVisibility(View.GONE);
                        // The loading text is reused as the failure message, so the frame still
                        // shows something after the badges are hidden.
                        loading.setText("照片加载失败\n点此用浏览器打开原图");
                        loading.setTextColor(0xFFA05312);
                    }
                });

        card.addView(frame);
        UiV7.space(card, 8);
        // The caption under the photo depends on quality, not on whether the image loaded.
        TextView cap = UiV7.text(this, photoCaption(), 12.5f, 0xFF5C6A61, 400);
        cap.setGravity(Gravity.CENTER);
        card.addView(cap);
        return card;
    }

    /**
     * PASS, RETRY and unknown each get their own caption; every one ends with the hint to open the
     * large image.
     */
    private String photoCaption() {
        if (quality == Q_PASS) return "照片里关键点全、牛身没被挡，按体尺推算 · 点开看大图";
        if (quality == Q_RETRY) return "照片里关键点不足，建议重拍后再用 · 点开看大图";
        return "采集质量未判定，照片仅作本次记录的凭证 · 点开看大图";
    }

    // ------------------------------------------------------------------
    // 体重变化趋势（GET /weight/history 按需拉取）
    // ------------------------------------------------------------------

    // 趋势只画最近的若干个点。
    private static final int TREND_POINTS = 10;
    // 时间字段按序兼容（estimateTime 优先）。
    private static final String[] TIME_KEYS = {"estimateTime", "recordedAt", "createdAt", "createTime", "create_time"};

    /** 有牛只档案且已登录就打接口画趋势；其余如实给出提示块，绝不假装有数。 */
    private void loadTrend() {
        // Every path clears the host first, so calling this again replaces the old block instead
        // of stacking a second one.
        if (trendHost == null) return;
        trendHost.removeAllViews();
        String cattleId = cattleId();
        // With no linked cattle id there is nothing to query, so an empty chart with an
        // explanation is shown and no request is made.
        if (cattleId.isEmpty()) {
            TrendChart chart = UiV7.trendChart(this);
            chart.setEmptyText("本次未关联牛只档案，无法读取体重趋势");
            trendHost.addView(
                    UiV7.trendBlock(this, "体重变化趋势", null, chart, null));
            return;
        }
        // Logged-out users get a text block and no request.
        if (!Session.isLoggedIn(this)) {
            trendHost.addView(trendMessageBlock("登录后可查看这头牛的体重变化趋势。"));
            return;
        }

        // A placeholder appears until the background task returns; renderTrend or the error
        // handler clears it.
        trendHost.addView(trendMessageBlock("正在读取历史估重记录…"));
        // Tasks.go takes three lambdas here: the work, a success callback and an error callback.
        Tasks.go(this, () -> {
            // 只 GET /weight/history 一次；排序/截点放在拿到数据之后本地做。
            Map<String, String> query = new HashMap<>();
            query.put("cattleId", cattleId);
            query.put("page", "1");
            // One page of 20 is requested; renderTrend later keeps at most TREND_POINTS of the
            // usable rows.
            query.put("pageSize", "20");
            JSONObject pageData = Api.get(this, "/weight/history", query).object();
            // A missing page object or list turns into an empty array, which renderTrend shows as
            // "记录不足".
            JSONArray list = pageData == null ? null : pageData.optJSONArray("list");
            return list == null ? new JSONArray() : list;
        }, list -> {
            // Skips drawing if the activity is already finishing when the result arrives.
            if (isFinishing()) return;
            renderTrend(list);
        }, error -> {
            // Any failure replaces the placeholder with a note that the rest of the page is
            // unaffected.
            if (isFinishing() || trendHost == null) return;
            trendHost.removeAllViews();
            trendHost.addView(trendMessageBlock("趋势暂不可用：历史记录读取失败，不影响本页结果。"));
        });
    }

    /** history 列表过滤出可用点（有重量 + 有时间字段），按时间升序、截最近 N 点。 */
    private void renderTrend(JSONArray list) {
        // Keeps only rows with both a weight and a time, sorts them by time and keeps the newest
        // TREND_POINTS.
        if (trendHost == null) return;
        List<TrendPoint> points = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            Double w = weightOf(item);
            String time = timeOf(item);
            if (w == null || time.isEmpty()) continue; // 过滤出可用点，不拿 0 或占位值顶包
            points.add(new TrendPoint(time, w));
        }
        // Plain string comparison, so the order is only chronological when every time string
        // shares one sortable format such as "yyyy-MM-dd HH:mm".
        Collections.sort(points, (a, b) -> a.time.compareTo(b.time));
        // Example: with 14 usable points, subList(4, 14) keeps the last 10. It is copied into a
        // new list so it no longer depends on the full one.
        if (points.size() > TREND_POINTS) {
            points = new ArrayList<>(points.subList(points.size() - TREND_POINTS, points.size()));
        }

        trendHost.removeAllViews();
        // A line needs at least two points, so zero or one usable record shows the empty chart
        // text.
        if (points.size() < 2) {
            TrendChart chart = UiV7.trendChart(this);
            chart.setEmptyText("记录不足，暂不画趋势");
            trendHost.addView(UiV7.trendBlock(this, "体重变化趋势", null, chart,
                    "来自历史估重记录，不是地磅实测"));
            return;
        }

        float[] ys = new float[points.size()];
        String[] labels = new String[points.size()];
        // 首尾跨月（或时间太短无法判断）就标月份，同月才标日期。
        String firstTime = points.get(0).time;
        String lastTime = points.get(points.size() - 1).time;
        // Compares the "yyyy-MM" prefix of the first and last time; a string shorter than 7
        // characters counts as crossing months.
        boolean crossMonth = firstTime.length() < 7 || lastTime.length() < 7
                || !firstTime.substring(0, 7).equals(lastTime.substring(0, 7));
        for (int i = 0; i < points.size(); i++) {
            ys[i] = (float) points.get(i).weight;
            labels[i] = trendLabel(points.get(i).time, crossMonth);
        }
        // Only the newest weight is shown as the headline value, formatted by formatKg.
        String last = formatKg(points.get(points.size() - 1).weight) + "kg";
        TrendChart chart = UiV7.trendChart(this);
        chart.setSeries(ys, labels, -1, last);
        trendHost.addView(UiV7.trendBlock(this, "体重变化趋势",
                "最近 " + points.size() + " 次", chart,
                "按估重时间升序，来自历史估重记录（不是地磅实测）"));
    }

    /** 未登录 / 读取中 / 读取失败：一块提示，不画假数据。 */
    private View trendMessageBlock(String message) {
        // Shared by the logged-out, loading and error states: a card with the trend title and a
        // muted message.
        LinearLayout card = UiV7.card(this);
        card.addView(UiV7.title(this, "体重变化趋势"));
        UiV7.space(card, 6);
        card.addView(UiV7.muted(this, message));
        return card;
    }

    /** 时间取月："yyyy-MM-dd…" → "M月"；月份解析不了就返回两位原值，太短则原样。 */
    private static String monthLabel(String time) {
        // Reads characters 5–7 as the month, so "yyyy-07-…" gives "7月"; a non-numeric month
        // returns the two characters as they are.
        if (time == null || time.length() < 7) return time == null ? "" : time;
        String m = time.substring(5, 7);
        try { return Integer.parseInt(m) + "月"; } catch (Exception e) { return m; }
    }

    /** 轴标签：跨月 → 月份（如 7月）；同月 → 日期（如 07-08）。都来自真实返回的时间字段。 */
    private static String trendLabel(String time, boolean crossMonth) {
        // Same-month series use characters 5–10, the "MM-dd" part; a string shorter than 10 falls
        // back to the month label.
        if (crossMonth) return monthLabel(time);
        if (time != null && time.length() >= 10) return time.substring(5, 10);
        return monthLabel(time);
    }

    /** 时间字段按 TIME_KEYS 顺序取第一个非空，拿不到为空串。 */
    private static String timeOf(JSONObject weightItem) {
        // Tries the keys in TIME_KEYS order and returns the first non-blank value, trimmed; none
        // gives "" and renderTrend drops the row.
        for (String k : TIME_KEYS) {
            String v = Ui.optStr(weightItem, k).trim();
            if (!v.isEmpty()) return v;
        }
        return "";
    }

    /** weight 优先、没有再 estimatedWeight；任一都没有返回 null（点过滤，不默认 0）。 */
    private static Double weightOf(JSONObject item) {
        // Returns null rather than 0, so renderTrend leaves out rows without a weight instead of
        // plotting a zero.
        if (item == null) return null;
        Object v = item.opt("weight");
        // JSON null and a missing key are treated the same, and both move on to estimatedWeight.
        if (v == null || v == JSONObject.NULL) v = item.opt("estimatedWeight");
        if (v == null || v == JSONObject.NULL) return null;
        try {
            // Commas are stripped before parsing, so "1,234.5" gives 1234.5; anything still
            // unparseable gives null.
            return Double.valueOf(String.valueOf(v).trim().replace(",", ""));
        } catch (Exception e) {
            return null;
        }
    }

    // ------------------------------------------------------------------
    // 技术详情卡：采集质量/依据 → 体尺 → 本次额度（原始值直出，绝不补示例）
    // ------------------------------------------------------------------

    private View calibrationCard() {
        // Builds key/value rows top-down; addKv adds a divider between rows, so the order of calls
        // here is the visual order.
        boolean weight = "weight".equals(mode);
        LinearLayout card = UiV7.card(this);
        // The quality row is always first and shows a tag, even when the verdict is unknown.
        addKvTag(card, "采集质量", qualityLabel(quality), qualityTone(quality));
        addKv(card, "置信度", confidenceText(data));
        String err = errorBoundText(data);
        // The error row is left out entirely when errorBoundText returns null.
        if (err != null) addKv(card, "误差下界", err);
        if (weight) {
            addKv(card, "是否用实测胸围", usedMeasuredChest(data));
            addKv(card, "尺度来源", scaleText(data));
            // Formula is shown only when it is non-blank; other rows such as confidence are added
            // even when their value is null.
            String formula = Ui.str(data, "formula", null);
            if (formula != null && !formula.trim().isEmpty()) addKv(card, "公式", formula);
        } else {
            // Measure mode shows whether the record was persisted in place of the chest and
            // formula rows.
            addKv(card, "是否落库", Ui.str(data, "persisted", null));
            addKv(card, "尺度来源", scaleText(data));
        }
        addKv(card, "记录编号", Ui.str(data, "recordNo", null));
        if (weight) {
            // 后端真实返回的测量值（体长/胸围/体高单位 cm）—— 给了才画。
            String bl = formatMeasure(data.opt("bodyLength"));
            String bc = formatMeasure(data.opt("chestCircumference"));
            String bh = formatMeasure(data.opt("height"));
            // The body-size block under its header row appears only if at least one of the three
            // values parses.
            if (bl != null || bc != null || bh != null) {
                addHeaderRow(card, "本次体尺（服务端返回）");
                addKv(card, "体长", bl == null ? null : bl + " cm");
                addKv(card, "胸围", bc == null ? null : bc + " cm");
                addKv(card, "体高", bh == null ? null : bh + " cm");
            }
        }
        JSONObject quota = data.optJSONObject("quota");
        // Quota is shown only when balance is present and not JSON null; charged can still be
        // null.
        if (quota != null && !quota.isNull("balance")) {
            addHeaderRow(card, "本次额度");
            String balance = Ui.str(quota, "balance", null);
            // Only the exact strings "0" and "0.0" trigger the recharge tip below; other zero
            // forms such as "0.00" do not.
            addKv(card, "剩余额度", balance);
            addKv(card, "是否扣次", Ui.str(quota, "charged", null));
            // 剩余额度为 0 时显式提示充值。
            if ("0".equals(balance) || "0.0".equals(balance)) {
                TextView tip = UiV7.text(this, "额度已用完，请到微信小程序内充值后再测。", 13,
                        0xFFA05312, 700);
                tip.setPadding(0, dp(8), 0, 0);
                card.addView(tip);
            }
        }
        return card;
    }

    private void addKv(LinearLayout card, String label, String value) {
        // Puts a divider before every row except the first, so cards stay evenly separated
        // whatever rows are skipped.
        if (card.getChildCount() > 0) card.addView(UiV7.divider(this));
        card.addView(UiV7.kv(this, label, value));
    }

    private void addKvTag(LinearLayout card, String label, String tag, int tone) {
        if (card.getChildCount() > 0) card.addView(UiV7.divider(this));
        LinearLayout row = Ui.row(this);
        // A 48dp minimum height for the tag row.
        row.setMinimumHeight(dp(48));
        TextView l = UiV7.text(this, label, 14, 0xFF55655B, 400);
        l.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(l);
        row.addView(UiV7.tag(this, tag, tone));
        card.addView(row);
    }

    /**
     * Section header rows take a divider before them too, like ordinary key/value rows.
     */
    private void addHeaderRow(LinearLayout card, String label) {
        if (card.getChildCount() > 0) card.addView(UiV7.divider(this));
        TextView tv = UiV7.text(this, label, 12, 0xFF5C6A61, 700);
        tv.setLetterSpacing(0.04f);
        tv.setPadding(0, dp(10), 0, dp(2));
        card.addView(tv);
    }

    // ------------------------------------------------------------------
    // 采集明细：shotGuidance（对象里真有的键照抄）+ qualityReasons，折叠块
    // ------------------------------------------------------------------

    private View extraDetailCard() {
        // Shows shotGuidance as key/value lines and qualityReasons as bullets, inside a block that
        // starts collapsed.
        JSONObject guidance = data.optJSONObject("shotGuidance");
        JSONArray reasons = data.optJSONArray("qualityReasons");
        boolean hasGuidance = guidance != null && guidance.length() > 0;
        boolean hasReasons = reasons != null && reasons.length() > 0;
        // With neither field present, null is returned and the caller adds nothing.
        if (!hasGuidance && !hasReasons) return null; // 无字段就整块不展示，不硬塞空块

        LinearLayout card = UiV7.card(this);
        // 折叠块：头部是可点行，默认收起；展开才看见真实字段（一字不改直出）。
        LinearLayout body = UiV7.column(this);
        LinearLayout head = Ui.row(this);
        head.setMinimumHeight(dp(48));
        head.addView(Ui.icon(this, R.drawable.ic_info, 18, 0xFF16834A));
        TextView title = UiV7.text(this, "采集明细（服务端给出）", 15, 0xFF1A211C, 500);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        title.setPadding(dp(8), 0, 0, 0);
        head.addView(title);
        TextView caret = UiV7.text(this, "展开", 13, 0xFF16834A, 700);
        caret.setPadding(dp(8), 0, 0, 0);
        head.addView(caret);
        UiV7.press(head);
        // Toggles the body between shown and gone and switches the caret text to match.
        head.setOnClickListener(v -> {
            boolean open = body.getVisibility() != View.VISIBLE;
            body.setVisibility(open ? View.VISIBLE : View.GONE);
            caret.setText(open ? "收起" : "展开");
        });
        card.addView(head);
        card.addView(body);
        // Starts collapsed, so the caret's first text "展开" is correct until the first tap.
        body.setVisibility(View.GONE); // 默认收起
        body.setPadding(0, dp(4), 0, dp(4));

        if (hasGuidance) {
            Iterator<String> keys = guidance.keys();
            int shown = 0;
            // At most 12 guidance keys are listed, in the order the JSON object's key iterator
            // gives them.
            while (keys.hasNext() && shown < 12) {
                String key = keys.next();
                String value = Ui.str(guidance, key, null);
                // A null value is shown as "—", so a key that is present is still listed.
                body.addView(detailLine(key + "：" + (value == null ? "—" : value)));
                shown++;
            }
        }
        if (hasReasons) {
            // The divider is added only when guidance lines come before the reasons.
            if (hasGuidance) body.addView(UiV7.divider(this));
            TextView reasonsHead = UiV7.text(this, "质量判定原因", 12, 0xFF5C6A61, 700);
            reasonsHead.setPadding(0, dp(8), 0, 0);
            body.addView(reasonsHead);
            for (int i = 0; i < reasons.length(); i++) {
                // Reasons that Ui.value turns into null are skipped rather than shown as empty
                // bullets.
                String line = Ui.value(reasons.opt(i), null);
                if (line != null) body.addView(detailLine("· " + line));
            }
        }
        return card;
    }

    /**
     * Shared style for the detail lines: small text with 3dp vertical padding.
     */
    private TextView detailLine(String text) {
        TextView tv = UiV7.text(this, text, 12.5f, 0xFF55655B, 400);
        tv.setPadding(0, dp(3), 0, dp(3));
        return tv;
    }

    /**
     * One fixed note per mode; any mode other than weight or measure gets the similarity note.
     */
    private View honestyNote() {
        if ("weight".equals(mode)) {
            return note(Ui.bold("体重是按体尺与品种系数推算的估算值，不是地磅实测；单点照片无真实尺度参照，未填实测胸围时误差下界约 ±26.2%（胸围对体重是平方关系）。填了实测体长/体高/胸围能把尺度钉死，误差明显变小。",
                    "不是地磅实测", "误差下界约 ±26.2%"), 0);
        }
        if ("measure".equals(mode)) {
            return note("体尺由关键点与尺度推算；未填实测尺寸时按先验假设，结果页会如实标注尺度来源。", 0);
        }
        return note("相似度是两张牛脸特征向量的余弦相似度；判定阈值由服务端配置，未达阈值时按新牛建档，不会改动已有牛只档案。", 0);
    }

    /**
     * Extra guidance only for weight mode at RETRY or unknown quality; PASS and the other modes
     * return null.
     */
    private View actionTips() {
        if (!"weight".equals(mode)) return null;
        if (quality == Q_RETRY) return note("返回后请在「首页 → 拍照估重」重新拍一张；本页仅关闭当前结果。", 0);
        if (quality == Q_UNKNOWN) return note("采集质量未判定，但回填的真值仍会用于精度标定。", 0);
        return null;
    }

    /**
     * Closing caption, centered, shown at the bottom of every result page.
     */
    private View tail() {
        TextView tv = UiV7.caption(this, "所有数值均由 api.herdscale.example 实时返回，客户端不缓存、不改值、不本地估算。");
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    /** tone 1 = 警示色，其余 = 普通说明色。 */
    private View note(CharSequence text, int tone) {
        // Tone 1 picks the warning background and text color; every other tone uses the plain
        // ones.
        LinearLayout box = Ui.column(this);
        box.setBackground(Ui.rounded(tone == 1 ? 0xFFFDE6D3 : 0xFFEEF8F1, this, 12));
        box.setPadding(dp(14), dp(12), dp(14), dp(12));
        TextView tv = UiV7.text(this, text, 13, tone == 1 ? 0xFFA05312 : 0xFF55655B, 400);
        box.addView(tv);
        return box;
    }

    // ------------------------------------------------------------------
    // 识别（face）
    // ------------------------------------------------------------------

    private View faceDetailCard() {
        // Face rows are listed even when their value is null; the linked cattle block appears only
        // when a cattle object exists.
        LinearLayout card = UiV7.card(this);
        card.addView(UiV7.title(this, "识别明细"));
        addKv(card, "判定", verdictFaceText(data));
        addKv(card, "相似度", Ui.str(data, "similarity", null));
        addKv(card, "判定阈值", Ui.str(data, "threshold", null));
        addKv(card, "本次是否新增照片", Ui.str(data, "photoAdded", null));
        addKv(card, "该牛模板总数", Ui.str(data, "totalPhotos", null));
        addKv(card, "说明", Ui.str(data, "reason", null));
        JSONObject cattle = data.optJSONObject("cattle");
        if (cattle != null) {
            addHeaderRow(card, "关联牛只");
            addKv(card, "编号", Ui.str(cattle, "cattleNo", null));
            addKv(card, "名称", Ui.str(cattle, "nickname", null));
            addKv(card, "品种", Ui.str(cattle, "breed", null));
        }
        return card;
    }

    private View faceCandidatesCard() {
        // Candidate list with a fixed header; an empty or missing array shows one explanatory line
        // instead of rows.
        JSONArray candidates = data.optJSONArray("candidates");
        LinearLayout card = UiV7.cardPlain(this);
        LinearLayout head = Ui.row(this);
        head.setPadding(dp(16), dp(16), dp(16), dp(8));
        head.addView(UiV7.title(this, "候选（服务端返回）"));
        card.addView(head);
        if (candidates == null || candidates.length() == 0) {
            TextView empty = UiV7.text(this, "本次没有返回候选列表。", 13, 0xFF5C6A61, 400);
            empty.setPadding(dp(16), 0, dp(16), dp(16));
            card.addView(empty);
            return card;
        }
        for (int i = 0; i < candidates.length(); i++) {
            JSONObject item = candidates.optJSONObject(i);
            // Entries that are not objects are skipped; the check uses i > 0 rather than a row
            // count, so a skipped first entry means the first drawn row gets a divider before it.
            if (item == null) continue;
            String no = Ui.optStr(item, "cattleNo").trim();
            String name = Ui.optStr(item, "nickname").trim();
            String similarity = Ui.str(item, "similarity", null);
            // Example: number "7" with similarity "0.91" gives "编号 7 · 相似度 0.91"; a missing part
            // is shown as "—".
            String sub = "编号 " + (no.isEmpty() ? "—" : no) + " · 相似度 " + (similarity == null ? "—" : similarity);
            if (i > 0) card.addView(UiV7.divider(this));
            card.addView(UiV7.cattleRow(this, null, name.isEmpty() ? "—" : name, sub, null,
                    0, null));
        }
        return card;
    }

    private View genericCard() {
        // Lists at most 30 top-level keys, each with its value as Ui.str gives it.
        LinearLayout card = UiV7.card(this);
        addHeaderRow(card, "本次返回字段（未做任何补值）");
        Iterator<String> keys = data.keys();
        int shown = 0;
        while (keys.hasNext() && shown < 30) {
            String key = keys.next();
            addKv(card, key, Ui.str(data, key, null));
            shown++;
        }
        return card;
    }

    // ------------------------------------------------------------------
    // 底部按钮区
    // ------------------------------------------------------------------

    private View[] dockButtons() {
        // Every known mode pairs "查看详情" with a primary action; unknown modes get a single back
        // button.
        TextView detail = UiV7.secondary(this, "查看详情", v -> openDetail());
        if ("measure".equals(mode)) {
            return new View[]{detail, UiV7.primary(this, "完成", v -> finish())};
        }
        if ("weight".equals(mode)) {
            // On RETRY the primary button only closes the page, so no backfill is offered for an
            // unreliable estimate.
            if (quality == Q_RETRY) {
                return new View[]{detail, UiV7.primary(this, "返回重拍", v -> finish())};
            }
            return new View[]{detail, UiV7.primary(this, "回填实际体重", v -> backfill())};
        }
        if ("face".equals(mode)) {
            return new View[]{detail, UiV7.primary(this, "查看牛只档案", v -> openCattleList())};
        }
        return new View[]{UiV7.primary(this, "返回", v -> finish())};
    }

    /**
     * 查看详情：关联了牛只档案就跳档案详情页，传可用的 cattle 字段；
     * 没关联就如实提示，不传假 id。
     */
    private void openDetail() {
        // Uses the same lookup as cattleInfoText, so the button works exactly when the status row
        // shows a linked cattle record.
        String cattleId = cattleId();
        if (cattleId.isEmpty()) {
            Ui.toast(this, "本次未关联牛只档案");
            return;
        }
        CattleDetailActivity.open(this, detailCattleJson(cattleId));
    }

    /** 从本次返回的 cattle 原值与顶层字段组成详情页 JSON（只传真实值）。 */
    private String detailCattleJson(String cattleId) {
        // Copies the non-null fields of the cattle object, then fills only the missing ones from
        // top-level data, so cattle values always win.
        JSONObject out = new JSONObject();
        try {
            JSONObject cattle = data.optJSONObject("cattle");
            if (cattle != null) {
                Iterator<String> keys = cattle.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    Object v = cattle.opt(k);
                    if (v == null || v == JSONObject.NULL) continue;
                    out.put(k, v);
                }
            }
            // 顶层也可能带编号/名称/品种，cattle 里没有时补上。
            String no = firstNonEmpty(Ui.optStr(data, "cattleNo"), Ui.optStr(data, "earTag"));
            // A top-level earTag stands in for cattleNo only when neither the cattle object nor
            // the top level has a cattleNo.
            if (!no.isEmpty() && !out.has("cattleNo")) out.put("cattleNo", no);
            String breed = breedText();
            // breedText returns null when no breed exists, so nothing is written for it.
            if (breed != null && !out.has("breed")) out.put("breed", breed);
            String name = firstNonEmpty(Ui.optStr(data, "cattleName"), Ui.optStr(data, "nickname"));
            if (!name.isEmpty() && !out.has("nickname")) out.put("nickname", name);
            // Both id and cattleId are set to the resolved id when absent, so the detail page gets
            // an id under either key.
            if (!out.has("id")) out.put("id", cattleId);
            if (!out.has("cattleId")) out.put("cattleId", cattleId);
        } catch (Exception ignored) {
            // JSON 组装失败也不造假：至少保证 id 真实可用。
            try { out.put("id", cattleId); out.put("cattleId", cattleId); } catch (Exception ignored2) {}
        }
        return out.toString();
    }

    /**
     * The last argument is a JSON column spec: list key and header label for each column.
     */
    private void openHistory() {
        ListActivity.open(this, "估重记录", "/weight/history", "page=1&pageSize=20",
                "[{\"key\":\"cattleNo\",\"label\":\"牛只/记录号\"},"
                        + "{\"key\":\"weight\",\"label\":\"估算体重 kg\"},"
                        + "{\"key\":\"estimateTime\",\"label\":\"时间\"}]");
    }

    private void openCattleList() {
        ListActivity.open(this, "牛只档案", "/cattle/list", "page=1&pageSize=20",
                "[{\"key\":\"cattleNo\",\"label\":\"编号\"},{\"key\":\"nickname\",\"label\":\"名称\"},{\"key\":\"breed\",\"label\":\"品种\"}]");
    }

    private void openFaceHistory() {
        ListActivity.open(this, "识别历史", "/face/match-history", "page=1&pageSize=20",
                "[{\"key\":\"verdict\",\"label\":\"判定\"},{\"key\":\"similarity\",\"label\":\"相似度\"},{\"key\":\"createdAt\",\"label\":\"时间\"}]");
    }

    /** 回填 = 真值上报 /weight/record/{id}/really-weight（id 来自本次 data.id）。 */
    private void backfill() {
        // The record id comes from data.id; without it the form would have no URL to post to, so
        // the user gets a toast instead.
        String id = Ui.optStr(data, "id").trim();
        if (id.isEmpty()) {
            Ui.toast(this, "这条记录没有 id，无法回填（服务端未返回）");
            return;
        }
        // The form has a numeric weight field and a source select that defaults to "scale", and
        // posts to the really-weight path for this record.
        FormActivity.open(this, "回填实际体重", "/weight/record/" + id + "/really-weight",
                "[{\"key\":\"reallyWeight\",\"label\":\"实际体重 kg\",\"type\":\"number\"},"
                        + "{\"key\":\"source\",\"label\":\"体重来源\",\"type\":\"select\",\"default\":\"scale\","
                        + "\"options\":[{\"label\":\"地磅实测\",\"value\":\"scale\"},{\"label\":\"卷尺测量\",\"value\":\"tape\"},{\"label\":\"其他\",\"value\":\"other\"}]}]",
                null, "POST", null);
    }

    private void openUrl(String url) {
        // Throwable is caught, so a missing browser, for example, ends in a toast naming the URL
        // instead of a crash.
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (Throwable e) { Ui.toast(this, "没有可打开该链接的应用：" + url); }
    }

    // ------------------------------------------------------------------
    // 取值助手（只取真实值，缺了返回 null，绝不补示例）
    // ------------------------------------------------------------------

    private static String firstNonEmpty(String... values) {
        // Returns the first non-blank value, trimmed; if all are null or blank, or none were
        // passed, the result is "" and never null.
        if (values == null) return "";
        for (String v : values) {
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    /**
     * Null and empty items are skipped, so no separator is doubled or left at either end.
     */
    private static String join(List<String> items, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (item == null || item.isEmpty()) continue;
            if (sb.length() > 0) sb.append(sep);
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * Lookup order: top-level cattleId, then cattle.cattleId, then cattle.id; "" means no link,
     * and the trend, status row and detail page all use that.
     */
    private String cattleId() {
        JSONObject cattle = data.optJSONObject("cattle");
        return firstNonEmpty(Ui.optStr(data, "cattleId"),
                Ui.optStr(cattle, "cattleId"), Ui.optStr(cattle, "id")).trim();
    }

    /**
     * cattle.breed first, then the top-level breed, then cattleBreed; null when all are blank.
     */
    private String breedText() {
        JSONObject cattle = data.optJSONObject("cattle");
        String v = firstNonEmpty(Ui.optStr(cattle, "breed"), Ui.optStr(data, "breed"),
                Ui.optStr(data, "cattleBreed"));
        return v.isEmpty() ? null : v;
    }

    /**
     * Text that already ends in "月龄" or "月" is kept. Otherwise "18" becomes "18 月", "18.50"
     * becomes "18.5 月", and a non-numeric string is returned as it is.
     */
    private String ageText() {
        JSONObject cattle = data.optJSONObject("cattle");
        String v = firstNonEmpty(Ui.optStr(cattle, "ageMonths"), Ui.optStr(data, "ageMonths"),
                Ui.optStr(data, "monthAge"), Ui.optStr(data, "age"));
        if (v.isEmpty()) return null;
        if (v.endsWith("月龄") || v.endsWith("月")) return v;
        String n = formatMeasure(v);
        return n == null ? v : n + " 月";
    }

    /**
     * male and female map to Chinese in any letter case; any other value is shown raw.
     */
    private String genderText() {
        JSONObject cattle = data.optJSONObject("cattle");
        String v = firstNonEmpty(Ui.optStr(cattle, "gender"), Ui.optStr(data, "gender"),
                Ui.optStr(data, "sex"));
        if (v.isEmpty()) return null;
        if ("male".equalsIgnoreCase(v)) return "公";
        if ("female".equalsIgnoreCase(v)) return "母";
        return v;
    }

    /**
     * farmName before farm; null when neither is set, so mediaInfoCard drops the row.
     */
    private String farmText() {
        String v = firstNonEmpty(Ui.optStr(data, "farmName"), Ui.optStr(data, "farm"));
        return v.isEmpty() ? null : v;
    }

    /** 媒体卡大号体重：weight 优先，没有再用 estimatedWeight；都没有返回 null。 */
    private String weightText() {
        // Same fallback as weightOf, but the result is formatted for display rather than returned
        // as a number.
        Object w = data.opt("weight");
        if (w == null || w == JSONObject.NULL) w = data.opt("estimatedWeight");
        return formatMeasure(w);
    }

    /** 体尺/体重原值 → 展示串：有小数保留 1 位，整数不带 .0；取不到数值返回 null。 */
    private static String formatMeasure(Object raw) {
        // JSON null, blank and the literal text "null" all give null, so the caller draws nothing.
        if (raw == null || raw == JSONObject.NULL) return null;
        String s = String.valueOf(raw).trim();
        if (s.isEmpty() || "null".equals(s)) return null;
        Double d = parseNumber(s);
        if (d == null) return null;
        // Decides from the raw text, not the parsed double: "78.50" keeps one decimal, "78.00" and
        // "78" become "78", and "1,234" becomes "1234".
        return hasFraction(s)
                ? Ui.num(d, 1)
                : String.valueOf(Math.round(d));
    }

    /**
     * Strips commas before parsing and returns null instead of throwing on bad input.
     */
    private static Double parseNumber(String s) {
        if (s == null) return null;
        try {
            return Double.valueOf(s.trim().replace(",", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** 原值是否带非零小数（"78.50" → true；"78" / "78.00" → false）。 */
    private static boolean hasFraction(String s) {
        if (s == null) return false;
        int dot = s.indexOf('.');
        // No dot, or a dot as the last character as in "78.", means no fraction.
        if (dot < 0 || dot >= s.length() - 1) return false;
        for (int i = dot + 1; i < s.length(); i++) {
            if (s.charAt(i) != '0') return true;
        }
        return false;
    }

    /** 趋势点的体重取整：≈整数显示「392kg」，带真实小数才保留 1 位「392.5kg」。 */
    private static String formatKg(double v) {
        // Example: 392.03 is within 0.05 of 392 and prints "392"; 392.5 keeps one decimal.
        double rounded = Math.round(v);
        if (Math.abs(v - rounded) < 0.05) return String.valueOf((long) rounded);
        return Ui.num(v, 1);
    }

    /** 历史估重记录的一个趋势点：时间 → 体重。 */
    private static final class TrendPoint {
        final String time;
        final double weight;
        /**
         * Immutable pair; renderTrend sorts these by the raw time string.
         */
        TrendPoint(String time, double weight) {
            this.time = time;
            this.weight = weight;
        }
    }

    /** 原值经 Ui.absUrl 转成绝对地址；拿不到返回 null。 */
    private static String absolute(String raw) {
        // An empty or null result from Ui.absUrl becomes null, which callers take to mean there is
        // no image.
        if (raw == null) return null;
        String abs = Ui.absUrl(raw);
        return (abs == null || abs.isEmpty()) ? null : abs;
    }

    /** 媒体优先用 imageUrl，没有再看 overlayUrl（关键点叠加图）。 */
    private String mediaPhotoUrl() {
        // Prefers the raw photo over the overlay, unlike evidenceCard.
        String raw = absolute(Ui.optStr(data, "imageUrl"));
        String overlay = absolute(Ui.optStr(data, "overlayUrl"));
        return raw != null ? raw : overlay;
    }

    // ---- 后端原值 → 中文语义（值本身不改，绝不编造没给的值）----

    private static String verdictFaceText(JSONObject data) {
        // Empty gives null, so the row shows no value; unknown verdicts are shown as they came.
        String v = Ui.optStr(data, "verdict").trim();
        if (v.isEmpty()) return null;
        if ("MATCHED".equalsIgnoreCase(v)) return "命中已有牛只";
        if ("NEW".equalsIgnoreCase(v)) return "未命中，已按新牛建档";
        return v;
    }

    /** confidence：0~1 或百分比数值 → 百分比串；没给就返回 null。 */
    private static String confidenceText(JSONObject data) {
        // Values up to 1 are read as fractions, larger ones as percentages: 0.87 and 87 both print
        // "87.0%", and exactly 1 prints "100.0%".
        if (!data.has("confidence") || data.isNull("confidence")) return null;
        double v = data.optDouble("confidence", Double.NaN);
        if (Double.isNaN(v)) return null;
        double pct = v <= 1 ? v * 100 : v;
        return String.format(Locale.CHINA, "%.1f%%", pct);
    }

    /** 误差下界 errorRate → 百分比串；非数值、≤0 或没给就返回 null，整行不展示。 */
    private static String errorBoundText(JSONObject data) {
        // Zero and negative values hide the row; 0.262 prints "±26.2%".
        if (!data.has("errorRate") || data.isNull("errorRate")) return null;
        double v = data.optDouble("errorRate", Double.NaN);
        if (Double.isNaN(v) || v <= 0) return null;
        double pct = v <= 1 ? v * 100 : v;
        return String.format(Locale.CHINA, "±%.1f%%", pct);
    }

    /** 是否用了用户实测胸围 → 据真实 scaleSource 回文案；没给就返回 null。 */
    private static String usedMeasuredChest(JSONObject data) {
        // Any scaleSource containing "chest" or "CHEST" counts as a measured chest; every other
        // non-empty source counts as assumed.
        String source = Ui.optStr(data, "scaleSource").trim();
        if (source.isEmpty()) return null;
        return (source.contains("chest") || source.contains("CHEST"))
                ? "是（用户实测胸围）" : "否（按假设尺度估算）";
    }

    /**
     * Known source codes are mapped to Chinese, and unrecognized codes are shown as they came.
     */
    private static String scaleText(JSONObject data) {
        String source = Ui.optStr(data, "scaleSource").trim();
        if (source.isEmpty()) return null;
        switch (source) {
            case "user_reference_chest": return "用户实测胸围";
            case "user_reference_height": return "用户实测体高";
            case "user_reference_length": return "用户实测体长";
            case "assumed":
            case "prior": return "按先验假设（未实测）";
            default: return source;
        }
    }

    /**
     * Any level other than PASS or RETRY is labeled undetermined.
     */
    private static String qualityLabel(int q) {
        if (q == Q_PASS) return "采集可用";
        if (q == Q_RETRY) return "建议重拍";
        return "质量未判定";
    }

    /**
     * Tag tone per level, paired with qualityLabel.
     */
    private static int qualityTone(int q) {
        if (q == Q_PASS) return 0;
        if (q == Q_RETRY) return 1;
        return 3;
    }
}
