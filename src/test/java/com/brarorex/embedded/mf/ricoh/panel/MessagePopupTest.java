package com.brarorex.embedded.mf.ricoh.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.device.DeviceState;
import standin.server.BackEndStandIn;

/**
 * The message popups (A17): templates and popups called by the page, and the device-busy popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class MessagePopupTest {
    /**
     * Each template's table is itself a JSON string inside the JSON array, hence the doubled
     * escapes. The quota table has a two-cell row whose second cell is red and a one-cell row,
     * which rows renders as "Balance | $4.20" and "Please top up soon.".
     */
    private static final String TEMPLATES = "["
            + "{\"key\":\"quota\",\"title\":\"Your quota\",\"table\":"
            + "\"[{\\\"row\\\":[{\\\"text\\\":\\\"Balance\\\"},{\\\"text\\\":\\\"$4.20\\\",\\\"textColor\\\":\\\"#FF0000\\\"}]},"
            + "{\\\"row\\\":[{\\\"text\\\":\\\"Please top up soon.\\\"}]}]\"},"
            + "{\"key\":\"device_busy\",\"title\":\"Device busy\",\"table\":"
            + "\"[{\\\"row\\\":[{\\\"text\\\":\\\"Wait for the job to finish.\\\"}]}]\"}]";

    private BackEndStandIn backEnd;
    private Context context;
    private AppInterface app;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        app = Panel.bridge("AppInterface");
        // The templates are set before every test so that showPopup can find the keys quota and
        // device_busy.
        page(() -> app.setMessageTemplates(TEMPLATES));
    }

    @After
    public void cleanUp() throws Exception {
        // Popups are re-enabled first, so a test that disabled them leaves the next one with the
        // default.
        page(() -> app.setPopupDisabled(false));
        MessagePopup.clear();
        Panel.run(Duration.ofMillis(100));
        DeviceStandIn.logoutUser(context);
        Panel.run(Duration.ofMillis(500));
        // The device's function statuses are reset after the logout so the next test doesn't start
        // with a copy processing.
        DeviceState.reset();
        backEnd.stop();
        Panel.cleanUp();
    }

    /**
     * Panel.fromPage needs a value back, so the call returns null; the 200 ms run afterwards lets
     * the panel act on the call before the test looks at the window.
     */
    private static void page(Runnable call) throws Exception {
        Panel.fromPage(() -> {
            call.run();
            return null;
        });
        Panel.run(Duration.ofMillis(200));
    }

    /** An admin at the panel: the app's own screen leaves the panel to the device's. */
    private void adminLoggedInAtThePanel() {
        assertTrue(DeviceStandIn.loginUser(context, "admin", true));
        Panel.run(Duration.ofMillis(500));
    }

    /** The popup's view in the window manager, or null. */
    private static View popup() {
        // The window manager is taken from the controller's context, the one the popup is added
        // to, and Robolectric's shadow lists every view added to it; the popup is the view holding
        // popupTitle.
        WindowManager windowManager = (WindowManager) MFApplication.getController().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (view.findViewById(R.id.popupTitle) != null) {
                return view;
            }
        }
        return null;
    }

    private static List<String> rows(View popup) {
        List<String> rows = new ArrayList<>();
        TableLayout table = popup.findViewById(R.id.tableLayout);
        for (int i = 0; i < table.getChildCount(); i++) {
            TableRow row = (TableRow) table.getChildAt(i);
            TextView label = row.findViewById(R.id.row_label);
            TextView value = row.findViewById(R.id.row_value);
            // A row whose value cell isn't visible is its label alone; otherwise label and value
            // are joined by " | ".
            rows.add(label.getText() + (value.getVisibility() == View.VISIBLE ? " | " + value.getText() : ""));
        }
        return rows;
    }

    @Test
    public void thePagesTemplateIsShownAsAPopupWithItsTitleAndRows() throws Exception {
        // Without a logged-in admin the app's own screen is up and the page's popup is not shown,
        // as the last test checks.
        adminLoggedInAtThePanel();
        page(() -> app.showPopup("quota"));

        View popup = popup();
        TextView title = popup.findViewById(R.id.popupTitle);
        assertEquals("Your quota", title.getText().toString());
        assertNotSame(Typeface.DEFAULT_BOLD, title.getTypeface()); // the app's font, from its assets
        assertEquals(List.of("Balance | $4.20", "Please top up soon."), rows(popup));
        TableLayout table = popup.findViewById(R.id.tableLayout);
        TextView value = ((TableRow) table.getChildAt(0)).findViewById(R.id.row_value);
        // The template's #FF0000 becomes opaque red, 0xFFFF0000, with the alpha byte set to FF.
        assertEquals(0xFFFF0000, value.getCurrentTextColor());

        popup.findViewById(R.id.btnAction).performClick();
        Panel.run(Duration.ofMillis(200));
        // The action button dismisses the popup: its view is removed from the window manager and
        // the popup no longer counts as visible.
        assertNull(popup());
        assertFalse(MessagePopup.isVisible());
    }

    @Test
    public void theLogoutButtonWhileACopyRunsShowsTheDeviceBusyPopup() throws Exception {
        adminLoggedInAtThePanel();
        for (String function : new String[] {DeviceState.COPY, DeviceState.SCAN, DeviceState.PRINT, DeviceState.FAX}) {
            // Only the copy is processing; the other functions are sent as idle so that the copy
            // alone makes the device busy.
            DeviceState.setStatus(function, function.equals(DeviceState.COPY) ? "processing" : "idle");
            DeviceState.sendAppState(context, function);
        }
        Panel.run(Duration.ofMillis(300));

        // The device's logout button arrives as the broadcast the device sends, addressed to the
        // app's own package.
        context.sendBroadcast(new Intent("jp.co.velralio.isdk.sdkservice.auth.custom.ui.SYS_NOTIFY_AUTH_BUTTON")
                .setPackage(context.getPackageName()).putExtra("BUTTON_TYPE", "logout"));
        Panel.run(Duration.ofMillis(500));

        View popup = popup();
        assertEquals("Device busy", ((TextView) popup.findViewById(R.id.popupTitle)).getText().toString());
        assertEquals(List.of("Wait for the job to finish."), rows(popup));
        // The logout didn't happen: the admin is still logged in while the busy popup shows.
        assertEquals("admin", DeviceStandIn.getLoggedInUserId());
    }

    @Test
    public void noPopupOverTheAppsOwnScreenWhileDisabledOrForAnUnknownKey() throws Exception {
        // Nobody is logged in here, so the app's own screen holds the panel and the popup stays
        // hidden.
        page(() -> app.showPopup("quota"));
        assertNull(popup());

        adminLoggedInAtThePanel();
        page(() -> app.setPopupDisabled(true));
        page(() -> app.showPopup("quota"));
        assertNull(popup());

        page(() -> app.setPopupDisabled(false));
        page(() -> app.showPopup("no-such-key"));
        assertNull(popup());
        page(() -> app.showPopup("quota"));
        // The same key shows once popups are enabled again, so the two empty results above came
        // from the disabled flag and the unknown key, not from the template.
        assertTrue(MessagePopup.isVisible());
    }
}
