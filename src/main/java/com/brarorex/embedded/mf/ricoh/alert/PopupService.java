/*
 * Runs as a started service that shows a centred, dimmed system-alert overlay containing a
 * JavaScript-enabled WebView. The WebView loads a page whose URL is built from the server
 * configuration. The message extra is read only for logging, and the overlay shows whatever that
 * page serves. A static atomic flag records whether the overlay is up: it is set after the view is
 * added and cleared on add failure and in onDestroy. NotificationHelper reads this flag to skip
 * duplicate requests. Starts are refused while the window coordinator reports higher-priority UI.
 */
package com.brarorex.embedded.mf.ricoh.alert;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.brarorex.embedded.mf.ricoh.AppInterfaceImpl;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.common.WindowManagerCoordinator;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopupService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(PopupService.class);
    private View popupView;
    private WindowManager windowManager;
    /**
     * Static, so the state can be queried through isVisible() without a reference to the running
     * service instance.
     */
    private static final AtomicBoolean isVisible = new AtomicBoolean(false);


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service; binding to it is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check whether a higher priority UI is visible
        if (!WindowManagerCoordinator.canShowPopupService()) {
            logger.debug("Suppressing PopupService because higher priority UI is visible.");
            // A started service has a single instance, so stopping here also runs onDestroy on an
            // overlay that is already showing and removes it.
            stopSelf();
            return START_NOT_STICKY;
        }
        if (isVisible()) {
            logger.debug("PopupService already visible, ignoring start command");
            // Returning sticky keeps the running service and its overlay alive; the new message is
            // simply discarded.
            return START_STICKY;
        }


        // The system passes a null intent when it restarts a sticky service. In that case nothing
        // is shown, yet the service keeps running.
        if (intent != null) {

            try {
                String popupDisplayText = intent.getStringExtra(NotificationHelper.POPUP_DISPLAY_TEXT);
                logger.info("Starting PopupService with message: {}", popupDisplayText);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                LayoutInflater inflater = LayoutInflater.from(this);
                popupView = inflater.inflate(R.layout.activity_alert, null);

                //  Get reference to the WebView from layout
                WebView webView = popupView.findViewById(R.id.alert_webview);
                setupWebView(webView);
                // The URL includes the device id and is rebuilt on every start from the
                // controller's current server configuration.
                String alertUrl = MFApplication.getController().getServerConfig()
                        .constructURLWithDeviceId(PathKey.ZERO_STOP_PAGE);
                logger.debug("Loading alert WebView URL: {}", alertUrl);
                webView.loadUrl(alertUrl);


                //  WindowManager parameters - Use TYPE_SYSTEM_ALERT for overlay on MFP
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                        PixelFormat.TRANSLUCENT
                );

                //  Set gravity to center and dim the background
                params.gravity = Gravity.CENTER;
                // Darkens the screen behind the window to 60%; this works only because
                // FLAG_DIM_BEHIND is set in the flags above.
                params.dimAmount = 0.6f;

                windowManager.addView(popupView, params);
                // The flag is set only after addView succeeds. If addView throws, the flag stays
                // false, so a later start command can try again.
                isVisible.set(true);
            } catch (Exception e) {
                logger.debug("popup error", e);
                isVisible.set(false);
            }

        }

        return Service.START_STICKY;

    }


    private void setupWebView(WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // A transparent background lets the page's own layout, not a white WebView fill, decide
        // what appears over the dimmed screen.
        webView.setBackgroundColor(Color.TRANSPARENT);

        // Expose the app interface to the page
        webView.addJavascriptInterface(new AppInterfaceImpl(this), "AppInterface");
    }


    public static boolean isVisible() {
        return isVisible.get();
    }

    @Override
    public void onDestroy() {
        logger.debug("Destroying PopupService");
        super.onDestroy();
        // The visibility check stops removeView being called on a view that was never attached.
        // For example, after a failed addView, popupView is non-null but the flag is false.
        if (popupView != null && isVisible()) {
            WebView webView = popupView.findViewById(R.id.alert_webview);
            try {
                windowManager.removeView(popupView);
            } catch (Exception e) {
                logger.warn("Popup view already removed or invalid", e);
            }

            if (webView != null) {
                try {
                    // The JavaScript interface is removed and loading is stopped before destroy,
                    // so the page can no longer call into the app while it is torn down.
                    webView.removeJavascriptInterface("AppInterface");
                    webView.stopLoading();
                    webView.clearHistory();
                    webView.clearCache(true);

                    //  Unbind the content
                    webView.loadUrl("about:blank");
                    webView.onPause();
                    webView.removeAllViews();
                    webView.destroy();

                    logger.debug("WebView inside PopupService successfully destroyed and cleared.");
                } catch (Exception e) {
                    logger.error("Error while destroying WebView", e);
                }
            }
        }


        // Cleared on every path, including failed removal, so a later start command can show a new
        // popup.
        isVisible.set(false);
    }

}
