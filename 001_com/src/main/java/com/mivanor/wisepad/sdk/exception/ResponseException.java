/*
 * Marks failures in a received response; it adds no state and passes message, code and description
 * up to ProtocolException.
 */
package com.mivanor.wisepad.sdk.exception;

public class ResponseException extends ProtocolException{

	private static final long serialVersionUID = 8370641378852763745L;

	public ResponseException(String message, int code, String description) {
		super(message,code,description);
	}
}
