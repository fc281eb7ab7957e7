// Stand-in for MPAndroidChart 2.x LineChart: keeps its LineData and axis settings and draws the
// line (optionally filled), the left/right y-axis labels and grid, and the x axis line.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Draws the data but has no touch handling of its own, so there is no zoom, drag or value
 * highlight as in MPAndroidChart, and the zoom flags are stored but never read. No x-axis labels
 * are drawn. The y labels run evenly from the data minimum to the maximum, where the library picks
 * rounded steps and adds space above and below the data.
 */
public class LineChart extends View {

    private LineData data;
    private String noDataText = "No chart data available.";
    private String description = "Description";
    /**
     * Kept only for its settings and never drawn, unlike the library, which draws a legend by
     * default.
     */
    private final Legend legend = new Legend();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final XAxis xAxis = new XAxis();
    private boolean drawGridBackground = true;
    private boolean pinchZoom;
    private boolean doubleTapToZoom = true;
    private float yMin;
    private float yMax;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setHardwareAccelerationEnabled(boolean enabled) {
        setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public LineData getData() {
        return data;
    }

    public Legend getLegend() {
        return legend;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDescription(String desc) {
        description = desc;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    /** Recomputes the y range from the entries, as the library does before a redraw. */
    public void notifyDataSetChanged() {
        boolean first = true;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                for (Entry e : set.getYVals()) {
                    if (first || e.getVal() < yMin) yMin = e.getVal();
                    if (first || e.getVal() > yMax) yMax = e.getVal();
                    first = false;
                }
            }
        }
        if (first) {
            yMin = 0;
            yMax = 0;
        }
        if (yMax - yMin < 1f) {
            yMax += 0.5f;
            yMin -= 0.5f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        boolean empty = true;
        if (data != null) {
            for (LineDataSet set : data.getDataSets()) {
                empty &= set.getEntryCount() == 0;
            }
        }
        if (empty) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(12 * density);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }

        // content area: room for the y labels on the enabled sides and for the x axis
        float left = 10 * density;
        float right = getWidth() - 10 * density;
        if (axisLeft.isEnabled()) left += labelWidth(axisLeft, density) + axisLeft.getXOffset() * density;
        if (axisRight.isEnabled()) right -= labelWidth(axisRight, density) + axisRight.getXOffset() * density;
        float top = 10 * density;
        float bottom = getHeight() - 10 * density;
        if (description != null && description.length() > 0) bottom -= 12 * density;

        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(left, top, right, bottom, paint);
        }
        drawYAxis(canvas, axisLeft, left, top, right, bottom, density, true);
        drawYAxis(canvas, axisRight, left, top, right, bottom, density, false);

        int xCount = Math.max(2, data.getXValCount());
        float xStep = (right - left) / (xCount - 1);
        paint.setStrokeWidth(density);
        paint.setColor(xAxis.getAxisLineColor());
        if (xAxis.isDrawGridLinesEnabled()) {
            for (int i = 0; i < xCount; i++) {
                canvas.drawLine(left + i * xStep, top, left + i * xStep, bottom, paint);
            }
        }
        float axisY = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM ? bottom : top;
        canvas.drawLine(left, axisY, right, axisY, paint);

        for (LineDataSet set : data.getDataSets()) {
            if (set.getEntryCount() == 0) continue;
            Path line = new Path();
            Path fill = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getYVals().get(i);
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) {
                    line.moveTo(x, y);
                    fill.moveTo(x, bottom);
                } else {
                    line.lineTo(x, y);
                }
                fill.lineTo(x, y);
                if (i == set.getEntryCount() - 1) fill.lineTo(x, bottom);
            }
            if (set.isDrawFilledEnabled()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.getColor());
            paint.setStrokeWidth(density);
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(9 * density);
            for (Entry e : set.getYVals()) {
                float x = left + e.getXIndex() * xStep;
                float y = bottom - (e.getVal() - yMin) / (yMax - yMin) * (bottom - top);
                if (set.isDrawCirclesEnabled()) canvas.drawCircle(x, y, 4 * density, paint);
                // Point values use the left axis's formatter, where the library uses the data
                // set's own value formatter.
                if (set.isDrawValuesEnabled()) canvas.drawText(axisLeft.getFormattedLabel(e.getVal()), x, y - 6 * density, paint);
            }
        }

        if (description != null && description.length() > 0) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(9 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description, getWidth() - 10 * density, getHeight() - 10 * density, paint);
        }
    }

    private float labelWidth(YAxis axis, float density) {
        paint.setTextSize(axis.getTextSize() * density);
        return Math.max(paint.measureText(axis.getFormattedLabel(yMin)), paint.measureText(axis.getFormattedLabel(yMax)));
    }

    private void drawYAxis(Canvas canvas, YAxis axis, float left, float top, float right, float bottom,
                           float density, boolean onLeft) {
        if (!axis.isEnabled()) return;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(density);
        paint.setTextSize(axis.getTextSize() * density);
        paint.setTextAlign(onLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float labelX = onLeft ? left - axis.getXOffset() * density : right + axis.getXOffset() * density;
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            float value = yMin + (yMax - yMin) * i / (count - 1);
            float y = bottom - (bottom - top) * i / (count - 1);
            paint.setColor(axis.getGridColor());
            canvas.drawLine(left, y, right, y, paint);
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getFormattedLabel(value), labelX, y + paint.getTextSize() / 3, paint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(axis.getGridColor());
            float x = onLeft ? left : right;
            canvas.drawLine(x, top, x, bottom, paint);
        }
    }
}
