/*
 * Extends the public controller listener with internal callbacks that carry raw results: status
 * flags, string maps, TLV maps, card data with its decoded bytes, and plain byte-array responses.
 */
package com.bbpos.bbdevice;

import java.util.Hashtable;

/**
 * Controller listener with additional internal callbacks.
 *
 * @exclude
 */
interface ControllerCallbacks extends BBDeviceController.BBDeviceControllerListener {
    void onReturnStatus(boolean status);

    void onReturnData(boolean isSuccess, Hashtable<String, String>  data);

    void onReturnResultData(boolean isSuccess, Hashtable<String, String> tlv);

    void onReturnCardData(BBDeviceController.CheckCardResult checkCardResult,byte[] decodeData);

    void onReturnResponse(byte[] result);

	void onReturnSendData(byte[] result);

	void onReturnBytes(byte[] bytes);
}
