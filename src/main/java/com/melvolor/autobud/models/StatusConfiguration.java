/*
 * Groups a color int, a button label and a Drawable into one mutable holder with getters and
 * setters. Nothing is validated, so unset fields stay 0 or null.
 */
package com.melvolor.autobud.models;

import android.graphics.drawable.Drawable;

public class StatusConfiguration {
    private int color;
    private String buttonName;
    private Drawable drawable;

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getButtonName() {
        return buttonName;
    }

    public void setButtonName(String buttonName) {
        this.buttonName = buttonName;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }
}
