/*
 * Builds the recognition tab: a main card with the point-balance row and the photo buttons, an
 * optional breed and nickname card, and a tools list. The whole view tree is built once in the
 * constructor, and the quota fields are kept in step with the screen by calling renderQuota after
 * every change. Each time the tab is shown, onShow reloads the balance when the user is logged in.
 * A camera or gallery result comes back through onActivityResult, goes to upload, and after a
 * successful reply opens the result page and reloads the balance. The busy flag blocks a second
 * capture or upload while one is running.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 识别页：点数/充值区、拍照区、可选 identify 参数、其余工具入口。
 */
public class RecognizeScreen implements TabScreen {

    /**
     * The host activity; every view, toast, dialog and started activity in this screen uses it.
     */
    private final Activity a;
    private LinearLayout page;

    private LinearLayout quotaRow;       // 余额胶囊 + 去充值（未登录整行隐藏）
    private TextView quotaPill;
    private LinearLayout quotaErrorBox;
    private EditText breedInput;
    private EditText nicknameInput;

    /**
     * Kept apart from 0 on purpose: null means the balance is not known, so the pill shows a dash
     * rather than a number.
     */
    private Integer quotaBalance = null;  // null = 未知/未加载
    private boolean quotaLoading = false;
    /**
     * When true, renderQuota shows the retry banner under the balance row.
     */
    private boolean quotaError = false;
    /**
     * Checked by both takePhoto and upload, so only one identify request runs at a time.
     */
    private boolean busy = false;         // 上传中

    /**
     * The tree is built here at once, so all the view fields are set before onShow or any callback
     * can run.
     */
    public RecognizeScreen(Activity activity) {
        this.a = activity;
        build();
    }

    /**
     * Builds the page top to bottom: main card, options card, tools card. It ends with
     * renderQuota, so the balance row matches the login state from the first frame.
     */
    private void build() {
        page = UiV7.page(a);
        UiV7.space(page, 16);

        // ── 主卡片：拍照入口 + 点数区 ───────────────────────────────
        LinearLayout card = UiV7.card(a);

        // 标题行：图标 + 文案
        LinearLayout head = UiV7.row(a);
        LinearLayout mark = new LinearLayout(a);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.rounded(0xFFEEF8F1, a, 16));
        LinearLayout.LayoutParams markLp = new LinearLayout.LayoutParams(Ui.dp(a, 56), Ui.dp(a, 56));
        mark.setLayoutParams(markLp);
        mark.addView(Ui.icon(a, R.drawable.ic_recognize, 28, 0xFF16834A));
        head.addView(mark);

        LinearLayout headText = UiV7.column(a);
        LinearLayout.LayoutParams htLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        htLp.leftMargin = Ui.dp(a, 14);
        headText.setLayoutParams(htLp);
        headText.addView(UiV7.title(a, "拍一张牛脸"));
        headText.addView(UiV7.muted(a, "光线充足、牛脸完整入镜时识别最稳"));
        head.addView(headText);
        card.addView(head);

        // 余额行：胶囊 + 去充值按钮（未登录时整行隐藏）
        quotaRow = UiV7.row(a);
        LinearLayout.LayoutParams qrLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        qrLp.topMargin = Ui.dp(a, 16);
        quotaRow.setLayoutParams(qrLp);

        quotaPill = UiV7.text(a, "可用点数 —", 12, 0xFF16834A, 500);
        quotaPill.setPadding(Ui.dp(a, 10), Ui.dp(a, 5), Ui.dp(a, 10), Ui.dp(a, 5));
        quotaPill.setBackground(Ui.rounded(0xFFEEF8F1, a, 999));
        quotaRow.addView(quotaPill);

        quotaRow.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));

        quotaRow.addView(UiV7.link(a, "去充值 ›", v -> openRecharge()));
        card.addView(quotaRow);

        quotaErrorBox = UiV7.column(a);
        LinearLayout.LayoutParams deLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deLp.topMargin = Ui.dp(a, 8);
        card.addView(quotaErrorBox, deLp);

        // 主拍照按钮 + 次按钮「从相册选择」
        View photoBtn = UiV7.primary(a, "拍照识别", v -> takePhoto());
        card.addView(photoBtn, fullLp(16));
        card.addView(UiV7.secondary(a, "从相册选择", v -> Photo.pickFromGallery(a)), fullLp(8));
        page.addView(card);

        // ── 可选 identify 参数卡 ──────────────────────────────────────
        LinearLayout options = UiV7.card(a);
        LinearLayout optHead = UiV7.row(a);
        TextView ohTitle = UiV7.text(a, "新建牛只时填写", 17, 0xFF1A211C, 700);
        ohTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        optHead.addView(ohTitle);
        optHead.addView(UiV7.tag(a, "选填", 3));
        options.addView(optHead);

        // A one-element array works as an out-parameter: Ui.v6Field puts its EditText into slot 0,
        // and upload later reads the text from that view.
        EditText[] bb = new EditText[1];
        View breed = Ui.v6Field(a, "品种", "如：西门塔尔", false, bb);
        breedInput = bb[0];
        options.addView(breed, fullLp(16));

        EditText[] nb = new EditText[1];
        View nick = Ui.v6Field(a, "昵称", "便于日后查找", false, nb);
        nicknameInput = nb[0];
        options.addView(nick, fullLp(12));

        TextView optNote = UiV7.text(a,
                Ui.bold("仅当本次判定为「新牛」时生效；命中已有牛只不会改动它的档案。", "「新牛」"),
                12, 0xFF5C6A61, 400);
        options.addView(optNote, fullLp(12));
        page.addView(options, fullLp(16));

        // ── 其余工具入口 ─────────────────────────────────────────────
        LinearLayout tools = UiV7.cardPlain(a);
        tools.addView(UiV7.menuRow(a, R.drawable.ic_gallery, "牛脸库", v -> openFaceLibrary()));
        tools.addView(UiV7.divider(a));
        tools.addView(UiV7.menuRow(a, R.drawable.ic_history, "识别历史", v -> openHistory()));
        // The divider is added inside the same branch as the count entry, so when the entry is off
        // the list does not end with a stray divider.
        if (Build.showCount(a)) {
            tools.addView(UiV7.divider(a));
            tools.addView(UiV7.menuRow(a, R.drawable.ic_camera,
                    "数一数（牛群 / 羊群）", "选一段视频，自动数数量",
                    v -> a.startActivity(new Intent(a, CountActivity.class))));
        }
        page.addView(tools, fullLp(16));

        renderQuota();
    }

    /**
     * Width fills the parent; only the top margin changes, given in dp and converted with Ui.dp.
     */
    private LinearLayout.LayoutParams fullLp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(a, topDp);
        return lp;
    }

    private void decorateCamera(TextView btn) {
        try {
            Drawable d = a.getResources().getDrawable(R.drawable.ic_camera, a.getTheme());
            if (d == null) return;
            d.mutate();
            d.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            int px = Ui.dp(a, 20);
            d.setBounds(0, 0, px, px);
            btn.setCompoundDrawables(d, null, null, null);
            btn.setCompoundDrawablePadding(Ui.dp(a, 8));
        } catch (Throwable ignore) { /* 素材缺失也不影响可用性 */ }
    }

    @Override
    public View getView() {
        return Ui.scroll(a, page);
    }

    @Override
    public void onShow() {
        // A logged-out user gets all quota state reset, so a balance from a previous session is
        // not shown again.
        if (!Session.isLoggedIn(a)) {
            quotaLoading = false;
            quotaError = false;
            quotaBalance = null;
            renderQuota();
            return;
        }
        loadQuota();
    }

    private void loadQuota() {
        quotaLoading = true;
        quotaError = false;
        renderQuota();
        // Marks loading and clears the old error before the request, then sends the fixed query
        // app=estimate. Each of the two outcomes clears quotaLoading and ends with renderQuota.
        Tasks.go(a, () -> Api.get(a, "/membership/check", quotaQuery()), reply -> {
            quotaLoading = false;
            JSONObject o = reply.object();
            if (o == null) {
                quotaError = true;
                renderQuota();
                return;
            }
            // optInt returns the fallback when balance is missing or not a number, so MIN_VALUE
            // marks that case. A reply like {"balance":"x"} becomes an error, not a balance of 0.
            int b = o.optInt("balance", Integer.MIN_VALUE);
            if (b == Integer.MIN_VALUE) {
                quotaError = true;
                renderQuota();
                return;
            }
            quotaBalance = b;
            quotaError = false;
            renderQuota();
        }, e -> {
            // A network or server failure only sets the error banner; the last known quotaBalance
            // stays as it was.
            quotaLoading = false;
            quotaError = true;
            renderQuota();
        });
    }

    private Map<String, String> quotaQuery() {
        // A LinkedHashMap keeps the query parameters in the order they were added.
        Map<String, String> q = new LinkedHashMap<>();
        q.put("app", "estimate");
        return q;
    }

    private void renderQuota() {
        if (quotaRow == null) return;

        // Logged out hides both the row and the error box, whatever the quota flags hold.
        if (!Session.isLoggedIn(a)) {
            // 未登录不显示
            quotaRow.setVisibility(View.GONE);
            quotaErrorBox.setVisibility(View.GONE);
            return;
        }

        quotaRow.setVisibility(View.VISIBLE);
        boolean known = quotaBalance != null;
        // Low means a known balance of 0 or less. With a balance of 0 the pill shows "可用点数 0" in
        // the warning colors; with null it shows the dash in the normal colors.
        boolean low = known && quotaBalance <= 0;

        String text = known ? "可用点数 " + quotaBalance : "可用点数 —";
        quotaPill.setText(text);
        quotaPill.setBackground(Ui.rounded(low ? 0xFFFDE6D3 : 0xFFEEF8F1, a, 999));
        quotaPill.setTextColor(low ? 0xFFA05312 : 0xFF16834A);

        // Cleared first so that repeated failures replace the banner instead of stacking several
        // of them.
        quotaErrorBox.removeAllViews();
        if (quotaError) {
            quotaErrorBox.addView(UiV7.errorBanner(a, "点数读取失败，不影响识别", "重试",
                    v -> loadQuota()));
            quotaErrorBox.setVisibility(View.VISIBLE);
        } else {
            quotaErrorBox.setVisibility(View.GONE);
        }
    }

    /** 充值：打开充值页。 */
    private void openRecharge() {
        a.startActivity(new Intent(a, RechargeActivity.class));
    }

    // ── 拍照 ────────────────────────────────────────────────────────

    private void takePhoto() {
        // Only a null URI from Photo.takePicture is treated as "no camera app"; the photo itself
        // comes back later through onActivityResult.
        if (busy) return;
        Uri uri = Photo.takePicture(a);
        if (uri == null) {
            Ui.toast(a, "当前设备没有可用的相机应用，请改用「从相册选择」");
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for a cancelled result or an unknown request code, so the caller can treat
        // it as not handled.
        if (resultCode != Activity.RESULT_OK) return false;
        Uri uri = null;
        // The REQ_CAMERA branch reads the URI kept by Photo.lastCaptureUri, because the intent is not
        // used there; the REQ_GALLERY branch takes the picked URI from the returned intent.
        if (requestCode == Photo.REQ_CAMERA) {
            uri = Photo.lastCaptureUri();
        } else if (requestCode == Photo.REQ_GALLERY && data != null) {
            uri = data.getData();
        }
        if (uri == null) return false;
        upload(uri);
        return true;
    }

    private void upload(Uri uri) {
        // Any second call while a request is running is dropped. busy is reset on both the reply
        // and the error path, together with dismissing the dialog.
        if (busy) return;
        busy = true;
        Dialog d = Ui.progress(a, "正在比对牛脸特征库…");
        d.show();

        // autoRegister=true：无匹配时自动建档
        final Map<String, String> form = new LinkedHashMap<>();
        // autoRegister is always sent, so when no face matches the server may create a new record.
        // Breed and nickname only apply in that case.
        form.put("autoRegister", "true");
        // The EditText text is read here on the UI thread, before the task starts; blank fields
        // are left out of the form completely.
        final String breed = breedInput == null ? "" : breedInput.getText().toString().trim();
        final String nickname = nicknameInput == null ? "" : nicknameInput.getText().toString().trim();
        if (!breed.isEmpty()) form.put("breed", breed);
        if (!nickname.isEmpty()) form.put("nickname", nickname);

        Tasks.go(a, () -> {
            // Reading the image bytes happens inside the task together with the upload, not on the
            // UI thread.
            byte[] bytes = Photo.readForUpload(a, uri);
            return Api.upload(a, "/face/identify",
                    new Api.Upload("image", bytes, "face.jpg", form));
        }, reply -> {
            busy = false;
            Ui.dismiss(d);
            JSONObject o = reply.object();
            if (o == null) {
                Ui.toast(a, "服务端未返回识别结果数据");
                return;
            }
            // The raw reply JSON is passed on as a string. The balance is reloaded afterwards,
            // because identification may have used up points.
            ResultActivity.open(a, "face", o.toString());
            // 识别可能扣减了点数：刷新余额
            loadQuota();
        }, err -> {
            busy = false;
            Ui.dismiss(d);
            // An ApiException goes to the shared Ui.handleError; any other throwable becomes a
            // toast with its message, or "未知错误" when the message is null.
            if (err instanceof Api.ApiException) {
                Ui.handleError(a, (Api.ApiException) err);
            } else {
                Ui.toast(a, "识别失败：" + (err.getMessage() == null ? "未知错误" : err.getMessage()));
            }
        });
    }

    private void openFaceLibrary() {
        // Opens a generic list page with the endpoint, a fixed first-page query of 20 items, and a
        // JSON array of key and label pairs for the columns.
        ListActivity.open(a, "牛脸库", "/face/cattle-list", "page=1&pageSize=20",
                "[{\"key\":\"cattleNo\",\"label\":\"牛只编号\"},{\"key\":\"nickname\",\"label\":\"名称\"},{\"key\":\"templateCount\",\"label\":\"模板张数\"}]");
    }

    private void openHistory() {
        ListActivity.open(a, "识别历史", "/face/match-history", "page=1&pageSize=20",
                "[{\"key\":\"verdict\",\"label\":\"判定\"},{\"key\":\"similarity\",\"label\":\"相似度\"},{\"key\":\"createdAt\",\"label\":\"时间\"}]");
    }
}
