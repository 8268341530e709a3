/*
 * Robolectric tests of how the started app answers the device's auth broadcasts: the custom auth
 * type query, the display restriction notice and the logged-in user's info. Setup only waits until
 * the panel shows either an error page or the login page. Cleanup logs the device user out, lets
 * 500 ms pass and resets Panel. Broadcasts go to the app's own package with actions under the AUTH
 * prefix, and each result is awaited with runUntilTrue for up to 10 seconds.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.PaperCutWebView.AttachmentState;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;

/**
 * The device's auth type query, display restriction and logged-in user info (A13), as they reach
 * the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AuthDeviceRequestsTest {
    /**
     * The shared prefix of the device SDK's auth broadcast actions used below.
     */
    private static final String AUTH = "jp.co.velralio.isdk.sdkservice.auth.";

    /**
     * The Robolectric application is both the app under test and the sender and receiver of the
     * test's broadcasts.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        // Either page counts as started, so setup doesn't need a server that can be reached.
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
    }

    @After
    public void cleanUp() throws Exception {
        DeviceStandIn.logoutUser(app);
        Panel.run(Duration.ofMillis(500));
        Panel.cleanUp();
    }

    @Test
    public void theAppDeclaresItsCustomAuthTypesAndSaysItIsReady() {
        // A thread-safe list, so the receiver's additions and the later read need no locking.
        List<String> ready = new CopyOnWriteArrayList<>();
        // Collects the package names that the app announces in NOTIFY_CUSTOM_AUTH_READY
        // broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ready.add(intent.getStringExtra("PACKAGE_NAME"));
            }
        }, new IntentFilter(AUTH + "custom.NOTIFY_CUSTOM_AUTH_READY"), Context.RECEIVER_EXPORTED);
        // A one-element array, so the anonymous result receiver can hand the extras back to the
        // test.
        Bundle[] answer = new Bundle[1];
        // The ordered broadcast lets the app's receiver fill in the result extras, which the final
        // receiver reads with getResultExtras(true); true gives an empty Bundle when none was set.
        app.sendOrderedBroadcast(new Intent(AUTH + "custom.SYS_REQ_CUSTOM_AUTH_TYPE").setPackage(app.getPackageName()),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        answer[0] = getResultExtras(true);
                    }
                }, null, Activity.RESULT_OK, null, null);
        // Waits until both the answer and the ready notice have arrived.
        Panel.runUntilTrue(() -> answer[0] != null && !ready.isEmpty(), Duration.ofSeconds(10));

        // The answer stored under the app's package name must be exactly these three types, each
        // set to true.
        Map<String, Boolean> types = Map.of("accounting", true, "login_ui", true, "login_logic", true);
        assertEquals(new HashMap<>(types), answer[0].getSerializable(app.getPackageName()));
        // Exactly one ready notice is expected, and it must come from this app.
        assertEquals(List.of(app.getPackageName()), ready);
    }

    @Test
    public void displayRestrictionHidesAndShowsThePanelOverlay() {
        // At start the panel view is attached through the WindowManager.
        assertEquals(AttachmentState.WINDOW_MANAGER, MFApplication.getController().getView().getAttachmentState());
        // RESTRICT true must detach the view, which shows as state NONE, and false must attach it
        // again.
        restrict(true);
        Panel.runUntilTrue(() -> MFApplication.getController().getView().getAttachmentState() == AttachmentState.NONE,
                Duration.ofSeconds(10));
        restrict(false);
        Panel.runUntilTrue(() -> MFApplication.getController().getView().getAttachmentState() == AttachmentState.WINDOW_MANAGER,
                Duration.ofSeconds(10));
    }

    private void restrict(boolean restrict) {
        // Sent to the app's own package with a boolean RESTRICT extra.
        app.sendBroadcast(new Intent(AUTH + "custom.ui.SYS_NOTIFY_DISPLAY_RESTRICT").setPackage(app.getPackageName())
                .putExtra("RESTRICT", restrict));
    }

    @Test
    public void theLoggedInUsersInfoFromTheDeviceIsLoggedWithTheIdRedacted() {
        // Collects both receivers' log events in memory; a logback appender records nothing until
        // it is started.
        ListAppender<ILoggingEvent> logged = new ListAppender<>();
        logged.start();
        // The cast to the logback Logger is what allows an appender to be attached, so it depends
        // on logback being the SLF4J binding in tests.
        Logger info = (Logger) LoggerFactory.getLogger(AuthUserInfoReceiver.class);
        Logger user = (Logger) LoggerFactory.getLogger(DeviceUserReceiver.class);
        info.addAppender(logged);
        user.addAppender(logged);
        try {
            // A non-admin login at the device, whose user info answer both receivers log.
            DeviceStandIn.loginUser(app, "ann@example.org", false);
            // Waits for the first message containing SUCCESS, then lets 200 ms more pass so the
            // other receiver can log too.
            Panel.runUntilTrue(() -> logged.list.stream().anyMatch(e -> e.getFormattedMessage().contains("SUCCESS")),
                    Duration.ofSeconds(10));
            Panel.run(Duration.ofMillis(200));
        } finally {
            info.detachAppender(logged);
            user.detachAppender(logged);
        }
        // Joins all messages with newlines, so a message that spans two lines can be matched as
        // one string.
        String text = logged.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.joining("\n"));
        // Both receivers took the device's answer; neither logged the user id in clear.
        assertTrue(text, text.contains("Result: SUCCESS\nUSER_ID: ann@***********"));
        // The expected text keeps the id up to and including @ and shows one asterisk for each of
        // the 11 characters after it.
        assertTrue(text, text.contains("Extra Key: USER_ID Value: ann@***********"));
    }
}
