/*
 * Checks how TimelapseIntervalView writes a value given in milliseconds as minutes and seconds,
 * leaving out a part that is zero.
 */
package com.jalnevo.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimelapseIntervalViewTest {

    private String show(int milliseconds) {
        TimelapseIntervalView view = new TimelapseIntervalView(RuntimeEnvironment.getApplication(), null);
        view.setValue(milliseconds);
        return view.getText().toString();
    }

    @Test
    public void showsMinutesAndSeconds() {
        assertEquals("2 min 5 sec", show(125000));
        assertEquals("5 sec", show(5000));
        assertEquals("10 min", show(600000));
        // The leftover 999 ms are dropped rather than rounded: 61.999 s shows as 61 s.
        assertEquals("1 min 1 sec", show(61999));
    }
}
