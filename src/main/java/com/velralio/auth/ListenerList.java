/*
 * Implements IListenerList over a CopyOnWriteArrayList and logs each add and clear at debug level,
 * tagged with the list's name.
 */
package com.velralio.auth;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A list of listeners. The list is copy-on-write: an iteration works on a snapshot, so a listener
 * may add listeners or clear the list while it is being notified.
 *
 * @param <T> the listeners' type
 */
public class ListenerList<T> implements IListenerList<T> {

    private static final Logger LOG = LoggerFactory.getLogger(ListenerList.class);

    /**
     * Used only in the debug messages, to tell one list from another.
     */
    private final String name;

    private final List<T> listeners = new CopyOnWriteArrayList<T>();

    public ListenerList(String name) {
        this.name = name;
    }

    @Override
    public void addListener(T listener) {
        LOG.debug("#addListener {}", name);
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    @Override
    public void removeAllListeners() {
        LOG.debug("#removeAllListeners {}", name);
        listeners.clear();
    }

    @Override
    public Iterator<T> iterator() {
        // The snapshot iterator throws UnsupportedOperationException on remove, so listeners can't
        // be removed one at a time while iterating.
        return listeners.iterator();
    }
}
