/*
 * Sends log records as broadcasts: each sendLog call packs the level, the class name given to
 * getLogger and the message into an APP_LOG intent that LogBridgeReceiver turns into an SLF4J
 * call.
 */
package com.brarorex.embedded.mf.ricoh.remotelog;

import android.content.Context;
import android.content.Intent;

import com.brarorex.common.RemoteLog;

/**
 * A convenience class for sending log records to the Remote Logging system via the sendLog method.
 *
 */
public class RemoteLogger implements RemoteLog {

  private final Context context;
  private final String className;

  private RemoteLogger(Context context, String className) {
    this.context = context.getApplicationContext();
    this.className = className;
  }

  public static RemoteLogger getLogger(Context context, Class<?> clazz) {
    return new RemoteLogger(context, clazz.getName());
  }

  @Override
  public void sendLog(String logLevel, String message) {
    Intent appLogIntent = new Intent("com.brarorex.ricoh.remote.config.req.APP_LOG");
    appLogIntent.putExtra(EXTRA_LEVEL, logLevel);
    appLogIntent.putExtra(EXTRA_TAG, className);
    appLogIntent.putExtra(EXTRA_MESSAGE, message);
    // Limiting the broadcast to this app's own package keeps other apps from receiving the log
    // messages.
    appLogIntent.setPackage(this.context.getPackageName());

    this.context.sendBroadcast(appLogIntent);
  }
}
