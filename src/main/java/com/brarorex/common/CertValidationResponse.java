/*
 * Carries the outcome of a certificate trust check. It holds a status and message from
 * CustomResponse and, when present, the certificate details an admin would review before accepting
 * the certificate.
 */
package com.brarorex.common;

/**
 * Represents the response of a certificate validation check,
 * including the status code, status message, and certificate info if available.
 */
public class CertValidationResponse extends CustomResponse {
    /**
     * Info of SSL certificate that needs to be accepted to get trust to connect.
     */
    public CertificateInfo certificateInfo = null;

    /**
     * @param customStatus  for a quick status check on this custom response.
     * @param statusMessage for some context to the response.
     */
    public CertValidationResponse(CustomStatus customStatus, String statusMessage) {
        // Leaves certificateInfo null; this form is used when there is no certificate to present.
        super(customStatus, statusMessage);
    }

    /**
     * @param customStatus  for a quick status check on this custom response.
     * @param statusMessage for some context to the response.
     * @param certificateInfo the certificate info for certificate acceptance.
     */
    public CertValidationResponse(CustomStatus customStatus, String statusMessage,
                                  CertificateInfo certificateInfo) {
        super(customStatus, statusMessage);
        this.certificateInfo = certificateInfo;
    }

    /**
     * True only for SC_OK; any other status counts as untrusted, even when certificate info is
     * attached.
     */
    public boolean isTrusted() {
        return (this.status == CustomStatus.SC_OK);
    }
}
