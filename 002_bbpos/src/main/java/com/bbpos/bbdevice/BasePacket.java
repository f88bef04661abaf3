/*
 * Abstract base for device packets, each tagged by a pair of bytes; subclasses produce their wire
 * form through toBytes and independent copies through clone, and all share the fixed header
 * constant.
 */
package com.bbpos.bbdevice;

/**
 * @exclude
 */
abstract class BasePacket {
    protected final static byte[] header = { (byte) 0xC5, (byte) 0xF7, (byte) 0x2A, (byte) 0x6C };
    private byte firstByte, secondByte;

    protected BasePacket(byte firstByte, byte secondByte) {
        this.firstByte = firstByte;
        this.secondByte = secondByte;
    }

    protected abstract byte[] toBytes();

    @Override
    protected abstract BasePacket clone();


    protected byte getFirstByte() {
        return this.firstByte;
    }

    /**
     * Only the second byte can change after construction; the first stays as given to the
     * constructor.
     */
    protected void setSecondByte(byte secondByte) {
        this.secondByte = secondByte;
    }

    protected byte getSecondByte() {
        return this.secondByte;
    }

}
