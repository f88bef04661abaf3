package com.bbpos.bbdevice;

import com.bbpos.bbdevice001.BarcodeReaderHandler;

/**
 * ControllerBarcodeListener receives barcode reader events.
 */
class ControllerBarcodeListener implements BarcodeReaderHandler.Listener {

	/**
	 * Every listener callback below is passed to this controller unchanged, on the calling thread.
	 */
	private BBDeviceController controller;

	protected ControllerBarcodeListener(BBDeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Notifies that the barcode reader has been connected.
	 *
	 */
	@Override
	public void onBarcodeReaderConnected() {
		// Passes the connect event straight on; this class adds no connection state of its own.
		controller.onBarcodeReaderConnected();
	}

	/**
	 * Notifies that the barcode reader has been disconnected.
	 *
	 */
	@Override
	public void onBarcodeReaderDisconnected() {
		controller.onBarcodeReaderDisconnected();
	}

	/**
	 * Returns barcode data after a scan.
	 *
	 * @param	barcode		the barcode data
	 */
	@Override
	public void onReturnBarcode(String barcode) {
		// The barcode string is forwarded as received; any null or empty check is left to the
		// controller.
		controller.onReturnBarcode(barcode);
	}

}
