/*
 * Keeps the device from logging the user out while the app is working, and releases that hold if
 * it is left on. lockLogout sends a lock broadcast, locks power mode, and restarts a five-second
 * timer on every call. When the timer fires, performChecksAndUnlock unlocks if the cached function
 * state is idle; otherwise it queries the device in the background and retries every thirty
 * seconds while the device is busy. isLocked changes only on a system-confirmed result or through
 * resetLogoutFlag.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.panel.PowerBroadcast;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Centralized controller to manage the app logout lock state,
 * and ensure the safety mechanism if some log out was prevented.
*/
public class LogoutController {
    private static final Logger logger = LoggerFactory.getLogger(LogoutController.class);

    private static final String
            ACTION_LOCK = "jp.co.velralio.isdk.sdkservice.auth.LOCK_LOGOUT",
            ACTION_UNLOCK = "jp.co.velralio.isdk.sdkservice.auth.UNLOCK_LOGOUT";

    private static final String
            EXTRA_PACKAGE_NAME = "PACKAGE_NAME",
            EXTRA_DISPLAY = "DISPLAY",
            EXTRA_RESOURCE_ID = "RESOURCE_ID";

    private static final long DELAY_MS = 5000;
    private static final long HARDWARE_CHECK_THRESHOLD_MS = 30_000;
    private static final String LOGOUT_LOCK_ID = "logoutLock";

    // Runs its callbacks on the main thread
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Application context from the latest lockLogout call; the timer uses it so the unlock can run
     * without any caller.
     */
    private static Context currentContext;
    /**
     * Stays false until the system confirms a LOCK, so further lockLogout calls made before that
     * confirmation send another LOCK request.
     */
    private static AtomicBoolean isLocked = new AtomicBoolean(false);

    /**
     * A single shared instance, so removeCallbacks can find and cancel the pending check.
     */
    private static final Runnable UNLOCK_RUNNABLE = LogoutController::performChecksAndUnlock;

    private static void performChecksAndUnlock() {
        // When nothing is locked, the check ends here and is not rescheduled.
        if (!isLocked.get()) return;

        if (currentContext != null) {
            boolean isQueueCacheIdle = DeviceFunctionStateReceiver.isAllFunctionsIdle();

            if (isQueueCacheIdle) {
                logger.info("Safety guard: No activity for 5s and cache is IDLE. Unlocking logout.");
                unlockLogout(currentContext);
            } else {
                logger.debug("Safety guard: Cache is BUSY. Offloading hardware query to background...");

                // The device query runs off the main thread, and its result is posted back to the
                // main-thread handler, where both the unlock and the rescheduling happen.
                PaperCutExecutors.submit(() -> {
                    boolean actuallyBusy = DeviceFunctionStateReceiver.isDeviceBusy();

                    handler.post(() -> {
                        if (!actuallyBusy) {
                            logger.info("Device is actually IDLE. Failsafe unlocking logout.");
                            unlockLogout(currentContext);
                        } else {
                            logger.debug("Device is truly BUSY. Rescheduling check in 30s.");
                            // Re-check every 30 seconds
                            handler.postDelayed(UNLOCK_RUNNABLE, HARDWARE_CHECK_THRESHOLD_MS);
                        }
                    });
                });
            }
        }
    }

    public static void sendBroadcast(Context context, Intent lockIntent, final String operation) {
        context.sendOrderedBroadcast(lockIntent, null, new BaseMainProcessReceiver() {
            @Override
            public void onReceiveMainProcess(Context context, Intent intent) {
                // getResultExtras(true) supplies an empty Bundle when no result extras exist, so a
                // missing RESULT counts as failure and leaves isLocked unchanged.
                if (getResultExtras(true).getBoolean("RESULT", false)) {
                    // A confirmed LOCK sets the flag to true, and a confirmed UNLOCK sets it to
                    // false.
                    isLocked.set("LOCK".equals(operation));
                    logger.info("Logout " + operation + " confirmed by system.");
                } else {
                    logger.error("Logout " + operation + " failed.");
                }
            }
        }, null, 0, null, null);
    }

    public static synchronized void lockLogout(Context context) {
        currentContext = context.getApplicationContext();

        // Reset the 5 second debounce timer
        handler.removeCallbacks(UNLOCK_RUNNABLE);
        // The timer is posted before the isLocked check, so calls made while already locked still
        // push the check back. Calls at 0 s and 3 s move the check from 5 s to 8 s.
        handler.postDelayed(UNLOCK_RUNNABLE, DELAY_MS); //Always running, just in case operation prevented

        if (isLocked.get()) return;

        // The power-mode lock is taken on a background executor, whereas unlockLogout releases it
        // on the calling thread.
        PaperCutExecutors.submit(() -> PowerBroadcast.getInstance(context).lockPowerMode(LOGOUT_LOCK_ID));

        logger.debug("Sending LOCK_LOGOUT intent");

        Intent lockIntent = new Intent(ACTION_LOCK);
        lockIntent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());
        lockIntent.putExtra(EXTRA_DISPLAY, false);
        lockIntent.putExtra(EXTRA_RESOURCE_ID, "");

        sendBroadcast(context, lockIntent, "LOCK");
    }

    /**
     * Cancels any pending check first so it cannot fire after this call. force sends the unlock
     * even when no lock has been confirmed.
     */
    public static synchronized void unlockLogout(Context context, final boolean force) {
        handler.removeCallbacks(UNLOCK_RUNNABLE);

        if (!isLocked.get() && !force) return;

        logger.debug("Sending UNLOCK_LOGOUT intent");
        Intent unlockIntent = new Intent(ACTION_UNLOCK);
        unlockIntent.putExtra(EXTRA_PACKAGE_NAME, context.getPackageName());

        sendBroadcast(context, unlockIntent, "UNLOCK");

        // Power mode is released right after sending the request, without waiting for the system's
        // confirmation.
        PowerBroadcast.getInstance(context).unlockPowerMode(LOGOUT_LOCK_ID);
    }

    public static void unlockLogout(Context context) { unlockLogout(context, false); }

    /**
     * compareAndSet only changes a true flag to false. No broadcast is sent and power mode stays
     * locked, and a pending timer stops at its first check.
     */
    public static void resetLogoutFlag() { isLocked.compareAndSet(true, false); }
}
