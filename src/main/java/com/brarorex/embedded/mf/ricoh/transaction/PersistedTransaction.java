/*
 * Holds a device transaction and the tracking events read back for it from storage; the queue
 * checks isValid, then calls toIncompleteTransaction, which rebuilds job details from the events.
 */
package com.brarorex.embedded.mf.ricoh.transaction;

import com.brarorex.embedded.mf.ricoh.tracking.JobDetailsReconstructor;
import com.brarorex.embedded.mf.ricoh.tracking.TrackingEvent;

import java.util.ArrayList;
import java.util.List;

class PersistedTransaction {

    private final DeviceTransaction transaction;
    private final List<TrackingEvent> events;

    public PersistedTransaction(DeviceTransaction transaction) {
        this.transaction = transaction;
        this.events = new ArrayList<>();
    }

    /**
     * Null events are dropped rather than stored.
     */
    public void addEvent(TrackingEvent event) {
        if (event != null) {
            events.add(event);
        }
    }

    public List<TrackingEvent> getEvents() {
        return events;
    }

    public IncompleteTransaction toIncompleteTransaction() {
        return new IncompleteTransaction(transaction, JobDetailsReconstructor.reconstruct(events));
    }

    /**
     * A missing transaction or empty ID fails here, and the queue then deletes the stored file.
     */
    public boolean isValid() {
        return transaction != null && !transaction.getTransactionId().isEmpty();
    }
}
