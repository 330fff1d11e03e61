/*
 * Draws the scanner viewfinder as four rounded corner brackets, rebuilding one reused Path on each
 * draw. Each bracket runs along one edge, curves through the corner and runs along the other edge.
 * The leg length shrinks with the view: in a 200×300 pixel view where the 44dp cap is 132 pixels,
 * each leg is min(132, 200/4) = 50 pixels.
 */
package com.tordadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** 扫码取景框：只画四角对焦指示。 */
public class ViewfinderView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public ViewfinderView(Context c) {
        super(c);
        paint.setStyle(Paint.Style.STROKE);
        // 近不透明的白色描边
        paint.setColor(0xF2FFFFFF);
        paint.setStrokeWidth(Ui.dp(c, 2.5f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth(), h = getHeight();
        // Nothing is drawn before layout gives the view a size.
        if (w <= 0 || h <= 0) return;
        float m = Ui.dp(getContext(), 8);                       // 取景框内边距
        float len = Math.min(Ui.dp(getContext(), 44), Math.min(w, h) / 4f); // 角线长
        float r = Ui.dp(getContext(), 12);                       // 圆角
        path.reset();
        // 左上
        path.moveTo(m, m + len); path.lineTo(m, m + r);
        // The quadratic control point sits on the box corner, so each bend is a curve of radius r;
        // the other three corners repeat this shape mirrored.
        path.quadTo(m, m, m + r, m); path.lineTo(m + len, m);
        // 右上
        path.moveTo(w - m - len, m); path.lineTo(w - m - r, m);
        path.quadTo(w - m, m, w - m, m + r); path.lineTo(w - m, m + len);
        // 右下
        path.moveTo(w - m, h - m - len); path.lineTo(w - m, h - m - r);
        path.quadTo(w - m, h - m, w - m - r, h - m); path.lineTo(w - m - len, h - m);
        // 左下
        path.moveTo(m + len, h - m); path.lineTo(m + r, h - m);
        path.quadTo(m, h - m, m, h - m - r); path.lineTo(m, h - m - len);
        canvas.drawPath(path, paint);
    }
}
