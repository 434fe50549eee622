/*
 * Measures wall-clock time from construction, or from the last start() call, until logTimeElapsed,
 * and sends the result through FirebaseUtils.sendLog. logTimeElapsed does not reset start, so
 * repeated calls all measure from the same starting point.
 */
package com.dradedor.cofidoc.utils;

public class TimeMethodDebug {
    private Long start = 0L;
    private Long end = 0L;

    public TimeMethodDebug() {
        start();
    }

    public void start() {
        start = System.currentTimeMillis();
    }

    private void stop() {
        end = System.currentTimeMillis();
    }

    private Long getTimeElapsed() {
        return end - start;
    }

    public void logTimeElapsed(String title){
        try {
            stop();
            Long timeElapsed = getTimeElapsed();
            // The seconds figure uses integer division, so 2500 ms is logged as "2sec (2500 ms)".
            FirebaseUtils.sendLog("TimeMethodDebug", title, "The function " + title + " took " + timeElapsed/1000 + "sec ("+ timeElapsed +" ms) (start: " + start + ", end: " + end + ")", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
