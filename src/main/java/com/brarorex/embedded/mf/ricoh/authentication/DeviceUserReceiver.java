/*
 * Requests the logged-in user's details from the device's SDK service and logs the reply.
 * sendBroadcast sends the request action with this app's package name, and onReceiveMainProcess
 * later handles the matching response action by logging every extra. Values under keys containing
 * PASSWORD or CARD are masked in full. Other string values go through email masking.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;
import com.brarorex.util.Redact;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BroadcastReceiver class to receive system information
 *
 */
public class DeviceUserReceiver extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(DeviceUserReceiver.class);

    /**
     * BroadcastReceiver receiving method
     *
     * @param context context information
     * @param intent  received intent
     */
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action delivered to this receiver is ignored without logging.
        if ("jp.co.velralio.isdk.sdkservice.auth.SYS_RES_LOGIN_USER_INFO".equals(action)) {
            logger.debug("Broadcast Received for action: {}", "jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO");

            Bundle extras = intent.getExtras();

            if (extras != null) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    Object valueObj = extras.get(key);
                    // Uppercasing makes the key test case-insensitive, so keys such as
                    // "cardNumber" or "Password" are both treated as sensitive.
                    String keyStr = key.toUpperCase();

                    if (keyStr.contains("PASSWORD") || keyStr.contains("CARD")) {
                        // Values of any type are masked here through toString, not only strings; a
                        // null value stays null and is logged as null.
                        valueObj = valueObj != null ? Redact.redactString(valueObj.toString()) : null;
                    } else if (valueObj instanceof String) {
                        // Non-string values such as numbers or booleans under other keys are
                        // logged unchanged.
                        valueObj = Redact.redactEmail((String) valueObj);
                    }

                    logger.debug("BroadcastReceiver Extra Key: {} Value: {}", key, valueObj);
                }
            } else {
                // With no extras to walk, the whole intent is serialised with Gson so the log
                // still shows what arrived.
                logger.debug("Error in DeviceUserReceiver::onReceive. extras: {}", new Gson().toJson(intent));
            }
        }
    }

    /**
     * Only sends the request; the reply arrives later and asynchronously at onReceiveMainProcess,
     * so nothing is returned to the caller.
     */
    public void sendBroadcast(Context context) {
        logger.debug("Sending Broadcast: {}", "jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO");

        Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO");
        intent.putExtra("PACKAGE_NAME", context.getPackageName());

        // The second argument restricts delivery to receivers that hold this permission.
        context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");

        logger.debug("Broadcast sent. Action: {}", "jp.co.velralio.isdk.sdkservice.auth.REQUEST_LOGIN_USER_INFO");
    }
}
