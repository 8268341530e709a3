/*
 * Pairs a status value with a free-text reason in a holder whose fields are final, and prints both
 * for logging.
 */
package com.brarorex.common;

/**
 * A status with a reason, for results that are more than a boolean.
 */
public class CustomResponse {
    public final CustomStatus status;
    public final String reason;

    /**
     * @param status for a quick status check on this response.
     * @param reason for some context to the response.
     */
    public CustomResponse(CustomStatus status, String reason) {
        this.status = status;
        this.reason = reason;
    }

    @Override
    public String toString() {
        // getSimpleName makes a subclass print its own name; either field may print as null.
        return getClass().getSimpleName() + "{status=" + status + ", reason=" + reason + "}";
    }
}
