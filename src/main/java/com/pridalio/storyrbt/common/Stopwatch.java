package com.pridalio.storyrbt.common;

import java.util.Locale;

/**
 * Measures the duration of the active call for CallActivity's timer. While running, the elapsed
 * time is measured up to now; after stop() it stays at the stop time.
 */
public class Stopwatch {

    private long startTime = 0;
    private long stopTime = 0;
    private boolean running = false;

    public void start() {
        this.startTime = System.currentTimeMillis();
        this.running = true;
    }

    public void stop() {
        this.stopTime = System.currentTimeMillis();
        this.running = false;
    }

    /**
     * Before the first start() both times are 0, so this returns 0. Calling start() again restarts
     * from now.
     */
    public long getElapsedTime() {
        if (running) {
            return System.currentTimeMillis() - startTime;
        }
        return stopTime - startTime;
    }

    public long getElapsedTimeSecs() {
        return getElapsedTime() / 1000;
    }

    /**
     * The elapsed time as "mm:ss", or "h:mm:ss" from one hour on.
     */
    public String getStringTime() {
        // 125 s gives "02:05" and 3725 s gives "1:02:05". Minutes wrap at 60 only in the hour
        // form.
        long secs = getElapsedTimeSecs();
        if (secs >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", secs / 3600, (secs / 60) % 60, secs % 60);
        }
        return String.format(Locale.US, "%02d:%02d", secs / 60, secs % 60);
    }
}
