/*
 * Shows and hides the app's web view as a window added straight to the system WindowManager rather
 * than inside an activity. It also adds and removes a full-screen black overlay window. show and
 * hide check the web view's own attachment state before adding or removing it. The overlay checks
 * whether it already has a parent instead. Both windows use the priority-phone window type.
 */
package com.brarorex.embedded.mf.ricoh.startup;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.brarorex.embedded.mf.ricoh.PaperCutWebView;
import com.brarorex.embedded.mf.ricoh.common.WindowManagerCoordinator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaperCutWindowManager {
    private static final Logger logger = LoggerFactory.getLogger(PaperCutWindowManager.class);
    private final WindowManager windowManager;
    private final PaperCutWebView webView;
    private final WindowManager.LayoutParams layoutParams;
    private final FrameLayout blackScreenOverlay;
    private final WindowManager.LayoutParams overlayParams;

    PaperCutWindowManager(Context context, PaperCutWebView webView) {
        this.windowManager  = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // The type-only constructor leaves width and height at MATCH_PARENT. The flags, format and
        // gravity then make the window translucent, anchor it top-left and keep it from being
        // forced fullscreen.
        this.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE);
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
        this.layoutParams.format = PixelFormat.TRANSLUCENT;
        this.layoutParams.gravity = Gravity.TOP | Gravity.START;

        this.blackScreenOverlay = new FrameLayout(context);
        this.blackScreenOverlay.setBackgroundColor(android.graphics.Color.BLACK);

        // The overlay covers the whole screen but is not focusable, so it does not take input
        // focus while shown.
        this.overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PRIORITY_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        this.webView = webView;
    }

    public void show() {
        webView.logViewState();
        // Adding a view that is already attached would make addView fail, so a second show is a
        // no-op.
        if (webView.getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER) {
            logger.debug("WebView is already attached to WindowManager. Skipping addView.");
            return;
        }
        // Coordinator preparation happens only when the view is really about to be added, not on
        // the early-return path.
        WindowManagerCoordinator.prepareForMainUI(webView.getContext());
        try {
            windowManager.addView(webView, layoutParams);
        } catch(IllegalStateException exp) {
            logger.error("WindowManager report: Webview is already added.");
        }
    }

    public void hide() {
        webView.logViewState();
        // The main-UI flag is cleared even when the view is not attached and nothing is removed.
        WindowManagerCoordinator.setMainUIActive(false);
        if (webView.getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER) {
            windowManager.removeView(webView);
        } else {
            logger.debug("WebView is not attached to WindowManager. Skipping removeView.");
        }
    }

    public void showBlackScreen() {
        // A non-null parent means the overlay is already in a window, so repeated calls add it
        // only once.
        if (blackScreenOverlay.getParent() == null) {
            windowManager.addView(blackScreenOverlay, overlayParams);
        }
    }

    public void hideBlackScreen() {
        // Removal runs only when the overlay has a parent, so hiding twice or before showing does
        // nothing.
        if (blackScreenOverlay.getParent() != null) {
            windowManager.removeView(blackScreenOverlay);
        }
    }
}
