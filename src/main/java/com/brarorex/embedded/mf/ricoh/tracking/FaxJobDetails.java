/*
 * Holds one fax destination and its page count. It becomes a three-item job row of type name,
 * destination (null turned into an empty string) and pages.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class FaxJobDetails extends AbstractDestinationJobDetails {
    public FaxJobDetails() {
    }

    public FaxJobDetails(String phoneNumber, int numPages) {
        super(phoneNumber, numPages);
    }

    @Override
    public Vector<Object> toJobVector() {
        final Vector<Object> newJobVector = new Vector<>(3);
        newJobVector.add(JobType.FAX.toString());
        // Address must not be null - treat it as unknown.
        newJobVector.add(StringUtils.trimToEmpty(destination));
        newJobVector.add(numPages);
        return newJobVector;
    }

    @Override
    FaxJobDetails addCount(int count) {
        // Builds a new entry rather than changing this one, so a list holding the old entry sees
        // the new total only once the entry is replaced.
        return new FaxJobDetails(destination, numPages + count);
    }
}
