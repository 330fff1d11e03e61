/*
 * Runs the photo-weighing screen, which has three modes: 1 photo estimate, 2 measure only and 3
 * manual measurements. After a login check it builds one dark scrolling layout, and selectMode
 * then shows or hides its parts for the chosen mode. The shutter either starts the system camera
 * or, in mode 3, opens FormActivity with a fixed field list. Camera and gallery returns reach
 * onActivityResult, which passes the image URI to upload. upload sends the image with the breed,
 * the device type and any filled sizes, then hands the JSON reply to ResultActivity. The breed
 * list starts as one default and a background fetch can replace it; the banner slot holds errors.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 「拍照」页 — 拍照 / 选图后自动上传，结果进 {@link ResultActivity}。
 *
 * 本页不自带实时取景器：点白色圆钮唤起系统相机（{@link Photo#takePicture}），
 * 拍完 {@link #onActivityResult} 自动上传；系统无相机应用时回退相册。
 */
public class CameraActivity extends Activity {

    // 手输体尺模式交给 FormActivity 的字段定义
    private static final String MANUAL_FIELDS = "[{\"key\":\"chestCircumference\",\"label\":\"胸围 cm\",\"type\":\"number\"},{\"key\":\"bodyLength\",\"label\":\"体长 cm\",\"type\":\"number\"},{\"key\":\"height\",\"label\":\"体高 cm（选填）\",\"type\":\"number\"},{\"key\":\"breed\",\"label\":\"品种\",\"default\":\"黄牛\",\"type\":\"text\"}]";

    // 检测模型的品种枚举（来自 /weight/breeds）。
    // 默认 [黄牛]；接口成功后替换为返回值。
    private String[] breeds = new String[] { "黄牛" };
    /**
     * Set before the request is made, so loadBreeds starts at most one request per activity
     * instance, even when that request fails.
     */
    private boolean breedsRequested = false;

    private LinearLayout guidanceSlot;     // 顶部引导药丸槽
    private View shutterButton;            // 快门，按模式变"拍照/填写体尺"
    private ImageView shutterEditIcon;     // 体尺模式的编辑图标
    private TextView modeHint;             // 快门下方提示（随模式变）
    private LinearLayout gallerySlot;      // 底部"相册"槽
    private View gallerySpacer;            // 体尺模式下占位，撑开 shutter 中线
    private LinearLayout stageBox;         // 取景大图（体尺模式隐藏）
    private LinearLayout hintWrap;         // 大图下方"操作要领"卡（体尺模式隐藏）
    private LinearLayout inputTipWrap;     // 体尺模式独有的"要填这些"提示卡
    private LinearLayout precisionWrap;    // 提高精度折叠区整块（体尺模式隐藏）
    private LinearLayout precisionBody;    // 提高精度展开内容
    private ImageView precisionChevron;    // 提高精度指示箭头（0° / 90°）
    private LinearLayout stateSlot;        // 错误提示槽
    private ScrollView bodyScroll;         // 内容 ScrollView — 展开时滚到底部

    // 提高精度折叠区的表单
    private Spinner breedSpinner;
    private EditText knownLength;   // 实测体长
    private EditText knownHeight;   // 实测体高
    private EditText knownChest;    // 实测胸围

    /**
     * 1 is photo estimate, 2 is measure only and 3 is manual input. Any value other than 2 or 3
     * behaves like 1 in the texts, the picker index and the upload path.
     */
    private int mode = 1;
    /**
     * Changed only through setPrecisionOpen, so it stays in step with the body's visibility and
     * the chevron's rotation.
     */
    private boolean precisionOpen = false;

    public static void open(Activity from) {
        from.startActivity(new Intent(from, CameraActivity.class));
    }

    /**
     * Edge-to-edge styling comes first, so the login gate and the main layout both get it. The
     * login branch returns before any view field is built and before breeds are requested.
     * selectMode runs after buildRoot so that its null-guarded updates reach real views.
     */
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // 本页自己开启深色 edge-to-edge
        UiV7.edgeToEdgeDark(this);
        // 未登录先挡住，登录后才能拍照上传。
        if (!Session.isLoggedIn(this)) {
            showLoginGate();
            return;
        }
        setContentView(buildRoot());
        // Sets the initial visibility, the pill and hint texts, and the hints of the length and
        // chest fields.
        selectMode(1);
        loadBreeds();
    }

    // ══════════════════════════════════════════════ 构建 ══
    private View buildRoot() {
        LinearLayout root = Ui.column(this);
        // The top bar and the scroll body share this gradient, and the scroll view adds a solid
        // fill below it.
        root.setBackground(Ui.gradient(this, 0xFF123D2A, 0xFF0A2417, 0));
        // 顶栏：标题 + 帮助
        root.addView(UiV7.topBarDark(this, "拍照估重", R.drawable.ic_help, "帮助",
                v -> showShootHelp()));

        LinearLayout body = Ui.column(this);
        body.setBackground(Ui.gradient(this, 0xFF123D2A, 0xFF0A2417, 0));
        body.setPadding(0, 0, 0, Ui.dp(this, 24));

        // 引导药丸（切模式后 rebuild）
        guidanceSlot = Ui.column(this);
        // Its children are replaced on every selectMode call, so it holds exactly one pill at a
        // time.
        guidanceSlot.setGravity(Gravity.CENTER_HORIZONTAL);
        guidanceSlot.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        body.addView(guidanceSlot);

        // 取景大图
        stageBox = buildStage();
        body.addView(stageBox);

        // 底部操作面板
        body.addView(buildBottomPanel());

        // 体尺模式独有的"要填这些"提示卡（默认隐藏）
        inputTipWrap = buildInputTip();
        // selectMode decides the real visibility; this is only the state before the first call.
        inputTipWrap.setVisibility(View.GONE);
        body.addView(inputTipWrap);

        // 操作要领卡（默认可见）
        hintWrap = Ui.column(this);
        hintWrap.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        hintWrap.addView(UiV7.hintCard(this, new String[]{
                "拍摄整头牛侧面全身",
                "光线充足，避免遮挡"
        }));
        body.addView(hintWrap);

        // 提高精度折叠区（内容默认收起）
        body.addView(buildPrecisionSection());

        // 错误提示槽
        stateSlot = Ui.column(this);
        stateSlot.setPadding(Ui.dp(this, 16), Ui.dp(this, 12), Ui.dp(this, 16), 0);
        // Stays hidden until showState adds a banner; clearState hides it again.
        stateSlot.setVisibility(View.GONE);
        body.addView(stateSlot);

        bodyScroll = Ui.scroll(this, body);
        bodyScroll.setBackgroundColor(0xFF0A2417);
        // Width is MATCH_PARENT, height 0 and weight 1, so the scroll view takes all the height
        // left under the top bar.
        root.addView(bodyScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return root;
    }

    private LinearLayout buildStage() {
        LinearLayout col = Ui.column(this);
        FrameLayout stage = UiV7.viewfinder(this);
        // The viewfinder is full width with a fixed 320dp height, plus a 12dp gap above it.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 320));
        lp.topMargin = Ui.dp(this, 12);
        col.addView(stage, lp);

        TextView headline = UiV7.text(this, "把整头牛放进画面", 18, 0xFFFFFFFF, 700);
        headline.setGravity(Gravity.CENTER);
        headline.setPadding(Ui.dp(this, 24), Ui.dp(this, 16), Ui.dp(this, 24), 0);
        headline.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(headline);

        TextView caption = UiV7.text(this, "牛侧身站直、拍到完整的头身尾；留出蹄部与背部的边距",
                12.5f, 0xB3FFFFFF, 400);
        caption.setGravity(Gravity.CENTER);
        caption.setPadding(Ui.dp(this, 24), Ui.dp(this, 6), Ui.dp(this, 24), 0);
        caption.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(caption);
        return col;
    }

    private LinearLayout buildBottomPanel() {
        LinearLayout col = Ui.column(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 16);
        lp.rightMargin = Ui.dp(this, 16);
        lp.topMargin = Ui.dp(this, 20);
        col.setLayoutParams(lp);

        LinearLayout row = Ui.row(this);
        row.setBackground(Ui.rounded(0xEB0F2418, this, 20));
        row.setPadding(Ui.dp(this, 14), Ui.dp(this, 10), Ui.dp(this, 14), Ui.dp(this, 10));
        row.setMinimumHeight(Ui.dp(this, 112));

        // 体尺模式占位（撑开 shutter 中线）
        gallerySpacer = new View(this);
        // A 1px-tall, 76dp-wide blank view that is shown only in mode 3, when selectMode hides the
        // gallery slot to its right.
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(Ui.dp(this, 76), 1);
        gallerySpacer.setLayoutParams(sp);
        gallerySpacer.setVisibility(View.GONE);
        row.addView(gallerySpacer);

        // 相册
        gallerySlot = UiV7.cameraOption(this, R.drawable.ic_gallery, "相册",
                v -> {
                    // Guard for mode 3; selectMode also hides the slot in that mode.
                    if (mode == 3) return;
                    Photo.pickFromGallery(this);
                });
        row.addView(gallerySlot);

        // 占位
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        // 快门（中央大按钮）
        FrameLayout shutter = UiV7.shutter(this, v -> onPrimary());
        // Overlaid at the center of the shutter frame and shown only in mode 3, where the shutter
        // opens the form instead of the camera.
        shutterEditIcon = Ui.icon(this, R.drawable.ic_edit, 26, 0xFF16834A);
        shutterEditIcon.setVisibility(View.GONE);
        shutter.addView(shutterEditIcon, new FrameLayout.LayoutParams(
                Ui.dp(this, 26), Ui.dp(this, 26), Gravity.CENTER));
        // Kept as a field so that selectMode can switch the content description between photo and
        // form wording.
        shutterButton = shutter;
        row.addView(shutter);

        // 占位
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));

        // 切换：弹出模式选择
        row.addView(UiV7.cameraOption(this, R.drawable.ic_flip, "切换",
                v -> showModePicker()));
        col.addView(row);

        // 快门下方提示（随模式变）
        modeHint = UiV7.text(this, "", 12.5f, 0xB3FFFFFF, 400);
        modeHint.setGravity(Gravity.CENTER);
        modeHint.setPadding(Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8), 0);
        modeHint.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        col.addView(modeHint);
        return col;
    }

    private LinearLayout buildInputTip() {
        LinearLayout col = Ui.column(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 16);
        lp.rightMargin = Ui.dp(this, 16);
        lp.topMargin = Ui.dp(this, 16);
        col.setLayoutParams(lp);

        LinearLayout card = UiV7.card(this);
        card.addView(UiV7.text(this, "手输体尺要填这些", 14, 0xFF1A211C, 700));
        String[] lines = new String[]{
                "胸围 cm（必填）：软尺绕肩胛后缘一周，贴紧但不勒",
                "体长 cm（必填）：肩端到臀端的直线距离",
                "体高 cm（选填）：肩胛最高点到地面",
                "品种：默认黄牛，可在结果页核对"
        };
        for (int i = 0; i < lines.length; i++) {
            TextView tt = UiV7.text(this, "· " + lines[i], 12.5f, 0xFF55655B, 400);
            // The first line gets 10dp of top padding to separate it from the title, and each
            // later line gets 6dp.
            tt.setPadding(0, Ui.dp(this, i == 0 ? 10 : 6), 0, 0);
            card.addView(tt);
        }
        col.addView(card);
        return col;
    }

    private LinearLayout buildPrecisionSection() {
        // Assigned to the field here as well as returned, because selectMode hides this whole
        // block in mode 3.
        precisionWrap = Ui.column(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Ui.dp(this, 16);
        lp.rightMargin = Ui.dp(this, 16);
        lp.topMargin = Ui.dp(this, 16);
        precisionWrap.setLayoutParams(lp);

        // 折叠条头，点击展开/收起
        LinearLayout head = Ui.row(this);
        head.setMinimumHeight(Ui.dp(this, 48));
        // A ripple over a transparent ColorDrawable gives touch feedback without painting a fill.
        head.setBackground(Ui.ripple(this, new ColorDrawable(0), 0x33FFFFFF));
        head.addView(Ui.icon(this, R.drawable.ic_scale, 18, 0xB3FFFFFF));
        TextView t = UiV7.text(this, "提高精度（可选）", 14, 0xFFFFFFFF, 500);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        tl.leftMargin = Ui.dp(this, 8);
        t.setLayoutParams(tl);
        head.addView(t);
        head.addView(UiV7.text(this, "填实测胸围更准", 12, 0xB3FFFFFF, 400));
        precisionChevron = Ui.icon(this, R.drawable.ic_chevron, 16, 0xB3FFFFFF);
        LinearLayout.LayoutParams chl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        chl.leftMargin = Ui.dp(this, 4);
        precisionChevron.setLayoutParams(chl);
        head.addView(precisionChevron);
        head.setOnClickListener(v -> togglePrecision());
        precisionWrap.addView(head);

        // 展开 body（默认隐藏）
        precisionBody = buildPreciseBody();
        // Only setPrecisionOpen shows it again.
        precisionBody.setVisibility(View.GONE);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.topMargin = Ui.dp(this, 10);
        precisionWrap.addView(precisionBody, blp);
        return precisionWrap;
    }

    private LinearLayout buildPreciseBody() {
        LinearLayout card = UiV7.card(this);
        // 明说边界：填实测尺寸能把尺度钉死、估算误差明显变小；空着则按先验假设估算，结果标注尺度来源。
        card.addView(UiV7.text(this,
                "填了实测尺寸能把尺度钉死，估算误差会明显变小；不填则按先验假设估算，"
                        + "结果页会如实标注所用尺度来源。",
                12f, 0xFF55655B, 400));
        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelLp.topMargin = Ui.dp(this, 14);
        card.addView(UiV7.text(this, "品种", 12, 0xFF5C6A61, 700), labelLp);

        // 品种 — 检测模型的枚举（来自 /weight/breeds），默认黄牛。
        breedSpinner = Ui.v6Spinner(this, breeds);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this, 54));
        bl.topMargin = Ui.dp(this, 7);
        card.addView(breedSpinner, bl);

        // 实测体长（v6Field 通过数组回传输入框）
        EditText[] lengthOut = new EditText[1];
        LinearLayout lengthField = Ui.v6Field(this, "实测体长",
                "肩端→臀端，cm（选填）", true, lengthOut);
        // The three fields are read by putIfFilled during upload, and selectMode rewrites the
        // hints of the length and chest fields.
        knownLength = lengthOut[0];
        card.addView(lengthField, fieldLp());

        // 实测体高
        EditText[] heightOut = new EditText[1];
        LinearLayout heightField = Ui.v6Field(this, "实测体高",
                "肩胛最高点→地面，cm（选填）", true, heightOut);
        knownHeight = heightOut[0];
        card.addView(heightField, fieldLp());

        // 实测胸围
        EditText[] chestOut = new EditText[1];
        LinearLayout chestField = Ui.v6Field(this, "实测胸围",
                "软尺绕肩胛后缘，cm（选填）", true, chestOut);
        knownChest = chestOut[0];
        card.addView(chestField, fieldLp());
        return card;
    }

    /**
     * Returns a new instance on each call, since each field needs its own LayoutParams object.
     */
    private LinearLayout.LayoutParams fieldLp() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        return lp;
    }

    // ══════════════════════════════════════════════ 交互 ══
    private void selectMode(int m) {
        mode = m;
        // Example: m = 3 hides the stage, the gallery slot, the hint card and the precision block,
        // and shows the spacer, the tip card and the edit icon. Every other value reverses each of
        // these.
        boolean isInput = (m == 3);

        // 引导药丸
        if (guidanceSlot != null) {
            guidanceSlot.removeAllViews();
            guidanceSlot.addView(UiV7.guidancePill(this, guidanceOf(m)));
        }
        // 取景大图（体尺模式无画面）
        if (stageBox != null) stageBox.setVisibility(isInput ? View.GONE : View.VISIBLE);
        // "相册"槽 + 占位
        if (gallerySlot != null) gallerySlot.setVisibility(isInput ? View.GONE : View.VISIBLE);
        if (gallerySpacer != null) gallerySpacer.setVisibility(isInput ? View.VISIBLE : View.GONE);
        // 体尺"要填这些"提示卡
        if (inputTipWrap != null) inputTipWrap.setVisibility(isInput ? View.VISIBLE : View.GONE);
        // 操作要领卡
        if (hintWrap != null) hintWrap.setVisibility(isInput ? View.GONE : View.VISIBLE);
        // 提高精度整块
        if (precisionWrap != null) precisionWrap.setVisibility(isInput ? View.GONE : View.VISIBLE);
        // 体尺模式收起提高精度区
        if (isInput) setPrecisionOpen(false);

        // 快门视觉
        if (shutterEditIcon != null) shutterEditIcon.setVisibility(isInput ? View.VISIBLE : View.GONE);
        if (shutterButton != null) {
            shutterButton.setContentDescription(isInput ? "填写体尺" : "拍照");
        }
        // 模式提示（随模式变）
        if (modeHint != null) modeHint.setText(hintOf(m));
        // 体长 / 胸围输入框提示（体尺模式为必填）
        if (knownLength != null && knownChest != null) {
            // These hints change even in mode 3, where the whole precision block holding these
            // fields is hidden.
            knownLength.setHint(isInput ? "体长 cm（必填）" : "肩端→臀端，cm（选填）");
            knownChest.setHint(isInput ? "胸围 cm（必填）" : "软尺绕肩胛后缘，cm（选填）");
        }

        // 清掉上一轮提示
        clearState();
    }

    /** 用单选对话框在三种模式间切换。 */
    private void showModePicker() {
        String[] labels = new String[]{"拍照估重", "只测体尺", "手输体尺"};
        // Maps mode to a list index: mode 2 gives 1, mode 3 gives 2, and anything else gives 0.
        int sel = (mode == 2) ? 1 : (mode == 3) ? 2 : 0;
        new AlertDialog.Builder(this)
                .setTitle("选择模式")
                .setSingleChoiceItems(labels, sel, (d, which) -> {
                    // The inverse mapping: index 0 gives mode 1, 1 gives mode 2 and 2 gives mode
                    // 3. The dialog is dismissed after the switch.
                    int m = (which == 0) ? 1 : (which == 1) ? 2 : 3;
                    selectMode(m);
                    d.dismiss();
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 点顶栏帮助 → 弹拍摄说明对话框。 */
    private void showShootHelp() {
        // A static explanation with a single dismiss button; it does not change any state.
        new AlertDialog.Builder(this)
                .setTitle("拍摄说明")
                .setMessage(
                        "拍照估重：拍摄牛只侧面全身，四腿入镜；光线充足、避免遮挡。\n"
                      + "只测体尺：拍摄完整侧面，牛只保持站姿。\n"
                      + "手输体尺：没有照片也能估重，填实测体长与胸围即可。\n\n"
                      + "本页不自带实时取景器：点白色快门会打开系统相机，拍完自动上传并出结果。"
                      + "结果是算法估算值，不是称重实测值。")
                .setPositiveButton("知道了", null)
                .show();
    }

    /**
     * Driven by the collapsible header; selectMode calls setPrecisionOpen directly when it needs
     * to force the section closed.
     */
    private void togglePrecision() {
        if (mode == 3) return;           // 体尺模式不提供折叠
        setPrecisionOpen(!precisionOpen);
    }

    private void setPrecisionOpen(boolean open) {
        precisionOpen = open;
        if (precisionBody != null) precisionBody.setVisibility(open ? View.VISIBLE : View.GONE);
        // The chevron turns to 90 degrees when open and back to 0 when closed.
        if (precisionChevron != null) precisionChevron.setRotation(open ? 90f : 0f);
        // 展开时把内容 ScrollView 滚到底，让展开区出现在视线内。
        if (open && bodyScroll != null) {
            // post defers the scroll until after layout, so the height of the newly shown body is
            // counted.
            bodyScroll.post(new Runnable() {
                @Override public void run() {
                    if (bodyScroll.getChildCount() == 0) return;
                    // The distance is the child's height minus the viewport's, floored at 0.
                    // Example: a 1800px child in a 1200px viewport scrolls to 600; a 900px child
                    // stays at 0.
                    int max = Math.max(0, bodyScroll.getChildAt(0).getHeight() - bodyScroll.getHeight());
                    bodyScroll.smoothScrollTo(0, max);
                }
            });
        }
    }

    /**
     * Replaces any earlier banner, so only one message shows at a time. The action listener
     * belongs to the caller.
     */
    private void showState(String message, String actionTitle, View.OnClickListener action) {
        if (stateSlot == null) return;
        stateSlot.removeAllViews();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 10);
        stateSlot.addView(UiV7.errorBanner(this, message, actionTitle, action), lp);
        stateSlot.setVisibility(View.VISIBLE);
    }

    private void clearState() {
        if (stateSlot == null) return;
        stateSlot.removeAllViews();
        stateSlot.setVisibility(View.GONE);
    }

    /**
     * In modes 1 and 2 the camera's result comes back through onActivityResult; only a null from
     * takePicture is handled here.
     */
    private void onPrimary() {
        if (mode == 3) {
            // 手输体尺 → 直接开 FormActivity 填表估重。
            FormActivity.open(this, "手输体尺估重", "/weight/estimateWeight", MANUAL_FIELDS, "weight");
            return;
        }
        // 拍照 / 只测 → 唤起系统相机拍一张，拍完 onActivityResult 上传。
        // takePicture 返回 null 表示设备没有可用的相机应用，
        // 直接给用户一个回退出口，免得按了没反应。
        if (Photo.takePicture(this) == null) {
            showState("当前设备没有可用的相机应用，请改用「从相册选图」", "从相册选",
                    new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            clearState();
                            // Written as CameraActivity.this because plain this inside the
                            // anonymous listener would mean the listener.
                            Photo.pickFromGallery(CameraActivity.this);
                        }
                    });
        }
    }

    // ══════════════════════════════════════════════ 相机/相册 回流 ══
    @Override
    protected void onActivityResult(int req, int code, Intent data) {
        super.onActivityResult(req, code, data);
        if (code != RESULT_OK) return;               // 拍照或选图被取消，忽略即可
        Uri uri;
        // REQ_CAMERA is treated as the camera return and reads the URI from Photo.lastCaptureUri
        // instead of the intent. REQ_GALLERY needs intent data. Any other code, or REQ_GALLERY without
        // data, gives null, and nothing is uploaded.
        if (req == Photo.REQ_CAMERA) {
            uri = Photo.lastCaptureUri();            // 拍照：取刚拍的照片
        } else if (req == Photo.REQ_GALLERY && data != null) {
            uri = data.getData();                    // 相册：用户选的 content uri
        } else {
            uri = null;
        }
        if (uri == null) return;
        upload(uri);
    }

    /** 读图压字节 → multipart 上传检测接口（{@link #mode} 决定 estimate vs measure）→ 结果喂给 ResultActivity。
     *  外加品种 + 用户填了的可选尺寸（体长/体高/胸围）。
     */
    private void upload(final Uri uri) {
        clearState();
        // The mode is captured now, so switching modes while the upload runs cannot change the
        // path or the result type.
        final int m = mode;
        // The dialog is dismissed in both the success callback and the error callback.
        final Dialog dlg = Ui.progress(this, m == 2 ? "正在上传并测量体尺…" : "正在上传并估算体重…");
        dlg.show();

        // 表单字段：
        //   - breed：下拉选到的品种；
        //   - deviceType：Android 客户端标识；
        //   - 可选尺寸：已填才发，空着跳过。
        final Map<String, String> fields = new LinkedHashMap<>();
        int breedIdx = (breedSpinner == null) ? 0 : breedSpinner.getSelectedItemPosition();
        // Clamps the spinner position into the array. Example: with 3 breeds, position 5 becomes 2
        // and position -1 (no selection) becomes 0.
        breedIdx = Math.max(0, Math.min(breedIdx, breeds.length - 1));
        fields.put("breed", breeds[breedIdx]);
        // Insertion order is kept by LinkedHashMap: breed, deviceType, then each optional size
        // that was filled.
        fields.put("deviceType", "android");
        putIfFilled(fields, "knownLengthCm", knownLength);
        putIfFilled(fields, "knownHeightCm", knownHeight);
        putIfFilled(fields, "knownChestCm", knownChest);

        // The first lambda reads the image and makes the call; the second gets the reply and the
        // third any thrown error.
        Tasks.go(this, () -> {
            byte[] jpeg = Photo.readForUpload(this, uri);
            // m = 2 posts to the measure path; every other mode posts to the estimate path.
            String path = m == 2 ? "/weight/measure" : "/weight/estimate";
            // Sent as part "image" with file name "capture.jpg", and the text fields go alongside
            // it.
            return Api.upload(this, path,
                    new Api.Upload("image", jpeg, "capture.jpg", fields));
        }, reply -> {
            Ui.dismiss(dlg);
            JSONObject result = reply.object();
            // A reply without an object keeps the user on this page with a banner, instead of
            // opening an empty result.
            if (result == null) {
                showState("服务端未返回结果数据，请查看估重记录确认是否已保存", "知道了",
                        new View.OnClickListener() {
                            @Override public void onClick(View v) { clearState(); }
                        });
                return;
            }
            // The result type matches the path chosen above. finish() removes this page, so going
            // back from the result skips it.
            ResultActivity.open(this, m == 2 ? "measure" : "weight", result.toString());
            finish();
        }, e -> {
            Ui.dismiss(dlg);
            // Api.ApiException is passed to Ui.handleError. Any other error shows its message in
            // the banner, or fallback text when the message is null.
            if (e instanceof Api.ApiException) {
                Ui.handleError(this, (Api.ApiException) e);
            } else {
                showState("上传失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()),
                        "关闭", new View.OnClickListener() {
                    @Override public void onClick(View v) { clearState(); }
                });
            }
        });
    }

    /** 把表单字段写进 map — 留空跳过（避免传空串导致服务端把 input 当成给了值）。 */
    private static void putIfFilled(Map<String, String> map, String key, EditText f) {
        if (f == null) return;
        // The value is trimmed, so whitespace-only input counts as empty. It is sent as typed
        // text, with no numeric check here.
        String v = f.getText().toString().trim();
        if (!v.isEmpty()) map.put(key, v);
    }

    // ══════════════════════════════════════════════ 未登录闸口 ══
    /** 未登录时显示门禁画面，并提示去登录或返回。 */
    private void showLoginGate() {
        // Builds a static screen, then a non-cancelable dialog. Both buttons finish this activity,
        // so without a login the capture UI is never built.
        LinearLayout root = Ui.column(this);
        root.setGravity(Gravity.CENTER);
        root.setBackground(Ui.gradient(this, 0xFF123D2A, 0xFF0A2417, 0));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.cow_head);
        int s = Ui.dp(this, 132);
        root.addView(logo, new LinearLayout.LayoutParams(s, s));
        TextView t = UiV7.text(this, "拍照估重", 24, 0xFFFFFFFF, 700);
        t.setPadding(0, Ui.dp(this, 20), 0, 0);
        root.addView(t);
        TextView sub = UiV7.text(this, "登录后才能拍照估重（会调用服务端算法）", 13, 0xB3FFFFFF, 400);
        sub.setPadding(0, Ui.dp(this, 8), 0, 0);
        root.addView(sub);
        setContentView(root);
        new AlertDialog.Builder(this)
                .setTitle("需要登录")
                .setMessage("拍照估重会调用服务端算法，请先登录。")
                .setCancelable(false)
                .setPositiveButton("去登录", (d, w) -> {
                    // finish() follows the login start, so coming back from login does not land on
                    // this gate.
                    startActivity(new Intent(this, LoginActivity.class));
                    finish();
                })
                .setNegativeButton("返回", (d, w) -> finish())
                .show();
    }

    /** GET {@code /weight/breeds} 拉品种枚举，喂给 {@link #breedSpinner}。
     *  兼容数组本身，或对象里的 {@code breeds} / {@code data} 数组；元素可为字符串或带 name / code 的对象。 */
    private void loadBreeds() {
        if (breedsRequested) return;
        // Set before the request, so even a failed fetch is not retried while this instance lives.
        breedsRequested = true;
        Tasks.go(this, () -> Api.get(this, "/weight/breeds", null), reply -> {
            JSONArray arr = reply.array();
            JSONObject obj = reply.object();
            // The lookup order is: a top-level array, then the object's "breeds" array, then its
            // "data" array. An empty or missing result keeps the current list.
            if (arr == null && obj != null) arr = obj.optJSONArray("breeds");
            if (arr == null && obj != null) arr = obj.optJSONArray("data");
            if (arr == null || arr.length() == 0) return;
            String[] names = new String[arr.length()];
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.opt(i);
                String label;
                if (item instanceof JSONObject) {
                    JSONObject jo = (JSONObject) item;
                    // Object items use "name", fall back to "code", and take the placeholder label
                    // when both are blank. Example: [{"name":"","code":"x"}, "y", null] becomes x,
                    // y and the placeholder.
                    label = Ui.optStr(jo, "name").trim();
                    if (label.isEmpty()) label = Ui.optStr(jo, "code").trim();
                } else {
                    // Items that are not objects go through String.valueOf, so a number becomes
                    // its text.
                    label = item == null ? "" : String.valueOf(item).trim();
                }
                if (label.isEmpty()) label = "未命名品种";
                names[i] = label;
            }
            // breeds is replaced before the adapter, so upload indexes the same array that the
            // spinner shows.
            breeds = names;
            if (breedSpinner != null) {
                ArrayAdapter<String> ad = new ArrayAdapter<>(
                        this, android.R.layout.simple_spinner_item, breeds);
                ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                breedSpinner.setAdapter(ad);
            }
        }, e -> { /* 静默保持默认黄牛，不影响拍照主流程 */ });
    }

    // ══ Hint 文案 ══
    private String guidanceOf(int m) {
        // The default branch covers mode 1 and any unexpected value.
        switch (m) {
            case 2: return "拍摄完整侧面，保持站姿";
            case 3: return "输入实测体长与胸围";
            default: return "拍摄牛只侧面全身，四腿入镜";
        }
    }
    /**
     * Each case follows guidanceOf's mapping, and its text sits under the shutter.
     */
    private String hintOf(int m) {
        switch (m) {
            case 2: return "只出体长 / 体高 / 胸围，不估算体重。";
            case 3: return "点下方白色圆钮填写实测体尺，按胸围等尺寸估算体重。";
            default: return "拍完自动上传，约 30 秒出结果；结果为算法估算值，不是称重实测值。";
        }
    }
}
