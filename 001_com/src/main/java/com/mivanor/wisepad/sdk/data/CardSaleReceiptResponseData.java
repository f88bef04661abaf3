/*
 * Serializable result of sending a card sale receipt that adds nothing to MSDataStore's status
 * fields.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of sending a card sale receipt (signature and receipt image). Only the shared status fields of MSDataStore.
 */
public class CardSaleReceiptResponseData extends MSDataStore implements Serializable {

	private static final long serialVersionUID = 1L;
}
