package com.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.jalnevo.eventlistener.OnOverScrollRefreshListener;

/**
 * A ScrollView with pull to refresh: a drag that starts at the top and pulls down by
 * PULL_DISTANCE_DP or more calls OnOverScrollRefreshListener.onRefresh() once per drag. Once a
 * drag pulls down at the top the view takes the touch from its rows, so the pull taps no row.
 */
public class OverScrollableScrollView extends ScrollView {
    /** How far (dp) a drag has to pull down past the top to refresh. */
    private static final int PULL_DISTANCE_DP = 80;

    private OnOverScrollRefreshListener onOverScrollRefreshListener;
    private final int touchSlop;
    private final float pullDistance;

    /** The y of the drag's ACTION_DOWN. */
    private float downY;
    /** The drag started at the top, so it may pull. */
    private boolean pullable;
    /** The drag pulls down at the top (past the touch slop). */
    private boolean pulling;
    /** onRefresh has been called for this drag. */
    private boolean refreshed;

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    private ViewTreeObserver.OnGlobalLayoutListener childGlobalLayoutListener;

    public OverScrollableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setOnOverScrollRefreshListener(OnOverScrollRefreshListener listener) {
        this.onOverScrollRefreshListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackPull(ev);
        boolean intercept = super.onInterceptTouchEvent(ev);
        return intercept || pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        boolean handled = super.onTouchEvent(ev);
        return handled || pullable;
    }

    private void trackPull(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pullable = getScrollY() <= 0;
                pulling = false;
                refreshed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = ev.getY() - downY;
                if (pullable && getScrollY() <= 0 && distance > touchSlop) {
                    pulling = true;
                }
                if (pulling && !refreshed && distance >= pullDistance) {
                    refreshed = true;
                    if (onOverScrollRefreshListener != null) {
                        onOverScrollRefreshListener.onRefresh();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pullable = false;
                pulling = false;
                break;
            default:
                break;
        }
    }

    /**
     * Re-measures this view's height at the next layout, and keeps the scroll position within the
     * content.
     */
    public void setGlobalLayoutListener() {
        if (globalLayoutListener != null) {
            return;
        }
        globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                globalLayoutListener = null;
                fitScrollPosition();
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Re-measures the content's height at the next layout (rows may have been shown or hidden),
     * and keeps the scroll position within the content.
     */
    public void setChildGlobalLayoutListener() {
        if (childGlobalLayoutListener != null || getChildCount() == 0) {
            return;
        }
        final View child = getChildAt(0);
        childGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                child.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                childGlobalLayoutListener = null;
                fitScrollPosition();
            }
        };
        child.getViewTreeObserver().addOnGlobalLayoutListener(childGlobalLayoutListener);
    }

    private void fitScrollPosition() {
        if (getChildCount() == 0) {
            return;
        }
        int maxScrollY = Math.max(0, getChildAt(0).getHeight() - getHeight());
        if (getScrollY() > maxScrollY) {
            scrollTo(getScrollX(), maxScrollY);
        }
    }
}
