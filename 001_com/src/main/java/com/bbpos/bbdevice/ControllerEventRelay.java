package com.bbpos.bbdevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.bbpos.audio.CapkData;
import com.bbpos.audio.EmvSwipeController;

/**
 * The ControllerEventRelay class listens to AudioController events and forwards
 * each of them to the BBDeviceController.
 */
class ControllerEventRelay implements EmvSwipeController.EmvSwipeListener {
	
	/**
	 * This is the single target for every relayed event. Enum-typed arguments are first mapped
	 * through EnumConverter into this package's types.
	 */
	private BBDeviceController controller;
	/**
	 * Holds device info while a KSN lookup is in flight. It starts as an empty table, not null, so
	 * a merge that arrives before any device info still reports extraInfo alone. After one merge
	 * it is null, and later merges are dropped until new info is pending.
	 */
	private Hashtable<String, String> pendingDeviceInfo = new Hashtable<String, String>();
	
	protected ControllerEventRelay(BBDeviceController controller) {
		this.controller = controller;
	}

	// status
	/**
	 * Callback method invoked when the process of auto config completes.
	 *
	 * @param isDeviceReady 			the ready flag reported by auto config
	 * @param deviceAddress				the result string reported by auto config
	 */
	@Override
	public void notifyAudioAutoConfigCompleted(boolean isDeviceReady, String deviceAddress) {
		controller.onAudioAutoConfigCompleted(isDeviceReady, deviceAddress);
	}

	/**
	 * Callback method invoked when the process of auto config encounters an error.
	 *
	 * @param error				the type of error occurred
	 */
	@Override
	public void notifyAudioAutoConfigError(EmvSwipeController.AutoConfigError error) {
		controller.onAudioAutoConfigError(EnumConverter.toAudioAutoConfigError(error));
	}

	/**
	 * Callback method invoked when the process of auto config progresses.
	 *
	 * @param percentage				the progress of auto config
	 */
	@Override
	public void notifyAudioAutoConfigProgressUpdate(double percentage) {
		controller.onAudioAutoConfigProgressUpdate(percentage);
	}

	/**
	 * <i>(Deprecated.)</i>
	 */
	@Override
	@Deprecated
	public void notifyLegacyFlagSet() {
		// This legacy event is not ignored: it makes the controller send server connectivity as
		// true.
		controller.sendServerConnectivity(true);
	}

	/**
	 * <i>(Deprecated.)</i> Ignored.
	 */
	@Override
	@Deprecated
	public void notifyLegacyMessage(String message) { }

	/**
	 * <i>(Deprecated.)</i>
	 */
	@Override
	@Deprecated
	public void notifyLegacyRequest() {
		// This legacy event starts a phone PIN entry request on the controller.
		controller.requestPhonePinEntry();
	}

	/**
	 * <i>(Deprecated.)</i> Ignored.
	 */
	@Override
	@Deprecated
	public void notifyLegacyText(String legacyText) { }
	
	// events
	/**
	 * Callback method invoked when batch data is detected.
	 *
	 */
	@Override
	public void notifyStatusChanged() {
		// Despite the generic name, this event is reported as detected batch data.
		controller.onBatchDataDetected();
	}

	/**
	 * Callback method invoked when the connected device is running low on battery.
	 *
	 * @param batteryLevel				the level of battery on the BB device
	 */
	@Override
	public void notifyBatteryLow(EmvSwipeController.BatteryLevel batteryLevel) {
		controller.onBatteryLow(EnumConverter.toBatteryStatus(batteryLevel));
	}

	/**
	 * Callback method invoked when the device reports whether it is here.
	 *
	 * @param deviceHere			whether the device is here
	 */
	@Override
	public void onDeviceHere(boolean deviceHere) {
		controller.onDeviceHere(deviceHere);
	}

	/**
	 * Callback method invoked when a BB device has been plugged in.
	 *
	 */
	@Override
	public void notifyAudioDevicePlugged() {
		controller.onAudioDevicePlugged();
	}

	/**
	 * Notifies that a BB device has been unplugged.
	 *
	 */
	@Override
	public void notifyAudioDeviceUnplugged() {
		controller.onAudioDeviceUnplugged();
	}

	/**
	 * Callback method invoked when an error occurs.
	 *
	 * @param errorState			the error state on the card reader
	 * @param errorMessage			the error message that describes the error
	 */
	@Override
	public void notifyError(EmvSwipeController.ErrorCode errorState, String errorMessage) {
		controller.onError(EnumConverter.toError(errorState), errorMessage);
	}

	/**
	 * Callback method invoked when no audio device is detected.
	 *
	 */
	@Override
	public void notifyNoAudioDeviceDetected() {
		controller.onNoAudioDeviceDetected();
	}

	/**
	 * Callback method invoked when online process data is detected.
	 *
	 */
	@Override
	public void notifyStateChanged() {
		// Despite the generic name, this event is reported as detected online process data.
		controller.onOnlineProcessDataDetected();
	}

	/** Callback method invoked when the device powers down. */
	@Override
	public void onPowerDown() {
		controller.onPowerDown();
	}
	
	// requests
	/**
	 * Callback method invoked to clear the text on the card reader display.
	 *
	 */
	@Override
	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	/**
	 * @internal
	 */
	@Override
	public void notifyRequestDisplayText(EmvSwipeController.DisplayMessage displayText) {
		controller.onRequestDisplayText(EnumConverter.toDisplayText(displayText));
	}

	/**
	 * Callback method invoked when the device requests a final confirmation.
	 *
	 */
	@Override
	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	/**
	 * Callback method invoked when the BB device requests to go online.
	 *
	 * @param tlv			the TLV string from the BB device
	 */
	@Override
	public void onRequestOnlineProcess(String tlv) {
		controller.onRequestOnlineProcess(tlv);
	}

	/**
	 * Callback method invoked when the BB device requests the terminal to choose
	 * an application label from the list.
	 *
	 * @param appList		the application label list provided by the device
	 */
	@Override
	public void onRequestSelectApplication(ArrayList<String> appList) {
		controller.onRequestSelectApplication(appList);
	}

	/**
	 * Callback method invoked when the BB device requests an amount to be sent to the device.
	 *
	 */
	@Override
	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	/**
	 * Callback method invoked when the device requests for the terminal time.
	 *
	 */
	@Override
	public void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	/**
	 * Callback method invoked when an ID is requested by the BB device.
	 *
	 * @param 	commandResponseCode		the ID code
	 */
	@Override
	public void notifyCommandResponse(String commandResponseCode) {
		// The response code is reported to the controller as an ID verification request.
		controller.onRequestVerifyID(commandResponseCode);
	}
	
	/**
	 * @internal
	 */
	@Override
	public void notifyApduResult(boolean isSuccess, String result, int apduLength) {
		// Consumers read the keys "apdu" (String) and "apduLength" (Integer, autoboxed).
		Hashtable<String, Object> apduResult = new Hashtable<String, Object>();
		apduResult.put("apdu", result);
		apduResult.put("apduLength", apduLength);
		controller.onReturnApduResult(isSuccess, apduResult);
	}

	/**
	 * Callback method invoked when the device returns the response APDU without its length.
	 *
	 * @param isSuccess			true if the command was successful, false if otherwise
	 * @param result			the response APDU
	 */
	@Override
	public void notifyApduResultShort(boolean isSuccess, String result) {
		// Only "apdu" is set here, so consumers must not assume "apduLength" is present.
		Hashtable<String, Object> apduResult = new Hashtable<String, Object>();
		apduResult.put("apdu", result);
		controller.onReturnApduResult(isSuccess, apduResult);
	}

	/**
	 * @internal
	 */
	@Override
	public void onReturnBatchData(String tlv) {
		controller.onReturnBatchData(tlv);
	}

	/**
	 * @internal
	 */
	@Override
	public void notifyCapkDetail(CapkData capk) {
		controller.onReturnCAPKDetail(EnumConverter.toCapk(capk));
	}

	/**
	 * @internal
	 */
	@Override
	public void onReturnCAPKList(List<CapkData> listCapk) {
		// Converts each CAPK in order into this package's type. An empty input list yields an
		// empty list.
		List list = new ArrayList();
		for (int i = 0; i < listCapk.size(); i++) {
			list.add(EnumConverter.toCapk(listCapk.get(i)));
		}
		controller.onReturnCAPKList(list);
	}

	/**
	 * Callback method invoked when the device returns the CAPK location.
	 *
	 * @param location		the CAPK location
	 */
	@Override
	public void onReturnCAPKLocation(String location) {
		controller.onReturnCAPKLocation(location);
	}

	/**
	 * Callback method invoked when a check card request is cancelled.
	 *
	 * @param isSuccess			true if the request was successfully cancelled by the device, false if otherwise
	 */
	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.onReturnCancelCheckCardResult(isSuccess);
	}

	/**
	 * @internal
	 */
	@Override
	public void notifyCheckCardResult(EmvSwipeController.CardDetection checkCardResult, Hashtable<String, String> decodeData) {
		controller.onReturnCheckCardResult(EnumConverter.toCheckCardResult(checkCardResult), decodeData);
	}

	/**
	 * Callback method invoked when the request to get the device info is completed.
	 *
	 * @param deviceInfo		the device info
	 */
	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		// Return the info to listeners after retrieving the KSN
		if (deviceInfo.get("emvKsn") == null || deviceInfo.get("emvKsn").equals("")) {
			// With no KSN yet, the info is held back and a KSN request is made. The listeners only
			// see it once mergeDeviceInfo adds the extra fields.
			pendingDeviceInfo = deviceInfo;
			controller.getKsn();
		}
		else {
			// If the info already has a non-empty emvKsn, it is reported at once and nothing is
			// stored.
			controller.onReturnDeviceInfo(deviceInfo);
		}
	}

	/**
	 * @internal
	 */
	@Override
	public void mergeDeviceInfo(Hashtable<String, String> extraInfo) {
		if (pendingDeviceInfo != null) {
			Hashtable<String, String> finalInfo = new Hashtable<String, String>();
			finalInfo.putAll(pendingDeviceInfo);
			// Added after the pending info, so on a duplicate key the value from extraInfo wins.
			finalInfo.putAll(extraInfo);
			controller.onReturnDeviceInfo(finalInfo);
			// Cleared so that a second merge cannot report the same info twice.
			pendingDeviceInfo = null;
		}
	}

	/**
	 * Callback method invoked when the EMV card balance result is returned.
	 *
	 * @param isSuccess			true if the operation was successful, false otherwise
	 */
	@Override
	public void notifyDeviceStatus(boolean isSuccess, String str) {
		// This generic status callback carries the EMV card balance result.
		controller.onReturnEmvCardBalance(isSuccess, str);
	}

	/**
	 * Callback method invoked when the EMV card data result is returned.
	 *
	 */
	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String emv_track_data) {
		controller.onReturnEmvCardDataResult(isSuccess, emv_track_data);
	}

	/**
	 * Callback method invoked when the EMV card number is returned.
	 *
	 */
	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
		controller.onReturnEmvCardNumber(isSuccess, cardNumber);
	}

	/**
	 * Callback method invoked when the EMV load log is returned.
	 *
	 */
	@Override
	public void notifyOptions(String[] arrrayLoadLog) {
		// The string array is passed on as the EMV load log.
		controller.onReturnEmvLoadLog(arrrayLoadLog);
	}

	/**
	 * Callback method invoked when the request to get the emv card report is completed.
	 *
	 * @param emvReport			the EMV card report as a string
	 */
	@Override
	public void onReturnEmvReport(String emvReport) {
		controller.onReturnEmvReport(emvReport);
	}

	/**
	 * Callback method invoked when the EMV report list is returned.
	 *
	 * @param maskedMap the EMV report list
	 */
	@Override
	public void onReturnEmvReportList(Hashtable<String, String> maskedMap) {
		controller.onReturnEmvReportList(maskedMap);
	}

	/**
	 * Callback method invoked when the EMV transaction log is returned.
	 *
	 */
	@Override
	public void notifyValues(String[] arrayTransactionLog) {
		// The string array is passed on as the EMV transaction log.
		controller.onReturnEmvTransactionLog(arrayTransactionLog);
	}

	/**
	 * Callback method invoked when the encrypt data operation is completed.
	 *
	 * @param isSuccess		true if the operation executed successfully, false if errors occurred
	 * @param maskedMap		the encrypted data
	 */
	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> maskedMap) {
		controller.onReturnEncryptDataResult(isSuccess, maskedMap);
	}

	/**
	 * Callback method invoked when the encrypt PIN operation is completed.
	 *
	 * @param isSuccess		true if the operation executed successfully, false if errors occurred
	 * @param maskedMap		the encrypted PIN data
	 */
	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> maskedMap) {
		controller.onReturnEncryptPinResult(isSuccess, maskedMap);
	}

	/**
	 * @internal
	 */
	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataMap) {
		controller.onReturnNfcDataExchangeResult(isSuccess, dataMap);
	}

	/**
	 * @internal
	 */
	@Override
	public void notifyNfcDetectCardResult(EmvSwipeController.CardDetectionState status, Hashtable<String, Object> tagData) {
		controller.onReturnNfcDetectCardResult(EnumConverter.toNfcDetectCardResult(status), tagData);
	}

	/**
	 * Callback method invoked when powering off the ICC is completed.
	 *
	 * @param isSuccess			true if the operation was successful, false if otherwise
	 */
	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.onReturnPowerOffIccResult(isSuccess);
	}

	/**
	 * Callback method invoked when powering on the ICC is completed.
	 *
	 * @param isSuccess		true if the operation was successful, false if otherwise
	 * @param atr			the Answer to Reset
	 * @param atrLength		the length of the ATR
	 */
	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		controller.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}

	/**
	 * Callback method invoked when reading a terminal setting value is completed.
	 *
	 * @param terminalSettingStatus	the terminal setting status
	 * @param response				the terminal setting values
	 */
	@Override
	public void notifyTerminalSettingResult(EmvSwipeController.TlvStatus terminalSettingStatus, String response) {
		controller.onReturnReadTerminalSettingValue(EnumConverter.toTerminalSettingStatus(terminalSettingStatus), response);
	}

	/**
	 * Callback method invoked when a result of reading AIDs from the device is received.
	 *
	 */
	@Override
	public void notifyReadAIDResult(Hashtable<String, Object> aidData) {
		// This and onReturnReadAIDResult both end in the same controller call after the same
		// conversion.
		controller.onReturnReadAIDResult(EnumConverter.convertSettingValues(aidData));
	}

	/**
	 * @internal
	 */
	@Override
	public void onReturnReversalData(String tlv) {
		controller.onReturnReversalData(tlv);
	}

	/**
	 * <i>(Deprecated.)</i> Ignored.
	 */
	@Override
	@Deprecated
	public void notifyLegacyStatus(EmvSwipeController.CardInfoType legacyStatus, String legacyInfo) { }
	
	/**
	 * <i>(Deprecated.)</i> Ignored.
	 */
	@Override
	@Deprecated
	public void notifyLegacyInfo(String legacyInfo) { }

	/**
	 * Notifies the result of a transaction.
	 *
	 * @param result
	 *            the transaction result
	 *
	 * @param resultList
	 *            the result data
	 */
	@Override
	public void notifyDataResult(EmvSwipeController.EmvOutcome result, Hashtable<String, String> resultList) {
		controller.onReturnTransactionResultData(EnumConverter.toTransactionResult(result), resultList);
	}

	/**
	 * Callback method invoked when updating the CAPK has completed.
	 *
	 * @param isSuccess 		true if the update executed successfully, false if errors occurred while updating
	 */
	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {
		controller.onReturnUpdateCAPKResult(isSuccess);
	}

	/**
	 * Callback method invoked when updating a terminal setting is completed.
	 *
	 * @param module				the terminal setting status
	 */
	@Override
	public void notifyUpdateTerminalSettingResult(EmvSwipeController.TlvStatus module) {
		controller.onReturnUpdateTerminalSettingResult(EnumConverter.toTerminalSettingStatus(module));
	}
	
	/**
	 * @internal
	 */
	@Override
	public void notifyIndexedData(Hashtable<Integer, String> indexedData) {
		// The indexed map is reported as a VIPOS batch APDU exchange result.
		controller.onReturnViposBatchExchangeApduResult(indexedData);
	}

	/**
	 * @internal
	 */
	@Override
	public void notifyInfo(String info) {
		// The string is reported as a single VIPOS APDU exchange result.
		controller.onReturnViposExchangeApduResult(info);
	}

	/**
	 * Callback method invoked when reversal data is detected.
	 *
	 */
	@Override
	public void notifyReversalDataDetected() {
		controller.onReversalDataDetected();
	}

	/**
	 * Callback method invoked when the USB connection is set up.
	 *
	 */
	@Override
	public void onUsbConnected() {
		controller.onUsbConnected();
	}

	/**
	 * Callback method invoked when the USB connection is torn down.
	 *
	 */
	@Override
	public void onUsbDisconnected() {
		controller.onUsbDisconnected();
	}

	/**
	 * Callback method invoked when the card reader waits for a card.
	 *
     * @param waitingForCard           	the kind of card being waited for
	 */
	@Override
	public void notifyWaitingForCard(EmvSwipeController.CardInputMode waitingForCard) {
		controller.onWaitingForCard(EnumConverter.toCheckCardMode(waitingForCard));
	}

	/**
	 * Callback method invoked when injecting the master key has completed.
	 *
	 * @param isSuccess		true if the operation was executed successfully
	 * @param resultMap		the result data
	 */
	@Override
	public void notifyResultData(boolean isSuccess, Hashtable<String, String> resultMap) {
		// This generic result callback reports the master key injection.
		controller.onReturnInjectMasterKeyResult(isSuccess, resultMap);
	}

	/**
	 * Callback method invoked when the integrity check has completed.
	 *
	 * @param isSuccess		true if the integrity check succeeded
	 */
	@Override
	public void notifyFlag(boolean isSuccess) {
		// This generic flag reports the integrity check result.
		controller.onReturnIntegrityCheckResult(isSuccess);
	}

	/**
	 * Callback method invoked when the key exchange has completed.
	 *
	 * @param isSuccess 		true if the key exchange executed successfully, false if errors occurred
	 */
	@Override
	public void notifyResultMap(boolean isSuccess, Hashtable<String, String> resultMap) {
		// This generic map callback reports the key exchange result.
		controller.onReturnKeyExchangeResult(isSuccess, resultMap);
	}

	/**
	 * Callback method invoked when an error occurs with the Session.
	 *
	 * @param errorType				the session error type
	 * @param errorMessage			the description of the error
	 */
	@Override
	public void notifySessionError(EmvSwipeController.SessionError errorType, String errorMessage) {
		controller.onSessionError(EnumConverter.toSessionError(errorType), errorMessage);
	}

	/**
	 * Callback method invoked when a Session is initialized.
	 *
	 */
	@Override
	public void onSessionInitialized() {
		controller.onSessionInitialized();
	}

	/**
	 * Notifies the AIDs read from the device.
	 *
	 * @param resultDataMap
	 *            containing the AIDs
	 */
	@Override
	public void onReturnReadAIDResult(Hashtable<String, Object> resultDataMap) {
		controller.onReturnReadAIDResult(EnumConverter.convertSettingValues(resultDataMap));
	}

	/**
	 * Notifies the result of updating AIDs.
	 *
	 * @param resultDataMap
	 *            the update status of each AID
	 */
	@Override
	public void onReturnUpdateAIDResult(Hashtable<String, EmvSwipeController.TlvStatus> resultDataMap) {
		controller.onReturnUpdateAIDResult(EnumConverter.toTerminalSettingStatusMap(resultDataMap));
	}

	/**
	 * Notifies when the power button on the device is pressed.
	 *
	 */
	@Override
	public void onPowerButtonPressed() {
		controller.onPowerButtonPressed();
	}

	/**
	 * Notifies when the device has been reset.
	 *
	 */
	@Override
	public void onDeviceReset() {
		controller.onDeviceReset();
	}

	/**
	 * Notifies when the device has entered standby mode.
	 *
	 */
	@Override
	public void onEnterStandbyMode() {
		controller.onEnterStandbyMode();
	}
	
	/**
	 * Notifies the VAS result.
	 *
	 * @param result
	 *            the VAS result
	 *
	 * @param resultDataMap
	 *            the result data
	 */
	@Override
	public void notifyVasResult(EmvSwipeController.VasResult result, Hashtable<String, Object> resultDataMap) {
		controller.onReturnVasResult(EnumConverter.toVasResult(result), resultDataMap);
	}

	/**
	 * @internal
	 */
	@Override
	public void onRequestStartEmv() {
		controller.onRequestStartEmv();
	}
	
}
