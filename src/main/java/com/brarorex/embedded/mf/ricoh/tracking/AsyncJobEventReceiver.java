/*
 * Receives asynchronous job events from the device SDK and acts on them, parsing each event's JSON
 * payload. A new job id triggers a start notification, and a terminal status disables unfunded
 * functions for the current user. Scan events whose subscription id starts with "mf_" are tracked
 * until they end, and then the account is updated and logout is unlocked. prepareToReceive sends
 * the broadcasts that ask the SDK to deliver events for scan, copy, print and fax. Two static
 * volatile fields hold the tracking id and the last job id, shared by all receiver instances.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.brarorex.embedded.mf.ricoh.BuildConfig;
import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.authentication.LogoutController;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncJobEventReceiver extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(AsyncJobEventReceiver.class);
    private static final String RECEIVE_SCAN_ACTION = "jp.co.velralio.isdk.sdkservice.function.scan.AsyncJobEvent.RECEIVE_JOB_EVENT";
    private static final String RECEIVE_COPY_ACTION = "jp.co.velralio.isdk.sdkservice.function.copy.AsyncJobEvent.RECEIVE_JOB_EVENT";
    private static final String RECEIVE_PRINT_ACTION = "jp.co.velralio.isdk.sdkservice.function.print.AsyncJobEvent.RECEIVE_JOB_EVENT";
    private static final String RECEIVE_FAX_ACTION = "jp.co.velralio.isdk.sdkservice.function.fax.AsyncJobEvent.RECEIVE_JOB_EVENT";
    private static final String[] RECEIVE_ACTIONS = {RECEIVE_SCAN_ACTION, RECEIVE_COPY_ACTION, RECEIVE_PRINT_ACTION, RECEIVE_FAX_ACTION};

    /**
     * Non-null from an "mf_" scan event until that scan ends or any other kind of event arrives.
     */
    private static volatile String currentTrackingId = null;
    /**
     * Last job id seen, so each job raises one start notification. It is cleared when that same
     * job reports a terminal status.
     */
    private static volatile String previousJobId = null;

    public static boolean isCurrentJobAsyncEventsTracked() {
        return currentTrackingId != null;
    }

    /**
     * Sends one ordered broadcast per function, each carrying the product id and RECEIVE_SETTING
     * true under the SDK permission. The result receiver only logs the action that came back.
     */
    public static void prepareToReceive(Context context) {
        logger.debug("Prepare AsyncJobEventReceiver for Receive events.");
        for (String action : RECEIVE_ACTIONS) {
            Intent intent = new Intent(action);
            intent.putExtra("PRODUCT_ID", BuildConfig.PRODUCT_ID);
            intent.putExtra("RECEIVE_SETTING", true);
            context.sendOrderedBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION", new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    logger.debug("Received result for action: {}", intent.getAction());
                }
            }, null, -1, null, null);
        }
    }

    /**
     * Only these three exact, case-sensitive statuses count as terminal. A null status throws, and
     * the exception is absorbed by onReceiveMainProcess's outer catch.
     */
    public boolean isEndJob(String status) {
        return status.equals("completed") || status.equals("aborted") || status.equals("canceled");
    }

    /**
     * The account update runs on an executor while the logout unlock runs immediately, so the
     * unlock can happen before the update finishes.
     */
    private void logIntegratedScanJob(Context context, String jobId) {
        PaperCutExecutors.submit(() -> {
            try {
                TransactionManager.getInstance().updateCurrentAccount();
                logger.debug("Completed tracking for integrated scan job: {}", jobId);
            } catch (Exception e) {
                logger.error("Error processing tracking events for {}", jobId, e);
            }
        });
        LogoutController.unlockLogout(context);
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("Job action obtained : {} at {}", action, System.nanoTime());
        String event = null;
        if (intent.getExtras() != null) {
            event = intent.getExtras().getString("JOB_EVENT");
        }

        // Intents with no extras or a blank JOB_EVENT are dropped before any state changes.
        if (StringUtils.isBlank(event)) {
            return;
        }

        try {
            // The payload is expected to hold data.jobId and data.jobStatus. If either is missing,
            // an exception is thrown and logged by the outer catch, and the rest of the handling
            // is skipped.
            JsonObject jobEvent = JsonParser.parseString(event).getAsJsonObject();
            JsonObject data = jobEvent.getAsJsonObject("data");
            String jobId = data.get("jobId").getAsString();

            // For example, events for job A, then A, then B give two notifications, one for A and
            // one for B. Once A ends, previousJobId is cleared, so a later event for A notifies
            // again.
            if (!StringUtils.equals(jobId, previousJobId)) {
                JobStopNotifier.showNotificationOnJobStart(context, action);
                previousJobId = jobId;
                logger.debug("Previous job id is {}", previousJobId);
            }

            String jobStatus = data.get("jobStatus").getAsString();
            if (isEndJob(jobStatus)) {
                // Functions are disabled only when someone is logged in.
                var currentUser = Controller.getCurrentUser();
                if (currentUser != null) {
                    logger.debug("Disabling unfunded functions after job ends");
                    ZeroStopMonitor.getInstance().disableUnfundedFunctions(currentUser);
                }

                // Clearing only on a matching id keeps a different remembered job from being
                // forgotten.
                if (StringUtils.equals(previousJobId, jobId)) {
                    previousJobId = null;
                }
            }

            if ("jp.co.velralio.isdk.sdkservice.function.scan.AsyncJobEvent.JOB_EVENT".equals(action)) {
                try {
                    String trackedId = jobEvent.get("subscriptionId").getAsString();
                    logger.debug("Tracked id is {}", trackedId);

                    // The "mf_" prefix selects subscriptions tracked here; any other id clears
                    // tracking.
                    if (StringUtils.startsWith(trackedId, "mf_")) {
                        // Switching tracking context
                        if (!trackedId.equals(currentTrackingId)) {
                            currentTrackingId = trackedId;
                        }
                        logger.debug("Active tracking switched to: {}", trackedId);

                        // On a terminal status the tracked scan is logged first and the id is
                        // cleared after, so isCurrentJobAsyncEventsTracked then returns false.
                        if (isEndJob(jobStatus)) {
                            logIntegratedScanJob(context, trackedId);
                            currentTrackingId = null;
                        }
                    } else {
                        // Not one of this app's subscriptions - ensure we're not in tracking mode
                        if (isEndJob(jobStatus)) {
                            LogoutController.unlockLogout(context);
                        }
                        currentTrackingId = null;
                    }
                } catch (Exception e) {
                    logger.debug("Scan error", e);
                }
            } else {
                // Non-scan events always clear tracking
                currentTrackingId = null;
            }
        } catch (Exception e) {
            logger.debug("Async Job receiver exception", e);

        }
    }
}
