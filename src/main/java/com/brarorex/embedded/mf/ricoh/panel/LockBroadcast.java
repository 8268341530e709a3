/*
 * Builds the broadcasts that ask the device's SDK service to lock or unlock offline mode for this
 * package, both naming the app through a PACKAGE_NAME extra.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.SendBroadcast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LockBroadcast extends SendBroadcast {
    private static final Logger logger = LoggerFactory.getLogger(LockBroadcast.class);

    /**
     * The constructor sends nothing itself; it only fills the context and intent fields inherited
     * from SendBroadcast.
     */
    public LockBroadcast(Context context) {
        this.context = context;

        String pkgName = context.getPackageName();

        intent = new Intent("jp.co.velralio.isdk.sdkservice.system.OfflineManager.LOCK_OFFLINE");
        intent.putExtra("PACKAGE_NAME", pkgName);
        logger.debug("LOCK_OFFLINE broadcast initialised");
    }

    /**
     * Unlike the lock path, this sends at once, needs no instance, and limits receivers to holders
     * of the SDK command permission.
     */
    public static void unlockOffline(Context context) {
        String pkgName = context.getPackageName();
        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.system.OfflineManager.UNLOCK_OFFLINE");
        intent.putExtra("PACKAGE_NAME", pkgName);

        logger.debug("Broadcast send UNLOCK_OFFLINE");

        // send broadcast to service
        String permission = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";
        context.sendBroadcast(intent, permission);
    }
}
