/*
 * Requests the version, via requestVersion in EMV mode or audio command 0x06 with a fixed 0x00
 * payload. Unlike most audio commands here, it uses neither the audio mode byte nor
 * sessionManager.prepare.
 */
package com.bbpos.audio;

class VersionTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	VersionTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.requestVersion();
		} else {
			byte[] data = new byte[1];
			data[0] = 0x00;
			Command command = new Command((byte) 0x06, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
