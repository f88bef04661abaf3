/*
 * Seven detection states, from waiting for a card to several cards found at once.
 */
package com.bbpos.bbdevice001.core;

/** State of an NFC card detection. */
public enum NfcCardStatus {
	WAITING_FOR_CARD,
	CARD_DETECTED,
	WAITING_CARD_REMOVAL,
	CARD_REMOVED,
	TIMEOUT,
	CARD_NOT_SUPPORTED,
	MULTIPLE_CARD_DETECTED
}
