/*
 * Logs the device's logged-in-user info broadcast as one multi-line debug message. The package and
 * result are always written. Only on success does it add the listed string fields that are
 * present, any map-valued permission extras and a non-empty disabled-app list. Nothing is stored
 * or acted on.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;
import com.brarorex.util.Redact;

import java.util.ArrayList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthUserInfoReceiver extends BaseMainProcessReceiver {

    private static final Logger logger = LoggerFactory.getLogger(AuthUserInfoReceiver.class);

    /**
     * Logs information about the currently logged-in user (device-level).
     */
    private static void logCurrentDeviceUser(Bundle bundle) {
        // An intent with no extras yields a null bundle; this is logged and nothing else is done.
        if (bundle == null) {
            logger.debug("Auth Info: Bundle is null");
            return;
        }

        StringBuilder logMsg = new StringBuilder();
        logMsg.append("--- Device Logged In User Info ---\n");

        try {
            // 1. Basic Status
            logMsg.append("Package: ").append(bundle.getString("PACKAGE_NAME")).append("\n");
            // A missing RESULT reads as false and is logged as FAILURE, which skips every detail
            // field below.
            boolean result = bundle.getBoolean("RESULT", false);
            logMsg.append("Result: ").append(result ? "SUCCESS" : "FAILURE").append("\n");

            if (result) {
                // 2. Function & Admin Permissions
                String[] permissionKeys = {
                        "USER_ID", "USER_NAME", "COPIER_PERMISSION", "DOCUMENT_SERVER_PERMISSION",
                        "FAX_PERMISSION", "SCANNER_PERMISSION", "PRINTER_PERMISSION", "BROWSER_PERMISSION",
                        "MACHINE_ADMIN_PERMISSION", "USER_ADMIN_PERMISSION", "DOCUMENT_ADMIN_PERMISSION",
                        "NETWORK_ADMIN_PERMISSION", "CERTIFICATE_USER_PERMISSION", "SUPERVISOR_PERMISSION"
                };

                for (String key : permissionKeys) {
                    String val = bundle.getString(key);
                    // Absent keys, and values stored as a non-string type (getString returns null
                    // for those), are skipped. Only USER_ID goes through the email redactor before
                    // it is logged.
                    if (val != null) {
                        if ("USER_ID".equals(key)) {
                            val = Redact.redactEmail(val);
                        }
                        logMsg.append(key).append(": ").append(val).append("\n");
                    }
                }

                // 3. Map-based Permissions (Color modes, app permissions)
                logMap(logMsg, "COPIER_COLOR", bundle.getSerializable("COPIER_COLOR_MODE_PERMISSION"));
                logMap(logMsg, "PRINTER_COLOR", bundle.getSerializable("PRINTER_COLOR_MODE_PERMISSION"));
                logMap(logMsg, "SDKJ_APPS", bundle.getSerializable("SDKJ_APPLICATION_PERMISSIONS"));

                // 4. Disable Lists
                ArrayList<String> disableList = bundle.getStringArrayList("DISABLE_APP_LIST");
                if (disableList != null && !disableList.isEmpty()) {
                    logMsg.append("DISABLED_APPS: ").append(disableList).append("\n");
                }
            }
            // The text is built first and emitted in a single debug call, so the whole block is
            // either logged together or not at all.
            logger.debug(logMsg.toString());
        } catch (Exception e) {
            // Any failure while reading extras is logged and swallowed, so the receiver never
            // throws.
            logger.error("Failed to log current device user", e);
        }
    }

    private static void logMap(StringBuilder sb, String key, Object obj) {
        // The instanceof pattern skips null and non-map values, so absent extras add no line.
        if (obj instanceof Map<?, ?> map) {
            sb.append(key).append(": ").append(map).append("\n");
        }
    }


    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        // Logged in user info intent is received here. log its extras
        logger.debug("AuthUserInfoReceiver::onReceive. Action: {}", intent.getAction());
        Bundle extras = intent.getExtras();
        logCurrentDeviceUser(extras);

    }

}
