/*
 * Robolectric tests of how the started app passes its page's alert calls on to the device and
 * shows its alert overlay through PopupService. Setup starts the app configured with a back end
 * and takes the AppInterface bridge. The page helper runs a bridge call as the page would and lets
 * 200 ms pass, so its effects reach DeviceStandIn. The overlay test finds the intent that started
 * PopupService, builds that service from it, and looks for the overlay window in the shadow
 * WindowManager.
 */
package com.brarorex.embedded.mf.ricoh.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.server.BackEndStandIn;

/**
 * The device's alert dialogs and the app's alert overlay (A17), from the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class AlertsTest {
    private BackEndStandIn backEnd;
    private Context context;
    private AppInterface app;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        app = Panel.bridge("AppInterface");
    }

    @After
    public void cleanUp() throws Exception {
        // Logs the device user out and lets 500 ms pass before the back end stops, so the logout
        // is handled while the back end is still up.
        DeviceStandIn.logoutUser(context);
        Panel.run(Duration.ofMillis(500));
        backEnd.stop();
        Panel.cleanUp();
    }

    /**
     * Wraps a void bridge call in the value-returning form that Panel.fromPage takes, then waits
     * 200 ms for asynchronous effects.
     */
    private static void page(Runnable call) throws Exception {
        Panel.fromPage(() -> {
            call.run();
            return null;
        });
        Panel.run(Duration.ofMillis(200));
    }

    @Test
    public void theAlertDialogCallsReachTheDevice() throws Exception {
        page(() -> app.displayAlertDialog("1", "error", "paper_jam"));
        // Each dialog call is checked through the reason DeviceStandIn last received; hiding the
        // dialog clears it to null.
        assertEquals("paper_jam", DeviceStandIn.getAlertDialogStateReason());
        page(() -> app.updateAlertDialog("1", "error", "toner_empty"));
        assertEquals("toner_empty", DeviceStandIn.getAlertDialogStateReason());
        page(() -> app.hideAlertDialog("1"));
        assertNull(DeviceStandIn.getAlertDialogStateReason());
        // The device must record the first argument of setAppState as the app's state.
        page(() -> app.setAppState(3, "stopped", 1));
        assertEquals(Integer.valueOf(3), DeviceStandIn.getAppStat());
    }

    /** The popup service the app asked the system to start, as the system starts it. */
    private ServiceController<PopupService> startedPopupService() {
        Intent started = null;
        // Drains every started-service intent and keeps the last one aimed at PopupService,
        // skipping starts of other services.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(PopupService.class.getName())) {
                started = intent;
            }
        }
        assertNotNull(started);
        // Builds the service from that very intent and runs create and startCommand on it, as the
        // system would.
        return Robolectric.buildService(PopupService.class, started).create().startCommand(0, 1);
    }

    private static View alertView() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        // The overlay is whichever view added to the WindowManager contains alert_webview; null
        // means no overlay is attached.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.alert_webview) != null) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void theAlertOverlayShowsTheZeroStopPageUntilThePageDismissesIt() throws Exception {
        // over the app's own screen the alert is not shown
        NotificationHelper.showAlertDialogNotification(context, "Low balance. Job stopped.");
        // The service is still started, but it must stop itself and report that it is not visible.
        ServiceController<PopupService> suppressed = startedPopupService();
        assertTrue(shadowOf(suppressed.get()).isStoppedBySelf());
        assertFalse(PopupService.isVisible());

        // an admin at the panel: the device's screen shows, and so does the alert (as the zero
        // stop raises it, JobStopNotifier)
        assertTrue(DeviceStandIn.loginUser(context, "admin", true));
        // Gives the admin login 500 ms to reach the app before the next alert is raised.
        Panel.run(Duration.ofMillis(500));
        NotificationHelper.showAlertDialogNotification(context, "Low balance. Job stopped.");
        ServiceController<PopupService> service = startedPopupService();
        assertTrue(PopupService.isVisible());
        WebView alert = alertView().findViewById(R.id.alert_webview);
        // The overlay's WebView must load this panel's zero-stop page from the back end.
        assertEquals("http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/panel-1/zero-stop",
                shadowOf(alert).getLastLoadedUrl());

        // Drains earlier stop requests so that the next one read is the one dismissAlert causes.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
            // stops asked for before
        }
        page(() -> app.dismissAlert());
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(PopupService.class.getName(), stopped.getComponent().getClassName());
        // Destroying the service, as the system would after the stop request, must clear
        // visibility and remove the overlay window.
        service.destroy();
        assertFalse(PopupService.isVisible());
        assertNull(alertView());
    }
}
