/*
 * Parses a hex string of BER-TLV style data into a map from lowercase hex tag to an entry that
 * holds the tag, length bytes and value as hex, plus a constructed flag. Entries are read flat:
 * constructed values are kept as raw hex and not parsed further, and a repeated tag replaces the
 * earlier entry.
 */
package com.mivanor.wisepad.sdk.util;

import java.util.HashMap;

public class TlvParser {
	
	public static HashMap<String, TlvEntry> parseHex(String hex) {
		HashMap<String, TlvEntry> map = null;
		
		// Any exception, such as truncated input or a length that runs past the end, makes the
		// result null instead of a partial map.
		try {
			byte[] buffer = DeviceInfo.fromHex(hex);
			map = parseTlv(buffer);
		} catch (Exception e) {
		}
		
		return map;
	}
	
	private static HashMap<String, TlvEntry> parseTlv(byte[] buffer) {
		
		HashMap<String, TlvEntry> map = new HashMap<String, TlvEntry>();

		int index = 0;
		while (index < buffer.length) {
			byte[] tagByte = null;
			byte[] lenByte = null;

			boolean isConstructed = false;

			if ((buffer[index] & (byte) 0x20) == (byte) 0x20) {
				isConstructed = true;
			}

			// For example, in 9F 02 the byte 9F has all five low bits set and 02 has its high bit
			// clear, so the tag is 9f02.
			if ((buffer[index] & (byte) 0x1F) == (byte) 0x1F) {
				// multi-byte tag: subsequent bytes continue while the high bit is set
				int k = index + 1;
				while (((buffer[k] & 0xFF) & 0x80) == 0x80) {
					k++;
				} 
				tagByte = new byte[k - index + 1];
				System.arraycopy(buffer, index, tagByte, 0, tagByte.length);
				index += tagByte.length;
			} else {
				tagByte = new byte[1];

				tagByte[0] = buffer[index];
				index++;
				// A zero single-byte tag ends parsing and returns the entries read so far.
				if(tagByte[0] == 0){
					return map;	
				}
			}

			// In long form, the low 7 bits give the number of length bytes that follow, so 81 C8
			// reads as a length of 200.
			if (((buffer[index] & 0xFF) & 0x80) == 0x80) {
				lenByte = new byte[(buffer[index] & 0x7F) + 1];
				System.arraycopy(buffer, index, lenByte, 0, lenByte.length);
				index += lenByte.length;
			} else {
				lenByte = new byte[1];
				lenByte[0] = buffer[index];
				index++;
			}

			int dataLength = readLength(lenByte);
			if (dataLength < 0 || dataLength > buffer.length - index) {
				throw new IllegalArgumentException("TLV length exceeds available data");
			}

			byte[] dataByte = new byte[dataLength];
			System.arraycopy(buffer, index, dataByte, 0, dataByte.length);
			index += dataByte.length;

			TlvEntry item = new TlvEntry();
			item.tag = DeviceInfo.toHex(tagByte);
			item.length = DeviceInfo.toHex(lenByte);
			item.value = DeviceInfo.toHex(dataByte);
			item.constructed = isConstructed;

			map.put(item.tag, item);
		}

		return map;

	}

	private static int readLength(byte[] data) {
		if (((data[0] & 0xFF) & 0x80) == 0x80) {
			int nLen = data[0] & 0x7F;
			int contentLen = 0;
			for (int i = 1; i < (nLen + 1); i++) {
				// This returns before the shift would overflow an int, and the -1 then fails the
				// caller's bounds check.
				if (contentLen > (Integer.MAX_VALUE >>> 8)) {
					return -1;
				}
				contentLen = contentLen << 8;
				contentLen = contentLen | (data[i] & 0xFF);
			}

			return contentLen;
		} else {
			return (data[0] & 0xFF);
		}
	}
}
