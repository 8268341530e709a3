package com.brarorex.embedded.mf.ricoh.startup;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.server.BackEndStandIn;

/**
 * The start of an app the device configured earlier (A1): the old server session is logged out
 * and the login page loads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ConfiguredStartTest {
    private static BackEndStandIn backEnd;

    @BeforeClass
    public static void configuredEarlier() throws Exception {
        backEnd = Panel.startBackEnd();
        Path hdd = Path.of("/mnt/hdd/com.brarorex.embedded.mf.ricoh");
        Files.createDirectories(hdd);
        Files.writeString(hdd.resolve("config.dat"), "{\"HOST\":\"127.0.0.1\",\"PORT\":" + backEnd.getPort()
                + ",\"DEVICE_ID\":\"" + Panel.DEVICE_ID + "\",\"SECURE_CONNECTION_TYPE\":\"HTTP\"}", StandardCharsets.UTF_8);
    }

    @AfterClass
    public static void stopBackEnd() {
        backEnd.stop();
    }

    @Test
    public void startLogsOutTheOldSessionAndShowsTheLoginPage() throws Exception {
        try {
            assertEquals("http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/panel-1/login",
                    Panel.runUntil(page -> !page.startsWith("file:")));
            // Exactly one web logout is recorded for this device ID.
            assertEquals(Integer.valueOf(1), backEnd.webLogouts.get(Panel.DEVICE_ID));
        } finally {
            // There is no @After here, so the panel is cleaned up in finally even when an
            // assertion fails.
            Panel.cleanUp();
        }
    }
}
