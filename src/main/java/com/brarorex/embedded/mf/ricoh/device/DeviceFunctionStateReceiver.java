package com.brarorex.embedded.mf.ricoh.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.BuildConfig;
import com.brarorex.embedded.mf.ricoh.authentication.LogoutController;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.tracking.JobType;
import com.brarorex.embedded.mf.ricoh.tracking.ServiceStatusChecker;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.co.velralio.ssdk.wrapper.common.GenericJsonDecoder;
import jp.co.velralio.ssdk.wrapper.rws.service.copy.GetCopyStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.fax.GetFaxStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.printer.GetPrinterStatusResponseBody;
import jp.co.velralio.ssdk.wrapper.rws.service.scanner.GetScannerStatusResponseBody;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens and reacts to device function state changes (Copy, Scan, Print, etc.) through static
 * state. Maintains an internal state machine to track the device idle state and provides
 * thread-safe observers.
 */
public class DeviceFunctionStateReceiver extends BaseMainProcessReceiver {

    // ---------------------------------------------
    // 1. CONSTANTS
    // ---------------------------------------------

    // System Permission & Actions
    public static final String SDK_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";

    /**
     * Incoming actions are matched exactly against these four strings; any other action is
     * ignored.
     */
    public static final String ACTION_COPY = "jp.co.velralio.isdk.sdkservice.function.copy.AsyncAppState.STATE_EVENT";
    public static final String ACTION_SCAN = "jp.co.velralio.isdk.sdkservice.function.scan.AsyncAppState.STATE_EVENT";
    public static final String ACTION_PRINT = "jp.co.velralio.isdk.sdkservice.function.print.AsyncAppState.STATE_EVENT";
    public static final String ACTION_FAX = "jp.co.velralio.isdk.sdkservice.function.fax.AsyncAppState.STATE_EVENT";

    private static final Logger logger = LoggerFactory.getLogger(DeviceFunctionStateReceiver.class);

    /**
     * INIT and IDLE both count as idle. UNKNOWN counts as not idle, and getBusyFunction polls the
     * device for it.
     */
    public enum FunctionStatus {
        INIT,
        IDLE,
        BUSY,
        UNKNOWN
    }

    // ---------------------------------------------
    // 2. INTERFACES
    // ---------------------------------------------
    public interface OnFunctionStateChangeListener {
        /**
         * Called synchronously from updateState, only when a stored status actually changes. An
         * exception thrown here is logged and does not stop the other listeners.
         */
        void onStateChanged(JobType jobType, FunctionStatus status);
    }

    public interface BusyCheckCallback {
        /**
         * Receives the busy function name, or an empty string when nothing is busy.
         */
        void onResult(String busyFunction);
    }

    // ---------------------------------------------
    // 3. CORE STATE
    // ---------------------------------------------

    // Map for the internal state "Switch" board
    private static final Map<JobType, FunctionStatus> functionStates = new ConcurrentHashMap<>();

    // Thread-safe list for observers
    private static final List<OnFunctionStateChangeListener> listeners = new CopyOnWriteArrayList<>();

    // Hardware priority order for busy-state resolution
    private static final JobType[] MONITORING_ORDER = {
            JobType.PRINT,
            JobType.COPY,
            JobType.SCAN,
            JobType.FAX
    };

    // Initialize the internal state board
    static {
        // Every function starts UNKNOWN, so until its first broadcast arrives each busy check
        // polls the device for it. These four keys are the only ones the map ever holds.
        functionStates.put(JobType.COPY, FunctionStatus.UNKNOWN);
        functionStates.put(JobType.SCAN, FunctionStatus.UNKNOWN);
        functionStates.put(JobType.PRINT, FunctionStatus.UNKNOWN);
        functionStates.put(JobType.FAX, FunctionStatus.UNKNOWN);
    }

    // ---------------------------------------------
    // 4. OBSERVABLE API
    // ---------------------------------------------

    /**
     * Registers a new callback to receive state changes.
     * @param listener The listener to add.
     */
    public static void addListener(OnFunctionStateChangeListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    /**
     * Unregisters a callback.
     * @param listener The listener to remove.
     */
    public static void removeListener(OnFunctionStateChangeListener listener) {
        // Removes only the first occurrence of a listener that was added more than once.
        listeners.remove(listener);
    }

    // ---------------------------------------------
    // 5. SYSTEM REGISTRATION
    // ---------------------------------------------

    /**
     * Fires off the structured system broadcasts to request state updates.
     * @param context Context to send the broadcasts from.
     */
    public static void prepareToReceive(Context context) {
        // Each function is requested separately, so a failed request leaves the others registered.
        String[] actions = {
                "jp.co.velralio.isdk.sdkservice.function.copy.AsyncAppState.RECEIVE_APP_STATE",
                "jp.co.velralio.isdk.sdkservice.function.scan.AsyncAppState.RECEIVE_APP_STATE",
                "jp.co.velralio.isdk.sdkservice.function.print.AsyncAppState.RECEIVE_APP_STATE",
                "jp.co.velralio.isdk.sdkservice.function.fax.AsyncAppState.RECEIVE_APP_STATE"
        };

        for (String action : actions) {
            logger.debug("Requesting state notifications for action: {}", action);
            registerForAsyncNotifications(context, action);
        }
    }

    private static void registerForAsyncNotifications(Context context, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("PRODUCT_ID", BuildConfig.PRODUCT_ID);
        intent.putExtra("RECEIVE_SETTING", true);

        // An ordered broadcast lets the final receiver below read the RESULT and ERROR_CODE extras
        // left by the SDK service. Only holders of the SDK permission receive it.
        context.sendOrderedBroadcast(intent, SDK_CMD_PERMISSION, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                // Passing true creates an empty bundle when none was set. A reply without RESULT
                // then reads as failure with error code -1.
                Bundle extras = getResultExtras(true);
                if (extras != null) {
                    boolean isSuccess = extras.getBoolean("RESULT", false);
                    int errorCode = extras.getInt("ERROR_CODE", -1);

                    if (isSuccess) {
                        logger.debug("State notification enabled for: {}", action);
                    } else {
                        logger.debug("Failed to enable notification. Error: {}", errorCode);
                        // Failures are only logged; there is no retry and no function state
                        // changes.
                        handleErrorCode(errorCode);
                    }
                }
            }
        }, null, 0, null, null);
    }

    /**
     * Codes 1 to 3 are logged by name. A missing ERROR_CODE (-1) and any other value fall to the
     * default branch.
     */
    private static void handleErrorCode(int errorCode) {
        switch (errorCode) {
            case 1:
                logger.debug("INVALID: Function invalid or Network disconnected.");
                break;
            case 2:
                logger.debug("TIMEOUT: Service timed out.");
                break;
            case 3:
                logger.debug("BUSY: Service busy.");
                break;
            default:
                logger.debug("Unknown SDK error occurred: {}", errorCode);
                break;
        }
    }


    // ---------------------------------------------
    // 6. STATE SWITCHBOARD MANAGEMENT
    // ---------------------------------------------

    /**
     * Resets all known functions to INIT.
     */
    public static void resetAllStatesToInit() {
        logger.debug("Resetting all function states to INIT.");
        // Only the existing keys are overwritten, which a ConcurrentHashMap allows during
        // iteration. Listeners are not notified of this reset.
        for (JobType type : functionStates.keySet()) {
            functionStates.put(type, FunctionStatus.INIT);
        }
    }

    /**
     * Updates a specific function to UNKNOWN.
     * @param type The function type to reset.
     */
    public static void setUnknownState(JobType type) {
        if (type == null) {
            return;
        }
        // Types outside the four initial keys are ignored rather than added. No listener is
        // notified.
        if (functionStates.containsKey(type)) {
            logger.debug("Setting state to UNKNOWN for: {}", type);
            functionStates.put(type, FunctionStatus.UNKNOWN);
        }
    }

    /**
     * Only checks usage. If UNKNOWN then we can consider function to be not in idle state.
     * @return boolean True if all functions are considered IDLE.
     */
    public static boolean isAllFunctionsIdle() {
        // The iteration sees a weakly consistent view, so an update made during the loop may or
        // may not be counted.
        for (Map.Entry<JobType, FunctionStatus> entry : functionStates.entrySet()) {
            JobType type = entry.getKey();
            FunctionStatus status = entry.getValue();

            // If any function is not IDLE or INIT, we stop and return false.
            // UNKNOWN is also considered busy since we can't say that there is not busy state.
            if (status != FunctionStatus.IDLE && status != FunctionStatus.INIT) {
                logger.debug("Function {} is preventing idle state: {}", type, status);
                return false;
            }
        }

        return true;
    }

    /**
     * Only checks usage.
     * @return boolean True if any function is considered UNKNOWN.
     */
    public static boolean isAnyFunctionUnknown() {
        for (Map.Entry<JobType, FunctionStatus> entry : functionStates.entrySet()) {
            JobType type = entry.getKey();
            FunctionStatus status = entry.getValue();

            // If any function is UNKNOWN, return true.
            if (status == FunctionStatus.UNKNOWN) {
                logger.debug("Function {} is preventing idle state: {}", type, status);
                return true;
            }
        }

        return false;
    }

    /**
     * Checks if the device is busy. Functions in UNKNOWN state are polled on the device.
     * @return boolean True if device is busy.
     */
    public static boolean isDeviceBusy() {
        // This can block on device polls for each UNKNOWN function, just as getBusyFunction does.
        return StringUtils.isNotBlank(
                getBusyFunction(ServiceStatusChecker.getInstance()));
    }

    /**
     * Returns the internal memory state for a given function type. Non-blocking.
     * @param type The JobType to check.
     * @return The cached FunctionStatus.
     */
    public static FunctionStatus getStatus(JobType type) {
        // A type absent from the map reports UNKNOWN, never null.
        FunctionStatus status = functionStates.get(type);
        return (status != null) ? status : FunctionStatus.UNKNOWN;
    }

    // ---------------------------------------------
    // 7. BUSY CHECK API (BLOCKING & ASYNC)
    // ---------------------------------------------

    /**
     * Issues a blocking hardware lookup to determine the name of our hardware blocking our session.
     * Returns "" if nothing is active. Priority Order: PRINT -> COPY -> SCAN -> FAX.
     * @param checker The ServiceStatusChecker instance.
     * @return String name of busy function, or "" if free.
     */

    public static String getBusyFunction(ServiceStatusChecker checker) {
        // Returns at the first busy function in PRINT, COPY, SCAN, FAX order, so later functions
        // are not polled. For example, with PRINT IDLE and COPY UNKNOWN while the copier runs, it
        // returns "COPY" without checking SCAN or FAX.
        for (JobType jobType : MONITORING_ORDER) {
            FunctionStatus status = getStatus(jobType);

            // A cached BUSY is trusted without asking the device.
            if (status == FunctionStatus.BUSY) {
                return jobType.toString();
            }

            // INIT and IDLE are trusted as free; only UNKNOWN triggers a device query.
            if (status == FunctionStatus.UNKNOWN) {
                boolean isBusyOnDevice = false;

                if (JobType.COPY.equals(jobType)) {
                    isBusyOnDevice = checker.isCopierRunning();
                } else if (JobType.SCAN.equals(jobType)) {
                    isBusyOnDevice = checker.isScannerRunning();
                } else if (JobType.PRINT.equals(jobType)) {
                    isBusyOnDevice = checker.isUsbPrinterRunning();
                } else if (JobType.FAX.equals(jobType)) {
                    isBusyOnDevice = checker.isFaxRunning();
                }

                if (isBusyOnDevice) {
                    return jobType.toString();
                }
            }
        }
        // An empty string, never null, means free; isDeviceBusy tests the result with isNotBlank.
        return "";
    }


    /**
     * Performs the hardware lookup off the calling thread using PaperCutExecutors.
     * @param checker The ServiceStatusChecker instance.
     * @param callback The callback to fire with the result.
     */
    public static void getBusyFunctionAsync(final ServiceStatusChecker checker, final BusyCheckCallback callback) {
        // The callback runs on the executor thread, not the caller's. With a null callback the
        // lookup still runs and its result is dropped.
        PaperCutExecutors.submit(() -> {
            String result = getBusyFunction(checker);
            if (callback != null) {
                callback.onResult(result);
            }
        });
    }

    // ---------------------------------------------
    // 8. BROADCAST HANDLING
    // ---------------------------------------------

    private Map<String, Object> getEventData(Map<String, Object> json) {
        // A missing or non-map "data" entry gives an empty map instead of null.
        Object data = json.get("data");
        if (data instanceof Map) {
            return (Map<String, Object>) data;
        }
        return Collections.emptyMap();
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        // Each null check below drops the event silently and leaves the cached state unchanged.
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            return;
        }

        String appState = bundle.getString("APP_STATE");
        if (appState == null) {
            return;
        }

        Map<String, Object> json = GenericJsonDecoder.decodeToMap(appState);
        if (json == null) {
            return;
        }

        Map<String, Object> data = getEventData(json);

        // Actions other than the four constants match no case and are ignored.
        switch (action) {
            case ACTION_COPY:
                handleCopyLogic(data);
                break;
            case ACTION_SCAN:
                handleScanLogic(data);
                break;
            case ACTION_PRINT:
                handlePrintLogic(data);
                break;
            case ACTION_FAX:
                handleFaxLogic(data);
                break;
        }
    }

    private void handleScanLogic(Map<String, Object> data) {
        try {
            // Any parse failure stores UNKNOWN so the next busy check polls the device. A non-copy
            // function that is BUSY stays BUSY, because updateState rejects BUSY to UNKNOWN.
            GetScannerStatusResponseBody status = new GetScannerStatusResponseBody(data);
            logger.debug("Scanner status is : {}", status.getScannerStatus());
            updateState(JobType.SCAN, mapToLogicalStatus(status.getScannerStatus()));
        } catch (Exception e) {
            logger.error("Error parsing Scan status", e);
            updateState(JobType.SCAN, FunctionStatus.UNKNOWN);
        }
    }

    private void handlePrintLogic(Map<String, Object> data) {
        try {
            GetPrinterStatusResponseBody printStatus = new GetPrinterStatusResponseBody(data);
            logger.debug("Printer status is : {}", printStatus.getPrinterStatus());
            updateState(JobType.PRINT, mapToLogicalStatus(printStatus.getPrinterStatus()));
        } catch (Exception e) {
            logger.error("Error parsing Print status", e);
            updateState(JobType.PRINT, FunctionStatus.UNKNOWN);
        }
    }

    private void handleCopyLogic(Map<String, Object> data) {
        try {
            GetCopyStatusResponseBody copyStatus = new GetCopyStatusResponseBody(data);
            logger.debug("Copy status is : {}", copyStatus.getCopyStatus());
            updateState(JobType.COPY, mapToLogicalStatus(copyStatus.getCopyStatus()));
        } catch (Exception e) {
            logger.error("Error parsing Copy status", e);
            updateState(JobType.COPY, FunctionStatus.UNKNOWN);
        }
    }

    private void handleFaxLogic(Map<String, Object> data) {
        try {
            GetFaxStatusResponseBody faxStatus = new GetFaxStatusResponseBody(data);
            logger.debug("Fax status is : {}", faxStatus.getFaxStatus());
            updateState(JobType.FAX, mapToLogicalStatus(faxStatus.getFaxStatus()));
        } catch (Exception e) {
            logger.error("Error parsing Fax status", e);
            updateState(JobType.FAX, FunctionStatus.UNKNOWN);
        }
    }

    /**
     * Stores the new status of a function, notifies listeners and unlocks logout once all
     * functions are idle.
     */
    private void updateState(JobType jobType, FunctionStatus status) {
        if (jobType == null) {
            return;
        }
        // If we are already the same, skip the loop and UI noise.
        FunctionStatus currentStatus = functionStates.get(jobType);
        // A repeated status returns before the listeners or the logout check run.
        if (currentStatus == status) {
            return;
        }

        // Guard out illogical transition: BUSY -> UNKNOWN
        // if it's not a copy (the only one that can go from busy->unknown)
        if (currentStatus == FunctionStatus.BUSY && status == FunctionStatus.UNKNOWN && !JobType.COPY.equals(jobType)) {
            logger.debug("Transition BUSY -> UNKNOWN ignored for {}.", jobType);
            return;
        }

        // Guard out logical issue with Print status
        // The Print function must not go from IDLE to BUSY directly,
        // we guard for this and prevent this transition.
        // Transition must go from UNKNOWN to BUSY for Print function
        if (JobType.PRINT.equals(jobType)
                && status == FunctionStatus.BUSY
                && currentStatus == FunctionStatus.IDLE) {

            logger.debug("Transition IDLE -> BUSY ignored for {}. Requires UNKNOWN reset.", jobType);
            return;
        }


        // Reaching here means both guards passed. A non-copy function leaves BUSY only for IDLE,
        // and Print enters BUSY only from UNKNOWN or INIT. setUnknownState is the way to re-arm
        // Print.
        functionStates.put(jobType, status);
        logger.debug("{} status updated to: {}", jobType, status);

        // Notify observers immediately.
        for (OnFunctionStateChangeListener listener : listeners) {
            // Iterates a snapshot of the list, so listeners added or removed during notification
            // do not affect this round.
            try {
                listener.onStateChanged(jobType, status);
            } catch (Exception e) {
                logger.error("Error notifying state change listener", e);
            }
        }

        // Proactive logout, only if the controller exists and a user is actually logged in
        if (isAllFunctionsIdle() && MFApplication.getController() != null
                && MFApplication.getController().getAuth().isDeviceLoggedIn()) {
            // This can run after each stored change that leaves every function IDLE or INIT, so
            // unlockLogout may be called several times in one session.
            logger.info("All functions are IDLE. Proactively unlocking logout.");
            LogoutController.unlockLogout(MFApplication.getController().getContext());
        }
    }

    private FunctionStatus mapToLogicalStatus(String rawStatus) {
        if (rawStatus == null) {
            return FunctionStatus.UNKNOWN;
        }

        // Matching ignores case, so "IDLE" and "Idle" both map to IDLE. Any unrecognised value
        // maps to UNKNOWN.
        String s = rawStatus.toLowerCase();

        // IDLE: The Target State
        if ("idle".equals(s)) {
            return FunctionStatus.IDLE;
        }

        // BUSY: The "In-Between" States
        if ("processing".equals(s) || "stopped".equals(s)) {
            // A stopped function is treated as busy, not idle.
            return FunctionStatus.BUSY;
        }

        return FunctionStatus.UNKNOWN;
    }
}
