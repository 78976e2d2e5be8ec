package jp.veltavia.sge;

import android.util.Log;

/**
 * Log output of the engine, all under one tag.
 */
public class Debug {
	private static final String TAG = "SGE";
	/** アプリがデバッグ可能か（SGE生成時に設定） */
	static boolean debug;

	public static boolean isDebug() {
		return debug;
	}

	public static void logI(String msg) {
		Log.i(TAG, msg);
	}

	public static void logD(String msg) {
		Log.d(TAG, msg);
	}

	public static void logE(String msg) {
		Log.e(TAG, msg);
	}

	public static void printStackTrace(Exception e) {
		Log.e(TAG, e.toString(), e);
	}
}
