/*
 * One success and six failures, from missing or inactive data to a card without VAS.
 */
package com.bbpos.bbdevice001.core;

/** Outcome of a VAS (value added services) read. */
public enum VasStatus {
	SUCCESS,
	VAS_DATA_NOT_FOUND,
	VAS_DATA_NOT_ACTIVATED,
	USER_INTERVENTION_REQUIRED,
	INCORRECT_COMMAND_DATA,
	UNSUPPORTED_APP_VERSION,
	NON_VAS_CARD_DETECTED
}
