/*
 * Records mono 16-bit PCM at 44100 Hz on a background thread. It turns each little-endian sample
 * into a short and feeds it to a DecoderConfig, which yields a byte frame whenever processSample
 * returns true. Each frame is checked for length and CRC, logged, and passed to the
 * EmvSwipeController: status frames become DefaultKeyBlock events, longer frames become Command
 * messages, and failures count toward a comm error. start and stop guard the recorder with a
 * static lock, and clearing the running flag ends the reader loop. Between startCapture and
 * stopCapture the loop also copies the raw bytes it reads into a buffer.
 */
package com.bbpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

final class AudioReceiver {
    /**
     * Outcome of checking one decoded frame. Only SUCCESS frames reach the listener as events or
     * commands; the other two are logged with a suffix and count toward consecutiveErrors.
     */
    private enum ParseResult {
        SUCCESS, CRC_ERROR, LENGTH_INCORRECT
    }

    static final byte[] HEADER_BYTES = {0x56, 0x69, (byte) 0xb5, (byte) 0x87};

    /**
     * Static, so start and stop on any AudioReceiver instance are serialized against each other,
     * not only within one instance.
     */
    private static final Object lock = new Object();

    private boolean running = false;
    private AudioRecord recorder;
    private Thread readerThread;
    private EmvSwipeController listener;
    /**
     * Fifty times the platform minimum for this format, computed once when the class loads. It
     * sizes the AudioRecord's internal buffer, while the reader still pulls at most 4096 bytes per
     * read.
     */
    private static final int bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 50;
    /**
     * Holds the demodulator state between samples. initDecoder replaces it using the DeviceQuirks
     * values read when it runs, so later changes to those values apply only after another
     * initDecoder call.
     */
    private DecoderConfig decoder;

    /**
     * Bytes still to discard after recording starts. The reader thread sets it again each time
     * start launches a new thread.
     */
    private int skipBytes;

    //capture raw PCM audio
    private boolean capturing = false;
    /**
     * Filled by the reader thread only while capturing is true, and emptied by startCapture and
     * stopCapture.
     */
    private ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();

    //for analyzing
    boolean errorDetected = false;

    // Consecutive bad frames; a comm error is reported on the third.
    int consecutiveErrors = 0;

    /**
     * The decoder is built here, so it is ready for the reader thread on the first start.
     */
    AudioReceiver(EmvSwipeController listener) {
        this.listener = listener;
        initDecoder();
    }

    void initDecoder() {
        decoder = new DecoderConfig(DecoderConfig.SignalType.SILENCE, DeviceQuirks.channelId, 44100, DeviceQuirks.outputSink, null, DeviceQuirks.retryCount);
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Returns at once if already running. The lock is held only while the recorder is replaced and
     * started; the reader thread is created after the lock is released.
     */
    void start() {
        synchronized (lock) {
            if (running) {
                return;
            }
            running = true;

            // Any recorder left from an earlier run is stopped before it is replaced. Failures are
            // ignored because the old object is not used again.
            try {
                if (recorder != null) {
                    recorder.stop();
                }
            } catch (Exception e) {
            }
            recorder = new AudioRecord(DeviceQuirks.channel, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // If the new recorder reports uninitialized, waits 200 ms and, if it is still
            // uninitialized, another 1000 ms. It then calls startRecording whatever the final
            // state is.
            if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // On IllegalStateException the recorder is released and running is cleared, so a later
            // start can try again. The exception then propagates to the caller.
            try {
                recorder.startRecording();
            } catch (IllegalStateException e) {
                recorder.release();
                recorder = null;
                running = false;
                throw e;
            }
        }

        readerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] buffer = new byte[4096];
                // Set each time the thread starts, so every new recording discards its first 26460
                // bytes before any decoding or capture.
                skipBytes = 26460;

                while (running) {
                    int read = recorder.read(buffer, 0, buffer.length);
                    if (skipBytes > 0) {
                        skipBytes -= read; // discard the start of the recording
                    } else if (read > 0) {
                        if (capturing) {
                            rawBuffer.write(buffer, 0, read);
                        }

                        // Samples are little-endian: the bytes 0x34 then 0x12 give 0x1234. The
                        // bound i < read - 1 stops before a lone trailing byte when read is odd.
                        int i = 0;
                        while (i < read - 1) {
                            short sample = (short) ((buffer[i] & 0xff) | ((buffer[i + 1] & 0xff) << 8));
                            i += 2;
                            byte[] decoded = null;
                            // getDecodedBytes is called only when processSample signals a finished
                            // frame. Otherwise decoded stays null and nothing more happens for
                            // this sample.
                            if (decoder.processSample(sample)) {
                                decoded = decoder.getDecodedBytes();
                            }
                            if (decoded != null) {
                                ParseResult result = ParseResult.SUCCESS;

                                if (decoded.length >= 4) {
                                    // Status frame: the CRC over bytes 0 to 2 must equal byte 3.
                                    // On success the frame is trimmed to those 4 bytes, dropping
                                    // anything the decoder returned after them.
                                    if (decoded[0] == (byte) 0xF1) { //STATUS
                                        byte[] checkCrc = new byte[3];
                                        System.arraycopy(decoded, 0, checkCrc, 0, checkCrc.length);
                                        if (Crc.compute(checkCrc) != decoded[checkCrc.length]) {
                                            result = ParseResult.CRC_ERROR;
                                        } else {
                                            checkCrc = decoded;
                                            decoded = new byte[4];
                                            System.arraycopy(checkCrc, 0, decoded, 0, decoded.length);
                                        }
                                    } else if (decoded.length >= 5) {
                                        // Long structured response: CMD SEQ LENH LENL DATA CRC
                                        int lenH, lenL, length;
                                        lenH = decoded[2] & 0xff;
                                        lenL = decoded[3] & 0xff;
                                        // The length is big-endian in bytes 2 and 3. For example,
                                        // 0x01 and 0x02 give 258, so the frame needs 263 bytes;
                                        // the CRC covers the first 262 and is compared with byte
                                        // 262. On success the frame is trimmed to 263 bytes.
                                        length = (lenH << 8) + lenL;

                                        if (decoded.length >= 5 + length) {
                                            byte[] checkCrc = new byte[5 + length - 1];
                                            System.arraycopy(decoded, 0, checkCrc, 0, checkCrc.length);
                                            if (Crc.compute(checkCrc) != decoded[checkCrc.length]) {
                                                result = ParseResult.CRC_ERROR;
                                            } else {
                                                checkCrc = decoded;
                                                decoded = new byte[5 + length];
                                                System.arraycopy(checkCrc, 0, decoded, 0, decoded.length);
                                            }
                                        } else if (decoded[0] == 0x51 && (decoded[1] & 0x80) != 0) { // 0x51 frame with high bit in the second byte: retry with a length one shorter
                                            // With the length one less (258 becomes 257), a CRC
                                            // mismatch here is reported as LENGTH_INCORRECT, not
                                            // CRC_ERROR.
                                            length--;
                                            if (decoded.length >= 5 + length) {
                                                byte[] checkCrc = new byte[5 + length - 1];
                                                System.arraycopy(decoded, 0, checkCrc, 0, checkCrc.length);
                                                if (Crc.compute(checkCrc) != decoded[checkCrc.length]) {
                                                    result = ParseResult.LENGTH_INCORRECT;
                                                } else {
                                                    checkCrc = decoded;
                                                    decoded = new byte[5 + length];
                                                    System.arraycopy(checkCrc, 0, decoded, 0, decoded.length);
                                                }
                                            } else {
                                                result = ParseResult.LENGTH_INCORRECT;
                                            }
                                        } else {
                                            result = ParseResult.LENGTH_INCORRECT;
                                        }
                                    } else {
                                        result = ParseResult.LENGTH_INCORRECT;
                                    }
                                } else {
                                    result = ParseResult.LENGTH_INCORRECT;
                                }

                                // This text serves as both the debug log line and the
                                // reportRawFrame argument. A failed frame is printed untrimmed,
                                // with a suffix naming the check result.
                                String printFrame = "in: " + HexUtil.toHex(decoded);
                                if (result == ParseResult.SUCCESS) {
                                    printFrame += " (CRC Success)";
                                } else {
                                    if (printFrame.toLowerCase(Locale.ENGLISH).startsWith("4b0000fe") || printFrame.toLowerCase(Locale.ENGLISH).startsWith("0212")) {
                                        errorDetected = true;
                                    }

                                    if (result == ParseResult.CRC_ERROR) {
                                        printFrame += " (CRC Error)";
                                    } else if (result == ParseResult.LENGTH_INCORRECT) {
                                        printFrame += " (Length Incorrect)";
                                    }
                                }
                                DebugLog.log(printFrame);
                                listener.reportRawFrame(printFrame);

                                // consecutiveErrors is reset only here, so failures separated by a
                                // success never add up to the report.
                                if (result == ParseResult.SUCCESS) {
                                    consecutiveErrors = 0;
                                    if (decoded[0] == (byte) 0xF1) {
                                        // The status event carries bytes 1 and 2 of the trimmed
                                        // 4-byte frame.
                                        DefaultKeyBlock block = new DefaultKeyBlock(decoded[1], decoded[2]);
                                        listener.handleEvent(block);
                                    } else {
                                        try {
                                            byte[] dataBytes;
                                            final byte[] bytes = decoded;
                                            int lenH, lenL, length;
                                            lenH = bytes[2] & 0xff;
                                            lenL = bytes[3] & 0xff;
                                            // Reads the length again from the trimmed frame and
                                            // copies that many bytes from offset 4. It then builds
                                            // a Command from bytes 0 and 1 plus that data. Any
                                            // exception here drops the frame without a report.
                                            length = (lenH << 8) + lenL;
                                            dataBytes = new byte[length];
                                            System.arraycopy(bytes, 4, dataBytes, 0, dataBytes.length);
                                            Command command = new Command(bytes[0], bytes[1], dataBytes);
                                            listener.sendMessage(command);
                                        } catch (Exception e) {
                                        }
                                    }
                                } else if (!DeviceQuirks.busy) {
                                    consecutiveErrors++;
                                    // Because this tests for equality, the error fires once on the
                                    // third failure. Later failures keep counting without
                                    // reporting again until a success resets the count.
                                    if (consecutiveErrors == 3) {
                                        listener.reportError(EmvSwipeController.ErrorCode.COMM_ERROR, "");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        readerThread.start();
    }

    /**
     * Clears any earlier capture before enabling it, so stopCapture returns only bytes read after
     * this call. Bytes discarded through skipBytes are never captured.
     */
    void startCapture() {
        rawBuffer.reset();
        capturing = true;
    }

    /**
     * Clears capturing first. It then pairs the buffered bytes in the same little-endian order the
     * reader uses and empties the buffer. With nothing captured it returns an empty array.
     */
    short[] stopCapture() { //short[] signed 16-bit little-endian samples
        capturing = false;
        byte[] bytes = rawBuffer.toByteArray();
        rawBuffer.reset();

        short[] shorts = new short[bytes.length / 2];
        for (int i = 0; i < bytes.length; i += 2) {
            shorts[i / 2] = (short) ((bytes[i] & 0xff) | ((bytes[i + 1] & 0xff) << 8));
        }

        return shorts;
    }

    /**
     * Clears running and waits for the reader thread to exit its loop, so the recorder is stopped
     * and released only after the last read. The join runs while holding the static lock, so a
     * concurrent start waits until teardown ends.
     */
    void stop() {
        synchronized (lock) {
            running = false;
            if (readerThread != null) {
                try {
                    readerThread.join();
                } catch (InterruptedException e) {
                }
            }

            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception e) {
                }
                recorder.release();
                recorder = null;
            }
        }
    }
}
