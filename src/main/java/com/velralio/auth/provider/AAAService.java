package com.velralio.auth.provider;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.velralio.auth.AAAServiceClientApi;
import com.velralio.auth.AAAServiceConnectionListener;
import com.velralio.auth.Credential;
import com.velralio.auth.GSSAPIContextInfo;
import com.velralio.auth.ServiceListener;
import com.velralio.auth.User;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the named providers, at most one of them active. It subscribes to the active provider and
 * passes its session events on to remote ServiceListeners as login and logout.
 */
public class AAAService extends Service implements ProviderListener {

	final private static Logger LOG = LoggerFactory.getLogger(AAAService.class);

	private AAAProvider activeProvider;

	// The map for holding all AAA providers.
	private Map<String, AAAProvider> providerMap = new HashMap<String, AAAProvider>();

	private final IBinder localBinder = new LocalBinder();

	// The API's endpoint that are exposed to the client.
	private final AAAServiceClientApi.Stub clientApiEndpoint = new AAAServiceClientApiImpl();

	// Service event listeners that typically are exposed to the client.
	private ListenerMap<ServiceListener> serviceListeners;

	// Service connection event listeners that typically are exposed to the
	// client.
	private ListenerMap<AAAServiceConnectionListener> serviceConnectionListeners;

	public AAAService() {
		serviceListeners = new ListenerMap<ServiceListener>("service");
		serviceConnectionListeners = new ListenerMap<AAAServiceConnectionListener>("serviceConnection");
	}

	/**
	 * Returns an array of names of AAA providers.
	 * 
	 * @return the array of names of AAA providers
	 */
	public String[] getProviderNames() {
		String[] ret = null;
		synchronized (providerMap) {
			// Returns a copy, so callers can iterate it without holding the map lock.
			ret = providerMap.keySet().toArray(new String[providerMap.size()]);
		}
		LOG.debug("#getProviderNames");
		return ret;
	}

	/**
	 * Return the AAAProvider for the specified name.
	 * 
	 * @param name
	 *            the provider's name
	 * @return the AAAProvider
	 */
	public AAAProvider getProvider(String name) {
		AAAProvider ret = null;
		synchronized (providerMap) {
			ret = providerMap.get(name);
		}
		LOG.debug("#getProvider('{}'): {}", name, ret);
		return ret;
	}

	/**
	 * Sets the AAAProvider identified by the specified name.
	 * 
	 * @param name
	 *            the provider's name
	 */
	public boolean selectProvider(String name) {
		boolean success = false;
		LOG.debug("#selectProvider('{}')", name);
		synchronized (providerMap) {
			// getProvider takes the providerMap lock again. Java monitors are reentrant, so this
			// nested call does not block.
			AAAProvider newActiveProvider = getProvider(name);
			if (newActiveProvider != null) {
				if (activeProvider != null) {
					// The old provider is fully torn down before the new one starts: session
					// closed, stopped, connection listeners told, unsubscribed.
					removeService();
				}
				// If the new provider fails to start, the previous one is restarted and stays
				// active, and false is returned. With no previous provider, activeProvider stays
				// null.
				success = newActiveProvider.start();
				if (success) {
					activeProvider = newActiveProvider;
				} else if (activeProvider != null) {
					activeProvider.start(); // reset active provider
				}
				if (activeProvider != null) {
					// This is needed in both cases, because removeService unsubscribed this
					// service from the provider that stays active.
					activeProvider.addProviderListener(this);
				}
			}
		}
		return success;
	}

	/**
	 * Requires activeProvider to be non-null. The session is closed while this service is still
	 * subscribed, so clients receive logout before onUnavailable.
	 */
	private void removeService() {
		activeProvider.closeSession();
		activeProvider.stop();
		notifyServiceRemoved();
		activeProvider.removeProviderListener(this);
	}

	private void notifyServiceRemoved() {
		LOG.info("#notifyServiceRemoved()");
		this.serviceConnectionListeners.notifyListeners(new IListenerOperation<AAAServiceConnectionListener>() {
			@Override
			public void execute(AAAServiceConnectionListener l) throws RemoteException {
				l.onUnavailable();
			}
		});
	}

	/**
	 * Returns the active AAAProvider.
	 * 
	 * @return the active AAAProvider
	 */
	public AAAProvider getActiveProvider() {
		LOG.debug("#getActiveProvider");
		return activeProvider;
	}

	/**
	 * Adds an AAAProvider to this service. If an AAAProvider with the same name as the supplied AAAProvider already
	 * exists, the old value will be replaced by the supplied AAAProvider.
	 *
	 * @param provider
	 *            the provider to be added
	 */
	public void addProvider(AAAProvider provider) {
		synchronized (providerMap) {
			if (provider != null) {
				providerMap.put(provider.getName(), provider);
			}
		}
		LOG.debug("addProvider() total: {}", providerMap.size());
	}

	/**
	 * Removes the specified AAAProvider from this service.
	 * 
	 */
	public void removeProvider(String name) {
		LOG.debug("#removeProvider('{}')", name);
		synchronized (providerMap) {
			if (name != null) {
				// Removing the active provider also ends its session and leaves no provider
				// active.
				if (activeProvider != null && activeProvider.getName().equals(name)) {
					removeService();
					activeProvider = null;
				}
				providerMap.remove(name);
			}
		}
	}

	/**
	 * Removes all AAAProviders from this service.
	 * 
	 */
	public void removeAllProviders() {
		LOG.debug("#removeAllProviders");
		synchronized (providerMap) {
			if (activeProvider != null) {
				// This goes through removeProvider, so the active provider gets the full teardown
				// before the map is cleared.
				removeProvider(activeProvider.getName());
			}
			providerMap.clear();
		}
	}

	/**
	 * A class for implementing the Binder interface that is returned to the specific client you're connecting to. That
	 * means you can be sure that the client is from the same application since both the service and client run in the
	 * same process.
	 */
	public class LocalBinder extends Binder {
		/**
		 * 
		 * @return the AAAService instance
		 * @deprecated
		 */
		@Deprecated
		AAAService getServie() {
			LOG.warn("#LocalBinder.getServie DEPRECATED");
			return getService();
		}

		AAAService getService() {
			LOG.debug("#LocalBinder.getService");
			return AAAService.this;
		}
	}

	/**
	 * Called by the system when a client attempts to connect to this service using bindService(). Whenever ready, a
	 * client can use the IBinder to establish a connection to the desired service.
	 */
	@Override
	public IBinder onBind(final Intent intent) {
		LOG.debug("#onBind: action={}", intent.getAction());
		IBinder iBinder = null;
		// "clientAPI" returns the AIDL stub for clients. "providerAPI" returns the LocalBinder
		// that AAAServiceManager casts. Any other action returns null, which refuses the bind.
		if ("clientAPI".equals(intent.getAction())) {
			iBinder = clientApiEndpoint;
		}

		if ("providerAPI".equals(intent.getAction())) {
			iBinder = localBinder;
		}

		return iBinder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LOG.info("Service created.");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		LOG.info("onStartCommand() called.");
		// START_STICKY asks the system to recreate the service after it has been killed.
		return START_STICKY;
	}

	// clean up after ourselves.
	@Override
	public void onDestroy() {
		super.onDestroy();
		LOG.info("Service destroying");
		// Providers are removed before the listener maps are cleared, so clients still receive
		// logout and onUnavailable.
		removeAllProviders();
		serviceListeners.removeAllListeners();
		serviceConnectionListeners.removeAllListeners();
	}

	/**
	 * Inner class that defines the API's that the service exposes to clients.
	 */
	private class AAAServiceClientApiImpl extends AAAServiceClientApi.Stub {

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#addListener
		 */
		@Override
		public void addListener(ServiceListener listener) throws RemoteException {
			// Listeners are keyed by getId(), and a second listener with the same ID replaces the
			// first.
			serviceListeners.putListener(listener.getId(), listener);
			// we can not ensure the order of events therefore we reopen the session here
			synchronized (providerMap) {
				if (activeProvider != null && !"".equals(activeProvider.getSessionId())) {
					// This closes and reopens the session with a fresh ID. Every listener, including
					// the new one, then gets logout followed by login.
					activeProvider.openSession();
				}
			}
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#removeListener
		 */
		@Override
		public void removeListener(int listenerId) throws RemoteException {
			serviceListeners.removeListener(listenerId);
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#addServiceConnectionListener
		 */
		@Override
		public void addServiceConnectionListener(final AAAServiceConnectionListener listener) throws RemoteException {
			serviceConnectionListeners.putListener(listener.getId(), listener);
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#removeServiceConnectionListener
		 */
		@Override
		public void removeServiceConnectionListener(int listenerId) throws RemoteException {
			serviceConnectionListeners.removeListener(listenerId);
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#getUser
		 */
		@Override
		public User getUser() throws RemoteException {
			User user = new User(); // make sure we always return an object
			synchronized (providerMap) {
				if (activeProvider != null) {
					user = activeProvider.getUser();
				}
			}
			LOG.debug("#getUser: {}", user);
			return user;
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#getUserCredential
		 */
		@Override
		public Credential getUserCredential() throws RemoteException {
			Credential credential = new Credential(); // make sure we always return an object
			synchronized (providerMap) {
				if (activeProvider != null) {
					credential = activeProvider.getCredential();
				}
			}
			LOG.debug("#getUserCredential: {}", credential);
			return credential;
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#sign
		 */
		@Override
		public byte[] sign(byte[] data) throws RemoteException {
			// Null or empty data returns an empty array without calling the provider.
			byte[] signature = new byte[0]; // make sure we always return an object
			synchronized (providerMap) {
				if (data != null && data.length > 0 && activeProvider != null) {
					signature = activeProvider.sign(data);
				}
			}
			LOG.debug("#sign");
			return signature;
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#getCertificate
		 */
		@Override
		public byte[] getCertificate(String alias) throws RemoteException {
			byte[] certificate = new byte[0]; // make sure we always return an object
			synchronized (providerMap) {
				if (activeProvider != null) {
					certificate = activeProvider.getCert();
				}
			}
			LOG.debug("#getCertificate");
			return certificate;
		}

		/**
		 * 
		 * {@inheritDoc}
		 *
		 * @see com.velralio.auth.AAAServiceClientApi.Stub#getGSSAPIContextInfo
		 */
		@Override
		public GSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String targetName) throws RemoteException {
			// Unlike the other getters, this one returns null when no provider is active.
			GSSAPIContextInfo gssapiContextInfo = null;
			synchronized (providerMap) {
				if (activeProvider != null) {
					gssapiContextInfo = activeProvider.getGSSAPIContextInfo(serviceName, targetName);
				}
			}
			LOG.debug("#getGSSAPIContextInfo");
			return gssapiContextInfo;
		}
	}

	/**
	 * ProviderListener callback from the active provider. ListenerMap drops remote listeners whose
	 * call fails.
	 */
	@Override
	public void openSession(final String sessionId) {
		LOG.debug("#openSession('{}')", sessionId);
		// a new session has been opened
		this.serviceListeners.notifyListeners(new IListenerOperation<ServiceListener>() {
			@Override
			public void execute(ServiceListener l) throws RemoteException {
				l.login(sessionId);
			}
		});
	}

	@Override
	public void closeSession() {
		LOG.debug("#closeSession");
		// the active session has been closed
		this.serviceListeners.notifyListeners(new IListenerOperation<ServiceListener>() {
			@Override
			public void execute(ServiceListener l) throws RemoteException {
				l.logout();
			}
		});
	}
}
