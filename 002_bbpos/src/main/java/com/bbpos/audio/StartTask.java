/*
 * Starts the device session: start on the EMV device in EMV mode, otherwise sessionManager.prepare
 * and command 0x60 carrying DeviceQuirks.audioMode. DEVICE_BUSY is reported if sendCommand returns
 * false.
 */
package com.bbpos.audio;

class StartTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	StartTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {

		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.start();
		} else {
			EmvSwipeController.sessionManager.prepare();
			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x60, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
