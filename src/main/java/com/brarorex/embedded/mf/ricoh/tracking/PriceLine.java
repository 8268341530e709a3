/*
 * Value key for one price combination of paper size, duplex and grayscale; equals and hashCode
 * both cover all three fields, so equal lines hash alike and work as map keys.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

class PriceLine {
    String paperSize;
    boolean duplex;
    boolean grayscale;

    /**
     * Describes a grayscale simplex line with an empty size.
     */
    PriceLine() {
        this.paperSize = "";
        this.duplex = false;
        this.grayscale = true;
    }

    PriceLine(String paperSize, boolean duplex, boolean grayscale) {
        // Trims and upper-cases the size, and a null size becomes empty, so " a4 " and "A4" make
        // equal lines.
        this.paperSize = StringUtils.upperCase(StringUtils.trimToEmpty(paperSize));
        this.duplex = duplex;
        this.grayscale = grayscale;
    }

    //grayscale true will mean no color.
    public boolean isGrayscale() {
        return grayscale;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof PriceLine))
            return false;

        final PriceLine other = (PriceLine) obj;

        return new EqualsBuilder()
                .append(this.paperSize, other.paperSize)
                .append(this.duplex, other.duplex)
                .append(this.grayscale, other.grayscale)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(5623, 5099)
                .append(paperSize)
                .append(duplex)
                .append(grayscale)
                .toHashCode();
    }

    @Override
    public synchronized String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                .append("paperSize", paperSize)
                .append("duplex", duplex)
                .append("grayscale", grayscale)
                .toString();
    }
}
