// Stand-in for the panel's host around the app under Robolectric: the back-end stand-in, the
// server parameters handed to the app the way the device's remote configuration does (job A2),
// the main looper run until the app's WebView shows the page looked for, the page's calls on the
// app's bridge objects (from the WebView's JavaScript thread), the activities the app starts
// (launched as the system does) and the app's home process.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brarorex.common.ServerParams;
import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.MainActivity;
import com.brarorex.embedded.mf.ricoh.home.HomeAppStateManager;
import com.brarorex.embedded.mf.ricoh.home.HomeProcess;
import com.brarorex.embedded.mf.ricoh.home.LoginStateManager;
import com.brarorex.embedded.mf.ricoh.javascriptextension.SessionManagerInterface;
import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

public final class Panel {
    /** The action the device's remote configuration sends the server parameters with. */
    public static final String SET_SERVER_PARAMS = "com.brarorex.ricoh.remote.config.SET_SERVER_PARAMS";
    public static final String DEVICE_ID = "panel-1";
    /** A user as the login page hands it to the app. */
    public static final String USER = "{\"userName\":\"jdoe\",\"displayName\":\"J Doe\"}";
    private static final Pattern HEADING = Pattern.compile("<h2>\\s*(.*?)</h2>");

    private static Object lastView;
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

    /**
     * Lets the app's start end, then gives it a new back-end stand-in over HTTP as the device
     * does, and runs until that server's login page shows.
     */
    public static BackEndStandIn startConfigured() throws IOException {
        runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
        BackEndStandIn backEnd = startBackEnd();
        configure(RuntimeEnvironment.getApplication(), "127.0.0.1", backEnd.getPort(), true, "");
        runUntil(page -> page.endsWith(backEnd.getPort() + "/device-web/ricoh/" + DEVICE_ID + "/login"));
        return backEnd;
    }

    /**
     * Logs the user out at the device, as its own logout does, and runs until the app has ended
     * the user's transaction, so that its logout work is done before the next test's app starts.
     */
    public static void logoutAtDevice() {
        DeviceStandIn.logoutUser(RuntimeEnvironment.getApplication());
        runUntilTrue(() -> TransactionManager.getInstance().getCurrentTransaction() == null);
    }

    /** Sets each device function idle, as the device reports when its jobs end. */
    public static void idleAtDevice() {
        for (String function : new String[]{DeviceState.COPY, DeviceState.SCAN, DeviceState.PRINT, DeviceState.FAX}) {
            DeviceState.setStatus(function, "idle");
            DeviceState.sendAppState(RuntimeEnvironment.getApplication(), function);
        }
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
        if (view != lastView) {
            // A new start of the app: its WebView has loaded nothing seen yet.
            lastView = view;
            lastUrl = null;
            lastData = null;
            page = "";
        }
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

    /**
     * Runs the main looper, the clock following, until the condition holds (checked after each
     * task and each idle pause).
     */
    public static void runUntilTrue(BooleanSupplier condition, Duration timeout) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new IllegalStateException("Timed out; the page is " + page());
            }
            if (looper.isIdle()) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                looper.runOneTask();
            }
        }
    }

    public static void runUntilTrue(BooleanSupplier condition) {
        runUntilTrue(condition, Duration.ofSeconds(60));
    }

    /**
     * Makes a call as the page's JavaScript makes it: on the WebView's own JavaScript thread, not
     * the main thread, which keeps running meanwhile (a bridge call may wait for the device).
     */
    public static <T> T fromPage(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JavaBridge").start();
        runUntilTrue(task::isDone);
        try {
            return task.get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The bridge object the app registered on its WebView under a name, as the page sees it. */
    @SuppressWarnings("unchecked")
    public static <T> T bridge(String name) {
        return (T) shadowOf(MFApplication.getController().getView()).getJavascriptInterface(name);
    }

    /**
     * Starts, as the system does, the activity of a class that the app asked for
     * (startActivity), skipping the other intents it started before; null when it asked for none.
     * The main thread's queued work runs first, as it does while the system starts an activity.
     */
    public static <T extends Activity> T launchStarted(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        return null;
    }

    /**
     * Logs a user in as the server's login page does: a server session when the app has none
     * (SessionManager.createNewSessionIfRequired), then AppInterface.deviceLogin with the user's
     * JSON and the page's session id. Runs until the device has logged the user in and the app's
     * transaction has begun, then starts the MainActivity the app asked for and returns it.
     */
    public static MainActivity loginFromPage(String userJson) throws Exception {
        SessionManagerInterface session = bridge("SessionManager");
        AppInterface app = bridge("AppInterface");
        fromPage(() -> {
            session.createNewSessionIfRequired();
            return null;
        });
        runUntilTrue(() -> ServerApi.getInstance().getSessionId() != null);
        fromPage(() -> {
            app.deviceLogin(userJson, UUID.randomUUID().toString());
            return null;
        });
        runUntilTrue(() -> DeviceStandIn.getLoggedInUserId() != null
                && TransactionManager.getInstance().getCurrentTransaction() != null);
        return launchStarted(MainActivity.class);
    }

    /**
     * Starts the app's home process as its MFApplication does there (HomeProcess): its login and
     * home-state receivers. A new process starts with new singletons; Robolectric keeps those of
     * the last test's app, so they are dropped first.
     */
    public static void startHomeProcess() {
        ReflectionHelpers.setStaticField(LoginStateManager.class, "instance", null);
        ReflectionHelpers.setStaticField(HomeAppStateManager.class, "instance", null);
        HomeProcess.startStateReceivers(RuntimeEnvironment.getApplication());
    }
}
