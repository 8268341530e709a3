/*
 * Copies each HDD availability event into the shared flag that HddAccess polls.
 */
package com.brarorex.embedded.mf.ricoh.hddAccess;

import android.content.Context;
import android.content.Intent;

import com.brarorex.embedded.mf.ricoh.util.BaseMainProcessReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HddBroadcastReceiver extends BaseMainProcessReceiver {
	private static final Logger logger = LoggerFactory.getLogger(HddBroadcastReceiver.class);
	@Override
	public void onReceiveMainProcess(Context context, Intent intent) {

		String action = intent.getAction();
		// A missing extra reads as false; the flag is volatile, so the polling thread sees the
		// update.
		HddAccess.isHddAvailable = intent.getBooleanExtra("HDD_AVAILABLE", false); 

		logger.debug("HddBroadcastReceiver::onReceive: Action: {}, HDD_AVAILABLE: {}", action, HddAccess.isHddAvailable);
	}
}
