// Stand-in for the panel's host around the app under Robolectric: the back-end stand-in, the
// server parameters handed to the app the way the device's remote configuration does (job A2),
// and the main looper run until the app's WebView shows the page looked for.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarorex.common.ServerParams;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import standin.server.BackEndStandIn;

public final class Panel {
    /** The action the device's remote configuration sends the server parameters with. */
    public static final String SET_SERVER_PARAMS = "com.brarorex.ricoh.remote.config.SET_SERVER_PARAMS";
    public static final String DEVICE_ID = "panel-1";
    private static final Pattern HEADING = Pattern.compile("<h2>\\s*(.*?)</h2>");

    private static String lastUrl;
    private static Object lastData;
    private static String page = "";

    private Panel() {
    }

    /** Starts the back-end stand-in on a free loopback port. */
    public static BackEndStandIn startBackEnd() throws IOException {
        BackEndStandIn backEnd = new BackEndStandIn();
        backEnd.start(0);
        return backEnd;
    }

    /** Sends the app its server parameters as the device does. */
    public static void configure(Context context, String host, int port, boolean forceHttp, String fingerprint) {
        JsonObject params = new JsonObject();
        params.addProperty(ServerParams.SERVER_HOST_NAME, host);
        params.addProperty(ServerParams.SERVER_PORT, port);
        params.addProperty(ServerParams.DEVICE_ID, DEVICE_ID);
        params.addProperty(ServerParams.FORCE_HTTP, forceHttp);
        params.addProperty(ServerParams.CERTIFICATE_FINGERPRINT, fingerprint);
        context.sendBroadcast(new Intent(SET_SERVER_PARAMS).setPackage(context.getPackageName())
                .putExtra(ServerParams.SERVER_PARAMS_DATA, params.toString()));
    }

    /**
     * Runs the main looper, with the clock following real time, until the WebView shows a page
     * that matches, and returns it. Pages are the loaded URL, or "error: heading" for the app's
     * error page. Each page loaded on the way goes to onPage.
     */
    public static String runUntil(Predicate<String> wanted, Duration timeout, Consumer<String> onPage) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                continue;
            }
            looper.runOneTask();
            if (pageChanged()) {
                onPage.accept(page);
                if (wanted.test(page)) {
                    return page;
                }
            }
        }
        throw new IllegalStateException("Timed out; the page is " + page);
    }

    public static String runUntil(Predicate<String> wanted) {
        return runUntil(wanted, Duration.ofSeconds(60), p -> { });
    }

    /** Runs the main looper for a while, the clock following. */
    public static void run(Duration duration) {
        try {
            runUntil(p -> false, duration, p -> { });
        } catch (IllegalStateException timedOut) {
            // Ran for the whole duration.
        }
    }

    public static String page() {
        pageChanged();
        return page;
    }

    /**
     * Removes what the app wrote on the device's HDD; its working directory stays, as the app
     * keeps knowing it is there.
     */
    public static void cleanUp() throws IOException {
        Path hdd = new File("/mnt/hdd/" + MFApplication.getController().getContext().getPackageName()).toPath();
        if (Files.exists(hdd)) {
            try (var files = Files.walk(hdd)) {
                files.sorted(Comparator.reverseOrder()).filter(path -> !path.equals(hdd))
                        .map(Path::toFile).forEach(File::delete);
            }
        }
    }

    public static void print(String page) {
        System.out.println("WebView: " + page);
    }

    private static boolean pageChanged() {
        ShadowWebView view = shadowOf(MFApplication.getController().getView());
        ShadowWebView.LoadDataWithBaseURL data = view.getLastLoadDataWithBaseURL();
        if (data != null && data != lastData) {
            lastData = data;
            Matcher heading = HEADING.matcher(data.data);
            page = "error: " + (heading.find() ? heading.group(1).trim() : data.historyUrl);
            return true;
        }
        String url = view.getLastLoadedUrl();
        if (url != null && !url.equals(lastUrl)) {
            lastUrl = url;
            page = url;
            return true;
        }
        return false;
    }

    /** The bridge object the app registered on its WebView under that name (e.g. "config"). */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(String name) {
        return (T) shadowOf(MFApplication.getController().getView()).getJavascriptInterface(name);
    }

    /**
     * Makes a page's call on a bridge object as the WebView does, on a thread of its own, and runs
     * the main looper (the clock following) until the call returns; returns its result.
     */
    public static <T> T callFromPage(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 60_000;
        while (!task.isDone() && System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                looper.runOneTask();
            }
        }
        try {
            return task.get(0, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
