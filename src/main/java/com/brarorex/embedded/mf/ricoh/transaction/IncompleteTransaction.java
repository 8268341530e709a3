/*
 * Pairs a device transaction with job details rebuilt from its tracking events, so the
 * failed-transaction queue can store, key and retry an unfinished job by its transaction ID.
 */
package com.brarorex.embedded.mf.ricoh.transaction;

import com.brarorex.embedded.mf.ricoh.tracking.JobDetails;

/**
 * Represents a job that has been set-up,and tracked, but not closed or tracked
 * out.
 */
public class IncompleteTransaction {

    private DeviceTransaction deviceTransaction;
    private JobDetails jobDetails;

    public IncompleteTransaction() {
    }

    public IncompleteTransaction(DeviceTransaction deviceTransaction, JobDetails jobDetails) {
        this.deviceTransaction = deviceTransaction;
        this.jobDetails = jobDetails;
    }

    public DeviceTransaction getDeviceTransaction() {
        return deviceTransaction;
    }

    public String getTransactionId() {
        return deviceTransaction.getTransactionId();
    }

    public JobDetails getJobDetails() {
        return jobDetails;
    }

    /**
     * A null device transaction or empty job details counts as empty; the queue's add and remove
     * ignore such records, which matters because getTransactionId would throw on a null device
     * transaction.
     */
    public boolean isEmpty() {
        return deviceTransaction == null || JobDetails.isEmpty(jobDetails);
    }

}
