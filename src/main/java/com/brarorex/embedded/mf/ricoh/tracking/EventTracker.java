package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.device.DeviceFunctionStateReceiver;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public API for tracking device events and providing information on a user's job.
 */
public class EventTracker {

    private static final Logger logger = LoggerFactory.getLogger(EventTracker.class);

    /**
     * A grace period during which there may still be tracking events arriving.
     */
    private static final long JOB_COMPLETION_GRACE_PERIOD_MS = 5000;

    private static EventTracker instance;

    /**
     * Used for checking if underlying RICOH services are running when no
     * tracking event has been detected within {@link EventTracker#JOB_COMPLETION_GRACE_PERIOD_MS}.
     */
    private final ServiceStatusChecker serviceStatusChecker;

    /**
     * Holds job details for the entire device transaction.
     */
    private final JobDetails transactionJobDetails;
    private CopyJobDetailsUpdater copyJobDetailsUpdater;
    private FaxJobDetailsUpdater faxJobDetailsUpdater;
    private ScanJobDetailsUpdater scanJobDetailsUpdater;
    private ScanJobDetailsUpdater integratedScanJobDetailsUpdater;
    /**
     * The time at which a usage tracking event was last received.
     */
    private long lastUsageTime;

    private EventTracker() {
        this.serviceStatusChecker = ServiceStatusChecker.getInstance();
        this.transactionJobDetails = new JobDetails();
        this.lastUsageTime = 0;
    }

    /**
     * Lazily creates the single shared tracker; synchronized so that concurrent first calls still
     * create only one instance.
     */
    public static synchronized EventTracker getInstance() {
        if (instance == null) {
            instance = new EventTracker();
        }
        return instance;
    }

    /**
     * Print events are counted through the copy updater. Any exception is logged and swallowed, so
     * a bad event never propagates back to the sender.
     */
    void process(TrackingEvent event) {
        try {
            if (event.isPrintEvent()) {
                logger.debug("Treating print event like a copy event");
                updateJobDetails(copyJobDetailsUpdater, event);
            } else if (event.isCopyEvent()) {
                updateJobDetails(copyJobDetailsUpdater, event);
            } else if (event.isScanEvent()) {
                updateJobDetails(scanJobDetailsUpdater, event);
            } else if (event.isFaxEvent()) {
                updateJobDetails(faxJobDetailsUpdater, event);
            } else {
                logger.error("Unsupported event {}", event);
            }
        } catch (Exception e) {
            logger.error("Error processing event", e);
        }
    }

    /**
     * Integrated scan logging happens independently from the other tracking services.
     *
     * @param event The event to process
     */
    void processIntegratedScanEvent(TrackingEvent event) {
        try {
            if (event.isScanEvent()) {
                updateJobDetails(integratedScanJobDetailsUpdater, event);
            } else {
                logger.error("Unknown event {}", event);
            }
        } catch (Exception e) {
            logger.error("Error processing event", e);
        }
    }

    /**
     * The last usage time is refreshed even when the updater is null or that function's tracking
     * is disabled, so any arriving event extends the grace period.
     */
    private void updateJobDetails(JobDetailsUpdater updater, TrackingEvent event) {
        if (updater != null) {
            updater.update(event, transactionJobDetails);
        } else {
            logger.error("Unable to update job details as updater is null");
        }

        updateLastUsageTime();
    }

    /**
     * Must be synchronized against {@link EventTracker#isJobInProgress()}.
     */
    private synchronized void updateLastUsageTime() {
        lastUsageTime = System.currentTimeMillis();
    }

    /**
     * Use {@link #endDeviceMonitoring()} to retrieve job details for the entire device transaction.
     *
     * @return the total number of pages monitored
     */
    public synchronized int getTotalPages() {
        return transactionJobDetails.getTotalPages();
    }

    /**
     * Resets usage timer and transaction job details.
     */
    public synchronized void beginDeviceMonitoring() {
        logger.debug("Begin device monitoring");
        lastUsageTime = 0;
        transactionJobDetails.clear();
        resetJobDetailsUpdater();
        copyJobDetailsUpdater = new CopyJobDetailsUpdater();
        scanJobDetailsUpdater = new ScanJobDetailsUpdater();
        faxJobDetailsUpdater = new FaxJobDetailsUpdater();
        integratedScanJobDetailsUpdater = new ScanJobDetailsUpdater();
    }

    /**
     * Resets usage timer and transaction job details. Retrieves copy of transaction job details.
     *
     * @return {@link JobDetails} reflecting the entire device transaction
     */
    public JobDetails endDeviceMonitoring() {
        synchronized (this) {
            logger.debug("End device monitoring: {}", transactionJobDetails);
            // The copy is taken before clearing so the caller keeps the totals while the tracker
            // starts over empty. Dropping the updaters stops recording until the next begin.
            JobDetails jobDetails = new JobDetails(transactionJobDetails);
            transactionJobDetails.clear();
            resetJobDetailsUpdater();
            lastUsageTime = 0;

            return jobDetails;
        }
    }

    private void resetJobDetailsUpdater() {
        if (copyJobDetailsUpdater != null) {
            copyJobDetailsUpdater = null;
        }
        if (scanJobDetailsUpdater != null) {
            scanJobDetailsUpdater = null;
        }
        if (faxJobDetailsUpdater != null) {
            faxJobDetailsUpdater = null;
        }
        if (integratedScanJobDetailsUpdater != null) {
            integratedScanJobDetailsUpdater = null;
        }
    }

    /**
     * @return whether a job is considered to be in progress
     */
    public boolean isJobInProgress() {
        long requestTime;
        synchronized (this) {
            requestTime = System.currentTimeMillis();
            // Align the last recorded usage with the request time to cover the case where the system time may have changed since the last recorded usage.
            if (lastUsageTime > requestTime) {
                // Example: last usage 20000 ms and now 10000 ms sets last usage to 5000. Since
                // 5000 + 5000 is not greater than 10000, the grace period is treated as already
                // over.
                lastUsageTime = requestTime - JOB_COMPLETION_GRACE_PERIOD_MS;
            }
        }

        // In progress while less than 5000 ms have passed since the last event. With lastUsageTime
        // 0, after begin or end, this is false for any real clock.
        boolean currentlyInGracePeriod = lastUsageTime + JOB_COMPLETION_GRACE_PERIOD_MS > requestTime;

        boolean inProgress = currentlyInGracePeriod;

        // Check that the device is not secretly in the middle of a job that didn't send notifications.
        if (!inProgress && !DeviceFunctionStateReceiver.isAllFunctionsIdle()) {
            // Only reached once the grace period has passed and some function reports non-idle.
            // Checks stop at the first service found running.
            inProgress = serviceStatusChecker.isCopierRunning() || serviceStatusChecker.isUsbPrinterRunning();

            if (!inProgress) {
                inProgress = serviceStatusChecker.isScannerRunning();
            }

            if (!inProgress) {
                inProgress = serviceStatusChecker.isFaxRunning();
            }
        }

        logger.debug("Job in progress: {} Last usage: {}", inProgress, new Date(lastUsageTime));
        return inProgress;
    }

    /**
     * Null-safe; true when no copy, scan or fax entry has been recorded.
     */
    public boolean isEmpty() {
        return JobDetails.isEmpty(transactionJobDetails);
    }
}
