// Stand-in for MPAndroidChart 2.x Legend: only its on/off switch (LineChart draws no legend).
package com.github.mikephil.charting.components;

public class Legend {

    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
