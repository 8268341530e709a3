/*
 * Two callbacks with no arguments, so implementers learn of the change but not its cause.
 */
package com.velralio.auth.provider;

/**
 * Told by AAAServiceManager when the AAAService becomes available or unavailable.
 */
public interface ProviderServiceListener {

	void serviceAvailable();

	void serviceUnavailable();
}
