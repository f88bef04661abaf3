/*
 * Starts an EMV transaction after a successful initializeDevice, through startEmv or through audio
 * command 0x2c with the audio mode byte.
 */
package com.bbpos.audio;

class StartEmvTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	StartEmvTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		// Set before branching so both modes see it. CancelPendingTask sends the same audio
		// command but clears this flag.
		EmvSwipeController.finished = true;
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.startEmv();
		} else {
			EmvSwipeController.sessionManager.prepare();
			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x2c, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
