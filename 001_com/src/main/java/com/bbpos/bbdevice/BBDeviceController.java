package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.BarcodeReaderHandler;
import com.bbpos.bbdevice001.DeviceCallback;
import java.util.Hashtable;

public class BBDeviceController {
	/**
	 * Fixed four-byte sequence shared with subclasses. Its length and byte order must stay as they
	 * are for any code that compares against it.
	 */
	protected static final byte[] headerBytes = {(byte)-52, (byte)109, (byte)97, (byte)29};

	/** Options for starting an EMV transaction. */
	public enum EmvOption {
		/**
		 * START_WITH_FORCE_ONLINE differs from START only by requesting online processing. It is
		 * not a separate transaction type.
		 */
		START,
		START_WITH_FORCE_ONLINE,
	}

	public enum CheckCardMode {
		/** Check card swiped, or inserted or both. */
		SWIPE_OR_INSERT,
		/** Check card swiped only. */
		SWIPE,
		/** Check card inserted only. */
		INSERT,
		/** Check card tapped only. */
		TAP,
		/** Check card tapped or swiped. */
		SWIPE_OR_TAP,
		/** Check card tapped or inserted. */
		INSERT_OR_TAP,
		/** Check card swiped, or inserted or tapped. */
		SWIPE_OR_INSERT_OR_TAP,
		/** Check for manual entry. */
		MANUAL_PAN_ENTRY,
		/** Check card by reading QR code. */
		QR_CODE,
	}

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
		 * Deprecated but still declared. Deleting it would shift the ordinal of every later
		 * constant for any code that relies on ordinal() or on declaration order.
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

	public enum CheckCardResult {
		/** No card. */
		NO_CARD,
		/** Card inserted. */
		INSERTED_CARD,
		/** Card is not ICC card. */
		NOT_ICC,
		/** Bad swipe. */
		BAD_SWIPE,
		/** MSR mode. */
		MSR,
		/** Magnetic Head Failure. */
		MAG_HEAD_FAIL,
		/** Use ICC card. */
		USE_ICC_CARD,
		/** Card is tapped. */
		TAP_CARD_DETECTED,
		/** Manual PAN entry. */
		MANUAL_PAN_ENTRY,
	}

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
		/** Transaction type is for reversal. */
		REVERSAL,
	}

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
		/** Indicates the card is not an ICC card. */
		NOT_ICC,
		/** Indicates select applications fail. */
		SELECT_APP_FAIL,
		/** Indicates transaction fails due to device error. */
		DEVICE_ERROR,
		/** Indicates the card application is blocked. */
		APPLICATION_BLOCKED,
		/** Indicates the card is removed during transaction. */
		ICC_CARD_REMOVED,
		/** Indicates the card is blocked. */
		CARD_BLOCKED,
		/** Indicates the card is not supported. */
		CARD_NOT_SUPPORTED,
		/** Indicates the condition is not satisfied. */
		CONDITION_NOT_SATISFIED,
		/** Indicates the ICC data is invalid. */
		INVALID_ICC_DATA,
		/** Indicates mandatory data is missing. */
		MISSING_MANDATORY_DATA,
		/** Indicates no EMV apps. */
		NO_EMV_APPS,
		/** Indicates card scheme not matched. */
		CARD_SCHEME_NOT_MATCHED,
		/** Indicates transaction is canceled. */
		CANCELED,
		/** Indicates transaction times out. */
		TIMEOUT,
	}

	/** Texts to be displayed during a transaction. */
	public enum DisplayText {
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

	public enum BatteryStatus {
		/** Battery status is low. */
		LOW,
		/** Battery status is critically low. */
		CRITICALLY_LOW,
	}

	public enum PinEntryResult {
		/** PIN is entered. */
		ENTERED,
		/** PIN entry is bypassed. */
		BYPASS,
		/** PIN entry is canceled. */
		CANCEL,
		/** PIN entry times out. */
		TIMEOUT,
		/** PIN entry length is invalid. */
		WRONG_PIN_LENGTH,
		/** Incorrect PIN. */
		INCORRECT_PIN,
	}
	
	public enum PhoneEntryResult {
		/** Phone number is entered. */
		ENTERED,
		/** Phone number entry times out. */
		TIMEOUT,
		/** Phone number entry is canceled. */
		CANCEL,
		/** The entered phone number has a wrong length. */
		WRONG_LENGTH,
		/** Bypassed phone number entry. */
		BYPASS,
	}

	public enum PrintResult {
		/** Indicates printing is successful. */
		SUCCESS,
		/** Indicates paper is not available, or cover is opened. */
		NO_PAPER_OR_COVER_OPENED,
		/** Indicates printer command is wrong. */
		WRONG_PRINTER_COMMAND,
		/** Indicates printer is overheated. */
		OVERHEAT,
		/** Indicates other printer error. */
		PRINTER_ERROR,
	}

	/**
	 * Letters A to Z come first, then symbols. Inserting a constant in the middle changes the
	 * ordinal of everything after it.
	 */
	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M,
		N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
		RUPEE, YEN, POUND, EURO, WON,
		DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL,
	}

	public enum TerminalSettingStatus {
		/** Success. */
		SUCCESS,
		/** Tag not found. */
		TAG_NOT_FOUND,
		/** Length is incorrect. */
		LENGTH_INCORRECT,
		/** Terminal settings TLV format incorrect. */
		TLV_INCORRECT,
		/** Not supported by the bootloader. */
		BOOTLOADER_NOT_SUPPORT,
		/** Tag is not allowed to access. */
		TAG_NOT_ALLOWED_TO_ACCESS,
		/** User defined data is not enabled. */
		USER_DEFINED_DATA_NOT_ENALBLED,
		/** Tag is not written correctly. */
		TAG_NOT_WRITTEN_CORRECTLY,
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
	 */
	protected enum ConnectionModeInternal {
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

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	};

	/** Values for audio auto detection errors. */
	public enum AudioAutoConfigError {
		/** The phone is not supported. */
		PHONE_NOT_SUPPORTED,
		/** Indicates audio auto detection is interrupted. */
		INTERRUPTED,
	}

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

	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK,
	}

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

	public enum EncryptionPaddingMethod {
		/** Zero padding. */
		ZERO_PADDING,
		/** PKCS7 padding. */
		PKCS7,
	}

	/** The source of the PIN entry. */
	public enum PinEntrySource {
		/** PIN is entered on the phone. */
		PHONE,

		/** PIN is entered on the device keypad. */
		KEYPAD,
	}
	
	public enum CardScheme {
		/** Visa card. */
		VISA,
		/** MasterCard. */
		MASTER,
		/** UnionPay card. */
		UNIONPAY,
	}
	
	/** Values for session errors. */
	public enum SessionError {
		/** The firmware version does not support sessions */
		FIRMWARE_NOT_SUPPORTED,
		/** The session is invalid */
		INVALID_SESSION,
		/** The token is invalid */
		INVALID_VENDOR_TOKEN,
		/** The session is not initialized */
		SESSION_NOT_INITIALIZED,
	}

	public enum NfcDetectCardResult {
		/** Waiting for card. */
		WAITING_FOR_CARD,
		/** Card is detected. */
		CARD_DETECTED,
		/** Waiting for card removal. */
		WAITING_CARD_REMOVAL,
		/** Card is removed. */
		CARD_REMOVED,
		/** Card detection times out. */
		TIMEOUT,
		/** Card is not supported. */
		CARD_NOT_SUPPORTED,
		/** Multiple cards are detected. */
		MULTIPLE_CARD_DETECTED,
	}

	public enum ReadNdefRecord {
		/** Read the first record. */
		READ_1ST,
		/** Read the next record. */
		READ_NEXT,
	}

	public enum ContactlessStatus {
		NOT_READY,
		IDLE,
		READY_TO_READ,
		PROCESSING,
		CARD_READ_SUCCESS,
		PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
	}

	public enum ContactlessStatusTone {
		SUCCESS,
		ALERT,
	}
	
	public enum AccountSelectionResult {
		/** select account success. */
		SUCCESS,
		/** select account cancel. */
		CANCEL,
		/** select account timeout. */
		TIMEOUT,
		/** select account invalid selection. */
		INVALID_SELECTION,
	}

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
	
	/** VAS terminal mode. */
	public enum VASTerminalMode {
		VAS,
		DUAL,
		SINGLE,
		PAYMENT,
	}

	/** VAS Result */
	public enum VASResult {
		/** VAS successfully done. */
		SUCCESS,
		/** VAS Data Not Found. */
		VAS_DATA_NOT_FOUND,
		/** VAS Data Not Activated. */
		VAS_DATA_NOT_ACTIVATED,
		/** User Intervention Required. */
		USER_INTERVENTION_REQUIRED,
		/** Command data is incorrect. */
		INCORRECT_COMMAND_DATA,
		/** App version is not supported. */
		UNSUPPORTED_APP_VERSION,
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
	
	/** Values for displaying prompt results. */
	public enum DisplayPromptResult {
		/** Display is cancelled by a command. */
		CANCELLED_BY_COMMAND,
		/** Display is ended. */
		DISPLAY_END,
		/** Confirm button was pressed. */
		CONFIRM_BUTTON_PRESSED,
		/** Cancel button was pressed. */
		CANCEL_BUTTON_PRESSED,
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

	/**
	 * Identifiers for notifications sent back to the listener, limited to Bluetooth v2 disconnect
	 * and errors.
	 */
	protected enum NotifyID {
		NotifyOnBTv2Disconnected,
		NotifyOnError,
	}

	/**
	 * Kept as raw bytes rather than a String. Any code that builds a value from it depends on this
	 * exact order and length of seven bytes, so treat it as fixed data.
	 */
	protected static byte[] lookupKeyBytes = {(byte)0x43,(byte)0x42,(byte)0x2F,(byte)0x4E,(byte)0x6F,(byte)0x50,(byte)0x61};
	/**
	 * Starts empty. Hashtable synchronizes each call, so single lookups and puts from different
	 * threads do not corrupt it, but a check followed by a put is not atomic.
	 */
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	/**
	 * Not initialized here, so it reads as 0 until something assigns it.
	 */
	protected static byte commandHeader;
	/**
	 * Reads as 0 until assigned. Anything that sizes a buffer from it must run after it has been
	 * set.
	 */
	protected static int audioBufferSize;
	protected static boolean ackReceived = false;
	
	/**
	 * Static, so a single Context is shared by every controller in the process rather than held
	 * per instance.
	 */
	private static Context context;
	/**
	 * Bound to the main looper when the class loads, so work posted through it always runs on the
	 * UI thread, whichever thread posts it.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Single shared controller reference. All other static state below belongs to whichever object
	 * is stored here.
	 */
	protected static BBDeviceController instance;
	private static AudioCommandSender audioLink;
	private static ResponseProcessor commandQueue;
	private static AudioDeviceReceiver audioReceiver;
	protected static BBDeviceControllerListener listener;
	private static BluetoothHelper bluetoothHelper;

	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	static ControllerEventRelay audioCallback = null;
	protected static BarcodeReaderHandler barcodeReader = null;
	static ControllerBarcodeListener bridgeListener = null;
	/**
	 * Null means nothing is held. Set and cleared as a unit with the operation that uses it.
	 */
	protected static byte[] pendingData = null;
	protected static boolean isBbDeviceMode = false;
	/**
	 * No initializer, so it is null rather than NONE until first assigned. Callers must handle
	 * null separately from NONE.
	 */
	private static ConnectionModeInternal connectionMode;
	/**
	 * Starts IDLE. Connection logic is expected to move through CONNECTING or DISCONNECTING before
	 * CONNECTED or back to IDLE.
	 */
	private static ConnectionState connectionState = ConnectionState.IDLE;
	/**
	 * Starts at 0 and is shared across all connection attempts because it is static. It must be
	 * reset before a fresh attempt.
	 */
	private static int retryCount = 0;
	private static boolean cardReadPending = false;
	/**
	 * -1 marks the count as not yet known, kept apart from a real count of 0.
	 */
	private static int appCount = -1;
	private static boolean amountPending = false;
	/**
	 * Amounts are held as text, starting at "0" rather than empty, so a transaction started before
	 * any amount is entered sees zero.
	 */
	private static String amount = "0", cashbackText = "0";
	/**
	 * Empty until a currency is supplied. Callers must treat the empty string as no currency
	 * rather than as a lookup key.
	 */
	private static String currencyCode = "";
	private static TransactionType pendingTransactionType = null;
	/**
	 * Null until characters are supplied. hasCurrencyCharacters is the flag to test, so both must
	 * be updated together.
	 */
	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean hasCurrencyCharacters = false;
	/**
	 * The only per-instance mode field among mostly static state, so it is not shared when a
	 * second controller object exists.
	 */
	protected CheckCardMode checkCardMode = null;
	/**
	 * Null until a session is established. It is paired with sessionId, and the two should be
	 * reset together.
	 */
	protected static byte[] sessionData = null;
	/**
	 * -1 means no session is set. A valid id is never expected to be negative.
	 */
	protected static int sessionId = -1;
	/**
	 * -1 marks the mode as unset. It is not one of the VASTerminalMode ordinals.
	 */
	protected static int vasMode = -1;
	protected static boolean amountInputEnabled;
	/**
	 * Image bytes and blockIndex work as a pair. blockIndex starts at 0 and must be reset whenever
	 * a new image is loaded.
	 */
	private static byte[] otaImage;
	private static int blockIndex = 0;
	protected static boolean autoConfigDone = false;
	/**
	 * Defaults to false, like bluetoothReady. Both must be set before any connected-only path
	 * relies on them.
	 */
	private static boolean connectedFlag;
	private static boolean bluetoothReady = false;
	protected static boolean apduLengthOmitted = false;
	
	/**
	 * Empty rather than null, so string calls on these fields do not need a null check before a
	 * device is known.
	 */
	private String deviceName = "";
	private String deviceAddress = "";
	/**
	 * Static and null until assigned. It is shared by every instance.
	 */
	private static byte[] keyData;
	
	private boolean audioEnabled = false;
	protected static boolean logEnabled = false;
	/**
	 * Per-instance and null until a command is being tracked.
	 */
	private CommandState responseTracker = null;
	/**
	 * Fully qualified class name, computed once at class load.
	 */
	private static final String className = BBDeviceController.class.getName();
}
