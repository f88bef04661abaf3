/*
 * Records mono 16-bit audio at 44100 Hz and feeds each sample to a decoder, passing decoded frames
 * to the controller. start opens the recorder under a static lock and spawns a reader thread that
 * loops while recording is true. stop clears that flag, joins the thread, then releases the
 * recorder. Between startCapture and takeSamples the raw bytes the thread reads are also copied,
 * and takeSamples returns them as shorts. resetDetector replaces the decoder with a fresh one.
 */
package com.bbpos.bbdevice001;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioRecorder extends StreamWorker {
    /**
     * Fifty times the platform minimum for the same rate, channel and encoding passed to
     * AudioRecord.
     */
    private static final int bufferSize;
    private static final Object lock;
    private DeviceController controller;
    private AudioRecord recorder;
    /**
     * The reader thread's loop condition; clearing it ends the loop after the current read
     * returns.
     */
    boolean recording;
    private Thread thread;
    private boolean capturing;
    private ByteArrayOutputStream captured;
    private DecoderConfig detector;
    boolean enabled;

    static {
        lock = new Object();
        bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2) * 50;
    }

    AudioRecorder(final DeviceController controller) {
        this.recording = false;
        this.capturing = false;
        this.captured = new ByteArrayOutputStream();
        this.enabled = false;
        this.controller = controller;
        this.resetDetector();
    }

    void resetDetector() {
        this.detector = new DecoderConfig(DecoderConfig.FrameMode.SILENCE,
                AudioConstants.decoderThreshold, 44100,
                AudioConstants.decoderWindowSize, null,
                AudioConstants.decoderTimeout);
    }

    @Override
    void start() {
        // A start while already recording does nothing, so a second reader thread is not spawned.
        if (this.recording) {
            return;
        }
        synchronized (AudioRecorder.lock) {
            this.recording = true;
            try {
                // Any earlier recorder is stopped and then replaced, not reused.
                if (this.recorder != null) {
                    this.recorder.stop();
                }
            } catch (Exception ex) {
            }
            this.recorder = new AudioRecord(AudioConstants.audioSource, 44100, 16, 2, AudioRecorder.bufferSize);
            // State 0 means not initialized; the code waits 200 ms, then a further second if still
            // not ready, and calls startRecording either way.
            if (this.recorder.getState() == 0) {
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (this.recorder.getState() == 0) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
            this.recorder.startRecording();
        }
        (this.thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                // Discard the first bytes read after recording starts
                int rpDelay = 26460;
                while (recording) {
                    int nSamples = recorder.read(buffer, 0, buffer.length);
                    // 26460 bytes is 13230 samples, or 0.3 s of this format; a read that crosses
                    // that mark is dropped whole because only the counter changes.
                    if (rpDelay > 0) {
                        rpDelay -= nSamples;
                    } else if (nSamples > 0) {
                        if (AudioRecorder.this.capturing) {
                            AudioRecorder.this.captured.write(buffer, 0, nSamples);
                        }
                        int i = 0;
                        // Samples are little-endian 16-bit, so each byte pair forms one short, and
                        // a trailing odd byte is skipped.
                        while (i < nSamples - 1) {
                            short x = (short) (((buffer[i] & 0xFF) << 0) | ((buffer[i + 1] & 0xFF) << 8));
                            // processSample returns true when a frame is complete; the decoded
                            // copy is wiped once the controller has used it.
                            if (AudioRecorder.this.detector.processSample(x)) {
                                controller.onResponseDetected();
                                byte[] response = AudioRecorder.this.detector.getDecodedData();
                                AudioRecorder.this.controller.onDataReceived(response);
                                ByteData.wipe(response);
                            }
                            // Checked once per sample, so the controller is notified for every
                            // sample while isDataValid stays true.
                            if (AudioRecorder.this.detector.isDataValid()) {
                                controller.onDecoderStateChanged();
                            }
                            i += 2;
                        }
                    }
                }
            }
        })).start();
    }

    @Override
    void stop() {
        synchronized (AudioRecorder.lock) {
            // Cleared before the join so the reader loop can exit; holding the lock keeps start
            // from opening a recorder meanwhile.
            this.recording = false;
            if (this.thread != null) {
                try {
                    this.thread.join();
                } catch (InterruptedException e2) {
                }
            }
            if (this.recorder != null) {
                try {
                    this.recorder.stop();
                } catch (Exception e) {
                }
                this.recorder.release();
                this.recorder = null;
                try {
                    // stop returns only half a second after the recorder is released.
                    Thread.sleep(500L);
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
        }
    }

    void startCapture() {
        this.captured.reset();
        this.capturing = true;
    }

    /**
     * Ends capture and converts the bytes to little-endian shorts, e.g. bytes 0x34, 0x12 give
     * 0x1234.
     */
    short[] takeSamples() {
        this.capturing = false;
        byte[] bytes = this.captured.toByteArray();
        this.captured.reset();
        short[] samples = new short[bytes.length / 2];
        int i = 0;
        while (i < bytes.length) {
            samples[i / 2] = (short) (((bytes[i] & 0xFF) << 0) | ((bytes[i + 1] & 0xFF) << 8));
            i += 2;
        }
        return samples;
    }
}
