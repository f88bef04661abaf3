/*
 * Process-wide singleton holding the context, the latest listener and the last device-info table
 * handed to it. getInstance builds it on the first call and keeps that call's context for good;
 * later calls can only replace the listener. internalFunction2 keeps the caller's table itself
 * rather than a copy, replacing any earlier one, so later edits by the caller show through.
 */
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

/**
 * Firmware update (OTA) controller of the reader, one per process. The controller hands it the
 * reader's device info when an update asked for it, and tells it when the link is lost. The update
 * itself is not written yet, so no update is ever running.
 */
public class BBDeviceOTAController {

	/** Receives the OTA controller's results; its callbacks come with the update itself. */
	public interface BBDeviceOTAControllerListener {
	}

	private static BBDeviceOTAController instance;

	private Context context;
	private BBDeviceOTAControllerListener listener;
	private Hashtable<String, String> deviceInfo;

	private BBDeviceOTAController(Context context, BBDeviceOTAControllerListener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** The one OTA controller; a later call with a listener replaces the listener. */
	public static BBDeviceOTAController getInstance(Context context, BBDeviceOTAControllerListener listener) {
		// The first call's context is the one kept; the context of every later call is ignored.
		if (instance == null) {
			instance = new BBDeviceOTAController(context, listener);
		} else if (listener != null) {
			// A null listener leaves the current one in place, so a caller that only wants the
			// instance can pass null.
			instance.listener = listener;
		}
		return instance;
	}

	/*
	 * for internal use. Stops a running update (when stop is true) for the given reason, such as
	 * "Bluetooth disconnected"; with no update running there is nothing to stop.
	 */
	public void internalFunction1(boolean stop, String reason) {
	}

	/*
	 * for internal use. Takes the reader's device info asked for by an update; the table carries
	 * "isNewProtocol" besides the reader's own keys.
	 */
	public void internalFunction2(Hashtable<String, String> deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
}
