/*
 * Every method has an empty body, so the service can call any of them without checks.
 */
package com.mivanor.wisepad.sdk.manager.services;

// Printer events from MSPrinterService; a screen extends it and overrides the ones it shows.

import android.bluetooth.BluetoothDevice;

import com.bbpos.simplyprint.SimplyPrintController;

import java.util.ArrayList;
import java.util.Hashtable;

public class PrinterEventListener {

	/**
	 * Mirrors the service's own state field one to one.
	 */
	public enum PrinterState {
		WAITINGFORCONNECTION,
		CONNECTED,
		DISCONNECTED,
		PRINTING
	}

	public enum PrinterErrorType {
		NO_PAIRED_DEVICE_FOUND,
		MULTIPLE_PAIRED_DEVICE,
		BLUETOOTH_OFF,
		UNKNOWN,
		CONNECTING,
		/**
		 * Always followed by an onPrinterSwitchedOff call from the service.
		 */
		WISEPAD_SWITCHED_OFF,
		PRINTING_IN_PROGRESS
	}

	public void onPrinterStateChanged(PrinterState printerState) {
	}

	/**
	 * pairedDevices holds the choices for MULTIPLE_PAIRED_DEVICE and is empty otherwise.
	 */
	public void onPrinterConnectionError(PrinterErrorType printerErrorType, ArrayList<BluetoothDevice> pairedDevices) {
	}

	public void onDeviceInfo(Hashtable<String, String> deviceInfo) {
	}

	public void onPrinterResult(SimplyPrintController.PrinterResult printerResult) {
	}

	public void onPrintFinished() {
	}

	public void onPrinterSwitchedOff() {
	}

	public void onBatteryLow(SimplyPrintController.BatteryStatus batteryStatus) {
	}

	public void onPrinterError(SimplyPrintController.Error error) {
	}
}
