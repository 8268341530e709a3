/*
 * A callback whose two methods may throw RemoteException, so callers must handle a failed remote
 * call.
 */
package com.velralio.auth;

import android.os.RemoteException;

/**
 * Receives the login and logout events that the AAA service passes on from its active provider.
 */
public interface LoginListener {

    void login(String userId) throws RemoteException;

    void logout() throws RemoteException;
}
