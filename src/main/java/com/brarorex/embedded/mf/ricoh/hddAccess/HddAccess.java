/*
 * Asks the SDK service whether the HDD can be used and waits for the answer. The constructor
 * registers HddBroadcastReceiver for availability events. getHddAvailability sends the query,
 * polls the static flag that the receiver sets, and then unregisters the receiver.
 */
package com.brarorex.embedded.mf.ricoh.hddAccess;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HddAccess {
	private static final Logger logger = LoggerFactory.getLogger(HddAccess.class);
	public static volatile boolean isHddAvailable = false;
	private final Context context;
	private final HddBroadcastReceiver mHddBroadcastReceiver = new HddBroadcastReceiver();
	public HddAccess(Context context) {
		// Clears any earlier result so a stale true is not returned.
		isHddAvailable = false;

		

		IntentFilter mIntentFilter = new IntentFilter();
		mIntentFilter.addAction("jp.co.velralio.isdk.sdkservice.system.Hdd.CTL_HDD_AVAILABILITY");


		// Requiring the event permission means only senders holding it can deliver availability
		// events.
		context.registerReceiver(mHddBroadcastReceiver,
			mIntentFilter,
			"jp.co.velralio.isdk.sdkservice.common.SdkService.APP_EVENT_PERMISSION",
			null);
		
		this.context=context;
	}

	public boolean getHddAvailability() throws InterruptedException {
		Intent      mIntent    = new Intent();
		mIntent.setAction("jp.co.velralio.isdk.sdkservice.system.Hdd.GET_CTL_HDD_AVAILABILITY");
		logger.debug("sending GET_CTL_HDD_AVAILABILITY");
		context.sendBroadcast(mIntent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
		//wait up to 60 seconds for the receiver to report the HDD as available
		for(int i=0;!isHddAvailable && i<60;i++) {
			Thread.sleep(1000);
		}
		// The receiver serves this wait alone.
		context.unregisterReceiver(mHddBroadcastReceiver);
		return isHddAvailable;
	}
}
