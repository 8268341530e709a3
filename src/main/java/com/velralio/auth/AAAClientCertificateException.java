/*
 * Wraps a certificate parsing failure so callers handle one AAAClientException type.
 */
package com.velralio.auth;

import java.security.cert.CertificateException;

public class AAAClientCertificateException extends AAAClientException {

    public AAAClientCertificateException(CertificateException e) {
        super(e);
    }
}
