/*
 * Handles device auth-button broadcasts. A logout press asks the controller to log out, and any
 * other button type asks it to start. Each path is throttled by a time window held in static
 * fields. resetLoginTime, called on logout, reopens the 10-second start window, so start presses
 * right after a logout are ignored. resetLogoutTime, called on login, clears the logout window.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthButtonListener extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AuthButtonListener.class);

    private static final long LOGOUT_DEBOUNCE_MS = 2000; // 2 seconds debounce
    private static final long START_DEBOUNCE_MS = 10 * 1000; // 10 seconds

    /**
     * Zero means no recent request. Against the wall clock, now minus zero far exceeds both
     * windows, so the first press passes.
     */
    private static long lastLogoutRequestTime = 0;
    private static long lastLoginStartRequestTime = 0;

    public static void resetLogoutTime() {
        //reset the logout time so that the next logout button click will not be debounced
        lastLogoutRequestTime = 0;
    }

    public static void resetLoginTime() {
        logger.debug("AuthButton 'login' will be ignore for " + (START_DEBOUNCE_MS / 1000) + "s debounce.");
        //reset the login time so that the next login button click will be debounced for START_DEBOUNCE_MS
        lastLoginStartRequestTime = System.currentTimeMillis();
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        String buttonType = intent.getStringExtra("BUTTON_TYPE");
        logger.debug("AuthButtonListener::onReceive. Action: {}, Button Type: {}", action, buttonType);

        if (isLogoutPressed(buttonType)) {
            // The check and update share the class lock, so two near-simultaneous broadcasts
            // cannot both pass; the controller call runs outside the lock. Example: presses at
            // 1000 ms and 2500 ms are 1500 ms apart, under 2000, so the second is dropped.
            synchronized (AuthButtonListener.class) {
                long now = System.currentTimeMillis();
                if (now - lastLogoutRequestTime < LOGOUT_DEBOUNCE_MS) {
                    return;
                }
                logger.warn("AuthButton 'logout' will be ignored for 2s debounce.");
                lastLogoutRequestTime = now;
            }
            MFApplication.getController().deviceLogoutButtonClicked();
        } else {
            // Any button type other than logout, including a missing one, counts as a start
            // request.
            synchronized (AuthButtonListener.class) {
                long now = System.currentTimeMillis();
                if (now - lastLoginStartRequestTime < START_DEBOUNCE_MS) {
                    return;
                }
                lastLoginStartRequestTime = now;
            }
            MFApplication.getController().start();
        }
    }


    private boolean isLogoutPressed(String buttonType) {
        return "logout".equalsIgnoreCase(buttonType);
    }

}
