/*
 * Turns the system's authentication state-change broadcasts into calls on registered
 * AuthenticationListener objects. Each broadcast's extras are parsed into a state object and
 * logged, and a logged-out state also clears LogoutController's lock flag. The state and trigger
 * strings are mapped onto the STATE and TRIGGER enums. The resulting pair decides which listener
 * callbacks run and whether the application controller is told of a login or a logout. Listeners
 * added through registerAuthListener receive only the broadcasts that arrive after they are added.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.alert.NotificationHelper;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BroadcastReceiver class for authentication state changes notified by the system.
 *
 * The state and trigger of each notification are passed on to the registered
 * authentication listeners.
 */

public class LoginStateChangeReceiver extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(LoginStateChangeReceiver.class);

    /**
     * Listeners are called in registration order, and the list is not deduplicated, so a listener
     * registered twice is called twice per event.
     */
    private final List<AuthenticationListener> listeners = new ArrayList<AuthenticationListener>();

    /**
     * Authentication state flag
     */
    public enum STATE {

        /**
         * Initial state
         */
        INITIAL_WAIT,

        /**
         * Logged out state
         */
        LOGOUT,

        /**
         * Logging in state
         */
        LOGIN_OPERATING,

        /**
         * Logged in state
         */
        LOGIN,

        /**
         * Login cancel state
         */
        LOGIN_CANCEL,

        /**
         * Logging out state
         */
        LOGOUT_OPERATING,

        /**
         * Logout cancel state
         */
        LOGOUT_CANCEL,

        /**
         * Login restriction state
         */
        LOGIN_RESTRICT,
    }

    /**
     * Authentication state change factor
     */
    public enum TRIGGER {
        /**
         * Initial state (SDK startup)
         */
        SYSTEM_STARTED,

        /**
         * Login start
         */
        LOGIN_STARTED,

        /**
         * Login complete
         */
        USER_LOGIN,

        /**
         * Logout start
         */
        LOGOUT_STARTED,

        /**
         * Logout complete
         */
        USER_LOGOUT,

        /**
         * Login failed
         */
        LOGIN_FAILED,

        /**
         * Logout failed
         */
        LOGOUT_FAILED,

        /**
         * Login cancellation
         */
        LOGIN_CANCELLED,
    }

    /**
     * BroadcastReceiver receiving method
     *
     * @param context context information
     * @param intent  received intent
     */
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_SERVICE_STATE_CHANGED".equals(action)) return;

        RicohAuthState state = new RicohAuthState(intent.getExtras());
        state.log();

        // This runs before the trigger check, so the flag is cleared even for notifications that
        // carry no trigger.
        if (state.isLoggedOut()) LogoutController.resetLogoutFlag();

        // Strings are matched to enum names case-insensitively; for example "login" becomes LOGIN.
        STATE enumState = getEnum(STATE.class, state.state);
        TRIGGER trigger = getEnum(TRIGGER.class, state.trigger);

        // Without a trigger, no listener or controller is notified; only the state is logged.
        if (trigger == null) {
            logger.debug("No trigger STATE is {}", enumState);
            return;
        }
        logger.debug("LoginStateChangeReceiver::onReceive. Action: {}, State: {}, Trigger: {}", action, enumState, trigger);

        // Only LOGIN, LOGOUT, LOGOUT_OPERATING and LOGIN_OPERATING lead to calls. States such as
        // LOGIN_CANCEL or LOGIN_RESTRICT fall through with nothing done.
        switch (enumState) {
            case LOGIN:
                switch (trigger) {
                    // On a completed login, listeners are told first, then the controller, and
                    // then the logged-in user's information is fetched using the application
                    // context.
                    case USER_LOGIN:
                        for (AuthenticationListener listener : listeners) {
                            listener.onLoggedIn(state.userName, state.userId, state.isAdmin());
                        }

                        MFApplication.getController().notifyLoginState(true);
                        AuthUtils.authLoggedInUserInfo(context.getApplicationContext());

                        break;

                    // A LOGIN state with a LOGOUT_FAILED trigger means a logout attempt failed and
                    // the user is still logged in.
                    case LOGOUT_FAILED:
                        for (AuthenticationListener listener : listeners)
                            listener.onLogoutFailed(state.logoutFailedReason);
                        break;

                }
                break;

            case LOGOUT:

                switch (trigger) {
                    case USER_LOGOUT:
                    // A LOGOUT state reached at system start is handled like an ordinary logout,
                    // so listeners see one consistent logged-out event.
                    case SYSTEM_STARTED:
                        for (AuthenticationListener listener : listeners)
                            listener.onLoggedOut();
                        break;

                    case LOGIN_FAILED:
                        for (AuthenticationListener listener : listeners)
                            listener.onLoginFailed();
                        break;
                }

                // For every LOGOUT state, whatever the trigger, the held user is cleared and the
                // controller is told of the logout, even when no callback above matched.
                for (AuthenticationListener listener : listeners) {
                    listener.setMfUser(null);
                }

                MFApplication.getController().notifyLoginState(false);
                break;

            case LOGOUT_OPERATING:
                // Notifications are cancelled before listeners hear that a logout is in progress.
                NotificationHelper.cancelAllNotifications(context);
                for (AuthenticationListener listener : listeners)
                    listener.onLogoutOperating();
                break;

            case LOGIN_OPERATING:
                for (AuthenticationListener listener : listeners)
                    listener.onLoginOperating();
                break;

        }

    }

    public void registerAuthListener(AuthenticationListener listener) {
        listeners.add(listener);
    }

    /**
     * A null value returns null, and a name matching no constant makes Enum.valueOf throw
     * IllegalArgumentException. Locale.ENGLISH keeps uppercasing independent of the device locale;
     * in Turkish, "login" would otherwise become "LOGİN" and match nothing.
     */
    private <T extends Enum<T>> T getEnum(Class<T> enumType, String value) {
        if (value == null) return null;
        return Enum.valueOf(enumType, value.toUpperCase(Locale.ENGLISH));
    }
}
