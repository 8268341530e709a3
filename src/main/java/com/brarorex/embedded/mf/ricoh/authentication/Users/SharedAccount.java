package com.brarorex.embedded.mf.ricoh.authentication.Users;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * No constructor or setter here assigns the fields. An instance made with new has a null id and
 * comment and invoiced false.
 */
public class SharedAccount {

    private String sharedAccountId;
    /**
     * The comment may be null if one is not set.
     */
    private String comment;
    private boolean invoiced;

    /**
     * Gets the shared account id.
     *
     * @return the shared account id.
     */
    public String getSharedAccountId() {
        return sharedAccountId;
    }

    /**
     * Gets the shared account comment.
     *
     * @return The comment which may be null if unset.
     */
    public String getComment() {
        return comment;
    }

    /**
     * Gets a value indicating whether this shared account is invoiced.
     *
     * @return a value indicating whether this shared account is invoiced.
     */
    public boolean isInvoiced() {
        return invoiced;
    }

    @Override
    public String toString() {
        // ToStringBuilder prints a null comment as <null> instead of throwing.
        return new ToStringBuilder(this)
                .append("sharedAccountId", sharedAccountId)
                .append("comment", comment)
                .append("invoiced", invoiced)
                .toString();
    }
}
