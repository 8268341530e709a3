/*
 * Defines a Binder interface that lets another process ask a listener for its id and deliver login
 * and logout calls to it. Stub is the receiving side: it unpacks each incoming transaction by its
 * code and calls the matching abstract method. Proxy is the calling side: it writes the interface
 * token and arguments into a Parcel, sends it through the remote IBinder and reads the reply.
 * asInterface chooses between the two, so callers use one ServiceListener type whether the object
 * is in their own process or another.
 */
package com.velralio.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceListener extends IInterface {

    public int getId() throws RemoteException;

    public void login(String userName) throws RemoteException;

    public void logout() throws RemoteException;

    public static abstract class Stub extends Binder implements ServiceListener {
        private static final String DESCRIPTOR = "com.velralio.auth.ServiceListener";
        /**
         * Codes start at FIRST_CALL_TRANSACTION, and onTransact and Proxy must number them the
         * same way, so reordering these constants breaks calls between processes.
         */
        static final int TRANSACTION_getId = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_login = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_logout = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local Stub itself when the binder belongs to this process, which avoids
         * parceling. Otherwise it wraps the binder in a Proxy, and a null binder yields null.
         */
        public static ServiceListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin =
                    obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof ServiceListener) ? (ServiceListener) iin
                    : new ServiceListener.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query with this interface's name, so callers can
                // check what the binder implements.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getId:
                    // Throws a SecurityException unless the parcel starts with this interface's
                    // token, which Proxy writes with writeInterfaceToken.
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getId();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                case TRANSACTION_login:
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    this.login(_arg0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_logout:
                    data.enforceInterface(DESCRIPTOR);
                    this.logout();
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes fall back to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ServiceListener {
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

            public int getId() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getId, _data, _reply, 0);
                    // Rethrows an exception recorded by the remote side. On success it consumes
                    // the no-exception marker, so the int that follows can then be read.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Both parcels are taken from a pool and returned here in finally, even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public void login(String userName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The string goes after the token, and onTransact must read it in the same
                    // order.
                    _data.writeString(userName);
                    this.mRemote.transact(TRANSACTION_login, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void logout() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_logout, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
