package com.bbpos.audio;

class PollingTask implements Runnable {

	final EmvSwipeController emvSwipeController;

	PollingTask(EmvSwipeController emvSwipeController) {
		this.emvSwipeController = emvSwipeController;
	}

	public void run() {
		if (!emvSwipeController.initializeDevice()) {
			return;
		}
		// While a swipe is active, no poll command is sent. If DeviceQuirks.busy is set (auto config
		// under way), listening stops and the auto config's pending wait is cancelled.
		if (EmvSwipeController.swipeActive) {
			if (DeviceQuirks.busy) {
				DeviceQuirks.callbackHandler.stop();
				DeviceQuirks.cancelWait();
			}
			return;
		} else {
			EmvSwipeController.sessionManager.prepare();

			byte[] data = new byte[1];
			data[0] = DeviceQuirks.audioMode;
			Command command = new Command((byte) 0x08, data);
			if (!emvSwipeController.sendCommand(command)) {
				emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
			}
		}
	}
}
