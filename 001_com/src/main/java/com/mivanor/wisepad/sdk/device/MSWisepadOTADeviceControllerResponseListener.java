/*
 * Declares the callbacks for an OTA update on the WisePad. onReturnWisePadOTAResults reports
 * progress or completion with a double value, and onError reports one of the nested failure codes.
 */
package com.mivanor.wisepad.sdk.device;

public interface MSWisepadOTADeviceControllerResponseListener {
	public enum OTAWisePadResults {
		COMPLTED,PROGRESS
	}
	public enum Error {
		/**
		 * low battery
		 */
		BATTERY_LOW_ERROR,
		
		DEVICE_COMM_ERROR,

		FAILED,
		NO_UPDATE_REQUIRED,
		/**
		 * SERVER MESSAGE FAILED
		 */
		SERVER_COMM_ERROR,
		SETUP_ERROR,
		STOPPED;
	}
    void onError(Error errorState);

	void onReturnWisePadOTAResults(OTAWisePadResults mOTAResult,double processValue) ;

}
