package com.brarorex.embedded.mf.ricoh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.StandInApplication;
import standin.device.DeviceStandIn;

/**
 * With no server configuration the start gets through the device checks and ends on the
 * "setup required" error page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class StartNotConfiguredTest {

    @BeforeClass
    public static void removeConfiguration() {
        // runs before the application is created
        new File("/mnt/hdd/com.brarorex.embedded.mf.ricoh/config.dat").delete();
    }

    @Test
    public void startWithoutConfigurationShowsSetupRequired() throws Exception {
        PaperCutWebView webView = MFApplication.getController().getView();
        ShadowWebView shadowWebView = shadowOf(webView);
        long start = System.currentTimeMillis();
        ShadowWebView.LoadDataWithBaseURL page = null;
        while (System.currentTimeMillis() - start < 30_000) {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (NullPointerException e) {
                // Robolectric binds no service unless told to: AAAServiceManager's
                // onServiceConnected gets a null binder (a gap of the run, not of this check)
                System.out.println("Ignored: " + e);
            }
            page = shadowWebView.getLastLoadDataWithBaseURL();
            if (page != null) {
                break;
            }
            Thread.sleep(20);
        }
        long elapsed = System.currentTimeMillis() - start;
        assertNotNull("no error page shown", page);
        assertTrue("start took " + elapsed + " ms", elapsed < 10_000);
        assertEquals("about:error", page.historyUrl);
        assertTrue(page.data, page.data.contains("Setup Required"));
        // the start released what it locked on the device
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DeviceStandIn.isLocked(DeviceStandIn.PANEL_SLEEP));
    }
}
