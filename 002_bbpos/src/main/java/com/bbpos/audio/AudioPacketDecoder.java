/*
 * Packs a stream of decoded bits into byte frames and hands each finished frame over through a
 * pair of alternating buffers. Callers feed bits one at a time to appendBit. A state machine of
 * IDLE, PREAMBLE and DATA, driven by setState, decides where a frame ends. In SILENCE mode a frame
 * ends when the state goes from DATA to IDLE. In LENGTH mode processTonePhase reads the header and
 * payload lengths through the tone table and ends the frame once enough bytes arrive. A finished
 * frame sets frameReady and must be taken with extractFrame before another can be stored.
 */
package com.bbpos.audio;

final class AudioPacketDecoder {

    enum State {
        IDLE,
        PREAMBLE,
        DATA
    }

    static final byte[] magicBytes = {(byte) 0xb7, (byte) 0x41, (byte) 0xB0, (byte) 0x44};
    private State state = State.IDLE;
    private DecoderConfig.SignalType mode;
    private double sampleRatio;
    private int targetRate;
    private int sourceRate;
    private boolean frameReady = false;
    /**
     * Bits fill currentBuffer while otherBuffer holds the last finished frame; both hold 2048
     * bytes.
     */
    private byte[] bufferA = new byte[0x0800];
    private byte[] bufferB = new byte[0x0800];
    private byte[] currentBuffer = bufferA;
    private byte[] otherBuffer = null;


    private int bufferPos = 0;
    private int frameLength = 0;
    private int payloadLength = 0;
    private int headerLength = 0;
    /**
     * -128 is 0x80, the top bit, so bits are packed most significant first; after eight shifts the
     * mask reaches zero.
     */
    private byte bitMask = -128;
    private ToneSpec[] toneTable;
    private double scaleQuarter;
    private double scaleTwoFifths;
    private double scaleSixTenths;
    private double scaleThreeQuarters;
    private double scaleFiveQuarters;
    private double scaleSevenQuarters;
    private double scaleNineQuarters;
    private double scaleSix;

    /**
     * The source rate starts at 44100 and is replaced only when 16000 is passed; any other value
     * is ignored. For example, 44100 with a target of 22050 gives a sample ratio of 2.0.
     */
    public AudioPacketDecoder(DecoderConfig.SignalType analyzeSignalThroughLengthOrSilence, int targetRate, int sourceRate, ToneSpec[] tone) {
        this.toneTable = tone;
        this.setMode(analyzeSignalThroughLengthOrSilence);
        this.sourceRate = 44100;
        this.setTargetRate(targetRate);
        if (sourceRate == 16000) {
            this.setSourceRate(sourceRate);
        }
        this.reset();
    }

    /**
     * Runs after each completed byte in LENGTH mode, with bufferPos equal to the number of bytes
     * written. At one byte it checks the packet type and drops to IDLE if the type is unknown. At
     * four bytes it reads the payload length. Once headerLength plus payloadLength bytes are
     * present it finishes the frame. Returns true only when a frame is handed over.
     */
    private boolean processTonePhase() {
        int segValue = currentBuffer[0] & 0xFF;
        int j;
        if (bufferPos == 1) {
            // First byte identifies the packet type; look up its header length
            Boolean isTone = Boolean.valueOf(false);
            ToneSpec[] tones = toneTable;
            int count = tones.length;

            for (int index = 0; index < count; ++index) {
                ToneSpec t = tones[index];
                if (segValue == t.packetType) {
                    headerLength = t.headerLength;
                    isTone = Boolean.valueOf(true);
                    break;
                }
            }

            if (!isTone.booleanValue()) {
                setState(State.IDLE);
            }

            return false;
        } else if (bufferPos == 4) {
            ToneSpec[] tones = toneTable;
            int count = tones.length;

            for (int index = 0; index < count; ++index) {
                ToneSpec t = tones[index];
                if (segValue == t.packetType) {
                    payloadLength = 0;

                    // Payload length is stored little-endian in the header
                    for (j = 0; j < t.lengthSize; ++j) {
                        byte val = currentBuffer[t.lengthOffset + j];
                        // Example: with lengthSize 2 and bytes 0x10, 0x02, the result is 0x10 |
                        // 0x02 << 8, which is 0x0210 or 528.
                        payloadLength |= (val & 0xFF) << j * 8;
                    }

                    // A four-byte length with its top bit set comes out negative. Any length that
                    // would not fit in the buffer after the header is rejected.
                    if (payloadLength < 0 || payloadLength > currentBuffer.length - headerLength) {
                        setState(State.IDLE);
                    }

                    return false;
                }
            }

            return false;
        } else if (bufferPos > 4 && bufferPos >= headerLength + payloadLength) {
            setState(State.IDLE);
            // The swap leaves the finished bytes in otherBuffer for extractFrame, and the next
            // frame is written into the other array.
            if (!frameReady) {
                if (currentBuffer == bufferA) {
                    currentBuffer = bufferB;
                    otherBuffer = bufferA;
                } else {
                    currentBuffer = bufferA;
                    otherBuffer = bufferB;
                }

                frameReady = true;
                bufferPos = 0;
                bitMask = -128;
                frameLength = headerLength + payloadLength;
                return true;
            }
        }

        return false;
    }

    /**
     * Each factor is sampleRatio times a fixed multiplier; a ratio of 4.0 gives scaleQuarter 1.0
     * and scaleSix 24.0. Both rate setters call this, so the factors follow every change of ratio.
     */
    private void updateScaleFactors() {
        scaleQuarter = getSampleRatio() * 0.25D;
        scaleTwoFifths = getSampleRatio() * 0.4D;
        getSampleRatio();
        getSampleRatio();
        scaleSixTenths = getSampleRatio() * 0.6D;
        scaleThreeQuarters = getSampleRatio() * 0.75D;
        scaleFiveQuarters = getSampleRatio() * 1.25D;
        scaleSevenQuarters = getSampleRatio() * 1.75D;
        scaleNineQuarters = getSampleRatio() * 2.25D;
        scaleSix = getSampleRatio() * 6.0D;
    }

    State getState() {
        return state;
    }

    DecoderConfig.SignalType getMode() {
        return mode;
    }

    double getSampleRatio() {
        return sampleRatio;
    }

    boolean isFrameReady() {
        return frameReady;
    }

    int getTargetRate() {
        return targetRate;
    }

    double getScaleQuarter() {
        return scaleQuarter;
    }

    double getScaleTwoFifths() {
        return scaleTwoFifths;
    }

    double getScaleSixTenths() {
        return scaleSixTenths;
    }

    double getScaleThreeQuarters() {
        return scaleThreeQuarters;
    }

    double getScaleFiveQuarters() {
        return scaleFiveQuarters;
    }

    double getScaleSevenQuarters() {
        return scaleSevenQuarters;
    }

    double getScaleNineQuarters() {
        return scaleNineQuarters;
    }

    double getScaleSix() {
        return scaleSix;
    }

    /**
     * Allocates new buffers, so any finished frame not yet extracted is lost.
     */
    void reset() {
        state = State.IDLE;
        bufferA = new byte[0x0800];
        bufferB = new byte[0x0800];
        currentBuffer = bufferA;
        otherBuffer = null;
        bufferPos = 0;
        frameLength = 0;
        bitMask = -0x80;
        frameReady = false;
        payloadLength = 0;
        headerLength = 0;
    }


    /**
     * Values other than 0 or 1 leave the bit as it was but still advance the mask.
     */
    void appendBit(byte bit) {
        if (bit == 0) {
            currentBuffer[bufferPos] &= ~bitMask;
        } else if (bit == 1) {
            currentBuffer[bufferPos] |= bitMask;
        }

        bitMask >>= 1;
        // The shift promotes the byte to int with its sign, so 0x80 becomes 0xC0. Clearing the top
        // bit gives 0x40, then 0x20, and so on down to 0.
        bitMask &= 0x7F;

        if (bufferPos < 2 && bufferPos != 0 && bufferPos == 1) {
            byte firstByte = currentBuffer[0];
        }

        if (bitMask == 0) {
            bitMask = -0x80;

            // The position stops at index 2047, so overlong input keeps rewriting the last byte
            // instead of running past the array.
            if (bufferPos < 0x07FF) {
                ++bufferPos;
            }

            // Length-based framing runs only in LENGTH mode with a tone table; SILENCE mode ends
            // frames through setState.
            if (mode != DecoderConfig.SignalType.SILENCE &&
                    mode == DecoderConfig.SignalType.LENGTH &&
                    toneTable != null) {
                processTonePhase();
            }
        }

    }

    /**
     * In SILENCE mode, going from DATA to IDLE finishes a frame of bufferPos bytes, provided the
     * previous frame was taken. Any entry into IDLE resets the write position. Entering PREAMBLE
     * clears frameReady and both lengths.
     */
    void setState(State newState) {
        State oldState = state;
        if (newState != oldState) {
            state = newState;
            if (state == State.IDLE) {
                if (mode == DecoderConfig.SignalType.SILENCE) {
                    if (oldState == State.DATA && !frameReady) {
                        if (currentBuffer == bufferA) {
                            currentBuffer = bufferB;
                            otherBuffer = bufferA;
                        } else {
                            currentBuffer = bufferA;
                            otherBuffer = bufferB;
                        }

                        frameReady = true;
                        frameLength = bufferPos;
                        bufferPos = 0;
                        bitMask = -0x80;
                    }
                } else {
                }

                bufferPos = 0;
                bitMask = -0x80;
            } else if (state == State.PREAMBLE) {
                frameReady = false;
                payloadLength = 0;
                headerLength = 0;
                bufferPos = 0;
                bitMask = -0x80;
            } else {
            }
        }

        if (oldState != state &&
                (oldState != State.IDLE || state != State.PREAMBLE) &&
                (oldState != State.PREAMBLE || state != State.DATA) &&
                (oldState != State.DATA || state != State.IDLE)) {
            if (oldState == State.PREAMBLE) {
                State fallbackState = State.IDLE;
            }
        }
    }


    /**
     * Copies frameLength bytes from otherBuffer, so callers should check isFrameReady first.
     * Clearing the flag lets the next frame be stored.
     */
    byte[] extractFrame() {
        byte[] frame = new byte[frameLength];
        System.arraycopy(otherBuffer, 0, frame, 0, frameLength);
        frameReady = false;
        return frame;
    }


    void setMode(DecoderConfig.SignalType mode) {
        this.mode = mode;
    }

    void setTargetRate(int targetRate) {
        this.targetRate = targetRate;
        // Uses the current sourceRate. Calling this before setSourceRate therefore divides the
        // default 44100 by the new target.
        sampleRatio = (double) sourceRate / this.targetRate;
        updateScaleFactors();
    }

    void setSourceRate(int sourceRate) {
        this.sourceRate = sourceRate;
        sampleRatio = (double) this.sourceRate / targetRate;
        updateScaleFactors();
    }
}
