/*
 * Pushes per-user job permissions to a separate service as ordered broadcasts and logs the RESULT
 * flag that comes back in the result extras. The enable, disable and update helpers each wrap one
 * Subject from SubjectPermission in a list and hand it to putAllUsersPermissions with result
 * logging on. Both broadcasts name TrackingConstants.CMD_TRACKING_PERMISSION as the receiver
 * permission, so only receivers that hold it get them.
 */
package com.brarorex.embedded.mf.ricoh.tracking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarorex.embedded.mf.ricoh.authentication.Users.User;
import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.velralio.isdk.sdkservice.auth.custom.tracking.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserPermission {

	private static final Logger logger = LoggerFactory.getLogger(UserPermission.class);

	public static void putAllUsersPermissions(ArrayList<Subject> listOfSubjectWithPermission, Context context, boolean showResult) {
		
		// Stays null when showResult is false, so the broadcast goes out with no callback and its
		// outcome is never logged.
		UserPermissionsResultReceiver resultReceiver = null;
		if (showResult) {
			resultReceiver = new UserPermissionsResultReceiver();
		}
		
		Intent setUserPermissionsIntent = new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.SET_USER_PERMISSIONS");
		// An ArrayList binds to the Serializable overload of putExtra, so the whole list travels
		// under one key.
		setUserPermissionsIntent.putExtra("SUBJECT_LIST", listOfSubjectWithPermission);
		
		// With a null scheduler the result receiver runs on the main thread once every receiver
		// has handled the broadcast; the initial code is 0 and there is no initial data or extras.
		context.sendOrderedBroadcast(setUserPermissionsIntent, TrackingConstants.CMD_TRACKING_PERMISSION, resultReceiver, null, 0, null, null);
	}
	
	
	public static void getAllUsersPermissions(Context context) {

		Intent getAllUserPermissionsIntent = new Intent("jp.co.velralio.isdk.sdkservice.auth.extlimit.ExtLimitManager.GET_ALL_USER_PERMISSIONS");
		// The inline receiver reads only the RESULT flag, so this call just logs whether the
		// request succeeded.
		context.sendOrderedBroadcast(getAllUserPermissionsIntent, TrackingConstants.CMD_TRACKING_PERMISSION, 
				new BaseMainProcessReceiver() {
				
					@Override
			 		public void onReceiveMainProcess(Context context, Intent intent) {
			 			// RESULT comes in the result extras, as on the set path.
			 			boolean result = getResultExtras(true).getBoolean("RESULT", false);
			 			logger.debug("::onReceive GetAllUserPermissionsResultReceiver Result: {}", result);
			 		}
				}, null, 0, null, null);
	}

	public static void enableAllPermissionsForUser(Context context, String username) {
		logger.debug("Giving full permissions for user");
		Subject subject = SubjectPermission.getSubjectWithAllPermissions(username);
		// The singleton list is copied into an ArrayList because putAllUsersPermissions takes that
		// concrete type.
		ArrayList<Subject> list = new ArrayList<>(Collections.singletonList(subject));

		putAllUsersPermissions(list, context, true);
	}
	
	public static void disableAllPermissionsForUser(Context context, String username) {
		logger.debug("Giving no permissions for user");
		Subject subject = SubjectPermission.getSubjectWithNoPermissions(username);
		ArrayList<Subject> list = new ArrayList<>(Collections.singletonList(subject));
		putAllUsersPermissions(list, context, true);
	}
	
	public static void updateUserPermissions(Context context, User user) {

		logger.debug("Updating permissions for user");
		Subject subject = SubjectPermission.getSubjectWithUserPermissions(user);
		ArrayList<Subject> list = new ArrayList<>();
		list.add(subject);
		putAllUsersPermissions(list, context, true);
	}
	
	private static class UserPermissionsResultReceiver extends BaseMainProcessReceiver {
		public UserPermissionsResultReceiver() { }

		@Override
		public void onReceiveMainProcess(Context context, Intent intent) {
			// Passing true makes getResultExtras return an empty Bundle instead of null, so a
			// reply without RESULT reads as false and logs the error below.
			Bundle extras = getResultExtras(true);

			boolean result = extras.getBoolean("RESULT", false);
			logger.debug("::onReceive [setUserPermissions] {} : {}", "RESULT", result);

			if (!result) {
				logger.error("Failed to set user permissions");
			}
		}
	}
}
