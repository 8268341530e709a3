/*
 * Unchecked ConnectionException subtype built from a message alone, so its cause is null.
 */
package com.brarorex.embedded.mf.ricoh.http;

public class InvalidServerSessionException extends ConnectionException {
    
    public InvalidServerSessionException(String message) {
        super(message);
    }

}
