/*
 * Parent of DeviceException and ResponseException that passes message, code and description up and
 * keeps its own detail string, empty by default, which its overriding accessors use instead of the
 * parent's.
 */
package com.mivanor.wisepad.sdk.exception;

public class ProtocolException extends WisepadException {

	private static final long serialVersionUID = 1L;
	private String detail = "";
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	public ProtocolException(String message, int code, String description) {
		super(message,code,description);
     
    }
}
