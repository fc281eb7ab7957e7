// Stand-in for MPAndroidChart 2.x YAxis: the settings LineChart draws a y axis with.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.YAxisValueFormatter;

import java.util.Locale;

public class YAxis {

    private boolean enabled = true;
    private int labelCount = 6;
    private boolean drawAxisLine = true;
    private int textColor = Color.BLACK;
    private int gridColor = Color.GRAY;
    private float textSize = 10f;
    private float xOffset = 5f;
    private YAxisValueFormatter valueFormatter;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Evenly spaced labels are drawn whether or not force is set. */
    public void setLabelCount(int count, boolean force) {
        labelCount = Math.max(2, Math.min(25, count));
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return drawAxisLine;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    /** Text size in dp, kept between 6 and 24 as the library does. */
    public void setTextSize(float size) {
        textSize = Math.max(6f, Math.min(24f, size));
    }

    public float getTextSize() {
        return textSize;
    }

    public void setValueFormatter(YAxisValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setXOffset(float offset) {
        xOffset = offset;
    }

    public float getXOffset() {
        return xOffset;
    }

    public String getFormattedLabel(float value) {
        if (valueFormatter != null) {
            return valueFormatter.getFormattedValue(value, this);
        }
        // With no formatter, labels always get one decimal, where the library picks the number of
        // decimals from the label spacing.
        return String.format(Locale.getDefault(), "%.1f", value);
    }
}
