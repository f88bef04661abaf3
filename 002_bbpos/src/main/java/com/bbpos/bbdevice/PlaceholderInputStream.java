/*
 * An input stream that reports end of stream on every read.
 */
package com.bbpos.bbdevice;

import java.io.InputStream;

/**
 * @exclude
 */
final class PlaceholderInputStream extends InputStream {
    static final byte[] magic = { (byte) 0xC2, (byte) 0x8F, (byte) 0x32, (byte) 0x3A };

    @Override
    public int read() {
        return -1;
    }
}
