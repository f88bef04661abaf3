/*
 * Computes the audio package's two checksums: a bitwise, MSB-first CRC-8 that compute narrows to
 * the frame's check byte, and a bitwise CRC-16 of which only the low byte is returned. Both take
 * in one input byte at a time, then shift eight times, XORing in the polynomial whenever the top
 * bit was set.
 */
package com.bbpos.audio;

/**
 * The checksums of the audio link and of the reader's records.
 * The code fixes only how the results are compared, not the polynomials, so standard
 * definitions are used: CRC-8 with polynomial 0x07, initial value 0x00, no reflection and no
 * final XOR, and CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF).
 */
final class Crc {
	// key part; zero here, the real bytes are not in the tree
	final static byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The frame check byte of the audio link (AudioReceiver, Command, HexUtil.computeMac). The
	 * code does not fix its algorithm; it is the CRC-8 of crc8.
	 */
	static byte compute(byte[] data) {
		return (byte) crc8(data);
	}

	/**
	 * CRC-8 of the bytes. The callers compare the result with a signed byte, so it is returned as
	 * a signed value: 0x80 to 0xFF come back as -128 to -1.
	 */
	static int crc8(byte[] data) {
		int crc = 0x00;
		for (int i = 0; i < data.length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x80) != 0) {
					crc = ((crc << 1) ^ 0x07) & 0xff;
				} else {
					crc = (crc << 1) & 0xff;
				}
			}
		}
		// Worked example: the single byte 0x80 steps through 0x07, 0x0E, 0x1C, 0x38, 0x70, 0xE0,
		// 0xC7 and 0x89, so -119 is returned; empty input returns 0.
		return (byte) crc;
	}

	/**
	 * The low byte of the CRC-16/CCITT-FALSE of the bytes, 0 to 255: the callers compare it with
	 * the one unsigned check byte their frames carry.
	 */
	static int crc16(byte[] data) {
		int crc = 0xffff;
		for (int i = 0; i < data.length; i++) {
			// The byte enters at the top of the 16-bit register, which is why each step tests bit
			// 15.
			crc ^= (data[i] & 0xff) << 8;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 0x8000) != 0) {
					crc = ((crc << 1) ^ 0x1021) & 0xffff;
				} else {
					crc = (crc << 1) & 0xffff;
				}
			}
		}
		// Empty input returns 0xFF, the low byte of the initial value.
		return crc & 0xff;
	}
}
