package com.velralio.auth;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connect to the AAA client and attempt reconnections if the connection is severed or cannot be
 * established initially.
 */
public class ReconnectingAuthenticator {
    /**
     * Default reconnection interval.
     */
    public static final int DEFAULT_RECONNECT_INTERVAL_MS = 10000;
    /**
     * The timer thread gets this name, which identifies it in thread dumps and logs.
     */
    private static final String RECONNECT_TIMER_NAME = "reconnectTimer";
    private static final Logger LOG = LoggerFactory.getLogger(ReconnectingAuthenticator.class);

    private final Context context;
    private final int reconnectIntervalMs;
    private final IListenerList<LoginListener> loginListeners;
    private final IListenerList<IConnectionListener> connectedListeners;
    private AAAClientAuthenticator aaaClientAuthenticator;
    private Timer reconnectTimer;

    /**
     * @param context Application context.
     */
    public ReconnectingAuthenticator(Context context) {
        this(context, DEFAULT_RECONNECT_INTERVAL_MS);
    }

    /**
     * @param reconnectIntervalMs Millisecond interval between the attempts to reconnect to the AAA
     *        client. Note that this is only applied when the application is unable to establish the
     *        a connection. If a working connection already exists and is then terminated, the
     *        application will begin to poll immediately.
     * @param context Application context.
     */
    public ReconnectingAuthenticator(Context context, int reconnectIntervalMs) {
        this.context = context;
        this.reconnectIntervalMs = reconnectIntervalMs;
        this.loginListeners = new ListenerList<>("reconnectingAuthenticatorLogin");
        this.connectedListeners = new ListenerList<>("reconnectingAuthenticatorListener");
    }

    /**
     * Attempts to connect to the AAA client at regular intervals.
     */
    public synchronized void start() {
        LOG.info("#start");
        // A second start() while a timer exists does nothing, so only one task ever polls. The
        // timer is cleared by a successful connection or by stop().
        if (reconnectTimer == null) {
            reconnectTimer = new Timer(RECONNECT_TIMER_NAME);
            // The zero delay makes the first attempt run at once on the timer thread.
            // Timer.schedule rejects an interval of zero or less, so reconnectIntervalMs must be
            // positive.
            reconnectTimer.schedule(new ReconnectTimerTask(this), 0, reconnectIntervalMs);
        }
    }

    /**
     * Creates an instance of the authenticator if it does not already exist. If the authenticator
     * is created, login listeners are added and connected listeners triggered to indicate
     * availability and the reconnect timer cancelled.
     */
    protected synchronized void createAaaClientConnection() {
        // Once an authenticator exists, later timer ticks do nothing. Only stop() clears it.
        if (this.aaaClientAuthenticator == null) {
            try {
                LOG.info("#createAuthenticator");
                aaaClientAuthenticator = new AAAClientAuthenticator(context);
                // Login listeners are attached before anyone is told the service is available, so
                // a connected listener that queries state sees a fully wired authenticator. If the
                // constructor throws, the field stays null, the timer keeps running and the next
                // tick retries.
                addListenersToAuthenticator();
                notifyConnectedListeners(true);
                // This runs from inside the timer's own task. Timer.cancel lets the current run
                // finish and prevents further runs.
                cancelTimer();
            } catch (AAAServiceException e) {
                LOG.error("Failed to create authenticator.", e);
            }
        }
    }

    private void addListenersToAuthenticator() {
        LOG.info("#addListenersToAuthenticator");
        // Listeners are copied when the authenticator is created. A listener added to
        // loginListeners later reaches only the next authenticator.
        synchronized (loginListeners) {
            for (LoginListener loginListener : loginListeners) {
                aaaClientAuthenticator.getLoginListeners().addListener(loginListener);
            }
        }
        aaaClientAuthenticator.getStatusListeners().addListener(
            new ReconnectingAuthenticator.AAAStatusListener(this));
    }

    private void notifyConnectedListeners(boolean connected) {
        LOG.info("#notifyConnectedListeners (connected={})", connected);
        synchronized (connectedListeners) {
            for (IConnectionListener connectedListener : connectedListeners) {
                if (connected) {
                    connectedListener.onAvailable();
                } else {
                    connectedListener.onUnavailable();
                }
            }
        }
    }

    private void cancelTimer() {
        // The field is read once, so the cancel and the reset act on the same timer instance.
        Timer timer = this.reconnectTimer;
        if (timer != null) {
            timer.cancel();
            this.reconnectTimer = null;
        }
    }

    /**
     * Cancels the reconnect timer, removes all listeners and closes any open authenticator.
     */
    public synchronized void stop() {
        LOG.info("#stop");
        cancelTimer();
        // Listeners hear onUnavailable before the authenticator is detached and closed.
        notifyConnectedListeners(false);
        removeListenersFromAuthenticator();
        // If no authenticator was ever created, the null dereference here and in
        // removeListenersFromAuthenticator is caught and logged as a warning.
        try {
            aaaClientAuthenticator.stop();
        } catch (Exception e) {
            LOG.warn("Failed to close AAA authenticator.", e);
        }
        aaaClientAuthenticator = null;
    }

    private void removeListenersFromAuthenticator() {
        try {
            LOG.info("#removeListenersFromAuthenticator");
            this.aaaClientAuthenticator.getLoginListeners().removeAllListeners();
            this.aaaClientAuthenticator.getStatusListeners().removeAllListeners();
        } catch (Exception e) {
            LOG.warn("Failed to remove AAA listeners", e);
        }
    }

    /**
     * @return Listeners for centralised handling of login/out events.
     */
    public IListenerList<LoginListener> getLoginListeners() {
        return loginListeners;
    }

    /**
     * @return Listeners for client service availability.
     */
    public IListenerList<IConnectionListener> getConnectedListeners() {
        return connectedListeners;
    }

    /**
     * Provides access to a provider object that can be supplied to service objects for authentication.
     * @return Provider object that can be supplied to service objects for authentication.
     */
    public IAAAClientProvider getAaaClientProvider() {
        // Before the first successful connection, or after stop(), the field is null and an
        // unconnected provider is returned.
        AAAClientAuthenticator authenticator = aaaClientAuthenticator;
        return authenticator == null ? new AAAClientProvider(null) : authenticator.getAaaClientProvider();
    }

    private final static class AAAStatusListener implements IAAAServiceConnectionListener {
        private final ReconnectingAuthenticator reconnectingAuthenticator;

        public AAAStatusListener(ReconnectingAuthenticator reconnectingAuthenticator) {
            this.reconnectingAuthenticator = reconnectingAuthenticator;
        }

        @Override
        public void serviceUnavailable() {
            LOG.warn("AAA serviceUnavailable received");
            // A dead connection is torn down and the timer restarted. Because start() uses a zero
            // delay, polling begins immediately rather than after an interval.
            reconnectingAuthenticator.stop();
            reconnectingAuthenticator.start();
        }
    }

    private static final class ReconnectTimerTask extends TimerTask {
        private final ReconnectingAuthenticator reconnectingAuthenticator;

        public ReconnectTimerTask(ReconnectingAuthenticator reconnectingAuthenticator) {
            this.reconnectingAuthenticator = reconnectingAuthenticator;
        }

        @Override
        public void run() {
            // This runs on the timer thread, not the caller's thread.
            reconnectingAuthenticator.createAaaClientConnection();
        }
    }
}
