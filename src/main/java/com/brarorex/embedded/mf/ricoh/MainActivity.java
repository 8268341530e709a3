/*
 * Hosts the app's single shared web view, moving it into this activity's container on start and
 * taking it out when hidden or destroyed. A static instance, set in onCreate and cleared by hide
 * or onDestroy, lets the static show and hide methods drive the activity from outside. Each
 * lifecycle step first checks for a logged-in admin, showing the system home and finishing if one
 * is found, and gives up when the window manager holds the web view. Back presses are debounced
 * and handed to page script, with history-back as the alternative action.
 */
package com.brarorex.embedded.mf.ricoh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(MainActivity.class);
    /**
     * Minimum gap in milliseconds between two accepted back presses.
     */
    private static final long BACK_CLICK_THRESHOLD = 500;
    /**
     * Set only once onCreate's checks pass; cleared by hide, or by onDestroy when it still points
     * to that activity.
     */
    private static MainActivity instance;
    /**
     * True from onResume until onPause.
     */
    private boolean isResumed = false;

    /**
     * Starts at 0, so the first back press always clears the threshold.
     */
    private long lastBackClickTime = 0;

    public static MainActivity getInstance() {
        return instance;
    }

    public static void show(Context context) {
        logger.debug("Requesting to show mainActivity.");
        Intent intent = new Intent(context.getApplicationContext(), MainActivity.class);

        // NEW_TASK is required when starting from the application context; SINGLE_TOP routes a
        // repeat request to onNewIntent of a top instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.getApplicationContext().startActivity(intent);


        // Disable transition animations
        if (context instanceof Activity) {
            ((Activity) context).overridePendingTransition(0, 0);
        }
    }

    /**
     * With a live instance, detaching and finishing run together on its UI thread; without one,
     * detaching is posted to the web view, or the callback runs at once if no view exists.
     */
    public static void hide(Runnable onDetachedCallback) {
        MainActivity current = instance;
        if (current != null) {
            current.runOnUiThread(() -> {
                detachWebView(onDetachedCallback);

                // Finish the activity
                MainActivity active = instance;
                if (active != null) {
                    active.finish();
                    // Cleared here, so onDestroy's own instance check then finds nothing to clear.
                    instance = null;
                }
            });
        } else {
            logger.error("Instance is null; activity already hidden or destroyed");
            PaperCutWebView webView = MFApplication.getController().getView();
            if (webView != null) {
                webView.post(() -> detachWebView(onDetachedCallback));
            } else if (onDetachedCallback != null) {
                // Run directly so the caller is not left waiting with no view to detach.
                onDetachedCallback.run();
            }
        }
    }

    /**
     * Acts only in the ACTIVITY state; the callback is handed to the web view before removal, and
     * in any other state it is not invoked here.
     */
    private static void detachWebView(Runnable onDetachedCallback) {
        PaperCutWebView webView = MFApplication.getController().getView();
        webView.logViewState();

        if (webView.getAttachmentState() == PaperCutWebView.AttachmentState.ACTIVITY) {
            logger.debug("WebView is already attached to Activity. Removing before attaching again.");
            webView.setHandoffAction(onDetachedCallback);
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
    }

    /**
     * Returns true after sending the user to the system home and finishing, so callers stop their
     * own work.
     */
    public boolean exitIfAdmin() {
        if (MFApplication.getController().getAuth().isAdminLoggedIn()) {
            logger.debug("Admin detected on MainActivity. Redirecting to Ricoh Home.");
            MFApplication.getController().showSystemHome(true);

            if (!isFinishing()) {
                finish();
            }
            return true;
        }
        return false;
    }

    private void attachWebView() {
        PaperCutWebView webView = MFApplication.getController().getView();
        if (webView == null) {
            return;
        }

        webView.logViewState();

        // Being held by the window manager with a live window token is treated as a fatal
        // conflict.
        if (webView.getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER && webView.getWindowToken() != null) {
            logger.error("Illegal state webView is already attached in WindowManager.");
            throw new IllegalStateException("WebView is already attached in WindowManager.");
        }

        if (webView.getAttachmentState() == PaperCutWebView.AttachmentState.ACTIVITY) {
            detachWebView(null);
        }

        // A view can have only one parent, so any leftover parent, such as an older activity's
        // container, is removed before adding.
        ViewParent parent = webView.getParent();
        if (parent instanceof ViewGroup) {
            logger.debug("Removing WebView from its existing parent: {}", parent.getClass().getName());
            ((ViewGroup) parent).removeView(webView);
        }

        FrameLayout container = findViewById(R.id.container);
        if (container != null) {
            try {
                container.addView(webView);
            } catch (Exception e) {
                logger.warn("First attempt to addView failed: {}. Posting safe retry to next frame.", e.getMessage());

                // The retry on the next frame strips any parent again and empties the container
                // before adding.
                container.post(() -> {
                    try {
                        ViewParent retryParent = webView.getParent();
                        if (retryParent instanceof ViewGroup) {
                            logger.warn("Retry: WebView still had parent: {}. Detaching forcefully.", retryParent.getClass().getName());
                            ((ViewGroup) retryParent).removeView(webView);
                        }
                        container.removeAllViews();
                        container.addView(webView);
                        logger.info("Successfully attached WebView via posted retry.");
                    } catch (Exception retryEx) {
                        logger.error("Failed to attach WebView on posted retry!", retryEx);
                    }
                });
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When already resumed, nothing else is done; otherwise the transition animation is
        // suppressed.
        if (isResumed) {
            logger.debug("MainActivity already on top.");
            return;
        }
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        // Returning here leaves instance unset and no layout inflated.
        if (isFinishing() || exitIfAdmin()) {
            return;
        }
        if (MFApplication.getController().getView().getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER && !MFApplication.getController().getAuth().isAdminLoggedIn()) {
            finish();
            return;
        }

        instance = this;
        setContentView(R.layout.activity_main);
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;

        // Foreground is reported only when the controller recorded a move to background, which
        // onPause triggers.
        if (MFApplication.getController().getAppSendToBackground()) {
            MFApplication.getController().notifyAppInForeground();
        }

        if (isFinishing() || exitIfAdmin()) {
            return;
        }
        MFApplication.getController().showSystemHome(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (isFinishing() || exitIfAdmin()) {
            return;
        }

        // The window manager holds the view, so this activity has nothing to show.
        if (MFApplication.getController().getView().getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER) {
            if (!isFinishing()) {
                finish();
            }
            return;
        }

        // The view is placed in the container before the controller is told the activity is ready.
        attachWebView();
        MFApplication.getController().onActivityReady();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        MFApplication.getController().notifyAppInBackground();
    }

    @Override
    public void onBackPressed() {
        PaperCutWebView webView = MFApplication.getController().getView();
        if (webView == null) return;

        long now = System.currentTimeMillis();
        // Example: a press at 1000 is accepted, 1300 is ignored (300 < 500), and 1600 is accepted
        // (600 ms).
        if (now - lastBackClickTime < BACK_CLICK_THRESHOLD) {
            logger.debug("Back button click ignored.");
            return;
        }

        // Refused presses do not update lastBackClickTime, so they never extend the debounce
        // window.
        if (!webView.canGoBack()) {
            logger.debug("Back button is manually disabled.");
            return;
        }

        lastBackClickTime = now;

        // webView.goBack is passed to the controller as the alternative action for this call.
        MFApplication.getController().executeJavaScript("onBackButtonClick", () -> {
            webView.goBack();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer activity may already hold the shared WebView: only this activity's own is detached.
        if (MFApplication.getController().getView().getParent() == findViewById(R.id.container)) {
            detachWebView(null);
        }

        // A newer activity may already have replaced instance, so only a self-reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
    }
}
