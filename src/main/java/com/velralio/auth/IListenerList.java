/*
 * Extends Iterable, so callers can notify every listener with a for-each loop over the list.
 */
package com.velralio.auth;

/**
 * A container of listeners that callers iterate to notify them.
 *
 * @param <T> the listeners' type
 */
public interface IListenerList<T> extends Iterable<T> {

    void addListener(T listener);

    void removeAllListeners();
}
