/*
 * Writes each byte array into a PipedOutputStream and flushes it so the connected reader can see
 * the bytes. An IOException is printed, not thrown. Outside compatibility mode each write then
 * runs finalization and garbage collection. flush does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedOutputStream;

final class PipedOutputSink extends DataSink {
    private PipedOutputStream pipe;

    PipedOutputSink(final DeviceController controller, final PipedOutputStream pipe) {
        this.pipe = pipe;
    }

    @Override
    void write(final byte[] data) {
        try {
            this.pipe.write(data);
            this.pipe.flush();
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
