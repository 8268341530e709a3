/*
 * Turns app-log broadcasts back into SLF4J calls: the receiver checks the action, reads the tag,
 * message and level extras, and logs the message through a logger named by the tag at the matching
 * level. It is the receiving end of the intents RemoteLogger sends.
 */
package com.brarorex.embedded.mf.ricoh.remotelog;

import android.content.Context;
import android.content.Intent;

import com.brarorex.common.RemoteLog;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BroadcastReceiver which looks for App Log Intents, and directs the log messages to the specified
 * logger.
 *
 */
public class LogBridgeReceiver extends BaseMainProcessReceiver {

  @Override
  public void onReceiveMainProcess(Context context, Intent intent) {
    if (intent == null || !"com.brarorex.ricoh.remote.config.req.APP_LOG".equals(intent.getAction()))
      return;

    String tag = intent.getStringExtra(RemoteLog.EXTRA_TAG);
    String message = intent.getStringExtra(RemoteLog.EXTRA_MESSAGE);
    String type = intent.getStringExtra(RemoteLog.EXTRA_LEVEL);

    // Broadcasts missing a tag or a message are dropped without logging anything.
    if (tag != null && message != null) {
      Logger logger = LoggerFactory.getLogger(tag);
      logAtLevel(logger, type, message);
    }
  }

  private void logAtLevel(Logger lg, String type, String message) {
    switch (type) {
      case "TRACE":
        if (lg.isTraceEnabled()) {
          lg.trace(message);
        }
        break;
      case "DEBUG":
        if (lg.isDebugEnabled()) {
          lg.debug(message);
        }
        break;
      case "ERROR":
        if (lg.isErrorEnabled()) {
          lg.error(message);
        }
        break;
      case "WARN":
        if (lg.isWarnEnabled()) {
          lg.warn(message);
        }
        break;
      // Any other level string, INFO included, is logged at info, so unknown level names are not
      // lost.
      default:
        if (lg.isInfoEnabled()) {
          lg.info(message);
        }
    }
  }
}
