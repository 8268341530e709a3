/*
 * Unchecked base for this package's HTTP errors; it keeps its cause in its own field, which
 * getCause returns.
 */
package com.brarorex.embedded.mf.ricoh.http;

public class ClientException extends RuntimeException {
    private final Throwable cause;

    ClientException(String message, Throwable cause) {
        super(message);
        this.cause = cause;
    }
    
    @Override
    public final synchronized Throwable getCause() {
        return cause;
    }
    
}
