/*
 * Exercises the app's AAA provider as another app would reach it. startAndBind binds AAAService
 * with the action "clientAPI" and wraps the returned binder in a plain Binder that forwards each
 * transaction. asInterface therefore hands back a Proxy, and every call is parcelled and
 * unparcelled. A listener registered through the client records "login" and "logout" in events.
 * The tests log in through the page bridge and log out through DeviceStandIn, then check what the
 * client reads and hears.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.velralio.auth.AAAServiceClientApi;
import com.velralio.auth.Credential;
import com.velralio.auth.ServiceListener;
import com.velralio.auth.User;
import com.velralio.auth.provider.AAAService;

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
 * The app's AAA provider (A14), as another app reaches it: bound to AAAService ("clientAPI"),
 * every call parcelled through the Binder interface as across processes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PaperCutAaaProviderTest {
    /**
     * A user with a name, password, display name and email only, shared by both tests.
     */
    private static final String USER = "{\"userName\":\"jdoe\",\"password\":\"s3cret\",\"displayName\":\"Jo Doe\","
            + "\"emailAddress\":\"jdoe@example.org\"}";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so the listener can append while the test reads and compares the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private AAAServiceClientApi client;

    @Before
    public void startAndBind() throws Exception {
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
        // A one-element array lets the anonymous connection hand the binder back to this method.
        IBinder[] bound = new IBinder[1];
        app.bindService(new Intent("clientAPI").setClassName(app, AAAService.class.getName()), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Binding connects asynchronously, so the panel runs until onServiceConnected has filled
        // the holder.
        Panel.runUntilTrue(() -> bound[0] != null, Duration.ofSeconds(10));
        // A binder of another process: the client gets the Proxy, the service's Stub unparcels.
        client = AAAServiceClientApi.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each transaction is forwarded unchanged, and the service binder's result is
                // returned as this binder's result.
                return bound[0].transact(code, data, reply, flags);
            }
        });
        client.addListener(new ServiceListener.Stub() {
            @Override
            public int getId() {
                return 1;
            }

            @Override
            public void login(String sessionId) {
                // The session id passed with login is not recorded; only the order of events is
                // checked.
                events.add("login");
            }

            @Override
            public void logout() {
                events.add("logout");
            }
        });
    }

    @After
    public void cleanUp() throws Exception {
        DeviceStandIn.logoutUser(app);
        Panel.run(Duration.ofMillis(500));
        Panel.cleanUp();
    }

    private static AppInterface page() {
        return (AppInterface) shadowOf(MFApplication.getController().getView()).getJavascriptInterface("AppInterface");
    }

    @Test
    public void clientGetsTheLoggedInUserAndCredentialAndHearsLoginAndLogout() throws Exception {
        // With nobody logged in, getUser still returns a User, but one without an IDENTIFIER.
        assertNull(client.getUser().get(User.IDENTIFIER));

        page().deviceLogin(USER, UUID.randomUUID().toString());
        // The test waits for the listener rather than the login state, so reaching this point
        // proves the provider told its client.
        Panel.runUntilTrue(() -> events.contains("login"), Duration.ofSeconds(20));
        User user = client.getUser();
        String userId = SmartSdkCompatibleUsernameConverter.convert("jdoe");
        assertEquals(userId, user.get(User.IDENTIFIER));
        assertEquals("Jo Doe", user.get(User.DISPLAY_NAME));
        assertEquals("jdoe@example.org", user.get(User.EMAIL));
        // The provider names itself with a fixed authenticator string.
        assertEquals("PaperCut", user.get(User.AUTHENTICATOR_PROVIDER));
        Credential credential = client.getUserCredential();
        // The credential uses the keys "UserId" and "Password", and its id is the converted one,
        // like the user's identifier.
        assertEquals(userId, credential.get("UserId"));
        assertEquals("s3cret", credential.get("Password"));

        DeviceStandIn.logoutUser(app);
        Panel.runUntilTrue(() -> events.contains("logout"), Duration.ofSeconds(20));
        // Exactly one login and then one logout, in that order.
        assertEquals(List.of("login", "logout"), events);
        // After logout, the user and credential come back empty rather than null.
        assertTrue(client.getUser().asHashtable().isEmpty());
        assertTrue(client.getUserCredential().asHashtable().isEmpty());
    }

    @Test
    public void switchedOffByThePageTheProviderTellsNoClient() throws Exception {
        // With AAA switched off through the bridge, the provider must not call its listeners on
        // login or logout.
        page().setAaaEnabled(false);
        page().deviceLogin(USER, UUID.randomUUID().toString());
        Panel.runUntilTrue(() -> page().isDeviceLoggedIn(), Duration.ofSeconds(20));
        DeviceStandIn.logoutUser(app);
        Panel.runUntilTrue(() -> !page().isDeviceLoggedIn(), Duration.ofSeconds(20));
        // One more second after logout gives any late callback time to arrive before events is
        // checked.
        Panel.run(Duration.ofSeconds(1));
        assertEquals(List.of(), events);

        // Switching AAA back on makes the next login reach the listener again.
        page().setAaaEnabled(true);
        page().deviceLogin(USER, UUID.randomUUID().toString());
        Panel.runUntilTrue(() -> events.contains("login"), Duration.ofSeconds(20));
    }
}
