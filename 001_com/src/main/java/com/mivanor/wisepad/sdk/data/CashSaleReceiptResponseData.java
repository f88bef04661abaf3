/*
 * Serializable result of sending a cash sale receipt that adds nothing to MSDataStore's status
 * fields.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of sending a cash sale receipt. Only the shared status fields of MSDataStore.
 */
public class CashSaleReceiptResponseData extends MSDataStore implements Serializable {

	private static final long serialVersionUID = 1L;
}
