/*
 * Holds a command code, a flags byte kept by KeyBlock and an optional payload, and computeMac
 * serialises them into one framed byte array. The flags can be changed in place with setSequence
 * before the frame is built again.
 */
package com.bbpos.audio;

/**
 * A data frame of the audio link: CMD SEQ LENH LENL DATA CRC, the layout AudioReceiver parses.
 * The sequence byte is the frame's flags; a retransmission carries 0x01.
 */
final class Command extends KeyBlock {
	// key parts; zero here, the real bytes are not in the tree
	final static byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };
	final static byte[] data = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	final static byte[] payload = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	private final byte[] body;

	/**
	 * Sends with sequence 0x00.
	 */
	Command(byte code, byte[] data) {
		this(code, (byte) 0x00, data);
	}

	Command(byte code, byte sequence, byte[] data) {
		super(code, sequence);
		this.body = data;
	}

	/**
	 * The payload; null when the command has none.
	 */
	byte[] getData() {
		return body;
	}

	/**
	 * Overwrites the flags in place; the next computeMac call picks up the new value.
	 */
	void setSequence(byte sequence) {
		flags = sequence;
	}

	/**
	 * The length is big-endian over two bytes, and the CRC (Crc.compute) covers every byte before
	 * it. A null payload is sent as length 0.
	 */
	@Override
	byte[] computeMac() {
		// Example: a 3-byte payload gives an 8-byte frame of code, flags, 0x00, 0x03, the three
		// data bytes and the CRC. A 300-byte payload gives LENH 0x01 and LENL 0x2C. Lengths above
		// 65535 do not fit the two length bytes.
		int length = (body == null) ? 0 : body.length;
		byte[] frame = new byte[5 + length];
		frame[0] = getCode();
		frame[1] = getFlags();
		frame[2] = (byte) ((length >> 8) & 0xff);
		frame[3] = (byte) (length & 0xff);
		if (length > 0) {
			System.arraycopy(body, 0, frame, 4, length);
		}
		// Copies everything except the final CRC slot.
		byte[] checked = new byte[4 + length];
		System.arraycopy(frame, 0, checked, 0, checked.length);
		frame[4 + length] = Crc.compute(checked);
		return frame;
	}

	@Override
	protected Command clone() {
		// The new command shares the same payload array, so a change to its bytes shows in both.
		return new Command(getCode(), getFlags(), body);
	}
}
