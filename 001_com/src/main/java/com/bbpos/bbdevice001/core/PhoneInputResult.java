/*
 * Five endings: number entered, bypassed, cancelled, timed out or of the wrong length.
 */
package com.bbpos.bbdevice001.core;

/** Outcome of a phone-number entry on the reader. */
public enum PhoneInputResult {
	ENTERED,
	BYPASS,
	CANCEL,
	TIMEOUT,
	WRONG_LENGTH
}
