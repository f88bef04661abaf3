// Adapter to commons-codec (org.apache.commons.codec.binary.Base64) under the name the SDK uses.
package com.mivanor.common.codec.binary.base64;

import org.apache.commons.codec.binary.Base64;

/**
 * Plain Base64 (one line, no chunking) of byte arrays.
 */
public class Base64Codec {

	public static byte[] encode(byte[] data) {
		return Base64.encodeBase64(data);
	}

	public static byte[] decode(byte[] data) {
		return Base64.decodeBase64(data);
	}
}
