/*
 * Unchecked ConnectionException with a fixed message that keeps the given cause.
 */
package com.brarorex.embedded.mf.ricoh.http;

public class TransactionException extends ConnectionException {

    public TransactionException(Throwable cause) {
        super("The transaction is unknown on the server.", cause);
    }
}
