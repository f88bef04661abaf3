/*
 * Encrypts a string with a key page chosen at random from 0 to 98, and records the index as two
 * digits around the Base64 text: the tens digit first, the units digit last. decryptBytes reverses
 * this by reading both digits and decrypting the inner part with the same page.
 */
package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.common.codec.binary.base64.Base64Codec;
import com.mivanor.wisepad.sdk.util.CipherHelper;
import com.mivanor.wisepad.sdk.manager.cache.PageCache;
import com.mivanor.wisepad.sdk.manager.cipher.Cipher;
import com.mivanor.wisepad.sdk.manager.params.CipherParams;

import java.util.Random;

public class PrefixCipher extends Cipher
{
	/**
	 * Shared by both directions: f == 1 encrypts with the key from page e, and any other value
	 * decrypts.
	 */
	public static byte[] crypt(byte[] d, int e, int f) throws Exception
	{
		PageCache a = null;
		byte[] b = null;

		try
		{
			a = new PageCache();
			a.setParams(new CipherParams(new Random(), 24, ""));
			b = a.loadPage(e);
			a = null;

			if (f == 1)
			{
				byte[] g = new CipherHelper(b).encrypt(d);
				return g;
			}
			else
			{
				byte[] g = new CipherHelper(b).decrypt(d);
				return g;
			}
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			a = null;
			b = null;
		}
	}

	@Override
	public String encode(String d) throws Exception
	{
		long a = 0;
		int b = 0;
		Random c = null;
		String e = null;
		byte[] f = new byte[d.length()];

		// Each char keeps only its low 8 bits, so the input is expected to be in the single-byte
		// range.
		for (int i = 0; i < d.length(); i++)
			f[i] = (byte) d.charAt(i);

		a = System.currentTimeMillis();
		c = new Random(a);
		b = c.nextInt(99);

		// the two key index digits wrap the encoded text
		e = "" + (b > 9 ? (b / 10) : "0");
		e += new String(Base64Codec.encode((crypt(f, b, 1))));
		e += "" + (b > 9 ? (b % 10) : "" + b);

		return e;
	}

	public byte[] decryptBytes(byte[] d) throws Exception
	{
		byte[] a = null;
		byte[] b = null;
		int c = 0;

		try
		{
			// Rebuilds the index from the first and last bytes, e.g. '4' and '7' give 47.
			c = ((d[0] - 48) * 10) + (d[(d.length - 1)] - 48);
			a = new byte[d.length - 2];
			System.arraycopy(d, 1, a, 0, d.length - 2);
			d = null;
			b = crypt(Base64Codec.decode(a), c, 0);
			a = null;

			return b;
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			a = null;
			d = null;
		}
	}

	@Override
	public String decode(String d, byte[] e) throws Exception
	{
		byte[] a = null;
		byte[] b = null;

		try
		{
			a = new byte[d.length()];

			for (int i = 0; i < a.length; i++)
				a[i] = (byte) d.charAt(i);

			b = decryptBytes (a);
			a = null;

			return new String (b);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			a = null;
			b = null;
		}
	}
}
