package com.velralio.auth.manager;

import android.content.Intent;

import com.velralio.auth.IAAAClientProvider;
import com.velralio.auth.IListenerList;
import com.velralio.auth.ListenerList;

/**
 * Encapsulates the state of the AAA and Smart SDK authentication. It lists the login state
 * reported by both services and tracks when the user is considered logged into both services.
 * When the login state of either service changes, the associated listeners are notified. When the
 * combined state changes from logged in to logged out, or vice versa, another set of listeners are
 * notified.
 */
public class AAASmartSDKAuthenticationState {
    private final AAASmartSDKAuthenticationManager authenticationManager;
    private final IListenerList<IAAALoginListener> aaaLoginListeners;
    private final IListenerList<ISmartSDKLoginListener> smartSdkLoginListeners;
    private final IListenerList<IAAASmartSDKLoginListener> aaaSmartSdkLoginListeners;
    private String smartSdkUserId;
    /**
     * Updates arrive from the AAA timer, from AAA callbacks and from broadcasts on the main thread.
     * The combined flag is recomputed, and its listeners told, under this object's lock.
     */
    private boolean aaaLoggedIn;
    private boolean smartSdkLoggedIn;
    private boolean aaaSmartSdkLoggedIn;

    AAASmartSDKAuthenticationState(AAASmartSDKAuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;

        aaaLoginListeners = new ListenerList<IAAALoginListener>("AAA");
        smartSdkLoginListeners = new ListenerList<ISmartSDKLoginListener>("SmartSDK");
        aaaSmartSdkLoginListeners = new ListenerList<IAAASmartSDKLoginListener>("AAASmartSDK");
    }

    /** @return Client interface to the AAA service. */
    public IAAAClientProvider getAaaClientProvider() {
        return authenticationManager.getAaaClientProvider();
    }

    /**
     * <p>Returns true if a AAA SmartSDK user is logged into AAA.&nbsp;It does not indicate whether
     * Smart SDK is logged in.&nbsp;For that, use {@link #isSmartSdkLoggedIn()}.</p>
     *
     * @return true if a AAA user is logged in.
     */
    public boolean isAaaLoggedIn() {
        return aaaLoggedIn;
    }

    /**
     * Marks the user as logged into AAA, notifies the AAA login listeners and updates the
     * combined login state.
     */
    void setAaaLoggedIn() {
        // The AAA listeners fire on every call, even when the flag is unchanged. Combined
        // listeners fire only on a real change.
        aaaLoggedIn = true;
        for (IAAALoginListener listener : aaaLoginListeners) {
            listener.onAaaLoggedIn();
        }
        checkAaaSmartSdkLoggedInAndHandleChangeIfNecessary();
    }

    void setAaaLoggedOut() {
        aaaLoggedIn = false;
        for (IAAALoginListener listener : aaaLoginListeners) {
            listener.onAaaLoggedOut();
        }
        checkAaaSmartSdkLoggedInAndHandleChangeIfNecessary();
    }

    /**
     * <p>Add a listener to track when a user has logged in or out of the AAA server.</p>
     *
     * <p>Note: These events are also fired if the server is not available. The logged in event is
     * fired if a user was logged prior to the listener being notified and then a connection
     * regained to the server.</p>
     *
     * @return Container of listeners notified when a user logs into, or out of, the AAA server.
     */
    public IListenerList<IAAALoginListener> getAaaLoginListeners() {
        return aaaLoginListeners;
    }

    public String getSmartSdkUserId() {
        return smartSdkUserId;
    }

    /**
     * Indicates that the Ricoh Smart SDK reports a user being logged into the device.
     *
     * @return true if a user is logged into the Smart SDK service.
     */
    public boolean isSmartSdkLoggedIn() {
        return this.smartSdkLoggedIn;
    }

    /**
     * userId may be null when the broadcast carries no USER_ID; the user still counts as logged
     * in.
     */
    void setSdkLoggedIn(String userId, Intent intent) {
        smartSdkLoggedIn = true;
        this.smartSdkUserId = userId;
        for (ISmartSDKLoginListener listener : smartSdkLoginListeners) {
            listener.onSmartSdkLoggedIn(intent);
        }
        checkAaaSmartSdkLoggedInAndHandleChangeIfNecessary();
    }

    void setSdkLoggedOut() {
        smartSdkLoggedIn = false;
        // The id is cleared so it never outlives the Smart SDK login.
        this.smartSdkUserId = null;
        for (ISmartSDKLoginListener listener : smartSdkLoginListeners) {
            listener.onSmartSdkLoggedOut();
        }
        checkAaaSmartSdkLoggedInAndHandleChangeIfNecessary();
    }

    /**
     * Add a listener to track when a user has logged in or out of the Smart SDK.
     *
     * @return Container of listeners notified when a user logs in or out of the Smart SDK.
     */
    public IListenerList<ISmartSDKLoginListener> getSmartSdkLoginListeners() {
        return smartSdkLoginListeners;
    }

    /**
     * Fires only on transitions. For example, with AAA in and SDK out, an SDK login fires
     * onAaaSmartSdkLoggedIn once, and a repeated SDK login fires nothing.
     */
    private synchronized void checkAaaSmartSdkLoggedInAndHandleChangeIfNecessary() {
        if (updateAaaSmartSdkLoggedIn()) {
            if (aaaSmartSdkLoggedIn) {
                for (IAAASmartSDKLoginListener listener : aaaSmartSdkLoginListeners) {
                    listener.onAaaSmartSdkLoggedIn();
                }
            } else {
                for (IAAASmartSDKLoginListener listener : aaaSmartSdkLoginListeners) {
                    listener.onAaaSmartSdkLoggedOut();
                }
            }
        }
    }

    /**
     * Recomputes the combined flag and returns true only when it changed.
     */
    private boolean updateAaaSmartSdkLoggedIn() {
        final boolean formerState = aaaSmartSdkLoggedIn;
        aaaSmartSdkLoggedIn = aaaLoggedIn && smartSdkLoggedIn;
        return formerState != aaaSmartSdkLoggedIn;
    }

    public boolean isAaaSmartSdkLoggedIn() {
        return aaaSmartSdkLoggedIn;
    }

    /**
     * <p>Add a listener to track when a user has logged in or out of both the AAA server and
     * the Smart SDK simultaneously.</p>
     *
     * @return Container of listeners notified when a user logs in or out of both the AAA server
     *         and the Smart SDK simultaneously.
     */
    public IListenerList<IAAASmartSDKLoginListener> getAaaSmartSdkLoginListeners() {
        return aaaSmartSdkLoginListeners;
    }

}
