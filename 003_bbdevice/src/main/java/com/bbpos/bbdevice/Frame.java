/*
 * Builds command frames from a code byte, a flag byte and a payload, and turns them into bytes
 * through HexUtil encode and decode. Static state is shared by every frame. When encryptionEnabled
 * is set, the code-and-payload constructor appends a Checksum byte and encrypts with sessionKey.
 * Each construction also updates sequenceStarted from its code. The flag-taking constructor stores
 * the payload as given, which lets copy duplicate an already-encrypted frame.
 */
package com.bbpos.bbdevice;

/**
 * A command with a payload. Static fields carry encryption and sequence state across all frames.
 */
// DeviceCommand: the legacy data frame the controller sends (kept in Frame.java, its first file).
final class DeviceCommand extends BaseFrame {
    protected static final byte[] MAGIC = new byte[]{(byte)53, (byte)19, (byte)-125, (byte)-81};
    protected static boolean encryptionEnabled = false;
    protected static byte[] sessionKey = null;
    protected static boolean sequenceStarted = false;
    private byte[] data;

    /**
     * Stores flags and payload untouched, with no encryption; code -112 sets sequenceStarted, -111
     * leaves it as it is, and any other code clears it.
     */
    protected DeviceCommand(byte code, byte flags, byte[] data) {
        super(code, flags);
        this.data = data;
        if(code == -112) {
            sequenceStarted = true;
        } else if(code != -111) {
            sequenceStarted = false;
        }

    }

    protected DeviceCommand(byte code, byte[] data) {
        super(code, (byte)0);
        // Code 80 gets flag byte -128 and is also exempt from the encryption step below.
        if(code == 80) {
            super.setSecondByte((byte)-128);
        }

        this.data = data;
        // When encryption is on, append a checksum to the payload and encrypt both
        if(encryptionEnabled && code != 80) {
            // Bit 64 of the flag byte marks the payload as encrypted; it is set even when data is
            // null, in which case nothing is appended or encrypted.
            super.setSecondByte((byte)(super.getSecondByte() | 64));
            if(data != null) {
                byte checksum = Checksum.compute(data);
                // For example, a 2-byte payload becomes 3 bytes with the checksum last, and the
                // encrypted result replaces this.data.
                byte[] withChecksum = new byte[data.length + 1];
                System.arraycopy(data, 0, withChecksum, 0, data.length);
                withChecksum[data.length] = checksum;
                this.data = Cipher.encrypt(withChecksum, sessionKey);
            }
        }

        if(code == -112) {
            sequenceStarted = true;
        } else if(code != -111) {
            sequenceStarted = false;
        }

    }

    protected final byte[] getData() {
        return this.data;
    }

    @Override
    protected final byte[] encode() {
        return HexUtil.encode(super.getFirstByte(), super.getSecondByte(), this.data);
    }

    @Override
    protected final byte[] decode() {
        return HexUtil.decode(super.getFirstByte(), super.getSecondByte(), this.data);
    }

    @Override
    protected final BaseFrame copy() {
        // Goes through the flag-taking constructor so the stored, possibly encrypted, payload is
        // not encrypted again; this call also updates sequenceStarted.
        return new DeviceCommand(super.getFirstByte(), super.getSecondByte(), this.data);
    }

    @Override
    public final boolean equals(Object other) {
        if(other instanceof DeviceCommand) {
            DeviceCommand frame;
            if((frame = (DeviceCommand)other).getFirstByte() == super.getFirstByte()) {
                if(frame.data == null && this.data == null) {
                    return true;
                } else {
                    // If exactly one payload is null, the length access throws, is caught, and the
                    // result is false.
                    try {
                        if(frame.data.length == this.data.length) {
                            for(int i = 0; i < this.data.length; ++i) {
                                if(frame.data[i] != this.data[i]) {
                                    return false;
                                }
                            }

                            return true;
                        }
                    } catch (Exception ignored) {
                        ;
                    }

                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
