/*
 * Declares a two-method Binder callback a client hands to the AAA service: getId returns an int
 * and onUnavailable carries no data. The client extends Stub and passes it as a binder; the
 * service reaches it through asInterface, getting a Proxy when the client is in another process.
 * The wire layout matches the client API: interface token first, then the no-exception marker and
 * any int result.
 */
package com.velralio.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * This is a Binder interface through which the AAA service tells a client that it is going away.
 * Stub is the receiving side that dispatches incoming calls, and Proxy is the calling side that
 * parcels arguments.
 */
public interface AAAServiceConnectionListener extends IInterface {

    public int getId() throws RemoteException;

    public void onUnavailable() throws RemoteException;

    public static abstract class Stub extends Binder implements AAAServiceConnectionListener {
        /**
         * Both ends must use the same descriptor. enforceInterface checks it against the token
         * written by writeInterfaceToken.
         */
        private static final String DESCRIPTOR = "com.velralio.auth.AAAServiceConnectionListener";
        /**
         * These codes are part of the wire protocol and start at FIRST_CALL_TRANSACTION (1).
         */
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * onUnavailable is code 2; both ends must keep this numbering.
         */
        static final int TRANSACTION_onUnavailable = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Registers this object under DESCRIPTOR so asInterface in the same process returns it
         * directly.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder in the same process returns the object itself, so no
         * parceling happens; otherwise a proxy wraps it.
         */
        public static AAAServiceConnectionListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof AAAServiceConnectionListener)
                    ? (AAAServiceConnectionListener) iin
                    : new AAAServiceConnectionListener.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the bare string, no token and no
                // marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getId:
                    // Token check, implementation call, marker, then the int, in the order
                    // Proxy.getId reads them.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                // Only the marker is written, but the caller still waits for it, since the Proxy
                // uses a two-way call.
                case TRANSACTION_onUnavailable:
                    data.enforceInterface(DESCRIPTOR);
                    this.onUnavailable();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements AAAServiceConnectionListener {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Blocks until the listener's getId returns, so a slow listener holds up the calling
             * thread in the service.
             */
            public int getId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getId, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Reply recycled before data, both in finally, so they return to the pool even
                    // when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void onUnavailable() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // If the client process has died, transact throws a RemoteException, which
                    // reaches the service's caller.
                    this.mRemote.transact(TRANSACTION_onUnavailable, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
