/*
 * Answers the device's external authentication requests by choosing a user and broadcasting a
 * success or failure response. onReceiveMainProcess first logs the request extras with sensitive
 * values masked, then checks the requesting application. Print requests get a NetworkPrintJobUser,
 * "other" requests get a NetworkFaxJobUser, and local-terminal requests get the user currently
 * held by the controller's auth object. Anything else, including a local request while no user is
 * held, gets a failure response. Every response carries the request's REQUEST_ID and is broadcast
 * under COMMAND_PERMISSION, and a later acceptance notice only has its RESULT logged.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkFaxJobUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkPrintJobUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.User;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;
import com.brarorex.util.Redact;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The External Authentication requests are requests to authenticate a User with a system, on
 * behalf of which they have attempted to perform an activity.
 *
 * User ( and relevant permissions ) are defined in com.brarorex.embedded.mf.ricoh.authentication.Users.* classes
 */
public class ExternalAuthRequestReceiver extends BaseMainProcessReceiver {
    private static final Logger logger = LoggerFactory.getLogger(ExternalAuthRequestReceiver.class);

    private static final String PARAM_REQUEST_ID = "REQUEST_ID";
    private static final String PARAM_RESULT = "RESULT";

    // Extras designed for making a decision
    private static final String PARAM_TERM_TYPE = "SUPPLICANT_TERM_TYPE";

    /**
     * Values for the *_PERMISSION extras: "all" for full use, "monochro" for black-and-white only,
     * and "none"; PARAM_ERROR is the extra key that carries failure text.
     */
    private static final String
            PERMISSION_ALL = "all",
            PERMISSION_MONOCHROME = "monochro",
            PERMISSION_NONE = "none",
            PARAM_ERROR = "ERROR";

    /**
     * Compared case-insensitively with the SUPPLICANT_TERM_TYPE extra.
     */
    private static final String PARAM_TERM_TYPE_LOCAL = "local";

    // Network parameters
    private static final String
            PARAM_REQUEST_APPLICATION = "SUPPLICANT_REQUEST_APPLICATION",
            PARAM_REQUEST_APPLICATION_PRINT = "print",
            PARAM_REQUEST_APPLICATION_FAX = "other";

    private static final String COMMAND_PERMISSION = "jp.co.velralio.isdk.sdkservice.auth.CUSTOM_LOGIC_CMD_PERMISSION";

    @Override
    public void onReceiveMainProcess(Context context, Intent intent) {
        String action = intent.getAction();
        logger.debug("ExternalAuthRequestReceiver::onReceive. Action: {}", action);

        if (isRequestForAuth(action)) {
            logAuthIntentExtras(intent.getExtras());

            // The order matters: the application checks run before the local check, so a request
            // naming print or "other" is approved without looking at the term type or at whether a
            // user is held.
            if (isRequestFromNetworkPrintJob(intent)){
                sendAuthSucceededResponse(context, intent, new NetworkPrintJobUser());
            } else if (isRequestFromNetworkFaxJob(intent)){
                sendAuthSucceededResponse(context, intent, new NetworkFaxJobUser());
            } else if (isLocalRequest(intent) && MFApplication.getController().getAuth().getMfUser() != null) {
                sendAuthSucceededResponse(context, intent, MFApplication.getController().getAuth().getMfUser());
            } else {
                sendAuthFailedResponse(context, intent);
            }
        } else if (isRequestAcceptResponse(action)) {
            // Defaults to false when the RESULT extra is absent.
            boolean authRequestAccepted = intent.getBooleanExtra(PARAM_RESULT, false);
            logger.debug("External auth request acceptance = {}", authRequestAccepted);
        }
    }

    private void logAuthIntentExtras(Bundle authExtras) {
        // A request without extras logs nothing.
        if (authExtras == null) return;

        String logMsg = "Auth Intent Extras: {";
        StringBuilder builder = new StringBuilder(logMsg);

        for (String key : authExtras.keySet()) {
            Object valueObject = authExtras.get(key);
            // A null key becomes an empty string for the test, so it is neither masked nor
            // dereferenced, and it is appended to the log as "null".
            String keyStr = key != null ? key.toUpperCase() : "";

            if (keyStr.contains("PASSWORD") || keyStr.contains("CARD")) {
                valueObject = valueObject != null ? Redact.redactString(valueObject.toString()) : null;
            } else if (valueObject instanceof String) {
                valueObject = Redact.redactEmail((String) valueObject);
            }

            // Entries follow the Bundle's key order and each ends with ", ". For example,
            // REQUEST_ID=7 and PASSWORD=x give "Auth Intent Extras: {REQUEST_ID=7,
            // PASSWORD=<masked>, }".
            builder.append(key).append("=").append(valueObject).append(", ");
        }

        logMsg = builder.append("}").toString();
        logger.info(logMsg);
    }

    private void sendAuthSucceededResponse(Context context, Intent intent, User mfUser) {
        Intent responseIntent = createAuthSucceededResponse(mfUser);
        // The system pairs the reply with its request through this id; if the request had no id,
        // getStringExtra returns null and null is sent.
        responseIntent.putExtra(PARAM_REQUEST_ID, intent.getStringExtra(PARAM_REQUEST_ID));
        logger.debug("ExternalAuthRequestReceiver:: Sending AuthResponse. userID: {}", mfUser.getUserId());
        context.sendBroadcast(responseIntent, COMMAND_PERMISSION);
    }

    private Intent createAuthSucceededResponse(User mfUser) {
        // Copier and printer use the three-level colour value, while the other functions are only
        // all or none.
        String copierPerm = colorPermissionValue(mfUser.isCopyingPermitted(), mfUser.isColorCopyingPermitted());
        String printerPerm = colorPermissionValue(mfUser.isPrintingPermitted(), mfUser.isColorPrintingPermitted());
        String scannerPerm = allOrNonePermissionValue(mfUser.isScanningPermitted());
        String faxPerm = allOrNonePermissionValue(mfUser.isFaxingPermitted());
        String docServerPerm = allOrNonePermissionValue(mfUser.isDocumentServerPermitted());
        String browserPerm = allOrNonePermissionValue(mfUser.isBrowserPermitted());

        Intent authResponse = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");
        authResponse.putExtra(PARAM_RESULT, true); // Always True: Regardless of User permission(s)

        authResponse.putExtra("USER_NAME", mfUser.getUsername());
        authResponse.putExtra("USER_ID", mfUser.getUserId());
        authResponse.putExtra("DISPLAY_NAME", mfUser.getDisplayName());
        authResponse.putExtra("PASSWORD", mfUser.getPassword());
        authResponse.putExtra("EMAIL", mfUser.getEmailAddress());


        authResponse.putExtra("COPIER_PERMISSION", copierPerm);
        authResponse.putExtra("PRINTER_PERMISSION", printerPerm);
        authResponse.putExtra("SCANNER_PERMISSION", scannerPerm);
        authResponse.putExtra("FAX_PERMISSION", faxPerm);
        authResponse.putExtra("DOCUMENT_SERVER_PERMISSION", docServerPerm);
        authResponse.putExtra("BROWSER_PERMISSION", browserPerm);

        logger.debug("PermissionCalculations ,Copier: {}, Printer: {}, Scan: {}, Fax: {}, DocServer: {}, Browser: {}",
                copierPerm, printerPerm, scannerPerm, faxPerm, docServerPerm, browserPerm);
        return authResponse;
    }

    private void sendAuthFailedResponse(Context context, Intent intent) {
        // The error text is fixed, so every unsupported request gets the same message.
        Intent responseIntent = createAuthFailedResponse("authentication request not supported");
        responseIntent.putExtra(PARAM_REQUEST_ID, intent.getStringExtra(PARAM_REQUEST_ID));
        context.sendBroadcast(responseIntent, COMMAND_PERMISSION);
    }

    private Intent createAuthFailedResponse(String error) {
        logger.debug("Creating failed authentication response: {}", error);
        Intent authResponse = new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.logic.RES_EXTERNAL_AUTH");
        authResponse.putExtra(PARAM_RESULT, false);
        authResponse.putExtra(PARAM_ERROR, error);
        return authResponse;
    }

    private boolean isRequestForAuth(String action) {
        // StringUtils.equals returns false for a null action, so an intent without an action
        // matches neither check and is only logged.
        return StringUtils.equals(action, "jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_REQ_EXTERNAL_AUTH");
    }

    private boolean isRequestAcceptResponse(String action) {
        return StringUtils.equals(action,
                "jp.co.velralio.isdk.sdkservice.auth.custom.logic.SYS_NOTIFY_ACCEPT_EXTERNAL_AUTH_RESULT");
    }

    private boolean isLocalRequest(Intent intent) {
        // A missing term type yields false, so the request cannot take the local branch.
        return StringUtils.equalsIgnoreCase(getTermType(intent), PARAM_TERM_TYPE_LOCAL);
    }

    private boolean isRequestFromNetworkPrintJob(Intent intent) {
        String requestApp = getRequestApplication(intent);
        return StringUtils.equalsIgnoreCase(requestApp, PARAM_REQUEST_APPLICATION_PRINT);
    }

    private boolean isRequestFromNetworkFaxJob(Intent intent) {
        String requestApp = getRequestApplication(intent);
        return StringUtils.equalsIgnoreCase(requestApp, PARAM_REQUEST_APPLICATION_FAX);
    }

    private String getTermType(Intent intent) {
        return intent.getStringExtra(PARAM_TERM_TYPE);
    }

    private String getRequestApplication(Intent intent) {
        return intent.getStringExtra(PARAM_REQUEST_APPLICATION);
    }

    private static String allOrNonePermissionValue(boolean permitted) {
        return permitted ? PERMISSION_ALL : PERMISSION_NONE;
    }

    /**
     * Colour permission takes precedence over the basic flag. (any, true) gives "all", (true,
     * false) gives "monochro", and (false, false) gives "none". The same rule is applied to
     * copying.
     */
    private String colorPermissionValue(boolean printingPermitted, boolean colorPrintingPermitted) {
        if (colorPrintingPermitted) return PERMISSION_ALL;
        return printingPermitted ? PERMISSION_MONOCHROME : PERMISSION_NONE;
    }
}
