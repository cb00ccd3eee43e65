package com.dormedor.aam.util;

/**
 * Framework log. Debug messages are written only while debug is enabled (config debugMode, set by
 * LIApplication); errors always are.
 */
public class Log {

	private static boolean debugEnabled;

	public static boolean isDebugEnabled() {
		return debugEnabled;
	}

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void d(String tag, String msg) {
		if (debugEnabled) {
			android.util.Log.d(tag, String.valueOf(msg));
		}
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (debugEnabled) {
			android.util.Log.d(tag, String.valueOf(msg), tr);
		}
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
