/*
 * An output stream that accepts and discards every byte written.
 */
package com.bbpos.bbdevice;

import java.io.OutputStream;

/**
 * @exclude
 */
final class PlaceholderOutputStream extends OutputStream {
    static final byte[] magic = { (byte) 0x3C, (byte) 0x89, (byte) 0xC8, (byte) 0xDE };

    @Override
    public void write(int b) {
    }
}
