package com.bbpos.bbdevice;

/**
 * The checksum byte of a legacy frame body.
 */
final class Checksum {

	/**
	 * 0x55 minus the byte sum, modulo 256: the LRC of bbdevice001's Checksum.computeLrc, which also
	 * gives the last byte of the BLE start frame 55 07 00 3F 00 00 00 01 01 B8. (That class's CRC
	 * is not used: its table is elided.)
	 */
	static byte compute(byte[] input) {
		int sum = 0;
		for (int i = 0; i < input.length; i++) {
			sum += input[i];
		}
		return (byte) (0x55 - (sum & 0xff) & 0xff);
	}
}
