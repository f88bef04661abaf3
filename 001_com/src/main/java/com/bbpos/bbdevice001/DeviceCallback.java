package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.bbpos.bbdevice001.core.AccountSelection;
import com.bbpos.bbdevice001.core.AudioTone;
import com.bbpos.bbdevice001.core.CardEvent;
import com.bbpos.bbdevice001.core.CardReadResult;
import com.bbpos.bbdevice001.core.DisplayMessage;
import com.bbpos.bbdevice001.core.LedIndicator;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.PhoneInputResult;
import com.bbpos.bbdevice001.core.PinInputResult;
import com.bbpos.bbdevice001.core.PinInputSource;
import com.bbpos.bbdevice001.core.PrinterDetail;
import com.bbpos.bbdevice001.core.PrinterEvent;
import com.bbpos.bbdevice001.core.PrinterResult;
import com.bbpos.bbdevice001.core.PromptResult;
import com.bbpos.bbdevice001.core.SessionErrorCode;
import com.bbpos.bbdevice001.core.TransactionOutcome;
import com.bbpos.bbdevice001.core.VasStatus;

import java.util.Hashtable;
import java.util.List;

/**
 * The card-reader engine: it talks to the reader over one comm link (CardCommandSender is its
 * command half) and reports every event to one {@link Listener}. The result enums it reports
 * live in com.bbpos.bbdevice001.core; the enums it takes as input are nested here.
 */
public class DeviceCallback {

	/** Audio auto-config progress as last reported; the forwarders step it up by one, below 100. */
	protected static double audioAutoConfigProgress;

	protected Context context;
	protected Listener listener;

	public DeviceCallback(Context context, DeviceCallback.Listener listener) {
		this.context = context;
		this.listener = listener;
	}

	/** The kind of link the engine talks to the reader over. */
	public enum CommLinkType {
		NONE,
		AUDIO,
		USB,
		SERIAL,
		BLUETOOTH_2,
		BLUETOOTH_4
	}

	/** Errors the engine reports. */
	public enum ErrorCode {
		CMD_NOT_AVAILABLE,
		CMD_NOT_SUPPORT,
		COMM_ERROR,
		COMM_LINK_UNINITIALIZED,
		CRC_ERROR,
		DEVICE_BUSY,
		INPUT_INVALID,
		CASHBACK_NOT_SUPPORTED,
		INVALID_FUNCTION_IN_CURRENT_MODE,
		TIMEOUT,
		UNKNOWN,
		VOLUME_WARNING_NOT_ACCEPTED,
		WAITING_FOR_DEVICE,
		ILLEGAL_STATE,
		FAIL_TO_START_AUDIO,
		FAIL_TO_START_BTV2,
		FAIL_TO_START_BTV4,
		BTV4_NOT_SUPPORTED,
		FAIL_TO_START_SERIAL,
		FIRMWARE_NOT_SUPPORTED,
		USB_DEVICE_NOT_FOUND,
		USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED,
		HARDWARE_NOT_SUPPORTED,
		CHANNEL_BUFFER_FULL,
		BLUETOOTH_PERMISSION_DENIED,
		TAMPER,
		PCI_ERROR
	}

	/** Low battery levels of the reader. */
	public enum BatteryLevel {
		LOW,
		CRITICALLY_LOW
	}

	/** Status of one TLV (terminal setting, AID, GPRS or WiFi setting) read or update. */
	public enum TlvError {
		SUCCESS,
		INVALID_TLV_FORMAT,
		INVALID_LENGTH,
		INVALID_VALUE,
		TAG_NOT_FOUND,
		TAG_NOT_ALLOWED_TO_ACCESS,
		TAG_NOT_WRITTEN_CORRECTLY,
		BOOTLOADER_NOT_SUPPORTED,
		USER_DEFINED_DATA_NOT_ENALBLED
	}

	/** Which card interfaces a check-card request waits on; also the mode reported while waiting. */
	public enum CheckCardMode {
		SWIPE,
		INSERT,
		SWIPE_OR_INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
		QR_CODE
	}

	/** How an EMV transaction is started (EnumConverter also names NORMAL and FORCE_ONLINE). */
	public enum EmvOptions {
		START,
		START_WITH_FORCE_ONLINE,
		NORMAL,
		FORCE_ONLINE
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		CASH,
		REVERSAL,
		VOID
	}

	/** Characters the reader can show for a currency symbol. */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
		RUPEE,
		YEN,
		POUND,
		EURO,
		WON,
		DIRHAM,
		RIYAL,
		RIYAL_2,
		DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
		YUAN,
		NEW_SHEKEL
	}

	/** Whether an NFC read looks for payment, VAS or both. */
	public enum NfcVasMode {
		VAS,
		PAYMENT,
		SINGLE,
		DUAL
	}

	/** LED mode sent with a control-LED command. */
	public enum LedModeValue {
		DEFAULT,
		ON,
		OFF,
		FLASH
	}

	/** How a prompt is shown on the reader. */
	public enum PromptOption {
		DISPLAY_ONLY,
		DISPLAY_WITH_CONFIRM_BUTTONS,
		DISPLAY_ONLY_WITHOUT_TIMEOUT
	}

	/** Which tags a tag-list read may ask for. */
	public enum ReadPolicy {
		GENERAL
	}

	/** What the reader asks the user to enter with the amount. */
	public enum AmountInputTypeCode {
		AMOUNT_ONLY,
		AMOUNT_AND_CASHBACK,
		AMOUNT_AND_TIPS,
		CASHBACK_ONLY,
		TIPS_ONLY,
		AMOUNT_AND_TIPS_IN_PERCENTAGE
	}

	/** Cipher or MAC method of an encrypt-data request. */
	public enum CryptoAlgorithm {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,
		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2
	}

	/** Where the key of an encrypt-data request comes from. */
	public enum KeySourceCode {
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_SERVER_8_BYTES_WORKING_KEY,
		BY_SERVER_16_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY,
		BOTH
	}

	public enum KeyType {
		TPK,
		TAK,
		TEK
	}

	public enum PaddingMethodCode {
		ZERO_PADDING,
		PKCS7
	}

	/** Which NDEF record a read returns. */
	public enum ReadMode {
		READ_1ST,
		READ_NEXT
	}

	/** Terminal models that need their own output handling. */
	public enum TerminalModel {
		WisePOS_SEVEN,
		WisePOSPlus
	}

	/** Function keys of the reader. */
	public enum FunctionKeyCode {
		F1,
		F2,
		F3
	}

	/**
	 * Receives every event of the engine. The method names are those of the controller-side
	 * forwarder (bbdevice.DeviceCallbackForwarder); the events only the audio-side listener
	 * (audio.DeviceCallbacks) handles are named after the tags it logs, or after their parameters
	 * where it logs none.
	 */
	public interface Listener {
		// Connection
		void onBluetoothDevicesFound(List<BluetoothDevice> devices);
		void onBluetoothDeviceConnected(BluetoothDevice device);
		void onBluetoothScanFinished();
		void onBluetoothDeviceDisconnected(BluetoothDevice device);
		void onBluetoothScanStarted();
		void onSerialConnected();
		void onSerialDisconnected();
		void onUsbConnected();
		void onUsbDisconnected();

		// Requests to the host
		void forwardWaitingForCard(CheckCardMode mode);
		void onWaitingReprintOrPrintNext();
		void onBatchDataDetected();
		void onOnlineProcessDataDetected();
		void onReversalDataDetected();
		void onRequestClearDisplay();
		void displayAsterisks(int numberOfAstk);
		void forwardDisplayText(DisplayMessage message);
		void onRequestFinalConfirm();
		void onRequestOnlineProcess(String data);
		void onRequestOnlineProcessByteArray(byte[] data);
		void forwardPinEntrySource(PinInputSource source);
		void onReturnSetPinPadButtonsResult(boolean isSuccess);
		void onRequestPrintData(int index, boolean isContinue);
		void forwardSelectApplication(List<String> appList, boolean timeOut);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		void onStatusText(String message);

		// Results
		void onReturnAmount(Hashtable<String, String> data);
		void onReturnAmountConfirmResult(boolean isSuccess);
		void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data);
		void onReturnBatchData(String batchData);
		void onReturnBatchDataByteArray(byte[] batchData);
		void onReturnCancelCheckCardResult(boolean isSuccess);
		void forwardCapkDetail(Capk capk);
		void onReturnCAPKList(List<Capk> capkList);
		void onReturnCAPKLocation(String location);
		void forwardCheckCardResult(CardReadResult result, Hashtable<String, String> data);
		void onReturnCheckCardResultByteArray(CardReadResult result, byte[] data);
		void onReturnDeviceInfo(Hashtable<String, String> data);
		void onReturnDeviceInfoFlow1(Hashtable<String, String> data);
		void onReturnDisableInputAmountResult(boolean isSuccess);
		void onErrorMessageReceived(String errorMessage);
		void onReturnKeyExchangeResultFlag(boolean isSuccess, String enhancedEmvTags);
		void onReturnEmvCardDataResult(boolean isSuccess, String cardData);
		void onReturnEmvCardNumber(boolean isSuccess, String maskedPAN);
		void forwardAidList(String[] entries);
		void onReturnEmvReport(String tlv);
		void onReturnEmvReportList(Hashtable<String, String> data);
		void forwardAidSelection(String[] entries);
		void onSettingsChanged(boolean changed);
		void onReturnEnableInputAmountResult(boolean isSuccess);
		void onReturnEncryptDataResult(boolean errorFlag, Hashtable<String, String> data);
		void onReturnEncryptPinResult(boolean errorFlag, Hashtable<String, String> data);
		void forwardBoolTableResult(boolean isSuccess, Hashtable<String, String> data);
		void onDataStored(Hashtable<String, String> dataMap);
		void forwardCheckCardMessage(CardReadResult result, String data);
		void forwardPhoneEntryResult(PhoneInputResult result, String phoneNumber);
		void forwardPinEntryResult(PinInputResult result, Hashtable<String, String> data);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void forwardPowerOnIcc(boolean isSuccess, Hashtable<String, String> data);
		void forwardPrintResult(PrinterResult result);
		void forwardTerminalSettingResult(TlvError tlvError, String parameter);
		void forwardReadTerminalSetting(Hashtable<String, Object> data);
		void onReturnReversalData(String reversalData);
		void onReturnReversalDataByteArray(byte[] reversalData);
		void forwardTransactionResult(TransactionOutcome result);
		void onReturnUpdateCAPKResult(boolean isSuccess);
		void forwardUpdateTerminalSetting(TlvError tlvError);
		void forwardIntegerTable(Hashtable<Integer, String> data);
		void forwardStringResult(String result);

		// Audio auto-config
		void onStatusFlag(boolean isDefaultSettings, String config);
		void onCardEvent(CardEvent cardEvent);
		void onAmountUpdate(double amount);

		void onPrintDataCancelled();
		void onPrintDataEnd();
		void forwardBatteryStatus(BatteryLevel level);
		void onAudioStateChanged();
		void onDeviceHere(boolean isCardPresent);
		void onAudioPlugged();
		void onAudioUnplugged();
		void forwardError(ErrorCode error, String errorMessage);
		void onMessageReceived(String message);

		// Printer (production test)
		void onPrinterMessage(PrinterEvent event, String message);
		void onPrinterDetailMessage(PrinterEvent event, PrinterDetail detail, String message);
		void onPrinterFlag(PrinterEvent event, boolean flag);

		// Keys, PAN confirm, integrity check
		void forwardBoolTable(boolean isSuccess, Hashtable<String, String> data);
		void forwardBoolFlag(boolean flag);
		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
		void onRequestPanConfirm();
		void forwardBoolFlagSecond(boolean flag);
		void forwardBoolFlagThird(boolean flag);
		void onConnectionFlagChanged(boolean connectionFlag);
		void onTableReceived(Hashtable<String, String> data);
		void onTextReceived(String text);

		// GPRS, WiFi, NFC, session
		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TlvError> data);
		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TlvError> data);
		void forwardNfcDetectCard(NfcCardStatus status, Hashtable<String, Object> data);
		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);
		void forwardSessionError(SessionErrorCode error, String errorMessage);
		void onSessionInitialized();
		void onFlagChanged(boolean flag);
		void onCountChanged(int count);
		void onResultReceived(String result);
		void onOperationData(String operation, String data);
		void onOperationDataSecond(String operation, String data);

		// Contactless status, AID, power, account selection, prompts
		void forwardLedIndicator(LedIndicator indicator);
		void forwardAudioTone(AudioTone tone);
		void onReturnReadAIDResult(Hashtable<String, Object> data);
		void onReturnUpdateAIDResult(Hashtable<String, TlvError> data);
		void onPowerDown();
		void onPowerButtonPressed();
		void onDeviceReset();
		void onRequestDisconnect();
		void forwardAccountSelection(AccountSelection selection, int selectedIndex);
		void onReturnDisableAccountSelectionResult(boolean isSuccess);
		void onReturnEnableAccountSelectionResult(boolean isSuccess);
		void onDeviceDisplayingPrompt();
		void onRequestKeypadResponse();
		void forwardDisplayPrompt(PromptResult result);
		void onEncryptedResult(String result, boolean resultEncrypted);
		void onReturnFunctionKey(FunctionKeyCode functionKey);
		void onEnterStandbyMode();
		void onReturnControlLEDResult(boolean isSuccess, String data);
		void forwardVasResult(VasStatus status, Hashtable<String, Object> data);
		void onRequestStartEmv();
	}
}
