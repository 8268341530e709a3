/*
 * Checked base exception for the AAA client; subclasses carry remote-call and certificate failures
 * as causes.
 */
package com.velralio.auth;

public class AAAClientException extends Exception {

    public AAAClientException(String message) {
        super(message);
    }

    public AAAClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public AAAClientException(Throwable cause) {
        super(cause);
    }
}
