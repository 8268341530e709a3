/*
 * Starts and stops the popup overlay service. A non-blank message is passed to the service as an
 * intent extra, but only when no popup is already showing. Cancelling stops the service, and the
 * service's teardown removes any overlay it added.
 */
package com.brarorex.embedded.mf.ricoh.alert;

import android.content.Context;
import android.content.Intent;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationHelper {

    /**
     * Extra key that carries the message to the popup service, which reads it back with this same
     * constant.
     */
    public static final String POPUP_DISPLAY_TEXT = "com.brarorex.app.POPUP_DISPLAY_TEXT";

    private static final Logger logger = LoggerFactory.getLogger(NotificationHelper.class);

    public static void cancelAllNotifications(Context context) {
        Intent popupintent = new Intent(context, PopupService.class);
        context.stopService(popupintent);
    }

    public static void showAlertDialogNotification(Context context, String message) {
        try {
            logger.debug("Request to show alert dialog. Message: {}, Already visible: {}", message, PopupService.isVisible());
            // The visibility check means a second message that arrives while a popup is up is
            // dropped, not queued. Null or blank messages are dropped too.
            if (PopupService.isVisible() || StringUtils.isBlank(message)) {
                return;
            }
            Intent servicePopUpIntent = new Intent(context, PopupService.class);
            servicePopUpIntent.putExtra(POPUP_DISPLAY_TEXT, message);
            context.startService(servicePopUpIntent);
        } catch (Exception e) {
            // Failures while starting the service are only logged, so callers never see an
            // exception from this method.
            logger.debug("Error showing notification", e);
        }
    }

}
