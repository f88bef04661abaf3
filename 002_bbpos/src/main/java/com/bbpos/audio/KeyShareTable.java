/*
 * One four-byte static share array in a final class, with no behaviour.
 */
package com.bbpos.audio;

/**
 * Key share read by ResponseParser; zero here, the real bytes are not in the tree.
 */
final class KeyShareTable {
	final static byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };
}
