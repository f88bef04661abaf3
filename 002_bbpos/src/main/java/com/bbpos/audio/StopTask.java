/*
 * Stops the device: stop on the EMV device in EMV mode, or else a prepared session and command
 * 0x08 with the audio mode byte. This is the same command and payload that PollingTask sends.
 */
package com.bbpos.audio;

class StopTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	StopTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.stop();
		} else {
			EmvSwipeController.sessionManager.prepare();
			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x08, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
