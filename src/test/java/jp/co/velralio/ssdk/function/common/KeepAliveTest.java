/*
 * Starts the app under Robolectric until its page reaches the login page or an error, then
 * inspects the alarms and service starts it left behind. Through the shadow AlarmManager it finds
 * the repeating alarm aimed at KeepAliveIntentReceiver, fires it, and expects AppKeepAliveService
 * to be started. It also checks that a second start keeps a single alarm and that destroying the
 * service asks for one new start. Because getNextStartedService uses up the queue as it reads,
 * each test drains the earlier starts before it checks.
 */
package jp.co.velralio.ssdk.function.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import standin.Panel;
import standin.StandInApplication;

/**
 * The keep-alive service (A21) of the started app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class KeepAliveTest {
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void started() {
        app = RuntimeEnvironment.getApplication();
        // Shadow of the app's AlarmManager, read after startup to see which alarms the app set.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        Panel.runUntil(page -> page.startsWith("error:") || page.endsWith("/login"));
    }

    @After
    public void cleanUp() throws Exception {
        Panel.cleanUp();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> keepAliveAlarms() {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // getSavedIntent gives the Intent the PendingIntent was built from. Alarms for other
            // classes, or with no explicit component, are skipped.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(KeepAliveIntentReceiver.class.getName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The next start of the keep-alive service the app asked for, or null. */
    private Intent nextKeepAliveStart() {
        // Each call removes the intent it returns, so this uses up the queue through the first
        // keep-alive start; starts of other services are dropped on the way.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AppKeepAliveService.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theStartSetsTheKeepAliveAlarmAndItsReceiverStartsTheService() {
        List<ShadowAlarmManager.ScheduledAlarm> keepAlive = keepAliveAlarms();
        assertEquals(1, keepAlive.size());
        // The alarm has type ELAPSED_REALTIME, which does not wake the device, and repeats every
        // 30 000 ms.
        assertEquals(AlarmManager.ELAPSED_REALTIME, keepAlive.get(0).getType());
        assertEquals(30_000, keepAlive.get(0).getIntervalMs());

        // Empties the keep-alive starts made at app startup, so the check below sees only the
        // start the alarm causes.
        while (nextKeepAliveStart() != null) {
            // starts before the alarm
        }
        alarms.fireAlarm(keepAlive.get(0));
        // Runs the panel 200 ms so the fired alarm's receiver runs before the queue is read.
        Panel.run(Duration.ofMillis(200));
        assertNotNull(nextKeepAliveStart());
    }

    @Test
    public void anotherStartKeepsOneAlarmAndTheServiceStartsItselfAgainWhenDestroyed() {
        // A second start while the app's alarm already exists must still leave exactly one
        // keep-alive alarm.
        AppKeepAliveService.start(app);
        assertEquals(1, keepAliveAlarms().size());

        while (nextKeepAliveStart() != null) {
            // starts before
        }
        // Runs a fresh service instance through create, startCommand with flags 0 and startId 1,
        // and destroy; the destroy is what must ask for a new start.
        Robolectric.buildService(AppKeepAliveService.class).create().startCommand(0, 1).destroy();
        // Exactly one start is requested: the first read finds it and the second finds nothing.
        assertNotNull(nextKeepAliveStart());
        assertNull(nextKeepAliveStart());
    }
}
