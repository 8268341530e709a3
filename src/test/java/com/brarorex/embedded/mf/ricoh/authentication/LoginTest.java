/*
 * Drives login and logout the ways the app meets them: bridge calls from the page, the panel's
 * auth button and reported device state. It checks the outcome in three places: DeviceStandIn's
 * logged-in user, TransactionManager's current transaction, and the transactions recorded by
 * backEnd. startConfigured brings the app up against a configured backEnd and takes the WebView
 * and the AppInterface bridge, so every test starts logged out on the login page. cleanUp reports
 * copy as idle before logging out, because a busy copy state makes logout refuse, as the last test
 * shows.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brarorex.common.SessionManager;
import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.MainActivity;
import com.brarorex.embedded.mf.ricoh.PaperCutWebView;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.panel.MessagePopup;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowInstrumentation;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * Login and logout from the started app (A3, A5, A6): the page's bridge calls, the device's login
 * state changes and the transaction on the back-end stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class LoginTest {
    private Context context;
    /**
     * Stays null if Panel.startConfigured throws, which is why cleanUp checks it before stopping.
     */
    private BackEndStandIn backEnd;
    private PaperCutWebView view;
    private AppInterface page;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        view = MFApplication.getController().getView();
        page = Panel.bridge("AppInterface");
    }

    @After
    public void cleanUp() throws Exception {
        // Undoes a busy copy left by a test, which would otherwise block the logout that follows.
        DeviceState.setStatus(DeviceState.COPY, "idle");
        DeviceState.sendAppState(context, DeviceState.COPY);
        Panel.logoutAtDevice();
        if (backEnd != null) {
            backEnd.stop();
        }
        Panel.cleanUp();
    }

    private String url(String page) {
        return "http://127.0.0.1:" + backEnd.getPort() + "/device-web/ricoh/" + Panel.DEVICE_ID + "/" + page;
    }

    @Test
    public void pageLoginLogsTheUserInOnTheDeviceAndBeginsATransaction() throws Exception {
        MainActivity activity = Panel.loginFromPage(Panel.USER);

        assertNotNull(activity);
        // After login the shared WebView has been moved into the activity's container.
        assertSame(activity.findViewById(R.id.container), view.getParent());
        assertEquals(SmartSdkCompatibleUsernameConverter.convert("jdoe"), DeviceStandIn.getLoggedInUserId());
        // The device sees the converted id, but the back end's transaction records the plain user
        // name.
        assertEquals("jdoe", backEnd.transactions.get(TransactionManager.getCurrentTransactionId()).user);
        assertTrue(page.isDeviceLoggedIn());

        // Shown again, a newer activity takes the WebView; the older one's end leaves it there.
        MainActivity.show(context);
        MainActivity newer = Panel.launchStarted(MainActivity.class);
        // Destroying the older activity afterwards must not pull the WebView out of the newer
        // one's container.
        ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(activity);
        assertSame(newer.findViewById(R.id.container), view.getParent());
    }

    @Test
    public void adminLoginFromTheAdminPageHandsThePanelToTheSystemHome() throws Exception {
        page.showAdminPage();
        // The admin page loads asynchronously from the app's assets, so the panel runs until it is
        // the current page.
        Panel.runUntilTrue(() -> Panel.page().equals("file:///android_asset/admin_login.html"));

        // The check reads adminLogin's return value as it reaches the page; true means the login
        // was accepted.
        assertTrue(Panel.fromPage(() -> page.adminLogin("admin", "")));
        assertTrue(DeviceStandIn.isAdminLoggedIn());
        // NONE means the WebView hangs in no window, leaving the panel free for the system home.
        Panel.runUntilTrue(() -> view.getAttachmentState() == PaperCutWebView.AttachmentState.NONE);
        // Only the newest HOME_STATE_CHANGE broadcast is checked, and it must ask for the system
        // home.
        assertTrue(homeStateBroadcasts().get(homeStateBroadcasts().size() - 1).getBooleanExtra("DISPLAY_SYSTEM_HOME", false));
        // An admin login begins no transaction on the back end.
        assertTrue(backEnd.transactions.isEmpty());

        // The panel's logout button logs an admin out natively; the admin page goes back to login.
        DeviceStandIn.pressAuthButton(context, "logout");
        // The app returns the page to login by loading a javascript: URL, which is what
        // Panel.page() reports.
        Panel.runUntilTrue(() -> Panel.page().equals("javascript:redirectToLogin()"));
        assertNull(DeviceStandIn.getLoggedInUserId());
        assertFalse(page.isDeviceLoggedIn());
    }

    @Test
    public void adminLoginWithAWrongPasswordFailsOnTheAdminPage() throws Exception {
        page.showAdminPage();
        Panel.runUntilTrue(() -> Panel.page().equals("file:///android_asset/admin_login.html"));

        assertFalse(Panel.fromPage(() -> page.adminLogin("admin", "wrong")));
        // A failed admin login makes the app call the page's showFailedLogin.
        Panel.runUntilTrue(() -> Panel.page().equals("javascript:showFailedLogin()"));
        assertNull(DeviceStandIn.getLoggedInUserId());
    }

    @Test
    public void userLoginIsRefusedWhileAnAdminIsIn() throws Exception {
        // Logs the admin in at the device itself, then waits until the app's own auth state has
        // caught up.
        DeviceStandIn.loginUser(context, "admin", true);
        Panel.runUntilTrue(() -> MFApplication.getController().getAuth().isAdminLoggedIn());

        Panel.fromPage(() -> {
            page.deviceLogin(Panel.USER, UUID.randomUUID().toString());
            return null;
        });
        // A refused login changes nothing to wait for, so the panel runs for a fixed second before
        // the checks.
        Panel.run(Duration.ofSeconds(1));
        assertEquals("admin", DeviceStandIn.getLoggedInUserId());
        assertNull(TransactionManager.getInstance().getCurrentTransaction());
        assertTrue(backEnd.transactions.isEmpty());
    }

    @Test
    public void pageAndPanelLogoutEndTheTransactionAndTheServerSession() throws Exception {
        Panel.loginFromPage(Panel.USER);
        // Loading home first gives logout a server page to leave for the logout page.
        view.loadUrl(url("home")); // the login page goes on to the server's home page
        String first = TransactionManager.getCurrentTransactionId();
        // Kept so the stale session can be replayed after logout.
        String session = SessionManager.getSessionId();

        // True only means the request was taken; the logout itself finishes asynchronously, as the
        // waits below show.
        assertTrue(Panel.fromPage(() -> page.deviceLogout()));
        Panel.runUntilTrue(() -> Panel.page().equals(url("logout")));
        Panel.runUntilTrue(() -> TransactionManager.getInstance().getCurrentTransaction() == null);
        assertTrue(backEnd.transactions.get(first).completed);
        assertNull(DeviceStandIn.getLoggedInUserId());
        assertFalse(page.isDeviceLoggedIn());
        // Once logged out, the WebView goes back to being attached through the window manager.
        Panel.runUntilTrue(() -> view.getAttachmentState() == PaperCutWebView.AttachmentState.WINDOW_MANAGER);

        // A cached home page logging in again with the logged-out session only logs the server out.
        view.loadUrl(url("home"));
        assertEquals(url("home"), Panel.page());
        // Replaying the logged-out session sends the page straight to the server's logout page
        // without logging the device in.
        Panel.fromPage(() -> {
            page.deviceLogin(Panel.USER, session);
            return null;
        });
        assertEquals(url("logout"), Panel.page());
        // A short run gives any device login that wrongly followed the chance to show before the
        // check.
        Panel.run(Duration.ofMillis(300));
        assertNull(DeviceStandIn.getLoggedInUserId());

        // The panel's logout button: the page's own deviceLogout calls the bridge.
        Panel.loginFromPage(Panel.USER);
        view.loadUrl(url("home"));
        String second = TransactionManager.getCurrentTransactionId();
        DeviceStandIn.pressAuthButton(context, "logout");
        // On the logout button the app first asks the page, by evaluating JavaScript, whether it
        // has its own deviceLogout.
        Panel.runUntilTrue(() -> shadowOf(view).getLastEvaluatedJavascript() != null
                && shadowOf(view).getLastEvaluatedJavascript().startsWith("typeof deviceLogout"));
        Panel.fromPage(() -> page.deviceLogout());
        // Answering "true" to that evaluation tells the app the page has handled the logout.
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        Panel.runUntilTrue(() -> TransactionManager.getInstance().getCurrentTransaction() == null);
        assertTrue(backEnd.transactions.get(second).completed);
        assertNull(DeviceStandIn.getLoggedInUserId());

        // A button with no type is not the logout button.
        DeviceStandIn.pressAuthButton(context, null);
        // Running the panel lets the typeless press be handled within this test.
        Panel.run(Duration.ofMillis(300));
    }

    @Test
    public void logoutIsRefusedWithTheBusyPopupWhileTheDeviceCopies() throws Exception {
        // Gives the busy popup a device_busy template to show.
        MessagePopup.setTemplates("[{\"key\":\"device_busy\",\"title\":\"Device busy\",\"table\":\"[]\"}]");
        Panel.loginFromPage(Panel.USER);
        DeviceState.setStatus(DeviceState.COPY, "processing");
        // All four functions are reported, so the app holds a full state in which only copy is
        // busy.
        for (String function : new String[]{DeviceState.COPY, DeviceState.SCAN, DeviceState.PRINT, DeviceState.FAX}) {
            DeviceState.sendAppState(context, function);
        }
        Panel.run(Duration.ofMillis(200));

        // deviceLogout still returns true; the refusal shows only as the popup and the call to
        // onLogoutFailed.
        assertTrue(Panel.fromPage(() -> page.deviceLogout()));
        Panel.runUntilTrue(MessagePopup::isVisible);
        Panel.runUntilTrue(() -> "typeof onLogoutFailed === 'function' ? (onLogoutFailed(), true) : false"
                .equals(shadowOf(view).getLastEvaluatedJavascript()));
        assertNotNull(DeviceStandIn.getLoggedInUserId());
        assertNotNull(TransactionManager.getInstance().getCurrentTransaction());
        MessagePopup.hide();
        Panel.runUntilTrue(() -> !MessagePopup.isVisible());

        // The panel's logout button is refused the same way while copy is busy.
        DeviceStandIn.pressAuthButton(context, "logout");
        Panel.runUntilTrue(MessagePopup::isVisible);
        assertNotNull(DeviceStandIn.getLoggedInUserId());
    }

    private List<Intent> homeStateBroadcasts() {
        // Every HOME_STATE_CHANGE broadcast recorded by the application shadow so far, in the
        // order they were sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "papercut.intent.action.HOME_STATE_CHANGE".equals(i.getAction())).toList();
    }
}
