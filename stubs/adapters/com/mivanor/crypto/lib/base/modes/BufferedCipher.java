// Adapter to Bouncy Castle (org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher) under the name the SDK uses.
package com.mivanor.crypto.lib.base.modes;

import com.mivanor.crypto.lib.base.CipherTextException;
import com.mivanor.crypto.lib.base.engines.CipherEngine;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/**
 * A block engine used block by block (no chaining, no IV) with PKCS7 padding on the last block.
 */
public class BufferedCipher extends PaddedBufferedBlockCipher {

	/**
	 * Bouncy Castle throws InvalidCipherTextException for bad padding; here it comes out as
	 * CipherTextException.
	 */
	public BufferedCipher(CipherEngine engine) {
		super(engine);
	}

	@Override
	public int doFinal(byte[] out, int outOff) throws IllegalStateException, CipherTextException {
		try {
			return super.doFinal(out, outOff);
		} catch (InvalidCipherTextException e) {
			throw new CipherTextException(e.getMessage(), e);
		}
	}
}
