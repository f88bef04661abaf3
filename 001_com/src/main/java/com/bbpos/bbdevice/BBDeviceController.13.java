package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * This class is the main class for communication with the BBPOS devices.
 */
public class BBDeviceController {
    /**
     * Represents the types of card that are to be detected.
     */
    public enum CheckCardMode {
        /**
         * Both swipe and insert mode
         */
        SWIPE_OR_INSERT,
        /**
         * Swipe mode
         */
        SWIPE,
        /**
         * Insert mode
         */
        INSERT,
        /**
         * NFC mode for contactless card
         */
        TAP,
        /**
         * Both swipe and NFC mode
         */
        SWIPE_OR_TAP,
        /**
         * Both insert and NFC mode
         */
        INSERT_OR_TAP,
        /**
         * swipe, insert and NFC mode
         */
        SWIPE_OR_INSERT_OR_TAP,
        /**
         * Manual card entry
         */
        MANUAL_PAN_ENTRY,
        /**
         * QR-Code mode
         */
        QR_CODE,
    }

    /**
     * Represents the session errors.
     */
    public enum SessionError {
        /**
         * The firmware of the device does not support this API
         */
        FIRMWARE_NOT_SUPPORTED,
        /**
         * The session is not valid
         */
        INVALID_SESSION,
        /**
         * The vendor token is not valid
         */
        INVALID_VENDOR_TOKEN,
        /**
         * The session is not yet initialized
         */
        SESSION_NOT_INITIALIZED,
    }

    /**
     * Represents the check card result.
     */
    public enum CheckCardResult {
        /**
         * No card detected
         */
        NO_CARD,
        /**
         * IC card inserted
         */
        INSERTED_CARD,
        /**
         * Not an IC card
         */
        NOT_ICC,
        /**
         * Bad magnetic stripe card swipe
         */
        BAD_SWIPE,
        /**
         * Magnetic stripe card swiped
         */
        MSR,
        /**
         * Magnetic head failure
         */
        MAG_HEAD_FAIL,
        /**
         * ICC card detected. Application should interact with ICC card
         */
        USE_ICC_CARD,
        /**
         * Card is detected in card reader
         */
        TAP_CARD_DETECTED,
        /**
         * Manual card entry required
         */
        MANUAL_PAN_ENTRY,
    }

    /**
     * Represents the transaction result received by application.
     */
    public enum TransactionResult {
        /**
         * EMV transaction approved
         */
        APPROVED,
        /**
         * EMV transaction terminated
         */
        TERMINATED,
        /**
         * EMV transaction declined
         */
        DECLINED,
        /**
         * EMV transaction cancelled or timeout
         */
        CANCELED_OR_TIMEOUT,
        /**
         * CAPK file loading failure
         */
        CAPK_FAIL,
        /**
         * Not an ICC card
         */
        NOT_ICC,
        /**
         * Selecting AID failure
         */
        SELECT_APP_FAIL,
        /**
         * Hardware error, please reboot the device and try again
         */
        DEVICE_ERROR,
        /**
         * EMV transaction blocked by the application
         */
        APPLICATION_BLOCKED,
        /**
         * ICC card removed before transaction finishes
         */
        ICC_CARD_REMOVED,
        /**
         * ICC card blocked
         */
        CARD_BLOCKED,
        /**
         * ICC card not supported
         */
        CARD_NOT_SUPPORTED,
        /**
         * EMV transaction condition not satisfied
         */
        CONDITION_NOT_SATISFIED,
        /**
         * ICC data format invalid
         */
        INVALID_ICC_DATA,
        /**
         * ICC card missing mandatory data
         */
        MISSING_MANDATORY_DATA,
        /**
         * None EMV apps found
         */
        NO_EMV_APPS,
        /**
         * Card scheme not matched
         */
        CARD_SCHEME_NOT_MATCHED,
        /**
         * EMV transaction cancelled by the application
         */
        CANCELED,
		/**
         * Transaction timed out
         */
        TIMEOUT,
    }

    /**
     * Represents the battery status received by application.
     */
    public enum BatteryStatus {
        /**
         * Battery low
         */
        LOW,
        /**
         * Battery critically low
         */
        CRITICALLY_LOW,
    }

    /**
     * Represents the PIN entry result.
     */
    public enum PinEntryResult {
        /**
         * PIN entry completed
         */
        ENTERED,
        /**
         * PIN entry was bypassed
         */
        BYPASS,
        /**
         * PIN entry was cancelled
         */
        CANCEL,
        /**
         * PIN entry timed out
         */
        TIMEOUT,
        /**
         * PIN entered does not match with the length requirement
         */
        WRONG_PIN_LENGTH,
        /**
         * Incorrect PIN encountered
         */
        INCORRECT_PIN,
    }

    /**
     * Represents the status of phone number entry.
     */
    public enum PhoneEntryResult {
        /**
         * Phone number entered
         */
        ENTERED,
        /**
         * Entering phone number was timed out
         */
        TIMEOUT,
        /**
         * Entering phone number was cancelled
         */
        CANCEL,
        /**
         * Length of phone number entered does not match with the specification
         */
        WRONG_LENGTH,
        /**
         * Entering phone number was bypassed
         */
        BYPASS,
    }

    /**
     * Represents the printer result.
     */
    public enum PrintResult {
        /**
         * Print data successfully
         */
        SUCCESS,
        /**
         * No paper or cover opened
         */
        NO_PAPER_OR_COVER_OPENED,
        /**
         * Wrong printer command
         */
        WRONG_PRINTER_COMMAND,
        /**
         * Printer overheat
         */
        OVERHEAT,
        /**
         * Printer error
         */
        PRINTER_ERROR,
    }

    /**
     * Represents the terminal setting result.
     */
    public enum TerminalSettingStatus {
        /**
         * Success
         */
        SUCCESS,
        /**
         * Tag not found
         */
        TAG_NOT_FOUND,
        /**
         * Length is incorrect
         */
        LENGTH_INCORRECT,
        /**
         * TLV incorrect
         */
        TLV_INCORRECT,
        /**
         * Bootloader not support
         */
        BOOTLOADER_NOT_SUPPORT,
        /**
         * Tag not allowed to access
         */
        TAG_NOT_ALLOWED_TO_ACCESS,
        /**
         * User defined data not enabled
         */
        USER_DEFINED_DATA_NOT_ENALBLED,
        /**
         * Tag not written correctly
         */
        TAG_NOT_WRITTEN_CORRECTLY,
        /**
         * Invalid value
         */
        INVALID_VALUE,
    }

    /**
     * Represents the errors during audio auto configuration.
     */
    public enum AudioAutoConfigError {
        /**
         * Phone is not supported
         */
        PHONE_NOT_SUPPORTED,
        /**
         * Configuration was interrupted
         */
        INTERRUPTED,
    }

    /**
     * Represents the PIN entry source.
     */
    public enum PinEntrySource {
        /**
         * Phone PIN entry
         */
        PHONE,
        /**
         * Keypad PIN entry
         */
        KEYPAD,
    }

    /**
     * Represents the account selection result.
     */
    public enum AccountSelectionResult {
        /**
         * Account selected successfully
         */
        SUCCESS,
        /**
         * Account selection cancelled
         */
        CANCEL,
        /**
         * Account selection timed out
         */
        TIMEOUT,
        /**
         * Invalid account selected
         */
        INVALID_SELECTION,
    }

    /**
     * Represents the detection result of a card.
     */
    public enum NfcDetectCardResult {
        /**
         * Waiting for card
         */
        WAITING_FOR_CARD,
        /**
         * Card detected
         */
        CARD_DETECTED,
        /**
         * Waiting for card removal
         */
        WAITING_CARD_REMOVAL,
        /**
         * Card removed
         */
        CARD_REMOVED,
        /**
         * Card detection timed out
         */
        TIMEOUT,
        /**
         * Card not supported
         */
        CARD_NOT_SUPPORTED,
        /**
         * Multiple cards detected
         */
        MULTIPLE_CARD_DETECTED,
    }

    /**
     * Represents the different LED indicator status that an application might need to control and display.
     */
    public enum ContactlessStatus {
        /**
         * Reader is not in the ready state
         */
        NOT_READY,
        /**
         * Reader is ready, but waiting for a card
         */
        IDLE,
        /**
         * Reader is ready to read a card
         */
        READY_TO_READ,
        /**
         * Reader is processing the card, the cardholder should keep the card on the reader
         */
        PROCESSING,
        /**
         * Card read successfully, cardholder should remove the card
         */
        CARD_READ_SUCCESS,
        /**
         * Reader error, or card not removed after a successful card read
         */
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
    }

    /**
     * Represents the different tones that application has to play through the speaker.
     */
    public enum ContactlessStatusTone {
        /**
         * Success tone.
         */
        SUCCESS,
        /**
         * Alert tone.
         */
        ALERT,
    }

    /**
     * Represents the result of VAS transaction.
     */
    public enum VASResult {
        /**
         * EMV receiving data successfully
         */
        SUCCESS,
        /**
         * VAS not found
         */
        VAS_DATA_NOT_FOUND,
        /**
         * VAS not activated
         */
        VAS_DATA_NOT_ACTIVATED,
        /**
         * Required to ask cardholder for required permissions
         */
        USER_INTERVENTION_REQUIRED,
        /**
         * Commands incorrect
         */
        INCORRECT_COMMAND_DATA,
        /**
         * Unsupported app version
         */
        UNSUPPORTED_APP_VERSION,
        /**
         * Non-VAS card detected
         */
        NON_VAS_CARD_DETECTED,
    }

    /**
     * Represents the result of displaying a text prompt and waiting for confirmation by pressing a button
     */
    public enum DisplayPromptResult {
        /**
         * The process was cancelled by a command
         */
        CANCELLED_BY_COMMAND,
        /**
         * The device displayed the prompt for its display time without the message being confirmed.
         */
        DISPLAY_END,
        /**
         * The confirm button was pressed
         */
        CONFIRM_BUTTON_PRESSED,
        /**
         * The cancel button was pressed
         */
        CANCEL_BUTTON_PRESSED,
        /**
         * Neither button was pressed within the specified time.
         */
        BUTTON_CONFIRMATION_TIMEOUT,
    }
    
    /**
     * Created with the main looper, so every Runnable posted to it runs on the UI thread. The
     * GT-I8250 path therefore sleeps and sets the volume on that thread too. The onReceive that
     * posts it has already returned by then.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Listens for ACTION_HEADSET_PLUG. It treats the reader as present only when the plugged
     * accessory reports both a nonzero state and a microphone. On plug it raises the music stream
     * near its maximum; on unplug it sets the stream to 0. It also forwards each event to owner.
     */
    private class AudioDeviceReceiver extends BroadcastReceiver {
        /**
         * Receives onAudioDevicePlugged and onAudioDeviceUnplugged. It is dereferenced on every
         * headset broadcast, so it must be set before the receiver is registered.
         */
        private BBDeviceController owner;
        private boolean headsetPlugged;
        /**
         * Used only for reserved(...) log calls. It is dereferenced on every branch, so it must
         * also be set before registration, or each broadcast throws.
         */
        BBDeviceController deviceController;

        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is dereferenced directly, so an intent delivered with a null action
            // would throw here. Broadcasts of other actions are ignored entirely.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // Holds the computed target volume only in the default plug branch. The delayed
                // branches compute their own local volume.
                int mode = 0;
                // getExtras() is assumed non-null for headset broadcasts. A missing "state" or
                // "microphone" key reads as 0, which counts as unplugged.
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                // Headphones without a microphone report microphone == 0, so they take the
                // unplugged branch and the music stream is set to 0.
                headsetPlugged = (state != 0 && microphone != 0);

                // Declared final so the delayed Runnables below can capture it.
                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // The owner callback runs before any volume change, on both branches. Listeners
                // therefore see the plug event before the stream level is adjusted.
                if (headsetPlugged) {
                    // Per-model amount by which the music stream is kept below its maximum volume
                    int volumeOffset = 0;
                    // Runs synchronously on the receiver's thread, before the 50 ms sleep of the
                    // default branch.
                    owner.onAudioDevicePlugged();
					// Model and manufacturer matching is case-insensitive and exact, apart from
					// the one manufacturer-wide rule. A model listed in two branches gets the
					// first match only. For example, GT-I8250 takes offset 2 from the list below,
					// not a later one.
					if (Build.MODEL.equalsIgnoreCase("HTC One")) {
						volumeOffset = 4;
					} else if (Build.MODEL.equalsIgnoreCase("HYUNDAI H6")) {
						volumeOffset = 3;
					} else if (Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("mb860")
							|| Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2")
                            || Build.MODEL.equalsIgnoreCase("GT-P3100") || Build.MODEL.equalsIgnoreCase("GT-P3110")
                            || Build.MODEL.equalsIgnoreCase("GT-P3113") || Build.MODEL.equalsIgnoreCase("GT-I8250")
                            || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("ME525+")) {
                        volumeOffset = 2;
                    } else if (Build.MANUFACTURER.equalsIgnoreCase("motorola")	|| Build.MODEL.equalsIgnoreCase("Galaxy Nexus")
                            || Build.MODEL.equalsIgnoreCase("GT-P7510")	|| Build.MODEL.equalsIgnoreCase("U9500")
                            || Build.MODEL.equalsIgnoreCase("T9200")	|| Build.MODEL.equalsIgnoreCase("MT870")
                            || Build.MODEL.equalsIgnoreCase("GT-I9300")	|| Build.MODEL.equalsIgnoreCase("GT-I9500")
                            || Build.MODEL.equalsIgnoreCase("GT-I9505")	|| Build.MODEL.equalsIgnoreCase("GT-S7568")
                            || Build.MODEL.equalsIgnoreCase("ZTE N881E") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("HTC One_M8")) {
						volumeOffset = 1;
					}
                    // A final copy is needed because volumeOffset is reassigned above, and the
                    // anonymous Runnables may only capture effectively final locals.
                    final int finalVolumeOffset = volumeOffset;

                    // GT-I8250 defers the volume change by posting it to the main-thread handler.
                    // The 50 ms wait then happens after onReceive returns, on the UI thread.
                    if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // An interrupt is only printed; the volume is still set, just
                                    // without the full delay.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Offset is subtracted from the device's reported maximum. For
                                // example, a maximum of 15 with GT-I8250 (offset 2) sets 13. The
                                // result is not clamped, so an offset larger than the maximum
                                // would pass a negative index to setStreamVolume.
                                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        - finalVolumeOffset;
                                // Flags 0 means no volume UI or sound is shown for the change.
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        volume,
                                        0);
                                deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : "
                                        + volume + " (2)");
                            }
                        });
                    } else if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830")
                            || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The same 300 ms delay is used for the unplug path of these
                                    // models below, so plug and unplug writes keep the same
                                    // relative timing.
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        - finalVolumeOffset;
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        volume,
                                        0);
                                // The log tag text differs slightly from the GT-I8250 branch
                                // ("(2)" without a space). That matters only to anyone matching on
                                // the exact string.
                                deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : "
                                        + volume + "(2)");
                            }
                        }).start();
                    } else {
                        // The default path sleeps 50 ms directly inside onReceive. onReceive runs
                        // on the main thread unless the receiver was registered with another
                        // handler, so this blocks that thread for the whole delay.
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // For example, Galaxy Nexus (offset 1) with a maximum of 15 gives 14. A
                        // model with no rule uses offset 0, the full maximum.
                        mode = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                - volumeOffset;
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                mode,
                                0);
                        deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : "
                                + mode + "(3)");
                    }
                } else {
                    // The unplugged branch also covers a plug event without a microphone. owner
                    // therefore receives onAudioDeviceUnplugged even when a headphone was just
                    // inserted.
                    owner.onAudioDeviceUnplugged();
                    // The unplug path applies the same model-specific 300 ms background delay as
                    // the plug path, so plug and unplug writes keep their relative timing on these
                    // models.
                    if (Build.MODEL.equalsIgnoreCase("SPH-D600") || Build.MODEL.equalsIgnoreCase("SPH-M830")
                            || Build.MODEL.equalsIgnoreCase("SPH-M950")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // Unplug always mutes the music stream to 0, whatever level was
                                // set before plugging. The previous level is not restored.
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        0,
                                        0);
                                deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
                            }
                        }).start();
                    } else {
                        // Other models mute immediately, without a delay, on the receiver's
                        // thread.
                        audioManager.setStreamVolume(
                                AudioManager.STREAM_MUSIC,
                                0,
                                0);
                        deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
                    }
                }
           }
        }

        /**
         * Reflects only the last headset broadcast received. It stays false until the first
         * broadcast arrives.
         */
        private boolean isHeadsetPlugged() {
            return headsetPlugged;
        }
    }

    /**
     * Callbacks through which the controller reports device events and requests input from the
     * application. Every method is abstract, so an implementation must supply all of them, even
     * those it does not use.
     */
    public interface BBDeviceControllerListener {
        /**
         * Called when waiting for a card to be swiped, inserted or tapped.
         * 
         */
        void onWaitingForCard(CheckCardMode checkCardMode);

        /**
         * Called when waiting to reprint or print the next data.
         *
         */
        void onWaitingReprintOrPrintNext();

        /**
         * Called to return the list of scanned Bluetooth devices.
         *
         */
        void onBTReturnScanResults(List<BluetoothDevice> devices);

        /**
         * Called when Bluetooth scanning times out.
         */
        void onBTScanTimeout();

        /**
         * Called when Bluetooth scanning is stopped.
         */
        void onBTScanStopped();

        /**
         * Called when Bluetooth is connected.
         *
         */
        void onBTConnected(BluetoothDevice bluetoothDevice);

        /**
         * Called when Bluetooth is disconnected.
         */
        void onBTDisconnected();

        /**
         * Called when USB is connected.
         */
        void onUsbConnected();

        /**
         * Called when USB is disconnected.
         */
        void onUsbDisconnected();

        /**
         * Called when serial port is connected.
         */
        void onSerialConnected();

        /**
         * Called when serial port is disconnected.
         */
        void onSerialDisconnected();

        /**
         * Called when card is detected.
         *
         */
        void onReturnCheckCardResult(CheckCardResult checkCardResult,
                                     Hashtable<String, String> decodeData);

        /**
         * Called when check card is cancelled.
         *
         */
        void onReturnCancelCheckCardResult(boolean isNonInterac);

        /**
         * Called when device's information is received.
         *
         */
        void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);

        /**
         * Called when EMV transaction is finished.
         *
         * TransactionResult.APPROVED
         * EMV transaction approved
         * TransactionResult.TERMINATED
         * EMV transaction terminated
         * TransactionResult.DECLINED
         * EMV transaction declined
         * TransactionResult.CANCELED_OR_TIMEOUT
         * EMV transaction cancelled or timeout
         * TransactionResult.CAPK_FAIL
         * CAPK file loading failure
         * TransactionResult.NOT_ICC
         * Not an ICC card
         * TransactionResult.SELECT_APP_FAIL
         * Selecting AID failure
         * TransactionResult.DEVICE_ERROR
         * Hardware error, please reboot the device and try again
         * TransactionResult.CARD_NOT_SUPPORTED
         * ICC card not supported
         * TransactionResult.MISSING_MANDATORY_DATA
         * ICC card missing mandatory data
         * TransactionResult.NO_EMV_APPS
         * None EMV apps found
         * TransactionResult.INVALID_ICC_DATA
         * ICC card data not valid
         */
        void onReturnTransactionResult(TransactionResult transactionResult);

        /**
         * Called when batch data is obtained.
         *
         */
        void onReturnBatchData(String tlv);

        /**
         * Called when reversal data is obtained after
         * EMV transaction is finished, e.g.
         * {@link #onReturnTransactionResult} returns TransactionResult.TERMINATED.
         *
         */
        void onReturnReversalData(String tlv);

        /**
         * Called to return the amount confirmation result.
         *
         */
        void onReturnAmountConfirmResult(boolean isSuccess);

        /**
         * Called when the PIN has been entered.
         *
         */
        void onReturnPinEntryResult(PinEntryResult pinEntryResult,
                                    Hashtable<String, String> decodeData);

        /**
         * Called when data is printed.
         *
         */
        void onReturnPrintResult(PrintResult printResult);

        /**
         * Called to return the account selection result.
         *
         */
        void onReturnAccountSelectionResult(AccountSelectionResult result, int selectedAccount);

        /**
         * Called with amount data entered on the device. The keys of the table are defined by the
         * controller.
         */
        void onReturnAmount(Hashtable<String, String> amountData);

        /**
         * Called when updating the AIDs is finished.
         *
         */
        void onReturnUpdateAIDResult(Hashtable<String, TerminalSettingStatus> data);

        /**
         * Called when updating the GPRS settings is finished.
         *
         */
        void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);

        /**
         * Called when updating the terminal setting is completed.
         *
         */
        void onReturnUpdateTerminalSettingResult(TerminalSettingStatus result);

        /**
         * Called when updating the WiFi settings is completed.
         *
         */
        void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TerminalSettingStatus> data);

        /**
         * Called when reading the AIDs is completed.
         *
         */
        void onReturnReadAIDResult(Hashtable<String, Object> data);

        /**
         * Called when reading the GPRS settings is completed.
         *
         */
        void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

        /**
         * Called when reading the terminal setting is completed.
         *
         */
        void onReturnReadTerminalSettingResult(Hashtable<String, Object> data);

        /**
         * Called when reading the WiFi settings is completed.
         *
         */
        void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);

        /**
         * Called when EMV account selection is enabled.
         *
         */
        void onReturnEnableAccountSelectionResult(boolean isSuccess);

        /**
         * Reports whether enabling amount input on the device succeeded.
         */
        void onReturnEnableInputAmountResult(boolean isSuccess);

        /**
         * Called when CAPK list is received.
         *
         */
        void onReturnCAPKList(List<CAPK> param);

        /**
         * Called when CAPK detail is received.
         *
         */
        void onReturnCAPKDetail(CAPK param);

        /**
         * Called when CAPK location is received.
         *
         */
        void onReturnCAPKLocation(String param);

        /**
         * Called when updating the CAPK is completed.
         *
         */
        void onReturnUpdateCAPKResult(boolean isSuccess);

        /**
         * Called when removing the CAPK is completed.
         *
         */
        void onReturnRemoveCAPKResult(boolean isSuccess);

        /**
         * Called when EMV report list is received.
         *
         */
        void onReturnEmvReportList(Hashtable<String, String> data);

        /**
         * Called when EMV report is received.
         *
         */
        void onReturnEmvReport(String data);

        /**
         * Reports whether disabling account selection succeeded.
         */
        void onReturnDisableAccountSelectionResult(boolean isSuccess);

        /**
         * Reports whether disabling amount input succeeded.
         */
        void onReturnDisableInputAmountResult(boolean isSuccess);

        /**
         * Reports the phone number entry outcome. Any state other than ENTERED may carry no usable
         * number.
         */
        void onReturnPhoneNumber(PhoneEntryResult result, String phoneNumber);

        /**
         * Called when EMV card data is returned.
         *
         * @param isSuccess True if successful
         * @param emvCardDataResult The card data returned from the EMV transaction.
         */
        void onReturnEmvCardDataResult(boolean isSuccess, String emvCardDataResult);

        /**
         * Called when card number is available
         *
         * @param isSuccess True if successful
         * @param cardnumber The card number that is returned from the reader.
         */
        void onReturnEmvCardNumber(boolean isSuccess, String cardnumber);

        /**
         * Reports the PIN encryption outcome together with its result fields.
         */
        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Reports the data encryption outcome together with its result fields.
         */
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Called when session key injection result is returned
         *
         */
        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Reports the ICC power-on result with its KSN and ATR. atrLength is given alongside the
         * ATR string.
         */
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

        /**
         * Reports whether powering off the ICC succeeded.
         */
        void onReturnPowerOffIccResult(boolean isSuccess);

        /**
         * Reports the APDU exchange outcome. The values in the table are untyped Objects.
         */
        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

        /**
         * Called when the EMV transaction requires selection of the application to use.
         *
         */
        void onRequestSelectApplication(ArrayList<String> appList);

        /**
         * Called when the transaction needs the amount to be supplied by the application.
         */
        void onRequestSetAmount();

        /**
         * Called when the EMV transaction requires a PIN.
         *
         */
        void onRequestPinEntry(PinEntrySource source);

        /**
         * Called when the EMV transaction needs to be processed online.
         *
         * @param tlv containing EMV information to be processed online
         */
        void onRequestOnlineProcess(String tlv);

        /**
         * Called when the EMV transaction requires the terminal time.
         *
         */
        void onRequestTerminalTime();

        /**
         * Called when the application should display a text message.
         */
        void onRequestDisplayText(DisplayText displayText);

        /**
         * Gives the number of asterisks to show while a PIN is being typed, not the digits
         * themselves.
         */
        void onRequestDisplayAsterisk(int asteriskCount);

        /**
         * Called when indicating the current status of the contactless card reader.
         *
         * @param status   The different LED indicator status that an application might need to control and display.
         */
        void onRequestDisplayLEDIndicator(ContactlessStatus status);

        /**
         * Called when the reader would like to play different tones to inform the associated application.
         *
         * @param status The different tones that application has to play through the speaker.
         */
        void onRequestProduceAudioTone(ContactlessStatusTone status);

        /**
         * Called when the application should clear the display message.
         *
         */
        void onRequestClearDisplay();

        /**
         * Called when the transaction waits for a final confirmation from the application.
         */
        void onRequestFinalConfirm();

        /**
         * Called when request to print data.
         */
        void onRequestPrintData(int index, boolean isLastData);

        /**
         * Called when print data is cancelled.
         */
        void onPrintDataCancelled();

        /**
         * Called when print data is end.
         */
        void onPrintDataEnd();

        /**
         * Reports LOW or CRITICALLY_LOW battery.
         */
        void onBatteryLow(BatteryStatus batteryStatus);

        /**
         * Called when audio device is plugged
         *
         */
        void onAudioDevicePlugged();

        /**
         * Called when audio device is unplugged
         *
         */
        void onAudioDeviceUnplugged();

        /**
         * Callback function for error events.
         *
         */
        void onError(Error errorState, String errorMessage);

        /**
         * Called once a session has been set up successfully. Failures go to onSessionError
         * instead.
         */
        void onSessionInitialized();

        /**
         * Reports a session failure with its SessionError kind and a message.
         */
        void onSessionError(SessionError errorState, String errorMessage);

        /**
         * Called to indicate the percentage of auto configuration progress
         *
         */
        void onAudioAutoConfigProgressUpdate(double percentage);

        /**
         * Called to return the result of audio configuration for mobile devices
         *
         */
        void onAudioAutoConfigCompleted(boolean isDeviceReady, String audioDevice);

        /**
         * Called when there is an error in the auto audio configuration.
         *
         */
        void onAudioAutoConfigError(AudioAutoConfigError error);

        /**
         * Called when no audio device is detected.
         */
        void onNoAudioDeviceDetected();

        /**
         * Called to report whether the presence of the reader is detected.
         */
        void onDeviceHere(boolean isHeadsetConnected);

        /**
         * Called when put the device in powerdown state
         */
        void onPowerDown();

        /**
         * Called when user presses the power button of the device
         */
        void onPowerButtonPressed();

        /**
         * Called when the device is reset
         */
        void onDeviceReset();

        /**
         * Called when the device enters standby mode.
         */
        void onEnterStandbyMode();

        /**
         * Reports the NFC data exchange outcome and its fields.
         */
        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Reports NFC card detection progress. It may be called several times during one
         * detection, for example WAITING_FOR_CARD and then CARD_DETECTED.
         */
        void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

        /**
         * Called to return the result of controlling the LED.
         *
         */
        void onReturnControlLEDResult(boolean isSuccess, String result);

        /**
         * Reports the VAS transaction outcome and its data.
         */
        void onReturnVasResult(VASResult vastResult, Hashtable<String, Object> vasData);

        /**
         * Called when the EMV transaction is ready to start and waits for user's confirmation.
         *
         */
        void onRequestStartEmv();
        
        /**
         * Called when the device is showing a prompt. The result of that prompt arrives later
         * through onReturnDisplayPromptResult.
         */
        void onDeviceDisplayingPrompt();

        /**
         * Called when the device waits for a keypad response.
         */
        void onRequestKeypadResponse();

        /**
         * Reports how a displayed prompt ended, for example by button press, timeout, cancel
         * command or display end.
         */
        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);

        /**
         * Called when a barcode reader connects.
         */
        void onBarcodeReaderConnected();

        /**
         * Called when a barcode reader disconnects.
         */
        void onBarcodeReaderDisconnected();

        /**
         * Delivers a scanned barcode as a string.
         */
        void onReturnBarcode(String barcode);
    }
}
