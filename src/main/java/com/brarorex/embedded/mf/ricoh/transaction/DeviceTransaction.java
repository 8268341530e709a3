package com.brarorex.embedded.mf.ricoh.transaction;

import java.util.Map;

/**
 * Immutable value for one device session. Every field is final and set once by a constructor.
 */
public class DeviceTransaction {

    private final String transactionId;
    private final String username;
    private final String sharedAccountId;
    private final String comment;
    private final boolean invoiced;

    /**
     * Builds an all-empty transaction with invoiced false. PersistedTransaction.isValid rejects it
     * because its ID is empty.
     */
    public DeviceTransaction() {
        this.transactionId = "";
        this.username = "";
        this.sharedAccountId = "";
        this.comment = "";
        this.invoiced = false;
    }

    /**
     * Private constructor used by fromMap.
     */
    private DeviceTransaction(String transactionId, String username, String sharedAccountId, String comment,
            boolean invoiced) {
        this.transactionId = transactionId;
        this.username = username;
        this.sharedAccountId = sharedAccountId;
        this.comment = comment;
        this.invoiced = invoiced;
    }

    /**
     * Hydrates a DeviceTransaction from a map of native values.
     *
     * Only the transaction ID is read from the map (key `transactionId`);
     * the remaining values are provided by the caller.
     *
     * @param nativeMap The map containing native transaction details.
     * @param username The user's name.
     * @param sharedAccountId The shared account ID.
     * @param comment Optional comment.
     * @param invoiced Is invoiced status (null is treated as false).
     * @return A new DeviceTransaction instance; the transaction ID is empty
     * if 'transactionId' is missing from the map.
     */
    public static DeviceTransaction fromMap(Map<String, Object> nativeMap, String username, String sharedAccountId, String comment, Boolean invoiced) {
        // 1. Extract values using standard Java casting/boxing
        String transactionId = (String) nativeMap.get("transactionId");

        // 2. Default a missing transaction ID to empty
        if (transactionId == null) {
            // An empty ID makes PersistedTransaction.isValid false, so the queue deletes such a
            // file on recovery instead of retrying it.
            transactionId = "";
        }

        // Only the transaction ID and invoiced get defaults. Username, sharedAccountId and comment
        // are stored as given, null included. A non-String under "transactionId" throws
        // ClassCastException from the cast above.
        return new DeviceTransaction(
                // 3. Assign final fields
                transactionId,
                username,
                sharedAccountId,
                comment,
                // Optional boolean field: invoiced (use provided value or default to false)
                invoiced != null && invoiced
        );
    }

    /**
     * Unique ID for the device session.
     *
     * @return Transaction ID
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * @return User Principal.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @return Shared Account Id
     */
    public String getSharedAccountId() {
        return this.sharedAccountId;
    }

    /**
     * @return Comment Free text comment.
     */
    public String getComment() {
        return this.comment;
    }

    /**
     * Indicate that the job should be marked as invoiced.
     *
     * @return Returns true if the job is to be marked as invoiced.
     */
    public boolean isInvoiced() {
        return invoiced;
    }
}
