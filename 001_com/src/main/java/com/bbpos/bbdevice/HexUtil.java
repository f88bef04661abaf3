/*
 * Converts between hex text and bytes, and builds legacy frames in two stages. decode builds a
 * frame body and adds a checksum from Checksum.compute; encode then passes that body through wrap
 * for the Bluetooth link. All members are static.
 */
package com.bbpos.bbdevice;

import java.io.ByteArrayOutputStream;

/**
 * Hex conversion and the byte form of legacy frames. A data frame body is
 * [op][seq/flags][lenHi][lenLo][data...][checksum]; a status frame body is [F1][op][status][checksum].
 * On the Bluetooth link a body is sent as AA, the body with CC put before any AA, BB or CC byte,
 * then BB (the form 002's CommandFactory builds).
 */
final class HexUtil {

	/** The controller of the frames being built; set by the controller's constructor. */
	static BBDeviceController controller;

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/** Hex text to bytes, two digits a byte, either case; "0aF1" gives {0x0A, 0xF1}. */
	static byte[] toBytes(String hex) {
		// An odd-length string loses its last digit, since the byte count rounds down. A non-hex
		// digit makes parseInt throw NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return data;
	}

	/** One byte as two upper-case hex digits. */
	static String toHex(byte b) {
		// The mask after the shift matters because a byte is signed: 0xF1 shifts to -1, and & 0x0f
		// turns that into 15, giving "F1".
		return "" + HEX_DIGITS[(b >> 4) & 0x0f] + HEX_DIGITS[b & 0x0f];
	}

	/** Bytes as upper-case hex, two digits a byte. */
	static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(toHex(b));
		}
		return sb.toString();
	}

	/** A status frame (first byte, status byte) in its Bluetooth form. */
	static byte[] encode(byte firstByte, byte secondByte) {
		return wrap(decode(firstByte, secondByte));
	}

	/** A status frame body: F1, the two bytes and the checksum. */
	static byte[] decode(byte firstByte, byte secondByte) {
		return withChecksum(new byte[] {(byte) 0xF1, firstByte, secondByte});
	}

	/** A data frame (opcode, sequence/flags byte, data) in its Bluetooth form. */
	static byte[] encode(byte code, byte flags, byte[] data) {
		return wrap(decode(code, flags, data));
	}

	/** A data frame body: opcode, flags, the 16-bit data length, the data and the checksum. */
	static byte[] decode(byte code, byte flags, byte[] data) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(code);
		body.write(flags);
		// A null data is sent as length 0 with no data.
		int length = (data == null) ? 0 : data.length;
		// The data length is two bytes, high byte first, so 300 data bytes give 01 2C.
		body.write((length >> 8) & 0xff);
		body.write(length & 0xff);
		if (data != null) {
			body.write(data, 0, data.length);
		}
		return withChecksum(body.toByteArray());
	}

	private static byte[] withChecksum(byte[] body) {
		byte[] out = new byte[body.length + 1];
		System.arraycopy(body, 0, out, 0, body.length);
		// The checksum byte covers everything before it: opcode through data, or F1 through
		// status.
		out[body.length] = Checksum.compute(body);
		return out;
	}

	// AA, the escaped body, BB: an unescaped BB can then only be the end marker.
	private static byte[] wrap(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0xAA);
		for (int i = 0; i < body.length; i++) {
			// A body of 01 AA 02 goes out as AA 01 CC AA 02 BB. CC itself is escaped too, so an
			// escape byte is never mistaken for data.
			if (body[i] == (byte) 0xAA || body[i] == (byte) 0xBB || body[i] == (byte) 0xCC) {
				out.write(0xCC);
			}
			out.write(body[i]);
		}
		out.write(0xBB);
		return out.toByteArray();
	}
}
