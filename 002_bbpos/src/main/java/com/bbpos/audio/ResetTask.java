/*
 * Resets the reader: reset on the EMV device in EMV mode, or else a prepared session and command
 * 0x28 with the audio mode byte. If initializeDevice fails, nothing is sent or reported here.
 */
package com.bbpos.audio;

class ResetTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	ResetTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.reset();
		} else {
			EmvSwipeController.sessionManager.prepare();

			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x28, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
