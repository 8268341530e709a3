package com.velralio.auth.provider;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Applications use this class to access and control the AAAService.
 * </p>
 * 
 * 
 */
public class AAAServiceManager {

	final private static Logger LOG = LoggerFactory.getLogger(AAAServiceManager.class);

	/**
	 * AAA_SERVICE_PATH specifies the AAA service's classname that needs to be present in every application that uses
	 * this package.
	 */
	static private final String AAA_SERVICE_PATH = "com.velralio.auth.provider.AAAService";

	/**
	 * The sticky broadcast keeps this app's package name available to receivers that register
	 * later.
	 */
	private static final String INTENT_ACTION_PACKAGE_NAME = "com.velralio.intent.action.AAA_APPLICATION_PACKAGE_NAME";

	private Context context;

	private ServiceConnection serviceConnection;

	private AAAService aaaService;

	private List<ProviderServiceListener> providerServiceListeners;

	private Intent aaaServiceManagerIntent;

	/**
	 * Constructs an AAAServiceManager.
	 * 
	 * @param context
	 *            the Context within which this AAAServiceManager runs
	 */
	public AAAServiceManager(Context context) throws Exception {
		LOG.debug("#AAAServiceManager.constructor");
		this.context = context;
		providerServiceListeners = new ArrayList<ProviderServiceListener>();
		serviceConnection = new AAAServiceConnection();
		String packageName = context.getPackageName();

		// Announce the application package name
		Intent pkgInt = new Intent(INTENT_ACTION_PACKAGE_NAME);
		pkgInt.putExtra("applicationPackageName", packageName);
		context.sendStickyBroadcast(pkgInt);

		// The action "providerAPI" makes onBind return the LocalBinder expected in
		// onServiceConnected.
		aaaServiceManagerIntent = new Intent("providerAPI");
		// This is an explicit component in the calling app's own package, so that app must declare
		// the service.
		aaaServiceManagerIntent.setClassName(packageName, AAA_SERVICE_PATH);

		// Starting as well as binding keeps the service alive across unbinding until stopService
		// is called. BIND_AUTO_CREATE creates the service if it is not yet running.
		context.startService(aaaServiceManagerIntent);
		// Binding completes asynchronously. Until onServiceConnected runs, aaaService is null, and
		// calls either throw IOException or return null.
		context.bindService(aaaServiceManagerIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Returns an array of names of currently installed AAA providers.
	 * 
	 * @return an array of names of currently installed AAA providers
	 */
	public String[] getProviderNames() throws RemoteException {
		LOG.debug("#getProviderNames");

		// getProviderNames and getProvider return null when unbound. The other methods throw
		// IOException instead.
		if (aaaService == null) {
			return null;
		}
		return aaaService.getProviderNames();
	}

	/**
	 * Returns an instance of a AAAProvider.
	 *
	 * @param name
	 *            the name of the AAAProvider
	 * @return the AAAProvider
	 */
	public AAAProvider getProvider(String name) {
		LOG.debug("#getProvider('{}')", name);
		if (aaaService == null) {
			return null;
		}
		return aaaService.getProvider(name);
	}

	/**
	 * Selects an AAAProvider.
	 * 
	 * @param providerName
	 *            the provider to select
	 */
	public boolean selectProvider(String providerName) throws RemoteException, IOException {
		LOG.debug("#selectProvider('{}')", providerName);
		checkConnection();
		return aaaService.selectProvider(providerName);
	}

	/**
	 * Returns the active AAA provider's name, if any
	 * 
	 * @return the active AAA provider's name, if any
	 * @throws RemoteException
	 * @throws IOException
	 */
	public String getActiveProviderName() throws RemoteException, IOException {
		LOG.debug("#getActiveProviderName");

		checkConnection();
		AAAProvider provider = aaaService.getActiveProvider();
		return provider != null ? provider.getName() : null;
	}

	/**
	 * Adds a new AAAProvider to the AAAService.
	 * 
	 * @param provider
	 *            the new provider
	 */
	public void addProvider(AAAProvider provider) throws RemoteException, IOException {
		LOG.debug("#addProvider '{}'", provider);
		checkConnection();
		aaaService.addProvider(provider);
	}

	/**
	 * Removes an AAAProvider from the AAAService, if it exists.
	 * 
	 * @param providerName
	 *            the name of the AAAProvider to be removed
	 */
	public void removeProvider(String providerName) throws RemoteException, IOException {
		LOG.debug("#removeProvider('{}')", providerName);
		checkConnection();
		aaaService.removeProvider(providerName);
	}

	/**
	 * Removes all AAAProviders from the AAAService.
	 */
	public void removeAllProviders() throws RemoteException, IOException {
		LOG.debug("#removeAllProviders");
		checkConnection();
		aaaService.removeAllProviders();
	}

	/**
	 * Stops the service.
	 */
	public void stopService() {
		LOG.info("stopService() called.");
		// Listeners hear "unavailable" before teardown. If the service was never bound,
		// removeAllProviders throws IOException, which is only logged.
		notifyProviderServiceListeners(false);

		try {
			removeAllProviders();
		} catch (RemoteException | IOException ex) {
			LOG.warn("Problem removing providers", ex);
		}
		// turn off service.
		context.unbindService(serviceConnection);
		context.stopService(aaaServiceManagerIntent);

		// clean up references
		serviceConnection = null;
		providerServiceListeners.clear();
		aaaService = null;

		aaaServiceManagerIntent = null;

		context = null;
		LOG.debug("stopService() done.");
	}

	/**
	 * Define a ServiceConnection that manages the connection with the service.
	 */
	private final class AAAServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LOG.info("Service connection established");
			// The cast holds only because the bind intent uses "providerAPI" and the service runs
			// in the same process.
			aaaService = ((AAAService.LocalBinder) service).getService();
			notifyProviderServiceListeners(true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			LOG.info("Service connection closed");
			// Later calls throw IOException until the system reconnects and onServiceConnected
			// runs again.
			aaaService = null;
			notifyProviderServiceListeners(false);
		}
	}

	/**
	 * Registers a ProviderServiceListener.
	 * 
	 * @param listener
	 *            the listener to be registered
	 */
	public void add(ProviderServiceListener listener) {
		LOG.debug("#add");
		synchronized (providerServiceListeners) {
			providerServiceListeners.add(listener);
		}
	}

	/**
	 * Deregisters a previously registered ProviderServiceListener.
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void remove(ProviderServiceListener listener) {
		LOG.debug("#remove");
		synchronized (providerServiceListeners) {
			providerServiceListeners.remove(listener);
		}
	}

	/**
	 * Notify listeners that service is available or not
	 */
	private void notifyProviderServiceListeners(boolean serviceBound) {
		LOG.debug("#notifyProviderServiceListeners({})", serviceBound);
		// Listeners are called while holding the list lock, over a copy, so a listener may remove
		// itself.
		synchronized (providerServiceListeners) {
			for (ProviderServiceListener listener : new ArrayList<ProviderServiceListener>(providerServiceListeners)) {
				if (serviceBound) {
					listener.serviceAvailable();
				} else {
					listener.serviceUnavailable();
				}
			}
		}
		LOG.debug("notifyProviderServiceListeners done");
	}

	/**
	 * Ensures a connection is established between this and AAAService.
	 *
	 * @throws IOException
	 *             if underlying connection could not be established
	 */
	private void checkConnection() throws IOException {
		LOG.debug("#checkConnection");
		// Every mutating call depends on this guard, because aaaService is null until the bind
		// completes or after a disconnect.
		if (aaaService == null) {
			throw new IOException("AAA Service unavailable.");
		}
	}
}
