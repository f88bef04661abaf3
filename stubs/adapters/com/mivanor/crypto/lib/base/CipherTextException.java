// Adapter to Bouncy Castle (org.bouncycastle.crypto.InvalidCipherTextException) under the name the SDK uses.
package com.mivanor.crypto.lib.base;

import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * The cipher text could not be decrypted (for instance its padding is wrong).
 */
public class CipherTextException extends InvalidCipherTextException {

	private static final long serialVersionUID = 1L;

	public CipherTextException(String message, Throwable cause) {
		super(message, cause);
	}
}
