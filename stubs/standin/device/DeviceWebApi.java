// Stand-in for the device's own web API (its REST service on port 54080 of the device's gateway
// address, gw.machine.address): the device log request an admin check makes answers 200 for the
// user name and password of one of the device's admin accounts (DeviceStandIn) in the one-shot
// Basic authorization header X-SS-OneShotAuthorization, 401 otherwise. Runs on 127.0.0.1; a hosts
// setting points gw.machine.address there.
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class DeviceWebApi {
    public static final int PORT = 54080;
    private static final String DEVICE_LOG = "/rws/log/printerlog/devicelog.json";

    private static HttpServer server;

    private DeviceWebApi() {}

    /** Starts the web API on 127.0.0.1:54080, unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", DeviceWebApi::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        int status;
        String body;
        if (!exchange.getRequestMethod().equals("GET") || !exchange.getRequestURI().getPath().equals(DEVICE_LOG)) {
            status = 404;
            body = "{}";
        } else if (authorized(exchange.getRequestHeaders().getFirst("X-SS-OneShotAuthorization"))) {
            status = 200;
            body = "{\"deviceLog\":[]}";
        } else {
            status = 401;
            body = "{}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** "Basic base64(name:password)" of one of the device's admin accounts. */
    private static boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        int colon = credentials.indexOf(':');
        return colon >= 0 && DeviceStandIn.isAdminAccount(credentials.substring(0, colon), credentials.substring(colon + 1));
    }
}
