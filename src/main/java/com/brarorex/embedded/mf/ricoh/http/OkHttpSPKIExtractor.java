/*
 * Reads the certificate chain a server presents and turns each certificate into an OkHttp SPKI pin
 * string. getPins connects through a throwaway client that accepts any chain and any hostname, so
 * even an untrusted or mismatched server yields its certificates. CertificateValidator compares
 * the pins it returns against a configured pin, while getSPKIPin alone serves HybridTrustManager
 * and HttpRequest's hostname verifier.
 */
package com.brarorex.embedded.mf.ricoh.http;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

public class OkHttpSPKIExtractor {

    // Helper to create an X509TrustManager that trusts everything

    public static X509TrustManager trustAllManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {}
            @Override
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
    }

    /**
     * Returns "sha256/" followed by the Base64 SHA-256 hash of the certificate's
     * SubjectPublicKeyInfo, so a reissued certificate with the same key keeps its pin.
     */
    public static String getSPKIPin(X509Certificate cert) {
        return CertificatePinner.pin(cert);
    }


    /**
     * pins follows the order in which the server sent the chain, leaf first; leafCertificate is
     * null when the first certificate is not X.509 or the chain is empty.
     */
    public static class PinExtractionResult {
        public final List<String> pins;
        public final X509Certificate leafCertificate;

        public PinExtractionResult(List<String> pins, X509Certificate leafCertificate) {
            this.pins = pins;
            this.leafCertificate = leafCertificate;
        }
    }

    /**
     * Throws when the reply is not 2xx or the URL is plain HTTP, since then there is no handshake
     * to read. A new client is built on each call, with OkHttp's default timeouts rather than the
     * 30-second ones of the shared client.
     */
    public static PinExtractionResult getPins(String url) throws Exception {
        List<String> pins = new ArrayList<>();

        // 1. Get a "Trust All" manager
        X509TrustManager trustAllManager = trustAllManager();

        // 2. Create a client that doesn't verify the server's certificate
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new X509TrustManager[]{trustAllManager}, new SecureRandom());

        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(sslContext.getSocketFactory(), trustAllManager)
                .hostnameVerifier((hostname, session) -> true) // Don't check hostname
                .build();

        // 3. Connect to the server
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .build();

        X509Certificate leafCert = null;

        // 4. Inspect the handshake of the response
        try (okhttp3.Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new Exception("Unexpected response code: " + response.code());
            }

            okhttp3.Handshake handshake = response.handshake();
            if (handshake == null) {
                throw new Exception("No handshake found");
            }

            // THIS is where we get all the certs sent by the server
            List<java.security.cert.Certificate> certChain = handshake.peerCertificates();
            if (!certChain.isEmpty() && certChain.get(0) instanceof X509Certificate) {
                leafCert = (X509Certificate) certChain.get(0);
            }

            for (java.security.cert.Certificate certificate : certChain) {
                X509Certificate x509 = (X509Certificate) certificate;
                // 5. Use the OkHttp-specific method
                pins.add(getSPKIPin(x509));
            }
        }

        return new PinExtractionResult(pins, leafCert);
    }
}
