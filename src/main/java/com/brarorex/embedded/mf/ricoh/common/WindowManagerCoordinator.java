package com.brarorex.embedded.mf.ricoh.common;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.PaperCutWebView;
import com.brarorex.embedded.mf.ricoh.alert.NotificationHelper;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

/**
 * This class is used to co-ordinate render throughout the app,
 * including the MessagePopup window manager and main PaperCutWebView.
 * (Re)rendering of the webview and messagepopup
 * should be co-ordinated via the static methods here.
 */
public class WindowManagerCoordinator {
  /**
   * Static state shared across the app. Either flag on its own blocks the message popup.
   */
  private static boolean isMainUIActive = false;
  private static boolean isPopupDisabled = false;

  public static void setMainUIActive(boolean value) {
    isMainUIActive = value;
  }

  public static void setPopupDisabled(boolean value) {
    isPopupDisabled = value;
  }

  /**
   * Indicates that we are now preparing for the main UI, so set active
   */
  public static void prepareForMainUI(Context context) {
    // The flag is set first, so canShowMessagePopup already returns false while the popup is
    // hidden and notifications are cancelled.
    setMainUIActive(true);
    MessagePopup.hide();
    NotificationHelper.cancelAllNotifications(context);
  }

  /**
   * Determine if we can show the message popup window manager window,
   * e.g. if the main UI is not currently active, popups are not disabled
   * and the web view is not attached to the window manager.
   *
   * @return true if we can render the message popup
   */
  public static boolean canShowMessagePopup() {
    if (isMainUIActive || isPopupDisabled) {
      return false;
    }

    // With no controller there is no web view that could hold the window manager, so the popup is
    // allowed.
    if (MFApplication.getController() == null) {
      return true;
    }

    PaperCutWebView view = MFApplication.getController().getView();
    // A null view counts as not attached.
    boolean isWindowManagerAttached = (view != null && view.getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER);
    return !isWindowManagerAttached;
  }

  /**
   * Determine if we can now render the message popup as a popup service.
   *
   * @return true if we can render the message popup service
   */
  public static boolean canShowPopupService() {
    if (!canShowMessagePopup()) {
      return false;
    }

    // Also false when the popup is already visible, so it is not shown twice.
    return !MessagePopup.isVisible();
  }

}
