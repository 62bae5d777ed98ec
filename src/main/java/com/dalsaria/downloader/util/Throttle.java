/*
 * Process-wide gate that lets a caller through at most once per 100 ms.
 */
package com.dalsaria.downloader.util;

public class Throttle {
    private static Throttle instance = null;
    private long lastTime;
    private long intervalMillis = 100;

    private Throttle() {
    }

    public static synchronized Throttle getInstance() {
        if (instance == null) {
            instance = new Throttle();
        }
        return instance;
    }

    public synchronized boolean isIntervalElapsed() {
        boolean intervalBigEnough = false;
        long currTime = System.currentTimeMillis();
        // The >= test means a call exactly 100 ms after the last accepted one passes. Only
        // accepted calls move lastTime, which starts at 0 so the first call passes.
        if (currTime - lastTime >= intervalMillis) {
            lastTime = currTime;
            intervalBigEnough = true;
        }
        return intervalBigEnough;
    }
}
