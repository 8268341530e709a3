/*
 * Connection modes kept in the server configuration. Gson stores them by constant name, and the
 * text given to each constant is not kept.
 */
package com.brarorex.embedded.mf.ricoh.config;

public enum SecureConnectionType {
    HTTP("http"),
    HTTPS("https"),
    HTTPS_PINNED("https-pinned");

    SecureConnectionType(String scheme) {
    }
}
