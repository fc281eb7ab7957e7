/*
 * NestedScrollView that reports the vertical direction of each scroll change to an optional
 * listener. It sends SCROLL_UP when the top offset decreased and SCROLL_DOWN otherwise.
 */
package com.melvolor.autobud.views;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;

public class ObservableScrollView extends NestedScrollView {

    public static int SCROLL_DOWN = 1;

    public static int SCROLL_UP = 0;

    public OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void handleScroll(int direction);
    }

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // Only t is compared, so horizontal scrolls and unchanged offsets count as SCROLL_DOWN.
        // For example, oldt=120 and t=80 give SCROLL_UP.
        int scrollDirection = t < oldt ? SCROLL_UP : SCROLL_DOWN;
        // A listener is optional, and without one the scroll change is ignored.
        if (onScrollListener != null) {
            onScrollListener.handleScroll(scrollDirection);
        }
    }
}
