/*
 * Runs a small state machine over one SimplyPrintController. A screen binds and sets its listener,
 * which starts connect(); connect() picks the sole bonded device or reports why it cannot.
 * Controller callbacks move state from WAITINGFORCONNECTION to CONNECTED. print() moves it to
 * PRINTING, and onPrinterOperationEnd or onError brings it back to CONNECTED. The bytes passed to
 * print wait in printData until the controller asks for them.
 */
package com.mivanor.wisepad.sdk.manager.services;

// Bound service that connects the paired Bluetooth receipt printer and prints the bytes a screen hands it.

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener.PrinterErrorType;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener.PrinterState;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class MSPrinterService extends Service {

	/**
	 * onBind returns this binder, so a client bound in the same process calls getService and works
	 * with this instance directly.
	 */
	public class PrinterBinder extends Binder {
		public MSPrinterService getService() {
			return MSPrinterService.this;
		}
	}

	// one receipt; the printer waits up to 60 s for a reprint and for paper
	private static final int RECEIPT_COUNT = 1;
	private static final int REPRINT_TIMEOUT = 60;
	private static final int NO_PAPER_TIMEOUT = 60;

	private final IBinder binder = new PrinterBinder();
	// screens are told on the main thread, as print may be called from another one
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SimplyPrintController printerController = null;
	/**
	 * Starts as a no-op PrinterEventListener, so events raised before a screen registers are
	 * dropped instead of hitting null. Only one listener is held; a second screen replaces the
	 * first.
	 */
	private PrinterEventListener listener = new PrinterEventListener();
	/**
	 * Starts DISCONNECTED, so the first setPrinterEventListener call begins a connection.
	 */
	private PrinterState state = PrinterState.DISCONNECTED;
	private byte[] printData = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here and never replaced; onDestroy and every other method assume it is non-null.
		printerController = new SimplyPrintController(this, new PrinterControllerListener());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (printerController.isDevicePresent()) {
			printerController.stopBTv2();
		}
		super.onDestroy();
	}

	/**
	 * The screen that sets its listener starts the connection, or hears at once that the printer
	 * is already connected.
	 */
	public void setPrinterEventListener(PrinterEventListener listener) {
		this.listener = listener;
		// For example, if state is already CONNECTED, the new listener is simply told CONNECTED.
		// If state is WAITINGFORCONNECTION, it hears that, and no second connection is started.
		if (state == PrinterState.DISCONNECTED) {
			connect();
		} else {
			notifyState(state);
		}
	}

	// connects the only paired device, or asks the screen to choose one of several
	private void connect() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			notifyConnectionError(PrinterErrorType.UNKNOWN, new ArrayList<BluetoothDevice>());
		} else if (!adapter.isEnabled()) {
			notifyConnectionError(PrinterErrorType.BLUETOOTH_OFF, new ArrayList<BluetoothDevice>());
		} else {
			// Every bonded device counts, not just printers. A phone paired with a headset and a
			// printer gives a size of 2, so MULTIPLE_PAIRED_DEVICE is reported with both devices.
			// The screen must then call connectDevice with its choice.
			ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
			if (pairedDevices.size() == 0) {
				notifyConnectionError(PrinterErrorType.NO_PAIRED_DEVICE_FOUND, pairedDevices);
			} else if (pairedDevices.size() > 1) {
				notifyConnectionError(PrinterErrorType.MULTIPLE_PAIRED_DEVICE, pairedDevices);
			} else {
				connectDevice(pairedDevices.get(0));
			}
		}
	}

	public void connectDevice(BluetoothDevice device) {
		// The state is set before startBTv2 so that a FAIL_TO_START_BTV2 arriving in onError is
		// recognised as a failed connection attempt.
		state = PrinterState.WAITINGFORCONNECTION;
		notifyState(state);
		printerController.startBTv2(device);
	}

	// drops the link, if any, and connects again
	public void reconnectPrinter() {
		if (printerController.isDevicePresent()) {
			printerController.stopBTv2();
		}
		// The state is reset without waiting for onBTv2Disconnected, because connect() does not
		// look at the state itself.
		state = PrinterState.DISCONNECTED;
		connect();
	}

	/**
	 * Sends one receipt; the printer asks for the bytes once it is ready to print.
	 */
	public void print(byte[] data) {
		// Only CONNECTED lets a print start; every other state is refused with an error type
		// matching it.
		if (state == PrinterState.PRINTING) {
			notifyConnectionError(PrinterErrorType.PRINTING_IN_PROGRESS, new ArrayList<BluetoothDevice>());
		} else if (state == PrinterState.WAITINGFORCONNECTION) {
			notifyConnectionError(PrinterErrorType.CONNECTING, new ArrayList<BluetoothDevice>());
		} else if (state == PrinterState.DISCONNECTED) {
			notifyConnectionError(PrinterErrorType.WISEPAD_SWITCHED_OFF, new ArrayList<BluetoothDevice>());
		} else {
			// Kept until the controller calls onRequestPrinterData, which happens after
			// startPrinting returns.
			printData = data;
			state = PrinterState.PRINTING;
			notifyState(state);
			printerController.startPrinting(RECEIPT_COUNT, REPRINT_TIMEOUT, NO_PAPER_TIMEOUT);
		}
	}

	private void notifyState(final PrinterState printerState) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The state is captured when posted, but the listener field is read when the
				// runnable runs. A listener set in between receives the event.
				listener.onPrinterStateChanged(printerState);
			}
		});
	}

	// a printer that cannot be reached is taken as switched off
	private void notifyConnectionError(final PrinterErrorType errorType, final ArrayList<BluetoothDevice> pairedDevices) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPrinterConnectionError(errorType, pairedDevices);
				if (errorType == PrinterErrorType.WISEPAD_SWITCHED_OFF) {
					listener.onPrinterSwitchedOff();
				}
			}
		});
	}

	/**
	 * SimplyPrintController calls these on the main thread.
	 */
	class PrinterControllerListener implements SimplyPrintController.SimplyPrintControllerListener {

		@Override
		public void onBTv2Connected(BluetoothDevice device) {
			// Controller callbacks call the listener directly rather than through mainHandler, so
			// they may reach the screen before events posted earlier.
			state = PrinterState.CONNECTED;
			listener.onPrinterStateChanged(state);
		}

		@Override
		public void onBTv2Disconnected() {
			state = PrinterState.DISCONNECTED;
			listener.onPrinterStateChanged(state);
		}

		@Override
		public void onRequestPrinterData(int dataChunkIndex, boolean printAnother) {
			// The chunk index and printAnother are not read; the whole stored array is sent on
			// every request.
			printerController.sendPrinterData(printData);
		}

		@Override
		public void onReturnPrinterResult(SimplyPrintController.PrinterResult printerResult) {
			listener.onPrinterResult(printerResult);
		}

		@Override
		public void onPrinterOperationEnd() {
			// Only PRINTING returns to CONNECTED; a link that dropped mid-print stays
			// DISCONNECTED.
			if (state == PrinterState.PRINTING) {
				state = PrinterState.CONNECTED;
			}
			// Cleared so the next print starts from its own data; onPrintFinished is called
			// whatever the outcome.
			printData = null;
			listener.onPrintFinished();
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
			listener.onDeviceInfo(deviceInfoData);
		}

		@Override
		public void onBatteryLow(SimplyPrintController.BatteryStatus batteryStatus) {
			listener.onBatteryLow(batteryStatus);
		}

		/**
		 * A connection that fails to open is reported as a printer not switched on; other errors
		 * end a print and go to the screen as they are.
		 */
		@Override
		public void onError(SimplyPrintController.Error errorState) {
			// This is the only controller error routed through notifyConnectionError, which also
			// fires onPrinterSwitchedOff. The early return keeps it out of onPrinterError.
			if (state == PrinterState.WAITINGFORCONNECTION && errorState == SimplyPrintController.Error.FAIL_TO_START_BTV2) {
				state = PrinterState.DISCONNECTED;
				notifyConnectionError(PrinterErrorType.WISEPAD_SWITCHED_OFF, new ArrayList<BluetoothDevice>());
				return;
			}
			// Releases the PRINTING state so a failed print can be retried without reconnecting.
			if (state == PrinterState.PRINTING) {
				state = PrinterState.CONNECTED;
			}
			listener.onPrinterError(errorState);
		}

		/**
		 * The remaining callbacks are required by the interface and deliberately ignored.
		 */
		@Override
		public void onBTv2Detected() {
		}

		@Override
		public void onBTv2DeviceListRefresh(List<BluetoothDevice> devices) {
		}

		@Override
		public void onBTv2DeviceNotFound() {
		}

		@Override
		public void onBTv2ScanTimeout() {
		}

		@Override
		public void onBTv2ScanStopped() {
		}

		@Override
		public void onBTv4DeviceListRefresh(List<BluetoothDevice> devices) {
		}

		@Override
		public void onBTv4Connected() {
		}

		@Override
		public void onBTv4Disconnected() {
		}

		@Override
		public void onBTv4ScanTimeout() {
		}

		@Override
		public void onBTv4ScanStopped() {
		}

		@Override
		public void onReturnSetDarknessResult(boolean isSuccess) {
		}

		@Override
		public void onReturnGetDarknessResult(int printerDarkness) {
		}
	}
}
