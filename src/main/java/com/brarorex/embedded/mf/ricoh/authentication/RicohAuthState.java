/*
 * Copies a Ricoh authentication-state Bundle into public fields: one string per fixed key, plus
 * three map fields read as untyped values. Predicates compare these strings with fixed values, and
 * log writes a summary with the user name and id redacted. A null Bundle leaves every field null,
 * so every predicate returns false.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import android.os.Bundle;

import com.brarorex.util.Redact;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RicohAuthState
{
    private static final Logger logger = LoggerFactory.getLogger(RicohAuthState.class);

    public String state;
    public String trigger;
    public String errorCode;
    public String userId;
    public String userName;
    public String logoutFailedReason;
    public String copierPermission;
    public String documentServerPermission;
    public String faxPermission;
    public String scannerPermission;
    public String printerPermission;
    public String browserPermission;
    public String machineAdminPermission;
    public String userAdminPermission;
    public String documentAdminPermission;
    public String networkAdminPermission;
    public String certificateUserPermission;
    public String supervisorPermission;
    public String supplicantTermType;
    public String supplicantDevice;
    public String supplicantRequestApplication;

    public HashMap<String, Boolean> copierColorPermissions;
    public HashMap<String, Boolean> printerColorPermissions;
    public HashMap<String, String> sdkjApplicationPermissions;

    public RicohAuthState(Bundle data)
    {
        // Returning early leaves all fields null rather than throwing, and callers must allow for
        // that.
        if (data == null)
        {
            logger.warn("Bundle is null in auth state");
            return;
        }

        // Bundle.getString returns null for a missing key, so any of these fields may be null even
        // when the Bundle exists.
        state = data.getString("STATE");
        trigger = data.getString("TRIGGER");
        errorCode = data.getString("ERROR_CODE");
        userId = data.getString("USER_ID");
        userName = data.getString("USER_NAME");
        logoutFailedReason = data.getString("LOGOUT_FAILED_REASON");
        copierPermission = data.getString("COPIER_PERMISSION");
        documentServerPermission = data.getString("DOCUMENT_SERVER_PERMISSION");
        faxPermission = data.getString("FAX_PERMISSION");
        scannerPermission = data.getString("SCANNER_PERMISSION");
        printerPermission = data.getString("PRINTER_PERMISSION");
        browserPermission = data.getString("BROWSER_PERMISSION");
        machineAdminPermission = data.getString("MACHINE_ADMIN_PERMISSION");
        userAdminPermission = data.getString("USER_ADMIN_PERMISSION");
        documentAdminPermission = data.getString("DOCUMENT_ADMIN_PERMISSION");
        networkAdminPermission = data.getString("NETWORK_ADMIN_PERMISSION");
        certificateUserPermission = data.getString("CERTIFICATE_USER_PERMISSION");
        supervisorPermission = data.getString("SUPERVISOR_PERMISSION");
        supplicantTermType = data.getString("SUPPLICANT_TERM_TYPE");
        supplicantDevice = data.getString("SUPPLICANT_DEVICE");
        supplicantRequestApplication = data.getString("SUPPLICANT_REQUEST_APPLICATION");

        // These are read with get because the values are untyped objects; a missing key or any
        // value that is not a HashMap gives null.
        copierColorPermissions = castToHashMap(data.get("COPIER_COLOR_MODE_PERMISSION"));
        printerColorPermissions = castToHashMap(data.get("PRINTER_COLOR_MODE_PERMISSION"));
        sdkjApplicationPermissions = castToHashMap(data.get("SDKJ_APPLICATION_PERMISSIONS"));

    }

    /**
     * Because of type erasure, only the HashMap class is checked here; K and V are inferred from
     * the field being assigned, and their element types are not verified.
     */
    private <K, V> HashMap<K, V> castToHashMap(Object object)
    {
        try
        {
            if (object instanceof HashMap)
            {
                return (HashMap<K, V>) object;
            }
        }
        catch (Exception e)
        {
            logger.warn("Failed to cast field to HashMap");
        }

        return null;
    }

    /**
     * The constant comes first, so a null state gives false instead of throwing. The match is
     * exact and case-sensitive, so "Login" would not count.
     */
    public boolean isLoggedIn()
    {
        return "login".equals(state);
    }

    /**
     * Only the exact value "all" counts as admin; any other machine-admin value, or null, returns
     * false.
     */
    public boolean isAdmin()
    {
        return "all".equals(machineAdminPermission);
    }

    public boolean isLoggedOut()
    {
        return "logout".equals(state);
    }

    /**
     * Any non-blank reason counts as blocked; null, "" or "  " all return false.
     */
    public boolean isLogoutBlocked()
    {
        return StringUtils.isNotBlank(logoutFailedReason);
    }

    /**
     * Only userName and userId pass through Redact.redactEmail, and permission values are logged
     * as they are. The logout and error lines appear only when their values are not blank.
     */
    public void log()
    {
        logger.debug("Ricoh Auth State: [State: {}, Trigger: {}, User: {} ({})]", state, trigger, Redact.redactEmail(userName), Redact.redactEmail(userId));
        logger.debug("Permissions: [Copier: {}, Fax: {}, Scan: {}, Print: {}, DocServer: {}, Browser: {}]",
        copierPermission, faxPermission, scannerPermission, printerPermission, documentServerPermission, browserPermission);
        logger.debug("Admins: [Machine: {}, User: {}, Net: {}, Doc: {}, Super: {}]",
        machineAdminPermission, userAdminPermission, networkAdminPermission, documentAdminPermission, supervisorPermission);

        if(StringUtils.isNotBlank(logoutFailedReason))
        {
            logger.debug("Logout Blocked By: {}", logoutFailedReason);
        }

        if(StringUtils.isNotBlank(errorCode))
        {
            logger.debug("Auth Error Code: {}", errorCode);
        }
    }

    /**
     * The output is labelled RicohAuthResult and holds only state and trigger, leaving user
     * details and permissions out.
     */
    @Override
    public String toString()
    {
        return "RicohAuthResult{" +
                " state='" + state + '\'' +
                ", trigger='" + trigger + '\'' +
                '}';
    }
}
