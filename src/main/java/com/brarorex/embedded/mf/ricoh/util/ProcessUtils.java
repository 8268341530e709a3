/*
 * Tells the main process apart by comparing the current process name with the package name.
 */
package com.brarorex.embedded.mf.ricoh.util;

import android.app.Application;
import android.content.Context;

public final class ProcessUtils {
    private ProcessUtils() {
    }

    /**
     * The main process is the one named after the package; the others carry a ":name" suffix.
     */
    public static boolean isMainProcess(Context context) {
        // Application.getProcessName needs API level 28.
        return context.getPackageName().equals(Application.getProcessName());
    }
}
