/*
 * Unchecked error for failed server communication, with a cause-only constructor that wraps an
 * IOException.
 */
package com.brarorex.embedded.mf.ricoh.http;

import java.io.IOException;

public class ConnectionException extends ClientException {
    
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        this(message, null);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Prefixes the cause's message, so "timeout" becomes "Error communicating with server:
     * timeout".
     */
    public ConnectionException(IOException cause) {
        this("Error communicating with server: " + cause.getMessage(), cause);
    }
}
