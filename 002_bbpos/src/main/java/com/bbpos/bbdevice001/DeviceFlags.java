package com.bbpos.bbdevice001;

/**
 * Switches of the link's output side, read by the sinks. All are off by default; nothing in the
 * engine sets them yet.
 */
final class DeviceFlags {
	/** Play the audio preamble twice as long. */
	static boolean longPreamble = false;
	/** 1 when the terminal has an output-control line around writes (see DeviceCallback.outputControl). */
	static int outputControlType = 0;
	/** 1 when that output-control line is in use. */
	static int outputControlState = 0;

	private DeviceFlags() {
	}
}
