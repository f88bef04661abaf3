/*
 * Runs one abort request against the reader. Once initializeDevice succeeds, EMV mode calls abort
 * on the EMV device; otherwise it sends command 0x0a with the single payload byte 0xfe and reports
 * DEVICE_BUSY if sendCommand returns false.
 */
package com.bbpos.audio;

class AbortTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	AbortTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		// A failed initialization ends the task here, with nothing sent and no error reported by
		// this method.
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.abort();
		} else {
			byte[] data = new byte[1];
			data[0] = (byte) 0xfe;
			Command command = new Command((byte) 0x0a, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
