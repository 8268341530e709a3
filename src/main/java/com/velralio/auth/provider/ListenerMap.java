/*
 * Holds listeners keyed by integer id, guards each access with a lock on the map, and applies one
 * operation to every listener in turn; a listener whose call throws RemoteException is treated as
 * dead and dropped after the pass.
 */
package com.velralio.auth.provider;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of listener instances that are identified by an id.
 * 
 * @param <T>
 *            the listeners's type.
 */
class ListenerMap<T> {

	final private static Logger LOG = LoggerFactory.getLogger(ListenerMap.class);

	private final String name;

	private final Map<Integer, T> listeners;

	ListenerMap(String name) {
		this.name = name;
		this.listeners = new HashMap<Integer, T>();
	}

	void putListener(final Integer id, T listener) {
		LOG.info("#addListener {} (id={})", name, id);
		synchronized (listeners) {
			if (listener != null) {
				// A second put with the same id replaces the earlier listener; a null listener is
				// ignored.
				listeners.put(id, listener);
			}
		}
	}

	void removeListener(final Integer id) {
		LOG.info("#removeListener {} (id={})", name, id);
		synchronized (listeners) {
			if (id != null) {
				listeners.remove(id);
			}
		}
	}

	void removeAllListeners() {
		LOG.info("#removeAllListeners {}", name);
		synchronized (listeners) {
			listeners.clear();
		}
	}

	void notifyListeners(IListenerOperation<T> operation) {
		LOG.info("#notifyListeners {}", name);
		synchronized (listeners) {
			List<Integer> oldListeners = new ArrayList<Integer>();
			for (Map.Entry<Integer, T> mapEntry : listeners.entrySet()) {
				try {
					operation.execute(mapEntry.getValue());
				} catch (RemoteException e) {
					LOG.warn("Failed to notifyListener (id={})", mapEntry.getKey(), e);
					// Dead ids are collected and removed only after iteration, since removing from
					// the map inside the entrySet loop would throw
					// ConcurrentModificationException.
					oldListeners.add(mapEntry.getKey());
				}
			}
			// cleanup dead listeners
			for (Integer oldListener : oldListeners) {
				listeners.remove(oldListener);
			}
		}
	}
}
