// Stand-in for MPAndroidChart 2.x XAxis: the settings LineChart draws the x axis with.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {

    /**
     * Lacks the library's inside and both-sided positions.
     */
    public enum XAxisPosition { TOP, BOTTOM }

    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.TOP;
    private int axisLineColor = Color.GRAY;

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setPosition(XAxisPosition pos) {
        position = pos;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setAxisLineColor(int color) {
        axisLineColor = color;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }
}
