/*
 * Switches debug mode on the audio path only. In EMV mode it reports CMD_NOT_AVAILABLE and sends
 * nothing.
 */
package com.bbpos.audio;

class DebugTask implements Runnable {

	final EmvSwipeController emvSwipeController;
	final boolean debug;

	DebugTask(EmvSwipeController emvSwipeController, boolean debug) {
		this.emvSwipeController = emvSwipeController;
		this.debug = debug;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			emvSwipeController.reportError(EmvSwipeController.ErrorCode.CMD_NOT_AVAILABLE, "");
		} else {
			// The mapping is inverted: debug true sends 0x00 and debug false sends 0x01, as the
			// single payload byte of command 0x0c.
			byte mode = 0x00;
			if (!debug) {
				mode = 0x01;
			}

			byte[] data = new byte[1];
			data[0] = mode;
			Command command = new Command((byte) 0x0c, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
