/*
 * Maps every currency character to the bytes that BarcodeEncoder.encode puts into the DF32 field.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * The bytes the reader is sent for each currency character it shows. The data is elided in this
 * tree (bbdevice001's CurrencyDataTable holds an empty array for each character too), so every
 * character maps to an empty array here.
 */
final class CurrencyData {

	/**
	 * Filled once in the static block with an entry for every constant, so a lookup of a non-null
	 * character always finds one.
	 */
	static final Hashtable<BBDeviceController.CurrencyCharacter, byte[]> characterBytes = new Hashtable<BBDeviceController.CurrencyCharacter, byte[]>();

	static {
		for (BBDeviceController.CurrencyCharacter character : BBDeviceController.CurrencyCharacter.values()) {
			characterBytes.put(character, new byte[0]);
		}
	}
}
