/*
 * Keeps at most one background check: checkForConnectionToServer cancels any previous one and
 * schedules the new task to run at once, and each false result schedules the same task again ten
 * seconds later. The static future is shared state; every method locks the class.
 */
package com.brarorex.embedded.mf.ricoh.util;

import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Retries a server connection check in the background until it succeeds or is stopped.
 */
public final class NetworkUtils {
    private static final long CHECK_INTERVAL_SECONDS = 10;
    private static ScheduledFuture<?> connectionCheck;

    private NetworkUtils() {
    }

    /**
     * Runs the check now and then every few seconds until it returns true. A new check replaces
     * the running one.
     */
    public static synchronized void checkForConnectionToServer(BooleanSupplier check) {
        stopConnectionCheck();
        connectionCheck = PaperCutExecutors.schedule(new Runnable() {
            @Override
            public void run() {
                if (!check.getAsBoolean()) {
                    // reschedule skips when stop has nulled the field, so a run in progress during
                    // stop does not come back.
                    reschedule(this);
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    private static synchronized void reschedule(Runnable task) {
        if (connectionCheck != null) {
            connectionCheck = PaperCutExecutors.schedule(task, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
        }
    }

    public static synchronized void stopConnectionCheck() {
        if (connectionCheck != null) {
            // cancel(false) lets a running check finish instead of interrupting it.
            connectionCheck.cancel(false);
            connectionCheck = null;
        }
    }
}
