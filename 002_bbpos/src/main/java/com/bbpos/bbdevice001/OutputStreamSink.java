/*
 * Writes each byte array in full to a wrapped OutputStream and flushes it at once, printing any
 * IOException instead of throwing it. Outside compatibility mode it then runs finalization and
 * garbage collection. flush does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

final class OutputStreamSink extends DataSink {
    private OutputStream stream;

    OutputStreamSink(final OutputStream stream) {
        this.stream = stream;
    }

    @Override
    void write(final byte[] data) {
        try {
            this.stream.write(data, 0, data.length);
            this.stream.flush();
            if (!DeviceController.compatibilityMode) {
                Runtime.getRuntime().runFinalization();
                Runtime.getRuntime().gc();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void flush() {
    }
}
