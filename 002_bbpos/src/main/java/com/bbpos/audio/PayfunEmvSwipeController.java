/*
 * Keeps one shared controller: the first getInstance call builds it from a context and listener,
 * later calls only install the new listener, and every successful call sets it as
 * activeController. delete tears down the device controller and drops the instance, so the next
 * getInstance builds a fresh one and needs a context again.
 */
package com.bbpos.audio;

import android.content.Context;

import java.util.Hashtable;

/**
 * Singleton controller that reports device events to a
 * {@link PayfunEmvSwipeControllerListener}.
 */
public class PayfunEmvSwipeController extends EmvSwipeTypes {
	private static PayfunEmvSwipeController instance = null;

	/**
	 * Listener for the controller's events.
	 */
	public interface PayfunEmvSwipeControllerListener extends
			EmvSwipeListener {
		public void onStateChanged(boolean isConnected);

		public void onCardSwiped(boolean success, Hashtable<String, String> infoResult);

		public void onTransactionResult(boolean success, Hashtable<String, String> decodeData);

	}

	protected PayfunEmvSwipeController(Context context,
                                       PayfunEmvSwipeControllerListener listener) {
		super(context, listener);
	}

	public static PayfunEmvSwipeController getInstance(Context context,
                                                      PayfunEmvSwipeControllerListener listener) {
		if (listener != null) {
			if (instance == null) {
				// The context is checked only when building; later calls ignore it, even when
				// null.
				if (context == null) {
					throw new IllegalArgumentException(
							"Context cannot be null");
				}
				instance = new PayfunEmvSwipeController(context, listener);
			} else {
				EmvSwipeController.listener2 = listener;
			}
			activeController = instance;
			return instance;
		} else {
			throw new IllegalArgumentException(
					"PayfunEmvSwipeControllerListener cannot be null");
		}
	}

	public void delete() {
		DebugLog.log("[PayfunEmvSwipeController] [deletePayfunEmvSwipeController]");
		deleteDeviceController();
		instance = null;
	}


}
