/*
 * Keeps a background service running. start() schedules a repeating alarm that broadcasts to
 * KeepAliveIntentReceiver, and the receiver starts this service while the static needRestart flag
 * is set. onDestroy also restarts the service under the same flag. stop() cancels the alarm and
 * clears the flag, which ends both restart paths.
 */
package jp.co.velralio.ssdk.function.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

/**
 * 強制終了に対する耐性を持つService.
 *
 */
public final class AppKeepAliveService extends Service {
	/** ログ出力用タグ */
	private static final String TAG = "AuthFW:AppKpAlvS";

	/** 最初のAlarmを上げるのまでの時間 */
	private static final long FIRST_INTERVAL = 1000;

	/** Alarmを上げる間隔 */
	private static final long INTERVAL = 30 * 1000;

	/**
	 * Read by KeepAliveIntentReceiver through isNeedRestartService. Because the flag is static and
	 * starts true, it resets whenever the process is recreated.
	 */
	private static boolean needRestart = true;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// 強制終了後もシステムに再起動させる
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Service onDestroy");
		// 強制終了させない
		if (needRestart) {
			startService(new Intent(getApplicationContext(), AppKeepAliveService.class));
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * サービスを開始します。 既にサービスが開始されている場合は、状態をリセットして再度開始します。
	 * 
	 * @param context
	 */
	public static void start(Context context) {
		// Cancelling first means that calling start twice leaves a single alarm rather than two.
		stop(context);

		Intent intent = new Intent(context, KeepAliveIntentReceiver.class);
		// stop() builds a PendingIntent with the same request code 0 and an equivalent Intent, so
		// cancel matches this alarm.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		long firstTime = SystemClock.elapsedRealtime() + FIRST_INTERVAL;

		// schedule
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake a sleeping device. The first broadcast comes about 1 s
		// from now, then one every 30 s.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, firstTime, INTERVAL, pIntent);
		setNeedRestartService(true);
	}

	/**
	 * サービスを停止します。
	 * 
	 * @param context
	 */
	public static void stop(Context context) {
		Intent intent = new Intent(context, KeepAliveIntentReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pIntent);
		// Clearing the flag also stops onDestroy and the receiver from starting the service again.
		setNeedRestartService(false);
	}
	
	private static void setNeedRestartService(boolean needRestart) {
		AppKeepAliveService.needRestart = needRestart;
	}
	
	static boolean isNeedRestartService() {
		return needRestart;
	}
}
