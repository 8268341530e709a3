package com.velralio.auth.manager;

import android.content.Context;

import com.velralio.auth.IAAAClientProvider;
import com.velralio.auth.ReconnectingAuthenticator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts up and shuts down the interactions with the AAA client and the Smart SDK and exposes
 * the state of the authentication around each in an {@link AAASmartSDKAuthenticationState} instance
 * available at {@link #getAuthenticationState()}.
 */
public class AAASmartSDKAuthenticationManager {
    private static final Logger LOG =
        LoggerFactory.getLogger(AAASmartSDKAuthenticationManager.class);

    private final Context context;
    private final AAASmartSDKAuthenticationState authenticationState;
    private final SmartSDKStateChangedReceiver smartSdkStateChangedReceiver;
    private final ReconnectingAuthenticator reconnectingAuthenticator;

    public AAASmartSDKAuthenticationManager(Context context) {
        this(context, ReconnectingAuthenticator.DEFAULT_RECONNECT_INTERVAL_MS);
    }

    /**
     * @param reconnectIntervalMs Millisecond interval between the attempts to reconnect to AAA
     *        client.
     * @param context Application context.
     */
    public AAASmartSDKAuthenticationManager(Context context, int reconnectIntervalMs) {
        this.context = context;
        // The state gets this manager before its remaining fields are set. It only stores the
        // reference and calls back later for the provider.
        this.authenticationState = new AAASmartSDKAuthenticationState(this);
        this.smartSdkStateChangedReceiver = new SmartSDKStateChangedReceiver(authenticationState);
        this.reconnectingAuthenticator = new ReconnectingAuthenticator(context, reconnectIntervalMs);
        // Both listeners are added before start(), so they are copied onto the first authenticator
        // the timer creates.
        reconnectingAuthenticator.getLoginListeners().addListener(new AAAClientLoginListener(authenticationState));
        reconnectingAuthenticator.getConnectedListeners().addListener(
            new AAAClientConnectionListener(authenticationState));
    }

    /**
     *  Starts connecting to the AAA client (retrying periodically on failure) and to the Smart SDK.
     */
    public void start() {
        LOG.error("Starting AAASmartSDKAuthenticationManager");
        // The AAA connection is attempted on the timer thread, so registering with the Smart SDK
        // is not held up by it.
        reconnectingAuthenticator.start();
        registerSdkAndCheckStatus();
    }

    private void registerSdkAndCheckStatus() {
        smartSdkStateChangedReceiver.register(context);
        // A fresh one-shot receiver is created on each call. It unregisters itself after the first
        // reply.
        final SmartSDKLoginUserInfoReceiver smartSdkLoginUserInfoReceiver =
            new SmartSDKLoginUserInfoReceiver(authenticationState);
        smartSdkLoginUserInfoReceiver.registerAndSendRequest(context);
    }

    /**
     * Stops any current connection to the AAA client and the Smart SDK.
     */
    public void stop() {
        LOG.error("Stopping AAASmartSDKAuthenticationManager");
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so stop() must follow start().
        context.unregisterReceiver(smartSdkStateChangedReceiver);
        reconnectingAuthenticator.stop();
    }

    /**
     * Unconnected while there is no AAA connection; see ReconnectingAuthenticator.getAaaClientProvider.
     */
    IAAAClientProvider getAaaClientProvider() {
        return reconnectingAuthenticator.getAaaClientProvider();
    }

    /** @return Encapsulates the state of the login reported by the AAA client and Smart SDK. */
    public AAASmartSDKAuthenticationState getAuthenticationState() {
        return authenticationState;
    }
}
