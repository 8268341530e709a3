/*
 * Runs the app's lifecycle on the device and connects native device events to the web view. The
 * constructor wires up the web view, JavaScript bridge, authentication, configuration listener and
 * card reader. start() shows a boot page, then on a single-thread executor checks the environment
 * once, waits for a power-mode lock probe, and initializes server configuration. It then checks
 * certificate trust over HTTPS, or reachability over HTTP, and clears any stale server session
 * before loading the login page. Login and logout move between native broadcasts and JavaScript
 * functions in the page, and check the device's busy state before any logout broadcast.
 * Configuration changes restart start(), and waking from sleep reloads the login page.
 */
package com.brarorex.embedded.mf.ricoh;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.brarorex.common.CertValidationResponse;
import com.brarorex.common.CertificateInfo;
import com.brarorex.common.CustomStatus;
import com.brarorex.embedded.mf.ricoh.authentication.Auth;
import com.brarorex.embedded.mf.ricoh.authentication.DeviceUserReceiver;
import com.brarorex.embedded.mf.ricoh.authentication.LoginInitiator;
import com.brarorex.embedded.mf.ricoh.authentication.LogoutController;
import com.brarorex.embedded.mf.ricoh.authentication.SignalLoginState;
import com.brarorex.embedded.mf.ricoh.authentication.Users.MFUser;
import com.brarorex.embedded.mf.ricoh.card.CardReaderListener;
import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.common.SDKVersion;
import com.brarorex.embedded.mf.ricoh.concurrent.PaperCutExecutors;
import com.brarorex.embedded.mf.ricoh.config.DeviceConfig;
import com.brarorex.embedded.mf.ricoh.config.Pair;
import com.brarorex.embedded.mf.ricoh.config.PaperCutConfigurationListener;
import com.brarorex.embedded.mf.ricoh.config.SecureConnectionType;
import com.brarorex.embedded.mf.ricoh.config.ServerConfig;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.device.DeviceInfo;
import com.brarorex.embedded.mf.ricoh.device.DevicePowerModeReceiver;
import com.brarorex.embedded.mf.ricoh.exception.ServerNotConfiguredException;
import com.brarorex.embedded.mf.ricoh.hddAccess.FileOperations;
import com.brarorex.embedded.mf.ricoh.hddAccess.HDDBoot;
import com.brarorex.embedded.mf.ricoh.hddAccess.HddAccess;
import com.brarorex.embedded.mf.ricoh.http.CertificateValidator;
import com.brarorex.embedded.mf.ricoh.http.ConnectionException;
import com.brarorex.embedded.mf.ricoh.http.HttpRequest;
import com.brarorex.embedded.mf.ricoh.http.OkHttpSPKIExtractor;
import com.brarorex.embedded.mf.ricoh.http.ResponseWrapper;
import com.brarorex.embedded.mf.ricoh.http.TrustState;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.panel.NetworkConnectionReceiver;
import com.brarorex.embedded.mf.ricoh.panel.PanelBroadcast;
import com.brarorex.embedded.mf.ricoh.panel.PanelStateReceiver;
import com.brarorex.embedded.mf.ricoh.panel.PowerBroadcast;
import com.brarorex.embedded.mf.ricoh.panel.SystemResetLockReceiver;
import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.startup.ViewHandler;
import com.brarorex.embedded.mf.ricoh.tracking.AsyncJobEventReceiver;
import com.brarorex.embedded.mf.ricoh.tracking.ServiceStatusChecker;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionAlarmReceiver;
import com.brarorex.embedded.mf.ricoh.util.NetworkUtils;
import com.brarorex.embedded.mf.ricoh.util.RicohHome;
import com.brarorex.util.Invoker;

import java.io.IOException;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.conscrypt.Conscrypt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as its own server-configuration listener in the constructor, so every configuration
 * change reruns the start sequence through configChanged().
 */
public class Controller implements PaperCutConfigurationListener {
    /**
     * One id serves as both the panel-sleep lock owner and the power-mode probe owner, so every
     * unlock must use this same id to release the matching lock.
     */
    private final String CONTROLLER_LOCK_ID = "controller";
    private static final Logger logger = LoggerFactory.getLogger(Controller.class);
    /**
     * Static latch with a count of one, released by the power-mode probe on success or on timeout.
     * It is never replaced, so only the first initialize() can block on it. Later runs pass
     * await() at once, though each still starts a new probe.
     */
    private static CountDownLatch powerModeLockableLatch = new CountDownLatch(1);
    /**
     * Cleared at the start of every start() and set only when initialize() reaches the login page.
     */
    private final AtomicBoolean appReady = new AtomicBoolean(false);
    /**
     * Guards start() so overlapping calls are skipped. It is released only after the executor task
     * finishes, or when setup fails before the task is queued.
     */
    private final AtomicBoolean startInProgress = new AtomicBoolean(false);
    /**
     * A single thread keeps validation and initialization runs in order, so two starts never
     * initialize concurrently.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Context context;
    private final DeviceConfig deviceConfig;
    private final ServerConfig serverConfig;
    private final ViewHandler viewHandler;
    private final Auth auth;
    private final JavaScriptBridge javascriptBridge;
    private final ServiceStatusChecker serviceStatusChecker = ServiceStatusChecker.getInstance();
    private final Handler mainHandler;
    private final DeviceUserReceiver deviceUserReceiver;
    private SignalLoginState signalLoginState;
    private boolean isAppSendToBackground = true;
    /**
     * Cleared when a session logout returns a clearing status, or when the server is not
     * configured. Otherwise every initialize() retries the session logout.
     */
    private boolean logoutRequired = true; // forces logout at start-up
    /**
     * Set during certificate checks to the certificate an administrator must accept; it stays null
     * when no acceptance is pending.
     */
    private CertificateInfo currentHealthCertificateInfo;
    /**
     * Once validate() succeeds, later starts skip the SDK/disk checks and the device-info refresh.
     * Volatile because the executor thread writes it.
     */
    private volatile boolean isValid = false;
    private volatile boolean isAdminVerifiedForCertAcceptance = false;

    /**
     * Order matters: the web view must exist before the bridge and auth that are given it or its
     * handler.
     */
    public Controller(Context context) {
        this.context = context;
        this.viewHandler = new ViewHandler(context);
        this.javascriptBridge = new JavaScriptBridge(viewHandler.getWebView());
        this.auth = new Auth(context, viewHandler);
        FileOperations.createInstance(context);
        this.deviceConfig = new DeviceConfig();
        this.serverConfig = new ServerConfig();
        this.serverConfig.addPaperCutConfigurationListener(this);
        new CardReaderListener().register(context);
        this.mainHandler = new Handler(context.getMainLooper());
        this.deviceUserReceiver = new DeviceUserReceiver();
        // Add Conscrypt security provider
        Security.insertProviderAt(Conscrypt.newProvider(), 1);
    }

    /**
     * Volatile flag, written and read through these accessors, that records whether an
     * administrator has been verified for certificate acceptance.
     */
    public boolean isAdminVerifiedForCertAcceptance() {
        return isAdminVerifiedForCertAcceptance;
    }

    public void setAdminVerifiedForCertAcceptance(boolean adminVerifiedForCertAcceptance) {
        isAdminVerifiedForCertAcceptance = adminVerifiedForCertAcceptance;
    }

    public Context getContext() {
        return context;
    }

    public PaperCutWebView getView() {
        return viewHandler.getWebView();
    }

    public boolean isStartInProgress() {
        return startInProgress.get();
    }

    public String getDeviceIp() {
        return deviceConfig.getIpAddresses();
    }

    public void onDeviceRestricted(boolean deviceRestricted) {
        viewHandler.onRestricted(deviceRestricted);
    }

    public void onActivityReady() {
        viewHandler.endTransitionToActivity();
    }

    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    /**
     * Called on every login-state change. Clearing the logout guard first lets the next logout
     * request proceed. A login broadcasts the device user and starts the transaction alarm; a
     * logout ends the server session in the web view.
     */
    public void notifyLoginState(boolean loggedIn) {
        auth.clearLogoutGuard();
        if (signalLoginState != null) {
            signalLoginState.sendState(loggedIn);
        }
        if (loggedIn) {
            deviceUserReceiver.sendBroadcast(context);
            // start transaction alarm
            TransactionAlarmReceiver.sendTransactionIntent(context);
        } else {
            this.serverLogout();
        }
        //Start listening for native user created events.
        AsyncJobEventReceiver.prepareToReceive(context);
    }

    /**
     * Tells auth the home screen is shown (optionally with a dark overlay) and marks the app as
     * backgrounded.
     */
    public void showSystemHome(boolean showDarkOverlay) {
        // so that we know the app is going to the background.
        auth.notifyHomeAppState(showDarkOverlay);
        setAppInBackground();
    }

    /**
     * Resets the home-screen state and tells the page the app is visible again before clearing the
     * background flag.
     */
    public void notifyAppInForeground() {
        // Android home is no longer in foreground. Reset flag back.
        auth.notifyHomeAppState(false);

        executeJavaScript("onAppToForeground");

        // User comes back to our app
        isAppSendToBackground = false;

    }

    public void executeJavaScript(String jsFunctionName, Object... arguments) {
        javascriptBridge.execute(jsFunctionName, arguments);
    }

    public void executeJavaScript(String jsFunctionName, JavaScriptBridge.Fallback fallback, Object... arguments) {
        javascriptBridge.execute(jsFunctionName, fallback, arguments);
    }

    public void notifyAccountUpdateComplete(boolean success) {
        executeJavaScript("onAccountUpdateComplete", success);
    }

    public void notifyAppInBackground() {
        // User move our app to background via home key or long click on home key.
        executeJavaScript("onAppToBackground");
    }

    public void setAppInBackground() {
        // User send our app to background via home key or long click on home key
        isAppSendToBackground = true;
    }

    /**
     * The busy lookup completes off the main thread, so the popup and callback are posted to the
     * main looper. A non-blank function name counts as busy. The popup is shown even when callback
     * is null, and the callback always runs on the main thread.
     */
    public void isDeviceBusyAndNotifyAsync(BusyNotifyCallback callback) {
        DeviceFunctionStateReceiver.getBusyFunctionAsync(serviceStatusChecker, busyFunction ->
                // Execute UI-related code on the main thread
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils.isNotBlank(busyFunction)) {
                            logger.debug("Device is busy with: {}", busyFunction);
                            MessagePopup.showByKey(MessagePopup.KEY_DEVICE_BUSY);
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        } else if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                })
        );
    }

    /**
     * setLogoutGuard() fails while a logout is already pending, so repeated requests are dropped.
     * The guard stays set until notifyLoginState() clears it, or is cleared here when the device
     * turns out to be busy.
     */
    public void logoutFromDevice(boolean fromJsBridge) {
        if (!auth.setLogoutGuard()) {
            logger.debug("Logout already in progress. Ignoring request.");
            return;
        }

        // check in-memory device function state
        if (DeviceFunctionStateReceiver.isAllFunctionsIdle()) {
            // unlock logout for native user to perform logout
            LogoutController.unlockLogout(context);
            logger.debug("Sending logout broadcast. from jsBridge {} and device function check", fromJsBridge);
            LoginInitiator.sendLogoutBroadcast(context);
        } else {
            // execute busy check in async manner
            isDeviceBusyAndNotifyAsync(isBusy -> {
                // When busy, the guard is released so a later attempt can run. The page hears
                // onLogoutFailed only when it asked for the logout, and the busy popup is shown on
                // this path as well as by the busy check itself.
                if (isBusy) {
                    logger.debug("Device is busy. Ignoring logout request.");
                    auth.clearLogoutGuard();
                    if (fromJsBridge) {
                        executeJavaScript("onLogoutFailed");
                    }
                    MessagePopup.showByKey(MessagePopup.KEY_DEVICE_BUSY);
                    return;
                }
                // unlock logout for native user to perform logout
                LogoutController.unlockLogout(context);
                logger.debug("Sending logout broadcast. from jsBridge {} and busy check", fromJsBridge);
                LoginInitiator.sendLogoutBroadcast(context);
            });
        }
    }

    /**
     * The hardware logout button reads the guard but does not set it; logoutFromDevice() sets it
     * later on the non-admin path.
     */
    public void deviceLogoutButtonClicked() {

        if (auth.isLoggingOut()) {
            logger.debug("Logout already in progress. Ignoring request.");
            return;
        }

        // Treated as busy only when every function state is known and at least one is not idle. A
        // single unknown state lets the logout proceed.
        if (!DeviceFunctionStateReceiver.isAnyFunctionUnknown() && !DeviceFunctionStateReceiver.isAllFunctionsIdle()) {
            logger.debug("Device is busy. Ignoring logout request.");
            if (!MessagePopup.isVisible()) {
                MessagePopup.showByKey(MessagePopup.KEY_DEVICE_BUSY);
            }
            return;
        }

        // An admin session bypasses the page and goes straight to the native logout broadcast.
        if (auth.isAdminLoggedIn()) {
            logger.debug("Sending logout native broadcast for admin user.");
            LoginInitiator.sendLogoutBroadcast(context);
        } else {
            PaperCutExecutors.submit(() -> {
                if (MessagePopup.isVisible()) {
                    MessagePopup.hide();
                }
                // The page gets the first chance to log out. If the deviceLogout function is
                // missing in the current page, the fallback runs the native logout marked as not
                // from the bridge.
                executeJavaScript("deviceLogout", () -> {
                    // JAVASCRIPT_ERROR: logout function does not exist.
                    logger.debug("Bridge Logout function does not exist in current context. Trying device logout");
                    logoutFromDevice(false);
                });
            });
        }
    }

    /**
     * Skips pages that already show a login form. Otherwise it loads the server logout URL in the
     * web view, and does nothing when no server is configured.
     */
    public void serverLogout() {
        logger.debug("Logging out from server from {}", getView().getUrl());
        if (getView().isAtAdminLoginUrl() || getView().isAtLoginUrl()) {
            logger.debug("Server logout is not required. {}", getView().getUrl());
            return;
        }

        try {
            String logoutURL = serverConfig.constructURLWithDeviceId(PathKey.LOGOUT);
            getView().loadUrl(logoutURL);
        } catch (ServerNotConfiguredException e) {
            logger.debug("Logout Not required Server not configured");
        }
    }

    /**
     * Posts to the main thread because callers such as the device-function receiver may run on
     * other threads.
     */
    public void loadPage(PageType pageType) {
        logger.debug("Loading a native web page");

        // Must execute on main thread since device function state receiver
        // can execute from non-UI thread
        mainHandler.post(() -> getView().showPage(pageType));
    }

    /**
     * Panel sleep is locked only when card swipe is on and multi-mode is off. Using the
     * "card-reader" id keeps this lock separate from the controller's start-up lock.
     */
    public void setCardSwipeEnabled(boolean enabled, boolean multiModeEnabled) {
        if (enabled && !multiModeEnabled) {
            logger.debug("CardSwipe is enabled. Lock the panel sleep mode");
            PanelBroadcast.lockPanelSleep(context, "card-reader");
        } else {
            logger.debug("CardSwipe is disabled. Unlock the panel sleep mode");
            PanelBroadcast.unlockPanelSleep(context, "card-reader");
        }
    }

    /**
     * Passes the card data to the page and restarts the system-reset timer so the panel does not
     * reset mid-login.
     */
    public void notifyCardRead(String cardData) {
        executeJavaScript("cardReadNotify", cardData);
        SystemResetLockReceiver.restartTimer(context);
    }

    public boolean getAppSendToBackground() {
        return isAppSendToBackground;
    }

    /**
     * compareAndSet makes only one caller enter; others log and return, with no queuing.
     */
    public void start() {
        if (startInProgress.compareAndSet(false, true)) {
            // Stop connection check during app start
            NetworkUtils.stopConnectionCheck();
            LogoutController.unlockLogout(context, true);
            // Clears the ready flag: it swaps true to false and leaves false unchanged.
            appReady.compareAndSet(true, false);
            // Keeps the panel awake for the whole start. The matching unlock is in the task's
            // finally block, or in the outer catch if queuing fails.
            PanelBroadcast.lockPanelSleep(context, CONTROLLER_LOCK_ID);
            HDDBoot.boot(context);
            logger.debug("Controller has started. Application version : {}", BuildConfig.VERSION_NAME);
            try {
                mainHandler.post(() -> getView().showPage(PageType.BOOT));
                // When no device user is logged in, the web view is moved to the window manager.
                // It is first detached from the activity if it is still attached there.
                if (!auth.isDeviceLoggedIn()) {
                    logger.debug("Showing window manager because device is not logged in.");
                    // if webview is still in activity when start is called, detach webview
                    // from activity and show in window manager.
                    if (viewHandler.getWebView().getAttachmentState() == PaperCutWebView.AttachmentState.ACTIVITY) {
                        logger.debug("Webview is still in activity on start detaching webview from activity");
                        viewHandler.hideActivity(() -> viewHandler.showWindowManager());
                    } else {
                        viewHandler.showWindowManager();
                    }
                }
                executor.execute(() -> {
                    try {
                        // Validation runs once per Controller. If validate() passes but
                        // setDeviceInfo() throws, isValid is already true, so initialize() still
                        // runs.
                        if (!isValid) {
                            isValid = validate();
                            deviceConfig.setDeviceInfo(DeviceInfo.getDeviceDescription(), DeviceInfo.getNetwork());
                        }
                    } catch (Exception e) {
                        logger.error("App validation failed! exception: ", e);
                    } finally {
                        // The finally block chooses initialize() or the error page, marks web data
                        // for clearing, and only then releases the start guard and panel lock. A
                        // start() issued while initialize() waits on the latch is therefore
                        // skipped.
                        if (isValid) {
                            initialize();
                        } else {
                            mainHandler.post(() -> getView().showPage(PageType.GENERIC_ERROR));
                        }
                        getView().setShouldClearWebData(true);
                        startInProgress.set(false);
                        PanelBroadcast.unlockPanelSleep(context, CONTROLLER_LOCK_ID);
                    }
                });
            } catch (Exception e) {
                logger.error("Failed to start controller. Exception:", e);
                startInProgress.set(false);
                PanelBroadcast.unlockPanelSleep(context, CONTROLLER_LOCK_ID);
            }
        } else {
            logger.debug("Skip the controller start as it is already in progress.");
        }
    }

    /**
     * Returns true to continue start-up and false when an administrator must accept the
     * certificate (the pinning page is then shown). It throws for anything fatal, which
     * initialize() maps to an error page.
     */
    private boolean verifyServerCertificate() throws Exception {
        TrustState trustState = CertificateValidator.isHealthUrlTrusted(serverConfig);

        switch (trustState) {
            case TRUSTED:
                return true;
            case UNTRUSTED:
                // certificate not trusted, ask for admin verification
                logger.warn("Health URL certificate not trusted: {}", trustState);

                // Read the configured trusted and accepted fingerprints
                String fingerPrint = serverConfig.getConfigurationStringValue(ServerConfigurationKey.TRUSTED_FINGER_PRINT);
                String acceptedFingerPrint = serverConfig.getConfigurationStringValue(ServerConfigurationKey.ACCEPTED_FINGER_PRINT);
                CertValidationResponse certificateValidation = CertificateValidator.validateFingerPrintHealthEndPoint(serverConfig, fingerPrint);

                currentHealthCertificateInfo = null;
                // SC_NOT_ACCEPTABLE means the configured fingerprint did not verify. Startup still
                // continues if the leaf certificate's SPKI pin equals the previously accepted
                // fingerprint.
                if (certificateValidation.status == CustomStatus.SC_NOT_ACCEPTABLE) {
                    // we need our user to accept fingerprint.
                    currentHealthCertificateInfo = certificateValidation.certificateInfo;
                    // We might have received an SSLHandshakeException because of something other than the server certificate,
                    // so check whether the leaf certificate matches the one we previously accepted.
                    if (StringUtils.isNotBlank(acceptedFingerPrint) && acceptedFingerPrint.equals(OkHttpSPKIExtractor.getSPKIPin(currentHealthCertificateInfo.certificate))) {
                        logger.debug("Accepted fingerprint is valid");
                        return true;
                    } else {
                        showPinningRequired("The server certificate is untrusted");
                        logger.debug("Certificate needs fingerprint acceptance {}", certificateValidation);
                        return false;
                    }
                } else if (certificateValidation.isTrusted()) {
                    if (StringUtils.isBlank(acceptedFingerPrint) || !acceptedFingerPrint.equals(fingerPrint)) {
                        serverConfig.setConfigurationValues(
                                Pair.of(ServerConfigurationKey.ACCEPTED_FINGER_PRINT, fingerPrint)
                        );
                    }
                    logger.debug("Certificate validation successful");
                    return true;
                } else {
                    // certificate could not be validated, fatal error.
                    logger.error("Error during certificate validation: {}", certificateValidation);
                    throw new Exception(certificateValidation.reason);
                }

            // Hostname mismatch never continues start-up. The leaf certificate of the health URL
            // is captured so the admin verification page can show it.
            case HOSTNAME_MISMATCH:
                String url = serverConfig.constructURL(PathKey.HEALTH_API);
                OkHttpSPKIExtractor.PinExtractionResult extractionResult = OkHttpSPKIExtractor.getPins(url);
                currentHealthCertificateInfo = new CertificateInfo(extractionResult.leafCertificate, url);
                String message = "Server certificate hostname mismatch";
                showPinningRequired(message);
                logger.debug("Certificate needs fingerprint acceptance. hostname mismatch.");
                return false;
            // Any trust state not handled above aborts initialization with the generic error page.
            default:
                throw new Exception("Invalid trustState received: " + trustState);
        }
    }

    /**
     * The error page's button runs the given JavaScript expression, which opens the admin
     * verification page.
     */
    private void showPinningRequired(String title) {
        mainHandler.post(() -> {
            String message = "Please contact the network administrator to proceed.";
            String buttonText = "Login";

            getView().showCustomErrorPage(title, message, buttonText, "AppInterface.showAdminVerifyPage()");
        });
    }

    /**
     * Order: start the power-mode probe and wait for it, initialize server configuration, check
     * trust or reachability, clear any stale session, then load login and start the alarm and
     * network receivers. Every failure ends on an error page and leaves appReady false.
     */
    private void initialize() {
        try {
            logger.debug("Start initializing the app.");
            // The latch blocks this executor thread until the probe succeeds or its five-minute
            // limit passes.
            startIsLockableTest();
            powerModeLockableLatch.await();
            serverConfig.initialize();
            // If HTTPS fetch and check the health URL for certificate validity
            if (SecureConnectionType.HTTP != serverConfig.getConfigurationValue(ServerConfigurationKey.SECURE_CONNECTION_TYPE, SecureConnectionType.class)) {
                logger.debug("HTTPS connection checking certificate validation");
                if (!verifyServerCertificate()) {
                    return;
                }
            } else {
                //if HTTP connection, then ping the health check URL to verify server reachability
                logger.debug("HTTP connection");
                if (!serverConfig.checkServerConnection()) {
                    // The "not reachable" text matters: the generic catch below matches it and
                    // shows the connection error page instead of the generic one.
                    throw new Exception("Server is not reachable");
                }
            }

            String loginURL = serverConfig.constructURLWithDeviceId(PathKey.LOGIN_PAGE);
            if (logoutRequired) {
                logger.debug("Session logout is required.");
                String logoutMessage = "logoutPerformer";
                // callWithRetry makes up to two attempts, five seconds apart. A null result is
                // treated as every attempt failing.
                int maxAttempts = 2;
                long delay = 5000L;
                Boolean loggedOut = Invoker.callWithRetry(this::performSessionLogout,
                        logoutMessage, maxAttempts, delay);
                // A status of 500 yields false, so logoutRequired stays true and the next
                // initialize() retries. Login still loads this time.
                if (loggedOut != null)
                    logoutRequired = !loggedOut;
                else {
                    logger.error("Failed to logout session.");
                    mainHandler.post(() -> getView().showPage(PageType.CONNECTION_ERROR));
                    return;
                }
            }
            // The login URL is built before the session logout, so a not-configured server fails
            // before any logout request is made.
            mainHandler.post(() -> getView().loadUrl(loginURL));
            // start transaction alarm
            TransactionAlarmReceiver.sendTransactionIntent(context);
            // init network connection receiver
            NetworkConnectionReceiver.initReceivers(context);
            appReady.set(true);
            logger.info("PaperCut MF is ready.");

        } catch (ServerNotConfiguredException e) {
            // With no server there is no session to clear, so later starts skip the logout.
            logoutRequired = false;
            logger.error("Server not configured");
            mainHandler.post(() -> getView().showPage(PageType.SERVER_CONFIG_ERROR));
        } catch (ConnectionException | IOException e) {
            logger.error("Server not reachable");
            mainHandler.post(() -> getView().showPage(PageType.CONNECTION_ERROR));
        } catch (Exception e) {
            logger.error("Failed to initialize the app. Exception:", e);
            // The message check routes generic exceptions, such as the HTTP reachability failure
            // above, to the connection error page.
            if (e.getMessage() != null &&
                    e.getMessage().toLowerCase().contains("not reachable")) {
                mainHandler.post(() -> getView().showPage(PageType.CONNECTION_ERROR));
            } else {
                mainHandler.post(() -> getView().showPage(PageType.GENERIC_ERROR));
            }
        }
    }

    /**
     * Each failed check returns false rather than throwing, so start() shows the generic error
     * page. InterruptedException propagates to start()'s catch.
     */
    private boolean validate() throws InterruptedException {
        logger.debug("Check SmartSDK Version");
        if (!SDKVersion.satisfiesSmartSdkVersion(2, 12)) {
            logger.error("Invalid SmartSDK Version.");
            return false;
        }

        logger.debug("Checking Hard disk availability");
        HddAccess hddAccess = new HddAccess(context);
        if (!hddAccess.getHddAvailability()) {
            logger.error("HDD is not available.");
            return false;
        }
        logger.debug("App is valid");
        return true;
    }

    /**
     * A 200 or 401 means no session remains. Any exception is rethrown after logging so
     * callWithRetry counts it as a failed attempt.
     */
    private Boolean performSessionLogout() throws Exception {
        try {
            String sessionURL = serverConfig.constructURLWithDeviceId(PathKey.LOGOUT);
            ResponseWrapper<String> responseWrapper = HttpRequest.get(sessionURL);
            // 401 or 200 both mean there is no active session left
            return responseWrapper.getStatusCode() == 401 || responseWrapper.getStatusCode() == 200;
        } catch (Exception e) {
            logger.error("Unable to logout from server. Exception: ", e);
            throw e;
        }
    }

    public Auth getAuth() {
        return auth;
    }

    public CertificateInfo getCurrentHealthCertificateInfo() {
        return currentHealthCertificateInfo;
    }


    /**
     * Returns null when the application has no controller yet or its auth is missing.
     */
    public static MFUser getCurrentUser() {
        Controller controller = MFApplication.getController();
        return controller != null && controller.getAuth() != null ? controller.getAuth().getMfUser() : null;
    }

    public SignalLoginState getSignalLoginState() {
        return signalLoginState;
    }

    public void setSignalLoginState(SignalLoginState signalLoginState) {
        this.signalLoginState = signalLoginState;
    }

    /**
     * The old server's session is dropped first. start() only queues its work, so
     * showDefaultHome() runs before initialization finishes.
     */
    @Override
    public void configChanged() {
        ServerApi.getInstance().clearSession(); // a session belongs to the server that created it
        RicohHome.show(this.context);
        start();
        RicohHome.showDefaultHome(this.context);
    }

    /**
     * Clears web data before loading login. If the server is no longer configured, it falls back
     * to a full start(), which shows the configuration error page.
     */
    private void reloadLogin() {
        try {
            String loginURL = serverConfig.constructURLWithDeviceId(PathKey.LOGIN_PAGE);
            getView().setShouldClearWebData(true);
            getView().loadUrl(loginURL);
        } catch (ServerNotConfiguredException e) {
            this.start();
        }
    }

    /**
     * Device has just woken from sleep/off.
     * Non-blocking: power-on kicks off in background, server check runs async,
     * and we reload the login page once the server is confirmed reachable.
     * If the server isn't reachable within the timeout, we reload anyway as a fallback.
     */
    public void refreshOnWake() {
        // Powers the device on in the background so the server check below is not delayed by it.
        PaperCutExecutors.submit(() -> DevicePowerModeReceiver.wake(context));

        // Only a view already on the login page is refreshed; other pages are left as they are.
        if (getView() != null && getView().isAtLoginUrl()) {
            getView().showPage(PageType.BOOT);

            PaperCutExecutors.submit(() -> {
                long startTime = SystemClock.elapsedRealtime();
                // The deadline is checked only at the top of the loop. With 2500 ms checks and 500
                // ms sleeps, attempts start near 0, 3, 6 and 9 s, so the loop can run to about 12
                // s.
                long timeoutMs = 10000;
                long checkIntervalMs = 500;

                while (SystemClock.elapsedRealtime() - startTime < timeoutMs) {
                    // Returning here skips the fallback reload, so a panel that has gone back to
                    // sleep keeps the boot page.
                    if (!PanelStateReceiver.isPanelOn()) {
                        logger.debug("Device went back to sleep during health check. Aborting.");
                        return;
                    }
                    if (serverConfig.checkServerConnection(2500)) {
                        long elapsed = SystemClock.elapsedRealtime() - startTime;
                        logger.info("Server verified healthy in {} ms. Loading login page.", elapsed);
                        mainHandler.post(this::reloadLogin);
                        return;
                    }
                    try {
                        Thread.sleep(checkIntervalMs);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop, which falls through to
                        // the fallback reload.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                long elapsed = SystemClock.elapsedRealtime() - startTime;
                logger.warn("Server connection check timed out after {} ms. Reloading login fallback.", elapsed);
                mainHandler.post(this::reloadLogin);
            });
        }
    }

    /**
     * Probes whether the power mode can be locked, releasing the lock at once; success only proves
     * the lock can be taken. On failure it reschedules itself every 5 s. The five-minute limit is
     * measured from this call, allowing about 60 attempts. The latch is released on success or on
     * timeout.
     */
    public void startIsLockableTest() {
        final long startTime = System.currentTimeMillis();
        final long maxDurationMs = TimeUnit.MINUTES.toMillis(5);
        PaperCutExecutors.submit(new Runnable() {
            @Override
            public void run() {
                // Check if we've exceeded the timeout
                if (System.currentTimeMillis() - startTime >= maxDurationMs) {
                    powerModeLockableLatch.countDown();
                    logger.warn("Lock test timeout reached (5 minutes). Stopping lock test.");
                    return;
                }

                if (PowerBroadcast.getInstance(context).lockPowerMode(CONTROLLER_LOCK_ID)) {
                    PowerBroadcast.getInstance(context).unlockPowerMode(CONTROLLER_LOCK_ID);
                    powerModeLockableLatch.countDown();

                } else {
                    //incase if we have no mutate permissions on load, schedule another run.
                    PaperCutExecutors.schedule(this, 5, TimeUnit.SECONDS);
                }
            }
        });
    }

    /**
     * Always reports a physical device.
     */
    public boolean isEmulator() {
        return false;
    }

    /**
     * Receives the busy result on the main thread; true means a device function is running.
     */
    public interface BusyNotifyCallback {
        void onResult(boolean isBusy);
    }
}
