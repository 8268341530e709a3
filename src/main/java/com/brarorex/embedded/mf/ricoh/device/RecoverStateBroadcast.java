/*
 * Builds the CONTROLLER_STATE_REQUEST intent, which carries the app's package name and the
 * requested state, in the context and intent fields that SendBroadcast sends.
 */
package com.brarorex.embedded.mf.ricoh.device;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.SendBroadcast;

/**
 * Broadcast to request controller state recovery from device.
 */
public class RecoverStateBroadcast extends SendBroadcast {
    public RecoverStateBroadcast(Context context, int state) {
        this.context = context;
        this.intent = new Intent();
        this.intent.setAction("jp.co.velralio.isdk.sdkservice.system.PowerMode.CONTROLLER_STATE_REQUEST");
        this.intent.putExtra("PACKAGE_NAME", context.getPackageName());
        this.intent.putExtra("STATE", state);
    }
}
