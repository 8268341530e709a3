/*
 * Passes AAA login and logout callbacks straight to the shared authentication state, which then
 * recomputes the combined AAA and Smart SDK flag.
 */
package com.velralio.auth.manager;

import android.os.RemoteException;

import com.velralio.auth.LoginListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AAAClientLoginListener implements LoginListener {
    private static final Logger LOG = LoggerFactory.getLogger(AAAClientLoginListener.class);

    private final AAASmartSDKAuthenticationState authenticationState;

    AAAClientLoginListener(AAASmartSDKAuthenticationState authenticationState) {
        this.authenticationState = authenticationState;
    }

    @Override
    public void login(String userId) throws RemoteException {
        LOG.warn("AAA client login received");
        // The user id is not kept; only the logged-in flag changes.
        authenticationState.setAaaLoggedIn();
    }

    @Override
    public void logout() throws RemoteException {
        LOG.warn("AAA client logout received");
        authenticationState.setAaaLoggedOut();
    }

}
