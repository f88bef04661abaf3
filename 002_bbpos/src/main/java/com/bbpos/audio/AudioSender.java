/*
 * Turns outgoing KeyBlock messages into 8-bit stereo PCM at 44100 Hz and plays them through an
 * AudioTrack. A SendThread drains a queue guarded by queueLock. At most one Command may be
 * outstanding: dispatch records it as lastDataMessage, and each playback arms a ResponseTimeout
 * thread that re-queues a copy unless handleStatus or clearPending cancels it first. Retries are
 * counted in retryCount and, after a limit, end in an error report, a cancel result or a notify on
 * EmvSwipeController.lock. DeviceQuirks.busy2 selects between one long-lived streaming track and a
 * fresh static track per message.
 */
package com.bbpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

final class AudioSender {
    static final byte[] MAGIC_BYTES = { (byte) 0xc4, 0x4b, (byte) 0x86, 0x6e };
    static final byte[] tailBytes = { 0x64, 0x64, 0x69, 0x6e, 0x67, 0x00 };

    // Messages waiting for the send thread, including retransmissions.
    private ArrayList<KeyBlock> queue = new ArrayList<KeyBlock>();

    private AudioTrack track;
    /**
     * trackLock serializes playback and volume changes. queueLock guards the queue and is the
     * monitor the send thread waits on.
     */
    private final Object trackLock = new Object();
    private final Object queueLock = new Object();

    private EmvSwipeController listener;
    private Context context;
    private SendThread sendThread;
    /**
     * The Command awaiting its status reply. While it is non-null, enqueue rejects further
     * Commands, and every playback re-arms its timeout.
     */
    private Command lastDataMessage;
    private ResponseTimeout timeoutThread;
    /**
     * When set, playBytes raises the target volume by 4 steps, capped at the stream maximum.
     */
    private boolean volumeBoost;
    /**
     * Retransmissions of the current message. enqueue clears it; retransmit and the timeout raise
     * it.
     */
    private int retryCount;
    /**
     * Set by suspend and cleared when a new Command is enqueued. While it is set, only one retry
     * is allowed before the waiter on EmvSwipeController.lock is notified.
     */
    private boolean suspended = false;

    /**
     * In streaming mode the track is created and started here, so later writes only append data.
     */
    AudioSender(EmvSwipeController listener, Context context) {
        this.listener = listener;
        this.context = context;

        if (DeviceQuirks.busy2) {
            if (track != null) {
                try {
                    track.stop(); //may or may not have been started
                    track.flush();
                    track.release();
                } catch (Exception e) {}
            }

            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            try {
                //AudioTrack(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
                track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
                track.setStereoVolume(1f, 1f);
                track.play();
            } catch (Exception e) {}
        }
    }

    /**
     * Cancels any running timeout before playing, since playBytes arms a new one afterwards. A
     * non-Command message leaves lastDataMessage unchanged, so playing it still re-arms the
     * timeout of a pending Command.
     */
    private void dispatch(KeyBlock message) {
        if (timeoutThread != null) {
            timeoutThread.cancel();
            timeoutThread = null;
        }

        if (message instanceof Command) {
            lastDataMessage = (Command) message;
        }

        playBytes(message.getBytes());
    }

    /**
     * Sets the music volume to the maximum minus DeviceQuirks.attempt: with a maximum of 15 and
     * attempt 3 the target is 12, or 15 with the boost (12 + 4, capped at 15). If the system does
     * not apply the value, a volume warning is reported and the same value is set again with the
     * volume UI shown.
     */
    private void playBytes(byte[] outBytes) {
        synchronized (trackLock) {
            AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int origVolume = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - DeviceQuirks.attempt;
            if (volumeBoost) {
                origVolume = Math.min(mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), origVolume + 4);
            }
            mgr.setStreamVolume(AudioManager.STREAM_MUSIC, origVolume, 0);
            int actualVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (actualVolume != origVolume) {
                listener.reportError(EmvSwipeController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, "");
                mgr.setStreamVolume(AudioManager.STREAM_MUSIC, origVolume, AudioManager.FLAG_SHOW_UI);
            }

            if (!DeviceQuirks.busy2) {
                if (track != null) {
                    try {
                        track.stop();
                        track.release();
                        track = null;
                    } catch (Exception e) {
                    }
                }

                // A static track must hold the whole waveform, so the buffer is at least the
                // message length.
                int bufferSize = Math.max(AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT), outBytes.length);
                track = new AudioTrack (
                        AudioManager.STREAM_MUSIC,
                        44100,
                        AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_8BIT,
                        bufferSize,
                        AudioTrack.MODE_STATIC);
                track.setStereoVolume(1f, 1f);
                track.write(outBytes, 0, outBytes.length);
                try {
                    track.play();
                } catch (Exception e) {}

                try {
                    /** Now let's wait for the length of the audio waveform */
                    double secs = 1000.0 * outBytes.length / 88200.0;
                    int ms = (int) Math.ceil(secs);
                    Thread.sleep(ms + 30);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                // In streaming mode the bytes are appended to the already playing track, and no
                // wait follows.
                try {
                    track.write(outBytes, 0, outBytes.length);
                } catch (Exception e) {}
            }
        }

        // Runs outside trackLock. While a Command is pending, its timeout is re-armed after every
        // playback, including retransmissions and non-Command messages.
        if (lastDataMessage != null && lastDataMessage instanceof Command) {
            startTimeout(lastDataMessage); // restart the response timeout for the pending command
        }
    }

    /**
     * Replaces any running timeout with a new one that holds a clone. For any code other than
     * 0x50, setSequence sets the clone's sequence byte to 0x01, so a retransmission carries that
     * value instead of the original one.
     */
    private void startTimeout(Command pinBlock) {
        if (timeoutThread != null) {
            timeoutThread.cancel();
            timeoutThread = null;
        }
        Command copy = (Command) pinBlock.clone(); // the copy is what gets retransmitted on timeout
        if (copy.getCode() != 0x50) {
            copy.setSequence((byte) 0x01);
        }
        timeoutThread = new ResponseTimeout(copy);
        timeoutThread.start();
    }

    /**
     * Recreates the AudioTrack; in streaming mode a new one is started.
     */
    void resetAudioTrack() {
        if (track != null)
            try {
                track.stop();
                track.release();
                track = null;
            } catch (Exception e) {
            }

        // In static mode the track stays null here, and playBytes builds one for each message.
        if (DeviceQuirks.busy2){
            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.setStereoVolume(1f, 1f);
            track.play();
        }
    }

    /**
     * Returns false for a Command while another is pending; any other KeyBlock is queued. Each
     * accepted message resets retryCount to 0, and a Command also clears suspended.
     */
    boolean enqueue(KeyBlock message) {
        if (lastDataMessage != null && message instanceof Command) {
            return false; // only one data packet may be pending
        } else {
            if (message instanceof Command) {
                suspended = false;
            }
            retryCount = 0;
            synchronized (queueLock) {
                queue.add(message);
                queueLock.notify();
            }
            return true;
        }
    }

    /**
     * Drops the pending Command and its timeout first. When suspended, the first call re-queues
     * and a second call notifies the waiter on EmvSwipeController.lock instead. Otherwise the
     * first four calls re-queue and the fifth reports CRC_ERROR.
     */
    void retransmit(KeyBlock cmd) {
        clearPending();

        if (suspended) {
            if (retryCount >= 1) {
                synchronized (EmvSwipeController.lock) {
                    EmvSwipeController.lock.notify();
                }
            } else {
                retryCount++;
                synchronized (queueLock) {
                    queue.add(cmd);
                    queueLock.notify();
                }
            }
        } else {
            if (retryCount >= 4) {
                listener.reportError(EmvSwipeController.ErrorCode.CRC_ERROR, "");
            } else {
                retryCount++;
                synchronized (queueLock) {
                    queue.add(cmd);
                    queueLock.notify();
                }
            }
        }
    }

    void suspend() {
        suspended = true;
    }

    /**
     * Returns 0xff when no Command is pending.
     */
    byte getLastCode() {
        if (lastDataMessage != null) {
            return lastDataMessage.getCode();
        } else {
            return (byte) 0xff;
        }
    }

    void clearPending() {
        lastDataMessage = null;

        if (timeoutThread != null) {
            timeoutThread.cancel();
            timeoutThread = null;
        }
    }

    /**
     * Clears the pending Command when the status code equals its code, or when status 0x86 answers
     * a pending 0x87. It also clears whenever the status flags equal 0xf1, even with nothing
     * pending.
     */
    void handleStatus(DefaultKeyBlock status) {
        if (lastDataMessage != null &&
                ((status.getCode() == lastDataMessage.getCode()) || (status.getCode() == (byte) 0x86 && lastDataMessage.getCode() == (byte) 0x87))
                || status.getFlags() == (byte) 0xf1) {
            clearPending();
        }
    }

    /**
     * Plays the pending Command again directly, bypassing the queue and without touching
     * retryCount.
     */
    void resendLast() {
        if (lastDataMessage != null) {
            if (timeoutThread != null) {
                timeoutThread.cancel();
                timeoutThread = null;
            }
            dispatch(lastDataMessage);
        }
    }

    /**
     * Stops any earlier send thread first, so only the new thread drains the queue. The queue
     * itself is kept, so messages added before start are sent once the thread runs. A Command
     * still pending gets a fresh timeout.
     */
    void start() {
        stop();

        sendThread = new SendThread();
        sendThread.start();

        if (DeviceQuirks.busy2) {
            if (track != null) {
                try {
                    track.stop();
                    track.release();
                } catch (Exception e) {
                }
            }
            int bufferSize = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT);
            track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, bufferSize, AudioTrack.MODE_STREAM);
            track.setStereoVolume(1f, 1f);
            track.play();
        }

        if (lastDataMessage != null) {
            startTimeout(lastDataMessage);
        }
    }

    /**
     * Cancels the thread, wakes it if it is waiting, then clears the pending Command. Queued
     * messages stay for the next start.
     */
    void stop() {
        if (sendThread != null) {
            sendThread.cancel();
            synchronized (queueLock) {
                queueLock.notify();
            }
            sendThread = null;
        }
        clearPending();
    }

    void toggleVolumeBoost() {
        volumeBoost = !volumeBoost;
    }

    void resetVolumeBoost() {
        volumeBoost = false;
    }

    /**
     * One-shot thread per pending Command. cancel only sets a flag that is checked after the
     * sleep, so a cancelled timeout still sleeps its full time and then does nothing.
     */
    class ResponseTimeout extends Thread {
        private Command message;
        private boolean cancelled = false;

        ResponseTimeout(Command outStream) {
            this.message = outStream;
        }

        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Waits 2000 ms under DeviceQuirks.busy, 1500 ms when the data exceeds 200 bytes, and
            // 1000 ms otherwise.
            int howLong = 1000;
            if (DeviceQuirks.busy) {
                howLong = 2000;
            }
            else if (message.getData() != null) {
                if (message.getData().length > 200) {
                    howLong = 1500;
                }
            }

            try {
                Thread.sleep(howLong); //wait time here
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (cancelled) {
                return;
            } else if (suspended) {
                if (retryCount >= 1) {
                    synchronized (EmvSwipeController.lock) {
                        EmvSwipeController.lock.notify();
                    }
                    clearPending();
                } else {
                    toggleVolumeBoost();
                    retryCount++;
                    synchronized (queueLock) {
                        queue.add(message);
                        queueLock.notify();
                    }
                }
            } else if (DeviceQuirks.busy) {
                clearPending();
                synchronized (EmvSwipeController.lock) {
                    EmvSwipeController.lock.notify();
                }
                DeviceQuirks.notifyResult(false);
            } else if (retryCount >= 4) {
                if (EmvSwipeController.reportCrcOnTimeout) {
                    listener.reportError(EmvSwipeController.ErrorCode.CRC_ERROR, "");
                } else {
                    // This branch reads the code of the timed-out message. 0x7e gets a
                    // cancel result. A 0x50 timeout also wakes the waiter on
                    // EmvSwipeController.lock before TIMEOUT is reported.
                    if (message.getCode() == (byte) 0x7e) {
                        listener.onReturnCancelCheckCardResult(false);
                    } else {
                        if (message.getCode() == 0x50) {
                            synchronized (EmvSwipeController.lock) {
                                EmvSwipeController.lock.notify();
                            }
                        }
                        listener.reportError(EmvSwipeController.ErrorCode.TIMEOUT, "");
                    }
                }
                clearPending();
            } else {
                // Queues the copy made in startTimeout. dispatch records it as the pending Command
                // again, and its playback arms a new timeout.
                toggleVolumeBoost();
                retryCount++;
                synchronized (queueLock) {
                    queue.add(message);
                    queueLock.notify();
                }
            }
        }
    }

    /**
     * Waits on queueLock while the queue is empty, then takes the oldest message and dispatches it
     * outside the lock, so new messages can be queued during playback. A cancel wakes the wait
     * through the notify in stop.
     */
    class SendThread extends Thread {
        private boolean cancelled = false;

        private void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            while (true) {
                if (cancelled) {
                    break;
                }

                KeyBlock next = null;
                synchronized (queueLock) {
                    while (!cancelled && queue.size() <= 0) {
                        try {
                            queueLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!cancelled) {
                        next = queue.remove(0);
                    }
                }

                if (next != null) {
                    dispatch(next);
                }
            }
        }
    }
}
