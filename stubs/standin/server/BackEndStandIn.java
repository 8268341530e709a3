// Stand-in for the back-end server the app talks to: a small HTTP server on 127.0.0.1 with the
// health check, the device web pages (login, home, zero-stop, logout), the binary RPC calls of
// server.ServerApi (answered by the project's own binrpc RPCServer, keeping sessions and
// transactions in memory) and the device log upload. It also answers over HTTPS with a
// self-signed key made at run time (startHttps).
package standin.server;

import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.conscrypt.Conscrypt;

import biz.brarorex.binrpc.common.Deserializer;
import biz.brarorex.binrpc.common.RPCFault;
import biz.brarorex.binrpc.common.Serializer;
import biz.brarorex.binrpc.server.RPCServer;
import biz.brarorex.binrpc.server.RequestContext;

public class BackEndStandIn {
    private static final String DEVICE_WEB = "/device-web/ricoh/";

    /** One device transaction as the server keeps it. */
    public static class Transaction {
        public final String id;
        public final String user;
        public final String sharedAccountId;
        public volatile boolean completed;
        public volatile double cost;
        public volatile Vector<?> jobs;
        public volatile String comment;
        public volatile boolean invoiced;

        Transaction(String id, String user, String sharedAccountId) {
            this.id = id;
            this.user = user;
            this.sharedAccountId = sharedAccountId;
        }
    }

    /** The RPC handler: methods are called by name as "device.&lt;method&gt;". */
    public class Device {
        public String createSession(String deviceId) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, deviceId);
            return session;
        }

        public Hashtable<String, Object> beginTransaction(String session, String user, String sharedAccountId) throws RPCFault {
            checkSession(session);
            Transaction tx = new Transaction(UUID.randomUUID().toString(), user, sharedAccountId);
            transactions.put(tx.id, tx);
            Hashtable<String, Object> reply = new Hashtable<>();
            reply.put("transactionId", tx.id);
            return reply;
        }

        public Boolean completeTransaction(String session, String txId, double cost, Vector<?> jobs, String comment,
                                           boolean invoiced) throws RPCFault {
            checkSession(session);
            Transaction tx = transactions.get(txId);
            if (tx == null) {
                throw new RPCFault(ServerApi.FAULT_UNKNOWN_TRANSACTION, "Unknown transaction: " + txId);
            }
            if (!tx.completed) {
                tx.cost = cost;
                tx.jobs = jobs;
                tx.comment = comment;
                tx.invoiced = invoiced;
                tx.completed = true;
            }
            return Boolean.TRUE;
        }

        private void checkSession(String session) throws RPCFault {
            if (!sessions.containsKey(session)) {
                throw new RPCFault(ServerApi.FAULT_INVALID_SESSION, "Invalid session");
            }
        }
    }

    /** RPC session id -> device id. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Transactions by id, in the order they began. */
    public final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /** Device id -> web logouts seen. */
    public final Map<String, Integer> webLogouts = new ConcurrentHashMap<>();
    /** Device id -> uploaded log text. */
    public final Map<String, StringBuffer> logs = new ConcurrentHashMap<>();
    /** Every request line, "METHOD path", in arrival order. */
    public final List<String> requests = new ArrayList<>();

    private final RPCServer rpcServer = new RPCServer();
    private HttpServer server;

    public BackEndStandIn() {
        rpcServer.addHandler("device", new Device());
    }

    /** Starts on a free port of 127.0.0.1 (or the given one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        if (httpsServer != null) {
            httpsServer.stop(0);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (requests) {
            requests.add(method + " " + path);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/api/livez")) {
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("POST") && path.equals("/rpc/extdevice/binrpc")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            rpcServer.executeOnce(new RequestContext(exchange.getRemoteAddress().getAddress()),
                    new Serializer(out), new Deserializer(new java.io.ByteArrayInputStream(body)));
            exchange.sendResponseHeaders(200, out.size());
            try (OutputStream os = exchange.getResponseBody()) {
                out.writeTo(os);
            }
        } else if (method.equals("POST") && path.startsWith("/api/device/log/")) {
            logs.computeIfAbsent(path.substring("/api/device/log/".length()), k -> new StringBuffer())
                    .append(new String(body, StandardCharsets.UTF_8));
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("POST") && path.matches("/api/device/scan/[^/]+/(upload|notify)")) {
            scanRequest(path, body);
            reply(exchange, 200, "text/plain", "OK");
        } else if (method.equals("GET") && path.startsWith(DEVICE_WEB) && path.split("/").length == 5) {
            String[] parts = path.split("/");
            String deviceId = parts[3];
            String page = parts[4];
            if (page.equals("logout")) {
                webLogouts.merge(deviceId, 1, Integer::sum);
                reply(exchange, 200, "text/plain", "Logged out");
            } else if (page.equals("login") || page.equals("home") || page.equals("zero-stop")) {
                reply(exchange, 200, "text/html", "<html><body><h1>" + page + "</h1><p>" + deviceId + "</p></body></html>");
            } else {
                reply(exchange, 404, "text/plain", "Not found");
            }
        } else {
            reply(exchange, 404, "text/plain", "Not found");
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private HttpsServer httpsServer;
    private X509Certificate certificate;

    /**
     * Also answers every request over HTTPS, on a free port of 127.0.0.1, with a self-signed key
     * for 127.0.0.1 made now by the JDK's keytool. Returns the port. The TLS is Conscrypt's, the
     * provider the app puts first: once Conscrypt is first, the JDK's own TLS cannot start (it then
     * takes its curve parameters from Conscrypt, which lacks some of them).
     */
    public int startHttps() throws Exception {
        Path store = Files.createTempFile("backend-standin", ".p12");
        Files.delete(store);
        String password = "standin";
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "server", "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        } finally {
            Files.delete(store);
        }
        certificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider());
        tls.init(keys.getKeyManagers(), null, null);
        httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        httpsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        httpsServer.createContext("/", this::handle);
        httpsServer.start();
        return httpsServer.getAddress().getPort();
    }

    /** The certificate of the HTTPS side, once started. */
    public X509Certificate getCertificate() {
        return certificate;
    }

    // ---- scan to server: the page hands the app these URLs for a scan job ----

    /** Scan job id -> the pages uploaded for it (POST /api/device/scan/&lt;job&gt;/upload), in order. */
    public final Map<String, List<byte[]>> scanUploads = new ConcurrentHashMap<>();
    /** Scan jobs whose upload the app said was finished (POST /api/device/scan/&lt;job&gt;/notify). */
    public final List<String> scanNotified = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The upload URL of a scan job. */
    public String scanUploadUrl(String jobId) {
        return "http://127.0.0.1:" + getPort() + "/api/device/scan/" + jobId + "/upload";
    }

    /** The URL the app calls when a scan job's pages are all uploaded. */
    public String scanNotifyUrl(String jobId) {
        return "http://127.0.0.1:" + getPort() + "/api/device/scan/" + jobId + "/notify";
    }

    private void scanRequest(String path, byte[] body) {
        String[] parts = path.split("/");
        if (parts[5].equals("upload")) {
            scanUploads.computeIfAbsent(parts[4], k -> new java.util.concurrent.CopyOnWriteArrayList<>()).add(body);
        } else {
            scanNotified.add(parts[4]);
        }
    }
}
