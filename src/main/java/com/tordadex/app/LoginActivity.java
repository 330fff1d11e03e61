/*
 * Builds a login screen entirely in code and signs the user in, either with a phone number plus a
 * one-time SMS code or with an account name plus a password. onCreate assembles the view tree,
 * stores the input fields and agreement widgets in fields, and then calls setMode to show one of
 * the two forms. Every login attempt goes through doLogin, which validates the visible form, makes
 * sure the agreement is accepted, and then runs the request for the current mode. A successful
 * reply is saved through Session, and the profile flags then decide whether to finish at once or
 * first ask for a nickname or a profile. The loggingIn flag, the countdown state and the single
 * error banner are shared by all of these steps.
 */
package com.tordadex.app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 账号页：手机验证码 / 密码双模式登录。
 *
 * <ul>
 *   <li>端点 POST /auth/send-sms、/auth/sms-login、/auth/login。</li>
 *   <li>成功后 Session.saveLogin 落盘 token/refresh/userInfo；{@code userInfo.profileComplete == false} 时引导补昵称，
 *       submitNickname 走 POST /auth/complete-profile，失败可重试或跳过。</li>
 *   <li>登录前需同意用户协议与隐私政策，未勾选时弹窗确认。</li>
 *   <li>发送验证码后倒计时（默认 60 秒，服务端 retryAfter 优先），登录成功 finish 回到来源页。</li>
 * </ul>
 */
public class LoginActivity extends Activity {

    /**
     * Fallback cooldown for the send-code link. It is used when the reply has no usable
     * retryAfter. For example, retryAfter 45 gives a 45 s countdown, while a missing value or 0
     * gives 60 s.
     */
    private static final int SMS_COUNTDOWN_SECONDS = 60;
    /**
     * Upper bound on the trimmed nickname length, checked in promptNickname. The check uses
     * String.length, so it counts UTF-16 units rather than characters.
     */
    private static final int MAX_NICKNAME = 20;

    /**
     * Horizontal padding in dp for the tip text at the bottom of the help card.
     */
    private static final int CARD_INSET_DP = 18;
    private static final int BRAND_ICON_DP = 20;
    private static final int BRAND_MARK_DP = 34;
    private static final int BRAND_MARK_RADIUS_DP = 11;
    private static final int AGREE_BOX_DP = 20;
    private static final int AGREE_CHECK_DP = 13;

    /** true = 验证码登录；false = 密码登录。 */
    private boolean smsMode = true;
    /** 协议勾选状态。 */
    private boolean agreed = false;
    /** 验证码倒计时剩余秒数。 */
    private int countdownLeft;
    /** 是否正在发起登录请求。 */
    private boolean loggingIn;
    /** 密码是否明文显示。 */
    private boolean passwordVisible;
    /** 拒绝协议后置位，协议文案标红；再次点协议行时清除。 */
    private boolean agreementError;

    private LinearLayout segHost;       // 分段控件宿主
    private LinearLayout smsForm;       // 手机号 + 验证码表单
    private LinearLayout pwdForm;       // 账号 + 密码表单
    private LinearLayout errorBox;      // 错误信息承载区
    private LinearLayout agreeRow;      // 协议整行（出错时左右颤抖）
    private FrameLayout agreeBox;       // 协议勾选方框
    private ImageView agreeCheck;       // 居中对勾
    private TextView agreeText;         // 协议文案
    private EditText phone;
    private EditText smsCode;
    private TextView sendCode;
    private EditText user;
    private EditText pass;
    private TextView pwdToggle;

    /**
     * One countdown step. It runs on the sendCode view's message queue and reposts itself every
     * second until the count reaches zero, then resetSendCode re-enables the link. For example,
     * startCountdown(60) shows 60s right away, the first tick shows 59s, and the 60th tick
     * restores the link.
     */
    private final Runnable countdownTick = new Runnable() {
        @Override public void run() {
            countdownLeft--;
            if (countdownLeft <= 0) {
                resetSendCode();
            } else {
                sendCode.setText("重新获取(" + countdownLeft + "s)");
                sendCode.postDelayed(this, 1000L);
            }
        }
    };

    /** 输入框一有改动就清掉错误横幅。 */
    private final TextWatcher clearError = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        // All four inputs share this watcher. It also fires on programmatic setText, such as the
        // phone prefill or clearing the code field after a send, and any of these removes the
        // current error banner.
        @Override public void afterTextChanged(Editable s) { clearErrorNow(); }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. smsForm, pwdForm, segHost and errorBox must exist before
        // setMode(true) runs at the end, because setMode touches all of them.
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);

        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        // The top bar is created with an empty title.
        root.addView(UiV7.topBar(this, ""), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout page = UiV7.page(this);

        // ---- 品牌标 + 说明 ----
        page.addView(Ui.v6Space(this, 4));
        page.addView(buildBrandLine());
        TextView title = Ui.tx(this, "登录后同步档案", 26, 0xFF1A211C, 700);
        title.setLetterSpacing(-0.02f);
        add(page, title, 20);
        add(page, Ui.tx(this, "账号、牛只档案、估重记录与微信小程序是同一份数据。", 13, 0xFF55655B, 400), 8);

        // ---- 分段控件：验证码 / 密码 ----
        segHost = Ui.column(this);
        // segHost starts empty; renderSeg fills it each time setMode runs.
        add(page, segHost, 24);

        smsForm = buildSmsForm();
        smsForm.setLayoutParams(matchLp(0));
        page.addView(smsForm);

        pwdForm = buildPwdForm();
        // The password form gets a 16 dp top margin and stays hidden until setMode(false).
        pwdForm.setLayoutParams(matchLp(16));
        page.addView(pwdForm);

        // ---- 错误横幅承载区 ----
        errorBox = Ui.column(this);
        errorBox.setLayoutParams(matchLp(0));
        page.addView(errorBox);

        // ---- 登录主按钮 ----
        add(page, Ui.v6Primary(this, "登录", v -> doLogin()), 20);
        // Leaves the screen without logging in; nothing is saved.
        add(page, Ui.v6Ghost(this, "暂不登录，先逛逛", 0xFF55655B, v -> finish()), 4);

        // ---- 协议 + 登录提示 ----
        agreeRow = buildAgreement();
        add(page, agreeRow, 16);
        add(page, Ui.v6Note(this,
                Ui.bold("没有密码？用手机号验证码登录／注册即可。小程序里绑定的手机号可以直接用。",
                        "小程序里绑定的手机号可以直接用。"), 0), 20);

        // ---- 登录遇到问题 ----
        add(page, Ui.v6SectionHead(this, "登录遇到问题？", null, null), 0);
        add(page, buildHelpCard(), 0);

        TextView version = Ui.tx(this, "牛斤斤 Android v" + UpdateChecker.currentName(this), 11.5f, 0xFF55655B, 400);
        version.setGravity(Gravity.CENTER);
        add(page, version, 24);

        // A weight of 1 with height 0 lets the scrolling page take all the height below the top
        // bar.
        root.addView(Ui.scroll(this, page), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        // Shows the SMS form, hides the password form and draws the segmented control with the
        // first tab selected.
        setMode(true);
        // Runs after the forms exist, because it writes into the phone field.
        prefillLastPhone();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending countdown tick so it cannot update the link after the activity is
        // gone. The null check covers a destroy that happens before the form was built.
        if (sendCode != null) sendCode.removeCallbacks(countdownTick);
        super.onDestroy();
    }

    // ---- 页级组装 ----

    /** 品牌标：品牌色圆角 logo + 牛斤斤 + 副标题。 */
    private LinearLayout buildBrandLine() {
        LinearLayout row = Ui.row(this);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout mark = new LinearLayout(this);
        mark.setGravity(Gravity.CENTER);
        mark.setBackground(Ui.rounded(0xFF16834A, this, BRAND_MARK_RADIUS_DP));
        mark.setLayoutParams(new LinearLayout.LayoutParams(Ui.dp(this, BRAND_MARK_DP), Ui.dp(this, BRAND_MARK_DP)));
        mark.addView(Ui.icon(this, R.drawable.ic_cow_tab_on, BRAND_ICON_DP, Color.WHITE));
        row.addView(mark);

        TextView name = Ui.tx(this, "牛斤斤", 17, 0xFF16834A, 700);
        name.setLetterSpacing(-0.02f);
        LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        nameLp.leftMargin = Ui.dp(this, 8);
        name.setLayoutParams(nameLp);
        row.addView(name);

        TextView slogan = Ui.tx(this, "拍张照，秒知牛体重", 11.5f, 0xFF55655B, 400);
        LinearLayout.LayoutParams sloganLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        sloganLp.leftMargin = Ui.dp(this, 8);
        slogan.setLayoutParams(sloganLp);
        row.addView(slogan);
        return row;
    }

    /**
     * Builds the phone and code inputs and assigns the phone, smsCode and sendCode fields that
     * sending, validation and login read later. Ui.v6Field returns the labelled wrapper and puts
     * the actual EditText into the one-slot holder array.
     */
    private LinearLayout buildSmsForm() {
        LinearLayout form = Ui.column(this);

        EditText[] phoneHolder = new EditText[1];
        LinearLayout phoneField = Ui.v6Field(this, "手机号", "请输入 11 位手机号", false, phoneHolder);
        phoneField.setLayoutParams(matchLp(0));
        phone = phoneHolder[0];
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // Limits input to 11 characters, the same length isPhone requires.
        phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        phone.addTextChangedListener(clearError);
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // The keyboard's Next action moves focus from the phone field to the code field.
        phone.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                smsCode.requestFocus();
                return true;
            }
            return false;
        });
        form.addView(phoneField);

        // 验证码 + 获取验证码（行内并排）
        EditText[] codeHolder = new EditText[1];
        LinearLayout codeField = Ui.v6Field(this, "验证码", "6 位验证码", false, codeHolder);
        smsCode = codeHolder[0];
        smsCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Limits input to 6 characters, the same length isCode requires.
        smsCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        smsCode.addTextChangedListener(clearError);
        smsCode.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the code field goes through doLogin, so validation and the agreement check apply
        // just as they do for the button.
        smsCode.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        });

        sendCode = Ui.v6Link(this, "获取验证码", 0xFF16834A, v -> sendSmsCode());
        sendCode.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout codeRow = Ui.row(this);
        // Bottom gravity lines the link up with the input line and not with the field's label. The
        // field takes all remaining width (weight 1) and the link wraps its text.
        codeRow.setGravity(Gravity.BOTTOM);
        codeRow.setLayoutParams(matchLp(16));
        codeField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        codeRow.addView(codeField);
        LinearLayout.LayoutParams codeLinkLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        codeLinkLp.leftMargin = Ui.dp(this, 8);
        sendCode.setLayoutParams(codeLinkLp);
        codeRow.addView(sendCode);
        form.addView(codeRow);

        add(form, Ui.tx(this, "验证码登录会为新手机号自动创建账号", 11.5f, 0xFF55655B, 400), 8);
        return form;
    }

    /**
     * Builds the account and password inputs and assigns the user, pass and pwdToggle fields. The
     * account field keeps its default input type, so it accepts either a user name or a phone
     * number.
     */
    private LinearLayout buildPwdForm() {
        LinearLayout form = Ui.column(this);

        EditText[] userHolder = new EditText[1];
        LinearLayout userField = Ui.v6Field(this, "手机号 / 用户名", "请输入手机号或用户名", false, userHolder);
        userField.setLayoutParams(matchLp(0));
        user = userHolder[0];
        user.addTextChangedListener(clearError);
        user.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        user.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                pass.requestFocus();
                return true;
            }
            return false;
        });
        form.addView(userField);

        EditText[] passHolder = new EditText[1];
        LinearLayout passField = Ui.v6Field(this, "密码", "请输入密码", false, passHolder);
        pass = passHolder[0];
        // Starts masked; togglePassword switches between this and the visible variation.
        pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pass.addTextChangedListener(clearError);
        pass.setImeOptions(EditorInfo.IME_ACTION_DONE);
        pass.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin();
                return true;
            }
            return false;
        });

        pwdToggle = Ui.v6Link(this, "显示", 0xFF16834A, v -> togglePassword());
        pwdToggle.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout passRow = Ui.row(this);
        passRow.setGravity(Gravity.BOTTOM);
        passRow.setLayoutParams(matchLp(16));
        passField.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        passRow.addView(passField);
        LinearLayout.LayoutParams pwdToggleLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        pwdToggleLp.leftMargin = Ui.dp(this, 8);
        pwdToggle.setLayoutParams(pwdToggleLp);
        passRow.addView(pwdToggle);
        form.addView(passRow);

        // A right-aligned link under the password row that explains how to reset a password.
        TextView forgot = Ui.v6Link(this, "忘记密码？", 0xFF16834A, v -> showForgotPasswordDialog());
        LinearLayout.LayoutParams forgotLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        forgotLp.gravity = Gravity.END;
        forgotLp.topMargin = Ui.dp(this, 4);
        form.addView(forgot, forgotLp);
        return form;
    }

    /** 协议行：方框复选 + 协议文字（两处品牌色链接）+ 隐私声明。 */
    private LinearLayout buildAgreement() {
        LinearLayout wrap = Ui.column(this);
        wrap.setLayoutParams(matchLp(0));

        LinearLayout agreeLine = Ui.row(this);
        agreeLine.setMinimumHeight(Ui.dp(this, 48));
        agreeLine.setOnClickListener(v -> toggleAgreement());
        agreeLine.setBackground(Ui.ripple(this, new ColorDrawable(Color.TRANSPARENT), brandRipple()));
        Ui.v6Pressable(agreeLine);

        agreeBox = new FrameLayout(this);
        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(Ui.dp(this, AGREE_BOX_DP), Ui.dp(this, AGREE_BOX_DP));
        boxLp.rightMargin = Ui.dp(this, 8);
        agreeBox.setLayoutParams(boxLp);
        agreeCheck = Ui.icon(this, R.drawable.ic_check, AGREE_CHECK_DP, Color.WHITE);
        agreeCheck.setLayoutParams(new FrameLayout.LayoutParams(
                Ui.dp(this, AGREE_CHECK_DP), Ui.dp(this, AGREE_CHECK_DP), Gravity.CENTER));
        agreeBox.addView(agreeCheck);
        agreeLine.addView(agreeBox);

        agreeText = Ui.tx(this, "我已阅读并同意下列协议", 13, 0xFF55655B, 400);
        agreeLine.addView(agreeText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        wrap.addView(agreeLine);

        // 两处协议：品牌色链接 + 灰色 “与”
        LinearLayout agreeLinks = Ui.row(this);
        // 28 dp equals the 20 dp box plus its 8 dp right margin, so the links start under the
        // agreement text rather than under the box.
        agreeLinks.setPadding(Ui.dp(this, 28), 0, 0, 0);
        agreeLinks.addView(linkText("《用户服务协议》", "https://www.app.example/terms/"));
        TextView and = Ui.tx(this, "与", 13, 0xFF55655B, 400);
        and.setPadding(Ui.dp(this, 4), 0, Ui.dp(this, 4), 0);
        agreeLinks.addView(and);
        agreeLinks.addView(linkText("《隐私政策》", "https://www.app.example/privacy/"));
        wrap.addView(agreeLinks);

        TextView notice = Ui.tx(this, "登录凭据只保存在本机，不接入第三方统计、广告或推送 SDK。", 11.5f, 0xFF55655B, 400);
        notice.setLineSpacing(Ui.dp(this, 4), 1f);
        notice.setPadding(Ui.dp(this, 28), Ui.dp(this, 4), 0, 0);
        wrap.addView(notice);

        // Paints the initial state: not agreed and no error, which gives an outlined box and grey
        // text.
        paintAgreement();
        return wrap;
    }

    /** 品牌色链接：点击用浏览器打开 url。 */
    private TextView linkText(String label, String url) {
        return Ui.v6Link(this, label, 0xFF16834A, v -> openUrl(url));
    }

    /** 协议行按状态配色：品牌色实心勾 / 白底灰边框 / 拒绝后文案标红。 */
    private void paintAgreement() {
        // The check mark is shown only when the user has agreed. Otherwise it is GONE, leaving an
        // empty box.
        agreeCheck.setVisibility(agreed ? View.VISIBLE : View.GONE);
        agreeBox.setBackground(agreed
                ? Ui.rounded(0xFF16834A, this, 6)
                : Ui.outlined(this, Color.WHITE, 0xFFE9F0EB, 1, 6));
        // The text turns red only when agreed is false and agreementError is true; every other
        // combination keeps it grey.
        agreeText.setTextColor(agreed || !agreementError ? 0xFF55655B : 0xFFB03B31);
    }

    /** 登录遇到问题卡片：没有密码 + 联系维护者。 */
    private LinearLayout buildHelpCard() {
        // A card with two menu rows that open static help dialogs, and a closing tip whose padding
        // uses CARD_INSET_DP.
        LinearLayout card = Ui.v6Card(this);

        LinearLayout resetRow = Ui.v6MenuRow(this, R.drawable.ic_help,
                "没有密码怎么办？", "用验证码登录", v -> showNoPasswordDialog());
        resetRow.setLayoutParams(matchLp(0));
        card.addView(resetRow);
        card.addView(Ui.v6Rule(this));

        LinearLayout contactRow = Ui.v6MenuRow(this, R.drawable.ic_phone,
                "联系维护者", "13000000001", v -> showContactDialog());
        contactRow.setLayoutParams(matchLp(0));
        card.addView(contactRow);
        card.addView(Ui.v6Rule(this));

        TextView tip = Ui.tx(this,
                "收不到验证码时请先核对手机号与网络，仍不行可联系维护者。", 11.5f, 0xFF5C6A61, 400);
        tip.setLineSpacing(Ui.dp(this, 4), 1f);
        tip.setPadding(Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 12),
                Ui.dp(this, CARD_INSET_DP), Ui.dp(this, 16));
        card.addView(tip);
        return card;
    }

    // ---- 分段控件 ----

    private void renderSeg() {
        // The control is thrown away and built again on each mode change. Index 0 is the SMS tab
        // and index 1 is the password tab, and each tab's click calls setMode.
        if (segHost == null) return;
        segHost.removeAllViews();
        LinearLayout seg = Ui.v6Seg(this, new String[]{"验证码登录", "密码登录"}, smsMode ? 0 : 1,
                new View.OnClickListener[]{
                        v -> setMode(true),
                        v -> setMode(false)
                });
        segHost.addView(seg);
    }

    /**
     * Switches which form is visible, redraws the tabs and removes any banner left from the other
     * mode. Field contents of both forms are kept.
     */
    private void setMode(boolean sms) {
        smsMode = sms;
        smsForm.setVisibility(sms ? View.VISIBLE : View.GONE);
        pwdForm.setVisibility(sms ? View.GONE : View.VISIBLE);
        renderSeg();
        clearErrorNow();
    }

    /**
     * Fills the phone field with the last saved phone, with the cursor at the end. It does nothing
     * when Session returns null.
     */
    private void prefillLastPhone() {
        String lastPhone = Session.lastPhone(this);
        if (lastPhone == null) return;
        phone.setText(lastPhone);
        phone.setSelection(lastPhone.length());
    }

    /**
     * Focuses the code field, then asks for the soft keyboard 80 ms later. The check for a
     * finishing or destroyed activity stops the delayed call from touching a dead window.
     */
    private void focusSmsCode() {
        if (smsCode == null) return;
        smsCode.requestFocus();
        smsCode.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) return;
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(smsCode, InputMethodManager.SHOW_IMPLICIT);
        }, 80L);
    }

    /**
     * Hides the keyboard using the focused view's window token, then clears the focus. Nothing
     * happens when no view has focus.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    // ---- 协议勾选（点击 / 未勾选的颤抖强提示） ----

    private void toggleAgreement() {
        // Any tap on the line clears the red error state, whichever way the box flips.
        agreed = !agreed;
        agreementError = false;
        paintAgreement();
    }

    /**
     * Runs onAgreed at once if the box is ticked. Otherwise it shows a modal dialog that cannot be
     * cancelled: accepting ticks the box and continues, while refusing calls rejectAgreement and
     * the login does not start.
     */
    private void ensureAgreement(Runnable onAgreed) {
        if (agreed) {
            onAgreed.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("用户协议与隐私政策")
                .setMessage("登录前请确认：你已阅读并同意《用户服务协议》与《隐私政策》。")
                .setPositiveButton("同意并登录", (dialog, which) -> {
                    agreed = true;
                    agreementError = false;
                    paintAgreement();
                    onAgreed.run();
                })
                .setNegativeButton("不同意", (dialog, which) -> rejectAgreement())
                .setCancelable(false)
                .show();
    }

    /** 不同意协议时的强提示：协议文案标红 + 提示 + 协议行整体左右颤抖。 */
    private void rejectAgreement() {
        agreementError = true;
        paintAgreement();
        Ui.toast(this, "请先阅读并同意用户协议和隐私政策");
        if (agreeRow == null) return;
        // Cancelling the animation and resetting the offset makes repeated refusals start each
        // shake from the resting position.
        agreeRow.animate().cancel();
        agreeRow.setTranslationX(0f);
        // Keyframes 0, -8, 8, -4, 4 and 0 dp over 360 ms give a shake that gets smaller and ends
        // where it started.
        ObjectAnimator.ofFloat(agreeRow, View.TRANSLATION_X,
                        0f, -Ui.dp(this, 8), Ui.dp(this, 8), -Ui.dp(this, 4), Ui.dp(this, 4), 0f)
                .setDuration(360L)
                .start();
    }

    // ---- 密码显示切换 ----

    private void togglePassword() {
        passwordVisible = !passwordVisible;
        // The cursor position is saved first because setInputType can move the selection. It is
        // restored only if it still lies within the text.
        int pos = pass.getSelectionEnd();
        pass.setInputType(InputType.TYPE_CLASS_TEXT
                | (passwordVisible ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                : InputType.TYPE_TEXT_VARIATION_PASSWORD));
        // Setting the typeface again keeps the font the same in the masked and visible states,
        // since a password input type can change it.
        pass.setTypeface(Typeface.DEFAULT);
        if (pos >= 0 && pos <= pass.getText().length()) pass.setSelection(pos);
        pwdToggle.setText(passwordVisible ? "隐藏" : "显示");
    }

    private void showForgotPasswordDialog() {
        new AlertDialog.Builder(this)
                .setTitle("忘记密码？")
                .setMessage("客户端没有自助重置密码的入口（服务端只有管理端重置）。\n\n"
                        + "可以改用「验证码登录」——用原先绑定的手机号收验证码即可直接进入，不需要密码。\n\n"
                        + "需要重置密码请联系维护者：\n"
                        + "张经理 13000000001\n"
                        + "李经理 13000000002\n"
                        + "工作日 9:00—18:00，邮箱 service@company.example")
                .setPositiveButton("改用验证码登录", (dialog, which) -> switchToSmsLogin())
                .setNegativeButton("关闭", null)
                .show();
    }

    private void switchToSmsLogin() {
        // Copies the account into the phone field only when it passes isPhone. For example, an
        // 11-digit number starting with 13 is copied, but a user name is not. The phone field gets
        // focus either way.
        String account = user == null ? "" : user.getText().toString().trim();
        setMode(true);
        if (isPhone(account)) {
            phone.setText(account);
            phone.setSelection(account.length());
        }
        phone.requestFocus();
    }

    /**
     * Opens the URL with ACTION_VIEW. If no app can handle it, the exception is caught and a toast
     * shows the address instead.
     */
    private void openUrl(String url) {
        if (url == null || url.isEmpty()) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(this, "打开失败，请手动访问 " + url);
        }
    }

    // ---- 发送验证码 / 倒计时 ----

    private void sendSmsCode() {
        // Ignored while a login request is in flight. The phone is checked before any request, and
        // the link is disabled with a pending label so it cannot be tapped again during the send.
        if (loggingIn) return;
        String phoneText = phone.getText().toString().trim();
        if (!isPhone(phoneText)) {
            fail("请输入正确的 11 位手机号后再获取验证码。");
            return;
        }
        clearErrorNow();
        sendCode.setEnabled(false);
        sendCode.setTextColor(0xFF55655B);
        sendCode.setText("发送中…");
        Tasks.go(this,
                () -> {
                    JSONObject body = new JSONObject();
                    body.put("phone", phoneText);
                    body.put("scene", "login");
                    return Api.post(this, "/auth/send-sms", body);
                },
                reply -> {
                    Ui.toast(this, "验证码已发送，5 分钟内有效");
                    // Clears any old code so the user types the new one into an empty field.
                    smsCode.setText("");
                    focusSmsCode();
                    JSONObject object = reply.object();
                    // Uses the server's retryAfter when present and positive. For example, 30
                    // gives 30 s, while 0, a negative value or a missing object falls back to 60
                    // s.
                    int retry = object != null ? object.optInt("retryAfter", SMS_COUNTDOWN_SECONDS) : SMS_COUNTDOWN_SECONDS;
                    startCountdown(retry > 0 ? retry : SMS_COUNTDOWN_SECONDS);
                },
                e -> {
                    // A failed send restores the link at once so the user can try again.
                    resetSendCode();
                    fail("验证码发送失败：" + messageOf(e));
                });
    }

    private void startCountdown(int seconds) {
        // Shows the first value right away; each tick then lowers it by one.
        countdownLeft = seconds;
        sendCode.setEnabled(false);
        sendCode.setTextColor(0xFF55655B);
        sendCode.setText("重新获取(" + countdownLeft + "s)");
        // Removing any pending tick before posting keeps a single tick chain, so the count never
        // goes down twice per second.
        sendCode.removeCallbacks(countdownTick);
        sendCode.postDelayed(countdownTick, 1000L);
    }

    private void resetSendCode() {
        // Shared by the end of the countdown and by a failed send. It stops the tick chain and
        // restores the label, color and enabled state.
        sendCode.removeCallbacks(countdownTick);
        countdownLeft = 0;
        sendCode.setEnabled(true);
        sendCode.setTextColor(0xFF16834A);
        sendCode.setText("获取验证码");
    }

    // ---- 短信登录 / 密码登录 ----

    private void doSmsLogin() {
        // Reads both fields before the request starts; validateForm has already checked them.
        // loggingIn blocks a second request and is cleared in both callbacks, together with the
        // progress dialog.
        if (loggingIn) return;
        String phoneText = phone.getText().toString().trim();
        String codeText = smsCode.getText().toString().trim();
        clearErrorNow();
        loggingIn = true;
        Dialog progress = Ui.progress(this, "正在登录…");
        progress.show();
        Tasks.go(this,
                () -> {
                    JSONObject body = new JSONObject();
                    body.put("phone", phoneText);
                    body.put("code", codeText);
                    return Api.post(this, "/auth/sms-login", body);
                },
                reply -> {
                    Ui.dismiss(progress);
                    loggingIn = false;
                    JSONObject object = reply.object();
                    // A reply without a token is treated as a failure, and nothing is saved.
                    if (object == null || !object.has("token")) {
                        fail("登录响应缺少 token，未保存登录态。");
                        return;
                    }
                    saveLoginFrom(object);
                    JSONObject user = object.optJSONObject("userInfo");
                    rememberPhone(user, phoneText);
                    // Three outcomes: an incomplete profile asks for a required nickname; a
                    // complete profile for a new user shows an optional welcome nickname prompt;
                    // anything else finishes at once.
                    boolean complete = user != null && user.optBoolean("profileComplete", false);
                    boolean newUser = object.optBoolean("isNewUser", false);
                    if (!complete) {
                        promptNickname("", true);
                    } else if (newUser) {
                        promptNickname("", false);
                    } else {
                        Ui.toast(this, "登录成功");
                        finish();
                    }
                },
                e -> {
                    Ui.dismiss(progress);
                    loggingIn = false;
                    fail("登录失败：" + loginFailureText(e));
                });
    }

    private void doPasswordLogin() {
        if (loggingIn) return;
        // The user name is trimmed but the password is sent exactly as typed, spaces included.
        String username = user.getText().toString().trim();
        String password = pass.getText().toString();
        clearErrorNow();
        loggingIn = true;
        Dialog progress = Ui.progress(this, "正在登录…");
        progress.show();
        Tasks.go(this,
                () -> {
                    JSONObject body = new JSONObject();
                    body.put("username", username);
                    body.put("password", password);
                    return Api.post(this, "/auth/login", body);
                },
                reply -> {
                    Ui.dismiss(progress);
                    loggingIn = false;
                    JSONObject object = reply.object();
                    if (object == null || !object.has("token")) {
                        fail("登录响应缺少 token，未保存登录态。");
                        return;
                    }
                    saveLoginFrom(object);
                    JSONObject user = object.optJSONObject("userInfo");
                    // The empty fallback means only a phone found in userInfo is remembered after
                    // a password login.
                    rememberPhone(user, "");
                    boolean complete = user != null && user.optBoolean("profileComplete", false);
                    if (complete) {
                        Ui.toast(this, "登录成功");
                        finish();
                    } else {
                        // With an incomplete profile the screen finishes whichever button is
                        // pressed. Only the positive button opens ProfileActivity first.
                        new AlertDialog.Builder(this)
                                .setTitle("登录后还需完善资料")
                                .setMessage("服务端有资料门（4009）：业务接口要求手机号与昵称齐全，否则会返回「请先完善资料」。建议现在就去完善，避免拍照时才发现。")
                                .setPositiveButton("去完善资料", (dialog, which) -> {
                                    startActivity(new Intent(this, ProfileActivity.class));
                                    finish();
                                })
                                .setNegativeButton("稍后再说", (dialog, which) -> finish())
                                .show();
                    }
                },
                e -> {
                    Ui.dismiss(progress);
                    loggingIn = false;
                    fail("登录失败：" + loginFailureText(e));
                });
    }

    private void saveLoginFrom(JSONObject object) {
        // optString with a null default passes null when a key is missing, for example a reply
        // that has no refreshToken.
        Session.saveLogin(this,
                object.optString("token", null),
                object.optString("refreshToken", null),
                object.optJSONObject("userInfo"));
    }

    private void rememberPhone(JSONObject userInfo, String fallbackPhone) {
        // Prefers the phone stored in the server's userInfo and uses the trimmed typed phone only
        // when that is empty. The result, which may be empty, is always saved.
        String saved = Ui.optStr(userInfo, "phone").trim();
        if (saved.isEmpty() && fallbackPhone != null) saved = fallbackPhone.trim();
        Session.saveLastPhone(this, saved);
    }

    // ---- 登录后补昵称 ----

    /** required：资料不完整，跳过后提示无法使用作业功能；否则为新账号欢迎，可稍后再设。 */
    private void promptNickname(String initial, boolean required) {
        // When required is true the dialog asks for a nickname, and skipping leads to
        // showNicknameSkip. Otherwise it is a welcome prompt, and skipping finishes the screen
        // with a toast.
        EditText[] holder = new EditText[1];
        LinearLayout body = Ui.column(this);
        int pad = Ui.dp(this, 16);
        body.setPadding(pad, Ui.dp(this, 8), pad, 0);
        body.addView(Ui.tx(this, required
                ? "昵称会用于牛只档案与作业记录，提交后仍可在「我的 → 完善资料」里修改。"
                : "账号已创建。昵称会出现在牛只档案与作业记录里，现在设置或稍后再改都可以。",
                11.5f, 0xFF55655B, 400));
        add(body, Ui.v6Field(this, "昵称", "昵称（1–20 字）", false, holder), 12);
        EditText input = holder[0];
        input.setText(initial == null ? "" : initial);

        // A one-slot array lets the button listeners below refer to the dialog they belong to.
        final AlertDialog[] ref = new AlertDialog[1];
        ref[0] = new AlertDialog.Builder(this)
                .setTitle(required ? "设置昵称" : "欢迎使用牛斤斤")
                .setView(body)
                .setCancelable(false)
                .setPositiveButton("保存", null)
                .setNegativeButton(required ? "跳过" : "稍后再说", null)
                .create();
        // Listeners are attached after show, because getButton returns the buttons only once the
        // dialog is shown. Attaching them to the buttons directly also lets an invalid nickname
        // keep the dialog open, which a builder listener would not.
        ref[0].show();
        ref[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String nickname = input.getText().toString().trim();
            // Only a trimmed nickname of 1 to 20 units passes. Blank or overly long input shows a
            // toast and leaves the dialog open.
            if (nickname.isEmpty() || nickname.length() > MAX_NICKNAME) {
                Ui.toast(this, "昵称不能为空，最多 20 个字");
                return;
            }
            Ui.dismiss(ref[0]);
            submitNickname(nickname, required);
        });
        ref[0].getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            Ui.dismiss(ref[0]);
            if (required) {
                showNicknameSkip();
            } else {
                Ui.toast(this, "已创建账号，昵称可稍后在「我的 → 完善资料」修改");
                finish();
            }
        });
    }

    /**
     * Posts the nickname. On success the returned object replaces the stored user only when it is
     * non-empty, and the screen finishes. On failure a dialog offers a retry, which reopens the
     * prompt with the same nickname, or a skip that follows the required rule.
     */
    private void submitNickname(String nickname, boolean required) {
        Dialog progress = Ui.progress(this, "正在保存昵称…");
        progress.show();
        Tasks.go(this,
                () -> {
                    JSONObject body = new JSONObject();
                    body.put("nickname", nickname);
                    return Api.post(this, "/auth/complete-profile", body);
                },
                reply -> {
                    Ui.dismiss(progress);
                    JSONObject result = Render.object(reply);
                    // An empty or missing result keeps the user already saved at login.
                    if (result != null && result.length() > 0) Session.saveUser(this, result);
                    Ui.toast(this, "昵称已保存");
                    finish();
                },
                e -> {
                    Ui.dismiss(progress);
                    String tail = required
                            ? "可以重试，或先跳过（不设置昵称将无法使用作业功能）。"
                            : "可以重试，或先跳过（昵称可稍后在「我的 → 完善资料」修改）。";
                    new AlertDialog.Builder(this)
                            .setTitle("昵称保存失败")
                            .setMessage("服务端返回：" + messageOf(e) + "\n\n" + tail)
                            .setCancelable(false)
                            .setPositiveButton("重试", (dialog, which) -> promptNickname(nickname, required))
                            .setNegativeButton("跳过", (dialog, which) -> {
                                if (required) showNicknameSkip();
                                else finish();
                            })
                            .show();
                });
    }

    /**
     * The last step of a skipped required nickname. It cannot be cancelled, and acknowledging it
     * finishes the screen.
     */
    private void showNicknameSkip() {
        new AlertDialog.Builder(this)
                .setTitle("已跳过昵称设置")
                .setMessage("不设置昵称将无法使用作业功能。可以稍后在「我的 → 完善资料」里补充。")
                .setCancelable(false)
                .setPositiveButton("知道了", (dialog, which) -> finish())
                .show();
    }

    // ---- 登录入口：先校验表单，再确认协议 ----

    private void doLogin() {
        // Order: block re-entry, validate, hide the keyboard, confirm the agreement, then send.
        // smsMode is read inside the callback, after any agreement dialog has closed.
        if (loggingIn) return;
        if (!validateForm()) return;
        hideKeyboard();
        ensureAgreement(() -> {
            if (smsMode) doSmsLogin();
            else doPasswordLogin();
        });
    }

    /**
     * Checks only the visible form and stops at the first problem, showing its message in the
     * banner. For example, an empty password reports empty before the length rule, and five
     * characters fail the rule of at least 6.
     */
    private boolean validateForm() {
        if (smsMode) {
            if (!isPhone(phone.getText().toString().trim())) {
                fail("请输入正确的 11 位手机号。");
                return false;
            }
            if (!isCode(smsCode.getText().toString().trim())) {
                fail("请输入 6 位数字验证码。");
                return false;
            }
            return true;
        }
        if (user.getText().toString().trim().isEmpty()) {
            fail("请输入手机号或用户名。");
            return false;
        }
        String password = pass.getText().toString();
        if (password.isEmpty()) {
            fail("请输入密码。");
            return false;
        }
        if (password.length() < 6) {
            fail("密码长度不能少于 6 位。");
            return false;
        }
        return true;
    }

    // ---- 错误横幅 ----

    private void fail(String message) {
        // Clearing first keeps exactly one banner. A new message replaces the old one rather than
        // stacking below it.
        clearErrorNow();
        LinearLayout box = Ui.v6ErrorBanner(this, message, null, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, 12);
        errorBox.addView(box, lp);
    }

    private void clearErrorNow() {
        // Nothing to do if the box does not exist yet or is already empty.
        if (errorBox == null || errorBox.getChildCount() <= 0) return;
        errorBox.removeAllViews();
    }

    // ---- 错误文案 ----

    private static String messageOf(Exception e) {
        // Null or blank exception messages are replaced with a generic network-error text.
        String msg = e == null ? null : e.getMessage();
        return msg == null || msg.trim().isEmpty() ? "网络异常，请稍后重试" : msg;
    }

    /** 登录失败按错误码给出可操作文案；其余直接回显异常 message。 */
    private static String loginFailureText(Exception e) {
        // Only API errors with codes 3002, 3005 or 3006 get their own text. Every other error,
        // including API errors with other codes, falls back to messageOf.
        if (e instanceof Api.ApiException) {
            int code = ((Api.ApiException) e).code;
            if (code == Api.CODE_UNAUTHORIZED) {
                return "服务端拒绝访问（HTTP 401）——该登录接口可能尚未部署。请改用另一种登录方式，或联系维护者。";
            }
            if (code == 3005) return "账户已被禁用，请联系维护者处理。";
            if (code == 3006) return "登录失败次数过多，账户已临时锁定，请稍后再试。";
        }
        return messageOf(e);
    }

    // ---- 校验 ----

    private static boolean isPhone(String value) {
        // Accepts exactly 11 digits with a leading 1 and a second digit from 3 to 9. For example,
        // a number starting with 13 passes, but one starting with 12 fails.
        return value != null
                && value.length() == 11
                && TextUtils.isDigitsOnly(value)
                && value.charAt(0) == '1'
                && value.charAt(1) >= '3'
                && value.charAt(1) <= '9';
    }

    private static boolean isCode(String value) {
        // Exactly 6 digits; letters or a shorter code fail.
        return value != null && value.length() == 6 && TextUtils.isDigitsOnly(value);
    }

    // ---- 二级弹窗 ----

    private void showNoPasswordDialog() {
        // Static help text that points users without a password to SMS login.
        new AlertDialog.Builder(this)
                .setTitle("没有密码怎么办？")
                .setMessage("没有密码？用手机号验证码登录／注册。小程序里绑定的手机号可以直接用。\n\n"
                        + "验证码登录会为新手机号自动创建账号；登录后若资料不完整，会引导你设置昵称（昵称是使用作业功能的前置条件）。\n\n"
                        + "如果收不到验证码，请先核对手机号是否正确、网络是否正常；仍不行可以联系维护者。")
                .setPositiveButton("知道了", null)
                .show();
    }

    private void showContactDialog() {
        // Static contact information; there is nothing to act on.
        new AlertDialog.Builder(this)
                .setTitle("联系维护者")
                .setMessage("张经理 13000000001\n李经理 13000000002\n工作日 9:00—18:00\n邮箱 service@company.example")
                .setPositiveButton("知道了", null)
                .show();
    }

    // ---- 小工具 ----

    private LinearLayout.LayoutParams matchLp(int topDp) {
        // Full-width, wrap-content params with only a top margin, given in dp and converted to
        // pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Ui.dp(this, topDp);
        return lp;
    }

    /** 协议行的极淡品牌色涟漪。 */
    private int brandRipple() {
        // Alpha 0x14 is 20 out of 255, about 8 % opacity over the brand color's RGB values.
        return Color.argb(0x14, Color.red(0xFF16834A), Color.green(0xFF16834A), Color.blue(0xFF16834A));
    }

    private void add(LinearLayout parent, View child, int topDp) {
        // Adds child full-width with a top margin of topDp.
        parent.addView(child, matchLp(topDp));
    }
}
