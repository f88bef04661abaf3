/*
 * Converts commands to wire frames and back: BluetoothLink calls build to send,
 * completeFrameLength to find frame boundaries in the received stream, and parse to turn each
 * whole frame into a command. The static controller must be set before any frame is parsed, since
 * a bad check byte is reported through it.
 */
package com.bbpos.simplyprint;

/**
 * Builds and reads the frames exchanged with the printer. The same layout is used both ways, over
 * the RFCOMM socket (BTv2) and over the LE characteristics (BTv4):
 * 
 *   STX | KIND | STATUS | LEN_HI | LEN_LO | PAYLOAD (LEN bytes) | CHECK
 * 
 *   STX     0x02, start of a frame
 *   KIND    the command kind, e.g. 0x08 device info, 'R' start printing, '^' print data,
 *           'd' get darkness, 'b' set darkness
 *   STATUS  see below
 *   LEN     payload length, big-endian; 0 for a frame without payload (a SimpleCommand)
 *   CHECK   XOR of every byte from KIND to the last payload byte
 * 
 * Host to printer: a DataCommand is sent with status 0x00 and its data as payload; a SimpleCommand
 * is sent with its own status (0x00, or 0xF2 for a special command) and no payload.
 * 
 * Printer to host, status frames (no payload) about the command of that kind:
 *   0xF0, 0xF2  command received
 *   0xF1        command not supported
 *   0xF3        the printer timed out while receiving the command; the host resends it
 *   0xF4        nothing to do
 *   0xF5, 0xF6  battery low, critically low; the host resends the command
 *   other       the printer got a damaged frame; the host resends the command
 * 
 * Printer to host, data replies (payload of at least one byte). STATUS is 0x00 on the last frame
 * of the reply to a command and 0x01 when more frames of it follow. Payloads:
 *   0x08  device info: ASCII "key=value" lines separated by '\n'
 *   'd'   [darkness 0-7]
 *   'b'   [result]: 0x00 success, anything else failure
 *   '^'   [chunk count, chunk index]: the two fields of the chunk received, echoed; the host
 *         sends the next chunk while the index is below the count
 *   'R'   one frame per event of the print job:
 *         [0x01, receipt index, print another (0 or 1)]  the printer asks for print data
 *         [0x02, result]  0 success, 1 no paper, 2 wrong command, 3 overheat
 *         [0x03]          the print operation has ended
 */
class PacketBuilder
{
	/**
	 * BluetoothLink skips to this byte only between frames; inside a whole frame the same value in
	 * a payload is consumed with it.
	 */
	static final byte STX = 0x02;
	
	// STX, KIND, STATUS and the two length bytes
	private static final int HEADER_LENGTH = 5;
	
	// Told of frames that fail the check
	static SimplyPrintController controller;
	
	/**
	 * Returns the whole frame that carries the command.
	 */
	static byte[] build(BaseCommand command)
	{
		// A SimpleCommand keeps an empty payload, so its frame is six bytes with a length field of
		// 0.
		byte[] payload = new byte[0];
		
		if (command instanceof DataCommand)
		{
			payload = ((DataCommand)command).getData();
		}
		
		// Header, payload and the trailing check byte; e.g. a 3-byte payload makes a 9-byte frame.
		byte[] frame = new byte[HEADER_LENGTH + payload.length + 1];
		frame[0] = STX;
		frame[1] = command.getKind();
		frame[2] = command.getStatus();
		// Only the low 16 bits of the length are written, big-endian; e.g. 300 becomes 0x01 0x2C.
		frame[3] = (byte)(payload.length >> 8);
		frame[4] = (byte)payload.length;
		System.arraycopy(payload, 0, frame, HEADER_LENGTH, payload.length);
		// check reads from the kind byte to the last payload byte, so it must run after the header
		// and payload are in place.
		frame[frame.length - 1] = check(frame);
		
		return frame;
	}
	
	/**
	 * Returns the length of the frame that starts at offset when all of it is among the count
	 * bytes there, or -1 while it is not complete yet.
	 */
	static int completeFrameLength(byte[] buffer, int offset, int count)
	{
		// Fewer than five bytes: the length field has not arrived yet.
		if (count < HEADER_LENGTH)
		{
			return -1;
		}
		
		// The start byte is not checked here, since the caller has already skipped to it; e.g.
		// length bytes 0x00 0x02 give 5 + 2 + 1 = 8.
		int frameLength = HEADER_LENGTH + (((buffer[offset + 3] & 0xFF) << 8) | (buffer[offset + 4] & 0xFF)) + 1;
		
		if (count < frameLength)
		{
			return -1;
		}
		
		return frameLength;
	}
	
	/**
	 * Reads one whole frame: a SimpleCommand when it has no payload, a DataCommand otherwise, or
	 * null when the check byte is wrong.
	 */
	static BaseCommand parse(byte[] frame)
	{
		// A mismatch drops the frame: the caller gets null, handles neither command type, and no
		// reply is processed for it.
		if (frame[frame.length - 1] != check(frame))
		{
			controller.notifyError(SimplyPrintController.Error.CRC_ERROR);
			return null;
		}
		
		// The payload size comes from the frame size; it agrees with the length field because
		// completeFrameLength cut the frame by it.
		byte[] payload = new byte[frame.length - HEADER_LENGTH - 1];
		System.arraycopy(frame, HEADER_LENGTH, payload, 0, payload.length);
		
		// A data reply with an empty payload would be read as a status frame, so data replies need
		// at least one byte.
		if (payload.length == 0)
		{
			return new SimpleCommand(frame[1], frame[2]);
		}
		else
		{
			return new DataCommand(frame[1], frame[2], payload);
		}
	}
	
	/**
	 * Turns a string of hex digits, two per byte, into the bytes.
	 */
	static byte[] fromHexString(String hexString)
	{
		// An odd-length string loses its last digit, and a pair that is not hex throws
		// NumberFormatException; e.g. "0A1F" gives 0x0A, 0x1F.
		byte[] bytes = new byte[hexString.length() / 2];
		
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte)Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		
		return bytes;
	}
	
	// XOR of the bytes from KIND to the last payload byte
	private static byte check(byte[] frame)
	{
		// E.g. the frame 0x02 'd' 0x00 0x00 0x00 plus its check byte gives 'd' (0x64) as the
		// check.
		byte check = 0;
		
		for (int i = 1; i < frame.length - 1; i++)
		{
			check ^= frame[i];
		}
		
		return check;
	}
}
