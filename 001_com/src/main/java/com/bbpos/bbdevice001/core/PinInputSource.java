/*
 * Three sources: the reader's keypad, the phone, or a SMARTPOS device.
 */
package com.bbpos.bbdevice001.core;

/** Where the PIN is to be entered. */
public enum PinInputSource {
	KEYPAD,
	PHONE,
	SMARTPOS
}
