/*
 * Passes a status and message to the EMV device's display call in EMV mode. In audio mode it sends
 * command 0x24 with one byte derived from status.
 */
package com.bbpos.audio;

class DisplayTask implements Runnable {

	final EmvSwipeController emvSwipeController;
	final boolean status;
	final String message;

	DisplayTask(EmvSwipeController emvSwipeController, boolean status, String message) {
		this.emvSwipeController = emvSwipeController;
		this.status = status;
		this.message = message;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}

		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.display(status, message);
		} else {

			boolean commandSent;

			// Status true sends 0x00 and false sends 0x01. Only this byte goes out on the audio
			// path, and EnableTask uses the same command and mapping.
			if (status) {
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
			// Both branches assign commandSent, so this one check covers either send.
			if (!commandSent) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
