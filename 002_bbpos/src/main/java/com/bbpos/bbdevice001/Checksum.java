package com.bbpos.bbdevice001;

/** Checksum formulas (CRC and LRC)
 */
final class Checksum {

	private static final char CRC_TABLE[] = {}; 
	
	static byte computeCrc (byte[] input) {
		char result= 0;
		for (int i=0; i<input.length; i++) {
			result= CRC_TABLE[(result ^ (input[i] & 0xFF)) & 0xFF];
		}
		return (byte)result;
	}
	
	static byte computeLrc(byte[] input) {		
		// Get the sum
		int sum= 0;
		for (int i=0; i<input.length; i++) {
			sum+=(input[i]);
		}
		return (byte)(0x55 - (int)(sum & 0xff) & 0xff);	 
	 }

}
