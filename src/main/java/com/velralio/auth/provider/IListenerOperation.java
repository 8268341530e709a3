package com.velralio.auth.provider;

import android.os.RemoteException;

/**
 * A listener operation that is invoked on every listener during the notification process.
 * 
 */
interface IListenerOperation<T> {
	/**
	 * Define operation invoked on every listener during the notification process.
	 */
	void execute(T l) throws RemoteException;
}
