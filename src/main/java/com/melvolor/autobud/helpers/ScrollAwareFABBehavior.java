/*
 * A CoordinatorLayout behavior that slides a floating action button off the bottom of the screen
 * while content scrolls down, and back into place when it scrolls up. By accepting vertical nested
 * scrolls in onStartNestedScroll, it makes the layout forward scroll deltas to onNestedScroll,
 * which runs the animations.
 */
package com.melvolor.autobud.helpers;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) form is what lets the behavior be declared from layout XML. Both
     * arguments are unused.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // The check uses exact equality, so a nested scroll that reports both axes at once is not
        // tracked.
        return nestedScrollAxes == View.SCROLL_AXIS_VERTICAL;
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Only the consumed vertical delta matters. A positive value hides the button, a negative
        // value shows it, and zero leaves it where it is.
        if (dyConsumed > 0) {
            // user is scrolling down, hide the fab
            CoordinatorLayout.LayoutParams p = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fab_bottomMargin = p.bottomMargin;
            // Translating by the button's height plus its bottom margin moves it fully below its
            // resting place. For example, a 56 px button with a 16 px margin moves 72 px.
            child.animate()
                    .setDuration(100)
                    .translationY(child.getHeight() + fab_bottomMargin)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        } else if (dyConsumed < 0) {
            // user is scrolling up, show the fab
            child.animate()
                    .setDuration(100)
                    .translationY(0)
                    .setInterpolator(new LinearInterpolator())
                    .start();
        }
    }
}
