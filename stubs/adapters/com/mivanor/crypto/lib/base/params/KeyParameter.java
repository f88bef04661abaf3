// Adapter to Bouncy Castle (org.bouncycastle.crypto.params.KeyParameter) under the name the SDK uses.
package com.mivanor.crypto.lib.base.params;

/**
 * The key handed to a cipher's init.
 */
public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter {

	public KeyParameter(byte[] key) {
		super(key);
	}
}
