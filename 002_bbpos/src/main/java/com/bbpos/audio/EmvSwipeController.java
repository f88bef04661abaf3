/*
 * Drives the audio-jack reader through one shared controller, which getInstance builds and
 * startAudio must start: every task first calls initializeDevice, and that call needs the receiver
 * running. A public command either goes to the emvDevice engine while emvMode is set, or becomes a
 * Command (code, mostly audioMode, then the payload) queued on the AudioSender; longer flows run
 * as tasks on one single-thread executor. Replies come back through handleEvent and sendMessage,
 * and every outcome ends in a call on the static listener2. The static fields are shared with the
 * tasks, the parser and DeviceQuirks, so they outlive any one command.
 */
package com.bbpos.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.bbpos.audio.PayfunEmvSwipeController.PayfunEmvSwipeControllerListener;
import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.bbdevice001.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Controller of the audio-jack card reader. The enums and the listener below are the types its
 * callers pass in and get back. A command runs as a task (the *Task classes, one at a time) or
 * goes out directly as a Command through AudioSender; replies come in through AudioReceiver and
 * ResponseParser and reach the listener through the report, request and onReturn methods. In
 * EMV mode the commands go to the bbdevice001 engine (emvDevice) instead, and its events come
 * back through DeviceCallbacks.
 */
public class EmvSwipeController {

	/**
	 * toDeviceTable swaps these values, like the other enums it lists, for the engine's own types
	 * before a table goes to emvDevice.
	 */
	public enum AppType {
		PAYMENT, VAS, DUAL, SINGLE
	}

	public enum AutoConfigError {
		INTERRUPTED, PHONE_NOT_SUPPORTED
	}

	public enum BatteryLevel {
		LOW, CRITICALLY_LOW
	}

	/** Result of a card check (swipe, insert or tap). */
	public enum CardDetection {
		BAD_SWIPE, INSERTED_CARD, MAG_HEAD_FAIL, MCR, NONE, NOT_ICC, TAP_CARD_DETECTED, TRACK2_ONLY,
		USE_ICC_CARD, MANUAL_PAN_ENTRY, CARD_NOT_SUPPORTED, NFC_TRACK2, NO_RESPONSE
	}

	/** State of an NFC card detection. */
	public enum CardDetectionState {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT,
		CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED
	}

	/** Kind of a legacy card info event; no constant is named by its users. */
	public enum CardInfoType {
	}

	public enum CardInputMode {
		INSERT, SWIPE, SWIPE_OR_INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY, QR_CODE
	}

	public enum CipherMode {
		TDES_ECB, TDES_CBC, AES_ECB, AES_CBC, MAC_ANSI_X9_9, MAC_ANSI_X9_19, MAC_METHOD_1, MAC_METHOD_2
	}

	public enum DisplayMessage {
		AMOUNT, AMOUNT_OK_OR_NOT, APPLICATION_EXPIRED, APPROVED, APPROVED_PLEASE_SIGN, AUTHORISING,
		CALL_YOUR_BANK, CANCEL_OR_ENTER, CAPK_LOADING_FAILED, CARD_ERROR, DECLINED, ENTER_AMOUNT,
		ENTER_PIN, FINAL_CONFIRM, INCORRECT_PIN, INSERT_CARD, INSERT_OR_SWIPE_CARD,
		INSERT_SWIPE_OR_TRY_ANOTHER_CARD, INSERT_OR_TAP_CARD, LAST_PIN_TRY, MULTIPLE_CARDS_DETECTED,
		NOT_ACCEPTED, ONLINE_REQUIRED, PIN_OK, PIN_TRY_LIMIT_EXCEEDED, PLEASE_WAIT,
		PRESENT_ONLY_ONE_CARD, PROCESSING, PROCESSING_ERROR, REFER_TO_YOUR_PAYMENT_DEVICE, REMOVE_CARD,
		SELECT_ACCOUNT, SHOW_THANK_YOU, TAP_CARD_AGAIN, TIMEOUT, TRANSACTION_TERMINATED, TRY_AGAIN,
		TRY_ANOTHER_INTERFACE, USE_CHIP_READER, USE_MAG_STRIPE, WELCOME, CARD_INSERTED, CARD_REMOVED,
		CTL_APP_NOT_SUPPORTED, CTL_NO_EMV_APPS, CTL_TRANSACTION_LIMIT_EXCEEDED, NOT_ICC_CARD,
		NO_EMV_APPS
	}

	/** Outcome of an EMV transaction. */
	public enum EmvOutcome {
		APPROVED, DECLINED, TERMINATED, CANCELED, CANCELED_OR_TIMEOUT, TIMEOUT, CAPK_FAIL, NOT_ICC,
		CARD_BLOCKED, APPLICATION_BLOCKED, CARD_NOT_SUPPORTED, CONDITION_NOT_SATISFIED, DEVICE_ERROR,
		ICC_CARD_REMOVED, INVALID_ICC_DATA, MISSING_MANDATORY_DATA, NO_EMV_APPS
	}

	public enum ErrorCode {
		CASHBACK_NOT_SUPPORTED, CMD_NOT_AVAILABLE, COMM_ERROR, CRC_ERROR, DEVICE_BUSY,
		FAIL_TO_START_AUDIO, INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE, INPUT_ZERO_VALUES,
		TIMEOUT, UNKNOWN, VOLUME_WARNING_NOT_ACCEPTED, COMM_LINK_UNINITIALIZED,
		INVALID_FUNCTION_IN_CURRENT_MODE, USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED, DEVICE_RESET, HARDWARE_NOT_SUPPORTED, PCI_ERROR, TAMPER
	}

	/**
	 * Only the 0x87 handlers take it, and they log it without calling the listener.
	 */
	public enum EventStatus {
		SUCCESS, FAIL
	}

	public enum KeyLoadMode {
		BY_DEVICE_8_BYTES_RANDOM_NUMBER, BY_DEVICE_16_BYTES_RANDOM_NUMBER, BY_SERVER_8_BYTES_WORKING_KEY,
		BY_SERVER_16_BYTES_WORKING_KEY, STORED_IN_DEVICE_16_BYTES_KEY, BOTH
	}

	public enum KeyType {
		TPK, TAK, TEK
	}

	/** Which NDEF record to read. */
	public enum NdefRecord {
		READ_1ST, READ_NEXT
	}

	public enum NfcDataExchangeStatus {
		SUCCESS, NO_RESPONSE, NOT_YET_POWER_ON
	}

	public enum PaddingType {
		ZERO_PADDING, PKCS7
	}

	/** Approve or decline answer sent to the reader (also the referral answer). */
	public enum ResultListener {
		APPROVED, DECLINED
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED, INVALID_SESSION, INVALID_VENDOR_TOKEN, SESSION_NOT_INITIALIZED
	}

	public enum StartMode {
		/**
		 * startEmv sends START as option byte 0x00 and START_WITH_FORCE_ONLINE as 0x01, and a
		 * missing option counts as START.
		 */
		START, START_WITH_FORCE_ONLINE
	}

	/** Status of reading or writing a terminal setting (TLV). */
	public enum TlvStatus {
		SUCCESS, TLV_INCORRECT, LENGTH_INCORRECT, INVALID_VALUE, TAG_NOT_FOUND, TAG_NOT_ALLOWED_TO_ACCESS,
		TAG_NOT_WRITTEN_CORRECTLY, BOOTLOADER_NOT_SUPPORT, USER_DEFINED_DATA_NOT_ENALBLED
	}

	/**
	 * The order is part of the wire format: setAmount picks each type's byte from
	 * TRANSACTION_TYPE_CODES by ordinal, so adding or moving a constant shifts the byte of every
	 * constant after it.
	 */
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, CASH
	}

	public enum VasResult {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED,
		INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	/**
	 * Listener for the controller's events.
	 */
	public interface EmvSwipeListener {
		// status
		public void notifyAudioAutoConfigCompleted(boolean isDeviceReady, String deviceAddress);

		/**
		 * Reached through reportAutoConfigError, which DeviceQuirks' search calls.
		 */
		public void notifyAudioAutoConfigError(AutoConfigError error);

		public void notifyAudioAutoConfigProgressUpdate(double percentage);

		/**
		 * requestServerConnectivityCheck calls this for the reader's 0x0d request, and
		 * sendServerConnectivity is the answer to it.
		 */
		@Deprecated
		public void notifyLegacyFlagSet();

		/**
		 * requestAdviceProcess passes the advice TLV here.
		 */
		@Deprecated
		public void notifyLegacyMessage(String message);

		/**
		 * requestPinEntry calls this for the reader's 0x0b request.
		 */
		@Deprecated
		public void notifyLegacyRequest();

		/**
		 * onReturnResponseHex passes the refer-process request (0x1d) here, and
		 * sendReferProcessResult is the answer to it.
		 */
		@Deprecated
		public void notifyLegacyText(String legacyText);

		// events
		public void notifyBatteryLow(BatteryLevel batteryLevel);

		public void onDeviceHere(boolean deviceHere);

		/**
		 * The headset broadcast receiver calls this when the intent's state extra is 1, and
		 * notifyAudioDeviceUnplugged for any other value or a missing extra.
		 */
		public void notifyAudioDevicePlugged();

		public void notifyAudioDeviceUnplugged();

		/**
		 * Every reportError ends here; many callers pass an empty message, so the code is what
		 * tells the cases apart.
		 */
		public void notifyError(ErrorCode errorState, String errorMessage);

		public void notifyNoAudioDeviceDetected();

		public void onPowerDown();

		// requests
		public void onRequestClearDisplay();

		public void notifyRequestDisplayText(DisplayMessage displayText);

		public void onRequestFinalConfirm();

		public void onRequestOnlineProcess(String tlv);

		public void onRequestSelectApplication(ArrayList<String> appList);

		public void onRequestSetAmount();

		public void onRequestTerminalTime();

		/**
		 * requestVerifyId forwards its data here.
		 */
		public void notifyCommandResponse(String commandResponseCode);

		// results
		public void notifyApduResult(boolean isSuccess, String result, int apduLength);

		/**
		 * Used for sendApdu, which sends no length; sendApduWithLength results go to
		 * notifyApduResult with their length.
		 */
		public void notifyApduResultShort(boolean isSuccess, String result);

		public void onReturnBatchData(String tlv);

		public void notifyCapkDetail(CapkData capk);

		public void onReturnCAPKList(List<CapkData> listCapk);

		public void onReturnCAPKLocation(String location);

		public void onReturnCancelCheckCardResult(boolean isSuccess);

		public void notifyCheckCardResult(CardDetection checkCardResult, Hashtable<String, String> decodeData);

		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo);

		/**
		 * onReturnKsn delivers the KSN table here, separately from onReturnDeviceInfo.
		 */
		public void mergeDeviceInfo(Hashtable<String, String> extraInfo);

		/**
		 * reportEmvCardBalance forwards the balance here.
		 */
		public void notifyDeviceStatus(boolean isSuccess, String str);

		public void onReturnEmvCardDataResult(boolean isSuccess, String emv_track_data);

		public void onReturnEmvCardNumber(boolean isSuccess, String cardNumber);

		/**
		 * reportEmvLoadLog forwards its lines here.
		 */
		public void notifyOptions(String[] arrrayLoadLog);

		public void onReturnEmvReport(String emvReport);

		public void onReturnEmvReportList(Hashtable<String, String> maskedMap);

		/**
		 * reportEmvTransactionLog forwards its lines here.
		 */
		public void notifyValues(String[] arrayTransactionLog);

		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> maskedMap);

		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> maskedMap);

		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> dataMap);

		/**
		 * Also receives the 0x37 and 0x39 replies, mapped by reportPowerOnNfcResult and
		 * reportPowerOffNfcResult.
		 */
		public void notifyNfcDetectCardResult(CardDetectionState status, Hashtable<String, Object> tagData);

		public void onReturnPowerOffIccResult(boolean isSuccess);

		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength);

		public void notifyTerminalSettingResult(TlvStatus terminalSettingStatus, String response);

		/**
		 * reportReadTerminalSettingData forwards its table here.
		 */
		public void notifyReadAIDResult(Hashtable<String, Object> aidData);

		public void onReturnReversalData(String tlv);

		@Deprecated
		public void notifyLegacyStatus(CardInfoType legacyStatus, String legacyInfo);

		@Deprecated
		public void notifyLegacyInfo(String legacyInfo);

		/**
		 * onReturnTransactionResult calls this first, then the payfunListener's
		 * onTransactionResult when that listener exists.
		 */
		public void notifyDataResult(EmvOutcome result, Hashtable<String, String> resultList);

		public void onReturnUpdateCAPKResult(boolean isSuccess);

		/**
		 * Carries the status of a 0x47 reply to updateTerminalSetting.
		 */
		public void notifyUpdateTerminalSettingResult(TlvStatus module);

		/**
		 * reportViposBatchExchangeApduResult forwards its indexed results here.
		 */
		public void notifyIndexedData(Hashtable<Integer, String> indexedData);

		public void notifyInfo(String info);

		public void onUsbConnected();

		public void onUsbDisconnected();

		public void notifyWaitingForCard(CardInputMode waitingForCard);

		public void notifySessionError(SessionError errorType, String errorMessage);

		public void onSessionInitialized();

		public void onReturnReadAIDResult(Hashtable<String, Object> resultDataMap);

		public void onReturnUpdateAIDResult(Hashtable<String, TlvStatus> resultDataMap);

		public void onPowerButtonPressed();

		public void onDeviceReset();

		public void onEnterStandbyMode();

		public void notifyVasResult(VasResult result, Hashtable<String, Object> resultDataMap);

		public void onRequestStartEmv();

		// Not every listener handles the events below, so each one is ignored by default.
		public default void notifyStatusChanged() { }

		/**
		 * onOnlineProcessDataDetected calls this.
		 */
		public default void notifyStateChanged() { }

		public default void notifyReversalDataDetected() { }

		/**
		 * reportInjectMasterKeyResult forwards its result here.
		 */
		public default void notifyResultData(boolean isSuccess, Hashtable<String, String> resultMap) { }

		/**
		 * reportIntegrityCheckResult forwards its result here.
		 */
		public default void notifyFlag(boolean isSuccess) { }

		/**
		 * reportKeyExchangeResult forwards its result here.
		 */
		public default void notifyResultMap(boolean isSuccess, Hashtable<String, String> resultMap) { }

		/**
		 * Nothing in this class calls it; the plug receiver calls notifyAudioDevicePlugged
		 * instead.
		 */
		public default void onAudioDevicePlugged() { }

		public default void onAudioDeviceUnplugged() { }

		public default void onWaitingForNextPrint() { }
	}

	// ---- Shared state (static: the tasks, the parser, DeviceQuirks and DeviceCallbacks read it)

	/** True while the reader is driven through the bbdevice001 engine instead of audio frames. */
	static boolean emvMode = false;
	/** The bbdevice001 engine used in EMV mode; its events come back through DeviceCallbacks. */
	static DeviceCallback emvDevice;
	/** What the tasks call before they read DeviceQuirks.audioMode. */
	static final SessionManager sessionManager = new SessionManager();
	/** Waited on by WaitTask; notified by a 0x51 or a 0x50 0x01 reply, or by a timeout. */
	static final Object lock = new Object();
	/** The last 0x51 reply: three version bytes DeviceQuirks compares; null when none came. */
	static byte[] responseBuffer;
	/** Which of getEmvCardNumber (true) and getEmvCardData (false) a 0x2d reply answers. */
	static boolean finished = false;
	/** While set, PollingTask sends no poll and DeviceQuirks does not restart the receiver. */
	static boolean swipeActive = false;
	/** While set, DeviceQuirks.applyConfig stores new settings without applying them. */
	static boolean sessionActive = false;
	/** True when the APDU was sent without a length (sendApdu): its result has no status word. */
	static boolean ready = false;
	/** When set, a command that times out after its retries is reported as CRC_ERROR. */
	static boolean reportCrcOnTimeout = false;
	/** Auto-config progress as last reported; DeviceCallbacks steps it. */
	static double amount = 0;
	/** The listener every event goes to; getInstance replaces it on later calls. */
	static EmvSwipeListener listener2;
	/** The controller getInstance last handed out. */
	static EmvSwipeController activeController;
	// key part and label bytes; zero here, the real bytes are not in the tree
	static final byte[] keyShare = { 0x00, 0x00, 0x00, 0x00 };
	static final byte[] encodedLabel = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	// the emvswipe API version is not in the tree
	private static final String VERSION = "";

	/**
	 * Read and written only under the class lock, in getInstance and release.
	 */
	private static EmvSwipeController instance;

	// ---- Instance state ----

	private final Context context;
	/**
	 * The sender, receiver and parser are built once in the constructor and each receives this
	 * controller, so their replies come back to its methods.
	 */
	private final AudioSender sender;
	private final AudioReceiver receiver;
	private final ResponseParser parser;
	// the tasks run one at a time, in the order they were given
	private final ExecutorService taskQueue = Executors.newSingleThreadExecutor();
	/**
	 * On by default, so initializeDevice also needs a wired headset reported as plugged in.
	 */
	private boolean detectPlugged = true;
	/**
	 * Non-null exactly while the receiver is registered; registerPlugReceiver and
	 * unregisterPlugReceiver rely on this to avoid registering twice or unregistering an
	 * unregistered receiver.
	 */
	private BroadcastReceiver plugReceiver;
	/**
	 * Set by sessionInitialized and cleared by resetSession; isSessionInitialized reads it only
	 * outside EMV mode.
	 */
	private boolean sessionInitialized = false;
	// The upload under way (encryptDataWithSettings 0x42, sendCapk 0x68): its code, its bytes and
	// the number of blocks sent.
	private byte uploadCode;
	private byte[] uploadBytes;
	/**
	 * Counts the blocks already sent, so uploadBlocks * 240 is the offset of the next block.
	 */
	private int uploadBlocks;
	/**
	 * The parameters of the last 0x50 0x01 reply: firmwareVersion, productId, packetFormatId and
	 * maxSendPacketSize.
	 */
	private Hashtable<String, String> deviceParams;

	/**
	 * Loads the audio settings first, since the sender and receiver are built from them, and
	 * hands DeviceQuirks the objects it works on.
	 */
	protected EmvSwipeController(Context context, EmvSwipeListener listener) {
		this.context = context;
		// listener2 is static, so building a controller replaces the listener seen by every event
		// path.
		listener2 = listener;
		DeviceQuirks.context = context;
		DeviceQuirks.connectionState = this;
		DeviceQuirks.loadSettings(false);
		sender = new AudioSender(this, context);
		receiver = new AudioReceiver(this);
		parser = new ResponseParser(this);
		// These are assigned only now because sender and receiver are built just above; during the
		// loadSettings call above they still hold whatever they held before.
		DeviceQuirks.controller = sender;
		DeviceQuirks.callbackHandler = receiver;
	}

	/**
	 * The first call creates the controller; later calls only replace the listener.
	 */
	public static synchronized EmvSwipeController getInstance(Context context,
			EmvSwipeListener listener) {
		// The listener is checked before the instance, so a null listener is refused even once a
		// controller exists.
		if (listener == null) {
			throw new IllegalArgumentException("EmvSwipeListener cannot be null");
		}
		if (instance == null) {
			// The context matters only on the first call; later calls ignore it and keep the
			// controller's original context.
			if (context == null) {
				throw new IllegalArgumentException("Context cannot be null");
			}
			instance = new EmvSwipeController(context, listener);
		} else {
			listener2 = listener;
		}
		// Updated on every call, not only when the controller is created.
		activeController = instance;
		return instance;
	}

	static String getVersion() {
		return VERSION;
	}

	public static void setLogEnabled(boolean enabled) {
		DebugLog.enabled = enabled;
	}

	/**
	 * Tag to value, for every node of the TLV (constructed ones included), tags in uppercase.
	 */
	static Hashtable<String, String> parseTlv(String tlv) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		// putNodes walks the tree depth-first, storing a constructed node's whole value and then
		// its children; on a repeated tag, the node visited later overwrites the earlier one.
		putNodes(table, LengthEncoder.decode(tlv));
		return table;
	}

	private static void putNodes(Hashtable<String, String> table, List<TlvNode> nodes) {
		for (int i = 0; i < nodes.size(); i++) {
			TlvNode node = nodes.get(i);
			table.put(node.tag, node.value);
			putNodes(table, node.children);
		}
	}

	/** Loads the audio settings before a task builds its command; the settings set audioMode. */
	static final class SessionManager {
		/**
		 * prepare is called before a task reads DeviceQuirks.audioMode for its frame.
		 */
		void prepare() {
			DeviceQuirks.loadSettings(false);
		}
	}

	// ---- Lifecycle ----

	public void startAudio() {
		// Settings are reread on every start; then the receiver starts before the sender.
		DeviceQuirks.loadSettings(false);
		receiver.start();
		sender.start();
		if (detectPlugged) {
			registerPlugReceiver();
		}
		// The link's state reaches only a listener that payfunListener returns.
		if (payfunListener() != null) {
			payfunListener().onStateChanged(true);
		}
	}

	public void stopAudio() {
		// Unregistering comes first, so no plug event reaches the listener after the link is
		// stopped.
		unregisterPlugReceiver();
		sender.stop();
		receiver.stop();
		if (payfunListener() != null) {
			payfunListener().onStateChanged(false);
		}
	}

	/**
	 * Order: the audio link stops, the engine is released, and then the queue shuts down, after
	 * which submit returns false for every new task.
	 */
	public void release() {
		stopAudio();
		deleteDeviceController();
		taskQueue.shutdown();
		synchronized (EmvSwipeController.class) {
			// The singleton is cleared only when it is this controller, so the next getInstance
			// builds a fresh one; listener2 keeps its last value.
			if (instance == this) {
				instance = null;
			}
		}
	}

	/** Starts reading: the 0x08 poll. */
	public void start() {
		// The result of submit is not checked, so after release this call does nothing, with no
		// error.
		submit(new PollingTask(this));
	}

	public void setDetectPlugged(boolean detectPlugged) {
		this.detectPlugged = detectPlugged;
		// With detection on and the link stopped, nothing registers now; startAudio registers
		// later because detectPlugged is set.
		if (detectPlugged && receiver.isRunning()) {
			registerPlugReceiver();
		} else if (!detectPlugged) {
			unregisterPlugReceiver();
		}
	}

	public boolean isDetectPlugged() {
		return detectPlugged;
	}

	@SuppressWarnings("deprecation")
	public boolean isDevicePlugged() {
		// AudioManager.isWiredHeadsetOn answers whether a wired headset is connected, which is how
		// the jack reader is seen.
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		return manager.isWiredHeadsetOn();
	}

	private void registerPlugReceiver() {
		// A second call while the receiver is registered returns here, so plug events are never
		// delivered twice.
		if (plugReceiver != null) {
			return;
		}
		plugReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// ACTION_HEADSET_PLUG is a sticky broadcast, so registering also delivers the
				// current state at once, reported as plugged or unplugged.
				if (intent.getIntExtra("state", 0) == 1) {
					listener2.notifyAudioDevicePlugged();
				} else {
					listener2.notifyAudioDeviceUnplugged();
				}
			}
		};
		context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	private void unregisterPlugReceiver() {
		if (plugReceiver != null) {
			context.unregisterReceiver(plugReceiver);
			plugReceiver = null;
		}
	}

	// ---- What the tasks, the parser and DeviceQuirks call ----

	/**
	 * The check every task makes first. In EMV mode the engine must exist; otherwise the audio
	 * link must be running and, when plug detection is on, the reader plugged in.
	 */
	boolean initializeDevice() {
		if (emvMode) {
			// In EMV mode only the engine's presence is checked; the audio link and the headset
			// are not.
			if (emvDevice == null) {
				reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
				return false;
			}
			return true;
		}
		if (!receiver.isRunning()) {
			reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return false;
		}
		// With plug detection off this check is skipped, so a running link passes with nothing
		// plugged in.
		if (detectPlugged && !isDevicePlugged()) {
			reportNoDeviceDetected();
			return false;
		}
		return true;
	}

	/** False while another command still waits for its reply. */
	boolean sendCommand(Command command) {
		// Unlike send, no error is reported here; the caller decides what a refusal means.
		return sender.enqueue(command);
	}

	private boolean submit(Runnable task) {
		try {
			// Tasks run one after another on the executor's single thread, in the order they were
			// submitted.
			taskQueue.execute(task);
			return true;
		} catch (RejectedExecutionException e) {
			return false;
		}
	}

	/**
	 * A status frame from the reader: it may acknowledge the pending command. The cancel of a
	 * card check (0x7e) has no other reply, so its acknowledgement is the cancel's result; when
	 * none comes, AudioSender reports the cancel as failed. A CAPK block (0x68) acknowledged
	 * brings the next one.
	 */
	void handleEvent(DefaultKeyBlock status) {
		// Computed before handleStatus, so the test sees the pending code as it was when the
		// status arrived.
		boolean cancelAcknowledged = status.getCode() == (byte) 0x7e && sender.getLastCode() == (byte) 0x7e;
		sender.handleStatus(status);
		if (cancelAcknowledged) {
			listener2.onReturnCancelCheckCardResult(true);
		} else if (status.getCode() == 0x68) {
			sendDataChunk(null);
		}
	}

	/** A data frame from the reader. */
	void sendMessage(Command command) {
		parser.dispatchResponse(command);
	}

	// The sub-codes of the acknowledgement and of the resend request are not in the tree.
	private static final byte ACK_SUB_CODE = 0x00;
	private static final byte RESEND_SUB_CODE = 0x01;

	/** Acknowledges a reply: a status frame carrying its code. */
	void sendByte(byte code) {
		// The reply is acknowledged with its own code and ACK_SUB_CODE; sendControlByte uses
		// RESEND_SUB_CODE instead.
		sender.enqueue(new DefaultKeyBlock(code, ACK_SUB_CODE));
	}

	/** Rejects a reply so the reader sends it again: a status frame carrying its code. */
	void sendControlByte(byte code) {
		sender.enqueue(new DefaultKeyBlock(code, RESEND_SUB_CODE));
	}

	/** DeviceQuirks' probe: the 0x08 poll (PollingTask); its reply comes back as device info. */
	boolean startPolling() {
		return submit(new PollingTask(this));
	}

	/** DeviceQuirks' echo probe: the reader echoes the bytes under 0x4b. */
	boolean sendData(byte[] data) {
		// Goes straight to the sender instead of through a task or send, so a busy sender only
		// yields false and no DEVICE_BUSY is reported.
		return sendCommand(new Command((byte) 0x4a, data));
	}

	/**
	 * The next block of the upload under way (0x43 replies and the acknowledgement of a 0x68 block
	 * ask for it; chunk is null), as BBDeviceController sends its blocks: audioMode, the number of
	 * 240-byte blocks, the block's number from 1, its bytes. Nothing once all are sent.
	 */
	void sendDataChunk(byte[] chunk) {
		int start = uploadBlocks * 240;
		// Nothing is sent before any upload, for empty bytes, or once every block has gone out.
		if (uploadBytes == null || start >= uploadBytes.length) {
			return;
		}
		// Worked example: 500 bytes give (500 + 239) / 240 = 3 blocks, holding bytes 0 to 239, 240
		// to 479 and 480 to 499 and numbered 1, 2 and 3; the fourth call finds 720 >= 500 and
		// returns.
		byte[] block = Arrays.copyOfRange(uploadBytes, start, Math.min(uploadBytes.length, start + 240));
		byte[] data = new byte[3 + block.length];
		data[0] = DeviceQuirks.audioMode;
		// The block count and block number are cast to one byte each, so beyond 255 blocks (61,200
		// bytes) they wrap.
		data[1] = (byte) ((uploadBytes.length + 239) / 240);
		// The counter advances before the frame is sent, so blocks are numbered from 1 and the
		// next call starts at the following offset.
		data[2] = (byte) ++uploadBlocks;
		System.arraycopy(block, 0, data, 3, block.length);
		send(new Command(uploadCode, data));
	}

	// Starts sending the bytes in blocks under the code.
	private void upload(byte code, byte[] bytes) {
		// A new upload replaces any unfinished one, since code, bytes and counter are all reset
		// before its first block.
		uploadCode = code;
		uploadBytes = bytes;
		uploadBlocks = 0;
		sendDataChunk(null);
	}

	/** The 0x51 reply: the reader is here and reports three version bytes. */
	void onResponse(byte[] data) {
		// Kept for DeviceQuirks, which compares the version bytes.
		responseBuffer = data;
		// While DeviceQuirks' search is waiting, this reply counts as a successful probe.
		if (DeviceQuirks.busy) {
			DeviceQuirks.notifyResult(true);
		}
		// notify must be called while holding the lock's monitor; it wakes one thread waiting on
		// lock, such as a WaitTask.
		synchronized (lock) {
			lock.notify();
		}
	}

	/** The 0x50 0x01 reply: the parameters of a reader that speaks the TLV protocol. */
	void connectDevice(Hashtable<String, String> params) {
		// Only stored and logged here; nothing in this class reads deviceParams.
		deviceParams = params;
		DebugLog.log("[EmvSwipeController] [connectDevice] " + params);
	}

	/** Drops the pending command and the parser's duplicate filter. */
	void resetState() {
		// Both the pending command and the duplicate filter are cleared, so the next reply is not
		// mistaken for a repeat and a new command is not refused as busy.
		sender.clearPending();
		parser.reset();
	}

	/** Releases the engine used in EMV mode. */
	void deleteDeviceController() {
		if (emvDevice != null) {
			emvDevice.release();
			emvDevice = null;
		}
		// EMV mode is left even when no engine existed, so commands go back to the audio frames.
		emvMode = false;
	}

	/** The engine is connected over USB: commands go to it from now on. */
	void startUsbSession() {
		// The mode is set before the listener hears of the connection, so commands issued from
		// onUsbConnected already go to the engine.
		emvMode = true;
		listener2.onUsbConnected();
	}

	void releaseUsbDevice() {
		listener2.onUsbDisconnected();
	}

	// An event of the reader that no listener method carries; it is only logged.
	private void unreported(String event, Object data) {
		// Only written when DebugLog is enabled; the listener never sees these events.
		DebugLog.log("[EmvSwipeController] [" + event + "] " + data);
	}

	// ---- Commands (BBDeviceController; CardCommandSender through DeviceCallback.delegate) ----
	// In EMV mode a command goes to the engine; the audio frames are those BBDeviceController
	// sends for the same command. Where no audio frame is known, CMD_NOT_AVAILABLE is reported.

	public void getDeviceInfo() {
		// Each of these task-based commands is queued, so it runs only after earlier tasks have
		// finished.
		submit(new StopTask(this));
	}

	public void getKsn() {
		submit(new ConfigTask(this));
	}

	public void isDeviceHere() {
		submit(new WaitTask(this));
	}

	/**
	 * Sent as 0x04, the frame BBDeviceController sends for the amount: amount and cashback as 12
	 * digits in the currency's minor unit (none is 0; an inquiry sends zeros), the currency code
	 * over two bytes, then the transaction type's byte.
	 */
	public boolean setAmount(Hashtable<String, Object> data) {
		if (emvMode) {
			// The engine gets a copy in which the audio enums are replaced by its own
			// (toDeviceTable).
			return emvDevice.setAmount(toDeviceTable(data));
		}
		// The currency code is padded to four digits with leading zeros: "840" becomes " 840" and
		// then "0840".
		String currencyCode = String.format("%4s", TypeConverter.toStringOrNullNumeric(data.get("currencyCode")))
				.replace(' ', '0');
		// The exponent is the currency's number of minor-unit digits; an unknown code gives null
		// and INPUT_INVALID before anything is sent.
		Integer exponent = TypeConverter.categoryByCode.get(currencyCode);
		TransactionType transactionType = TypeConverter.asTransactionType(data.get("transactionType"));
		if (exponent == null || transactionType == null) {
			reportError(ErrorCode.INPUT_INVALID, "");
			return false;
		}
		String amounts = "";
		for (String key : new String[]{"amount", "cashbackAmount"}) {
			String amount = TypeConverter.toStringValue(data.get(key));
			// A missing or empty amount, and every amount of an INQUIRY, is sent as zero.
			if (amount == null || amount.equals("") || transactionType == TransactionType.INQUIRY) {
				amount = "0";
			}
			// Worked example: amount "12.34" with exponent 2 is 1234 minor units, "000000001234";
			// amount and cashback give 24 digits.
			String digits = HexUtils.toMinorUnits(amount, exponent);
			if (digits == null) {
				reportError(ErrorCode.INPUT_INVALID_FORMAT, "");
				return false;
			}
			amounts += digits;
		}
		// Indexed by ordinal: GOODS 04, SERVICES 08, CASHBACK 02, INQUIRY 06, TRANSFER 10, PAYMENT
		// 12, REFUND 14, CASH 17. With the four currency digits the payload is 30 hex digits, 15
		// bytes.
		String typeCode = TRANSACTION_TYPE_CODES[transactionType.ordinal()];
		send(new Command((byte) 0x04, HexUtil.fromHex(amounts + currencyCode + typeCode)));
		return true;
	}

	// The byte of each TransactionType on the wire, in the order the enum declares them.
	private static final String[] TRANSACTION_TYPE_CODES = {"04", "08", "02", "06", "10", "12", "14", "17"};

	public boolean setAmountDetails(String amount, String cashbackAmount, String currencyCode,
			TransactionType transactionType) {
		// Null arguments are left out of the table, so setAmount handles them as missing: amounts
		// become zero, and a missing currency or type is rejected.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		if (amount != null) {
			data.put("amount", amount);
		}
		if (cashbackAmount != null) {
			data.put("cashbackAmount", cashbackAmount);
		}
		if (currencyCode != null) {
			data.put("currencyCode", currencyCode);
		}
		if (transactionType != null) {
			data.put("transactionType", transactionType);
		}
		return setAmount(data);
	}

	public void cancelSetAmount() {
		if (emvMode) {
			emvDevice.cancelSetAmount();
		} else {
			// Same code 0x04 as setAmount, but with the single byte 0xF4 as payload instead of the
			// 15-byte amount frame.
			send(new Command((byte) 0x04, new byte[]{(byte) 0xf4}));
		}
	}

	/** The table is not read: CheckCardTask has its own mode. */
	public void checkCard(Hashtable<String, Object> data) {
		submit(new CheckCardTask(this));
	}

	public void startSwipe() {
		if (emvMode) {
			// The engine is asked for a swipe only; the audio frame 0xFA carries nothing but
			// audioMode.
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("checkCardMode", DeviceCallback.CheckCardMode.SWIPE);
			emvDevice.checkCard(data);
		} else {
			send(new Command((byte) 0xfa, new byte[]{DeviceQuirks.audioMode}));
		}
	}

	public void cancelCheckCard() {
		submit(new ReadDataTask(this));
	}

	public void cancelPinEntry() {
		submit(new AbortTask(this));
	}

	public void bypassPinEntry() {
		submit(new CancelTask(this));
	}

	/**
	 * Sent as 0x0a, the code of cancelPinEntry (FE) and bypassPinEntry (FF), with the PIN's
	 * digits (pinDigits).
	 */
	public void sendPinEntryResult(String pin) {
		// Computed before the mode check but used only on the audio path; the engine receives the
		// PIN text unchanged.
		byte[] digits = pinDigits(pin);
		if (emvMode) {
			emvDevice.sendPinEntryResult(pin);
		} else if (digits == null) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else {
			send(new Command((byte) 0x0a, digits));
		}
	}

	// One byte a digit, as the engine sends a PIN; null unless 4 to 12 digits.
	private static byte[] pinDigits(String pin) {
		// Worked example: "1234" becomes "01020304", the bytes 01 02 03 04. Null, non-digits, or
		// fewer than 4 or more than 12 digits give null.
		return (pin != null && pin.matches("\\d{4,12}")) ? HexUtil.fromHex(pin.replaceAll("(.)", "0$1")) : null;
	}

	/**
	 * On the audio link only the short 0x86 frame is sent: audioMode and the option byte (0x00
	 * START, 0x01 START_WITH_FORCE_ONLINE); the other entries of the table are not sent.
	 */
	public void startEmv(Hashtable<String, Object> data) {
		if (emvMode) {
			emvDevice.startEmv(toDeviceTable(data));
			return;
		}
		// The option must be the StartMode constant itself, compared by identity; a string such as
		// "START" falls through to INPUT_INVALID.
		Object option = data.get("emvOption");
		byte optionByte;
		if (option == null || option == StartMode.START) {
			optionByte = 0x00;
		} else if (option == StartMode.START_WITH_FORCE_ONLINE) {
			optionByte = 0x01;
		} else {
			reportError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		send(new Command((byte) 0x86, new byte[]{DeviceQuirks.audioMode, optionByte}));
	}

	public void selectApplication(int index) {
		if (emvMode) {
			emvDevice.selectApplication(index);
		} else {
			// The 0-based index is sent 1-based: index 0 goes out as 0x01, and 255 wraps to 0x00.
			send(new Command((byte) 0x06, new byte[]{(byte) (index + 1)}));
		}
	}

	public void cancelSelectApplication() {
		submit(new VersionTask(this));
	}

	public void sendServerConnectivity(boolean isConnected) {
		submit(new DebugTask(this, isConnected));
	}

	public void sendReferProcessResult(ResultListener result) {
		submit(new ListenerTask(this, result));
	}

	public void sendOnlineProcessResult(String tlv) {
		if (emvMode) {
			emvDevice.sendOnlineProcessResult(tlv);
			return;
		}
		byte[] data = null;
		// A null tlv is not checked; Command receives null as its data.
		if (tlv != null) {
			if (!TypeConverter.isHex(tlv)) {
				reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			data = HexUtil.fromHex(tlv);
		}
		send(new Command((byte) 0x12, data));
	}

	/** terminalTime is 12 decimal digits; each pair is sent as one byte of its value. */
	public void sendTerminalTime(String terminalTime) {
		if (emvMode) {
			emvDevice.sendTerminalTime(terminalTime);
			return;
		}
		byte[] data;
		try {
			// A null terminalTime throws here, and the catch below reports it as
			// INPUT_INVALID_FORMAT like any other bad input.
			if (terminalTime.length() != 12) {
				reportError(ErrorCode.INPUT_INVALID_FORMAT, "");
				return;
			}
			data = new byte[6];
			for (int i = 0; i < 12; i += 2) {
				// Each pair is sent as its binary value, not as BCD: "123456789012" becomes 0x0C
				// 0x22 0x38 0x4E 0x5A 0x0C.
				data[i / 2] = (byte) Integer.parseInt(terminalTime.substring(i, i + 2));
			}
		} catch (Exception e) {
			reportError(ErrorCode.INPUT_INVALID_FORMAT, "");
			return;
		}
		send(new Command((byte) 0x80, data));
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		// The two overloads queue different tasks; the one with a TLV uses DisplayTask.
		submit(new EnableTask(this, isConfirmed));
	}

	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
		submit(new DisplayTask(this, isConfirmed, tlv));
	}

	public void updateAID(Hashtable<String, String> data) {
		if (emvMode) {
			emvDevice.updateAID(data);
		} else {
			// The audio frames have no AID command, so only the engine can carry it out.
			reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	/** Sent as 0x46: audioMode, then the TLV bytes. */
	public void updateTerminalSetting(String tlv) {
		if (emvMode) {
			emvDevice.updateTerminalSetting(tlv);
		} else {
			sendWithTlv((byte) 0x46, tlv);
		}
	}

	public void readAID(String appIndex) {
		if (emvMode) {
			emvDevice.readAID(appIndex);
		} else {
			reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	/** Sent as 0x48: audioMode, then the tag bytes. */
	public void readTerminalSetting(String tag) {
		if (emvMode) {
			emvDevice.readTerminalSetting(tag);
		} else {
			sendWithTlv((byte) 0x48, tag);
		}
	}

	public void getEmvCardData() {
		submit(new CancelPendingTask(this));
	}

	public void getEmvCardNumber() {
		submit(new StartEmvTask(this));
	}

	public void getEmvReportList() {
		submit(new ReadTask(this));
	}

	/** Sent as 0x6c: audioMode, then DF24 holding the index. */
	public void getEmvReport(String applicationIndex) {
		if (emvMode) {
			emvDevice.getEmvReport(applicationIndex);
		} else {
			// Worked example: index "1" is padded to "01" and sent as DF240101 after audioMode.
			sendWithTlv((byte) 0x6c, tlv("DF24", applicationIndex));
		}
	}

	public void getCAPKList() {
		submit(new StartTask(this));
	}

	/** Sent as 0x64: audioMode, then DF824A holding the location. */
	public void getCAPKDetail(String location) {
		if (emvMode) {
			emvDevice.getCAPKDetail(location);
		} else {
			sendWithTlv((byte) 0x64, tlv("DF824A", location));
		}
	}

	/**
	 * Sent as 0x66, as BBDeviceController sends it: audioMode, then 9F22 holding the index and
	 * DF824B the RID.
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		// Unlike the other commands, the table is validated before the mode check, so both paths
		// reject it; the index and RID are checked only on the audio path.
		if (!TypeConverter.areParamsValid(data)) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else if (emvMode) {
			emvDevice.findCAPKLocation(data);
		} else if (data.get("index") == null || data.get("rid") == null) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else {
			sendWithTlv((byte) 0x66, tlv("9F22", data.get("index")) + tlv("DF824B", data.get("rid")));
		}
	}

	/**
	 * Sent in 0x68 blocks, as BBDeviceController sends it: DF824A location, DF824B RID, 9F22 index,
	 * DF824D exponent, DF8250 size, DF824E modulus, DF824F checksum, which must be the key's hash.
	 */
	public void sendCapk(CapkData capk) {
		if (!TypeConverter.isValidRecord(capk)) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else if (emvMode) {
			emvDevice.sendCapk(TypeConverter.toDeviceRecord(capk));
		} else if (!TypeConverter.hashRecord(capk).equalsIgnoreCase(capk.checksum)) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else {
			// The whole TLV is built first, then upload sends it in 240-byte 0x68 blocks, each
			// acknowledgement pulling the next.
			upload((byte) 0x68, HexUtil.fromHex(tlv("DF824A", capk.location) + tlv("DF824B", capk.rid)
					+ tlv("9F22", capk.index) + tlv("DF824D", capk.exponent) + tlv("DF8250", capk.size)
					+ tlv("DF824E", capk.modulus) + tlv("DF824F", capk.checksum)));
		}
	}

	/** Sent as 0x40: audioMode, then DF28 holding the PIN's digits (pinDigits) and DF03 the PAN. */
	public void encryptPin(Hashtable<String, Object> data) {
		byte[] pin = pinDigits(TypeConverter.asStringOrNull(data.get("pin")));
		String pan = TypeConverter.asStringOrNull(data.get("pan"));
		if (emvMode) {
			emvDevice.encryptPin(toDeviceTable(data));
		} else if (pin == null || pan == null) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else {
			// Worked example: PIN "1234" becomes DF28 04 01020304, followed by DF03 with the PAN.
			sendWithTlv((byte) 0x40, tlv("DF28", HexUtil.toHex(pin)) + tlv("DF03", pan));
		}
	}

	/**
	 * The data (hex, whole 8-byte blocks) is sent in 0x42 blocks, as BBDeviceController sends it;
	 * the other settings are not sent.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		String hex = TypeConverter.asStringOrNull(data.get("data"));
		if (emvMode) {
			emvDevice.encryptDataWithSettings(toDeviceTable(data));
		} else if (hex == null || hex.length() % 16 != 0 || !TypeConverter.isHex(hex)) {
			reportError(ErrorCode.INPUT_INVALID, "");
		} else {
			upload((byte) 0x42, HexUtil.fromHex(hex));
		}
	}

	/** The data alone, with no other setting. */
	public void sendData(String data) {
		// The other settings are left empty; in audio mode encryptDataWithSettings does not send
		// them anyway.
		Hashtable<String, Object> settings = new Hashtable<String, Object>();
		settings.put("data", data);
		encryptDataWithSettings(settings);
	}

	public void integrityCheck() {
		if (emvMode) {
			emvDevice.integrityCheck();
		} else {
			reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	public void injectMasterKey(Hashtable<String, String> data) {
		if (emvMode) {
			emvDevice.injectMasterKey(data);
		} else {
			reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	public void keyExchange(Hashtable<String, String> data) {
		if (emvMode) {
			emvDevice.keyExchange(data);
		} else {
			reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
		}
	}

	public void powerOnIcc() {
		submit(new CardInfoTask(this));
	}

	public void powerOffIcc() {
		submit(new ResetTask(this));
	}

	/** Its result comes without the status word (notifyApduResultShort). */
	public void sendApdu(String apdu) {
		sendApdu(apdu, 0, true);
	}

	public void sendApduWithLength(String apdu, int apduLength) {
		sendApdu(apdu, apduLength, false);
	}

	/** Sent as 0x78: the length, big-endian over two bytes, then the APDU bytes. */
	private void sendApdu(String apdu, int apduLength, boolean lengthOmitted) {
		if (emvMode) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("apdu", apdu);
			// Without a length the engine's table has no apduLength entry, and that is how the
			// engine tells the two calls apart.
			if (!lengthOmitted) {
				data.put("apduLength", apduLength);
			}
			emvDevice.sendApdu(data);
			return;
		}
		if (apdu == null || !TypeConverter.isHex(apdu)) {
			reportError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		// Read by the parser when the reply comes back, so it must hold this call's choice until
		// then; the next sendApdu overwrites it.
		ready = lengthOmitted;
		byte[] apduBytes = HexUtil.fromHex(apdu);
		byte[] data = new byte[2 + apduBytes.length];
		// Worked example: length 300 is sent as 0x01 0x2C; sendApdu always sends 0x00 0x00.
		data[0] = (byte) ((apduLength >> 8) & 0xff);
		data[1] = (byte) (apduLength & 0xff);
		System.arraycopy(apduBytes, 0, data, 2, apduBytes.length);
		send(new Command((byte) 0x78, data));
	}

	/**
	 * Sent as 0x50: audioMode, 0x00, 0xFA, then DF8303 holding 00 when a token is given. The
	 * reader answers under 0x51.
	 */
	public void initSession(String vendorToken) {
		if (emvMode) {
			emvDevice.initSession(vendorToken);
			return;
		}
		String tlv = "";
		if (vendorToken != null && !vendorToken.equals("")) {
			// Only whether a token was given is sent, never the token's text: the TLV is
			// DF83030100.
			tlv = tlv("DF8303", "00");
		}
		byte[] tlvBytes = HexUtil.fromHex(tlv);
		byte[] data = new byte[3 + tlvBytes.length];
		data[0] = DeviceQuirks.audioMode;
		data[1] = 0x00;
		data[2] = (byte) 0xfa;
		System.arraycopy(tlvBytes, 0, data, 3, tlvBytes.length);
		// Uses sendCommand instead of send, so when the sender is busy the frame is dropped
		// without DEVICE_BUSY.
		sendCommand(new Command((byte) 0x50, data));
	}

	public boolean isSessionInitialized() {
		if (emvMode) {
			return emvDevice.isSessionInitialized();
		}
		return sessionInitialized;
	}

	public void resetSession() {
		// Cleared in both modes, but outside EMV mode nothing is sent to the reader.
		sessionInitialized = false;
		if (emvMode) {
			emvDevice.resetSession();
		}
	}

	/** Runs DeviceQuirks' search for working audio settings on its own thread. */
	public void startAutoConfig() {
		// A new thread for each call keeps the search off the caller's thread; cancelAutoConfig
		// calls DeviceQuirks.cancelWait to stop it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				DeviceQuirks.runAutoDetect();
			}
		}).start();
	}

	public void cancelAutoConfig() {
		DeviceQuirks.cancelWait();
	}

	public void setAutoConfig(String settings) {
		DeviceQuirks.applyConfig(settings);
	}

	/** Forgets the saved settings and goes back to the model's defaults. */
	public void resetConfig() {
		// Cleared before loadSettings(true), so the settings come from the model's defaults and
		// not from what was loaded before.
		DeviceQuirks.configLoaded = false;
		DeviceQuirks.loadSettings(true);
	}

	/** Sent as 0x36 with audioMode: the reader powers on the tag in its field; no setting is sent. */
	public void startNfcDetection(Hashtable<String, Object> data) {
		if (emvMode) {
			emvDevice.startNfcDetection(toDeviceTable(data));
		} else {
			send(new Command((byte) 0x36, new byte[]{DeviceQuirks.audioMode}));
		}
	}

	/** Sent as 0x38 with audioMode: the reader powers the tag off. */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		if (emvMode) {
			emvDevice.stopNfcDetection(toDeviceTable(data));
		} else {
			send(new Command((byte) 0x38, new byte[]{DeviceQuirks.audioMode}));
		}
	}

	/**
	 * Sent as 0x3a: audioMode, then DF8358 (the engine's NDEF item) holding 00 for the first
	 * record or, with READ_NEXT, 01 for the next.
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		if (emvMode) {
			emvDevice.nfcDataExchange(toDeviceTable(data));
		} else {
			// Any value other than READ_NEXT, including a missing one, asks for the first record:
			// the TLV is DF83580100, or DF83580101 for the next one.
			sendWithTlv((byte) 0x3a, tlv("DF8358", data.get("readNdefRecord") == NdefRecord.READ_NEXT ? "01" : "00"));
		}
	}

	/** A raw command: sent as 0x90, audioMode, then the bytes of the hex text. */
	public void sendAudioCommand(String data) {
		if (emvMode) {
			emvDevice.sendRawCommand(data);
			return;
		}
		// An empty string is rejected here with no message, before the hex check, which adds a
		// message.
		if (data == null || data.equals("")) {
			reportError(ErrorCode.INPUT_INVALID, "");
			return;
		}
		if (!TypeConverter.isHex(data)) {
			reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] bytes = HexUtil.fromHex(data);
		byte[] payload = new byte[1 + bytes.length];
		payload[0] = DeviceQuirks.audioMode;
		System.arraycopy(bytes, 0, payload, 1, bytes.length);
		send(new Command((byte) 0x90, payload));
	}

	// -- the delegate calls of CardCommandSender that BBDeviceController does not make --

	/** Drops the command in progress. */
	public void abortOperation() {
		// Only the local pending command and duplicate filter are dropped; no frame goes to the
		// reader.
		resetState();
	}

	/** Restarts the audio link. */
	public void resetConnection() {
		// Stop then start also rereads the settings and registers the plug receiver again when
		// detection is on.
		stopAudio();
		startAudio();
	}

	public void getEmvConfig() {
		// These three requests have no audio frame and no EMV-mode forwarding, so they report
		// CMD_NOT_AVAILABLE in every mode.
		reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
	}

	public void loadTagTable(Hashtable<Integer, String[]> tagValuePairs) {
		reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
	}

	public void startTask() {
		reportError(ErrorCode.CMD_NOT_AVAILABLE, "");
	}

	/** The audio reader has no command for a message; nothing is sent. */
	public void sendMessage(String message) {
	}

	// Sends a command and reports DEVICE_BUSY when another one still waits for its reply.
	private void send(Command command) {
		// False from the sender means another command still waits for its reply; this one is
		// dropped, not queued.
		if (!sendCommand(command)) {
			reportError(ErrorCode.DEVICE_BUSY, "");
		}
	}

	// Sends audioMode and the bytes of the hex text under the code; INPUT_INVALID if not hex.
	private void sendWithTlv(byte code, String hex) {
		// Every caller puts audioMode in front of the bytes; the hex check comes first, so invalid
		// text sends nothing.
		if (!TypeConverter.isHex(hex)) {
			reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		byte[] bytes = HexUtil.fromHex(hex);
		byte[] data = new byte[1 + bytes.length];
		data[0] = DeviceQuirks.audioMode;
		System.arraycopy(bytes, 0, data, 1, bytes.length);
		send(new Command(code, data));
	}

	// tag, length and value as hex; an odd-length value gets a leading 0
	static String tlv(String tag, String value) {
		// An odd-length value gets a leading zero: "ABC" becomes "0ABC", a length of 2.
		if (value.length() % 2 != 0) {
			value = "0" + value;
		}
		int length = value.length() / 2;
		String lengthHex;
		// Short form below 0x80; 200 bytes become "81C8" and 300 become "82012C". Longer values
		// keep only the low 16 bits of their length.
		if (length < 0x80) {
			lengthHex = TypeConverter.byteToHex((byte) length);
		} else if (length < 0x100) {
			lengthHex = "81" + TypeConverter.byteToHex((byte) length);
		} else {
			lengthHex = "82" + TypeConverter.byteToHex((byte) (length >> 8))
					+ TypeConverter.byteToHex((byte) length);
		}
		return tag + lengthHex + value;
	}

	// A copy of the table with the audio enums replaced by the engine's, for emvDevice.
	private static Hashtable<String, Object> toDeviceTable(Hashtable<String, Object> data) {
		// The copy keeps every entry, so values that are not audio enums reach the engine
		// unchanged; keys are read from the original while the copy is written.
		Hashtable<String, Object> table = new Hashtable<String, Object>(data);
		for (String key : data.keySet()) {
			Object value = data.get(key);
			Object converted = null;
			if (value instanceof TransactionType) {
				converted = TypeConverter.toDeviceTransactionType((TransactionType) value);
			} else if (value instanceof CardInputMode) {
				converted = TypeConverter.toDeviceEntryMode((CardInputMode) value);
			} else if (value instanceof StartMode) {
				converted = TypeConverter.toDeviceStartMode((StartMode) value);
			} else if (value instanceof KeyLoadMode) {
				converted = TypeConverter.toDeviceKeyLoadMode((KeyLoadMode) value);
			} else if (value instanceof KeyType) {
				converted = TypeConverter.toDeviceKeyType((KeyType) value);
			} else if (value instanceof CipherMode) {
				converted = TypeConverter.toDeviceCipherMode((CipherMode) value);
			} else if (value instanceof PaddingType) {
				converted = TypeConverter.toDevicePaddingType((PaddingType) value);
			} else if (value instanceof NdefRecord) {
				converted = TypeConverter.toDeviceReadMode((NdefRecord) value);
			} else if (value instanceof AppType) {
				converted = TypeConverter.toDeviceAppType((AppType) value);
			}
			// When a converter returns null, the audio enum stays in the copy.
			if (converted != null) {
				table.put(key, converted);
			}
		}
		return table;
	}

	// ---- Events: each goes to listener2 ----

	// The listener when it is a Payfun one, which also hears the link's state, swipes and
	// transaction results; else null.
	private static PayfunEmvSwipeControllerListener payfunListener() {
		// Checked on every call, so a listener replaced by getInstance takes effect at once.
		return (listener2 instanceof PayfunEmvSwipeControllerListener)
				? (PayfunEmvSwipeControllerListener) listener2 : null;
	}

	void reportError(ErrorCode errorCode, String message) {
		listener2.notifyError(errorCode, message);
	}

	void reportAutoConfigCompleted(boolean isDefaultSettings, String settings) {
		listener2.notifyAudioAutoConfigCompleted(isDefaultSettings, settings);
	}

	void reportAutoConfigError(AutoConfigError error) {
		listener2.notifyAudioAutoConfigError(error);
	}

	void reportAutoConfigProgress(double percentage) {
		listener2.notifyAudioAutoConfigProgressUpdate(percentage);
	}

	void reportBatteryLow(BatteryLevel batteryLevel) {
		listener2.notifyBatteryLow(batteryLevel);
	}

	void reportDeviceHere(boolean isHere) {
		listener2.onDeviceHere(isHere);
	}

	void reportNoDeviceDetected() {
		listener2.notifyNoAudioDeviceDetected();
	}

	/** Device info, or while DeviceQuirks is searching, the answer to its poll. */
	void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
		// While DeviceQuirks is searching, device info only answers its poll and does not reach
		// the listener.
		if (DeviceQuirks.busy) {
			DeviceQuirks.notifyResult(true);
			return;
		}
		listener2.onReturnDeviceInfo(deviceInfo);
	}

	void onReturnKsn(Hashtable<String, String> ksn) {
		listener2.mergeDeviceInfo(ksn);
	}

	/** A bad swipe is also a failed swipe for a Payfun listener. */
	void onReturnCheckCardResult(CardDetection result) {
		listener2.notifyCheckCardResult(result, null);
		// The plain listener hears the result first; the swipe event follows only for a BAD_SWIPE.
		if (result == CardDetection.BAD_SWIPE && payfunListener() != null) {
			payfunListener().onCardSwiped(false, null);
		}
	}

	/** A card read off its stripe (MCR, TRACK2_ONLY) is also a swipe for a Payfun listener. */
	void onReturnCheckCardResultWithData(CardDetection result, Hashtable<String, String> data) {
		listener2.notifyCheckCardResult(result, data);
		// Only stripe reads count as swipes; an inserted or tapped card gives no onCardSwiped.
		if ((result == CardDetection.MCR || result == CardDetection.TRACK2_ONLY) && payfunListener() != null) {
			payfunListener().onCardSwiped(true, data);
		}
	}

	void onReturnCancelCheckCardResult(boolean isSuccess) {
		listener2.onReturnCancelCheckCardResult(isSuccess);
	}

	/** Sent as a message from DeviceCallbacks: the engine waits for a card. */
	void sendMessage(CardInputMode mode) {
		listener2.notifyWaitingForCard(mode);
	}

	void requestSetAmount() {
		listener2.onRequestSetAmount();
	}

	/** 0x0b from the reader; answered with cancelPinEntry, bypassPinEntry or sendPinEntryResult. */
	void requestPinEntry() {
		listener2.notifyLegacyRequest();
	}

	void requestSelectApplication(ArrayList<String> appList) {
		listener2.onRequestSelectApplication(appList);
	}

	/** 0x0d from the reader; answered with sendServerConnectivity. */
	void requestServerConnectivityCheck() {
		listener2.notifyLegacyFlagSet();
	}

	void requestOnlineProcess(String tlv) {
		listener2.onRequestOnlineProcess(tlv);
	}

	void requestAdviceProcess(String tlv) {
		listener2.notifyLegacyMessage(tlv);
	}

	void requestTerminalTime() {
		listener2.onRequestTerminalTime();
	}

	void requestDisplayText(DisplayMessage message) {
		listener2.notifyRequestDisplayText(message);
	}

	void requestClearDisplay() {
		listener2.onRequestClearDisplay();
	}

	void requestFinalConfirm() {
		listener2.onRequestFinalConfirm();
	}

	void requestVerifyId(String data) {
		listener2.notifyCommandResponse(data);
	}

	/** 0x1d from the reader, the refer-process request; answered with sendReferProcessResult. */
	void onReturnResponseHex(String data) {
		listener2.notifyLegacyText(data);
	}

	void onReturnBatchData(String tlv) {
		listener2.onReturnBatchData(tlv);
	}

	void reportReversalData(String tlv) {
		listener2.onReturnReversalData(tlv);
	}

	/** For a Payfun listener also a transaction result, successful when approved. */
	void onReturnTransactionResult(EmvOutcome result, Hashtable<String, String> data) {
		listener2.notifyDataResult(result, data);
		if (payfunListener() != null) {
			payfunListener().onTransactionResult(result == EmvOutcome.APPROVED, data);
		}
	}

	void reportPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		listener2.onReturnPowerOnIccResult(isSuccess, ksn, atr, atrLength);
	}

	void reportPowerOffIccResult(boolean isSuccess) {
		listener2.onReturnPowerOffIccResult(isSuccess);
	}

	void reportApduResult(boolean isSuccess, String apdu, int length) {
		listener2.notifyApduResult(isSuccess, apdu, length);
	}

	void reportApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {
		listener2.notifyApduResultShort(isSuccess, apdu);
	}

	void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
		listener2.onReturnEncryptPinResult(isSuccess, data);
	}

	void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		listener2.onReturnEncryptDataResult(isSuccess, data);
	}

	/** 0x47: the result of updateTerminalSetting. */
	void onReturnTagSettingResult(TlvStatus status) {
		listener2.notifyUpdateTerminalSettingResult(status);
	}

	/** 0x49: the result of readTerminalSetting. */
	void onReturnTagValueResult(TlvStatus status, String value) {
		listener2.notifyTerminalSettingResult(status, value);
	}

	/** 0x2d: the reply to getEmvCardNumber or getEmvCardData, told apart by finished. */
	void onReturnUpdateAesPasswordResult(boolean isSuccess, String data) {
		// The flag is read when the reply arrives, so it must still hold the value the request
		// set.
		if (finished) {
			reportEmvCardNumber(isSuccess, data);
		} else {
			reportEmvCardData(isSuccess, data);
		}
	}

	void reportEmvCardData(boolean isSuccess, String data) {
		listener2.onReturnEmvCardDataResult(isSuccess, data);
	}

	void reportEmvCardNumber(boolean isSuccess, String cardNumber) {
		listener2.onReturnEmvCardNumber(isSuccess, cardNumber);
	}

	void reportEmvCardBalance(boolean isSuccess, String balance) {
		listener2.notifyDeviceStatus(isSuccess, balance);
	}

	void reportEmvLoadLog(String[] log) {
		listener2.notifyOptions(log);
	}

	void reportEmvTransactionLog(String[] log) {
		listener2.notifyValues(log);
	}

	void onReturnCAPKList(List<CapkData> capkList) {
		listener2.onReturnCAPKList(capkList);
	}

	void onReturnCAPKDetail(CapkData capk) {
		listener2.notifyCapkDetail(capk);
	}

	void onReturnCAPKLocation(String location) {
		listener2.onReturnCAPKLocation(location);
	}

	void onReturnUpdateCAPKResult(boolean isSuccess) {
		listener2.onReturnUpdateCAPKResult(isSuccess);
	}

	void onReturnEmvReportList(Hashtable<String, String> reports) {
		listener2.onReturnEmvReportList(reports);
	}

	void onReturnEmvReport(String report) {
		listener2.onReturnEmvReport(report);
	}

	void reportNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		listener2.onReturnNfcDataExchangeResult(isSuccess, data);
	}

	void reportNfcDetectCardResult(CardDetectionState state, Hashtable<String, Object> data) {
		listener2.notifyNfcDetectCardResult(state, data);
	}

	/**
	 * 0x37: the tag in the field powered on (CARD_DETECTED, with the TLV items it sent), or none
	 * came (TIMEOUT).
	 */
	void reportPowerOnNfcResult(boolean isSuccess, String data, int statusWord) {
		// Both outcomes carry the parsed TLV items, copied into an Object-valued table; statusWord
		// is not passed on.
		reportNfcDetectCardResult(isSuccess ? CardDetectionState.CARD_DETECTED : CardDetectionState.TIMEOUT,
				new Hashtable<String, Object>(parseTlv(data)));
	}

	/** 0x39: the tag powered off (CARD_REMOVED), or not (WAITING_CARD_REMOVAL). */
	void reportPowerOffNfcResult(boolean isSuccess) {
		reportNfcDetectCardResult(isSuccess ? CardDetectionState.CARD_REMOVED
				: CardDetectionState.WAITING_CARD_REMOVAL, new Hashtable<String, Object>());
	}

	/** 0x3b: the tag's answer, its TLV items by tag (the NDEF record under DF8358). */
	void reportNfcDataResult(NfcDataExchangeStatus status, String data, int statusWord) {
		// Any status other than SUCCESS is reported as false; the items are still parsed and
		// passed on.
		reportNfcDataExchangeResult(status == NfcDataExchangeStatus.SUCCESS, parseTlv(data));
	}

	void reportReadTerminalSettingData(Hashtable<String, Object> data) {
		listener2.notifyReadAIDResult(data);
	}

	void reportReadAidResult(Hashtable<String, Object> data) {
		listener2.onReturnReadAIDResult(data);
	}

	void reportUpdateAidResult(Hashtable<String, TlvStatus> data) {
		listener2.onReturnUpdateAIDResult(data);
	}

	void reportViposBatchExchangeApduResult(Hashtable<Integer, String> data) {
		listener2.notifyIndexedData(data);
	}

	void reportViposExchangeApduResult(String data) {
		listener2.notifyInfo(data);
	}

	void reportInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		listener2.notifyResultData(isSuccess, data);
	}

	void reportIntegrityCheckResult(boolean isSuccess) {
		listener2.notifyFlag(isSuccess);
	}

	void reportKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		listener2.notifyResultMap(isSuccess, data);
	}

	void reportSessionError(SessionError error, String message) {
		listener2.notifySessionError(error, message);
	}

	void sessionInitialized() {
		// The flag is set before the listener hears of it, so isSessionInitialized already returns
		// true inside onSessionInitialized.
		sessionInitialized = true;
		listener2.onSessionInitialized();
	}

	void reportVasResult(VasResult result, Hashtable<String, Object> data) {
		listener2.notifyVasResult(result, data);
	}

	void onBatchDataDetected() {
		listener2.notifyStatusChanged();
	}

	void onOnlineProcessDataDetected() {
		listener2.notifyStateChanged();
	}

	void onReversalDataDetected() {
		listener2.notifyReversalDataDetected();
	}

	void handlePowerDown() {
		listener2.onPowerDown();
	}

	void handlePowerButton() {
		listener2.onPowerButtonPressed();
	}

	void handleDeviceReset() {
		listener2.onDeviceReset();
	}

	void handleStandby() {
		listener2.onEnterStandbyMode();
	}

	void handleStartEmv() {
		listener2.onRequestStartEmv();
	}

	// -- replies no listener method carries: logged only --

	/** AudioReceiver's text for each frame; it has logged it already. */
	void reportRawFrame(String frame) {
	}

	/** 0x87: whether startEmv was accepted. */
	void handleEvent(EventStatus status) {
		// Whether accepted or not, the status is only logged; the listener is not called.
		unreported("startEmv", status);
	}

	/** 0x87 with a KSN: startEmv was accepted. */
	void onReturnStartEmvResultWithKsn(EventStatus status, String ksn) {
		unreported("startEmv", status + " " + ksn);
	}

	/** 0x4e. */
	void reportCompletion() {
		unreported("completion", "");
	}

	/** 0x17. */
	void onReturnTransactionLog(String log) {
		unreported("transactionLog", log);
	}

	/** 0x45. */
	void onReturnResponseHexOrEmpty(String data) {
		unreported("0x45", data);
	}

	/** 0x77 with selector 0x21. */
	void handleResponse(String data) {
		unreported("0x77 0x21", data);
	}

	/** 0x77 with selector 0x1b. */
	void handleSingleResponse(String data) {
		unreported("0x77 0x1b", data);
	}

	/** 0x77 with an empty payload. */
	void onReturnDebugLogTcpIP(String data) {
		unreported("0x77", data);
	}

	void reportFelicaCardDataResult(NfcDataExchangeStatus status, String data) {
		unreported("felicaCardData", status + " " + data);
	}
}
