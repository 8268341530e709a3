/*
 * A callback interface that pairs an availability notice with its opposite.
 */
package com.velralio.auth;

/**
 * Told when the connection to the AAA service becomes available or is lost.
 */
public interface IConnectionListener {

    void onAvailable();

    void onUnavailable();
}
