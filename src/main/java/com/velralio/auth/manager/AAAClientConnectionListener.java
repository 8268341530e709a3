/*
 * Turns the availability of the AAA connection into the AAA login flag of the shared
 * authentication state.
 */
package com.velralio.auth.manager;

import com.velralio.auth.AAAClientException;
import com.velralio.auth.IConnectionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AAAClientConnectionListener implements IConnectionListener {
    private static final Logger LOG = LoggerFactory.getLogger(AAAClientConnectionListener.class);

    private final AAASmartSDKAuthenticationState authenticationState;

    AAAClientConnectionListener(AAASmartSDKAuthenticationState authenticationState) {
        this.authenticationState = authenticationState;
    }

    @Override
    public void onAvailable() {
        LOG.warn("AAA service onAvailable event received");
        try {
            // A new connection does not say who is logged in, so the provider is asked. A non-null
            // user counts as logged in, and anything else counts as logged out.
            if (authenticationState.getAaaClientProvider().getUser() != null) {
                authenticationState.setAaaLoggedIn();
            } else {
                authenticationState.setAaaLoggedOut();
            }
        } catch (AAAClientException e) {
            // A failed user lookup is treated as logged out rather than leaving the flag
            // unchanged.
            LOG.warn("Problem getting user", e);
            authenticationState.setAaaLoggedOut();
        }
    }

    @Override
    public void onUnavailable() {
        LOG.warn("AAA service onUnavailable event received");
        authenticationState.setAaaLoggedOut();
    }
}
