/*
 * Implementers receive the base MSDataStore type and must check or cast it to the subtype they
 * expect.
 */
package com.mivanor.wisepad.sdk.listeners;

import com.mivanor.wisepad.sdk.data.MSDataStore;

/**
 * Receives the result of every MSWisepadController request, as the MSDataStore subclass that fits
 * the request.
 */
public interface MSWisepadControllerResponseListener {
	void onReponseData(MSDataStore data);
}
