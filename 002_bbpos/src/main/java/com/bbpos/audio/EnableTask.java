/*
 * Enables or disables the interface: enableInterface on the EMV device in EMV mode, otherwise
 * command 0x24 with a one-byte flag. sessionManager.prepare is not called on this path.
 */
package com.bbpos.audio;

class EnableTask implements Runnable {

	final EmvSwipeController emvSwipeController;
	final boolean interfaceStatus;

	EnableTask(EmvSwipeController emvSwipeController, boolean interfaceStatus) {
		this.emvSwipeController = emvSwipeController;
		this.interfaceStatus = interfaceStatus;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.enableInterface(interfaceStatus);
		} else {
			boolean commandSent;

			// interfaceStatus true maps to 0x00 and false to 0x01, the same bytes DisplayTask
			// sends for its status.
			if (interfaceStatus) {
				byte[] data = new byte[1];
				data[0] = 0x00;
				Command command = new Command((byte) 0x24, data);
				commandSent = emvSwipeController.sendCommand(command);
			} else {
				byte[] data = new byte[1];
				data[0] = 0x01;
				Command command = new Command((byte) 0x24, data);
				commandSent = emvSwipeController.sendCommand(command);
			}
			if (!commandSent) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
