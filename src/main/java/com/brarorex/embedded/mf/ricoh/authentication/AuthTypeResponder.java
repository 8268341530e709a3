/*
 * Answers the device's query about which auth features this app provides, then broadcasts that the
 * app is ready.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTypeResponder extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AuthTypeResponder.class);
    private static final String COMMAND_PERMISSION =
            "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_AUTH_CMD_PERMISSION";

    private static final String CUSTOM_AUTH_LOGIC_KEY = "login_logic";
    private static final String CUSTOM_AUTH_FLOW_KEY = "login_ui";
    private static final String COST_RECOVERY_KEY = "accounting";


    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        logger.debug("AuthTypeResponder::onReceive: intent.Action {} ", intent.getAction());
        String packageName = context.getPackageName();
        // The map is stored in the broadcast's result extras under this app's package name, with
        // all three feature keys set to true. getResultExtras(true) creates the result bundle if
        // none exists yet.
        HashMap<String, Boolean> permissions = new HashMap<>();
        permissions.put(COST_RECOVERY_KEY, true);
        permissions.put(CUSTOM_AUTH_FLOW_KEY, true);
        permissions.put(CUSTOM_AUTH_LOGIC_KEY, true);
        getResultExtras(true).putSerializable(packageName, permissions);


        Intent broadcastIntent = new Intent(
                "jp.co.velralio.isdk.sdkservice.auth.custom.NOTIFY_CUSTOM_AUTH_READY");
        broadcastIntent.putExtra("PACKAGE_NAME", packageName);
        // The ready notice carries the package name and is delivered only to receivers that hold
        // the custom-auth command permission.
        context.sendBroadcast(broadcastIntent, COMMAND_PERMISSION);
    }
}
