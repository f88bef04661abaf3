/*
 * Writes bytes to an OutputStream with pacing chosen by the terminal model that DeviceCallback
 * reports. For one model a handshake value is checked first, forcing an 80 ms pause unless it
 * reads "1", and it is set to 1 after the write. Another model waits on a RetryGate while it is
 * busy. All other models call output-control hooks before and after the write when both control
 * flags equal 1. IOExceptions are printed, not thrown, and flush does nothing.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.OutputStream;

final class ThrottledOutputSink extends DataSink {
    private OutputStream stream;
    private HandshakeState handshake;
    private RetryGate retryGate;

    ThrottledOutputSink(final DeviceController controller, final OutputStream stream, final HandshakeState handshake, final RetryGate retryGate) {
        this.stream = stream;
        this.handshake = handshake;
        this.retryGate = retryGate;
    }

    @Override
    void write(final byte[] data) {
        try {
            if (DeviceCallback.getTerminalModel() == DeviceCallback.TerminalModel.WisePOS_SEVEN) {
                final String value = this.handshake.getValue();
                // A null or non-"1" value is set to 0 before an 80 ms pause.
                if (value == null || !value.equalsIgnoreCase("1")) {
                    this.handshake.setValue(0);
                    try {
                        Thread.sleep(80L);
                    } catch (Exception ex) {
                    }
                }
                this.stream.write(data);
                this.handshake.setValue(1);
            } else if (DeviceCallback.getTerminalModel() == DeviceCallback.TerminalModel.WisePOSPlus) {
                if (this.retryGate == null) {
                    // Created on first use when the constructor was given null.
                    this.retryGate = new RetryGate();
                }
                if (this.retryGate.isBusy()) {
                    this.retryGate.waitUntilReady();
                }
                this.stream.write(data);
                // This model calls only afterWrite, with no beforeWrite hook.
                if (DeviceFlags.outputControlType == 1) {
                    if (DeviceFlags.outputControlState == 1) {
                        DeviceCallback.outputControl.afterWrite();
                    }
                }
            } else {
                if (DeviceFlags.outputControlType == 1) {
                    if (DeviceFlags.outputControlState == 1) {
                        DeviceCallback.outputControl.beforeWrite();
                    }
                }
                this.stream.write(data);
                if (DeviceFlags.outputControlType == 1) {
                    if (DeviceFlags.outputControlState == 1) {
                        DeviceCallback.outputControl.afterWrite();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    void flush() {
    }
}
