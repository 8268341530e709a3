/*
 * Represents a device user by just a username and password, both fixed at construction.
 * getUsername and getUserId both return the username, getPassword returns the password and
 * getHomeDirectory returns null. The four permission setters silently do nothing. Every other
 * method throws UnsupportedOperationException, so code handed this user must stick to the
 * credential accessors.
 */
package com.brarorex.embedded.mf.ricoh.authentication.Users;

import java.math.BigDecimal;

/**
 * A device user known only by username and password; balance, restrictions and permission queries are not supported.
 */
public class AdminUser implements User {
    private final String username;
    private final String password;

    public AdminUser(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public BigDecimal getBalance() {
        // Throws instead of returning a value, so code that reads balance, restriction, account
        // selection, display name, email or any permission flag must not be given this type.
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isRestricted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isAccountSelectionRequired() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setRestricted(boolean restricted) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getUserId() {
        // The id is the raw username: unlike MFUser, no SmartSdkCompatibleUsernameConverter
        // conversion is applied, so the two ids differ for the same name whenever that conversion
        // changes it.
        return username;
    }

    @Override
    public String getDisplayName() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public boolean isCopyingPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isColorCopyingPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isScanningPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isFaxingPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isPrintingPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isColorPrintingPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isDocumentServerPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isBrowserPermitted() {
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Accepts and discards the value, so a later isFaxingPermitted call still throws; the three
     * setters below behave the same way.
     */
    @Override
    public void setFaxingPermitted(boolean faxingPermitted) {
        // No-op
    }

    @Override
    public void setColorCopyingPermitted(boolean colorCopyingPermitted) {
        // No-op
    }

    @Override
    public void setCopyingPermitted(boolean copyingPermitted) {
        // No-op
    }

    @Override
    public void setScanningPermitted(boolean scanningPermitted) {
    // No-op
    }

    @Override
    public String getEmailAddress() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public String getHomeDirectory() {
        // Returns null instead of throwing, so callers get no home directory rather than an
        // exception.
        return null;
    }
}
