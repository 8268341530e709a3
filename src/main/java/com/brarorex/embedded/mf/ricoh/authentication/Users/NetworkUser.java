/*
 * Base for fixed-identity users whose only varying data are a display name, an id and two flags,
 * all set by a package-private constructor. NetworkFaxJobUser passes fax true and print false, and
 * NetworkPrintJobUser passes the reverse. Copying, scanning, document server and browser always
 * report false and colour printing follows the print flag. The permission setters do nothing, so
 * no flag changes after construction. The balance, restriction and account selection methods throw
 * UnsupportedOperationException.
 */
package com.brarorex.embedded.mf.ricoh.authentication.Users;

import java.math.BigDecimal;

/**
 * A user of the device with only very limited permission or capability. Use this when running an operation that should
 * not have additional permissions bound to it, print jobs for example.
 */
public abstract class NetworkUser implements User {
    private final String displayName;
    private final  String userId;
    private final boolean canFax;
    private final boolean canPrint;

    /**
     * Not publicly constructable.
     */
    NetworkUser(String displayName, String userId, boolean canFax, boolean canPrint) {
        this.displayName = displayName;
        this.userId = userId;
        this.canFax = canFax;
        this.canPrint = canPrint;
    }

    @Override
    public boolean isAccountSelectionRequired() {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public BigDecimal getBalance()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public boolean isRestricted()
    {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void setRestricted(boolean restricted)
    {
        throw new UnsupportedOperationException("Not implemented");
    }

	@Override
	public String getUsername() {
		// The username is the id itself, for example PAPERCUT_RICOH_PRINT_USER_#### for the print
		// user, the value NetworkJobUserMatcher compares in raw or converted form.
		return getUserId();
	}

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getDisplayName() { return displayName; }

    @Override
    public String getPassword() {
        // The password is an empty string, not null: these users carry no credential.
        return "";
    }

    @Override
    public boolean isCopyingPermitted() {
        return false;
    }

    @Override
    public boolean isColorCopyingPermitted() {
        return false;
    }

    @Override
    public boolean isScanningPermitted() {
        return false;
    }

    @Override
    public boolean isFaxingPermitted() {
        return this.canFax;
    }

    @Override
    public boolean isPrintingPermitted() {
        return this.canPrint;
    }

    @Override
    public boolean isColorPrintingPermitted() {
        // There is no separate colour flag: a print-capable user may also print in colour.
        return this.isPrintingPermitted();
    }

    @Override
    public boolean isDocumentServerPermitted() {
        return false;
    }

    @Override
    public boolean isBrowserPermitted() {
        return false;
    }

    /**
     * Ignored, so callers cannot widen or remove the flags fixed at construction.
     */
    @Override
    public void setFaxingPermitted(boolean faxingPermitted) {

    }

    @Override
    public void setColorCopyingPermitted(boolean colorCopyingPermitted) {

    }

    @Override
    public void setCopyingPermitted(boolean copyingPermitted) {

    }

    @Override
    public void setScanningPermitted(boolean scanningPermitted) {

    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public String getHomeDirectory() {return null; }
}
