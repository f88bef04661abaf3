/*
 * Checked exception that pairs the standard message with a numeric code, a description string and
 * a settable detail string that starts empty.
 */
package com.mivanor.wisepad.sdk.exception;

/**
 * All exceptions defined by Wisepad are subclasses of this generic exception.
 */
public  class WisepadException extends Exception {

	private static final long serialVersionUID = 1L;
	
	private String detail = "";
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}
	
	private int code = 0;
	private String description = "";
	
		
	public WisepadException(String message, int code, String description) {
        super(message);
        this.code = code;
        this.description = description;
    }

    /**
     * Despite its name, this returns the description string given to the constructor; the numeric
     * value comes from getErrorNo.
     */
    public String getErrorCode() {
		return description;
	}
	
	public int getErrorNo() {
		return code;
	}
}
