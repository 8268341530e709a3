package com.brarorex.embedded.mf.ricoh.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.transaction.TransactionManager;

import java.io.File;
import java.nio.file.Files;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.json.JSONObject;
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
 * Job tracking (A7): the device's detection events for copy, print, scan and fax counted into the
 * transaction's jobs, persisted on the HDD and sent with the completed transaction.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class JobTrackingTest {
    private Context context;
    private BackEndStandIn backEnd;
    private AppInterface page;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        page = Panel.bridge("AppInterface");
    }

    @After
    public void cleanUp() throws Exception {
        Panel.idleAtDevice();
        Panel.logoutAtDevice();
        backEnd.stop();
        Panel.cleanUp();
    }

    @Test
    public void copyPrintScanAndFaxAreCountedPersistedAndSentAtLogout() throws Exception {
        Panel.loginFromPage(Panel.USER);
        String tx = TransactionManager.getCurrentTransactionId();
        // No job is queued right after login; the events below fill the queue.
        assertTrue(page.isJobQueueEmpty());

        // The running total after each event is 1, 2 and 3 for the three copies, then 6 after
        // three scanned pages. It reaches 12 after the fax, whose count of 2 times its txCount of
        // 3 adds 6.
        detect(1, copy(0, "iso_a4", true, "face1"));
        detect(2, copy(0, "iso_a4", true, "face2"));        // side 2: the sheet is duplex
        detect(3, copy(2, "na_letter", false, "face1"));    // print, counted as a copy
        detect(6, event(1, "\"count\":3,\"colorMode\":\"full_color\",\"scanSize\":\"iso_a4\""));
        detect(12, event(3, "\"count\":2,\"txCount\":3,\"txTime\":20,\"lineType\":\"g3\"")); // 3 pages to 2 numbers
        assertFalse(page.isJobQueueEmpty());

        // The file is named by the transaction ID under the app's package on the HDD.
        File persisted = new File("/mnt/hdd/" + context.getPackageName() + "/transaction/" + tx);
        // Six lines are the transaction's own line plus one for each of the five events.
        Panel.runUntilTrue(() -> lines(persisted) == 6);    // the transaction, then each event
        assertTrue(Files.readAllLines(persisted.toPath()).get(0).contains(tx));

        // The device must be idle before the page asks for the logout, which is then accepted.
        Panel.idleAtDevice();
        assertTrue(Panel.fromPage(() -> page.deviceLogout()));
        Panel.runUntilTrue(() -> backEnd.transactions.get(tx).completed);
        // The two A4 monochrome sides merge into one duplex copy job of 2, and the letter copy
        // stays a single job of 1. The scan and fax carry the counts 3 and 6 seen in the page
        // totals.
        assertEquals("[[COPY, A4, true, true, 2], [COPY, LETTER, false, false, 1], [SCAN, , 3], [FAX, , 6]]",
                backEnd.transactions.get(tx).jobs.toString());
        // Once the transaction is sent, the persisted file is removed.
        Panel.runUntilTrue(() -> !persisted.exists());
    }

    @Test
    public void anIntegratedScanJobIsSentWithItsOwnTransactionWhenItEnds() throws Exception {
        Panel.loginFromPage(Panel.USER);
        String tx = TransactionManager.getCurrentTransactionId();

        // A scan job of the app's own subscription ("mf_..."): its pages go with the scan job.
        DeviceStandIn.sendJobEvent(context, DeviceState.SCAN, "mf_scan-1", "41", "processing");
        // The app tracks this job's own events once the processing job event has arrived.
        Panel.runUntilTrue(AsyncJobEventReceiver::isCurrentJobAsyncEventsTracked);
        detect(4, event(1, "\"count\":4,\"colorMode\":\"monochrome\",\"scanSize\":\"iso_a4\""));
        // The job's pages hold the logout (and the power mode) on the device until it ends.
        Panel.runUntilTrue(() -> DeviceStandIn.isLocked(DeviceStandIn.LOGOUT) && DeviceStandIn.isLocked(DeviceStandIn.POWER_MODE));

        DeviceStandIn.sendJobEvent(context, DeviceState.SCAN, "mf_scan-1", "41", "completed");
        Panel.idleAtDevice();
        Panel.runUntilTrue(() -> backEnd.transactions.get(tx).completed);
        // The transaction holds only the scan job's 4 pages.
        assertEquals("[[SCAN, , 4]]", backEnd.transactions.get(tx).jobs.toString());
        // When the job ends a new transaction begins, with a new ID.
        Panel.runUntilTrue(() -> TransactionManager.getCurrentTransactionId() != null
                && !TransactionManager.getCurrentTransactionId().equals(tx));
        assertFalse(AsyncJobEventReceiver.isCurrentJobAsyncEventsTracked());
        // The page count starts again from zero for the new transaction.
        assertEquals("0", page.getPages());
    }

    /** Sends a detection event and waits until the app's page count reaches pages. */
    private void detect(int pages, DetectionEvent event) throws Exception {
        DeviceStandIn.sendDetectionEvent(context, event, false);
        // The wait is on the page's count rather than on a fixed time, so each event is counted
        // before the next one is sent.
        Panel.runUntilTrue(() -> page.getPages().equals(String.valueOf(pages)));
    }

    private DetectionEvent copy(int countType, String paper, boolean mono, String side) throws Exception {
        return event(countType, "\"count\":1,\"colorMode\":\"" + (mono ? "monochrome" : "full_color")
                + "\",\"duplexMode\":\"" + side + "\",\"paperSize\":\"" + paper + "\",\"paperType\":\"plain\"");
    }

    /** A detection event of the logged-in user, as the device makes it. */
    private static DetectionEvent event(int countType, String fields) throws Exception {
        return new DetectionEvent(countType,
                new JSONObject("{\"userID\":\"" + DeviceStandIn.getLoggedInUserId() + "\"," + fields + "}"));
    }

    private static int lines(File file) {
        try {
            // A missing file counts as zero lines, as does one that can't be read, so the polling
            // keeps waiting instead of failing.
            return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
        } catch (Exception e) {
            return 0;
        }
    }
}
