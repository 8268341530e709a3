/*
 * Follows Smart SDK login changes for as long as it stays registered, turning each broadcast into
 * a login or logout on the shared authentication state. Unlike the one-shot user info receiver, it
 * stays registered until the manager's stop unregisters it.
 */
package com.velralio.auth.manager;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmartSDKStateChangedReceiver extends AbstractSmartSDKReceiver {
    private static final String LOGIN_STATUS_TAG = "LOGIN_STATUS";
    private static final String ACTION = "jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_STATE_CHANGED";
    private static final Logger LOG = LoggerFactory.getLogger(SmartSDKStateChangedReceiver.class);

    SmartSDKStateChangedReceiver(AAASmartSDKAuthenticationState authenticationState) {
        super(authenticationState, ACTION);
    }

    @Override
    protected void onActionReceived(Context context, Intent intent, AAASmartSDKAuthenticationState authenticationState) {
        // A missing LOGIN_STATUS extra reads as false and is handled as a logout.
        final boolean loginStatusOK = intent.getBooleanExtra(LOGIN_STATUS_TAG, false);
        if (loginStatusOK) {
            login(intent, authenticationState);
        } else {
            logout(authenticationState);
        }
    }

    private static void login(Intent intent, AAASmartSDKAuthenticationState authenticationState) {
        LOG.warn("SmartSDK login received");
        // The user id is null if the broadcast has no USER_ID extra, and the whole intent is
        // passed on to the listeners.
        authenticationState.setSdkLoggedIn(intent.getStringExtra("USER_ID"), intent);
    }

    private static void logout(AAASmartSDKAuthenticationState authenticationState) {
        LOG.warn("SmartSDK logout received");
        authenticationState.setSdkLoggedOut();
    }
}
