/*
 * Plays one of nine fixed tones on the system audio stream, one tone at a time. A caller passes an
 * index to play on the single shared instance. The index picks a tone code and a fallback duration
 * from parallel arrays. A helper thread, holding a shared lock, interrupts and waits for any
 * running tone thread before starting the next. Each tone thread plays for the reflected release
 * delay or else the fallback, releases its generator and signals waiters.
 */
package jp.co.velralio.isdk.sdkservice.panel;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Buzzer {
	private static final String TAG = Buzzer.class.getSimpleName();

	/**
	 * Compared with Build.HARDWARE in the constructor to choose between the two tone tables.
	 */
	private static final String EMULATOR_HARDWARE = "goldfish";
	private static final int[] MACHINE_TONE_TYPES = {
			107, 108, 109, 110, 111, 112, 113, 114, 115};
	private static final int[] EMULATOR_TONE_TYPES = {
			88, 95, 25, 42, 27, 22, 18, 21, 53};
	/**
	 * Indexed by the same toneType as the tone tables, so all three arrays must stay the same
	 * length; for example toneType 3 gives tone 110 on a device and a fallback of 1100 ms.
	 */
	private static final int[] MAX_SLEEP_TIME = {
			200, 800, 250, 1100, 1350, 3600, 10100, 20100, 11100};
	private static int[] toneTypes = null;

	private static Buzzer instance = new Buzzer();
	/**
	 * Guarded by lockObj and replaced only after the previous thread has signalled that it
	 * finished.
	 */
	private static Buzzer.ToneThread toneThread = null;
	private static final Object lockObj = new Object();
	
	private static class ToneThread extends Thread {
		private final int mTone;
		private final int mSleepTime;
		private boolean isFinished = false;

		/**
		 * Shared by all tone threads; the synchronized lookup method sets it once.
		 */
		private static Method sGetReleaseDelayMethod = null;
		private static boolean sIsGetReleaseDelayFirst = true;

		ToneThread(int tone, int sleep) {
			mTone = tone;
			mSleepTime = sleep;
		}

		// Looks up ToneGenerator#getReleaseDelay once by reflection; returns -1 if it is unavailable.
		private static synchronized int getReleaseDelay(ToneGenerator tg, int tone) {
			int delay = -1;
			if (sIsGetReleaseDelayFirst) {
				try {
					sGetReleaseDelayMethod = tg.getClass().getMethod("getReleaseDelay",new Class[]{int.class});
					Log.i(TAG, "getReleaseDelay supported version");
				} catch (NoSuchMethodException e) {
					sGetReleaseDelayMethod = null;
					Log.i(TAG, "getReleaseDelay unsupport version");
				}
				sIsGetReleaseDelayFirst = false;
			}
			if (sGetReleaseDelayMethod != null) {
				sGetReleaseDelayMethod.setAccessible(true);
				try {
					Object d = sGetReleaseDelayMethod.invoke(tg, tone);
					// A result that is not an Integer leaves delay at -1, so run falls back to the
					// fixed duration.
					if (d instanceof Integer) {
						delay = ((Integer)d).intValue();
						Log.d(TAG, "tone " + tone + ",delay " + delay);
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "get delay failed " + e.getMessage());
				} catch (IllegalAccessException e) {
					Log.e(TAG, "get delay failed " + e.getMessage());
				} catch (InvocationTargetException e) {
					Log.e(TAG, "get delay failed " + e.getMessage());
				}
			}
			return delay;
		}

		public void run() {
			ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

			int sleepTime = getReleaseDelay(tone, mTone);
			if (sleepTime < 0) {
				sleepTime = mSleepTime;
			}
			Log.d(TAG, "start tone " + mTone + ", " + sleepTime);
			// A zero duration skips playing, but the generator is still released and waiters are
			// still woken.
			if (sleepTime > 0) {
				boolean started = tone.startTone(mTone);
				Log.d(TAG, "start tone " + mTone + ", " + started);
				if (started) {
					try {
						// An interrupt from play ends the sleep early, which cuts the tone short.
						Thread.sleep(sleepTime);
					} catch (InterruptedException e) {
						Log.i(TAG, "tone abort");
					}
				}
			}
			tone.release();
			synchronized (this) {
				isFinished = true;
				notifyAll();
			}
			Log.d(TAG, "tone finished");
		}

		void waitForFinished() {
			synchronized (this) {
				// The loop guards against spurious wakeups; an interrupt while waiting leaves
				// without the finished flag being set.
				while (isFinished == false) {
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	}

	private Buzzer() {
		Log.d(TAG, "Build.HARDWARE=" + Build.HARDWARE);
		if (EMULATOR_HARDWARE.equals(Build.HARDWARE)) {
			toneTypes = EMULATOR_TONE_TYPES;
		} else {
			toneTypes = MACHINE_TONE_TYPES;
		}
	}

	public static Buzzer getInstance() {
		return instance;
	}

	public void play(int toneType) {
		// A valid index returns at once; an out-of-range one is logged and throws
		// IllegalArgumentException.
		if (toneType >= 0 && toneType < toneTypes.length) {
			final int tone = toneTypes[toneType];
			final int sleepTime = MAX_SLEEP_TIME[toneType];
			// Stops the tone that is still playing before starting the new one.
			new Thread(new Runnable() {
				public void run() {
					// Serializes concurrent play calls so each waits for the previous tone thread
					// without blocking the caller.
					synchronized(lockObj) {
						if (toneThread != null) {
							toneThread.interrupt();
							toneThread.waitForFinished();
						}
						toneThread = new ToneThread(tone, sleepTime);
						toneThread.start();
					}
				}
			}).start();
			return;
		}
		Log.d(TAG, "toneType is invalid. toneType[" + toneType + "]");
		throw new IllegalArgumentException("toneType is invalid. toneType[" + toneType + "]");
	}
}
