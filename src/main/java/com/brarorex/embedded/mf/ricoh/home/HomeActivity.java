/*
 * Acts as the device's home screen and sends a logged-in regular user on to MainActivity. Each
 * lifecycle callback is forwarded to the LauncherAgent singleton. onResume and onPause set the
 * foreground flag in HomeAppStateManager and attach or detach this activity as the
 * LoginStateManager listener. Attaching posts the cached login state back, so onLoginStateChanged
 * runs on every resume and picks one of three paths: RicohHome for admins, HomeAppStateManager's
 * system home, or redirectToMain. A touch by a logged-in user also arms a delayed redirect through
 * NavigationHandler.
 */
package com.brarorex.embedded.mf.ricoh.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.MainActivity;
import com.brarorex.embedded.mf.ricoh.R;
import com.brarorex.embedded.mf.ricoh.remotelog.RemoteLogger;
import com.brarorex.embedded.mf.ricoh.util.RicohHome;

import java.lang.ref.WeakReference;

public class HomeActivity extends AppCompatActivity implements LoginStateManager.LoginStateListener {

    private RemoteLog logger;
    /**
     * The handler holds the activity only through a WeakReference, so a delayed message still in
     * the queue does not keep a destroyed activity reachable.
     */
    private final NavigationHandler redirectHandler = new NavigationHandler(this);
    /**
     * Set once redirectToMain proceeds. If the touch timer and a login callback both fire,
     * MainActivity is started only once. It is never reset because the activity finishes.
     */
    private boolean isNavigatingToMain = false;

    private static class NavigationHandler extends Handler {
        private final WeakReference<HomeActivity> activityRef;

        NavigationHandler(HomeActivity activity) {
            // Bound to the main looper, so handleMessage runs on the UI thread. Any message
            // triggers the redirect, and the 'what' value is ignored.
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final HomeActivity activity = activityRef.get();
            // Does nothing if the activity was collected or is already finishing, for example
            // after the admin path called finish().
            if (activity != null && !activity.isFinishing()) {
                activity.redirectToMain();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);

        LauncherAgent.getInstance().onCreate(this, savedInstanceState);

        this.logger = RemoteLogger.getLogger(this, HomeActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LauncherAgent.getInstance().onNewIntent(this, intent);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // Every ACTION_DOWN cancels all pending messages and, if the user is logged in,
            // re-arms a 2000 ms redirect. Each new touch pushes the redirect back: touches at 0 ms
            // and 1500 ms give a redirect at 3500 ms.
            redirectHandler.removeCallbacksAndMessages(null);
            if (LoginStateManager.getInstance().isLoggedIn()) {
                // Redirect a logged-in user to main after a short delay following a touch
                redirectHandler.sendEmptyMessageDelayed(0, 2000);
            }
        }
        // The touch is still dispatched normally. The timer only observes it.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set before the listener is attached, because showSystemHome reads this flag when the
        // posted login callback arrives.
        HomeAppStateManager.getInstance().setActivityForeground(true);
        LauncherAgent.getInstance().onResume(this);
        logger.debug("onResume - HomeActivity");
        HomeAppStateManager.getInstance().checkAndHandleDisabledCustomAuth(this.getApplicationContext());
        // Registering posts the stored state back to this activity. Returning here while logged in
        // therefore re-runs the redirect decision without waiting for a new broadcast.
        LoginStateManager.getInstance().setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        HomeAppStateManager.getInstance().setActivityForeground(false);
        LauncherAgent.getInstance().onPause(this);
        // While paused no login callbacks arrive. LoginStateManager still stores updates, and the
        // next onResume delivers the latest one.
        LoginStateManager.getInstance().setListener(null);

        logger.debug("On Pause executed");
    }

    @Override
    public void onBackPressed() {
        // Prevent the user from pressing back button on home
    }

    @Override
    protected void onDestroy() {
        // Decrements LauncherAgent's activity count. When it reaches zero, the shared icon
        // receiver is unregistered.
        LauncherAgent.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void redirectToMain() {
        // The flag is logged before the check, so duplicate attempts still show in the log.
        logger.debug("Navigating to main " + isNavigatingToMain);
        if (isNavigatingToMain) return;

        isNavigatingToMain = true;
        MainActivity.show(this);
        finish();

    }

    @Override
    public void onLoginStateChanged(boolean isLoggedIn, boolean isAdmin) {
        // Only a logged-in state acts. A logout callback, or any callback to a finishing activity,
        // is ignored.
        if (isLoggedIn && !isFinishing()) {
            if (isAdmin) {
                // This is an admin (service) user. We don't want to stop the native home screen
                // for this user
                logger.debug("This is an admin user on home. Showing ricoh home");
                // Admins get the RicohHome screen, and this activity finishes instead of
                // redirecting.
                RicohHome.show(this.getApplicationContext());
                finish();
            } else if (HomeAppStateManager.getInstance().showSystemHome(this.getApplicationContext())) {
                // Do nothing, since it's handled by the home state manager.
            } else {
            // Regular user - redirect to main
            logger.debug("This is a regular user. Redirecting to main");
            // Reached when showSystemHome returned false, meaning custom auth is on and either no
            // system home was requested or this activity is not in the foreground.
            redirectToMain();
            }

        }
    }
}
