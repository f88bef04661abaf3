package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;

/**
 * Turns bytes into the audio tones the reader hears (the modulator of the audio link).
 * Two-frequency (F2F) coding: the level flips at the start of every bit cell and once more in the
 * middle of a one-bit. Output is 8-bit unsigned stereo PCM at 44100 Hz, both channels equal.
 */
final class ToneSynthesizer {
	private static final double SAMPLE_RATE = 44100.0;

	private ToneSynthesizer() {
	}

	/**
	 * Silence, a preamble of one-bits, the data bits (most significant first), silence again.
	 * bitRate is in bit cells per second; invert starts on the low level; the lengths are in bit
	 * cells; shape is the amplitude across each stretch of one level.
	 */
	static byte[] synthesize(byte[] data, double bitRate, boolean invert, int preambleLength, int silenceLength, double[] shape) {
		double samplesPerCell = SAMPLE_RATE / bitRate;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeLevel(out, 0, (int) Math.round(silenceLength * samplesPerCell), shape);
		double level = invert ? -1.0 : 1.0;
		for (int i = 0; i < preambleLength; i++) {
			level = writeCell(out, level, true, samplesPerCell, shape);
		}
		for (int i = 0; i < data.length; i++) {
			for (int bit = 7; bit >= 0; bit--) {
				level = writeCell(out, level, ((data[i] >> bit) & 1) == 1, samplesPerCell, shape);
			}
		}
		writeLevel(out, 0, (int) Math.round(silenceLength * samplesPerCell), shape);
		return out.toByteArray();
	}

	// One bit cell; returns the level the cell ends on.
	private static double writeCell(ByteArrayOutputStream out, double level, boolean one, double samplesPerCell, double[] shape) {
		level = -level;
		int cell = (int) Math.round(samplesPerCell);
		if (one) {
			int half = cell / 2;
			writeLevel(out, level, half, shape);
			level = -level;
			writeLevel(out, level, cell - half, shape);
		} else {
			writeLevel(out, level, cell, shape);
		}
		return level;
	}

	private static void writeLevel(ByteArrayOutputStream out, double level, int samples, double[] shape) {
		for (int i = 0; i < samples; i++) {
			double amplitude = shape[Math.min(shape.length - 1, i * shape.length / Math.max(1, samples))];
			int value = 128 + (int) Math.round(127 * level * amplitude);
			out.write(value);
			out.write(value);
		}
	}
}
