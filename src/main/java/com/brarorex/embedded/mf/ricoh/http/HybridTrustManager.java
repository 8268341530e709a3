/*
 * Trust manager that HttpRequest installs in its shared client, so every TLS handshake of that
 * client passes through checkServerTrusted. When the platform rejects a chain, it reads the pin
 * and host from the server configuration held by MFApplication's controller. It then checks the
 * leaf with CertificateValidator.checkExpiration and hashes certificates with
 * OkHttpSPKIExtractor.getSPKIPin, the same pin format that the hostname verifier and the
 * health-endpoint check compare.
 */
package com.brarorex.embedded.mf.ricoh.http;

import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.security.KeyStore;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom TrustManager that first attempts to validate a certificate using the
 * device's system trust store. If that fails, it checks the leaf certificate's
 * validity period and accepts the chain if a certificate in it matches the
 * configured SPKI fingerprint pin and each certificate before it is signed by the next.
 *
 */
public class HybridTrustManager implements X509TrustManager {
    private final static Logger logger = LoggerFactory.getLogger(HybridTrustManager.class);

    private final X509TrustManager systemTrustManager;

    /**
     * Constructs a HybridTrustManager.
     * @throws Exception if the system's X509TrustManager cannot be initialized.
     */
    public HybridTrustManager() throws Exception {
        // Initialize the system's default TrustManager
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null); // Initialise with a null keystore to get the system default.
        // Takes the first manager the default factory returns, cast to X509TrustManager; all three
        // interface methods delegate to it for anything the pin fallback does not decide.
        this.systemTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
        // Delegate client validation to the system trust manager
        this.systemTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
        try {
            // FIRST STEP: Try validation with the system's trust manager.
            this.systemTrustManager.checkServerTrusted(chain, authType);
            logger.info("System trust successful.");
        } catch (java.security.cert.CertificateException systemException) {
            // SECOND STEP: If system validation fails, try fingerprint pinning on specified certificates in chain
            logger.warn("System trust failed. Falling back to Fingerprint Pinning...");

            // Read on each failing handshake; with no pin configured, equals never matches and the
            // chain is rejected after the expiration check.
            String acceptedPin = MFApplication.getController().getServerConfig().getConfigurationStringValue(ServerConfigurationKey.ACCEPTED_FINGER_PRINT);
            String hostname = MFApplication.getController().getServerConfig().getConfigurationStringValue(ServerConfigurationKey.HOST);

            // An expired or not-yet-valid leaf throws here, before any pin is compared, so no pin
            // can accept it.
            CertificateValidator.checkExpiration(chain[0], hostname);

            // The chain is walked from the leaf; each certificate passed must be signed by the next.
            for (int i = 0; i < chain.length; i++) {
                // Take the chain [leaf, intermediate, root] with a root pin: the leaf and
                // intermediate pins differ, each verifies against the next key, and at index 2 the
                // root pin matches. If the leaf were not signed by the intermediate, the walk
                // would stop at index 0 and only the leaf pin would be compared.
                String derivedPin = OkHttpSPKIExtractor.getSPKIPin(chain[i]);
                if (derivedPin.equals(acceptedPin)) {
                    logger.info("Fingerprint pinning match successful (CA/Root verified, Leaf expiration checked).");
                    return;
                }
                try {
                    // The last certificate has no successor, so nothing is verified after its pin
                    // comparison.
                    if (i + 1 < chain.length) chain[i].verify(chain[i + 1].getPublicKey());
                } catch (java.security.GeneralSecurityException notSignedByNext) {
                    break;
                }
            }

            throw new java.security.cert.CertificateException("Fingerprint pinning failed." );
        }
    }

    @Override
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        // Delegate to the system trust manager
        return this.systemTrustManager.getAcceptedIssuers();
    }
}
