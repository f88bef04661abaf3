/*
 * Relays each barcode reader callback from BarcodeController to the matching handler on the
 * BBDeviceController passed in, forwarding the scanned text unchanged.
 */
package com.bbpos.bbdevice;

import com.bbpos.barcode.BarcodeController;

final class BarcodeListenerAdapter implements BarcodeController.BarcodeListener {
    /**
     * Set once in the constructor and dereferenced by every callback without a null check, so it
     * must be non-null.
     */
    private BBDeviceController controller;

    BarcodeListenerAdapter(BBDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onBarcodeReaderConnected() {
        controller.handleBarcodeReaderConnected();
    }

    @Override
    public void onBarcodeReaderDisconnected() {
        controller.handleBarcodeReaderDisconnected();
    }

    @Override
    public void onReturnBarcode(String result) {
        controller.handleReturnBarcode(result);
    }
}
