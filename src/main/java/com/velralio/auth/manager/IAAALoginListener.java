package com.velralio.auth.manager;

public interface IAAALoginListener {
    /**
     * <p>Called when a user is reported as logged into AAA.</p>
     */
    void onAaaLoggedIn();

    /**
     * <p>Called when no user is reported as logged into AAA.</p>
     */
    void onAaaLoggedOut();
}
