/*
 * 更多服务 page opened from the home grid: one row per service the app has, each opening its
 * existing screen. The count entry follows Build.showCount, as on the recognize screen.
 */
package com.tordadex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

/** 更多服务：估重、牛脸识别、数一数、保险、金融、充值。 */
public class MoreServicesActivity extends Activity {

    /**
     * Builds the whole screen in code each time the activity is created; no layout resource or
     * saved state is read.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, "更多服务"));
        LinearLayout page = UiV7.page(this);
        LinearLayout tools = UiV7.cardPlain(this);
        tools.addView(UiV7.menuRow(this, R.drawable.ic_camera, "拍照估重", "一拍知道牛多重",
                v -> CameraActivity.open(this)));
        // A divider goes in front of every row after the first, so the card never starts or ends
        // with a divider.
        tools.addView(UiV7.divider(this));
        tools.addView(UiV7.menuRow(this, R.drawable.ic_recognize, "牛脸识别", "认出是哪头牛，新牛自动建档",
                v -> startActivity(new Intent(this, RecognizeActivity.class))));
        // Build.showCount is read only here, once per creation, so a change takes effect only when
        // the activity is recreated; the divider and the row are skipped together.
        if (Build.showCount(this)) {
            tools.addView(UiV7.divider(this));
            tools.addView(UiV7.menuRow(this, R.drawable.ic_scan, "数一数（牛群 / 羊群）", "选一段视频，自动数数量",
                    v -> startActivity(new Intent(this, CountActivity.class))));
        }
        tools.addView(UiV7.divider(this));
        tools.addView(UiV7.menuRow(this, R.drawable.ic_shield_check, "保险服务", "保单与牛只登记",
                v -> startActivity(new Intent(this, InsuranceActivity.class))));
        tools.addView(UiV7.divider(this));
        tools.addView(UiV7.menuRow(this, R.drawable.ic_circle_yuan, "金融服务", "养殖金融",
                v -> startActivity(new Intent(this, FinanceActivity.class))));
        tools.addView(UiV7.divider(this));
        tools.addView(UiV7.menuRow(this, R.drawable.ic_coins_growth, "充值", "会员套餐与点数包",
                v -> startActivity(new Intent(this, RechargeActivity.class))));
        // The card joins the page only after all its rows are added.
        page.addView(tools);
        // A height of 0 with weight 1 makes the scroll area take all space left below the top bar,
        // which stays fixed outside it.
        root.addView(UiV7.scroll(this, page), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }
}
