/*
 * Process-wide singleton that decides between the RicohHome screen and this app's own home. It
 * holds three flags: whether a home-state broadcast asked for the system home, whether
 * HomeActivity is in the foreground, and whether custom auth is enabled.
 * startHomeAppStateMonitoring registers two receivers, once each, that update these flags.
 * HomeActivity then queries them through checkAndHandleDisabledCustomAuth and showSystemHome.
 * Switching to RicohHome turns the function keys on through setFunctionKeyFeature, and staying on
 * this app's home turns them off. The logger is only assigned in startHomeAppStateMonitoring, so
 * that call must come before anything that logs.
 */
package com.brarorex.embedded.mf.ricoh.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogger;
import com.brarorex.embedded.mf.ricoh.util.RicohHome;

public class HomeAppStateManager {

    /** Held by this app alone: the home state is taken only from the app's own main process. */
    private static final String HOME_STATE_PERMISSION = "com.brarorex.embedded.mf.ricoh.permission.HOME_STATE";

    /**
     * Created lazily in the synchronized getInstance and kept for the life of the process.
     */
    private static HomeAppStateManager instance;

    private static RemoteLog logger;

    private HomeAppStateReceiver homeAppStateReceiver;

    private CustomAuthStateReceiver customAuthStateReceiver;

    /**
     * Written by either receiver: taken directly from the home-state extra, or set to the inverse
     * of the custom-auth setting.
     */
    private boolean isShowSystemHome = false;
    private boolean isActivityForeground = false;
    /**
     * Starts true, so custom auth counts as enabled until an auth-setting broadcast says
     * otherwise.
     */
    private boolean isCustomAuthEnabled = true;

    public synchronized static HomeAppStateManager getInstance() {
        if (instance == null) {
            instance = new HomeAppStateManager();
        }
        return instance;
    }

    public void setActivityForeground(boolean activityForeground) {
        isActivityForeground = activityForeground;
    }

    public boolean isCustomAuthEnabled() {
        return isCustomAuthEnabled;
    }

    /**
     * Always returns true, so callers can return its result directly as "handled".
     */
    private boolean showRicohHome(Context context) {
        RicohHome.show(context);
        setFunctionKeyFeature(context, true);
        return true;
    }

    /**
     * Returns true when custom auth is off and RicohHome has been shown. showSystemHome relies on
     * that result to stop early, while HomeActivity.onResume ignores it.
     */
    public boolean checkAndHandleDisabledCustomAuth(Context context) {
        if (!isCustomAuthEnabled()) {
            logger.debug("Custom Auth is disabled");
            showRicohHome(context);
            return true;
        }
        return false;
    }

    public boolean showSystemHome(Context context) {
        if (checkAndHandleDisabledCustomAuth(context)) {
            return true;
        }

        // With no system-home request, RicohHome.showDefaultHome is called before the branch below
        // disables the function keys.
        if (!isShowSystemHome) {
            RicohHome.showDefaultHome(context);
        }

        // Example outcomes: requested and in the foreground shows RicohHome, keys on, returns
        // true. Requested but in the background sets keys off and returns false. Not requested
        // calls showDefaultHome, keys off, returns false.
        if (isShowSystemHome && isActivityForeground) {
            return showRicohHome(context);
        } else {
            setFunctionKeyFeature(context, false);
            return false;
        }
    }

    public void startHomeAppStateMonitoring(Context context) {
        synchronized (this) {
            this.logger = RemoteLogger.getLogger(context, HomeActivity.class);

            // The null checks make repeated calls register each receiver only once. Registering on
            // the application context keeps the receivers independent of any one activity.
            if (this.homeAppStateReceiver == null) {
                this.homeAppStateReceiver = new HomeAppStateReceiver();
                IntentFilter filter = new IntentFilter("papercut.intent.action.HOME_STATE_CHANGE");
                context.getApplicationContext().registerReceiver(this.homeAppStateReceiver, filter, HOME_STATE_PERMISSION, null);
                logger.debug("HomeAppStateReceiver registered");
            }

            if (this.customAuthStateReceiver == null) {
                this.customAuthStateReceiver = new CustomAuthStateReceiver();
                IntentFilter filter = new IntentFilter(
                        "jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_SETTING_CHANGED");
                // Only senders holding the named permission can deliver the auth-setting broadcast
                // to this receiver.
                context.getApplicationContext().registerReceiver(this.customAuthStateReceiver, filter,
                        "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);
                logger.debug("CustomAuthStateReceiver registered");
            }
        }
    }

    private class HomeAppStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if ("papercut.intent.action.HOME_STATE_CHANGE".equals(intent.getAction())) {
                // A missing extra counts as true, so a home-state broadcast without it switches to
                // RicohHome and enables the function keys.
                isShowSystemHome = intent.getBooleanExtra("DISPLAY_SYSTEM_HOME", true);
                logger.debug("Home app state received from external app {}", isShowSystemHome);

                if (isShowSystemHome) {
                    RicohHome.show(context);
                }

                // The function keys follow the flag either way: on with RicohHome, off otherwise.
                setFunctionKeyFeature(context, isShowSystemHome);
            }
        }
    }

    private class CustomAuthStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            if ("jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_SETTING_CHANGED".equals(intent.getAction())) {
                boolean userAuth = intent.getBooleanExtra("USER_AUTH", true);
                logger.debug("Custom auth state changed to {}", userAuth);

                // Only a real change acts, and a repeated broadcast with the same value is
                // ignored. Turning auth off sets isShowSystemHome true, and showSystemHome then
                // shows RicohHome through the disabled-auth check. Turning it on clears the flag,
                // so showDefaultHome runs and the keys go off.
                if (isCustomAuthEnabled != userAuth) {
                    isCustomAuthEnabled = userAuth;
                    isShowSystemHome = !isCustomAuthEnabled;
                    showSystemHome(context);
                }
            }
        }
    }

    /**
     * The broadcast reaches only receivers holding the command permission. It carries this
     * package's name and the on/off SETTING for the function keys.
     */
    public void setFunctionKeyFeature(Context context, boolean set) {
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.SET_FUNCTION_KEY_AVAILABLE");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        intent.putExtra("SETTING", set);
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
        logger.debug("Setting function keys to {}", set);
    }
}
