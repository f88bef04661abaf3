/*
 * Passes a message, a numeric code and a description straight to WisepadException's constructor
 * and adds no state or behaviour of its own.
 */
package com.mivanor.wisepad.sdk.exception;

/**
 * Raised by the controller and the request managers when a request cannot be built or sent; the
 * stack trace of the cause travels in the detail text.
 */
public class SdkException extends WisepadException {

	private static final long serialVersionUID = 1L;

	public SdkException(String message, int code, String description) {
		super(message, code, description);
	}
}
