package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.audio.AudioController;
import com.bbpos.audio.AudioTypes;
import com.bbpos.bbdevice001.DeviceCallback;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class BBDeviceController {
	public enum TransactionType {
		GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL
	}

	public enum CurrencyCharacter {
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
	}

	public enum PinEntrySource {
		PHONE, KEYPAD
	}

	public enum NfcDetectCardResult {
		WAITING_FOR_CARD, CARD_DETECTED, WAITING_CARD_REMOVAL, CARD_REMOVED, TIMEOUT, CARD_NOT_SUPPORTED, MULTIPLE_CARD_DETECTED,
	}

	public enum VASResult {
		SUCCESS, VAS_DATA_NOT_FOUND, VAS_DATA_NOT_ACTIVATED, USER_INTERVENTION_REQUIRED, INCORRECT_COMMAND_DATA, UNSUPPORTED_APP_VERSION, NON_VAS_CARD_DETECTED
	}

	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	protected static byte commandHeader;
	private static Handler handler = new Handler(Looper.getMainLooper());
	protected static BBDeviceController instance;
	private static ResponseProcessor commandQueue;
	private static AudioDeviceReceiver audioReceiver;
	protected static BBDeviceControllerListener listener;
	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	static ControllerEventRelay audioCallback = null;
	protected static boolean isBbDeviceMode = false;

	protected void onReturnNfcDataExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [onReturnNfcDataExchangeResult] isSuccess : " + isSuccess + ", " + data);
		// Every result callback resets responseTracker before posting. The listener is always
		// called later on the main looper, not on the thread that delivered the result.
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
	/**
	 * This only resets the tracker and does not notify the listener.
	 */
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

	/**
	 * Barcode reader connect and disconnect events do not reset responseTracker, unlike the result
	 * callbacks.
	 */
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
	 * The message is dropped, and an empty task is posted to the main looper.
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
		Logger.debug("[BBDeviceController] [getInstance] context : " + context + ", listener : " + listener);

		if (listener == null) {
			throw new IllegalArgumentException("BBDeviceControllerListener cannot be null");
		}

		// The Context is only required the first time, when the singleton is created. Later calls
		// just swap in the new listener on the existing instance.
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
		// The audio controller is created once and reused until releaseBBDeviceController clears
		// it. After a release, the next getInstance call builds a new one from the Context given
		// in that call.
		if (audioController == null) {
			audioController = AudioController.getInstance(context, audioCallback);
		}

		return instance;
	}

	/**
	 * This method releases the device resources used by the BBDeviceController. It does not set the current BBDeviceController instance to null.
	 */
	public void releaseBBDeviceController() {
		Logger.debug("[BBDeviceController] [releaseBBDeviceController]");

		// The connection is stopped before the audio controller is released. The mode is reset to
		// NONE last, so the routing checks in other methods no longer choose the audio path.
		if (activeDeviceHandler != null) {
			stopConnection();
		}
		if (audioController != null) {
			if (audioController instanceof AudioController) {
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
		Logger.debug("[BBDeviceController] [getDeviceInfo]");

		// Each public command is routed the same way. Audio mode goes to audioController, BB
		// device mode goes to activeDeviceHandler, and anything else builds a raw command that is
		// sent through sendCommand.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getDeviceInfo();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getDeviceInfo();
		} else {
			// Before a raw command is sent, the queued responses are cleared and the Bluetooth
			// ready flag is lowered.
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			commandQueue.reset();
			bluetoothReady = false;
			sendCommand(new DeviceCommand((byte) 8, new byte[] {commandHeader}));
		}
	}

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

	private static String amount = "0";
	private static String cashbackText = "0";
	private static String currencyCode = "";
	private static TransactionType pendingTransactionType = null;
	private static CurrencyCharacter currencyCharacters[] = null;
	protected CheckCardMode checkCardMode = null;

	/**
	 * This method sets the amount data.
	 *
	 * @param data a Hashtable holding the keys amount, cashbackAmount, currencyCode, transactionType and currencyCharacters.
	 * @return false if the amount is invalid, true otherwise.
	 */
	public boolean setAmount(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [setAmount] data : " + DeviceEnumMapper.toLogString(data));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// The caller's Hashtable is changed in place. The transactionType value is replaced
			// with the audio enum, and currencyCharacters is removed because this path does not
			// take it.
			if (data.containsKey("transactionType")) {
				TransactionType transactionType;
				try {
					transactionType = (TransactionType)data.get("transactionType");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
				AudioTypes.TransactionType mappedValue = AudioEnumMapper.toAudioTransactionType(transactionType);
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
				DeviceCallback.TransactionType mappedValue = DeviceEnumMapper.toDeviceTransactionType(transactionType);
				if (mappedValue != null) {
					data.put("transactionType", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "Invalid transactionType");
					return false;
				}
			}
			// Here currencyCharacters is mapped to the device enum instead of being dropped, and a
			// value that cannot be mapped is rejected.
			if (data.containsKey("currencyCharacters")) {
				CurrencyCharacter[] currencyCharacters;
				try {
					currencyCharacters = (CurrencyCharacter[]) data.get("currencyCharacters");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
				DeviceCallback.CurrencyCharacter[] mappedValue = DeviceEnumMapper.toDeviceCurrencyCharacters(currencyCharacters);
				if (mappedValue != null) {
					data.put("currencyCharacters", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
					return false;
				}
			}
			return activeDeviceHandler.setAmount(data);
		} else {
			// When no headset is plugged in on the audio connection, the no-device callback fires
			// and the method returns true without checking or storing the amount.
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return true;
			}

			// Each field falls back to its default when the value has the wrong type. The casts
			// throw ClassCastException, which is swallowed. A missing key gives null, which the
			// overload then checks.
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
		Logger.debug("[BBDeviceController] [setAmount] amount : " + amount + ", cashbackAmount : " + cashbackAmount + ", currencyCode : " + currencyCode + ", transactionType : " + transactionType + ", currencyCharacters : " + DeviceEnumMapper.currencyCharactersToString(currencyCharacters));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioController.setAmountDetails(amount, cashbackAmount, currencyCode, AudioEnumMapper.toAudioTransactionType(transactionType));
		} else if (isBbDeviceMode) {
			Hashtable<String , Object> data = new Hashtable<String, Object>();
			data.put("amount", amount);
			data.put("cashbackAmount", cashbackAmount);
			data.put("currencyCode", currencyCode);
			DeviceCallback.TransactionType mappedTransactionType = DeviceEnumMapper.toDeviceTransactionType(transactionType);
			if (mappedTransactionType != null) {
				data.put("transactionType", mappedTransactionType);
			} else {
				onError(Error.INPUT_INVALID, "");
				return false;
			}
			if (currencyCharacters != null) {
				data.put("currencyCharacters", DeviceEnumMapper.toDeviceCurrencyCharacters(currencyCharacters));
			}
			return activeDeviceHandler.setAmount(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return true;
			}

			if (amount == null || amount.equals("")) {
				amount = "0";
			}
			if (cashbackAmount == null || cashbackAmount.equals("")) {
				cashbackAmount = "0";
			}
			// Commas become dots so that a value like "12,50" can pass the pattern and
			// Double.parseDouble. This happens after empty or null values are replaced with "0".
			amount = amount.replaceAll(",", ".");
			cashbackAmount = cashbackAmount.replaceAll(",", ".");

			// Left-pads the currency code to four hex digits so it encodes to exactly two bytes,
			// e.g. "840" becomes "0840" and then bytes 0x08 0x40. A code longer than four
			// characters is not trimmed and fails the two-byte check below.
			while (currencyCode.length() < 4) {
				currencyCode = "0" + currencyCode;
			}
			try {
				if (HexConverter.hexToBytes(currencyCode).length != 2) {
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

			// Only currency codes that have an entry in currencyExponents are accepted. Any other
			// code is rejected as INPUT_INVALID, even when it is well-formed hex.
			if (currencyExponents.containsKey(currencyCode)) {
				int currencyExponent = currencyExponents.get(currencyCode);

				if (currencyCharacters != null) {
					if (currencyCharacters.length < 1 || currencyCharacters.length > 3) {
						onError(Error.INPUT_INVALID, "");
						return false;
					}
				}

				String amountRegEx;
				if (currencyExponent > 0) {
					// The whole amount may hold at most 12 digits, split between integer and
					// fraction. With an exponent of 2 the pattern is \d{1,10}(\.\d{1,2})?, so
					// "1234567890.12" matches but "1.123" and ".5" do not.
					amountRegEx = "\\d{1," + (12 - currencyExponent) + "}(\\.\\d{1," + currencyExponent + "})?";
				} else {
					amountRegEx = "\\d{1,12}";
				}
				if (!Pattern.matches(amountRegEx, amount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double amountDouble = Double.parseDouble(amount);

				// The cashback amount is checked against the same pattern as the main amount, so
				// both follow the same digit limits for the currency.
				if (!Pattern.matches(amountRegEx, cashbackAmount)) {
					onError(Error.INPUT_INVALID_FORMAT, "");
					return false;
				}
				double cashbackAmountDouble = Double.parseDouble(cashbackAmount);

				// These transaction types need a positive amount and reject any cashback. CASHBACK
				// needs a positive cashback amount. INQUIRY, VOID and REVERSAL are not checked
				// here, so a zero amount is accepted for them.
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

				// Zero values are stored as the plain string "0", so "0.00" and "0" are kept the
				// same way.
				BBDeviceController.amount = (amountDouble == 0) ? "0" : amount;
				BBDeviceController.cashbackText  = (cashbackAmountDouble == 0) ? "0" : cashbackAmount;
				BBDeviceController.currencyCode = currencyCode;
				BBDeviceController.pendingTransactionType = transactionType;
				BBDeviceController.currencyCharacters = currencyCharacters;

				// If the device has already asked for the amount, the stored data is sent straight
				// away. Otherwise command 124 is sent first.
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
			// The pending amount state is cleared before the cancel command is sent. It stays
			// cleared even if sendCommand reports the device busy.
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
		Logger.debug("[BBDeviceController] [checkCard] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// Only the audio path allows a null data table. The other paths call data.containsKey
			// or data.get straight away, so they need a non-null table.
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
				AudioTypes.CheckCardMode mappedValue = AudioEnumMapper.toAudioCheckCardMode(checkCardMode);
				if (mappedValue != null) {
					data.put("checkCardMode", mappedValue);
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				data.put("checkCardMode", AudioTypes.CheckCardMode.SWIPE_OR_INSERT);
			}
			audioController.checkCard(data);
		} else if (isBbDeviceMode) {
			// A new table is built here, and only the listed keys are copied across. Any other key
			// in the caller's table is not passed to the device handler.
			Hashtable<String , Object> dict = new Hashtable<String , Object>();
			if (data.containsKey("checkCardMode")) {
				CheckCardMode checkCardMode;
				try {
					checkCardMode = (CheckCardMode)data.get("checkCardMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				DeviceCallback.CheckCardMode mappedValue = DeviceEnumMapper.toDeviceCheckCardMode(checkCardMode);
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
			// A missing checkCardMode gives null, and the switch below would then throw
			// NullPointerException.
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
			this.checkCardMode = null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(commandHeader);
			// SWIPE_OR_INSERT sends only the header byte. SWIPE adds 0x2 and INSERT adds 0x1. For
			// any other mode this.checkCardMode stays null, but command 122 is still sent with
			// only the header.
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
			// Command 126 is sent with a null payload, unlike the other commands, which carry at
			// least the header byte.
			if (!sendCommand(new DeviceCommand((byte) 126, null))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * This class contains the constants of the supported card check modes.
	 */
	public enum CheckCardMode {
		/**
		 * Swipe or insert card.
		 */
		SWIPE_OR_INSERT,
		/**
		 * Swipe card.
		 */
		SWIPE,
		/**
		 * Insert card.
		 */
		INSERT,
		/**
		 * Tap card.
		 */
		TAP,
		/**
		 * Swipe or Tap card.
		 */
		SWIPE_OR_TAP,
		/**
		 * Insert or Tap card.
		 */
		INSERT_OR_TAP,
		/**
		 * Swipe or Insert or Tap card.
		 */
		SWIPE_OR_INSERT_OR_TAP,
		/**
		 * Manual PAN entry.
		 */
		MANUAL_PAN_ENTRY,
		/**
		 * QR Code. 
		 */
		QR_CODE
	}

	protected enum ConnectionModeInternal {
		NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB
	}
	private static ConnectionModeInternal connectionMode;
	private static boolean amountPending = false;

	private CommandState responseTracker = null;
	private static boolean bluetoothReady = false;
}
