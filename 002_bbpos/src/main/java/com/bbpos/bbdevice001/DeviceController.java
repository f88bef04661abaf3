package com.bbpos.bbdevice001;

/**
 * The transport callback: what the stream readers, the audio recorder and the sinks report to.
 * CommLink is the one implementation: it turns the bytes into frames for CardCommandSender.
 */
abstract class DeviceController {
	/**
	 * When set, the readers and sinks skip the finalization and GC pass after each chunk, and the
	 * audio preamble is played twice as long.
	 */
	static boolean compatibilityMode = false;

	/** Play the audio tones at AudioConstants.alternateFrequency instead of 3000 Hz. */
	boolean useAlternateFrequency = false;

	/** A chunk of bytes read from the link, or one decoded audio packet. */
	abstract void onDataReceived(byte[] data);

	/** The audio decoder has found a packet (called just before onDataReceived). */
	abstract void onResponseDetected();

	/** The audio decoder has changed state. */
	abstract void onDecoderStateChanged();

	/** How long, in milliseconds, the tones just written take to play. */
	abstract void setPlaybackDuration(int duration);
}
