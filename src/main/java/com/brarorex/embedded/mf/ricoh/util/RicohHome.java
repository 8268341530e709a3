/*
 * Starts a home-screen activity as a new task: show walks the activities answering HOME and starts
 * the first outside this app; showDefaultHome lets the system resolve HOME.
 */
package com.brarorex.embedded.mf.ricoh.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands the panel to a home screen: the device's own one, or whichever the system picks.
 */
public final class RicohHome {
    private static final Logger logger = LoggerFactory.getLogger(RicohHome.class);

    private RicohHome() {
    }

    /**
     * Brings up the device's own home: the first home activity that is not this app's.
     */
    public static void show(Context context) {
        // With no home outside this app, only a debug line is logged and nothing starts.
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(homeIntent(), 0)) {
            if (!context.getPackageName().equals(info.activityInfo.packageName)) {
                // setClassName targets that one activity, so the system does not pick one.
                context.startActivity(homeIntent().setClassName(info.activityInfo.packageName, info.activityInfo.name));
                return;
            }
        }
        logger.debug("No device home found");
    }

    /**
     * Starts the HOME intent, so the default home comes up.
     */
    public static void showDefaultHome(Context context) {
        context.startActivity(homeIntent());
    }

    private static Intent homeIntent() {
        // NEW_TASK lets a non-activity Context, such as the application, start it.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
