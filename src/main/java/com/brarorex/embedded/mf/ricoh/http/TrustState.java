/*
 * Outcome of CertificateValidator.isHealthUrlTrusted; only TRUSTED counts as trusted.
 */
package com.brarorex.embedded.mf.ricoh.http;

public enum TrustState {
    TRUSTED,
    UNTRUSTED,
    HOSTNAME_MISMATCH;

    public boolean isTrusted() {
        return this == TRUSTED;
    }
}
