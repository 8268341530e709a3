/*
 * Handles the bind callbacks for the AAA service. On connect it wraps the binder, builds a
 * provider around it and registers both listener stubs. On disconnect it tells local status
 * listeners, tries to unregister, and falls back to a provider with no API, so
 * getAaaClientProvider never returns null.
 */
package com.velralio.auth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AAAClientServiceConnection implements ServiceConnection {

    private static final Logger LOG = LoggerFactory.getLogger(AAAClientServiceConnection.class);

    private AAAServiceClientApi aaaServiceClientApi;
    private final ServiceListener.Stub serviceListener;
    private final AAAServiceConnectionListener.Stub serviceConnectionListener;
    private final IListenerList<IAAAServiceConnectionListener> statusListeners;
    private IAAAClientProvider aaaClientProvider;

    AAAClientServiceConnection(
            ServiceListener.Stub serviceListener,
            AAAServiceConnectionListener.Stub serviceConnectionListener,
            IListenerList<IAAAServiceConnectionListener> statusListeners) {
        this.serviceListener = serviceListener;
        this.serviceConnectionListener = serviceConnectionListener;
        this.statusListeners = statusListeners;
        // Starts with a provider without an API, so calls made before connecting return null or
        // empty results instead of failing.
        aaaClientProvider = new AAAClientProvider(null);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        LOG.info("Service connection established");
        // asInterface turns the raw binder into a typed proxy for the service's methods.
        aaaServiceClientApi = AAAServiceClientApi.Stub.asInterface(service);
        aaaClientProvider = new AAAClientProvider(aaaServiceClientApi);
        try {
            aaaServiceClientApi.addListener(serviceListener);
            aaaServiceClientApi.addServiceConnectionListener(serviceConnectionListener);
        } catch (RemoteException e) {
            // A failed registration is only logged; the provider is kept, though the service may
            // not send events to these stubs.
            LOG.warn("Failed to register Service Listener.", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        LOG.info("Service connection closed");
        try {
            // Local listeners are told first, under the same list lock the status stub uses,
            // before the unregister calls that may throw.
            synchronized (statusListeners) {
                for (IAAAServiceConnectionListener listener : statusListeners) {
                    listener.serviceUnavailable();
                }
            }
            // Each stub is removed by the id it reports, its process id.
            aaaServiceClientApi.removeListener(serviceListener.getId());
            aaaServiceClientApi.removeServiceConnectionListener(serviceConnectionListener.getId());
        } catch (RemoteException e) {
            LOG.warn("Failed to unregister Service Listener.", e);
        }
        // Reached even when unregistering threw, so the provider always resets after a disconnect.
        aaaServiceClientApi = null;
        aaaClientProvider = new AAAClientProvider(null);
    }

    void removeProviderListeners() {
        // Does nothing if never connected; any failure is logged and swallowed, so stop() can go
        // on.
        try {
            if (aaaServiceClientApi != null) {
                if (serviceListener != null) {
                    aaaServiceClientApi.removeListener(serviceListener.getId());
                }
                if (serviceConnectionListener != null) {
                    aaaServiceClientApi.removeServiceConnectionListener(serviceConnectionListener.getId());
                }
            }
        } catch (Exception e) {
            LOG.warn("Failed to remove listener", e);
        }
    }

    public IAAAClientProvider getAaaClientProvider() {
        return aaaClientProvider;
    }
}
