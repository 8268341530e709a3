/*
 * Restarts the device's system-reset timer by locking system reset and unlocking it as soon as the
 * lock result arrives. restartTimer raises a flag and sends LOCK_SYSTEM_RESET; the next result
 * delivered to onReceiveMainProcess clears the flag and sends UNLOCK_SYSTEM_RESET, whether or not
 * the lock succeeded.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class  SystemResetLockReceiver extends BaseMainProcessReceiver {
    private final static Logger logger = LoggerFactory.getLogger(SystemResetLockReceiver.class);

    private static final int SYSTEM_RESET_LOCK_FAILURE = 1;
    private static final int SYSTEM_RESET_LOCK_SUCCESS = 0;

    /**
     * Set by restartTimer and consumed by the next result, so a result arriving with no pending
     * restart sends no unlock.
     */
    private static final AtomicBoolean timerRestartRequired = new AtomicBoolean();

    static public void restartTimer(Context context) {
        timerRestartRequired.set(true);
        lockSystemReset(context);
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        // A missing RESULT extra defaults to failure; the value is only logged and never affects
        // the unlock.
        int state = intent.getIntExtra("RESULT", SYSTEM_RESET_LOCK_FAILURE);
        logger.debug("::onReceive {}, locked = {}", intent.getAction(), state == SYSTEM_RESET_LOCK_SUCCESS);

        // compareAndSet lets only one result act on a pending restart, so two restarts before a
        // result still produce a single unlock.
        if (timerRestartRequired.compareAndSet(true, false)) {
            logger.debug("Allowing system reset immediately after it has been prevented to restart the timer");
            unlockSystemReset(context);
        }
    }

    static private void lockSystemReset(Context context) {
        String action = "jp.co.velralio.isdk.sdkservice.system.SystemManager.LOCK_SYSTEM_RESET"; 

        Intent intent = new Intent(action);
        String pkgName = context.getPackageName();
        intent.putExtra("PACKAGE_NAME", pkgName);
        logger.debug("lockSystemReset::sendBroadcast {}", action);
        // send broadcast to service
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
    }

    private void unlockSystemReset(Context context) {
        String action = "jp.co.velralio.isdk.sdkservice.system.SystemManager.UNLOCK_SYSTEM_RESET"; 

        Intent intent = new Intent(action);
        String pkgName = context.getPackageName();
        intent.putExtra("PACKAGE_NAME", pkgName);
        logger.debug("unlockSystemReset::sendBroadcast {}", action);
        // send broadcast to service
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
    }

}
