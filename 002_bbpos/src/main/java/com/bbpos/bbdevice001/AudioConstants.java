package com.bbpos.bbdevice001;

import android.media.MediaRecorder;

/**
 * Settings of the audio link: tone timing, playback volume and the decoder's parameters. They are
 * this project's own choices, not measured on a reader.
 */
final class AudioConstants {
	/** Bit cells of preamble (one-bits) before the data; doubled in compatibility mode. */
	static int preambleLength = 64;
	/** Bit cells of silence before and after the tones. */
	static int silenceLength = 16;
	/** Bit rate used instead of 3000 when the controller asks for the alternate frequency. */
	static double alternateFrequency = 11025.0;
	/** Edge shape of a half bit cell at 3000 bits per second (amplitude, sampled across the half cell). */
	static double[] waveShape3000 = {0.6, 0.9, 1.0, 1.0, 1.0, 1.0, 1.0};
	/** Edge shape of a half bit cell at any other rate: a square wave. */
	static double[] waveShape = {1.0};
	/** Volume steps below the music stream's maximum that the tones are played at. */
	static int volumeReduction = 0;
	/** Where the recorder listens. */
	static int audioSource = MediaRecorder.AudioSource.MIC;
	/** Bit rate the decoder expects from the reader (DecoderConfig's second argument). */
	static int decoderThreshold = 3000;
	/** Decoder type (DecoderConfig's fourth argument). */
	static DecoderConfig.DecoderType decoderWindowSize = DecoderConfig.DecoderType.NORMAL;
	/** Decoder flag bits (DecoderConfig's last argument); none set. */
	static int decoderTimeout = 0;

	private AudioConstants() {
	}
}
