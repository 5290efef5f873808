package com.jalnevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalnevo.R;

/**
 * Shows a time-lapse interval as minutes and seconds, e.g. 125000 ms as "2 min 5 sec".
 */
public class TimelapseIntervalView extends TextView {

    public TimelapseIntervalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param milliseconds the interval; the part below a second is dropped
     */
    public void setValue(int milliseconds) {
        int minutes = milliseconds / 1000 / 60;
        int seconds = milliseconds / 1000 % 60;
        Context context = getContext();
        if (minutes == 0) {
            setText(context.getString(R.string.timelapse_interval_seconds, seconds));
        } else if (seconds == 0) {
            setText(context.getString(R.string.timelapse_interval_minutes, minutes));
        } else {
            setText(context.getString(R.string.timelapse_interval_minutes_seconds, minutes, seconds));
        }
    }
}
