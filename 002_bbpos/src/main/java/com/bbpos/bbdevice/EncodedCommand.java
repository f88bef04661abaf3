/*
 * A two-byte packet whose bytes come from CommandFactory.createBluetoothResponse applied to its
 * first and second bytes; clone makes a new packet with the same two bytes.
 */
package com.bbpos.bbdevice;

final class EncodedCommand extends BasePacket {

    static final byte[] keyBytes = { 0x27, 0x67, 0x25, 0x3B };

    EncodedCommand(byte first, byte second) {
        super(first, second);
    }

    @Override
    protected byte[] toBytes() {
        return CommandFactory.createBluetoothResponse(
                getFirstByte(), getSecondByte());
    }

    @Override
    protected BasePacket clone() {
        return new EncodedCommand(getFirstByte(), getSecondByte());
    }
}
