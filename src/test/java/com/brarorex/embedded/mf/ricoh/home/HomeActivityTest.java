/*
 * Starts the app's home process and builds HomeActivity three times: with nobody logged in, after
 * a user login and after an admin login. For each, it checks whether the activity finishes and
 * which activities it started. started() drains the queue of started activities, so each call sees
 * only what was started since the previous one. A user is sent on to MainActivity, while an admin
 * stays on the device's own home.
 */
package com.brarorex.embedded.mf.ricoh.home;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.AppInterface;
import com.brarorex.embedded.mf.ricoh.MainActivity;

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

import standin.Panel;
import standin.StandInApplication;
import standin.server.BackEndStandIn;

/**
 * The home screen in the app's home process (A19): where a logged-in user and an admin are taken.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApplication.class)
public class HomeActivityTest {
    private Context context;
    private BackEndStandIn backEnd;

    @Before
    public void startConfigured() throws Exception {
        context = RuntimeEnvironment.getApplication();
        backEnd = Panel.startConfigured();
        // HomeActivity runs in the home process, which must be up before it is built.
        Panel.startHomeProcess();
    }

    @After
    public void cleanUp() throws Exception {
        Panel.logoutAtDevice();
        backEnd.stop();
        Panel.cleanUp();
    }

    /** The activities started since the last call, by class name. */
    private List<String> started() {
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            names.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void homeSendsAUserToTheAppKeepsAnAdminOnTheSystemHomeAndIgnoresBack() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Panel.run(Duration.ofMillis(300));
        // With nobody logged in, back must not finish the home screen.
        home.onBackPressed();
        assertFalse(home.isFinishing());

        Panel.loginFromPage("{\"userName\":\"jdoe\"}");
        // Throws away the activities that login itself started, so the next check sees only the
        // home screen's.
        started();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        HomeActivity userHome = home;
        // Once it has sent the user on, the home screen finishes itself.
        Panel.runUntilTrue(userHome::isFinishing);
        assertTrue(started().contains(MainActivity.class.getName()));

        Panel.logoutAtDevice();
        AppInterface page = Panel.bridge("AppInterface");
        assertTrue(Panel.fromPage(() -> page.adminLogin("admin", "")));
        // Admin login already starts the device home; waiting for it also empties the queue before
        // the admin's home screen is built.
        Panel.runUntilTrue(() -> started().contains(StandInApplication.DEVICE_HOME.getClassName()));
        HomeActivity adminHome = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Panel.runUntilTrue(adminHome::isFinishing);
        List<String> started = started();
        // For an admin, the home screen starts the device home again and never MainActivity.
        assertTrue(started.contains(StandInApplication.DEVICE_HOME.getClassName()));
        assertFalse(started.contains(MainActivity.class.getName()));
    }
}
