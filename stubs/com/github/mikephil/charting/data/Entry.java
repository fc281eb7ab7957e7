// Stand-in for MPAndroidChart 2.x Entry: a y value at an x index.
package com.github.mikephil.charting.data;

public class Entry {

    private float val;
    private int xIndex;

    public Entry(float val, int xIndex) {
        this.val = val;
        this.xIndex = xIndex;
    }

    public float getVal() {
        return val;
    }

    public int getXIndex() {
        return xIndex;
    }

    public void setXIndex(int x) {
        xIndex = x;
    }
}
