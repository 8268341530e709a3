/*
 * Keeps the last device power mode reported by POWER_MODE_RESULT broadcasts in a volatile static
 * field, which isAwake reads. wake asks the controller to recover to state 0 only when that field
 * does not show the device awake. It then always broadcasts a request to wake the panel.
 */
package com.brarorex.embedded.mf.ricoh.device;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DevicePowerModeReceiver extends BaseMainProcessReceiver {

    // Constants
    private static final int RECOVER_STATE_BROADCAST_WAIT_MS = 5000;
    /**
     * Holds this value until the first power-mode broadcast arrives, and again whenever a
     * broadcast lacks the POWER_MODE extra. isAwake treats it as not awake.
     */
    private static final int UNKNOWN_POWER_MODE = -1;
    private static final int NORMAL_POWER_MODE = 0; // 0 == Normal Power Mode
    private static final int SILENT_POWER_MODE = 3; // 3 == Sleep   Mode
    /**
     * This is the STATE value that wake passes to RecoverStateBroadcast.
     */
    private static final int CONTROLLER_STATE_FUSING_UNIT_OFF = 0;
    private static final Logger logger = LoggerFactory.getLogger(DevicePowerModeReceiver.class);

    // The current known device power mode
    private static volatile int currentPowerMode = UNKNOWN_POWER_MODE;


    public static void wake(Context context) {
        if (!isAwake()) {
            logger.debug("Waking the device");
            // recoverStateTo hands RecoverStateBroadcast a 5000 ms wait for its single send.
            recoverStateTo(CONTROLLER_STATE_FUSING_UNIT_OFF , context);
        } else {
            logger.debug("Not waking device as device is already awake");
        }
        // The panel request is sent in both branches, even when the controller was already awake.
        wakeupPanel(context);
    }

    private static void recoverStateTo(int state, Context context) {
        logger.debug("Attempting to recover controller state to = {}", state);
        RecoverStateBroadcast broadcast = new RecoverStateBroadcast(context, state);
        broadcast.sendSingleBroadcast(RECOVER_STATE_BROADCAST_WAIT_MS);
    }

    // Check if the device is awake. Device is awake if power mode is known and not silent/sleep mode.
    public static boolean isAwake() {
        // Modes 0, 1 and 2 count as awake. For example, mode 1 passes both tests, while mode 3 or
        // higher and -1 do not.
        return currentPowerMode >= 0 && currentPowerMode < SILENT_POWER_MODE;
    }

    private static void wakeupPanel(Context context) {
        logger.debug("Waking up device panel");
        final Intent intent = new Intent();
        intent.setAction("jp.co.velralio.isdk.sdkservice.panel.REQ_PANEL_STATE_REQUEST");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());
        intent.putExtra("REQUEST_ID", 1);
        intent.putExtra("PANEL_STATE", 0);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        final String action = intent.getAction();

        logger.debug("DevicePowerModeReceiver::onReceive. Action: {}", intent.getAction());
        // Other actions are ignored. A matching broadcast always overwrites the stored mode.
        if ("jp.co.velralio.isdk.sdkservice.system.PowerMode.POWER_MODE_RESULT".equals(action)){
            // Check the 'POWER_MODE' extras field for power mode value.
            final int powerMode = intent.getIntExtra("POWER_MODE", UNKNOWN_POWER_MODE);
            logger.debug("Power mode = {}", powerMode);
            currentPowerMode = powerMode;
        }
    }
}
