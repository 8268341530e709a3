/*
 * Holds the device's power mode locked while any lock ID is held, through a lazily created
 * singleton whose ID set is guarded by stateLock. The first lock sends LOCK_POWER_MODE through a
 * SendBroadcast delegate and records its ID only if that send reports success; later locks only
 * record their ID. Releasing the last ID sends UNLOCK_POWER_MODE directly.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.SendBroadcast;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowerBroadcast extends SendBroadcast {
    private static final Logger logger = LoggerFactory.getLogger(PowerBroadcast.class);

    public static final String KEY_POWER_MODE = "POWER_MODE";
    public static final int POWER_MODE_OFF_MODE = 5;

    private static PowerBroadcast instance;
    private final Set<String> lockIds = new HashSet<>();
    private final Object stateLock = new Object();

    private PowerBroadcast(Context context) {
        // Keeps the application context, so the singleton does not hold the possibly shorter-lived
        // context its first caller passed.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first call's context is used; later arguments are ignored.
     */
    public static synchronized PowerBroadcast getInstance(Context context) {
        if (instance == null) {
            instance = new PowerBroadcast(context);
        }
        return instance;
    }

    public boolean lockPowerMode(String lockId) {
        synchronized (stateLock) {
            if (!lockIds.isEmpty()) {
                logger.debug("PowerBroadcast: Already locked by others, skipping packet for lockId={}", lockId);
                lockIds.add(lockId);
                return true;
            }

            String pkgName = context.getPackageName();
            Intent lockIntent = new Intent("jp.co.velralio.isdk.sdkservice.system.PowerMode.LOCK_POWER_MODE");
            lockIntent.putExtra("PACKAGE_NAME", pkgName);
            lockIntent.putExtra(KEY_POWER_MODE, POWER_MODE_OFF_MODE);

            // Anonymous subclass whose instance initialiser sets the inherited fields and whose
            // getBroadCastName is built from the lock ID.
            SendBroadcast delegate = new SendBroadcast() {
                { this.context = PowerBroadcast.this.context; this.intent = lockIntent; }
                @Override
                public String getBroadCastName() { return "PowerLock(" + lockId + ")"; }
            };

            logger.debug("PowerBroadcast: First lock, sending physical broadcast for lockId={}", lockId);
            boolean success = delegate.sendBroadcast();
            // A failed send leaves the set empty, so the next lock attempt sends the broadcast
            // again.
            if (success) lockIds.add(lockId);
            return success;
        }
    }

    public void unlockPowerMode(String lockId) {
        synchronized (stateLock) {
            // With lock IDs {a, b}, unlocking a leaves {b} and sends nothing; unlocking b then
            // empties the set and sends UNLOCK_POWER_MODE.
            lockIds.remove(lockId);
            if (lockIds.isEmpty()) {
                String pkgName = context.getPackageName();
                Intent unlockIntent = new Intent("jp.co.velralio.isdk.sdkservice.system.PowerMode.UNLOCK_POWER_MODE");
                unlockIntent.putExtra("PACKAGE_NAME", pkgName);
                unlockIntent.putExtra(KEY_POWER_MODE, POWER_MODE_OFF_MODE);
                logger.debug("send broadcast UNLOCK_POWER_MODE, lockId={}", lockId);
                context.sendBroadcast(unlockIntent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
            } else {
                logger.debug("ignore unlocking power mode (still locked by {}), lockId={}", lockIds, lockId);
            }
        }
    }
}
