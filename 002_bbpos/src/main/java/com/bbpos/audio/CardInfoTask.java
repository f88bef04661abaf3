/*
 * Requests card information. EMV mode uses requestCardInfo; otherwise the task prepares the
 * session and sends command 0x26, whose one payload byte is DeviceQuirks.audioMode, and reports
 * DEVICE_BUSY when sendCommand returns false.
 */
package com.bbpos.audio;

class CardInfoTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	CardInfoTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.requestCardInfo();
		} else {
			EmvSwipeController.sessionManager.prepare();

			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x26, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
