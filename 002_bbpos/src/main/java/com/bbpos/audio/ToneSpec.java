/*
 * Plain mutable holder of packet-layout numbers with no logic; every field stays zero until set.
 */
package com.bbpos.audio;

/**
 * Layout of one packet type for AudioPacketDecoder: its first byte, header and length field.
 */
final class ToneSpec {
	/** The first byte that identifies the packet type. */
	int packetType;
	int headerLength;
	/** Size in bytes of the little-endian payload length. */
	int lengthSize;
	/** Offset of the payload length in the header. */
	int lengthOffset;
}
