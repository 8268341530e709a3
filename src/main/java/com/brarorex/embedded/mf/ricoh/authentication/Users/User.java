/*
 * Common view of a device user: identity and credentials, balance and restriction, permission
 * flags for each device function, and contact details.
 */
package com.brarorex.embedded.mf.ricoh.authentication.Users;

import java.math.BigDecimal;

/**
 *  A common interface to expose user properties such as balance, restrictions and permissions.
 */
public interface User {
    BigDecimal getBalance();
    boolean isRestricted();
    boolean isAccountSelectionRequired();
    void setRestricted(boolean restricted);
    String getUsername();
    String getUserId();
    String getDisplayName();
    String getPassword();

    boolean isCopyingPermitted();
    boolean isColorCopyingPermitted();
    boolean isScanningPermitted();
    boolean isFaxingPermitted();
    boolean isPrintingPermitted();
    boolean isColorPrintingPermitted();
    boolean isDocumentServerPermitted();
    boolean isBrowserPermitted();

    /**
     * Only these four permissions have setters. AdminUser and NetworkUser ignore them, while
     * MFUser stores them and also copies the copy flags onto the matching print flags.
     */
    void setFaxingPermitted(boolean faxingPermitted);
    void setColorCopyingPermitted(boolean colorCopyingPermitted);
    void setCopyingPermitted(boolean copyingPermitted);
    void setScanningPermitted(boolean scanningPermitted);

    String getEmailAddress();
    String getHomeDirectory();
}
