/*
 * Static HTTP helpers built on one lazily created, shared OkHttp client. When the platform's own
 * TLS trust and hostname checks fail, that client falls back to the configured SPKI pin. The get
 * and post variants build a Request and hand it to execute, which runs it synchronously and packs
 * the status, the converted body or the error text into a ResponseWrapper. postForBytesAsync
 * queues the call instead and reports through an ApiCallback. postInternal first serializes
 * objects to JSON with Gson, and getSuccess with a timeout derives a short-lived client from the
 * shared one, keeping its TLS settings.
 */
package com.brarorex.embedded.mf.ricoh.http;

import com.google.gson.Gson;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class HttpRequest {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequest.class);
    /**
     * Volatile so the double-checked locking in getOkHttpClient publishes a fully built client to
     * other threads; it is null until the first call.
     */
    private static volatile OkHttpClient client;
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * The first unsynchronized read skips locking once the client exists. The second read, under
     * the lock, stops two threads that both saw null from each building a client.
     */
    public static OkHttpClient getOkHttpClient() {
        if (HttpRequest.client == null) {
            synchronized (HttpRequest.class) {
                if (HttpRequest.client == null) {
                    HttpRequest.client = createDefaultClient();
                }
            }
        }
        return HttpRequest.client;
    }

    private static OkHttpClient createDefaultClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .hostnameVerifier((hostname, session) -> {
                    // The verifier answers false instead of throwing. A missing or non-X509 leaf,
                    // a leaf outside its validity period, or any exception all end at the final
                    // false, which OkHttp reports as an SSLPeerUnverifiedException.
                    try {
                        // 1. Get the peer certificates
                        Certificate[] certs = session.getPeerCertificates();

                        if (certs.length > 0 && certs[0] instanceof X509Certificate) {
                            X509Certificate cert = (X509Certificate) certs[0];

                            // 2. Check expiration first!
                            // This helper throws CertificateException if expired/not-yet-valid
                            CertificateValidator.checkExpiration(cert, hostname);

                            // 3. If system accepts hostname, let it through
                            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                                // The platform verifier accepted the hostname, so the pin is not
                                // consulted; the expiration check above has still run first.
                                return true;
                            }

                            //If system check fails, check fingerprint pin.
                            String acceptedPin = MFApplication.getController().getServerConfig().getConfigurationStringValue(ServerConfigurationKey.ACCEPTED_FINGER_PRINT);
                            // The pin is read from the application's server configuration on every
                            // handshake rather than captured when the client is built.
                            if (acceptedPin != null && !acceptedPin.isEmpty()) {
                                // Every peer certificate is compared, so a pin of an intermediate
                                // or root lets a mismatched hostname through, as does a pin of the
                                // leaf.
                                for (Certificate peerCert : certs) {
                                    // Check if the peer certificate is an X509Certificate
                                    if (peerCert instanceof X509Certificate) {

                                        X509Certificate x509Cert = (X509Certificate) peerCert;

                                        // CertificatePinner.pin returns the SPKI fingerprint as a String
                                        String derivedPin = OkHttpSPKIExtractor.getSPKIPin(x509Cert);

                                        // Compare with the configured accepted pin
                                        if (derivedPin.equals(acceptedPin)) {
                                            logger.warn("Hostname mismatch for {}, but CA/Root fingerprint matches pin. Trusting connection.", hostname);
                                            return true;
                                        }
                                    }
                                }
                            } else {
                                logger.debug("Hostname mismatch for {}. acceptedPin is empty.", hostname);
                            }
                        }
                    } catch (CertificateException e) {
                        logger.error("Certificate validation failed for {}: {}", hostname, e.getMessage());
                    } catch (Exception e) {
                        logger.error("Unexpected error during hostname verification for {}: {}", hostname, e.getMessage(), e);
                    }

                    logger.debug("failed to verify certificate for {}", hostname);
                    return false;
                });

        // If building the SSL context fails, including a failing HybridTrustManager constructor,
        // only a log entry remains. The client then keeps OkHttp's default socket factory and
        // platform trust, without the pin fallback.
        try {
            TrustManager[] trustManagers = new TrustManager[]{new HybridTrustManager()};
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
            builder.sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) trustManagers[0]);
        } catch (Exception e) {
            logger.error("SSL init failed", e);
        }

        return builder.build();
    }

    // --- Public API ---

    public static ResponseWrapper<String> get(String url) throws Exception {
        return execute(new Request.Builder().url(url).get().build(), ResponseBody::string);
    }

    /**
     * Only status 200 counts here, because ResponseWrapper.isOK tests for exactly 200; a 204 reply
     * gives false, where the timeout variant below would give true. Transport errors throw instead
     * of returning false.
     */
    public static boolean getSuccess(String url) throws Exception {
        return get(url).isOK();
    }

    /**
     * timeout is in milliseconds and applies to connect and read only; the write timeout stays at
     * the shared client's 30 seconds. Every exception is swallowed into false, and any 2xx status
     * counts as reachable.
     */
    public static boolean getSuccess(String url,int timeout) {
        try {
            // 1. Build a specific one-off request for checking connection
            okhttp3.Request request = new okhttp3.Request.Builder()
                    .url(url)
                    .get()
                    .build();

            // 2. Create a custom client for this check with the specific timeout
            // We use the existing client as a base but override timeouts
            okhttp3.OkHttpClient checkClient = HttpRequest.getOkHttpClient()
                    .newBuilder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .build();

            // 3. Execute synchronously
            try (okhttp3.Response response = checkClient.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            // Any failure (timeout, connection refused, ...) counts as unreachable
            logger.debug("Connection check failed for {}: {}", url, e.getMessage());
            return false;
        }
    }


    /**
     * Sends an empty JSON body, since postInternal maps a null body to an empty string.
     */
    public static void post(String url) throws Exception {
        post(url, null);
    }

    /**
     * Any status other than 200, including other 2xx codes, raises an Exception whose message is
     * the wrapper's error text; a successful reply body is discarded.
     */
    public static void post(String url, Object body) throws Exception {
        ResponseWrapper<String> res = postInternal(url, body, null);
        if (res.isError()) throw new Exception(res.getError());
    }

    public static void postWithHeaders(String url, Object body, Map<String, String> headers) throws Exception {
        ResponseWrapper<String> res = postInternal(url, body, headers);
        if (res.isError()) throw new Exception(res.getError());
    }

    /**
     * MediaType.get throws IllegalArgumentException for a malformed contentType, before the
     * request is sent and without being wrapped.
     */
    public static ResponseWrapper<String> post(String url, byte[] body, String contentType) throws Exception {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get(contentType), body))
                .build();
        return execute(request, ResponseBody::string);
    }

    /**
     * The caller's stream is read once while the request is written, and is closed afterwards,
     * because closing the Okio source closes the stream it wraps.
     */
    public static ResponseWrapper<String> postStream(String url, InputStream inputStream, String contentType) throws Exception {
        RequestBody requestBody = new RequestBody() {
            // Internal flag to track if the stream has been used
            private boolean consumed = false;

            @Override
            public MediaType contentType() {
                return MediaType.parse(contentType);
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // If OkHttp is retrying, this will catch it before it reads 0 bytes
                synchronized (this) {
                    // A second writeTo call fails at once, and execute reports that IOException as
                    // "HTTP Request Failed" rather than letting the request go out with whatever
                    // the drained stream yields.
                    if (consumed) {
                        throw new IOException("Stream consumed; OkHttp retry prevented.");
                    }
                    consumed = true;
                }

                try (Source source = Okio.source(inputStream)) {
                    sink.writeAll(source);
                }
            }

            @Override
            public long contentLength() {
                return -1; // Forces chunked encoding
            }
        };

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        return execute(request, ResponseBody::string);
    }

    /**
     * The callback runs on an OkHttp dispatcher thread, not on the caller's. Only transport
     * failures reach onFailure; every HTTP reply, even one with an error status, arrives through
     * onSuccess, so the callback has to check isOK or isError.
     */
    public static void postForBytesAsync(String url, byte[] body, String contentType, ApiCallback<ResponseWrapper<byte[]>> callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MediaType.get(contentType), body))
                .build();

        getOkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                int code = response.code();
                // bytes() reads the whole body into memory and closes it, which releases the
                // response.
                byte[] resBytes = (response.body() != null) ? response.body().bytes() : new byte[0];
                if (response.isSuccessful()) {
                    callback.onSuccess(new ResponseWrapper<>(code, resBytes));
                } else {
                    // The error text is built from the code and the body: a 404 with body
                    // "missing" gives "HTTP 404: missing", and an empty body gives just "HTTP
                    // 404". The bytes are decoded with the platform charset.
                    callback.onSuccess(new ResponseWrapper<>(code, null,
                            "HTTP " + code + (resBytes.length > 0 ? ": " + new String(resBytes) : "")));
                }
            }
        });
    }

    // --- Private Logic ---

    private static ResponseWrapper<String> postInternal(String url, Object body, Map<String, String> headers) throws Exception {
        // A String body is sent verbatim, any other object is serialized by Gson, and null becomes
        // an empty body; the content type is always the JSON media type.
        String json = (body == null) ? "" : (body instanceof String) ? (String) body : new Gson().toJson(body);
        Request.Builder builder = new Request.Builder().url(url).post(RequestBody.create(JSON, json));
        if (headers != null) headers.forEach(builder::header);
        return execute(builder.build(), ResponseBody::string);
    }

    private interface Converter<T> {
        T convert(ResponseBody body) throws IOException;
    }

    /**
     * The response is closed when the try block ends, so the converter must read the body
     * completely inside it, and a wrapper never holds an open stream. Only IOExceptions are
     * rewrapped, keeping their cause; other exceptions propagate unchanged.
     */
    private static <T> ResponseWrapper<T> execute(Request request, Converter<T> converter) throws Exception {
        try (Response response = getOkHttpClient().newCall(request).execute()) {
            int code = response.code();
            if (response.isSuccessful()) {
                T resBody = (response.body() != null) ? converter.convert(response.body()) : null;
                return new ResponseWrapper<>(code, resBody);
            } else {
                // A failing status yields the body text as the error message. When that text is
                // empty, the status message is used instead: an empty 404 gives "Not Found" if the
                // server sent that reason phrase.
                String error = (response.body() != null) ? response.body().string() : response.message();
                if (error.isEmpty()) error = response.message();
                return new ResponseWrapper<>(code, null, error);
            }
        } catch (IOException e) {
            throw new Exception("HTTP Request Failed: " + e.getMessage(), e);
        }
    }
}
