/*
 * Drives the retry of failed transactions: a broadcast, from an explicit send or from a 15-minute
 * alarm, runs the failed-queue processing on one background thread, and each finished run
 * schedules the next alarm. An explicit upload trigger first cancels the pending alarm, while an
 * alarm trigger also logs stored-file ages and purges stale files before processing. A bounded
 * executor queue and an atomic flag limit how many triggers can pile up and keep processing passes
 * from overlapping.
 */
package com.brarorex.embedded.mf.ricoh.transaction;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;
import com.brarorex.util.MemoryMonitor;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionAlarmReceiver extends BaseMainProcessReceiver {

    private static final String ACTION_ALARM_UPLOAD_TRANSACTION = "com.brarorex.ACTION_ALARM_UPLOAD_TRANSACTION";
    private static final Logger logger = LoggerFactory.getLogger(TransactionAlarmReceiver.class);
    private static final String ACTION_UPLOAD_TRANSACTION = "com.brarorex.ACTION_UPLOAD_TRANSACTION";
    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("dd-MM-yyyy HH:mm:ss", Locale.US);

    // Single worker thread with a bounded queue of pending triggers
    private static final ExecutorService executor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(10)
    );

    // Track if an upload is already happening
    private static AtomicBoolean isProcessing = new AtomicBoolean(false);

    /**
     * Both intents target this receiver with request code 0, so they differ only by action; each
     * call cancels any earlier PendingIntent with the same action and creates a new one, and
     * FLAG_IMMUTABLE stops senders from altering it.
     */
    private static PendingIntent getTransactionIntent(Context context, boolean isAlarm) {
        // The intent that delivers the alarm back to the BroadcastReceiver
        Intent intent = new Intent(context, TransactionAlarmReceiver.class);

        // Set the action to indicate that this alarm has occurred
        intent.setAction(isAlarm ? ACTION_ALARM_UPLOAD_TRANSACTION : ACTION_UPLOAD_TRANSACTION);

        return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    public static PendingIntent getAlarmTransactionIntent(Context context) {
        return getTransactionIntent(context, true);
    }

    public static PendingIntent getTransactionIntent(Context context) {
        return getTransactionIntent(context, false);
    }

    public static void sendTransactionIntent(Context context) {
        try {
            PendingIntent pendingIntent = TransactionAlarmReceiver.getTransactionIntent(context);
            // Delivery comes back to onReceiveMainProcess with the explicit upload action; a
            // cancelled intent is only logged.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            logger.debug("The pending intent was cancelled");
        }
    }

    /**
     * Any action other than the explicit upload action, including a null one, is handled as an
     * alarm.
     */
    @Override
    public void onReceiveMainProcess(final Context context, Intent intent) {
        final String action = intent.getAction();

        logger.debug("Received Transaction Intent with action {}", action);

        // Use the application context to avoid potential context leaks from broadcast receivers
        final Context applicationContext = context.getApplicationContext();
        // Built up front because a manual trigger cancels the alarm with it and the worker later
        // reschedules with the same intent.
        final PendingIntent pendingIntent = TransactionAlarmReceiver.getAlarmTransactionIntent(applicationContext);
        final boolean isAlarm;
        if (ACTION_UPLOAD_TRANSACTION.equals(action)) {
            isAlarm = false;
            // Cancel the existing alarm; it is rescheduled once processing finishes.
            AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        } else {
            isAlarm = true;
            logger.debug("Executing TransactionAlarm at {}", dateFormat.format(new Date()));
        }

        try {
            // The executor has one thread and a queue of ten, so while one task runs and ten wait,
            // a further trigger is rejected and caught below.
            executor.execute(() -> {

                // If a pass is already marked running, this task returns before the try block, so
                // it neither processes nor reschedules the alarm.
                if (!isProcessing.compareAndSet(false, true)) {
                    return; // Already processing
                }

                try {
                    if (isAlarm) {
                        TransactionPersister.logFileAge();
                        TransactionPersister.purgeStaleFiles();
                    }
                    TransactionManager.getInstance().processFailedQueue();
                } catch (Exception e) {
                    logger.debug("Error in transaction upload executor", e);
                } finally {
                    // The flag is cleared and the next alarm set even after an exception, so the
                    // 15-minute cycle continues after a failed pass.
                    isProcessing.set(false);
                    scheduleNextAlarm(applicationContext, pendingIntent);
                    MemoryMonitor.logMemoryUsage(applicationContext);
                }
            });
            MemoryMonitor.logMemoryUsage(applicationContext);
        } catch (RejectedExecutionException e) {
            logger.debug("Upload already in progress. Ignoring redundant trigger.");
        } catch (Exception e) {
            logger.debug("Error in TransactionAlarmReceiver", e);
        }

    }

    private void scheduleNextAlarm(Context context, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Elapsed realtime matches ELAPSED_REALTIME_WAKEUP; 15 * 60 * 1000 is 900,000 ms, well
        // within int range.
        long triggerAtMillis = SystemClock.elapsedRealtime() + 15 * 60 * 1000;

        // From API 23 setExactAndAllowWhileIdle lets the alarm fire while the device is idle;
        // older versions use set, whose delivery time the system may shift.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtMillis, pendingIntent);
        }
        // The logged time is wall-clock based, so it only approximates the elapsed-realtime
        // trigger set above.
        Date now = new Date();
        Date nextDate = new Date(now.getTime() + (15 * 60 * 1000));
        logger.debug("Next Transaction Upload Alarm scheduled in 15 minutes from now at {}", dateFormat.format(nextDate));
    }

}
