/*
 * Owns one web view and the window wrapper built around it, and turns app events into UI changes.
 * The web view can sit in the window manager, in an activity, or nowhere. Restriction events act
 * only in the window-manager and detached states. Logout and admin-login results run JavaScript on
 * the page through posts to the web view. beginTransitionToActivity and endTransitionToActivity
 * bracket a switch to the activity with the black overlay.
 */
package com.brarorex.embedded.mf.ricoh.startup;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.MainActivity;
import com.brarorex.embedded.mf.ricoh.PaperCutWebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewHandler {
    private static final Logger logger = LoggerFactory.getLogger(ViewHandler.class);
    private final PaperCutWebView webView;
    private final Context context;
    private final PaperCutWindowManager windowManager;

    public ViewHandler(Context context) {
        this.context = context;
        this.webView = new PaperCutWebView(context);
        this.windowManager = new PaperCutWindowManager(context, webView);
    }

    public PaperCutWebView getWebView() {
        return webView;
    }

    /**
     * A restriction hides a window-managed view, and lifting it shows a detached view. For
     * example, NONE with false calls show, while WINDOW_MANAGER with false changes nothing. In the
     * activity state the event is ignored.
     */
    public void onRestricted(boolean isRestricted) {
        switch (getWebView().getAttachmentState()) {
            case WINDOW_MANAGER:
                if (isRestricted) {
                    windowManager.hide();
                }
                break;
            case ACTIVITY:
                  logger.debug("ignoring the restriction event when webview is activity");
                break;
            case NONE:
                if (!isRestricted) {
                    windowManager.show();
                }
                break;
            default:
                // Reached only for an attachment state not listed in the cases above.
                throw new IllegalArgumentException("Webview is in unknown attachment state: " + getWebView().getAttachmentState());
        }
    }

    public void showWindowManager() {
        windowManager.show();
    }

    public void hideWindowManager() {
        windowManager.hide();
    }

    public void afterLogout() {
        // The work is posted to the web view so that it runs on the view's own thread.
        getWebView().post(() -> {
            // The redirect runs only while the admin login page is loaded. The clear-data flag is
            // set whatever the URL is.
            if(getWebView().getUrl() != null && getWebView().getUrl().contains("admin_login")) {
                getWebView().loadUrl("javascript:redirectToLogin()");
            }
            getWebView().setShouldClearWebData(true);
        });
    }

    public void onAdminLoginFailed() {
        getWebView().post(() -> {
            if(getWebView().getUrl() != null && getWebView().getUrl().contains("admin_login")) {
                getWebView().loadUrl("javascript:showFailedLogin()");
            }
        });
    }

    public void showActivity() {
        MainActivity.show(context);
    }

    public void hideActivity(Runnable finish) {
        MainActivity.hide(finish);
    }

    /**
     * Between this call and endTransitionToActivity the black overlay covers the screen. The end
     * call removes it and then tells the page through JavaScript that the transition has finished.
     */
    public void beginTransitionToActivity() {
        logger.debug("Begin transition.Show black screen");
        windowManager.showBlackScreen();
    }

    public void endTransitionToActivity() {
        logger.debug("End transition");
        windowManager.hideBlackScreen();
        webView.loadUrl("javascript:notifyTransitionToActivityEnded()");
    }
}
