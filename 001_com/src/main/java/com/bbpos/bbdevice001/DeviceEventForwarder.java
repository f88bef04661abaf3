/*
 * Adapts the controller's listener interface to a DeviceCallback. Each listener method does one of
 * four things: it hands its arguments straight to a matching callback method, converts enums and
 * CAPK records through EnumConverter2 first, packs loose values into a string Hashtable, or drops
 * the event. Most events go to the one callback instance fixed at construction. Two legacy events
 * go instead to the static DeviceCallback.delegate. Progress updates read and bump the static
 * DeviceCallback.audioAutoConfigProgress counter, so that counter is state shared with anything
 * else that uses it.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.CapkData;
import com.bbpos.audio.EmvSwipeController;
import com.bbpos.bbdevice001.core.PinInputSource;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards events from the internal {@link EmvSwipeController.EmvSwipeListener} to the {@link DeviceCallback}.
 * Arguments are converted or wrapped with extra data where needed; some events are ignored.
 */
class DeviceEventForwarder implements EmvSwipeController.EmvSwipeListener {

    /**
     * Set to true only when the audio device is unplugged, and never cleared in this class; being
     * protected, it is left for package or subclass code to read and reset.
     */
    protected boolean aborted = false;

    /**
     * Receives nearly every forwarded event; this is a separate reference from the static
     * DeviceCallback.delegate used by the legacy flag and legacy text events.
     */
    private DeviceCallback delegate;

    protected DeviceEventForwarder(DeviceCallback _delegate) {
        delegate = _delegate;
    }

    @Override
    public void notifyAudioAutoConfigError(EmvSwipeController.AutoConfigError arg0) {
        delegate.onAudioAutoConfigError(EnumConverter2.toInterruptReason(arg0));
    }

    @Override
    public void notifyBatteryLow(EmvSwipeController.BatteryLevel arg0) {
        // A low-battery notice is reported through the general battery-level callback, with the
        // level converted to the callback's own enum.
        delegate.notifyBatteryLevel(EnumConverter2.toBatteryLevel(arg0));
    }

    @Override
    public void notifyWaitingForCard(EmvSwipeController.CardInputMode arg0) {
        delegate.notifyWaitingForCard(EnumConverter2.toCardInputMode(arg0));
    }

    @Override
    public void notifyRequestDisplayText(EmvSwipeController.DisplayMessage arg0) {
        delegate.notifyDisplayText(EnumConverter2.toDisplayMessage(arg0));
    }

    @Override
    public void notifyUpdateTerminalSettingResult(EmvSwipeController.TlvStatus arg0) {
        delegate.reportTerminalSettingStatus(EnumConverter2.toTlvStatus(arg0));
    }

    @Override
    public void notifyCapkDetail(CapkData arg0) {
        delegate.onReturnCAPKDetail(EnumConverter2.toCapkData(arg0));
    }

    @Override
    public void notifyOptions(String[] arg0) {
        //do nothing
    }

    @Override
    public void notifyApduResult(boolean arg0, String arg1, int arg2) {
        // The APDU and its length travel in one map under the keys "apdu" and "apduLength"; the
        // int is turned into text by concatenation, so 12 becomes "12".
        Hashtable<String, String> tvrInfo = new Hashtable<String, String>();
        tvrInfo.put("apdu", arg1);
        tvrInfo.put("apduLength", arg2+"");
        delegate.onReturnApduResult(arg0, tvrInfo);
    }

    @Override
    public void notifyAudioAutoConfigCompleted(boolean arg0, String arg1) {
        delegate.onAudioAutoConfigCompleted(arg0, arg1);
    }

    @Override
    public void notifyApduResultShort(boolean arg0, String arg1) {
        // The short form uses the same callback but fills only "apdu", so receivers must cope with
        // "apduLength" being absent.
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("apdu", arg1);
        delegate.onReturnApduResult(arg0, info);
    }

    @Override
    public void mergeDeviceInfo(Hashtable<String, String> arg0) {
        // Merged device info is passed on unchanged as the KSN result.
        delegate.onReturnKsn(arg0);
    }

    @Override
    public void notifyAudioAutoConfigProgressUpdate(double arg0) {
        // keep the reported progress moving forward, but below 100 until a real value overtakes it
        if (arg0 < DeviceCallback.audioAutoConfigProgress) {
            // A reading below the stored counter is replaced by the counter plus one; for example,
            // a counter of 40 and a reading of 30 make the counter 41, and 41 is reported.
            DeviceCallback.audioAutoConfigProgress++;
            // Stepping back after reaching 100 caps this path at 99: a counter of 99 becomes 100
            // and then 99 again, so synthetic progress never reports completion.
            if (DeviceCallback.audioAutoConfigProgress>=100) {
                DeviceCallback.audioAutoConfigProgress--;
            }
            delegate.onAudioAutoConfigProgressUpdate(DeviceCallback.audioAutoConfigProgress);
        } else {
            // A reading at or above the counter is reported as is but not stored, so the counter
            // keeps its old value for the next comparison.
            delegate.onAudioAutoConfigProgressUpdate(arg0);
        }
    }

    @Override
    public void notifyAudioDeviceUnplugged() {
        // Nothing is sent to the callback on unplug; the only effect is the flag.
        aborted = true;
    }

    @Override
    public void notifyAudioDevicePlugged() {
        //do nothing here
    }

    @Override
    public void notifyLegacyFlagSet() {
        // The legacy flag event is turned into a server-connectivity signal of true on the static
        // delegate rather than the instance one.
        DeviceCallback.delegate.sendServerConnectivity(true);
    }

    @Override
    public void onAudioDevicePlugged() {
        //do nothing
    }

    @Override
    public void onWaitingForNextPrint() {
        //do nothing
    }

    @Override
    public void onAudioDeviceUnplugged() {
        //do nothing
    }

    @Override
    public void notifyCheckCardResult(EmvSwipeController.CardDetection arg0, Hashtable<String, String> arg1) {
        delegate.notifyCheckCardResult(EnumConverter2.toCardDetection(arg0), arg1);
    }

    @Override
    public void notifyError(EmvSwipeController.ErrorCode arg0, String arg1) {
        delegate.onError(EnumConverter2.toResultCode(arg0), arg1);
    }

    @Override
    public void notifyNfcDetectCardResult(EmvSwipeController.CardDetectionState arg0, Hashtable<String, Object> arg1) {
        //do nothing
    }

    @Override
    public void notifySessionError(EmvSwipeController.SessionError arg0, String arg1) {
        //do nothing
    }

    @Override
    public void notifyDeviceStatus(boolean arg0, String arg1) {
        // The device status pair is delivered as an EMV card balance result.
        delegate.onReturnEmvCardBalance(arg0, arg1);
    }

    @Override
    public void notifyLegacyStatus(EmvSwipeController.CardInfoType arg0,
                       String arg1) {
        /*
         * do nothing here
         */
    }

    @Override
    public void notifyTerminalSettingResult(EmvSwipeController.TlvStatus tag, String value) {
        delegate.reportTerminalSettingResult(EnumConverter2.toTlvStatus(tag), value);
    }

    @Override
    public void notifyDataResult(EmvSwipeController.EmvOutcome type, Hashtable<String, String> data) {
        // Only the converted outcome is passed on; the data map argument is discarded.
        delegate.notifyTransactionResult(EnumConverter2.toEmvOutcome(type));
    }

    @Override
    public void notifyVasResult(EmvSwipeController.VasResult arg0,
                       Hashtable<String, Object> arg1) {
        //do nothing
    }

    @Override
    public void notifyIndexedData(Hashtable<Integer, String> info) {
        // Indexed data is forwarded as the update-terminal-settings result, keyed by integer.
        delegate.onReturnUpdateTerminalSettingsResult(info);
    }

    @Override
    public void notifyReadAIDResult(Hashtable<String, Object> arg0) {
        // do nothing here
    }

    @Override
    public void notifyInfo(String arg0) {
        // A plain info string is delivered as the VAS result.
        delegate.onReturnVasResult(arg0);
    }

    @Override
    public void notifyLegacyText(String arg0) {
        // Any legacy text answers the refer process with APPROVED on the static delegate; the text
        // itself is not inspected.
        DeviceCallback.delegate.sendReferProcessResult(EmvSwipeController.ResultListener.APPROVED);
    }

    @Override
    public void notifyLegacyMessage(String arg0) {
        /*
         * do nothing here
         */
    }

    @Override
    public void notifyCommandResponse(String arg0) {
        // A command response string is delivered as a request to verify ID.
        delegate.onRequestVerifyId(arg0);
    }

    @Override
    public void onDeviceHere(boolean isConnected) {
        delegate.onDeviceHere(isConnected);
    }

    @Override
    public void onPowerDown() {
        delegate.notifyPowerDown();
    }

    @Override
    public void notifyLegacyRequest() {
        // A legacy request becomes a PIN entry request whose input source is always the phone.
        delegate.notifyPinEntryRequest(PinInputSource.PHONE);
    }

    @Override
    public void notifyLegacyInfo(String arg0) {
        /*
         * do nothing here
         */
    }

    @Override
    public void notifyNoAudioDeviceDetected() {
        delegate.onNoDeviceDetected();
    }

    @Override
    public void onUsbConnected() {
    }

    @Override
    public void onUsbDisconnected() {
    }

    /**
     * NFC data exchange results, like the USB connect and disconnect events above, are dropped
     * with an empty body.
     */
    @Override
    public void onReturnNfcDataExchangeResult(boolean arg0, Hashtable<String, String> arg1) {
    }

    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
        delegate.notifyDeviceInfo(deviceInfoData);
    }

    @Override
    public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber) {
        // Success flag and card number are passed through without change.
        delegate.notifyEmvCardNumber(isSuccess, cardNumber);
    }

    @Override
    public void onReturnEmvReport(String report) {
        delegate.onReturnEmvReport(report);
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {
        delegate.onReturnEmvReportList(emvReportList);
    }

    @Override
    public void notifyValues(String[] arg0) {
        //do nothing
    }

    @Override
    public void onEnterStandbyMode() {
        delegate.notifyEnterStandbyMode();
    }

    @Override
    public void onReturnReadAIDResult(Hashtable<String, Object> emvKernels) {
        //do nothing
    }

    @Override
    public void onSessionInitialized() {
        //do nothing
    }

    @Override
    public void onReturnReversalData(String tlv) {
        delegate.notifyReversalData(tlv);
    }

    @Override
    public void onReturnBatchData(String tlv) {
        delegate.notifyBatchData(tlv);
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        delegate.notifyCancelCheckCardResult(isSuccess);
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        delegate.onReturnPowerOffIccResult(isSuccess);
    }


    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String ATR, int ATRLength) {
        // The ICC power-on values are packed under "ksn", "atr" and "atrLength", with the length
        // as text; an ATR length of 8 becomes "8".
        Hashtable<String, String> info = new Hashtable<String, String>();
        info.put("ksn", ksn);
        info.put("atr", ATR);
        info.put("atrLength", ATRLength+"");
        delegate.onReturnPowerOnIccResult(isSuccess, info);
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        delegate.onReturnUpdateCAPKResult(isSuccess);
    }

    @Override
    public void onReturnCAPKList(List<CapkData> CAPKList) {
        // The result list is raw and is filled in the same order as the input, one converted entry
        // per CapkData, so an empty input gives an empty list.
        List lCAPKLocation = new ArrayList();
        for(int i=0; i<CAPKList.size(); i++) {
            lCAPKLocation.add(EnumConverter2.toCapkData(CAPKList.get(i)));
        }
        delegate.onReturnCAPKList(lCAPKLocation);
    }

    @Override
    public void onReturnCAPKLocation(String capkLocation) {
        delegate.onReturnCAPKLocation(capkLocation);
    }

    @Override
    public void onReturnUpdateAIDResult(Hashtable<String, EmvSwipeController.TlvStatus> aidInfo) {
        //do nothing
    }

    @Override
    public void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
        delegate.notifyEmvCardDataResult(isSuccess, cardData);
    }

    @Override
    public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
        delegate.notifyEncryptPinResult(isSuccess, data);
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> encryptedData) {
        delegate.notifyEncryptDataResult(isSuccess, encryptedData);
    }

    @Override
    public void onPowerButtonPressed() {
        delegate.notifyPowerButtonPressed();
    }

    @Override
    public void onRequestOnlineProcess(String tlv) {
        delegate.notifyOnlineProcess(tlv);
    }

    @Override
    public void onRequestSelectApplication(ArrayList<String> appList) {
        // The application list is passed on with false as the second argument.
        delegate.notifySelectApplication(appList, false);
    }

    @Override
    public void onRequestTerminalTime() {
        delegate.notifyTerminalTimeRequest();
    }

    /**
     * Start-EMV requests are not forwarded; the callback never learns of them from here.
     */
    @Override
    public void onRequestStartEmv() {
    }

    @Override
    public void onDeviceReset() {
        delegate.notifyDeviceReset();
    }

    @Override
    public void onRequestFinalConfirm() {
        delegate.notifyFinalConfirm();
    }

    @Override
    public void onRequestSetAmount() {
        delegate.notifySetAmountRequest();
    }

    @Override
    public void onRequestClearDisplay() {
        delegate.notifyClearDisplay();
    }
}
