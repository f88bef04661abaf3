/*
 * Starts a card check after initializeDevice succeeds. It goes either through the EMV device's
 * checkCard with an options table, or through audio command 0x7a carrying the audio mode byte.
 */
package com.bbpos.audio;

import java.util.Hashtable;

import com.bbpos.bbdevice001.DeviceCallback;

class CheckCardTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	CheckCardTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			// Only one option is passed, asking for swipe or insert. Hashtable rejects null keys
			// and values, so any option added here must be non-null.
			Hashtable<String, Object> optionParam = new Hashtable<String, Object>();
			optionParam.put("checkCardMode", DeviceCallback.CheckCardMode.SWIPE_OR_INSERT);
			EmvSwipeController.emvDevice.checkCard(optionParam);
		} else {
			EmvSwipeController.sessionManager.prepare();
			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x7a, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
