/*
 * Serializable result of an OTP request or check that adds nothing to MSDataStore's status fields.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of an OTP request or an OTP check. Only the shared status fields of MSDataStore.
 */
public class OTPResponseData extends MSDataStore implements Serializable {

	private static final long serialVersionUID = 1L;
}
