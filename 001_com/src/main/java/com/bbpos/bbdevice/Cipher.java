/*
 * Pads data to whole 8-byte blocks and encrypts it with Triple DES, first widening shorter keys to
 * the 24 bytes the cipher takes.
 */
package com.bbpos.bbdevice;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a legacy frame payload with the session key: Triple DES in CBC mode with a zero IV,
 * after padding with n bytes of value n, as bbdevice001's TripleDesCipher.encryptPadded does.
 */
final class Cipher {

	/** Returns the encrypted data, or null when the key cannot be used. */
	static byte[] encrypt(byte[] data, byte[] key) {
		// The pad is always 1 to 8 bytes. A 16-byte input gets a full extra block of eight 08
		// bytes, and a 5-byte input gets three 03 bytes.
		int padLength = 8 - data.length % 8;
		byte[] padded = new byte[data.length + padLength];
		System.arraycopy(data, 0, padded, 0, data.length);
		for (int i = data.length; i < padded.length; i++) {
			padded[i] = (byte) padLength;
		}
		try {
			// NoPadding is used because the padding has already been added above.
			javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding");
			cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(toTripleKey(key), "DESede"), new IvParameterSpec(new byte[8]));
			return cipher.doFinal(padded);
		} catch (Exception e) {
			return null;
		}
	}

	// An 8-byte key is used three times and a 16-byte key as K1 K2 K1; 24 bytes are used as given.
	private static byte[] toTripleKey(byte[] key) {
		byte[] tripleKey = new byte[24];
		if (key.length == 8) {
			for (int i = 0; i < 24; i++) {
				tripleKey[i] = key[i % 8];
			}
		} else if (key.length == 16) {
			// A 16-byte key fills bytes 0 to 15, then its first 8 bytes are repeated as bytes 16
			// to 23.
			System.arraycopy(key, 0, tripleKey, 0, 16);
			System.arraycopy(key, 0, tripleKey, 16, 8);
		} else if (key.length == 24) {
			System.arraycopy(key, 0, tripleKey, 0, 24);
		}
		return tripleKey;
	}
}
