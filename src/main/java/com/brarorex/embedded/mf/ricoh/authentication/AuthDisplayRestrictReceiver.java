/*
 * Forwards the device's display-restriction broadcast to the controller, passing the RESTRICT
 * extra as a boolean.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthDisplayRestrictReceiver extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(AuthDisplayRestrictReceiver.class);

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        // Display restriction intent is received here. get the extra and pass it to the controller

        String action = intent.getAction();
        // A missing RESTRICT extra defaults to false, so the controller is told the display is not
        // restricted.
        boolean restrict = intent.getBooleanExtra("RESTRICT", false);
        logger.debug("AuthDisplayRestrictReceiver::onReceive. Action: {}, Restrict: {}", action, restrict);
        MFApplication.getController().onDeviceRestricted(restrict);
    }

}
