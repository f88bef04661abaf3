/*
 * Static audio flags shared by the whole process and never instantiated; setEnabled and stop only
 * write fields and take no lock.
 */
package com.bbpos.bbdevice001;

/**
 * State of the engine's audio side: whether audio is enabled and whether an audio task is running.
 * Shared by CardCommandSender's audio paths. The audio tasks themselves (handleMessage, runTask)
 * do no work yet: what they should play or record is not known.
 */
final class AudioHelper {
	/** Set by the controller (DeviceCallback.setAudioEnabled); abortOperation acts only when set. */
	static boolean audioEnabled = false;
	/** True while an audio task runs; messages and tasks are refused meanwhile. */
	static boolean busy = false;

	private AudioHelper() {
	}

	static void setEnabled(boolean enabled) {
		audioEnabled = enabled;
	}

	/** Ends whatever audio task is running. */
	static void stop() {
		// Only busy is cleared; audioEnabled keeps its value, so a later task runs without
		// enabling audio again.
		busy = false;
	}

	/** Takes a message for the audio side; nothing is done with it yet. */
	static void handleMessage(String message) {
	}

	/** Runs the audio task; there is none yet. */
	static void runTask() {
	}
}
