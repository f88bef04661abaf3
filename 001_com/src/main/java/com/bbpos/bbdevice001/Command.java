/*
 * One type serves both directions: the frame constructor parses a reply, and the field constructor
 * builds a command that toBytes turns into a frame with its length and checksum. getStatus and
 * getBatteryStatus split the status byte into its two nibbles, and copy shares the code and
 * payload arrays rather than cloning them.
 */
package com.bbpos.bbdevice001;

/**
 * One frame of the reader protocol: a command to the reader or a reply from it.
 * The frame layout, the same both ways (the reply side is what CardCommandSender.processFrame
 * reads):
 * <pre>
 *   byte 0-1   command code (CommandCode)
 *   byte 2     status: low nibble 00 ok, 09 hardware not supported, 0B busy, 0C input invalid,
 *              0D not supported, 0F resend; in a reply the high nibble is the battery status
 *              (1 low, 2 critically low); in a command it is the error code of a resend
 *   byte 3-4   payload length, big-endian
 *   byte 5..   payload (BER-TLV)
 *   byte len+5 checksum (Checksum.computeCrc) over bytes 0 to len+4
 * </pre>
 * The delay of a command is not sent: the link waits that many milliseconds before writing it.
 */
final class Command {
	private byte[] commandCode;
	private byte status;
	private byte delay;
	private byte[] payload;

	/**
	 * Reads a frame; the caller has checked its length and checksum.
	 */
	Command(byte[] frame) {
		commandCode = new byte[] {frame[0], frame[1]};
		status = frame[2];
		// Example: length bytes 0x00 0x1A give 26, so the payload is bytes 5 to 30 and the
		// checksum sits at byte 31.
		int length = (frame[3] & 0xff) << 8 | (frame[4] & 0xff);
		payload = new byte[length];
		System.arraycopy(frame, 5, payload, 0, length);
	}

	/**
	 * The delay is kept for the link only and is never written into the frame.
	 */
	Command(byte[] commandCode, byte errorCode, byte delay, byte[] payload) {
		this.commandCode = commandCode;
		this.status = errorCode;
		this.delay = delay;
		this.payload = payload;
	}

	byte[] getCommandCode() {
		return commandCode;
	}

	byte getStatus() {
		// Example: a status byte of 0x2B gives a status of 0x0B (busy) and a battery status of 2;
		// the mask also removes the sign bits a shift of a negative byte brings in.
		return (byte) (status & 0x0f);
	}

	byte getBatteryStatus() {
		return (byte) ((status >> 4) & 0x0f);
	}

	byte[] getPayload() {
		return payload;
	}

	byte getDelay() {
		return delay;
	}

	void setErrorCode(byte errorCode) {
		// Replaces the whole status byte, high nibble included.
		status = errorCode;
	}

	Command copy() {
		return new Command(commandCode, status, delay, payload);
	}

	/**
	 * The frame as written to the link, checksum included.
	 */
	byte[] toBytes() {
		// A null payload is sent as an empty one: a 6-byte frame with length 0.
		int length = payload == null ? 0 : payload.length;
		byte[] frame = new byte[length + 6];
		frame[0] = commandCode[0];
		frame[1] = commandCode[1];
		frame[2] = status;
		// Only the low 16 bits of the length fit in the two length bytes.
		frame[3] = (byte) (length >> 8);
		frame[4] = (byte) length;
		if (length > 0) {
			System.arraycopy(payload, 0, frame, 5, length);
		}
		// The checksum covers everything before it, the header included.
		byte[] covered = new byte[length + 5];
		System.arraycopy(frame, 0, covered, 0, covered.length);
		frame[length + 5] = Checksum.computeCrc(covered);
		return frame;
	}
}
