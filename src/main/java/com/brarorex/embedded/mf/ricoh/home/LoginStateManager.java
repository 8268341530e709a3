/*
 * Process-wide singleton that caches the latest login state from the auth-state broadcast and
 * passes it to one listener on the main thread. startLoginMonitoring registers the receiver once.
 * Each broadcast goes through updateState, which stores both flags and then posts a callback.
 * setListener posts the cached state right away, so a listener that attaches late still receives
 * the current state. The listener is held weakly and replaced by each setListener call.
 */
package com.brarorex.embedded.mf.ricoh.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogger;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

public class LoginStateManager {

    private static LoginStateManager instance;

    private static RemoteLog logger;

    public interface LoginStateListener {
        void onLoginStateChanged(boolean isLoggedIn, boolean isAdmin);
    }

    // Use a WeakReference to prevent leaks if the Activity is destroyed
    private WeakReference<LoginStateListener> listenerRef;

    public synchronized static LoginStateManager getInstance() {
        if (instance == null) {
            instance = new LoginStateManager();
        }
        return instance;
    }
    /**
     * Callbacks are posted here so listeners always run on the main thread, whatever thread calls
     * updateState.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LoginReceiver receiver;
    /**
     * False until the first broadcast arrives. HomeActivity reads it on every touch.
     */
    private boolean isLoggedIn = false;
    private boolean isAdmin = false;

    /**
     * Allows the HomeActivity to register itself to receive updates.
     */
    public void setListener(LoginStateListener listener) {
        // Passing null detaches the listener. Later updates are still stored and delivered when a
        // listener attaches again.
        if (listener == null) {
            this.listenerRef = null;
        } else {
            this.listenerRef = new WeakReference<>(listener);


            // The lambda reads the isLoggedIn and isAdmin fields when it runs, not when it is
            // posted, so it delivers the state current at delivery time. It fires on every attach,
            // even when nothing changed.
            mainHandler.post(() -> listener.onLoginStateChanged(isLoggedIn, isAdmin));
        }
    }

    public void startLoginMonitoring(Context context) {
        this.logger = RemoteLogger.getLogger(context, LoginStateManager.class);

        // Registers only once. Later calls just replace the logger.
        if (this.receiver == null) {
            logger.debug("Login monitor started");
            this.receiver = new LoginReceiver();
            IntentFilter statusFilter = new IntentFilter("jp.co.velralio.isdk.sdkservice.auth.SYS_NOTIFY_AUTH_STATE_CHANGED");
            context.getApplicationContext().registerReceiver(this.receiver, statusFilter);
        }
    }

    private class LoginReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as logged out.
            boolean isLoggedIn = intent.getBooleanExtra("LOGIN_STATUS", false);

            // The user is admin only when the extra is exactly "all". A null or any other value
            // gives false, since StringUtils.equals tolerates null.
            boolean isAdmin = StringUtils.equals(intent.getStringExtra("MACHINE_ADMIN_PERMISSION"), "all");
            logger.debug("Login State Receiver: Received intent. Auth: {}, Admin: {}", isLoggedIn, isAdmin);


            updateState(isLoggedIn, isAdmin);
        }
    }

    /**
     * Stores the login state and notifies the registered listener, if any.
     */
    public void updateState(boolean isLoggedIn, boolean isAdmin) {
        this.isLoggedIn = isLoggedIn;
        this.isAdmin = isAdmin;

        // Copied to a local so that a concurrent setListener(null) cannot clear the field between
        // the null check and get().
        WeakReference<LoginStateListener> listenerRef = this.listenerRef;
        if (listenerRef != null) {
            LoginStateListener targetListener = listenerRef.get();
            if (targetListener != null) {
                // This lambda captures the method parameters, so the callback receives this
                // update's values. It is posted even when the state is unchanged.
                mainHandler.post(() ->
                        targetListener.onLoginStateChanged(isLoggedIn, isAdmin)
                );
            }
        }
    }

    public boolean isLoggedIn() {
        return this.isLoggedIn;
    }
}
