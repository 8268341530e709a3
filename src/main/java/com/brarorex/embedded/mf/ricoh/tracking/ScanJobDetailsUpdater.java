/*
 * Turns scan events into job details: each event adds a scan entry with an empty destination and
 * the event's page count. Whether scanning is enabled is read from TrackingConfig, and
 * getLoggableEvent builds a one-line description.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.config.TrackingConfig;

class ScanJobDetailsUpdater extends JobDetailsUpdater{

    @Override
    protected boolean isFunctionEnabledOnDevice() {
        return TrackingConfig.getInstance().isScanTrackingEnabled();
    }

    @Override
    protected void updateJobDetailsWithEvent(TrackingEvent event, JobDetails details) {
        int count = event.getCount();

        details.appendScanDetails(
                new ScanJobDetails("", count));
    }
    
    @Override
    protected String getLoggableEvent(TrackingEvent event) {
    	
    	return new StringBuilder("Scan event - ")
		.append("Scan size: ").append(event.getScanSize()).append(", ")
		.append("Color mode: ").append(event.getColorMode()).append(", ")
		.append("Count: ").append(event.getCount()).append(", ")
		.append("User ID: ").append(event.getUserId()).toString();
    }
}
