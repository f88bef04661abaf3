/*
 * Eleven results, from no card or a bad swipe through tap and manual entry to key errors.
 */
package com.bbpos.bbdevice001.core;

/** Outcome of a check-card (swipe, insert or tap) request. */
public enum CardReadResult {
	NO_CARD,
	BAD_SWIPE,
	MCR,
	MAG_HEAD_FAIL,
	INSERTED_CARD,
	NOT_ICC,
	USE_ICC_CARD,
	TAP_CARD_DETECTED,
	MANUAL_PAN_ENTRY,
	CARD_NOT_SUPPORTED,
	KEY_ERROR
}
