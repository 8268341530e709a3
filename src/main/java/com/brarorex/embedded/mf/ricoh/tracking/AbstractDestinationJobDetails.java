/*
 * Base for job details made of a destination and a page count, with subclasses supplying addCount
 * and the job-vector form. The no-argument constructor starts with an empty destination and zero
 * pages. The copy constructor copies both fields.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.Vector;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public abstract class AbstractDestinationJobDetails {
    String destination;
    int numPages;

    public AbstractDestinationJobDetails() {
        destination = "";
        numPages = 0;
    }

    public AbstractDestinationJobDetails(String destination, int numPages) {
        this.destination = destination;
        this.numPages = numPages;
    }

    // copy constructor
    AbstractDestinationJobDetails(AbstractDestinationJobDetails copy) {
        this(copy.destination, copy.numPages);
    }

    /**
     * Each subclass defines how pages are added to its details and what object comes back.
     */
    abstract AbstractDestinationJobDetails addCount(int pages);

    /**
     * Each subclass defines the field order of its own job vector.
     */
    public abstract Vector<Object> toJobVector();

    public int getPages() {
        return numPages;
    }

    @Override
    public synchronized String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("destination", destination)
                .append("numPages", numPages)
                .toString();
    }
}
