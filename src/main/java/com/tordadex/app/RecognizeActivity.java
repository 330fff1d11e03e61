/*
 * Full-screen page with a top bar over a RecognizeScreen that fills the remaining height. Each
 * resume calls the screen's onShow(), and activity results are passed through to it.
 */
package com.tordadex.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.LinearLayout;

/** 牛脸识别页。承载 RecognizeScreen。 */
public class RecognizeActivity extends Activity {
    private RecognizeScreen screen;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiV7.edgeToEdgeLight(this);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Color.WHITE);
        root.addView(UiV7.topBar(this, "牛脸识别"));
        screen = new RecognizeScreen(this);
        root.addView(screen.getView(), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    @Override protected void onResume() { super.onResume(); if (screen != null) screen.onShow(); }

    /**
     * Results of activities started from this activity arrive here, so passing them on is the
     * screen's only way to receive them.
     */
    @Override protected void onActivityResult(int rq, int res, Intent data) {
        super.onActivityResult(rq, res, data);
        if (screen != null) screen.onActivityResult(rq, res, data);
    }
}
