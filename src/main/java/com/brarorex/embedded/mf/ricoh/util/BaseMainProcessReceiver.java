/*
 * Filters broadcasts by process: onReceive forwards to the subclass hook only when ProcessUtils
 * says this is the main process, otherwise the broadcast is dropped silently.
 */
package com.brarorex.embedded.mf.ricoh.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A receiver whose work belongs to the main process only. Broadcasts that reach the same receiver
 * in another process of the app are ignored.
 */
public abstract class BaseMainProcessReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ProcessUtils.isMainProcess(context)) {
            onReceiveMainProcess(context, intent);
        }
    }

    public abstract void onReceiveMainProcess(Context context, Intent intent);
}
