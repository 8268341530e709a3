/*
 * Handles the alarm broadcast scheduled by AppKeepAliveService.start and starts that service only
 * while its restart flag is set. Alarms that arrive after stop() therefore do nothing.
 */
package jp.co.velralio.ssdk.function.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarmにより起動されるReceiver.
 *
 */
public final class KeepAliveIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// サービスの起動
		if (AppKeepAliveService.isNeedRestartService()) {
			context.startService(new Intent(context, AppKeepAliveService.class));
		}
	}

}//EOF
