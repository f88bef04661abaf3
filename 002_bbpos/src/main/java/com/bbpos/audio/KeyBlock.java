/*
 * Abstract block whose subclasses supply the frame through computeMac. getBytes turns that frame
 * into playable PCM by passing it to modulate with values read from DeviceQuirks. modulate first
 * lists the run lengths between level changes in half cells, then writes each run as
 * constant-level stereo samples, flipping polarity after every run.
 */
package com.bbpos.audio;

import java.io.ByteArrayOutputStream;

/**
 * One block sent over the audio link: a code byte and a flags byte, framed by computeMac.
 * Base of the blocks AudioSender queues: Command (a data frame) and DefaultKeyBlock (a status
 * frame). computeMac builds the frame bytes; getBytes is the waveform that is played.
 */
abstract class KeyBlock {
	// key parts; zero here, the real bytes are not in the tree
	final static byte[] data = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	final static byte[] KEY_PART_TWO = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private final byte code;
	// the byte after the code: the sequence of a Command, the sub-code of a status block
	byte flags;

	KeyBlock(byte code, byte flags) {
		this.code = code;
		this.flags = flags;
	}

	byte getCode() {
		return code;
	}

	byte getFlags() {
		return flags;
	}

	/**
	 * The frame bytes of this block, CRC included.
	 */
	abstract byte[] computeMac();

	/**
	 * The waveform AudioSender plays for this block: the frame from computeMac at the bit rate and
	 * the two channel levels of the audio settings.
	 */
	byte[] getBytes() {
		// The values are used by position: frequency is the bit rate, bufferLength the left level
		// in percent and delay the right level in percent.
		return modulate(computeMac(), DeviceQuirks.frequency, DeviceQuirks.bufferLength, DeviceQuirks.delay);
	}

	// Lengths in bit cells: the silence on each side, the preamble and the half cells after the
	// last bit (they let the decoder read the last bit before the line goes quiet).
	private static final int SILENCE_CELLS = 8;
	private static final int PREAMBLE_CELLS = 40;
	private static final int TRAILER_CELLS = 3;

	/**
	 * The line code DecoderConfig reads, as 8-bit stereo PCM at 44.1 kHz: the level changes at
	 * the start of every bit cell, and once more in the middle of a cell whose bit repeats the
	 * bit before it; a cell whose bit differs has no change in the middle. Silence, a preamble of
	 * half cells, one whole cell that marks the start of the data (the first bit is compared with
	 * a 1), the bits most significant first, a few half cells, silence. The left channel plays at
	 * primaryLevel percent of full scale and the right one at secondaryLevel percent.
	 */
	static byte[] modulate(byte[] frame, double bitRate, int primaryLevel, int secondaryLevel) {
		// the stretches between two level changes, in half cells
		ByteArrayOutputStream stretches = new ByteArrayOutputStream();
		for (int i = 0; i < 2 * PREAMBLE_CELLS; i++) {
			stretches.write(1);
		}
		stretches.write(2);
		// Because the comparison starts from 1, a leading 1 bit gets a mid-cell change and a
		// leading 0 bit gets none.
		int previous = 1;
		for (int i = 0; i < frame.length; i++) {
			for (int bit = 7; bit >= 0; bit--) {
				int value = (frame[i] >> bit) & 1;
				// For 0xF1 (11110001) the stretches are 1,1 four times for the ones, 2 for the
				// first 0, 1,1 twice for the next zeros, then 2 for the final 1.
				if (value == previous) {
					stretches.write(1);
					stretches.write(1);
				} else {
					stretches.write(2);
				}
				previous = value;
			}
		}
		for (int i = 0; i < 2 * TRAILER_CELLS + 1; i++) {
			stretches.write(1);
		}

		// Each stretch ends on the sample nearest its exact time, so the bit rate holds on average
		// when a half cell is not a whole number of samples.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With a bit rate of 1000, a half cell is 22.05 samples, so the leading silence is
		// round(16 * 22.05) = 353 samples.
		double halfCell = 44100.0 / bitRate / 2;
		double time = 2 * SILENCE_CELLS * halfCell;
		int written = writeLevel(out, 0, (int) Math.round(time), primaryLevel, secondaryLevel);
		int level = 1;
		byte[] lengths = stretches.toByteArray();
		for (int i = 0; i < lengths.length; i++) {
			time += lengths[i] * halfCell;
			// Only the gap between the rounded end time and the samples already written is
			// emitted, so rounding never drifts: ends at 374.85 and 396.9 give 22 and then 22
			// samples.
			written += writeLevel(out, level, (int) Math.round(time) - written, primaryLevel, secondaryLevel);
			level = -level;
		}
		// The trailing silence has the same length as the leading one and is not counted in
		// written.
		writeLevel(out, 0, (int) Math.round(2 * SILENCE_CELLS * halfCell), primaryLevel, secondaryLevel);
		return out.toByteArray();
	}

	// Writes the given number of stereo samples at level -1, 0 or 1; returns that number.
	private static int writeLevel(ByteArrayOutputStream out, int level, int samples, int primaryLevel, int secondaryLevel) {
		for (int i = 0; i < samples; i++) {
			// Unsigned 8-bit samples centre on 128, so level 1 at 100 percent gives 255, -1 gives
			// 1, and at 50 percent integer division gives 128 + 63 = 191.
			out.write(128 + level * 127 * primaryLevel / 100);
			out.write(128 + level * 127 * secondaryLevel / 100);
		}
		return samples;
	}

	/**
	 * Subclasses must override it, and the narrowed return type spares callers a cast.
	 */
	@Override
	protected abstract KeyBlock clone();
}
