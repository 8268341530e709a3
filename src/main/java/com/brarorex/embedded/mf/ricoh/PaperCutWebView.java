/*
 * Configures a WebView for the app's pages: JavaScript bridges, console logging through SLF4J,
 * local boot, admin and fingerprint asset pages, templated error pages, and certificate pinning
 * for TLS errors. Failed loads go through showPage to an error template loaded under the history
 * URL about:error. A short timer then watches for that page before making the view visible again.
 * TLS errors are resolved either synchronously from a pin cached by an earlier health-endpoint
 * check, or asynchronously on a single worker thread with the verdict applied back on the main
 * looper. Logout is detected when navigation reaches a login URL after
 * setShouldClearWebData(true), and it wipes history, cache, storage and cookies.
 */
package com.brarorex.embedded.mf.ricoh;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarorex.common.CertValidationResponse;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigInterface;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.http.CertificateValidator;
import com.brarorex.embedded.mf.ricoh.http.OkHttpSPKIExtractor;
import com.brarorex.embedded.mf.ricoh.javascriptextension.SessionManagerInterface;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.tracking.ScanningJsInterface;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebView used by the app, with local error pages, certificate pinning and logout cleanup.
 */
public class PaperCutWebView extends WebView {

    /**
     * Where the view is currently hosted, as worked out by getAttachmentState.
     */
    public enum AttachmentState {
        NONE,
        ACTIVITY,
        WINDOW_MANAGER
    }

    private static final Logger logger = LoggerFactory.getLogger(PaperCutWebView.class);

    /**
     * Runs once, posted to this view's queue, the next time the view is detached from its window.
     */
    private Runnable handoffAction;

    /**
     * Single worker, so certificate checks for several TLS errors run one after another, never in
     * parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Posts certificate verdicts back to the main thread, where the SslErrorHandler is answered.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Static, so it is shared by every instance: the SPKI pin most recently trusted by the
     * health-endpoint check. It is reset to null the first time a later TLS error presents a
     * matching certificate that passes the expiry check, so each trusted pin grants one
     * synchronous proceed.
     */
    private static String currentTrustedLeafWebviewFingerPrint = null;

    /**
     * Set by onPageFinished when the about:error page has finished loading. The timer in
     * checkAndLoadErrorPage reads and resets it, and it is also reset whenever a new error page
     * load starts.
     */
    private boolean isErrorPageLoaded = false;

    /**
     * When true, the next navigation to a URL containing "/login" wipes all web data and then
     * resets this flag, so the wipe happens once each time it is armed.
     */
    private boolean shouldClearWebData;
    private static final String ADMIN_URL = "file:///android_asset/admin_login.html";
    private static final String FINGERPRINT_URL = "file:///android_asset/fingerprint_verify.html";
    public static final String BOOT_URL = "file:///android_asset/boot.html";

    /**
     * Volatile because it is written from WebView callbacks and from callers of
     * enableBackNavigation. It is reset on every page start, so back navigation only works until
     * the next page begins loading.
     */
    private volatile boolean isBackNavigationEnabled = false;

    @SuppressLint("SetJavaScriptEnabled")
    public PaperCutWebView(Context context) {
        super(context);
        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Fixed at 100 percent so page text ignores the system font-size setting.
        webSettings.setTextZoom(100);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets HTTPS pages load some HTTP subresources; the setting exists
            // only from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // These names are the global objects that page scripts call. The error template's retry
        // button reaches AppInterface.retry() through the second one.
        addJavascriptInterface(new ServerConfigInterface(), "config");
        addJavascriptInterface(new AppInterfaceImpl(context), "AppInterface");
        addJavascriptInterface(new ScanningJsInterface(context), "scanningInterface");
        addJavascriptInterface(new SessionManagerInterface(), "SessionManager");


        this.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                // Only ERROR and LOG messages are forwarded; warning, debug and tip messages are
                // dropped. Returning true marks every message as handled.
                switch (consoleMessage.messageLevel()) {
                    case ERROR :
                        logger.error(consoleMessage.message());
                        break;
                    case LOG:
                        logger.debug(consoleMessage.message());
                        break;
                }
                return true;
            }
        });
        this.setWebViewClient(new WebViewClient() {
            @Override
                 public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                     // Cleared before the error page and timer start, so a stale true left by an
                     // earlier error page cannot end the timer's wait early.
                     isErrorPageLoaded = false;
                     logger.error("Error received URL {}, Error code: {}", failingUrl, errorCode);
                     showPage(PageType.CONNECTION_ERROR);

                     checkAndLoadErrorPage(view);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                logger.debug("SSL error in webview: {}", error.getPrimaryError());
                final X509Certificate x509Certificate = getX509Certificate(error.getCertificate());
                if (x509Certificate != null) {
                    if (currentTrustedLeafWebviewFingerPrint != null) {
                        try {
                            logger.debug("Using leaf certificate fingerprint for webview {}", currentTrustedLeafWebviewFingerPrint);
                            if (OkHttpSPKIExtractor.getSPKIPin(x509Certificate).equals(currentTrustedLeafWebviewFingerPrint)) {
                                // A matching pin must still pass
                                // CertificateValidator.checkExpiration against the configured
                                // HOST. Any exception there is logged, and the code falls through
                                // to the full asynchronous check instead of proceeding.
                                CertificateValidator.checkExpiration(x509Certificate, MFApplication.getController().getServerConfig().getConfigurationStringValue(ServerConfigurationKey.HOST));
                                currentTrustedLeafWebviewFingerPrint = null;
                                handler.proceed();
                                return;
                            }
                        } catch (Exception e) {
                            logger.debug("Certificate validation webview leaf error", e);
                        }
                    }

                    // Computed on the browser thread and captured by the lambda, so the worker
                    // checks exactly this certificate.
                    String currentCertFingerPrint = OkHttpSPKIExtractor.getSPKIPin(x509Certificate);
                    logger.debug("Webview Cert validation asynchronously: {} fingerprint {}", view.getUrl(), currentCertFingerPrint);

                    executor.execute(() -> {
                        CertValidationResponse certValidation = null;
                        try {
                            // validating in a background thread to not block the browser thread
                            logger.debug("Certificate validation using config fingerprint");
                            // A thrown exception leaves certValidation null, which counts as
                            // untrusted below.
                            certValidation = CertificateValidator.validateFingerPrintHealthEndPoint(MFApplication.getController().getServerConfig(), currentCertFingerPrint);
                            if (certValidation.isTrusted()) {
                                // Caches the pin so that a following TLS error for the same
                                // certificate can proceed without another network round trip.
                                currentTrustedLeafWebviewFingerPrint = currentCertFingerPrint;
                            }
                        } catch (Exception e) {
                            logger.debug("Cert validation failed asynchronously", e);
                        }

                        boolean isCertTrusted = certValidation != null && certValidation.isTrusted();
                        // The handler is answered on the main thread. On rejection the load is
                        // cancelled and the generic error page replaces it.
                        mainHandler.post(() -> {
                            // continue / cancel SSL error in browser thread

                            if (isCertTrusted) {
                                logger.debug("Webview pinned Cert validation successful loading url {}", view.getUrl());
                                handler.proceed();
                            } else {
                                logger.debug("Cert validation failed for url : {}", view.getUrl());
                                handler.cancel();
                                showPage(PageType.GENERIC_ERROR);
                            }
                        });
                    });
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError error) {
                logger.debug("Receive webView error. Method:{}, isMainFrame:{}, ErrorCode: {}", req.getMethod(), req.isForMainFrame(), error.getErrorCode());
                // Subresource failures such as images or scripts are only logged, so one broken
                // asset does not replace the whole page.
                if(req.isForMainFrame()) // Only main frame errors are handled
                {
                    // Hidden so the browser's own error screen is not seen; the timer started by
                    // the legacy handler makes the view visible again.
                    view.setVisibility(View.GONE);
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), req.getUrl().toString());
                    logger.error("onReceivedError: [method={}], [url={}], [hasGesture={}], [isForMainFrame={}], [headers={}], [errorCode={}]", req.getMethod(), req.getUrl(), req.hasGesture(), req.isForMainFrame(), req.getRequestHeaders().toString(), error.getErrorCode());
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                isBackNavigationEnabled = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // about:error is the history URL passed to loadDataWithBaseURL in loadErrorPage,
                // so this marks the error template as fully loaded.
                if ("about:error".equals(url)) {
                    isErrorPageLoaded = true;
                }
            }

            // Always returns false, so the WebView loads every URL itself; the method only hooks
            // in the logout wipe.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (StringUtils.contains(url, "/login") && shouldClearWebData) {
                    logger.debug("Logout detected. Clearing all data.");
                    ((PaperCutWebView) view).clearAll();
                    setShouldClearWebData(false);
                }
                return false;
            }
        });

        // Every new instance starts on the local boot page.
        showPage(PageType.BOOT);
    }

    /**
     * Rebuilds a java.security certificate from the platform SslCertificate by reading the DER
     * bytes that saveState stores under "x509-certificate". Returns null when the certificate is
     * missing, the bytes are absent or parsing fails.
     */
    private X509Certificate getX509Certificate(SslCertificate certificate) {
        if (certificate == null) {
            return null;
        }
        Bundle bundle = SslCertificate.saveState(certificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                logger.debug("Error creating X509Certificate", e);
                return null;
            }
        }
    }

    private void checkAndLoadErrorPage(WebView view) {
        // Runs for 2 s with a tick about every 500 ms. On each tick, if the current URL is
        // about:error and the flag is set, the view is shown and the timer stops; otherwise the
        // connection-error page is reloaded. After 2 s the view is shown regardless, so it is
        // never left hidden.
        new CountDownTimer(2000, 500) {
            private void setVisible() {
                // isShown also accounts for hidden ancestors; visibility is changed only when the
                // view is not already on screen.
                if (!view.isShown()) {
                    view.setVisibility(View.VISIBLE);
                }
            }
            public void onTick(long millisUntilFinished) {
                if ("about:error".equals(view.getUrl()) && isErrorPageLoaded) {
                    isErrorPageLoaded = false;
                    setVisible();
                    cancel();
                } else {
                    showPage(PageType.CONNECTION_ERROR);
                }
            }
            public void onFinish() {
                setVisible();
            }
        }.start();
    }

    @Override
    public void loadUrl(final String url) {
        // A null, empty or whitespace-only URL loads the generic error page and never reaches the
        // WebView.
        if (StringUtils.isBlank(url)) {
            showPage(PageType.GENERIC_ERROR);
            return;
        }
        // javascript: URLs are not logged, which keeps injected script text out of the log.
        if (!url.startsWith("javascript")) {
            logger.debug("WebView load URL: {}", url);
        }

        super.loadUrl(url);
    }

    public void setHandoffAction(Runnable handoffAction) {
        this.handoffAction = handoffAction;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (handoffAction != null) {
            // The local copy plus nulling makes the action one-shot even if the view is detached
            // again before it runs. Posting defers the action until after the detach callback
            // returns.
            Runnable action = handoffAction;
            handoffAction = null;   // Prevent this operation running twice
            if (getContext() != null) {
                this.post(action);
            }
        }
    }

    @SuppressLint("LogNotTimber")
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {

        // The connection is created first so that the WebView fills outAttrs; the input type is
        // then rewritten in place.
        InputConnection con = super.onCreateInputConnection(outAttrs);

        // Matches any number-class input, for example TYPE_CLASS_NUMBER |
        // TYPE_NUMBER_FLAG_DECIMAL, or an exact phone type. Both become plain TYPE_CLASS_NUMBER,
        // so flag bits such as decimal or signed are dropped.
        boolean isNumberType = ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) ||
                               (outAttrs.inputType) == InputType.TYPE_CLASS_PHONE;
        if (isNumberType) {
            logger.debug("Numeric input requested.Forcing numeric keyboard");
            outAttrs.inputType = InputType.TYPE_CLASS_NUMBER;
        }
        return con;
    }

    public void showCustomErrorPage(String head, String body, String btn, String action) {
        loadErrorPage(head, body, btn, action);
    }

    /**
     * Asset pages load by URL. The error cases fill the shared template with fixed heading,
     * message and button text, and any unlisted PageType falls to the default template text.
     */
    public void showPage(PageType pageType) {
        switch (pageType) {
            case BOOT:
                loadUrl(BOOT_URL);
                break;

            case CONNECTION_ERROR:
                loadErrorPage(
                        "Couldn't reach the server",
                        "Unable to connect to MF Server. Please check the device's network settings. DNS or firewalls are the usual culprits.",
                        "Retry",
                        "AppInterface.retry()"
                );
                break;

            case SERVER_CONFIG_ERROR:
                // Blank button text and action, so this page offers no retry.
                loadErrorPage(
                        "Setup Required",
                        "This application has not been configured yet. Please setup the device on the MF Server.",
                        "",
                        ""
                );
                break;

            case GENERIC_ERROR:
                loadErrorPage(
                        "Something went wrong",
                        "Please check the system requirements. If the issue persists, contact the administrator.",
                        "Retry",
                        "AppInterface.retry()"
                );
                break;

            case ADMIN_LOGIN:
                loadUrl(ADMIN_URL);
                break;

            case ADMIN_VERIFY_ONLY:
                // The verify mode is passed as a query string. isAtAdminLoginUrl compares whole
                // URLs, so it returns false on this page.
                loadUrl(ADMIN_URL + "?type=verify"); // pass type directly to page logic
                break;

            case FINGERPRINT_VERIFY:
                loadUrl(FINGERPRINT_URL);
                break;

            default:
                // Fallback if a new PageType is added and not handled
                loadErrorPage(
                        "Something went wrong",
                        "An unknown error occurred.",
                        "Retry",
                        "AppInterface.retry()"
                );
                break;
        }
    }

    /**
     * Reads a UTF-8 asset line by line and joins the lines with "\n". Every line, including the
     * last, therefore ends with a newline, and CRLF endings become LF.
     */
    private String readAssetFile(String filename) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(getContext().getAssets().open(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    private void loadErrorPage(String headText, String bodyText, String btnText, String action) {
        try {
            String html = readAssetFile("error.html");

            // String.replace substitutes every occurrence literally, and the values go into the
            // HTML verbatim. The heading gets a leading space.
            html = html.replace("{{HEADING}}", " " + headText)
                    .replace("{{MESSAGE}}", bodyText)
                    .replace("{{BUTTON_TEXT}}", btnText)
                    .replace("{{BUTTON_ACTION}}", action);

            // Reset just before loading, so the timer only counts this page's onPageFinished and
            // not an earlier one.
            isErrorPageLoaded = false;
            // The asset base URL lets the template reference other assets by relative path.
            // about:error is the history URL that onPageFinished and the timer look for.
            loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", "about:error");
        } catch (IOException e) {
            logger.error("Failed to load error page template", e);
            // Fallback when the template cannot be read; this page is not loaded under
            // about:error.
            loadData("<html><body><h1>Error</h1><p>Could not load error page.</p></body></html>", "text/html", "UTF-8");
        }
    }

    public void logViewState() {
        logger.debug("Current attachment state {} window token is {}", getAttachmentState(), getWindowToken());
    }

    /**
     * Checks in order. No window token gives NONE, and a root view whose class name contains
     * DecorView gives ACTIVITY. WindowManager layout params with a system-window type give
     * WINDOW_MANAGER, and anything else is reported as ACTIVITY.
     */
    public AttachmentState getAttachmentState() {
        if (this.getWindowToken() == null) {
            logger.debug("Not attached to anything");
            return AttachmentState.NONE;
        }
        View root = getRootView();
        if (root != null && root.getClass().getName().contains("DecorView")) {
            logger.debug("Attached to activity");
            return AttachmentState.ACTIVITY;
        }
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        if (layoutParams instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) layoutParams).type >= WindowManager.LayoutParams.FIRST_SYSTEM_WINDOW // 2000
        ) {
            logger.debug("Attached to window manager");
            return AttachmentState.WINDOW_MANAGER;
        }
        logger.debug("Unknown best guess is activity");
        return AttachmentState.ACTIVITY;
    }

    public void clearAll() {
        // Enables back navigation, then clears history, cache including disk files, form data, all
        // Web Storage and cookies. The back flag is turned off again by the next onPageStarted.
        isBackNavigationEnabled = true;

        this.clearHistory();
        this.clearCache(true);
        this.clearFormData();
        WebStorage.getInstance().deleteAllData();

        CookieManager cookieManager = CookieManager.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 cookie removal is asynchronous, and the callback logs whether any
            // cookies were removed; flush then persists the cleared store. Older versions use the
            // synchronous calls.
            cookieManager.removeAllCookies(value -> logger.debug("WebView cookies cleared: {}", value));
            cookieManager.flush();
        } else {
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
        }
        logger.debug("WebView state and cookies have been fully cleared for logout.");
    }

    public boolean isAtAdminLoginUrl() {
        return StringUtils.equals(getUrl(), ADMIN_URL);
    }

    public boolean isAtLoginUrl() {
        String currentUrl = getUrl();
        // A view with no URL yet is treated as being on the login page.
        if (currentUrl == null) return true;
        String path = Uri.parse(currentUrl).getPath();

        return StringUtils.endsWith(path, "/login");
    }

    public void enableBackNavigation(boolean enable) {
        isBackNavigationEnabled = enable;
    }

    @Override
    public boolean canGoBack() {
        // Reports no back history unless back navigation was enabled since the last page start.
        if (isBackNavigationEnabled) {
            return super.canGoBack();
        }
        return false;
    }

    public void setShouldClearWebData(boolean shouldClearWebData) {
        this.shouldClearWebData = shouldClearWebData;
    }
}
