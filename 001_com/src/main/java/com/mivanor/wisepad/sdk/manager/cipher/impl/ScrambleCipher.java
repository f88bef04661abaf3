/*
 * Encrypts a payload with a fresh random key that carries six invoice characters at a random
 * position. That key, minus those characters and encrypted under a numbered key page, is embedded
 * inside the cipher text. A nibble-encoded digit header at the end records where everything is;
 * unpack reads it backwards, rebuilds the key by re-inserting the six bytes, and decrypts the
 * rest.
 */
package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.common.codec.binary.base64.Base64Codec;
import com.mivanor.wisepad.sdk.util.CipherHelper;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.manager.cache.PageCache;
import com.mivanor.wisepad.sdk.manager.cipher.Cipher;
import com.mivanor.wisepad.sdk.manager.params.CipherParams;

import java.util.Random;

public class ScrambleCipher extends Cipher
{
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
		PageCache a = null;
		byte[] b = null;

		int eI = 0;

		int eA = 0;
		int eB = 0;

		String e = AppState.invoiceNo;
		byte[] f = null;
		byte[] g = null;

		Random h = null;
		CipherHelper i = null;

		try
		{
			b = CipherHelper.randomKey();

			// Drops the last six random bytes, so inserting six invoice characters keeps the key
			// length unchanged.
			f = new byte[b.length - 6];

			System.arraycopy(b, 0, f, 0, f.length);

			long j = System.currentTimeMillis();
			h = new Random(j);
			// The position runs from 0 to f.length - 8 and must stay below 100 to fit its two
			// header digits.
			eA = h.nextInt(f.length - 7);

			g = new byte[6];

			for (int k = 0; k < g.length; k++)
				g[k] = (byte) e.charAt(k);

			// the key gets the six invoice characters inserted at a random position
			System.arraycopy(f, 0, b, 0, eA);
			System.arraycopy(g, 0, b, eA, g.length);
			System.arraycopy(f, eA, b, eA + g.length, f.length - eA);

			// Only the key without the invoice characters is sent; the decoder supplies those six
			// bytes itself.
			f = Base64Codec.encode(f);

			eB = h.nextInt(99);
			g = Base64Codec.encode(crypt(f, eB, 1));
			f = null;

			i = new CipherHelper(b);

			b = new byte[d.length()];

			for (int k = 0; k < d.length(); k++)
				b[k] = (byte) d.charAt(k);

			b = Base64Codec.encode(i.encrypt(b));

			long l = System.currentTimeMillis();
			h = new Random(l);
			// The split point runs from 1 to b.length - 5; zero is raised to 1 so the tail is
			// never empty.
			eI = h.nextInt(b.length - 4);

			if (eI == 0)
				eI = 1;

			// split the cipher text so the encrypted key can be placed in between
			f = new byte[b.length - eI];
			System.arraycopy(b, 0, f, 0, f.length);
			byte[] k = new byte[b.length - b.length + eI];
			System.arraycopy(b, f.length, k, 0, k.length);
			b = k;

			// Header digits: page index, insertion position, encrypted key length, and the key's
			// offset, which equals the head length.
			String m = eB > 9 ? "" + eB : "0" + eB;
			String n = g.length > 9 ? "" + g.length : "0" + g.length;
			String o = f.length > 9 ? "" + f.length : "0" + f.length;
			String p = eA > 9 ? "" + eA : "0" + eA;
			String q = p + n + o;
			// unpack never reads these two digits; it stops before the last two header bytes.
			String r = q.length() > 9 ? "" + q.length() : "0" + q.length();

			String s = m + p + n + o + r;

			// header characters are written as high and low nibbles
			StringBuffer stringbuffer = new StringBuffer();
			for (int t = 0; t < s.length(); t++)
			{
				char ch = s.charAt(t);
				byte byte0 = (byte) ch;
				byte byte1 = (byte) (byte0 & 0xf);
				byte byte2 = (byte) (byte0 >>> 4);
				// append(byte) writes the decimal value, so the digit '4' (0x34) becomes "3" then
				// "4".
				stringbuffer.append(byte2);
				stringbuffer.append(byte1);
			}

			String u = stringbuffer.length() > 9 ? "" + stringbuffer.length() : "0" + stringbuffer.length();

			// Layout: cipher head, encrypted key, cipher tail, header, then the two-digit header
			// length.
			return (new String(f) + new String(g) + new String(b) + stringbuffer.toString() + u);
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			a = null;
			b = null;

			e = null;
			f = null;
			g = null;

			h = null;
			i = null;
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

			b = unpack(a, e);
			a = null;

			return new String(b);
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

	public static byte[] unpack(byte[] d, byte[] e) throws Exception
	{
		PageCache a = null;
		byte[] b = null;
		int eA = 0;
		int eB = 0;
		int eC = 0;
		int eD = 0;
		byte[] f = null;
		byte[] g = null;
		byte[] h = null;
		byte[] i = null;
		CipherHelper j = null;

		try
		{
			// Header length comes from the last two characters; the header ends just before them.
			int k = (d[d.length - 1] - 48) + ((d[d.length - 2] - 48) * 10);

			b = new byte[k >> 1];

			// rebuild the header from its nibble pairs
			for (int m = 0; m < k; m += 2)
				b[(m / 2)] = (byte) ((d[(d.length - 2 - k + m)] << 4) | d[(d.length - 2 - k + m + 1)] & 0xf);

			f = new byte[2];
			a = null;

			eA = (b[1] - 48) + ((b[0] - 48) * 10);
			System.arraycopy(b, 0, f, 0, f.length);

			eB = (b[(f.length + 1)] - 48) + ((b[(f.length)] - 48) * 10);
			eC = (b[(f.length * 2 + 1)] - 48) + ((b[(f.length * 2)] - 48) * 10);
			eD = 0;

			// Reads the offset digits from index 6 up to the third-last header byte, at any width,
			// with the rightmost digit weighted 1.
			for (int j1 = b.length - 3; j1 > f.length * 3 - 1; j1--)
			{
				int k1 = 1;

				for (int l1 = b.length - 3 - j1 + 1; l1 > 1; l1--)
					k1 *= 10;

				eD += (b[j1] - 48) * k1;
			}

			a = new PageCache();
			a.setParams(new CipherParams(new Random(), 24, ""));
			i = a.loadPage(eA);
			a = null;

			f = new byte[eC];
			System.arraycopy(d, eD, f, 0, eC);

			// Base64 decode, decrypt with the page key, then Base64 decode again to recover the
			// key minus the invoice bytes.
			i = Base64Codec.decode(new CipherHelper(i).decrypt(Base64Codec.decode(f)));
			g = new byte[i.length + 6];

			String l = AppState.invoiceNo;
			h = null;

			if (e.length == 1)
			{
				h = new byte[6];
				for (int m1 = 0; m1 < h.length; m1++)
					h[m1] = (byte) l.charAt(m1);

			}
			else
			{
				h = new byte[6];
				System.arraycopy(e, 0, h, 0, h.length);
			}

			System.arraycopy(i, 0, g, 0, eB);
			System.arraycopy(h, 0, g, eB, h.length);
			System.arraycopy(i, eB, g, eB + h.length, i.length - eB);

			i = null;
			// The cipher text without the encrypted key, the header and its length, with head and
			// tail joined.
			f = new byte[d.length - eC - 2 - k];
			System.arraycopy(d, 0, f, 0, eD);

			System.arraycopy(d, eD + eC, f, eD, d.length - eC - 2 - k - eD);

			h = null;
			j = new CipherHelper(g);
			g = null;

			return j.decrypt(Base64Codec.decode(f));
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			a = null;
			b = null;
			f = null;
			g = null;
			h = null;
			i = null;
			j = null;
		}
	}
}
