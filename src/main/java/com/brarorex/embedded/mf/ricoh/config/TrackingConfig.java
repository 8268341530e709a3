/*
 * Holds the switches for whether copy, scan and fax jobs are tracked, in a single shared instance.
 * Each switch starts true and stays so until a setter turns it off.
 */
package com.brarorex.embedded.mf.ricoh.config;

/**
 * Holds the PaperCut tracking settings.
 */

public class TrackingConfig {

    private static TrackingConfig instance = null;

    private boolean copyTrackingEnabled = true;
    private boolean scanTrackingEnabled = true;
    private boolean faxTrackingEnabled = true;

    // prevent external initialization
    private TrackingConfig() {
    }

    /**
     * The instance is created on the first call, and later calls return that same object, so a
     * setting changed through one caller is seen by every other caller.
     */
    public static TrackingConfig getInstance() {
        if (instance == null) {
            instance = new TrackingConfig();
        }
        return instance;
    }

    public boolean isCopyTrackingEnabled() {
        return copyTrackingEnabled;
    }

    public void setCopyTrackingEnabled(boolean copyTrackingEnabled) {
        this.copyTrackingEnabled = copyTrackingEnabled;
    }

    public boolean isScanTrackingEnabled() {
        return scanTrackingEnabled;
    }

    public void setScanTrackingEnabled(boolean scanTrackingEnabled) {
        this.scanTrackingEnabled = scanTrackingEnabled;
    }

    public boolean isFaxTrackingEnabled() {
        return faxTrackingEnabled;
    }

    public void setFaxTrackingEnabled(boolean faxTrackingEnabled) {
        this.faxTrackingEnabled = faxTrackingEnabled;
    }
}
