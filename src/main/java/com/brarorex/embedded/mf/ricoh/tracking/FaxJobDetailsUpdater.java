/*
 * Turns fax send events into fax entries, only while fax tracking is on in the tracking config;
 * that check and the event logging are run by the base updater.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.config.TrackingConfig;

class FaxJobDetailsUpdater extends JobDetailsUpdater {
    @Override
    protected boolean isFunctionEnabledOnDevice() {
        return TrackingConfig.getInstance().isFaxTrackingEnabled();
    }

    @Override
    protected void updateJobDetailsWithEvent(final TrackingEvent event, final JobDetails jobDetails) {
        final int sendPagesPerDestination = event.getSendCount();
        final int numDestinations = event.getCount();
        // Pages per destination times destinations: 3 pages sent to 2 numbers counts as 6. Since
        // every entry made here has an empty destination, all fax events merge into one running
        // entry.
        final int totalPages = sendPagesPerDestination * numDestinations;
        // The event carries no fax number/uri, so we treat it as unknown.
        jobDetails.appendFaxDetails(new FaxJobDetails("", totalPages));
    }

    @Override
    protected String getLoggableEvent(final TrackingEvent event) {
        return "Fax send event - Line type: " + event.getLineType()
                + ", Send count: " + event.getSendCount()
                + ", Send time: " + event.getSendTime()
                + ", Count: " + event.getCount()
                + ", User ID: " + event.getUserId();
    }
}
