/*
 * Serializable result of a resend receipt request that adds nothing to MSDataStore's status
 * fields.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of a resend receipt request. Only the shared status fields of MSDataStore.
 */
public class ResendReceiptResponsedata extends MSDataStore implements Serializable {

	private static final long serialVersionUID = 1L;
}
