/*
 * Sends the reader's debug lines to logcat under the tag BBDevice, at verbose, debug or info
 * level, only while enabled. Logging starts disabled, and init disables it again.
 */
package com.bbpos.bbdevice;

import android.util.Log;

/** Debug log of the reader code: lines go to logcat while the log is enabled. */
public class Logger {
	private static final String TAG = "BBDevice";
	private static boolean enabled = false;

	public static void init() {
		enabled = false;
	}

	public static void setEnabled(boolean isEnabled, BBDeviceController owner) {
		enabled = isEnabled;
	}

	public static boolean isDebugLogEnabled() {
		return enabled;
	}

	public static void log(String message) {
		if (enabled) {
			Log.v(TAG, message);
		}
	}

	public static void debug(String message) {
		if (enabled) {
			Log.d(TAG, message);
		}
	}

	public static void info(String message) {
		if (enabled) {
			Log.i(TAG, message);
		}
	}
}
