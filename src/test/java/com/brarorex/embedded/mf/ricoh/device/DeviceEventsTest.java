/*
 * Reports power modes, panel wakes and per-function statuses from the device side, then reads how
 * the app reacts. It checks DevicePowerModeReceiver.isAwake, the device's resulting power mode,
 * and the bridge's isDeviceBusy as the page would call it. deviceReports sets a status at the
 * device and broadcasts it, then runs the panel so the app has handled it before anything is
 * asserted. cleanUp resets the device state and reports every function idle, so the next test
 * starts from a known state.
 */
package com.brarorex.embedded.mf.ricoh.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.AppInterface;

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
import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * The device's power mode and function state events (A20), from the started app with the device
 * and back-end stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class DeviceEventsTest {
    /**
     * The four functions whose states the app tracks; setup and cleanUp always report all of them.
     */
    private static final String[] FUNCTIONS = {DeviceState.COPY, DeviceState.SCAN, DeviceState.PRINT, DeviceState.FAX};

    private BackEndStandIn backEnd;
    private Context context;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
    }

    @After
    public void cleanUp() throws Exception {
        // Resetting alone leaves the app's view unchanged, so each function is also reported idle
        // to it.
        DeviceState.reset();
        for (String function : FUNCTIONS) {
            deviceReports(function, "idle");
        }
        backEnd.stop();
        Panel.cleanUp();
    }

    private void wakePanel() {
        // A panel state of 2 followed by 0, with pauses for the app to handle each one, is what
        // these tests treat as a wake.
        DeviceStandIn.setPanelState(context, 2);
        Panel.run(Duration.ofMillis(100));
        DeviceStandIn.setPanelState(context, 0);
        Panel.run(Duration.ofSeconds(1));
    }

    private void deviceReports(String function, String status) {
        DeviceState.setStatus(function, status);
        DeviceState.sendAppState(context, function);
        Panel.run(Duration.ofMillis(200));
    }

    private static boolean isDeviceBusy() throws Exception {
        AppInterface app = Panel.bridge("AppInterface");
        // Asked through the bridge, as the page asks it.
        return Panel.fromPage(app::isDeviceBusy);
    }

    @Test
    public void aWakeBringsASleepingDeviceBackToNormalPowerButLeavesAnAwakeOneAlone() {
        // Power mode 3 leaves the app regarding the device as not awake.
        DeviceStandIn.setPowerMode(context, 3);
        Panel.run(Duration.ofMillis(200));
        assertFalse(DevicePowerModeReceiver.isAwake());
        wakePanel();
        // After a wake from mode 3, the app has set the device back to mode 0.
        assertEquals(0, DeviceStandIn.getPowerMode());
        assertTrue(DevicePowerModeReceiver.isAwake());

        // From mode 1, a wake leaves the mode as it is, and the app counts the device as awake.
        DeviceStandIn.setPowerMode(context, 1);
        wakePanel();
        assertEquals(1, DeviceStandIn.getPowerMode());
        assertTrue(DevicePowerModeReceiver.isAwake());
    }

    @Test
    public void theDevicesFunctionStatesDriveIsDeviceBusy() throws Exception {
        for (String function : FUNCTIONS) {
            deviceReports(function, "idle");
        }
        assertFalse(isDeviceBusy());
        deviceReports(DeviceState.COPY, "processing");
        assertTrue(isDeviceBusy());
        deviceReports(DeviceState.COPY, "idle");
        assertFalse(isDeviceBusy());
    }

    @Test
    public void busyStatesFollowTheTransitionRulesAndUnknownStatesAskTheDevice() throws Exception {
        for (String function : FUNCTIONS) {
            deviceReports(function, "idle");
        }
        // a busy scan stays busy through an unknown state (only copy may go from busy to unknown)
        deviceReports(DeviceState.SCAN, "processing");
        // "maintenance" is a status the app does not recognise.
        deviceReports(DeviceState.SCAN, "maintenance");
        assertTrue(isDeviceBusy());
        deviceReports(DeviceState.SCAN, "idle");
        assertFalse(isDeviceBusy());

        // print does not go from idle straight to busy
        deviceReports(DeviceState.PRINT, "processing");
        assertFalse(isDeviceBusy());

        // an unknown print state asks the device for its print jobs: a USB job counts as busy
        deviceReports(DeviceState.PRINT, "maintenance");
        // An unknown print state with no print jobs counts as idle.
        assertFalse(isDeviceBusy());
        // No new state report follows, so the busy answer must come from the device's job list,
        // read after the unknown state arrived.
        DeviceState.addJob(DeviceState.PRINT, "processing", "usb-user");
        assertTrue(isDeviceBusy());
    }
}
