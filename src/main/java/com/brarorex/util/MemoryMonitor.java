/*
 * Logs the process's proportional memory use, split into Dalvik, native and other areas, followed
 * by the system-wide free memory and low-memory flag reported by ActivityManager. Every line goes
 * out at debug level, so nothing appears unless that level is enabled for this logger.
 */
package com.brarorex.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MemoryMonitor {

    private static final Logger logger = LoggerFactory.getLogger(MemoryMonitor.class);

    /**
     * Allows a developer to print out and monitor the memory usage.
     * This is to help identify any potential memory leak.
     */
    public static void logMemoryUsage(Context context) {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);

        // Proportional set size (PSS) of this process, in kb
        final int totalPss = memoryInfo.getTotalPss();
        // These per-area figures are in kilobytes, like the total.
        final int dalvikPss = memoryInfo.dalvikPss;
        final int nativePss = memoryInfo.nativePss;
        final int otherPss = memoryInfo.otherPss;
        logger.debug("Total pss memory usage = {}kb", totalPss);
        logger.debug("Dalvik processes ={}", dalvikPss);
        logger.debug("Total native memory usage = {}kb", nativePss);
        logger.debug("Total otherPss memory usage = {}kb", otherPss);

        // System-wide available memory and low memory state
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getSystemService can return null; the system-wide part is then skipped.
        if (activityManager != null) {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            double availableBytes = mi.availMem;
            // availMem is in bytes; dividing by 1024.0 gives kilobytes as a fraction, so 1536
            // bytes logs as 1.5.
            logger.debug("Available Memory ={}kb", availableBytes / 1024.0);
            logger.debug("Low memory ={}", mi.lowMemory);
        }
    }


}
