/*
 * Serializable result of an automatic card sale reversal that adds nothing to MSDataStore's status
 * fields.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Result of an automatic reversal of a card sale. Only the shared status fields of MSDataStore.
 */
public class AutoReversalResponseData extends MSDataStore implements Serializable {

	private static final long serialVersionUID = 1L;
}
