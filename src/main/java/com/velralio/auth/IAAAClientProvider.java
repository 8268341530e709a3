/*
 * Declares what a client can ask of the AAA service's active provider: user fields, credential
 * fields, the certificate, signing and GSSAPI context info. Every call may throw
 * AAAClientException.
 */
package com.velralio.auth;

import java.security.cert.X509Certificate;
import java.util.Hashtable;

/**
 * Client side access to the AAA service's active provider.
 */
public interface IAAAClientProvider {

    /**
     * @return the user's fields, or null when the service is not connected
     */
    Hashtable<String, Object> getUser() throws AAAClientException;

    /**
     * @return the credential's fields, or null when the service is not connected
     */
    Hashtable<String, Object> getCredentialInfo() throws AAAClientException;

    /**
     * @return the user's public key certificate, or null when there is none
     */
    X509Certificate getCertificate() throws AAAClientException;

    byte[] sign(byte[] data) throws AAAClientException;

    IGSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String serverName) throws AAAClientException;
}
