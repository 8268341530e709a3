/*
 * Callbacks fired when the combined AAA and Smart SDK login flag flips.
 */
package com.velralio.auth.manager;

public interface IAAASmartSDKLoginListener {
    void onAaaSmartSdkLoggedIn();

    void onAaaSmartSdkLoggedOut();
}
