/*
 * Asks the SDK service to power on the HDD for this app by sending a broadcast naming its package.
 */
package com.brarorex.embedded.mf.ricoh.hddAccess;

import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HDDBoot {
	private static final Logger logger = LoggerFactory.getLogger(HDDBoot.class);

	public static void boot(Context context) {
	
		// ask the SDK service to power on the HDD for this package
		Intent bootIntent = new Intent("jp.co.velralio.isdk.sdkservice.system.Hdd.POWER_ON_HDD");
		bootIntent.putExtra("PACKAGE_NAME", context.getPackageName());
		// Only receivers holding the command permission get this broadcast, and the call returns
		// without waiting for the disk.
		context.sendBroadcast(bootIntent, "jp.co.velralio.isdk.sdkservice.common.SdkService.APP_CMD_PERMISSION");
		logger.debug("::sendBroadcast {}", bootIntent.getAction());

	}
	
}
