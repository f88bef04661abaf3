/*
 * Maps a message number to a fixed English text and reports whether the device has a connected
 * network; for 803 and 804 the text comes from SdkUtils.
 */
package com.mivanor.sdk.network.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.mivanor.wisepad.sdk.util.SdkUtils;

/**
 * Texts of the gateway connection errors and states, by number; the 80x texts take the error code
 * as their %s.
 */
public class ErrorMessages {

	/**
	 * Unknown numbers give "", which callers then use as the text.
	 */
	public static String getMessage(Context context, int messageNo) {
		switch (messageNo) {
			case 10001:
				return "unable to connect to the gateway";
			case 801:
				return "no internet connection, please check the network settings (error code %s).";
			case 802:
				return "unable to reach the gateway, network socket error (error code %s).";
			case 803:
			case 804:
				return SdkUtils.getErrorMessage(context, messageNo);
			case 805:
				return "unable to resolve the gateway host, please check the network (error code %s).";
			case 10007:
				return "host connecting";
			case 10008:
				return "host connected";
			case 10009:
				return "host disconnected";
			default:
				return "";
		}
	}

	/**
	 * True while the device has a connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		// getSystemService can return null, which counts as no network, as does a network that
		// exists but is not connected.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}
}
