/*
 * Probes a server's health endpoint to decide whether its TLS certificate is trusted or matches a
 * configured pin. isHealthUrlTrusted goes through HttpRequest's shared client, so its answer
 * reflects HybridTrustManager and that client's hostname verifier.
 * validateFingerPrintHealthEndPoint instead reads the raw chain through
 * OkHttpSPKIExtractor.getPins, with no trust check, and compares the pins itself. checkExpiration
 * is the common validity-period check, also called during handshakes by the shared client and the
 * trust manager.
 */
package com.brarorex.embedded.mf.ricoh.http;

import com.brarorex.common.CertValidationResponse;
import com.brarorex.common.CertificateInfo;
import com.brarorex.common.CustomStatus;
import com.brarorex.embedded.mf.ricoh.common.PathKey;
import com.brarorex.embedded.mf.ricoh.config.ServerConfig;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.exception.ServerNotConfiguredException;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateValidator {

    private final static Logger logger = LoggerFactory.getLogger(CertificateValidator.class);

    /**
     * Logs, then turns either validity exception into a plain CertificateException, so callers
     * catch one type; a certificate valid right now returns silently.
     */
    public static void checkExpiration(X509Certificate cert, String host) throws CertificateException {
        try {
            cert.checkValidity();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            logger.error("Certificate validity check failed for {}: {}", host, e.getMessage());
            throw new CertificateException("Certificate validity check failed: " + e.getMessage(), e);
        }
    }

    public static TrustState isHealthUrlTrusted(ServerConfig serverConfig) throws IOException, ServerNotConfiguredException {
        String validationUrl = serverConfig.constructURL(PathKey.HEALTH_API);
        Request request = new Request.Builder()
                .url(validationUrl)
                .build();

        // Any completed exchange, whatever its status code, means the handshake passed, so the
        // response is only closed. An SSLPeerUnverifiedException comes from the client's hostname
        // verifier returning false, and an SSLHandshakeException from the trust manager rejecting
        // the chain. Other IOExceptions, such as a refused connection, propagate to the caller.
        try (Response response = HttpRequest.getOkHttpClient().newCall(request).execute()) {
            return TrustState.TRUSTED;
        } catch (SSLPeerUnverifiedException e) {
            logger.debug("Peer verification failed (hostname mismatch): {}", e.getMessage());
            return TrustState.HOSTNAME_MISMATCH;
        } catch (SSLHandshakeException e) {
            logger.debug("Trust verification failed (untrusted certificate): {}", e.getMessage());
            return TrustState.UNTRUSTED;
        }
    }

    /**
     * Never throws: every failure, including a non-2xx health reply that makes getPins throw,
     * becomes an SC_INTERNAL_SERVER_ERROR response carrying the exception message.
     */
    public static CertValidationResponse validateFingerPrintHealthEndPoint(ServerConfig serverConfig, String fingerPrint) {
        try {
            logger.debug("Check certificate validation");
            String validationUrl = serverConfig.constructURL(PathKey.HEALTH_API);
            logger.debug("Certificate validation with health endpoint {} ", validationUrl);

            OkHttpSPKIExtractor.PinExtractionResult extraction = OkHttpSPKIExtractor.getPins(validationUrl);
            String hostname = serverConfig.getConfigurationStringValue(ServerConfigurationKey.HOST);

            // With a pin given, an expired or not-yet-valid leaf is rejected before any pin is
            // compared, so a matching pin cannot accept an out-of-date certificate.
            if (StringUtils.isNotBlank(fingerPrint)) {
                logger.debug("Certificate validation with fingerprint {}", fingerPrint);
                if (extraction.leafCertificate != null) {
                    try {
                        checkExpiration(extraction.leafCertificate, hostname);
                    } catch (CertificateException e) {
                        logger.error("Certification validation failed during fingerprint pinning", e);
                        return new CertValidationResponse(CustomStatus.SC_NOT_ACCEPTABLE, e.getMessage(), new CertificateInfo(extraction.leafCertificate, validationUrl));
                    }
                }

                // Any certificate in the served chain may match, not only the leaf; for example, a
                // pin of the issuing CA accepts every leaf it signed.
                for(String fp : extraction.pins) {
                    if(fp.equals(fingerPrint)) {
                        return new CertValidationResponse(CustomStatus.SC_OK, "OK");
                    }
                }
                if(extraction.leafCertificate != null) {
                    return new CertValidationResponse(CustomStatus.SC_NOT_ACCEPTABLE, "Fingerprint pinning failed", new CertificateInfo(extraction.leafCertificate, validationUrl));
                }
            }

            // A non-null leaf combined with a fingerprint has already returned above, so only a
            // blank fingerprint gets here with a leaf. The leaf's details are returned with the
            // rejection; with no leaf at all the result is SC_INTERNAL_SERVER_ERROR.
            if(extraction.leafCertificate != null) {
                return new CertValidationResponse(CustomStatus.SC_NOT_ACCEPTABLE, "No fingerprint configured", new CertificateInfo(extraction.leafCertificate, validationUrl));
            }

            return new CertValidationResponse(CustomStatus.SC_INTERNAL_SERVER_ERROR, "Unable to obtain certificate");

        } catch(Exception e) {
            logger.debug("Certification error", e);
            return new CertValidationResponse(CustomStatus.SC_INTERNAL_SERVER_ERROR, e.getMessage());
        }
    }
}
