/*
 * Routes each page script call to the app's shared components, which are looked up at call time
 * through MFApplication.getController() or getInstance() rather than held as fields. deviceLogin
 * checks and records the session ID, parses the user JSON into an MFUser, stores it in Auth and
 * broadcasts the login. updateUserBalance later fills in balance and account and restarts
 * ZeroStopMonitor, which getBalance reads. Admin login blocks on a SignalLoginState, while admin
 * verification unlocks certificate acceptance.
 */
package com.brarorex.embedded.mf.ricoh;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.brarorex.common.SessionManager;
import com.brarorex.embedded.mf.ricoh.alert.NotificationHelper;
import com.brarorex.embedded.mf.ricoh.authentication.Auth;
import com.brarorex.embedded.mf.ricoh.authentication.LoginInitiator;
import com.brarorex.embedded.mf.ricoh.authentication.SignalLoginState;
import com.brarorex.embedded.mf.ricoh.authentication.Users.AdminUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.SharedAccount;
import com.brarorex.embedded.mf.ricoh.authentication.Users.UserBalance;
import com.brarorex.embedded.mf.ricoh.common.SDKBroadcast;
import com.brarorex.embedded.mf.ricoh.common.WindowManagerCoordinator;
import com.brarorex.embedded.mf.ricoh.config.ServerConfig;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.tracking.EventTracker;
import com.brarorex.embedded.mf.ricoh.tracking.ZeroStopMonitor;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;
import com.brarorex.embedded.mf.ricoh.util.NetworkUtils;
import com.brarorex.util.BalanceUtils;
import com.brarorex.util.Redact;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Mf specific implementation of the interface to the app that is exposed to web javascript.
 */
public class AppInterfaceImpl implements AppInterface {

    /**
     * Used as the source for login broadcasts, SDK broadcasts and notification cancelling.
     */
    private final Context context;
    private static final Logger logger = LoggerFactory.getLogger(AppInterfaceImpl.class);
    private final SDKBroadcast sdkBroadcast;
    /**
     * One Gson is shared by all instances and threads; Gson instances are thread-safe.
     */
    private final static Gson gson = new Gson();

    /**
     * Creates its own SDKBroadcast; the context is kept for the object's lifetime.
     */
    public AppInterfaceImpl(Context context) {
        this.context = context;
        this.sdkBroadcast = new SDKBroadcast();
    }

    @Override
    @JavascriptInterface
    public void retry() {
        logger.debug("Application retry performed by javascript interface.");
        // Reruns the controller's startup sequence, the same entry point a successful connectivity
        // check uses.
        MFApplication.getController().start();
    }

    @Override
    @JavascriptInterface
    public void deviceLogin(String attributes, String sessionId) {

        if (!SessionManager.isSessionValid(sessionId)) {
            // This can happen if the user/server attempts to log in with a session ID which was previously invalidated via logout. This could also happen if a user visits a
            // cached page before the app has loaded yet after the app has just restarted. In either case, trigger a server logout to reset everything
            logger.warn("Attempted login with an invalid or previously logged out session ID: {}. Likely a cached page trigger.", sessionId);
            // No session or user is stored on this path; the server logout resets state instead.
            MFApplication.getController().serverLogout();
            return;
        }

        logger.debug("Hashed session id is: {}", sessionId);

        // Recorded before the user is parsed, so getSessionId returns this ID even if parsing
        // fails.
        SessionManager.setSessionId(sessionId);

        logger.debug("Device login performed by javascript interface. UserAttributes: {}", Redact.redactJson(attributes));

        // A null or empty attributes string yields a null MFUser, which is passed on to Auth as
        // is.
        MFUser mfUser = gson.fromJson(attributes, MFUser.class);

        MFApplication.getController().getAuth().setMfUser(mfUser);

        // Reads the user back from Auth, so the log and the broadcast use whatever Auth now holds.
        MFUser storedMfUser = MFApplication.getController().getAuth().getMfUser();

        logger.debug("Created authenticated user {} from json.", storedMfUser);

        LoginInitiator.sendLoginBroadcast(context, storedMfUser);
    }

    @Override
    @JavascriptInterface
    public void setSharedAccount(String sharedAccountJson) {
        logger.debug("Shared account update performed by javascript interface: {}", sharedAccountJson);
        SharedAccount sharedAccount = gson.fromJson(sharedAccountJson, SharedAccount.class); // This is nullable
        // Nothing changes unless a user is logged in and the JSON parsed to an object; either
        // failure returns silently.
        if(!isDeviceLoggedIn() || sharedAccount == null){
            return;
        }
        TransactionManager.getInstance().updateSharedAccount(sharedAccount.getSharedAccountId(), sharedAccount.getComment(), sharedAccount.isInvoiced());
    }

    @Override
    @JavascriptInterface
    public void setAaaEnabled(boolean enabled) {
        logger.debug("setAaaEnabled called by javascript interface. enabled: {}", enabled);
        MFApplication.getController().getAuth().setAaaEnabled(enabled);
    }

    @Override
    @JavascriptInterface
    public String getZeroStoppedAccountName() {
        return ZeroStopMonitor.getInstance().getAccountName();
    }

    @Override
    @JavascriptInterface
    public void updateUserBalance(String balanceJson, String accountName) {
        logger.debug("Setting or updating user balance: {}", balanceJson);
        // The account name comes as a separate argument, not from the JSON.
        UserBalance userBalance = gson.fromJson(balanceJson, UserBalance.class);
        MFUser mfUser = MFApplication.getController().getAuth().getMfUser();
        if (mfUser != null) {
            mfUser.setBalance(BalanceUtils.toBigDecimal(userBalance.getUserBalance()));
            mfUser.setCurrentAccountName(accountName);
            mfUser.setRestricted(userBalance.isRestricted());
            // Started after the three setters, so the monitor is handed the user with the new
            // balance, account name and restriction.
            ZeroStopMonitor.getInstance().start(mfUser);
            logger.debug("Updated user balance info: {}", mfUser); // includes balance
        } else {
            // With no user logged in, the parsed balance is discarded.
            logger.warn("updateUserBalance called with no user logged in.");
        }
    }

    @Override
    @JavascriptInterface
    public String deviceIp() {
        // Fetched from the controller on each call rather than cached.
        return MFApplication.getController().getDeviceIp();
    }

    @Override
    @JavascriptInterface
    public void showAdminPage() {
        MFApplication.getController().loadPage(PageType.ADMIN_LOGIN);
    }

    @Override
    @JavascriptInterface
    public void showAdminVerifyPage() {
        // Loads the admin verification page, the step that comes before FINGERPRINT_VERIFY in
        // verifyAdminLogin.
        MFApplication.getController().loadPage(PageType.ADMIN_VERIFY_ONLY);
    }

    @Override
    @JavascriptInterface
    public boolean adminLogin(String userName, String password) {
        try {
            logger.debug("Admin Login performed by javascript interface. userName: {}", userName);

            // register for notification so that we can wait for the login callback to occur
            // before returning a result of success or failure
            MFApplication.getController().setSignalLoginState(new SignalLoginState());

            // Sent only after the signal object is registered, so a quick callback cannot arrive
            // before there is something to notify.
            LoginInitiator.sendLoginBroadcast(context, new AdminUser(userName, password));

            // Blocks this bridge thread until the login callback signals, then returns its result;
            // any exception gives false.
            return MFApplication.getController().getSignalLoginState().waitForNotification();

        } catch (Exception ex) {
            logger.error("Admin login failed", ex);
            return false;
        }
    }
    
    @Override
    @JavascriptInterface
    public boolean verifyAdminLogin(String userName, String password) {
        try {
            logger.debug("Admin verify Login performed by javascript interface. userName: {}", userName);
            // The result is used directly as a boolean, so this call waits for the verification
            // before continuing.
            boolean result = Auth.verifyAdminAccessAsync(userName, password);

            if (result) {
                // Only on success is certificate acceptance unlocked and the fingerprint page
                // loaded; on failure the page stays and the caller gets false.
                MFApplication.getController().setAdminVerifiedForCertAcceptance(true);
                MFApplication.getController().loadPage(PageType.FINGERPRINT_VERIFY);
            }

            logger.debug("Admin verification performed by javascript interface for user: {} [result={}]", userName, result);
            return result;
        } catch (Exception ex) {
            logger.error("Error during admin verification", ex);
            return false;
        }
    }

    @Override
    @JavascriptInterface
    public boolean deviceLogout() {
        logger.debug("Device Logout performed by javascript interface.");
        // Returns true only when a logout was actually started, and false when nobody was logged
        // in.
        if (isDeviceLoggedIn()) {
            MFApplication.getController().logoutFromDevice(true);
            return true;
        }
        
        // else already logged out
        return false;
    }

    @Override
    @JavascriptInterface
    public boolean isDeviceLoggedIn() {
        // setSharedAccount and deviceLogout also call this, so each of them logs this status too.
        boolean loggedIn = MFApplication.getController().getAuth().isDeviceLoggedIn();
        logger.debug("Device login status retrieved: {}", loggedIn);
        return loggedIn;
    }

    @Override
    @JavascriptInterface
    public void showRicohHomeScreen(String arg) {
        try {

            logger.debug("Javascript call to display home screen");
            // Errors are logged and swallowed, so the script call never sees an exception.
            MFApplication.getController().showSystemHome(true);

        } catch (Exception ex) {
            logger.error("Error in showRicohHomeScreen", ex);
        }
    }

    @Override
    @JavascriptInterface
    public void displayAlertDialog(String appType, String state, String reason) {
        logger.debug("Displaying alert dialog. appType: {}, state: {}, reason: {}", appType, state, reason);
        // The three alert methods hand their arguments straight to SDKBroadcast along with this
        // context.
        sdkBroadcast.displayAlertDialog(context, appType, state, reason);
    }

    @Override
    @JavascriptInterface
    public void hideAlertDialog(String appName) {
        logger.debug("Hiding alert dialog. appType: {}", appName);
        sdkBroadcast.hideAlertDialog(context, MainActivity.class.getName());
    }

    @Override
    @JavascriptInterface
    public void updateAlertDialog(String appType, String state, String reason) {
        logger.debug("Updating alert dialog. appType: {}, state: {}, reason: {}", appType, state, reason);
        sdkBroadcast.updateAlertDialog(context, appType, state, reason);
    }

    @Override
    @JavascriptInterface
    public void setAppState(int state_code, String status_msg, int display_status) {
        logger.debug("Setting app state. state: {}, errMessage: {}, appType: {}", state_code, status_msg, display_status);
        sdkBroadcast.setAppState(context, MainActivity.class.getName(), state_code, status_msg, display_status);
    }

    @Override
    @JavascriptInterface
    public void dismissAlert() {
        logger.debug("Dismissing all notifications.");
        // Clears every notification the helper knows for this context, not a single alert.
        NotificationHelper.cancelAllNotifications(context);
    }

    @Override
    @JavascriptInterface
    public void showPopUpMessage(String titleText, String message) {
        MessagePopup.show(titleText, message);
    }

    @Override
    @JavascriptInterface
    public void setMessageTemplates(String messageTemplates) {
        MessagePopup.setTemplates(messageTemplates);
    }

    @Override
    @JavascriptInterface
    public void showPopup(String key) {
        MessagePopup.showByKey(key);
    }

    @Override
    @JavascriptInterface
    public String getPages() {
        // Returned as text, so 12 pages gives "12" and the page receives a string.
        int total = EventTracker.getInstance().getTotalPages();
        logger.debug("Total pages retrieved: {}", total);
        return String.valueOf(total);
    }

    @Override
    @JavascriptInterface
    public double getBalance() {
        Controller controller = MFApplication.getController();
        double balance = 0.0;
        // Checks controller, Auth and user in turn; if any is missing, the balance stays 0.0 and
        // nothing is logged.
        if (controller != null && controller.getAuth() != null && controller.getAuth().getMfUser() != null) {
            // The value comes from ZeroStopMonitor, which updateUserBalance seeds, not from the
            // MFUser itself.
            BigDecimal userBalance = ZeroStopMonitor.getInstance().getBalance();
            if (userBalance != null) {
                // Converted to double for JavaScript, so values finer than double precision are
                // rounded.
                balance = userBalance.doubleValue();
            }
            logger.debug("User balance retrieved: {}", balance);
        }
        return balance;
    }

    @Override
    @JavascriptInterface
    public boolean isJobQueueEmpty() {
        boolean empty = EventTracker.getInstance().isEmpty();
        logger.debug("Job queue empty status retrieved: {}", empty);
        return empty;
    }

    @Override
    @JavascriptInterface
    public void updateCurrentAccount() {
        try {
            logger.debug("Triggering current account update.");
            TransactionManager.getInstance().updateCurrentAccount();
        } catch (Exception ex) {
            // On failure the controller is told the update finished unsuccessfully before the
            // error is logged, so a completion is still reported.
            MFApplication.getController().notifyAccountUpdateComplete(false);
            logger.error("Error processing tracking events", ex);
        }
    }

    @Override
    @JavascriptInterface
    public void enableWebViewGoBack() {
        logger.debug("Enabling WebView back navigation.");
        // Always passes true; this bridge has no call that disables back navigation.
        MFApplication.getController().getView().enableBackNavigation(true);
    }

    @Override
    @JavascriptInterface
    public void setPopupDisabled(boolean disabled) {
        logger.debug("setPopupDisabled called by javascript interface. disabled: {}", disabled);
        // A static switch in WindowManagerCoordinator, so it applies across the process, not per
        // WebView.
        WindowManagerCoordinator.setPopupDisabled(disabled);
    }

    @Override
    @JavascriptInterface
    public void startConnectivityCheck() {
        logger.debug("startConnectivityCheck called by javascript interface.");
        // The controller may not exist yet, so the check is skipped silently.
        if (MFApplication.getController() == null) {
            return;
        }
        
        // Captured once and reused inside the callback.
        ServerConfig serverConfig = MFApplication.getController().getServerConfig();
        
        // A null, empty or whitespace-only HOST counts as unconfigured.
        if (StringUtils.isBlank(serverConfig.getConfigurationStringValue(ServerConfigurationKey.HOST))) {
            logger.debug("startConnectivityCheck: Server is not configured. Aborting check.");
            return; // Server is not configured, nothing to check
        }

        // The callback returns true once the server answers and the controller has been restarted,
        // and false while the server is still unreachable.
        NetworkUtils.checkForConnectionToServer(() -> {
            if (serverConfig.checkServerConnection()) {
                logger.debug("Server connection established. Starting controller.");
                MFApplication.getController().start();
                return true;
            }
            return false;
        });
    }

    @Override
    @JavascriptInterface
    public boolean isDeviceBusy() {
        // Reads static state kept by DeviceFunctionStateReceiver.
        return DeviceFunctionStateReceiver.isDeviceBusy();
    }
}
