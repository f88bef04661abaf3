// One block sent over the audio link: a code byte and a flags byte, framed by computeMac.
package com.bbpos.audio;

/**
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
	 * The waveform AudioSender plays for this block: 8-bit stereo PCM at 44.1 kHz. The modulator
	 * that turns the frame from computeMac into audio is not written yet, so no samples are
	 * produced.
	 */
	byte[] getBytes() {
		return new byte[0];
	}

	@Override
	protected abstract KeyBlock clone();
}
