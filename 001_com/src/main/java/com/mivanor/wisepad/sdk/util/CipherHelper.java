package com.mivanor.wisepad.sdk.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

/**
 * Holds one key and two ciphers built from it, one for encrypting and one for decrypting; the
 * block and buffer fields are scratch space shared by encrypt and decrypt.
 */
public class CipherHelper {
	
	com.mivanor.crypto.lib.base.modes.BufferedCipher encryptor;
	com.mivanor.crypto.lib.base.modes.BufferedCipher decryptor;

	/**
	 * Input is fed to the cipher eight bytes at a time through this array.
	 */
	byte[] block = new byte[8];
	/**
	 * Receives each chunk of cipher output before it is copied to the result stream, so one
	 * processBytes or doFinal call must not produce more than 512 bytes.
	 */
	byte[] buffer = new byte[512];
	
	byte[] key = null;
	int offset = 0;

	public CipherHelper() {
		super();
		
		key = randomKey();
		
		initCiphers();
	}
	
	public CipherHelper(byte[] key) {
		super();

		// Copies the caller's array, so later changes to it do not alter the key the ciphers were
		// built with.
		this.key = new byte[key.length];
		System.arraycopy(key, 0, this.key, 0, key.length);
		
		initCiphers();
	}
	
	/**
	 * Builds a 24-byte key of printable ASCII characters, so the UTF-8 encoding gives exactly one
	 * byte per character.
	 */
	public static byte[] randomKey() {
		byte[] _key = null;
		
		SecureRandom r = new SecureRandom();
		
		int count = 0;
		StringBuffer sb = new StringBuffer();
		
		do {
			// nextInt(126) returns 0 to 125, and only values above 32 are kept, so each character
			// is in the range 33 to 125; for example, 20 is skipped and 65 appends 'A'.
			int i = r.nextInt(126);
			if (i > 32) {
				sb.append((char) i);
				count++;
			}
		} while(count < 24);
		
		try {
			_key = sb.toString().getBytes("UTF-8");
		} catch (Exception x) {

		} finally {
			sb = null;
		}

		return _key;
	}

	/**
	 * Both ciphers are initialised with the same key; true selects encryption and false selects
	 * decryption.
	 */
	private void initCiphers() {
		encryptor = new com.mivanor.crypto.lib.base.modes.BufferedCipher(
				new com.mivanor.crypto.lib.base.engines.CipherEngine());
		encryptor.init(true,
				new com.mivanor.crypto.lib.base.params.KeyParameter(key));

		decryptor = new com.mivanor.crypto.lib.base.modes.BufferedCipher(
				new com.mivanor.crypto.lib.base.engines.CipherEngine());
		decryptor.init(false,
				new com.mivanor.crypto.lib.base.params.KeyParameter(key));
	}
	
	public byte[] encrypt(byte[] inData) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException,
												com.mivanor.crypto.lib.base.CryptoException,
												IllegalStateException, com.mivanor.crypto.lib.base.CipherTextException {
		byte[] outData = null;

		InputStream is = null;
		ByteArrayOutputStream os = null;
		
		try {
			is = new ByteArrayInputStream(inData);
			os = new ByteArrayOutputStream();
			
			int numBytes = 0;
			int length = 0;
			// The final read may fill only part of the block, so numBytes, not 8, is passed on;
			// read returns -1 at the end, which stops the loop.
			while((numBytes = is.read(block)) >= 0) {
				length = encryptor.processBytes(block, 0, numBytes, buffer, 0);
				os.write(buffer, 0, length);
			}
			
			// Writes whatever output the cipher still holds after the last chunk.
			length = encryptor.doFinal(buffer, 0);
			os.write(buffer, 0, length);
			
			outData = os.toByteArray();
			
			os.flush();
			
		} catch (IOException iox) {
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception k) {
			
			}
		}
		
		return outData;
	}
	
	/**
	 * Mirrors encrypt step for step, using the decrypting cipher.
	 */
	public byte[] decrypt(byte[] chiperText) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException,
													com.mivanor.crypto.lib.base.CryptoException,
													IllegalStateException, com.mivanor.crypto.lib.base.CipherTextException {
		
		byte[] clearText = null;
		
		InputStream is = null;
		ByteArrayOutputStream os = null;
		
		try {
			
			is = new ByteArrayInputStream(chiperText);
			os = new ByteArrayOutputStream();
			
			int numBytes = 0;
			int length = 0;
			while((numBytes = is.read(block)) >= 0) {
				length = decryptor.processBytes(block, 0, numBytes, buffer, 0);
				os.write(buffer, 0, length);
			}
			
			length = decryptor.doFinal(buffer, 0);
			os.write(buffer, 0, length);

			clearText = os.toByteArray();
			
			os.flush();
			
		} catch (IOException iox) {
			
		} finally {
			try {
				if (is != null) {
					is.close();
					is = null;
				}
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception k) {
			
			}
		}
		return clearText;
	}
}
