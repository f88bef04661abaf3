/*
 * Six LED states, from idle and ready through success and error to not ready.
 */
package com.bbpos.bbdevice001.core;

/** Contactless status the reader asks the host to show on its LEDs. */
public enum LedIndicator {
	IDLE,
	READY_TO_READ,
	PROCESSING,
	CARD_READ_SUCCESS,
	PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
	NOT_READY
}
