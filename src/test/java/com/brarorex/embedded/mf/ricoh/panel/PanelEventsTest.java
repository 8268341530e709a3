package com.brarorex.embedded.mf.ricoh.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.AppInterface;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * The panel's wake, the system reset timer and the network reconnection (A20), from the started
 * app with the device and back-end stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PanelEventsTest {
    /**
     * Common prefix of the device SDK's broadcast actions checked below.
     */
    private static final String SDK = "jp.co.velralio.isdk.sdkservice.";
    private static final int ON = 0;
    private static final int SLEEP = 2;

    private BackEndStandIn backEnd;
    private Context context;
    private String login;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        // The login page URL is built from the back-end's port and the device ID, and is the page
        // the panel reloads after a wake.
        login = "http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/" + Panel.DEVICE_ID + "/login";
    }

    @After
    public void cleanUp() throws Exception {
        backEnd.stop();
        Panel.cleanUp();
    }

    private long healthChecks() {
        // The count holds the request list's lock so that it iterates over the list in one state.
        synchronized (backEnd.requests) {
            return backEnd.requests.stream().filter("GET /api/livez"::equals).count();
        }
    }

    private void sleepAndWake() {
        DeviceStandIn.setPanelState(context, SLEEP);
        Panel.run(Duration.ofMillis(100));
        DeviceStandIn.setPanelState(context, ON);
    }

    @Test
    public void aWakeWithTheLoginPageShowingChecksTheServerAndReloadsTheLoginPage() {
        long checks = healthChecks();
        // A wake passes through boot.html, where the server is checked, before the login page
        // loads again; the count taken before the wake must grow.
        sleepAndWake();
        Panel.runUntil(page -> page.endsWith("boot.html"));
        assertEquals(login, Panel.runUntil(page -> !page.endsWith("boot.html"), Duration.ofSeconds(5), page -> { }));
        assertTrue(healthChecks() > checks);
    }

    @Test
    public void aWakeReloadsOnlyTheLoginPageAndEvenWithTheServerDownOnceTheChecksTimeOut() throws Exception {
        // With the back-end stopped the health checks fail, so the boot page only moves on once
        // they time out, hence the longer 20 s limit.
        backEnd.stop();
        sleepAndWake();
        Panel.runUntil(page -> page.endsWith("boot.html"));
        assertEquals(login, Panel.runUntil(page -> !page.endsWith("boot.html"), Duration.ofSeconds(20), page -> { }));

        AppInterface app = Panel.bridge("AppInterface");
        Panel.fromPage(() -> {
            app.showAdminPage();
            return null;
        });
        // admin_login.html is not the login page, so the wake that follows must leave it in place;
        // one second is given for a reload that must not come.
        String admin = Panel.runUntil(page -> page.endsWith("admin_login.html"));
        sleepAndWake();
        Panel.run(Duration.ofSeconds(1));
        assertEquals(admin, Panel.page());
    }

    @Test
    public void aCardReadRestartsTheSystemResetTimerByLockingAndReleasingIt() {
        DeviceState.attachCard(context, new byte[] {0x12, 0x34});
        Panel.run(Duration.ofSeconds(1));

        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            sent.add(intent.getAction());
        }
        // lastIndexOf picks each action's latest broadcast, the ones from this card read. The lock
        // must exist and come before the result, which must come before the unlock.
        int lock = sent.lastIndexOf(SDK + "system.SystemManager.LOCK_SYSTEM_RESET");
        int result = sent.lastIndexOf(SDK + "system.SystemManager.SYSTEM_RESET_RESULT");
        int unlock = sent.lastIndexOf(SDK + "system.SystemManager.UNLOCK_SYSTEM_RESET");
        assertTrue(sent.toString(), 0 <= lock && lock < result && result < unlock);
        // After the release the system reset is no longer held on the device.
        assertFalse(DeviceStandIn.isLocked(DeviceStandIn.SYSTEM_RESET));
    }

    @Test
    public void aNetworkReconnectionSubscribesToTheDevicesEventsAgain() {
        // Four functions with two subscriptions each, job events and app state, fill the eight
        // entries.
        String[] subscriptions = new String[8];
        int i = 0;
        for (String function : new String[] {"copy", "scan", "print", "fax"}) {
            subscriptions[i++] = SDK + "function." + function + ".AsyncJobEvent.RECEIVE_JOB_EVENT";
            subscriptions[i++] = SDK + "function." + function + ".AsyncAppState.RECEIVE_APP_STATE";
        }
        Panel.run(Duration.ofMillis(500)); // the start's own subscriptions reach the device
        DeviceStandIn.setNetworkConnected(context, false);
        Panel.run(Duration.ofMillis(500));
        for (String subscription : subscriptions) {
            // Losing the network drops every subscription on the device.
            assertFalse(subscription, DeviceStandIn.isReceiving(subscription));
        }

        DeviceStandIn.setNetworkConnected(context, true);
        Panel.run(Duration.ofMillis(500));
        for (String subscription : subscriptions) {
            // Reconnecting subscribes to all eight again without a restart of the app.
            assertTrue(subscription, DeviceStandIn.isReceiving(subscription));
        }
    }
}
