/*
 * Drives a card reader from an Android app over the audio jack, classic Bluetooth, Bluetooth LE, a
 * serial port or USB, through one shared instance obtained from getInstance. Most public commands
 * take one of three routes: the audio controller in AUDIO mode, activeDeviceHandler once
 * isBbDeviceMode is set, or else a DeviceCommand frame built here and sent by sendCommand. Replies
 * come back through the protected on and onReturn methods, which clear responseTracker and post
 * the matching listener call to the main-thread handler. Connection mode, stored amount data and
 * chunked upload progress live in static fields, and a new link can only start from mode NONE.
 */
package com.bbpos.bbdevice;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import com.bbpos.audio.EmvSwipeController;
import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import com.bbpos.bbdevice001.BarcodeReaderHandler;
import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.simplyprint.BarcodeTables;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Represents a card reader BBDeviceController class.
 */
/**
 * This class is the main class for communication with the BBPOS devices.
 */
public class BBDeviceController {
	protected static final byte[] headerBytes = {(byte)-52, (byte)109, (byte)97, (byte)29};

	/** Options for starting an EMV transaction. */
	public enum EmvOption {
		/**
		 * In the frame that startEmv builds itself, START puts 0x00 right after the header byte
		 * and START_WITH_FORCE_ONLINE puts 0x01; the audio and device routes convert the value
		 * through their own mappers instead of using these bytes.
		 */
		START,
		START_WITH_FORCE_ONLINE,
	}

	/**
	 * This class contains the constants of the supported card check modes.
	 */
    /**
     * Represents the types of card that are to be detected.
     */
	public enum CheckCardMode {
		/**
		 * Swipe or insert mode. **/
		/**
		 * Swipe or insert card.
		 * Both swipe and insert mode
		 */
		/** Check card swiped, or inserted or both. */
		SWIPE_OR_INSERT,
		/**
		 * Swipe mode.
		 * Swipe card.
		 * Swipe mode
		 */
		/** Check card swiped only. */
		SWIPE,
		/**
		 * Insert mode.
		 * Insert card.
		 * Insert mode
		 */
		/** Check card inserted only. */
		INSERT,
		/**
		 * Tap mode.
		 * Tap card.
		 * NFC mode for contactless card
		 */
		/** Check card tapped only. */
		TAP,
		/**
		 * Swipe or tap mode.
		 * Swipe or Tap card.
		 * Both swipe and NFC mode
		 */
		/** Check card tapped or swiped. */
		SWIPE_OR_TAP,
		/**
		 * Insert or tap mode.
		 * Insert or Tap card.
		 * Both insert and NFC mode
		 */
		/** Check card tapped or inserted. */
		INSERT_OR_TAP,
		/**
		 * Swipe, Insert or Tap mode.
		 * Swipe or Insert or Tap card.
		 * swipe, insert and NFC mode
		 */
		/** Check card swiped, or inserted or tapped. */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * Manual PAN entry mode.
		 * Manual PAN entry.
		 * Manual card entry
		 */
		/** Check for manual entry. */
		MANUAL_PAN_ENTRY,
		/**
		 * Scan QR code mode.
		 * QR Code.
		 * QR-Code mode
		 */
		/** Check card by reading QR code. */
		QR_CODE,
	}

	/**
	 * Values passed to onError and on to the listener. handleError treats the USB, Bluetooth
	 * permission, BTV4, audio start, Bluetooth start and serial start failures as link failures
	 * and returns connection state to IDLE and mode to NONE, so a start method can be called
	 * again; every other value leaves the link state as it is.
	 */
	public enum Error {
		/** Unknown error. */
		UNKNOWN,
		/** Command not available. */
		CMD_NOT_AVAILABLE,
		/** Timeout. */
		TIMEOUT,
		/** Device is busy. */
		DEVICE_BUSY,
		/** Input out of range. */
		INPUT_OUT_OF_RANGE,
		/** Input has invalid format. */
		INPUT_INVALID_FORMAT,
		/** Input is invalid. */
		INPUT_INVALID,
		/** Cashback is not supported. */
		CASHBACK_NOT_SUPPORTED,
		/** CRC error. */
		CRC_ERROR,
		/** Communication error. */
		COMM_ERROR,
		/** Fail to start Bluetooth. */
		FAIL_TO_START_BT,
		/** Volume warning was not accepted. */
		VOLUME_WARNING_NOT_ACCEPTED,
		/** Fail to start audio. */
		FAIL_TO_START_AUDIO,
		/** Invalid function in the current connection mode */
		INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
		/** Communication link is not initialized. */
		COMM_LINK_UNINITIALIZED,
		/**
		 * Still raised by connectBLE, internalFunction2 and disconnectBLE when the platform is
		 * older than JELLY_BEAN_MR2 or lacks the Bluetooth LE feature, and still counted by
		 * handleError as a link failure that resets the mode to NONE.
		 */
		@Deprecated BTV4_NOT_SUPPORTED,
		/** Fail to start Serial Port. */
		FAIL_TO_START_SERIAL,
		/** USB device not found. */
		USB_DEVICE_NOT_FOUND,
		/** USB device permission denied. */
		USB_DEVICE_PERMISSION_DENIED,
		/** USB is not supported. */
		USB_NOT_SUPPORTED,
		/** Channel buffer is full. */
		CHANNEL_BUFFER_FULL,
		/** Permission to use Bluetooth was denied. */
		BLUETOOTH_PERMISSION_DENIED,
		/** Hardware is not supported. */
		HARDWARE_NOT_SUPPORTED,
		/** Tamper event. */
		TAMPER,
		/** PCI error. */
		PCI_ERROR,
		/** Permission to access audio was denied. */
		AUDIO_PERMISSION_DENIED,
		/** Permission to use Bluetooth or location was denied. */
		BLUETOOTH_LOCATION_PERMISSION_DENIED,
		/** Permission to use serial port was denied. */
		SERIAL_PERMISSION_DENIED,
	}

    /**
     * Enums for checkCard() result
     */
    /**
     * Represents the check card result.
     */
	public enum CheckCardResult {
		/**
		 * No card detected
		 */
		/** No card. */
		NO_CARD,
		/** inserted card detected **/
		/**
		 * IC card inserted
		 */
		/** Card inserted. */
		INSERTED_CARD,
		/** inserted card is not a ICC card **/
		/**
		 * Not an IC card
		 */
		/** Card is not ICC card. */
		NOT_ICC,
		/** card reader fails to decode the swipe data **/
		/**
		 * Bad magnetic stripe card swipe
		 */
		/** Bad swipe. */
		BAD_SWIPE,
		/** a MSR card is swiped **/
		/**
		 * Magnetic stripe card swiped
		 */
		/** MSR mode. */
		MSR,
		/**
		 * Magnetic head failure
		 */
		/** Magnetic Head Failure. */
		MAG_HEAD_FAIL,
		/** must use ICC card **/
		/**
		 * ICC card detected. Application should interact with ICC card
		 */
		/** Use ICC card. */
		USE_ICC_CARD,
		/** a NFC card is tapped **/
		/**
		 * Card is detected in card reader
		 */
		/** Card is tapped. */
		TAP_CARD_DETECTED,
		/** the card number is manually entered **/
		/**
		 * Manual card entry required
		 */
		/** Manual PAN entry. */
		MANUAL_PAN_ENTRY,
	}

	/**
	 * On the direct route, sendTransactionData ends the amount block with one type byte per value:
	 * GOODS 0x04, SERVICES 0x08, CASHBACK 0x02, INQUIRY 0x06, TRANSFER 0x10, PAYMENT 0x12, REFUND
	 * 0x14, VOID 0x5a and REVERSAL 0x5b. setAmount requires a positive amount and zero cashback
	 * for GOODS, SERVICES, TRANSFER, PAYMENT and REFUND, and a positive cashback for CASHBACK; the
	 * other types get no amount rule there.
	 */
	public enum TransactionType {
		/** Transaction type is for goods purchase. */
		GOODS,
		/** Transaction type is for services purchase. */
		SERVICES,
		/** Transaction type is for giving cashback. */
		CASHBACK,
		/** Transaction type is for inquiry. */
		INQUIRY,
		/** Transaction type is for transfer. */
		TRANSFER,
		/** Transaction type is for payment. */
		PAYMENT,
		/** Transaction type is for refund. */
		REFUND,
		/** Transaction type is for void. */
		VOID,
		/** @exclude */
		/** Transaction type is for reversal. */
		REVERSAL,
		/** Transaction type is for cash. */
		CASH,
	}

    /**
     * Enums for transaction result.
     */
    /**
     * Represents the transaction result received by application.
     */
	public enum TransactionResult {
		/** Indicates transaction is approved. */
		APPROVED,
		/** Indicates transaction is terminated. */
		TERMINATED,
		/** Indicates transaction is declined. */
		DECLINED,
		/** Indicates transaction is canceled or it is timeout. */
		CANCELED_OR_TIMEOUT,
		/** Indicates card capk fails. */
		CAPK_FAIL,
		/** not a ICC card **/
		/** Indicates the card is not an ICC card. */
		NOT_ICC,
		/** fail to select AID **/
		/** Indicates select applications fail. */
		SELECT_APP_FAIL,
		/** Indicates transaction fails due to device error. */
		DEVICE_ERROR,
		/** application blocked by card **/
		/**
		 * EMV transaction blocked by the application
		 */
		/** Indicates the card application is blocked. */
		APPLICATION_BLOCKED,
		/** ICC card removed **/
		/**
		 * ICC card removed before transaction finishes
		 */
		/** Indicates the card is removed during transaction. */
		ICC_CARD_REMOVED,
		/** card blocked **/
		/**
		 * ICC card blocked
		 */
		/** Indicates the card is blocked. */
		CARD_BLOCKED,
		/** Indicates the card is not supported. */
		CARD_NOT_SUPPORTED,
		/** conditions of use not satisfied **/
		/**
		 * EMV transaction condition not satisfied
		 */
		/** Indicates the condition is not satisfied. */
		CONDITION_NOT_SATISFIED,
		/** ICC data missing or not in the right format **/
		/**
		 * ICC data format invalid
		 */
		/** Indicates the ICC data is invalid. */
		INVALID_ICC_DATA,
		/** missing mandatory data **/
		/** Indicates mandatory data is missing. */
		MISSING_MANDATORY_DATA,
		/** no EMV application **/
		/** Indicates no EMV apps. */
		NO_EMV_APPS,
		/** card scheme not matched **/
		/**
		 * Card scheme not matched
		 */
		/** Indicates card scheme not matched. */
		CARD_SCHEME_NOT_MATCHED,
		/**
		 * EMV transaction cancelled by the application
		 */
		/** Indicates transaction is canceled. */
		CANCELED,
		/**
		 * Transaction timed out
		 */
		/** Indicates transaction times out. */
		TIMEOUT,
	}

	/** Texts to be displayed during a transaction. */
	public enum DisplayText {
		/**
		 * Prompts the reader asks the app to show through onRequestDisplayText; the controller
		 * passes the value through unchanged and leaves the wording and layout to the app.
		 */
		APPROVED,
		CALL_YOUR_BANK,
		DECLINED,
		ENTER_AMOUNT,
		ENTER_PIN,
		INCORRECT_PIN,
		INSERT_CARD,
		NOT_ACCEPTED,
		PIN_OK,
		PLEASE_WAIT,
		REMOVE_CARD,
		USE_MAG_STRIPE,
		TRY_AGAIN,
		REFER_TO_YOUR_PAYMENT_DEVICE,
		TRANSACTION_TERMINATED,
		PROCESSING,
		LAST_PIN_TRY,
		PRESENT_CARD,
		SELECT_ACCOUNT,
		APPROVED_PLEASE_SIGN,
		PRESENT_CARD_AGAIN,
		AUTHORISING,
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
		INSERT_OR_SWIPE_CARD,
		MULTIPLE_CARDS_DETECTED,
		TIMEOUT,
		APPLICATION_EXPIRED,
		FINAL_CONFIRM,
		SHOW_THANK_YOU,
		PIN_TRY_LIMIT_EXCEEDED,
		NOT_ICC_CARD,
		CARD_INSERTED,
		CARD_REMOVED,
		NO_EMV_APPS,
	}

    /**
     * Represents the battery status received by application.
     */
	public enum BatteryStatus {
		/**
		 * low battery
		 * Battery low
		 */
		/** Battery status is low. */
		LOW,
		/**
		 * critically low battery
		 * Battery critically low
		 */
		/** Battery status is critically low. */
		CRITICALLY_LOW,
	}

    /**
     * Enums for pin entry result.
     */
    /**
     * Represents the PIN entry result.
     */
	public enum PinEntryResult {
		/** pin is entered **/
		/**
		 * PIN entry completed
		 */
		/** PIN is entered. */
		ENTERED,
		/** bypass pin entry **/
		/**
		 * PIN entry was bypassed
		 */
		/** PIN entry is bypassed. */
		BYPASS,
		/** cancel pin entry **/
		/**
		 * PIN entry was cancelled
		 */
		/** PIN entry is canceled. */
		CANCEL,
		/** not entered in time **/
		/**
		 * PIN entry timed out
		 */
		/** PIN entry times out. */
		TIMEOUT,
		/** incorrect pin length inputted **/
		/**
		 * PIN entered does not match with the length requirement
		 */
		/** PIN entry length is invalid. */
		WRONG_PIN_LENGTH,
		/** incorrect pin **/
		/**
		 * Incorrect PIN encountered
		 */
		/** Incorrect PIN. */
		INCORRECT_PIN,
	}
	
    /**
     * Enums for phone number entry result.
     */
    /**
     * Represents the status of phone number entry.
     */
	public enum PhoneEntryResult {
		/** phone number is entered **/
		/**
		 * Phone number entered
		 */
		/** Phone number is entered. */
		ENTERED,
		/** not entered in time **/
		/**
		 * Entering phone number was timed out
		 */
		/** Phone number entry times out. */
		TIMEOUT,
		/** cancel phone number entry **/
		/**
		 * Entering phone number was cancelled
		 */
		/** Phone number entry is canceled. */
		CANCEL,
		/** incorrect phone number length inputted **/
		/**
		 * Length of phone number entered does not match with the specification
		 */
		/** The entered phone number has a wrong length. */
		WRONG_LENGTH,
		/** bypass phone number entry **/
		/**
		 * Entering phone number was bypassed
		 */
		/** Bypassed phone number entry. */
		BYPASS,
	}

    /**
     * Enums for print result.
     */
    /**
     * Represents the printer result.
     */
	public enum PrintResult {
		/** print data successfully **/
		/**
		 * Print data successfully
		 */
		/** Indicates printing is successful. */
		SUCCESS,
		/** no paper or printer cover is opened **/
		/**
		 * No paper or cover opened
		 */
		/** Indicates paper is not available, or cover is opened. */
		NO_PAPER_OR_COVER_OPENED,
		/** wrong printer command **/
		/**
		 * Wrong printer command
		 */
		/** Indicates printer command is wrong. */
		WRONG_PRINTER_COMMAND,
		/**
		 * Printer overheat
		 */
		/** Indicates printer is overheated. */
		OVERHEAT,
		/**
		 * Printer error
		 */
		/** Indicates other printer error. */
		PRINTER_ERROR,
	}

	/**
	 * Each value becomes device bytes through CurrencyData.characterBytes when a frame is built
	 * here. setAmount and enableInputAmount accept one to three characters, and enableInputAmount
	 * uses DOLLAR alone when none are given; on the audio route setAmount and startEmv remove them
	 * from the caller's table before passing it on.
	 */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M,
		N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
		RUPEE, YEN, POUND, EURO, WON,
		DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL,
	}

    /**
     * Enums for terminal setting status.
     */
    /**
     * Represents the terminal setting result.
     */
	public enum TerminalSettingStatus {
		/**
		 * Success
		 */
		/** Success. */
		SUCCESS,
		/** tag not found **/
		/**
		 * Tag not found
		 */
		/** Tag not found. */
		TAG_NOT_FOUND,
		/** incorrect value length **/
		/**
		 * Length is incorrect
		 */
		/** Length is incorrect. */
		LENGTH_INCORRECT,
		/** tlv data incorrect **/
		/**
		 * TLV incorrect
		 */
		/** Terminal settings TLV format incorrect. */
		TLV_INCORRECT,
		/** device is bootloader, not support updating terminal setting **/
		/**
		 * Bootloader not support
		 */
		/** Not supported by the bootloader. */
		BOOTLOADER_NOT_SUPPORT,
		/** not allowed to access the tag **/
		/**
		 * Tag not allowed to access
		 */
		/** Tag is not allowed to access. */
		TAG_NOT_ALLOWED_TO_ACCESS,
		/**
		 * User defined data not enabled
		 */
		/** User defined data is not enabled. */
		USER_DEFINED_DATA_NOT_ENALBLED,
		/**
		 * Tag not written correctly
		 */
		/** Tag is not written correctly. */
		TAG_NOT_WRITTEN_CORRECTLY,
		/**
		 * Invalid value
		 */
		/** Invalid value. */
		INVALID_VALUE,
	}
	
	/** Values for amount input types. */
	public enum AmountInputType {
		/** Amount input type is amount only. */
		AMOUNT_ONLY,
		/** Amount input type is amount and cashback. */
		AMOUNT_AND_CASHBACK,
		/** Amount input type is cashback only. */
		CASHBACK_ONLY,
		/** Amount input type is tips only. */
		TIPS_ONLY,
		/** Amount input type is amount and tips. */
		AMOUNT_AND_TIPS,
	}

	/**
	 * Finer split than the public ConnectionMode: Bluetooth appears as BLUETOOTH_2 and BLUETOOTH_4
	 * here but as a single BLUETOOTH there. Mapping one to the other loses that distinction.
	 * Enum that dedicates the Internal connection mode.
	 * @exclude
	 */
	protected enum ConnectionModeInternal {
		/**
		 * Only NONE lets the start, scan and connect methods proceed; from every other mode they
		 * report INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE and change nothing. The Bluetooth
		 * disconnect callbacks and most stop methods put the mode back to NONE.
		 */
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}
	
	/**
	 * Public view of the connection mode. Both Bluetooth variants of ConnectionModeInternal report
	 * as BLUETOOTH.
	 * Connection mode as reported to callers. Bluetooth 2.0 and Bluetooth low energy are both reported as BLUETOOTH.
	 */
	public enum ConnectionMode {
		/** Connection mode is none. */
		NONE,
		/** Connection mode is audio. */
		AUDIO,
		/** Connection mode is Bluetooth. */
		BLUETOOTH,
		/** Connection mode is Serial Port. */
		SERIAL,
		/** Connection mode is USB. */
		USB,
	}

	/**
	 * Kept apart from the mode. startUsb sets CONNECTING, onUsbConnected sets CONNECTED and
	 * onUsbDisconnected sets IDLE; stopUsb refuses to act while it is CONNECTING, and
	 * onConnectionLost reports a Bluetooth disconnect only when the lost state was CONNECTED.
	 */
	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	};

	/**
	 * Represents the errors during audio auto configuration.
	 */
	/** Values for audio auto detection errors. */
	public enum AudioAutoConfigError {
		/**
		 * Audio auto config is not supported by phone.
		 * Phone is not supported
		 */
		/** The phone is not supported. */
		PHONE_NOT_SUPPORTED,
		/**
		 * Audio auto config is interrupted.
		 * Configuration was interrupted
		 */
		/** Indicates audio auto detection is interrupted. */
		INTERRUPTED,
	}

	/**
	 * Source of the encryption key used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionKeySource {
		/** Encryption key is generated by the device from a 16-byte random number. */
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		/** Encryption key is generated by the device from an 8-byte random number. */
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		/** Encryption key comes from both device and server. */
		BOTH,
		/** Encryption key is a 16-byte working key from server. */
		BY_SERVER_16_BYTES_WORKING_KEY,
		/** Encryption key is an 8-byte working key from server. */
		BY_SERVER_8_BYTES_WORKING_KEY,
		/** Encryption key is a 16-byte key stored in device. */
		STORED_IN_DEVICE_16_BYTES_KEY,
	}

	/**
	 * Key usage used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionKeyUsage {
		/**
		 * Reaches the reader under the key keyUsage of encryptDataWithSettings, converted by
		 * EnumConverter on the audio route and by BarcodeEncoder.toDeviceValue in device mode; the
		 * frame built on the direct route does not carry it.
		 */
		TEK,
		TAK,
		TPK,
	}

	/**
	 * Encryption method used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionMethod {
		/** TDES ECB mode. */
		TDES_ECB,
		/** TDES CBC mode. */
		TDES_CBC,
		/** AES ECB mode. */
		AES_ECB,
		/** AES CBC mode. */
		AES_CBC,
		/** ANSI X9.9 MAC method. */
		MAC_ANSI_X9_9,
		/** ANSI X9.19 MAC method. */
		MAC_ANSI_X9_19,
		/** Method 1 for MAC. */
		MAC_METHOD_1,
		/** Method 2 for MAC. */
		MAC_METHOD_2,
	}

	/**
	 * Padding method used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionPaddingMethod {
		/** Zero padding. */
		ZERO_PADDING,
		/** PKCS7 padding. */
		PKCS7,
	}

	/**
	 * Represents the PIN entry source.
	 */
	/** The source of the PIN entry. */
	public enum PinEntrySource {
		/**
		 * Card PIN entry happens on the phone.
		 * Phone PIN entry
		 */
		/** PIN is entered on the phone. */
		PHONE,

		/**
		 * Card PIN entry happens on the keypad.
		 * Keypad PIN entry
		 */
		/** PIN is entered on the device keypad. */
		KEYPAD,
	}
	
	/**
	 * startEmv's direct route encodes a cardScheme value under tag DF8318 exactly as the caller
	 * gives it, and a null result from the encoder ends the call with INPUT_INVALID.
	 */
	public enum CardScheme {
		/** Visa card. */
		VISA,
		/** MasterCard. */
		MASTER,
		/** UnionPay card. */
		UNIONPAY,
	}
	
	/**
	 * Represents the session errors.
	 */
	/** Values for session errors. */
	public enum SessionError {
		/**
		 * The firmware of the device does not support this API
		 */
		/** The firmware version does not support sessions */
		FIRMWARE_NOT_SUPPORTED,
		/**
		 * The session is not valid
		 */
		/** The session is invalid */
		INVALID_SESSION,
		/**
		 * The vendor token is not valid
		 */
		/** The token is invalid */
		INVALID_VENDOR_TOKEN,
		/**
		 * The session is not yet initialized
		 */
		/** The session is not initialized */
		SESSION_NOT_INITIALIZED,
	}

    /**
     * Represents the detection result of a card.
     */
	public enum NfcDetectCardResult {
		/**
		 * Waiting for card
		 */
		/** Waiting for card. */
		WAITING_FOR_CARD,
		/**
		 * Card detected
		 */
		/** Card is detected. */
		CARD_DETECTED,
		/**
		 * Waiting for card removal
		 */
		/** Waiting for card removal. */
		WAITING_CARD_REMOVAL,
		/**
		 * Card removed
		 */
		/** Card is removed. */
		CARD_REMOVED,
		/**
		 * Card detection timed out
		 */
		/** Card detection times out. */
		TIMEOUT,
		/**
		 * Card not supported
		 */
		/** Card is not supported. */
		CARD_NOT_SUPPORTED,
		/**
		 * Multiple cards detected
		 */
		/** Multiple cards are detected. */
		MULTIPLE_CARD_DETECTED,
	}

	/**
	 * NDEF record to be read by {@link BBDeviceController#nfcDataExchange}.
	 */
	public enum ReadNdefRecord {
		/** Read the first record. */
		READ_1ST,
		/** Read the next record. */
		READ_NEXT,
	}

    /**
     * Represents the different LED indicator status that an application might need to control and display.
     */
	public enum ContactlessStatus {
		/** contactless reader not ready */
		/**
		 * Reader is not in the ready state
		 */
		NOT_READY,
		/** contactless reader is idle */
		/**
		 * Reader is ready, but waiting for a card
		 */
		IDLE,
		/** ready to read a card */
		/**
		 * Reader is ready to read a card
		 */
		READY_TO_READ,
		/** transaction processing */
		/**
		 * Reader is processing the card, the cardholder should keep the card on the reader
		 */
		PROCESSING,
		/** contactless card read successfully  */
		/**
		 * Card read successfully, cardholder should remove the card
		 */
		CARD_READ_SUCCESS,
		/** processing error, or card is not removed  */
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
     * Represents the account selection result.
     */
	public enum AccountSelectionResult {
		/**
		 * Account selection succeeded.
		 * Account selected successfully
		 */
		/** select account success. */
		SUCCESS,
		/**
		 * Account selection cancelled.
		 * Account selection cancelled
		 */
		/** select account cancel. */
		CANCEL,
		/**
		 * Account selection timed out.
		 * Account selection timed out
		 */
		/** select account timeout. */
		TIMEOUT,
		/**
		 * Invalid selection.
		 * Invalid account selected
		 */
		/** select account invalid selection. */
		INVALID_SELECTION,
	}

	/**
	 * LED mode used by {@link BBDeviceController#controlLED}.
	 */
	public enum LEDMode {
		/** default LED color. */
		DEFAULT,
		/** turn on LED(s). */
		ON,
		/** turn off LED(s). */
		OFF,
		/** start flashing LED(s). */
		FLASH,
	}
	
	/**
	 * VAS terminal mode used by {@link BBDeviceController#startNfcDetection}.
	 */
	/** VAS terminal mode. */
	public enum VASTerminalMode {
		/**
		 * startNfcDetection converts a vasTerminalMode entry to EmvSwipeController.AppType on the
		 * audio route or to DeviceCallback.NfcVasMode in device mode; a value with no mapping, or
		 * one of the wrong type, is reported as INPUT_INVALID and nothing is sent.
		 */
		VAS,
		DUAL,
		SINGLE,
		PAYMENT,
	}

	/**
	 * Represents the result of VAS transaction.
	 */
	/** VAS Result */
	public enum VASResult {
		/**
		 * EMV receiving data successfully
		 */
		/** VAS successfully done. */
		SUCCESS,
		/**
		 * VAS not found
		 */
		/** VAS Data Not Found. */
		VAS_DATA_NOT_FOUND,
		/**
		 * VAS not activated
		 */
		/** VAS Data Not Activated. */
		VAS_DATA_NOT_ACTIVATED,
		/**
		 * Required to ask cardholder for required permissions
		 */
		/** User Intervention Required. */
		USER_INTERVENTION_REQUIRED,
		/**
		 * Commands incorrect
		 */
		/** Command data is incorrect. */
		INCORRECT_COMMAND_DATA,
		/**
		 * Unsupported app version
		 */
		/** App version is not supported. */
		UNSUPPORTED_APP_VERSION,
		/**
		 * Non-VAS card detected
		 */
		/** The detected card is not a VAS card. */
		NON_VAS_CARD_DETECTED,
	}

	/** VAS protocol mode. */
	public enum VASProtocolMode {
		URL,
		FULL,
	}
	
	/** Values for displaying prompt. */
	public enum DisplayPromptOption {
		/** Display prompt only. */
		DISPLAY_ONLY,
		/** Display prompt with confirm buttons. */
		DISPLAY_WITH_CONFIRM_BUTTONS,
	}
	
	/**
	 * Enums for display prompt result.
	 * Represents the result of displaying a text prompt and waiting for confirmation by pressing a button
	 */
	/** Values for displaying prompt results. */
	public enum DisplayPromptResult {
		/** cancelled by cancel command **/
		/**
		 * The process was cancelled by a command
		 */
		/** Display is cancelled by a command. */
		CANCELLED_BY_COMMAND,
		/** display on device side has ended **/
		/**
		 * The device displayed the prompt for its display time without the message being confirmed.
		 */
		/** Display is ended. */
		DISPLAY_END,
		/** confirm button is pressed **/
		/**
		 * The confirm button was pressed
		 */
		/** Confirm button was pressed. */
		CONFIRM_BUTTON_PRESSED,
		/** cancel button is pressed **/
		/**
		 * The cancel button was pressed
		 */
		/** Cancel button was pressed. */
		CANCEL_BUTTON_PRESSED,
		/** button confirmation timed out **/
		/**
		 * Neither button was pressed within the specified time.
		 */
		/** Confirmation timed out. */
		BUTTON_CONFIRMATION_TIMEOUT,
	}

	protected enum SerialDriverStatus {
		OK,
		POS_LIB_ERROR,
		POS_LIB_NOT_FOUND,
		SERIAL_PORT_LIB_ERROR,
		SERIAL_PORT_LIB_NOT_FOUND,
	}

	protected enum NotifyID {
		/**
		 * disconnectBTv2 passes this to the Bluetooth helper's notifyListeners after stopping the
		 * device handler and before setting the mode back to NONE.
		 */
		NotifyOnBTv2Disconnected,
		NotifyOnError,
	}

	/** Receives the reader's bytes while rawDataMode is on, and the end of the link. */
	protected interface RawDataHandler {
		void onDisconnected();
	}

	protected static byte[] lookupKeyBytes = {(byte)0x43,(byte)0x42,(byte)0x2F,(byte)0x4E,(byte)0x6F,(byte)0x50,(byte)0x61};
	// ISO 4217 numeric currency codes mapped to their number of minor-unit digits
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	/**
	 * Not initialized here, so it reads as 0 until something assigns it.
	 * The leading byte of every directly sent frame; it comes before the payload.
	 */
	protected static byte commandHeader;
	/**
	 * Set once in the static block from the phone model: 2000 or 4000 for the listed models and
	 * 7350 for all others. Together with the first model list it is the only input to the choice
	 * of commandHeader.
	 */
	protected static int audioBufferSize;
	/**
	 * sendCommand clears it for each DeviceCommand and handleResponse clears it on every incoming
	 * frame, then sets it only when the frame's second byte is 0xf0 or 0xf2.
	 */
	protected static boolean ackReceived = false;
	
	/**
	 * Stored from the first getInstance call and kept for the life of the process; the permission
	 * checks, startUsb, stopUsb and the Bluetooth LE feature checks all read it, so it must be
	 * non-null before any of them run.
	 */
	private static Context context;
	/**
	 * Bound to the main looper when the class loads, so work posted through it always runs on the
	 * UI thread, whichever thread posts it.
	 * Created when the class loads, and shared by every instance.
	 * handler for posting runnables on the main thread
	 * Shared by all instances and bound to the main looper so every listener callback is delivered
	 * on the UI thread.
	 * Created with the main looper, so every Runnable posted to it runs on the UI thread. The
	 * GT-I8250 path therefore sleeps and sets the volume on that thread too. The onReceive that
	 * posts it has already returned by then.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The single controller; getInstance creates it once and afterwards only replaces the
	 * listener. startConnection, getInstance and startAudio hand it to the callback wrappers they
	 * create, so those wrappers all report to this one object.
	 */
	protected static BBDeviceController instance;
	private static DeviceService audioLink;
	/**
	 * Built in the constructor. Direct-route commands call its reset before sending, and
	 * onCommandReceived passes it each incoming DeviceCommand after comparing that frame with the
	 * queue's last command.
	 */
	private static ResponseProcessor commandQueue;
	private static AudioDeviceReceiver audioReceiver;
    /**
     * BBDeviceControllerListener object for firing callbacks
     */
	protected static BBDeviceControllerListener listener;
	/**
	 * Runs classic Bluetooth scans and links and the GATT link for Bluetooth LE; sendCommand,
	 * handleResponse and onCommandReceived use it for both Bluetooth modes alike.
	 */
	private static BluetoothManager bluetoothHelper;

    /**
     * Device handler, only used in bbdevice mode.
     */
	protected static DeviceCallback activeDeviceHandler = null;
	/**
	 * The audio-jack controller. Every AUDIO branch calls it without a null check;
	 * releaseBBDeviceController sets it to null, and getInstance or startAudio create it again
	 * before audio use resumes.
	 */
	protected static EmvSwipeController audioController = null;
	/**
	 * Relays audio controller events back to this class; it has to exist before audioController
	 * because EmvSwipeController.getInstance takes it as an argument.
	 */
	static ControllerEventRelay audioCallback = null;
	/**
	 * Barcode reader handler, used by startBarcodeReader, stopBarcodeReader and getBarcode
	 * whatever the connection mode; bridgeListener carries its events back into this class.
	 */
	protected static BarcodeReaderHandler barcodeReader = null;
	static ControllerBarcodeListener bridgeListener = null;
	/**
	 * Reader data that compareBytes checks against the thresholds 03 38 in startEmv and 03 21 in
	 * enableInputAmount to decide whether the direct frames carry extra fields. startUsb sets it
	 * to an empty array, which compares as 0 and so meets both thresholds; null compares as -1 and
	 * meets neither.
	 */
	protected static byte[] pendingData = null;
    /**
     * Flag for the mode, old protocol or new protocol.
     */
	protected static boolean isBbDeviceMode = false;
	/**
	 * When true, the Bluetooth LE link hands the reader's bytes to rawDataHandler as they come, with
	 * no framing, and tells it when the link drops.
	 */
	protected static boolean rawDataMode = false;
	protected static RawDataHandler rawDataHandler = null;
	// Only one connection mode can be active at a time.
	private static ConnectionModeInternal connectionMode;
	/**
	 * Starts at IDLE; startUsb, the USB callbacks, onConnectionLost and handleError are the places
	 * that move it.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;
	private static int retryCount = 0;
	/**
	 * sendCommand clears it for every DeviceCommand; while it is true, handleResponse and
	 * onCommandReceived drop every incoming frame, acknowledgements included.
	 */
	private static boolean cardReadPending = false;
	/**
	 * Number of applications in the last list passed to onRequestSelectApplication; -1 until one
	 * arrives, so the direct selectApplication refuses every index before that.
	 */
	private static int appCount = -1;
	/**
	 * Set by onRequestSetAmount when the reader asks for an amount before setAmount has stored
	 * one. The next direct setAmount then calls sendTransactionData at once instead of sending
	 * command 124; sendTransactionData and cancelSetAmount clear it.
	 */
	private static boolean amountPending = false;
	/**
	 * Decimal strings as the caller typed them with commas already turned into dots, or "0" when
	 * zero; sendTransactionData pads them to twelve digits and resetTransactionState returns both
	 * to "0".
	 */
	private static String amount = "0", cashbackText = "0";
	/**
	 * Four hex digits after setAmount left-pads it, for example "0840"; empty while nothing is
	 * stored.
	 */
	private static String currencyCode = "";
	/**
	 * A non-null value means setAmount has stored an amount; onRequestSetAmount checks it to send
	 * at once instead of asking the listener.
	 */
	private static TransactionType pendingTransactionType = null;
	/**
	 * Characters stored by the direct setAmount; used by sendTransactionData only when
	 * hasCurrencyCharacters is also true.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
	/**
	 * This flag and a non-null currencyCharacters are both needed for sendTransactionData to
	 * append the exponent, the character count and the character bytes.
	 */
	protected static boolean hasCurrencyCharacters = false;
	/**
	 * The direct checkCard route sets it to SWIPE_OR_INSERT, SWIPE or INSERT after clearing it to
	 * null, so any other mode leaves it null.
	 */
	protected CheckCardMode checkCardMode = null;
	protected static byte[] sessionData = null;
	protected static int sessionId = -1;
	protected static int vasMode = -1;
	/**
	 * Set by enableInputAmount and cleared by disableInputAmount on the direct route;
	 * handleResponse reads it to report a reply to command 0x5C as an enable or a disable result.
	 */
	protected static boolean amountInputEnabled;
	/**
	 * Data bytes for the direct encryptDataWithSettings route, filled from the caller's hex string
	 * and sent in chunks by sendFirmwareChunk.
	 */
	private static byte[] otaImage;
	/**
	 * Count of chunks already sent, shared by the otaImage and keyData uploads. Callers set it to
	 * 0 before the first chunk and the worker thread increments it just before writing, so the
	 * first frame carries block number 1.
	 */
	private static int blockIndex = 0;
	/**
	 * Set true by injectSessionKey once sendCommand accepts either form of its frame.
	 */
	protected static boolean autoConfigDone = false;
	/**
	 * Defaults to false, like bluetoothReady. Both must be set before any connected-only path
	 * relies on them.
	 * When set, EMV card data results are reported as a card number.
	 * Tells whether a 0x2C request came from getEmvCardNumber (true) or getEmvCardData (false).
	 */
	private static boolean connectedFlag;
    /**
     * When set, device info is forwarded to the OTA controller instead of the listener.
     */
	private static boolean bluetoothReady = false;
	/**
	 * Set by the direct sendApdu route: true when the caller gave no apduLength, in which case the
	 * frame carries a length of zero.
	 */
	protected static boolean apduLengthOmitted = false;
	
	/**
	 * Holds the session ID: getSessionId and setSessionId read and write it, initSession stores
	 * the vendor token here, and resetSession2 clears it.
	 */
	private String deviceName = "";
	/**
	 * Holds the session key as a hex string; setSessionKey fills it, clearSessionKey empties it,
	 * and the direct isSessionInitialized returns whether it is non-empty.
	 */
	private String deviceAddress = "";
	/**
	 * TLV bytes of the CAPK being uploaded, set by updateCAPKInternal and read by
	 * sendNextDataBlock in 240-byte chunks.
	 */
	private static byte[] keyData;
	
	/**
	 * Passed to the device handler's setAudioEnabled right after startConnection opens an audio
	 * link.
	 */
	private boolean audioEnabled = false;
	// When set, disconnections are also reported to the OTA controller
	protected static boolean logEnabled = false;
	/**
	 * Per-instance and null until a command is being tracked.
	 * Tracks the pending command.
	 */
	private CommandState responseTracker = null;
	private static final String className = BBDeviceController.class.getName();

	
	/**
	 * Probes with Class.forName; only ClassNotFoundException gives false, so a class that is found
	 * but fails while initializing throws an Error instead of returning.
	 */
	protected static boolean isClassAvailable(String className) {
        try {
	        Class.forName(className);
	        return true;
        } catch (ClassNotFoundException ex) {
	        return false;
        }
	}	
	
	// audio buffer size and command header depend on the phone model
	static {
		boolean alternateHeader = false;
		// Models named here get the alternate header set, which is one more than the normal header
		// for the same buffer size. Names are matched whole, ignoring case.
		if (Build.MODEL.equalsIgnoreCase("mb860") ||
    			Build.MODEL.equalsIgnoreCase("droid2") ||
    			Build.MODEL.equalsIgnoreCase("LG-P920") ||
    			Build.MODEL.equalsIgnoreCase("DROIDX") ||
    			Build.MODEL.equalsIgnoreCase("MB525") ||
    			Build.MODEL.equalsIgnoreCase("ME722") ||
    			Build.MODEL.equalsIgnoreCase("MT870") ||
    			Build.MODEL.equalsIgnoreCase("XT800") ||
    			Build.MODEL.equalsIgnoreCase("XT882") ||
    			Build.MODEL.equalsIgnoreCase("ME600") ||
    			Build.MODEL.equalsIgnoreCase("HTC T528w") ||
    			Build.MODEL.equalsIgnoreCase("milestone") ||
    			Build.MODEL.equalsIgnoreCase("MB855") ||
    			Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
    			Build.MODEL.equalsIgnoreCase("MT680") ||
    			Build.MODEL.equalsIgnoreCase("GT-P3110") ||
    			Build.MODEL.equalsIgnoreCase("XT702") ||
    			Build.MODEL.equalsIgnoreCase("ST25i") ||
    			Build.MODEL.equalsIgnoreCase("Q10") ||
    			Build.MODEL.equalsIgnoreCase("ME525+") ||
    			Build.MODEL.equalsIgnoreCase("MB612") ||
    			Build.MODEL.equalsIgnoreCase("XT1058") ||
    			Build.MODEL.equalsIgnoreCase("DROID Pro") ||
				Build.MODEL.equalsIgnoreCase("DROID X2") ||
				Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
				Build.MODEL.equalsIgnoreCase("MT620")

    			) {
			alternateHeader = true;
		}
		
		// Checked before the 4000 list, so a model named in both would get 2000; matches here are
		// whole names ignoring case.
		if (Build.MODEL.equalsIgnoreCase("L39H") ||
    			Build.MODEL.equalsIgnoreCase("C6902") ||
    			Build.MODEL.equalsIgnoreCase("C6903") ||
    			Build.MODEL.equalsIgnoreCase("C6906") ||
    			Build.MODEL.equalsIgnoreCase("GT-I8268") ||
    			Build.MODEL.equalsIgnoreCase("vivo S3") ||
    			Build.MODEL.equalsIgnoreCase("G17") ||
    			Build.MODEL.equalsIgnoreCase("GHONG W100") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				Build.MODEL.equalsIgnoreCase("XT390") ||
				Build.MODEL.equalsIgnoreCase("VS930 4G") ||
				Build.MODEL.equalsIgnoreCase("GT-S6102") ||
				Build.MODEL.equalsIgnoreCase("SCH-R680") ||
				Build.MODEL.equalsIgnoreCase("MT620") ||
				Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
				Build.MODEL.equalsIgnoreCase("VS840 4G") ||
				Build.MODEL.equalsIgnoreCase("LG-LS840") ||
				Build.MODEL.equalsIgnoreCase("LG-P999") ||
				Build.MODEL.equalsIgnoreCase("SCH-I200") ||
				Build.MODEL.equalsIgnoreCase("SGH-T769") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
				Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
				Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
				Build.MODEL.equalsIgnoreCase("IM-A850K") ||
				false) {
			audioBufferSize = 2000;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
				Build.MODEL.equalsIgnoreCase("Nexus One") ||
				Build.MODEL.equalsIgnoreCase("HTC One X") ||
				Build.MODEL.equalsIgnoreCase("HTC X920e") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
				Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
				Build.MODEL.equalsIgnoreCase("R801") ||
				Build.MODEL.equalsIgnoreCase("XT800") ||
				Build.MODEL.equalsIgnoreCase("MI 1SC") ||
				Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
				Build.MODEL.equalsIgnoreCase("MI 2") ||
				Build.MODEL.equalsIgnoreCase("MI 2S") ||
				Build.MODEL.equalsIgnoreCase("LG-LS970") ||
				Build.MODEL.equalsIgnoreCase("LG-E975") ||
				Build.MODEL.equalsIgnoreCase("ST25i") ||
				Build.MODEL.equalsIgnoreCase("LT22i") ||
				Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				Build.MODEL.equalsIgnoreCase("U705T") ||
				Build.MODEL.equalsIgnoreCase("HTC One X+") ||
				Build.MODEL.equalsIgnoreCase("C771") ||
				Build.MODEL.equalsIgnoreCase("ADR6400L") ||
				Build.MODEL.equalsIgnoreCase("VS920 4G") ||
				Build.MODEL.equalsIgnoreCase("LG-E739") ||
				Build.MODEL.equalsIgnoreCase("LG-MS840") ||
				Build.MODEL.equalsIgnoreCase("7260A") ||
				Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
				Build.MODEL.equalsIgnoreCase("R811") ||
				Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
				Build.MODEL.equalsIgnoreCase("R821T") ||
				Build.MODEL.equalsIgnoreCase("2013022") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
				Build.MODEL.equalsIgnoreCase("H30-T00") ||
				Build.MODEL.equalsIgnoreCase("HTC S720t") ||
				Build.MODEL.equalsIgnoreCase("GT-I9082") ||
				Build.MODEL.equalsIgnoreCase("S36h") ||
				Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
				Build.MODEL.equalsIgnoreCase("SM-N9009") ||
				Build.MODEL.equalsIgnoreCase("SM-N9005") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") ||
				false) {
			// The last entries in this list use contains on the upper-cased model instead of a
			// whole-name match, so any model string that includes one of those codes also gets
			// 4000.
			audioBufferSize = 4000;
		}
		else {
			// Every model in neither list gets the largest buffer.
			audioBufferSize = 7350;
		}
		
		// Worked example: a model in the first list with a 4000 buffer gets header 1, and with
		// 2000 gets 3; an unlisted model gets 7350 and header 16. Most direct-route frames begin
		// with this byte, so it must be settled before any command is sent.
		if (alternateHeader) {
			if (audioBufferSize == 2000)
				commandHeader = 3;
			else if (audioBufferSize == 4000)
				commandHeader = 1;
			else
				commandHeader = 17;
		}
		else if (audioBufferSize == 2000)
			commandHeader = 2;
		else if (audioBufferSize == 4000)
			commandHeader = 0;
		else
			commandHeader = 16;
		
		// Keys are four-digit zero-padded codes, the form setAmount and enableInputAmount produce
		// by left-padding, and a code not in the table is refused by both. Values are the digits
		// after the decimal point; this first group takes none, so their amounts must be whole
		// numbers.
		currencyExponents.put("0108", 0);
		currencyExponents.put("0152", 0);
		currencyExponents.put("0174", 0);
		currencyExponents.put("0218", 0);
		currencyExponents.put("0262", 0);
		currencyExponents.put("0324", 0);
		currencyExponents.put("0352", 0);
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
		currencyExponents.put("0548", 0);
		currencyExponents.put("0600", 0);
		currencyExponents.put("0646", 0);
		currencyExponents.put("0704", 0);
		currencyExponents.put("0800", 0);
		currencyExponents.put("0940", 0);
		currencyExponents.put("0950", 0);
		currencyExponents.put("0952", 0);
		currencyExponents.put("0953", 0);
		currencyExponents.put("0974", 0);
		currencyExponents.put("0990", 0);
		
		// These take two decimal digits, which is also the exponent sendTransactionData assumes
		// for a code missing from the table.
		currencyExponents.put("0008", 2);
		currencyExponents.put("0012", 2);
		currencyExponents.put("0032", 2);
		currencyExponents.put("0036", 2);
		currencyExponents.put("0044", 2);
		currencyExponents.put("0050", 2);
		currencyExponents.put("0051", 2);
		currencyExponents.put("0052", 2);
		currencyExponents.put("0060", 2);
		currencyExponents.put("0064", 2);
		currencyExponents.put("0068", 2);
		currencyExponents.put("0072", 2);
		currencyExponents.put("0084", 2);
		currencyExponents.put("0090", 2);
		currencyExponents.put("0096", 2);
		currencyExponents.put("0104", 2);
		currencyExponents.put("0116", 2);
		currencyExponents.put("0124", 2);
		currencyExponents.put("0132", 2);
		currencyExponents.put("0136", 2);
		currencyExponents.put("0144", 2);
		currencyExponents.put("0156", 2);
		currencyExponents.put("0170", 2);
		currencyExponents.put("0188", 2);
		currencyExponents.put("0191", 2);
		currencyExponents.put("0192", 2);
		currencyExponents.put("0203", 2);
		currencyExponents.put("0208", 2);
		currencyExponents.put("0214", 2);
		currencyExponents.put("0222", 2);
		currencyExponents.put("0230", 2);
		currencyExponents.put("0232", 2);
		currencyExponents.put("0238", 2);
		currencyExponents.put("0242", 2);
		currencyExponents.put("0270", 2);
		currencyExponents.put("0292", 2);
		currencyExponents.put("0320", 2);
		currencyExponents.put("0328", 2);
		currencyExponents.put("0332", 2);
		currencyExponents.put("0340", 2);
		currencyExponents.put("0344", 2);
		currencyExponents.put("0348", 2);
		currencyExponents.put("0356", 2);
		currencyExponents.put("0360", 2);
		currencyExponents.put("0364", 2);
		currencyExponents.put("0376", 2);
		currencyExponents.put("0388", 2);
		currencyExponents.put("0398", 2);
		currencyExponents.put("0404", 2);
		currencyExponents.put("0408", 2);
		currencyExponents.put("0417", 2);
		currencyExponents.put("0418", 2);
		currencyExponents.put("0422", 2);
		currencyExponents.put("0426", 2);
		currencyExponents.put("0428", 2);
		currencyExponents.put("0430", 2);
		currencyExponents.put("0440", 2);
		currencyExponents.put("0446", 2);
		currencyExponents.put("0454", 2);
		currencyExponents.put("0458", 2);
		currencyExponents.put("0462", 2);
		currencyExponents.put("0478", 2);
		currencyExponents.put("0480", 2);
		currencyExponents.put("0484", 2);
		currencyExponents.put("0496", 2);
		currencyExponents.put("0498", 2);
		currencyExponents.put("0504", 2);
		currencyExponents.put("0516", 2);
		currencyExponents.put("0524", 2);
		currencyExponents.put("0532", 2);
		currencyExponents.put("0533", 2);
		currencyExponents.put("0554", 2);
		currencyExponents.put("0558", 2);
		currencyExponents.put("0566", 2);
		currencyExponents.put("0578", 2);
		currencyExponents.put("0586", 2);
		currencyExponents.put("0590", 2);
		currencyExponents.put("0598", 2);
		currencyExponents.put("0604", 2);
		currencyExponents.put("0608", 2);
		currencyExponents.put("0634", 2);
		currencyExponents.put("0643", 2);
		currencyExponents.put("0654", 2);
		currencyExponents.put("0678", 2);
		currencyExponents.put("0682", 2);
		currencyExponents.put("0690", 2);
		currencyExponents.put("0694", 2);
		currencyExponents.put("0702", 2);
		currencyExponents.put("0706", 2);
		currencyExponents.put("0710", 2);
		currencyExponents.put("0728", 2);
		currencyExponents.put("0748", 2);
		currencyExponents.put("0752", 2);
		currencyExponents.put("0756", 2);
		currencyExponents.put("0760", 2);
		currencyExponents.put("0764", 2);
		currencyExponents.put("0776", 2);
		currencyExponents.put("0780", 2);
		currencyExponents.put("0784", 2);
		currencyExponents.put("0807", 2);
		currencyExponents.put("0818", 2);
		currencyExponents.put("0826", 2);
		currencyExponents.put("0834", 2);
		currencyExponents.put("0840", 2);
		currencyExponents.put("0858", 2);
		currencyExponents.put("0860", 2);
		currencyExponents.put("0882", 2);
		currencyExponents.put("0886", 2);
		currencyExponents.put("0901", 2);
		
		// More two-digit codes; order inside the table does not matter because lookups are by key.
		currencyExponents.put("0931", 2);
		currencyExponents.put("0932", 2);
		currencyExponents.put("0934", 2);
		currencyExponents.put("0936", 2);
		currencyExponents.put("0937", 2);
		currencyExponents.put("0938", 2);
		currencyExponents.put("0941", 2);
		currencyExponents.put("0943", 2);
		currencyExponents.put("0944", 2);
		currencyExponents.put("0946", 2);
		currencyExponents.put("0947", 2);
		currencyExponents.put("0948", 2);
		currencyExponents.put("0949", 2);
		currencyExponents.put("0951", 2);

		currencyExponents.put("0967", 2);
		currencyExponents.put("0968", 2);
		currencyExponents.put("0969", 2);
		currencyExponents.put("0970", 2);
		currencyExponents.put("0971", 2);
		currencyExponents.put("0972", 2);
		currencyExponents.put("0973", 2);
		currencyExponents.put("0975", 2);
		currencyExponents.put("0976", 2);
		currencyExponents.put("0977", 2);
		currencyExponents.put("0978", 2);
		currencyExponents.put("0979", 2);
		currencyExponents.put("0980", 2);
		currencyExponents.put("0981", 2);
		currencyExponents.put("0984", 2);
		currencyExponents.put("0985", 2);
		currencyExponents.put("0986", 2);
		currencyExponents.put("0997", 2);
		currencyExponents.put("0998", 2);

		currencyExponents.put("0933", 2);
		
		// These take three decimal digits, so setAmount allows them at most nine integer digits.
		currencyExponents.put("0048", 3);
		currencyExponents.put("0368", 3);
		currencyExponents.put("0400", 3);
		currencyExponents.put("0414", 3);
		currencyExponents.put("0434", 3);
		currencyExponents.put("0512", 3);
		currencyExponents.put("0788", 3);
	}
	
	/**
	 * Called only from getInstance while no instance exists. Stores context and listener in static
	 * fields, builds the command queue, Bluetooth helper, audio relay, audio controller and
	 * barcode reader, each of which calls back into this object, and starts in mode NONE with no
	 * session.
	 */
	protected BBDeviceController(Context context, BBDeviceControllerListener wisePadControllerListener) {
		Logger.log("[BBDeviceController] [BBDeviceController]");
		BBDeviceController.context = context;
		listener = wisePadControllerListener;
		
		Logger.init();
		// Gives HexUtil a reference back to this controller.
		HexUtil.controller = this;
		
		// Clears session ID, session key and frame encryption before any link exists.
		resetSession2();
		
		commandQueue = new ResponseProcessor(this);
		bluetoothHelper = new BluetoothManager(context, this);
		audioCallback = new ControllerEventRelay(this);
		// The audio controller takes the relay built on the line above, so the two lines must stay
		// in this order.
		audioController = EmvSwipeController.getInstance(context, audioCallback);
		bridgeListener = new ControllerBarcodeListener(this);
		barcodeReader = new BarcodeReaderHandler(context, bridgeListener);

		// Starts in NONE so the first start, scan or connect call is accepted.
		setConnectionMode(ConnectionModeInternal.NONE);
		
		// The OTA class is looked up by name, so when it is absent the OTA messages are simply
		// turned off.
		logEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
		
		// Created last; the callbacks that reset it are only reached after construction.
		responseTracker = new CommandState();
	}

	/**
	 * Builds the device handler for the current mode, so setConnectionMode must run first. The
	 * work is posted to the main-thread handler, so the link starts after this method returns and
	 * isBbDeviceMode stays false until the Runnable runs. The old handler reference is dropped
	 * without being stopped; startUsb calls stopConnection right before this.
	 */
	protected void startConnection() {
		activeDeviceHandler = null;
		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			// Clears the helper's scanning flag at once, before the posted connect runs.
			bluetoothHelper.scanning = false;
		}

		Runnable runnable = new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				// The mode is read again inside the Runnable, so a mode change between posting and
				// running decides which link opens.
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					activeDeviceHandler = new DeviceCallback(context, new DeviceCallbackForwarder(instance));
					// prepare runs before connect; the classic link uses the helper's fixed
					// service and characteristic UUIDs.
					bluetoothHelper.prepare();
					activeDeviceHandler.connect(BluetoothManager.serviceUuid, BluetoothManager.characteristicUuid);
					isBbDeviceMode = true;
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
					activeDeviceHandler = new DeviceCallback(context, new DeviceCallbackForwarder(instance));
					// For Bluetooth LE the bytes arrive through a pipe from the helper; if none
					// can be opened, the Runnable returns with the new handler created but not
					// connected and isBbDeviceMode left false.
					PipedInputStream pipedInputStream = bluetoothHelper.openStream();
					if (pipedInputStream == null) {
						return;
					}
					activeDeviceHandler.connect(bluetoothHelper.serviceId, bluetoothHelper.characteristicId, pipedInputStream, BluetoothManager.bufferSize);
					// Set after connect is called, in the same Runnable; commands sent before this
					// point take the direct route.
					isBbDeviceMode = true;
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
					// For serial, USB and audio the flag is set before the handler is created and
					// started.
					isBbDeviceMode = true;
					activeDeviceHandler = new DeviceCallback(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startSerial();
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					isBbDeviceMode = true;
					activeDeviceHandler = new DeviceCallback(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startUsb();
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
					isBbDeviceMode = true;
					activeDeviceHandler = new DeviceCallback(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startAudio();
					// audioEnabled is applied only after startAudio has run.
					activeDeviceHandler.setAudioEnabled(audioEnabled);
				}
			}
		};
		handler.post(runnable);
	}
	
	/**
	 * Stops the handler with the call that matches its own link type, not the controller's mode,
	 * then releases it and clears the reference; does nothing when no handler exists.
	 * connectionMode and connectionState are left as they are.
	 */
	protected void stopConnection() {
		if (activeDeviceHandler != null) {
			if (activeDeviceHandler.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
				activeDeviceHandler.stopAudio();
			}
			else if (activeDeviceHandler.getLinkType() == DeviceCallback.CommLinkType.USB) {
				activeDeviceHandler.stopUsb();
			}
			else if (activeDeviceHandler.getLinkType() == DeviceCallback.CommLinkType.BLUETOOTH_2) {
				activeDeviceHandler.disconnectClassic();
			}
			else if (activeDeviceHandler.getLinkType() == DeviceCallback.CommLinkType.BLUETOOTH_4) {
				activeDeviceHandler.disconnectLe();
			}
			else if (activeDeviceHandler.getLinkType() == DeviceCallback.CommLinkType.SERIAL) {
				activeDeviceHandler.stopSerial();
			}
			activeDeviceHandler.release();
			activeDeviceHandler = null;
		}
	}
	
	/**
	 * Empty; AudioDeviceReceiver passes its volume log text here, so that text goes nowhere.
	 */
	private void reserved(String key) {

	}
	
	/**
	 * Clears the session ID and, through clearSessionKey, the session key and DeviceCommand
	 * encryption. Each Bluetooth, serial and USB connect and disconnect callback calls it, and so
	 * does the constructor.
	 */
	protected void resetSession2() {
		deviceName = "";
		clearSessionKey();
	}
	
	protected String getSessionId() {
		return deviceName;
	}

	protected void setSessionId(String sessionId) {
		this.deviceName = sessionId;
	}
	
	/**
	 * Turns frame encryption off and drops the key bytes along with the stored key string.
	 */
	protected void clearSessionKey() {
		deviceAddress = "";
		DeviceCommand.encryptionEnabled = false;
		DeviceCommand.sessionKey = null;
	}

	protected String getSessionKey() {
		return deviceAddress;
	}

	/**
	 * Stores the hex key and turns on DeviceCommand encryption with its decoded bytes; the direct
	 * isSessionInitialized then reports true.
	 */
	protected void setSessionKey(String sessionKey) {
		this.deviceAddress = sessionKey;
		DeviceCommand.encryptionEnabled = true;
		DeviceCommand.sessionKey = HexUtil.toBytes(this.deviceAddress);
	}
	
	/**
	 * Static, so it changes the mode seen by every caller at once; it does not touch
	 * connectionState.
	 */
	protected static void setConnectionMode(BBDeviceController.ConnectionModeInternal connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}

	/**
	 * Returns the same value as getConnectionModeInternal.
	 */
	protected BBDeviceController.ConnectionModeInternal getConnectionMode2() {
		return connectionMode;
	}

	protected void setConnectionState(BBDeviceController.ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}

	protected BBDeviceController.ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * Sends one frame over the link for the current mode. A DeviceCommand first clears
	 * cardReadPending and ackReceived, so the reply to this frame starts with both flags false.
	 * Serial, USB and NONE report COMM_LINK_UNINITIALIZED and return true, so callers that report
	 * DEVICE_BUSY on false stay silent then. Otherwise the result comes from the link's own
	 * sendCommand.
	 */
	protected boolean sendCommand(BaseFrame frame) {
		if (frame instanceof DeviceCommand) {
			cardReadPending = false;
			ackReceived = false;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			return audioLink.sendCommand(frame);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			return bluetoothHelper.sendCommand(frame);
		} else {
			onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}

	/**
	 * Sends a CipherFrame whose second byte is 0x00; handleResponse uses this form to resend the
	 * pair command on classic Bluetooth.
	 */
	protected void sendSimpleCommand(byte firstByte) {
		sendCommand(new CipherFrame(firstByte, (byte) 0x00));
	}

	/**
	 * Same as sendSimpleCommand with second byte 0xf2; handleResponse uses it to resend the pair
	 * command on Bluetooth LE.
	 */
	protected void sendSubCommand(byte firstByte) { sendCommand(new CipherFrame(firstByte, (byte) 0xf2)); }

	// The second byte of a response carries its status code
	protected void handleResponse(CipherFrame frame) {
		// Dispatches a reply frame by its second byte. Most statuses also pass the frame to the
		// link's handleResponse, and a few first bytes get special results: 0x7e ends a cancel
		// check card, 0x5c an input amount enable or disable, and 0x68 a CAPK block, which
		// triggers the next block. Clearing ackReceived first means only an acknowledging status
		// leaves it set.
		ackReceived = false;

		// Every frame is dropped while a card read is pending, acknowledgements included.
		if (cardReadPending) {
			return;
		}

		// 0xf0 and 0xf2: the audio link gets retryCurrent with the frame's first byte and
		// Bluetooth gets acknowledge; the frame itself is not passed to the link's handleResponse.
		if (frame.getSecondByte() == (byte) 0xf0 || frame.getSecondByte() == (byte) 0xf2) {
			ackReceived = true;
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.retryCurrent(frame.getFirstByte());
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.acknowledge();
			}
		} else if (frame.getSecondByte() == (byte) 0xf1) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				// A 0xf1 reply counts only when it names the command the link is waiting on; a
				// reply for any other command is dropped without a callback.
				if (audioLink.getCurrentCommandCode() != frame.getFirstByte()) {
					return;
				}
				// For 0xf1, commands 0x7e and 0x5c report failure; any other command reports
				// CMD_NOT_AVAILABLE.
				if (frame.getFirstByte() == (byte)0x7e+0x00) {
					onReturnCancelCheckCardResult(false);
				} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
					if (amountInputEnabled) {
						onReturnEnableInputAmountResult(false);
					} else {
						onReturnDisableInputAmountResult(false);
					}
				} else {
					onError(Error.CMD_NOT_AVAILABLE, "");
				}
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				if (bluetoothHelper.getCurrentCommandCode() != frame.getFirstByte()) {
					return;
				}
				// Bluetooth also treats a 0xf1 reply to 'P' by sending the pair command again, in
				// the frame form that matches classic or LE.
				if (frame.getFirstByte() == (byte) 0x7e + 0x00) {
					onReturnCancelCheckCardResult(false);
				} else if (frame.getFirstByte() == (byte) 0x5c + 0x00) {
					if (amountInputEnabled) {
						onReturnEnableInputAmountResult(false);
					} else {
						onReturnDisableInputAmountResult(false);
					}
				} else if (frame.getFirstByte() == 'P') {
					if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
						sendSimpleCommand(BluetoothManager.pairCommand);
					} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
						sendSubCommand(BluetoothManager.pairCommand);
					}
				} else {
					onError(Error.CMD_NOT_AVAILABLE, "");
				}
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf3) {
			// 0xf3 reports TIMEOUT before the link sees the frame.
			onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf4) {
			// this status is ignored
		} else if (frame.getSecondByte() == (byte) 0xf5) {
			// 0xf5 reports the command's success result, or sends the next CAPK block for 0x68,
			// and then also reports a low battery, so one frame gives two callbacks.
			if (frame.getFirstByte() == (byte)0x7e+0x00) {
				onReturnCancelCheckCardResult(true);
			} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (frame.getFirstByte() == 0x68+0x00) {
				sendNextDataBlock();
			}

			onBatteryLow(BatteryStatus.LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf6) {
			// 0xf6 reports only a critically low battery; no command result is raised.
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf7) {
			// 0xf7 reports DEVICE_BUSY, which handleError also forwards to the OTA controller when
			// logEnabled is set.
			onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf8) {
			// 0xf8 and 0xf9 both become SessionError.INVALID_SESSION.
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf9) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else {
			// Any other status is a normal reply: the link sees it first, then 0x7e and 0x5c
			// report success and 0x68 continues the CAPK upload, one block per reply.
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
			if (frame.getFirstByte() == (byte)0x7e+0x00) {
				onReturnCancelCheckCardResult(true);
			} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (frame.getFirstByte() == 0x68+0x00) {
				sendNextDataBlock();
			}
		}
	}

	/**
	 * Forgets the stored amount, cashback, currency code and type; amountPending is left to the
	 * callers.
	 */
	protected void resetTransactionState() {
		amount = "0";
		cashbackText = "0";
		pendingTransactionType = null;
		currencyCode = "";
	}

	/**
	 * Builds the amount frame for command 0x04. Both amounts become twelve digits: the integer
	 * part is left-padded to 12 minus the exponent and the decimals right-padded to the exponent.
	 * Example: "12.5" with code "0840" at exponent 2 gives "0000000012" and "50", so
	 * "000000001250", bytes 00 00 00 00 12 50. Cashback follows the same way, then the two
	 * currency bytes and the type byte.
	 */
	protected void sendTransactionData() {
		String amount = this.amount;
		String cashbackAmount = this.cashbackText;
		String currencyCode = this.currencyCode;
		TransactionType transactionType = pendingTransactionType;
		// Codes missing from currencyExponents fall back to two decimals.
		int exponent = 2;

		if (currencyExponents.containsKey(currencyCode)) {
			exponent = currencyExponents.get(currencyCode);
		}

		int decimalPointPosAmount = amount.indexOf(".");
		String afterSplitIntegerAmount = amount;
		String afterSplitDecimalAmount = "";
		if (decimalPointPosAmount != -1) {
			afterSplitIntegerAmount = amount.substring(0, decimalPointPosAmount);
			afterSplitDecimalAmount = amount.substring(decimalPointPosAmount+1);
		}
		// A decimal part longer than the exponent is not cut, so the result would pass twelve
		// digits; setAmount's pattern keeps stored values within that limit.
		while (afterSplitIntegerAmount.length() < 12-exponent) {
			afterSplitIntegerAmount = "0" + afterSplitIntegerAmount;
		}
		while (afterSplitDecimalAmount.length() < exponent) {
			afterSplitDecimalAmount = afterSplitDecimalAmount + "0";
		}
		amount = afterSplitIntegerAmount+afterSplitDecimalAmount;

		int decimalPointPosCashback = cashbackAmount.indexOf(".");
		String afterSplitIntegerCashback = cashbackAmount;
		String afterSplitDecimalCashback = "";
		if (decimalPointPosCashback != -1) {
			afterSplitIntegerCashback = cashbackAmount.substring(0, decimalPointPosCashback);
			afterSplitDecimalCashback = cashbackAmount.substring(decimalPointPosCashback+1);
		}
		while (afterSplitIntegerCashback.length() < 12-exponent) {
			afterSplitIntegerCashback = "0" + afterSplitIntegerCashback;
		}
		while (afterSplitDecimalCashback.length() < exponent) {
			afterSplitDecimalCashback = afterSplitDecimalCashback + "0";
		}
		cashbackAmount = afterSplitIntegerCashback + afterSplitDecimalCashback;

		byte[] bAmount = HexUtil.toBytes(amount);
		byte[] bCashback = HexUtil.toBytes(cashbackAmount);
		ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

		// The currency code is checked as hex only after the amounts are converted; on failure
		// nothing is sent and the stored data is kept.
		if (!BarcodeEncoder.isValidHex(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] bCurrencyCode = HexUtil.toBytes(currencyCode);

		if (transactionType == TransactionType.GOODS) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// An inquiry sends six zero bytes for each amount, whatever was stored.
			byte[] bZeroAmount = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			byte[] bZeroCashback = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			dataBytes.write(bZeroAmount, 0, bZeroAmount.length);
			dataBytes.write(bZeroCashback, 0, bZeroCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x14);
		} else if (transactionType == TransactionType.VOID) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x5a);
		} else if (transactionType == TransactionType.REVERSAL) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x5b);
		}
		
		// Appends the exponent byte, the number of characters and each character's bytes.
		if (hasCurrencyCharacters && currencyCharacters != null) {
			dataBytes.write((byte)exponent);
			dataBytes.write((byte)currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] bCurrencyCharacter = CurrencyData.characterBytes.get(currencyCharacters[i]);
				dataBytes.write(bCurrencyCharacter, 0, bCurrencyCharacter.length);
			}
		}

		// amountPending and the stored data are cleared after the frame is handed to sendCommand,
		// whether or not the send succeeded, so each stored amount goes out once.
		DeviceCommand command = new DeviceCommand((byte) 0x04, dataBytes.toByteArray());
		sendCommand(command);
		amountPending = false;
		resetTransactionState();
	}

	/**
	 * Sends the next part of otaImage under command 0x42: 80-byte chunks on Bluetooth LE and 240
	 * otherwise. Each frame holds the header, total chunks, the 1-based chunk number and the data.
	 * Example: 500 bytes at 240 give chunks of 240, 240 and 20 with a total of 3. Once blockIndex
	 * passes the end it returns without sending. The send runs on a new thread.
	 */
	protected void sendFirmwareChunk() {
		final int chunkSize;
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			chunkSize = 80;
		} else {
			chunkSize = 240;
		}

		final int chunkSizeToUse;
		if (blockIndex * chunkSize + chunkSize > otaImage.length) {
			chunkSizeToUse = otaImage.length - blockIndex * chunkSize;
		} else {
			chunkSizeToUse = chunkSize;
		}

		if (chunkSizeToUse <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkSizeToUse];
		System.arraycopy(otaImage, blockIndex * chunkSize, chunk, 0, chunk.length);

		// The queue is reset on the calling thread before the worker starts.
		commandQueue.reset();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
				dataBytes.write(commandHeader);
				// ByteArrayOutputStream.write keeps only the low eight bits, so totals and chunk
				// numbers above 255 wrap.
				dataBytes.write((int) Math.ceil(otaImage.length / (double) chunkSize));
				// blockIndex is incremented on the worker thread; the offset used above came from
				// its value before that.
				dataBytes.write(++blockIndex);
				dataBytes.write(chunk, 0, chunkSizeToUse);

				if (!sendCommand(new DeviceCommand((byte) 0x42, dataBytes.toByteArray()))) {
					onError(BBDeviceController.Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	/**
	 * The CAPK counterpart of sendFirmwareChunk: 240-byte chunks of keyData under command 0x68,
	 * with the same header, total and 1-based block number layout. handleResponse calls it again
	 * on each reply to 0x68, so a 300-byte TLV goes out as 240 bytes then 60. In device mode the
	 * worker reports CMD_NOT_AVAILABLE and sends nothing.
	 */
	protected void sendNextDataBlock() {
		final int chunkSize = 240;
		final int chunkSizeToUse;
		if (blockIndex * chunkSize + chunkSize > keyData.length) {
			chunkSizeToUse = keyData.length - blockIndex * chunkSize;
		} else {
			chunkSizeToUse = chunkSize;
		}

		if (chunkSizeToUse <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkSizeToUse];
		System.arraycopy(keyData, blockIndex * chunkSize, chunk, 0, chunk.length);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The device mode check runs on the worker thread, after the chunk was already
				// copied.
				if (isBbDeviceMode) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}

				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

				dataBytes.write(commandHeader);
				dataBytes.write((int) Math.ceil(keyData.length / (double) chunkSize));
				dataBytes.write(++blockIndex);
				dataBytes.write(chunk, 0, chunkSizeToUse);

				// Unlike sendFirmwareChunk, the queue reset happens on the worker thread, just
				// before the send.
				commandQueue.reset();

				if (!sendCommand(new DeviceCommand((byte) 0x68, dataBytes.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();

	}

	/**
	 * Handles an incoming DeviceCommand. Frames are dropped while a card read is pending. If the
	 * frame is not for the queue's last command, or its second byte is 0x00, the link's pending
	 * command is cleared before the queue processes the frame.
	 */
	protected void onCommandReceived(DeviceCommand msg) {
		if (cardReadPending) {
			return;
		}

		if (commandQueue.getLastCommand() != msg.getFirstByte() || msg.getSecondByte() == (byte)0x00) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.clearPending();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.clearPending();
			}
		}
		commandQueue.handleMessage(msg);
	}

	/**
	 * Compares expected with actual as unsigned bytes over expected's length and returns 1, -1 or
	 * 0 at the first difference. A null expected gives -1 and an empty one gives 0; actual must be
	 * at least as long as expected. Example: 03 40 against 03 38 returns 1 at the second byte, so
	 * pendingData 03 40 meets the 0338 threshold while 03 21 does not.
	 */
	protected static int compareBytes(final byte[] expected, final byte[] actual) {
		if (expected == null) {
			return -1;
		}
		int result;
		for (int i=0; i<expected.length; i++) {
			result = ((int)expected[i] & 0x000000ff) > ((int)actual[i] & 0x000000ff) ? 1 : ((int)expected[i] & 0x000000ff) < ((int)actual[i] & 0x000000ff) ? -1 : 0;
			if (result == 1) {
				return 1;
			} else if (result == -1) {
				return -1;
			}
		}
		return 0;
	}

	protected void onReady() {
	}

	/**
	 * Posts the device list to the listener unchanged; BarcodeEncoder.describe formats it only for
	 * the log.
	 */
	protected void onBTReturnScanResults2(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + BarcodeEncoder.describe(foundDevices));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	/**
	 * Clears the session and the command tracker before telling the listener, so the new link
	 * starts with no pending command.
	 */
	protected void onBTClassicConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	/**
	 * Sends a disconnect message to the OTA controller when present, resets device mode,
	 * connection mode, stored amount, session and tracker, then tells the listener. Any Throwable
	 * from the OTA controller is swallowed, so its absence or failure does not stop the cleanup.
	 * The OTA Runnable is posted first and so runs before the listener's.
	 */
	protected void onBTClassicDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (2)");
		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}
		isBbDeviceMode = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected void onBTScanStopped2() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	protected void onBTScanTimeout2() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	/**
	 * Same as the classic connect callback, for a Bluetooth LE link.
	 */
	protected void onBTLeConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	/**
	 * Same cleanup as the classic disconnect, with a Bluetooth LE message to the OTA controller.
	 */
	protected void onBTLeDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (4)");
		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}
		isBbDeviceMode = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	/**
	 * The engine lost its Bluetooth link, which was in the given state. The state goes back to
	 * IDLE, and a link that was connected is reported as a Bluetooth disconnect.
	 */
	protected void onConnectionLost(ConnectionState lostState) {
		setConnectionState(ConnectionState.IDLE);
		if (lostState == ConnectionState.CONNECTED) {
			onBTClassicDisconnected();
		}
	}

	/*
	 * The Bluetooth LE link reports through these three: found devices, a failure and a disconnect.
	 */
	protected void notifyDevicesFound(List<BluetoothDevice> foundDevices) {
		onBTReturnScanResults2(foundDevices);
	}

	protected void notifyError(Error errorState, String errorMessage) {
		onError(errorState, errorMessage);
	}

	protected void notifyDisconnected() {
		onBTLeDisconnected();
	}

	/**
	 * Posts an empty Runnable, which only takes a turn on the main thread.
	 */
	protected void postEmptyCallback() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * Unlike USB, a serial connect leaves connectionState unchanged.
	 */
	protected void onSerialConnected() {
		Logger.log("[BBDeviceController] [onSerialConnected]");
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	/**
	 * Resets device mode, session and tracker but leaves connectionMode at SERIAL and keeps the
	 * stored amount; stopSerial is what returns the mode to NONE.
	 */
	protected void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		isBbDeviceMode = false;
		resetSession2();
		responseTracker.reset();

		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	/**
	 * Marking the link CONNECTED is what lets stopUsb proceed.
	 */
	protected void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		setConnectionState(ConnectionState.CONNECTED);
		resetSession2();
		responseTracker.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	/**
	 * Returns the state to IDLE but leaves connectionMode at USB and keeps the stored amount.
	 */
	protected void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");
		isBbDeviceMode = false;
		setConnectionState(ConnectionState.IDLE);
		resetSession2();
		responseTracker.reset();

		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	/**
	 * Reports the result with no card data.
	 */
	protected void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		responseTracker.reset();
		onReturnCheckCardResult(cardStatus, null);
	}

	/**
	 * The 100 ms pause for an inserted or swiped card runs inside the posted Runnable on the main
	 * thread, so it also holds back every callback queued behind it.
	 */
	protected void onReturnCheckCardResult(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus + ", decodeData : " + decodeData);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				// short delay before reporting an inserted or swiped card
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}


    /**
     * Returns the result of cancelling check card.
     *
     * @param isSuccess
     *            indicates whether the cancelling is successful
     */
    protected void onReturnCancelCheckCardResult(final boolean isSuccess) {
        // handleResponse calls this with false for a 0xf1 reply to command 0x7e and with true for
        // a success reply.
        Logger.debug("[BBDeviceController] [onReturnCancelCheckCardResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnCancelCheckCardResult(isSuccess);
            }
        });

    }

    /**
     * When bluetoothReady is set, the given table gains an isNewProtocol entry and goes to the OTA
     * controller instead of the listener, and any Throwable there is reported as UNKNOWN.
     * Otherwise the listener receives the table unchanged.
     */
    protected void onReturnDeviceInfo(final Hashtable<String, String> deviceInfoTable) {
        Logger.debug("[BBDeviceController] [onReturnDeviceInfo] deviceInfoTable : " + deviceInfoTable);
        responseTracker.reset();
        if (bluetoothReady) {
            try {
                deviceInfoTable.put("isNewProtocol", "" + isBbDeviceMode);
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
        // Only logs and clears the tracker; no listener method receives the logs.
        Logger.debug("[BBDeviceController] [onReturnEmvTransactionLog] transactionLogs : " + logs);
        responseTracker.reset();
    }

    /**
     * Returns the EMV load log
     *
     * @param loadLogs the EMV load log
     */
    protected void onReturnEmvLoadLog(String[] loadLogs) {
        // Only logs and clears the tracker; no listener method receives the load logs.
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
        // The extra data is logged but only the result reaches the listener.
        Logger.debug("[BBDeviceController] [onReturnTransactionResult] transResult : " + transactionResult
                + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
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
        // Pauses 100 ms on the main thread before the listener call, delaying anything queued
        // behind it.
        Logger.debug("[BBDeviceController] [onReturnAmountConfirmResult] isConfirmed : " + isConfirmed);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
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
        // Only logs and clears the tracker; the balance does not reach the listener.
        Logger.debug("[BBDeviceController] [onReturnEmvCardBalance] isSuccess : " + isSuccess + ",  tlv : " + tlv);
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
        // One reply serves both getEmvCardData and getEmvCardNumber; connectedFlag, set by
        // whichever was called last, picks the listener method.
        Logger.debug("[BBDeviceController] [onReturnEmvCardDataResult] isSuccess : " + isSuccess + ", tlv : " + tlv);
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
                    // For a card number, the TLV is decoded and its maskedPAN cleaned: each f or F
                    // becomes X and trailing X are removed. Example: 123456ffffff7890ff becomes
                    // 123456XXXXXX7890. A failed read or a missing maskedPAN reports false with an
                    // empty string.
                    if (!isSuccess) {
                        listener.onReturnEmvCardNumber(false, "");
                    } else {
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
        // BarcodeEncoder.encodeCapkList formats the list only for the log.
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
        // A removal passes through here. With the tracker in REMOVE_CAPK, an empty location
        // reports removal failure; otherwise a placeholder key is written to that location through
        // updateCAPKInternal and the tracker stays in REMOVE_CAPK, so onReturnUpdateCAPKResult
        // reports the outcome as a removal. Outside a removal the location goes straight to the
        // listener.
        if (responseTracker.getCommandType() == CommandState.CommandType.REMOVE_CAPK) {
            if (location.equalsIgnoreCase("")) {
                onReturnRemoveCAPKResult(false);
                return;
            }
            // removing a CAPK overwrites its location with a placeholder key
            CAPK byteCapk = new CAPK();
            // Fixed placeholder fields; the direct updateCAPKInternal checks format and checksum,
            // so these values and the checksum string must be changed together.
            byteCapk.location = location;
            byteCapk.rid = "0000000000";
            byteCapk.index = "01";
            byteCapk.exponent = "03";
            byteCapk.size = "0008";
            byteCapk.modulus = "00";
            byteCapk.checksum = "9289F9BACC19CAAEB62EBB060E2DF0BA82D2EDE2";
            responseTracker.setCommandType(CommandState.CommandType.REMOVE_CAPK, 1);
            updateCAPKInternal(byteCapk);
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
        // During a removal the update result is reported as the removal result instead.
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
        // Only logs and clears the tracker; the card number does not reach the listener.
        Logger.debug("[BBDeviceController] [onReturnMagStripeCardNumber] checkCardResult : " + checkCardResult + ", cardNumber : " + cardNumber);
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
        // Only logs and clears the tracker.
        Logger.debug("[BBDeviceController] [onReturnViposBatchExchangeApduResult] data : " + data);
        responseTracker.reset();
    }

    /**
     * Returns the response data of ViPOS exchange APDU command.
     *
     * @param apdu
     *            APDU response
     */
    protected void onReturnViposExchangeApduResult(String apdu) {
        // Only logs and clears the tracker.
        Logger.debug("[BBDeviceController] [onReturnViposExchangeApduResult] apdu : " + apdu);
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
        // The tags asked for by readTerminalSetting are read from the tracker before it is reset.
        // With several tags each gets the same value on SUCCESS or the same status otherwise; with
        // one, the whole upper-cased request is the key; with none recorded the key is "Unknown
        // DOL". Example: request 9f1a, SUCCESS, value 0840 gives {9F1A=0840}. The result goes
        // through onReturnReadTerminalSettingResult, which posts again, so the listener runs a
        // turn later.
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
                if (!tagValues.equalsIgnoreCase("")) {
                    List<String> tagList = BarcodeEncoder.splitTags(tagValues);
                    if (tagList.size() > 1) {
                        Hashtable<String, Object> dataTable = new Hashtable<String, Object>();
                        for (int i=0; i<tagList.size(); i++) {
                            if (status == TerminalSettingStatus.SUCCESS) {
                                dataTable.put(tagList.get(i).toUpperCase(), settingValue);
                            } else {
                                dataTable.put(tagList.get(i).toUpperCase(), status);
                            }
                        }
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
    


    protected void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
        Logger.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
            }
        });
    }

    protected void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }
    
    protected void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    protected void onPrintDataCancelled() {
        Logger.log("[BBDeviceController] [onPrintDataCancelled]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    protected void onPrintDataEnd() {
        Logger.log("[BBDeviceController] [onPrintDataEnd]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }

    /**
     * Only a listener that also implements ExtendedController.ExtendedListener hears this; for any
     * other the result is dropped after the tracker is cleared.
     */
    protected void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).onReturnKeyExchangeResult(isSuccess, data);
                }
            }
        });
    }

    protected void onRequestPanConfirm() {
        Logger.log("[BBDeviceController] [onRequestPanConfirm]");
        responseTracker.reset();
    }


    protected void onReturnPanConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
        responseTracker.reset();
    }

    /**
     * Reaches only a listener that also implements ExtendedController.ExtendedListener.
     */
    protected void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String ,String> data) {
        Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).onReturnInjectMasterKeyResult(isSuccess, data);
                }
            }
        });
    }

    /**
     * Reaches only a listener that also implements ExtendedController.ExtendedListener.
     */
    protected void onReturnIntegrityCheckResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).onReturnIntegrityCheckResult(isSuccess);
                }
            }
        });
    }

    /**
     * Posts an empty Runnable; no listener method receives this result.
     */
    protected void onReturnDisableInjectMasterKey(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * If setAmount already stored a transaction type, the amount frame goes out at once. Otherwise
     * amountPending is set and the listener is asked; its later direct setAmount then sends
     * immediately.
     */
    protected void onRequestSetAmount() {
        Logger.log("[BBDeviceController] [onRequestSetAmount]");
        responseTracker.reset();
        if (pendingTransactionType != null) {
            sendTransactionData();
        } else {
            amountPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }
    }

    protected void onRequestSelectApplication(final ArrayList<String> appList) {
        Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        responseTracker.reset();

        // Records the list size so the direct selectApplication can range-check its index.
        appCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    protected void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    /**
     * Answers the reader itself with connectivity true, on the main thread; the listener is not
     * asked.
     */
    protected void onRequestCheckServerConnectivity() {
        Logger.log("[sendServerConnectivity]" + " [onRequestCheckServerConnectivity]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendServerConnectivity(true);
            }
        });
    }

    protected void onRequestOnlineProcess(final String tlv) {
        Logger.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    protected void onRequestTerminalTime() {
        Logger.log("[BBDeviceController] [onRequestTerminalTime]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    protected void onRequestDisplayText(final DisplayText displayText) {
        Logger.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    protected void onRequestDisplayAsterisk(final int numofAsterisk) {
        Logger.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numofAsterisk);
            }
        });
    }
    
    protected void onRequestDisplayLEDIndicator(final ContactlessStatus status) {
        Logger.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(status);
            }
        });
    }
    
    
    protected void onRequestProduceAudioTone(final ContactlessStatusTone tone) {
        Logger.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(tone);
            }
        });
    }
    
    protected void onRequestClearDisplay() {
        Logger.log("[BBDeviceController] [onRequestClearDisplay]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }


    /**
     * Only logs and clears the tracker.
     */
    protected void onRequestReferProcess(String pan) {
        Logger.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
        responseTracker.reset();
    }

    /**
     * Only logs and clears the tracker.
     */
    protected void onRequestAdviceProcess(String resultTable) {
        Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
        responseTracker.reset();
    }

    protected void onRequestFinalConfirm() {
        Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    /**
     * Only logs and clears the tracker.
     */
    protected void onRequestVerifyID(String reserved) {
        Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + reserved);
        responseTracker.reset();
    }

    protected void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    protected void onWaitingReprintOrPrintNext() {
        Logger.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    protected void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }
        });
    }


    /**
     * Leaves responseTracker alone, so a battery warning raised by handleResponse next to another
     * result does not end tracking of the pending command.
     */
    protected void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    /**
     * Only logs; nothing reaches the listener.
     */
    protected void onBTv2DeviceNotFound() {
        Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    /**
     * Leaves the tracker alone; direct-route commands call this instead of sending when the
     * headset check fails.
     */
    protected void onNoAudioDeviceDetected() {
        Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    protected void onDeviceHere(final boolean isHere) {
        Logger.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    protected void onAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
        // The tracker is cleared only in AUDIO mode, so a headset event does not disturb a command
        // pending on another link.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            responseTracker.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    protected void onAudioDeviceUnplugged() {
        Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            responseTracker.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }


    protected void onSessionInitialized() {
        Logger.log("[BBDeviceController] [onSessionInitialized]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    /**
     * When logEnabled is set, each session error value posts its own message to the OTA controller
     * before the listener call, and failures there are swallowed.
     */
    protected void onSessionError(final SessionError sessionError, final String errorMessage) {
        Logger.log("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        responseTracker.reset();
        if (logEnabled) {
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_SESSION) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }
        });
    }

    /**
     * Errors raised through here always clear the tracker.
     */
    protected void onError(Error errorState, String errorMessage) {
        handleError(errorState, errorMessage, false);
    }

    /**
     * With fromSlaveDevice true the tracker is kept; the busy checks pass true so the command
     * already in flight stays tracked. The link failures listed below return state and mode to
     * IDLE and NONE before the listener hears the error.
     */
    protected void handleError(Error errorState, String errorMessage, boolean fromSlaveDevice) {
        Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        if (fromSlaveDevice == false) {
            responseTracker.reset();
        }
        if (logEnabled) {
            if (errorState == Error.COMM_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CRC_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.DEVICE_BUSY) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.INPUT_INVALID) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.UNKNOWN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CMD_NOT_AVAILABLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.TIMEOUT) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        // These errors end a start or connect attempt, so resetting here lets a later start call
        // be accepted from NONE.
        if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                errorState == Error.USB_NOT_SUPPORTED ||
                errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                errorState == Error.BTV4_NOT_SUPPORTED ||
                errorState == Error.FAIL_TO_START_AUDIO ||
                errorState == Error.FAIL_TO_START_BT ||
                errorState == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
            setConnectionMode(ConnectionModeInternal.NONE);
        }

        final Error finalErrorState = errorState;
        final String finalErrorMessage = errorMessage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalErrorState, finalErrorMessage);
            }
        });
    }

    /**
     * Progress goes to the listener without clearing the tracker.
     */
    protected void onAudioAutoConfigProgressUpdate(final double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }
        });

    }

    protected void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }
        });
    }

    protected void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }
        });
    }


    protected void onBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
        responseTracker.reset();
    }

    protected void onOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
        responseTracker.reset();
    }

    protected void onPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    protected void onPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void onDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void onEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    /**
     * Runs the disconnect or stop that matches the mode on the main thread; in NONE it does
     * nothing.
     */
    protected void onRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }

	protected void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		});
	}

	protected void onReturnNfcDetectCardResult(final NfcDetectCardResult nfcDetectCardResult, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnNfcDetectCardResult] nfcDetectCardResult : " + nfcDetectCardResult + ", data : " + data);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnNfcDetectCardResult(nfcDetectCardResult, data);
			}
		});
	}

	protected void onReturnControlLEDResult(final boolean isSuccess, final String errorMessage) {
		Logger.debug("[BBDeviceController] [onReturnControlLEDResult] isSuccess : " + isSuccess + ", errorMessage : " + errorMessage);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnControlLEDResult(isSuccess, errorMessage);
			}
		});
	}

	public void onReturnVasResult (final VASResult result, final Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [onReturnVasResult] result : " + result + ", data : " + data);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnVasResult(result, data);
			}
		});
	}

	protected void onRequestStartEmv() {
		Logger.debug("[BBDeviceController] [onRequestStartEmv]");
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestStartEmv();
			}
		});
	}

	protected void onReversalDataDetected() {
		Logger.debug("[BBDeviceController] [onReversalDataDetected]");
		responseTracker.reset();
	}

	protected void requestPhonePinEntry() {
		Logger.debug("[BBDeviceController] [onRequestPinEntry]");
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onRequestPinEntry(PinEntrySource.PHONE);
			}
		});
	}

	protected void onBarcodeReaderConnected() {
		Logger.debug("[BBDeviceController] [onBarcodeReaderConnected]");
		handler.post(new Runnable() {
			public void run() {
				listener.onBarcodeReaderConnected();
			}
		});
	}

	protected void onBarcodeReaderDisconnected() {
		Logger.debug("[BBDeviceController] [onBarcodeReaderDisconnected]");
		handler.post(new Runnable() {
			public void run() {
				listener.onBarcodeReaderDisconnected();
			}
		});
	}

	protected void onReturnBarcode(final String barcode) {
		Logger.debug("[BBDeviceController] [onReturnBarcode] barcode : " + barcode);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onReturnBarcode(barcode);
			}
		});
	}

	/**
	 * Posts an empty Runnable; the message itself is not used.
	 */
	protected void ignoreMessage(String message) {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * This method creates and returns a BBDeviceController instance.
	 *
	 * @param context is the Context used to create a BBDeviceController instance. It must not be null when no instance exists yet.
	 * @param listener is the BBDeviceControllerListener used by the BBDeviceController instance. The BBDeviceControllerListener must not be null.
	 * @return a BBDeviceController instance.
	 */
	public static BBDeviceController getInstance(Context context, BBDeviceControllerListener listener) {
		// The listener is required on every call and replaces the current one when an instance
		// exists, so later callbacks go to the newest listener. Context is required only on the
		// first call. The audio relay and controller are rebuilt here if releaseBBDeviceController
		// cleared them.
		Logger.debug("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

		if (listener == null) {
			throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
		}

		if (instance == null) {
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}

			instance = new BBDeviceController(context, listener);
		} else {
			BBDeviceController.listener = listener;
		}

		if (audioCallback == null) {
			audioCallback = new ControllerEventRelay(instance);
		}
		if (audioController == null) {
			audioController = EmvSwipeController.getInstance(context, audioCallback);
		}

		return instance;
	}

	/**
	 * This method releases the device resources used by the BBDeviceController. It does not set the current BBDeviceController instance to null.
	 */
	public void releaseBBDeviceController() {
		// Stops any device handler link, releases the audio controller, then clears the audio
		// references and sets mode NONE. The instance, listener, Bluetooth helper and command
		// queue stay, and connectionState is not changed.
		Logger.debug("[BBDeviceController] [releaseBBDeviceController]");

		if (activeDeviceHandler != null) {
			stopConnection();
		}
		if (audioController != null) {
			if (audioController instanceof EmvSwipeController) {
				audioController.release();
			} else {
				audioController.stopAudio();
			}
			audioController = null;
		}
		audioCallback = null;
		setConnectionMode(ConnectionModeInternal.NONE);
	}

	/**
	 * This method gets the device information.
	 */
	public void getDeviceInfo() {
		// The direct route clears bluetoothReady so the reply reaches the listener, resets the
		// queue and sends command 8 with the header byte.
		Logger.debug("[BBDeviceController] [getDeviceInfo]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getDeviceInfo();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getDeviceInfo();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			commandQueue.reset();
			bluetoothReady = false;
			sendCommand(new DeviceCommand((byte) 8, new byte[] {commandHeader}));
		}
	}

	/**
	 * No direct route; CMD_NOT_AVAILABLE is reported.
	 */
	protected void getKsn() {
		Logger.debug("[BBDeviceController] [getKsn]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getKsn();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getKsn();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * This method sets the amount data.
	 *
	 * @param data a Hashtable holding the keys amount, cashbackAmount, currencyCode, transactionType and currencyCharacters.
	 * @return false if the amount is invalid, true otherwise.
	 */
	public boolean setAmount(Hashtable<String, Object> data) {
		// On the audio and device routes the caller's table is changed in place: transactionType
		// is replaced by the route's own enum, and currencyCharacters is removed for audio or
		// converted in device mode. A wrong type or missing mapping is INPUT_INVALID and returns
		// false. The direct route reads the values out and calls the string overload; a wrong type
		// there leaves that value at its default.
		Logger.debug("[BBDeviceController] [setAmount] data : " + BarcodeEncoder.describe(data));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data.containsKey("transactionType")) {
				TransactionType transactionType;
				try {
					transactionType = (TransactionType)data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				EmvSwipeController.TransactionType mappedValue = EnumConverter.toInternalTransactionType(transactionType);
				if (mappedValue != null) {
					data.put("transactionType", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
			}
			if (data.containsKey("currencyCharacters")) {
				data.remove("currencyCharacters");
			}
			return audioController.setAmount(data);
		} else if (isBbDeviceMode) {
			if (data.containsKey("transactionType")) {
				TransactionType transactionType;
				try {
					transactionType = (TransactionType)data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				DeviceCallback.TransactionType mappedValue = BarcodeEncoder.toDevice(transactionType);
				if (mappedValue != null) {
					data.put("transactionType", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
			}
			if (data.containsKey("currencyCharacters")) {
				CurrencyCharacter[] currencyCharacters;
				try {
					currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
				DeviceCallback.CurrencyCharacter[] mappedValue = BarcodeEncoder.toDeviceCurrencyCharacters(currencyCharacters);
				if (mappedValue != null) {
					data.put("currencyCharacters", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
			}
			return activeDeviceHandler.setAmount(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return true;
			}

			String amount = "";
			try {amount = (String)data.get("amount");} catch (Exception e) {}

			String cashbackAmount = "";
			try {cashbackAmount = (String)data.get("cashbackAmount");} catch (Exception e) {}

			String currencyCode = "";
			try {currencyCode = (String)data.get("currencyCode");} catch (Exception e) {}

			TransactionType transactionType = null;
			try {transactionType = (TransactionType)data.get("transactionType");} catch (Exception e) {}

			CurrencyCharacter[] currencyCharacters = null;
			try {currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");} catch (Exception e) {}

			return setAmount(amount, cashbackAmount, currencyCode, transactionType, currencyCharacters);
		}
	}

	/**
	 * This method sets the amount data.
	 *
	 * @param amount is the amount, with decimal point if applicable. A "," is treated as a decimal point.
	 * @param cashbackAmount is the cashback amount, with decimal point if applicable. null or empty string is treated as 0 amount.
	 * @param currencyCode is the currency code.
	 * @param transactionType is the required transaction type.
	 * @param currencyCharacters is the one to three characters to be displayed for the currency.
	 * @return false if the amount is invalid, true otherwise.
	 */
	public boolean setAmount(String amount, String cashbackAmount, String currencyCode, TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
		// Direct route: validates and stores the amount, then sends it at once if the reader
		// already asked, or sends command 124 and waits for onRequestSetAmount; returns true once
		// stored. The audio and device routes pass the values on without these checks.
		Logger.debug("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + BarcodeEncoder.currencyCharactersToString(currencyCharacters));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioController.setAmountDetails(amount, cashbackAmount, currencyCode, EnumConverter.toInternalTransactionType(transactionType));
		} else if (isBbDeviceMode) {
			Hashtable<String , Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			DeviceCallback.TransactionType mappedTransactionType = BarcodeEncoder.toDevice(transactionType);
			if (mappedTransactionType != null) {
				data.put("transactionType", mappedTransactionType);
			} else {
				onError(Error.INPUT_INVALID, "");
				return false;
			}
			if (currencyCharacters != null) {
				data.put("currencyCharacters", BarcodeEncoder.toDeviceCurrencyCharacters(currencyCharacters));
			}
			return activeDeviceHandler.setAmount(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return true;
			}

			// Missing or empty amounts count as zero, and a comma is taken as the decimal point,
			// so "1,50" becomes "1.50".
			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// Example: "840" becomes "0840", which must decode to exactly two bytes; five or more
			// digits fail.
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			try {
				if (HexUtil.toBytes(currencyCode).length != 2) {
					onError(Error.INPUT_INVALID, "");
					return false;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return false;
			}

			if (transactionType == null) {
				onError(Error.INPUT_INVALID, "");
				return false;
			}

			// Only codes present in currencyExponents are accepted; others are INPUT_INVALID.
			if (currencyExponents.containsKey(currencyCode)) {
				int currencyExponent = currencyExponents.get(currencyCode);

				if (currencyCharacters != null) {
					if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
						onError(Error.INPUT_INVALID, "");
						return false;
					}
				}

				String amountRegEx;
				// The pattern limits the integer part to 12 minus the exponent digits and the
				// decimals to the exponent. At exponent 2 it is \d{1,10}(\.\d{1,2})?, so "12.5"
				// passes while "12.505" and ".5" fail; at exponent 0 only digits are allowed.
				if (currencyExponent > 0) {
					amountRegEx = "\\d{1," + (12 - currencyExponent) + "}(\\.\\d{1," + currencyExponent + "})?";
				} else {
					amountRegEx = "\\d{1,12}";
				}
				if (!Pattern.matches(amountRegEx, amount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double amountDouble = Double.parseDouble(amount);

				if (!Pattern.matches(amountRegEx, cashbackAmount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double cashbackAmountDouble = Double.parseDouble(cashbackAmount);

				// These types need a positive amount and no cashback; CASHBACK needs a positive
				// cashback; other types have no amount rule here.
				if (transactionType == TransactionType.GOODS || transactionType == TransactionType.SERVICES || transactionType == TransactionType.TRANSFER || transactionType == TransactionType.PAYMENT || transactionType == TransactionType.REFUND) {
					if (amountDouble <= 0 ) {
						onError(Error.INPUT_INVALID, "");
						return false;
					} else if (cashbackAmountDouble > 0 ) {
						onError(Error.CASHBACK_NOT_SUPPORTED, "");
						return false;
					}
				} else if (transactionType == TransactionType.CASHBACK) {
					if (cashbackAmountDouble <= 0 ) {
						onError(Error.INPUT_INVALID, "");
						return false;
					}
				}

				// Zero values are stored as "0", so "0.00" is kept as "0".
				BBDeviceController.amount = (amountDouble == 0) ? "0" : amount;
				BBDeviceController.cashbackText  = (cashbackAmountDouble == 0) ? "0" : cashbackAmount;
				BBDeviceController.currencyCode = currencyCode;
				BBDeviceController.pendingTransactionType = transactionType;
				BBDeviceController.currencyCharacters = currencyCharacters;

				// If the reader is already waiting, the data goes now; otherwise command 124 is
				// sent and the stored data waits for onRequestSetAmount.
				if (amountPending) {
					sendTransactionData();
				} else {
					commandQueue.reset();
					if (!sendCommand(new DeviceCommand((byte) 124, new byte[] {commandHeader}))) {
						onError(Error.DEVICE_BUSY, "");
					}
				}
				return true;
			} else {
				onError(Error.INPUT_INVALID, "");
				return false;
			}
		}
	}

	/**
	 * This method cancels the setting of the amount.
	 */
	public void cancelSetAmount() {
		// Direct route: drops the stored amount, clears amountPending, then sends command 4 with
		// 0xf4.
		Logger.debug("[BBDeviceController] [cancelSetAmount]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelSetAmount();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelSetAmount();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			amountPending = false;
			amount = "0";
			cashbackText = "0";
			currencyCode = "";
			pendingTransactionType = null;
			if (!sendCommand(new DeviceCommand((byte) 4, new byte[] {(byte) 0xf4}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method checks for a card.
	 *
	 * @param data a Hashtable that may hold the keys checkCardMode (default is {@link CheckCardMode#SWIPE_OR_INSERT}), checkCardTimeout, orderID, randomNumber, encPinKey, encDataKey, encMacKey, amount, data and qrCodeData.
	 */
	public void checkCard(Hashtable<String, Object> data) {
		// The audio route turns null data into an empty table, defaults the mode to
		// SWIPE_OR_INSERT and changes the caller's table in place. Device mode copies the known
		// keys into a new table. The direct route sends command 122 with the header and a mode
		// byte.
		Logger.debug("[BBDeviceController] [checkCard] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if (data == null) {
				data = new Hashtable<String, Object>();
			}
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode)data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				EmvSwipeController.CardInputMode mappedValue = EnumConverter.toInternalCheckCardMode(checkCardMode);
				if (mappedValue != null) {
					data.put("checkCardMode", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				data.put("checkCardMode", EmvSwipeController.CardInputMode.SWIPE_OR_INSERT);
			}
			audioController.checkCard(data);
		} else if (isBbDeviceMode) {
			// Only the listed keys are copied, so any other key the caller adds is dropped and the
			// caller's table is left unchanged.
			Hashtable<String , Object> dict = new Hashtable<String , Object>();
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode)data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				DeviceCallback.CheckCardMode mappedValue = BarcodeEncoder.toDevice(checkCardMode);
				if (mappedValue != null) {
					dict.put("checkCardMode", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				dict.put("checkCardMode", DeviceCallback.CheckCardMode.SWIPE_OR_INSERT);
			}
			if (data.containsKey("checkCardTimeout")) {
				dict.put("checkCardTimeout", data.get("checkCardTimeout"));
			}
			if (data.containsKey("orderID")) {
				dict.put("orderID", data.get("orderID"));
			}
			if (data.containsKey("randomNumber")) {
				dict.put("randomNumber", data.get("randomNumber"));
			}
			if (data.containsKey("encPinKey")) {
				dict.put("encPinKey", data.get("encPinKey"));
			}
			if (data.containsKey("encDataKey")) {
				dict.put("encDataKey", data.get("encDataKey"));
			}
			if (data.containsKey("encMacKey")) {
				dict.put("encMacKey", data.get("encMacKey"));
			}
			if (data.containsKey("amount")) {
				dict.put("amount", data.get("amount"));
			}
			if (data.containsKey("data")) {
				dict.put("data", data.get("data"));
			}
			if (data.containsKey("qrCodeData")) {
				dict.put("qrCodeData", data.get("qrCodeData"));
			}
			activeDeviceHandler.checkCard(dict);
		} else {
			// The direct route reads the mode from data, so data must be non-null here.
			CheckCardMode checkCardMode;
			try {
				checkCardMode = (CheckCardMode)data.get("checkCardMode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			// Cleared first, so a mode other than the three handled below leaves it null.
			this.checkCardMode = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(commandHeader);
			// SWIPE_OR_INSERT sends only the header, SWIPE adds 0x2 and INSERT 0x1; every other
			// mode also sends only the header.
			switch (checkCardMode) {
				case SWIPE_OR_INSERT: {
					this.checkCardMode = checkCardMode;
				} break;
				case SWIPE: {
					this.checkCardMode = checkCardMode;
					out.write(0x2);
				} break;
				case INSERT: {
					this.checkCardMode = checkCardMode;
					out.write(0x1);
				} break;
				default:
					break;
			}
			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 122, out.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method starts checking for a card swipe.
	 */
	public void startSwipe() {
		// The direct route sends command -6, that is 0xFA, with the header byte; device mode uses
		// checkCard with SWIPE.
		Logger.debug("[BBDeviceController] [startSwipe]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.startSwipe();
		} else if (isBbDeviceMode) {
			Hashtable<String , Object> dict = new Hashtable<String , Object>();
			dict.put("checkCardMode", DeviceCallback.CheckCardMode.SWIPE);
			activeDeviceHandler.checkCard(dict);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) -6, new byte[] {commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This method attempts to cancel the check card operation.
	 */
	public void cancelCheckCard() {
		// The direct route sends command 126, that is 0x7e, with no payload; handleResponse routes
		// its reply to onReturnCancelCheckCardResult.
		Logger.debug("[BBDeviceController] [cancelCheckCard]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelCheckCard();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelCheckCard();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 126, null))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Starts the PIN entry.
	 * 
	 * @param data						a Hashtable object with the following:
	 * 									- randomNumber
	 * 									- pinEntryTimeout
	 * 									- pan
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		// Not available over audio. Device mode copies randomNumber, pinEntryTimeout and pan. The
		// direct route sends command 0x70 with the header byte, followed by the pan encoded under
		// tag DF03 when one is given.
		Logger.debug("[BBDeviceController] [startPinEntry] data keys : "+(data == null ? null : data.keySet()));
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE,"startPinEntry is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			Hashtable<String, Object> responseData = new Hashtable<String, Object>();
			
			
			if (data.containsKey("randomNumber")) {
        		responseData.put("randomNumber", data.get("randomNumber"));
        	}
			
        	if (data.containsKey("pinEntryTimeout")) {
        		responseData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
        	}
        	
			if (data.containsKey("pan")) {
        		responseData.put("pan", data.get("pan"));
        	}
			
			activeDeviceHandler.startPinEntry(responseData);
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = false;
			
			if (data.containsKey("pan")) {
				String pan = "";
				try {
					Object object = data.get("pan");
					if (object != null) {
						String temp = BarcodeEncoder.encode(object, "DF03");
						if (temp == null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						pan += temp;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
				
				byte[] panBytes = HexUtil.toBytes(pan);
				byte[] bytes = new byte[1+panBytes.length];
				// The TLV bytes are copied in from index 1, leaving index 0 for the header byte.
				System.arraycopy(panBytes, 0, bytes, 1, panBytes.length);
				
				bytes[0] = BBDeviceController.commandHeader;
				isSent = sendCommand(new DeviceCommand((byte) 0x70, bytes));
			}
			else {
				isSent = sendCommand(new DeviceCommand((byte) 0x70, new byte[]{BBDeviceController.commandHeader}));
			}
			
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Cancels the PIN entry.
	 */
	public void cancelPinEntry() {
		// Not available over audio. The direct route sends command 0x0A with 0xFE; bypassPinEntry
		// uses the same command with 0xFF.
		Logger.debug("[BBDeviceController] [cancelPinEntry]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
			return;
		}
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelPinEntry();
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.cancelPinEntry();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFE}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Bypasses the PIN entry.
	 */
	public void bypassPinEntry() {
		// Unlike cancelPinEntry, the audio route is supported here.
		Logger.debug("[BBDeviceController] [bypassPinEntry]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.bypassPinEntry();
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.bypassPinEntry();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFF}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Sends the PIN entry result.
	 * 
	 * @param pin		the PIN entry result
	 */
	public void sendPinEntryResult(String pin) {
		// No direct route; CMD_NOT_AVAILABLE is reported.
		Logger.debug("[BBDeviceController] [sendPinEntryResult]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendPinEntryResult(pin);
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.sendPinEntryResult(pin);
		}
		else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Starts phone number entry.
	 */
	public void startGetPhoneNumber() {
		// Not available over audio. The direct route sends command 0x72 with the header.
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.startGetPhoneNumber();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x72, new byte[]{BBDeviceController.commandHeader}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Cancels phone number entry.
	 */
	public void cancelGetPhoneNumber() {
		// Not available over audio. The direct route sends command 0x74 with the header.
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.cancelGetPhoneNumber();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x74, new byte[]{BBDeviceController.commandHeader}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Starts the EMV process.
	 * 
	 * @param data						a Hashtable object with the transaction options, such as:
	 * 									- emvOption: EmvOption or String
	 * 									- checkCardMode: CheckCardMode
	 * 									- transactionType: TransactionType
	 * 									- currencyCharacters: CurrencyCharacter[]
	 * 									- amount, cashbackAmount, currencyCode
	 * 									- the timeouts for check card, PIN entry, application selection,
	 * 									  set amount, online process and final confirm
	 */
	public void startEmv(Hashtable<String, Object> data) {
		// Each route reads emvOption the same way: null, "" or "START" mean START,
		// "START_WITH_FORCE_ONLINE" the forcing option, an EmvOption is used as is, and anything
		// else is INPUT_INVALID. Without checkCardMode the audio and device routes default to
		// INSERT.
		Logger.debug("[BBDeviceController] [startEmv] data : "+BarcodeEncoder.describe(data));
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			EmvOption emvOption;

			
	  		// The audio route changes the caller's table in place and drops currencyCharacters
	  		// before passing it on.
	  		if (data == null) {
	  			data = new Hashtable<String, Object>();
	  		}

	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
			
	  		data.put("emvOption", EnumConverter.toInternalEmvOption(emvOption));

	  		if (data.containsKey("currencyCharacters"))
	  		{
	  			data.remove ("currencyCharacters");
	  		}
 			
		  	if (data.containsKey("transactionType")) {
		  		TransactionType transactionType = null;
		  		
		  		try {
		  			transactionType = (TransactionType) data.get("transactionType");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		EmvSwipeController.TransactionType temp = EnumConverter.toInternalTransactionType(transactionType);
		  		
		  		
		  		if (temp == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
		  		data.put("transactionType", temp);
		  	}

	  				
			if (data.containsKey("checkCardMode")) {
		  		CheckCardMode checkCardMode = null;
		  		
		  		try {
		  			checkCardMode = (CheckCardMode) data.get("checkCardMode");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		EmvSwipeController.CardInputMode temp = EnumConverter.toInternalCheckCardMode(checkCardMode);
		  		
		  		
		  		if (temp == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
		  		data.put("checkCardMode", temp);
		  	}
		  	else
		  	{
		  		data.put("checkCardMode", EmvSwipeController.CardInputMode.INSERT);
		  	}
			
			
			
			audioController.startEmv(data);
			return;	
		}
		
		
		
		if (isBbDeviceMode) {
			// Device mode builds a new table from the known keys; currencyCharacters must be a
			// CurrencyCharacter array and is turned into a string by BarcodeEncoder.encode.
			Hashtable<String, Object> responseData = new Hashtable<String, Object>();
			

  			EmvOption emvOption;
	  		
	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
			
			switch (emvOption) {
			case START:
				responseData.put("emvOption", DeviceCallback.EmvOptions.START);
				break;
			case START_WITH_FORCE_ONLINE:
				responseData.put("emvOption", DeviceCallback.EmvOptions.START_WITH_FORCE_ONLINE);
				break;
			default:
				onError(Error.INPUT_INVALID,"");
	  			return;
			}

			
			
        	if (data.containsKey("orderID")) {
        		responseData.put("orderID", data.get("orderID"));
        	}
        	
        	if (data.containsKey("randomNumber")) {
        		responseData.put("randomNumber", data.get("randomNumber"));
        	}
        	
        	if (data.containsKey("epbRandomNumber")) {
        		responseData.put("epbRandomNumber", data.get("epbRandomNumber"));
        	}

        	if (data.containsKey("checkCardTimeout")) {
        		responseData.put("checkCardTimeout", data.get("checkCardTimeout"));
        	}
        	if (data.containsKey("pinEntryTimeout")) {
        		responseData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
        	}
        	if (data.containsKey("selectApplicationTimeout")) {
        		responseData.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
        	}
        	if (data.containsKey("setAmountTimeout")) {
        		responseData.put("setAmountTimeout", data.get("setAmountTimeout"));
        	}
        	if (data.containsKey("onlineProcessTimeout")) {
        		responseData.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
        	}
        	if (data.containsKey("finalConfirmTimeout")) {
        		responseData.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
        	}
        	
        	if (data.containsKey("amount")) {
        		responseData.put("amount", data.get("amount"));
        	}
        	if (data.containsKey("cashbackAmount")) {
        		responseData.put("cashbackAmount", data.get("cashbackAmount"));
        	}
        	
        	if (data.containsKey("currencyCode")) {
        		responseData.put("currencyCode", data.get("currencyCode"));
        	}
        	
        	if (data.containsKey("currencyCharacters")) {
        		Object object = data.get("currencyCharacters");
        		
        		String temp;
        		
				if (object instanceof CurrencyCharacter[]) {
					temp = BarcodeEncoder.encode((CurrencyCharacter[]) object);
				} else {
					onError(Error.INPUT_INVALID, "");
		  			return;
				}
				
				responseData.put("currencyCharacters", temp);
        	}

        	if (data.containsKey("encPinKey")) {
        		responseData.put("encPinKey", data.get("encPinKey"));
        	}
        	if (data.containsKey("encDataKey")) {
        		responseData.put("encDataKey", data.get("encDataKey"));
        	}
        	if (data.containsKey("encMacKey")) {
        		responseData.put("encMacKey", data.get("encMacKey"));
        	}
        	if (data.containsKey("transactionType")) {
		  		TransactionType transactionType = null;
		  		
		  		try {
		  			transactionType = (TransactionType) data.get("transactionType");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		DeviceCallback.TransactionType newTransactionType = BarcodeEncoder.toDevice(transactionType);
		  		
		  		
		  		if (newTransactionType == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
	  			responseData.put("transactionType", newTransactionType);
		  	}
        	if (data.containsKey("terminalTime")) {
        		responseData.put("terminalTime", data.get("terminalTime"));
        	}
        	if (data.containsKey("checkCardMode")) {
		  		CheckCardMode checkCardMode = null;
		  		
		  		try {
		  			checkCardMode = (CheckCardMode) data.get("checkCardMode");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		DeviceCallback.CheckCardMode newCheckCardMode = BarcodeEncoder.toDevice(checkCardMode);
		  		
		  		
		  		if (newCheckCardMode == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		responseData.put("checkCardMode", newCheckCardMode);
		  	}
        	else
        	{
		  		responseData.put("checkCardMode", DeviceCallback.CheckCardMode.INSERT);
        	}
        	if (data.containsKey("enableDisplayText")) {
        		responseData.put("enableDisplayText", data.get("enableDisplayText"));
        	}

        	if (data.containsKey("systemRef")) {
        		responseData.put("systemRef", data.get("systemRef"));
        	}
        	if (data.containsKey("transactionNo")) {
        		responseData.put("transactionNo", data.get("transactionNo"));
        	}
        	if (data.containsKey("transactionDate")) {
        		responseData.put("transactionDate", data.get("transactionDate"));
        	}
        	if (data.containsKey("voidType")) {
        		responseData.put("voidType", data.get("voidType"));
        	}
        	if (data.containsKey("authCode")) {
        		responseData.put("authCode", data.get("authCode"));
        	}

        	if (data.containsKey("data")) {
        		responseData.put("data", data.get("data"));
        	}

			if (data.containsKey("agnosInitTransactionParameter")) {
        		responseData.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
        	}
        	if (data.containsKey("disableQuickChip")) {
        		responseData.put("disableQuickChip", data.get("disableQuickChip"));
        	}
        	if (data.containsKey("currencyExponent")) {
        		responseData.put("currencyExponent", data.get("currencyExponent"));
        	}
        	
        	if (data.containsKey("qrCodeData")) {
        		responseData.put("qrCodeData", data.get("qrCodeData"));
        	}

			activeDeviceHandler.startEmv(responseData);
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			// The queue is reset before parsing, so an input error still leaves it reset.
			commandQueue.reset();
  			EmvOption emvOption;
	  		
	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
	  		
			boolean isSent = false;
			// Readers whose pendingData is at least 03 38, or empty as after startUsb, get the
			// long frame with TLV options; others get only the header and option byte.
			if (compareBytes(pendingData, HexUtil.toBytes("0338"))>=0) {
				// Optional parameters are appended as TLV-encoded tags
				String temp = "";

				// DF39 with value 100 always comes first in the TLV.
				temp += BarcodeEncoder.encode(100, "DF39");
				
				try {
					// Each optional field is encoded under its own tag in this fixed order; a null
					// from the encoder, or a cast failure caught below, ends the call with
					// INPUT_INVALID and nothing is sent.
					if (data.get("checkCardTimeout")!=null) {
						String checkCardTimeout = BarcodeEncoder.encode(data.get("checkCardTimeout"), "DF60");
						if (checkCardTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += checkCardTimeout;
					}


					if (data.get("pinEntryTimeout")!=null) {
						
						String pinEntryTimeout = BarcodeEncoder.encode(data.get("pinEntryTimeout"), "DF61");
						if (pinEntryTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += pinEntryTimeout;
					}

					if (data.get("selectApplicationTimeout")!=null) { 
						String selectApplicationTimeout = BarcodeEncoder.encode(data.get("selectApplicationTimeout"), "DF64");
						if (selectApplicationTimeout==null) { 
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += selectApplicationTimeout;
					}

					if (data.get("setAmountTimeout")!=null) {
						String setAmountTimeout = BarcodeEncoder.encode(data.get("setAmountTimeout"), "DF65");
						if (setAmountTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += setAmountTimeout;
					}

					if (data.get("onlineProcessTimeout")!=null) {
						String onlineProcessTimeout = BarcodeEncoder.encode(data.get("onlineProcessTimeout"), "DF67");
						if (onlineProcessTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += onlineProcessTimeout;
					}

					if (data.get("finalConfirmTimeout")!=null) {
						String finalConfirmTimeout = BarcodeEncoder.encode(data.get("finalConfirmTimeout"), "DF68");
						if (finalConfirmTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += finalConfirmTimeout;
					}
					
					if (data.get("systemRef")!=null) {
						String val = BarcodeEncoder.encode(data.get("systemRef"), "DF8236");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						// systemRef must be 24 characters, transactionDate 4 and authCode 12; each
						// is checked after encoding succeeds.
						if (((String) data.get("systemRef")).length() != 24) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("transactionNo")!=null) {
						String val = BarcodeEncoder.encode(data.get("transactionNo"), "DF826C");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("transactionDate")!=null) {
						String val = BarcodeEncoder.encode(data.get("transactionDate"), "DF826D");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						if (((String) data.get("transactionDate")).length() != 4) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("voidType")!=null) {
						String val = BarcodeEncoder.encode(data.get("voidType"), "DF8234");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("authCode")!=null) {
						String val = BarcodeEncoder.encode(data.get("authCode"), "DF8235");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						if (((String) data.get("authCode")).length() != 12) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					
					// checkCardMode goes to the encoder as given, without the mapping the other
					// routes apply.
					if (data.get("checkCardMode")!=null) {
						String val = BarcodeEncoder.encode(data.get("checkCardMode"), "DF0E");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					
					// Amount, cashback, currency code and type are encoded together into one tag
					// string whenever either amount is present.
					if (data.get("amount")!=null || data.get("cashbackAmount")!=null) {
						String amountTag = BarcodeEncoder.encode(data.get("amount"), data.get("cashbackAmount"), data.get("currencyCode"), data.get("transactionType"));
						if (amountTag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += amountTag;
					}
					
					if (data.get("currencyCharacters")!=null) {
						String tag = BarcodeEncoder.encode(data.get("currencyCharacters"), "DF32");
						if (tag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += tag;
					}

					if (data.get("cardScheme")!=null) {
						String tag = BarcodeEncoder.encode(data.get("cardScheme"), "DF8318");
						if (tag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += tag;
					}
					
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
  					return;
				}

				// Frame layout: header byte, option byte, then the TLV bytes; the copy starts at
				// index 2 to leave room for the first two.
				byte[] bytes0 = HexUtil.toBytes(temp);
				byte[] bytes = new byte[2+bytes0.length];
				System.arraycopy(bytes0, 0, bytes,2, bytes0.length);
				bytes[0] = BBDeviceController.commandHeader;
				
				// START sends 0x00 and START_WITH_FORCE_ONLINE sends 0x01 as the second byte,
				// under command 0x86.
				if (emvOption == EmvOption.START) {
					bytes[1] = 0x00;
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), bytes));
				}
				else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					bytes[1] = 0x01;
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), bytes));
				}
				else {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
			}
			else {
				// The short frame is just the header and the option byte.
				if (emvOption == EmvOption.START) {
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), new byte[]{BBDeviceController.commandHeader, 0x00}));
				}
				else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), new byte[]{BBDeviceController.commandHeader,0x01}));
				}
				else {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
			}
			
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}

	/**
	 * Direct route: the index is 0-based and sent as index + 1, so index 0 goes out as 0x01. An
	 * index outside 0 to appCount - 1 reports INPUT_OUT_OF_RANGE and then cancels the selection.
	 * Before any list arrives appCount is -1 and every index is refused.
	 */
	public void selectApplication(final int index /* 0 based index */) {
		Logger.log("[BBDeviceController] [selectApplication] index : " + index);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.selectApplication(index);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.selectApplication(index);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (index < 0 || index >= appCount) {
				onError(Error.INPUT_OUT_OF_RANGE, "");
				cancelSelectApplication();
				return;
			}
			if (!sendCommand(new DeviceCommand((byte)0x06, new byte[]{(byte)(index + 1)}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The direct route cancels by sending selection 0x00 on command 0x06.
	 */
	public void cancelSelectApplication() {
		Logger.log("[BBDeviceController] [cancelSelectApplication]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelSelectApplication();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelSelectApplication();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!sendCommand(new DeviceCommand((byte)0x06, new byte[]{0x00}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Device mode does nothing; the direct route sends 0x00 for connected and 0x01 otherwise on
	 * command 0x0C.
	 */
	protected void sendServerConnectivity(boolean isConnected) {
		Logger.log("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendServerConnectivity(isConnected);
		} else if (isBbDeviceMode) {
			// do nothing
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!sendCommand(new DeviceCommand((byte)0x0C, new byte[]{(isConnected) ? (byte)0x00 : (byte)0x01}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Direct route: a null tlv sends command 0x12 with no payload; otherwise the string must be
	 * valid hex and goes out as bytes.
	 */
	public void sendOnlineProcessResult(String tlvOnlineProcessData /* optional data field */) {
		Logger.log("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlvOnlineProcessData);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendOnlineProcessResult(tlvOnlineProcessData);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendOnlineProcessResult(tlvOnlineProcessData);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			byte[] responseData;
			if (tlvOnlineProcessData != null) {
				// check if tlv is a valid hex string
				if (!BarcodeEncoder.isValidHex(tlvOnlineProcessData)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				responseData = HexUtil.toBytes(tlvOnlineProcessData);
			} else {
				responseData = null;
			}
			if (!sendCommand(new DeviceCommand((byte) 0x12, responseData))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Direct route: the time must be 12 characters; each pair is read as a decimal number and sent
	 * as one binary byte. Example: "123456789012" becomes 0C 22 38 4E 5A 0C. A pair that is not a
	 * number reports INPUT_INVALID_FORMAT.
	 */
	public void sendTerminalTime(String terminalTime) {
		Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendTerminalTime(terminalTime);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendTerminalTime(terminalTime);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (terminalTime.length() != 12) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			byte[] terminalTimeBytes;
			try {
				terminalTimeBytes = new byte[terminalTime.length() / 2];
				int i = 0;
				while (i < terminalTime.length() - 1) {
					String value = terminalTime.substring(i, i + 2);
					terminalTimeBytes[i / 2] = (byte) ((0x000000FF & Integer.parseInt(value)));
					i += 2;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			if (!sendCommand(new DeviceCommand((byte)0x80, terminalTimeBytes))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The direct route sends command 0x24 with 0x00 to confirm and 0x01 to decline.
	 */
	public void sendFinalConfirmResult(boolean isConfirmed) {
		Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendFinalConfirmResult(isConfirmed);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendFinalConfirmResult(isConfirmed);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (isConfirmed) {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x00}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x01}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * On the direct route the tlv is not sent; the frame matches the one-argument form.
	 */
	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
		Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendFinalConfirmResult(isConfirmed, tlv);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendFinalConfirmResult(isConfirmed, tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (isConfirmed) {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x00}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x01}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	/**
	 * Device mode only; the timeout travels under the key reprintTimeout.
	 */
	public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
		Logger.log("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		} else if (isBbDeviceMode) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("numOfReceipt", numOfReceipt);
			data.put("reprintTimeout", reprintOrPrintNextTimeout);
			activeDeviceHandler.startPrinting(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Device mode only; the bytes go to the handler unchanged.
	 */
	public void sendPrintData(byte[] printData) {
		Logger.log("[BBDeviceController] [sendPrintData] data : " + printData);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendPrintData(printData);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * The option is cast before the route is checked, so a value that is not a DisplayPromptOption
	 * is INPUT_INVALID on any non-audio route. In device mode the caller's table receives the
	 * converted option.
	 */
	public void displayPrompt(Hashtable<String, Object> param) {
		Logger.log("[BBDeviceController] [displayPrompt] data : " + param);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
		} else {
			DisplayPromptOption option;
			try {
				option = (DisplayPromptOption)param.get("option");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid option");
				return;
			}
			if (isBbDeviceMode) {
				if (option != null) {
					param.put("option", BarcodeEncoder.toValue(option));
				}
				activeDeviceHandler.displayPrompt(param);
			} else {
				onError(Error.CMD_NOT_AVAILABLE, "");
			}
		}
	}

	public void cancelDisplayPrompt() {
		Logger.log("[BBDeviceController] [cancelDisplayPrompt]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelDisplayPrompt();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void enableAccountSelection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableAccountSelection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.enableAccountSelection(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void disableAccountSelection() {
		Logger.log("[BBDeviceController] [disableAccountSelection]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.disableAccountSelection();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * All four values are read and cast first; a wrong type is INPUT_INVALID. Device mode passes a
	 * new table holding the converted values.
	 */
	public void enableInputAmount(Hashtable<String, Object> params) {
		Logger.log("[BBDeviceController] [enableInputAmount] data : " + params);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
		} else {
			String listedCode;
			CurrencyCharacter[] characters;
			AmountInputType amountInputType;
			Object exponent;
			try {
				listedCode = (String)params.get("currencyCode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid currencyCode");
				return;
			}
			try {
				characters = (CurrencyCharacter[])params.get("currencyCharacters");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
				return;
			}
			try {
				amountInputType = (AmountInputType)params.get("amountInputType");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid amountInputType");
				return;
			}
			exponent = params.get("currencyExponent");

			if (isBbDeviceMode) {
				Hashtable<String, Object> par = new Hashtable<String, Object>();
				if (listedCode != null) {
					par.put("currencyCode", listedCode);
				}
				if (characters != null) {
					par.put("currencyCharacters", BarcodeEncoder.toDeviceCurrencyCharacters(characters));
				}
				if (exponent != null) {
					par.put("currencyExponent", exponent);
				}
				if (amountInputType != null) {
					par.put("amountInputType", BarcodeEncoder.toValue(amountInputType));
				}
				if (params.containsKey("setAmountTimeout")) {
					par.put("setAmountTimeout", params.get("setAmountTimeout"));
				}
				activeDeviceHandler.enableInputAmount(par);
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
					return;
				}

				// The direct route needs a currency code that pads to four digits, decodes to two
				// bytes and is present in currencyExponents.
				if (listedCode == null) {
					onError(Error.INPUT_INVALID, "currencyCode is missing");
					return;
				}
				while (listedCode.length() < 4) {
					listedCode = "0" + listedCode;
				}
				byte[] currencyCode;
				try {
					currencyCode = HexUtil.toBytes(listedCode);
					if (currencyCode.length != 2) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				if (!currencyExponents.containsKey(listedCode)) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				int currencyExponent = currencyExponents.get(listedCode);
				// One to three characters, or none, which defaults to DOLLAR; any other count is
				// INPUT_INVALID.
				if (characters == null || (characters.length >= 1 && characters.length <= 3)) {
					if (characters == null) {
						characters = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
					}
					// Set before sending, so the reply to 0x5C is reported as an enable result.
					amountInputEnabled = true;
					// Frame: header, 0x00, two currency bytes, exponent, character count,
					// character bytes. Example: code "156" at exponent 2 with no characters gives
					// header, 00, 01 56, 02, 01 and the DOLLAR bytes.
					ByteArrayOutputStream ms = new ByteArrayOutputStream();
					ms.write(commandHeader);
					ms.write(0x00);
					ms.write(currencyCode, 0, currencyCode.length);
					ms.write(currencyExponent);

					ms.write(characters.length);
					for (int i = 0; i < characters.length; i++) {
						byte[] characterCode = CurrencyData.characterBytes.get(characters[i]);
						ms.write(characterCode, 0, characterCode.length);
					}
					// Readers at or above 03 21 also get an input type byte, 0x00, 0x01 or 0x02;
					// the tips types add nothing.
					if (compareBytes(pendingData, HexUtil.toBytes("0321")) >= 0) {
						if (amountInputType != null) {
							if (amountInputType == AmountInputType.AMOUNT_ONLY) {
								ms.write(0x00);
							} else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
								ms.write(0x01);
							} else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
								ms.write(0x02);
							}
						}
					}
					if (!sendCommand(new DeviceCommand((byte) 0x5C, ms.toByteArray()))) {
						onError(Error.DEVICE_BUSY, "");
					}
				} else {
					onError(Error.INPUT_INVALID, "");
				}
			}
		}
	}

	/**
	 * Direct route: amountInputEnabled is cleared before the header and 0x01 go out on command
	 * 0x5C, so the reply is reported as a disable result.
	 */
	public void disableInputAmount() {
		Logger.log("[BBDeviceController] [disableInputAmount]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.disableInputAmount();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			amountInputEnabled = false;
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			ms.write(commandHeader);
			ms.write(0x01);
			if (!sendCommand(new DeviceCommand((byte) 0x5C, ms.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * No direct route; CMD_NOT_AVAILABLE is reported.
	 */
	public void updateAID(Hashtable<String, String> AID) {
		Logger.log("[BBDeviceController] [updateAID] data : " + AID);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.updateAID(AID);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateAID(AID);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void updateGprsSettings(Hashtable<String, String> gprsSettings) {
		Logger.log("[BBDeviceController] [updateGprsSettings] data : " + gprsSettings);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateGprsSettings(gprsSettings);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

// Public command methods for terminal settings, WiFi, GPRS, CAPK handling and EMV data. Each call
// goes to the audio controller or the device handler, or is built into a command frame and sent directly.

	public void updateTerminalSetting(String tlv) {
		// The direct route accepts one TLV of at most 480 hex characters, 240 bytes, with even
		// length. The tag must be listed below or lie from DF8400 to DF847F, else
		// TAG_NOT_ALLOWED_TO_ACCESS. Some tags have fixed value lengths counted in hex characters.
		// Example: 9F1A020840 has a 4-character value and passes. The frame is the header and TLV
		// bytes under command 0x46.
		Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.updateTerminalSetting(tlv);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateTerminalSetting(tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (tlv.length() > 480) {
				onError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}

			if (tlv.length() % 2 != 0) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!BarcodeEncoder.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> tlvData = TlvParser.parse(tlv);

			if (tlvData.size() > 1) {
				onError(Error.INPUT_INVALID, "Multiple TLV");
				return;
			}

			// Zero parsed entries give TLV_INCORRECT through the result callback, not through
			// onError.
			if (tlvData.size() == 0) {
				onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
				return;
			}

			Object[] keys = tlvData.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				String tag = (String) key;
				int tagInt = 0;
				try {
					// A tag that does not parse as hex reports INPUT_INVALID and leaves tagInt at
					// 0, outside the allowed range.
					tagInt = Integer.parseInt(tag, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}
				// Listed tags without a length rule below accept a value of any length.
				if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") || tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") || tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02") || tag.equalsIgnoreCase("DFDF05") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46")) {
					String value = tlvData.get(tag);

					if (tag.equalsIgnoreCase("9F01")) {
						if (value.length() != 12) {
							onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F1A")) {
						if (value.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
							return;
						}
					} else if (tag.equalsIgnoreCase("5F2A")) {
						if (value.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
							return;
						}
					} else if (tag.equalsIgnoreCase("5F36")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F4E")) {
					} else if (tag.equalsIgnoreCase("9F16")) {
						if (value.length() != 2 * 15) {
							onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F1C")) {
						if (value.length() != 2 * 8) {
							onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF8367")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF8370")) {
						// DF8370 accepts a value of one byte or four bytes.
						if (value.length() != 2 && value.length() != 4 * 2) {
							onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF837B")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				} else if (tagInt >= 0xDF8400 && tagInt <= 0xDF847F) {
					// do nothing
				} else {
					onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}

			if (!BarcodeEncoder.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] dataBuf = HexUtil.toBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byteStream.write(commandHeader);
			byteStream.write(dataBuf, 0, dataBuf.length);

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x46, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateWiFiSettings(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readAID(String appIndex) {
		Logger.debug("[BBDeviceController] [readAID] appIndex : " + appIndex);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.readAID(appIndex);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readAID(appIndex);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readGprsSettings() {
		Logger.debug("[BBDeviceController] [readGprsSettings]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readGprsSettings();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * A busy tracker gives DEVICE_BUSY through handleError with fromSlaveDevice true, so the
	 * running command stays tracked. Otherwise the request is recorded before dispatch so the
	 * reply can be keyed by tag. The direct route reads one tag from a list that adds 9F33 and
	 * 9F35 to updateTerminalSetting's, sending header and tag bytes under command 0x48.
	 */
	public void readTerminalSetting(String dol) {
		Logger.debug("[BBDeviceController] [readTerminalSetting] dol : " + dol);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.readTerminalSetting(dol);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readTerminalSetting(dol);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// An empty or odd-length request gives INPUT_INVALID_FORMAT.
			if (dol.length() != 0 && dol.length() % 2 == 0) {

				if (!BarcodeEncoder.isValidHex(dol)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				List<String> tagArray = BarcodeEncoder.splitTags(dol);
				if (tagArray.size() > 1) {
					onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
					return;
				} else if (tagArray.size() == 0) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

				int tagInt = 0;
				try {
					tagInt = Integer.parseInt(dol, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}

				if (dol.equalsIgnoreCase("9F01") || dol.equalsIgnoreCase("9F1A") || dol.equalsIgnoreCase("5F2A") || dol.equalsIgnoreCase("5F36") || dol.equalsIgnoreCase("9F4E") || dol.equalsIgnoreCase("9F16") || dol.equalsIgnoreCase("9F1C") || dol.equalsIgnoreCase("DF8238") || dol.equalsIgnoreCase("DF8272") || dol.equalsIgnoreCase("DF8273") || dol.equalsIgnoreCase("DF8274") || dol.equalsIgnoreCase("DF8275") || dol.equalsIgnoreCase("DF8276") || dol.equalsIgnoreCase("DF8277") || dol.equalsIgnoreCase("9F33") || dol.equalsIgnoreCase("9F35") || dol.equalsIgnoreCase("DF8367") || dol.equalsIgnoreCase("DF8370") || dol.equalsIgnoreCase("DF837B") || dol.equalsIgnoreCase("DFDF02") || dol.equalsIgnoreCase("DFDF05") || dol.equalsIgnoreCase("DFDF45") || dol.equalsIgnoreCase("DFDF46") || (tagInt >= 0xDF8400 && tagInt <= 0xDF847F)) {
					// do nothing
				} else {
					onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
					return;
				}

				if (!BarcodeEncoder.isValidHex(dol)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] dataBuf = HexUtil.toBytes(dol);

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byteStream.write(commandHeader);
				byteStream.write(dataBuf, 0, dataBuf.length);


				commandQueue.reset();
				if (!sendCommand(new DeviceCommand((byte) 0x48, byteStream.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				onError(Error.INPUT_INVALID_FORMAT, "");
			}
		}
	}

	public void readWiFiSettings() {
		Logger.debug("[BBDeviceController] [readWiFiSettings]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readWiFiSettings();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Sets connectedFlag false so the reply to 0x2C is reported as card data; getEmvCardNumber
	 * sends the same command with the flag true.
	 */
	public void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");
		connectedFlag = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvCardData();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvCardData();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x2C, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");
		connectedFlag = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvCardNumber();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x2C, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Busy check as in readTerminalSetting; the direct route sends command 0x6E with the header.
	 */
	public void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.GET_CAPK_LIST);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getCAPKList();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getCAPKList();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x6E, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The direct route wraps the location in tag DF824A, left-padded to even length: location "3"
	 * becomes "03" with a one-byte length. Header and TLV go out under command 0x64.
	 */
	public void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.GET_CAPK_DETAIL);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getCAPKDetail(location);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getCAPKDetail(location);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!BarcodeEncoder.isValidHex(location)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> m = new Hashtable<String, String>();
			m.put("location", location);
			if (!BarcodeEncoder.isValidCapkLocation(m)) {
				onError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			String locationOut = location;
			if (location.length() % 2 != 0) {
				locationOut = new StringBuilder("0").append(locationOut).toString();
			}

			String tlv = "DF824A" + TlvParser.encodeLength(locationOut.length() / 2) + locationOut;
			if (!BarcodeEncoder.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] data = HexUtil.toBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byteStream.write(commandHeader);
			byteStream.write(data, 0, tlv.length() / 2);

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x64, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Busy check, then marks FIND_CAPK_LOCATION and runs the search.
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + data);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.FIND_CAPK_LOCATION);
		this.findCAPKLocationInternal(data);
	}

	/**
	 * Shared by findCAPKLocation and removeCAPK; the tracker type set by the caller decides what
	 * onReturnCAPKLocation does with the result. The direct route needs index and rid, encodes
	 * them as 9F22 and DF824B, each padded to even length, and sends command 0x66.
	 */
	public void findCAPKLocationInternal(Hashtable<String, String> data) {

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.findCAPKLocation(data);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.findCAPKLocation(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			String locationIndex = data.get("index");
			String locationRid = data.get("rid");

			if (locationRid == null || locationIndex == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			} else {
				if (!BarcodeEncoder.isValidCapkLocation(data)) {
					onError(Error.INPUT_INVALID, "Invalid input");
					return;
				}
			}

			String indexOut = locationIndex;
			if (locationIndex.length() % 2 != 0) {
				indexOut = new StringBuilder("0").append(locationIndex).toString();
			}

			String tlv = "";
			tlv += "9F22" + TlvParser.encodeLength(indexOut.length() / 2) + indexOut;

			String ridOut = locationRid;
			if (locationRid.length() % 2 != 0) {
				ridOut = new StringBuilder("0").append(locationRid).toString();
			}

			tlv += "DF824B" + TlvParser.encodeLength(ridOut.length() / 2) + ridOut;
			if (!BarcodeEncoder.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] tlvBytes = HexUtil.toBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byteStream.write(commandHeader);
			byteStream.write(tlvBytes, 0, tlv.length() / 2);

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x66, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * First step of a removal: marks REMOVE_CAPK and looks up the key's location;
	 * onReturnCAPKLocation then overwrites it and onReturnUpdateCAPKResult reports the outcome.
	 */
	public void removeCAPK(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [removeCAPK] data : " + data);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.REMOVE_CAPK);
		this.findCAPKLocationInternal(data);
	}

	/**
	 * Busy check, then marks UPDATE_CAPK and sends the key.
	 */
	public void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + BarcodeEncoder.encodeCapk(capk));
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(CommandState.CommandType.UPDATE_CAPK);
		this.updateCAPKInternal(capk);
	}

	/**
	 * The direct route checks format and checksum, builds a TLV in the order location, rid, index,
	 * exponent, size, modulus, checksum, each padded to even length, stores it in keyData and
	 * sends the first 240-byte block; handleResponse sends each later block on the reply to 0x68.
	 */
	public void updateCAPKInternal(CAPK capk) {
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendCapk(EnumConverter.toInternalCapk(capk));
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendCapk(BarcodeEncoder.toDeviceCapk(capk));
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!BarcodeEncoder.isCapkFormatValid(capk)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			}

			if (!BarcodeEncoder.computeCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}

			String tlv = "";
			String locationOut = capk.location;
			if (capk.location.length() % 2 != 0) {
				locationOut = new StringBuilder("0").append(locationOut).toString();
			}
			tlv += "DF824A" + TlvParser.encodeLength(locationOut.length() / 2) + locationOut;

			String rid = capk.rid;
			if (capk.rid.length() % 2 != 0) {
				rid = new StringBuilder("0").append(rid).toString();
			}
			tlv += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;

			String indexOut = capk.index;
			if (capk.index.length() % 2 != 0) {
				indexOut = new StringBuilder("0").append(indexOut).toString();
			}
			tlv += "9F22" + TlvParser.encodeLength(indexOut.length() / 2) + indexOut;

			String exponentOut = capk.exponent;
			if (capk.exponent.length() % 2 != 0) {
				exponentOut = new StringBuilder("0").append(exponentOut).toString();
			}
			tlv += "DF824D" + TlvParser.encodeLength(exponentOut.length() / 2) + exponentOut;

			String sizeOut = capk.size;
			if (capk.size.length() % 2 != 0) {
				sizeOut = new StringBuilder("0").append(sizeOut).toString();
			}
			tlv += "DF8250" + TlvParser.encodeLength(sizeOut.length() / 2) + sizeOut;

			String modulusOut = capk.modulus;
			if (capk.modulus.length() % 2 != 0) {
				modulusOut = new StringBuilder("0").append(modulusOut).toString();
			}
			tlv += "DF824E" + TlvParser.encodeLength(modulusOut.length() / 2) + modulusOut;

			String checksumOut = capk.checksum;
			if (capk.checksum.length() % 2 != 0) {
				checksumOut = new StringBuilder("0").append(checksumOut).toString();
			}
			tlv += "DF824F" + TlvParser.encodeLength(checksumOut.length() / 2) + checksumOut;

			if (!BarcodeEncoder.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			keyData = HexUtil.toBytes(tlv);
			blockIndex = 0;
			sendNextDataBlock();
		}
	}

	/**
	 * The direct route sends command 0x6A with the header.
	 */
	public void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReportList();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvReportList();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x6A, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Requests the EMV report for the given application index.
	 *
	 * @param applicationIndex
	 *            hex string of the application index
	 */
	public void getEmvReport(String applicationIndex) {

		// The direct route wraps the index in tag DF24, padded to even length, under command 0x6C.
		Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReport(applicationIndex);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvReport(applicationIndex);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		String str = applicationIndex;
		
		if (str.length() % 2 != 0)
			str = "0" + str;
		
		String tlv = "DF24" + TlvParser.encodeLength(str.length() / 2) + str;

		if (!BarcodeEncoder.isValidHex(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(commandHeader);
		bo.write(HexUtil.toBytes(tlv), 0, tlv.length() / 2);
		commandQueue.reset();
		if (!sendCommand(new DeviceCommand((byte) 0x6C, bo.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Requests PIN encryption. Only available on the audio channel or in device mode.
	 *
	 * @param data
	 *            the request parameters
	 */
	public void encryptPin(Hashtable<String, Object> data) {

		// No direct route; CMD_NOT_AVAILABLE is reported.
		Logger.debug("[BBDeviceController] [encryptPin] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.encryptPin(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.encryptPin(data);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Asks the reader to check its own integrity; the result comes to onReturnIntegrityCheckResult.
	 */
	public void integrityCheck() {
		Logger.debug("[BBDeviceController] [integrityCheck]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.integrityCheck();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.integrityCheck();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Injects a master key into the reader; the result comes to onReturnInjectMasterKeyResult.
	 */
	public void injectMasterKey(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [injectMasterKey] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.injectMasterKey(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.injectMasterKey(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Exchanges keys with the reader; the result comes to onReturnKeyExchangeResult.
	 */
	public void keyExchange(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [keyExchange] data : " + data);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.keyExchange(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.keyExchange(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Encrypts data with the given settings.
	 *
	 * @param data
	 *            A {@link Hashtable} with the keys <b>data</b> (hex string whose length is a
	 *            multiple of 16), and optionally <b>encryptionMethod</b>,
	 *            <b>encryptionKeySource</b>, <b>encryptionPaddingMethod</b> and <b>keyUsage</b>.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {

		// Audio and device routes convert the enum settings in the caller's table in place, and a
		// wrong type is caught as INPUT_INVALID. The direct route uses only data: its length must
		// be a multiple of 16 hex characters, and the bytes go to otaImage and out in chunks under
		// command 0x42. Example: 32 hex characters make 16 bytes, one chunk with total 1 and
		// number 1.
		Logger.debug("[BBDeviceController] [encryptDataWithSettings] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", EnumConverter.toInternalEncryptionMethod((EncryptionMethod) data.get("encryptionMethod")));
				}

				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", EnumConverter.toInternalKeySource((EncryptionKeySource) data
							.get("encryptionKeySource")));
				}

				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", EnumConverter.toInternalPaddingMethod((EncryptionPaddingMethod) data
							.get("encryptionPaddingMethod")));
				}

				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", EnumConverter.toInternalKeyUsage((EncryptionKeyUsage) data.get("keyUsage")));
				}

				audioController.encryptDataWithSettings(data);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		} else if (isBbDeviceMode) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", BarcodeEncoder.toDeviceValue((EncryptionMethod) data
							.get("encryptionMethod")));
				}

				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", BarcodeEncoder.toDeviceValue((EncryptionKeySource) data
							.get("encryptionKeySource")));
				}

				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", BarcodeEncoder.toDeviceValue((EncryptionPaddingMethod) data
							.get("encryptionPaddingMethod")));
				}

				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", BarcodeEncoder.toDeviceValue((EncryptionKeyUsage) data.get("keyUsage")));
				}

				activeDeviceHandler.encryptDataWithSettings(data);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();

		if (!data.containsKey("data")) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		String hexString;
		try {
			hexString = (String) data.get("data");
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		if ((hexString.length() % 16 != 0)) {

			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (!BarcodeEncoder.isValidHex(hexString)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		otaImage = HexUtil.toBytes(hexString);

		blockIndex = 0;
		sendFirmwareChunk();
	}

	/**
	 * Injects a session key. Not available on the audio channel.
	 *
	 * @param data
	 *            A {@link Hashtable} with either the key <b>data</b> (hex string), or the keys
	 *            <b>index</b> ("0" to "4"), <b>encSK</b> (8 or 16 bytes as hex) and
	 *            <b>kcv</b> (3 bytes as hex).
	 */
	public void injectSessionKey(Hashtable<String, String> data) {
		// Not over audio. With no data string the simple form needs index "0" to "4", an 8- or
		// 16-byte key and a 3-byte check value, sent as header, fixed prefix bytes, a length byte,
		// index, key and check value under command 0x90. Example: a 16-byte key gives length 1 +
		// 16 + 3 = 20, that is 0x14. Otherwise data is encoded under DF827D and sent under command
		// 0xa2.
		Logger.debug("[BBDeviceController] [injectSessionKey] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.injectSessionKey(data);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		String cardHolderName = data.get("data");
		String index = data.get("index");
		String encSK = data.get("encSK");
		String kcv = data.get("kcv");

		if (cardHolderName == null || cardHolderName.equals("")) {
			if (index == null || encSK == null || kcv == null || index.equals("") || encSK.equals("")
					|| kcv.equals("")) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// use the simple key injection method
			int indexInt = 0;

			try {
				// The index is parsed as a decimal number.
				indexInt = Integer.parseInt(index);
				if (indexInt < 0x00 || indexInt > 0x04) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] encSKBytes = null;
			try {
				encSKBytes = HexUtil.toBytes(encSK);

				if (!(encSKBytes.length == 16 || encSKBytes.length == 8)) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] kcvBytes = null;
			try {
				kcvBytes = HexUtil.toBytes(kcv);
				if (kcvBytes.length != 3) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			commandQueue.reset();

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			byte[] prefix = HexUtil.toBytes("A8000101" + HexUtil.toHex((byte) (1 + encSKBytes.length + kcvBytes.length)));
			bo.write(commandHeader);
			bo.write(prefix, 0, prefix.length);
			bo.write(indexInt);
			bo.write(encSKBytes, 0, encSKBytes.length);
			bo.write(kcvBytes, 0, kcvBytes.length);

			if (!sendCommand(new DeviceCommand((byte) (0x90), bo.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			} else {
				autoConfigDone = true;
			}
			return;
		}

		commandQueue.reset();

		String string = "";
		String tlv = "";
		Object object = data.get("data");
		if (object != null) {
			tlv = BarcodeEncoder.encode(object, "DF827D");
			if (tlv == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			string += tlv;
		}

		string += tlv;

		if (!BarcodeEncoder.isValidHex(string)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] bb = HexUtil.toBytes(string);
		
		bo.write(commandHeader);
		bo.write(bb, 0, bb.length);
		if (!sendCommand(new DeviceCommand((byte) (0xa2), bo.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		} else {
			autoConfigDone = true;
		}
	}

	/**
	 * Powers on the ICC of the device.
	 *
	 * @param data
	 *            the request parameters, passed on in device mode
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {

		// The audio route ignores data; the direct route sends command 0x26 with the header.
		Logger.debug("[BBDeviceController] [powerOnIcc]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.powerOnIcc();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.powerOnIcc(data);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();
		if (!sendCommand(new DeviceCommand((byte) (0x26), new byte[]{commandHeader}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Powers off the ICC of the device.
	 */
	public void powerOffIcc() {
		// The direct route sends command 0x28 with the header.
		Logger.debug("[BBDeviceController] [powerOffIcc]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.powerOffIcc();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.powerOffIcc();
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();
		if (!sendCommand(new DeviceCommand((byte) (0x28), new byte[]{commandHeader}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Sends an APDU command to the device.
	 *
	 * @param data
	 *            A {@link Hashtable} with the key <b>apdu</b> (hex string) and optionally
	 *            <b>apduLength</b> ({@link Integer} or numeric {@link String}).
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		// Audio and direct routes need apdu as a String and accept apduLength as an Integer or
		// numeric String. The direct frame has no header byte: the length as two big-endian bytes,
		// then the APDU bytes, under command 0x78. Example: apduLength 300 gives 01 2C. Without a
		// length the frame carries zero and apduLengthOmitted is set.
		Logger.debug("[BBDeviceController] [sendApdu] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			if(data.containsKey("apdu")) {
				if(data.get("apdu") instanceof String) {
					String apdu = (String)data.get("apdu");
					if (data.containsKey("apduLength")) {
						if (data.get("apduLength") instanceof String) {
							try {
								audioController.sendApduWithLength(apdu, Integer.parseInt((String)data.get("apduLength")));
							} catch (Exception e) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						} else if(data.get("apduLength") instanceof Integer) {
							audioController.sendApduWithLength(apdu, (Integer)data.get("apduLength"));
						} else {
							onError(Error.INPUT_INVALID, "");
							return;
						}
					} else {
						audioController.sendApdu(apdu);
					}
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			
		} else if (isBbDeviceMode) {			
			activeDeviceHandler.sendApdu(data);
			return;
		} else {
			String apdu = "";
			int apduLength = 0;
			boolean hasApduLength = false;
			
			if (data.containsKey("apdu")) {
				if (data.get("apdu") instanceof String) {
					apdu = (String) data.get("apdu");
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}					
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			if (data.containsKey("apduLength")) {
				hasApduLength = true;
				if (data.get("apduLength") instanceof String) {
					try {
						apduLength = Integer.parseInt((String)data.get("apduLength"));
					} catch (Exception e) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} else if (data.get("apduLength") instanceof Integer) {
					apduLength = (Integer) data.get("apduLength");
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}					
			}
			
			if ((apdu.length() == 0) || (!BarcodeEncoder.isValidHex(apdu))) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			if (hasApduLength)
				apduLengthOmitted = false;
			else
				apduLengthOmitted = true;

			commandQueue.reset();
			if (!BarcodeEncoder.isValidHex(apdu)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// two-byte big-endian APDU length followed by the APDU bytes
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write((byte) ((apduLength >> 8) & 0xff));
			bo.write((byte) (apduLength & 0xff));
			byte[] bb = HexUtil.toBytes(apdu);
			bo.write(bb, 0, bb.length);
			if (!sendCommand(new DeviceCommand((byte) (0x78), bo.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Initializes a session with the device.
	 *
	 * @param vendorToken
	 *            the vendor token
	 */
	public void initSession(String vendorToken) {
		// The token is logged only as hidden. On the direct route a token adds tag DF8303 whose
		// value is "00", not the token, and the token itself is stored as the session ID. The
		// frame is header, 0x00, 0xFA and the TLV under command 0x50.
		Logger.debug("[BBDeviceController] [initSession] vendorToken : " + (vendorToken == null ? "null" : "<hidden>"));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.initSession(vendorToken);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.initSession(vendorToken);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();

		String tlv = "";

		try {
			if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
				String encryptedSessionId = "00";

				String vToken = BarcodeEncoder.encode((Object) encryptedSessionId, "DF8303");
				if (vToken == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				tlv += vToken;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		setSessionId(vendorToken);

		// header byte and the fixed 0x00 0xFA prefix, followed by the TLV data
		byte[] commandDataBytes = HexUtil.toBytes(tlv);
		byte[] bytes = new byte[3 + commandDataBytes.length];
		System.arraycopy(commandDataBytes, 0, bytes, 3, commandDataBytes.length);
		bytes[0] = commandHeader;
		bytes[1] = 0x00;
		bytes[2] = (byte) 0xFA;

		sendCommand(new DeviceCommand((byte) (0x50), bytes));
	}

	/**
	 * @return true if the session has been initialized, false otherwise
	 */
	public boolean isSessionInitialized() {
		// Direct route: true once a session key string has been stored.
		Logger.debug("[BBDeviceController] [isSessionInitialized]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioController.isSessionInitialized();
		} else if (isBbDeviceMode) {
			return activeDeviceHandler.isSessionInitialized();
		}
		
		if (deviceAddress != null && !deviceAddress.equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets the session information.
	 */
	public void resetSession() {
		// The direct route clears the session ID and key.
		Logger.debug("[BBDeviceController] [resetSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.resetSession();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.resetSession();
			return;
		}
		resetSession2();
	}

	/**
	 * Starts the audio auto configuration.
	 */
	public void startAudioAutoConfig() {
		// The audio auto config calls go to the audio controller whatever the mode.
		Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
		audioController.startAutoConfig();
	}

	/**
	 * Cancels the audio auto configuration.
	 */
	public void cancelAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
		audioController.cancelAutoConfig();
	}

	/**
	 * Sets the audio auto configuration settings.
	 *
	 * @param settings
	 *            the settings string
	 */
	public void setAudioAutoConfig(String settings) {
		Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
		audioController.setAutoConfig(settings);
	}

	/**
	 * Resets the stored audio configuration.
	 */
	public void resetAudioConfig() {
		Logger.debug("[BBDeviceController] [resetConfig]");
		audioController.resetConfig();
	}

	/**
	 * Starts NFC detection.
	 *
	 * @param data
	 *          A {@link Hashtable} with the detection parameters; the optional key
	 *          <b>vasTerminalMode</b> takes a {@link VASTerminalMode}.
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {
		// The caller's table is changed in place; there is no direct route.
		Logger.debug("[BBDeviceController] [startNfcDetection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			VASTerminalMode vasTerminalMode;
			if (data.containsKey("vasTerminalMode")) {
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}				
				EmvSwipeController.AppType vnConfig = EnumConverter.toInternalVasTerminalMode(vasTerminalMode);
				if (vnConfig == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", vnConfig);
			}
			
			audioController.startNfcDetection(data);
			return;
		} else if (isBbDeviceMode) {
			
			VASTerminalMode vasTerminalMode;
			if (data.containsKey("vasTerminalMode")) {
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}				
				DeviceCallback.NfcVasMode vnMode = BarcodeEncoder.toDeviceValue(vasTerminalMode);
				if (vnMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", vnMode);
			}
			
			activeDeviceHandler.startNfcDetection(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Starts the barcode reader.
	 */
	public void startBarcodeReader() {
		// The barcode reader is used whatever the connection mode.
		Logger.debug("[BBDeviceController] [startBarcodeReader]");
		barcodeReader.startBarcodeReader();
	}

	/**
	 * Stops the barcode reader.
	 */
	public void stopBarcodeReader() {
		Logger.debug("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stopBarcodeReader();
	}

	/**
	 * Requests barcode data from the barcode reader.
	 *
	 * @return the result of the barcode reader request
	 */
	public boolean getBarcode() {
		Logger.debug("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stops NFC detection.
	 *
	 * @param data
	 *          the detection parameters
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [stopNfcDetection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.stopNfcDetection(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.stopNfcDetection(data);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Exchanges data with an NFC tag.
	 *
	 * @param data
	 *          A {@link Hashtable} with the exchange parameters; the optional key
	 *          <b>readNdefRecord</b> takes a {@link ReadNdefRecord}.
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		// Works on a shallow copy, so the caller's table keeps its ReadNdefRecord value.
		Logger.debug("[BBDeviceController] [nfcDataExchange] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> dataObject = (Hashtable<String, Object>) data.clone();
			
			if (data.containsKey("readNdefRecord")) {
				dataObject.put("readNdefRecord", EnumConverter.toInternalReadNdefRecord((ReadNdefRecord)data.get("readNdefRecord")));
			}
			
			audioController.nfcDataExchange(dataObject);
			return;
		} else if (isBbDeviceMode) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> dataObject = (Hashtable<String, Object>) data.clone();
			
			if (data.containsKey("readNdefRecord")) {
				dataObject.put("readNdefRecord", BarcodeEncoder.toDeviceValue((ReadNdefRecord)data.get("readNdefRecord")));
			}
			
			activeDeviceHandler.nfcDataExchange(dataObject);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Powers down the device. Only available in device mode.
	 */
	public void powerDown() {
		// Device mode only; otherwise CMD_NOT_AVAILABLE.
		Logger.debug("[BBDeviceController] [powerDown]");
		if (isBbDeviceMode) {
			activeDeviceHandler.powerDown();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Puts the device into standby mode. Only available in device mode.
	 */
	public void enterStandbyMode() {
		Logger.debug("[BBDeviceController] [enterStandbyMode]");
		if (isBbDeviceMode) {
			activeDeviceHandler.enterStandbyMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Controls the LEDs of the device. Only available in device mode.
	 *
	 * @param data
	 *          A {@link Hashtable} whose keys starting with <b>ledIndex</b> map to a
	 *          {@link Hashtable} that may hold a <b>mode</b> of type {@link LEDMode}.
	 */
	public void controlLED(Hashtable<String, Object> data) {
		// Device mode only. Keys are sorted and each ledIndex entry, which must be a Hashtable,
		// gets its LEDMode converted in place; other keys pass through unchanged. A wrong mode
		// type or an unmapped mode is INPUT_INVALID and nothing is sent.
		Logger.debug("[BBDeviceController] [controlLED] data : " + data);
		if (isBbDeviceMode) {
			Object[] keys = data.keySet().toArray();
			Arrays.sort(keys);
			
			for (Object item : keys) {
				if (((String)item).startsWith("ledIndex")) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> object = (Hashtable<String, Object>) data.get((String)item);
					if (object.containsKey("mode")) {
						LEDMode ledMode;
						try {
							ledMode = (LEDMode) object.get("mode");
						} catch (Exception e) {
							onError(Error.INPUT_INVALID, "");
							return;
						}						
						DeviceCallback.LedModeValue ledValue = BarcodeEncoder.toLedValue(ledMode);
						if (ledValue == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						
						object.put("mode", ledValue);
						data.put((String)item, object);
					}
				}
			}
			activeDeviceHandler.controlLED(data);
			return;
		}
		
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * Checks whether the device is nearby.
	 */
	public void isDeviceHere() {
		Logger.debug("[BBDeviceController] [isDeviceHere]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.isDeviceHere();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.isDeviceHere();
			return;
		}
		
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * @return true if the audio device is plugged in, false otherwise
	 */
	public boolean isAudioDevicePlugged() {
		// Returns false once the audio controller has been released.
		Logger.debug("[BBDeviceController] [isAudioDevicePlugged]");
		if (audioController != null) {
			return audioController.isDevicePlugged();
		} else
			return false;
	}
	
	/**
	 * @return the API version string
	 */
	public static String getApiVersion() {
		String versionStr = "3.4.2";
		Logger.debug("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
		return versionStr;
	}

    /**
     * Gets the current connection mode.
     *
     * @return      the current connection mode
     *
     * @see         BBDeviceController.ConnectionMode BBDeviceController.ConnectionMode
     */
    public ConnectionMode getConnectionMode() {
        ConnectionMode result = ConnectionMode.NONE;

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            result = ConnectionMode.AUDIO;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
            result = ConnectionMode.NONE;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
            result = ConnectionMode.SERIAL;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
            result = ConnectionMode.USB;
        } else {
            result = ConnectionMode.NONE;
        }
        Logger.debug("[BBDeviceController] [getConnectionMode] result : " + result);

        return result;
    }

    protected ConnectionModeInternal getConnectionModeInternal() {
        return connectionMode;
    }

    /**
     * Returns the command to print a black and white image.
     * The input image is printed as 1-bit bitmap and the threshold is used to determine whether to print black or white pixels.
     * Returns null if the image is wider than 384 pixels.
     *
     * @param		bitmap				Bitmap
     * @param		threshold			integer
     */
    public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
        // Builds two print encodings and returns the shorter. A pixel prints black when its alpha
        // is at least 50 and its RGB average is below threshold. The run-length form writes, per
        // row, a header, the width as two little-endian bytes, alternating white and black runs
        // starting with white, and 10. Example: a row white, white, black, black gives 02 02 then
        // 0A; a row starting black begins with a 00 white run.
        Logger.debug("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

        if (bitmap.getWidth() > 384) {
            return null;
        }

        // create run-length based command
        int count = 0;
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        byte[] unpackedData = new byte[bitmap.getWidth() * bitmap.getHeight()];
        for (int i=0; i<bitmap.getHeight(); i++) {
            boolean isBlack = false; // 0 - white, 1 - black

            byte[] head = HexUtil.toBytes("1B2A43"); // ESC * C
            cmdStream.write(head, 0, head.length);
            cmdStream.write((byte)bitmap.getWidth());
            cmdStream.write((byte)(bitmap.getWidth() >> 8));

            for (int j=0; j<bitmap.getWidth(); j++) {
                int pixel = bitmap.getPixel(j, i);
                int alpha = (pixel >> 24) & 0xff;
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                int value = (red + green + blue) / 3;

                if (alpha >= 50 && value < threshold) {
                    unpackedData[j + i * bitmap.getWidth()] = (byte)1;

                    if (isBlack) {
                        count++;

                        // A run over 255 writes 255 and a zero-length run of the other color, then
                        // keeps counting, so 300 black pixels become FF 00 2D.
                        if (count > 255) {
                            cmdStream.write(0xff);
                            cmdStream.write(0x00);
                            count -= 255;
                        }
                    } else {
                        isBlack = true;

                        cmdStream.write((byte)count);
                        count = 0;
                        count++;
                    }
                } else {
                    unpackedData[j + i * bitmap.getWidth()] = (byte)0;

                    if (!isBlack) {
                        count++;

                        if (count > 255) {
                            cmdStream.write(0xff);
                            cmdStream.write(0x00);
                            count -= 255;
                        }
                    } else {
                        isBlack = false;

                        cmdStream.write((byte)count);
                        count = 0;
                        count++;
                    }
                }
            }

            if (count > 0) {
                cmdStream.write((byte)count);
                count = 0;
            }
            cmdStream.write(10);
        }
        byte[] rleCommand = cmdStream.toByteArray();

        // create raw command
        byte[] packedData = new byte[bitmap.getWidth() * (int)Math.ceil(bitmap.getHeight() / 8.0)];
        for (int i=0; i<bitmap.getWidth(); i++) {
            for (int j=0; j<(int)Math.ceil(bitmap.getHeight() / 8.0); j++) {
                for (int k=0; k<8; k++) {
                    if (j*8+k < bitmap.getHeight()) {
                        packedData[i + j * bitmap.getWidth()] |= (unpackedData[i + (j*8+k) * bitmap.getWidth()] << 7-k);
                    }
                }
            }
        }
        cmdStream.reset();
        for (int i=0; i<(packedData.length/bitmap.getWidth()); i++) {
            byte[] head = HexUtil.toBytes("1B2A00"); // ESC * 0
            cmdStream.write(head, 0, head.length);
            cmdStream.write((byte)bitmap.getWidth());
            cmdStream.write((byte)(bitmap.getWidth() >> 8));
            byte[] rowData = new byte[bitmap.getWidth()];
            System.arraycopy(packedData, i * bitmap.getWidth(), rowData, 0, rowData.length);
            cmdStream.write(rowData, 0, rowData.length);
            cmdStream.write(10);
        }
        byte[] rawCommand = cmdStream.toByteArray();

        // return a smaller one
        if (rleCommand.length < rawCommand.length) {
            return rleCommand;
        } else {
            return rawCommand;
        }
    }

    /**
     * Returns the print barcode command for a Code 39 or Code 128 barcode, or null if the data is invalid.
     *
     * @param		barcodeData              Hashtable&lt;String, String&gt; barcodeData
     */
    public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
        // Needs a non-empty barcodeDataString, barcodeHeight as an integer and barcodeType "39" or
        // "128"; anything else returns null. The bars are built as a string of 0 and 1 modules
        // from BarcodeTables and refused above 384 modules. Code 39 puts a 0 gap after each
        // character pattern.
        Logger.debug("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
        String barcodeDataString = barcodeData.get("barcodeDataString");
        String barcodeHeightString = barcodeData.get("barcodeHeight");
        String barcodeType = barcodeData.get("barcodeType");
        if (barcodeDataString == null || barcodeHeightString == null || barcodeType == null) {
            return null;
        }
        if (barcodeDataString.equals("")) {
            return null;
        }
        int barcodeHeight = 0;
        try {
            barcodeHeight = Integer.parseInt(barcodeHeightString);
        } catch (Exception e) {
            return null;
        }
        String binBarcode = "";

        if (barcodeType.equals("39")) {
            binBarcode = "1001011011010";
            String bin = "";
            for (int i=0; i<barcodeDataString.length(); i++) {
                char ch = barcodeDataString.charAt(i);
                if (!BarcodeTables.code39Index.containsKey(ch)) {
                    // character is not in table, error
                    return null;
                } else {
                    int num = BarcodeTables.code39Index.get(ch);
                    bin = BarcodeTables.code39Patterns[num];
                    binBarcode += (bin + "0");
                }
            }
            bin = "100101101101";
            binBarcode += bin;

            if (binBarcode.length() > 384) {
                return null;
            }

            return BarcodeEncoder.toCommand(binBarcode, barcodeHeight);
        } else if (barcodeType.equals("128")) {
            binBarcode = "11010010000";
            String bin = "";
            int checksum = 104; // start code value of Code 128
            for (int i=0; i<barcodeDataString.length(); i++) {
                char ch = barcodeDataString.charAt(i);
                if (!BarcodeTables.code128Index.containsKey(ch)) {
                    // character is not in table, error
                    return null;
                } else {
                    int num = BarcodeTables.code128Index.get(ch);
                    bin = BarcodeTables.code128Patterns[num];
                    binBarcode += bin;
                    // Each character's table value is weighted by its 1-based position; with
                    // values a and b for two characters the check value is (104 + a + 2b) mod 103.
                    checksum += num * (i+1);
                }
            }
            checksum %= 103;
            binBarcode += BarcodeTables.code128Patterns[checksum];
            binBarcode += "1100011101011";

            if (binBarcode.length() > 384) {
                return null;
            }
            return BarcodeEncoder.toCommand(binBarcode, barcodeHeight);
        } else {
            // other barcode type
            return null;
        }
    }

    /**
     * Returns the command to print any string that is in unicode format.
     *
     * @param		s                String in unicode format
     */
    public static byte[] getUnicodeCommand(String s) {
        // Null gives an empty array. After shaping, each char becomes two big-endian bytes,
        // prefixed by 1C 55 and the byte length in little-endian. Example: "AB" gives 1C 55 04 00
        // 00 41 00 42.
        Logger.debug("[BBDeviceController] [getUnicodeCommand] s : " + s);

        if (s == null) {
            return new byte[0];
        }

        s = ArabicShapingTable.shapeText(s);

        byte[] bytesUnicode = new byte[s.length() * 2];
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            bytesUnicode[i * 2] = (byte)((ch >> 8) & 0xff);
            bytesUnicode[i * 2 + 1] = (byte)(ch & 0xff);
        }

        byte[] bytes = new byte[bytesUnicode.length + 4];
        bytes[0] = (byte)0x1C;
        bytes[1] = (byte)0x55;
        bytes[2] = (byte)(bytesUnicode.length & 0xff);
        bytes[3] = (byte)((bytesUnicode.length >> 8) & 0xff);
        System.arraycopy(bytesUnicode, 0, bytes, 4, bytesUnicode.length);

        return bytes;
    }

    /**
     * <p><strong>SERIAL</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with SERIAL.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startSerial() {
        // The permission is checked first, even when the mode would refuse; from NONE it sets
        // SERIAL and posts the handler start.
        Logger.debug("[BBDeviceController] [startSerial]");
        Logger.debug("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!checkBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.SERIAL);
            startConnection();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
        }
    }

    /**
     * <p><strong>SERIAL</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is SERIAL, stop SERIAL.</li>
     * <li>If {@link #connectionMode} is not SERIAL, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopSerial() {
        // The permission is needed to stop as well. Stops the handler's serial link and sets NONE
        // without releasing the handler.
        Logger.debug("[BBDeviceController] [stopSerial]");
        if (!checkBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }
        if (connectionMode == ConnectionModeInternal.SERIAL) {
            if(activeDeviceHandler != null) {
                activeDeviceHandler.stopSerial();
            }
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
        }
    }

    /**
     * <p><strong>AUDIO</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with AUDIO.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startAudio() {
        // From NONE it sets AUDIO, rebuilds the relay and controller if released, and starts
        // audio; the AUDIO branches of the commands then use that controller.
        Logger.debug("[BBDeviceController] [startAudio]");
        Logger.debug("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!checkRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.AUDIO);

            if (audioCallback == null) {
                audioCallback = new ControllerEventRelay(instance);
            }
            if (audioController == null) {
                audioController = EmvSwipeController.getInstance(context, audioCallback);
            }

            audioController.startAudio();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
        }
    }

    /**
     * <p><strong>AUDIO</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is AUDIO, stop AUDIO.</li>
     * <li>If {@link #connectionMode} is not AUDIO, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopAudio() {
        // The audio session is reset before audio stops, then the mode goes to NONE.
        Logger.debug("[BBDeviceController] [stopAudio]");
        if (!checkRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            audioController.resetSession();
            audioController.stopAudio();
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
        }
    }

    /**
     * <p><strong>USB</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with USB.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startUsb() {
        // Needs ICE_CREAM_SANDWICH_MR1 and USB host support. From NONE it sets USB and CONNECTING,
        // sets pendingData to empty, which meets both compareBytes thresholds, stops any old
        // handler and posts a new one.
        Logger.debug("[BBDeviceController] [startUsb]");
        Logger.debug("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            onError(Error.USB_NOT_SUPPORTED, "");
        } else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.USB);
            setConnectionState(ConnectionState.CONNECTING);
            pendingData = new byte[0];

            stopConnection();
            startConnection();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
        }
    }

    /**
     * <p><strong>USB</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is USB, stop USB.</li>
     * <li>If {@link #connectionMode} is not USB, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopUsb() {
        // Refused while CONNECTING; otherwise stops the handler, and the mode stays USB.
        Logger.debug("[BBDeviceController] [stopUsb]");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            onError(Error.USB_NOT_SUPPORTED, "");
        } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
            } else {
                stopConnection();
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
        }
    }

    /**
     * <p><strong>BLUETOOTH</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start Bluetooth scan for the devices with the specified device name prefix.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     * @param		scanTimeout			Bluetooth scan timeout. Negative values are treated as 0.
     */
    public void startBTScan(String[] deviceNames, int scanTimeout) {
        // Needs Bluetooth and location permissions; a negative timeout becomes 0 and a classic
        // scan starts from NONE.
        Logger.debug("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNames) + ", scanTimeout : " + scanTimeout);
        if (!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if (!checkLocationPermission()) {
            onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            if (scanTimeout < 0) {
                scanTimeout = 0;
            }

            scanBluetoothV2(deviceNames, scanTimeout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }

            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
        }
    }

    private void scanBluetoothV2(String[] deviceNames, int scanTimeout) {
        if (connectionMode == ConnectionModeInternal.NONE) {
            bluetoothHelper.startScan(deviceNames, scanTimeout);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
        }
    }

    /**
     * Stops Bluetooth scanning. Only valid while no connection mode is active.
     */
    public void stopBTScan() {
        // Only valid in NONE; stopScan reports the stop at once.
        Logger.info("[BBDeviceController] [stopBTScan]");

        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if(!checkLocationPermission()) {
            onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            stopScan();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
        }
    }

    /**
     * Posts onBTScanStopped right after asking the helper to stop, without waiting for it.
     */
    private void stopScan() {
        bluetoothHelper.stopScan();
        onBTScanStopped2();
    }

    /**
     * Connects bluetooth.
     *
     * @param bluetoothDevice	Contains identifying information about the device
     */
    public void connectBT(BluetoothDevice bluetoothDevice) {
        // Stops scanning, then picks the link: classic devices use classic; LE devices use classic
        // to a bonded match if the helper finds one, else LE; dual and unknown types use classic,
        // as do old platforms or ones without LE.
        Logger.info("[BBDeviceController] [connectBT] bluetoothDevice : " + BarcodeEncoder.describe(bluetoothDevice));
        Logger.info("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            bluetoothHelper.stopScan();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) { // classic bluetooth
                    connectBTv2(bluetoothDevice);
                } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    BluetoothDevice matchedBluetoothDevice = bluetoothHelper.findBondedDevice(bluetoothDevice);
                    if (matchedBluetoothDevice == null) { // no matching device, use bluetooth low energy
                        connectBLE(bluetoothDevice);
                    } else { // matching device found, use classic bluetooth
                        connectBTv2(matchedBluetoothDevice);
                    }
                } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) // dual mode
                    connectBTv2(bluetoothDevice);
                else {
                    connectBTv2(bluetoothDevice); // fall to classic
                }
            } else
                connectBTv2(bluetoothDevice); // fall to classic
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
        }
    }

    /**
     * The mode is set before the helper connects; a FAIL_TO_START_BT report resets it through
     * handleError.
     */
    private void connectBTv2(BluetoothDevice bluetoothDevice) {
        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
            bluetoothHelper.connectClassic(bluetoothDevice);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
        }
    }

    /*
	 * for internal use. do not call this function directly.
	 */
    public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
        // Uses a socket the caller has already opened; only accepted from NONE.
        Logger.debug("[BBDeviceController] [internalFunction1] " + "bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
            bluetoothHelper.connectSocket(bluetoothDevice, bluetoothSocket);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
        }
    }

    /**
     * Disconnects bluetooth connection.
     */
    public void disconnectBT() {
        // In LE mode on a platform without LE support nothing happens and no error is reported.
        Logger.info("[BBDeviceController] [disconnectBT]");

        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            disconnectBTv2();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                disconnectBLE();
            }
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
    }

    /**
     * In device mode the handler stops reading and closes before the helper is told and the mode
     * goes to NONE.
     */
    private void disconnectBTv2() {
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            if (BBDeviceController.isBbDeviceMode) {
                activeDeviceHandler.stopReading();
                activeDeviceHandler.close();
            }
            bluetoothHelper.notifyListeners(NotifyID.NotifyOnBTv2Disconnected);
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
    }

    @Deprecated
    private void connectBLE(BluetoothDevice bluetoothDevice) {
        if (connectionMode == ConnectionModeInternal.NONE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
            bluetoothHelper.prepareGatt();
            bluetoothHelper.connectGatt(bluetoothDevice);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
        }
    }

    /*
     * for internal use. do not call this function directly.
     */
    public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
        // Hands an existing GATT link, characteristic, pipe and lock to the helper; only accepted
        // from NONE on platforms with LE support.
        Logger.debug("[BBDeviceController] [internalFunction2] " + "bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic
                + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

        if (connectionMode == ConnectionModeInternal.NONE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
            bluetoothHelper.connectGatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
        }
    }

    /*
     * for internal use. do not call this function directly.
     */
    public void internalFunction3(final String data) {
        // Sends a raw hex command: to the audio controller, to the handler's sendRawCommand, or as
        // a direct frame of header plus bytes under command 0x90.
        Logger.debug("[BBDeviceController] [internalFunction3] " + "command : " + data);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioController.sendAudioCommand(data);
            return;
        }

        if (BBDeviceController.isBbDeviceMode) {
            activeDeviceHandler.sendRawCommand(data);
            return;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            if(!audioReceiver.isHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
        }

        if (data == null
                || data.equals("")
                ) {
            onError(Error.INPUT_INVALID, "");
            return;
        }
        if (!BarcodeEncoder.isValidHex(data)) {
            onError(Error.INPUT_INVALID, "Invalid HEX string");
            return;
        }

        // command payload: header byte followed by the decoded hex bytes
        ByteArrayOutputStream data2 = new ByteArrayOutputStream();
        data2.write(commandHeader);
        byte[] data3 = HexUtil.toBytes(data);
        data2.write(data3, 0, data3.length);
        DeviceCommand command = new DeviceCommand((byte) 0x90, data2.toByteArray());
        boolean suc = sendCommand(command);
        if (!suc){
            onError(Error.DEVICE_BUSY,"");
        }
    }

    /*
     * for internal use. Starts the audio controller, starts reading in bbdevice mode,
     * or otherwise resets the response queue and sends the start command to the device.
     */
    public void internalFunction4() {
        // The direct route sets bluetoothReady before command 8, so the device info reply goes to
        // the OTA controller instead of the listener.
        Logger.debug("[BBDeviceController] [internalFunction4]");

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioController.start();
            return;
        }

        if (BBDeviceController.isBbDeviceMode) {
            activeDeviceHandler.startReading();
            return;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            if(!audioReceiver.isHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
        }

        commandQueue.reset();
        bluetoothReady = true;
        DeviceCommand command = new DeviceCommand((byte) 0x08, new byte[]{ commandHeader });
        sendCommand(command);
    }

    @Deprecated
    private void disconnectBLE() {
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            if (isBbDeviceMode) {
                activeDeviceHandler.stopReading();
                activeDeviceHandler.disconnect();
            }
            bluetoothHelper.closeGatt();
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
    }

    /* AUDIO ONLY */
    /**
     * Enables or disables audio device detection.
     *
     * @param detectDeviceChange	boolean
     */
    public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
        // Goes to the audio controller whatever the mode.
        Logger.info("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
        audioController.setDetectPlugged(detectDeviceChange);
    }

    /**
     * Returns whether or not audio device detection is enabled.
     *
     * @return boolean
     */
    public boolean getDetectAudioDevicePlugged() {
        boolean result = audioController.isDetectPlugged();
        Logger.info("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
        return result;
    }

    /**
     * Parses device formatted Tag-Length-Value String into
     * a Map with the Tag and Value.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        // Delegates to TlvParser.parse.
        Logger.info("[BBDeviceController] [decodeTlv] tlv : " + tlv);
        return TlvParser.parse(tlv);
    }

    /**
     * Returns a TLV-formatted String from a Map.
     */
    public static String encodeTlv(Hashtable<String, String> data) {
        Logger.info("[BBDeviceController] [encodeTlv] data : " + data);
        return DeviceCallback.encodeTlv(data);
    }

    /**
     * Switches both this library's logger and the audio controller's.
     */
    public static void setDebugLogEnabled(boolean isEnabled) {
        Logger.info("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
        Logger.setEnabled(isEnabled, instance);

        EmvSwipeController.setLogEnabled(isEnabled);
    }

    public static boolean isDebugLogEnabled(){
        boolean result = Logger.isDebugLogEnabled();
        Logger.info("[BBDeviceController] [isDebugLogEnabled] result : " + result);
        return result;
    }

    /**
     * Before M this is always true; from M either coarse or fine location is enough.
     */
    protected boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }

        }
        return true;
    }

    /**
     * BLUETOOTH and BLUETOOTH_ADMIN must both be granted, on every platform level.
     */
    protected boolean checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * to check whether audio record permission is granted
     */
    protected boolean checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * to check whether BBPOS permission is granted
     */
    protected boolean checkBbposPermission() {
        // Before LOLLIPOP this is always true; otherwise the permission string shown must be
        // granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Receives headset plug broadcasts, reports plug and unplug, and sets the music stream volume
     * for the audio link.
     */
    private class AudioDeviceReceiver extends BroadcastReceiver {
        private BBDeviceController owner;
        private boolean headsetPlugged;
        BBDeviceController deviceController;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int mode = 0;
                int state = intent.getExtras().getInt("state");
                int microphone = intent.getExtras().getInt("microphone");
                // Counts as plugged only when both state and microphone are non-zero, so a headset
                // without a microphone counts as unplugged.
                headsetPlugged = (state != 0 && microphone != 0);

                final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (headsetPlugged) {
                    // Per-model amount by which the music stream is kept below its maximum volume
                    int volumeOffset = 0;
                    // The controller hears of the plug before the volume is changed.
                    owner.onAudioDevicePlugged();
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
                    // Volume is the stream maximum minus this offset; for example a maximum of 15
                    // with offset 2 gives 13.
                    final int finalVolumeOffset = volumeOffset;

                    // Three timing variants: one listed model posts the change to the main thread
                    // after 50 ms, three run it on a new thread after 300 ms, and the rest sleep
                    // 50 ms inside onReceive.
                    if (Build.MODEL.equalsIgnoreCase("GT-I8250")) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                                        - finalVolumeOffset;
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
                                deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : "
                                        + volume + "(2)");
                            }
                        }).start();
                    } else {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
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
                    // Unplugging sets the music volume to 0, after 300 ms on a new thread for the
                    // same three models.
                    owner.onAudioDeviceUnplugged();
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
                                audioManager.setStreamVolume(
                                        AudioManager.STREAM_MUSIC,
                                        0,
                                        0);
                                deviceController.reserved("[HeadsetPlugReceiver] [onReceive] setStreamVolume : 0 (4)");
                            }
                        }).start();
                    } else {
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
         * Reports the last broadcast state, false until the first plug broadcast arrives.
         */
        private boolean isHeadsetPlugged() {
            return headsetPlugged;
        }
    }

    /**
     * Callbacks the controller posts on the main thread; getInstance sets the one in use, and a
     * later call replaces it.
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
         * Receives the amount entered on the reader.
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
         * Also called with false when the reader answers command 0x5C with 0xf1 while input was
         * being enabled.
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
         * Receives the result of disableAccountSelection.
         */
        void onReturnDisableAccountSelectionResult(boolean isSuccess);

        /**
         * Called with false when the reader answers command 0x5C with 0xf1 after
         * disableInputAmount.
         */
        void onReturnDisableInputAmountResult(boolean isSuccess);

        /**
         * Receives the phone number entry result and number.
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
         * Receives the encrypted PIN result and data.
         */
        void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Receives the encryptDataWithSettings result.
         */
        void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Called when session key injection result is returned
         *
         */
        void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Receives the power-on result, KSN, ATR and ATR length.
         */
        void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

        /**
         * Receives the power-off result.
         */
        void onReturnPowerOffIccResult(boolean isSuccess);

        /**
         * Receives the sendApdu response table.
         */
        void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult);

        /**
         * Called when the EMV transaction requires selection of the application to use.
         *
         */
        void onRequestSelectApplication(ArrayList<String> appList);

        /**
         * Called only when no amount is stored; answering with setAmount sends the amount at once.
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
         * Asks the app to show this many asterisks during PIN entry.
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
         * Answer with sendFinalConfirmResult.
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
         * Raised from status 0xf5 or 0xf6 in a reply frame.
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
         * Called once a session is set up.
         */
        void onSessionInitialized();

        /**
         * Statuses 0xf8 and 0xf9 arrive here as INVALID_SESSION.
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
         * Called when the reader enters standby.
         */
        void onEnterStandbyMode();

        /**
         * Receives the nfcDataExchange result.
         */
        void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);

        /**
         * Receives the NFC card detection result.
         */
        void onReturnNfcDetectCardResult(NfcDetectCardResult result, Hashtable<String, Object> data);

        /**
         * Called to return the result of controlling the LED.
         *
         */
        void onReturnControlLEDResult(boolean isSuccess, String result);

        /**
         * Receives the VAS result and data.
         */
        void onReturnVasResult(VASResult vastResult, Hashtable<String, Object> vasData);

        /**
         * Called when the EMV transaction is ready to start and waits for user's confirmation.
         *
         */
        void onRequestStartEmv();
        
        /**
         * Called while the reader shows a prompt.
         */
        void onDeviceDisplayingPrompt();

        /**
         * Called when the reader waits for a keypad response.
         */
        void onRequestKeypadResponse();

        /**
         * Receives the displayPrompt result.
         */
        void onReturnDisplayPromptResult(DisplayPromptResult displayPromptResult);

        /**
         * Called when the barcode reader connects.
         */
        void onBarcodeReaderConnected();

        /**
         * Called when the barcode reader disconnects.
         */
        void onBarcodeReaderDisconnected();

        /**
         * Receives each barcode read.
         */
        void onReturnBarcode(String barcode);
    }
}
