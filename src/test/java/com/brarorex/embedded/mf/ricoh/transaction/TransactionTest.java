/*
 * Runs the started app with BackEndStandIn, which records each transaction by id with its jobs,
 * account, comment and completion. The tests check how account changes and server failures close
 * and reopen transactions. Transactions are also written to files under
 * /mnt/hdd/<package>/transaction. A transaction the server does not take goes into
 * FailedTransactionQueue and keeps its file; the upload alarm sends it again and then removes
 * both. The tests fire that alarm by hand through ShadowAlarmManager.
 */
package com.brarorex.embedded.mf.ricoh.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.startup.MFApplication;

import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.DetectionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import standin.Panel;
import standin.StandInApplication;
import standin.device.DeviceStandIn;
import standin.server.BackEndStandIn;

/**
 * Account changes (A8) and failed transactions (A10) from the started app: the transactions the
 * back-end stand-in records, the files on the HDD and the app's upload alarm.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class TransactionTest {
    /**
     * Action of the PendingIntent behind the upload alarm; uploadAlarm matches on it.
     */
    private static final String ALARM_UPLOAD = "com.brarorex.ACTION_ALARM_UPLOAD_TRANSACTION";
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
    public void accountChangesCompleteTheTransactionAndBeginOneForTheAccount() throws Exception {
        Panel.loginFromPage(Panel.USER);
        // Id of the transaction opened by the login.
        String first = TransactionManager.getCurrentTransactionId();
        copy();

        Panel.fromPage(() -> {
            // The comment and invoiced flag given here appear on the second transaction once it is
            // completed below.
            page.setSharedAccount("{\"sharedAccountId\":\"acc-7\",\"comment\":\"Project X\",\"invoiced\":true}");
            return null;
        });
        Panel.runUntilTrue(() -> newTransaction(first));
        String second = TransactionManager.getCurrentTransactionId();
        assertTrue(backEnd.transactions.get(first).completed);
        // The colour copy: not duplex, not grayscale, one page.
        assertEquals("[[COPY, A4, false, false, 1]]", backEnd.transactions.get(first).jobs.toString());
        assertEquals("acc-7", backEnd.transactions.get(second).sharedAccountId);
        // The page counter restarts at 0 for the new transaction.
        assertEquals("0", page.getPages());

        Panel.fromPage(() -> {
            // Completes the second transaction and opens a third on the same account.
            page.updateCurrentAccount();
            return null;
        });
        // Success or failure is read from the last JavaScript the app ran in its view.
        Panel.runUntilTrue(() -> accountUpdateComplete(true));
        String third = TransactionManager.getCurrentTransactionId();
        assertNotEquals(second, third);
        assertEquals("acc-7", backEnd.transactions.get(third).sharedAccountId);
        BackEndStandIn.Transaction done = backEnd.transactions.get(second);
        assertTrue(done.completed);
        assertEquals("Project X", done.comment);
        assertTrue(done.invoiced);

        // With the server down the page hears the update failed, and no transaction stays open.
        backEnd.stop();
        Panel.fromPage(() -> {
            page.updateCurrentAccount();
            return null;
        });
        Panel.runUntilTrue(() -> accountUpdateComplete(false));
        // After the failed update no transaction is current, and the third one is never completed.
        assertNull(TransactionManager.getInstance().getCurrentTransaction());
        assertFalse(backEnd.transactions.get(third).completed);
        // Restarted on the same port before cleanUp stops it.
        backEnd.start(backEnd.getPort());
    }

    @Test
    public void aTransactionTheServerDidNotTakeIsSentAgainByTheUploadAlarm() throws Exception {
        Panel.loginFromPage(Panel.USER);
        String tx = TransactionManager.getCurrentTransactionId();
        copy();
        // The transaction's file, named by its id.
        File persisted = new File("/mnt/hdd/" + context.getPackageName() + "/transaction/" + tx);
        Panel.runUntilTrue(persisted::exists);

        int port = backEnd.getPort();
        backEnd.stop();
        Panel.idleAtDevice();
        // With the server down, deviceLogout still returns true.
        assertTrue(Panel.fromPage(() -> page.deviceLogout()));
        // The transaction the server did not take goes into FailedTransactionQueue, and its file
        // stays.
        Panel.runUntilTrue(() -> FailedTransactionQueue.readAll().stream()
                .anyMatch(failed -> failed.getTransactionId().equals(tx)));
        assertTrue(persisted.exists());
        assertFalse(backEnd.transactions.get(tx).completed);

        // Restarted on the port the app was configured with.
        backEnd.start(port);
        fireUploadAlarm();
        // The alarm's run resends the transaction with its copy job.
        Panel.runUntilTrue(() -> backEnd.transactions.get(tx).completed);
        assertEquals("[[COPY, A4, false, false, 1]]", backEnd.transactions.get(tx).jobs.toString());
        // A successful resend removes both the file and the queue entry.
        Panel.runUntilTrue(() -> !persisted.exists() && FailedTransactionQueue.readAll().isEmpty());
    }

    @Test
    public void theUploadAlarmPurgesTransactionFilesOlderThanFourteenDays() throws Exception {
        Panel.loginFromPage(Panel.USER); // the login's upload run sets the alarm
        File dir = new File("/mnt/hdd/" + context.getPackageName() + "/transaction");
        dir.mkdirs();
        File stale = new File(dir, "stale-tx");
        // A file holding only a transaction id line, dated 15 days back, past the 14-day limit.
        Files.writeString(stale.toPath(), "{\"transactionId\":\"stale-tx\"}\n");
        assertTrue(stale.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));

        fireUploadAlarm();
        // The alarm's run alone removes it.
        Panel.runUntilTrue(() -> !stale.exists());
    }

    @Test
    public void aTransactionLeftOnTheHddIsSentUnderANewIdWhenTheServerNoLongerKnowsIt() throws Exception {
        // As the app writes it (TransactionPersister): the transaction, then each detection event.
        Gson gson = new Gson();
        File dir = new File("/mnt/hdd/" + context.getPackageName() + "/transaction");
        dir.mkdirs();
        File left = new File(dir, "tx-of-an-earlier-run");
        // The first line is the transaction, followed by a first and a second side that make one
        // duplex A4 sheet of 2 pages.
        Files.write(left.toPath(), List.of(
                gson.toJson(DeviceTransaction.fromMap(Map.of("transactionId", "tx-of-an-earlier-run"), "asmith", "acc-3",
                        "", false)),
                gson.toJson(event("face1")), gson.toJson(event("face2"))));
        // A new process: the queue has not read the HDD yet.
        ReflectionHelpers.setStaticField(FailedTransactionQueue.class, "isLoaded", false);

        Panel.loginFromPage(Panel.USER); // a login starts an upload run
        // The start's own upload run may have taken the file before the page made a server
        // session, and keeps it for the alarm's next run.
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls for up to 30 s. Each round gives the app a second and fires the alarm, until a
        // completed transaction for the file's user appears.
        while (backEnd.transactions.values().stream().noneMatch(tx -> tx.completed && tx.user.equals("asmith"))) {
            assertTrue(System.currentTimeMillis() < deadline);
            Panel.run(Duration.ofSeconds(1));
            fireUploadAlarm();
        }
        // Found by the file's user rather than by the file's id.
        BackEndStandIn.Transaction sent = backEnd.transactions.values().stream()
                .filter(tx -> tx.user.equals("asmith")).findFirst().get();
        assertEquals("acc-3", sent.sharedAccountId);
        // face1 + face2 become one duplex monochrome A4 row of 2 pages.
        assertEquals("[[COPY, A4, true, true, 2]]", sent.jobs.toString());
        // The file is removed once the transaction has been sent.
        Panel.runUntilTrue(() -> !left.exists());
    }

    /** Fires the app's transaction upload alarm, once it is set, as the alarm manager does. */
    private void fireUploadAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Waits until the app has scheduled the alarm, then fires that same alarm.
        Panel.runUntilTrue(() -> uploadAlarm(alarms) != null);
        alarms.fireAlarm(uploadAlarm(alarms));
    }

    private static ShadowAlarmManager.ScheduledAlarm uploadAlarm(ShadowAlarmManager alarms) {
        // Matches on the action saved in the alarm's PendingIntent; alarms without one are
        // skipped.
        return alarms.getScheduledAlarms().stream()
                .filter(alarm -> alarm.operation != null
                        && ALARM_UPLOAD.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                .findFirst().orElse(null);
    }

    private boolean newTransaction(String old) {
        String current = TransactionManager.getCurrentTransactionId();
        // False until the app has a current transaction other than old.
        return current != null && !current.equals(old);
    }

    private boolean accountUpdateComplete(boolean success) {
        // An exact match with the last evaluated JavaScript, so only the app's most recent call
        // counts, and true is told apart from false.
        return ("typeof onAccountUpdateComplete === 'function' ? (onAccountUpdateComplete(" + success
                + "), true) : false").equals(shadowOf(MFApplication.getController().getView()).getLastEvaluatedJavascript());
    }

    /** One colour A4 copy, as the device counts it, until the app has it. */
    private void copy() throws Exception {
        DeviceStandIn.sendDetectionEvent(context, new DetectionEvent(DetectionEvent.COUNT_TYPE_COPY,
                new JSONObject("{\"userID\":\"" + DeviceStandIn.getLoggedInUserId() + "\",\"count\":1,"
                        + "\"colorMode\":\"full_color\",\"duplexMode\":\"face1\",\"paperSize\":\"iso_a4\","
                        + "\"paperType\":\"plain\"}")), false);
        // Waits until the page reports one page.
        Panel.runUntilTrue(() -> page.getPages().equals("1"));
    }

    private static DetectionEvent event(String side) throws Exception {
        // A copy event for user 1, one monochrome A4 page with the given side, as written into the
        // leftover file.
        return new DetectionEvent(DetectionEvent.COUNT_TYPE_COPY, new JSONObject("{\"userID\":\"1\",\"count\":1,"
                + "\"colorMode\":\"monochrome\",\"duplexMode\":\"" + side + "\",\"paperSize\":\"iso_a4\","
                + "\"paperType\":\"plain\"}"));
    }
}
