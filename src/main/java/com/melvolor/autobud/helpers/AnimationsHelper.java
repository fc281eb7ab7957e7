/*
 * Plays a one-second pulse on a view: it grows to 130% width and 120% height over 500 ms, then
 * returns to normal size over another 500 ms.
 */
package com.melvolor.autobud.helpers;

import android.animation.Animator;
import android.view.View;

public class AnimationsHelper {
    public static void likeAnimation(final View sendLike){
        sendLike.animate().setDuration(500)
                .scaleX(1.3f)
                .scaleY(1.2f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        // The listener is cleared first because the view's animator keeps it
                        // between animations. Without this, the end of the shrink would fire
                        // onAnimationEnd again and the pulse would repeat forever.
                        sendLike.animate().setListener(null).setDuration(500)
                                .scaleX(1f)
                                .scaleY(1f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
    }
}
