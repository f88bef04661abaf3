/*
 * Works with TLV hex text. encodeLength gives the length field that BarcodeEncoder places between
 * tag and value. parse reads a TLV string into a table one level deep and does not look inside
 * constructed values.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * BER-TLV text helpers: the length field of a TLV, and a flat tag-to-value table of a TLV string.
 */
final class TlvParser {

	/**
	 * The length field for a value of the given byte count: one byte below 128 ("05"), else 0x80
	 * plus the count of length bytes, then those bytes (200 gives "81C8", 300 gives "82012C").
	 */
	static String encodeLength(int length) {
		String lengthHex = Integer.toHexString(length).toUpperCase();
		// Pads to whole bytes: 0x12C gives "012C".
		if (lengthHex.length() % 2 != 0) {
			lengthHex = "0" + lengthHex;
		}
		// 0 gives "00" and 127 gives "7F"; 128 already needs the long form "8180".
		if (length < 128) {
			return lengthHex;
		}
		return Integer.toHexString(0x80 | (lengthHex.length() / 2)).toUpperCase() + lengthHex;
	}

	/**
	 * The top-level TLVs of a hex string as upper-case tag to value. A string that does not parse
	 * as whole TLVs gives an empty table.
	 */
	static Hashtable<String, String> parse(String tlv) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		if (tlv == null) {
			return result;
		}
		// Upper-casing first makes every key and value upper case, whatever case the input used.
		tlv = tlv.toUpperCase();
		int i = 0;
		try {
			while (i < tlv.length()) {
				// tag: a first byte with its low five bits set is followed by bytes while their
				// top bit is set
				int tagStart = i;
				int b = Integer.parseInt(tlv.substring(i, i + 2), 16);
				i += 2;
				if ((b & 0x1F) == 0x1F) {
					do {
						b = Integer.parseInt(tlv.substring(i, i + 2), 16);
						i += 2;
					} while ((b & 0x80) == 0x80);
				}
				String tag = tlv.substring(tagStart, i);

				// length: short form, or 0x8n followed by n length bytes
				int length = Integer.parseInt(tlv.substring(i, i + 2), 16);
				i += 2;
				if ((length & 0x80) == 0x80) {
					int count = length & 0x7F;
					// "8201F4" reads a count of 2 and then a length of 500.
					length = Integer.parseInt(tlv.substring(i, i + count * 2), 16);
					i += count * 2;
				}

				// A value that runs past the end voids the whole table, so callers never see a
				// partial parse.
				if (i + length * 2 > tlv.length()) {
					return new Hashtable<String, String>();
				}
				// A tag that appears twice keeps its later value.
				result.put(tag, tlv.substring(i, i + length * 2));
				i += length * 2;
			}
		} catch (Exception e) {
			return new Hashtable<String, String>();
		}
		return result;
	}
}
