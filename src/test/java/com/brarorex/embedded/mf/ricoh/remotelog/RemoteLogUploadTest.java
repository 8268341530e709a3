package com.brarorex.embedded.mf.ricoh.remotelog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigInterface;
import com.brarorex.embedded.mf.ricoh.home.HomeActivity;
import com.brarorex.embedded.mf.ricoh.remotelog.config.Configuration;
import com.brarorex.embedded.mf.ricoh.remotelog.logback.LogbackDebugLogger;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Panel;
import standin.StandInApplication;
import standin.server.BackEndStandIn;

/**
 * Remote log upload (A16) from the started app to the back-end stand-in's log upload.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class RemoteLogUploadTest {
    private BackEndStandIn backEnd;
    private Context context;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        // The app uploads every 60 s: the client is started again as MFApplication starts it,
        // with a half-second interval.
        RemoteLogClient.getInstance().start(new Configuration(100 * 1024, 500), new LogbackDebugLogger());
    }

    @After
    public void cleanUp() throws Exception {
        backEnd.stop();
        Panel.cleanUp();
    }

    private String uploaded() {
        // The back-end keeps one buffer per device ID; until a first upload arrives there is none,
        // and uploaded returns null.
        StringBuffer log = backEnd.logs.get(Panel.DEVICE_ID);
        return log == null ? null : log.toString();
    }

    private void runUntilUploaded(String text) {
        // The 20 s limit is wall-clock time, checked after every 100 ms of panel run; on expiry
        // the assertion fails naming the text that never arrived.
        long deadline = System.currentTimeMillis() + 20_000;
        while (uploaded() == null || !uploaded().contains(text)) {
            assertTrue("Not uploaded: " + text, System.currentTimeMillis() < deadline);
            Panel.run(Duration.ofMillis(100));
        }
    }

    private static void setLogUpload(boolean enabled) throws Exception {
        // Upload is switched through the page's config bridge, as the page would switch it.
        ServerConfigInterface config = Panel.bridge("config");
        Panel.fromPage(() -> {
            config.setLogUpload(enabled);
            return null;
        });
    }

    @Test
    public void withUploadOnTheAppsLogLinesAndThoseOfTheHomeProcessReachTheServer() throws Exception {
        setLogUpload(true);
        // A logger for HomeActivity stands for the home process; its line is formatted with its
        // argument, so "now" fills the braces.
        RemoteLog homeProcess = RemoteLogger.getLogger(context, HomeActivity.class);
        homeProcess.info("Home activity {} shown", "now");

        runUntilUploaded("Home activity now shown");
        String log = uploaded();
        // The uploaded line carries the level and the logger's abbreviated class name.
        assertTrue(log, log.contains("INFO  c.b.e.mf.ricoh.home.HomeActivity"));
    }

    @Test
    public void nothingIsSentWithUploadOffNorLinesFromOutsideTheAppOrFromTheRemoteLogItself() throws Exception {
        RemoteLogger.getLogger(context, HomeActivity.class).warn("while upload is off");
        // Two seconds are four upload intervals, so anything logged while upload is off would have
        // had time to arrive.
        Panel.run(Duration.ofSeconds(2));
        assertNull(uploaded());

        setLogUpload(true);
        // String is outside the app's packages and RemoteLogClient is the remote log itself;
        // neither line may be sent.
        RemoteLogger.getLogger(context, String.class).info("outside the app");
        RemoteLogger.getLogger(context, RemoteLogClient.class).info("from the remote log");
        RemoteLogger.getLogger(context, HomeActivity.class).error("last line");
        // The last line is logged after the other two, so waiting for it gives them the same time
        // to reach the server.
        runUntilUploaded("last line");
        String log = uploaded();
        assertFalse(log, log.contains("while upload is off"));
        assertFalse(log, log.contains("outside the app"));
        assertFalse(log, log.contains("from the remote log"));
    }
}
