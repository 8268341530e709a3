/*
 * An immutable-style copy record that adds a page count to the price line's paper size, duplex and
 * grayscale fields. addCount returns a new object instead of changing this one, and getPriceLine
 * drops the count. equals and hashCode use all four fields, so the same price line with different
 * page counts compares unequal.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class CopyDetails extends PriceLine {

    int numPages;

    public CopyDetails() {
        numPages = 0;
    }

    public CopyDetails(String paperSize, boolean duplex, boolean grayscale, int numPages) {
        super(paperSize, duplex, grayscale);
        this.numPages = numPages;
    }

    // copy constructor
    CopyDetails(CopyDetails copy) {
        this(copy.paperSize, copy.duplex, copy.grayscale, copy.numPages);
    }

    /**
     * For example, A4 simplex colour with 3 pages, after addCount(2), gives a new object with 5
     * pages, and the original still has 3.
     */
    CopyDetails addCount(int pages) {
        return new CopyDetails(this.paperSize, this.duplex, this.grayscale, this.numPages + pages);
    }

    PriceLine getPriceLine() {
        return new PriceLine(this.paperSize, this.duplex, this.grayscale);
    }

    /**
     * Fixed order of type COPY, paper size (null becomes empty), duplex, grayscale and pages.
     * Readers of the vector depend on these positions.
     */
    public Vector<Object> toJobVector() {
        Vector<Object> copyJob = new Vector<>(5);
        copyJob.add(JobType.COPY.toString());
        copyJob.add(StringUtils.trimToEmpty(paperSize));
        copyJob.add(duplex);
        copyJob.add(grayscale);
        copyJob.add(numPages);
        return copyJob;
    }

    public int getPages() {
        return numPages;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false. A subclass instance with
        // the same fields compares equal.
        if (!(obj instanceof CopyDetails)) {
            return false;
        } else {
            CopyDetails rhs = (CopyDetails) obj;
            return new EqualsBuilder().append(this.paperSize, rhs.paperSize)
                    .append(this.duplex, rhs.duplex).append(this.grayscale, rhs.grayscale)
                    .append(this.numPages, rhs.numPages).isEquals();
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hash codes.
        return new HashCodeBuilder(7417, 1697).append(this.paperSize).append(duplex).append(grayscale).append(numPages).toHashCode();
    }

    @Override
    public synchronized String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("paperSize", paperSize)
                .append("duplex", duplex)
                .append("grayscale", grayscale)
                .append("numPages", numPages)
                .toString();
    }
}
