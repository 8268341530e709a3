/*
 * Rebuilds job details from a list of tracking events by sending each one to a fresh copy, scan or
 * fax updater, with print events counted as copies. It calls each updater's update step directly.
 * So the tracking config checks, event logging and transaction persistence of the updaters' normal
 * path do not happen here.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reconstructs {@link JobDetails} from {@link TrackingEvent}s
 */
public class JobDetailsReconstructor {
    private static final Logger logger = LoggerFactory.getLogger(JobDetailsReconstructor.class);

    private JobDetailsReconstructor() {
    }

    public static JobDetails reconstruct(List<TrackingEvent> events) {
        JobDetails jobDetails = new JobDetails();

        // A null or empty list gives empty details rather than null.
        if (events != null && !events.isEmpty()) {
            final CopyJobDetailsUpdater copyJobDetailsUpdater = new CopyJobDetailsUpdater();
            final ScanJobDetailsUpdater scanJobDetailsUpdater = new ScanJobDetailsUpdater();
            final FaxJobDetailsUpdater faxJobDetailsUpdater = new FaxJobDetailsUpdater();

            for (TrackingEvent event : events) {
                try {
                    // An event of no known kind falls through every branch and is dropped without
                    // logging.
                    if (event.isCopyEvent() || event.isPrintEvent()) {
                        copyJobDetailsUpdater.updateJobDetailsWithEvent(event, jobDetails);
                    } else if (event.isScanEvent()) {
                        scanJobDetailsUpdater.updateJobDetailsWithEvent(event, jobDetails);
                    } else if (event.isFaxEvent()) {
                        faxJobDetailsUpdater.updateJobDetailsWithEvent(event, jobDetails);
                    }
                } catch (Exception e) {
                    // This shouldn't stop reconstruction of other events
                    logger.error("Skipping event due to an error during job details reconstruction", e);
                }
            }
        }

        return jobDetails;
    }
}
