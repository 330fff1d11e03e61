/*
 * Launcher. Asks for privacy consent first (nothing else runs until the user agrees), shows the
 * onboarding once, then the main page: a bottom bar over the tab screens 首页 (0), 牛群 (1, the
 * cattle list), 识别 (2) and 我的 (3). The shown tab gets onShow on every switch and resume, and
 * activity results are passed to it. The update check runs once after consent.
 */
package com.tordadex.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 主页：同意隐私政策 → 引导页 → 底栏四个 tab。 */
public class MainActivity extends Activity {
    private static final String[] LABELS = {"首页", "牛群", "识别", "我的"};
    private static final int[] ICONS = {R.drawable.ic_home, R.drawable.ic_cow_tab,
            R.drawable.ic_recognize, R.drawable.ic_mine};
    private static final int[] ICONS_ON = {R.drawable.ic_home_fill, R.drawable.ic_cow_tab_on,
            R.drawable.ic_recognize, R.drawable.ic_mine_fill};
    /** 牛群 tab 的列：编号 / 名称 / 品种。 */
    private static final String HERD_COLUMNS = "[{\"key\":\"cattleNo\",\"label\":\"编号\"},"
            + "{\"key\":\"nickname\",\"label\":\"名称\"},{\"key\":\"breed\",\"label\":\"品种\"}]";

    private TabScreen[] tabs;
    /** 每个 tab 的根视图只取一次：getView 每次都会新包一层滚动外壳。 */
    private View[] views;
    private FrameLayout content;
    private LinearLayout bar;
    private int current = -1;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        if (Consent.hasConsented(this)) start(savedInstanceState == null);
        else askConsent();
    }

    private void askConsent() {
        LinearLayout box = Ui.column(this);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), 0);
        box.addView(UiV7.muted(this, "使用前请阅读并同意《隐私政策》与《用户协议》，我们仅为估重、识别与账号服务处理必要的信息。"));
        box.addView(UiV7.link(this, "《隐私政策》", v -> browse(Consent.PRIVACY_URL)));
        box.addView(UiV7.link(this, "《用户协议》", v -> browse(Consent.TERMS_URL)));
        new AlertDialog.Builder(this).setTitle("隐私政策与用户协议").setView(box).setCancelable(false)
                .setPositiveButton("同意", (d, w) -> { Consent.mark(this); start(true); })
                .setNegativeButton("不同意", (d, w) -> finish())
                .show();
    }

    private void browse(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Ui.toast(this, "请在浏览器中打开 " + url);
        }
    }

    private void start(boolean checkUpdate) {
        tabs = new TabScreen[]{new HomeScreen(this), herdTab(), new RecognizeScreen(this), new MineScreen(this)};
        views = new View[tabs.length];
        for (int i = 0; i < tabs.length; i++) views[i] = tabs[i].getView();
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        content = new FrameLayout(this);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(UiV7.divider(this));
        bar = Ui.row(this);
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            LinearLayout item = Ui.column(this);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, Ui.dp(this, 6), 0, Ui.dp(this, 6));
            ImageView icon = new ImageView(this);
            item.addView(icon, new LinearLayout.LayoutParams(Ui.dp(this, 24), Ui.dp(this, 24)));
            TextView label = UiV7.text(this, LABELS[i], 11, 0xFF55655B, 400);
            label.setGravity(Gravity.CENTER);
            item.addView(label);
            item.setOnClickListener(v -> selectTab(idx));
            bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        root.addView(bar);
        setContentView(root);
        selectTab(0);
        if (!Onboarding.seen(this)) startActivity(new Intent(this, OnboardingActivity.class));
        if (checkUpdate) UpdateChecker.autoCheck(this);
    }

    /** 牛群：/cattle/list，点行进入牛只档案。 */
    private TabScreen herdTab() {
        final ListActivity.Page list = new ListActivity.Page(this, "/cattle/list", "page=1&pageSize=20",
                HERD_COLUMNS, true);
        final LinearLayout box = Ui.column(this);
        TextView title = UiV7.text(this, "我的牛群", 18, 0xFF1A211C, 700);
        title.setPadding(Ui.dp(this, 16), Ui.dp(this, 14), Ui.dp(this, 16), Ui.dp(this, 6));
        box.addView(title);
        box.addView(list.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        return new TabScreen() {
            @Override public View getView() { return box; }
            @Override public void onShow() { list.onShow(); }
            @Override public boolean onActivityResult(int rq, int res, Intent data) {
                return list.onActivityResult(rq, res, data);
            }
        };
    }

    /** 切换到第 index 个 tab（0 首页、1 牛群、2 识别、3 我的）。 */
    public void selectTab(int index) {
        if (tabs == null || index < 0 || index >= tabs.length) return;
        current = index;
        content.removeAllViews();
        content.addView(views[index], new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        for (int i = 0; i < bar.getChildCount(); i++) {
            LinearLayout item = (LinearLayout) bar.getChildAt(i);
            ((ImageView) item.getChildAt(0)).setImageResource(i == index ? ICONS_ON[i] : ICONS[i]);
            ((TextView) item.getChildAt(1)).setTextColor(i == index ? 0xFF16834A : 0xFF55655B);
        }
        tabs[index].onShow();
    }

    @Override protected void onResume() {
        super.onResume();
        if (tabs != null && current >= 0) tabs[current].onShow();
        UpdateDialog.onHostResume(this);
    }

    @Override protected void onActivityResult(int rq, int res, Intent data) {
        super.onActivityResult(rq, res, data);
        if (tabs != null && current >= 0) tabs[current].onActivityResult(rq, res, data);
    }
}
