/*
 * Abstract target with a byte-array write and a flush hook each subclass defines.
 */
package com.bbpos.bbdevice001;

abstract class DataSink {
    abstract void write(final byte[] p0);

    abstract void flush();
}
