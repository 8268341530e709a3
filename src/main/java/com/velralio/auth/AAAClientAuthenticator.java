/*
 * Connects the app to an external AAA service whose package is announced by broadcast. The
 * constructor registers a receiver on its own handler thread, blocks until the package name
 * arrives or about two seconds pass, then binds the service. Two binder stubs relay login, logout
 * and service-unavailable events to local listener lists that callers fill through the getters.
 * stop() releases everything in turn and clears the context.
 */
package com.velralio.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AAAClientAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(AAAClientAuthenticator.class);
    private static final String AAA_SERVICE_PATH = "com.velralio.auth.provider.AAAService";
    private static final String INTENT_ACTION_PACKAGE_NAME = "com.velralio.intent.action.AAA_APPLICATION_PACKAGE_NAME";

    private Context context;
    /**
     * Holds the binding and the provider; it exists from construction but has a working provider
     * only after the system delivers the binder.
     */
    private AAAClientServiceConnection serviceConnection;
    /**
     * Filled by callers; ServiceListenerImpl iterates this same list, so added listeners receive
     * login and logout events.
     */
    private IListenerList<LoginListener> loginListeners;
    private ServiceListener.Stub serviceListener;
    /**
     * Shared with the connection and ServiceStatusListenerImpl; both fan out serviceUnavailable to
     * it.
     */
    private IListenerList<IAAAServiceConnectionListener> statusListeners;
    private AAAServiceConnectionListener.Stub serviceConnectionListener;
    private AuthenticatorBroadcastReceiver receiver;
    private HandlerThread handlerThread;

    AAAClientAuthenticator(Context context) throws AAAServiceException {
        LOG.debug("#AAAClientAuthenticator");
        this.context = context;
        loginListeners = new ListenerList<>("authenticatorLogin");
        statusListeners = new ListenerList<>("authenticatorStatus");
        serviceListener = new ServiceListenerImpl(loginListeners);
        serviceConnectionListener = new ServiceStatusListenerImpl(statusListeners);
        serviceConnection = new AAAClientServiceConnection(serviceListener, serviceConnectionListener, statusListeners);

        // Broadcasts are delivered on this thread, not the caller's, so onReceive can run and
        // notify while the constructor is blocked in waitForPackageName below.
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(INTENT_ACTION_PACKAGE_NAME);
        receiver = new AuthenticatorBroadcastReceiver();
        context.registerReceiver(receiver, filter, null, handler);

        // Blocks for up to about two seconds and returns an empty string if nothing arrived in
        // time.
        String packageName = receiver.waitForPackageName();
        Intent intent = new Intent("clientAPI");
        intent.setClassName(packageName, AAA_SERVICE_PATH);

        // BIND_AUTO_CREATE starts the service if needed; a false result means no binding was made,
        // so everything registered so far is released before throwing.
        boolean bindServiceSuccess = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bindServiceSuccess) {
            this.stop();
            throw new AAAServiceException("AAA Provider is not available");
        }
    }

    IListenerList<LoginListener> getLoginListeners() {
        return loginListeners;
    }

    IListenerList<IAAAServiceConnectionListener> getStatusListeners() {
        return statusListeners;
    }

    void stop() {
        LOG.debug("#stop");
        // Provider listeners are removed first, while the connection is still bound; unbinding
        // follows, then the receiver and thread, and the client lists last.
        this.removeProviderListeners();
        this.unbindService();
        this.unregisterReceiver();
        this.stopHandlerThread();
        this.removeClientListeners();
        context = null;
        LOG.info("AAAClientAuthenticator closed.");
    }

    private void removeProviderListeners() {
        serviceConnection.removeProviderListeners();
        serviceListener = null;
        serviceConnectionListener = null;
    }

    private void unbindService() {
        try {
            if (serviceConnection != null) {
                context.unbindService(serviceConnection);
            }
        } catch (Exception e) {
            LOG.warn("Failed to unbind from the service", e);
        } finally {
            // Cleared even if unbinding threw, so a later call skips the unbind.
            serviceConnection = null;
        }

    }

    private void unregisterReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void removeClientListeners() {
        try {
            loginListeners.removeAllListeners();
            statusListeners.removeAllListeners();
        } finally {
            // The lists are dropped even if clearing one throws.
            loginListeners = null;
            statusListeners = null;
        }
    }

    private void stopHandlerThread() {
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    IAAAClientProvider getAaaClientProvider() {
        // Before the service connects, this is a provider without an API, whose calls return null
        // or an empty array.
        return serviceConnection.getAaaClientProvider();
    }

    /**
     * Broadcast receiver that waits for the AAA application package name.
     */
    private static final class AuthenticatorBroadcastReceiver extends BroadcastReceiver {

        private static final Logger LOG = LoggerFactory.getLogger(AuthenticatorBroadcastReceiver.class);
        private static final long SLEEP_TIME = 100L;
        private static final long MAX_SLEEP_TIME = 2000L;
        /**
         * Guards the wait; onReceive notifies it once a non-empty name is stored.
         */
        private final Object monitor = new Object();
        /**
         * Empty means no name yet; a name that arrives before the wait starts is seen by the loop
         * check, and the wait returns at once.
         */
        private String aaaApplicationPackageName = "";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOG.info("Broadcast received: {}", action);
            if (action.equals(INTENT_ACTION_PACKAGE_NAME)) {
                // A missing extra becomes "", which leaves the waiter sleeping.
                aaaApplicationPackageName = Objects.toString(intent.getStringExtra("applicationPackageName"), "");
            }
            if (!"".equals(aaaApplicationPackageName)) {
                synchronized (monitor) {
                    monitor.notify();
                }
            }
        }

        String waitForPackageName() {
            LOG.debug("#AuthenticatorBroadcastReceiver.waitForPackageName");
            long timer = SLEEP_TIME;
            synchronized (monitor) {
                // timer starts at 100 and rises by 100 per wait, so at most 19 waits of 100 ms
                // (about 1.9 s) run; a notify ends a wait early and the name is rechecked.
                while ("".equalsIgnoreCase(aaaApplicationPackageName) && timer < MAX_SLEEP_TIME) {
                    try {
                        monitor.wait(SLEEP_TIME);
                        timer += SLEEP_TIME;
                    } catch (InterruptedException e) {
                        LOG.error("interrupted while waiting for package name", e);
                        Thread.currentThread().interrupt();
                        // Restores the interrupt flag and returns whatever name is stored,
                        // possibly empty.
                        break;
                    }

                }
            }
            LOG.debug("#AuthenticatorBroadcastReceiver.waitForPackageName returning '{}'", aaaApplicationPackageName);
            return aaaApplicationPackageName;
        }
    }

    private static final class ServiceStatusListenerImpl extends AAAServiceConnectionListener.Stub {
        /**
         * The process id identifies this listener to the service, which later removes it by this
         * id.
         */
        private final int id = android.os.Process.myPid();
        private final IListenerList<IAAAServiceConnectionListener> statusListeners;

        ServiceStatusListenerImpl(IListenerList<IAAAServiceConnectionListener> statusListeners) {
            this.statusListeners = statusListeners;
        }

        @Override
        public int getId() throws RemoteException {
            LOG.debug("#ServiceStatusListenerImpl.getId: {}", id);
            return id;
        }

        @Override
        public void onUnavailable() throws RemoteException {
            LOG.debug("#ServiceStatusListenerImpl.serviceUnavailable()");
            // Locks the list object, the same lock the connection's disconnect fan-out takes, so
            // the two notifications never interleave.
            synchronized (statusListeners) {
                for (IAAAServiceConnectionListener listener : statusListeners) {
                    listener.serviceUnavailable();
                }
            }
        }
    }

    private static final class ServiceListenerImpl extends ServiceListener.Stub {
        /**
         * As with the status listener, the process id is the key used to remove this listener from
         * the service.
         */
        private final int id = android.os.Process.myPid();
        private final IListenerList<LoginListener> loginListeners;

        ServiceListenerImpl(IListenerList<LoginListener> loginListeners) {
            this.loginListeners = loginListeners;
        }

        @Override
        public int getId() throws RemoteException {
            LOG.debug("#ServiceListenerImpl.getId: {}", id);
            return id;
        }

        @Override
        public void login(String loginName) throws RemoteException {
            LOG.debug("#ServiceListenerImpl.login('{}')", loginName);
            // Each registered listener is told the login name while the list is locked.
            synchronized (loginListeners) {
                for (LoginListener listener : loginListeners) {
                    listener.login(loginName);
                }
            }
        }

        @Override
        public void logout() throws RemoteException {
            LOG.debug("#ServiceListenerImpl.logout()");
            synchronized (loginListeners) {
                for (LoginListener listener : loginListeners) {
                    listener.logout();
                }
            }
        }
    }


}
