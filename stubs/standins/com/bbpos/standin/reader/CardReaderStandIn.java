// Stand-in for the card reader: on the far side of the reader's link it reads the project's frames and answers them.
package com.bbpos.standin.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A plain card reader on a pair of streams: the Bluetooth socket Robolectric's shadows give
 * ({@link #onBluetooth}), or the streams of a USB or serial link. It speaks the project's frame
 * (code, status, length, BER-TLV payload, CRC-8 with polynomial 07, see bbdevice001.Command) and
 * does the reader's part of each job: it holds its device information, terminal settings, AIDs,
 * CAPKs and the records of the transactions it ran; it reads the test card it is given (swiped,
 * inserted or tapped); it takes the PIN, phone number, amount and account from its own keypad
 * fields, or the PIN the app sends; it runs an EMV transaction step by step and decides it by the
 * online result the app sends (8A "00" approves); it answers a VAS read with the pass it holds for
 * the first merchant of the list it has one for. An application the card lacks, or a PIN no
 * transaction asks for, it refuses as invalid input. PIN blocks and data are enciphered with its
 * own test key.
 */
public class CardReaderStandIn {

	/** A test card. */
	public static final class Card {
		public final String pan;
		public final String cardholderName;
		/** YYMM. */
		public final String expiryDate;
		public final String track1;
		public final String track2;
		/** Labels of its EMV applications, and their AIDs in the same order. */
		public final String[] applications;
		public final String[] aids;
		public String atr = "3B6800000073C84013009000";

		public Card(String pan, String cardholderName, String expiryDate, String track1, String track2, String[] applications, String[] aids) {
			this.pan = pan;
			this.cardholderName = cardholderName;
			this.expiryDate = expiryDate;
			this.track1 = track1;
			this.track2 = track2;
			this.applications = applications;
			this.aids = aids;
		}
	}

	// Codes (bbdevice001.CommandCode) and the ordinals of the results the reader reports.
	static final int INIT_DEVICE = 0x8001, GET_DEVICE_INFO = 0x8003, POWER_DOWN = 0x8006, ENTER_STANDBY = 0x8007, CANCEL = 0x8008,
			TERMINAL_SETTING = 0x800A, READ_TAG = 0x800B, CONTROL_LED = 0x800E, INJECT_SESSION_KEY = 0x8010, INJECT_ENCRYPTED_KEYS = 0x8011,
			SET_PRINT_PARAMS = 0x8012, SEND_IMAGE_BLOCK = 0x8013, SET_NFC_TIMEOUT = 0x8014, CHECK_CARD = 0x8101, START_EMV = 0x8102,
			SET_AMOUNT = 0x8103, SELECT_APPLICATION = 0x8104, ONLINE_PROCESS_RESULT = 0x8105, TERMINAL_TIME = 0x8107,
			START_PIN_ENTRY = 0x8109, PIN_ENTRY_RESULT = 0x810A, BYPASS_PIN_ENTRY = 0x810B, ENCRYPT_PIN = 0x810C,
			ENCRYPT_DATA = 0x810D, GET_EMV_CARD_DATA = 0x810E, GET_EMV_REPORT = 0x810F, GET_EMV_REPORT_LIST = 0x8110,
			POWER_ON_ICC = 0x8112, POWER_OFF_ICC = 0x8113, SEND_APDU = 0x8114, START_NFC_DETECTION = 0x8115, NFC_DATA_EXCHANGE = 0x8116,
			GET_PHONE_NUMBER = 0x8117, DISPLAY_PROMPT = 0x8118, CANCEL_DISPLAY_PROMPT = 0x8119, ENABLE_ACCOUNT_SELECTION = 0x811A,
			ENABLE_INPUT_AMOUNT = 0x811C, LOAD_CAPK = 0x811E, GET_CAPK_LIST = 0x811F, GET_CAPK_DETAIL = 0x8120,
			FIND_CAPK_LOCATION = 0x8121, READ_BARCODE = 0x8122, WAITING_FOR_CARD = 0x8201, REQUEST_SET_AMOUNT = 0x8202,
			REQUEST_SELECT_APPLICATION = 0x8203, REQUEST_PIN_ENTRY = 0x8204, REQUEST_ONLINE_PROCESS = 0x8206,
			REQUEST_TERMINAL_TIME = 0x8207, REQUEST_PRINT_DATA = 0x8208, INTEGRITY_CHECK = 0x8015, INJECT_MASTER_KEY = 0x8016, KEY_EXCHANGE = 0x8017;
	static final int NO_CARD = 0, MCR = 2, INSERTED_CARD = 4, APPROVED = 0, DECLINED = 1, ICC_CARD_REMOVED = 13, PIN_ON_KEYPAD = 0, PIN_FROM_PHONE = 1, ENTERED = 0,
			CONFIRM_BUTTON_PRESSED = 0, CANCELLED_BY_COMMAND = 3, DISPLAY_END = 4, CARD_DETECTED = 1, CARD_REMOVED = 3, NFC_TIMEOUT = 4;
	static final int BUSY = 0x0B, INPUT_INVALID = 0x0C, NOT_SUPPORTED = 0x0D;

	/** Device information by tag, answered for the tags asked. */
	public final Hashtable<String, String> deviceInfo = new Hashtable<String, String>();
	/** Terminal settings by tag; AIDs by application index (DF837C value), each a table of tags. */
	public final Hashtable<String, String> settings = new Hashtable<String, String>();
	public final Map<String, Hashtable<String, String>> aids = new LinkedHashMap<String, Hashtable<String, String>>();
	/** CAPKs by location (DF824A value), each a table of the loadCapk tags. */
	public final Map<String, Hashtable<String, String>> capks = new LinkedHashMap<String, Hashtable<String, String>>();
	/** The batch data of each transaction run, in order. */
	public final List<String> reports = new ArrayList<String>();
	/** What the user types on the reader's keypad, the account chosen, the barcode in front of the scanner. */
	public String keypadPin = "1234";
	/** Whether an EMV transaction takes its PIN on the reader's keypad (else it asks the app for it). */
	public boolean pinOnKeypad = false;
	public String keypadPhoneNumber = "85291234567";
	public String keypadAmount = "000000001000";
	public int account = 1;
	public String barcode = "4006381333931";
	/** The NDEF record of an NFC tag held to the reader. */
	public String ndefRecord = "D101045402656E4869";
	/** The VAS passes of the phone held to the reader: pass data by merchant ID (hex). */
	public final Hashtable<String, String> vasPasses = new Hashtable<String, String>();
	/** Master keys by index (DF47 value) and the check value each had when injected; the working key of the last key exchange. */
	public final Hashtable<String, String> masterKeys = new Hashtable<String, String>();
	private final Hashtable<String, String> checkValues = new Hashtable<String, String>();
	public String workingKey;

	/** Its test key: PIN blocks and data are enciphered with it. */
	public static final byte[] KEY = hex("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean running = true;
	private int ksnCounter = 0;

	// the card at the reader and how it is presented (a CHECK_CARD result code, or -1 for tapped)
	private Card card;
	private int presented;
	// the card wait under way: the code that started it, or 0
	private int waitingCode;
	private boolean cancelled;
	// the EMV transaction under way: the request last sent (0 when none), its card, its items so far
	private int emvStep;
	private Card emvCard;
	private final Hashtable<String, String> emv = new Hashtable<String, String>();
	private int receiptCount;
	private int receiptIndex;

	public CardReaderStandIn(InputStream fromApp, OutputStream toApp) {
		this.in = fromApp;
		this.out = toApp;
		Thread reader = new Thread(new Runnable() {
			@Override
			public void run() {
				readFrames();
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * The reader behind the RFCOMM socket Robolectric hands out for the device. Robolectric keeps
	 * one socket for all devices and a closed one never connects again, so a reader switched on
	 * anew takes a new socket, as a phone's next connect would.
	 */
	public static CardReaderStandIn onBluetooth(BluetoothDevice device) throws IOException {
		org.robolectric.shadows.ShadowBluetoothDevice.reset();
		org.robolectric.shadows.ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		return new CardReaderStandIn(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
	}

	/** Stops reading; a card wait under way ends without an answer. */
	public synchronized void stop() {
		running = false;
		cancelled = true;
		notifyAll();
	}

	/** Presents a card: swiped, inserted or tapped. A card wait under way ends with it. */
	public synchronized void swipe(Card card) {
		present(card, MCR);
	}

	public synchronized void insert(Card card) {
		present(card, INSERTED_CARD);
	}

	public synchronized void tap(Card card) {
		present(card, -1);
	}

	public synchronized void remove() {
		card = null;
	}

	private void present(Card card, int how) {
		this.card = card;
		this.presented = how;
		notifyAll();
	}

	// ---- frames ----

	private void readFrames() {
		byte[] buffer = new byte[0];
		while (running) {
			try {
				int available = in.available();
				if (available == 0) {
					Thread.sleep(5);
					continue;
				}
				byte[] chunk = new byte[available];
				int count = in.read(chunk);
				byte[] joined = new byte[buffer.length + count];
				System.arraycopy(buffer, 0, joined, 0, buffer.length);
				System.arraycopy(chunk, 0, joined, buffer.length, count);
				buffer = joined;
				while (buffer.length >= 6) {
					int length = (buffer[3] & 0xff) << 8 | (buffer[4] & 0xff);
					if (buffer.length < length + 6) {
						break;
					}
					byte[] frame = new byte[length + 6];
					System.arraycopy(buffer, 0, frame, 0, frame.length);
					byte[] rest = new byte[buffer.length - frame.length];
					System.arraycopy(buffer, frame.length, rest, 0, rest.length);
					buffer = rest;
					if (crc(frame, length + 5) == frame[length + 5]) {
						byte[] payload = new byte[length];
						System.arraycopy(frame, 5, payload, 0, length);
						handle((frame[0] & 0xff) << 8 | (frame[1] & 0xff), toHex(payload));
					}
				}
			} catch (IOException e) {
				return;
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	static byte crc(byte[] data, int length) {
		int crc = 0;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xff;
			for (int bit = 0; bit < 8; bit++) {
				crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
			}
		}
		return (byte) crc;
	}

	private synchronized void send(int code, int status, String payloadHex) {
		byte[] payload = hex(payloadHex);
		byte[] frame = new byte[payload.length + 6];
		frame[0] = (byte) (code >> 8);
		frame[1] = (byte) code;
		frame[2] = (byte) status;
		frame[3] = (byte) (payload.length >> 8);
		frame[4] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		frame[payload.length + 5] = crc(frame, payload.length + 5);
		try {
			out.write(frame);
			out.flush();
		} catch (IOException e) {
			running = false;
		}
	}

	private void reply(int code, String payloadHex) {
		send(code, 0, payloadHex);
	}

	// ---- the jobs ----

	private synchronized void handle(int code, String payload) {
		Hashtable<String, String> items = parse(payload);
		switch (code) {
		case INIT_DEVICE:
		case POWER_DOWN:
		case ENTER_STANDBY:
		case CONTROL_LED:
		case POWER_OFF_ICC:
		case INJECT_SESSION_KEY:
		case INJECT_ENCRYPTED_KEYS:
			reply(code, "");
			break;
		case GET_DEVICE_INFO:
			reply(code, valuesOf(tagList(items.get("DF0A")), deviceInfo));
			break;
		case CANCEL:
			cancel(items.get("DF59"));
			reply(code, tlv("DF59", items.get("DF59")));
			break;
		case CHECK_CARD:
		case START_EMV:
			if (waitingCode != 0 || emvStep != 0) {
				send(code, BUSY, tlv("DF59", String.format("%04X", emvStep != 0 ? emvStep : waitingCode)));
				break;
			}
			startCardWait(code, items);
			break;
		case SET_AMOUNT:
			emv.putAll(items);
			emvNext();
			break;
		case SELECT_APPLICATION:
			if (!refused(code, emvStep != REQUEST_SELECT_APPLICATION || Integer.parseInt(items.get("DF24"), 16) >= emvCard.applications.length)) {
				emv.put("app", items.get("DF24"));
				emvNext();
			}
			break;
		case TERMINAL_TIME:
			emv.put("DF04", items.get("DF04"));
			emvNext();
			break;
		case PIN_ENTRY_RESULT:
			if (refused(code, emvStep != REQUEST_PIN_ENTRY)) {
				break;
			}
			// the PIN typed on the phone (a byte a digit) goes online enciphered (99), as one typed on the keypad
			String typed = "";
			for (byte digit : hex(items.get("DF28"))) {
				typed += digit;
			}
			emv.put("99", pinBlock(typed, emvCard.pan));
			emvNext();
			break;
		case BYPASS_PIN_ENTRY:
			emvNext();
			break;
		case ONLINE_PROCESS_RESULT:
			emvResult(parse(items.get("DF3B")).get("8A"));
			break;
		case START_PIN_ENTRY:
		case ENCRYPT_PIN:
			String pin = code == ENCRYPT_PIN ? items.get("DF28") : keypadPin;
			reply(code, tlv("DF8D01", "00") + tlv("DF8D06", pinBlock(pin, items.get("DF03"))) + tlv("DF8D07", nextKsn()));
			break;
		case ENCRYPT_DATA:
			reply(code, tlv("DF1E", toHex(encipher(hex(padded(items.get("DF1E")))))) + tlv("DF8D07", nextKsn()));
			break;
		case POWER_ON_ICC:
			if (card == null || presented != INSERTED_CARD) {
				send(code, INPUT_INVALID, "");
			} else {
				reply(code, tlv("DF8D08", card.atr) + tlv("DF8D07", nextKsn()));
			}
			break;
		case SEND_APDU:
			reply(code, tlv("DF14", apdu(items.get("DF14"))));
			break;
		case START_NFC_DETECTION:
			if (items.containsKey("E6")) {
				// a VAS read (a merchant config, E6, for each merchant of the list): the pass the phone
				// holds for the first merchant of the list it has one for, or none found
				String merchant = null;
				for (String[] item : each(payload)) {
					if (item[0].equals("E6") && (merchant == null || !vasPasses.containsKey(merchant))) {
						merchant = parse(item[1]).get("DF8611");
					}
				}
				String pass = vasPasses.get(merchant);
				reply(code, tlv("DF8D01", pass != null ? "00" : "01") + tlv("DF8611", merchant) + (pass != null ? tlv("DF8D0D", pass) : ""));
				break;
			}
			reply(code, tlv("DF8D01", card != null && presented == -1 ? "01" : "04"));
			break;
		case SET_NFC_TIMEOUT:
			reply(code, tlv("DF8D01", "03"));
			break;
		case NFC_DATA_EXCHANGE:
			reply(code, items.containsKey("DF8358") ? tlv("DF8358", ndefRecord) : "");
			break;
		case GET_PHONE_NUMBER:
			reply(code, tlv("DF8D01", "00") + tlv("DF8D03", ascii(keypadPhoneNumber)));
			break;
		case DISPLAY_PROMPT:
			reply(code, tlv("DF8D01", "01".equals(items.get("DF8523")) ? "00" : "04"));
			break;
		case CANCEL_DISPLAY_PROMPT:
			reply(DISPLAY_PROMPT, tlv("DF8D01", "03"));
			break;
		case ENABLE_ACCOUNT_SELECTION:
			reply(code, "");
			reply(code, tlv("DF8D01", "00") + tlv("DF8D02", String.format("%02X", account)));
			break;
		case ENABLE_INPUT_AMOUNT:
			reply(code, "");
			reply(code, tlv("9F02", keypadAmount) + (items.containsKey("5F2A") ? tlv("5F2A", items.get("5F2A")) : ""));
			break;
		case LOAD_CAPK:
			capks.put(items.get("DF824A"), items);
			reply(code, "");
			break;
		case GET_CAPK_LIST:
			String list = "";
			for (Hashtable<String, String> capk : capks.values()) {
				list += tlv("E1", capkItems(capk));
			}
			reply(code, list);
			break;
		case GET_CAPK_DETAIL:
			Hashtable<String, String> capk = capks.get(items.get("DF824A"));
			reply(code, capk == null ? "" : capkItems(capk));
			break;
		case FIND_CAPK_LOCATION:
			String location = "";
			for (Hashtable<String, String> each : capks.values()) {
				if (each.get("DF824B").equalsIgnoreCase(items.get("DF824B")) && each.get("9F22").equalsIgnoreCase(items.get("9F22"))) {
					location = each.get("DF824A");
				}
			}
			reply(code, tlv("DF824A", location));
			break;
		case TERMINAL_SETTING:
			updateSettings(items);
			break;
		case READ_TAG:
			Hashtable<String, String> source = items.containsKey("DF837C") ? aids.get(items.get("DF837C")) : settings;
			reply(code, (items.containsKey("DF837C") ? tlv("DF837C", items.get("DF837C")) : "")
					+ (source == null ? "" : valuesOf(tagList(items.get("DF0A")), source)));
			break;
		case GET_EMV_CARD_DATA:
			reply(code, card == null ? "" : tlv("5A", bcd(card.pan)) + tlv("5F20", ascii(card.cardholderName)) + tlv("5F24", card.expiryDate));
			break;
		case GET_EMV_REPORT_LIST:
			reply(code, tlv("DF8D02", String.format("%02X", reports.size())));
			break;
		case GET_EMV_REPORT:
			int index = Integer.parseInt(items.get("DF24"), 16) - 1;
			reply(code, index >= 0 && index < reports.size() ? reports.get(index) : "");
			break;
		case SET_PRINT_PARAMS:
			receiptCount = Integer.parseInt(items.get("DF19"), 16);
			receiptIndex = 0;
			reply(REQUEST_PRINT_DATA, tlv("DF8D02", "00") + tlv("DF8D01", "00"));
			break;
		case SEND_IMAGE_BLOCK:
			reply(code, tlv("DF8222", items.get("DF8222")));
			if (items.get("DF8222").equals(items.get("DF8223"))) {
				// the receipt's last block is in: it is printed
				receiptIndex++;
				if (receiptIndex < receiptCount) {
					reply(REQUEST_PRINT_DATA, tlv("DF8D02", String.format("%02X", receiptIndex)) + tlv("DF8D01", "00"));
				} else {
					reply(SET_PRINT_PARAMS, tlv("DF8D01", "00"));
				}
			}
			break;
		case READ_BARCODE:
			reply(code, tlv("DF8D03", ascii(barcode)));
			break;
		case INTEGRITY_CHECK:
			// the reader is intact while each master key still has the check value it came with
			boolean intact = true;
			for (String keyIndex : masterKeys.keySet()) {
				intact &= checkValue(masterKeys.get(keyIndex)).equals(checkValues.get(keyIndex));
			}
			reply(code, tlv("DF8D01", intact ? "01" : "00"));
			break;
		case INJECT_MASTER_KEY:
			String masterKey = items.get("DF8D0A");
			if (masterKey.length() != 32 && masterKey.length() != 48) {
				send(code, INPUT_INVALID, "");
				break;
			}
			masterKeys.put(items.get("DF47"), masterKey);
			checkValues.put(items.get("DF47"), checkValue(masterKey));
			reply(code, tlv("DF8D01", "01") + tlv("DF8D0B", checkValue(masterKey)));
			break;
		case KEY_EXCHANGE:
			// a new working key, sent enciphered under the master key of that index, with its check value
			String under = masterKeys.get(items.get("DF47"));
			if (under == null) {
				reply(code, tlv("DF8D01", "00"));
				break;
			}
			byte[] newKey = new byte[16];
			new SecureRandom().nextBytes(newKey);
			workingKey = toHex(newKey);
			reply(code, tlv("DF8D01", "01") + tlv("DF8D0C", toHex(encipher(newKey, hex(under)))) + tlv("DF8D0B", checkValue(workingKey)));
			break;
		default:
			send(code, NOT_SUPPORTED, "");
		}
	}

	// A check-card or EMV start: the reader waits for a card (up to DF60 seconds, 30 by default).
	private void startCardWait(final int code, final Hashtable<String, String> items) {
		waitingCode = code;
		cancelled = false;
		emv.clear();
		emv.putAll(items);
		reply(WAITING_FOR_CARD, tlv("DF0E", items.containsKey("DF0E") ? items.get("DF0E") : "02"));
		final long timeout = items.containsKey("DF60") ? Long.parseLong(items.get("DF60"), 16) * 1000 : 30000;
		Thread waiter = new Thread(new Runnable() {
			@Override
			public void run() {
				cardWait(code, timeout);
			}
		});
		waiter.setDaemon(true);
		waiter.start();
	}

	private synchronized void cardWait(int code, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (card == null && !cancelled && System.currentTimeMillis() < end) {
			try {
				wait(end - System.currentTimeMillis());
			} catch (InterruptedException e) {
				return;
			}
		}
		waitingCode = 0;
		if (cancelled) {
			return;
		}
		if (code == CHECK_CARD) {
			if (card == null) {
				reply(CHECK_CARD, tlv("DF8D01", String.format("%02X", NO_CARD)));
			} else if (presented == MCR) {
				reply(CHECK_CARD, tlv("DF8D01", String.format("%02X", MCR)) + tlv("5A", bcd(card.pan)) + tlv("5F20", ascii(card.cardholderName))
						+ tlv("5F24", card.expiryDate) + tlv("DF8D04", ascii(card.track1)) + tlv("DF8D05", ascii(card.track2)));
			} else {
				reply(CHECK_CARD, tlv("DF8D01", String.format("%02X", presented == INSERTED_CARD ? INSERTED_CARD : 7)));
			}
		} else if (card == null) {
			reply(REQUEST_ONLINE_PROCESS, tlv("DF8D01", "04"));
		} else {
			emvStep = START_EMV;
			emvCard = card;
			emvNext();
		}
	}

	private void cancel(String code) {
		if (code != null && waitingCode == Integer.parseInt(code, 16)) {
			cancelled = true;
			notifyAll();
		}
	}

	// The EMV steps in order; each asks the app for what the transaction still lacks.
	private void emvNext() {
		if (emvStep == START_EMV && !emv.containsKey("9F02")) {
			emvStep = REQUEST_SET_AMOUNT;
			reply(REQUEST_SET_AMOUNT, "");
		} else if ((emvStep == START_EMV || emvStep == REQUEST_SET_AMOUNT) && emvCard.applications.length > 1) {
			emvStep = REQUEST_SELECT_APPLICATION;
			String labels = "";
			for (String label : emvCard.applications) {
				labels += tlv("50", ascii(label));
			}
			reply(REQUEST_SELECT_APPLICATION, labels);
		} else if (emvStep != REQUEST_TERMINAL_TIME && emvStep != REQUEST_PIN_ENTRY && !emv.containsKey("DF04")) {
			emvStep = REQUEST_TERMINAL_TIME;
			reply(REQUEST_TERMINAL_TIME, "");
		} else if (emvStep != REQUEST_PIN_ENTRY) {
			emvStep = REQUEST_PIN_ENTRY;
			reply(REQUEST_PIN_ENTRY, tlv("DF8D01", String.format("%02X", pinOnKeypad ? PIN_ON_KEYPAD : PIN_FROM_PHONE)));
			if (pinOnKeypad) {
				// the cardholder types the PIN on the keypad: it goes online enciphered (99)
				emv.put("99", pinBlock(keypadPin, emvCard.pan));
				emvNext();
			}
		} else {
			emvStep = REQUEST_ONLINE_PROCESS;
			emv.put("online", onlineData());
			reply(REQUEST_ONLINE_PROCESS, emv.get("online"));
		}
	}

	// An answer that no step of the transaction asks for, or an application the card lacks: invalid
	// input, which ends the transaction under way.
	private boolean refused(int code, boolean invalid) {
		if (invalid) {
			emvStep = 0;
			send(code, INPUT_INVALID, "");
		}
		return invalid;
	}

	// The online request: the card's and the transaction's items, sealed with a cryptogram.
	private String onlineData() {
		int app = emv.containsKey("app") ? Integer.parseInt(emv.get("app"), 16) : 0;
		// the terminal time comes as one byte per pair of digits (yyMMddHHmmss)
		String time = "";
		for (byte pair : hex(emv.get("DF04"))) {
			time += String.format("%02d", pair);
		}
		String data = tlv("5A", bcd(emvCard.pan)) + tlv("5F20", ascii(emvCard.cardholderName)) + tlv("5F24", emvCard.expiryDate) + tlv("4F", emvCard.aids[app]) + tlv("50", ascii(emvCard.applications[app]))
				+ tlv("9F02", emv.get("9F02")) + (emv.containsKey("5F2A") ? tlv("5F2A", emv.get("5F2A")) : "")
				+ (emv.containsKey("9C") ? tlv("9C", emv.get("9C")) : "") + tlv("9A", time.substring(0, 6)) + tlv("9F21", time.substring(6))
				+ (emv.containsKey("99") ? tlv("99", emv.get("99")) : "");
		try {
			// Here 9F26 is the first eight bytes of a SHA-256 digest of the request data, unlike a
			// real EMV card, whose application cryptogram is a MAC computed under the card's own
			// key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(hex(data));
			return data + tlv("9F26", toHex(digest).substring(0, 16));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The online result decides the transaction: 8A "00" (ASCII 3030) approves it, if the card is
	// still in the reader for its final cryptogram. The batch data ends with the TVR (offline data
	// authentication not performed, online PIN entered) and the TSI (CVM, card and terminal risk
	// management performed).
	private void emvResult(String authorisationResponseCode) {
		if (emvStep != REQUEST_ONLINE_PROCESS) {
			send(ONLINE_PROCESS_RESULT, INPUT_INVALID, "");
			return;
		}
		emvStep = 0;
		int result = card == null ? ICC_CARD_REMOVED : "3030".equals(authorisationResponseCode) ? APPROVED : DECLINED;
		boolean pin = emv.containsKey("99");
		String batch = emv.get("online") + tlv("8A", authorisationResponseCode == null ? "" : authorisationResponseCode) + tlv("9F27", result == APPROVED ? "40" : "00")
				+ tlv("95", pin ? "8000040000" : "8000000000") + tlv("9B", pin ? "6800" : "2800");
		reports.add(batch);
		reply(REQUEST_ONLINE_PROCESS, tlv("DF8D01", String.format("%02X", result)) + tlv("DF8D09", batch));
	}

	// Terminal settings (one TLV in E0, several in E1) are kept by tag; an AID update (DF837C) is
	// kept under its index and each of its tags answered with status 00.
	private void updateSettings(Hashtable<String, String> request) {
		Hashtable<String, String> items = parse(request.containsKey("E1") ? request.get("E1") : request.get("E0"));
		String index = items.get("DF837C");
		if (index == null) {
			settings.putAll(items);
			reply(TERMINAL_SETTING, "");
			return;
		}
		Hashtable<String, String> aid = aids.get(index);
		if (aid == null) {
			aid = new Hashtable<String, String>();
			aids.put(index, aid);
		}
		String statuses = "";
		for (String tag : items.keySet()) {
			aid.put(tag, items.get(tag));
			statuses += tlv(tag, "00");
		}
		reply(TERMINAL_SETTING, statuses);
	}

	private static String capkItems(Hashtable<String, String> capk) {
		String items = "";
		for (String tag : new String[] {"DF824A", "DF824B", "9F22", "DF824D", "DF824E", "DF8250", "DF824F"}) {
			items += tlv(tag, capk.get(tag));
		}
		return items;
	}

	// The inserted card answers SELECT for its own AIDs (9000), not for others (6A82).
	private String apdu(String command) {
		if (card == null || command == null || !command.startsWith("00A404")) {
			return "6D00";
		}
		for (String aid : card.aids) {
			if (command.substring(10).startsWith(aid)) {
				return "6F" + String.format("%02X", aid.length() / 2 + 2) + "84" + String.format("%02X", aid.length() / 2) + aid + "9000";
			}
		}
		return "6A82";
	}

	// ISO 9564 format 0: the PIN block XOR the PAN block, enciphered with the reader's key.
	public static String pinBlock(String pin, String pan) {
		String pinField = String.format("0%X", pin.length()) + pin;
		while (pinField.length() < 16) {
			pinField += "F";
		}
		String digits = pan == null ? "000000000000" : pan.replace("F", "");
		String panField = "0000" + (digits + "000000000000").substring(Math.max(0, digits.length() - 13), Math.max(0, digits.length() - 13) + 12);
		byte[] block = hex(pinField);
		byte[] panBlock = hex(panField);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panBlock[i];
		}
		return toHex(encipher(block));
	}

	public static byte[] encipher(byte[] data) {
		return encipher(data, KEY);
	}

	// Triple DES; a double-length key is used as K1 K2 K1.
	private static byte[] encipher(byte[] data, byte[] key) {
		try {
			byte[] full = new byte[24];
			System.arraycopy(key, 0, full, 0, key.length);
			System.arraycopy(key, 0, full, 16, 24 - key.length);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(full, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// A key's check value: the first three bytes of eight zero bytes enciphered with it.
	private static String checkValue(String keyHex) {
		return toHex(encipher(new byte[8], hex(keyHex))).substring(0, 6);
	}

	private static String padded(String hexData) {
		String data = hexData == null ? "" : hexData;
		while (data.length() == 0 || data.length() % 16 != 0) {
			data += "00";
		}
		return data;
	}

	private String nextKsn() {
		return String.format("FFFF9876543210E%05X", ++ksnCounter);
	}

	// ---- TLV and hex ----

	static String tlv(String tag, String valueHex) {
		int length = valueHex.length() / 2;
		String lengthHex = length < 0x80 ? String.format("%02X", length) : length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
		return tag + lengthHex + valueHex;
	}

	/** The top-level items of BER-TLV hex, by tag. */
	static Hashtable<String, String> parse(String hexText) {
		Hashtable<String, String> items = new Hashtable<String, String>();
		for (String[] item : each(hexText)) {
			items.put(item[0], item[1]);
		}
		return items;
	}

	// The items in order, each as its tag and value; a tag that repeats comes each time.
	private static List<String[]> each(String hexText) {
		List<String[]> items = new ArrayList<String[]>();
		if (hexText == null) {
			return items;
		}
		String text = hexText.toUpperCase();
		int i = 0;
		while (i + 4 <= text.length()) {
			int end = tagEnd(text, i);
			String tag = text.substring(i, end);
			int length = Integer.parseInt(text.substring(end, end + 2), 16);
			i = end + 2;
			if (length > 0x80) {
				int count = length & 0x7F;
				length = Integer.parseInt(text.substring(i, i + count * 2), 16);
				i += count * 2;
			}
			items.add(new String[] { tag, text.substring(i, i + length * 2) });
			i += length * 2;
		}
		return items;
	}

	// A tag goes on past its first byte when that has its low five bits set, and while bit 8 is set.
	private static int tagEnd(String text, int start) {
		int i = start + 2;
		if ((Integer.parseInt(text.substring(start, start + 2), 16) & 0x1F) == 0x1F) {
			while ((Integer.parseInt(text.substring(i, i + 2), 16) & 0x80) != 0) {
				i += 2;
			}
			i += 2;
		}
		return i;
	}

	// A list of tags with no lengths or values (a DF0A request).
	private static List<String> tagList(String hexText) {
		List<String> tags = new ArrayList<String>();
		int i = 0;
		while (hexText != null && i < hexText.length()) {
			int end = tagEnd(hexText, i);
			tags.add(hexText.substring(i, end));
			i = end;
		}
		return tags;
	}

	private static String valuesOf(List<String> tags, Hashtable<String, String> values) {
		String items = "";
		for (String tag : tags) {
			if (values.containsKey(tag)) {
				items += tlv(tag, values.get(tag));
			}
		}
		return items;
	}

	static String ascii(String text) {
		return toHex(text.getBytes(StandardCharsets.US_ASCII));
	}

	// Digits as BCD, an odd count padded with F.
	static String bcd(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	static String toHex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes) {
			text.append(String.format("%02X", b & 0xff));
		}
		return text.toString();
	}
}
