/*
 * Defines the AAA service's client-facing Binder contract and the code that carries it across
 * processes. A caller gets an implementation from Stub.asInterface; in another process that is a
 * Proxy, whose methods write the interface token and arguments into a Parcel, call transact with a
 * fixed code, then read an exception marker and the result. On the service side Stub.onTransact
 * checks the token, reads the arguments in the same order, calls the implementation, then writes
 * the marker and the result. Both ends must agree on descriptor, codes, argument order and the
 * presence-flag layout of Parcelable results.
 */
package com.velralio.auth;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * This is the Binder interface the AAA service exposes to clients. Stub is the receiving side that
 * dispatches incoming calls, and Proxy is the calling side that parcels arguments.
 */
public interface AAAServiceClientApi extends IInterface {

    /**
     * The listener travels as a strong binder, so the service gets a live reference it can call
     * back into this process.
     */
    public void addListener(ServiceListener listener) throws RemoteException;

    /**
     * The listener is named by an int id, not by the object given to addListener.
     */
    public void removeListener(int listenerId) throws RemoteException;

    /**
     * Sent as a strong binder, like addListener, so the service can later call onUnavailable on
     * it.
     */
    public void addServiceConnectionListener(AAAServiceConnectionListener listener)
        throws RemoteException;

    public void removeServiceConnectionListener(int listenerId) throws RemoteException;

    /**
     * Null when the service answers with presence flag 0.
     */
    public User getUser() throws RemoteException;

    /**
     * Same presence-flag rule as getUser.
     */
    public Credential getUserCredential() throws RemoteException;

    /**
     * A null array crosses as length -1 and comes back out as null, in either direction.
     */
    public byte[] sign(byte[] data) throws RemoteException;

    /**
     * The result follows the same byte-array rule as sign, so it may be null.
     */
    public byte[] getCertificate(String alias) throws RemoteException;

    /**
     * May return null.
     */
    public GSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String targetName)
        throws RemoteException;

    /**
     * The service extends this; it is itself the Binder, registers under DESCRIPTOR so
     * same-process lookups find it, and routes each transaction code to one abstract method.
     */
    public static abstract class Stub extends Binder implements AAAServiceClientApi {
        /**
         * Both ends must use the same descriptor. enforceInterface checks it against the token
         * written by writeInterfaceToken.
         */
        private static final String DESCRIPTOR = "com.velralio.auth.AAAServiceClientApi";
        /**
         * These codes are part of the wire protocol and start at FIRST_CALL_TRANSACTION (1), in
         * the order the service implements the methods.
         */
        static final int TRANSACTION_addListener = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_removeListener = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addServiceConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_removeServiceConnectionListener = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getUser = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getUserCredential = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_sign = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getCertificate = IBinder.FIRST_CALL_TRANSACTION + 7;
        /**
         * Codes run 1 to 9 here; a new method needs the next free code, and reusing or reordering
         * one makes the two ends call different methods.
         */
        static final int TRANSACTION_getGSSAPIContextInfo = IBinder.FIRST_CALL_TRANSACTION + 8;

        /**
         * attachInterface makes queryLocalInterface on this binder return this object, which
         * asInterface relies on to skip the proxy.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. A binder in the same process returns the object itself, so no
         * parceling happens; otherwise a proxy wraps it.
         */
        public static AAAServiceClientApi asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return (iin != null && iin instanceof AAAServiceClientApi)
                    ? (AAAServiceClientApi) iin
                    : new AAAServiceClientApi.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs for each incoming call, on a Binder thread when the caller is in another process.
         * Every case follows the same order: enforce the token, read arguments as the Proxy wrote
         * them, call the implementation, write the no-exception marker, then write any result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with the bare string, no token check
                // and no marker.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_addListener: {
                    // enforceInterface throws SecurityException on a missing or different token,
                    // so a mismatched client fails before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface gives back null for a null binder, the object itself when the
                    // listener lives in this process, and a proxy otherwise.
                    ServiceListener _arg0 = ServiceListener.Stub.asInterface(data.readStrongBinder());
                    this.addListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeListener: {
                    data.enforceInterface(DESCRIPTOR);
                    // The id comes as a plain int with no presence flag, so it is never null.
                    int _arg0 = data.readInt();
                    this.removeListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_addServiceConnectionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    AAAServiceConnectionListener _arg0 =
                        AAAServiceConnectionListener.Stub.asInterface(data.readStrongBinder());
                    this.addServiceConnectionListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removeServiceConnectionListener: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    this.removeServiceConnectionListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getUser: {
                    data.enforceInterface(DESCRIPTOR);
                    User _result = this.getUser();
                    // The marker must precede the result because the Proxy calls readException
                    // before reading the presence flag.
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_getUserCredential: {
                    data.enforceInterface(DESCRIPTOR);
                    Credential _result = this.getUserCredential();
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                case TRANSACTION_sign: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray gives null when the caller sent a null array.
                    byte[] _arg0 = data.createByteArray();
                    byte[] _result = this.sign(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    byte[] _result = this.getCertificate(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    return true;
                }
                case TRANSACTION_getGSSAPIContextInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // serviceName then targetName, the Proxy's write order; swapping the reads
                    // would swap the arguments without any error.
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    GSSAPIContextInfo _result = this.getGSSAPIContextInfo(_arg0, _arg1);
                    reply.writeNoException();
                    writeParcelable(reply, _result);
                    return true;
                }
                default:
                    // Other codes go to Binder's own handling, which covers framework codes and
                    // returns false for anything unknown.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * A result is written as a presence flag (0 for null) followed by the object itself.
         */
        private static void writeParcelable(Parcel reply, Parcelable result) {
            if (result != null) {
                reply.writeInt(1);
                // The flag tells the object it is being written as a return value.
                result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
        }

        /**
         * Client side: wraps the remote binder, and every method blocks in transact until
         * onTransact on the service side returns, since flags 0 makes calls two-way.
         */
        private static class Proxy implements AAAServiceClientApi {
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

            public void addListener(ServiceListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                // Both parcels come from the shared pool and are recycled in finally, so they are
                // returned even when transact or readException throws.
                try {
                    // The token goes first; enforceInterface on the other side reads it before
                    // anything else.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener goes as a null binder and arrives as null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addListener, _data, _reply, 0);
                    // readException rethrows an exception the service side wrote into the reply;
                    // with the no-exception marker it only moves past it.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeListener(int listenerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The id is written as a plain int, matching the Stub's readInt.
                    _data.writeInt(listenerId);
                    this.mRemote.transact(TRANSACTION_removeListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void addServiceConnectionListener(AAAServiceConnectionListener listener)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.mRemote.transact(TRANSACTION_addServiceConnectionListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void removeServiceConnectionListener(int listenerId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(listenerId);
                    this.mRemote.transact(TRANSACTION_removeServiceConnectionListener, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public User getUser() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                User _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getUser, _data, _reply, 0);
                    _reply.readException();
                    // Presence flag first: 0 means null, anything else means a User follows, built
                    // by its CREATOR.
                    _result = _reply.readInt() != 0 ? User.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                // The result is complete before finally recycles the reply, which is why it is
                // read inside the try.
                return _result;
            }

            public Credential getUserCredential() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                Credential _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_getUserCredential, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0 ? Credential.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public byte[] sign(byte[] data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    this.mRemote.transact(TRANSACTION_sign, _data, _reply, 0);
                    _reply.readException();
                    // createByteArray returns null when the service wrote a null result.
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public byte[] getCertificate(String alias) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                byte[] _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(alias);
                    this.mRemote.transact(TRANSACTION_getCertificate, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.createByteArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            public GSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String targetName)
                throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                GSSAPIContextInfo _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(serviceName);
                    // Written serviceName then targetName; the Stub reads them in this order.
                    _data.writeString(targetName);
                    this.mRemote.transact(TRANSACTION_getGSSAPIContextInfo, _data, _reply, 0);
                    _reply.readException();
                    // Null is a legal answer here, sent as presence flag 0.
                    _result = _reply.readInt() != 0
                        ? GSSAPIContextInfo.CREATOR.createFromParcel(_reply) : null;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }
        }
    }
}
