/*
 * Seven endings: entered, bypass, cancel, timeout, or a length, PIN or key error.
 */
package com.bbpos.bbdevice001.core;

/** Outcome of a PIN entry on the reader. */
public enum PinInputResult {
	ENTERED,
	BYPASS,
	CANCEL,
	TIMEOUT,
	WRONG_PIN_LENGTH,
	INCORRECT_PIN,
	KEY_ERROR
}
