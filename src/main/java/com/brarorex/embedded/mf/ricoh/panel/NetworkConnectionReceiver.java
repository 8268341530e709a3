/*
 * Reacts to a panel-connection broadcast by preparing the job-event and device-function-state
 * receivers each time the panel reports it is connected; disconnection is only logged.
 */
package com.brarorex.embedded.mf.ricoh.panel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;
import com.brarorex.embedded.mf.ricoh.tracking.AsyncJobEventReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkConnectionReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(NetworkConnectionReceiver.class);

    /**
     * Runs again on every connect message, so each reconnection repeats both prepareToReceive
     * calls.
     */
    public static void initReceivers(Context context) {
        AsyncJobEventReceiver.prepareToReceive(context);
        DeviceFunctionStateReceiver.prepareToReceive(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing CONNECTED extra counts as disconnected, so nothing is prepared.
        boolean hasConnect = intent.getBooleanExtra("CONNECTED", false);
        if (hasConnect) {
            logger.debug("Panel connected");
            initReceivers(context);
        } else {
            logger.debug("Panel disconnected");
        }
    }
}
