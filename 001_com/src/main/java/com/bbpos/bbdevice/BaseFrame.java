package com.bbpos.bbdevice;

/**
 * The base class of frame classes holding two bytes.
 */
abstract class BaseFrame {
	/**
	 * Subclasses read these bytes directly; the frame methods here never use them.
	 */
	protected static final byte[] keyBytes = { (byte) 0xc5, (byte) 0xf7, (byte) 0x2a, (byte) 0x6c };
	
	private byte firstByte;
	
	private byte secondByte;
	
	/**
	 * The first byte is fixed at construction; only the second byte can change later, through
	 * setSecondByte.
	 */
	protected BaseFrame(byte byte1, byte byte2) {
		firstByte = byte1;
		secondByte = byte2;
	}
	
	/*
	 * Operations implemented by subclasses.
	 */
	protected abstract byte[] encode();
	protected abstract byte[] decode();
	protected abstract BaseFrame copy();
	
	/*
	 * Basic getters and setters.
	 */
	protected byte getFirstByte() {
		return firstByte;
	}
	
	protected byte getSecondByte() {
		return secondByte;
	}
	
	protected void setSecondByte(byte byte2) {
		secondByte = byte2;
	}
	
	/**
	 * Delegates to copy(), so each subclass decides how it is duplicated and Object.clone is never
	 * reached.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return copy();
	}
}
