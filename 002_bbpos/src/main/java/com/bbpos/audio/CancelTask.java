/*
 * Cancels the current operation through cancel on the EMV device in EMV mode, or else through
 * command 0x0a with payload byte 0xff. AbortTask sends the same command with 0xfe.
 */
package com.bbpos.audio;

class CancelTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	CancelTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.cancel();
		} else {
			byte[] data = new byte[1];
			data[0] = (byte) 0xff;
			Command command = new Command((byte) 0x0a, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
