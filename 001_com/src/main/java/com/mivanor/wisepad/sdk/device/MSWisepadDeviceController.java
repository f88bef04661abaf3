/*
 * Drives one card read at a time on a Bluetooth reader through the BBDeviceController library and
 * passes each step to the bound screen's listener. initMswipeWisepadDeviceController must run
 * first: it creates the controller with ReaderListener as its callback, registers the receiver for
 * the gateway's answer and starts the connection. A swipe goes to PIN entry on the reader (except
 * AMEX), and an insert starts EMV; either way the card fields are copied into AppState before the
 * listener is asked for the online request. For chip cards, onlineRequested, onlineResultSent and
 * hostApproved carry the sale from the online request through the gateway's answer to the final
 * broadcast. onUnbind tears all of this down.
 */
package com.mivanor.wisepad.sdk.device;

// Bound service between the card screens and the WisePad reader: it owns the reader session over BBDeviceController.

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.CAPK;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcess;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CheckCardProcessResults;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.DisplayText;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.WispadNetwrokSetting;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * The reader session of a card sale. It connects to the paired WisePad, checks the card, runs EMV
 * on an inserted card, leaves the card data in AppState where the sale request reads it, and
 * answers the SDK's broadcasts: the gateway's issuer data goes back to the reader, and the reader's
 * final result goes to the SDK (or, when the card refuses a sale the gateway approved, a reversal).
 */
public class MSWisepadDeviceController extends Service {

	/**
	 * How a card may be presented; the names match the listener's WAITING_FOR_ prompts.
	 */
	public enum WisepadCheckCardMode {
		/**
		 * Each name except QRCODE must match a BBDeviceController.CheckCardMode constant, because
		 * checkCard converts the mode by name.
		 */
		SWIPE_OR_INSERT,
		SWIPE,
		INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		QRCODE
	}

	/**
	 * Returned from onBind, so a client in the same process can call the service's methods
	 * directly through getService().
	 */
	public class LocalBinder extends Binder {
		public MSWisepadDeviceController getService() {
			return MSWisepadDeviceController.this;
		}
	}

	// ISO 4217 code of the rupee, the currency of AppState.currencySymbols
	private static final String CURRENCY_CODE = "356";

	private final IBinder binder = new LocalBinder();

	/**
	 * Null until init and again after unbind; every report to the screen checks it, so callbacks
	 * that arrive then are dropped.
	 */
	private MSWisepadDeviceControllerResponseListener listener = null;
	private boolean emvEnabled = false;
	private boolean nfcEnabled = false;
	private boolean magStripeEnabled = false;
	private boolean bluetoothEnabled = false;
	private WisepadCheckCardMode checkCardMode = WisepadCheckCardMode.SWIPE_OR_INSERT;

	/**
	 * Set through setConnection and on disconnect; isDevicePresent is true only in CONNECTED.
	 */
	private WisePadConnection connectionState = WisePadConnection.WisePadConnection_NOT_CONNECTED;
	/**
	 * The reader step the service last saw. It goes back to Ready on a disconnect, on a check card
	 * result other than an insert or a swipe, and on every transaction result.
	 */
	private WisePadTransactionState transactionState = WisePadTransactionState.WisePadTransactionState_Ready;

	/**
	 * Created by init and released in onUnbind; methods that use it before init or after unbind
	 * throw NullPointerException.
	 */
	private BBDeviceController deviceController = null;
	/**
	 * Kept so the receiver is registered only once and can be unregistered in onUnbind.
	 */
	private BroadcastReceiver onlineResultReceiver = null;
	// the card read in progress; a swiped card waits for its PIN before going online
	private CardData cardData = new CardData();
	/**
	 * Tells onReturnPinEntryResult that the PIN belongs to a swipe waiting for its online request,
	 * not to an EMV read.
	 */
	private boolean swipedCardPending = false;
	// set from the online request until the reader's final result; hostApproved when the
	// gateway's answer (8A) was "00"
	private boolean onlineRequested = false;
	/**
	 * True from forwarding the gateway's answer to the reader until the reader's transaction
	 * result, which only then triggers onFinalResult.
	 */
	private boolean onlineResultSent = false;
	private boolean hostApproved = false;
	/**
	 * The last TLV the reader returned as batch data; onFinalResult decodes it and forwards it
	 * with a reversal.
	 */
	private String batchData = "";

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * The screen is gone: the reader is disconnected and released, which ends its card wait. (A
	 * cancel sent just before would run on its own thread after the link is gone.)
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		// Disconnects only while a link is up, then releases the controller; clearing the
		// reference makes a later init create a new one.
		if (deviceController != null) {
			if (deviceController.getConnectionMode() != BBDeviceController.ConnectionMode.NONE) {
				deviceController.disconnectBT();
			}
			deviceController.releaseBBDeviceController();
			deviceController = null;
		}
		if (onlineResultReceiver != null) {
			// Unregistered so that a later broadcast cannot reach a service with no controller.
			unregisterReceiver(onlineResultReceiver);
			onlineResultReceiver = null;
		}
		listener = null;
		connectionState = WisePadConnection.WisePadConnection_NOT_CONNECTED;
		// Returning false means Android will not call onRebind; a new bind goes through onBind
		// again.
		return false;
	}

	/**
	 * Takes the screen's listener and the reader options (the second flag is the one the card
	 * screen always passes as false), opens the reader and connects to the paired WisePad.
	 */
	public void initMswipeWisepadDeviceController(MSWisepadDeviceControllerResponseListener listener, boolean emvEnabled,
			boolean nfcEnabled, boolean magStripeEnabled, boolean bluetoothEnabled, WisepadCheckCardMode checkCardMode) {
		this.listener = listener;
		this.emvEnabled = emvEnabled;
		this.nfcEnabled = nfcEnabled;
		this.magStripeEnabled = magStripeEnabled;
		this.bluetoothEnabled = bluetoothEnabled;
		this.checkCardMode = checkCardMode;

		// Each call creates the controller with a new ReaderListener; every callback below goes to
		// the screen through listener.
		deviceController = BBDeviceController.getInstance(this, new ReaderListener());
		// Registered only on the first init, so repeated inits add no duplicate receivers.
		if (onlineResultReceiver == null) {
			onlineResultReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// issuerScript is null when the broadcast has no such extra, and it is passed
					// on as a missing answer.
					onOnlineProcessResult(intent.getStringExtra("issuerScript"));
				}
			};
			IntentFilter filter = new IntentFilter("NOTIFICAION_sendOnlineProcessResultNotification");
			// From Android 13 the receiver is registered as not exported, so only this app's
			// broadcasts reach it; older versions have no such flag.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(onlineResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(onlineResultReceiver, filter);
			}
		}
		// the screen asks to connect before it is bound, so the connection starts here
		connect();
	}

	// connects to the paired WisePad: none or several paired are reported for the screen to act on
	public void connect() {
		// getDefaultAdapter returns null on a device without Bluetooth.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			setConnection(WisePadConnection.WisePadConnection_FAIL_TO_START_BT, null);
		} else if (!adapter.isEnabled()) {
			setConnection(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF, null);
		} else {
			ArrayList<BluetoothDevice> devices = getMswipeWisepadPairedDevices();
			// With none or several paired readers nothing is connected; the state is reported so
			// the screen can help pair one, or pick one and call connect(device).
			if (devices.size() == 0) {
				setConnection(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND, null);
			} else if (devices.size() > 1) {
				setConnection(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND, null);
			} else {
				connect(devices.get(0));
			}
		}
	}

	// connects to the WisePad the user chose
	public void connect(BluetoothDevice device) {
		// CONNECTING is reported before connectBT; the outcome comes later through onBTConnected,
		// onBTDisconnected or onError.
		setConnection(WisePadConnection.WisePadConnection_CONNECTING, device);
		deviceController.connectBT(device);
	}

	// the bonded devices that are WisePads (by their Bluetooth name)
	public ArrayList<BluetoothDevice> getMswipeWisepadPairedDevices() {
		ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			for (BluetoothDevice device : adapter.getBondedDevices()) {
				// Matches names containing "wisepad" in any letter case, so "WisePad 2 1234"
				// qualifies; devices with no name are skipped.
				if (device.getName() != null && device.getName().toLowerCase(Locale.US).contains("wisepad")) {
					devices.add(device);
				}
			}
		}
		return devices;
	}

	public boolean isDevicePresent() {
		return connectionState == WisePadConnection.WisePadConnection_CONNECTED;
	}

	public WisePadConnection getWisepadConnectionState() {
		return connectionState;
	}

	public WisePadTransactionState getWisePadTransactionState() {
		return transactionState;
	}

	// asks the reader for a card in the given mode
	public void checkCard(WisepadCheckCardMode checkCardMode) {
		// Set before the reader is asked, so the state reads CheckCard until onWaitingForCard
		// moves it on.
		transactionState = WisePadTransactionState.WisePadTransactionState_CheckCard;
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// QRCODE maps to QR_CODE; every other mode converts by name, and a name with no match
		// throws IllegalArgumentException.
		data.put("checkCardMode", checkCardMode == WisepadCheckCardMode.QRCODE ? BBDeviceController.CheckCardMode.QR_CODE
				: BBDeviceController.CheckCardMode.valueOf(checkCardMode.name()));
		deviceController.checkCard(data);
	}

	public void getDeviceInfo() {
		deviceController.getDeviceInfo();
	}

	// answers the reader's application choice with the index of the chosen EMV application
	public void selectApplication(int index) {
		// index is a position in the list that onRequestSelectApplication passed to the screen.
		deviceController.selectApplication(index);
	}

	/**
	 * The state is stored before the listener is told, so a listener that calls
	 * getWisepadConnectionState in the callback already sees the new state.
	 */
	private void setConnection(WisePadConnection connection, BluetoothDevice device) {
		connectionState = connection;
		if (listener != null) {
			listener.onReturnWisepadConnection(connection, device);
		}
	}

	private void process(CheckCardProcess process, ArrayList<String> messages) {
		if (listener != null) {
			listener.onRequestWisePadCheckCardProcess(process, messages);
		}
	}

	private void result(CheckCardProcessResults result, Hashtable<String, Object> data) {
		if (listener != null) {
			listener.onReturnWisePadOfflineCardTransactionResults(result, data);
		}
	}

	private void display(DisplayText text) {
		if (listener != null) {
			listener.onRequestDisplayWispadStatusInfo(text);
		}
	}

	// the card data is ready: the screen makes the sale request
	private void requestOnlineProcess() {
		// The listener gets the service's own CardData object, so the TVR, TSI and cryptogram that
		// onFinalResult later writes into it are visible through it.
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("cardData", cardData);
		result(CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS, data);
	}

	/**
	 * A swiped card, in the AppState fields the sale request reads: the masked number, the holder
	 * and expiry, the first six and last four digits, and the PIN block with its KSN. It carries
	 * no chip data, so what a chip card before it left (application, TLV, TVR, TSI, cryptogram)
	 * is cleared.
	 */
	private void readSwipedCard(Hashtable<String, String> data) {
		// text() turns a missing key into "", so every later substring works on a string.
		String pan = text(data.get("pan"));
		String masked = text(data.get("maskedPAN"));
		// Only the 34 and 37 prefixes mark AMEX, and such a card skips PIN entry on the reader.
		boolean amex = pan.startsWith("34") || pan.startsWith("37");
		// A new object rather than a reset one, so the CardData handed to the screen for an
		// earlier card is left as it was.
		cardData = new CardData();
		fillCard(amex ? CARDSCHEMERRESULTS.MAG_AMEXCARD : CARDSCHEMERRESULTS.MAG_CARD, pan, masked, text(data.get("cardholderName")),
				text(data.get("expiryDate")));
		AppState.cardHolder = cardData.getCardHolderName();
		AppState.expiry = cardData.getExpiryDate();
		AppState.cardNumber = masked;
		// Cleared here and set later from the PIN block and its KSN in onReturnPinEntryResult; an
		// AMEX swipe leaves them empty.
		AppState.txnId = "";
		AppState.stan = "";
		// Starts false; onReturnPinEntryResult sets it true once a PIN block is present.
		AppState.setOnlineTxn(false);
		// Clears the slots where readChipCard keeps the application id, the label and, in
		// authCode, the TLV, so nothing carries over from an earlier insert.
		AppState.setAmountText("");
		AppState.setCashbackAmount("");
		AppState.authCode = "";
		// An empty table clears the TVR, TSI and cryptogram, since a swipe has none.
		readFinalData(new Hashtable<String, String>());
	}

	/**
	 * An inserted card's online request, in the AppState fields the chip sale request reads: the
	 * card as for a swipe, the application (AID and label), the chip data, TVR, TSI and the
	 * cryptogram.
	 */
	private void readChipCard(String tlv) {
		// decodeTlv gives tag-to-hex pairs; tags the card did not send are absent and read as "".
		Hashtable<String, String> items = BBDeviceController.decodeTlv(tlv);
		String pan = text(items.get("5A"));
		// An odd-length PAN in tag 5A is padded with a trailing F, which is dropped here.
		if (pan.endsWith("F")) {
			pan = pan.substring(0, pan.length() - 1);
		}
		// Keeps the first six and last four digits and masks the rest. A 16-digit PAN gets 16 - 10
		// = 6 X's, for 6 + 6 + 4 characters. The X run has 19 characters, so PANs up to 29 digits
		// fit, and a PAN under 10 digits is left unmasked.
		String masked = pan.length() < 10 ? pan : pan.substring(0, 6) + "XXXXXXXXXXXXXXXXXXX".substring(0, pan.length() - 10) + pan.substring(pan.length() - 4);
		cardData = new CardData();
		// The holder name in 5F20 comes as the hex of ASCII text and is decoded; the expiry in
		// 5F24 stays as its digits.
		fillCard(CARDSCHEMERRESULTS.ICC_CARD, pan, masked, ascii(items.get("5F20")), text(items.get("5F24")));
		cardData.setTlvData(tlv);
		cardData.setAppIdentifier(text(items.get("4F")));
		cardData.setApplicationName(ascii(items.get("50")));
		// Tag 99 is the online PIN block, and its presence alone marks a PIN, even with an empty
		// value.
		cardData.setEPB(text(items.get("99")));
		cardData.setPin(items.containsKey("99"));
		// The application id and label are kept in the AppState amount and cashback slots.
		AppState.setAmountText(cardData.getAppIdentifier());
		AppState.setCashbackAmount(cardData.getApplicationName());
		// Set true only when the card produced a PIN block.
		AppState.setOnlineTxn(cardData.isPin());
		// The whole TLV of the online request goes into authCode.
		AppState.authCode = tlv;
		readFinalData(items);
	}

	/**
	 * Writes the card into CardData and into AppState. The first six digits go through
	 * setFirst4Digits, and a PAN shorter than six or four digits is stored whole. In AppState the
	 * masked number, holder, expiry, first six and last four go through setPosEntryMode,
	 * setEmvData, setKsn, setTrack2 and setPinBlock, in that order.
	 */
	private void fillCard(CARDSCHEMERRESULTS scheme, String pan, String masked, String holder, String expiry) {
		cardData.setCardSchemeResults(scheme);
		cardData.setCreditCardNo(masked);
		cardData.setCardHolderName(holder);
		cardData.setExpiryDate(expiry);
		cardData.setFirst4Digits(pan.length() < 6 ? pan : pan.substring(0, 6));
		cardData.setLast4Digits(pan.length() < 4 ? pan : pan.substring(pan.length() - 4));
		AppState.setCardSchemeResult(scheme);
		AppState.setPosEntryMode(masked);
		AppState.setEmvData(holder);
		AppState.setKsn(expiry);
		AppState.setTrack2(cardData.getFirst4Digits());
		AppState.setPinBlock(cardData.getLast4Digits());
	}

	// TVR, TSI and the cryptogram, where the SDK reads them back after the sale
	private void readFinalData(Hashtable<String, String> items) {
		// Tags 95, 9B and 9F26 are the TVR, TSI and application cryptogram; a missing tag gives
		// "", which also clears the AppState copies.
		cardData.setTVR(text(items.get("95")));
		cardData.setTSI(text(items.get("9B")));
		cardData.setCertif(text(items.get("9F26")));
		AppState.setTotalAmount(cardData.getTVR());
		AppState.setRemarks(cardData.getTSI());
		AppState.setTipAmount(cardData.getCertif());
	}

	/**
	 * The gateway's answer to a chip sale (null when it has none) goes back to the reader, which
	 * then gives its final result.
	 */
	private void onOnlineProcessResult(String issuerScript) {
		// Ignores an answer when no chip online request is pending, for example a swipe's sale
		// answer, a second broadcast for the same sale, or one that arrives after unbind.
		if (!onlineRequested || deviceController == null) {
			return;
		}
		onlineRequested = false;
		// Marks that the reader now owes its final result, which onReturnTransactionResult turns
		// into onFinalResult.
		onlineResultSent = true;
		// Approved only when tag 8A is 3030, the hex of ASCII "00"; a null answer or any other
		// code counts as not approved.
		hostApproved = issuerScript != null && "3030".equals(BBDeviceController.decodeTlv(issuerScript).get("8A"));
		// The script is passed to the reader unchanged, null included.
		deviceController.sendOnlineProcessResult(issuerScript);
	}

	/**
	 * The reader's final result after the gateway's answer: the SDK takes the sale's result, or,
	 * when the card refused a sale the gateway approved, reverses the sale.
	 */
	private void onFinalResult(BBDeviceController.TransactionResult transactionResult) {
		onlineResultSent = false;
		// The batch data from onReturnBatchData supplies the final TVR, TSI and cryptogram.
		readFinalData(BBDeviceController.decodeTlv(batchData));
		// If the gateway approved but the reader's result is anything other than APPROVED, the SDK
		// is asked for a reversal carrying the batch TLV. Every other case, including a gateway
		// decline, goes out as the normal result broadcast.
		if (hostApproved && transactionResult != BBDeviceController.TransactionResult.APPROVED) {
			Intent intent = new Intent("NOTIFICAION_processAutoReversalCardSaleNotification");
			// setPackage limits the broadcast to this app's package.
			intent.setPackage(getPackageName());
			intent.putExtra("aOfflineDeclineTag", batchData);
			sendBroadcast(intent);
		} else {
			sendBroadcast(new Intent("NOTIFICATION_sendMSResponseListener").setPackage(getPackageName()));
		}
		// Cleared so the next sale starts as not approved.
		hostApproved = false;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	// an item given as the hex of its ASCII text
	private static String ascii(String hex) {
		// A missing tag gives "".
		if (hex == null) {
			return "";
		}
		// Two hex digits make one byte, so "414243" gives "ABC". An odd last digit is ignored, a
		// non-hex pair throws NumberFormatException, and surrounding spaces are trimmed.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(bytes, StandardCharsets.US_ASCII).trim();
	}

	/**
	 * The reader's callbacks, told to the screen in the service's terms; the steps the screen has
	 * no part in (amount, terminal time, final confirmation, the PIN of a swiped card) are answered
	 * here.
	 */
	class ReaderListener implements BBDeviceController.BBDeviceControllerListener {

		@Override
		public void onBTConnected(BluetoothDevice bluetoothDevice) {
			// The device given to connectBT is reported back as connected.
			setConnection(WisePadConnection.WisePadConnection_CONNECTED, bluetoothDevice);
		}

		@Override
		public void onBTDisconnected() {
			// A disconnect in the middle of a read ends it, so the state goes back to Ready.
			transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
			// The screen hears DIS_CONNECTED, after which the state rests at NOT_CONNECTED, which
			// is what getWisepadConnectionState returns from then on.
			setConnection(WisePadConnection.WisePadConnection_DIS_CONNECTED, null);
			connectionState = WisePadConnection.WisePadConnection_NOT_CONNECTED;
		}

		@Override
		public void onBTReturnScanResults(List<BluetoothDevice> devices) {
			// Only the fact that devices were found is reported; the list itself is not passed on.
			setConnection(WisePadConnection.WisePadConnection_DEVICE_DETECTED, null);
		}

		@Override
		public void onBTScanTimeout() {
			setConnection(WisePadConnection.WisePadConnection_DEVICE_NOTFOUND, null);
		}

		@Override
		public void onError(BBDeviceController.Error errorState, String errorMessage) {
			// A Bluetooth start failure also changes the connection state, then falls through so
			// the error itself still reaches the listener.
			if (errorState == BBDeviceController.Error.FAIL_TO_START_BT) {
				setConnection(WisePadConnection.WisePadConnection_FAIL_TO_START_BT, null);
			}
			if (listener != null) {
				// Converted by name: each BBDeviceController error needs a same-named listener
				// Error, or valueOf throws IllegalArgumentException.
				listener.onError(MSWisepadDeviceControllerResponseListener.Error.valueOf(errorState.name()), errorMessage);
			}
		}

		@Override
		public void onWaitingForCard(BBDeviceController.CheckCardMode checkCardMode) {
			transactionState = WisePadTransactionState.WisePadTransactionState_WaitingForCard;
			process(CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD, new ArrayList<String>());
		}

		@Override
		public void onReturnCheckCardResult(BBDeviceController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
			if (checkCardResult == BBDeviceController.CheckCardResult.INSERTED_CARD) {
				// a chip card: the reader runs EMV on it
				Hashtable<String, Object> data = new Hashtable<String, Object>();
				data.put("emvOption", BBDeviceController.EmvOption.START);
				data.put("checkCardMode", BBDeviceController.CheckCardMode.INSERT);
				// START begins EMV on the inserted card; its steps then come back through the
				// callbacks below.
				deviceController.startEmv(data);
			} else if (checkCardResult == BBDeviceController.CheckCardResult.MSR) {
				// Fills cardData and AppState before the branch below, which reads the scheme set
				// there.
				readSwipedCard(decodeData);
				if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_AMEXCARD) {
					// the screen asks for the AMEX code itself
					requestOnlineProcess();
				} else {
					// the PIN is taken on the reader's keypad, then the sale goes online
					swipedCardPending = true;
					transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request;
					process(CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD, new ArrayList<String>());
					Hashtable<String, Object> data = new Hashtable<String, Object>();
					data.put("pan", decodeData.get("pan"));
					// Only the clear PAN is passed with the request; the result comes back to
					// onReturnPinEntryResult, which then sends the sale online.
					deviceController.startPinEntry(data);
				}
			} else {
				// Any other result ends the read. It is passed on by name, with the decoded data
				// copied into an Object table, or an empty table when there is none.
				transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
				result(CheckCardProcessResults.valueOf(checkCardResult.name()),
						decodeData == null ? new Hashtable<String, Object>() : new Hashtable<String, Object>(decodeData));
			}
		}

		@Override
		public void onReturnPinEntryResult(BBDeviceController.PinEntryResult pinEntryResult, Hashtable<String, String> decodeData) {
			transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results;
			Hashtable<String, Object> data = decodeData == null ? new Hashtable<String, Object>() : new Hashtable<String, Object>(decodeData);
			// Every PIN result reaches the screen first, named PIN_ plus the result, so ENTERED
			// becomes PIN_ENTERED.
			result(CheckCardProcessResults.valueOf("PIN_" + pinEntryResult.name()), data);
			if (swipedCardPending) {
				// Cleared before the result is checked, so a cancelled or timed-out PIN ends the
				// swipe without an online request.
				swipedCardPending = false;
				if (pinEntryResult == BBDeviceController.PinEntryResult.ENTERED || pinEntryResult == BBDeviceController.PinEntryResult.BYPASS) {
					String epb = decodeData == null ? "" : text(decodeData.get("epb"));
					String ksn = decodeData == null ? "" : text(decodeData.get("ksn"));
					cardData.setEPB(epb);
					cardData.setEPBKsn(ksn);
					// A PIN is recorded only when a non-empty PIN block came back; a bypass
					// without a block still goes online, just without a PIN.
					cardData.setPin(epb.length() > 0);
					// The PIN block and KSN go into the txnId and stan slots that readSwipedCard
					// cleared.
					AppState.txnId = epb;
					AppState.stan = ksn;
					AppState.setOnlineTxn(cardData.isPin());
					requestOnlineProcess();
				}
			}
		}

		@Override
		public void onRequestSetAmount() {
			transactionState = WisePadTransactionState.WisePadTransactionState_ICC_SetAmount;
			// the screen puts the sale's amount in AppState first
			process(CheckCardProcess.CheckCardProcess_SET_AMOUNT, new ArrayList<String>());
			Hashtable<String, Object> amount = new Hashtable<String, Object>();
			amount.put("amount", AppState.getAmountText());
			amount.put("currencyCode", CURRENCY_CODE);
			// The type converts by name, so each AppState transaction type needs a same-named
			// BBDeviceController constant.
			amount.put("transactionType", BBDeviceController.TransactionType.valueOf(AppState.transactionType.name()));
			amount.put("currencyCharacters", AppState.currencySymbols);
			deviceController.setAmount(amount);
		}

		@Override
		public void onRequestSelectApplication(ArrayList<String> appList) {
			// The screen shows the list and answers with selectApplication(index).
			process(CheckCardProcess.CheckCardProcess_SELECT_APPLICATION, appList);
		}

		@Override
		public void onRequestTerminalTime() {
			// The device's local time as 12 digits in the pattern yyMMddHHmmss, with a two-digit
			// year.
			deviceController.sendTerminalTime(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(new Date()));
		}

		@Override
		public void onRequestPinEntry(BBDeviceController.PinEntrySource pinEntrySource) {
			transactionState = WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request;
			// Nothing is sent back to the reader here; the screen is only told that a chip PIN is
			// being entered.
			process(CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD, new ArrayList<String>());
		}

		@Override
		public void onRequestOnlineProcess(String tlv) {
			// The card is read into AppState first, and onlineRequested is set before the screen
			// is told, so onOnlineProcessResult accepts the gateway's answer when its broadcast
			// arrives.
			readChipCard(tlv);
			onlineRequested = true;
			requestOnlineProcess();
		}

		@Override
		public void onReturnBatchData(String tlv) {
			// Kept for onFinalResult, which runs on the transaction result.
			batchData = tlv;
		}

		@Override
		public void onReturnTransactionResult(BBDeviceController.TransactionResult transactionResult) {
			transactionState = WisePadTransactionState.WisePadTransactionState_Ready;
			// A decline or other outcome reaches the screen at once as TRANSACTION_ plus the
			// result name; an approval is not reported here.
			if (transactionResult != BBDeviceController.TransactionResult.APPROVED) {
				result(CheckCardProcessResults.valueOf("TRANSACTION_" + transactionResult.name()), new Hashtable<String, Object>());
			}
			// Only a chip sale whose gateway answer went back to the reader continues to the SDK
			// broadcast or the reversal; a result before that stops here.
			if (onlineResultSent) {
				onFinalResult(transactionResult);
			}
		}

		@Override
		public void onRequestFinalConfirm() {
			// The final confirmation is always given, without asking the screen.
			deviceController.sendFinalConfirmResult(true);
		}

		@Override
		public void onRequestDisplayText(BBDeviceController.DisplayText displayText) {
			// Converted by name, so each reader prompt needs a same-named DisplayText.
			display(DisplayText.valueOf(displayText.name()));
		}

		@Override
		public void onRequestDisplayAsterisk(int asteriskCount) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			// One star per digit entered, up to 16: a count of 4 gives "****", and 20 is capped at
			// 16.
			data.put("key", "****************".substring(0, Math.min(asteriskCount, 16)));
			result(CheckCardProcessResults.PIN_Asterisk, data);
		}

		@Override
		public void onBatteryLow(BBDeviceController.BatteryStatus batteryStatus) {
			// Battery states go through the same DisplayText, so each status needs a same-named
			// constant.
			display(DisplayText.valueOf(batteryStatus.name()));
		}

		@Override
		public void onReturnCancelCheckCardResult(boolean isNonInterac) {
			transactionState = WisePadTransactionState.WisePadTransactionState_CancelCheckCard;
			// The cancel is reported with an empty table, whatever isNonInterac says.
			result(CheckCardProcessResults.CANCEL_CHECK_CARD, new Hashtable<String, Object>());
		}

		@Override
		public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
			if (listener != null) {
				listener.onReturnDeviceInfo(deviceInfoData);
			}
		}

		@Override
		public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
			if (listener != null) {
				listener.onReturnNfcDataExchangeResult(isSuccess, data);
			}
		}

		@Override
		public void onReturnNfcDetectCardResult(BBDeviceController.NfcDetectCardResult result, Hashtable<String, Object> data) {
			if (listener != null) {
				// NFC results get the NFC_ prefix, so a result X needs NFC_X in the listener's
				// enum.
				listener.onReturnNfcDetectCardResult(MSWisepadDeviceControllerResponseListener.NfcDetectCardResult.valueOf("NFC_" + result.name()), data);
			}
		}

		/**
		 * Copies the data into a Hashtable of Objects so that WiFi and GPRS results of any value
		 * type share one callback; a null table stays null.
		 */
		private void networkSetting(WispadNetwrokSetting setting, boolean isSuccess, Hashtable<String, ?> data) {
			if (listener != null) {
				listener.onReturnWispadNetwrokSettingInfo(setting, isSuccess, data == null ? null : new Hashtable<String, Object>(data));
			}
		}

		@Override
		public void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
			networkSetting(WispadNetwrokSetting.WISEPAD_ReadWiFiSettingsResult, isSuccess, data);
		}

		@Override
		public void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
			networkSetting(WispadNetwrokSetting.WISEPAD_UpdateWiFiSettingsResult, isSuccess, data);
		}

		@Override
		public void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data) {
			networkSetting(WispadNetwrokSetting.WISEPAD_ReadGprsSettingsResult, isSuccess, data);
		}

		@Override
		public void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
			networkSetting(WispadNetwrokSetting.WISEPAD_UpdateGprsSettingsResult, isSuccess, data);
		}

		// ---- what a card sale does not use ----

		@Override
		public void onWaitingReprintOrPrintNext() {
		}

		@Override
		public void onBTScanStopped() {
		}

		@Override
		public void onUsbConnected() {
		}

		@Override
		public void onUsbDisconnected() {
		}

		@Override
		public void onSerialConnected() {
		}

		@Override
		public void onSerialDisconnected() {
		}

		@Override
		public void onReturnReversalData(String tlv) {
		}

		@Override
		public void onReturnAmountConfirmResult(boolean isSuccess) {
		}

		@Override
		public void onReturnPrintResult(BBDeviceController.PrintResult printResult) {
		}

		@Override
		public void onReturnAccountSelectionResult(BBDeviceController.AccountSelectionResult result, int selectedAccount) {
		}

		@Override
		public void onReturnAmount(Hashtable<String, String> amountData) {
		}

		@Override
		public void onReturnUpdateAIDResult(Hashtable<String, BBDeviceController.TerminalSettingStatus> data) {
		}

		@Override
		public void onReturnUpdateTerminalSettingResult(BBDeviceController.TerminalSettingStatus result) {
		}

		@Override
		public void onReturnReadAIDResult(Hashtable<String, Object> data) {
		}

		@Override
		public void onReturnReadTerminalSettingResult(Hashtable<String, Object> data) {
		}

		@Override
		public void onReturnEnableAccountSelectionResult(boolean isSuccess) {
		}

		@Override
		public void onReturnEnableInputAmountResult(boolean isSuccess) {
		}

		@Override
		public void onReturnCAPKList(List<CAPK> param) {
		}

		@Override
		public void onReturnCAPKDetail(CAPK param) {
		}

		@Override
		public void onReturnCAPKLocation(String param) {
		}

		@Override
		public void onReturnUpdateCAPKResult(boolean isSuccess) {
		}

		@Override
		public void onReturnRemoveCAPKResult(boolean isSuccess) {
		}

		@Override
		public void onReturnEmvReportList(Hashtable<String, String> data) {
		}

		@Override
		public void onReturnEmvReport(String data) {
		}

		@Override
		public void onReturnDisableAccountSelectionResult(boolean isSuccess) {
		}

		@Override
		public void onReturnDisableInputAmountResult(boolean isSuccess) {
		}

		@Override
		public void onReturnPhoneNumber(BBDeviceController.PhoneEntryResult result, String phoneNumber) {
		}

		@Override
		public void onReturnEmvCardDataResult(boolean isSuccess, String emvCardDataResult) {
		}

		@Override
		public void onReturnEmvCardNumber(boolean isSuccess, String cardnumber) {
		}

		@Override
		public void onReturnEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
		}

		@Override
		public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		}

		@Override
		public void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		}

		@Override
		public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
		}

		@Override
		public void onReturnPowerOffIccResult(boolean isSuccess) {
		}

		@Override
		public void onReturnApduResult(boolean isSuccess, Hashtable<String, Object> apduResult) {
		}

		@Override
		public void onRequestDisplayLEDIndicator(BBDeviceController.ContactlessStatus status) {
		}

		@Override
		public void onRequestProduceAudioTone(BBDeviceController.ContactlessStatusTone status) {
		}

		@Override
		public void onRequestClearDisplay() {
		}

		@Override
		public void onRequestPrintData(int index, boolean isLastData) {
		}

		@Override
		public void onPrintDataCancelled() {
		}

		@Override
		public void onPrintDataEnd() {
		}

		@Override
		public void onAudioDevicePlugged() {
		}

		@Override
		public void onAudioDeviceUnplugged() {
		}

		@Override
		public void onSessionInitialized() {
		}

		@Override
		public void onSessionError(BBDeviceController.SessionError errorState, String errorMessage) {
		}

		@Override
		public void onAudioAutoConfigProgressUpdate(double percentage) {
		}

		@Override
		public void onAudioAutoConfigCompleted(boolean isDeviceReady, String audioDevice) {
		}

		@Override
		public void onAudioAutoConfigError(BBDeviceController.AudioAutoConfigError error) {
		}

		@Override
		public void onNoAudioDeviceDetected() {
		}

		@Override
		public void onDeviceHere(boolean isHeadsetConnected) {
		}

		@Override
		public void onPowerDown() {
		}

		@Override
		public void onPowerButtonPressed() {
		}

		@Override
		public void onDeviceReset() {
		}

		@Override
		public void onEnterStandbyMode() {
		}

		@Override
		public void onReturnControlLEDResult(boolean isSuccess, String result) {
		}

		@Override
		public void onReturnVasResult(BBDeviceController.VASResult vastResult, Hashtable<String, Object> vasData) {
		}

		@Override
		public void onRequestStartEmv() {
		}

		@Override
		public void onDeviceDisplayingPrompt() {
		}

		@Override
		public void onRequestKeypadResponse() {
		}

		@Override
		public void onReturnDisplayPromptResult(BBDeviceController.DisplayPromptResult displayPromptResult) {
		}

		@Override
		public void onBarcodeReaderConnected() {
		}

		@Override
		public void onBarcodeReaderDisconnected() {
		}

		@Override
		public void onReturnBarcode(String barcode) {
		}
	}
}
