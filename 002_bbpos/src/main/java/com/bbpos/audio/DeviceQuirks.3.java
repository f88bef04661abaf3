package com.bbpos.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

final class DeviceQuirks {

	static byte[] SEED_BYTES;

	static final byte[] XOR_KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private static boolean disabled = false;
	private static boolean defaultEnabled = true;

	private static boolean cacheValid = false;
	private static boolean fallbackEnabled = false;
	static boolean busy = false;
	private static final Object lock = new Object();
	private static boolean aborted = false;
	static boolean lastResult;
	static boolean configLoaded = false;

	private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");

	private static boolean isUnsupported() {
		return false;
	}

	private static boolean isLegacyVendor = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
			|| Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");

	private static final boolean[] BOOLEAN_OPTIONS = new boolean[] { false, true };
	private static final int[] GAIN_LEVELS = new int[] { 16, 25, 50, 100 };
	private static final int[] LEVEL_STEPS = new int[] { 1, 25, 50, 100 };
	private static final int[] PHASE_OPTIONS = new int[] { 0, 1 };
	static String configKey = "";

	/**
	 * A key counts only if its entry is non-empty and does not start with 'N'. If no key
	 * qualifies, the result is false rather than a vacuous true.
	 */
	static boolean verifyChecksums(DecoderConfig entry, short[] keys) {
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (int i = 0; i < keys.length; i++) {
			if (entry.hasEntry(keys[i])) {
				byte[] data = entry.readEntry();
				if (data.length != 0 && data[0] != 'N') {
					blocks.add(data);
				}
			}
		}
		if (blocks.size() == 0) {
			return false;
		}
		for (int i = 0; i < blocks.size(); i++) {
			byte[] full = blocks.get(i);
			byte[] payload = new byte[full.length - 1];
			System.arraycopy(full, 0, payload, 0, payload.length);
			// the last byte of each block holds the checksum of the bytes before it
			if (Crc.compute(payload) != full[payload.length]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Wakes any pending wait with a failure result.
	 */
	static void cancelWait() {
		cancelled = true;
		notifyResult(false);
	}

	static void applyConfig(String data) {
		String raw = "";
		// the 24-byte decryption key is assembled from three masked 8-byte parts
		byte[] keyBytes = new byte[24];
		keyBytes[0] = (byte) (CryptoUtil.DEFAULT_KEY[0] ^ XOR_KEY[0]);
		keyBytes[1] = (byte) (CryptoUtil.DEFAULT_KEY[1] ^ XOR_KEY[1]);
		keyBytes[2] = (byte) (CryptoUtil.DEFAULT_KEY[2] ^ XOR_KEY[2]);
		keyBytes[3] = (byte) (CryptoUtil.DEFAULT_KEY[3] ^ XOR_KEY[3]);
		keyBytes[4] = (byte) (CryptoUtil.DEFAULT_KEY[4] ^ XOR_KEY[4]);
		keyBytes[5] = (byte) (CryptoUtil.DEFAULT_KEY[5] ^ XOR_KEY[5]);
		keyBytes[6] = (byte) (CryptoUtil.DEFAULT_KEY[6] ^ XOR_KEY[6]);
		keyBytes[7] = (byte) (CryptoUtil.DEFAULT_KEY[7] ^ XOR_KEY[7]);
		keyBytes[8] = (byte) (KeyBlock.KEY_PART_TWO[0] ^ KeyTableB.table[0]);
		keyBytes[9] = (byte) (KeyBlock.KEY_PART_TWO[1] ^ KeyTableB.table[1]);
		keyBytes[10] = (byte) (KeyBlock.KEY_PART_TWO[2] ^ KeyTableB.table[2]);
		keyBytes[11] = (byte) (KeyBlock.KEY_PART_TWO[3] ^ KeyTableB.table[3]);
		keyBytes[12] = (byte) (KeyBlock.KEY_PART_TWO[4] ^ KeyTableB.table[4]);
		keyBytes[13] = (byte) (KeyBlock.KEY_PART_TWO[5] ^ KeyTableB.table[5]);
		keyBytes[14] = (byte) (KeyBlock.KEY_PART_TWO[6] ^ KeyTableB.table[6]);
		keyBytes[15] = (byte) (KeyBlock.KEY_PART_TWO[7] ^ KeyTableB.table[7]);
		keyBytes[16] = (byte) (DefaultKeyBlock.part[0] ^ Command.payload[0]);
		keyBytes[17] = (byte) (DefaultKeyBlock.part[1] ^ Command.payload[1]);
		keyBytes[18] = (byte) (DefaultKeyBlock.part[2] ^ Command.payload[2]);
		keyBytes[19] = (byte) (DefaultKeyBlock.part[3] ^ Command.payload[3]);
		keyBytes[20] = (byte) (DefaultKeyBlock.part[4] ^ Command.payload[4]);
		keyBytes[21] = (byte) (DefaultKeyBlock.part[5] ^ Command.payload[5]);
		keyBytes[22] = (byte) (DefaultKeyBlock.part[6] ^ Command.payload[6]);
		keyBytes[23] = (byte) (DefaultKeyBlock.part[7] ^ Command.payload[7]);
		try {
			// The first 16 hex characters of the decrypted text are dropped before the payload is
			// read.
			String decrypted = CryptoUtil.decryptFromHex(data, HexUtil.bytesToHex(keyBytes)).substring(16);
			// the last two digits give the number of padding bytes to strip
			int padLength = Integer.parseInt(decrypted.substring(decrypted.length() - 2, decrypted.length()));
			if (padLength > 8) {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			decrypted = decrypted.substring(0, decrypted.length() - padLength * 2);
			raw = new String(HexUtil.decode(decrypted));
		} catch (Exception e) {
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		String[] parts = raw.split(",");
		// The payload must hold at least 11 comma-separated fields, in the order parsed below. Any
		// extra fields are ignored.
		if (parts.length < 11) {
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		boolean newConnected = false, newBusy = false, newAudioEnabled = false;
		int newAttempt = 0, newChannel = 0, newBufferLength = 0, newDelay = 0, newBufferSize = 0, newChannelId = 0,
				newRetryCount = 0;
		double newFrequency = 0;
		DecoderConfig.DisplayMode newOutputSink = null;
		try {
			int firstFlag = Integer.parseInt(parts[0]);
			if (firstFlag == 0) {
				newBusy = false;
			} else if (firstFlag == 1) {
				newBusy = true;
			} else {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			newAttempt = Integer.parseInt(parts[1]);
			int secondFlag = Integer.parseInt(parts[2]);
			if (secondFlag == 0) {
				newAudioEnabled = false;
			} else if (secondFlag == 1) {
				newAudioEnabled = true;
			} else {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			newChannel = Integer.parseInt(parts[3]);
			newBufferLength = Integer.parseInt(parts[4]);
			newDelay = Integer.parseInt(parts[5]);
			newFrequency = Double.parseDouble(parts[6]);
			newBufferSize = Integer.parseInt(parts[7]);
			newChannelId = Integer.parseInt(parts[8]);
			// An unrecognised display mode falls back to NORMAL instead of failing.
			if (parts[9].equals("NORMAL")) {
				newOutputSink = DecoderConfig.DisplayMode.NORMAL;
			} else if (parts[9].equals("DiffNew2K")) {
				newOutputSink = DecoderConfig.DisplayMode.DiffNew2K;
			} else if (parts[9].equals("DiffNew4K")) {
				newOutputSink = DecoderConfig.DisplayMode.DiffNew4K;
			} else {
				newOutputSink = DecoderConfig.DisplayMode.NORMAL;
			}
			newRetryCount = Integer.parseInt(parts[10]);
		} catch (Exception e) {
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// Each value goes into both the live field and its saved twin. loadSettings restores from
		// the saved twin while configLoaded is set and no reload is forced. newConnected is never
		// assigned from the payload, so both connection fields end up false.
		savedBusy = newBusy;
		busy2 = newBusy;
		sampleRate = newFrequency;
		frequency = newFrequency;
		frameCount = newBufferSize;
		bufferSize = newBufferSize;
		bitRate = newAttempt;
		attempt = newAttempt;
		muted = newConnected;
		connected = newConnected;
		attempts = newBufferLength;
		bufferLength = newBufferLength;
		maxAttempts = newDelay;
		delay = newDelay;
		savedDuration = newChannelId;
		channelId = newChannelId;
		savedReversed = newAudioEnabled;
		audioEnabled = newAudioEnabled;
		inputSink = newOutputSink;
		outputSink = newOutputSink;
		readOffset = newRetryCount;
		retryCount = newRetryCount;
		savedChannel = newChannel;
		channel = newChannel;
		// The new values reach the audio hardware only when no session is active. Otherwise they
		// take effect on a later load or apply.
		if (!EmvSwipeController.sessionActive) {
			adjustVolume();
			runPendingTask();
			selectMode();
			prepareDevice();
			releaseDevice();
		}
		// These are set only after every field parsed, so a rejected payload leaves the earlier
		// config in force.
		configKey = data;
		configLoaded = true;
	}

	/**
	 * Writes only the live fields and never the saved twins, so a later loadSettings without force
	 * can bring back the applied config.
	 */
	private static void storeSettings(boolean busy2, double frequency, int bufferSize, int attempt, boolean connected,
			int bufferLength, int delay, int channelId, boolean audioEnabled, DecoderConfig.DisplayMode outputSink,
			int retryCount, int channel) {
		DeviceQuirks.busy2 = busy2;
		DeviceQuirks.frequency = frequency;
		DeviceQuirks.bufferSize = bufferSize;
		DeviceQuirks.attempt = attempt;
		DeviceQuirks.connected = connected;
		DeviceQuirks.bufferLength = bufferLength;
		DeviceQuirks.delay = delay;
		DeviceQuirks.channelId = channelId;
		DeviceQuirks.audioEnabled = audioEnabled;
		DeviceQuirks.outputSink = outputSink;
		DeviceQuirks.retryCount = retryCount;
		DeviceQuirks.channel = channel;
		adjustVolume();
		runPendingTask();
		selectMode();
		prepareDevice();
		releaseDevice();
	}

	/**
	 * Blocks until notifyResult or cancelWait wakes the lock. lastResult must be written before
	 * that notify, because it is read after waking. errorDetected is cleared first so the flag
	 * reflects only this exchange.
	 */
	static boolean waitForResult() {
		callbackHandler.errorDetected = false;
		if (!connectionState.startPolling()) {
			return false;
		}
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (callbackHandler.errorDetected) {
			aborted = true;
		}
		return lastResult;
	}

	/**
	 * Same handshake as waitForResult, but it sends SEED_BYTES instead of starting a poll.
	 */
	static boolean waitForReply() {
		callbackHandler.errorDetected = false;
		if (!connectionState.sendData(SEED_BYTES)) {
			return false;
		}
		synchronized (lock) {
			try {
				lock.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (callbackHandler.errorDetected) {
			aborted = true;
		}
		return lastResult;
	}

	// devices older than version 07 0C 64 are probed by polling, newer ones by sending SEED_BYTES
	static boolean runProbeSequence() {
		byte[] version = EmvSwipeController.responseBuffer;
		if (version == null) {
			if (waitForResult()) {
				if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.decode("070C64")) < 0) {
					for (int i = 0; i < 4; i++) {
						if (!waitForResult()) {
							return false;
						}
					}
					return true;
				}
				for (int i = 0; i < 5; i++) {
					if (!waitForReply()) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		if (compareBytes(version, HexUtil.decode("070C64")) < 0) {
			for (int i = 0; i < 5; i++) {
				if (!waitForResult()) {
					return false;
				}
			}
			return true;
		}
		for (int i = 0; i < 5; i++) {
			if (!waitForReply()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * notify wakes a single waiter, since only one wait is expected at a time.
	 */
	static void notifyResult(boolean success) {
		lastResult = success;
		synchronized (lock) {
			lock.notify();
		}
	}

	private static void adjustVolume() {
		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Sets the music stream to its maximum minus attempt. For example, a maximum of 15 with
		// attempt 2 gives 13.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - attempt, 0);
	}

	private static void runPendingTask() {
		controller.resetAudioTrack();
	}

	/**
	 * The audio mode code is 2 for 2000, 0 for 4000 and 16 otherwise, plus 1 when audioEnabled is
	 * set. loadSettings repeats the same table.
	 */
	private static void selectMode() {
		if (audioEnabled) {
			if (channelId == 2000) {
				audioMode = (byte) 3;
			} else if (channelId == 4000) {
				audioMode = (byte) 1;
			} else {
				audioMode = (byte) 17;
			}
		} else {
			if (channelId == 2000) {
				audioMode = (byte) 2;
			} else if (channelId == 4000) {
				audioMode = (byte) 0;
			} else {
				audioMode = (byte) 16;
			}
		}
	}

	private static void prepareDevice() {
		callbackHandler.initDecoder();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The receiver is restarted only when no swipe is active, and a failing start is ignored. The
	 * 200 ms pauses give the device time between the stop and start steps.
	 */
	private static void releaseDevice() {
		callbackHandler.stop();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!EmvSwipeController.swipeActive) {
			try {
				callbackHandler.start();
			} catch (Exception e) {
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	static boolean busy2 = false;

	static double frequency = 0;

	static int bufferSize = 0;

	static int attempt = 0;

	static boolean connected = false;

	static int bufferLength = 0;

	static int delay = 0;

	static int channelId = 0;

	static boolean audioEnabled = false;

	static DecoderConfig.DisplayMode outputSink;

	static int retryCount = 0;

	static int channel = 0;

	/**
	 * Does nothing while busy. Saved config wins unless force is set; otherwise the per-model
	 * defaults are used.
	 */
	static void loadSettings(boolean force) {

		if (busy) {
			return;
		}
		if (configLoaded && !force) {
			busy2 = savedBusy;
			frequency = sampleRate;
			bufferSize = frameCount;
			attempt = bitRate;
			connected = muted;
			bufferLength = attempts;
			delay = maxAttempts;
			channelId = savedDuration;
			audioEnabled = savedReversed;
			outputSink = inputSink;
			retryCount = readOffset;
			channel = savedChannel;
		} else {
			busy2 = isUnsupported();
			frequency = getSampleRate2();
			bufferSize = getAudioSource();
			attempt = modelCategory();
			connected = isConnected();
			bufferLength = getBufferLength();
			delay = getDelay();
			channelId = getSampleRate();
			audioEnabled = isLegacyDevice();
			outputSink = getModelMode();
			retryCount = getCodeForModel();
			channel = checkModelCompatibility();
		}
		// Firmware older than 07 09 63, or not yet known, is limited to frequency 3000 and
		// channelId at most 4000. The three listed models are exempt from this limit.
		if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.decode("070963")) < 0
				&& !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720")
				&& !Build.MODEL.equalsIgnoreCase("GN9000")) {
			frequency = 3000;
			if (channelId > 4000) {
				channelId = 4000;
			}
		}
		if (audioEnabled) {
			if (channelId == 2000) {
				audioMode = (byte) 3;
			} else if (channelId == 4000) {
				audioMode = (byte) 1;
			} else {
				audioMode = (byte) 17;
			}
		} else {
			if (channelId == 2000) {
				audioMode = (byte) 2;
			} else if (channelId == 4000) {
				audioMode = (byte) 0;
			} else {
				audioMode = (byte) 16;
			}
		}
	}

	/**
	 * Returns -1 when a is null, so an unknown firmware version counts as older than any
	 * reference. Only a.length bytes are compared, so b must be at least that long. Bytes compare
	 * unsigned, e.g. 07 0C 63 against 07 0C 64 gives -1.
	 */
	private static int compareBytes(byte[] a, byte[] b) {
		if (a == null) {
			return -1;
		}
		for (int i = 0; i < a.length; i++) {
			if ((a[i] & 0xFF) > (b[i] & 0xFF)) {
				return 1;
			} else if ((a[i] & 0xFF) < (b[i] & 0xFF)) {
				return -1;
			}
		}
		return 0;
	}

	static Context context;
	static double sampleRate;
	static int frameCount;
	static byte audioMode;
	static boolean cancelled;
	static int bitRate;
	static AudioSender controller;
	static boolean muted;
	static int attempts;
	static AudioReceiver callbackHandler;
	static EmvSwipeController connectionState;
	static boolean savedBusy;
	static DecoderConfig.DisplayMode inputSink;
	static int readOffset;
	static int maxAttempts;
	static int savedDuration;
	static boolean savedReversed;
	static int savedChannel;
}
