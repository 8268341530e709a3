/*
 * Base for per-function updaters that fold tracking events into job details. Subclasses say
 * whether their function is tracked, how an event changes the details and how to log it. update
 * then records the event on the current device transaction, if there is one, after the details
 * change.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import com.brarorex.embedded.mf.ricoh.transaction.DeviceTransaction;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionPersister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class JobDetailsUpdater {
    protected final Logger logger;

    protected JobDetailsUpdater() {
        // Uses the runtime class, so log lines name the concrete updater.
        this.logger = LoggerFactory.getLogger(getClass());
    }

    void update(TrackingEvent event, JobDetails jobDetails) {
        boolean processed = processDetectionEvent(event, jobDetails);
        if (!processed) {
            return;
        }

        DeviceTransaction currentTx = TransactionManager.getInstance().getCurrentTransaction();
        if (currentTx != null) {
            TransactionPersister.append(currentTx, event);
        }

        logger.debug("Job so far: {}", jobDetails);
    }

    private boolean processDetectionEvent(TrackingEvent event, JobDetails jobDetails) {
        // When the function is not tracked, the event is not logged, counted or persisted.
        if (!isFunctionEnabledOnDevice()) {
            return false;
        }

        logEvent(event);
        updateJobDetailsWithEvent(event, jobDetails);

        return true;
    }

    private void logEvent(TrackingEvent event) {
        logger.debug(getLoggableEvent(event));
    }

    protected abstract boolean isFunctionEnabledOnDevice();

    protected abstract void updateJobDetailsWithEvent(TrackingEvent event, JobDetails jobDetails);

    protected abstract String getLoggableEvent(TrackingEvent event);
}
