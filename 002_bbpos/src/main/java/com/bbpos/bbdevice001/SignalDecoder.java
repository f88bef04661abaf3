/*
 * Turns a stream of demodulated bits into framed byte messages, using two 2048-byte buffers so a
 * finished frame can be read while the next one fills. The caller drives the frame through
 * setState (PREAMBLE, then DATA, then IDLE) and feeds bits with writeBit, which packs them
 * most-significant bit first. In SILENCE mode a frame ends when the state drops from DATA to IDLE;
 * in LENGTH mode processSymbol reads a header byte and a length field and ends the frame once
 * enough bytes arrive. A finished frame is swapped into readyBuffer and flagged by bufferReady
 * until getDecoded copies it out. Timing thresholds are fixed fractions of the samples-per-bit
 * ratio and are recomputed whenever either rate changes.
 */
package com.bbpos.bbdevice001;

final class SignalDecoder {

    static {
        byte[] startSequence = {-73, 65, -80, 68};
    }

    enum State {
        IDLE,
        PREAMBLE,
        DATA
    }

    private State state;
    // Samples per bit: source rate divided by target rate
    private double sampleRatio;
    /**
     * Set when a frame has been swapped into readyBuffer; while it stays true, processSymbol and
     * setState do not swap in another frame.
     */
    boolean bufferReady;
    private byte[] primaryBuffer;
    private byte[] secondaryBuffer;
    private byte[] currentBuffer;
    private byte[] readyBuffer;
    private int writePos;
    private int decodedLength;
    private int payloadLength;
    private int preambleLength;
    /**
     * Single set bit marking where the next bit lands in currentBuffer[writePos]; it starts at
     * 0x80, so bits fill each byte from the top.
     */
    private byte bitMask;
    private DecoderConfig.FrameMode mode;
    private int sourceRate;
    private int targetRate;
    /**
     * Header table: offset is matched against the first byte, maxValue becomes the preamble
     * length, length is the index of the length field and minValue is its byte count.
     */
    private ToneParams[] rules;
    private double shortTiming;
    private double shortMidTiming;
    private double midTiming;
    private double longTiming;
    private double longerTiming;
    private double longestTiming;
    private double extraTiming;
    double maxTiming;
    /**
     * False while the first byte is written and true once bits of the second byte arrive; entering
     * DATA or calling getDecoded clears it.
     */
    boolean pending;

    /**
     * Allocates fresh buffers and nulls readyBuffer, so any uncollected frame is lost; mode, rates
     * and rules are kept.
     */
    void reset() {
        this.state = State.IDLE;
        this.primaryBuffer = new byte[2048];
        this.secondaryBuffer = new byte[2048];
        this.currentBuffer = this.primaryBuffer;
        this.readyBuffer = null;
        this.writePos = 0;
        this.decodedLength = 0;
        this.bitMask = Byte.MIN_VALUE;
        this.bufferReady = false;
        this.payloadLength = 0;
        this.preambleLength = 0;
        this.pending = false;
    }

    /**
     * Runs after each completed byte, so writePos is the count of full bytes and byte 0 is always
     * the header. It returns true only when it hands a finished frame off.
     */
    private boolean processSymbol() {
        int symbol = this.currentBuffer[0] & 255;
        int i;
        if (this.writePos == 1) {
            Boolean found = false;
            for (ToneParams rule : this.rules) {
                if (symbol == rule.offset) {
                    this.preambleLength = rule.maxValue;
                    found = true;
                    break;
                }
            }
            if (!found) {
                setState(State.IDLE);
            }
        } else {
            if (this.writePos == 4) {
                // Little-endian payload length read from the frame header
                for (ToneParams rule : this.rules) {
                    if (symbol == rule.offset) {
                        this.payloadLength = 0;
                        for (i = 0; i < rule.minValue; i++) {
                            // Example: minValue 2 with bytes 0x10, 0x02 gives 0x10 | (0x02 << 8) =
                            // 528.
                            this.payloadLength |= (this.currentBuffer[rule.length + i] & 255) << (i * 8);
                        }
                        // The frame must fit in the 2048-byte buffer after the preamble; a
                        // four-byte field with its top bit set gives a negative length and is also
                        // rejected.
                        if (this.payloadLength < 0 || this.payloadLength > this.currentBuffer.length - this.preambleLength) {
                            setState(State.IDLE);
                        }
                        break;
                    }
                }
            } else if (this.writePos > 4 && this.writePos >= this.preambleLength + this.payloadLength) {
                setState(State.IDLE);
                // If the previous frame is still uncollected, these bytes are discarded by the
                // move to IDLE above.
                if (!this.bufferReady) {
                    if (this.currentBuffer == this.primaryBuffer) {
                        this.currentBuffer = this.secondaryBuffer;
                        this.readyBuffer = this.primaryBuffer;
                    } else {
                        this.currentBuffer = this.primaryBuffer;
                        this.readyBuffer = this.secondaryBuffer;
                    }
                    this.bufferReady = true;
                    this.writePos = 0;
                    this.bitMask = Byte.MIN_VALUE;
                    this.decodedLength = this.preambleLength + this.payloadLength;
                    return true;
                }
            }
        }
        return false;
    }

    private void computeThresholds() {
        // Example: 44100 / 2205 gives 20 samples per bit, so short is 5, longer is 25 and max is
        // 120.
        this.shortTiming = getBitPeriod() * 0.25d;
        this.shortMidTiming = getBitPeriod() * 0.40d;
        getBitPeriod();
        getBitPeriod();
        this.midTiming = getBitPeriod() * 0.6d;
        this.longTiming = getBitPeriod() * 0.75d;
        this.longerTiming = getBitPeriod() * 1.25d;
        this.longestTiming = getBitPeriod() * 1.75d;
        this.extraTiming = getBitPeriod() * 2.25d;
        this.maxTiming = getBitPeriod() * 6.0d;
    }

    double getShortTiming() {
        return this.shortTiming;
    }

    double getLongestTiming() {return this.longestTiming;}

    SignalDecoder.State getState() {
        return this.state;
    }

    DecoderConfig.FrameMode getMode() {
        return this.mode;
    }

    double getLongerTiming() {
        return this.longerTiming;
    }

    double getBitPeriod() {
        return this.sampleRatio;
    }

    double getShortMidTiming() {
        return this.shortMidTiming;
    }

    double getMidTiming() {
        return this.midTiming;
    }

    double getLongTiming() {
        return this.longTiming;
    }

    double getExtraTiming() {
        return this.extraTiming;
    }

    /**
     * Values other than 0 or 1 leave the bit unchanged but still advance the mask.
     */
    void writeBit(byte bit) {
        if (bit == 0) {
            currentBuffer[this.writePos] = (byte) (this.currentBuffer[this.writePos] & ~this.bitMask);
        } else if (bit == 1) {
            this.currentBuffer[this.writePos] = (byte) (this.currentBuffer[this.writePos] | this.bitMask);
        }
        // A byte shifts with its sign bit copied, so 0x80 (-128) becomes 0xC0; the mask with 127
        // then clears the top bit, giving 0x40.
        this.bitMask = (byte) (this.bitMask >> 1);
        this.bitMask = (byte) (this.bitMask & 127);
        if (this.writePos < 2) {
            if (this.writePos == 0) {
                this.pending = false;
            } else if (this.writePos == 1) {
                byte header = this.currentBuffer[0];
                this.pending = true;
            }
        }
        // The mask reaches zero after eight bits, which completes the byte.
        if (this.bitMask == (byte) 0) {
            this.bitMask = Byte.MIN_VALUE;
            // Position stops at the last index, so an overlong frame keeps overwriting byte 2047
            // instead of going past the end.
            if (this.writePos < 2047) {
                this.writePos++;
            }
            if (this.mode != DecoderConfig.FrameMode.SILENCE && this.mode == DecoderConfig.FrameMode.LENGTH && this.rules != null) {
                processSymbol();
            }
        }
    }

    /**
     * Side effects run only when the state really changes; setting the same state again does
     * nothing.
     */
    void setState(State nextState) {
        State prev = this.state;
        if (nextState != this.state) {
            this.state = nextState;
            if (this.state == State.IDLE) {
                if (this.mode == DecoderConfig.FrameMode.SILENCE) {
                    // The decoded length counts whole bytes only, so bits of a partly filled last
                    // byte are dropped.
                    if (prev == State.DATA && !this.bufferReady) {
                        if (this.currentBuffer == this.primaryBuffer) {
                            this.currentBuffer = this.secondaryBuffer;
                            this.readyBuffer = this.primaryBuffer;
                        } else {
                            this.currentBuffer = this.primaryBuffer;
                            this.readyBuffer = this.secondaryBuffer;
                        }
                        this.bufferReady = true;
                        this.decodedLength = this.writePos;
                        this.writePos = 0;
                        this.bitMask = Byte.MIN_VALUE;
                    }
                } else if (this.mode == DecoderConfig.FrameMode.LENGTH) {
                }
                // Any move to IDLE throws away the progress on the frame being filled.
                this.writePos = 0;
                this.bitMask = Byte.MIN_VALUE;
            } else if (this.state == State.PREAMBLE) {
                // Clearing bufferReady here means a frame not yet taken by getDecoded can be
                // replaced by the next one.
                this.bufferReady = false;
                this.payloadLength = 0;
                this.preambleLength = 0;
                this.writePos = 0;
                this.bitMask = Byte.MIN_VALUE;
            } else if (this.state == State.DATA) {
                this.pending = false;
            }
        }
        if (prev != this.state && ((prev != State.IDLE || this.state != State.PREAMBLE) && ((prev != State.PREAMBLE || this.state != State.DATA) && ((prev != State.DATA || this.state != State.IDLE) && prev == State.PREAMBLE)))) {
            State state2 = State.IDLE;
        }
    }

    /**
     * Call only while bufferReady is true; before the first frame readyBuffer is null and
     * System.arraycopy throws NullPointerException.
     */
    byte[] getDecoded() {
        byte[] result = new byte[this.decodedLength];
        System.arraycopy(this.readyBuffer, 0, result, 0, this.decodedLength);
        this.bufferReady = false;
        this.pending = false;
        return result;
    }

    void setMode(DecoderConfig.FrameMode mode2) {
        this.mode = mode2;
    }

    /**
     * Floating-point division means a rate of 0 gives an infinite or NaN ratio rather than an
     * exception.
     */
    void setTargetRate(int targetPeriod) {
        this.targetRate = targetPeriod;
        this.sampleRatio = (double) this.sourceRate / this.targetRate;
        computeThresholds();
    }

    void setSourceRate(int sourceRate2) {
        this.sourceRate = sourceRate2;
        this.sampleRatio = (double) this.sourceRate / this.targetRate;
        computeThresholds();
    }

    /**
     * The source rate is 44100 unless exactly 16000 is passed; any other value is ignored. The
     * final reset() reallocates the buffers set up above.
     */
    public SignalDecoder(DecoderConfig.FrameMode mode2, int targetRate2, int sourceRate2, ToneParams[] params) {
        this.state = State.IDLE;
        this.bufferReady = false;
        this.primaryBuffer = new byte[2048];
        this.secondaryBuffer = new byte[2048];
        this.currentBuffer = this.primaryBuffer;
        this.readyBuffer = null;
        this.writePos = 0;
        this.decodedLength = 0;
        this.payloadLength = 0;
        this.preambleLength = 0;
        this.bitMask = Byte.MIN_VALUE;
        this.rules = params;
        setMode(mode2);
        this.sourceRate = 44100;
        setTargetRate(targetRate2);
        if (sourceRate2 == 16000) {
            setSourceRate(sourceRate2);
        }
        reset();
    }
}
