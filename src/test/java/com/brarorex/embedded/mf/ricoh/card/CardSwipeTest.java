/*
 * Turns card swipe on through the page's "config" bridge and waits until the app holds the panel
 * sleep lock at the device. It then puts a card on the reader and waits until the app hands the
 * card's id to the page's cardReadNotify as lower-case hex. Finally it switches swipe off again
 * and expects the lock to be released.
 */
package com.brarorex.embedded.mf.ricoh.card;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.config.ServerConfigInterface;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * Card swipe (A4): with card swipe on, a card on the device's reader reaches the login page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class CardSwipeTest {
    private Context context;
    private BackEndStandIn backEnd;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
    }

    @After
    public void cleanUp() throws Exception {
        backEnd.stop();
        Panel.cleanUp();
    }

    @Test
    public void aCardOnTheReaderReachesThePageAsItsIdInHex() throws Exception {
        ServerConfigInterface config = Panel.bridge("config");
        Panel.fromPage(() -> {
            // Enabling card swipe makes the app take the PANEL_SLEEP lock, which the next line
            // waits for.
            config.setCardSwipeEnabled(true, false);
            return null;
        });
        Panel.runUntilTrue(() -> DeviceStandIn.isLocked(DeviceStandIn.PANEL_SLEEP));

        // Bytes 0x0A, 0xFF and 0x01 reach the page as "0aff01": two lower-case hex digits per
        // byte, in order, with leading zeros kept.
        DeviceState.attachCard(context, new byte[]{0x0A, (byte) 0xFF, 0x01});
        ShadowWebView view = shadowOf(MFApplication.getController().getView());
        // The app calls cardReadNotify only if the page defines it, and the test matches the whole
        // evaluated expression.
        Panel.runUntilTrue(() -> "typeof cardReadNotify === 'function' ? (cardReadNotify('0aff01'), true) : false"
                .equals(view.getLastEvaluatedJavascript()));

        Panel.fromPage(() -> {
            config.setCardSwipeEnabled(false, false);
            return null;
        });
        // Disabling swipe must release the sleep lock; the assert repeats the check once the wait
        // has ended.
        Panel.runUntilTrue(() -> !DeviceStandIn.isLocked(DeviceStandIn.PANEL_SLEEP));
        assertFalse(DeviceStandIn.isLocked(DeviceStandIn.PANEL_SLEEP));
    }
}
