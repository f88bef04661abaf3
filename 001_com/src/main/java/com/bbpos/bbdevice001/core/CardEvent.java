/*
 * Two failure reasons: the run was interrupted, or the phone is unsupported.
 */
package com.bbpos.bbdevice001.core;

/** Why an audio auto-configuration run failed. */
public enum CardEvent {
	INTERRUPTED,
	PHONE_NOT_SUPPORTED
}
