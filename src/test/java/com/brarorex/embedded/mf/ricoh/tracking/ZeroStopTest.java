/*
 * Runs the started app against DeviceStandIn and BackEndStandIn to check how a user's balance and
 * the job prices decide which device functions stay on. Setup logs a user in and loads CHARGES
 * through the page's config bridge. Each test then sets a balance from the page and sends
 * detection events, pre for an announced page and plain for a made one. It reads back the device's
 * permissions, the page's balance and the services the app started. Only made pages lower the
 * balance; announced ones count in the estimate.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.alert.PopupService;
import com.brarorex.embedded.mf.ricoh.config.ServerConfigInterface;

import java.time.Duration;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;
import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * The zero-balance stop (A9) from the started app: the page's price list and balance, the
 * device's pre-detection and detection events, the functions the app switches off on the device,
 * the zero-stop popup and the balance the page reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ZeroStopTest {
    /** A4: B&W 0.10 a side, 0.08 duplex; colour 0.50, 0.40. Scan 0.05 a page, 0.02 past 10 pages. */
    private static final String CHARGES = "{\"copyPriceLines\":[{\"paperSizeName\":\"A4\",\"grayscaleSimplex\":0.10,"
            + "\"grayscaleDuplex\":0.08,\"colorSimplex\":0.50,\"colorDuplex\":0.40}],\"referenceSize\":\"A4\","
            + "\"scanModel\":{\"costPerPage\":0.05,\"volumeCostPerPage\":0.02,\"volumePageLimit\":10},"
            + "\"faxModel\":{\"costPerPage\":0.20,\"volumeCostPerPage\":0.20,\"volumePageLimit\":0}}";
    private Application context;
    private BackEndStandIn backEnd;
    private AppInterface page;
    /**
     * Set only when a test builds the popup service, so that cleanUp can destroy it.
     */
    private ServiceController<PopupService> popup;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        page = Panel.bridge("AppInterface");
        Panel.loginFromPage(Panel.USER);
        ServerConfigInterface config = Panel.bridge("config");
        Panel.fromPage(() -> {
            config.setJobCharges(CHARGES);
            return null;
        });
    }

    @After
    public void cleanUp() throws Exception {
        Panel.idleAtDevice();
        Panel.logoutAtDevice();
        if (popup != null) {
            popup.destroy(); // stopped by the app, destroyed as the system does
        }
        ServerConfigInterface config = Panel.bridge("config");
        // Clears the charges set in startConfigured.
        config.setJobCharges("");
        backEnd.stop();
        Panel.cleanUp();
    }

    @Test
    public void aCopyTheBalanceCannotPayForIsStoppedWithTheZeroStopPage() throws Exception {
        balance(0.25);
        // Colour copies (0.40 at least) are off from the start; B&W (0.08) is on.
        Subject permissions = permissions();
        assertFalse(permissions.getCopyFullColorLarge());
        assertTrue(permissions.getCopyBlackLarge());
        assertEquals(0.25, page.getBalance(), 1e-9);

        // Page 1: announced, then made.
        send(true, copy());
        send(false, copy());
        // Only the made page is charged: 0.25 − 0.10 = 0.15.
        Panel.runUntilTrue(() -> Math.abs(page.getBalance() - 0.15) < 1e-9);
        assertNull(popupStart());

        // Page 2 would leave 0.05, less than any B&W copy: the job is stopped.
        send(true, copy());
        // 0.15 − 0.10 = 0.05 is below the cheapest B&W side, 0.08. Copy is switched off, and print
        // goes off with it.
        Panel.runUntilTrue(() -> !permissions().getCopyBlackLarge());
        assertFalse(permissions().getPrtBlackLarge());
        Intent started = popupStart();
        assertNotNull(started);
        // Robolectric records the app's start intent without running the service, so the test
        // replays that intent into a service it builds itself.
        popup = Robolectric.buildService(PopupService.class, started).create().startCommand(0, 1);
        assertTrue(PopupService.isVisible());
        // The popup keeps its view in the private field popupView.
        View view = ReflectionHelpers.getField(popup.get(), "popupView");
        WebView alert = view.findViewById(R.id.alert_webview);
        // The popup loads the zero-stop page from the server's port.
        assertEquals("http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/panel-1/zero-stop",
                shadowOf(alert).getLastLoadedUrl());

        // The page the device made all the same is charged.
        send(false, copy());
        // Charged even though the job was stopped: 0.15 − 0.10 = 0.05.
        Panel.runUntilTrue(() -> Math.abs(page.getBalance() - 0.05) < 1e-9);

        // Logout closes the popup.
        while (shadowOf(context).getNextStoppedService() != null) {
            // only the stops from now on
        }
        // The loop above drains the stop records made earlier, so the wait below sees only stops
        // that follow the logout.
        Panel.idleAtDevice();
        DeviceStandIn.logoutUser(context);
        // Each getNextStoppedService call consumes one record, so the wait walks through the stops
        // until it reaches the popup's.
        Panel.runUntilTrue(() -> {
            Intent stopped = shadowOf(context).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(PopupService.class.getName());
        });
    }

    @Test
    public void aPageAnnouncedButNotMadeNoLongerCountsThirtySecondsLater() throws Exception {
        balance(0.25);
        send(true, copy());
        // 31 seconds passes the 30 after which the announced page drops out of the estimate; it
        // was never charged.
        Panel.run(Duration.ofSeconds(31));
        // The next page is estimated alone: 0.15 is left, enough for it.
        send(true, copy());
        // 0.25 − 0.10 = 0.15 is at least 0.08, so copy stays on.
        assertTrue(permissions().getCopyBlackLarge());
        assertNull(popupStart());
    }

    @Test
    public void aBalanceEqualToTheCheapestCopyStillCopies() throws Exception {
        balance(0.18);
        send(false, copy());
        // 0.18 − 0.10 = 0.08, exactly the cheapest B&W side, and copy stays on: a balance equal to
        // the price still passes.
        Panel.runUntilTrue(() -> Math.abs(page.getBalance() - 0.08) < 1e-9);
        assertTrue(permissions().getCopyBlackLarge());

        send(false, copy());
        Panel.runUntilTrue(() -> !permissions().getCopyBlackLarge());
        // The second page is still charged, 0.08 − 0.10 = −0.02, and copy goes off.
        assertEquals(-0.02, page.getBalance(), 1e-9);
    }

    @Test
    public void scansAreChargedByVolumeAndSwitchedOffWhenTheScanEnds() throws Exception {
        balance(0.50);
        send(false, scan(12)); // 10 pages at 0.05, 2 at 0.02
        // 10 × 0.05 + 2 × 0.02 = 0.54, and 0.50 − 0.54 = −0.04; the balance may go below zero.
        Panel.runUntilTrue(() -> Math.abs(page.getBalance() - -0.04) < 1e-9);
        // Scan stays on while the device has not reported it idle.
        assertTrue(permissions().getScan());

        // Scans are not stopped while they run: the next one is, once this one ends.
        DeviceState.setStatus(DeviceState.SCAN, "idle");
        // The idle status is set first and then announced to the app.
        DeviceState.sendAppState(context, DeviceState.SCAN);
        Panel.runUntilTrue(() -> !permissions().getScan());
        // Once the scan has ended, the negative balance switches copy off as well.
        assertFalse(permissions().getCopyBlackLarge());
    }

    @Test
    public void aFaxIsChargedForEachNumberItIsSentTo() throws Exception {
        balance(0.30);
        send(false, event(DetectionEvent.COUNT_TYPE_FAX_SEND,
                "\"count\":1,\"txCount\":2,\"txTime\":30,\"lineType\":\"g3\"")); // 1 page to 2 numbers at 0.20
        // CHARGES sets both fax rates to 0.20 with a volume limit of 0. One page to two numbers
        // costs 1 × 2 × 0.20 = 0.40, and 0.30 − 0.40 = −0.10.
        Panel.runUntilTrue(() -> Math.abs(page.getBalance() - -0.10) < 1e-9);

        DeviceState.setStatus(DeviceState.FAX, "idle");
        DeviceState.sendAppState(context, DeviceState.FAX);
        // As with scan, functions go off only after the fax reports idle.
        Panel.runUntilTrue(() -> !permissions().getCopyBlackLarge());
        assertFalse(permissions().getScan());
    }

    @Test
    public void aCopyJobStartingWithoutFundsBringsTheZeroStopPage() throws Exception {
        balance(0.05);
        // 0.05 is below 0.08, so copy is already off and no popup has started.
        assertFalse(permissions().getCopyBlackLarge());
        assertNull(popupStart());

        // A copy job reported as processing while copy is off is what starts the popup.
        DeviceStandIn.sendJobEvent(context, DeviceState.COPY, "copy-events", "17", "processing");
        Panel.runUntilTrue(() -> popupStart() != null);
    }

    /** The app's start of the zero-stop popup, or null. */
    private Intent popupStart() {
        // Searches every service start recorded in the test, so once found, the start stays found
        // for the rest of it.
        return shadowOf(context).getAllStartedServices().stream()
                .filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(PopupService.class.getName()))
                .findFirst().orElse(null);
    }

    private void balance(double balance) throws Exception {
        Panel.fromPage(() -> {
            page.updateUserBalance("{\"userBalance\":" + balance + ",\"isRestricted\":true}", "jdoe");
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle(); // the device takes the permissions the app sent
    }

    private static Subject permissions() {
        // Permissions of whoever is logged in on the device. A null here fails at once instead of
        // at a later call.
        Subject subject = DeviceStandIn.getUserPermissions(DeviceStandIn.getLoggedInUserId());
        assertNotNull(subject);
        return subject;
    }

    private void send(boolean pre, DetectionEvent event) {
        DeviceStandIn.sendDetectionEvent(context, event, pre);
        // 200 ms of panel time lets the app handle the event before the next step.
        Panel.run(Duration.ofMillis(200));
    }

    private static DetectionEvent copy() throws Exception {
        // One monochrome, one-sided A4 page: 0.10 under CHARGES.
        return event(DetectionEvent.COUNT_TYPE_COPY, "\"count\":1,\"colorMode\":\"monochrome\",\"duplexMode\":\"face1\","
                + "\"paperSize\":\"iso_a4\",\"paperType\":\"plain\"");
    }

    private static DetectionEvent scan(int pages) throws Exception {
        return event(DetectionEvent.COUNT_TYPE_SCAN, "\"count\":" + pages + ",\"colorMode\":\"monochrome\",\"scanSize\":\"iso_a4\"");
    }

    /**
     * Events name the user logged in when they are built, so they must be created after login.
     */
    private static DetectionEvent event(int countType, String fields) throws Exception {
        return new DetectionEvent(countType,
                new JSONObject("{\"userID\":\"" + DeviceStandIn.getLoggedInUserId() + "\"," + fields + "}"));
    }
}
