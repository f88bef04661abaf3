package com.bbpos.bbdevice001;

/**
 * The handshake line a WisePOS_SEVEN terminal writes to its reader around each write.
 * Holds the level of the handshake line: "1" raised, "0" lowered. On the terminal itself the line
 * is a hardware line; this holder only keeps the last level set.
 */
final class HandshakeState {
	private String value;

	String getValue() {
		return value;
	}

	void setValue(int level) {
		value = String.valueOf(level);
	}
}
