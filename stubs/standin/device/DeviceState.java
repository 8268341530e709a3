// Stand-in for the device itself: the one in-memory state that the device SDK stand-ins
// (jp.co.velralio.ssdk.wrapper.*, jp.co.velralio.ssdk.framework.*) answer from. A run or a test
// changes it through the static setters and puts it back with reset().
package standin.device;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.ssdk.framework.cis.CisEventReceiver;

public final class DeviceState {

    /** Function names, as in the device's function broadcast actions. */
    public static final String COPY = "copy";
    public static final String SCAN = "scan";
    public static final String PRINT = "print";
    public static final String FAX = "fax";

    private static final List<String> FUNCTIONS = Arrays.asList(COPY, SCAN, PRINT, FAX);

    private static final Gson GSON = new Gson();

    private static final Map<String, String> statuses = new HashMap<>();
    private static final Map<String, List<String>> statusReasons = new HashMap<>();
    /** Each job is {"jobId", "function", "jobStatus", "userName"}. */
    private static final List<Map<String, Object>> jobs = new ArrayList<>();
    private static int nextJobId;

    private static String smartSdkVersion;
    private static String modelName;
    private static String serialNumber;
    private static String hostName;
    private static String ipv4Address;
    private static String macAddress;
    private static boolean faxPresent;
    private static boolean scannerPresent;

    static {
        reset();
    }

    private DeviceState() {}

    /**
     * Back to an idle device: every function "idle" without reasons, no jobs, SmartSDK 2.31,
     * fax and scanner present.
     */
    public static synchronized void reset() {
        for (String function : FUNCTIONS) {
            statuses.put(function, "idle");
            statusReasons.put(function, new ArrayList<String>());
        }
        jobs.clear();
        nextJobId = 1;
        smartSdkVersion = "2.31";
        modelName = "Stand-in MFP";
        serialNumber = "SN0000000001";
        hostName = "mfp-standin";
        ipv4Address = "127.0.0.1";
        macAddress = "02:00:00:00:00:01";
        faxPresent = true;
        scannerPresent = true;
    }

    // ---- function status ----

    /**
     * Sets a function's status ("idle", "processing", "stopped", "maintenance", ...) and its
     * status reasons (e.g. "paused").
     */
    public static synchronized void setStatus(String function, String status, String... reasons) {
        checkFunction(function);
        statuses.put(function, status);
        statusReasons.put(function, new ArrayList<>(Arrays.asList(reasons)));
    }

    public static synchronized String getStatus(String function) {
        checkFunction(function);
        return statuses.get(function);
    }

    /**
     * A function's status as the device reports it, e.g. for scan
     * {"scannerStatus": "idle", "scannerStatusReasons": [{"scannerStatusReason": "paused"}]}.
     */
    public static synchronized Map<String, Object> statusMap(String function) {
        checkFunction(function);
        String prefix = keyPrefix(function);
        List<Map<String, Object>> reasons = new ArrayList<>();
        for (String reason : statusReasons.get(function)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put(prefix + "StatusReason", reason);
            reasons.add(entry);
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(prefix + "Status", statuses.get(function));
        map.put(prefix + "StatusReasons", reasons);
        return map;
    }

    /**
     * Sends the device's state-change broadcast for a function
     * (jp.co.velralio.isdk.sdkservice.function.&lt;function&gt;.AsyncAppState.STATE_EVENT, extra
     * APP_STATE = {"data": statusMap(function)}) to the app. The test idles the main looper.
     */
    public static void sendAppState(Context context, String function) {
        Map<String, Object> appState = new LinkedHashMap<>();
        appState.put("data", statusMap(function));
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.function." + function
                + ".AsyncAppState.STATE_EVENT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("APP_STATE", GSON.toJson(appState));
        context.sendBroadcast(intent);
    }

    // ---- job lists ----

    /**
     * Adds a job ("pending", "processing", "processing_stopped", "completed", ...) to a
     * function's job list.
     *
     * @return the new job's id
     */
    public static synchronized String addJob(String function, String jobStatus, String userName) {
        checkFunction(function);
        Map<String, Object> job = new LinkedHashMap<>();
        job.put("jobId", String.valueOf(nextJobId++));
        job.put("function", function);
        job.put("jobStatus", jobStatus);
        job.put("userName", userName);
        jobs.add(job);
        return (String) job.get("jobId");
    }

    /**
     * Copies of a function's jobs, oldest first.
     */
    public static synchronized List<Map<String, Object>> getJobs(String function) {
        checkFunction(function);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> job : jobs) {
            if (function.equals(job.get("function"))) {
                result.add(new LinkedHashMap<>(job));
            }
        }
        return result;
    }

    // ---- identity, network, equipment ----

    public static synchronized String getSmartSdkVersion() { return smartSdkVersion; }

    public static synchronized String getModelName() { return modelName; }

    public static synchronized String getSerialNumber() { return serialNumber; }

    public static synchronized String getHostName() { return hostName; }

    public static synchronized String getIpv4Address() { return ipv4Address; }

    public static synchronized String getMacAddress() { return macAddress; }

    public static synchronized boolean hasFax() { return faxPresent; }

    public static synchronized boolean hasScanner() { return scannerPresent; }

    // ---- card reader ----

    /**
     * Sends the card reader's card-attached broadcast (CisEventReceiver.ACTION_CARD_ATTACHED with
     * the card id in EXTRA_CARD_ID). The test idles the main looper to deliver it.
     */
    public static void attachCard(Context context, byte[] cardId) {
        Intent intent = new Intent(CisEventReceiver.ACTION_CARD_ATTACHED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(CisEventReceiver.EXTRA_CARD_ID, cardId);
        context.sendBroadcast(intent);
    }

    private static void checkFunction(String function) {
        if (!FUNCTIONS.contains(function)) {
            throw new IllegalArgumentException("Unknown function " + function);
        }
    }

    /** The key prefix each function's status uses: copyStatus, scannerStatus, printerStatus, faxStatus. */
    private static String keyPrefix(String function) {
        switch (function) {
            case SCAN:
                return "scanner";
            case PRINT:
                return "printer";
            default:
                return function;
        }
    }
}
