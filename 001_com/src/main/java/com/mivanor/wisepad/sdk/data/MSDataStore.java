/*
 * Abstract base holding the reply status shared by the response types that extend it: a Boolean
 * success flag, failure and success messages, numeric and string error codes, a response code and
 * a stack-trace string. It declares no abstract methods, but because it is abstract it is created
 * only through a subclass, whose constructor runs this one first.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public abstract class MSDataStore implements Serializable {

    /**
     * This is a Boolean wrapper, so setResponseStatus(null) is accepted, and unboxing a null
     * result, as in if (getResponseStatus()), throws NullPointerException.
     */
    private Boolean responseStatus;
    private String responseFailureReason;
    private String responseSuccessMessage;
    private int errorNo;
    private String errorCode;


    public MSDataStore() {
        this.responseStatus = false;
        this.responseFailureReason = "";
        this.responseSuccessMessage = "";
        this.errorNo = 0;
        this.errorCode = "";
        this.responseCode = "";
        this.exceptionStackTrace = "";
    }


    /**
     * getResponseFailedReason and getResponseFailureReason, with their setters, all use the single
     * field responseFailureReason, so a value set through either name is read through both.
     */
    public String getResponseFailedReason() {
        return responseFailureReason;
    }

    public void setResponseFailedReason(String responseFailedReason) {
        this.responseFailureReason = responseFailedReason;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Declared after the methods, yet the constructor above still sets it to the empty string,
     * because field order does not affect assignments made in a constructor.
     */
    private String responseCode;

    public String getExceptoinStackTrace() {
        return exceptionStackTrace;
    }

    public void setExceptoinStackTrace(String aExceptionStackTrace) {
        this.exceptionStackTrace = aExceptionStackTrace;
    }

    private String exceptionStackTrace;

    public Boolean getResponseStatus() {
        return responseStatus;
    }

    public void setResponseStatus(Boolean responseStatus) {
        this.responseStatus = responseStatus;
    }

    public String getResponseFailureReason() {
        return responseFailureReason;
    }

    public void setResponseFailureReason(String responseReason) {
        this.responseFailureReason = responseReason;
    }

    public int getErrorNo() {
        return errorNo;
    }

    public void setErrorNo(int errorNo) {
        this.errorNo = errorNo;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getResponseSuccessMessage() {
        return responseSuccessMessage;
    }

    public void setResponseSuccessMessage(String responseSuccessMessage) {
        this.responseSuccessMessage = responseSuccessMessage;
    }
}
