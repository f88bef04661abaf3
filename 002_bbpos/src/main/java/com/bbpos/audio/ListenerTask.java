/*
 * Sends a result listener value to the reader on the audio path. In EMV mode the command is
 * reported as CMD_NOT_AVAILABLE.
 */
package com.bbpos.audio;

class ListenerTask implements Runnable {

	final EmvSwipeController emvSwipeController;
	final EmvSwipeController.ResultListener listenerStatus;

	ListenerTask(EmvSwipeController emvSwipeController, EmvSwipeController.ResultListener listenerStatus) {
		this.emvSwipeController = emvSwipeController;
		this.listenerStatus = listenerStatus;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			emvSwipeController.reportError(EmvSwipeController.ErrorCode.CMD_NOT_AVAILABLE, "");
		} else {
			// The value defaults to 0x00, so APPROVED and any value other than DECLINED, null
			// included, all send 0x00; only DECLINED sends 0x01. This byte is the payload of
			// command 0x1c.
			byte listener = 0x00;
			if (listenerStatus == EmvSwipeController.ResultListener.APPROVED) {
				listener = 0x00;
			} else if (listenerStatus == EmvSwipeController.ResultListener.DECLINED) {
				listener = 0x01;
			}

			byte[] data = new byte[1];
			data[0] = listener;
			Command command = new Command((byte) 0x1c, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
