package com.bbpos.bbdevice001;

/**
 * A gate a WisePOSPlus terminal's writes wait at while the reader is busy. Nothing in the engine
 * closes it yet, so it stays open.
 */
final class RetryGate {
	private volatile boolean busy = false;

	boolean isBusy() {
		return busy;
	}

	/** Waits, 10 ms at a time, until the gate is open. */
	void waitUntilReady() {
		while (busy) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
