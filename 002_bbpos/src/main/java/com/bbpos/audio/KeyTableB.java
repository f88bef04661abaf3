/*
 * Holds an eight-byte static table in a final package-private class.
 */
package com.bbpos.audio;

/**
 * Key part read by DeviceQuirks; zero here, the real bytes are not in the tree.
 */
final class KeyTableB {
	final static byte[] table = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
}
