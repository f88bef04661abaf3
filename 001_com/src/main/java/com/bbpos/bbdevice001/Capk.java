/*
 * Plain mutable holder; no field is checked or converted here, so callers must supply hex
 * themselves.
 */
package com.bbpos.bbdevice001;

/**
 * A Certification Authority Public Key as the engine sends it to and reads it from the reader;
 * every field is a hex string.
 */
public class Capk {
	public String location;
	public String rid;
	public String index;
	public String exponent;
	public String size;
	public String modulus;
	public String checksum;
}
