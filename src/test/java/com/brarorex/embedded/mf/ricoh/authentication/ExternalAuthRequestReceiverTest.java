/*
 * Checks that the started app answers the device's external authentication broadcasts. Each check
 * sends a SYS_REQ_EXTERNAL_AUTH broadcast with a random REQUEST_ID. A receiver registered in
 * start() files every RES_EXTERNAL_AUTH answer under its REQUEST_ID, so request() can wait for its
 * own answer and no other. The first test logs a user in through the page bridge and reads that
 * user's identity and permissions back from the answer. The second, with nobody logged in, checks
 * which network jobs get fixed job users and which requests are refused.
 */
package com.brarorex.embedded.mf.ricoh.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkFaxJobUser;
import com.brarorex.embedded.mf.ricoh.authentication.Users.NetworkPrintJobUser;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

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
 * The device's external authentication requests (A12), answered by the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class ExternalAuthRequestReceiverTest {
    /**
     * Prefix shared by the request and answer actions; it must match what the app's receiver
     * listens for and what its answer is sent as.
     */
    private static final String AUTH = "jp.co.velralio.isdk.sdkservice.auth.custom.logic.";

    private final Context app = RuntimeEnvironment.getApplication();
    /** The app's answers (RES_EXTERNAL_AUTH) by REQUEST_ID, as the device gets them. */
    private final Map<String, Intent> answers = new ConcurrentHashMap<>();

    @Before
    public void start() {
        // Waits until the app has come up to an error page or its login page, so its receivers and
        // bridge exist before anything is sent.
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
        // Keyed by REQUEST_ID, so a second answer for the same id would replace the first.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.put(intent.getStringExtra("REQUEST_ID"), intent);
            }
        }, new IntentFilter(AUTH + "RES_EXTERNAL_AUTH"), Context.RECEIVER_EXPORTED);
    }

    @After
    public void cleanUp() throws Exception {
        // Logging out and running the panel briefly lets the app finish its logout handling before
        // Panel.cleanUp tears things down.
        DeviceStandIn.logoutUser(app);
        Panel.run(Duration.ofMillis(500));
        Panel.cleanUp();
    }

    /** The device asks the app to authenticate a job's user, and waits for the answer. */
    private Intent request(String application, String termType) {
        // A fresh id per call keeps answers apart when several requests are sent in a row, as the
        // refusal loop does.
        String requestId = UUID.randomUUID().toString();
        Intent intent = new Intent(AUTH + "SYS_REQ_EXTERNAL_AUTH").setPackage(app.getPackageName());
        intent.putExtra("REQUEST_ID", requestId);
        // A null application leaves the extra out entirely; this is how a request for the panel's
        // own user is sent.
        if (application != null) {
            intent.putExtra("SUPPLICANT_REQUEST_APPLICATION", application);
        }
        intent.putExtra("SUPPLICANT_TERM_TYPE", termType);
        app.sendBroadcast(intent);
        // Runs the panel until this id's answer has arrived or ten seconds pass; if it never
        // arrives, get returns null and the caller fails on it.
        Panel.runUntilTrue(() -> answers.containsKey(requestId), Duration.ofSeconds(10));
        return answers.get(requestId);
    }

    @Test
    public void theLoggedInUserIsAuthenticatedWithTheirPermissions() {
        AppInterface page = (AppInterface) shadowOf(MFApplication.getController().getView()).getJavascriptInterface("AppInterface");
        // Copying is permitted but colour copying is not, and fax is not mentioned; the checks
        // below expect "monochro" for the copier and "none" for fax.
        page.deviceLogin("{\"userName\":\"jdoe\",\"password\":\"s3cret\",\"displayName\":\"Jo Doe\","
                + "\"emailAddress\":\"jdoe@example.org\",\"copyingPermitted\":true,\"colorCopyingPermitted\":false,"
                + "\"printingPermitted\":true,\"colorPrintingPermitted\":true,\"scanningPermitted\":true}",
                UUID.randomUUID().toString());
        // Login completes asynchronously, so the panel runs until the bridge reports the device as
        // logged in.
        Panel.runUntilTrue(page::isDeviceLoggedIn, Duration.ofSeconds(20));

        Intent answer = request(null, "local");
        assertTrue(answer.getBooleanExtra("RESULT", false));
        // USER_ID carries the converted device id, while USER_NAME carries the name as typed.
        assertEquals(SmartSdkCompatibleUsernameConverter.convert("jdoe"), answer.getStringExtra("USER_ID"));
        assertEquals("jdoe", answer.getStringExtra("USER_NAME"));
        assertEquals("s3cret", answer.getStringExtra("PASSWORD"));
        assertEquals("jdoe@example.org", answer.getStringExtra("EMAIL"));
        assertEquals("monochro", answer.getStringExtra("COPIER_PERMISSION"));
        assertEquals("all", answer.getStringExtra("PRINTER_PERMISSION"));
        assertEquals("all", answer.getStringExtra("SCANNER_PERMISSION"));
        assertEquals("none", answer.getStringExtra("FAX_PERMISSION"));
    }

    @Test
    public void networkPrintAndFaxJobsGetTheirUsersAndTheRestIsRefused() {
        // A network request from "print" gets the print job user with printer rights only.
        Intent print = request("print", "network");
        assertTrue(print.getBooleanExtra("RESULT", false));
        assertEquals(NetworkPrintJobUser.USER_ID, print.getStringExtra("USER_ID"));
        assertEquals("all", print.getStringExtra("PRINTER_PERMISSION"));
        assertEquals("none", print.getStringExtra("FAX_PERMISSION"));
        assertEquals("none", print.getStringExtra("COPIER_PERMISSION"));

        // Any other network application, here "other", gets the fax job user with fax rights only.
        Intent fax = request("other", "network");
        assertTrue(fax.getBooleanExtra("RESULT", false));
        assertEquals(NetworkFaxJobUser.USER_ID, fax.getStringExtra("USER_ID"));
        assertEquals("all", fax.getStringExtra("FAX_PERMISSION"));
        assertEquals("none", fax.getStringExtra("PRINTER_PERMISSION"));

        // Nobody logged in at the panel; a request from elsewhere.
        for (Intent refused : new Intent[] {request(null, "local"), request("scan", "network")}) {
            // The default is true, so a missing RESULT extra also fails this check.
            assertFalse(refused.getBooleanExtra("RESULT", true));
            assertNotNull(refused.getStringExtra("ERROR"));
            assertEquals(null, refused.getStringExtra("USER_ID"));
        }
    }
}
