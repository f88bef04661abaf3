/*
 * Cancels a pending operation. Once initializeDevice succeeds, it clears the shared finished flag.
 * It then either calls cancelPending on the EMV device, or prepares the session and sends command
 * 0x2c carrying the current audio mode byte.
 */
package com.bbpos.audio;

class CancelPendingTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	CancelPendingTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		// The flag is cleared before the mode branch, so both paths see it. StartEmvTask sends the
		// same 0x2c command but sets this flag to true instead.
		EmvSwipeController.finished = false;
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.cancelPending();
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
