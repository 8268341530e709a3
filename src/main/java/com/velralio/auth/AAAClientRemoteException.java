/*
 * Wraps a failed binder call to the AAA service as an AAAClientException.
 */
package com.velralio.auth;

import android.os.RemoteException;

public class AAAClientRemoteException extends AAAClientException {
    public AAAClientRemoteException(RemoteException e) {
        super(e);
    }
}
