/*
 * Static pass-throughs to android.util.Log for debug, warning and error lines.
 */
package com.telvinix.diag;

public final class Log {
	public static void d(String tag, String message) {
		android.util.Log.d(tag, message);
	}

	public static void w(String tag, String message) {
		android.util.Log.w(tag, message);
	}

	public static void e(String tag, String message) {
		android.util.Log.e(tag, message);
	}
}
