/*
 * Five endings: either button, a confirmation timeout, a cancel command, or the display ending.
 */
package com.bbpos.bbdevice001.core;

/** How a prompt shown on the reader ended. */
public enum PromptResult {
	CONFIRM_BUTTON_PRESSED,
	CANCEL_BUTTON_PRESSED,
	BUTTON_CONFIRMATION_TIMEOUT,
	CANCELLED_BY_COMMAND,
	DISPLAY_END
}
