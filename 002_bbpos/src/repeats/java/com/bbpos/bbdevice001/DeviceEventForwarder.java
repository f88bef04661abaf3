/*
 * Adapts the card reader listener interface to the PosConstants handler: each event that arrives
 * through EmvSwipeTypes.EmvSwipeListener is passed to one handler method. Library enums and CAPK
 * records are first mapped by EnumConverter2, and several result pairs are packed into a
 * Hashtable. Events whose methods have empty bodies stop here and never reach the handler. Besides
 * the handler given to the constructor, some methods touch static state in PosConstants, the
 * pending result and the stored progress value, which every instance shares. The class imposes no
 * order of its own; calls run in whatever order the library delivers them.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkData;
import com.bbpos.audio.EmvSwipeTypes;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class DeviceEventForwarder implements EmvSwipeTypes.EmvSwipeListener {
    /**
     * Receives every forwarded call; it is set only in the constructor, so it must be non-null
     * before the first event arrives, or the forwarding methods throw NullPointerException.
     */
    private PosConstants handler;

    boolean cancelled = false;

    DeviceEventForwarder(PosConstants posConstants) {
        handler = posConstants;
    }

    /**
     * Only sets the flag; the handler is not told, and this class never sets the flag back to
     * false.
     */
    @Override
    public void markCancelled() {
        cancelled = true;
    }

    /**
     * Empty body: the event is dropped here, as with the other listener methods below that have no
     * statements.
     */
    @Override
    public void onRequestStartEmv() {

    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        handler.onEmvCardDataResult(isSuccess, cardData);
    }

    /**
     * Passes the application list through unchanged, together with a fixed false second argument.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        handler.selectApplication(appList, false);
    }

    @Override
    public void onRequestSetAmount() {
        handler.setAmount();
    }

    @Override
    public void onRequestTerminalTime() {
        handler.setTerminalTime();
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        handler.processOnline(tlv);
    }

    @Override
    public void onTextMessage(String data) {
        handler.showText(data);
    }

    @Override
    public void onRequestFinalConfirm() {
        handler.confirmFinal();
    }

    @Override
    public void onEnterStandbyMode() {
        handler.onStandby();
    }

    @Override
    public void onReturnBatchData(String tlv) {
        handler.onBatchData(tlv);
    }

    /**
     * Two overloads of EnumConverter2.toInterruptReason feed the same handler method: this one
     * maps an AutoConfigError, while forwardTransactionResult maps a TransactionResult.
     */
    @Override
    public void onTransactionResult(EmvSwipeTypes.AutoConfigError result) {
        handler.onTransactionResult(EnumConverter2.toInterruptReason(result));
    }

    @Override
    public void onPowerDown() {
        handler.onPowerDownRequest();
    }

    @Override
    public void onSessionStart() {

    }

    @Override
    public void onSessionInitialized() {

    }

    @Override
    public void onUsbConnected() {

    }

    @Override
    public void onUsbDisconnected() {

    }

    @Override
    public void onReturnReversalData(String tlv) {
        handler.onReversalData(tlv);
    }

    /**
     * Both values go through as given; no conversion is applied to the card number result.
     */
    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String fallback) {
        handler.onEmvCardNumber(isSuccess, fallback);
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        handler.onCapkLocation(location);
    }

    @Override
    public void onUnusedText(String description) {

    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        handler.onCancelCheckCard(isSuccess);
    }

    /**
     * Converts each CapkData by index into a new list with the same size and order, then hands the
     * whole list over in one call; an empty input yields an empty list.
     */
    @Override
    public void onReturnCAPKList(List<CapkData> arrayList) {
        List<PosConstants.CapkData> posCapkDataList = new ArrayList<PosConstants.CapkData>();
        for (int i = 0; i < arrayList.size(); ++i) {
            posCapkDataList.add(EnumConverter2.toCapkData(arrayList.get(i)));
        }
        handler.onCapkList(posCapkDataList);
    }

    @Override
    public void onRequestClearDisplay() {
        handler.clearDisplay();
    }

    @Override
    public void onDeviceHere(boolean plugged) {
        handler.setDeviceHere(plugged);
    }

    @Override
    public void onStringArray(String[] strings) {

    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> result) {
        handler.onDeviceInfo(result);
    }

    @Override
    public void onIdle() {

    }

    @Override
    public void onStringEvent(EmvSwipeTypes.SessionError error, String description) {

    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        handler.onUpdateCapk(isSuccess);
    }

    @Override
    public void onStringArrayB(String[] strings) {

    }

    @Override
    public void forwardTransactionResult(EmvSwipeTypes.TransactionResult result) {
        handler.onTransactionResult(EnumConverter2.toInterruptReason(result));
    }

    @Override
    public void forwardResultD(CapkData saedCapk) {
        handler.onCapkResult(EnumConverter2.toCapkData(saedCapk));
    }

    /**
     * Does not call the handler: it only sets the shared PosConstants.pendingResult to APPROVED,
     * and the progress message argument goes unused.
     */
    @Override
    public void reportApproved(String progressMessage) {
        PosConstants.pendingResult.setResult(EmvSwipeTypes.ResultListener.APPROVED);
    }

    @Override
    public void onEmptyEvent() {

    }

    @Override
    public void forwardTable(Hashtable<String, String> detectedCard) {
        handler.onTable(detectedCard);
    }

    @Override
    public void onEchoMessage(String msg) {

    }

    @Override
    public void onUnusedVoid() {

    }

    @Override
    public void forwardBoolResult(boolean isSuccess, String hexKsn) {
        handler.onBoolResult(isSuccess, hexKsn);
    }

    @Override
    public void forwardResult(boolean isSuccess, String data) {
        handler.onResult(isSuccess, data);
    }

    /**
     * Wraps the single string in a new one-entry table so that it can reuse the handler's APDU
     * result method.
     */
    @Override
    public void forwardStringResult(boolean isSuccess, String encData) {
        Hashtable<String, String> returnIdentifiedInfo = new Hashtable<>();
        returnIdentifiedInfo.put("", encData);
        handler.onApduResult(isSuccess, returnIdentifiedInfo);
    }

    @Override
    public void onReturnEmvReport(String report) {
        handler.onEmvReport(report);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> result) {
        handler.onEmvReportList(result);
    }

    @Override
    public void forwardTableResult(EmvSwipeTypes.CardDetection result, Hashtable<String, String> data) {
        handler.onCardDetection(EnumConverter2.toCardDetection(result), data);
    }

    /**
     * Maps the library ErrorCode to the handler's result code and passes the message text on as
     * given.
     */
    @Override
    public void forwardCardEvent(EmvSwipeTypes.ErrorCode result, String errorMessage) {
        handler.onCardEvent(EnumConverter2.toResultCode(result), errorMessage);
    }

    @Override
    public void forwardEventC(EmvSwipeTypes.DisplayMessage displayMessage) {
        handler.onDisplayMessage(EnumConverter2.toDisplayMessage(displayMessage));
    }

    @Override
    public void forwardTlvStatusEvent(EmvSwipeTypes.TlvStatus status) {
        handler.onTlvStatusEvent(EnumConverter2.toTlvStatus(status));
    }

    @Override
    public void onUnusedEvent(EmvSwipeTypes.UnusedEvent unused, String detail) {

    }

    @Override
    public void onObjectTable(Hashtable<String, Object> table) {

    }

    @Override
    public void forwardIndexedTable(Hashtable<Integer, String> map) {
        handler.onIndexedTable(map);
    }

    @Override
    public void forwardKeyedResult(EmvSwipeTypes.TlvStatus status, String keyData) {
        handler.onTlvStatus(EnumConverter2.toTlvStatus(status), keyData);
    }

    /**
     * Stores the length as decimal text, so a length of 12 becomes "12" under apduLength, next to
     * the response string.
     */
    @Override
    public void forwardApduResult(boolean isSuccess, String apduResponse, int apduLength) {
        Hashtable<String, String> apduMap = new Hashtable<>();
        apduMap.put("", apduResponse);
        apduMap.put("apduLength", "" + apduLength);
        handler.onApduResult(isSuccess, apduMap);
    }

    @Override
    public void forwardText(String text) {
        handler.onText(text);
    }

    /**
     * Example: a stored value of 42 with an input of 10 makes the stored value 43 and reports 43.
     * A stored value of 99 with an input of 50 rises to 100, drops back to 99 and reports 99. In
     * the else branch the input is reported as it is and the stored value is left alone, so only
     * the first branch ever changes it.
     */
    @Override
    public void advanceProgress(double progressPercent) {
        // Progress never goes backwards: below the stored value it creeps up by one, capped under 100
        if (progressPercent < PosConstants.progressValue) {
            PosConstants.progressValue++;
            if (PosConstants.progressValue >= 100)
                PosConstants.progressValue--;
            handler.onProgress(PosConstants.progressValue);
        } else {
            handler.onProgress(progressPercent);
        }
    }

    /**
     * Only switches on the shared pending result; the handler is not called.
     */
    @Override
    public void enableRetry() {
        PosConstants.pendingResult.setEnabled(true);
    }

    @Override
    public void onObjectEventB(EmvSwipeTypes.VasResult result, Hashtable<String, Object> data) {
    }

    @Override
    public void onObjectEvent(EmvSwipeTypes.CardDetectionState state, Hashtable<String, Object> data) {

    }

    @Override
    public void forwardPinRequest() {
        handler.onPinRequest();
    }

    /**
     * Maps the BatteryLevel through EnumConverter2 and reports it as a battery level event.
     */
    @Override
    public void forwardAuthResult(EmvSwipeTypes.BatteryLevel level) {
        handler.onBatteryLevel(EnumConverter2.toBatteryLevel(level));
    }

    @Override
    public void onPowerButtonPressed() {
        handler.onPowerButton();
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String atr, String iccCardType, int atrLength) {
        Hashtable<String, String> atrInfo = new Hashtable<>();
        atrInfo.put("", atr);
        atrInfo.put("", iccCardType);
        atrInfo.put("atrLength", "" + atrLength);
        handler.onPowerOnIcc(isSuccess, atrInfo);
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> responseData) {

    }

    /**
     * Only the success flag exists for powering off, so it goes straight to the handler.
     */
    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        handler.onPowerOffIcc(isSuccess);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decryptData) {
        handler.onEncryptDataResult(isSuccess, decryptData);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> decryptData) {
        handler.onEncryptPinResult(isSuccess, decryptData);
    }

    @Override
    public void onDeviceReset() {
        handler.onReset();
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> result) {

    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, EmvSwipeTypes.TlvStatus> result) {

    }

    /**
     * Only the converted outcome is forwarded; the additional data table is not passed on.
     */
    @Override
    public void forwardEventD(EmvSwipeTypes.EmvOutcome outcome, Hashtable<String, String> additionalData) {
        handler.onEmvOutcome(EnumConverter2.toEmvOutcome(outcome));
    }

    /**
     * Always reports PHONE as the selected channel; no value from the library decides it.
     */
    @Override
    public void selectPhoneChannel() {
        handler.onChannelSelected(PosConstants.ChannelType.PHONE);
    }

}
