/*
 * Keeps the operation panel from sleeping while any caller holds a lock ID, using one static set
 * of IDs guarded by a static lock object. Only the first lock sends LOCK_PANEL_STATE and only
 * releasing the last ID sends UNLOCK_PANEL_STATE, so callers may overlap freely.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.SendBroadcast;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanelBroadcast extends SendBroadcast {
    private static final Logger logger = LoggerFactory.getLogger(PanelBroadcast.class);

    /**
     * Sent with both requests; PanelStateReceiver also reads 2 as SLEEP.
     */
    private static final int PANEL_STATE_SLEEP = 2;

    /**
     * A set, so locking twice with one ID counts once and a single unlock releases it.
     */
    private static final Set<String> lockIds = new HashSet<>();
    private static final Object lock = new Object();

    public static void lockPanelSleep(Context context, String lockId) {
        synchronized (lock) {
            if (lockIds.isEmpty()) {
                String pkgName = context.getPackageName();

                Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.LOCK_PANEL_STATE");
                intent.putExtra("PACKAGE_NAME", pkgName);
                intent.putExtra("PANEL_STATE", PANEL_STATE_SLEEP);
                logger.debug("send broadcast LOCK_PANEL_STATE, PANEL_STATE= {}, lockId={}", PANEL_STATE_SLEEP, lockId);

                // send broadcast to service
                String permission = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";
                // Sent as an ordered broadcast restricted to the SDK command permission, while the
                // unlock uses a normal broadcast.
                context.sendOrderedBroadcast(intent, permission);
            } else {
                logger.debug("ignore locking panel sleep for lockId={}", lockId);
            }

            lockIds.add(lockId);
        }

    }

    public static void unlockPanelSleep(Context context, String lockId) {
        synchronized (lock) {
            // Removing an ID that was never added still reaches the empty check, so an unlock
            // while the set is empty sends UNLOCK again.
            lockIds.remove(lockId);
            if (lockIds.isEmpty()) {
                String pkgName = context.getPackageName();

                Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.UNLOCK_PANEL_STATE");
                intent.putExtra("PACKAGE_NAME", pkgName);
                intent.putExtra("PANEL_STATE", PANEL_STATE_SLEEP);
                logger.debug("send broadcast UNLOCK_PANEL_STATE, PANEL_STATE={}, lockId={}", PANEL_STATE_SLEEP, lockId);

                // send broadcast to service
                String permission = "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION";
                context.sendBroadcast(intent, permission);
            } else {
                logger.debug("ignore unlocking panel sleep for lockId={}", lockId);
            }
        }
    }
}
