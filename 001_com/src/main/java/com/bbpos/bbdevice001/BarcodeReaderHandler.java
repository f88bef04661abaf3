package com.bbpos.bbdevice001;

import android.content.Context;

/**
 * Front of the barcode reader: start, stop and request a scan; results and connect events come
 * back through its Listener. No scanner driver is in this build, so no reader ever connects.
 */
public class BarcodeReaderHandler {

	/** Receives the barcode reader's connect events and scanned barcodes. */
	public interface Listener {
		void onBarcodeReaderConnected();
		void onBarcodeReaderDisconnected();
		void onReturnBarcode(String barcode);
	}

	private Context context;
	private Listener listener;
	private boolean started = false;

	public BarcodeReaderHandler(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	public void startBarcodeReader() {
		started = true;
	}

	public void stopBarcodeReader() {
		started = false;
	}

	/**
	 * Asks the reader for one scan, answered by onReturnBarcode. Returns false when the request
	 * cannot be made: the reader is not started, or (always, here) no reader is connected.
	 */
	public boolean getBarcode() {
		return false;
	}
}
