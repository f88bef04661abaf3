/*
 * A single shared factory that hands out a fresh instance of the same concrete cipher type as its
 * argument.
 */
package com.mivanor.wisepad.sdk.manager.cipher;

import com.mivanor.wisepad.sdk.manager.cipher.impl.CompositeCipher;
import com.mivanor.wisepad.sdk.manager.cipher.impl.PrefixCipher;
import com.mivanor.wisepad.sdk.manager.cipher.impl.ScrambleCipher;

public class CipherFactory
{
	private static CipherFactory _instance = new CipherFactory();

	protected CipherFactory()
	{
	}

	public static CipherFactory getInstance()
	{
		return _instance;
	}

	public Cipher copyCipher(Cipher d)
	{
		if (d instanceof CompositeCipher)
			return new CompositeCipher();
		else if (d instanceof PrefixCipher)
			return new PrefixCipher();
		else if (d instanceof ScrambleCipher)
			return new ScrambleCipher();
		
		// Any other argument, including null, falls through to null.
		return null;
	}

}
