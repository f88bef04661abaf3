package com.bbpos.bbdevice;

import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.Hashtable;
import java.util.List;

/**
 * Turns device responses into listener callbacks on the main thread. Each handler resets the
 * single pending-command tracker, except while a multi-step CAPK removal is in progress.
 */
public class BBDeviceController {

    /**
     * Enums for checkCard() result
     */
    public enum CheckCardResult {
        NO_CARD,
        /** inserted card detected **/
        INSERTED_CARD,
        /** inserted card is not a ICC card **/
        NOT_ICC,
        /** card reader fails to decode the swipe data **/
        BAD_SWIPE,
        /** a MSR card is swiped **/
        MSR,
        MAG_HEAD_FAIL,
        /** must use ICC card **/
        USE_ICC_CARD,
        /** a NFC card is tapped **/
        TAP_CARD_DETECTED,
        /** the card number is manually entered **/
        MANUAL_PAN_ENTRY
    }

    /**
     * Enums for transaction result.
     */
    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCELED_OR_TIMEOUT,
        CAPK_FAIL,
        /** not a ICC card **/
        NOT_ICC,
        /** fail to select AID **/
        SELECT_APP_FAIL,
        DEVICE_ERROR,
        /** application blocked by card **/
        APPLICATION_BLOCKED,
        /** ICC card removed **/
        ICC_CARD_REMOVED,
        /** card blocked **/
        CARD_BLOCKED,
        CARD_NOT_SUPPORTED,
        /** conditions of use not satisfied **/
        CONDITION_NOT_SATISFIED,
        /** ICC data missing or not in the right format **/
        INVALID_ICC_DATA,
        /** missing mandatory data **/
        MISSING_MANDATORY_DATA,
        /** no EMV application **/
        NO_EMV_APPS,
        /** card scheme not matched **/
        CARD_SCHEME_NOT_MATCHED,
        CANCELED,
        TIMEOUT,
    }

    /**
     * Enums for pin entry result.
     */
    public enum PinEntryResult {
        /** pin is entered **/
        ENTERED,
        /** bypass pin entry **/
        BYPASS,
        /** cancel pin entry **/
        CANCEL,
        /** not entered in time **/
        TIMEOUT,
        /** incorrect pin length inputted **/
        WRONG_PIN_LENGTH,
        /** incorrect pin **/
        INCORRECT_PIN,
    }

    /**
     * Enums for phone number entry result.
     */
    public enum PhoneEntryResult {
        /** phone number is entered **/
        ENTERED,
        /** not entered in time **/
        TIMEOUT,
        /** cancel phone number entry **/
        CANCEL,
        /** incorrect phone number length inputted **/
        WRONG_LENGTH,
        /** bypass phone number entry **/
        BYPASS,
    }

    /**
     * Enums for print result.
     */
    public enum PrintResult {
        /** print data successfully **/
        SUCCESS,
        /** no paper or printer cover is opened **/
        NO_PAPER_OR_COVER_OPENED,
        /** wrong printer command **/
        WRONG_PRINTER_COMMAND,
        OVERHEAT,
        PRINTER_ERROR,
    }

    /**
     * Enums for terminal setting status.
     */
    public enum TerminalSettingStatus {
        SUCCESS,
        /** tag not found **/
        TAG_NOT_FOUND,
        /** incorrect value length **/
        LENGTH_INCORRECT,
        /** tlv data incorrect **/
        TLV_INCORRECT,
        /** device is bootloader, not support updating terminal setting **/
        BOOTLOADER_NOT_SUPPORT,
        /** not allowed to access the tag **/
        TAG_NOT_ALLOWED_TO_ACCESS,
        USER_DEFINED_DATA_NOT_ENALBLED,
        TAG_NOT_WRITTEN_CORRECTLY,
        INVALID_VALUE,
    }

    /**
     * Enums for display prompt result.
     */
    public enum DisplayPromptResult {
        /** cancelled by cancel command **/
        CANCELLED_BY_COMMAND,
        /** display on device side has ended **/
        DISPLAY_END,
        /** confirm button is pressed **/
        CONFIRM_BUTTON_PRESSED,
        /** cancel button is pressed **/
        CANCEL_BUTTON_PRESSED,
        /** button confirmation timed out **/
        BUTTON_CONFIRMATION_TIMEOUT,
    }

    /**
     * handler for posting runnables on the main thread
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * BBDeviceControllerListener object for firing callbacks
     */
    protected static BBDeviceControllerListener listener;

    /**
     * Flag for the mode, old protocol or new protocol.
     */
    protected static boolean isBbDeviceMode = false;

    /**
     * When set, EMV card data results are reported as a card number.
     */
    private static boolean connectedFlag;

    /**
     * When set, device info is forwarded to the OTA controller instead of the listener.
     */
    private static boolean bluetoothReady = false;

    /**
     * Tracks the pending command.
     */
    private CommandState responseTracker = null;

    /**
     * Returns the result of cancelling check card.
     *
     * @param isSuccess
     *            indicates whether the cancelling is successful
     */
    protected void onReturnCancelCheckCardResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        // Every result handler resets the command tracker before posting, so the next command can
        // start while the listener callback is still queued. responseTracker must be set before
        // any result arrives, otherwise this throws.
        responseTracker.reset();
        // Listener callbacks always run on the main looper, never on the thread that delivered the
        // device response. listener is read when the runnable runs, so it must be non-null by
        // then.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCancelCheckCardResult(isSuccess);
            }
        });

    }

    /**
     * Sends device info either to the OTA controller or to the listener, depending on
     * bluetoothReady.
     */
    protected void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
        Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        responseTracker.reset();
        // When bluetoothReady is set, the device info goes only to the OTA controller and the
        // listener is never told. The table passed in is changed by the added "isNewProtocol"
        // entry.
        if (bluetoothReady) {
            try {
                deviceInfoTable.put("isNewProtocol", "" + isBbDeviceMode);
                // Any failure in the OTA path, including a runtime error, is reported as
                // Error.UNKNOWN with an empty message rather than being thrown to the caller.
                BBDeviceOTAController otaController = BBDeviceOTAController.getInstance(null, null);
                otaController.internalFunction2(deviceInfoTable);
            } catch (Throwable e) {
                onError(Error.UNKNOWN, "");
            }
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnDeviceInfo(deviceInfoTable);
                }
            });
        }
    }

    /**
     * Returns the EMV transaction log
     *
     * @param logs the EMV transaction log
     */
    protected void onReturnEmvTransactionLog(String[] logs) {
        Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + logs);
        // The log is only printed and the tracker reset; the listener gets no callback. The array
        // is printed by its identity, not its contents.
        responseTracker.reset();
    }

    /**
     * Returns the EMV load log
     *
     * @param loadLogs the EMV load log
     */
    protected void onReturnEmvLoadLog(String[] loadLogs) {
        Logger.debug("[BBDeviceController] [onReturnEmvLoadLog] loadLogs : " + loadLogs);
        responseTracker.reset();
    }

    /**
     * Returns EMV transaction result.
     *
     * @param transactionResult transaction result
     * @param data
     */
    protected void onReturnTransactionResultData(final TransactionResult transactionResult,
            Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transactionResult
                + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the result enum reaches the listener; the data table is logged here and
                // then dropped.
                listener.onReturnTransactionResult(transactionResult);
            }
        });

    }

    /**
     * Returns the batch data
     *
     * @param tlvTable tlv data
     */
    protected void onReturnBatchData(final String tlvTable) {
        Logger.debug("[BBDeviceController] [onReturnBatchData] tlvTable : " + tlvTable);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnBatchData(tlvTable);
            }
        });
    }

    /**
     * Returns the Reversal data.
     *
     * @param tlvTable tlv data
     */
    protected void onReturnReversalData(final String tlvTable) {
        Logger.debug("[BBDeviceController] [onReturnReversalData] tlvTable : " + tlvTable);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReversalData(tlvTable);
            }
        });
    }

    /**
     * Returns the amount confirmation result.
     *
     * @param isConfirmed true if amount confirmed.
     */
    protected void onReturnAmountConfirmResult(final boolean isConfirmed) {
        Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The listener callback is held back by 100 ms, and because this sleeps inside
                    // the posted runnable it blocks the main thread for that time. Interruption is
                    // ignored and the callback still runs.
                    Thread.sleep(100);
                } catch (Exception e) { }
                listener.onReturnAmountConfirmResult(isConfirmed);
            }
        });
    }

    /**
     * Return the result of pin entry
     *
     * @param pinEntryResult the result of pin entry
     * @param data
     */
    protected void onReturnPinEntryResult(final PinEntryResult pinEntryResult,
            final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnPinEntryResult] pinEntryResult : " + pinEntryResult + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPinEntryResult(pinEntryResult, data);
            }
        });
    }

    /**
     * Returns the input phone number.
     *
     * @param phoneEntryResult
     *            result of phone number entry
     * @param phoneNumber
     */
    protected void onReturnPhoneNumber(final PhoneEntryResult phoneEntryResult, final String phoneNumber) {
        Logger.debug("[BBDeviceController] [onReturnPhoneNumber] phoneEntryResult : " + phoneEntryResult + ", phoneNumber : " + phoneNumber);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPhoneNumber(phoneEntryResult, phoneNumber);
            }
        });
    }

    /**
     * Returns the card balance.
     *
     * @param isSuccess
     *            indicates whether this function is successful
     * @param tlv
     */
    protected void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ",  tlv : " + tlv);
        // Balance results end here: the tracker is reset and no listener callback is fired.
        responseTracker.reset();
    }

    /**
     * Returns the EMV card data
     *
     * @param isSuccess
     *            indicates whether the request card data is successful
     * @param tlv
     */
    protected void onReturnEmvCardDataResult(final boolean isSuccess, final String tlv) {
        Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
        // connectedFlag picks the reporting form: when clear, the raw TLV is forwarded; when set,
        // only the masked PAN is sent through onReturnEmvCardNumber and onReturnEmvCardDataResult
        // never fires.
        if (!connectedFlag) {
            responseTracker.reset();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReturnEmvCardDataResult(isSuccess, tlv);
                }
            });
        } else {
            responseTracker.reset();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!isSuccess) {
                        listener.onReturnEmvCardNumber(false, "");
                    } else {
                        // The TLV is decoded on the main thread inside the posted runnable. A
                        // failed request or a missing maskedPAN both give (false, "").
                        Hashtable<String, String> dataTable = decodeTlv(tlv);
                        String cardNo = dataTable.get("maskedPAN");
                        if (cardNo == null) {
                            listener.onReturnEmvCardNumber(false, "");
                        } else {
                            // mask padding digits and strip the trailing ones
                            cardNo = cardNo.replaceAll("f", "X");
                            cardNo = cardNo.replaceAll("F", "X");
                            while (cardNo.endsWith("X")) {
                                cardNo = cardNo.substring(0, cardNo.length() - 1);
                            }
                            listener.onReturnEmvCardNumber(true, cardNo);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns the EMV card number
     *
     * @param isSuccess
     *            indicates whether the request card data is successful
     * @param cardNumber
     */
    protected void onReturnEmvCardNumber(final boolean isSuccess, final String cardNumber) {
        Logger.debug("[BBDeviceController] [onReturnEmvCardNumber] cardNumber : " + cardNumber);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvCardNumber(isSuccess, cardNumber);
            }
        });
    }

    /**
     * Returns the CAPK list.
     *
     * @param capkList the CAPK list
     */
    protected void onReturnCAPKList(final List<CAPK> capkList) {
        // The CAPK list is turned into text only for the log line; the listener receives the
        // original list.
        Logger.debug("[BBDeviceController] [onReturnCAPKList] capkList : " + BarcodeEncoder.encodeCapkList(capkList));
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKList(capkList);
            }
        });
    }

    /**
     * Returns the CAPK detail.
     *
     * @param capk the CAPK detail
     */
    protected void onReturnCAPKDetail(final CAPK capk) {
        Logger.debug("[BBDeviceController] [onReturnCAPKDetail] capk : " + BarcodeEncoder.encodeCapk(capk));
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKDetail(capk);
            }
        });
    }

    /**
     * Returns the CAPK location data.
     *
     * @param location
     *            the location of the CAPK
     */
    protected void onReturnCAPKLocation(final String location) {
        // A CAPK location arriving while a remove is pending is not a lookup answer: it drives the
        // second step of the removal. An empty location means the key was not found, so the
        // removal is reported as failed at once.
        if (responseTracker.getCommandType() == CommandState.CommandType.REMOVE_CAPK) {
            if (location.equalsIgnoreCase("")) {
                onReturnRemoveCAPKResult(false);
                return;
            }
            // removing a CAPK overwrites its location with a placeholder key
            CAPK byteCapk = new CAPK();
            byteCapk.location = location;
            byteCapk.rid = "0000000000";
            byteCapk.index = "01";
            byteCapk.exponent = "03";
            byteCapk.size = "0008";
            byteCapk.modulus = "00";
            byteCapk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";
            // The command type stays REMOVE_CAPK so the update result that follows is routed to
            // onReturnRemoveCAPKResult instead of onReturnUpdateCAPKResult; changing it here would
            // report a removal as an update.
            responseTracker.setCommandType(CommandState.CommandType.REMOVE_CAPK, 1);
            updateCAPKInternal(byteCapk);
            // No reset and no listener callback here: the tracker must stay armed until the update
            // result comes back.
            return;
        }
        Logger.debug("[BBDeviceController] [onReturnCAPKLocation] location : " + location);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCAPKLocation(location);
            }
        });
    }

    /**
     * Returns the result from CAPK updating.
     *
     * @param isSuccess
     *            the status of the updating
     */
    protected void onReturnUpdateCAPKResult(final boolean isSuccess) {
        // Second half of the removal started in onReturnCAPKLocation: the update result becomes
        // the removal result, and onReturnRemoveCAPKResult does the reset.
        if (responseTracker.getCommandType() == CommandState.CommandType.REMOVE_CAPK) {
            onReturnRemoveCAPKResult(isSuccess);
            return;
        }
        Logger.debug("[BBDeviceController] [onReturnUpdateCAPKResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateCAPKResult(isSuccess);
            }
        });
    }

    /**
     * Returns the result from removing CAPK.
     *
     * @param isSuccess
     *            the status of the removing
     */
    protected void onReturnRemoveCAPKResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnRemoveCAPKResult] isSuccess : " + isSuccess);
        // Ends both a direct removal result and the two-step removal flow; in either case this
        // reset is what clears REMOVE_CAPK.
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnRemoveCAPKResult(isSuccess);
            }
        });
    }

    protected void onReturnEmvReportList(final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnEmvReportList] data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReportList(data);
            }
        });
    }

    protected void onReturnEmvReport(final String tlv) {
        Logger.debug("[BBDeviceController] [onReturnEmvReport] tlv : " + tlv);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEmvReport(tlv);
            }
        });
    }

    /**
     * Returns the magnetic stripe card number.
     *
     * @param checkCardResult
     *            card reading result
     * @param cardNumber
     *            the card number
     */
    protected void onReturnMagStripeCardNumber(final CheckCardResult checkCardResult, final String cardNumber) {
        Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult + ", cardNumber : " + cardNumber);
        // The mag-stripe number is logged and the tracker reset, but it is not forwarded to the
        // listener.
        responseTracker.reset();
    }

    /**
     * Returns the encrypted PIN data.
     *
     * @param isSuccess
     *            success or failed
     * @param data
     */
    public void onReturnEncryptPinResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnEncryptPinResult] data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptPinResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the encrypted data.
     *
     * @param isSuccess
     *            success or failed
     * @param data
     */
    protected void onReturnEncryptDataResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnEncryptDataResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEncryptDataResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the result of injecting a session key.
     *
     * @param isSuccess
     *            success or failed
     * @param data
     */
    protected void onReturnInjectSessionKeyResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnInjectSessionKeyResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnInjectSessionKeyResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the batch response data of ViPOS batch exchange APDU command.
     *
     * @param data
     *            indexed APDU responses
     */
    protected void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
        Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);
        // Batch APDU responses end here: they are logged and the tracker reset with no callback.
        responseTracker.reset();
    }

    /**
     * Returns the response data of ViPOS exchange APDU command.
     *
     * @param apdu
     *            APDU response
     */
    protected void onReturnViposExchangeApduResult(String apdu) {
        Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);
        // The single APDU response is logged and the tracker reset, with no listener callback.
        responseTracker.reset();
    }

    /**
     * Returns the Answer To Reset result.
     *
     * @param isSuccess
     *            success or failed
     * @param ksn
     *            transaction KSN
     * @param atr
     *            A string contains ATR data
     * @param atrLength
     *            Length of the atr string
     */
    protected void onReturnPowerOnIccResult(final boolean isSuccess, final String ksn, final String atr,
            final int atrLength) {
        Logger.debug("[BBDeviceController] [onReturnPowerOnIccResult] isSuccess : " + isSuccess + ", ksn : " + ksn + ", atr : " + atr + ", atrLength : " + atrLength);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
            }
        });
    }

    /**
     * Returns the result of power off contact ICC.
     *
     * @param isSuccess
     */
    protected void onReturnPowerOffIccResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnPowerOffIccResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPowerOffIccResult(isSuccess);
            }
        });
    }

    /**
     * Returns the response data of APDU commands.
     *
     * @param isSuccess
     *            success or failed
     * @param data
     *            APDU responses
     */
    protected void onReturnApduResult(final boolean isSuccess, final Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnApduResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnApduResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the print result.
     *
     * @param printResult
     */
    protected void onReturnPrintResult(final PrintResult printResult) {
        Logger.debug("[BBDeviceController] [onReturnPrintResult] printResult : " + printResult);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnPrintResult(printResult);
            }
        });
    }

    /**
     * Returns the input amount.
     *
     * @param data
     */
    protected void onReturnAmount(Hashtable<String, String> data) {
        Logger.debug("[BBDeviceController] [onReturnAmount] data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAmount(data);
            }
        });
    }

    /**
     * Returns the result of updating aid setting.
     *
     * @param data
     *            status of each updated item
     */
    protected void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data) {
        Logger.debug("[BBDeviceController] [onReturnUpdateAIDResult] data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateAIDResult(data);
            }
        });
    }

    /**
     * Returns the result of updating gprs settings.
     *
     * @param isSuccess
     *            indicates whether this function is successful
     * @param data
     *            status of each updated item
     */
    protected void onReturnUpdateGprsSettingsResult(final boolean isSuccess,
            final Hashtable<String, TerminalSettingStatus> data) {
        Logger.debug("[BBDeviceController] [onReturnUpdateGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateGprsSettingsResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the result of updating terminal settings.
     *
     * @param terminalSettingStatus the updating status
     */
    protected void onReturnUpdateTerminalSettingResult(final TerminalSettingStatus terminalSettingStatus) {
        Logger.debug("[BBDeviceController] [onReturnUpdateTerminalSettingResult] terminalSettingStatus : " + terminalSettingStatus);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateTerminalSettingResult(terminalSettingStatus);
            }
        });
    }

    /**
     * Returns the result of updating wifi settings.
     *
     * @param isSuccess
     *            indicates whether this function is successful
     * @param data
     *            status of each updated item
     */
    protected void onReturnUpdateWiFiSettingsResult(final boolean isSuccess,
            final Hashtable<String, TerminalSettingStatus> data) {
        Logger.debug("[BBDeviceController] [onReturnUpdateWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnUpdateWiFiSettingsResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the result of reading aid settings.
     *
     * @param data
     */
    protected void onReturnReadAIDResult(Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnReadAIDResult] data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadAIDResult(data);
            }
        });
    }

    /**
     * Returns the result of reading gprs settings.
     *
     * @param isSuccess
     *            indicates whether this function is successful
     * @param data
     */
    protected void onReturnReadGprsSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnReadGprsSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadGprsSettingsResult(isSuccess, data);
            }
        });
    }

    /**
     * Returns the result from reading the specific terminal settings.
     *
     * @param status the status of reading the settings
     * @param settingValue the value read from the settings
     */
    protected void onReturnReadTerminalSettingValue(final TerminalSettingStatus status,
            final String settingValue) {
        // The requested tags are captured before reset() because reset clears the command data;
        // reading them afterwards would always fall through to the "Unknown DOL" branch.
        final String tagValues;
        if (responseTracker.getCommandType() == CommandState.CommandType.READ_TERMINAL_SETTING) {
            tagValues = responseTracker.getCommandData().toUpperCase();
        } else {
            tagValues = "";
        }
        responseTracker.reset();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every requested tag gets the same value: the single settingValue on SUCCESS,
                // otherwise the status enum. The table therefore mixes String and
                // TerminalSettingStatus values, and callers must check the type.
                if (!tagValues.equalsIgnoreCase("")) {
                    List<String> tagList = BarcodeEncoder.splitTags(tagValues);
                    // With several tags the keys are the split tag names; with one tag the whole
                    // upper-cased request string is the key. A single-tag request such as "9f1a"
                    // becomes the key "9F1A".
                    if (tagList.size() > 1) {
                        Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
                        for (int i=0; i<tagList.size(); i++) {
                            if (status == TerminalSettingStatus.SUCCESS) {
                                dataTable.put(tagList.get(i).toUpperCase(), settingValue);
                            } else {
                                dataTable.put(tagList.get(i).toUpperCase(), status);
                            }
                        }
                        // This runs on the main thread and posts a second time through
                        // onReturnReadTerminalSettingResult, which also resets the tracker again,
                        // so the listener sees the result one handler turn later.
                        onReturnReadTerminalSettingResult(dataTable);
                    } else {
                        Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
                        if (status == TerminalSettingStatus.SUCCESS) {
                            dataTable.put(tagValues, settingValue);
                        } else {
                            dataTable.put(tagValues, status);
                        }
                        onReturnReadTerminalSettingResult(dataTable);
                    }
                } else {
                    // Reached when the pending command was not a terminal-setting read or its data
                    // was empty, so the value cannot be tied to a tag.
                    Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
                    if (status == TerminalSettingStatus.SUCCESS) {
                        dataTable.put("Unknown DOL", settingValue);
                    } else {
                        dataTable.put("Unknown DOL", status);
                    }
                    onReturnReadTerminalSettingResult(dataTable);
                }
            }
        });
    }

    /**
     * Returns the result of reading terminal settings.
     *
     * @param data
     */
    protected void onReturnReadTerminalSettingResult(Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnReadTerminalSettingResult] data : " + data);
        // When reached through onReturnReadTerminalSettingValue, the tracker was already reset, so
        // this second reset may clear a newer command started in between.
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadTerminalSettingResult(data);
            }
        });
    }

    /**
     * Returns the result of reading WiFi settings.
     *
     * @param isSuccess
     *            indicates whether this function is successful
     * @param data
     */
    protected void onReturnReadWiFiSettingsResult(final boolean isSuccess, final Hashtable<String, Object> data) {
        Logger.debug("[BBDeviceController] [onReturnReadWiFiSettingsResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnReadWiFiSettingsResult(isSuccess, data);
            }
        });
    }

    /**
     * Called when device's LCD is displaying a prompt.
     */
    protected void onDeviceDisplayingPrompt() {
        Logger.debug("[BBDeviceController] [onDeviceDisplayingPrompt]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceDisplayingPrompt();
            }
        });
    }

    /**
     * Called when device is requesting a keypad response.
     */
    protected void onRequestKeypadResponse() {
        Logger.debug("[BBDeviceController] [onRequestKeypadResponse]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestKeypadResponse();
            }
        });
    }

    /**
     * Returns the result of displaying prompt.
     *
     * @param displayPromptResult the result from displaying prompt
     */
    protected void onReturnDisplayPromptResult(final DisplayPromptResult displayPromptResult) {
        Logger.debug("[BBDeviceController] [onReturnDisplayPromptResult] result : " + displayPromptResult);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisplayPromptResult(displayPromptResult);
            }
        });
    }

    /**
     * Returns the result of enabling the account selection.
     *
     * @param isSuccess the result of the account selection
     */
    protected void onReturnEnableAccountSelectionResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnEnableAccountSelectionResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableAccountSelectionResult(isSuccess);
            }
        });
    }

    /**
     * Returns the result of disabling the account selection.
     *
     * @param isSuccess the result of the account selection
     */
    protected void onReturnDisableAccountSelectionResult(final boolean isSuccess) {
        Logger.debug("[BBDeviceController] [onReturnDisableAccountSelectionResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableAccountSelectionResult(isSuccess);
            }
        });
    }

}
