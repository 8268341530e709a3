package com.velralio.auth.provider;

import com.velralio.auth.Credential;
import com.velralio.auth.GSSAPIContextInfo;
import com.velralio.auth.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for authentication providers. It holds at most one session ID and tells every registered
 * ProviderListener when a session opens or closes.
 */
public abstract class AAAProvider {

	final private static Logger LOG = LoggerFactory.getLogger(AAAProvider.class);

	/**
	 * Session IDs are 32 decimal digits, so there are 10^32 possible values.
	 */
	private final static int SESSION_ID_LEN = 32;

	/**
	 * An empty string means no session is open. openSession and AAAService test for "" rather than
	 * null.
	 */
	private String currentSessionId = "";

	private final List<ProviderListener> providerListeners = new ArrayList<ProviderListener>();

	/**
	 * Returns the provider name.
	 *
	 * @return the provider name
	 */
	public abstract String getName();

	public abstract boolean start();

	public abstract void stop();

	/**
	 * Returns the GSSAPI context information for the indicated host.
	 * 
	 * @param serviceName
	 *            the host-based service name or target name
	 * @param targetName
	 *            the host name of the service
	 * @return the GSSAPI context information
	 * 
	 */
	public GSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String targetName) {
		// AAAService hands this null straight to clients when a provider does not override it.
		LOG.debug("#getGSSAPIContextInfo default implementation");
		// may be overridden in specific providers if desired.
		return null;
	}

	/**
	 * Returns the current session ID.
	 * 
	 * @return the current session ID
	 */
	public String getSessionId() {
		return currentSessionId;
	}

	public boolean isValidSessionId(String sessionId) {
		LOG.debug("#isValidSessionId('{}')", sessionId);
		// Null and "" never match, so no ID is valid while no session is open.
		return sessionId == null || "".equals(sessionId) ? false : sessionId.equals(currentSessionId);
	}

	/**
	 * Adds a ProviderListener that is notified when login and logout occur.
	 * 
	 * @param listener
	 *            the listener to be added
	 */
	public void addProviderListener(ProviderListener listener) {
		LOG.debug("#addProviderListener");
		synchronized (providerListeners) {
			providerListeners.add(listener);
		}
	}

	/**
	 * Removes a previously registered ProviderListener from this AAAProvider.
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void removeProviderListener(ProviderListener listener) {
		LOG.debug("#removeProviderListener");
		synchronized (providerListeners) {
			if (listener != null) {
				providerListeners.remove(listener);
			}
		}
	}

	/**
	 * Returns a valid user account.
	 *
	 * @return a valid user account
	 */
	public abstract User getUser();

	/**
	 * Returns the credential of the authenticated user.
	 *
	 * @return the credential
	 */
	public abstract Credential getCredential();

	/**
	 * Signs the specified data using a private key stored in the AAAProvider and returns a signature.
	 *
	 * @param data the data to be signed
	 * @return the signature
	 */
	public abstract byte[] sign(byte[] data);

	/**
	 * Returns a public key certificate of the authenticated user.
	 *
	 * @return the public key certificate
	 */
	public abstract byte[] getCert();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return "";
	}

	/**
	 * Creates a session ID.
	 *
	 * @return the session ID
	 */
	protected String createSessionId() {
		LOG.debug("#createSessionId");

		// Each of the 32 positions gets an independent digit from 0 to 9.
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < SESSION_ID_LEN; i++) {
			buf.append(RandomDigitFactory.nextDigit());
		}
		return buf.toString();
	}

	/**
	 * Open a session.
	 *
	 * @return the session ID
	 */
	protected String openSession() {
		LOG.debug("#openSession");

		synchronized (providerListeners) {
			// An open session is closed first, so listeners always see a logout before the next
			// login.
			if (!"".equals(currentSessionId)) {
				closeSession();
			}

			// The ID is assigned and listeners are notified under the list lock. Adding or
			// removing a listener therefore cannot interleave with the notification loop.
			currentSessionId = createSessionId();

			for (ProviderListener l : providerListeners) {
				l.openSession(currentSessionId);
			}
		}
		LOG.debug("openSession done");
		return currentSessionId;
	}

	/**
	 * Close the session.
	 */
	protected void closeSession() {
		LOG.debug("#closeSession");
		// The ID is cleared before listeners run, so any listener calling getSessionId already
		// sees "".
		currentSessionId = "";

		synchronized (providerListeners) {
			for (ProviderListener l : providerListeners) {
				l.closeSession();
			}
		}

		LOG.debug("closeSession done");
	}
}
