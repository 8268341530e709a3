/*
 * Asks the device, through a broadcast, for the logged-in user's info. It returns nothing and does
 * not wait for any reply.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUtils {
    private static final Logger logger = LoggerFactory.getLogger(AuthUtils.class);

    public static void authLoggedInUserInfo(Context context) {
        // request the logged in user info from the device
        Intent getUserIntent = new Intent("jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO");
        logger.debug("Send logged in user info broadcast");
        context.sendBroadcast(getUserIntent);
    }


}
