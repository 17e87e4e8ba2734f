/*
 * Measures wall-clock time from start() and between successive lap() calls, printing each span in
 * a unit chosen by its size.
 */
package core.meta.metaapp.common.utils;

import android.text.format.DateUtils;

import java.util.Locale;

public class ElapsedTimer {

    private long startTime;
    private long lastTime;

    /**
     * Picks the unit by magnitude: under 5 s stays in ms, under 5 min goes to seconds, under 2 h
     * to minutes, else hours; e.g. 12000 ms gives "12.00 sec".
     */
    private String toScaledString(long interval) {
        if (interval < 5 * DateUtils.SECOND_IN_MILLIS) {
            return String.format("%s ms", interval);
        } else if (interval < 5 * DateUtils.MINUTE_IN_MILLIS) {
            return String.format(Locale.ENGLISH, "%.2f sec", (interval / (double) DateUtils.SECOND_IN_MILLIS));
        } else if (interval < 2 * DateUtils.HOUR_IN_MILLIS) {
            return String.format(Locale.ENGLISH, "%.2f min", (interval / (double) DateUtils.MINUTE_IN_MILLIS));
        } else {
            return String.format(Locale.ENGLISH, "%.2f hour", (interval / (double) DateUtils.HOUR_IN_MILLIS));
        }
    }

    /**
     * Calls lap(), so printing the timer also moves the delta base to now.
     */
    @Override
    public String toString() {
        return lap();
    }

    public String lap() {
        long time = MiscUtils.now();
        long t = time - startTime;
        long dt = time - lastTime;
        String string = String.format("[t : %s | dt : %s]", toScaledString(t), toScaledString(dt));
        lastTime = time;
        return string;
    }

    public boolean hasElapsed(long interval) {
        return MiscUtils.now() - startTime > interval;
    }

    /**
     * Sets both bases to now; lap and hasElapsed measure from these, so call this first.
     */
    public ElapsedTimer start() {
        lastTime = startTime = System.currentTimeMillis();
        return this;
    }


}
