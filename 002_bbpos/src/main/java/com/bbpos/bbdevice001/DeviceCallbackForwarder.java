/*
 * Adapts the BBDevice SDK's listener interface to a PosConstants delegate: each SDK callback
 * either does nothing or calls one matching notify method on the delegate. Arguments that are SDK
 * enums go through EnumConverter first, and strings, hashtables, lists and booleans are passed on
 * unchanged. The delegate is fixed at construction, and its context is also read when a Bluetooth
 * connection is reported. Any callback left empty gives the delegate no signal at all, so
 * supporting a new device event means filling in the matching method here.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.AccountSelectionResult;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatus;
import com.bbpos.bbdevice.BBDeviceController.ContactlessStatusTone;
import com.bbpos.bbdevice.BBDeviceController.DisplayPromptResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.FunctionKey;
import com.bbpos.bbdevice.BBDeviceController.NfcDetectCardResult;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.SessionError;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice.BBDeviceController.VASResult;
import com.bbpos.bbdevice.CAPK;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards BBDevice controller callbacks to the delegate.
 */
final class DeviceCallbackForwarder implements BBDeviceControllerListener {

	/**
	 * Target of every forwarded callback, assigned only in the constructor. The constructor does
	 * no null check, so a null delegate shows up as a NullPointerException on the first callback
	 * that forwards, or in onBTConnected when it reads delegate.context.
	 */
	private PosConstants delegate;
	
	/**
	 * Must be registered with the SDK controller before the callbacks below can reach the
	 * delegate.
	 */
	DeviceCallbackForwarder(PosConstants delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onWaitingForCard(CheckCardMode checkCardMode) {
		// The SDK's CheckCardMode is turned into the internal mode, so the delegate never sees SDK
		// enum types.
		delegate.notifyWaitingForCard(EnumConverter.toInternalCheckCardMode(checkCardMode));
	}

	/**
	 * Reprint prompts, Bluetooth scan results, disconnects and pairing requests are dropped here.
	 * Only connection events from the Bluetooth group reach the delegate.
	 */
	@Override
	public void onWaitingReprintOrPrintNext() {
	}

	@Override
	public void onBTReturnScanResults(List<BluetoothDevice> foundDevices) {
	}

	/**
	 * BluetoothDevice.getType exists only from API 18, so the type is inspected only on API 18 or
	 * later and only when the system reports the Bluetooth LE feature. Otherwise every connection
	 * is reported as classic.
	 */
	@Override
	public void onBTConnected(BluetoothDevice bluetoothDevice) {
		// Only LE devices take the LE path; all other types use the classic path
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && delegate.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) { 
			// For example, a DEVICE_TYPE_DUAL device goes to notifyBluetoothConnected, the same as
			// CLASSIC and UNKNOWN. A getType value outside the four checked constants matches no
			// branch, so neither notify method is called.
			if(bluetoothDevice.getType() == bluetoothDevice.DEVICE_TYPE_LE)
				delegate.notifyBluetoothLeConnected(bluetoothDevice);
			else if(bluetoothDevice.getType() == bluetoothDevice.DEVICE_TYPE_CLASSIC)
				delegate.notifyBluetoothConnected(bluetoothDevice);
			else if(bluetoothDevice.getType() == bluetoothDevice.DEVICE_TYPE_DUAL)
				delegate.notifyBluetoothConnected(bluetoothDevice);
			else if(bluetoothDevice.getType() == bluetoothDevice.DEVICE_TYPE_UNKNOWN)
				delegate.notifyBluetoothConnected(bluetoothDevice);
		}
		else
			delegate.notifyBluetoothConnected(bluetoothDevice);
	}

	@Override
	public void onBTDisconnected() {
	}

	@Override
	public void onBTRequestPairing() {
	}

	@Override
	public void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
		// Only the result enum is converted; the decodeData table is handed over as the same
		// object, so changes the delegate makes to it are made to the table the SDK passed in.
		delegate.notifyCheckCardResult(EnumConverter.toInternalCheckCardResult(checkCardResult), decodeData);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		delegate.notifyCancelCheckCardResult(isSuccess);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
		delegate.notifyDeviceInfo(deviceInfoData);
	}

	@Override
	public void onReturnTransactionResult(TransactionResult transactionResult) {
		// The final outcome of a transaction is mapped to the internal TransactionResult before
		// the delegate sees it.
		delegate.notifyTransactionResult(EnumConverter.toInternalTransactionResult(transactionResult));
	}

	@Override
	public void onReturnBatchData(String tlv) {
		// TLV strings for batch and reversal data are passed as raw text; parsing them is left to
		// the delegate.
		delegate.notifyBatchData(tlv);
	}

	@Override
	public void onReturnReversalData(String tlv) {
		delegate.notifyReversalData(tlv);
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isSuccess) {
		delegate.notifyAmountConfirmResult(isSuccess);
	}

	@Override
	public void onReturnPinEntryResult(PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
		delegate.notifyPinEntryResult(EnumConverter.toInternalPinEntryResult(pinEntryResult), decodeData);
	}

	@Override
	public void onReturnPrintResult(PrintResult printResult) {
		delegate.notifyPrintResult(EnumConverter.toInternalPrintResult(printResult));
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> result) {
		delegate.notifyAmount(result);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingStatus terminalSettingStatus) {
		delegate.notifyTerminalSettingResult(EnumConverter.toInternalTerminalSettingStatus(terminalSettingStatus));
	}

	/**
	 * Unlike the update result above, the read-settings table is not forwarded, so the delegate
	 * learns of setting writes but not reads.
	 */
	@Override
	public void onReturnReadTerminalSettingResult(Hashtable<String, Object> result) {
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
		delegate.notifyEnableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		delegate.notifyDisableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnPhoneNumber(PhoneEntryResult phoneEntryResult, String phoneNumber) {
		// The entry result is converted, but the phone number string is passed exactly as
		// received, including null.
		delegate.notifyPhoneNumber(EnumConverter.toInternalPhoneEntryResult(phoneEntryResult), phoneNumber);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String result) {
		delegate.notifyEmvCardDataResult(isSuccess, result);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String result) {
		delegate.notifyEmvCardNumber(isSuccess, result);
	}

	@Override
	public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
		delegate.notifyEncryptDataResult(isSuccess, result);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String atrLength, int resultId) {
		// not used
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		// not used
	}
	
	@Override
	public void onRequestSelectApplication(ArrayList<String> applicationList) {
		// This path always passes false as the second argument, with the application list
		// forwarded unchanged.
		delegate.notifySelectApplication(applicationList, false);
	}

	@Override
	public void onRequestSetAmount() {
		delegate.notifySetAmountRequest();
	}

	@Override
	public void onRequestPinEntry(com.bbpos.bbdevice.BBDeviceController.PinEntrySource pinEntrySource) {
		// PinEntrySource is written with its full name because it is not among the imports at the
		// top.
		delegate.notifyPinEntryRequest(EnumConverter.toInternalPinEntrySource(pinEntrySource));
	}

	@Override
	public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
		// not used
		
	}
	
	@Override
	public void onRequestOnlineProcess(String tlv) {
		// The delegate receives the TLV for online authorisation. Any reply to the device has to
		// come from the delegate, since nothing here calls back into the controller.
		delegate.notifyOnlineProcess(tlv);
	}

	@Override
	public void onRequestTerminalTime() {
		delegate.notifyTerminalTimeRequest();
	}

	@Override
	public void onRequestDisplayText(DisplayText displayText) {
		delegate.notifyDisplayText(EnumConverter.toInternalDisplayText(displayText));
	}

	@Override
	public void onRequestClearDisplay() {
		delegate.notifyClearDisplay();
	}

	@Override
	public void onRequestFinalConfirm() {
		delegate.notifyFinalConfirm();
	}

	@Override
	public void onRequestPrintData(int index, boolean isReprint) {
		// The receipt index and reprint flag are forwarded unchanged, together with the cancel and
		// end notices below. onWaitingReprintOrPrintNext stays silent, so the delegate cannot tell
		// when the device waits between receipts.
		delegate.notifyPrintData(index, isReprint);
	}

	@Override
	public void onPrintDataCancelled() {
		delegate.notifyPrintDataCancelled();
	}

	@Override
	public void onPrintDataEnd() {
		delegate.notifyPrintDataEnd();
	}

	@Override
	public void onBatteryLow(BatteryStatus batteryStatus) {
		// Battery status is converted to the internal enum.
		delegate.notifyBatteryLow(EnumConverter.toInternalBatteryStatus(batteryStatus));
	}

	@Override
	public void onAudioDevicePlugged() {
	}

	@Override
	public void onAudioDeviceUnplugged() {
	}

	@Override
	public void onError(Error error, String message) {
		// The SDK error is converted and the message is passed as given. SessionError, below, is
		// not routed through this method.
		delegate.notifyError(EnumConverter.toInternalError(error), message);
	}

	@Override
	public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decodeData) {
		delegate.notifyEncryptPinResult(isSuccess, decodeData);
	}

	/**
	 * Session key injection, CAPK management and EMV report callbacks have empty bodies, so the
	 * results of those operations are discarded.
	 */
	@Override
	public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> sessionKeyInfo) {
	}

	@Override
	public void onReturnCAPKList(List<CAPK> list) {
	}
	
	@Override
	public void onReturnCAPKDetail(CAPK capk) {
	}

	@Override
	public void onReturnCAPKLocation(String info) {
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {
	}

	@Override
	public void onReturnRemoveCAPKResult(boolean isSuccess) {
	}

	@Override
	public void onReturnEmvReport(String report) {
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
	}

	@Override
	public void onPowerDown() {
		// Power-down is forwarded with no arguments, as are the power-button, reset and standby
		// events further down.
		delegate.notifyPowerDown();
	}

	/**
	 * GPRS and WiFi settings reads and updates are dropped, like the terminal settings read.
	 */
	@Override
	public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {
	}

	@Override
	public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {
	}

	@Override
	public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> settingStatuses) {
	}

	@Override
	public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> settingStatuses) {
	}

	/**
	 * Audio auto-configuration completion, errors and progress percentages are all dropped, as are
	 * audio plug events and scan stop or timeout.
	 */
	@Override
	public void onAudioAutoConfigCompleted(boolean isSuccess, String settings) {
	}

	@Override
	public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError autoConfigError) {
	}

	@Override
	public void onAudioAutoConfigProgressUpdate(double percentage) {
	}

	@Override
	public void onBTScanStopped() {
	}

	@Override
	public void onBTScanTimeout() {
	}

	@Override
	public void onDeviceHere(boolean isHere) {
	}

	@Override
	public void onNoAudioDeviceDetected() {
	}

	@Override
	public void onUsbConnected() {
	}

	@Override
	public void onUsbDisconnected() {
	}

	/**
	 * NFC data exchange, NFC card detection and APDU results have empty bodies; the data tables
	 * they carry are not kept anywhere.
	 */
	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess,
			Hashtable<String, String> data) {
		
	}

	@Override
	public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult,
			Hashtable<String, Object> data) {
		
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> data) {
		
	}

	/**
	 * The asterisk count for on-screen PIN masking is not forwarded, so the delegate cannot mirror
	 * PIN digit progress.
	 */
	@Override
	public void onRequestDisplayAsterisk(int displayAsteriskCount) {
		
	}

	@Override
	public void onSerialConnected() {
		
	}

	@Override
	public void onSerialDisconnected() {
		
	}

	@Override
	public void onBarcodeReaderConnected() {
	}

	@Override
	public void onBarcodeReaderDisconnected() {
	}

	@Override
	public void onReturnBarcode(String barcode) {
	}

	/**
	 * Contactless LED and audio tone requests are not acted on, so this class produces no
	 * indicator or tone for contactless status.
	 */
	@Override
	public void onRequestDisplayLEDIndicator(ContactlessStatus contactlessStatus) {
	}

	@Override
	public void onRequestProduceAudioTone(ContactlessStatusTone contactlessStatusTone) {
	}

	@Override
	public void onReturnUpdateAIDResult(
			Hashtable<String, TerminalSettingStatus> result) {
	}

	@Override
	public void onReturnReadAIDResult(Hashtable<String, Object> result) {
	}

	@Override
	public void onPowerButtonPressed() {
		delegate.notifyPowerButtonPressed();
	}

	@Override
	public void onDeviceReset() {
		delegate.notifyDeviceReset();
	}

	/**
	 * Session initialisation and session errors are both dropped, so a session failure never
	 * reaches notifyError.
	 */
	@Override
	public void onSessionInitialized() {
		
	}

	@Override
	public void onSessionError(SessionError error, String message) {
		
	}

	@Override
	public void onDeviceDisplayingPrompt() {
	}

	@Override
	public void onRequestStartEmv() {
	}

	@Override
	public void onReturnDisplayPromptResult(DisplayPromptResult result) {
	}

	@Override
	public void onRequestKeypadResponse() {
	}

	@Override
	public void onReturnFunctionKey(FunctionKey functionKey) {
	}

	@Override
	public void onEnterStandbyMode() {		
		delegate.notifyEnterStandbyMode();		
	}

	/**
	 * Account selection, LED control and VAS results are dropped; none of the enable or disable
	 * account selection callbacks reach the delegate.
	 */
	@Override
	public void onReturnAccountSelectionResult(AccountSelectionResult result, int optionSelected) {
	}

	@Override
	public void onReturnControlLEDResult(boolean isSuccess, String ledStatusByte) {
	}

	@Override
	public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
	}

	@Override
	public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
	}

	@Override
	public void onReturnVasResult(VASResult result, Hashtable<String, Object> data) {
	}

}
