/*
 * A callback interface with one method that takes no arguments.
 */
package com.velralio.auth;

/**
 * Told when the AAA service is no longer available to this client.
 */
public interface IAAAServiceConnectionListener {

    void serviceUnavailable();
}
