// Stand-in for the device's store of scanned pages, as its web service hands them out: each scan
// is a directory URL; GET <directory>?pageNo=<n> answers page n (1-based) as bytes, 404 when the
// scan or the page is not there; DELETE <directory> removes the scan. Runs on a free port of
// 127.0.0.1; the scan's URL reaches the app through the server's page, as on the device.
package standin.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceScanFiles {
    private static final String SCANS = "/scanner/files/";

    private static HttpServer server;
    private static int nextScan = 1;
    /** Scan directory name -> its pages. */
    private static final Map<String, List<byte[]>> scans = new ConcurrentHashMap<>();

    private DeviceScanFiles() {}

    /** Starts the store on a free port of 127.0.0.1, unless it runs already. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", DeviceScanFiles::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        scans.clear();
    }

    /** Keeps the pages of a new scan and returns its directory URL. */
    public static synchronized String addScan(byte[]... pages) {
        String name = "scan-" + nextScan++;
        scans.put(name, new ArrayList<>(Arrays.asList(pages)));
        return "http://127.0.0.1:" + server.getAddress().getPort() + SCANS + name;
    }

    /** Whether the scan behind a directory URL is still kept. */
    public static boolean exists(String directoryUrl) {
        return scans.containsKey(directoryUrl.substring(directoryUrl.lastIndexOf('/') + 1));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        List<byte[]> pages = path.startsWith(SCANS) ? scans.get(path.substring(SCANS.length())) : null;
        byte[] body = new byte[0];
        int status = 404;
        if (pages != null && exchange.getRequestMethod().equals("DELETE")) {
            scans.remove(path.substring(SCANS.length()));
            status = 200;
        } else if (pages != null && exchange.getRequestMethod().equals("GET") && query != null
                && query.startsWith("pageNo=")) {
            int page = Integer.parseInt(query.substring("pageNo=".length()));
            if (page >= 1 && page <= pages.size()) {
                body = pages.get(page - 1);
                status = 200;
                exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
