/*
 * Tracks the device login session and drives the app's UI through ViewHandler as the device
 * reports login and logout progress. The constructor registers one broadcast receiver that
 * forwards the device's auth-state events both to this object and to the AAA provider. setMfUser
 * therefore updates both with the same user. Shared state is the app user reference, a logout
 * guard, the device user name (non-empty means logged in) and an admin flag. A static helper
 * checks admin credentials against a device web endpoint on a single background thread, with a
 * timeout.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.common.SessionManager;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.common.WindowManagerCoordinator;
import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.startup.ViewHandler;
import com.brarorex.embedded.mf.ricoh.tracking.TrackingEventReceiver;
import com.brarorex.embedded.mf.ricoh.tracking.ZeroStopMonitor;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Auth implements AuthenticationListener {
    private static final Logger logger = LoggerFactory.getLogger(Auth.class);


    /**
     * A single worker thread serialises all admin credential checks. Concurrent callers queue, and
     * each caller's 30-second wait includes its time in the queue.
     */
    private static final ExecutorService AUTH_EXECUTOR =
            Executors.newFixedThreadPool(1);

    /**
     * Null means no app-level user. onLoginOperating and onLoginFailed both treat null as the
     * admin path.
     */
    private final AtomicReference<MFUser> mfUser = new AtomicReference<>(null);
    /**
     * Set when a logout starts; cleared on the next login or on logout failure. compareAndSet lets
     * only the first caller claim it.
     */
    private final AtomicBoolean isLoggingOut = new AtomicBoolean(false);


    private final PaperCutAaaProvider aaaProvider;
    private final ViewHandler viewHandler;
    /**
     * Null or empty means no device login. It is set in onLoggedIn and emptied at the very end of
     * onLoggedOut.
     */
    private String deviceUserName;
    private boolean isAdminLoggedin = false;
    public Context context;


    public Auth(Context context, ViewHandler viewHandler) {
        this.viewHandler = viewHandler;
        // Keeps the application context so this long-lived object does not hold a reference to a
        // short-lived component.
        this.context = context.getApplicationContext();
        aaaProvider = new PaperCutAaaProvider();
        aaaProvider.initialise(this.context);

        LoginStateChangeReceiver loginStateChangeReceiver = new LoginStateChangeReceiver();
        loginStateChangeReceiver.registerAuthListener(this);
        // Both listeners are registered on one receiver, so each device auth event reaches this
        // object and the provider alike.
        loginStateChangeReceiver.registerAuthListener(aaaProvider);

        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED");

        // The permission argument limits delivery to senders that hold the SDK service's app-event
        // permission.
        context.registerReceiver(loginStateChangeReceiver,
                appFilter, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION", null);

    }

    /**
     * Makes one blocking HTTP call with the credentials in a one-shot authorization header. Status
     * 200 returns true and 401 returns false. Any other status, or any network error, is logged
     * and also returns false.
     */
    private static boolean verifyAdminAccess(String username, String password) {
        String credentials = Credentials.basic(username, password);

        String urlStr = "http://gw.machine.address:54080/rws/log/printerlog/devicelog.json?num=1";

        Request request = new Request.Builder()
                .url(urlStr)
                .header("X-SS-OneShotAuthorization", credentials)
                .build();

        try (Response response =
                     HttpRequest.getOkHttpClient()
                             .newCall(request)
                             .execute()) {
            switch (response.code()) {
                case 200 -> {
                    logger.debug("Admin login authorized");
                    return true;
                }
                case 401 -> {
                    logger.debug("Admin login unauthorized");
                    return false;
                }
                default -> {
                    // Thrown only to reach the shared catch below, which logs it and falls through
                    // to return false.
                    throw new IOException("Unexpected code " + response);
                }
            }
        } catch (Exception e) {
            logger.debug("Exception in verifyAdminAccess", e);
        }
        return false;
    }

    /**
     * Blocks the caller for up to 30 seconds while the single worker runs the check. A timeout, an
     * interruption or a task failure all yield false.
     */
    public static boolean verifyAdminAccessAsync(String username, String password) {
        Callable<Boolean> task = () -> verifyAdminAccess(username, password);
        Future<Boolean> future = AUTH_EXECUTOR.submit(task);
        try {
            return future.get(30, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            logger.error("Network request timed out");
        } catch (Exception e) {
            logger.error("Error during auth", e);
        }
        return false;
    }

    /**
     * Broadcasts whether the system home screen should be shown. FLAG_INCLUDE_STOPPED_PACKAGES
     * lets the broadcast reach receivers in packages that are in the stopped state.
     */
    public void notifyHomeAppState(boolean showSystemHome) {
        Intent intent = new Intent("papercut.intent.action.HOME_STATE_CHANGE");
        intent.putExtra("DISPLAY_SYSTEM_HOME", showSystemHome);
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
        logger.debug("Broadcast sent to Home activity: showSystemHome = {}", showSystemHome);
    }

    @Override
    public void onLoggedIn(String userName, String userId, boolean isAdmin) {
        logger.debug("onLoggedIn event received. userName: {}, userId: {},isAdmin: {}",
                userName, userId, isAdmin);

        // Releasing the guard here lets the next logout in this session claim it again.
        clearLogoutGuard();
        //reset the logout time so that the next logout button click is not debounced
        AuthButtonListener.resetLogoutTime();

        deviceUserName = userName;
        // Admin logins hide the app window and ask for the system home. User logins re-enable
        // popups, finish the activity transition, hide the system home and start a transaction.
        if (isAdmin) {
            logger.debug("Admin login detected");
            viewHandler.hideWindowManager();
            //set the admin login
            setIsAdminLoggedin(isAdmin);
            notifyHomeAppState(true);
        } else {
            WindowManagerCoordinator.setPopupDisabled(false);
            viewHandler.endTransitionToActivity();
            notifyHomeAppState(false);
            try {
                // A transaction failure is only logged; the UI state set above is left as it is.
                TransactionManager.getInstance().startTransactionForLogin();
            } catch (Exception e) {
                logger.error("Failed to start transaction", e);
            }
        }
    }

    @Override
    public void onLoggedOut() {
        logger.debug("onLoggedOut event received.");
        // Teardown order: stop monitoring, open the login debounce window, claim the logout guard,
        // drop the session and user, reset UI and device state, and end the transaction
        // asynchronously. deviceUserName is cleared last, so isDeviceLoggedIn stays true until
        // this method finishes.
        ZeroStopMonitor.getInstance().stop();
        AuthButtonListener.resetLoginTime();
        // The return value is ignored because the guard may already be held from
        // onLogoutOperating.
        setLogoutGuard();
        SessionManager.invalidateCurrentSession();
        mfUser.set(null);
        notifyHomeAppState(false);
        DeviceFunctionStateReceiver.resetAllStatesToInit();
        setIsAdminLoggedin(false);
        viewHandler.afterLogout();
        TrackingEventReceiver.clearAllListeners();
        try {
            TransactionManager.getInstance().endTransactionAsync(new TransactionManager.Callback() {
                @Override
                public void onSuccess() {
                    logger.info("Successfully ended transaction on logout.");
                }

                @Override
                public void onFailure(Exception exception) {
                    logger.error("Failed to end transaction on logout.", exception);
                }
            });
        } catch (Exception e) {
            logger.error("Failed to end transaction", e);
        }
        deviceUserName = "";

    }

    @Override
    public void onLoginOperating() {
        // A null app user is taken as an admin login. A non-null user means the app's own login is
        // in progress, so the activity is brought up in place of the window.
        boolean isAdmin = getMfUser() == null;
        logger.debug("onLoginOperating event received for admin login {}", isAdmin);
        if (!isAdmin) {
            logger.debug("Login operating not an admin.");
            viewHandler.hideWindowManager();
            viewHandler.beginTransitionToActivity();
            viewHandler.showActivity();
        } else {
            logger.debug("Login operating as admin.");
        }
    }

    @Override
    public void onLogoutOperating() {
        logger.debug("onLogoutOperating event received.");
        setLogoutGuard();
        // User sessions hide the activity and show the window once it is hidden; admin sessions
        // show the window directly.
        if (!isAdminLoggedIn()) {
            viewHandler.hideActivity(viewHandler::showWindowManager);
        } else {
            viewHandler.showWindowManager();
        }
    }

    @Override
    public void onLoginFailed() {
        logger.debug("onLoginFailed event received.");
        // Uses the same null-user test as onLoginOperating: a non-null user means the app login
        // failed, and null means the admin login failed.
        if (getMfUser() != null) {
            viewHandler.endTransitionToActivity();
            viewHandler.hideActivity(viewHandler::showWindowManager);
        } else {
            viewHandler.onAdminLoginFailed();
        }

    }

    @Override
    public void onLogoutFailed(String reason) {
        logger.debug("onLogoutFailed event received. {}", reason);
        viewHandler.hideWindowManager();
        if (!isAdminLoggedIn()) {
            viewHandler.showActivity();
        }
        logger.debug("Received logout failed event. {}", reason);
        MessagePopup.showByKey(MessagePopup.KEY_DEVICE_BUSY);
        MFApplication.getController().executeJavaScript("onLogoutFailed");
        // The guard is released last, after the busy message and the script callback, so another
        // logout can then be attempted.
        clearLogoutGuard();

    }

    public boolean isDeviceLoggedIn() {
        // isNotEmpty treats both null and the empty string as logged out.
        return StringUtils.isNotEmpty(deviceUserName);
    }

    public boolean isAdminLoggedIn() {
        // The admin flag counts only while a device user name is also set.
        return isAdminLoggedin && isDeviceLoggedIn();
    }

    public MFUser getMfUser() {
        return mfUser.get();
    }

    @Override
    public void setMfUser(MFUser user) {
        mfUser.set(user);
        // The provider gets the same user so both registered listeners act on one account.
        aaaProvider.setMfUser(user);
    }

    /**
     * Returns true only for the caller that moves the guard from false to true. Later calls return
     * false until clearLogoutGuard runs.
     */
    public boolean setLogoutGuard() {
        //set to true only if it is currently false
        return isLoggingOut.compareAndSet(false, true);
    }

    public boolean isLoggingOut() {
        return isLoggingOut.get();
    }

    public void clearLogoutGuard() {
        isLoggingOut.set(false);
    }

    public void setAaaEnabled(boolean enabled) {
        aaaProvider.setEnabled(enabled);
    }

    public void setIsAdminLoggedin(boolean isAdminLoggedin) {
        this.isAdminLoggedin = isAdminLoggedin;
    }
}
