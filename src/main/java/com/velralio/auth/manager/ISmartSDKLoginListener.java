package com.velralio.auth.manager;

import android.content.Intent;

public interface ISmartSDKLoginListener {
    /**
     * <p>This method is called when the SmartSDK reports a user has logged in.</p>
     * @param intent Returned as supplied by the SmartSDK.
     */
    void onSmartSdkLoggedIn(Intent intent);

    /**
     * Also fires when a state-change broadcast arrives without LOGIN_STATUS.
     */
    void onSmartSdkLoggedOut();
}
