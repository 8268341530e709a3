package com.brarorex.embedded.mf.ricoh.common;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An SDK broadcast class.
 */
public class SDKBroadcast {

	/**
	 * These actions must match the SDK service's strings exactly. The hide and display actions are
	 * written inline in their methods.
	 */
	private static final String SET_APP_STAT = "jp.co.velralio.isdk.sdkservice.panel.SET_APP_STAT";
	private static final String UPDATE_ALERT_DIALOG = "jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.UPDATE_ALERT_DIALOG";
	private static final Logger logger = LoggerFactory.getLogger(SDKBroadcast.class);

	/**
	 * Disable the alert dialog.
	 * 
	 * @param context      the current application context
	 * @param activityName the activity whose alert dialog is hidden
	 */
	public void hideAlertDialog(Context context, String activityName) {
		// Only the package and activity name are sent. No app type or state is needed to hide the
		// dialog.
		Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.HIDE_ALERT_DIALOG");
		intent.putExtra("PACKAGE_NAME", context.getPackageName());
		intent.putExtra("ACTIVITY_NAME", activityName);
		context.sendBroadcast(intent);
		// Reads back the extra that was just set, so the log shows exactly what was sent.
		logger.debug("HIDE_ALERT_DIALOG: {}", intent.getStringExtra("ACTIVITY_NAME"));

	}

	/**
	 * Display the alert dialog
	 * 
	 * @param context     the current application context
	 * @param appType     the app type
	 * @param state       state of the device
	 * @param stateReason reason for the state
	 */
	public void displayAlertDialog(Context context, String appType, String state, String stateReason) {
		Intent intent = new Intent("jp.co.velralio.isdk.sdkservice.panel.intent.AlertDialog.DISPLAY_ALERT_DIALOG");
		intent.putExtra("PACKAGE_NAME", context.getPackageName());
		intent.putExtra("APP_TYPE", appType);
		intent.putExtra("STATE", state);
		intent.putExtra("STATE_REASON", stateReason);

		// Sent with no receiver permission, unlike setAppState, so any receiver registered for
		// this action gets it.
		context.sendBroadcast(intent);

		logger.debug("DISPLAY ALERT_DIALOG: {}", intent.getStringExtra("STATE_REASON"));
	}

	/**
	 * Update the alert dialog
	 * 
	 * @param context     the current application context
	 * @param appType     the app type
	 * @param state       state of the device
	 * @param stateReason reason for the state
	 */
	public void updateAlertDialog(Context context, String appType, String state, String stateReason) {
		Intent intent = new Intent(UPDATE_ALERT_DIALOG);
		intent.putExtra("PACKAGE_NAME", context.getPackageName());
		intent.putExtra("APP_TYPE", appType);
		intent.putExtra("STATE", state);
		intent.putExtra("STATE_REASON", stateReason);

		context.sendBroadcast(intent);

		logger.debug("UPDATE_ALERT_DIALOG: {}", intent.getStringExtra("STATE_REASON"));
	}

	/**
	 * Broadcasts the application state to the SDK service.
	 * 
	 * @param context      the app context
	 * @param activityName details of the activity, sent along with the package name
	 * @param stat         the state value to set
	 * @param errMessage   details of the error encountered if any
	 * @param appType      allows SDK to distinguish between the apps which are
	 *                     running on one device
	 */
	public void setAppState(Context context, String activityName, int stat, String errMessage,
			int appType) {
		// STAT and APP_TYPE are int extras here, while the alert dialog methods send APP_TYPE as a
		// String. A receiver must read each with the matching type.
		Intent intent = new Intent(SET_APP_STAT);
		intent.putExtra("PACKAGE_NAME", context.getPackageName());
		intent.putExtra("ACTIVITY_NAME", activityName);
		intent.putExtra("STAT", stat);
		intent.putExtra("ERR_MESSAGE", errMessage);
		intent.putExtra("APP_TYPE", appType);

		// Logged before sending, so this line appears even if the broadcast is not delivered.
		logger.debug("SET_APP_STAT: {}", stat);

		// only receivers holding the SDK app command permission get this broadcast
		context.sendBroadcast(intent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
	}
}
