/*
 * Base for broadcast receivers that each listen for a single action and pass matching intents,
 * together with the shared authentication state, to a subclass.
 */
package com.velralio.auth.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

abstract class AbstractSmartSDKReceiver extends BroadcastReceiver {
    private static final String APP_EVENT_PERMISSION =
        "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION";
    private final AAASmartSDKAuthenticationState authenticationState;
    private final String action;

    AbstractSmartSDKReceiver(AAASmartSDKAuthenticationState authenticationState, String action) {
        this.authenticationState = authenticationState;
        this.action = action;
    }

    void register(Context context) {
        // Only senders holding the permission can deliver to this receiver, and the null handler
        // runs onReceive on the main thread.
        context.registerReceiver(this, new IntentFilter(action), APP_EVENT_PERMISSION, null);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Ignores intents whose action is null, empty or different before delegating.
        if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(action)) {
            onActionReceived(context, intent, authenticationState);
        }
    }

    protected abstract void onActionReceived(Context context, Intent intent, AAASmartSDKAuthenticationState authenticationState);
}
