/*
 * Four outcomes: one success, then cancel, timeout and an invalid choice.
 */
package com.bbpos.bbdevice001.core;

/** Result of an account selection on the reader, as the engine reports it to its listener. */
public enum AccountSelection {
	SUCCESS,
	CANCEL,
	TIMEOUT,
	INVALID_SELECTION
}
