/*
 * Singleton that turns home-activity lifecycle events into launcher broadcasts: a display
 * broadcast on resume and a hide broadcast on pause. onNewIntent records a reason or a home-key
 * press, which the next onResume uses once and then resets. onCreate and onDestroy keep a count of
 * live activities. The first create registers one shared receiver, and it is unregistered once the
 * count falls to zero. Every callback throws NullPointerException for a null activity.
 */
package com.brarorex.embedded.mf.ricoh.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogger;

public class LauncherAgent {
    private static final String INTENT_ACTION_HOME = "com.android.launcher";
    private static final String INTENT_ACTION_TOP_MFPICON_REGISTED
            = INTENT_ACTION_HOME + ".action.TOP_MFPICON_REGISTED";
    private static final String INTENT_ACTION_RELEASE_STOPPED_STATE
            = "jp.co.velralio.advop.intent.RELEASE_STOPPED_STATE";

    private static RemoteLog logger;

    /**
     * Created eagerly when the class loads, so every caller shares the same counters and receiver.
     */
    private static final LauncherAgent INSTANCE = new LauncherAgent();

    public static synchronized LauncherAgent getInstance() {
        return INSTANCE;
    }

    private BroadcastReceiver iconReceiver;
    /**
     * Reset to the default after each onResume, so a reason from onNewIntent applies to a single
     * display broadcast.
     */
    private String mSystemResetReason = "SYSTEM_RESET";
    private boolean isPushHomeKey = false;
    /**
     * Counts onCreate calls minus onDestroy calls. The icon receiver stays registered while the
     * count is positive.
     */
    private int activityCount = 0;

    private LauncherAgent() {
    }

    public void onCreate(Activity activity, Bundle savedInstanceState) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        // The static logger is replaced on each create. onNewIntent and the receiver use whichever
        // one was assigned last.
        this.logger = RemoteLogger.getLogger(activity, LauncherAgent.class);

        activityCount++;
        registerReceiver(activity);

        Intent intent = new Intent(INTENT_ACTION_RELEASE_STOPPED_STATE);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast also reach packages in the stopped
        // state, which Android otherwise skips.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        activity.sendBroadcast(intent);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        // Only the activity is null-checked. A null intent would throw here.
        String action = intent.getAction();

        if (Intent.ACTION_MAIN.equals(action)) {
            if (intent.getStringExtra("INTENT_REASON") != null) {
                logger.debug("INTENT_REASON: {}", intent.getStringExtra("INTENT_REASON"));
                mSystemResetReason = intent.getStringExtra("INTENT_REASON");
            }
            // A MAIN intent with FLAG_ACTIVITY_RESET_TASK_IF_NEEDED marks a home-key press, so the
            // next display broadcast omits HOME_DISPLAY_REASON.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) != 0) {
                logger.debug("flags={}, isPushHomeKey={} -> true",
                        intent.getFlags(), isPushHomeKey);
                isPushHomeKey = true;
            }
        }
    }

    public void onResume(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        Intent intent = new Intent(INTENT_ACTION_HOME);
        intent.putExtra("ACTION_HOME", "ACTION_HOME_DISPLAY");
        // Example: after onNewIntent with INTENT_REASON "X" and no reset flag, this broadcast
        // carries "X", and the following resume carries "SYSTEM_RESET".
        if (!isPushHomeKey) {
            intent.putExtra("HOME_DISPLAY_REASON", mSystemResetReason);
        }
        // Both values are reset before sending, so the next resume starts from defaults unless
        // onNewIntent changes them again.
        mSystemResetReason = "SYSTEM_RESET";
        isPushHomeKey = false;

        activity.sendBroadcast(intent);
    }

    public void onPause(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        Intent intent = new Intent(INTENT_ACTION_HOME);
        intent.putExtra("ACTION_HOME", "ACTION_HOME_HIDE");
        activity.sendBroadcast(intent);
    }

    public void onDestroy(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }

        activityCount--;
        // Using <= 0 also covers more destroys than creates. An IllegalArgumentException from an
        // already-unregistered receiver is swallowed.
        if (activityCount <= 0 && iconReceiver != null) {
            try {
                activity.getApplicationContext().unregisterReceiver(iconReceiver);
                // Clearing the field lets a later onCreate register a fresh receiver.
                iconReceiver = null;
            } catch (IllegalArgumentException e) {
            }
        }
    }

    private void registerReceiver(Activity activity) {
        // Creates at most one receiver per process, however many activities call onCreate. It only
        // logs the action it receives.
        if (activity != null && iconReceiver == null) {
            iconReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logger.debug("onReceive({})", intent.getAction());
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(INTENT_ACTION_TOP_MFPICON_REGISTED);
            activity.getApplicationContext().registerReceiver(iconReceiver, filter);
        }
    }
}
