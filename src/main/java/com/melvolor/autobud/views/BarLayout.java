/*
 * RelativeLayout that, on a layout pass, replaces its background with a rounded GradientDrawable
 * whose corner radius is half its width. A view with id bar gets a top-to-bottom dark-to-soft
 * green gradient, and any other view keeps its existing solid colour.
 */
package com.melvolor.autobud.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.melvolor.autobud.R;

public class BarLayout extends RelativeLayout {
    public BarLayout(Context context) {
        super(context);
    }

    public BarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Once replaced, the background is a GradientDrawable, so later passes return here instead
        // of rebuilding it.
        if (this.getBackground().getClass() == GradientDrawable.class) return;

        GradientDrawable roundRect = new GradientDrawable();

        if (this.getId() == R.id.bar) {
            int[] colors = {getResources().getColor(R.color.dark_green_graph),
                    getResources().getColor(R.color.soft_green_graph)};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                roundRect.setColors(colors);
            } else {
                roundRect = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            }
        } else {
            // This cast means a non-bar view's background must start as a ColorDrawable.
            roundRect.setColor(((ColorDrawable) this.getBackground()).getColor());
        }

        // For example, with l=0 and r=40 the radius is 20, which gives fully rounded ends.
        roundRect.setCornerRadius((r - l)/2f);

        this.setBackgroundDrawable(roundRect);
    }
}
