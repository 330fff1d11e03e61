/*
 * Shows a single in-app update dialog that moves through checking, update available, downloading,
 * ready to install, already latest and error, rebuilding its views from a state field on each
 * change. show() either starts from parsed update JSON or calls reload(), which fetches version
 * info in the background. The primary button drives startDownload() and doInstall(). doInstall()
 * records pending APK paths and target version codes in SharedPreferences, so onHostResume(),
 * called from the host Activity, can report the install result or resume after the user grants
 * install permission. The static active field links the resume hook to whichever dialog is on
 * screen.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * 应用内升级对话框。
 * 状态：检查中 → 有更新(需下载) → 下载中(进度) → 已就绪(可安装)，或已是最新版 / 错误(可重试)。
 * 安装在用户点击“立即安装”后交给系统安装器。
 */
public final class UpdateDialog {

    // 状态
    private static final int S_CHECKING    = 0;   // 检查更新
    /**
     * State values are only compared for equality in render(), doPrimary(), doSecondary(),
     * blocked() and the progress callback, so their numeric values carry no ordering.
     */
    private static final int S_READY       = 1;   // 有更新，无可用安装包（先下载）
    private static final int S_DOWNLOADING = 2;   // 下载中
    private static final int S_INSTALL     = 3;   // 已就绪，可安装
    private static final int S_LATEST      = 4;   // 已是最新版
    private static final int S_ERROR       = 5;   // 错误

    private static final String PREF = "nj_update";
    /**
     * Written by doInstall() just before handing off to the installer, and read and cleared by
     * onHostResume() to tell whether the install took effect.
     */
    private static final String PREF_INSTALL_TARGET = "install_target";
    /**
     * Absolute APK path saved when install permission is missing, so onHostResume() can still
     * install after the dialog has gone.
     */
    private static final String PREF_PENDING_APK = "pending_apk";
    /**
     * Caps the note lines renderNotes() adds; further non-blank notes are summarised by a count
     * line.
     */
    private static final int NOTES_MAX = 3;

    /**
     * Set in show() and cleared by the dismiss listener only when it still points at the dismissed
     * instance, so a newer dialog is never unlinked by an older one.
     */
    private static UpdateDialog active;       // 全局单例避免重复弹
    /**
     * Static, so the "install not finished" toast appears at most once for as long as the class
     * stays loaded.
     */
    private static boolean resumeToastShown;

    private final Activity host;
    private final boolean manual;              // 手动检查（影响次按钮文案）
    private Dialog dialog;

    private TextView title, sub, primary, secondary, percentLine;
    private LinearLayout errorBox, versionBox, notesBox;
    private ProgressBar bar;

    private int state = S_CHECKING;
    private UpdateChecker.Info info;
    private File apk;
    /**
     * -1 never equals a computed percentage, so the first progress callback always updates the
     * views.
     */
    private int lastPercent = -1;
    /**
     * Set when doInstall() had to ask for install permission; onHostResume() retries the install
     * only while this is true and the dialog is showing.
     */
    private boolean pendingPermission;
    /**
     * Shown in errorBox by every render() until reload() or startDownload() clears it, so a
     * message survives state changes in between.
     */
    private String errorText;

    private UpdateDialog(Activity host, boolean manual) { this.host = host; this.manual = manual; }

    // ====== 对外入口 ======

    /** 弹出更新对话框：raw 可解析时直接展示，否则重新拉取。 */
    public static void show(final Activity host, String raw, final boolean manual) {
        if (host == null || host.isFinishing()) return;
        // If a dialog is already showing it is reused and raw is ignored, so repeated calls never
        // stack dialogs.
        if (active != null && active.dialog != null && active.dialog.isShowing()) { active.dialog.show(); return; }
        UpdateDialog d = new UpdateDialog(host, manual);
        d.build();
        active = d;
        // Parsed JSON lets the dialog open straight into S_INSTALL when a cached package is ready,
        // or S_READY otherwise, with no network fetch; null or unparsable raw falls through to
        // reload().
        if (raw != null) {
            UpdateChecker.Info info = UpdateChecker.Info.fromJson(raw);
            if (info != null) {
                d.info = info;
                File ready = UpdateChecker.readyFile(host, info);
                if (ready != null) {
                    d.apk = ready;
                    d.state = S_INSTALL;
                } else {
                    d.state = S_READY;
                }
                d.dialog.show();
                d.render();
                return;
            }
        }
        d.reload();
    }

    /** Activity.onResume 钩子：检查安装结果，并在获得安装权限后继续安装。 */
    public static void onHostResume(Activity host) {
        if (host == null || host.isFinishing()) return;
        int target = prefs(host).getInt(PREF_INSTALL_TARGET, 0);
        // A target of 0 (also stored when info was null) means no install is pending, so the
        // result check is skipped.
        if (target > 0) {
            prefs(host).edit().remove(PREF_INSTALL_TARGET).apply();
            // Reaching the recorded version code counts as success; the target was removed first,
            // so the result is reported only once.
            if (UpdateChecker.currentCode(host) >= target) {
                Ui.toast(host, "已更新到 v" + UpdateChecker.currentName(host));
                if (active != null) Ui.dismiss(active.dialog);
                return;
            }
            // 回来后版本没变：安装未完成
            if (active != null && active.dialog != null && active.dialog.isShowing()) {
                active.errorText = "安装没有完成：当前仍是 v" + UpdateChecker.currentName(host) + "，可再点一次「立即安装」。";
                active.render();
            } else if (!resumeToastShown) {
                resumeToastShown = true;
                Ui.toast(host, "安装未完成，当前仍是 v" + UpdateChecker.currentName(host));
            }
        }
        // A showing dialog that asked for permission resumes through doInstall(), which also
        // clears the stored path; return here so the pref fallback below cannot install a second
        // time.
        if (active != null && active.pendingPermission && active.dialog != null && active.dialog.isShowing()) {
            if (UpdateChecker.canInstall(host)) {
                active.pendingPermission = false;
                active.doInstall();
                return;
            }
        }
        // Fallback for when the dialog is gone: the saved path is cleared only once permission is
        // granted, and an empty or missing file is dropped silently.
        String pending = prefs(host).getString(PREF_PENDING_APK, null);
        if (pending == null || pending.isEmpty()) return;
        if (!UpdateChecker.canInstall(host)) return;
        File apk = new File(pending);
        prefs(host).edit().remove(PREF_PENDING_APK).apply();
        if (apk.isFile() && apk.length() > 0) UpdateChecker.install(host, apk);
    }

    private static SharedPreferences prefs(Activity host) {
        return host.getSharedPreferences(PREF, Activity.MODE_PRIVATE);
    }

    // ====== UI ======
    private void build() {
        LinearLayout card = Ui.column(host);
        card.setBackground(Ui.rounded(Color.WHITE, host, 26));
        int pad = Ui.dp(host, 20);
        card.setPadding(pad, pad, pad, pad);

        title = Ui.tx(host, "", 18, 0xFF1A211C, 700);
        title.setMaxLines(2);
        card.addView(title);

        versionBox = Ui.column(host);
        versionBox.setPadding(0, Ui.dp(host, 4), 0, 0);
        card.addView(versionBox);

        sub = Ui.tx(host, "", 13, 0xFF55655B, 400);
        sub.setPadding(0, Ui.dp(host, 4), 0, 0);
        card.addView(sub);

        notesBox = Ui.column(host);
        notesBox.setPadding(0, Ui.dp(host, 8), 0, 0);
        card.addView(notesBox);

        errorBox = Ui.column(host);
        errorBox.setPadding(0, Ui.dp(host, 8), 0, 0);
        card.addView(errorBox);

        bar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100); bar.setProgress(0);
        try {
            bar.setProgressTintList(ColorStateList.valueOf(0xFF16834A));
            bar.setProgressBackgroundTintList(ColorStateList.valueOf(0xFFE9F0EB));
        } catch (Throwable ignore) { }
        // Math.max keeps the bar at least one pixel tall.
        LinearLayout.LayoutParams lpBar = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, Ui.dp(host, 4)));
        lpBar.topMargin = Ui.dp(host, 12);
        bar.setLayoutParams(lpBar);
        card.addView(bar);

        percentLine = Ui.txNum(host, "", 11.5f, 0xFF55655B, 500);
        percentLine.setPadding(0, Ui.dp(host, 4), 0, 0);
        card.addView(percentLine);

        primary = Ui.v6Primary(host, "立即更新", new View.OnClickListener() {
            public void onClick(View v) { doPrimary(); }
        });
        // The cast assumes Ui.v6Primary gives the button LinearLayout.LayoutParams; any other type
        // would throw ClassCastException.
        LinearLayout.LayoutParams lpPrimary = (LinearLayout.LayoutParams) primary.getLayoutParams();
        lpPrimary.topMargin = Ui.dp(host, 16);
        primary.setLayoutParams(lpPrimary);
        card.addView(primary);

        secondary = Ui.v6Secondary(host, "稍后", new View.OnClickListener() {
            public void onClick(View v) { doSecondary(); }
        });
        LinearLayout.LayoutParams lpSecondary = (LinearLayout.LayoutParams) secondary.getLayoutParams();
        lpSecondary.topMargin = Ui.dp(host, 8);
        secondary.setLayoutParams(lpSecondary);
        card.addView(secondary);

        dialog = new Dialog(host);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(card);
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 用窗口自身的 dim 做遮罩：FLAG_DIM_BEHIND + dimAmount
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams lp = w.getAttributes();
            lp.dimAmount = 0.45f;
            lp.gravity = Gravity.CENTER;
            // Width is the smaller of screen width minus a margin and a fixed cap: on a 1080-pixel
            // screen where Ui.dp gives 120 and 1080, the dialog is 960 pixels wide.
            w.setLayout(Math.min(host.getResources().getDisplayMetrics().widthPixels - Ui.dp(host, 40),
                    Ui.dp(host, 360)), WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) { if (active == UpdateDialog.this) active = null; }
        });
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
                // Back is consumed while blocked() holds, on top of setCancelable(false) in
                // render().
                return keyCode == KeyEvent.KEYCODE_BACK && blocked();
            }
        });
    }

    /**
     * Recomputes cancelability and every view from state, info and errorText, so each state
     * transition ends with a call here.
     */
    private void render() {
        boolean forced = info != null && UpdateChecker.isForced(info, host);
        dialog.setCancelable(!blocked());
        dialog.setCanceledOnTouchOutside(!blocked());

        // versionBox and sub are cleared before the switch because only some states refill them.
        bar.setVisibility(state == S_DOWNLOADING ? View.VISIBLE : View.GONE);
        percentLine.setVisibility(state == S_DOWNLOADING ? View.VISIBLE : View.GONE);
        versionBox.removeAllViews();
        sub.setText("");
        switch (state) {
            case S_CHECKING:
                title.setText("正在检查更新…");
                clearNotes();
                primary.setText("检查中…"); primary.setEnabled(false);
                secondary.setText(manual ? "取消" : "以后再说");
                secondary.setVisibility(View.VISIBLE);
                break;
            case S_READY:
                title.setText("发现新版本");
                versionBox.addView(compareRow());
                renderNotes();
                primary.setText("立即更新"); primary.setEnabled(true);
                secondary.setText("稍后"); secondary.setVisibility(forced ? View.GONE : View.VISIBLE);
                // Forced updates keep a notice in errorText, unless it already holds a download
                // failure; later states keep showing it until reload() or startDownload() clears it.
                if (forced && errorText == null) errorText = "本次为必要更新，完成安装后才能继续使用。";
                break;
            case S_DOWNLOADING:
                title.setText("正在下载");
                if (info != null) versionBox.addView(singleVersionRow("v" + info.versionName));
                sub.setText("请保持应用在前台");
                primary.setText("下载中…"); primary.setEnabled(false);
                secondary.setVisibility(View.GONE);
                break;
            case S_INSTALL:
                title.setText("已下载完成");
                if (info != null) versionBox.addView(singleVersionRow("v" + info.versionName));
                sub.setText("已校验，可安装");
                renderNotes();
                primary.setText("立即安装"); primary.setEnabled(true);
                secondary.setText("稍后"); secondary.setVisibility(forced ? View.GONE : View.VISIBLE);
                break;
            case S_LATEST:
                title.setText("已是最新版本");
                versionBox.addView(currentVersionRow());
                clearNotes();
                primary.setText("重新检查"); primary.setEnabled(true);
                secondary.setText("关闭"); secondary.setVisibility(View.VISIBLE);
                break;
            case S_ERROR:
            default:
                title.setText("检查更新失败");
                sub.setText("没有拿到版本信息");
                clearNotes();
                primary.setText("重试"); primary.setEnabled(true);
                secondary.setText("关闭"); secondary.setVisibility(View.VISIBLE);
                break;
        }
        // errorBox is rebuilt after the switch, so text set inside a case (as in S_READY) shows in
        // the same pass.
        errorBox.removeAllViews();
        errorBox.setVisibility(errorText == null ? View.GONE : View.VISIBLE);
        if (errorText != null) {
            errorBox.addView(Ui.v6Note(host, errorText, 3));
        }
    }

    private LinearLayout compareRow() {
        LinearLayout row = Ui.row(host);
        row.addView(versionLabel("当前 "));
        row.addView(versionNum("v" + UpdateChecker.currentName(host)));
        row.addView(versionLabel("  →  最新 "));
        if (info != null) row.addView(versionNum("v" + info.versionName));
        return row;
    }

    private LinearLayout currentVersionRow() {
        LinearLayout row = Ui.row(host);
        row.addView(versionLabel("当前 "));
        row.addView(versionNum("v" + UpdateChecker.currentName(host)));
        return row;
    }

    private LinearLayout singleVersionRow(String text) {
        LinearLayout row = Ui.row(host);
        row.addView(versionNum(text));
        return row;
    }

    private TextView versionLabel(String text) {
        return Ui.tx(host, text, 13, 0xFF55655B, 400);
    }

    private TextView versionNum(String text) {
        return Ui.txNum(host, text, 13, 0xFF1A211C, 700);
    }

    private void clearNotes() {
        notesBox.removeAllViews();
    }

    /**
     * Skips null and blank notes and shows at most NOTES_MAX; for notes {"a"," ","b","c","d"} it
     * shows a, b and c, counts 4 valid notes and adds "等 4 项更新".
     */
    private void renderNotes() {
        clearNotes();
        if (info == null || info.notes == null || info.notes.length == 0) return;
        int shown = 0;
        for (String note : info.notes) {
            if (note == null || note.trim().isEmpty()) continue;
            if (shown >= NOTES_MAX) break;
            TextView tv = Ui.tx(host, "· " + note.trim(), 13, 0xFF55655B, 400);
            tv.setPadding(0, Ui.dp(host, 2), 0, Ui.dp(host, 2));
            notesBox.addView(tv);
            shown++;
        }
        int validCount = 0;
        for (String note : info.notes) {
            if (note != null && !note.trim().isEmpty()) validCount++;
        }
        if (validCount > shown) {
            TextView more = Ui.tx(host, "等 " + validCount + " 项更新", 11.5f, 0xFF5C6A61, 400);
            notesBox.addView(more);
        }
    }

    /** 强制更新且处于待下载或下载中时不可关闭。 */
    private boolean blocked() {
        return info != null && UpdateChecker.isForced(info, host)
                && (state == S_READY || state == S_DOWNLOADING);
    }

    /**
     * S_CHECKING and S_DOWNLOADING do nothing here; render() also disables the button in those
     * states.
     */
    private void doPrimary() {
        switch (state) {
            case S_READY:  startDownload(); break;
            case S_INSTALL: doInstall(); break;
            case S_ERROR: case S_LATEST: reload(); break;
        }
    }

    private void doSecondary() {
        // Only a non-forced offer dismissed before downloading marks the version as ignored;
        // dismissing from S_INSTALL, error or latest leaves it eligible.
        if (state == S_READY) {
            if (info != null && !UpdateChecker.isForced(info, host))
                UpdateChecker.ignoreVersion(host, info.versionCode);
        }
        Ui.dismiss(dialog);
    }

    // ====== 流程 ======
    /** 重新拉取版本信息（检查中 → 决定） */
    private void reload() {
        // Shows the checking state before the fetch starts; the Done or Fail callback then picks
        // the next state and renders it.
        state = S_CHECKING;
        errorText = null;
        if (!dialog.isShowing()) dialog.show();
        render();
        Tasks.go(host, new Tasks.Job<UpdateChecker.Info>() {
            public UpdateChecker.Info run() throws Exception { return UpdateChecker.fetch(); }
        }, new Tasks.Done<UpdateChecker.Info>() {
            public void on(UpdateChecker.Info info) {
                UpdateDialog.this.info = info;
                // A newer version reuses a cached package if one is ready, skipping the download
                // step.
                if (UpdateChecker.isNewer(info, host)) {
                    // 有新版：看缓存安装包是否就绪
                    apk = UpdateChecker.readyFile(host, info);
                    state = (apk != null) ? S_INSTALL : S_READY;
                } else {
                    state = S_LATEST;
                }
                render();
            }
        }, new Tasks.Fail() {
            public void on(Exception e) {
                // The exception message becomes errorText, with a generic text when it is null.
                errorText = (e.getMessage() == null) ? "网络请求失败" : e.getMessage();
                state = S_ERROR; render();
            }
        });
    }

    /** 后台下载，完成后进入可安装状态。 */
    private void startDownload() {
        // Resetting lastPercent makes a restarted download redraw from the first callback.
        state = S_DOWNLOADING; lastPercent = -1; errorText = null; render();
        bar.setProgress(0);
        percentLine.setText("准备下载…");
        Tasks.go(host, new Tasks.Job<File>() {
            public File run() throws Exception {
                return UpdateChecker.download(host, info, new UpdateChecker.Progress() {
                    public void on(final long done, final long total) {
                        // Progress is posted with runOnUiThread because views may only be touched
                        // on the UI thread.
                        host.runOnUiThread(new Runnable() {
                            public void run() {
                                // Drops progress that arrives after the state has left
                                // S_DOWNLOADING.
                                if (state != S_DOWNLOADING) return;
                                // With done=512 and total=2048 this gives 25; unknown total (≤0)
                                // keeps the bar as is and shows plain "下载中…" text.
                                int pct = (total > 0) ? (int) Math.min(100, done * 100 / total) : 0;
                                // Identical percentages skip redraws only when the total is known.
                                if (total > 0 && pct == lastPercent) return;
                                lastPercent = pct;
                                if (total > 0) bar.setProgress(pct);
                                primary.setText(total > 0 ? ("下载中 " + pct + "%") : "下载中…");
                                percentLine.setText(total > 0 ? (pct + "%") : "下载中…");
                            }
                        });
                    }
                });
            }
        }, new Tasks.Done<File>() {
            public void on(File file) {
                apk = file; bar.setProgress(100);
                state = S_INSTALL; render();
            }
        }, new Tasks.Fail() {
            public void on(Exception e) {
                apk = null;
                errorText = "下载失败：" + (e.getMessage() == null ? "未知原因" : e.getMessage());
                // Falls back to S_READY so the primary button restarts the download; the retry
                // label has to be set after render(), which would otherwise reset it.
                state = S_READY; render();
                primary.setText("重试下载");
            }
        });
    }

    private void doInstall() {
        // A stale or missing apk is looked up again from the cache; if none is found the toast
        // tells the user and reload() rechecks from scratch.
        if (apk == null || !apk.isFile())
            apk = (info == null) ? null : UpdateChecker.readyFile(host, info);
        if (apk == null) { Ui.toast(host, "安装包已丢失，请重新下载"); reload(); return; }
        // Without install permission the path is persisted and the user is sent to settings;
        // onHostResume() continues the install after they return.
        if (!UpdateChecker.canInstall(host)) {
            pendingPermission = true;
            prefs(host).edit().putString(PREF_PENDING_APK, apk.getAbsolutePath()).apply();
            new AlertDialog.Builder(host)
                    .setTitle("需要允许安装应用")
                    .setMessage("请在接下来的页面打开「允许来自此来源的应用」，返回后会自动继续安装。")
                    .setPositiveButton("去设置", (d, w) -> UpdateChecker.openInstallPermission(host))
                    .setNegativeButton("取消", null).show();
            return;
        }
        // The pending path is cleared and the target version recorded before install(), so
        // onHostResume() can judge the outcome on return.
        prefs(host).edit().remove(PREF_PENDING_APK)
                .putInt(PREF_INSTALL_TARGET, info == null ? 0 : info.versionCode)
                .apply();
        UpdateChecker.install(host, apk);
    }
}
