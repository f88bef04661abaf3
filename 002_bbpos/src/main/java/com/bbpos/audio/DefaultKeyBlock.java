/*
 * A KeyBlock whose MAC comes from HexUtil.computeMac over its code and flags, and whose clone is
 * rebuilt by passing getCode() and getFlags() back to the constructor.
 */
package com.bbpos.audio;

final class DefaultKeyBlock extends KeyBlock {
	final static byte[] KEY_PART_ONE = { 0x00, 0x00, 0x00, 0x00 };
	final static byte[] KEY_PART_TWO = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	// key part read by DeviceQuirks; zero here, the real bytes are not in the tree
	final static byte[] part = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	
	DefaultKeyBlock(byte mode, byte aesSize) {
		super(mode, aesSize);
	}
	
	@Override
	byte[] computeMac() {
		return HexUtil.computeMac(getCode(), getFlags());
	}

	@Override
	protected KeyBlock clone() {
		return new DefaultKeyBlock(getCode(), getFlags());
	}
}
