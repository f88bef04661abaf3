/*
 * Writes the audio package's debug text to the Android log under one fixed tag, only while enabled
 * is true.
 */
package com.bbpos.audio;

import android.util.Log;

/**
 * Debug log of the audio package; off unless EmvSwipeController.setLogEnabled turns it on.
 */
final class DebugLog {
	// key part; zero here, the real bytes are not in the tree
	final static byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };

	static boolean enabled = false;

	static void log(String message) {
		if (enabled) {
			Log.d("EmvSwipeController", message);
		}
	}
}
