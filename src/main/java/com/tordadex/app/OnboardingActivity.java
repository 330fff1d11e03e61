/*
 * Shows a three-page first-launch tour in a full-screen FrameLayout, with a horizontally scrolling
 * strip of pages, a skip button at the top end, and a bottom bar holding progress chips, an "n /
 * 3" label and a next/start button. Pages change by two paths: onAction scrolls one page ahead,
 * and scroll events are debounced into snapRunnable, which snaps to the nearest page within one of
 * the page held at touch-down. Both paths end in showPage, which keeps current, the chips, the
 * label, the button text and the skip visibility in step. Skip, or the button on the last page,
 * marks Onboarding as seen and closes the activity.
 */
package com.tordadex.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首启引导：三屏 HorizontalScrollView + 手动吸附（左右滑切页 / 下一步 / 底部进度）。
 *
 * 内部私有 Pager 类扩展 HorizontalScrollView，覆写 fling() 为空实现去掉惯性，
 * 再用 setOnScrollChangeListener 在滚动停稳后吸附到最近页（距上次按下页 ±1 限制，杜绝甩页跳两屏）。
 *
 * 插图按设备尺寸自适应：插图高度 = min(dp(330), 屏高×ratio)，竖屏 40%、横屏 18%。
 * 状态栏由 UiV7.statusBar 补高。
 */
public class OnboardingActivity extends Activity {

    /**
     * The chip loop, the page label, the last-page checks and the snap bounds all use this count,
     * so it has to match the number of buildPage calls in onCreate.
     */
    private static final int PAGE_COUNT = 3;
    // 插图最大高度（dp）
    private static final int ART_HEIGHT_DP = 330;
    // 状态栏之下、插图之上的顶部留白（dp）
    private static final int TOP_RESERVED_DP = 48;

    private HorizontalScrollView pager;
    private LinearLayout dotsBox;
    private TextView pageLabel;
    private TextView actionBtn;
    private TextView skipBtn;

    private int pageWidth;   // 单页宽 = 屏宽（Pager 内每页 = pageWidth）
    private int pagePadX;    // 每页水平内边距（px），宽屏时把内容收在 720dp 内居中
    private int current = 0;
    private int pageAtTouchDown = 0; // ACTION_DOWN 时的页，用于在“手指停稳”后限制吸附跳页 ±1
    private boolean landscape;       // 当前是否横屏（插图按比例收缩）
    private int artHeight;           // 当前插图高度（屏高×ratio 与 ART_HEIGHT_DP 的较小者）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        // 系统导航条与引导背景同色
        getWindow().setNavigationBarColor(0xFFEEF8F1);

        // Every layout size is computed once here from the display metrics, which is why a
        // configuration change rebuilds the whole activity rather than adjusting it.
        pageWidth = getResources().getDisplayMetrics().widthPixels;
        int screenH = getResources().getDisplayMetrics().heightPixels;
        // 横屏按比例收缩插图，保证标题+副文案在可视区内
        landscape = screenH < pageWidth;
        // Example, if Ui.dp(330) comes to 990 px: a 1080×2340 portrait screen gives min(990, 936)
        // = 936, and a 2340×1080 landscape screen gives min(990, 194) = 194.
        artHeight = Math.min(Ui.dp(this, ART_HEIGHT_DP), Math.round(screenH * (landscape ? 0.18f : 0.4f)));
        // Example, if dp(720) is 2160 px: a 2400 px wide screen gets (2400 − 2160) / 2 = 120 px on
        // each side, while on a 1080 px phone the difference is negative, so the 20 dp floor
        // applies.
        pagePadX = Math.max(Ui.dp(this, 20), (pageWidth - Ui.dp(this, 720)) / 2);

        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(0xFFEEF8F1);

        pager = new Pager(this);
        pager.setHorizontalScrollBarEnabled(false);
        pager.setOverScrollMode(View.OVER_SCROLL_NEVER);
        pager.setFillViewport(true);
        // Returning false leaves scrolling to the scroll view; the listener only records the page
        // at finger-down, and the snap uses it to reach neighbouring pages only.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    pageAtTouchDown = current;
                }
                return false;
            }
        });

        // The strip wraps its three pages, each pageWidth wide, so page i sits at scrollX = i ×
        // pageWidth.
        LinearLayout strip = new LinearLayout(this);
        strip.setOrientation(LinearLayout.HORIZONTAL);
        strip.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        strip.addView(buildPage(R.drawable.onboarding_1,
                "拍张照，\n秒知牛体重",
                "一张牛侧面照，就能估出体重与体尺。结果是算法估算值，不冒充秤实测值。"));
        strip.addView(buildPage(R.drawable.onboarding_2,
                "扫个牛脸，认得出是哪头",
                "牛脸识别自动对上档案；没见过的牛会当场新建档案，越用越准。"));
        strip.addView(buildPage(R.drawable.onboarding_3,
                "档案、记录、趋势都在一处",
                "估重历史、增重趋势、养殖场与防疫档案，同一份数据在手机、小程序、后台通用。"));
        pager.addView(strip);

        // Each scroll change, including those caused by smoothScrollTo, pushes snapRunnable back
        // to 140 ms later, so the snap runs only after scrolling has been quiet that long. The
        // snap's own scroll schedules one more run, which rounds to the page it already chose.
        pager.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override public void onScrollChange(View v, int scrollX, int scrollY, int oldX, int oldY) {
                if (pager == null) return;
                pager.removeCallbacks(snapRunnable);
                pager.postDelayed(snapRunnable, 140);
            }
        });
        overlay.addView(pager, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // 右上角“跳过”（前两屏显示，末屏隐藏）
        overlay.addView(buildSkip(), topEnd());

        // 底部操作区
        overlay.addView(buildBottom(), bottomCenter());

        setContentView(overlay);
        // This fills the page label, the button text and the chips, which start empty; it needs
        // the views created by buildBottom and buildSkip first.
        showPage(0);
    }

    @Override protected void onDestroy() {
        // Drops any pending snap so it cannot run against this activity's views after destruction.
        if (pager != null) pager.removeCallbacks(snapRunnable);
        super.onDestroy();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 横竖屏切换：按新方向重建引导
        recreate();
    }

    /** 通用扫页容器：无惯性 fling，只靠手动吸附实现“滑→停→吸附”。 */
    private static class Pager extends HorizontalScrollView {
        Pager(Context c) { super(c); }
        /**
         * With no momentum, the view stops where the finger lifts, and snapRunnable alone decides
         * which page it lands on.
         */
        @Override public void fling(int velocityX) {
            // no-op：抑制惯性甩出跨页
        }
    }

    /** 单页：顶部留白→插图→标题→副文案。 */
    private View buildPage(int artRes, String title, String sub) {
        LinearLayout page = Ui.column(this);
        // Each page is exactly pageWidth wide; the index-to-scrollX math in onAction and
        // snapRunnable depends on this.
        page.setLayoutParams(new LinearLayout.LayoutParams(
                pageWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        page.setPadding(pagePadX, 0, pagePadX, 0);

        // 顶部留白：状态栏 + TOP_RESERVED_DP
        View top = new View(this);
        top.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, UiV7.statusBar(this) + Ui.dp(this, TOP_RESERVED_DP)));
        page.addView(top);

        ImageView art = new ImageView(this);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, artHeight);
        ip.topMargin = Ui.dp(this, 8);
        art.setLayoutParams(ip);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 圆角底色衬托插图
        art.setBackground(Ui.rounded(0xFFF2F6F3, this, 20));
        // 按圆角背景裁切插图
        art.setClipToOutline(true);
        art.setImageResource(artRes);
        art.setContentDescription(title);
        page.addView(art);

        LinearLayout text = Ui.column(this);
        text.setPadding(Ui.dp(this, 2), Ui.dp(this, 24), Ui.dp(this, 2), 0);

        TextView h1 = UiV7.text(this, title, 24, 0xFF1A211C, 700);
        h1.setLetterSpacing(-0.02f);
        text.addView(h1);

        TextView p = UiV7.text(this, sub, 14, 0xFF55655B, 400);
        p.setLineSpacing(Ui.dp(this, 2), 1f);
        p.setPadding(0, Ui.dp(this, 8), 0, 0);
        text.addView(p);

        page.addView(text);
        return page;
    }

    /** 底部：进度 chip + 页计数 + 「下一步/开始使用」主按钮。 */
    private LinearLayout buildBottom() {
        LinearLayout bottom = Ui.column(this);
        // 横屏缩小底部 padding
        bottom.setPadding(Ui.dp(this, 20), 0, Ui.dp(this, 20), Ui.dp(this, landscape ? 12 : 24));

        LinearLayout meter = Ui.row(this);
        dotsBox = new LinearLayout(this);
        dotsBox.setOrientation(LinearLayout.HORIZONTAL);
        dotsBox.setGravity(Gravity.CENTER_VERTICAL);
        // Weight 1 lets the chips take the spare width and pushes pageLabel to the far end of the
        // row.
        meter.addView(dotsBox, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        pageLabel = UiV7.text(this, "", 11.5f, 0xFF55655B, 500);
        meter.addView(pageLabel);
        bottom.addView(meter, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        actionBtn = UiV7.primary(this, "下一步", new View.OnClickListener() {
            @Override public void onClick(View v) { onAction(); }
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(this, 48));
        bp.topMargin = Ui.dp(this, 16);
        bottom.addView(actionBtn, bp);
        return bottom;
    }

    /** 右上角「跳过」：前两屏显示，末屏隐藏。 */
    private TextView buildSkip() {
        skipBtn = UiV7.text(this, "跳过", 14, 0xFF55655B, 500);
        skipBtn.setGravity(Gravity.CENTER);
        // 触控目标至少 48×48dp
        skipBtn.setMinHeight(Ui.dp(this, 48));
        skipBtn.setMinWidth(Ui.dp(this, 48));
        skipBtn.setPadding(Ui.dp(this, 12), 0, Ui.dp(this, 12), 0);
        UiV7.press(skipBtn);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finishOnboarding(); }
        });
        return skipBtn;
    }

    /** 右上角「跳过」定位：Gravity.TOP|END，topMargin = 状态栏 + dp(4)，rightMargin dp(8)。 */
    private FrameLayout.LayoutParams topEnd() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        lp.topMargin = UiV7.statusBar(this) + Ui.dp(this, 4);
        lp.rightMargin = Ui.dp(this, 8);
        return lp;
    }

    /** 底栏浮层定位（居底）。 */
    private FrameLayout.LayoutParams bottomCenter() {
        return new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private void showPage(int index) {
        current = index;
        pageAtTouchDown = current; // 编程跳页后重置基准，避免下次手势误判
        renderDots();
        // Shown 1-based, for example index 1 reads "2 / 3".
        pageLabel.setText((current + 1) + " / " + PAGE_COUNT);
        // On the last index, PAGE_COUNT − 1 = 2, the button reads "开始使用" and skip is hidden.
        actionBtn.setText(current == PAGE_COUNT - 1 ? "开始使用" : "下一步");
        skipBtn.setVisibility(current == PAGE_COUNT - 1 ? View.GONE : View.VISIBLE);
    }

    /** 进度 chip：当前页拉长。 */
    private void renderDots() {
        if (dotsBox == null) return;
        // The chips are rebuilt on every call: the current one is 20 dp wide and the others 6 dp,
        // and the 999 radius turns each into a pill.
        dotsBox.removeAllViews();
        for (int i = 0; i < PAGE_COUNT; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    Ui.dp(this, i == current ? 20 : 6), Ui.dp(this, 6));
            lp.rightMargin = Ui.dp(this, 6);
            dot.setLayoutParams(lp);
            dot.setBackground(Ui.rounded(i == current ? 0xFF16834A : 0xFFCBD5CD, this, 999));
            dotsBox.addView(dot);
        }
    }

    /** “下一步”：滚到下一页；末屏“开始使用”→ 完成首启（设 seen + 关闭）。 */
    private void onAction() {
        // The button on the last page finishes the tour instead of scrolling.
        if (current >= PAGE_COUNT - 1) { finishOnboarding(); return; }
        if (pager != null && pageWidth > 0) {
            // showPage runs right away, so the chips and label update before the animation ends;
            // the scroll also schedules a snap, which settles on that same page.
            pager.smoothScrollTo((current + 1) * pageWidth, 0);
            showPage(current + 1);
        }
    }

    /** 滚动停稳后吸附到最近页（距按下页 ±1），并同步进度 / 按钮。 */
    private final Runnable snapRunnable = new Runnable() {
        @Override public void run() {
            if (pager == null || pageWidth <= 0) return;
            int x = pager.getScrollX();
            // Example: with pageWidth 1080, scrollX 1700 gives 1.57, which rounds to 2; if the
            // touch-down page was 0, hi is 1, so idx is clamped to 1.
            int idx = Math.round((float) x / pageWidth);
            // The bounds are one page either side of the touch-down page, kept within 0 and
            // PAGE_COUNT − 1.
            int lo = pageAtTouchDown > 0 ? pageAtTouchDown - 1 : 0;
            int hi = pageAtTouchDown < PAGE_COUNT - 1 ? pageAtTouchDown + 1 : PAGE_COUNT - 1;
            idx = Math.max(lo, Math.min(hi, idx));
            pager.smoothScrollTo(idx * pageWidth, 0);
            showPage(idx);
        }
    };

    private void finishOnboarding() {
        // The seen flag is written before the activity closes, so the tour is not shown again.
        Onboarding.mark(this);
        finish();
    }
}
