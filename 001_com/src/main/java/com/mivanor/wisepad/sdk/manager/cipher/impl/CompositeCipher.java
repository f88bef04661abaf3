/*
 * Chains two layers: PrefixCipher encodes the invoice number, ScrambleCipher encodes the payload,
 * and two trailing digits give the prefix length; decode splits on those digits and passes the
 * decrypted invoice bytes to ScrambleCipher.unpack.
 */
package com.mivanor.wisepad.sdk.manager.cipher.impl;

import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.manager.cipher.Cipher;
import com.mivanor.wisepad.sdk.manager.cipher.CipherFactory;

public class CompositeCipher extends Cipher
{
	@Override
	public String encode(String d) throws Exception
	{
		String a = CipherFactory.getInstance().copyCipher(new PrefixCipher()).encode(AppState.invoiceNo);
		int b = a.length();
		String c = CipherFactory.getInstance().copyCipher(new ScrambleCipher()).encode(d);
		// Padded to two digits, e.g. 7 gives "07"; decode reads exactly two, so the prefix must
		// stay under 100 characters.
		String e = b > 9 ? "" + b : "0" + b;
		return a + c + e;
	}

	@Override
	public String decode(String d, byte[] e) throws Exception
	{
		int a = 0;
		byte[] b = null;
		byte[] c = null;
		byte[] f = null;
		
		try
		{
			// the last two digits give the length of the prefix part
			a = ((d.charAt(d.length() - 2) - 48) * 10) + (d.charAt(d.length() - 1) - 48);
			b = new byte[a];

			for (int i = 0; i < b.length; i++)
				b[i] = (byte)d.charAt(i);
			
			b = ((PrefixCipher) CipherFactory.getInstance().copyCipher(new PrefixCipher())).decryptBytes(b);
			// Sized to drop both the prefix and the two trailing length digits.
			c = new byte[d.length() - a - 2];
			d = d.substring(a);
			
			for (int i = 0; i < c.length; i++)
				c[i] = (byte)d.charAt(i);
			
			f = ((ScrambleCipher) CipherFactory.getInstance().copyCipher(new ScrambleCipher())).unpack(c, b);
			
			return new String (f);
		}
		catch (Exception ex)
		{
			throw ex;
		}
	}
}
