/*
 * Receives the events that the card-reader device layer raises through DeviceCallback.Listener and
 * relays the ones the wrapper handles to one EmvSwipeController. Device-side enums become
 * EmvSwipeTypes values, either through switches written out here or through TypeConverter helpers,
 * and maps and strings are mostly passed through unchanged. Many callbacks only call the empty log
 * method, so those events stop here. State is shared in two places: the connected flag on this
 * object, and the static emvMode, responseBuffer and amount fields on EmvSwipeController, which
 * the USB teardown paths clear before calling resetState and deleteDeviceController. Every
 * forwarding callback dereferences controller without a check, so a non-null controller must be
 * supplied before the device layer starts calling in.
 */
package com.bbpos.audio;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bbdevice001.Capk;
import com.bbpos.bbdevice001.DeviceCallback;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Listener for the device controller's events; forwards most of them to
 * {@link EmvSwipeController}.
 */
final class DeviceCallbacks implements DeviceCallback.Listener {
    /**
     * Receives every forwarded call. It is package-private and not final, so other code in the
     * package can replace it, and later callbacks then go to the new controller.
     */
    EmvSwipeController controller;
    /**
     * Starts false. The USB-connect, audio-plugged and audio-unplugged callbacks set it to true,
     * and no method in this class sets it back to false or reads it.
     */
    boolean connected = false;

    /**
     * The body is empty, so every log call in this class has no effect; the bracketed strings
     * passed to it change nothing and can be left alone or removed without changing behaviour.
     */
    private void log(String msg) {
    }

    /**
     * Stores the given controller as is, with no null check; a null here only shows up later, as a
     * NullPointerException in the first callback that forwards something.
     */
    DeviceCallbacks(EmvSwipeController controller) {
        this.controller = controller;
    }

    // --- Connection callbacks ---

    @Override
    public void onBluetoothDeviceConnected(BluetoothDevice btDevice) {
        // The Bluetooth scan, connect and disconnect callbacks and the serial callbacks below only
        // log. They make no controller call and do not touch connected, so none of those
        // transports change the wrapper's state.
        log("[onBTv2Connected]");
    }

    @Override
    public void onBluetoothDevicesFound(List<BluetoothDevice> bluetoothDevices) {
        log("[onBTv2DeviceListRefresh]");
    }

    @Override
    public void onBluetoothScanFinished() {
        log("[onBTv2Disconnected]");
    }

    @Override
    public void onBluetoothDeviceDisconnected(BluetoothDevice btDevice) {
        log("[onBTv4Connected]");
    }

    @Override
    public void onBluetoothScanStarted() {
        log("[onBTv4Disconnected]");
    }

    @Override
    public void onSerialConnected() {
        log("[onSerialConnected]");
    }

    @Override
    public void onSerialDisconnected() {
        log("[onSerialDisconnected]");
    }

    @Override
    public void onUsbConnected() {
        log("[onUsbConnected]");
        // The flag is set before startUsbSession is called, so it is already true while the
        // session starts and stays true if that call throws.
        connected = true;
        controller.startUsbSession();
    }

    @Override
    public void onUsbDisconnected() {
        log("[onUsbDisconnected]");
        // Teardown runs from the widest scope inward: first the two static fields, which every
        // controller instance shares, then the instance state through resetState, then the device
        // controller, and last the USB device itself. The USB error branches in forwardError
        // repeat the first four steps but do not call releaseUsbDevice.
        EmvSwipeController.emvMode = false;
        EmvSwipeController.responseBuffer = null;
        controller.resetState();
        controller.deleteDeviceController();
        controller.releaseUsbDevice();
    }

    @Override
    public void forwardWaitingForCard(DeviceCallback.CheckCardMode cardInputMode) {
        log("[onWaitingForCard]");
        // The card input mode is converted by TypeConverter.fromDeviceEntryMode, and the result is
        // handed to sendMessage rather than to a dedicated controller method.
        controller.sendMessage(TypeConverter.fromDeviceEntryMode(cardInputMode));
    }

    @Override
    public void onWaitingReprintOrPrintNext() {
        // Reprint prompts are dropped; the controller is not told about them.
        log("[onWaitingReprintOrPrintNext]");
    }

    // --- Data detection callbacks ---

    @Override
    public void onBatchDataDetected() {
        log("[onBatchDataDetected]");
        // This callback and the online-process and reversal callbacks below signal only that the
        // data exists and pass no payload. The data itself arrives later through onReturnBatchData
        // and onReturnReversalData.
        controller.onBatchDataDetected();
    }

    @Override
    public void onOnlineProcessDataDetected() {
        log("[onOnlineProcessDataDetected]");
        controller.onOnlineProcessDataDetected();
    }

    @Override
    public void onReversalDataDetected() {
        log("[onReversalDataDetected]");
        controller.onReversalDataDetected();
    }

    // --- Display callbacks ---

    @Override
    public void onRequestClearDisplay() {
        log("[onRequestClearDisplay]");
        // The clear-display request carries no arguments and is forwarded as is.
        controller.requestClearDisplay();
    }

    @Override
    public void displayAsterisks(int i) {
        // The asterisk count is dropped, so the controller never learns how many PIN digits were
        // entered.
        log("[onRequestDisplayAsterix]");
    }

    @Override
    public void forwardDisplayText(DisplayMessage displayMessage) {
        log("[onRequestDisplayText]");
        // Each listed device DisplayMessage maps to the EmvSwipeTypes constant of the same name,
        // for example APPROVED to EmvSwipeTypes.DisplayMessage.APPROVED, and each case makes
        // exactly one requestDisplayText call. There is no default branch, so a device constant
        // missing from this list is dropped without any call. Switching on a null enum throws
        // NullPointerException before any case runs.
        switch (displayMessage) {
            case AMOUNT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.AMOUNT);
                break;
            case AMOUNT_OK_OR_NOT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.AMOUNT_OK_OR_NOT);
                break;
            case APPROVED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.APPROVED);
                break;
            case CALL_YOUR_BANK:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CALL_YOUR_BANK);
                break;
            case CANCEL_OR_ENTER:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CANCEL_OR_ENTER);
                break;
            case CAPK_LOADING_FAILED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CAPK_LOADING_FAILED);
                break;
            case CARD_ERROR:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CARD_ERROR);
                break;
            case DECLINED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.DECLINED);
                break;
            case ENTER_AMOUNT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.ENTER_AMOUNT);
                break;
            case ENTER_PIN:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.ENTER_PIN);
                break;
            case INCORRECT_PIN:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.INCORRECT_PIN);
                break;
            case INSERT_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.INSERT_CARD);
                break;
            case LAST_PIN_TRY:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.LAST_PIN_TRY);
                break;
            case NOT_ACCEPTED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.NOT_ACCEPTED);
                break;
            case ONLINE_REQUIRED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.ONLINE_REQUIRED);
                break;
            case PIN_OK:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PIN_OK);
                break;
            case PLEASE_WAIT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PLEASE_WAIT);
                break;
            case PRESENT_ONLY_ONE_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PRESENT_ONLY_ONE_CARD);
                break;
            case PROCESSING:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PROCESSING);
                break;
            case PROCESSING_ERROR:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PROCESSING_ERROR);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                break;
            case REMOVE_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.REMOVE_CARD);
                break;
            case TRANSACTION_TERMINATED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.TRANSACTION_TERMINATED);
                break;
            case TRY_AGAIN:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.TRY_AGAIN);
                break;
            case TRY_ANOTHER_INTERFACE:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.TRY_ANOTHER_INTERFACE);
                break;
            case USE_CHIP_READER:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.USE_CHIP_READER);
                break;
            case USE_MAG_STRIPE:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.USE_MAG_STRIPE);
                break;
            // When the device layer gains a new message, it needs a case here and a same-named
            // constant in EmvSwipeTypes.DisplayMessage, or it will be silently ignored.
            case WELCOME:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.WELCOME);
                break;
            case INSERT_OR_TAP_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.INSERT_OR_TAP_CARD);
                break;
            case SELECT_ACCOUNT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.SELECT_ACCOUNT);
                break;
            case APPROVED_PLEASE_SIGN:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.APPROVED_PLEASE_SIGN);
                break;
            case TAP_CARD_AGAIN:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.TAP_CARD_AGAIN);
                break;
            case AUTHORISING:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.AUTHORISING);
                break;
            case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD);
                break;
            case INSERT_OR_SWIPE_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.INSERT_OR_SWIPE_CARD);
                break;
            case MULTIPLE_CARDS_DETECTED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.MULTIPLE_CARDS_DETECTED);
                break;
            case TIMEOUT:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.TIMEOUT);
                break;
            case APPLICATION_EXPIRED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.APPLICATION_EXPIRED);
                break;
            case FINAL_CONFIRM:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.FINAL_CONFIRM);
                break;
            case SHOW_THANK_YOU:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.SHOW_THANK_YOU);
                break;
            case PIN_TRY_LIMIT_EXCEEDED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED);
                break;
            case NOT_ICC_CARD:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.NOT_ICC_CARD);
                break;
            case CARD_INSERTED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CARD_INSERTED);
                break;
            case CARD_REMOVED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CARD_REMOVED);
                break;
            case NO_EMV_APPS:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.NO_EMV_APPS);
                break;
            case CTL_NO_EMV_APPS:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CTL_NO_EMV_APPS);
                break;
            case CTL_APP_NOT_SUPPORTED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CTL_APP_NOT_SUPPORTED);
                break;
            case CTL_TRANSACTION_LIMIT_EXCEEDED:
                controller.requestDisplayText(EmvSwipeTypes.DisplayMessage.CTL_TRANSACTION_LIMIT_EXCEEDED);
                break;
        }
    }

    @Override
    public void onRequestFinalConfirm() {
        log("[onRequestFinalConfirm]");
        // The final-confirm request is forwarded without arguments.
        controller.requestFinalConfirm();
    }

    // --- Online process callbacks ---

    @Override
    public void onRequestOnlineProcess(String tlv) {
        log("[onRequestOnlineProcess]");
        // The TLV string is forwarded unchanged. The byte-array form below is dropped, so the
        // controller sees online-process data only when the device layer uses the string callback.
        controller.requestOnlineProcess(tlv);
    }

    @Override
    public void onRequestOnlineProcessByteArray(byte[] data) {
        log("[onRequestOnlineProcessByteArray]");
    }

    // --- PIN entry callbacks ---

    @Override
    public void forwardPinEntrySource(PinInputSource channelType) {
        log("[onRequestPinEntry]");
        // The PIN input source in channelType is ignored; the controller is told only that PIN
        // entry is wanted and cannot tell where the PIN will come from.
        controller.requestPinEntry();
    }

    @Override
    public void onReturnSetPinPadButtonsResult(boolean isSuccess) {
        // The PIN-pad button result is dropped.
        log("[onReturnSetPinPadButtonsResult]");
    }

    // --- Print callbacks ---

    @Override
    public void onRequestPrintData(int index, boolean isEnd) {
        // Print data requests are dropped along with their index and end flag.
        log("[onRequestPrintData]");
    }

    @Override
    public void forwardSelectApplication(List<String> appList, boolean isSuccess) {
        log("[onRequestSelectApplication]");
        // The cast requires appList to be an ArrayList or null; any other List implementation
        // throws ClassCastException here before the controller is reached. isSuccess is not
        // forwarded.
        controller.requestSelectApplication((ArrayList<String>) appList);
    }

    // --- Amount/time callbacks ---

    @Override
    public void onRequestSetAmount() {
        log("[onRequestSetAmount]");
        // The set-amount request is forwarded without arguments.
        controller.requestSetAmount();
    }

    @Override
    public void onRequestTerminalTime() {
        log("[onRequestTerminalTime]");
        // The terminal-time request is forwarded without arguments.
        controller.requestTerminalTime();
    }

    @Override
    public void onStatusText(String random) {
        log("[onRequestVerifyID]");
        // The string parameter becomes the sole argument of requestVerifyId.
        controller.requestVerifyId(random);
    }

    // --- Return callbacks ---

    @Override
    public void onReturnAmount(Hashtable<String, String> result) {
        // The returned amount table and the amount-confirm result below are dropped.
        log("[onReturnAmount]");
    }

    @Override
    public void onReturnAmountConfirmResult(boolean isSuccess) {
        log("[onReturnAmountConfirmResult]");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnApduResult]");
        // A null result table is reported as success flag, empty APDU and length 0, so the
        // controller always gets a non-null string.
        if (result == null) {
            controller.reportApduResult(isSuccess, "", 0);
        } else {
            // A table without an apdu key is treated like an empty APDU instead of passing null
            // on.
            String apdu = result.get("apdu");
            if (apdu == null) {
                apdu = "";
            }
            int length = 0;
            length = apdu.length();
            try {
                // The reported length comes from apduLength when it parses and is not checked
                // against the APDU text. If the key is missing, Integer.parseInt(null) throws, and
                // so does a non-numeric value; both are caught and the APDU's own character count
                // is used. For example, apdu "9000" with apduLength "2" reports 2, while the same
                // apdu with no apduLength or with "x" reports 4.
                length = Integer.parseInt(result.get("apduLength"));
            } catch (Exception e) {
                length = apdu.length();
            }
            controller.reportApduResult(isSuccess, apdu, length);
        }
    }

    @Override
    public void onReturnBatchData(String tlv) {
        log("[onReturnBatchData]");
        // The batch TLV string is forwarded unchanged; the byte-array form below is dropped.
        controller.onReturnBatchData(tlv);
    }

    @Override
    public void onReturnBatchDataByteArray(byte[] batchData) {
        log("[onReturnBatchDataByteArray]");
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        log("[onReturnCancelCheckCardResult]");
        // The cancel-check-card result flag is passed through.
        controller.onReturnCancelCheckCardResult(isSuccess);
    }

    @Override
    public void forwardCapkDetail(Capk capkData) {
        log("[onReturnCAPKDetail]");
        // A single CAPK record is converted by TypeConverter.fromDeviceRecord before forwarding.
        controller.onReturnCAPKDetail(TypeConverter.fromDeviceRecord(capkData));
    }

    @Override
    public void onReturnCAPKList(List<Capk> capkList) {
        log("[onReturnCAPKList]");
        // Records are converted one by one in their original order, so the forwarded list has the
        // same size and order. An empty list is forwarded as an empty list, and a null list throws
        // at size() before the controller is called.
        List<CapkData> converted = new ArrayList<>();
        for (int i = 0; i < capkList.size(); i++) {
            converted.add(TypeConverter.fromDeviceRecord(capkList.get(i)));
        }
        controller.onReturnCAPKList(converted);
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        log("[onReturnCAPKLocation]");
        // The CAPK location string is forwarded unchanged.
        controller.onReturnCAPKLocation(location);
    }

    @Override
    public void forwardCheckCardResult(CardReadResult cardDetectionResult, Hashtable<String, String> result) {
        log("[onReturnCheckCardResult]");
        EmvSwipeTypes.CardDetection cardResult;
        // Listed results map to same-named EmvSwipeTypes.CardDetection constants, except NO_CARD,
        // which becomes NONE. The result table is forwarded untouched alongside the mapped value.
        switch (cardDetectionResult) {
            case BAD_SWIPE:
                cardResult = EmvSwipeTypes.CardDetection.BAD_SWIPE;
                break;
            case INSERTED_CARD:
                cardResult = EmvSwipeTypes.CardDetection.INSERTED_CARD;
                break;
            case MAG_HEAD_FAIL:
                cardResult = EmvSwipeTypes.CardDetection.MAG_HEAD_FAIL;
                break;
            case MCR:
                cardResult = EmvSwipeTypes.CardDetection.MCR;
                break;
            case NOT_ICC:
                cardResult = EmvSwipeTypes.CardDetection.NOT_ICC;
                break;
            case NO_CARD:
                cardResult = EmvSwipeTypes.CardDetection.NONE;
                break;
            case TAP_CARD_DETECTED:
                cardResult = EmvSwipeTypes.CardDetection.TAP_CARD_DETECTED;
                break;
            case MANUAL_PAN_ENTRY:
                cardResult = EmvSwipeTypes.CardDetection.MANUAL_PAN_ENTRY;
                break;
            case CARD_NOT_SUPPORTED:
                cardResult = EmvSwipeTypes.CardDetection.CARD_NOT_SUPPORTED;
                break;
            default:
                // An unlisted detection result returns early, so the controller is not told that a
                // card check finished in that case.
                return;
        }
        controller.onReturnCheckCardResultWithData(cardResult, result);
    }

    @Override
    public void onReturnCheckCardResultByteArray(CardReadResult cardDetectionResult, byte[] data) {
        // The byte-array form of the check-card result is dropped.
        log("[onReturnCheckCardResultByteArray]");
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        log("[onReturnDeviceInfo]");
        // The device info table is forwarded without being read or changed here; the Flow1 variant
        // below is dropped.
        controller.onReturnDeviceInfo(deviceInfo);
    }

    @Override
    public void onReturnDeviceInfoFlow1(Hashtable<String, String> deviceInfo) {
        log("[onReturnDeviceInfoFlow1]");
    }

    @Override
    public void onReturnDisableInputAmountResult(boolean isSuccess) {
        // The disable-input-amount result is dropped, and so is the enable result below.
        log("[onReturnDisableInputAmountResult]");
    }

    @Override
    public void onErrorMessageReceived(String errorMessage) { }

    @Override
    public void onReturnKeyExchangeResultFlag(boolean isSuccess, String cardBalance) {
        log("[onReturnEmvCardBalance]");
        // Despite the method name, the string is treated as a card balance and goes to
        // reportEmvCardBalance along with the flag.
        controller.reportEmvCardBalance(isSuccess, cardBalance);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String result) {
        log("[onReturnEmvCardDataResult]");
        // The card data string and its success flag are forwarded unchanged.
        controller.reportEmvCardData(isSuccess, result);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        log("[onReturnEmvCardNumber]");
        // The card number is forwarded unchanged with its success flag.
        controller.reportEmvCardNumber(isSuccess, cardNumber);
    }

    @Override
    public void forwardAidList(String[] logs) {
        log("[onReturnEmvLoadLog]");
        // The string array is passed as is to reportEmvLoadLog.
        controller.reportEmvLoadLog(logs);
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
        log("[onReturnEmvReport]");
        // The EMV report string and the report-list table below are forwarded unchanged.
        controller.onReturnEmvReport(emvReport);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
        log("[onReturnEmvReportList]");
        controller.onReturnEmvReportList(emvReportList);
    }

    @Override
    public void forwardAidSelection(String[] logs) {
        log("[onReturnEmvTransactionLog]");
        // The string array goes to reportEmvTransactionLog, not to the load-log method used by
        // forwardAidList.
        controller.reportEmvTransactionLog(logs);
    }

    @Override
    public void forwardCheckCardMessage(CardReadResult cardDetectionResult, String cardNumber) {
        // The magnetic-stripe card number event is dropped, so no card number reaches the
        // controller through this path.
        log("[onReturnMagStripeCardNumber]");
    }

    @Override
    public void onSettingsChanged(boolean isSuccess) {
        // The settings-changed flag is dropped.
        log("[onReturnEnableBluetoothResult]");
    }

    @Override
    public void onReturnEnableInputAmountResult(boolean isSuccess) {
        log("[onReturnEnableInputAmountResult]");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnEncryptDataResult]");
        // The encrypt-data result and the encrypt-PIN result below pass their flag and table
        // through unchanged.
        controller.onReturnEncryptDataResult(isSuccess, result);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnEncryptPinResult]");
        controller.onReturnEncryptPinResult(isSuccess, result);
    }

    @Override
    public void forwardBoolTableResult(boolean isSuccess, Hashtable<String, String> result) {
        // Routes to reportInjectMasterKeyResult and, unlike most callbacks here, makes no log call
        // first.
        controller.reportInjectMasterKeyResult(isSuccess, result);
    }

    @Override
    public void forwardBoolTable(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnKeyExchangeResult]");
        // Routes to reportKeyExchangeResult; the paired result callback above goes to the
        // master-key method, so the two must not be swapped.
        controller.reportKeyExchangeResult(isSuccess, result);
    }

    @Override
    public void onDataStored(Hashtable<String, String> result) {
        log("[onReturnKsn]");
        // The stored-data table is forwarded as the KSN result.
        controller.onReturnKsn(result);
    }

    @Override
    public void forwardPhoneEntryResult(PhoneInputResult internalResult, String phone) {
        // Phone number entry results are dropped, and so are the PIN entry results below.
        log("[onReturnPhoneNumber]");
    }

    @Override
    public void forwardPinEntryResult(PinInputResult internalResult, Hashtable<String, String> result) {
        log("[onReturnPinEntryResult]");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        log("[onReturnPowerOffIccResult]");
        // The power-off flag is passed through.
        controller.reportPowerOffIccResult(isSuccess);
    }

    @Override
    public void forwardPowerOnIcc(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnPowerOnIccResult]");
        // Unlike the APDU callback, nothing here falls back. A null result throws
        // NullPointerException, and a missing or non-numeric atrLength makes Integer.parseInt
        // throw, so the controller is not called. A missing atr or ksn key simply gives null. For
        // example, an atrLength of "20" is reported as 20. The controller receives ksn before atr.
        String atr = result.get("atr");
        int atrLength = Integer.parseInt(result.get("atrLength"));
        String ksn = result.get("ksn");
        controller.reportPowerOnIccResult(isSuccess, ksn, atr, atrLength);
    }

    @Override
    public void forwardPrintResult(PrinterResult internalResult) {
        // Print results are dropped.
        log("[onReturnPrintResult]");
    }

    @Override
    public void forwardTerminalSettingResult(DeviceCallback.TlvError internalStatus, String tlvSetting) {
        log("[onReturnReadTerminalSettingResult]");
        // The TLV status is converted by fromDeviceTlvStatus; the setting string itself is passed
        // through.
        controller.onReturnTagValueResult(
                TypeConverter.fromDeviceTlvStatus(internalStatus), tlvSetting);
    }

    @Override
    public void forwardReadTerminalSetting(Hashtable<String, Object> tlvMap) {
        log("[onReturnReadTerminalSettingResult]");
        // The object-valued map goes through TypeConverter.sanitizeParamMap before forwarding; the
        // AID read result uses the same helper.
        controller.reportReadTerminalSettingData(TypeConverter.sanitizeParamMap(tlvMap));
    }

    @Override
    public void onReturnReversalData(String reversalData) {
        log("[onReturnReversalData]");
        // The reversal string is forwarded; the byte-array form below is dropped.
        controller.reportReversalData(reversalData);
    }

    @Override
    public void onReturnReversalDataByteArray(byte[] reversalData) {
        log("[onReturnReversalDataByteArray]");
    }

    @Override
    public void forwardTransactionResult(TransactionOutcome transactionResult) {
        log("[onReturnTransactionResult]");
        EmvSwipeTypes.EmvOutcome outcome;
        // Listed outcomes map to same-named EmvSwipeTypes.EmvOutcome constants, with one exception
        // noted below.
        switch (transactionResult) {
            case APPLICATION_BLOCKED:
                outcome = EmvSwipeTypes.EmvOutcome.APPLICATION_BLOCKED;
                break;
            case APPROVED:
                outcome = EmvSwipeTypes.EmvOutcome.APPROVED;
                break;
            case CANCELED_OR_TIMEOUT:
                outcome = EmvSwipeTypes.EmvOutcome.CANCELED_OR_TIMEOUT;
                break;
            case CAPK_FAIL:
                outcome = EmvSwipeTypes.EmvOutcome.CAPK_FAIL;
                break;
            case CARD_BLOCKED:
                outcome = EmvSwipeTypes.EmvOutcome.CARD_BLOCKED;
                break;
            case CARD_NOT_SUPPORTED:
                outcome = EmvSwipeTypes.EmvOutcome.CARD_NOT_SUPPORTED;
                break;
            case CONDITION_NOT_SATISFIED:
                outcome = EmvSwipeTypes.EmvOutcome.CONDITION_NOT_SATISFIED;
                break;
            case DECLINED:
                outcome = EmvSwipeTypes.EmvOutcome.DECLINED;
                break;
            case DEVICE_ERROR:
                outcome = EmvSwipeTypes.EmvOutcome.DEVICE_ERROR;
                break;
            case ICC_CARD_REMOVED:
                outcome = EmvSwipeTypes.EmvOutcome.ICC_CARD_REMOVED;
                break;
            case INVALID_ICC_DATA:
                outcome = EmvSwipeTypes.EmvOutcome.INVALID_ICC_DATA;
                break;
            case MISSING_MANDATORY_DATA:
                outcome = EmvSwipeTypes.EmvOutcome.MISSING_MANDATORY_DATA;
                break;
            case NOT_ACCEPTED:
                // NOT_ACCEPTED is reported as DECLINED, so the controller cannot tell the two
                // apart.
                outcome = EmvSwipeTypes.EmvOutcome.DECLINED;
                break;
            case NOT_ICC:
                outcome = EmvSwipeTypes.EmvOutcome.NOT_ICC;
                break;
            case NO_EMV_APPS:
                outcome = EmvSwipeTypes.EmvOutcome.NO_EMV_APPS;
                break;
            case TERMINATED:
                outcome = EmvSwipeTypes.EmvOutcome.TERMINATED;
                break;
            case CANCELED:
                outcome = EmvSwipeTypes.EmvOutcome.CANCELED;
                break;
            case TIMEOUT:
                outcome = EmvSwipeTypes.EmvOutcome.TIMEOUT;
                break;
            default:
                // An unlisted outcome returns early, so the controller hears nothing about that
                // transaction's end.
                return;
        }
        // A fresh empty table goes with every forwarded outcome; no device data reaches the
        // controller through this callback.
        controller.onReturnTransactionResult(outcome, new Hashtable<String, String>());
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        log("[onReturnUpdateCAPKResult]");
        // The CAPK update flag is passed through.
        controller.onReturnUpdateCAPKResult(isSuccess);
    }

    @Override
    public void forwardUpdateTerminalSetting(DeviceCallback.TlvError internalStatus) {
        log("[onReturnUpdateTerminalSettingResult]");
        // The update status is converted by fromDeviceTlvStatus, the same helper used for reading
        // terminal settings.
        controller.onReturnTagSettingResult(
                TypeConverter.fromDeviceTlvStatus(internalStatus));
    }

    @Override
    public void forwardIntegerTable(Hashtable<Integer, String> result) {
        log("[onReturnViposBatchExchangeApduResult]");
        // The integer-keyed table is forwarded unchanged to the batch APDU reporter.
        controller.reportViposBatchExchangeApduResult(result);
    }

    @Override
    public void forwardStringResult(String result) {
        log("[onReturnViposExchangeApduResult]");
        // The single result string goes to the non-batch APDU reporter.
        controller.reportViposExchangeApduResult(result);
    }

    // --- Autoconfig callbacks ---

    @Override
    public void onStatusFlag(boolean isDefaultSettings, String currentConfig) {
        log("[onAutoConfigCompleted]");
        // A non-default configuration is applied through DeviceQuirks before the controller is
        // notified, so it is already in effect when the controller hears of it. Default settings
        // skip that step but are still reported.
        if (!isDefaultSettings) {
            DeviceQuirks.applyConfig(currentConfig);
        }
        controller.reportAutoConfigCompleted(isDefaultSettings, currentConfig);
    }

    @Override
    public void onCardEvent(CardEvent connectionError) {
        log("[onAutoConfigError]");
        // Only INTERRUPTED and PHONE_NOT_SUPPORTED reach reportAutoConfigError; there is no
        // default, so any other event is dropped.
        switch (connectionError) {
            case INTERRUPTED:
                controller.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                break;
            case PHONE_NOT_SUPPORTED:
                controller.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
                break;
        }
    }

    @Override
    public void onAmountUpdate(double progressValue) {
        log("[onAutoConfigProgressUpdate]");
        // While the reported value is behind the stored one, advance the stored
        // progress by one step instead, never letting it reach 100
        if (progressValue < EmvSwipeController.amount) {
            // Only this branch writes the static amount. For example, a stored 40 with a reported
            // 30 becomes 41, and 41 is reported. A stored 99.5 rises to 100.5, which fails the
            // cap, so it drops back to 99.5 and 99.5 is reported.
            EmvSwipeController.amount += 1.0;
            if (EmvSwipeController.amount >= 100.0) {
                EmvSwipeController.amount -= 1.0;
            }
            controller.reportAutoConfigProgress(EmvSwipeController.amount);
        } else {
            // A reported value at or above the stored one is passed through but not saved. For
            // example, a stored 40 with a reported 50 reports 50 and leaves the stored value at
            // 40, so the next lower report is compared against 40.
            controller.reportAutoConfigProgress(progressValue);
        }
    }

    // --- Print lifecycle callbacks ---

    @Override
    public void onPrintDataCancelled() {
        // Both print lifecycle events only log.
        log("[onPrintDataCancelled]");
    }

    @Override
    public void onPrintDataEnd() {
        log("[onPrintDataEnd]");
    }

    // --- Battery callback ---

    @Override
    public void forwardBatteryStatus(DeviceCallback.BatteryLevel batteryLevel) {
        log("[onBatteryLow]");
        // Only CRITICALLY_LOW and LOW are reported; any other battery level is dropped because
        // there is no default.
        switch (batteryLevel) {
            case CRITICALLY_LOW:
                controller.reportBatteryLow(EmvSwipeTypes.BatteryLevel.CRITICALLY_LOW);
                break;
            case LOW:
                controller.reportBatteryLow(EmvSwipeTypes.BatteryLevel.LOW);
                break;
        }
    }

    // --- Device detection callbacks ---

    @Override
    public void onAudioStateChanged() {
        log("[onNoDeviceDetected]");
        // This audio-state callback is reported to the controller as no device detected.
        controller.reportNoDeviceDetected();
    }

    @Override
    public void onDeviceHere(boolean isDeviceHere) {
        log("[onDeviceHere]");
        // The presence flag is passed through as is.
        controller.reportDeviceHere(isDeviceHere);
    }

    @Override
    public void onAudioPlugged() {
        log("[onDevicePlugged]");
        // Plugging in audio sets the flag but tells the controller nothing.
        connected = true;
    }

    @Override
    public void onAudioUnplugged() {
        log("[onDeviceUnplugged]");
        // Unplugging also sets the flag to true, and the controller gets no call here either.
        connected = true;
    }

    // --- Error callback ---

    @Override
    public void forwardError(DeviceCallback.ErrorCode resultCode, String responseData) {
        log("[onError]");
        // Most codes map to the same-named EmvSwipeTypes.ErrorCode, and responseData always goes
        // through unchanged. Unlisted codes are dropped because there is no default.
        switch (resultCode) {
            case CMD_NOT_AVAILABLE:
                controller.reportError(EmvSwipeTypes.ErrorCode.CMD_NOT_AVAILABLE, responseData);
                break;
            case CMD_NOT_SUPPORT:
                // CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE, so the controller sees one
                // code for both.
                controller.reportError(EmvSwipeTypes.ErrorCode.CMD_NOT_AVAILABLE, responseData);
                break;
            case COMM_ERROR:
                controller.reportError(EmvSwipeTypes.ErrorCode.COMM_ERROR, responseData);
                break;
            case COMM_LINK_UNINITIALIZED:
                controller.reportError(EmvSwipeTypes.ErrorCode.COMM_LINK_UNINITIALIZED, responseData);
                break;
            case CRC_ERROR:
                controller.reportError(EmvSwipeTypes.ErrorCode.CRC_ERROR, responseData);
                break;
            case DEVICE_BUSY:
                controller.reportError(EmvSwipeTypes.ErrorCode.DEVICE_BUSY, responseData);
                break;
            case INPUT_INVALID:
                controller.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, responseData);
                break;
            case CASHBACK_NOT_SUPPORTED:
                controller.reportError(EmvSwipeTypes.ErrorCode.CASHBACK_NOT_SUPPORTED, responseData);
                break;
            case INVALID_FUNCTION_IN_CURRENT_MODE:
                controller.reportError(EmvSwipeTypes.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, responseData);
                break;
            case TIMEOUT:
                controller.reportError(EmvSwipeTypes.ErrorCode.TIMEOUT, responseData);
                break;
            case UNKNOWN:
                controller.reportError(EmvSwipeTypes.ErrorCode.UNKNOWN, responseData);
                break;
            case VOLUME_WARNING_NOT_ACCEPTED:
                controller.reportError(EmvSwipeTypes.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, responseData);
                break;
            case WAITING_FOR_DEVICE:
                // WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
                controller.reportError(EmvSwipeTypes.ErrorCode.DEVICE_BUSY, responseData);
                break;
            case FAIL_TO_START_AUDIO:
                // An audio start failure clears emvMode and resets state but keeps responseBuffer
                // and the device controller, then reports the error.
                EmvSwipeController.emvMode = false;
                controller.resetState();
                controller.reportError(EmvSwipeTypes.ErrorCode.FAIL_TO_START_AUDIO, responseData);
                break;
            case USB_DEVICE_NOT_FOUND:
                // The three USB failure codes clear both static fields, reset state and delete the
                // device controller before reporting, so the controller's error handler already
                // sees a torn-down session. Unlike onUsbDisconnected, they do not release the USB
                // device.
                EmvSwipeController.emvMode = false;
                EmvSwipeController.responseBuffer = null;
                controller.resetState();
                controller.deleteDeviceController();
                controller.reportError(EmvSwipeTypes.ErrorCode.USB_DEVICE_NOT_FOUND, responseData);
                break;
            case USB_DEVICE_PERMISSION_DENIED:
                EmvSwipeController.emvMode = false;
                EmvSwipeController.responseBuffer = null;
                controller.resetState();
                controller.deleteDeviceController();
                controller.reportError(EmvSwipeTypes.ErrorCode.USB_DEVICE_PERMISSION_DENIED, responseData);
                break;
            case USB_NOT_SUPPORTED:
                EmvSwipeController.emvMode = false;
                EmvSwipeController.responseBuffer = null;
                controller.resetState();
                controller.deleteDeviceController();
                controller.reportError(EmvSwipeTypes.ErrorCode.USB_NOT_SUPPORTED, responseData);
                break;
            case HARDWARE_NOT_SUPPORTED:
                controller.reportError(EmvSwipeTypes.ErrorCode.HARDWARE_NOT_SUPPORTED, responseData);
                break;
            case TAMPER:
                controller.reportError(EmvSwipeTypes.ErrorCode.TAMPER, responseData);
                break;
            case PCI_ERROR:
                controller.reportError(EmvSwipeTypes.ErrorCode.PCI_ERROR, responseData);
                break;
        }
    }

    // --- Power down callback ---

    @Override
    public void onPowerDown() {
        log("[onPowerDown]");
        // Power-down is handed to the controller with no state cleared here.
        controller.handlePowerDown();
    }

    @Override
    public void onMessageReceived(String data) {
    }

    // --- Production test callbacks ---

    @Override
    public void onPrinterMessage(PrinterEvent productionTestType, String description) {
        // Printer and production-test events are dropped by this method and the two below.
        log("[onProductionTest]");
    }

    @Override
    public void onPrinterDetailMessage(PrinterEvent productionTestType,
                       PrinterDetail productionTestResult, String description) {
        log("[onProductionTestResult]");
    }

    @Override
    public void onPrinterFlag(PrinterEvent productionTestType, boolean fixed) {
        log("[onProductionTestCancel]");
    }

    // --- Key injection callbacks ---

    @Override
    public void forwardBoolFlag(boolean isSuccess) {
        // This flag is dropped, and so is the session-key result below.
        log("[onReturnDisableInjectMasterKey]");
    }

    @Override
    public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnInjectSessionKeyResult]");
    }

    // --- PAN confirm callbacks ---

    @Override
    public void onRequestPanConfirm() {
        log("[onRequestPanConfirm]");
    }

    @Override
    public void forwardBoolFlagSecond(boolean result) {
        // The PAN confirm request above and this result flag are dropped.
        log("[onReturnPanConfirmResult]");
    }

    // --- Integrity check callback ---

    @Override
    public void forwardBoolFlagThird(boolean result) {
        log("[onReturnIntegrityCheckResult]");
        // The integrity-check flag is passed through.
        controller.reportIntegrityCheckResult(result);
    }

    // --- Unhandled callbacks ---

    @Override
    public void onConnectionFlagChanged(boolean isSuccess) {}

    /**
     * These GPRS, Wi-Fi and generic result callbacks have empty bodies and do nothing.
     */
    @Override
    public void onTableReceived(Hashtable<String, String> result) {}

    @Override
    public void onTextReceived(String result) {}

    @Override
    public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {}

    @Override
    public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {}

    @Override
    public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, DeviceCallback.TlvError> settings) {}

    @Override
    public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, DeviceCallback.TlvError> settings) {}

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> result) {
        log("[onReturnNfcDataExchangeResult]");
        // The NFC exchange flag and table are forwarded unchanged.
        controller.reportNfcDataExchangeResult(isSuccess, result);
    }

    // --- NFC detect card callback ---

    @Override
    public void forwardNfcDetectCard(NfcCardStatus resultCode, Hashtable<String, Object> result) {
        log("[onReturnNfcDetectCardResult]");
        // The card status is converted by fromDeviceCardDetectionState; the object-valued map is
        // passed as is, without the sanitizing used for settings maps.
        controller.reportNfcDetectCardResult(TypeConverter.fromDeviceCardDetectionState(resultCode), result);
    }

    // --- Session error callback ---

    @Override
    public void forwardSessionError(SessionErrorCode sessionErrorCode, String sessionError) {
        log("[onSessionError]");
        // The error code is converted by fromDeviceSessionError; the message string is passed
        // through.
        controller.reportSessionError(TypeConverter.fromDeviceSessionError(sessionErrorCode), sessionError);
    }

    // --- Session initialized callback ---

    @Override
    public void onSessionInitialized() {
        log("[onSessionInitialized]");
        // Session start is signalled to the controller without arguments.
        controller.sessionInitialized();
    }

    // --- Unhandled callbacks ---

    @Override
    public void onFlagChanged(boolean isSuccess) {}

    @Override
    public void onCountChanged(int remainingCount) {}

    @Override
    public void onResultReceived(String result) {}

    @Override
    public void onOperationData(String operation, String data) {}

    @Override
    public void onOperationDataSecond(String operation, String data) {}

    @Override
    public void forwardLedIndicator(LedIndicator code) {}

    @Override
    public void forwardAudioTone(AudioTone code) {}

    // --- AID callbacks ---

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> result) {
        // From here on, the forwarding callbacks make no log call.
        controller.reportReadAidResult(TypeConverter.sanitizeParamMap(result));
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, DeviceCallback.TlvError> result) {
        // Each per-tag TLV status is converted by fromDeviceTlvStatusMap before forwarding.
        controller.reportUpdateAidResult(TypeConverter.fromDeviceTlvStatusMap(result));
    }

    // --- Power button pressed callback ---

    @Override
    public void onPowerButtonPressed() {
        // The power-button press is handed to the controller without arguments.
        controller.handlePowerButton();
    }

    // --- Device reset callback ---

    @Override
    public void onDeviceReset() {
        // The device reset is handed to the controller without arguments.
        controller.handleDeviceReset();
    }

    // --- Unhandled callbacks ---

    @Override
    public void onRequestDisconnect() {}

    /**
     * Account selection results and the enable and disable results below are dropped.
     */
    @Override
    public void forwardAccountSelection(AccountSelection resultCode, int selectedIndex) {}

    @Override
    public void onReturnDisableAccountSelectionResult(boolean isSuccess) {}

    @Override
    public void onReturnEnableAccountSelectionResult(boolean isSuccess) {}

    // --- Standby callback ---

    @Override
    public void onEnterStandbyMode() {
        // The standby event is handed to the controller without arguments.
        controller.handleStandby();
    }

    @Override
    public void onReturnControlLEDResult(boolean isSuccess, String result) {}

    @Override
    public void forwardVasResult(VasStatus resultCode, Hashtable<String, Object> data) {
        // The VAS status is converted by fromDeviceVasResult; the data map is not sanitized.
        controller.reportVasResult(TypeConverter.fromDeviceVasResult(resultCode), data);
    }

    // --- Start EMV callback ---

    @Override
    public void onRequestStartEmv() {
        // The start-EMV request is handed to the controller without arguments.
        controller.handleStartEmv();
    }

    // --- Unhandled callbacks ---

    @Override
    public void onDeviceDisplayingPrompt() {}

    /**
     * This keypad request, like the prompt, encrypted-result and function-key callbacks around it,
     * does nothing.
     */
    @Override
    public void onRequestKeypadResponse() {}

    @Override
    public void forwardDisplayPrompt(PromptResult resultCode) {}

    @Override
    public void onEncryptedResult(String result, boolean resultEncrypted) {}

    @Override
    public void onReturnFunctionKey(DeviceCallback.FunctionKeyCode functionKey) {}
}
