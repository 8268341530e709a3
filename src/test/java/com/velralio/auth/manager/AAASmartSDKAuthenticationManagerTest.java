/*
 * Starts the app under Robolectric until its page reaches the login page or an error, then builds
 * a fresh AAASmartSDKAuthenticationManager whose SmartSDK login listener writes "in" and "out"
 * into heard. Each test logs in by calling the page's AppInterface.deviceLogin and logs out with
 * DeviceStandIn.logoutUser. It pumps with Panel.runUntilTrue until the expected event arrives,
 * then checks the manager's state and the user and credential it reads through its provider. The
 * last test removes the active provider through an AAAServiceManager and adds it back. cleanUp
 * must run in order: stop the manager, log out, let the logout run, then Panel.cleanUp.
 */
package com.velralio.auth.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.authentication.SmartSdkCompatibleUsernameConverter;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.velralio.auth.User;
import com.velralio.auth.provider.AAAProvider;
import com.velralio.auth.provider.AAAServiceManager;
import com.velralio.auth.provider.ProviderServiceListener;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;

/**
 * The AAA client library (B1) in another app of the panel: it connects to the app's AAA service
 * (A14) and hears the device's login state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AAASmartSDKAuthenticationManagerTest {
    /**
     * The login JSON the page passes on. The tests expect the user id to be the converted
     * userName, and the password to reach the credential unchanged.
     */
    private static final String USER = "{\"userName\":\"jdoe\",\"password\":\"s3cret\",\"displayName\":\"Jo Doe\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    /** What the client's listeners heard: "in" and "out" for the user logged into both. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Created fresh for each test in start. Most tests call start() on it themselves, and cleanUp
     * always stops it.
     */
    private AAASmartSDKAuthenticationManager manager;

    @Before
    public void start() {
        // Runs the panel until the page value starts with "error:" or ends with "/login", so the
        // app is up before the manager is built.
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
        manager = new AAASmartSDKAuthenticationManager(app, 100);
        // Only SmartSDK login events feed heard. The AAA login listeners are a separate list,
        // which the first test adds to.
        manager.getAuthenticationState().getAaaSmartSdkLoginListeners().addListener(new IAAASmartSDKLoginListener() {
            @Override
            public void onAaaSmartSdkLoggedIn() {
                heard.add("in");
            }

            @Override
            public void onAaaSmartSdkLoggedOut() {
                heard.add("out");
            }
        });
    }

    @After
    public void cleanUp() throws Exception {
        // Order matters here. Stop the client, log the device out so no session carries into the
        // next test, run the panel 500 ms so the logout is handled, and only then clean up the
        // panel.
        manager.stop();
        DeviceStandIn.logoutUser(app);
        Panel.run(Duration.ofMillis(500));
        Panel.cleanUp();
    }

    private static AppInterface page() {
        // Fetches the object that the controller's WebView exposes to JavaScript under the name
        // AppInterface, so the test can call it the way the page would.
        return (AppInterface) shadowOf(MFApplication.getController().getView()).getJavascriptInterface("AppInterface");
    }

    private static void pageLogin() {
        page().deviceLogin(USER, UUID.randomUUID().toString());
    }

    private String userId() throws Exception {
        // Reads the identifier through the client's provider. getUser gives null before the client
        // connects (see the second test), which would throw here, so call this only after a login
        // was heard.
        return (String) manager.getAuthenticationState().getAaaClientProvider().getUser().get(User.IDENTIFIER);
    }

    @Test
    public void clientHearsLoginAndLogoutAndReadsTheUser() throws Exception {
        // A one-element array lets the anonymous listener set the flag; a plain local boolean
        // would have to be effectively final.
        boolean[] connected = new boolean[1];
        manager.getAuthenticationState().getAaaLoginListeners().addListener(new IAAALoginListener() {
            @Override
            public void onAaaLoggedIn() {
            }

            @Override
            public void onAaaLoggedOut() {
                // told as the client connects: nobody logged in yet
                connected[0] = true;
            }
        });
        manager.start();
        // Waits for the logged-out call that arrives when the client connects, so the login below
        // happens on a client that is already connected.
        Panel.runUntilTrue(() -> connected[0], Duration.ofSeconds(10));

        pageLogin();
        Panel.runUntilTrue(() -> heard.contains("in"), Duration.ofSeconds(20));
        AAASmartSDKAuthenticationState state = manager.getAuthenticationState();
        // Both the SmartSDK state and the AAA user carry the converted form of "jdoe", not the raw
        // name.
        String deviceUserId = SmartSdkCompatibleUsernameConverter.convert("jdoe");
        assertEquals(deviceUserId, state.getSmartSdkUserId());
        assertEquals(deviceUserId, userId());
        // The credential keeps the password from the login JSON exactly as given.
        assertEquals("s3cret", state.getAaaClientProvider().getCredentialInfo().get("Password"));

        DeviceStandIn.logoutUser(app);
        // Both sides hear it, in either order.
        Panel.runUntilTrue(() -> !state.isAaaLoggedIn() && !state.isSmartSdkLoggedIn(), Duration.ofSeconds(20));
        // The listener heard exactly one "in" and one "out", in that order, whichever side saw the
        // logout first.
        assertEquals(List.of("in", "out"), heard);
    }

    @Test
    public void aUserLoggedInBeforeTheClientStartsIsHeard() throws Exception {
        // Not connected yet: the provider answers no user.
        assertNull(manager.getAuthenticationState().getAaaClientProvider().getUser());
        pageLogin();
        // Waits until the device reports the login, then 500 ms more, so the login is complete
        // before the client exists to see it happen.
        Panel.runUntilTrue(() -> page().isDeviceLoggedIn(), Duration.ofSeconds(20));
        Panel.run(Duration.ofMillis(500));

        manager.start();
        // The client reports the existing login as an "in" when it connects, even though no login
        // happens after start.
        Panel.runUntilTrue(() -> heard.contains("in"), Duration.ofSeconds(20));
        assertEquals(SmartSdkCompatibleUsernameConverter.convert("jdoe"), userId());
    }

    @Test
    public void whenTheProviderGoesTheClientLogsOutAndConnectsAgain() throws Exception {
        manager.start();
        pageLogin();
        Panel.runUntilTrue(() -> heard.contains("in"), Duration.ofSeconds(20));

        boolean[] available = new boolean[1];
        AAAServiceManager serviceManager = new AAAServiceManager(app);
        serviceManager.add(new ProviderServiceListener() {
            @Override
            public void serviceAvailable() {
                // The listener removes itself on its first call, so later availability changes
                // leave the flag alone.
                available[0] = true;
                serviceManager.remove(this);
            }

            @Override
            public void serviceUnavailable() {
            }
        });
        Panel.runUntilTrue(() -> available[0], Duration.ofSeconds(10));
        // Keeps the active provider object so the same instance can be added back later.
        String name = serviceManager.getActiveProviderName();
        AAAProvider provider = serviceManager.getProvider(name);
        // Removing the active provider makes the client report "out" while the device session
        // stays, as the next assertion shows.
        serviceManager.removeProvider(name);
        Panel.runUntilTrue(() -> heard.contains("out"), Duration.ofSeconds(20));
        // The device login itself remains: isSmartSdkLoggedIn is still true after the client heard
        // "out".
        assertTrue(manager.getAuthenticationState().isSmartSdkLoggedIn());
        // Its session closed, the provider takes no empty session ID.
        assertFalse(provider.isValidSessionId(""));

        // The provider comes back: the client, connected again, hears the next login.
        serviceManager.addProvider(provider);
        // Adds the same provider back under its old name and selects it again.
        serviceManager.selectProvider(name);
        // The device is still logged in from before, so it is logged out and given 500 ms before
        // the next login, which must be the third event heard.
        DeviceStandIn.logoutUser(app);
        Panel.run(Duration.ofMillis(500));
        pageLogin();
        Panel.runUntilTrue(() -> heard.size() == 3, Duration.ofSeconds(20));
        assertEquals(List.of("in", "out", "in"), heard);
    }
}
