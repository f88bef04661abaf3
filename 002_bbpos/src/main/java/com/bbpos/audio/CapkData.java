/*
 * Ten public String fields and no methods. Each field is null until set, so every reader must
 * expect null.
 */
package com.bbpos.audio;

/**
 * A CAPK record as the audio controller and its listener see it; all values are hex text.
 * The converters copy it field by field to and from the engine's Capk and the SDK's CAPK.
 */
public class CapkData {
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String modulus;
	public String checksum;
	public String size;
	public String expiryDate;
	public String hashValue;
	public String caIndex;
}
