/*
 * Follows the app from a start without configuration through the device's server configuration to
 * the login page. It also covers a move to another server, an unreachable server and invalid
 * parameters. removeConfiguration deletes config.dat before the app starts, so every test begins
 * at the setup error. Panel.configure then delivers the device's server parameters, and the tests
 * read the page the panel shows and the stored configuration.
 */
package com.brarorex.embedded.mf.ricoh.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brarorex.embedded.mf.ricoh.config.ServerConfigurationKey;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.server.BackEndStandIn;

/**
 * The app's start (A1) with nothing configured, then the device's server configuration (A2) and
 * a move to another server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class StartTest {
    private BackEndStandIn backEnd;

    @BeforeClass
    public static void removeConfiguration() {
        // before the app starts
        new File("/mnt/hdd/com.brarorex.embedded.mf.ricoh/config.dat").delete();
    }

    @After
    public void cleanUp() throws Exception {
        // Only some tests start a back-end, so the field may still be null here.
        if (backEnd != null) {
            backEnd.stop();
        }
        Panel.cleanUp();
    }

    @Test
    public void unconfiguredStartAsksForSetupThenTheDevicesConfigurationReachesTheLoginPage() throws Exception {
        // With nothing configured the panel's page is the setup error.
        assertEquals("error: Setup Required", Panel.runUntil(page -> page.startsWith("error:")));

        backEnd = Panel.startBackEnd();
        // The back-end's host and port go in as the device would send them, and the configuration
        // is stored, as the PORT read below checks.
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", backEnd.getPort(), true, "");
        String login = "http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/" + Panel.DEVICE_ID + "/login";
        assertEquals(login, Panel.runUntil(page -> !page.startsWith("file:")));
        assertEquals(Integer.valueOf(backEnd.getPort()), MFApplication.getController().getServerConfig()
                .getConfigurationValue(ServerConfigurationKey.PORT, Integer.class));
    }

    @Test
    public void afterAMoveToAnotherServerTheFirstLoginBeginsItsTransactionThere() throws Exception {
        backEnd = Panel.startConfigured();
        Panel.loginFromPage(Panel.USER);
        Panel.logoutAtDevice();
        // The first login and logout leave one transaction on the first back-end.
        assertEquals(1, backEnd.transactions.size());

        BackEndStandIn moved = Panel.startBackEnd();
        try {
            Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", moved.getPort(), true, "");
            // The panel has moved once the login page is served from the new port.
            Panel.runUntil(page -> page.endsWith(moved.getPort() + "/device-web/ricoh/" + Panel.DEVICE_ID + "/login"));
            Panel.loginFromPage(Panel.USER);
            // The transaction for this login is on the new back-end, with the user jdoe.
            assertEquals("jdoe", moved.transactions.values().iterator().next().user);
            Panel.logoutAtDevice();
        } finally {
            moved.stop();
        }
    }

    @Test
    public void unreachableServerShowsTheConnectionErrorPage() throws Exception {
        Panel.runUntil(page -> page.startsWith("error:"));
        int closedPort;
        // Port 0 lets the system choose a free port; closing the socket leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", closedPort, true, "");
        assertEquals("error: Couldn't reach the server", Panel.runUntil(page -> page.startsWith("error:")));
    }

    @Test
    public void invalidServerParametersChangeNothing() {
        Panel.runUntil(page -> page.startsWith("error:"));
        // A port of 0 is invalid, so nothing is stored: the page stays on the setup error and no
        // host is set.
        Panel.configure(RuntimeEnvironment.getApplication(), "127.0.0.1", 0, true, "");
        // Two seconds give the app time to act on the parameters before the page is checked.
        Panel.run(Duration.ofSeconds(2));
        assertEquals("error: Setup Required", Panel.page());
        assertNull(MFApplication.getController().getServerConfig().getConfigurationStringValue(ServerConfigurationKey.HOST));
    }
}
