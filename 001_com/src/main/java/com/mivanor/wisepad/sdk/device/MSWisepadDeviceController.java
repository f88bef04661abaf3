package com.mivanor.wisepad.sdk.device;

// Bound service between the card screens and the WisePad reader; the reader calls come in a later issue.

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

public class MSWisepadDeviceController extends Service {

	/**
	 * How a card may be presented; the names match the listener's WAITING_FOR_ prompts.
	 */
	public enum WisepadCheckCardMode {
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		QRCODE
	}

	public class LocalBinder extends Binder {
		public MSWisepadDeviceController getService() {
			return MSWisepadDeviceController.this;
		}
	}

	private final IBinder binder = new LocalBinder();

	private MSWisepadDeviceControllerResponseListener listener = null;
	private boolean emvEnabled = false;
	private boolean nfcEnabled = false;
	private boolean magStripeEnabled = false;
	private boolean bluetoothEnabled = false;
	private WisepadCheckCardMode checkCardMode = WisepadCheckCardMode.SWIPE_OR_INSERT;

	private WisePadConnection connectionState = WisePadConnection.WisePadConnection_NOT_CONNECTED;
	private WisePadTransactionState transactionState = WisePadTransactionState.WisePadTransactionState_Ready;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Takes the screen's listener and the reader options; the second flag is the one the card
	 * screen always passes as false.
	 */
	public void initMswipeWisepadDeviceController(MSWisepadDeviceControllerResponseListener listener, boolean emvEnabled,
			boolean nfcEnabled, boolean magStripeEnabled, boolean bluetoothEnabled, WisepadCheckCardMode checkCardMode) {
		this.listener = listener;
		this.emvEnabled = emvEnabled;
		this.nfcEnabled = nfcEnabled;
		this.magStripeEnabled = magStripeEnabled;
		this.bluetoothEnabled = bluetoothEnabled;
		this.checkCardMode = checkCardMode;
	}

	// connects to the paired WisePad
	public void connect() {
	}

	// connects to the WisePad the user chose
	public void connect(BluetoothDevice device) {
	}

	public ArrayList<BluetoothDevice> getMswipeWisepadPairedDevices() {
		return new ArrayList<BluetoothDevice>();
	}

	public boolean isDevicePresent() {
		return connectionState == WisePadConnection.WisePadConnection_CONNECTED;
	}

	public WisePadConnection getWisepadConnectionState() {
		return connectionState;
	}

	public WisePadTransactionState getWisePadTransactionState() {
		return transactionState;
	}

	// asks the reader for a card in the given mode
	public void checkCard(WisepadCheckCardMode checkCardMode) {
	}

	public void getDeviceInfo() {
	}

	// answers the reader's application choice with the index of the chosen EMV application
	public void selectApplication(int index) {
	}
}
