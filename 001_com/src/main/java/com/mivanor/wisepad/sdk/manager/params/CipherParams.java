/*
 * Keeps the three constructor arguments in private fields. No getter or setter is defined, so the
 * values are fixed once the object is built.
 */
package com.mivanor.wisepad.sdk.manager.params;

import java.util.Random;

/**
 * Parameters handed to a key page source: a random source, the key length and a label.
 */
public class CipherParams
{
	private Random random;
	private int keyLength;
	private String label;

	public CipherParams(Random random, int keyLength, String label)
	{
		this.random = random;
		this.keyLength = keyLength;
		this.label = label;
	}
}
