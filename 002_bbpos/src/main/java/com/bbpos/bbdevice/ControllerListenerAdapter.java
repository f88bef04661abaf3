/*
 * Receives the events the audio EmvSwipeController reports and hands each to the
 * BBDeviceController given at construction. Audio-library enums, CapkData and setting maps are
 * translated through EnumConverter first, so the controller sees its own types. Nearly all
 * callbacks are a single synchronous forwarding call. Device information is the one flow with
 * state: a report without an EMV KSN is parked in pendingDeviceInfo and the controller is told
 * through handleMissingEmvKsn. The next onReturnDeviceInfoUpdate then merges into that report and
 * delivers the combined map. Several distinct audio callbacks end up at one shared controller
 * handler.
 */
package com.bbpos.bbdevice;

import com.bbpos.audio.CapkData;
import com.bbpos.audio.EmvSwipeTypes.AutoConfigError;
import com.bbpos.audio.EmvSwipeTypes.BatteryLevel;
import com.bbpos.audio.EmvSwipeTypes.CardDetection;
import com.bbpos.audio.EmvSwipeTypes.CardDetectionState;
import com.bbpos.audio.EmvSwipeTypes.CardInfoType;
import com.bbpos.audio.EmvSwipeTypes.CardInputMode;
import com.bbpos.audio.EmvSwipeTypes.DisplayMessage;
import com.bbpos.audio.EmvSwipeTypes.EmvOutcome;
import com.bbpos.audio.EmvSwipeTypes.ErrorCode;
import com.bbpos.audio.EmvSwipeTypes.SessionError;
import com.bbpos.audio.EmvSwipeTypes.TlvStatus;
import com.bbpos.audio.EmvSwipeTypes.VasResult;
import com.bbpos.audio.EmvSwipeController.EmvSwipeControllerListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class ControllerListenerAdapter implements EmvSwipeControllerListener {
    /**
     * Target of every forwarded event; assigned only in the constructor and used without a null
     * check.
     */
    private BBDeviceController controller;
    /**
     * Partial device info waiting for its update. It starts as an empty map rather than null, so
     * an update that arrives before any incomplete report is still delivered once, on its own.
     * After a merge it becomes null, and later updates are dropped until another report lacks the
     * KSN.
     */
    private Hashtable<String, String> pendingDeviceInfo = new Hashtable<String, String>();

    protected ControllerListenerAdapter(BBDeviceController controller) {
        this.controller = controller;
    }

    @Override
    public void onReturnStringResult(boolean isSuccess, String result) {
        controller.handleStringResult(isSuccess, result);
    }

    @Override
    public void onAutoConfigError(AutoConfigError autoConfigError) {
        // The audio AutoConfigError is mapped to the controller's own type before delivery;
        // battery, error, display, input-mode and outcome callbacks below follow the same
        // convert-then-forward pattern.
        controller.handleAutoConfigError(EnumConverter.toAudioAutoConfigError(autoConfigError));
    }

    @Override
    public void onReturnDouble(double result) {
        controller.handleReturnDouble(result);
    }

    @Override
    public void onWaitingForCard() {
        controller.handleWaitingForCard();
    }

    @Override
    public void onBatteryStatus(BatteryLevel volume) {
        controller.handleBatteryStatus(EnumConverter.toBatteryStatus(volume));
    }

    @Override
    public void onDeviceHere(boolean isHere) {
        controller.handleDeviceHere(isHere);
    }

    @Override
    public void onRequestCardSwipe() {
        controller.handleRequestCardSwipe();
    }

    @Override
    public void onCardDetectionStart() {
        controller.handleCardDetectionStart();
    }

    @Override
    public void onError(ErrorCode errorState, String message) {
        controller.handleError(EnumConverter.toError(errorState), message);
    }

    @Override
    public void onRequestRemoveCard() {
        controller.handleRequestRemoveCard();
    }

    @Override
    public void onRequestCardInserted() {
        controller.handleRequestCardInserted();
    }

    @Override
    public void onPowerDown() {
        controller.handlePowerDown();
    }

    @Override
    @Deprecated
    public void onReturnLegacyString(String message) { }

    @Override
    @Deprecated
    public void onLegacyVoid() {
        // This event carries no payload, so the controller always receives true.
        controller.handleLegacyEvent(true);
    }

    @Override
    public void onRequestClearDisplay() {
        controller.handleRequestClearDisplay();
    }

    @Override
    public void onDisplayMessage(DisplayMessage message) {
        controller.handleDisplayMessage(EnumConverter.toDisplayText(message));
    }

    @Override
    public void onRequestFinalConfirm() {
        controller.handleRequestFinalConfirm();
    }

    @Override
    public void onRequestOnlineProcess(String message) {
        controller.handleRequestOnlineProcess(message);
    }

    @Override
    @Deprecated
    public void onLegacyRequest() {
        controller.handleLegacyRequest();
    }

    @Override
    @Deprecated
    public void onLegacyStringEvent(String message) { }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        // The application list is passed through as the same list object, with no conversion or
        // copy.
        controller.handleRequestSelectApplication(appList);
    }

    @Override
    public void onRequestSetAmount() {
        controller.handleRequestSetAmount();
    }

    @Override
    public void onRequestTerminalTime() {
        controller.handleRequestTerminalTime();
    }

    @Override
    public void onReturnText(String result) {
        controller.handleReturnText(result);
    }

    @Override
    public void onReturnApdu(boolean isSuccess, String apdu, int lenOut) {
        // Packs the APDU string and its reported length under the keys "apdu" and "apduLength", so
        // both APDU callbacks can share handleApduResult.
        Hashtable<String, Object> resultMap = new Hashtable<String, Object>();
        resultMap.put("apdu", apdu);
        resultMap.put("apduLength", lenOut);
        controller.handleApduResult(isSuccess, resultMap);
    }

    @Override
    public void onReturnApduResponse(boolean isSuccess, String apduResponse) {
        // Only the "apdu" key is set here, so the shared handler sees no "apduLength" entry for
        // response-style results.
        Hashtable<String, Object> map = new Hashtable<String, Object>();
        map.put("apdu", apduResponse);
        controller.handleApduResult(isSuccess, map);
    }

    @Override
    public void onReturnBatchData(String tlv) {
        controller.handleReturnBatchData(tlv);
    }

    @Override
    public void onReturnCapk(CapkData capk) {
        controller.handleReturnCapk(EnumConverter.toCapk(capk));
    }

    @Override
    public void onReturnCAPKList(List<CapkData> capkList) {
        // Converts element by element in list order, so positions match the input; an empty input
        // list yields an empty list that is still delivered to the controller.
        List<CAPK> converted = new ArrayList<CAPK>();
        for (int i = 0; i < capkList.size(); i++) {
            converted.add(EnumConverter.toCapk(capkList.get(i)));
        }
        controller.handleReturnCapkList(converted);
    }

    @Override
    public void onReturnCAPKLocation(String location) {
        controller.handleReturnCapkLocation(location);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        controller.handleReturnCancelCheckCardResult(isSuccess);
    }

    @Override
    public void onCheckCardResult(CardDetection checkCardResult, Hashtable<String, String> decodeData) {
        // The detection kind is converted, while the decoded card fields are passed on as
        // received.
        controller.handleCheckCardResult(EnumConverter.toCheckCardResult(checkCardResult), decodeData);
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> initResult) {
        String emvKsn = initResult.get("emvKsn");
        // A missing key and an empty string are treated alike: either one means the report is
        // incomplete and must wait for an update.
        if (emvKsn == null || emvKsn.equals("")) {
            // keep the partial info until the update arrives
            this.pendingDeviceInfo = initResult;
            // The report is stored before the controller is notified, so it is already pending if
            // the controller's reaction leads to an update callback. It is kept by reference, not
            // copied.
            controller.handleMissingEmvKsn();
        } else {
            // A complete report goes straight to the controller and leaves any earlier pending map
            // untouched.
            controller.handleReturnDeviceInfo(initResult);
        }
    }

    @Override
    public void onReturnStatusString(boolean isSuccess, String result) {
        controller.handleReturnStatusString(isSuccess, result);
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String result) {
        controller.handleReturnEmvCardDataResult(isSuccess, result);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String result) {
        controller.handleReturnEmvCardNumber(isSuccess, result);
    }

    @Override
    public void onReturnStringArray(String[] strArray) {
        controller.handleReturnStringArray(strArray);
    }

    @Override
    public void onReturnEmvReport(String report) {
        controller.handleReturnEmvReport(report);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
        controller.handleReturnEmvReportList(emvReportList);
    }

    @Override
    public void onReturnRecords(String[] records) {
        controller.handleReturnRecords(records);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {
        controller.handleReturnEncryptDataResult(isSuccess, result);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> maskedPan) {
        controller.handleReturnEncryptPinResult(isSuccess, maskedPan);
    }

    @Override
    public void onReturnDeviceInfoUpdate(Hashtable<String, String> updateDeviceInfo) {
        // When nothing is pending, the update is ignored; this happens once a merge has already
        // been delivered.
        if (pendingDeviceInfo != null) {
            // Merges into a fresh map, so pendingDeviceInfo itself is not altered. The update is
            // applied second, so its values win on shared keys. For example, pending {emvKsn:"",
            // serial:"A"} plus update {emvKsn:"K1"} delivers {emvKsn:"K1", serial:"A"}.
            Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
            deviceInfo.putAll(pendingDeviceInfo);
            deviceInfo.putAll(updateDeviceInfo);
            controller.handleReturnDeviceInfo(deviceInfo);
            // Cleared after delivery, so a second update cannot produce a second device-info
            // callback for the same report.
            pendingDeviceInfo = null;
        }
    }

    @Override
    public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
        controller.handleReturnNfcDataExchangeResult(isSuccess, data);
    }

    @Override
    public void onCardDetectionState(CardDetectionState cardDetectionState, Hashtable<String, Object> decodeData) {
        // The card detection state is converted to the controller's NFC detect-card result; the
        // decode map is passed on as received.
        controller.handleCardDetectionState(EnumConverter.toNfcDetectCardResult(cardDetectionState), decodeData);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        controller.handleReturnPowerOffIccResult(isSuccess);
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String cardAtr, String atrLength, int slotNumber) {
        controller.handleReturnPowerOnIccResult(isSuccess, cardAtr, atrLength, slotNumber);
    }

    @Override
    public void onTlvStatus(TlvStatus result, String config) {
        // Both TLV status callbacks share this conversion; this one also carries the config
        // string.
        controller.handleTlvStatus(EnumConverter.toTerminalSettingStatus(result), config);
    }

    @Override
    public void onReturnAidList(Hashtable<String, Object> applicationIdentifierList) {
        // This callback and onReturnReadAIDResult feed the same converted form into
        // handleReturnAidList, so the controller cannot tell which one produced it.
        controller.handleReturnAidList(EnumConverter.convertSettingValues(applicationIdentifierList));
    }

    @Override
    public void onReturnReversalData(String tlv) {
        controller.handleReturnReversalData(tlv);
    }

    @Override
    @Deprecated
    public void onLegacyCardInfo(CardInfoType type, String value) {
    }

    @Override
    @Deprecated
    public void onLegacyDataString(String value) {
    }

    @Override
    public void onEmvOutcome(EmvOutcome emvOutcome, Hashtable<String, String> data) {
        // The audio outcome is mapped to the controller's transaction result, with the TLV data
        // map forwarded unchanged.
        controller.handleEmvOutcome(EnumConverter.toTransactionResult(emvOutcome), data);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        controller.handleReturnUpdateCapkResult(isSuccess);
    }

    @Override
    public void onTlvStatusChanged(TlvStatus result) {
        // Uses the same status conversion as onTlvStatus, but no config string is passed to the
        // controller.
        controller.handleTlvStatusChanged(EnumConverter.toTerminalSettingStatus(result));
    }

    @Override
    public void onReturnMessages(Hashtable<Integer, String> messages) {
        controller.handleReturnMessages(messages);
    }

    @Override
    public void onReturnStatusText(String result) {
        controller.handleReturnStatusText(result);
    }

    @Override
    public void onRequestRetry() {
        controller.handleRequestRetry();
    }

    @Override
    public void onUsbConnected() {
        controller.handleUsbConnected();
    }

    @Override
    public void onUsbDisconnected() {
        controller.handleUsbDisconnected();
    }

    @Override
    public void onCardInputMode(CardInputMode cardInputMode) {
        controller.handleCardInputMode(EnumConverter.toCardInputMode(cardInputMode));
    }

    @Override
    public void onCardSwiped(boolean result, Hashtable<String, String> data) {
        controller.handleCardSwiped(result, data);
    }

    @Override
    public void onStateChanged(boolean result) {
        controller.handleStateChanged(result);
    }

    @Override
    public void onTransactionResult(boolean result, Hashtable<String, String> data) {
        controller.handleTransactionResult(result, data);
    }

    @Override
    public void onSessionError(SessionError sessionError, String message) {
        // The session error is converted to the controller's type; the accompanying message text
        // is forwarded unchanged.
        controller.handleSessionError(EnumConverter.toSessionError(sessionError), message);
    }

    @Override
    public void onSessionInitialized() {
        controller.handleSessionInitialized();
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> applicationIdentifiers) {
        controller.handleReturnAidList(EnumConverter.convertSettingValues(applicationIdentifiers));
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, TlvStatus> result) {
        // Converts each per-AID TlvStatus in the map to the controller's terminal-setting status
        // before delivery.
        controller.handleReturnUpdateAidResult(EnumConverter.toTerminalSettingStatusMap(result));
    }

    @Override
    public void onPowerButtonPressed() {
        controller.handlePowerButtonPressed();
    }

    @Override
    public void onDeviceReset() {
        controller.handleDeviceReset();
    }

    @Override
    public void onEnterStandbyMode() {
        controller.handleEnterStandbyMode();
    }

    @Override
    public void onVasResult(VasResult vasResult, Hashtable<String, Object> data) {
        // The VAS result is converted while its data map, with Object values, is forwarded
        // unchanged.
        controller.handleVasResult(EnumConverter.toVasResult(vasResult), data);
    }

    @Override
    public void onRequestStartEmv() {
        controller.handleRequestStartEmv();
    }
}
