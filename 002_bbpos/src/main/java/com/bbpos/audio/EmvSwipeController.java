// The audio-jack card reader controller: its enum types and its listener.
package com.bbpos.audio;

import android.content.Context;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Controller of the audio-jack card reader. The enums and the listener below are the types its
 * callers pass in and get back.
 */
public class EmvSwipeController {

	public enum AppType {
		PAYMENT, VAS, DUAL, SINGLE
	}

	public enum AutoConfigError {
		INTERRUPTED, PHONE_NOT_SUPPORTED
	}

	public enum BatteryLevel {
		LOW, CRITICALLY_LOW
	}

	/** Result of a card check (swipe, insert or tap). */
	public enum CardDetection {
		BAD_SWIPE, INSERTED_CARD, MAG_HEAD_FAIL, MCR, NONE, NOT_ICC, TAP_CARD_DETECTED, TRACK2_ONLY,
		USE_ICC_CARD, MANUAL_PAN_ENTRY, CARD_NOT_SUPPORTED, NFC_TRACK2, NO_RESPONSE
	}

	/** State of an NFC card detection. */
	public enum CardDetectionState {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT,
		CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

	/** Kind of a legacy card info event; no constant is named by its users. */
	public enum CardInfoType {
	}

	public enum CardInputMode {
		INSERT, SWIPE, SWIPE_OR_INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY, QR_CODE
	}

	public enum CipherMode {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
	}

	public enum DisplayMessage {
		AMOUNT, AMOUNT_OK_OR_NOT, APPLICATION_EXPIRED, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING,
		CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT,
		ENTER_PIN, FINAL_CONFIRM, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD,
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED,
		NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PIN_TRY_LIMIT_EXCEEDED, PLEASE_WAIT,
		PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD,
		SELECT_ACCOUNT, SHOW_THANK_YOU, TAP_CARD_AGAIN, TIMEOUT, TRANSACTION_TERMINATED, TRY_AGAIN,
		TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME, CARD_INSERTED, CARD_REMOVED,
		CTL_APP_NOT_SUPPORTED, CTL_NO_EMV_APPS, CTL_TRANSACTION_LIMIT_EXCEEDED, NOT_ICC_CARD,
		NO_EMV_APPS
	}

	/** Outcome of an EMV transaction. */
	public enum EmvOutcome {
		APPROVED, DECLINED, TERMINATED, CANCELED, CANCELED_OR_TIMEOUT, TIMEOUT, CAPK_FAIL, NOT_ICC,
		CARD_BLOCKED, APPLICATION_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DEVICE_ERROR,
		ICC_CARD_REMOVED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS
	}

	public enum ErrorCode {
		CASHBACK_NOT_SUPPORTED, CMD_NOT_AVAILABLE, COMM_ERROR, CRC_ERROR, DEVICE_BUSY,
		FAIL_TO_START_AUDIO, INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INPUT_ZERO_VALUES,
		TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, COMM_LINK_UNINITIALIZED,
		INVALID_FUNCTION_IN_CURRENT_MODE, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED, DEVICE_RESET, HARDWARE_NOT_SUPPORTED, PCI_ERROR, TAMPER
	}

	public enum EventStatus {
		SUCCESS, FAIL
	}

	public enum KeyLoadMode {
		BY_DEVICE_8_BYTES_RANDOM_NUMBER, BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_SERVER_8_BYTES_WORKING_KEY,
		BY_SERVER_16_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY, BOTH
	}

	public enum KeyType {
		TPK, TAK, TEK
	}

	/** Which NDEF record to read. */
	public enum NdefRecord {
		READ_1ST, READ_NEXT
	}

	public enum NfcDataExchangeStatus {
		SUCCESS, NO_RESPONSE, NOT_YET_POWER_ON
	}

	public enum PaddingType {
		ZERO_PADDING, PKCS7
	}

	/** Approve or decline answer sent to the reader (also the referral answer). */
	public enum ResultListener {
		APPROVED, DECLINED
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED
	}

	public enum StartMode {
		START, START_WITH_FORCE_ONLINE
	}

	/** Status of reading or writing a terminal setting (TLV). */
	public enum TlvStatus {
		SUCCESS, TLV_INCORRECT, LENGTH_INCORRECT, INVALID_VALUE, TAG_NOT_FOUND, TAG_NOT_ALLOWED_TO_ACCESS,
		TAG_NOT_WRITTEN_CORRECTLY, BOOTLOADER_NOT_SUPPORT, USER_DEFINED_DATA_NOT_ENALBLED
	}

	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH
	}

	public enum VasResult {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED,
		INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	/**
	 * Listener for the controller's events.
	 */
	public interface EmvSwipeListener {
		// status
		public void notifyAudioAutoConfigCompleted(boolean isDeviceReady, String deviceAddress);

		public void notifyAudioAutoConfigError(AutoConfigError error);

		public void notifyAudioAutoConfigProgressUpdate(double percentage);

		@Deprecated
		public void notifyLegacyFlagSet();

		@Deprecated
		public void notifyLegacyMessage(String message);

		@Deprecated
		public void notifyLegacyRequest();

		@Deprecated
		public void notifyLegacyText(String legacyText);

		// events
		public void notifyBatteryLow(BatteryLevel batteryLevel);

		public void onDeviceHere(boolean deviceHere);

		public void notifyAudioDevicePlugged();

		public void notifyAudioDeviceUnplugged();

		public void notifyError(ErrorCode errorState, String errorMessage);

		public void notifyNoAudioDeviceDetected();

		public void onPowerDown();

		// requests
		public void onRequestClearDisplay();

		public void notifyRequestDisplayText(DisplayMessage displayText);

		public void onRequestFinalConfirm();

		public void onRequestOnlineProcess(String tlv);

		public void onRequestSelectApplication(ArrayList<String> appList);

		public void onRequestSetAmount();

		public void onRequestTerminalTime();

		public void notifyCommandResponse(String commandResponseCode);

		// results
		public void notifyApduResult(boolean isSuccess, String result, int apduLength);

		public void notifyApduResultShort(boolean isSuccess, String result);

		public void onReturnBatchData(String tlv);

		public void notifyCapkDetail(CapkData capk);

		public void onReturnCAPKList(List<CapkData> listCapk);

		public void onReturnCAPKLocation(String location);

		public void onReturnCancelCheckCardResult(boolean isSuccess);

		public void notifyCheckCardResult(CardDetection checkCardResult, Hashtable<String, String> decodeData);

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		public void mergeDeviceInfo(Hashtable<String, String> extraInfo);

		public void notifyDeviceStatus(boolean isSuccess, String str);

		public void onReturnEmvCardDataResult(boolean isSuccess, String emv_track_data);

		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

		public void notifyOptions(String[] arrrayLoadLog);

		public void onReturnEmvReport(String emvReport);

		public void onReturnEmvReportList(Hashtable<String, String> maskedMap);

		public void notifyValues(String[] arrayTransactionLog);

		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> maskedMap);

		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> maskedMap);

		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataMap);

		public void notifyNfcDetectCardResult(CardDetectionState status, Hashtable<String, Object> tagData);

		public void onReturnPowerOffIccResult(boolean isSuccess);

		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		public void notifyTerminalSettingResult(TlvStatus terminalSettingStatus, String response);

		public void notifyReadAIDResult(Hashtable<String, Object> aidData);

		public void onReturnReversalData(String tlv);

		@Deprecated
		public void notifyLegacyStatus(CardInfoType legacyStatus, String legacyInfo);

		@Deprecated
		public void notifyLegacyInfo(String legacyInfo);

		public void notifyDataResult(EmvOutcome result, Hashtable<String, String> resultList);

		public void onReturnUpdateCAPKResult(boolean isSuccess);

		public void notifyUpdateTerminalSettingResult(TlvStatus module);

		public void notifyIndexedData(Hashtable<Integer, String> indexedData);

		public void notifyInfo(String info);

		public void onUsbConnected();

		public void onUsbDisconnected();

		public void notifyWaitingForCard(CardInputMode waitingForCard);

		public void notifySessionError(SessionError errorType, String errorMessage);

		public void onSessionInitialized();

		public void onReturnReadAIDResult(Hashtable<String, Object> resultDataMap);

		public void onReturnUpdateAIDResult(Hashtable<String, TlvStatus> resultDataMap);

		public void onPowerButtonPressed();

		public void onDeviceReset();

		public void onEnterStandbyMode();

		public void notifyVasResult(VasResult result, Hashtable<String, Object> resultDataMap);

		public void onRequestStartEmv();

		// Not every listener handles the events below, so each one is ignored by default.
		public default void notifyStatusChanged() { }

		public default void notifyStateChanged() { }

		public default void notifyReversalDataDetected() { }

		public default void notifyResultData(boolean isSuccess, Hashtable<String, String> resultMap) { }

		public default void notifyFlag(boolean isSuccess) { }

		public default void notifyResultMap(boolean isSuccess, Hashtable<String, String> resultMap) { }

		public default void onAudioDevicePlugged() { }

		public default void onAudioDeviceUnplugged() { }

		public default void onWaitingForNextPrint() { }
	}

	protected EmvSwipeController(Context context, EmvSwipeListener listener) {
	}
}
