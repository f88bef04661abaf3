/*
 * One success and four failures, covering paper or cover, command, heat and the printer itself.
 */
package com.bbpos.bbdevice001.core;

/** Outcome of a print job. */
public enum PrinterResult {
	SUCCESS,
	NO_PAPER_OR_COVER_OPENED,
	WRONG_PRINTER_COMMAND,
	OVERHEAT,
	PRINTER_ERROR
}
