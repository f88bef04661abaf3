/*
 * Requests the device configuration, via requestConfig in EMV mode. In audio mode it calls
 * sessionManager.prepare and then sends command 0x2a with the audio mode byte; a refused send is
 * reported as DEVICE_BUSY with an empty message.
 */
package com.bbpos.audio;

class ConfigTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	ConfigTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		if (EmvSwipeController.emvMode) {
			EmvSwipeController.emvDevice.requestConfig();
		} else {
			EmvSwipeController.sessionManager.prepare();
			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x2a, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
