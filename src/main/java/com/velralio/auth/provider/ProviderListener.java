/*
 * A callback interface in which only openSession receives a value, the session id.
 */
package com.velralio.auth.provider;

/**
 * Told by an AAAProvider when its session opens or closes.
 */
public interface ProviderListener {

	void openSession(String sessionId);

	void closeSession();
}
