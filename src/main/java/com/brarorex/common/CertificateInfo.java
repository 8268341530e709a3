/*
 * Turns an X509Certificate and the URL where it was met into strings an admin can read: subject,
 * issuer, validity dates and a public-key fingerprint. Every field is computed once in the
 * constructor and is final. The raw certificate is kept but marked transient, so serialization
 * skips it. calculateFingerprint and bytesToHex are static, so they can be used without an
 * instance.
 */
package com.brarorex.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;

/**
 * <p>
 * This class provides information on a SSL certificate that either has an
 * invalid trust chain or was named differently to the server issuing the
 * certificate. As a result this certificate needs to be accepted by an admin to
 * offer the holder of the certificate trust to communicate with the server,
 * rather than the default not trusted.
 */
public class CertificateInfo {
    /**
     * The certificate itself (not serialized).
     */
    public final transient X509Certificate certificate;
    /**
     * The URL the certificate is providing trust to (communicate with).
     */
    public final String url;
    /**
     * The subject field of the certificates typically containing information like
     * country, organisation, etc.
     */
    public final String subjectDN;
    /**
     * The issuer of the certificates, or in other words the certificate authority.
     */
    public final String issuerDN;
    /**
     * A finger print for the certificate might help admins identify this
     * certificate.
     */
    public final String fingerprint;
    /**
     * Indicates when this certificate first became valid to use.
     */
    public final String validFrom;
    /**
     * Indicates when this certificate will no longer be valid to use, generally
     * this date indicates when the certificate will expire.
     */
    public final String validTo;

    /**
     * precalculated hex characters for calculating finger print.
     */
    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Parses the certificate into this model.
     */
    public CertificateInfo(final X509Certificate certificate, final String url) {
        this.subjectDN = certificate.getSubjectDN().toString();
        this.issuerDN = certificate.getIssuerDN().toString();
        // Hashes only the public key, so a reissued certificate with the same key keeps the same
        // fingerprint.
        this.fingerprint = calculateFingerprint(certificate);
        // Uses the default locale and time zone at construction time; DateFormat.format accepts
        // the millisecond long from getTime() as a Number.
        final DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
        this.validFrom = dateFormat.format(certificate.getNotBefore().getTime());
        this.validTo = dateFormat.format(certificate.getNotAfter().getTime());

        this.certificate = certificate;
        this.url = url;
    }

    /**
     * @return the SHA-256 digest of the cert's encoded public key as a hex String
     *         that can be shown to admins.
     */
    public static String calculateFingerprint(final X509Certificate certificate) {
        try {
            byte[] publicKey = certificate.getPublicKey().getEncoded();
            // SHA-256 yields 32 bytes, which bytesToHex turns into 64 lowercase hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey);
            return bytesToHex(digest);
        } catch (NoSuchAlgorithmException ex) {
            // Returns a readable marker instead of throwing, so the constructor still completes
            // when the algorithm is unavailable.
            return "ERROR: SHA-256 Not Found";
        }
    }

    /**
     * Converts bytes to be easier to use.
     *
     * @return a hex string
     */
    private static String bytesToHex(final byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            // Null or empty input yields an empty string rather than null.
            return "";
        }

        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masks off the sign so that negative bytes index correctly. Byte 0xFA is -6 and
            // becomes 250; 250 >>> 4 = 15 gives 'f' and 250 & 0x0F = 10 gives 'a'.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Returns the authority part of the stored URL: the host plus the port if there is one. For
     * example, host srv with port 9192 gives srv:9192, and a malformed URL yields null.
     */
    public String getServerUrl() {
        try {
            return new URL(this.url).getAuthority();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
