/*
 * Drives the app's answer to the device's permission request through DeviceStandIn and the
 * broadcasts Robolectric records. Each test first starts the app until its panel shows the login
 * or an error. It then sets up users or options on the device side, requests permissions and waits
 * for the READY broadcast. Only after that broadcast does it check what the device holds.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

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
 * The device's permission handshake (A11): its permission requests and tracking options answered
 * by the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class PermissionHandshakeTest {
    /**
     * Action of the broadcast the app sends once it has answered the request; ready() filters on
     * it.
     */
    private static final String READY = "jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_PERMISSIONS_READY";
    private Application context;

    @Before
    public void started() {
        context = RuntimeEnvironment.getApplication();
        Panel.runUntil(p -> p.startsWith("error:") || p.endsWith("/login"));
    }

    @After
    public void cleanUp() throws Exception {
        Panel.cleanUp();
    }

    @Test
    public void theAppFreesEveryUserSwitchesOnPreDetectionAndSaysItIsReady() {
        Subject stopped = new Subject();
        stopped.setUserId("u-1"); // left with nothing allowed by an earlier zero stop
        DeviceStandIn.putUserPermissions(stopped);
        DeviceStandIn.addUser(context, "u-2");
        // Adding a user is handled asynchronously, so the panel runs until u-2 has permissions on
        // the device.
        Panel.runUntilTrue(() -> DeviceStandIn.getUserPermissions("u-2") != null);
        assertTrue(DeviceStandIn.getUserPermissions("u-2").getCopyFullColorLarge());

        DeviceStandIn.requestPermissions(context);
        Panel.runUntilTrue(() -> !ready().isEmpty());
        // Both users end with every checked function on: the one with nothing allowed and the one
        // already allowed colour.
        for (String user : new String[]{"u-1", "u-2"}) {
            Subject subject = DeviceStandIn.getUserPermissions(user);
            assertTrue(subject.getCopyBlackLarge() && subject.getCopyFullColorSmall() && subject.getPrtBlackSmall()
                    && subject.getPrtFullColorLarge() && subject.getScan());
        }
        assertTrue(DeviceStandIn.getTrackingOption("PRE_DETECTION_EVENT"));
        // Only pre-detection is switched on; the paper length mode stays off.
        assertFalse(DeviceStandIn.getTrackingOption("PAPER_LENGTH_MODE"));
        // The ready broadcast names the app by its label from the package manager.
        assertEquals(context.getApplicationInfo().loadLabel(context.getPackageManager()).toString(),
                ready().get(0).getStringExtra("APP_NAME"));
    }

    @Test
    public void withoutPreDetectionOnTheDeviceTheAppIsReadyAllTheSame() {
        // The device offers no pre-detection. The app still broadcasts ready, and the option is
        // never turned on.
        DeviceStandIn.setTrackingOptionAvailable("PRE_DETECTION_EVENT", false);

        DeviceStandIn.requestPermissions(context);
        Panel.runUntilTrue(() -> !ready().isEmpty());
        assertFalse(DeviceStandIn.getTrackingOption("PRE_DETECTION_EVENT"));
    }

    private List<Intent> ready() {
        // Robolectric keeps every broadcast sent during the test, so get(0) is the first ready the
        // app sent.
        return shadowOf(context).getBroadcastIntents().stream().filter(i -> READY.equals(i.getAction())).toList();
    }
}
