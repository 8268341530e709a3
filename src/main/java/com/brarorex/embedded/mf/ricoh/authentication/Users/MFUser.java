package com.brarorex.embedded.mf.ricoh.authentication.Users;

import com.brarorex.embedded.mf.ricoh.authentication.SmartSdkCompatibleUsernameConverter;
import com.brarorex.embedded.mf.ricoh.tracking.JobStopNotifier;
import com.brarorex.util.Redact;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A user of the multifunction printer (MFP) with balance, restriction and permission details.
 */
public class MFUser implements User {
    private String userName;
    private String userId;
    private String displayName;
    private String currentAccountName;
    private String password;
    private String emailAddress;
    private String homeDirectory;
    private boolean copyingPermitted;
    private boolean colorCopyingPermitted;
    private boolean scanningPermitted;
    private boolean faxingPermitted;
    private boolean printingPermitted;
    private boolean colorPrintingPermitted;
    private boolean documentServerPermitted;
    private boolean browserPermitted;
    private boolean isAccountSelectionRequired;
    /**
     * Starts at zero, and setBalance maps null to zero, so getBalance never returns null.
     */
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * Stores a list of job types that are disabled for the current user.
     */
    private final List<JobStopNotifier.StoppedJobType> disabledJobTypes = new CopyOnWriteArrayList<>();

    /**
     * Gets the list of job types that are disabled for the current user.
     * @return list of job types that are disabled for the current user
     */
    public List<JobStopNotifier.StoppedJobType> getDisabledJobTypes() {
        // Returns the live list, not a copy, so callers' changes alter this user's state.
        // CopyOnWriteArrayList lets a thread iterate it while another modifies it.
        return disabledJobTypes;
    }
    private boolean restricted;

    @Override
    public BigDecimal getBalance() {
        return balance;
    }

    /**
     * Sets the current balance for the mf user; null is stored as zero.
     * @param balance of type {@link BigDecimal}
     */
    public void setBalance(BigDecimal balance) {
        this.balance = (balance == null) ? BigDecimal.ZERO : balance;
    }

    @Override
    public boolean isRestricted() {
        return restricted;
    }

    @Override
    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * A utility wrapper for clearing the disabled job types and re-enabling copying, colour copying, faxing and
     * scanning.
     */
    public synchronized void clearDisabledJobTypes() {

        if (!disabledJobTypes.isEmpty()) {
            disabledJobTypes.clear();
        }
        // The copy setters also write the print flags, so this re-enables printing and colour
        // printing as well.
        setCopyingPermitted(true);
        setColorCopyingPermitted(true);
        setFaxingPermitted(true);
        setScanningPermitted(true);
    }

    @Override
    public String getUsername() {
        return userName;
    }

    @Override
    public String getUserId() {
        // Computed from userName on every call, so it can differ from getUsername.
        // NetworkJobUserMatcher accepts both forms for this reason.
        return SmartSdkCompatibleUsernameConverter.convert(userName);
    }

    @Override
    public String getDisplayName() { return displayName; }

    /**
     * Gets the current shared account name the user is billing to.
     *
     * @return The current account name
     */
    public String getCurrentAccountName() {
        return currentAccountName;
    }

    /**
     * Sets the current shared account name the user is billing to.
     *
     * @param currentAccountName - The current account name
     */
    public void setCurrentAccountName(String currentAccountName) {
        this.currentAccountName = currentAccountName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getEmailAddress() { return emailAddress; }

    @Override
    public boolean isCopyingPermitted() {
        return copyingPermitted;
    }

    @Override
    public void setCopyingPermitted(boolean copyingPermitted) {
        // Printing has no setter of its own. It is always kept equal to copying, so disabling
        // copying also disables printing.
        this.copyingPermitted = copyingPermitted;
        this.printingPermitted = copyingPermitted;
    }

    @Override
    public boolean isColorCopyingPermitted() {
        return colorCopyingPermitted;
    }

    @Override
    public void setColorCopyingPermitted(boolean colorCopyingPermitted) {
        // Colour printing is always kept equal to colour copying, so disabling one disables both.
        this.colorCopyingPermitted = colorCopyingPermitted;
        this.colorPrintingPermitted = colorCopyingPermitted;
    }

    @Override
    public boolean isScanningPermitted() {
        return scanningPermitted;
    }

    @Override
    public void setScanningPermitted(boolean scanningPermitted) {
        this.scanningPermitted = scanningPermitted;
    }

    @Override
    public boolean isFaxingPermitted() {
        return faxingPermitted;
    }

    @Override
    public void setFaxingPermitted(boolean faxingPermitted) {
        this.faxingPermitted = faxingPermitted;
    }

    @Override
    public boolean isPrintingPermitted() {
        return printingPermitted;
    }

    @Override
    public boolean isColorPrintingPermitted() {
        return colorPrintingPermitted;
    }

    @Override
    public boolean isDocumentServerPermitted() {
        return documentServerPermitted;
    }

    @Override
    public boolean isBrowserPermitted() {
        return browserPermitted;
    }

    @Override
    public boolean isAccountSelectionRequired() { return isAccountSelectionRequired; }

    @Override
    public String getHomeDirectory() {
        return homeDirectory;
    }

    @Override
    public String toString() {
        // The password and current account name are left out and the email is redacted. Every
        // other field, including the balance, appears as is.
        return "mfUser{" +
                "userName='" + userName + '\'' +
                ", userId='" + userId + '\'' +
                ", displayName='" + displayName + '\'' +
                ", emailAddress='" + Redact.redactEmail(emailAddress) + '\'' +
                ", homeDirectory='" + homeDirectory + '\'' +
                ", copyingPermitted=" + copyingPermitted +
                ", colorCopyingPermitted=" + colorCopyingPermitted +
                ", scanningPermitted=" + scanningPermitted +
                ", faxingPermitted=" + faxingPermitted +
                ", printingPermitted=" + printingPermitted +
                ", colorPrintingPermitted=" + colorPrintingPermitted +
                ", documentServerPermitted=" + documentServerPermitted +
                ", browserPermitted=" + browserPermitted +
                ", balance=" + balance +
                ", restricted=" + restricted +
                ",isAccountSelectionRequired=" + isAccountSelectionRequired +
                '}';
    }
}
