/*
 * Drives OverScrollableScrollView with synthetic touch events inside an activity. The view holds a
 * vertical layout with one clickable row, and the row's height decides whether the content fits or
 * scrolls. Listeners count refreshes and row clicks. drag() sends a down at y 100, a move every 10
 * pixels and an up. touch() runs the main looper after each event, so layout and posted click
 * handling finish before any assertion.
 */
package com.jalnevo.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.jalnevo.eventlistener.OnOverScrollRefreshListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OverScrollableScrollViewTest {
    private OverScrollableScrollView scrollView;
    private int refreshes;
    private int rowClicks;
    private View row;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        scrollView = new OverScrollableScrollView(activity, null);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // A clickable row, as the settings and news rows are.
        row = new View(activity);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowClicks++;
            }
        });
        content.addView(row);
        scrollView.addView(content);
        activity.setContentView(scrollView);
        scrollView.setOnOverScrollRefreshListener(new OnOverScrollRefreshListener() {
            @Override
            public void onRefresh() {
                refreshes++;
            }
        });
    }

    /** Lays the screen out with a row of the given height. */
    private void layout(int rowHeight) {
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight));
        // Running the looper applies the new height through a layout pass before any touch
        // arrives.
        ShadowLooper.idleMainLooper();
    }

    /** Drags from y 100 down to 100 + distance in steps, then lifts. */
    private void drag(int distance) {
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, MotionEvent.ACTION_DOWN, 100);
        // drag(300) sends 30 moves, from 110 to 400; drag(40) sends 4 moves, from 110 to 140.
        for (int y = 110; y <= 100 + distance; y += 10) {
            touch(downTime, MotionEvent.ACTION_MOVE, y);
        }
        touch(downTime, MotionEvent.ACTION_UP, 100 + distance);
    }

    private void touch(long downTime, int action, float y) {
        // x stays at 200 so that only vertical motion is tested; the down time is shared so all
        // events form one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 200, y, 0);
        scrollView.dispatchTouchEvent(event);
        // The event is recycled only after dispatch returns, so the view must not keep a reference
        // to it.
        event.recycle();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void pullPastTheTopRefreshesOnceWithoutTappingTheRow() {
        // Content shorter than the view, as on the album screen.
        layout(300);
        // A 300-pixel pull from the top must give exactly one refresh and no row click.
        drag(300);
        assertEquals(1, refreshes);
        assertEquals(0, rowClicks);
    }

    @Test
    public void shortPullOrPullWhenScrolledDoesNotRefresh() {
        layout(3000);
        // The content is 3000 tall, so it can scroll, and a 40-pixel pull is too short to count.
        drag(40);
        assertEquals(0, refreshes);

        scrollView.scrollTo(0, 1000);
        // Once scrolled down, the same 300-pixel pull scrolls the content instead of refreshing.
        drag(300);
        assertEquals(0, refreshes);
    }

    @Test
    public void tapStillReachesTheRow() {
        layout(300);
        long downTime = SystemClock.uptimeMillis();
        // A down and an up at the same point, with no move in between, must count as a click on
        // the row and not as a pull.
        touch(downTime, MotionEvent.ACTION_DOWN, 100);
        touch(downTime, MotionEvent.ACTION_UP, 100);
        assertEquals(0, refreshes);
        assertEquals(1, rowClicks);
    }
}
