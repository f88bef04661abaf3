/*
 * A plain holder for one key, checked, hashed and copied to and from the engine's Capk by
 * BarcodeEncoder.
 */
package com.bbpos.bbdevice;

/**
 * A Certification Authority Public Key as the reader stores it; every field is a hex string.
 */
public class CAPK {
	/** Slot of the key in the reader. */
	public String location;
	/** Registered application provider identifier (5 bytes). */
	public String rid;
	/** Key index within the RID. */
	public String index;
	/**
	 * The public exponent, 1 or 3 bytes, as isCapkFormatValid accepts.
	 */
	public String exponent;
	/** Modulus length in bytes. */
	public String size;
	/**
	 * The key's modulus, as hex of any even, non-empty length.
	 */
	public String modulus;
	/** SHA-1 over RID, index, modulus and exponent. */
	public String checksum;
}
