/*
 * Scan job record made of a destination and a page count. toJobVector turns it into a row of type
 * name, trimmed destination and count. addCount returns a new record and leaves this one
 * unchanged.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class ScanJobDetails extends AbstractDestinationJobDetails {

    public ScanJobDetails() {
        super();
    }

    public ScanJobDetails(String destination, int numPages) {
        super(destination, numPages);
    }

    @Override
    public Vector<Object> toJobVector() {
        Vector<Object> jobVector = new Vector<Object>(3);
        jobVector.add(JobType.SCAN.toString());
        jobVector.add(StringUtils.trimToEmpty(this.destination));
        jobVector.add(this.numPages);
        return jobVector;
    }

    @Override
    ScanJobDetails addCount(int amount) {

        return new ScanJobDetails(this.destination, this.numPages + amount);
    }
}
