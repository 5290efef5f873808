package com.jalnevo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * Slides a panel up into view from below its place, or down out of view. The panel's own y stays
 * its place: an ended or cancelled slide puts it back there.
 */
public class SlideAnimation {
    /** Duration of a slide in ms. */
    private static final long DURATION = 300;

    private static ObjectAnimator slide(final View view, float fromY, final float placeY, float toY, final int endVisibility) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "y", fromY, toY);
        animator.setDuration(DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(endVisibility);
                view.setY(placeY);
            }
        });
        animator.start();
        return animator;
    }

    public static class In {
        /**
         * Shows the view, sliding it up into its place.
         *
         * @return the running animator
         */
        public static ObjectAnimator slideUp(View view) {
            float placeY = view.getY();
            float fromY = view.getVisibility() == View.VISIBLE ? placeY : placeY + view.getHeight();
            view.setVisibility(View.VISIBLE);
            return slide(view, fromY, placeY, placeY, View.VISIBLE);
        }
    }

    public static class Out {
        /**
         * Slides the view down by its height, then hides it (INVISIBLE, so it keeps its size).
         *
         * @return the running animator
         */
        public static ObjectAnimator slideDown(View view) {
            float placeY = view.getY();
            float fromY = view.getVisibility() == View.VISIBLE ? placeY : placeY + view.getHeight();
            return slide(view, fromY, placeY, placeY + view.getHeight(), View.INVISIBLE);
        }
    }
}
