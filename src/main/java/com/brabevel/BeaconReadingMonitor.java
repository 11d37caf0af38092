/*
 * Keeps one process-wide counter, created lazily by getInstance. Each onBeaconReading adds one
 * and, once at least a minute has passed, logs the count and starts a new period.
 */
package com.brabevel;

import com.brabevel.core.nativecore.wrappers.Plog;

/**
 * Counts the beacon readings that pass the location data supplier's checks and logs how many
 * arrived in each minute.
 */
public final class BeaconReadingMonitor {
    private static final long PERIOD_IN_MILLIS = 60_000L;

    private static BeaconReadingMonitor instance;

    private int readingCount = 0;
    private long periodStart = System.currentTimeMillis();

    private BeaconReadingMonitor() {
    }

    public static synchronized BeaconReadingMonitor getInstance() {
        if (instance == null) {
            instance = new BeaconReadingMonitor();
        }
        return instance;
    }

    public synchronized void onBeaconReading() {
        readingCount++;
        long now = System.currentTimeMillis();
        // This is checked only when a reading arrives, so a period can run longer than a minute.
        // After 75 s of readings the log says 75 s and includes the reading that closed the
        // period. If readings stop, the last count is never logged.
        if (now - periodStart >= PERIOD_IN_MILLIS) {
            Plog.v(readingCount + " beacon readings in the last " + (now - periodStart) / 1000 + " s");
            readingCount = 0;
            periodStart = now;
        }
    }
}
