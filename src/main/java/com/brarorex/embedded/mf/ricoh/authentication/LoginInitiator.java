/*
 * Starts and ends device panel logins for a given user, and grants permissions once a login
 * completes. sendLoginBroadcast first sends an ordered broadcast announcing that the
 * authentication screen is shown. Only when that broadcast finishes does its result receiver call
 * login, which sends the login request with the user's id and password. Admin users keep their
 * username and are refused while the controller still holds a user; other users have their name
 * converted to an SDK-compatible form. onReceiveMainProcess reacts to the login response by
 * enabling all permissions for the current user.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.authentication.Users.AdminUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.User;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.tracking.UserPermission;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emit Broadcast in order to initiate MFP Login.
 */

public class LoginInitiator extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(LoginInitiator.class);

    private static final String APP_CMD_PERMISSION = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";

    public static void sendLoginBroadcast(final Context context, final User user) {
        logger.debug("Sending login broadcast for user {}", user.getUsername());

        // The actual login request is sent by the result receiver of this ordered broadcast.
        BroadcastReceiver loginBroadcaster = createLoginBroadcaster(user);

        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.NOTIFY_AUTH_SCREEN_DISP_STATE");
        intent.putExtra("DISP_STATE", true);
        // The result receiver runs after every other receiver has handled this ordered broadcast,
        // so the login request always follows the screen-state notice. Here -1 is the initial
        // result code and no receiver permission is required.
        context.sendOrderedBroadcast(intent, null, loginBroadcaster, null, -1, null, null);
    }

    public static void sendLogoutBroadcast(final Context context) {
        logger.debug("Sending Logout broadcast.");
        // Unlike the login request, the logout request is sent without a receiver permission.
        context.sendBroadcast(new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.REQ_LOGOUT"));
    }

    private static void login(User mfUser, Context context, boolean admin){
        logger.debug("Initiated login request for user {}", mfUser.getUsername());

        Intent loginIntent = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.REQ_LOGIN");

        String userId = mfUser.getUsername();
        // Only non-admin ids are converted; admin usernames are sent exactly as given.
        if (!admin) {
            userId = convertUserId(userId);
        }

        loginIntent.putExtra("USER_ID", userId);
        loginIntent.putExtra("PASSWORD", mfUser.getPassword());

        // This check comes after the intent is built, so returning here sends nothing at all. An
        // admin login is dropped, not queued, while a previous user is still held.
        if (admin){
            boolean isUserLoggedIn = MFApplication.getController().getAuth().getMfUser() != null;
            if (isUserLoggedIn){
                logger.error("Existing user not logged out {}", MFApplication.getController().getAuth().getMfUser());
                return;
            }
        }

        logger.debug("Send broadcast request login. UserID: {}", userId);
        context.sendBroadcast(loginIntent, APP_CMD_PERMISSION);
    }

    private static String convertUserId(String userId) {
        String converted = SmartSdkCompatibleUsernameConverter.convert(userId);
        // A log line is written only when the conversion actually changed the id.
        if (!userId.equals(converted)) {
            logger.debug("Incompatible userId {} converted to {}", userId, converted);
        }
        return converted;
    }

    private static BroadcastReceiver createLoginBroadcaster(final User user) {
        return new BaseMainProcessReceiver() {
            @Override
            public void onReceiveMainProcess(Context context, Intent intent) {
                logger.debug("LoginBroadcastSender::onReceive. Action: {}", intent.getAction());
                // Admin handling is decided by the runtime type of the User passed to
                // sendLoginBroadcast.
                login(user, context, user instanceof AdminUser);
            }
        };
    }

    /**
     * BroadcastReceiver receiving method
     *
     * @param context context information
     * @param intent  broadcast intent
     */
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("LoginInitiator::onReceive. Action: {}", action);

        // On login response: enable all permissions for the current user
        if ("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_RES_LOGIN".equals(action)
                && MFApplication.getController().getAuth().getMfUser() != null) {
            // Both conditions must hold, the SYS_RES_LOGIN action and a user held by the
            // controller; otherwise the broadcast is only logged.
            UserPermission.enableAllPermissionsForUser(context, MFApplication.getController().getAuth().getMfUser().getUserId());
        }
    }
}
