/*
 * Draws a weight series as an Android line chart: a shaded area, a polyline, a dot per value, one
 * highlighted callout pill and up to four bottom labels. setSeries and setEmptyText store state,
 * update the accessibility description and request a redraw. onDraw fills the xs/ys fields once
 * per pass, and the area, line, dots, pill and label passes all read those coordinates. NaN values
 * are skipped, so the line joins the valid points on either side. With fewer than two valid
 * values, only the empty text is drawn.
 */
package com.tordadex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

public class TrendChart extends View {
    private float[] values;
    private String[] labels;
    /**
     * A negative or out-of-range value makes onDraw fall back to the last index, or to the last
     * valid point if that one is NaN.
     */
    private int highlight = -1;
    private String emptyText = "记录不足，暂不画趋势";
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotCore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint areaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tipText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path areaPath = new Path();
    private final Path linePath = new Path();
    private final RectF pillRect = new RectF();
    /**
     * Cached gradient, reused while the truncated plot top and bottom stay the same.
     */
    private LinearGradient areaShader;
    private int shaderTop = -1;
    private int shaderBottom = -1;

    public TrendChart(Context context) {
        super(context);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Ui.dp(context, 2.2f));
        linePaint.setColor(0xff16834a);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        dotHalo.setStyle(Paint.Style.FILL);
        dotHalo.setColor(0xffffffff);
        dotCore.setStyle(Paint.Style.FILL);
        dotCore.setColor(0xff16834a);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(Math.max(1, Ui.dp(context, 0.5f)));
        gridPaint.setColor(0xfff1f5f2);
        labelPaint.setColor(0xff5c6a61);
        labelPaint.setTextSize(Ui.sp(context, 10.5f));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        tipBg.setStyle(Paint.Style.FILL);
        tipBg.setColor(0xff16834a);
        tipText.setColor(0xffffffff);
        tipText.setTextSize(Ui.sp(context, 11f));
        tipText.setTextAlign(Paint.Align.CENTER);
        tipText.setFakeBoldText(true);
    }

    /**
     * Both arrays are kept by reference, not copied, so later changes to them show up on the next
     * draw. Labels are drawn only when labels.length equals values.length. A null or empty
     * highlightText makes the pill show the highlighted value in kg instead.
     */
    public void setSeries(float[] values, String[] labels, int highlight, String highlightText) {
        this.values = values;
        this.labels = labels;
        this.highlight = highlight;
        this.highlightText = highlightText;
        setContentDescription(describeSeries());
        invalidate();
    }

    private String highlightText;

    public void setEmptyText(String text) {
        // Null becomes an empty string, so onDraw never receives null text.
        this.emptyText = text == null ? "" : text;
        setContentDescription("体重趋势图：" + emptyText);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) return;
        // Checked before any range math, so min and max below are always set from at least two
        // real values.
        if (validCount() < 2) {
            labelPaint.setColor(0xff5c6a61);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(emptyText, width / 2f, height / 2f + Ui.dp(getContext(), 4), labelPaint);
            return;
        }
        float left = Ui.dp(getContext(), 8);
        float right = width - Ui.dp(getContext(), 8);
        // The 26dp top margin leaves room for the callout pill, and the 22dp bottom margin leaves
        // room for the labels.
        float top = Ui.dp(getContext(), 26);
        float bottom = height - Ui.dp(getContext(), 22);
        // Keeps the plot size positive on views too small for the margins.
        float w = Math.max(1f, right - left);
        float h = Math.max(1f, bottom - top);

        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (Float.isNaN(v)) continue;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        // A flat series gets an artificial range. For example, all values of 70 give 69..71, then
        // padding gives 68.68..71.32, so the line sits at mid-height.
        if (max - min < 0.01f) {
            max += 1f;
            min -= 1f;
        }
        // Leave some vertical room above and below the extreme values
        float pad = (max - min) * 0.16f;
        // For example, a range of 60..70 has pad 1.6, which gives 58.4..71.6.
        min -= pad;
        max += pad;

        // Three grid lines, at the plot top, middle and bottom.
        for (int i = 0; i < 3; i++) {
            float y = top + (i / 2f) * h;
            canvas.drawLine(left, y, right, y, gridPaint);
        }

        int count = 0;
        for (int i = 0; i < values.length; i++) if (!Float.isNaN(values[i])) count++;
        // The coordinate buffers are reused across draws and reallocated only when the series
        // length changes.
        if (xs == null || xs.length != values.length) {
            xs = new float[values.length];
            ys = new float[values.length];
        }
        // Valid points are spread evenly; missing values stay NaN and are skipped
        int index = 0;
        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (Float.isNaN(v)) {
                xs[i] = Float.NaN;
                ys[i] = Float.NaN;
                continue;
            }
            // X spacing follows the order among valid points, not the raw index. With five valid
            // values the ratios are 0, 0.25, 0.5, 0.75 and 1.
            float ratio = count <= 1 ? 0f : index / (float) (count - 1);
            xs[i] = left + ratio * w;
            // Inverted because canvas y grows downward, so the largest value maps nearest to top.
            ys[i] = top + (1f - (v - min) / (max - min)) * h;
            index++;
        }

        areaPath.reset();
        boolean started = false;
        float firstX = 0;
        float lastX = 0;
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(xs[i])) continue;
            if (!started) {
                // The area rises from the baseline at the first point, follows the points, then
                // drops to the baseline at the last point and closes.
                areaPath.moveTo(xs[i], bottom);
                areaPath.lineTo(xs[i], ys[i]);
                firstX = xs[i];
                started = true;
            } else {
                areaPath.lineTo(xs[i], ys[i]);
            }
            lastX = xs[i];
        }
        if (started) {
            areaPath.lineTo(lastX, bottom);
            areaPath.lineTo(firstX, bottom);
            areaPath.close();
            int topInt = (int) top;
            int bottomInt = (int) bottom;
            // Rebuild the fill gradient only when the plot bounds change
            if (areaShader == null || shaderTop != topInt || shaderBottom != bottomInt) {
                // The same colour fades from partly opaque at the plot top to fully transparent at
                // the bottom.
                areaShader = new LinearGradient(0, top, 0, bottom, 0x2E16834A, 0x0016834A, Shader.TileMode.CLAMP);
                shaderTop = topInt;
                shaderBottom = bottomInt;
            }
            areaPaint.setShader(areaShader);
            canvas.drawPath(areaPath, areaPaint);
        }

        linePath.reset();
        started = false;
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(xs[i])) continue;
            if (!started) {
                linePath.moveTo(xs[i], ys[i]);
                started = true;
            } else {
                linePath.lineTo(xs[i], ys[i]);
            }
        }
        if (started) canvas.drawPath(linePath, linePaint);

        float coreR = Ui.dp(getContext(), 3.2f);
        // The white disc is 1.25 times the green one and is drawn first, so a white ring shows
        // around each green centre. For example, coreR 3.2dp gives haloR 4dp.
        float haloR = coreR * 2f / 1.6f;
        for (int i = 0; i < values.length; i++) {
            if (Float.isNaN(xs[i])) continue;
            canvas.drawCircle(xs[i], ys[i], haloR, dotHalo);
            canvas.drawCircle(xs[i], ys[i], coreR, dotCore);
        }

        int highlighted = highlight;
        if (highlighted < 0 || highlighted >= values.length) highlighted = values.length - 1;
        // At least two valid points exist here, so this backward scan always finds one.
        if (Float.isNaN(xs[highlighted])) {
            for (int i = values.length - 1; i >= 0; i--) if (!Float.isNaN(xs[i])) { highlighted = i; break; }
        }
        if (!Float.isNaN(xs[highlighted])) {
            String text = highlightText;
            // Falls back to Ui.num with 0 as its second argument, plus the unit.
            if (text == null || text.isEmpty()) text = Ui.num(values[highlighted], 0) + "kg";
            float tw = tipText.measureText(text) + Ui.dp(getContext(), 16);
            float th = Ui.dp(getContext(), 22);
            // Centres the pill on the point, keeping it 2dp inside the view edges. If the pill is
            // wider than the view, the upper bound equals the lower bound and the pill's left edge
            // is pinned at 2dp.
            float rx = clamp(xs[highlighted] - tw / 2f, Ui.dp(getContext(), 2), Math.max(Ui.dp(getContext(), 2), width - tw - Ui.dp(getContext(), 2)));
            // Sits 9dp above the point but never closer than 2dp to the view top.
            float ry = Math.max(Ui.dp(getContext(), 2), ys[highlighted] - th - Ui.dp(getContext(), 9));
            pillRect.set(rx, ry, rx + tw, ry + th);
            canvas.drawRoundRect(pillRect, th / 2f, th / 2f, tipBg);
            // The 4dp baseline offset roughly centres the text vertically in the pill.
            canvas.drawText(text, pillRect.centerX(), pillRect.centerY() + Ui.dp(getContext(), 4), tipText);
        }

        if (labels != null && labels.length == values.length) {
            int[] idx = pickLabelIndexes(values.length);
            for (int n = 0; n < idx.length; n++) {
                int at = idx[n];
                if (at < 0 || at >= labels.length) continue;
                String t = labels[at];
                if (t == null || t.isEmpty() || Float.isNaN(xs[at])) continue;
                float tw = labelPaint.measureText(t);
                // Labels are clamped so their full width stays between the plot margins, and their
                // baseline is 6dp above the view bottom.
                canvas.drawText(t, clamp(xs[at], left + tw / 2f, right - tw / 2f), height - Ui.dp(getContext(), 6), labelPaint);
            }
        }
    }

    private float[] xs;
    private float[] ys;

    /**
     * Returns up to four indexes. For example, n=10 gives mid=3 and mid2=6, which yields 0, 3, 6
     * and 9. With n=4 all four indexes are returned.
     */
    private int[] pickLabelIndexes(int n) {
        if (n <= 1) return new int[]{0};
        if (n == 2) return new int[]{0, 1};
        if (n == 3) return new int[]{0, 1, 2};
        int mid = n / 3;
        int mid2 = (n - 1) - mid;
        return new int[]{0, mid, mid2, n - 1};
    }

    private String describeSeries() {
        // Uses its own fixed text rather than emptyText.
        if (values == null || validCount() < 2) return "体重趋势图：记录不足，暂不画趋势";
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        float latest = 0;
        int count = 0;
        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (Float.isNaN(v)) continue;
            if (v < min) min = v;
            if (v > max) max = v;
            // Ends as the last non-NaN value in array order.
            latest = v;
            count++;
        }
        return "体重趋势图：" + count + " 次记录，"
                + "最低 " + Ui.num(min, 1) + " 公斤，"
                + "最高 " + Ui.num(max, 1) + " 公斤，"
                + "最近 " + Ui.num(latest, 1) + " 公斤";
    }

    private int validCount() {
        if (values == null) return 0;
        int count = 0;
        for (int i = 0; i < values.length; i++) if (!Float.isNaN(values[i])) count++;
        return count;
    }

    /**
     * The lower bound is checked first, so when min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }
}
