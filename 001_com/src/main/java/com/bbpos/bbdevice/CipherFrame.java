/*
 * Passes its two held bytes, first then second, to HexUtil for encoding and decoding.
 */
package com.bbpos.bbdevice;

/**
 * A frame whose bytes are encoded and decoded by FrameCodec.
 */
class CipherFrame extends BaseFrame {
	protected static final byte[] cipherKey = {(byte) 0x27, (byte) 0x67, (byte) 0x25, (byte) 0x3b };
	
	protected CipherFrame(byte byte1, byte byte2) {
		super(byte1, byte2);
	}
	
	@Override
	protected byte[] encode() {
		return HexUtil.encode(getFirstByte(), getSecondByte());
	}

	@Override
	protected byte[] decode() {
		return HexUtil.decode(getFirstByte(), getSecondByte());
	}

	@Override
	protected BaseFrame copy() {
		// A new frame with the same two bytes, so setSecondByte on the copy leaves this frame
		// unchanged.
		return new CipherFrame(getFirstByte(), getSecondByte());
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
