/*
 * Adapts the AAA service's binder API to plain Java types: users and credentials become
 * Hashtables, certificate bytes become an X509Certificate, and signing passes bytes through. Every
 * binder RemoteException is rethrown as AAAClientRemoteException. Built with a null API, it
 * answers without any remote call: null for lookups and an empty array for sign.
 */
package com.velralio.auth;

import android.os.RemoteException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class AAAClientProvider implements IAAAClientProvider {

    private static final Logger LOG = LoggerFactory.getLogger(AAAClientProvider.class);
    /**
     * Null before the service connects; the connection then builds a new provider around the real
     * API.
     */
    private final AAAServiceClientApi aaaServiceClientApi;

    AAAClientProvider(AAAServiceClientApi aaaServiceClientApi) {
        this.aaaServiceClientApi = aaaServiceClientApi;
    }

    @Override
    public Hashtable<String, Object> getUser() throws AAAClientException {
        // Stays null when there is no API or the service returns no user.
        Hashtable<String, Object> user = null;
        if (aaaServiceClientApi != null) {
            try {
                User u = aaaServiceClientApi.getUser();
                if (null != u) {
                    user = u.asHashtable();
                }
            } catch (RemoteException e) {
                // Wrapped so callers only deal with AAAClientException subtypes.
                throw new AAAClientRemoteException(e);
            }
        }
        LOG.debug("#getUser: {}", user);
        return user;
    }

    @Override
    public Hashtable<String, Object> getCredentialInfo() throws AAAClientException {
        Hashtable<String, Object> credentialInfo = null;
        if (aaaServiceClientApi != null) {
            try {
                // Same null rules as getUser, using the credential's Hashtable form.
                Credential ci = aaaServiceClientApi.getUserCredential();
                if (null != ci) {
                    credentialInfo = ci.asHashtable();
                }
            } catch (RemoteException e) {
                throw new AAAClientRemoteException(e);
            }
        }
        LOG.debug("#getCredentialInfo: {}", credentialInfo);
        return credentialInfo;
    }

    @Override
    public X509Certificate getCertificate() throws AAAClientException {
        X509Certificate x509Cert = null;
        if (aaaServiceClientApi != null) {
            try {
                byte[] certificate = aaaServiceClientApi.getCertificate("");
                // Null or zero-length bytes leave the result null instead of causing a parse
                // error.
                if (certificate != null && certificate.length > 0) {
                    x509Cert = toX509CertificateReturnValue(new ByteArrayInputStream(certificate));
                }
            } catch (RemoteException e) {
                throw new AAAClientRemoteException(e);
            }
        }
        LOG.debug("#getCertificate: {}", x509Cert);
        return x509Cert;
    }

    @Override
    public byte[] sign(byte[] data) throws AAAClientException {
        // Starts empty, not null; it stays empty, with no remote call, when there is no API or
        // data is null or empty.
        byte[] signedData = new byte[0];
        if (aaaServiceClientApi != null && data != null && data.length > 0) {
            try {
                signedData = aaaServiceClientApi.sign(data);
            } catch (RemoteException e) {
                throw new AAAClientRemoteException(e);
            }
        }
        // Only the call is logged, not the signed bytes.
        LOG.debug("#sign");
        return signedData;
    }

    @Override
    public IGSSAPIContextInfo getGSSAPIContextInfo(String serviceName, String serverName) throws AAAClientException {
        LOG.debug("#getGSSAPIContextInfo");
        GSSAPIContextInfo gssapiContextInfo;

        boolean isServiceNameEmpty = null == serviceName || serviceName.isEmpty();
        boolean isServerNameEmpty = null == serverName || serverName.isEmpty();

        // A missing API or a null or empty service or server name gives null without a remote
        // call.
        if (aaaServiceClientApi == null || isServiceNameEmpty || isServerNameEmpty) {
            gssapiContextInfo = null;
        } else {
            try {
                gssapiContextInfo = aaaServiceClientApi.getGSSAPIContextInfo(serviceName, serverName);
            } catch (RemoteException e) {
                throw new AAAClientRemoteException(e);
            }
        }

        return gssapiContextInfo;
    }

    private static X509Certificate toX509CertificateReturnValue(InputStream in) throws AAAClientCertificateException {
        try {
            LOG.debug("#toX509CertificateReturnValue");
            // generateCertificate reads one DER or PEM-encoded certificate from the stream; a
            // parse failure becomes AAAClientCertificateException.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            return (X509Certificate) cf.generateCertificate(in);
        } catch (CertificateException e) {
            throw new AAAClientCertificateException(e);
        }
    }

}
