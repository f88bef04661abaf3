/*
 * Thin static wrappers hand hex conversion to TypeConverter, and computeMac builds a four-byte
 * frame whose last byte is Crc.compute over the first three.
 */
package com.bbpos.audio;

/**
 * Hex text and byte conversions of the audio package, and the status frame.
 * Hex text is lowercase on the way out and either case on the way in. The conversions are
 * TypeConverter's.
 */
final class HexUtil {
	// key part; zero here, the real bytes are not in the tree
	final static byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };

	static String toHex(byte[] bytes) {
		return TypeConverter.bytesToHex(bytes);
	}

	/**
	 * One byte as two hex digits, e.g. 0x0A gives "0a".
	 */
	static String toHexByte(byte b) {
		return TypeConverter.byteToHex(b);
	}

	static byte[] fromHex(String hex) {
		return TypeConverter.hexToBytes(hex);
	}

	/**
	 * The status frame for a code and sub-code: 0xF1, code, sub-code and the CRC of those three,
	 * the layout AudioReceiver parses.
	 */
	static byte[] computeMac(byte code, byte subCode) {
		byte[] frame = new byte[4];
		frame[0] = (byte) 0xF1;
		frame[1] = code;
		frame[2] = subCode;
		// Only the marker, code and sub-code go into the CRC, so the copy takes the first three
		// bytes and leaves out the CRC slot itself.
		byte[] checked = new byte[3];
		System.arraycopy(frame, 0, checked, 0, checked.length);
		frame[3] = Crc.compute(checked);
		return frame;
	}
}
