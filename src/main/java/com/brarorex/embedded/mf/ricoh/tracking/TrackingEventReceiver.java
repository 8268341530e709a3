/*
 * Receives the device's pre-detection and detection broadcasts, drops events with no count, an
 * empty user ID or a network print or fax job user, and wraps the rest as TrackingEvent for
 * ZeroStopMonitor and EventTracker. Detection events are also dropped while no one is logged in on
 * the device. Static counters and the last pre-detection time are shared by every receiver
 * instance. They are reset after a 30 second gap between pre-detections, when detections outnumber
 * pre-detections, or when a one-shot per-job-type listener sees that function return to IDLE.
 * Detection events are handed to EventTracker on a background executor.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.brarorex.embedded.mf.ricoh.Controller;
import com.brarorex.embedded.mf.ricoh.authentication.LogoutController;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkJobUserMatcher;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;
import com.brarorex.util.Redact;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Entry point for tracking events from the MFD.
 */
public class TrackingEventReceiver extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(TrackingEventReceiver.class);

    /**
     * Thirty seconds in nanoseconds (30 × 1000 × 1000 × 1000 = 30,000,000,000), compared with
     * System.nanoTime differences; the 30L literal makes the whole product long, since the value
     * is far above the int maximum of 2,147,483,647.
     */
    private final static long DETECTION_LIMIT_NANO = 30L * 1000 * 1000 * 1000;

    /**
     * Static and keyed by job type, so at most one pending listener per job type exists across all
     * receiver instances. Each listener resets the counters.
     */
    private static final Map<JobType, DeviceFunctionStateReceiver.OnFunctionStateChangeListener> activeListeners = new ConcurrentHashMap<>();

    /** Static, like the listeners: each broadcast reaches a new receiver instance. */
    private static long preDetectedTimeNano = 0L;
    /**
     * detectedCount grows only for detection events that take the non-integrated path, and
     * preDetectedCount grows for each accepted pre-detection; both drop to zero together on every
     * reset.
     */
    private static long detectedCount = 0;
    private static long preDetectedCount = 0;

    /**
     * Unregisters every pending listener and empties the map while holding the same lock that
     * registration uses, so no listener can be added halfway through; the counters are left
     * untouched.
     */
    public static void clearAllListeners() {
        synchronized (activeListeners) {
            for (DeviceFunctionStateReceiver.OnFunctionStateChangeListener listener : activeListeners.values()) {
                DeviceFunctionStateReceiver.removeListener(listener);
            }
            activeListeners.clear();
            logger.debug("Cleared all active state listeners from TrackingEventReceiver.");
        }
    }

    public void logEvent(DetectionEvent event, String type) {
        // A new Gson serialises the whole event to JSON, and email addresses are redacted before
        // the text reaches the log.
        logger.debug("Obtained {} event data {}", type, Redact.redactEmail(new Gson().toJson(event)));
    }

    /**
     * A null job type, which getJobType returns for an unknown event type, registers nothing.
     * Otherwise at most one listener exists per type; it fires once, when that function reaches
     * IDLE, and then removes itself.
     */
    private void ensureStateListenerRegistered(final JobType targetJobType) {
        if (targetJobType == null) return;

        // The containsKey check and the put run under one lock, so two events arriving together
        // cannot register two listeners for the same job type.
        synchronized (activeListeners) {
            if (!activeListeners.containsKey(targetJobType)) {
                DeviceFunctionStateReceiver.OnFunctionStateChangeListener listener =
                        new DeviceFunctionStateReceiver.OnFunctionStateChangeListener() {
                            @Override
                            public void onStateChanged(JobType jobType, DeviceFunctionStateReceiver.FunctionStatus newState) {
                                // Other job types and non-IDLE states are ignored, and the
                                // listener stays registered until its own type goes IDLE.
                                if (jobType == targetJobType && newState == DeviceFunctionStateReceiver.FunctionStatus.IDLE) {
                                    logger.debug("Current {} job completed. Resetting page ledger.", jobType);

                                    preDetectedCount = 0;
                                    detectedCount = 0;

                                    // Clearing the counts and the ZeroStop estimates together
                                    // keeps the next job's pre-detection and detection counts
                                    // aligned from zero.
                                    ZeroStopMonitor.getInstance().resetEstimates();
                                    // After a scan or fax job completes, disable any unfunded functions for the current user.
                                    if (jobType == JobType.FAX || jobType == JobType.SCAN) {
                                        MFUser currentUser = Controller.getCurrentUser();
                                        if (currentUser != null) {
                                            logger.debug("Disabling unfunded functions for scan/fax post-job completion");
                                            ZeroStopMonitor.getInstance().disableUnfundedFunctions(currentUser);
                                        }
                                    }

                                    // Removing itself from both the device receiver and the map
                                    // lets the next event of this type register a fresh listener;
                                    // the nested lock is the same monitor, which Java allows a
                                    // thread to re-enter.
                                    DeviceFunctionStateReceiver.removeListener(this);
                                    synchronized (activeListeners) {
                                        activeListeners.remove(targetJobType);
                                    }
                                }
                            }
                        };
                DeviceFunctionStateReceiver.addListener(listener);
                activeListeners.put(targetJobType, listener);
                logger.debug("Registered lazy state listener for {}", targetJobType);
            }
        }
    }

    /**
     * The device counts as locked whenever the controller's auth reports that no one is logged in
     * on it.
     */
    private boolean isDeviceLocked() {
        return !MFApplication.getController().getAuth().isDeviceLoggedIn();
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        final String intentName = intent.getAction();
        logger.debug("::onReceive {}", intentName);

        // This branch always returns, so a pre-detection intent never reaches the detection
        // handling below.
        if ("jp.co.velralio.isdk.sdkservice.auth.detection.AsyncDetectionEvent.PRE_DETECTION_EVENT".equals(intentName)) {
            DetectionEvent preDetectedEvent = (DetectionEvent) intent.getSerializableExtra("PRE_DETECTION_EVENT");
            logEvent(preDetectedEvent, "Pre detection");

            // A null event or a count of zero or less is ignored without touching the counters or
            // the timestamp.
            if (preDetectedEvent != null && preDetectedEvent.getCount() > 0) {
                if (StringUtils.isEmpty(preDetectedEvent.getUserId())) {
                    logger.debug("Ignoring pre-detection event with empty user ID - this may indicate a job running while logged out: {}", new TrackingEvent(preDetectedEvent));
                    return;
                }

                if (NetworkJobUserMatcher.isNetworkPrintJobUser(preDetectedEvent.getUserId())) {
                    logger.debug("Ignoring pre-detection event from network print job user");
                    return;
                }

                if (NetworkJobUserMatcher.isNetworkFaxJobUser(preDetectedEvent.getUserId())) {
                    logger.debug("Ignoring pre-detection event from network fax job user");
                    return;
                }

                final TrackingEvent trackingEvent = new TrackingEvent(preDetectedEvent);
                final long now = System.nanoTime();
                // On the first pre-detection the stored time is 0, so this difference is
                // meaningless; the check below guards against it with preDetectedTimeNano > 0.
                final long duration = now - preDetectedTimeNano;

                final JobType currentJobType = trackingEvent.getJobType();

                // Ensure ledger is fresh if gap is large OR if we have unmatched detection events (count mismatch)
                if (preDetectedTimeNano > 0 && duration >= DETECTION_LIMIT_NANO || preDetectedCount < detectedCount) {
                    logger.debug("Time between pre-tracking notification (ms) : " + (duration / (1000 * 1000)));
                    ZeroStopMonitor.getInstance().resetEstimates();
                    preDetectedCount = 0;
                    detectedCount = 0;
                }
                // The time is stored after the check, so the gap is always measured between
                // consecutive accepted pre-detections.
                preDetectedTimeNano = now;

                ensureStateListenerRegistered(currentJobType);

                // Always call ZeroStop immediately
                ZeroStopMonitor.getInstance().addPreDetectionEvent(trackingEvent);
                
                // The count is raised after any reset, so right after a reset it holds 1, for this
                // event.
                preDetectedCount++;
            }
            return;
        }

        // Any other action is treated as a detection event that must carry a DETECTION_EVENT
        // extra.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            logger.warn("Extras missing from broadcast");
            return;
        }

        final DetectionEvent event = (DetectionEvent) bundle.getSerializable("DETECTION_EVENT");
        if (event == null) {
            logger.warn("Detection event missing from broadcast");
            return;
        }

        // Events with a count of zero or less return at once, without even being logged.
        if (event.getCount() > 0) {
            logEvent(event, "detection");

            if (StringUtils.isEmpty(event.getUserId())) {
                logger.debug("Ignoring event with empty user ID - this may indicate a job running while logged out: {}", new TrackingEvent(event));
                return;
            }

            if (NetworkJobUserMatcher.isNetworkPrintJobUser(event.getUserId())) {
                logger.debug("Ignoring event from network print job user");
                return;
            }

            if (NetworkJobUserMatcher.isNetworkFaxJobUser(event.getUserId())) {
                logger.debug("Ignoring event from network fax job user");
                return;
            }

            // Only detection events are checked against the device lock; pre-detection events skip
            // this check.
            if (isDeviceLocked()) {
                logger.debug("Ignoring event when device is locked - {}", new TrackingEvent(event));
                return;
            }
        } else {
            return;
        }

        LogoutController.lockLogout(context.getApplicationContext());
        final TrackingEvent trackingEvent = new TrackingEvent(event);
        JobType jobType = trackingEvent.getJobType();

        // Register the state listener before marking the function state as unknown.
        ensureStateListenerRegistered(jobType);

        // With the listener already in place, the function's next return to IDLE after this
        // unknown state is caught and resets the ledger.
        DeviceFunctionStateReceiver.setUnknownState(jobType);

        logger.debug("Processing event - {}", trackingEvent);

        // Scan events of jobs whose async events are tracked go through the integrated scan path.
        if (trackingEvent.isScanEvent() && AsyncJobEventReceiver.isCurrentJobAsyncEventsTracked()) {
            // This path neither raises detectedCount nor feeds ZeroStopMonitor; it only queues the
            // integrated scan processing.
            PaperCutExecutors.submit(() -> {
                try {
                    EventTracker.getInstance().processIntegratedScanEvent(trackingEvent);
                } catch (Exception ex) {
                    logger.error("Error processing tracking event in background: {}", trackingEvent, ex);
                }
            });
        } else {
            // The count is raised on the receiving thread before the work is queued, so the next
            // pre-detection's mismatch check already sees it.
            detectedCount++;

            // ZeroStopMonitor is updated synchronously, while EventTracker runs later; its
            // exceptions are logged and not rethrown, so one failing event does not stop the
            // events after it.
            ZeroStopMonitor.getInstance().addDetectionEvent(trackingEvent);

            PaperCutExecutors.submit(() -> {
                try {
                    EventTracker.getInstance().process(trackingEvent);
                } catch (Exception ex) {
                    logger.error("Error processing tracking event in background: {}", trackingEvent, ex);
                }
            });
        }
    }

}
