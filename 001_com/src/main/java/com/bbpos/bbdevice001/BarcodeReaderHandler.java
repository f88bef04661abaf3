/*
 * Starting puts this handler's listener into CardCommandSender's static barcodeListener, so only
 * the most recently started handler receives scans, and stopping empties that slot. The connect
 * event is raised on the caller's thread, inside startBarcodeReader, and only when the link is
 * already up.
 */
package com.bbpos.bbdevice001;

import android.content.Context;

/**
 * Front of the reader's barcode scanner: start, stop and request a scan; results and connect
 * events come back through its Listener. The scanner is reached over the engine's link to the
 * reader (CardCommandSender), so it counts as connected when it is started while that link is up.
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
		// started is set even when no link is up, so a later getBarcode still tries readBarcode.
		started = true;
		CardCommandSender.barcodeListener = listener;
		if (CardCommandSender.hasLink()) {
			listener.onBarcodeReaderConnected();
		}
	}

	public void stopBarcodeReader() {
		// The guard keeps a repeated stop, or a stop without a start, from raising
		// onBarcodeReaderDisconnected or clearing the shared listener slot.
		if (started) {
			started = false;
			CardCommandSender.barcodeListener = null;
			listener.onBarcodeReaderDisconnected();
		}
	}

	/**
	 * Asks the reader for one scan, answered by onReturnBarcode. Returns false when the request
	 * cannot be made: the reader is not started, or no reader is connected.
	 */
	public boolean getBarcode() {
		return started && CardCommandSender.readBarcode();
	}
}
