/*
 * Two string transforms with no shared state. Both may throw any Exception, so every caller must
 * catch or declare it.
 */
package com.mivanor.wisepad.sdk.manager.cipher;

/**
 * A payload cipher: encode turns plain text into the text sent to the gateway, decode turns a
 * gateway text back (the byte array, when given, is the key to use).
 */
public abstract class Cipher
{
	public abstract String encode(String d) throws Exception;

	public abstract String decode(String d, byte[] e) throws Exception;
}
