package com.bbpos.bbdevice;

import android.content.Context;

import java.util.Hashtable;

/**
 * Internal subclass of BBDeviceController that declares an extended listener.
 */
class ExtendedController extends BBDeviceController {

	ExtendedController(Context context, ExtendedListener listener) {
		super(context, listener);
	}
	
	/**
	 * Listener with additional result callbacks.
	 */
	interface ExtendedListener extends BBDeviceControllerListener {

		/**
		 * Notifies a result flag.
		 *
		 * @param succeeded		indicates the executed status
		 */
		public void onReturnIntegrityCheckResult(boolean succeeded);

		/**
		 * Notifies that a result of the operation has arrived.
		 *
		 * @param success		whether the operation succeeded
		 * @param resultMap		the result data
		 */
		public void onReturnInjectMasterKeyResult(boolean success, Hashtable<String, String> resultMap);

		/**
		 * Notifies the result data of the key exchange.
		 *
		 * @param isSuccess			true if the key exchange executed successfully, false when errors occur
		 * @param resultMap			the result data
		 */
		public void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> resultMap);
	}

}
