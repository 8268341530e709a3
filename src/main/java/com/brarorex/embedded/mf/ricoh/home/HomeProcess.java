/*
 * Starts LoginStateManager's login receiver and HomeAppStateManager's state receivers. Both
 * managers assign their loggers here, so this must run before either logs.
 */
package com.brarorex.embedded.mf.ricoh.home;

import android.content.Context;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogger;

public class HomeProcess {

    private static RemoteLog logger;

    public static void startStateReceivers(Context context) {
        logger = RemoteLogger.getLogger(context, HomeProcess.class);
        logger.info("Starting home state monitoring receivers");
        LoginStateManager.getInstance().startLoginMonitoring(context);
        HomeAppStateManager.getInstance().startHomeAppStateMonitoring(context);
    }
}
