/*
 * Three outcomes: accepted, refused as not acceptable, or failed inside the server.
 */
package com.brarorex.common;

/**
 * Quick status of a {@link CustomResponse}.
 */
public enum CustomStatus {
    SC_OK,
    SC_NOT_ACCEPTABLE,
    SC_INTERNAL_SERVER_ERROR
}
