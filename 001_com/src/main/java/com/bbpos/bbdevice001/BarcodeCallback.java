/*
 * Declares the three events a barcode reader reports: a scanned result, a connection and a
 * disconnection.
 */
package com.bbpos.bbdevice001;

interface BarcodeCallback {
    void onReturnBarcode(String result);
    void onBarcodeReaderConnected();
    void onBarcodeReaderDisconnected();
}
