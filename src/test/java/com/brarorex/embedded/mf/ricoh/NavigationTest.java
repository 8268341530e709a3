/*
 * Robolectric tests of the panel app's navigation calls from the page, run against BackEndStandIn
 * and the standin device classes. Setup starts the app configured with a back end and takes the
 * page's AppInterface bridge. Each test calls bridge methods as the page would through
 * Panel.fromPage, then advances the looper with Panel.run or waits with runUntilTrue. Cleanup
 * stops the device web API, logs out at the device, stops the back end and resets Panel. The tests
 * cover the back key, admin verification, session creation and retry, and whether the bundled
 * pages call only bridge methods the app offers.
 */
package com.brarorex.embedded.mf.ricoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.brarorex.embedded.mf.ricoh.javascriptextension.SessionManagerInterface;
import com.brarorex.embedded.mf.ricoh.server.ServerApi;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceState;
import standin.device.DeviceWebApi;
import standin.server.BackEndStandIn;

/**
 * The back key and the page's navigation calls (A22).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class NavigationTest {
    /**
     * The admin login asset; the verify page is this URL with ?type=verify added.
     */
    private static final String ADMIN_PAGE = "file:///android_asset/admin_login.html";
    private Context context;
    private BackEndStandIn backEnd;
    private AppInterface page;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        page = Panel.bridge("AppInterface");
    }

    @After
    public void cleanUp() throws Exception {
        DeviceWebApi.stop();
        Panel.logoutAtDevice();
        backEnd.stop();
        Panel.cleanUp();
    }

    private String login() {
        return backEnd.getPort() + "/device-web/ricoh/panel-1/login";
    }

    @Test
    public void backKeyGoesToThePageThenToTheWebViewHistory() throws Exception {
        // Logs in through the page with a JSON user name and returns the activity shown
        // afterwards.
        MainActivity activity = Panel.loginFromPage("{\"userName\":\"jdoe\"}");
        ShadowWebView view = shadowOf(MFApplication.getController().getView());
        // Two history entries, login and then home, give the WebView a page to go back to.
        view.pushEntryToHistory("http://127.0.0.1:" + login());
        view.pushEntryToHistory("http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/panel-1/home");

        // Back is off until the page turns it on.
        activity.onBackPressed();
        Panel.run(Duration.ofMillis(600));
        // After 600 ms of looper time with back disabled, no script that mentions
        // onBackButtonClick may have been run.
        assertFalse(String.valueOf(view.getLastEvaluatedJavascript()).contains("onBackButtonClick"));

        Panel.fromPage(() -> {
            page.enableWebViewGoBack();
            return null;
        });
        activity.onBackPressed();
        // With back enabled, the app first runs a script that asks whether the page defines
        // onBackButtonClick, and then waits for the answer.
        Panel.runUntilTrue(() -> String.valueOf(view.getLastEvaluatedJavascript()).startsWith("typeof onBackButtonClick"));
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("true"); // the page handled it
        assertEquals(0, view.getGoBackInvocations());

        // Lets 600 ms pass before the next press, so the second press is handled on its own.
        Panel.run(Duration.ofMillis(600));
        activity.onBackPressed();
        Panel.run(Duration.ofMillis(100));
        view.getLastEvaluatedJavascriptCallback().onReceiveValue("false"); // the page has no handler
        // With no handler on the page, the app falls back to the WebView history, so goBack is
        // called exactly once.
        assertEquals(1, view.getGoBackInvocations());
    }

    @Test
    public void adminPagesCheckTheAdminAgainstTheDevice() throws Exception {
        // Starts the device web API, which the admin check below asks.
        DeviceWebApi.start();
        page.showAdminPage();
        // Pages load asynchronously, so each step waits until Panel.page reports the expected URL.
        Panel.runUntilTrue(() -> Panel.page().equals(ADMIN_PAGE));
        page.showAdminVerifyPage();
        Panel.runUntilTrue(() -> Panel.page().equals(ADMIN_PAGE + "?type=verify"));

        // A refused login must also leave the controller's admin-verified flag for certificate
        // acceptance unset.
        assertFalse(Panel.fromPage(() -> page.verifyAdminLogin("admin", "wrong")));
        assertFalse(MFApplication.getController().isAdminVerifiedForCertAcceptance());
        // The second call answers true; that sets the flag, and the panel then moves on to the
        // fingerprint verify page.
        assertTrue(Panel.fromPage(() -> page.verifyAdminLogin("admin", "")));
        assertTrue(MFApplication.getController().isAdminVerifiedForCertAcceptance());
        Panel.runUntilTrue(() -> Panel.page().equals("file:///android_asset/fingerprint_verify.html"));
    }

    @Test
    public void sessionDeviceIpAndRetry() throws Exception {
        SessionManagerInterface session = Panel.bridge("SessionManager");
        Panel.fromPage(() -> {
            session.createNewSessionIfRequired();
            return null;
        });
        // Session creation is asynchronous, so the test waits for ServerApi to hold an id and then
        // checks that the back end knows it.
        Panel.runUntilTrue(() -> ServerApi.getInstance().getSessionId() != null);
        assertTrue(backEnd.sessions.containsKey(ServerApi.getInstance().getSessionId()));
        // A second call while a session exists must not open another, so the back end still holds
        // exactly one session after 300 ms.
        Panel.fromPage(() -> {
            session.createNewSessionIfRequired();
            return null;
        });
        Panel.run(Duration.ofMillis(300));
        assertEquals(1, backEnd.sessions.size());

        // deviceIp must answer the IPv4 address that DeviceState reports.
        assertEquals(DeviceState.getIpv4Address(), Panel.fromPage(() -> page.deviceIp()));

        // Retry on the connection error page, once the server is back.
        int port = backEnd.getPort();
        // The port is kept so that a new back end can later listen where the app already points.
        backEnd.stop();
        Panel.fromPage(() -> {
            page.retry();
            return null;
        });
        // With the back end gone, retry must lead to the connection error page.
        Panel.runUntilTrue(() -> Panel.page().equals("error: Couldn't reach the server"));
        // A new back end on the old port lets the next retry reach the login page.
        backEnd = new BackEndStandIn();
        backEnd.start(port);
        Panel.fromPage(() -> {
            page.retry();
            return null;
        });
        Panel.runUntilTrue(() -> Panel.page().endsWith(login()));
    }

    /** The app's own pages call only bridge methods the app offers, and define what it calls. */
    @Test
    public void assetPagesCallTheBridgeAsTheAppOffersIt() throws Exception {
        // Matches calls such as AppInterface.retry() or config.x(a, b) whose argument text
        // contains no parentheses; group 1 is the bridge, group 2 the method and group 3 the raw
        // arguments, so retry() gives AppInterface, retry and an empty argument text.
        Pattern call = Pattern.compile("\\b(AppInterface|config)\\.(\\w+)\\(([^()]*)\\)");
        for (String asset : new String[]{"admin_login.html", "fingerprint_verify.html"}) {
            String html = asset(asset);
            Matcher m = call.matcher(html);
            int calls = 0;
            while (m.find()) {
                Object bridge = Panel.bridge(m.group(1));
                String name = m.group(2);
                // Counts arguments by splitting on commas: "a, b" gives 2 and blank text gives 0.
                int args = m.group(3).isBlank() ? 0 : m.group(3).split(",").length;
                // A call passes only if the bridge has a public method with that name and number
                // of parameters that is annotated with JavascriptInterface, the annotation WebView
                // needs before it exposes a method to the page.
                assertTrue(asset + ": " + m.group(), Arrays.stream(bridge.getClass().getMethods()).anyMatch(method ->
                        method.getName().equals(name) && method.getParameterCount() == args
                                && method.isAnnotationPresent(JavascriptInterface.class)));
                calls++;
            }
            // Each asset must contain at least one match, so a pattern that finds nothing can't
            // pass unnoticed.
            assertTrue(asset, calls > 0);
        }
        // ViewHandler loads javascript:showFailedLogin() and javascript:redirectToLogin() there.
        assertTrue(asset("admin_login.html").contains("function showFailedLogin()"));
        assertTrue(asset("admin_login.html").contains("function redirectToLogin()"));
    }

    private String asset(String name) throws Exception {
        // Reads the whole asset from the app's assets as UTF-8 text.
        try (InputStream in = context.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
