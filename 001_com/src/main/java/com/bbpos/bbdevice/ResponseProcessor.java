/*
 * Holds the opcode of the latest data reply. handleMessage stores the reply's first byte,
 * getLastCommand reads it, and reset puts back the 0xff marker before each new request.
 */
package com.bbpos.bbdevice;

/**
 * Receives the data replies of the legacy protocol. It keeps the opcode of the last reply, which
 * the controller compares with each new reply. Turning a reply into the controller's on* callback
 * (reply opcode = request opcode + 1, as in the audio ResponseParser) is not written yet: replies
 * are recorded and otherwise dropped.
 */
class ResponseProcessor {

	private BBDeviceController controller;

	// 0xff: no reply since the last reset
	private byte lastCommand = (byte) 0xff;

	ResponseProcessor(BBDeviceController controller) {
		this.controller = controller;
	}

	/** Forgets the last reply; called before each new request. */
	void reset() {
		lastCommand = (byte) 0xff;
	}

	byte getLastCommand() {
		return lastCommand;
	}

	void handleMessage(DeviceCommand message) {
		// Only the first byte is kept; the rest of the reply is not stored here.
		lastCommand = message.getFirstByte();
	}
}
