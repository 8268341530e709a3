// Stand-in for the device's SDK service side of the broadcasts: one receiver takes every command
// the app broadcasts to the device (locks, subscriptions, user permissions, tracking options,
// login and logout requests, panel and HDD requests) and answers it as the device does, from an
// in-memory state kept here (locks held, who is logged in, permissions, tracking options). The
// SDK classes' state (function status, SmartSDK version, ...) is in DeviceState.
package standin.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;
import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.json.JSONException;
import org.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DeviceStandIn {

    private static final Logger logger = LoggerFactory.getLogger(DeviceStandIn.class);

    /** The permission the device's events are sent with; the app's receivers require it. */
    private static final String APP_EVENT_PERMISSION = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION";

    private static final String SDK = "jp.co.velralio.isdk.sdkservice.";
    private static final String EXT_LIMIT = SDK + "auth.extlimit.ExtLimitManager.";
    private static final String[] FUNCTIONS = {DeviceState.COPY, DeviceState.SCAN, DeviceState.PRINT, DeviceState.FAX};

    // ---- commands the app sends ----
    private static final String LOCK_PANEL_STATE = SDK + "panel.LOCK_PANEL_STATE";
    private static final String UNLOCK_PANEL_STATE = SDK + "panel.UNLOCK_PANEL_STATE";
    private static final String REQ_PANEL_STATE_REQUEST = SDK + "panel.REQ_PANEL_STATE_REQUEST";
    private static final String SET_APP_STAT = SDK + "panel.SET_APP_STAT";
    private static final String SET_FUNCTION_KEY_AVAILABLE = SDK + "panel.SET_FUNCTION_KEY_AVAILABLE";
    private static final String DISPLAY_ALERT_DIALOG = SDK + "panel.intent.AlertDialog.DISPLAY_ALERT_DIALOG";
    private static final String UPDATE_ALERT_DIALOG = SDK + "panel.intent.AlertDialog.UPDATE_ALERT_DIALOG";
    private static final String HIDE_ALERT_DIALOG = SDK + "panel.intent.AlertDialog.HIDE_ALERT_DIALOG";
    private static final String LOCK_POWER_MODE = SDK + "system.PowerMode.LOCK_POWER_MODE";
    private static final String UNLOCK_POWER_MODE = SDK + "system.PowerMode.UNLOCK_POWER_MODE";
    private static final String CONTROLLER_STATE_REQUEST = SDK + "system.PowerMode.CONTROLLER_STATE_REQUEST";
    private static final String LOCK_OFFLINE = SDK + "system.OfflineManager.LOCK_OFFLINE";
    private static final String UNLOCK_OFFLINE = SDK + "system.OfflineManager.UNLOCK_OFFLINE";
    private static final String LOCK_SYSTEM_RESET = SDK + "system.SystemManager.LOCK_SYSTEM_RESET";
    private static final String UNLOCK_SYSTEM_RESET = SDK + "system.SystemManager.UNLOCK_SYSTEM_RESET";
    private static final String POWER_ON_HDD = SDK + "system.Hdd.POWER_ON_HDD";
    private static final String GET_CTL_HDD_AVAILABILITY = SDK + "system.Hdd.GET_CTL_HDD_AVAILABILITY";
    private static final String LOCK_LOGOUT = SDK + "auth.LOCK_LOGOUT";
    private static final String UNLOCK_LOGOUT = SDK + "auth.UNLOCK_LOGOUT";
    private static final String REQUEST_LOGIN_USER_INFO = SDK + "auth.REQUEST_LOGIN_USER_INFO";
    private static final String NOTIFY_AUTH_SCREEN_DISP_STATE = SDK + "auth.custom.ui.NOTIFY_AUTH_SCREEN_DISP_STATE";
    private static final String REQ_LOGIN = SDK + "auth.custom.ui.REQ_LOGIN";
    private static final String REQ_LOGOUT = SDK + "auth.custom.ui.REQ_LOGOUT";
    private static final String SET_USER_PERMISSIONS = EXT_LIMIT + "SET_USER_PERMISSIONS";
    private static final String GET_ALL_USER_PERMISSIONS = EXT_LIMIT + "GET_ALL_USER_PERMISSIONS";
    private static final String GET_TRACKING_OPTION = EXT_LIMIT + "GET_TRACKING_OPTION";
    private static final String SET_TRACKING_OPTION = EXT_LIMIT + "SET_TRACKING_OPTION";
    private static final String SET_PERMISSIONS_READY = EXT_LIMIT + "SET_PERMISSIONS_READY";

    // ---- the device's answers and events ----
    private static final String PANEL_STATE_RESULT = SDK + "panel.PANEL_STATE_RESULT";
    private static final String POWER_MODE_RESULT = SDK + "system.PowerMode.POWER_MODE_RESULT";
    /** The code names no action for the reset lock's answer: the manifest's choice. */
    private static final String SYSTEM_RESET_RESULT = SDK + "system.SystemManager.SYSTEM_RESET_RESULT";
    private static final String CTL_HDD_AVAILABILITY = SDK + "system.Hdd.CTL_HDD_AVAILABILITY";
    private static final String SYS_RES_LOGIN_USER_INFO = SDK + "auth.SYS_RES_LOGIN_USER_INFO";
    private static final String SYS_NOTIFY_AUTH_STATE_CHANGED = SDK + "auth.SYS_NOTIFY_AUTH_STATE_CHANGED";
    private static final String SYS_RES_LOGIN = SDK + "auth.custom.ui.SYS_RES_LOGIN";
    private static final String SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED = SDK + "auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED";
    private static final String USER_PERMISSIONS = EXT_LIMIT + "USER_PERMISSIONS";
    private static final String GET_TRACKING_OPTION_RESULT = EXT_LIMIT + "GET_TRACKING_OPTION_RESULT";
    private static final String SET_TRACKING_OPTION_RESULT = EXT_LIMIT + "SET_TRACKING_OPTION_RESULT";

    /** Lock names for isLocked. */
    public static final String PANEL_SLEEP = "PANEL_SLEEP";
    public static final String POWER_MODE = "POWER_MODE";
    public static final String OFFLINE = "OFFLINE";
    public static final String SYSTEM_RESET = "SYSTEM_RESET";
    public static final String LOGOUT = "LOGOUT";

    /** Panel states as the app reads them: 0 on, 1 off, 2 sleep. */
    public static final int PANEL_ON = 0;
    /** Power mode the device is in after a controller state request: 0, normal. */
    public static final int POWER_MODE_NORMAL = 0;

    private static final Set<String> locks = new HashSet<>();
    /** RECEIVE_JOB_EVENT / RECEIVE_APP_STATE actions the app has switched on. */
    private static final Set<String> receiving = new HashSet<>();
    /** The device's own admin accounts: name -> password. */
    private static final Map<String, String> adminAccounts = new HashMap<>();
    /** The user permissions the app has set, by user id. */
    private static final Map<String, Subject> userPermissions = new LinkedHashMap<>();
    private static final Map<String, Boolean> trackingOptions = new LinkedHashMap<>();
    private static int panelState;
    private static int powerMode;
    private static String loggedInUserId;
    private static boolean adminLoggedIn;
    private static Integer appStat;
    private static String alertDialogStateReason;

    private DeviceStandIn() {}

    /**
     * Registers the device's receiver for every command the app broadcasts, on the application
     * context, and starts from a fresh device (reset()). Called before the app starts.
     */
    public static void register(Context context) {
        reset();
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        List<String> actions = new ArrayList<>(Arrays.asList(LOCK_PANEL_STATE, UNLOCK_PANEL_STATE,
                REQ_PANEL_STATE_REQUEST, SET_APP_STAT, SET_FUNCTION_KEY_AVAILABLE, DISPLAY_ALERT_DIALOG,
                UPDATE_ALERT_DIALOG, HIDE_ALERT_DIALOG, LOCK_POWER_MODE, UNLOCK_POWER_MODE,
                CONTROLLER_STATE_REQUEST, LOCK_OFFLINE, UNLOCK_OFFLINE, LOCK_SYSTEM_RESET, UNLOCK_SYSTEM_RESET,
                POWER_ON_HDD, GET_CTL_HDD_AVAILABILITY, LOCK_LOGOUT, UNLOCK_LOGOUT, REQUEST_LOGIN_USER_INFO,
                NOTIFY_AUTH_SCREEN_DISP_STATE, REQ_LOGIN, REQ_LOGOUT, SET_USER_PERMISSIONS,
                GET_ALL_USER_PERMISSIONS, GET_TRACKING_OPTION, SET_TRACKING_OPTION, SET_PERMISSIONS_READY));
        for (String function : FUNCTIONS) {
            actions.add(SDK + "function." + function + ".AsyncJobEvent.RECEIVE_JOB_EVENT");
            actions.add(SDK + "function." + function + ".AsyncAppState.RECEIVE_APP_STATE");
        }
        // One receiver object per action: Robolectric hands an ordered broadcast its result holder
        // when it is sent, not when it is delivered, so two broadcasts queued for one receiver
        // object would share one result.
        for (String action : actions) {
            app.registerReceiver(new CommandReceiver(), new IntentFilter(action), Context.RECEIVER_EXPORTED);
        }
        logger.debug("Device stand-in registered for {} actions", actions.size());
    }

    /**
     * A fresh device: nothing locked, nobody logged in, panel on, normal power mode, HDD
     * available, one admin account "admin" with an empty password, no user permissions, every
     * tracking option available and off.
     */
    public static synchronized void reset() {
        locks.clear();
        receiving.clear();
        adminAccounts.clear();
        adminAccounts.put("admin", "");
        userPermissions.clear();
        trackingOptions.clear();
        trackingOptions.put("PAPER_LENGTH_MODE_AVAILABLE", true);
        trackingOptions.put("PAPER_LENGTH_MODE", false);
        trackingOptions.put("PRE_DETECTION_EVENT_AVAILABLE", true);
        trackingOptions.put("PRE_DETECTION_EVENT", false);
        trackingOptions.put("UNIT_COUNT_MODE_AVAILABLE", true);
        trackingOptions.put("UNIT_COUNT_MODE", false);
        panelState = PANEL_ON;
        powerMode = POWER_MODE_NORMAL;
        loggedInUserId = null;
        adminLoggedIn = false;
        appStat = null;
        alertDialogStateReason = null;
    }

    // ---- login, as the device does it ----

    /**
     * Logs a user in on the device's side, as the panel's own login does (for example an admin
     * at the panel), and sends the state-change broadcasts. The test idles the main looper.
     *
     * @return false when someone is already logged in
     */
    public static boolean loginUser(Context context, String userId, boolean admin) {
        synchronized (DeviceStandIn.class) {
            if (loggedInUserId != null) {
                return false;
            }
        }
        sendAuthState(context, "login_operating", "login_started");
        synchronized (DeviceStandIn.class) {
            loggedInUserId = userId;
            adminLoggedIn = admin;
        }
        sendAuthState(context, "login", "user_login");
        return true;
    }

    /**
     * Logs the user out on the device's side (for example the device's own system reset), as
     * REQ_LOGOUT does without a logout lock, and sends the state-change broadcasts.
     *
     * @return false when nobody is logged in
     */
    public static boolean logoutUser(Context context) {
        synchronized (DeviceStandIn.class) {
            if (loggedInUserId == null) {
                return false;
            }
        }
        sendAuthState(context, "logout_operating", "logout_started");
        synchronized (DeviceStandIn.class) {
            loggedInUserId = null;
            adminLoggedIn = false;
            locks.remove(LOGOUT);
        }
        sendAuthState(context, "logout", "user_logout");
        return true;
    }

    public static synchronized String getLoggedInUserId() { return loggedInUserId; }

    public static synchronized boolean isAdminLoggedIn() { return loggedInUserId != null && adminLoggedIn; }

    // ---- the rest of the device's state ----

    /** Whether a lock (PANEL_SLEEP, POWER_MODE, OFFLINE, SYSTEM_RESET, LOGOUT) is held. */
    public static synchronized boolean isLocked(String lock) { return locks.contains(lock); }

    /** Whether the app has switched on a RECEIVE_JOB_EVENT or RECEIVE_APP_STATE action. */
    public static synchronized boolean isReceiving(String action) { return receiving.contains(action); }

    /** A copy of the permissions the app set for a user (SET_USER_PERMISSIONS), or null. */
    public static synchronized Subject getUserPermissions(String userId) {
        Subject subject = userPermissions.get(userId);
        return subject == null ? null : copy(subject);
    }

    /** A tracking option or its availability, by its extra name (e.g. PRE_DETECTION_EVENT). */
    public static synchronized boolean getTrackingOption(String name) {
        return Boolean.TRUE.equals(trackingOptions.get(name));
    }

    /** The app's state as last set by SET_APP_STAT (STAT), or null. */
    public static synchronized Integer getAppStat() { return appStat; }

    /** STATE_REASON of the alert dialog shown for the app, or null when none is shown. */
    public static synchronized String getAlertDialogStateReason() { return alertDialogStateReason; }

    /**
     * Changes the panel's state (0 on, 1 off, 2 sleep) and, when it changed, tells the app
     * (PANEL_STATE_RESULT). The test idles the main looper.
     */
    public static void setPanelState(Context context, int state) {
        synchronized (DeviceStandIn.class) {
            if (panelState == state) {
                return;
            }
            panelState = state;
        }
        Intent intent = new Intent(PANEL_STATE_RESULT);
        intent.putExtra("PANEL_STATE", state);
        send(context, intent);
    }

    public static synchronized int getPowerMode() { return powerMode; }

    /**
     * Changes the device's power mode (0 normal ... 3 sleep, 5 off) and tells the app
     * (POWER_MODE_RESULT). The test idles the main looper.
     */
    public static void setPowerMode(Context context, int mode) {
        synchronized (DeviceStandIn.class) {
            powerMode = mode;
        }
        Intent intent = new Intent(POWER_MODE_RESULT);
        intent.putExtra("POWER_MODE", mode);
        send(context, intent);
    }

    // ---- the receiver ----

    private static final class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            logger.debug("Device received {}", action);
            boolean ordered = isOrderedBroadcast();
            PendingResult pending = goAsync();
            boolean result = handle(context, action, intent);
            if (pending == null) {
                return;
            }
            try {
                // Every ordered command is answered in the result extras, read as "RESULT".
                if (ordered) {
                    pending.setResultCode(result ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
                    pending.getResultExtras(true).putBoolean("RESULT", result);
                }
                pending.finish();
            } catch (IllegalStateException e) {
                // Robolectric: the same action was sent twice before the first was delivered, and
                // the later one's result was already answered.
                logger.debug("Device answered {} twice", action);
            }
        }
    }

    /**
     * Carries out one command.
     *
     * @return the RESULT an ordered command is answered with
     */
    private static boolean handle(Context context, String action, Intent intent) {
        switch (action) {
            case LOCK_PANEL_STATE:
                return lock(PANEL_SLEEP, true);
            case UNLOCK_PANEL_STATE:
                return lock(PANEL_SLEEP, false);
            case LOCK_POWER_MODE:
                return lock(POWER_MODE, true);
            case UNLOCK_POWER_MODE:
                return lock(POWER_MODE, false);
            case LOCK_OFFLINE:
                return lock(OFFLINE, true);
            case UNLOCK_OFFLINE:
                return lock(OFFLINE, false);
            case LOCK_LOGOUT:
                return lock(LOGOUT, true);
            case UNLOCK_LOGOUT:
                return lock(LOGOUT, false);
            case LOCK_SYSTEM_RESET: {
                lock(SYSTEM_RESET, true);
                Intent answer = new Intent(SYSTEM_RESET_RESULT);
                answer.putExtra("RESULT", 0); // 0: locked
                send(context, answer);
                return true;
            }
            case UNLOCK_SYSTEM_RESET:
                return lock(SYSTEM_RESET, false);
            case REQ_PANEL_STATE_REQUEST:
                setPanelState(context, intent.getIntExtra("PANEL_STATE", PANEL_ON));
                return true;
            case CONTROLLER_STATE_REQUEST:
                // The controller recovers, so the device is in normal power mode again.
                setPowerMode(context, POWER_MODE_NORMAL);
                return true;
            case POWER_ON_HDD:
            case SET_FUNCTION_KEY_AVAILABLE:
                return true;
            case GET_CTL_HDD_AVAILABILITY: {
                Intent answer = new Intent(CTL_HDD_AVAILABILITY);
                answer.putExtra("HDD_AVAILABLE", true);
                send(context, answer);
                return true;
            }
            case SET_APP_STAT:
                synchronized (DeviceStandIn.class) {
                    appStat = intent.getIntExtra("STAT", 0);
                }
                return true;
            case DISPLAY_ALERT_DIALOG:
            case UPDATE_ALERT_DIALOG:
                synchronized (DeviceStandIn.class) {
                    alertDialogStateReason = intent.getStringExtra("STATE_REASON");
                }
                return true;
            case HIDE_ALERT_DIALOG:
                synchronized (DeviceStandIn.class) {
                    alertDialogStateReason = null;
                }
                return true;
            case NOTIFY_AUTH_SCREEN_DISP_STATE:
                return true;
            case REQ_LOGIN:
                requestLogin(context, intent.getStringExtra("USER_ID"), intent.getStringExtra("PASSWORD"));
                return true;
            case REQ_LOGOUT:
                requestLogout(context);
                return true;
            case REQUEST_LOGIN_USER_INFO:
                sendLoginUserInfo(context);
                return true;
            case SET_USER_PERMISSIONS:
                return setUserPermissions(intent);
            case GET_ALL_USER_PERMISSIONS:
                sendAllUserPermissions(context);
                return true;
            case GET_TRACKING_OPTION:
                sendTrackingOptions(context);
                return true;
            case SET_TRACKING_OPTION:
                setTrackingOptions(context, intent);
                return true;
            case SET_PERMISSIONS_READY:
                return true;
            default:
                // RECEIVE_JOB_EVENT / RECEIVE_APP_STATE of one function
                synchronized (DeviceStandIn.class) {
                    if (intent.getBooleanExtra("RECEIVE_SETTING", false)) {
                        receiving.add(action);
                    } else {
                        receiving.remove(action);
                    }
                }
                return true;
        }
    }

    private static synchronized boolean lock(String lock, boolean locked) {
        if (locked) {
            locks.add(lock);
        } else {
            locks.remove(lock);
        }
        return true;
    }

    /**
     * REQ_LOGIN: answers SYS_RES_LOGIN, then logs the user in. A name that is one of the
     * device's admin accounts logs in as admin, with that account's password only; a wrong
     * password fails the login. While someone is logged in the request is refused.
     */
    private static void requestLogin(Context context, String userId, String password) {
        boolean busy;
        boolean admin;
        boolean passwordOk;
        synchronized (DeviceStandIn.class) {
            busy = loggedInUserId != null || userId == null;
            admin = userId != null && adminAccounts.containsKey(userId);
            passwordOk = !admin || adminAccounts.get(userId).equals(password == null ? "" : password);
        }
        Intent response = new Intent(SYS_RES_LOGIN);
        response.putExtra("RESULT", !busy && passwordOk);
        send(context, response);
        if (busy) {
            logger.debug("Device refused login of {}: {}", userId,
                    userId == null ? "no user id" : "someone is logged in");
            return;
        }
        if (passwordOk) {
            loginUser(context, userId, admin);
        } else {
            sendAuthState(context, "login_operating", "login_started");
            sendAuthState(context, "logout", "login_failed");
        }
    }

    /**
     * REQ_LOGOUT: logs the user out, unless the app holds the logout lock: then the logout fails
     * with the app's package as the reason.
     */
    private static void requestLogout(Context context) {
        boolean locked;
        synchronized (DeviceStandIn.class) {
            if (loggedInUserId == null) {
                return;
            }
            locked = locks.contains(LOGOUT);
        }
        if (locked) {
            sendAuthState(context, "logout_operating", "logout_started");
            Intent intent = authState("login", "logout_failed");
            intent.putExtra("LOGOUT_FAILED_REASON", context.getPackageName());
            send(context, intent);
        } else {
            logoutUser(context);
        }
    }

    /**
     * The login state-change broadcast the app listens for (SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED,
     * STATE and TRIGGER in lower case, the user when someone is logged in, MACHINE_ADMIN_PERMISSION
     * "all" for an admin), and after a login or logout the general auth state change
     * (SYS_NOTIFY_AUTH_STATE_CHANGED, LOGIN_STATUS and the same user extras).
     */
    private static void sendAuthState(Context context, String state, String trigger) {
        send(context, authState(state, trigger));
        if ("user_login".equals(trigger) || "user_logout".equals(trigger)) {
            Intent intent = new Intent(SYS_NOTIFY_AUTH_STATE_CHANGED);
            synchronized (DeviceStandIn.class) {
                intent.putExtra("LOGIN_STATUS", loggedInUserId != null);
                putUser(intent);
            }
            send(context, intent);
        }
    }

    private static synchronized Intent authState(String state, String trigger) {
        Intent intent = new Intent(SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED);
        intent.putExtra("STATE", state);
        intent.putExtra("TRIGGER", trigger);
        putUser(intent);
        return intent;
    }

    private static void putUser(Intent intent) {
        if (loggedInUserId != null) {
            intent.putExtra("USER_ID", loggedInUserId);
            intent.putExtra("USER_NAME", loggedInUserId);
            if (adminLoggedIn) {
                intent.putExtra("MACHINE_ADMIN_PERMISSION", "all");
            }
        }
    }

    /** REQUEST_LOGIN_USER_INFO: SYS_RES_LOGIN_USER_INFO, RESULT true with the user when logged in. */
    private static void sendLoginUserInfo(Context context) {
        Intent intent = new Intent(SYS_RES_LOGIN_USER_INFO);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        synchronized (DeviceStandIn.class) {
            intent.putExtra("RESULT", loggedInUserId != null);
            putUser(intent);
        }
        send(context, intent);
    }

    @SuppressWarnings("unchecked")
    private static boolean setUserPermissions(Intent intent) {
        Object list = intent.getSerializableExtra("SUBJECT_LIST");
        if (!(list instanceof List)) {
            return false;
        }
        synchronized (DeviceStandIn.class) {
            for (Subject subject : (List<Subject>) list) {
                userPermissions.put(subject.getUserId(), copy(subject));
            }
        }
        return true;
    }

    /** GET_ALL_USER_PERMISSIONS: every user's permissions in one USER_PERMISSIONS batch. */
    private static void sendAllUserPermissions(Context context) {
        ArrayList<Subject> subjects = new ArrayList<>();
        synchronized (DeviceStandIn.class) {
            for (Subject subject : userPermissions.values()) {
                subjects.add(copy(subject));
            }
        }
        Intent intent = new Intent(USER_PERMISSIONS);
        intent.putExtra("SUBJECT_LIST", subjects);
        intent.putExtra("SUBJECT_COUNT", subjects.size());
        intent.putExtra("LAST_LIST", true);
        send(context, intent);
    }

    /** GET_TRACKING_OPTION: the options and their availability in GET_TRACKING_OPTION_RESULT. */
    private static void sendTrackingOptions(Context context) {
        Intent intent = new Intent(GET_TRACKING_OPTION_RESULT);
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        synchronized (DeviceStandIn.class) {
            for (Map.Entry<String, Boolean> option : trackingOptions.entrySet()) {
                intent.putExtra(option.getKey(), option.getValue().booleanValue());
            }
        }
        send(context, intent);
    }

    /**
     * SET_TRACKING_OPTION: takes the options the device has, answers SET_TRACKING_OPTION_RESULT
     * (RESULT false when an option asked for is not available).
     */
    private static void setTrackingOptions(Context context, Intent intent) {
        boolean result = true;
        synchronized (DeviceStandIn.class) {
            for (String option : new String[] {"PAPER_LENGTH_MODE", "PRE_DETECTION_EVENT", "UNIT_COUNT_MODE"}) {
                if (!intent.hasExtra(option)) {
                    continue;
                }
                boolean value = intent.getBooleanExtra(option, false);
                if (value && !trackingOptions.get(option + "_AVAILABLE")) {
                    result = false;
                } else {
                    trackingOptions.put(option, value);
                }
            }
        }
        Intent answer = new Intent(SET_TRACKING_OPTION_RESULT);
        answer.putExtra("PACKAGE_NAME", context.getPackageName());
        answer.putExtra("RESULT", result);
        send(context, answer);
    }

    /**
     * Sends one of the device's answers or events to the app, with the permission its receivers
     * ask of the sender.
     */
    private static void send(Context context, Intent intent) {
        intent.setPackage(context.getPackageName());
        logger.debug("Device sends {}", intent.getAction());
        context.sendBroadcast(intent, APP_EVENT_PERMISSION);
    }

    /** A copy through the Subject's own serialized form, so device and app never share one. */
    private static Subject copy(Subject subject) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(subject);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return (Subject) in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot copy subject", e);
        }
    }

    /** Whether a name and password are those of one of the device's admin accounts. */
    public static synchronized boolean isAdminAccount(String name, String password) {
        return adminAccounts.containsKey(name) && adminAccounts.get(name).equals(password);
    }

    /**
     * Sends the panel's auth button press (SYS_NOTIFY_AUTH_BUTTON, BUTTON_TYPE "logout" or
     * "login") to the app. The test idles the main looper.
     */
    public static void pressAuthButton(Context context, String buttonType) {
        Intent intent = new Intent(SDK + "auth.custom.ui.SYS_NOTIFY_AUTH_BUTTON");
        intent.putExtra("BUTTON_TYPE", buttonType);
        send(context, intent);
    }

    /** The code names no action for the panel's network connection event: the manifest's choice. */
    private static final String SYS_NOTIFY_NETWORK_CONNECTION = SDK + "panel.SYS_NOTIFY_NETWORK_CONNECTION";

    /**
     * The panel's network connection to the device goes down or comes back, and the app is told
     * (SYS_NOTIFY_NETWORK_CONNECTION, CONNECTED). While it is down the device forgets the app's
     * event subscriptions (RECEIVE_JOB_EVENT, RECEIVE_APP_STATE). The test idles the main looper.
     */
    public static void setNetworkConnected(Context context, boolean connected) {
        if (!connected) {
            synchronized (DeviceStandIn.class) {
                receiving.clear();
            }
        }
        Intent intent = new Intent(SYS_NOTIFY_NETWORK_CONNECTION);
        intent.putExtra("CONNECTED", connected);
        send(context, intent);
    }

    // ---- tracking: the device's job counts, job events and permission requests ----

    /**
     * Sends the count of one part of a job as the device's tracking does: after the part is done
     * (AsyncDetectionEvent.DETECTION_EVENT) or, with pre, before it is made (PRE_DETECTION_EVENT),
     * the event in the extra of the same name. The test idles the main looper.
     */
    public static void sendDetectionEvent(Context context, DetectionEvent event, boolean pre) {
        String name = pre ? "PRE_DETECTION_EVENT" : "DETECTION_EVENT";
        Intent intent = new Intent(SDK + "auth.detection.AsyncDetectionEvent." + name);
        intent.putExtra(name, event);
        send(context, intent);
    }

    /**
     * Sends a function's job event (function.&lt;function&gt;.AsyncJobEvent.JOB_EVENT, extra
     * JOB_EVENT = {"subscriptionId": ..., "data": {"jobId": ..., "jobStatus": ...}}). The test
     * idles the main looper.
     */
    public static void sendJobEvent(Context context, String function, String subscriptionId, String jobId,
                                    String jobStatus) {
        JSONObject event = new JSONObject();
        try {
            event.put("subscriptionId", subscriptionId);
            event.put("data", new JSONObject().put("jobId", jobId).put("jobStatus", jobStatus));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Intent intent = new Intent(SDK + "function." + function + ".AsyncJobEvent.JOB_EVENT");
        intent.putExtra("JOB_EVENT", event.toString());
        send(context, intent);
    }

    /**
     * The device's limit manager asks the app to set its users' permissions
     * (SET_PERMISSIONS_REQUEST). The test idles the main looper.
     */
    public static void requestPermissions(Context context) {
        send(context, new Intent(EXT_LIMIT + "SET_PERMISSIONS_REQUEST"));
    }

    /**
     * A user was added on the device (CHANGE_USER_ID_EVENT, KIND 0, TARGET_USER_ID). The test
     * idles the main looper.
     */
    public static void addUser(Context context, String userId) {
        Intent intent = new Intent(EXT_LIMIT + "CHANGE_USER_ID_EVENT");
        intent.putExtra("KIND", 0);
        intent.putExtra("TARGET_USER_ID", userId);
        send(context, intent);
    }

    /** Sets a user's permissions as the device keeps them, for example from the app's last run. */
    public static synchronized void putUserPermissions(Subject subject) {
        userPermissions.put(subject.getUserId(), copy(subject));
    }

    /** Makes a tracking option (e.g. PRE_DETECTION_EVENT) available on the device or not. */
    public static synchronized void setTrackingOptionAvailable(String name, boolean available) {
        trackingOptions.put(name + "_AVAILABLE", available);
    }
}
