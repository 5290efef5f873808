package com.jalnevo.util;

import android.util.Log;

/**
 * Logging with a fixed tag.
 */
public class Logger {
    private final String tag;

    public Logger(String tag) {
        this.tag = tag;
    }

    public void d(String message) {
        Log.d(tag, message);
    }

    /**
     * Logs the throwable and returns it, so that {@code throw LOG.d("...", e)} works.
     */
    public <T extends Throwable> T d(String message, T throwable) {
        Log.d(tag, message, throwable);
        return throwable;
    }

    public void i(String message) {
        Log.i(tag, message);
    }

    public void w(String message) {
        Log.w(tag, message);
    }

    public void e(String message) {
        Log.e(tag, message);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    /**
     * Logs a line formatted with String.format (verbose).
     */
    public void cv(String format, Object... args) {
        Log.v(tag, String.format(format, args));
    }
}
