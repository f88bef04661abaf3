/*
 * Marks device-side protocol failures; it adds no state and passes message, code and description
 * up to ProtocolException.
 */
package com.mivanor.wisepad.sdk.exception;

public class DeviceException extends ProtocolException{

	private static final long serialVersionUID = 8370641378852763745L;

	public DeviceException(String message, int code, String description) {
		super(message,code,description);
	 
	}
}
