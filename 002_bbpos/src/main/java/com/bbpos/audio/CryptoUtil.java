/*
 * Enciphers and deciphers data under a key stretched to 24 bytes, chaining 8-byte blocks by XOR
 * with the previous ciphertext block. The hex entry points decode both arguments, call encryptData
 * or decryptData, and re-encode the result as lowercase hex. Both byte methods build the cipher
 * transformation and key algorithm name at call time from arrays held in ResponseParser,
 * EmvSwipeController and AudioSender.
 */
package com.bbpos.audio;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

final class CryptoUtil {
	
    final static byte[] DEFAULT_KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    
	/**
	 * An 8-byte key K becomes K K K, a 16-byte key K1 K2 becomes K1 K2 K1, and a 24-byte key is
	 * copied unchanged.
	 */
	private static byte[] expandKey(byte[] key) {
		byte[] keyBytes = new byte[24];

		if (key.length == 8) {
			for (int i = 0; i < 8; i++) {
				keyBytes[i] = key[i];
				keyBytes[i + 8] = key[i];
				keyBytes[i + 16] = key[i];
			}
		} else if (key.length == 16) {
			for (int i = 0; i < 8; i++) {
				keyBytes[i] = key[i];
				keyBytes[i + 8] = key[i + 8];
				keyBytes[i + 16] = key[i];
			}
		} else if (key.length == 24) {
			for (int i = 0; i < 24; i++) {
				keyBytes[i] = key[i];
			}
		}

		return keyBytes;
	}

	/**
	 * Masking each nibble with 0x0F drops sign extension, so byte -1 yields "ff" rather than a
	 * negative digit.
	 */
	private static String toHexString(byte[] b) {
		String s = "";
		for (int i = 0; i < b.length; i++) {
			s += Integer.toString((b[i] >> 4) & 0x0F, 16);
			s += Integer.toString((b[i] >> 0) & 0x0F, 16);
		}
		return s;
	}

	/**
	 * Expects an even count of hex digits, so "0aff" gives {0x0a, (byte) 0xff}; an odd length
	 * makes substring throw on the last pair.
	 */
	private static byte[] hexToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < hex.length(); i += 2) {
			bytes[i / 2] = (byte) Integer.parseInt(hex.substring(i, i + 2), 16);
		}
		return bytes;
	}

	static String encryptToHex(String dataValue, String keyValue) {
		byte[] dataValueBytes = hexToBytes(dataValue);
		byte[] keyValueBytes = hexToBytes(keyValue);
			
		byte[] encryptedValue = encryptData(dataValueBytes, keyValueBytes);
		String tlvString = toHexString(encryptedValue);
		return tlvString;
	}

	static String decryptFromHex(String dataValue, String keyValue) {
		byte[] dataValueBytes = hexToBytes(dataValue);
		byte[] keyValueBytes = hexToBytes(keyValue);
			
		byte[] decryptedValue = decryptData(dataValueBytes, keyValueBytes);
		String tlvString = toHexString(decryptedValue);
		return tlvString;
	}
	
	static byte[] encryptData(byte[] dataValue, byte[] keyValue) {
		byte[] keyBytes = expandKey(keyValue);
		
		// The transformation name is the three shared arrays joined in this order, while the key
		// algorithm name reuses the leading bytes of cipherBytes.
		byte[] transformationBytes = new byte[21];
		System.arraycopy(ResponseParser.cipherBytes, 0, transformationBytes, 0, ResponseParser.cipherBytes.length);
		System.arraycopy(EmvSwipeController.encodedLabel, 0, transformationBytes, ResponseParser.cipherBytes.length, EmvSwipeController.encodedLabel.length);
		System.arraycopy(AudioSender.tailBytes, 0, transformationBytes, ResponseParser.cipherBytes.length + EmvSwipeController.encodedLabel.length, AudioSender.tailBytes.length);
		
		byte[] algorithmBytes = new byte[7];
		System.arraycopy(ResponseParser.cipherBytes, 0, algorithmBytes, 0, algorithmBytes.length - 1);
		SecretKeySpec sks = new SecretKeySpec(keyBytes, new String(algorithmBytes));
		
		try {
			Cipher cipher = Cipher.getInstance(new String(transformationBytes));
			cipher.init(Cipher.ENCRYPT_MODE, sks);
			
			// Each 8-byte block is XORed with the previous output block before encryption
			byte[] encryptedData = new byte[dataValue.length];
			byte[] tmpDatBlock = new byte[8];
			// Starts as zeros, so the first block is enciphered without chaining: 16 bytes give C0
			// = E(P0), then C1 = E(P1 ^ C0).
			byte[] lastOutput = new byte[8];
			// The data length must be a multiple of 8; otherwise dataValue[i + j] runs past the
			// end and the catch below returns null.
			for (int i = 0; i < dataValue.length; i += 8) {
				for (int j = 0; j < 8; j++) {
					tmpDatBlock[j] = (byte) (dataValue[i + j] ^ lastOutput[j]); 
				}
				lastOutput = cipher.doFinal(tmpDatBlock);
				for (int j = 0; j < 8; j++) {
					encryptedData[i + j] = lastOutput[j];
				}
			}
			return encryptedData;
		} 
		catch (Exception e) {
			// Any failure, including cipher lookup, is printed and turns into a null return.
			e.printStackTrace();
		}
		
		return null; 
	}

	static byte[] decryptData(byte[] dataValue, byte[] keyValue) {
		byte[] keyBytes = expandKey(keyValue);
			
		byte[] transformationBytes = new byte[21];
		System.arraycopy(ResponseParser.cipherBytes, 0, transformationBytes, 0, ResponseParser.cipherBytes.length);
		System.arraycopy(EmvSwipeController.encodedLabel, 0, transformationBytes, ResponseParser.cipherBytes.length, EmvSwipeController.encodedLabel.length);
		System.arraycopy(AudioSender.tailBytes, 0, transformationBytes, ResponseParser.cipherBytes.length + EmvSwipeController.encodedLabel.length, AudioSender.tailBytes.length);
		
		byte[] algorithmBytes = new byte[7];
		System.arraycopy(ResponseParser.cipherBytes, 0, algorithmBytes, 0, algorithmBytes.length - 1);
		SecretKeySpec sks = new SecretKeySpec(keyBytes, new String(algorithmBytes));
		
		try {
			Cipher cipher = Cipher.getInstance(new String(transformationBytes));
			cipher.init(Cipher.DECRYPT_MODE, sks);
			// The whole buffer is deciphered in one call; the first 8 bytes need no XOR because
			// the first block was chained with zeros.
			byte[] decryptedData = cipher.doFinal(dataValue);

			// Undo the block chaining: XOR each block with the previous input block
			for (int i = 8; i < decryptedData.length; i++) {
				// Index i pairs with the ciphertext byte one block earlier, so byte 8 is XORed
				// with dataValue[0].
				decryptedData[i] = (byte) (decryptedData[i] ^ dataValue[i - 8]);
			}
			
			return decryptedData;
		}
		catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException e) {

		} 
		catch (BadPaddingException | IllegalBlockSizeException e) {

		}

		// Setup and decryption errors are swallowed above, so callers must check for null.
		return null;
	}
}
