/*
 * Adapts device-layer listener events to BBDeviceController: most callbacks do nothing, pass their
 * arguments straight to a controller method, or first translate a core enum or table into the
 * controller's type. Switches translate card-mode, card, PIN, phone, display, print, battery,
 * transaction and error values inline, while CAPKs, terminal settings, status tables and other
 * types go through BarcodeEncoder converters. Values a switch does not list are dropped. Besides
 * the controller, it writes two static controller fields, isBbDeviceMode and pendingData, clearing
 * them and setting connection mode NONE on USB disconnect and on serial-start and USB error codes,
 * before notifying the controller.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardMode;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.ConnectionModeInternal;
import com.bbpos.bbdevice.BBDeviceController.ConnectionState;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.TransactionResult;
import com.bbpos.bbdevice001.Capk;
import com.bbpos.bbdevice001.core.AccountSelection;
import com.bbpos.bbdevice001.core.AudioTone;
import com.bbpos.bbdevice001.core.CardEvent;
import com.bbpos.bbdevice001.core.CardReadResult;
import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.bbdevice001.core.DisplayMessage;
import com.bbpos.bbdevice001.core.LedIndicator;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.PhoneInputResult;
import com.bbpos.bbdevice001.core.PinInputResult;
import com.bbpos.bbdevice001.core.PinInputSource;
import com.bbpos.bbdevice001.core.PrinterDetail;
import com.bbpos.bbdevice001.core.PrinterEvent;
import com.bbpos.bbdevice001.core.PrinterResult;
import com.bbpos.bbdevice001.core.SessionErrorCode;
import com.bbpos.bbdevice001.DeviceCallback.TlvError;
import com.bbpos.bbdevice001.core.TransactionOutcome;
import com.bbpos.bbdevice001.core.VasStatus;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class DeviceCallbackForwarder implements DeviceCallback.Listener {
	/**
	 * The one controller that every forwarding method reports to; it is set once by the
	 * constructor and nothing here checks it for null, so it must be a real instance before any
	 * forwarded event arrives.
	 */
	protected BBDeviceController controller;
	
	protected DeviceCallbackForwarder(BBDeviceController controller) {
		this.controller = controller;
	}

	/**
	 * Discovery results and scan start are ignored; of the Bluetooth events only connect,
	 * disconnect and scan end reach the controller.
	 */
	@Override
	public void onBluetoothDevicesFound(List<BluetoothDevice> devices) {
	}

	@Override
	public void onBluetoothDeviceConnected(BluetoothDevice device) {
		// A connect is reported by setting the controller's connection state to CONNECTED
		// directly; the device argument is not passed on.
		controller.setConnectionState(ConnectionState.CONNECTED);
	}

	@Override
	public void onBluetoothScanFinished() {
		// The end of a scan is reported to the controller as a classic-Bluetooth disconnect, not
		// as a scan-finished event.
		controller.onBTClassicDisconnected();
	}

	@Override
	public void onBluetoothDeviceDisconnected(BluetoothDevice device) {
		// CONNECTED is passed as the argument to onConnectionLost, and the device parameter is not
		// used.
		controller.onConnectionLost(ConnectionState.CONNECTED);
	}

	@Override
	public void onBluetoothScanStarted() {
	}

	@Override
	public void onSerialConnected() {
		controller.onSerialConnected();
	}

	@Override
	public void onSerialDisconnected() {
		controller.onSerialDisconnected();
	}

	@Override
	public void onUsbConnected() {
		controller.onUsbConnected();
	}

	@Override
	public void onUsbDisconnected() {
		// Teardown runs in a fixed order: clear the static mode flag and pending data, set
		// connection mode NONE, stop the connection, and only then notify the controller, so its
		// onUsbDisconnected runs with the cleared state. forwardError repeats this sequence for
		// the USB error codes.
		BBDeviceController.isBbDeviceMode = false;
		BBDeviceController.pendingData = null;
		controller.setConnectionMode(ConnectionModeInternal.NONE);
		
		controller.stopConnection();
		controller.onUsbDisconnected();
	}

	@Override
	public void forwardWaitingForCard(DeviceCallback.CheckCardMode mode) {
		// Each of the seven core card modes maps to the controller's CheckCardMode of the same
		// name; there is no default branch, so a mode outside these seven produces no
		// onWaitingForCard call.
		switch (mode) {
		case INSERT:
			controller.onWaitingForCard(CheckCardMode.INSERT);
			break;
		case SWIPE:
			controller.onWaitingForCard(CheckCardMode.SWIPE);
			break;
		case SWIPE_OR_INSERT:
			controller.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
			break;
		case TAP:
			controller.onWaitingForCard(CheckCardMode.TAP);
			break;
		case SWIPE_OR_TAP:
			controller.onWaitingForCard(CheckCardMode.SWIPE_OR_TAP);
			break;
		case INSERT_OR_TAP:
			controller.onWaitingForCard(CheckCardMode.INSERT_OR_TAP);
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			controller.onWaitingForCard(CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
			break;
		}
	}

	@Override
	public void onWaitingReprintOrPrintNext() {
		controller.onWaitingReprintOrPrintNext();
	}

	/**
	 * Batch, online-process and reversal detection notices are accepted but not forwarded.
	 */
	@Override
	public void onBatchDataDetected() {
	}

	@Override
	public void onOnlineProcessDataDetected() {
	}

	@Override
	public void onReversalDataDetected() {
	}

	@Override
	public void onRequestClearDisplay() {
		controller.onRequestClearDisplay();
	}

	@Override
	public void displayAsterisks(int numberOfAstk) {
		// The count is passed through as is; no range check happens here, so a zero or negative
		// count reaches the controller unchanged.
		controller.onRequestDisplayAsterisk(numberOfAstk);
	}

	@Override
	public void forwardDisplayText(DisplayMessage paramForwardMessage) {
		// Most messages map to the DisplayText constant of the same name; the exceptions are
		// INSERT_OR_TAP_CARD, shown as PRESENT_CARD, and TAP_CARD_AGAIN, shown as
		// PRESENT_CARD_AGAIN. A message with no case here is silently not displayed, so a new
		// DisplayMessage value needs its own case.
		switch (paramForwardMessage) {
		case APPROVED:
			controller.onRequestDisplayText(DisplayText.APPROVED);
			break;
		case CALL_YOUR_BANK:
			controller.onRequestDisplayText(DisplayText.CALL_YOUR_BANK);
			break;
		case DECLINED:
			controller.onRequestDisplayText(DisplayText.DECLINED);
			break;
		case ENTER_PIN:
			controller.onRequestDisplayText(DisplayText.ENTER_PIN);
			break;
		case INCORRECT_PIN:
			controller.onRequestDisplayText(DisplayText.INCORRECT_PIN);
			break;
		case INSERT_CARD:
			controller.onRequestDisplayText(DisplayText.INSERT_CARD);
			break;
		case LAST_PIN_TRY:
			controller.onRequestDisplayText(DisplayText.LAST_PIN_TRY);
			break;
		case NOT_ACCEPTED:
			controller.onRequestDisplayText(DisplayText.NOT_ACCEPTED);
			break;
		case PIN_OK:
			controller.onRequestDisplayText(DisplayText.PIN_OK);
			break;
		case PLEASE_WAIT:
			controller.onRequestDisplayText(DisplayText.PLEASE_WAIT);
			break;
		case PROCESSING:
			controller.onRequestDisplayText(DisplayText.PROCESSING);
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE:
			controller.onRequestDisplayText(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
			break;
		case REMOVE_CARD:
			controller.onRequestDisplayText(DisplayText.REMOVE_CARD);
			break;
		case TRANSACTION_TERMINATED:
			controller.onRequestDisplayText(DisplayText.TRANSACTION_TERMINATED);
			break;
		case TRY_AGAIN:
			controller.onRequestDisplayText(DisplayText.TRY_AGAIN);
			break;
		case USE_MAG_STRIPE:
			controller.onRequestDisplayText(DisplayText.USE_MAG_STRIPE);
			break;
		case INSERT_OR_TAP_CARD:
			controller.onRequestDisplayText(DisplayText.PRESENT_CARD);
			break;
		case SELECT_ACCOUNT:
			controller.onRequestDisplayText(DisplayText.SELECT_ACCOUNT);
			break;
		case APPROVED_PLEASE_SIGN:
			controller.onRequestDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
			break;
		case TAP_CARD_AGAIN:
			controller.onRequestDisplayText(DisplayText.PRESENT_CARD_AGAIN);
			break;
		case AUTHORISING:
			controller.onRequestDisplayText(DisplayText.AUTHORISING);
			break;
		case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
			controller.onRequestDisplayText(DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
			break;
		case INSERT_OR_SWIPE_CARD:
			controller.onRequestDisplayText(DisplayText.INSERT_OR_SWIPE_CARD);
			break;
		case MULTIPLE_CARDS_DETECTED:
			controller.onRequestDisplayText(DisplayText.MULTIPLE_CARDS_DETECTED);
			break;
		case TIMEOUT:
			controller.onRequestDisplayText(DisplayText.TIMEOUT);
			break;
		case APPLICATION_EXPIRED:
			controller.onRequestDisplayText(DisplayText.APPLICATION_EXPIRED);
			break;
		case FINAL_CONFIRM:
			controller.onRequestDisplayText(DisplayText.FINAL_CONFIRM);
			break;
		case SHOW_THANK_YOU:
			controller.onRequestDisplayText(DisplayText.SHOW_THANK_YOU);
			break;
		case PIN_TRY_LIMIT_EXCEEDED:
			controller.onRequestDisplayText(DisplayText.PIN_TRY_LIMIT_EXCEEDED);
			break;
		case NOT_ICC_CARD:
			controller.onRequestDisplayText(DisplayText.NOT_ICC_CARD);
			break;
		case CARD_INSERTED:
			controller.onRequestDisplayText(DisplayText.CARD_INSERTED);
			break;
		case CARD_REMOVED:
			controller.onRequestDisplayText(DisplayText.CARD_REMOVED);
			break;
		case NO_EMV_APPS:
			controller.onRequestDisplayText(DisplayText.NO_EMV_APPS);
			break;
		}
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.onRequestFinalConfirm();
	}

	@Override
	public void onRequestOnlineProcess(String data) {
		controller.onRequestOnlineProcess(data);
	}

	@Override
	public void forwardPinEntrySource(PinInputSource source) {
		// Only KEYPAD and PHONE are handled; any other source leads to no onRequestPinEntry call.
		switch (source) {
		case KEYPAD:
			controller.onRequestPinEntry(PinEntrySource.KEYPAD);
			break;
		case PHONE:
			controller.onRequestPinEntry(PinEntrySource.PHONE);
			break;
		}
	}

	@Override
	public void onRequestPrintData(int index, boolean isContinue) {
		controller.onRequestPrintData(index, isContinue);
	}

	@Override
	public void forwardSelectApplication(List<String> appList, boolean timeOut) {
		// The timeOut flag is not forwarded, and the list is cast to ArrayList, so the device
		// layer must supply an ArrayList or this line throws ClassCastException.
		controller.onRequestSelectApplication((ArrayList<String>) appList);
	}

	@Override
	public void onRequestSetAmount() {
		controller.onRequestSetAmount();
	}

	@Override
	public void onRequestTerminalTime() {
		controller.onRequestTerminalTime();
	}

	@Override
	public void onStatusText(String message) {
		// Status text is delivered to the controller through its onRequestVerifyID callback.
		controller.onRequestVerifyID(message);
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> paramHashtable) {
		controller.onReturnAmount(paramHashtable);
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isSuccess) {
		controller.onReturnAmountConfirmResult(isSuccess);
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {
		// A null table still produces a callback, with an empty result table, so the controller
		// hears of every APDU result.
		if (data == null) {
			controller.onReturnApduResult(isSuccess, new Hashtable<String, Object>());
			return;
		}
		// A missing apdu entry becomes an empty string, because Hashtable rejects null values and
		// the result table must carry an apdu entry.
		String apdu = data.get("apdu");
        
        if (apdu == null) apdu = "";
        // This default length is never reported: it is only put in the result when parsing
        // apduLength succeeds, which overwrites it.
        int len = apdu.length();
        boolean isByteLength = false;
        try {
            // parseInt of a missing entry (null) or of non-numeric text throws
            // NumberFormatException, which is caught below; for example apduLength "8" puts
            // Integer 8 in the result, while "abc" or no entry yields a table holding only apdu.
            len = Integer.parseInt(data.get("apduLength"));
            isByteLength = true;
        } catch (Exception e) {
            // no usable length given; it is left out of the result
        }
		// The result table is typed String to Object so that apduLength can be stored as an
		// Integer rather than the incoming String.
		Hashtable<String, Object> newData = new Hashtable<String, Object>();
		newData.put("apdu", apdu);
        if (isByteLength) newData.put("apduLength", len);
		controller.onReturnApduResult(isSuccess, newData);
	}

	@Override
	public void onReturnBatchData(String batchData) {
		controller.onReturnBatchData(batchData);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean isSuccess) {
		controller.onReturnCancelCheckCardResult(isSuccess);
	}

	@Override
	public void forwardCapkDetail(Capk capk) {
		// The core Capk is converted by BarcodeEncoder.toCapk before it reaches the controller.
		controller.onReturnCAPKDetail(BarcodeEncoder.toCapk(capk));
	}

	@Override
	public void onReturnCAPKList(List<Capk> capkList) {
		// Builds a new list in input order, converting each entry with toCapk; an empty input
		// yields an empty list, while a null input throws at size() and no list is sent.
		List translatedCapkList = new ArrayList();
		for (int idx = 0; idx < capkList.size(); idx++) {
			translatedCapkList.add(BarcodeEncoder.toCapk(capkList.get(idx)));
		}
		controller.onReturnCAPKList(translatedCapkList);
	}

	@Override
	public void onReturnCAPKLocation(String location) {
		controller.onReturnCAPKLocation(location);
	}

	@Override
	public void forwardCheckCardResult(CardReadResult paramSwipeResult,Hashtable<String, String> paramHashtable) {
		// Read results keep their names except MCR, which becomes the controller's MSR; the
		// hashtable is passed on untouched.
		CheckCardResult r;
		switch(paramSwipeResult){
		case BAD_SWIPE:
			r = CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			r = CheckCardResult.INSERTED_CARD;
			break;
		case MAG_HEAD_FAIL:
			r = CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			r = CheckCardResult.MSR;
			break;
		case NOT_ICC:
			r = CheckCardResult.NOT_ICC;
			break;
		case NO_CARD:
			r = CheckCardResult.NO_CARD;
			break;
		case TAP_CARD_DETECTED:
			r = CheckCardResult.TAP_CARD_DETECTED;
			break;
		case USE_ICC_CARD:
			r = CheckCardResult.USE_ICC_CARD;
			break;
		// A key error is not treated as a card result: it becomes an INPUT_INVALID error with an
		// empty message, and no check-card result follows.
		case KEY_ERROR:
			controller.onError(Error.INPUT_INVALID, "");
			return;
        case MANUAL_PAN_ENTRY:
        	r = CheckCardResult.MANUAL_PAN_ENTRY;
            break;
		// Values not listed produce neither a result nor an error.
		default:
			return;
		}
		controller.onReturnCheckCardResult(r, paramHashtable);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> paramHashtable) {
		controller.onReturnDeviceInfo(paramHashtable);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		controller.onReturnDisableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnKeyExchangeResultFlag(boolean isSuccess, String enhancedEmvTags) {
		// The key-exchange flag result is handed to the controller's onReturnEmvCardBalance with
		// both arguments unchanged.
		controller.onReturnEmvCardBalance(isSuccess, enhancedEmvTags);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
		controller.onReturnEmvCardDataResult(isSuccess, cardData);
	}

	@Override
	public void onReturnEmvCardNumber(boolean isSuccess, String maskedPAN) {
		controller.onReturnEmvCardNumber(isSuccess, maskedPAN);
	}

	@Override
	public void forwardAidList(String[] entries) {
		// The entries array goes to onReturnEmvLoadLog as given; forwardAidSelection below sends
		// its entries to onReturnEmvTransactionLog instead.
		this.controller.onReturnEmvLoadLog(entries);
	}

	@Override
	public void onReturnEmvReport(String tlv) {
		this.controller.onReturnEmvReport(tlv);
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> data) {
		this.controller.onReturnEmvReportList(data);
	}

	@Override
	public void forwardAidSelection(String[] entries) {
		this.controller.onReturnEmvTransactionLog(entries);
	}

	@Override
	public void onSettingsChanged(boolean changed) {
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isSuccess) {
		this.controller.onReturnEnableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnEncryptDataResult(boolean errorFlag, Hashtable<String, String> data) {
		controller.onReturnEncryptDataResult(errorFlag, data);
	}

	@Override
	public void onReturnEncryptPinResult(boolean errorFlag, Hashtable<String, String> data) {
		controller.onReturnEncryptPinResult(errorFlag, data);
	}

	/**
	 * forwardBoolTableResult reports a master-key injection result, while forwardBoolTable further
	 * down reports a key-exchange result; swapping their bodies would route each result to the
	 * wrong controller callback.
	 */
	@Override
	public void forwardBoolTableResult(boolean isSuccess,Hashtable<String, String> paramHashtable) {
		controller.onReturnInjectMasterKeyResult(isSuccess, paramHashtable);
	}
	
	@Override
	public void onDataStored(final Hashtable<String, String> dataMap) {
	}

	@Override
	public void forwardCheckCardMessage(CardReadResult paramSwipeResult, String paramString) {
		// Same mapping as forwardCheckCardResult but narrower: TAP_CARD_DETECTED, USE_ICC_CARD and
		// KEY_ERROR fall to the default and are dropped with no error raised. The string goes to
		// onReturnMagStripeCardNumber.
		CheckCardResult r;
		switch(paramSwipeResult){
		case BAD_SWIPE:
			r = CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			r = CheckCardResult.INSERTED_CARD;
			break;
		case MAG_HEAD_FAIL:
			r = CheckCardResult.MAG_HEAD_FAIL;
			break;
		case MCR:
			r = CheckCardResult.MSR;
			break;
		case NOT_ICC:
			r = CheckCardResult.NOT_ICC;
			break;
		case NO_CARD:
			r = CheckCardResult.NO_CARD;
			break;
        case MANUAL_PAN_ENTRY:
        	r = CheckCardResult.MANUAL_PAN_ENTRY;
            break;
		default:
			return;
		}
		controller.onReturnMagStripeCardNumber(r, paramString);
	}

	@Override
	public void forwardPhoneEntryResult(PhoneInputResult paramPhoneEntryResult, String paramString) {
		// Five phone-entry outcomes map by name; anything else returns without calling
		// onReturnPhoneNumber.
		PhoneEntryResult r;
		switch (paramPhoneEntryResult){
		case ENTERED:
			r = PhoneEntryResult.ENTERED;
			break;
		case TIMEOUT:
			r = PhoneEntryResult.TIMEOUT;
			break;
		case CANCEL:
			r = PhoneEntryResult.CANCEL;
			break;
		case WRONG_LENGTH:
			r = PhoneEntryResult.WRONG_LENGTH;
			break;
		case BYPASS:
			r = PhoneEntryResult.BYPASS;
			break;
		default:
			return;
		}
		controller.onReturnPhoneNumber(r, paramString);
	}

	@Override
	public void forwardPinEntryResult(PinInputResult paramPinEntryResult, Hashtable<String, String> paramHashtable) {
		// PIN results map by name, except KEY_ERROR, which becomes an INPUT_INVALID error with an
		// empty message instead of a PIN result; unlisted values are dropped.
		PinEntryResult r;
		switch (paramPinEntryResult) {
		case BYPASS:
			r = PinEntryResult.BYPASS;
			break;
		case CANCEL:
			r = PinEntryResult.CANCEL;
			break;
		case ENTERED:
			r = PinEntryResult.ENTERED;
			break;
		case INCORRECT_PIN:
			r = PinEntryResult.INCORRECT_PIN;
			break;
		case KEY_ERROR:
			controller.onError(Error.INPUT_INVALID, "");
			return;
		case TIMEOUT:
			r = PinEntryResult.TIMEOUT;
			break;
		case WRONG_PIN_LENGTH:
			r = PinEntryResult.WRONG_PIN_LENGTH;
			break;
		default:
			return;
		}
		controller.onReturnPinEntryResult(r, paramHashtable);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {
		controller.onReturnPowerOffIccResult(isSuccess);
	}

	@Override
	public void forwardPowerOnIcc(boolean paramBoolean, Hashtable<String, String> paramHashtable) {
		// Requires a non-null table whose atrLength entry is decimal text: a null table, or a
		// missing or non-numeric atrLength, throws out of this method and no power-on result is
		// delivered. Missing atr or ksn entries pass on as null.
		String atr = paramHashtable.get("atr");
		int atrLen = Integer.parseInt(paramHashtable.get("atrLength"));
		String ksn = paramHashtable.get("ksn");
		
		// The controller takes ksn before atr, the reverse of the order in which they are read
		// above.
		controller.onReturnPowerOnIccResult(paramBoolean, ksn, atr, atrLen);
	}
	
	@Override
	public void forwardPrintResult(PrinterResult paramResult) {
		// Five print results map by name; with no default, any other value sends no print result.
		switch (paramResult) {
		case NO_PAPER_OR_COVER_OPENED:
			controller.onReturnPrintResult(PrintResult.NO_PAPER_OR_COVER_OPENED);
			break;
		case OVERHEAT:
			controller.onReturnPrintResult(PrintResult.OVERHEAT);
			break;
		case SUCCESS:
			controller.onReturnPrintResult(PrintResult.SUCCESS);
			break;
		case WRONG_PRINTER_COMMAND:
			controller.onReturnPrintResult(PrintResult.WRONG_PRINTER_COMMAND);
			break;
        case PRINTER_ERROR:
            controller.onReturnPrintResult(PrintResult.PRINTER_ERROR);
            break;
		}
	}

	@Override
	public void forwardTerminalSettingResult(TlvError tlvError,String parameter) {
		// The TLV error is converted to a terminal-setting status through BarcodeEncoder, and the
		// parameter string passes through unchanged.
		controller.onReturnReadTerminalSettingValue(BarcodeEncoder.toTerminalSettingStatus(tlvError), parameter);
	}

	@Override
	public void forwardReadTerminalSetting(Hashtable<String, Object> paramHashtable) {
		// The raw settings table is converted by BarcodeEncoder.toSettingTable before delivery.
		controller.onReturnReadTerminalSettingResult(BarcodeEncoder.toSettingTable(paramHashtable));
	}

	@Override
	public void onReturnReversalData(String reversalData) {
		controller.onReturnReversalData(reversalData);
	}

	@Override
	public void forwardTransactionResult(TransactionOutcome paramTransactionResult) {
		TransactionResult result;
		// Outcomes map by name apart from NOT_ACCEPTED; any outcome not listed returns without a
		// controller call.
		switch (paramTransactionResult) {
		case APPLICATION_BLOCKED:
			result = TransactionResult.APPLICATION_BLOCKED;
			break;
		case APPROVED:
			result = TransactionResult.APPROVED;
			break;
		case CANCELED_OR_TIMEOUT:
			result = TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			result = TransactionResult.CAPK_FAIL;
			break;
		case CARD_BLOCKED:
			result = TransactionResult.CARD_BLOCKED;
			break;
		case CARD_NOT_SUPPORTED:
			result = TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case CONDITION_NOT_SATISFIED:
			result = TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case DECLINED:
			result = TransactionResult.DECLINED;
			break;
		case DEVICE_ERROR:
			result = TransactionResult.DEVICE_ERROR;
			break;
		case ICC_CARD_REMOVED:
			result = TransactionResult.ICC_CARD_REMOVED;
			break;
		case INVALID_ICC_DATA:
			result = TransactionResult.INVALID_ICC_DATA;
			break;
		case MISSING_MANDATORY_DATA:
			result = TransactionResult.MISSING_MANDATORY_DATA;
			break;
		// NOT_ACCEPTED is reported to the controller as TERMINATED.
		case NOT_ACCEPTED:
			// forwarded as TERMINATED
			result = TransactionResult.TERMINATED;
			break;
		case NOT_ICC:
			result = TransactionResult.NOT_ICC;
			break;
		case NO_EMV_APPS:
			result = TransactionResult.NO_EMV_APPS;
			break;
		case TERMINATED:
			result = TransactionResult.TERMINATED;
			break;
		case CANCELED:
			result = TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			result = TransactionResult.TIMEOUT;
			break;
		default:
			return;
		}
		// No result data arrives on this path, so the controller receives a new, empty table with
		// every transaction result sent from here.
		controller.onReturnTransactionResultData(result, new Hashtable<String,String>());
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSuccess) {
		controller.onReturnUpdateCAPKResult(isSuccess);
	}

	@Override
	public void forwardUpdateTerminalSetting(TlvError paramTlvError) {
		controller.onReturnUpdateTerminalSettingResult(BarcodeEncoder.toTerminalSettingStatus(paramTlvError));
	}
	
	@Override
	public void forwardIntegerTable(Hashtable<Integer, String> paramHashtable) {
		// The integer-keyed table is reported as a batch APDU exchange result, and
		// forwardStringResult below as a single exchange result.
		controller.onReturnViposBatchExchangeApduResult(paramHashtable);
	}

	@Override
	public void forwardStringResult(String paramString) {
		controller.onReturnViposExchangeApduResult(paramString);
	}

	/**
	 * Status flags, card events and amount updates are accepted but not forwarded.
	 */
	@Override
	public void onStatusFlag(boolean paramBoolean, String paramString) {
	}

	@Override
	public void onCardEvent(CardEvent cardEvent) {
	}

	@Override
	public void onAmountUpdate(double amount) {
	}

        @Override
        public void onPrintDataCancelled() {
            controller.onPrintDataCancelled();
        }

		@Override
		public void onPrintDataEnd() {
			controller.onPrintDataEnd();
		}

        @Override
        public void forwardBatteryStatus(DeviceCallback.BatteryLevel level) {
            // Only the two low levels reach onBatteryLow; any other battery level causes no call.
            switch (level) {
            case CRITICALLY_LOW:
                controller.onBatteryLow(BatteryStatus.CRITICALLY_LOW);
                break;
            case LOW:
                controller.onBatteryLow(BatteryStatus.LOW);
                break;
            }
        }

        @Override
        public void onAudioStateChanged() {

        }

        @Override
        public void onDeviceHere(boolean isCardPresent) {
        	controller.onDeviceHere(isCardPresent);
        }

		@Override
		public void onAudioPlugged() {
			controller.onAudioDevicePlugged();
		}
		
		@Override
		public void onAudioUnplugged() {
			controller.onAudioDeviceUnplugged();
		}

        @Override
        public void forwardError(DeviceCallback.ErrorCode err, String errorMessage) {
            // Most codes keep their name, but several collapse: CMD_NOT_SUPPORT reports as
            // CMD_NOT_AVAILABLE, FAIL_TO_START_BTV2 and ILLEGAL_STATE as FAIL_TO_START_BT,
            // WAITING_FOR_DEVICE as DEVICE_BUSY, and INVALID_FUNCTION_IN_CURRENT_MODE as
            // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE. A code with no case produces no error
            // callback.
            switch (err) {
            case CMD_NOT_AVAILABLE:
                controller.onError(Error.CMD_NOT_AVAILABLE, errorMessage);
                break;
            case CMD_NOT_SUPPORT:
                controller.onError(Error.CMD_NOT_AVAILABLE, errorMessage);
                break;
            case COMM_ERROR:
                controller.onError(Error.COMM_ERROR, errorMessage);
                break;
            case COMM_LINK_UNINITIALIZED:
                controller.onError(Error.COMM_LINK_UNINITIALIZED, errorMessage);
                break;
            case CRC_ERROR:
                controller.onError(Error.CRC_ERROR, errorMessage);
                break;
            case DEVICE_BUSY:
                controller.onError(Error.DEVICE_BUSY, errorMessage);
                break;
            case FAIL_TO_START_BTV2:
            	controller.onError(Error.FAIL_TO_START_BT, errorMessage);
                break;
            case ILLEGAL_STATE:
            	controller.onError(Error.FAIL_TO_START_BT, errorMessage);
                break;
            case INPUT_INVALID:
                controller.onError(Error.INPUT_INVALID, errorMessage);
                break;
            case CASHBACK_NOT_SUPPORTED:
                controller.onError(Error.CASHBACK_NOT_SUPPORTED, errorMessage);
                break;
            case INVALID_FUNCTION_IN_CURRENT_MODE:
            	controller.onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, errorMessage);
                break;
            case TIMEOUT:
                controller.onError(Error.TIMEOUT, errorMessage);
                break;
            case UNKNOWN:
                controller.onError(Error.UNKNOWN, errorMessage);
                break;
            case VOLUME_WARNING_NOT_ACCEPTED:
                controller.onError(Error.VOLUME_WARNING_NOT_ACCEPTED, errorMessage);
                break;
            case WAITING_FOR_DEVICE:
                controller.onError(Error.DEVICE_BUSY, errorMessage);
                break;
            case FAIL_TO_START_SERIAL:
            	// A serial start failure clears the static fields and sets mode NONE before
            	// reporting, but unlike the three USB cases it does not call stopConnection.
            	BBDeviceController.isBbDeviceMode = false;
                BBDeviceController.pendingData = null;
				controller.setConnectionMode(ConnectionModeInternal.NONE);
            	controller.onError(Error.FAIL_TO_START_SERIAL, errorMessage);
            	break;
            case USB_DEVICE_NOT_FOUND:
                // The USB failures repeat the onUsbDisconnected teardown, clearing state and
                // stopping the connection before onError, so the controller's error handler runs
                // with connection mode already NONE.
                BBDeviceController.isBbDeviceMode = false;
                BBDeviceController.pendingData = null;
				controller.setConnectionMode(ConnectionModeInternal.NONE);
            	controller.stopConnection();
                controller.onError(Error.USB_DEVICE_NOT_FOUND, errorMessage);
                break;
            case USB_DEVICE_PERMISSION_DENIED:
                BBDeviceController.isBbDeviceMode = false;
                BBDeviceController.pendingData = null;
                
				controller.setConnectionMode(ConnectionModeInternal.NONE);
                controller.stopConnection();
                controller.onError(Error.USB_DEVICE_PERMISSION_DENIED, errorMessage);
                break;
            case USB_NOT_SUPPORTED:
            	BBDeviceController.isBbDeviceMode = false;
            	BBDeviceController.pendingData = null;
				controller.setConnectionMode(ConnectionModeInternal.NONE);
				
				controller.stopConnection();
                controller.onError(Error.USB_NOT_SUPPORTED, errorMessage);
                break;
            case CHANNEL_BUFFER_FULL:
                controller.onError(Error.CHANNEL_BUFFER_FULL, errorMessage);
                break;
            case BLUETOOTH_PERMISSION_DENIED:
                controller.onError(Error.BLUETOOTH_PERMISSION_DENIED, errorMessage);
                break;
            case HARDWARE_NOT_SUPPORTED:
                controller.onError(Error.HARDWARE_NOT_SUPPORTED, errorMessage);
                break;
            case TAMPER:
            	controller.onError(Error.TAMPER, errorMessage);
            	break;
            case PCI_ERROR:
                controller.onError(Error.PCI_ERROR, errorMessage);
                break;
            }
        }

        @Override
        public void onMessageReceived(String s) {
        }

        /**
         * Printer event messages, details and flags are dropped; in this class print outcomes
         * reach the controller through forwardPrintResult, onRequestPrintData and the print-data
         * end and cancel callbacks.
         */
        @Override
        public void onPrinterMessage(PrinterEvent event, String s) {
        }

        @Override
        public void onPrinterDetailMessage(PrinterEvent event, PrinterDetail detail, String s) {
        }

        @Override
        public void onPrinterFlag(PrinterEvent event, boolean b) {
        }

		@Override
		public void forwardBoolTable(boolean isSuccess, Hashtable<String, String> paramHashtable) {
			controller.onReturnKeyExchangeResult(isSuccess, paramHashtable);
		}

		@Override
		public void forwardBoolFlag(boolean paramBoolean) {
			// Each bool-flag variant feeds a different controller result: this one the master-key
			// disable result, the Second variant the PAN confirm result and the Third variant the
			// integrity check result.
			controller.onReturnDisableInjectMasterKey(paramBoolean);
		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean isSuccess,
				Hashtable<String, String> paramHashtable) {
			controller.onReturnInjectSessionKeyResult(isSuccess, paramHashtable);
		}

		@Override
		public void onRequestPanConfirm() {
			controller.onRequestPanConfirm();
		}

		@Override
		public void forwardBoolFlagSecond(boolean paramBoolean) {
			controller.onReturnPanConfirmResult(paramBoolean);
		}

		@Override
		public void forwardBoolFlagThird(boolean paramBoolean) {
			controller.onReturnIntegrityCheckResult(paramBoolean);
		}

		/**
		 * Connection flag, table and text notices are ignored.
		 */
		@Override
		public void onConnectionFlagChanged(boolean connectionFlag) {
        }

    @Override
    public void onTableReceived(Hashtable<String, String> paramHashtable) {
        
    }

    @Override
    public void onTextReceived(String text) {
        
    }

	@Override
	public void onReturnReadGprsSettingsResult(boolean isSuccess,
			Hashtable<String, Object> data) {
		// GPRS and Wi-Fi read results pass their Object tables through unchanged, while the update
		// results below first convert their TlvError tables with toStatusTable.
		controller.onReturnReadGprsSettingsResult(isSuccess, data);
		
	}

	@Override
	public void onReturnReadWiFiSettingsResult(boolean isSuccess,
			Hashtable<String, Object> data) {
		controller.onReturnReadWiFiSettingsResult(isSuccess, data);
		
	}

	@Override
	public void onReturnUpdateGprsSettingsResult(boolean isSuccess,
			Hashtable<String, TlvError> data) {
		controller.onReturnUpdateGprsSettingsResult(isSuccess, BarcodeEncoder.toStatusTable(data));
		
	}

	@Override
	public void onReturnUpdateWiFiSettingsResult(boolean isSuccess,
			Hashtable<String, TlvError> data) {
		controller.onReturnUpdateWiFiSettingsResult(isSuccess, BarcodeEncoder.toStatusTable(data));
	}

	@Override
	public void forwardNfcDetectCard(NfcCardStatus status,
			Hashtable<String, Object> data) {
		// The NFC card status is converted with BarcodeEncoder while the data table passes
		// unchanged.
		controller.onReturnNfcDetectCardResult(BarcodeEncoder.toNfcDetectCardResult(status), data);
		
	}

	@Override
	public void onReturnNfcDataExchangeResult(boolean isSuccess,
			Hashtable<String, String> data) {
		controller.onReturnNfcDataExchangeResult(isSuccess, data);
		
	}

    @Override
    public void forwardSessionError(SessionErrorCode err, String errorMessage) {
        // The core session error code is converted by BarcodeEncoder; the message passes through
        // as given.
        controller.onSessionError(BarcodeEncoder.toSessionError(err), errorMessage);
    }

    @Override
    public void onSessionInitialized() {
        controller.onSessionInitialized();
    }

    /**
     * Flag and count changes are accepted but not forwarded.
     */
    @Override
    public void onFlagChanged(boolean flag) {
    }

    @Override
    public void onCountChanged(int count) {
    }

	@Override
	public void forwardLedIndicator(LedIndicator indicator) {
		// The core LED indicator and, below, the audio tone are converted to the controller's
		// types before the display and tone requests.
		controller.onRequestDisplayLEDIndicator(BarcodeEncoder.toLedIndicator(indicator));
	}

	@Override
	public void forwardAudioTone(AudioTone tone) {
		controller.onRequestProduceAudioTone(BarcodeEncoder.toAudioTone(tone));
	}

	@Override
	public void onReturnReadAIDResult(Hashtable<String, Object> paramMap) {
		// AID read results use the same converter as the terminal-setting read, and AID update
		// results the same status-table converter as the GPRS and Wi-Fi updates.
		controller.onReturnReadAIDResult(BarcodeEncoder.toSettingTable(paramMap));
	}

	@Override
	public void onReturnUpdateAIDResult(Hashtable<String, TlvError> paramMap) {
		controller.onReturnUpdateAIDResult(BarcodeEncoder.toStatusTable(paramMap));
	}
	
	@Override
	public void onPowerDown(){
		controller.onPowerDown();
	}

	@Override
	public void onPowerButtonPressed() {
		controller.onPowerButtonPressed();
	}
	
	@Override
	public void onDeviceReset(){
		controller.onDeviceReset();
	}
	
        @Override
        public void onRequestDisconnect() {
                controller.onRequestDisconnect();
        }
        
        @Override
        public void forwardAccountSelection(AccountSelection selection, int paramInt) {
        	// The selection is converted by BarcodeEncoder; the integer goes to the controller
        	// unchanged.
        	controller.onReturnAccountSelectionResult(BarcodeEncoder.toAccountSelectionResult(selection), paramInt);
        }
        
        @Override
        public void onReturnDisableAccountSelectionResult(boolean paramBoolean) {
        	controller.onReturnDisableAccountSelectionResult(paramBoolean);
        }
        
        @Override
        public void onReturnEnableAccountSelectionResult(boolean paramBoolean) {
        	controller.onReturnEnableAccountSelectionResult(paramBoolean);
        }
        
        @Override
        public void onDeviceDisplayingPrompt() {
        	controller.onDeviceDisplayingPrompt();
        }
        
        @Override
        public void onRequestKeypadResponse() {
        	controller.onRequestKeypadResponse();
        }
        
        @Override
        public void forwardDisplayPrompt(com.bbpos.bbdevice001.core.PromptResult promptResult) {
        	// The core prompt result is converted by BarcodeEncoder before delivery.
        	controller.onReturnDisplayPromptResult(BarcodeEncoder.toDisplayPromptResult(promptResult));
        }

	@Override
	public void onEnterStandbyMode() {
		controller.onEnterStandbyMode();
	}

	@Override
	public void onReturnControlLEDResult(boolean paramBoolean, String paramString) {
		controller.onReturnControlLEDResult(paramBoolean, paramString);
	}
	
	@Override
	public void forwardVasResult(VasStatus vasStatus, Hashtable<String, Object> paramMap) {
		// The VAS status is converted by BarcodeEncoder; the data map passes through unchanged.
		controller.onReturnVasResult(BarcodeEncoder.toVasResult(vasStatus), paramMap);
	}

	@Override
	public void onRequestStartEmv() {
		controller.onRequestStartEmv();
	}

	// The events below have no controller callback; they are dropped like the other empty ones.

	@Override
	public void onRequestOnlineProcessByteArray(byte[] data) {
	}

	@Override
	public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
	}

	@Override
	public void onReturnBatchDataByteArray(byte[] batchData) {
	}

	/**
	 * Unlike the String-table form in forwardCheckCardResult, a byte-array check-card result gets
	 * no translation and no controller call.
	 */
	@Override
	public void onReturnCheckCardResultByteArray(CardReadResult result, byte[] data) {
	}

	@Override
	public void onReturnDeviceInfoFlow1(Hashtable<String, String> data) {
	}

	@Override
	public void onErrorMessageReceived(String errorMessage) {
	}

	@Override
	public void onReturnReversalDataByteArray(byte[] reversalData) {
	}

	@Override
	public void onResultReceived(String result) {
	}

	@Override
	public void onOperationData(String operation, String data) {
	}

	@Override
	public void onOperationDataSecond(String operation, String data) {
	}

	@Override
	public void onEncryptedResult(String result, boolean resultEncrypted) {
	}

	@Override
	public void onReturnFunctionKey(DeviceCallback.FunctionKeyCode functionKey) {
	}
}
