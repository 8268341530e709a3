/*
 * Runs a startup handshake with the tracking service. execute asks for the current tracking
 * options, and the reply either leads to a request that turns on the pre-detection event or, when
 * that event is unavailable, to an immediate readiness notice. A successful enable reply also
 * leads to the readiness notice. Each request is an ordered broadcast restricted to the tracking
 * permission, with an inline result receiver that only logs. The class keeps no instance state.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Enables the pre detection event of the tracking service when it is available
 * and notifies that tracking is ready.
 */
public class TrackingPreDetection extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(TrackingPreDetection.class);

    /**
     * Created on the first getInstance call and reused afterwards; since the class keeps no state,
     * any instance behaves the same.
     */
    static TrackingPreDetection instance = null;
    public static TrackingPreDetection getInstance() {
        if(instance == null) {
            instance = new TrackingPreDetection();
        }
        return instance;
    }

    /**
     * Get Pre tracking status
     *
     * @param context
     */
    private void getPreTracking(Context context) {
        logger.debug("Get pre detection event setting");
        // The request carries only the package name; the option values come back later as
        // GET_TRACKING_OPTION_RESULT to onReceiveMainProcess.
        final Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.GET_TRACKING_OPTION");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        // The arguments are the required permission, a result receiver, no scheduler, initial code
        // 0, and no initial data or extras.
        context.sendOrderedBroadcast(intent,
                TrackingConstants.CMD_TRACKING_PERMISSION,
                new BaseMainProcessReceiver() {
                    @Override
                    public void onReceiveMainProcess(Context context, Intent intent) {
                        // getResultExtras(true) creates an empty bundle when none was returned, so
                        // bundle is never null, and RESULT then defaults to true.
                        Bundle bundle = getResultExtras(true);
                        final boolean result = bundle.getBoolean("RESULT", true);
                        logger.debug("Get Pre detection event call is - {}", result);
                    }
                }, null, 0, null, null);
    }

    private void setPreTracking(Context context) {
        logger.debug("Set pre detection event setting");
        // Enable the Pre Detection feature
        final Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_TRACKING_OPTION");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        // Only the pre-detection event is asked for; paper length mode and unit count mode are
        // explicitly turned off.
        intent.putExtra("PAPER_LENGTH_MODE", false);
        intent.putExtra("PRE_DETECTION_EVENT", true);
        intent.putExtra("UNIT_COUNT_MODE", false);
        context.sendOrderedBroadcast(intent,
                TrackingConstants.CMD_TRACKING_PERMISSION,
                new BaseMainProcessReceiver() {
                    @Override
                    public void onReceiveMainProcess(Context context, Intent intent) {
                        Bundle bundle = getResultExtras(true);
                        final boolean result = bundle.getBoolean("RESULT", true);
                        logger.debug("Set Pre detection event call is - {}", result);
                    }
                }, null, 0, null, null);

    }

    /**
     * The app's label from the package manager is sent as APP_NAME to tell the service that
     * tracking is ready.
     */
    private void notifyTrackingReady(Context context) {
        final PackageManager pm = context.getPackageManager();
        final String appName = context.getApplicationInfo().loadLabel(pm).toString();
        final Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_PERMISSIONS_READY");
        intent.putExtra("APP_NAME", appName);
        logger.debug("Notifying tracking ready for app: {}", appName);

        context.sendOrderedBroadcast(intent,
                TrackingConstants.CMD_TRACKING_PERMISSION,
                new BaseMainProcessReceiver() {
                    @Override
                    public void onReceiveMainProcess(Context context, Intent intent) {
                        // Unlike the other two result receivers, this one reads RESULT from the
                        // delivered intent and defaults to false.
                        logger.debug("Tracking ready status is  {}:{}",
                                "RESULT",
                                intent.getBooleanExtra(
                                        "RESULT", false));
                    }
                }, null, 0, null, null);
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        if(action == null) return;
        logger.debug("Tracking Action: {}", action);

        switch (action) {
            case "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_TRACKING_OPTION_RESULT": {
                String pkg = intent.getStringExtra("PACKAGE_NAME");
                // A missing RESULT counts as not enabled, and then no readiness notice is sent.
                boolean enabled = intent.getBooleanExtra("RESULT", false);
                logger.debug("PRE DETECTION RESULT for Package: {} , RESULT: {}", pkg, enabled);

                if(enabled) {
                    notifyTrackingReady(context);
                }
                break;
            }
            case "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.GET_TRACKING_OPTION_RESULT": {
                logger.debug("Get Pre Tracking result");
                // Every option defaults to false when absent; only preDetectionAvailable changes
                // the flow, and the rest are only logged.
                boolean paperLengthModeAvailable = intent.getBooleanExtra("PAPER_LENGTH_MODE_AVAILABLE", false);
                boolean paperLengthMode = intent.getBooleanExtra("PAPER_LENGTH_MODE", false);
                boolean preDetectionAvailable = intent.getBooleanExtra("PRE_DETECTION_EVENT_AVAILABLE", false);
                boolean preDetection = intent.getBooleanExtra("PRE_DETECTION_EVENT", false);
                boolean unitCountModeAvailable = intent.getBooleanExtra("UNIT_COUNT_MODE_AVAILABLE", false);
                boolean unitCountMode = intent.getBooleanExtra("UNIT_COUNT_MODE", false);

                logger.debug("Pre Tracking detailed result  paperLengthModeAvailable:{}, paperLengthMode:{}, " +
                                "preDetectionEventAvailable:{}, preDetectionEvent:{}, " +
                                "unitCountTableAvailable:{}, unitCountTable:{}",
                        paperLengthModeAvailable, paperLengthMode,
                        preDetectionAvailable, preDetection,
                        unitCountModeAvailable, unitCountMode);

                // When pre-detection is available, readiness waits for the
                // SET_TRACKING_OPTION_RESULT reply; otherwise it is announced right away.
                if(preDetectionAvailable) {
                    setPreTracking(context);
                } else {
                    logger.debug("Pre detection event is not available");
                    notifyTrackingReady(context);
                }
                break;
            }
        }

    }

    /**
     * The work continues asynchronously through the option replies handled in
     * onReceiveMainProcess.
     */
    public void execute(Context context) {
        logger.debug("Enabling pre detection tracking");
        getPreTracking(context);
    }
}
