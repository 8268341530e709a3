/*
 * A checked exception whose only state is the message handed to Exception.
 */
package com.velralio.auth;

/**
 * Thrown when the AAA service cannot be reached.
 */
public class AAAServiceException extends Exception {

    public AAAServiceException(String message) {
        super(message);
    }
}
