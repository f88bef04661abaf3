// Adapter to Bouncy Castle (org.bouncycastle.crypto.CryptoException) under the name the SDK uses.
package com.mivanor.crypto.lib.base;

/**
 * A failure inside a block cipher.
 */
public class CryptoException extends org.bouncycastle.crypto.CryptoException {

	private static final long serialVersionUID = 1L;
}
