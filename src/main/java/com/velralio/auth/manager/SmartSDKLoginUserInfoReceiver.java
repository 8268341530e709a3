/*
 * Asks the Smart SDK once for the current login, applies the single reply to the authentication
 * state and then stops listening.
 */
package com.velralio.auth.manager;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SmartSDKLoginUserInfoReceiver extends AbstractSmartSDKReceiver {
    private static final String ACTION = "jp.co.velralio.isdk.sdkservice.auth.SYS_RES_LOGIN_USER_INFO";
    private static final String REQUEST_ACTION = "jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO";
    private static final Logger LOG = LoggerFactory.getLogger(SmartSDKLoginUserInfoReceiver.class);

    SmartSDKLoginUserInfoReceiver(AAASmartSDKAuthenticationState authenticationState) {
        super(authenticationState, ACTION);
    }

    void registerAndSendRequest(Context context) {
        // Registering before sending the request ensures that a fast reply is not missed.
        register(context);
        context.sendBroadcast(new Intent(REQUEST_ACTION));
    }

    @Override
    protected void onActionReceived(Context context, Intent intent, AAASmartSDKAuthenticationState authenticationState) {
        LOG.warn("#onActionReceived");
        // A missing RESULT extra reads as false and so counts as logged out.
        final boolean loginStatusOK = intent.getBooleanExtra("RESULT", false);
        if (loginStatusOK) {
            authenticationState.setSdkLoggedIn(intent.getStringExtra("USER_ID"), intent);
        } else {
            authenticationState.setSdkLoggedOut();
        }
        // Unregistering here makes the receiver one-shot, so any later replies do not reach it.
        context.unregisterReceiver(this);
    }
}
