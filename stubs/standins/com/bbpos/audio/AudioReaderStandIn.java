// Stand-in for the audio-jack card reader (tests only): it hears the controller's audio and answers with frames.
package com.bbpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.bbpos.standin.reader.CardReaderStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain stand-in for the reader at the frame level (the audio code has no stream seam).
 * Robolectric's AudioTrack hands it every waveform AudioSender plays; it reads the frames back
 * with the project's DecoderConfig and, once the waveform has played, answers the way
 * AudioReceiver hands frames on: a status frame acknowledging the command (handleEvent), then
 * the reply as a data frame (sendMessage). A frame with a bad CRC is not answered. It keeps a
 * card slot with a test card (CardReaderStandIn.Card), a card check that waits for a card, a key
 * serial number that counts up with each use of its key, its CAPKs, terminal settings and the
 * reports of the transactions it ran, an NFC tag in its field, and the frames it heard. It
 * enciphers PIN blocks and data with CardReaderStandIn's test key. An EMV transaction asks the app for the
 * amount, the application (when the card has two or more), the PIN and the time, in turn, and
 * then goes online with the card and what the app sent (the PIN enciphered); an application it
 * does not have, or a PIN no transaction asks for, it refuses as invalid input. It answers 0x2c
 * (the card number or data; it can't tell which) from the card in its slot. Into the phone's
 * microphone it plays silence, or frames it is told to send with a broken CRC.
 */
public final class AudioReaderStandIn {
	/** What is in the reader's card slot. */
	public enum Card {
		NONE, SWIPED, INSERTED
	}

	// the 0x09 reply: tracks 1 and 2, hardware 1.0, bootloader 1.2, firmware 7.9 + '5', on
	// battery at raw 0x4335 (3.7 V), NFC and tracks 1 and 2 supported
	private static final byte[] DEVICE_INFO = { 0x00, 0x0c, 0x01, 0x00, 0x01, 0x02, 0x07, 0x09, 0x00, 0x00, 0x43, 0x35, '5', 0x13 };
	// the card present(Card) puts in the slot: one application
	private static final CardReaderStandIn.Card TEST_CARD = new CardReaderStandIn.Card("4761739001010010", "DOE/JOHN", "2512", "", "",
			new String[] {"VISA CREDIT"}, new String[] {"A0000000031010"});
	// the reader's uid, after its key serial numbers in the 0x2b reply
	private static final String UID = "000102030405060708090a0b";
	// the NDEF record of the NFC tag it holds in its field
	private static final String NDEF_RECORD = "D101045402656E4869";

	private final EmvSwipeController controller;
	// one answer at a time, in the order the frames were heard
	private final ExecutorService reader = Executors.newSingleThreadExecutor();
	private final List<byte[]> heard = new CopyOnWriteArrayList<byte[]>();
	private final ShadowAudioTrack.OnAudioDataWrittenListener ear = new ShadowAudioTrack.OnAudioDataWrittenListener() {
		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
			listen(audioData);
		}
	};
	private Card card = Card.NONE;
	private CardReaderStandIn.Card inSlot = TEST_CARD;
	private boolean checkPending = false;
	// the counter of the key serial number: one up each time its key is used (a card read, a PIN
	// block, data enciphered)
	private int ksnCounter = 1;
	// CAPKs by location (DF824A), each its TLV items; terminal settings by tag; the report of each
	// transaction run: its online request and the host's answer (8A)
	private final Map<String, String> capks = new LinkedHashMap<String, String>();
	private final Hashtable<String, String> settings = new Hashtable<String, String>();
	private final List<String> reports = new ArrayList<String>();
	// the transaction under way: the code of the app's answer it waits for (0 when none), what the
	// app sent by tag (amount, currency, PIN block, date and time), the application (0-based) it
	// was given, its online request
	private byte awaited;
	private final Hashtable<String, String> sent = new Hashtable<String, String>();
	private int application;
	private String onlineRequest;
	// the blocks of an upload (0x42, 0x68) so far; whether the NFC tag is powered on and the NDEF
	// record read last (-1 before the first)
	private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
	private boolean nfcPowered;
	private int ndefRead;

	// 16-bit samples waiting to be played into the microphone, and the recorder reading them
	private byte[] microphone = new byte[0];
	private AudioRecord recorder;
	private int recorded;

	/** Plugs the reader into the phone's audio jack and starts listening to the controller. */
	public AudioReaderStandIn(EmvSwipeController controller) {
		this.controller = controller;
		capks.put("01", EmvSwipeController.tlv("DF824A", "01") + EmvSwipeController.tlv("DF824B", "A000000003") + EmvSwipeController.tlv("9F22", "92")
				+ EmvSwipeController.tlv("DF824D", "03") + EmvSwipeController.tlv("DF824E", "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF65"));
		AudioManager manager = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		manager.setWiredHeadsetOn(true);
		ShadowAudioTrack.addAudioDataListener(ear);
		ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
			@Override
			public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
				return speaker(record);
			}
		});
	}

	/** Unplugs the reader. */
	public void close() {
		ShadowAudioTrack.removeAudioDataListener(ear);
		ShadowAudioRecord.clearSource();
		reader.shutdownNow();
	}

	/** Puts the test card in the slot, swiped or inserted; a card check waiting for one is answered. */
	public void present(Card card) {
		present(card, TEST_CARD);
	}

	/** Puts that card in the slot, swiped or inserted; a card check waiting for one is answered. */
	public void present(final Card card, final CardReaderStandIn.Card inSlot) {
		reader.execute(new Runnable() {
			@Override
			public void run() {
				AudioReaderStandIn.this.card = card;
				AudioReaderStandIn.this.inSlot = inSlot;
				if (checkPending) {
					answerCheck();
				}
			}
		});
	}

	/** The frames the reader heard, commands and acknowledgements, in order. */
	public List<byte[]> heard() {
		return heard;
	}

	/** Plays count data frames whose CRC byte is wrong into the phone's microphone. */
	public synchronized void sendBrokenFrames(int count) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(microphone, 0, microphone.length);
		for (int i = 0; i < count; i++) {
			byte[] frame = new Command((byte) 0x09, DEVICE_INFO).computeMac();
			frame[frame.length - 1] ^= 0x5a;
			byte[] wave = KeyBlock.modulate(frame, DeviceQuirks.channelId, 100, 100);
			// the left channel, as 16-bit little-endian samples
			for (int j = 0; j < wave.length; j += 2) {
				out.write(0);
				out.write((wave[j] & 0xff) - 128);
			}
		}
		microphone = out.toByteArray();
	}

	// The frames in one waveform, answered after the time the waveform takes to play.
	private void listen(byte[] audio) {
		DecoderConfig decoder = new DecoderConfig(DecoderConfig.SignalType.SILENCE, (int) DeviceQuirks.frequency, 44100, DecoderConfig.DisplayMode.NORMAL, null, 1);
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		for (int i = 0; i < audio.length + 2000; i += 2) {
			short sample = (i < audio.length) ? (short) (((audio[i] & 0xff) - 128) << 8) : 0;
			if (decoder.processSample(sample)) {
				frames.add(decoder.getDecodedBytes());
			}
		}
		final long playMillis = audio.length * 1000L / 88200;
		reader.execute(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(playMillis);
				} catch (InterruptedException e) {
					return;
				}
				for (byte[] frame : frames) {
					hear(frame);
				}
			}
		});
	}

	// A frame is listed as heard once it has been answered.
	private void hear(byte[] frame) {
		try {
			answer(frame);
		} finally {
			heard.add(frame);
		}
	}

	private void answer(byte[] frame) {
		int length = (frame[0] == (byte) 0xF1) ? 3 : frame.length - 1;
		if (frame.length < 4 || Crc.compute(Arrays.copyOf(frame, length)) != frame[length]) {
			return;
		}
		if (frame[0] == (byte) 0xF1) {
			// the phone's acknowledgement of a reply: nothing to do
			return;
		}
		byte code = frame[0];
		byte[] data = Arrays.copyOfRange(frame, 4, frame.length - 1);
		controller.handleEvent(new DefaultKeyBlock(code, (byte) 0x00));
		if (code == 0x08) {
			// The same fixed bytes every time, where a real reader reports its own versions and a
			// battery level that changes.
			reply(0x09, DEVICE_INFO);
		} else if (code == 0x2a) {
			// the PIN, track and EMV key serial numbers, then the uid
			reply(0x2b, HexUtil.fromHex(ksn() + ksn() + ksn() + UID));
		} else if (code == 0x50) {
			// it is here: its firmware version (major, minor, build)
			reply(0x51, new byte[] { DEVICE_INFO[6], DEVICE_INFO[7], DEVICE_INFO[12] });
		} else if (code == 0x4a) {
			reply(0x4b, data);
		} else if (code == 0x7a || code == (byte) 0xfa) {
			checkPending = true;
			if (card != Card.NONE) {
				answerCheck();
			}
		} else if (code == 0x7e) {
			checkPending = false;
		} else if (code == (byte) 0x86) {
			reply(0x87, new byte[] { 0x00 });
			if (card == Card.INSERTED) {
				awaited = 0x04;
				application = 0;
				sent.clear();
				reply(0x05, new byte[0]);
			} else {
				reply(0x11, new byte[] { 0x05 });
			}
		} else if (code == awaited) {
			transactionStep(code, data);
		} else if (code == 0x0a) {
			// a PIN no transaction asks for: invalid input, which ends one under way
			awaited = 0;
			reply(0x11, new byte[] { 0x0e });
		} else if (code == 0x2c) {
			// the card's number, name and expiry date; empty with no card in the slot
			reply(0x2d, card == Card.NONE ? new byte[0] : packet(1, 1, HexUtil.fromHex(EmvSwipeController.tlv("5A", inSlot.pan)
					+ EmvSwipeController.tlv("5F20", HexUtil.toHex(inSlot.cardholderName.getBytes())) + EmvSwipeController.tlv("5F24", inSlot.expiryDate))));
		} else if (code == 0x12 && onlineRequest != null) {
			// approved when the host's authorisation response code (8A) is "00"
			String answer = EmvSwipeController.parseTlv(HexUtil.toHex(data)).get("8A");
			reports.add(onlineRequest + EmvSwipeController.tlv("8A", answer == null ? "" : answer));
			onlineRequest = null;
			// Approval here rests on 8A alone; with a real EMV card, the card's second GENERATE AC
			// decides, and it may still decline after the host approves.
			reply(0x11, new byte[] { (byte) ("3030".equals(answer) ? 0x00 : 0x02) });
		} else if (code == 0x60 || code == 0x64) {
			// all its CAPKs, or the one at the location asked for
			String list = "";
			for (String location : capks.keySet()) {
				if (code == 0x60 || location.equals(items(data).get("DF824A"))) {
					list += EmvSwipeController.tlv("FF8242", capks.get(location));
				}
			}
			reply(code + 1, packet(1, 1, HexUtil.fromHex(list)));
		} else if (code == 0x6a) {
			// each report's index and the AID of its application
			String list = "";
			for (int i = 0; i < reports.size(); i++) {
				list += EmvSwipeController.tlv("FF8240", EmvSwipeController.tlv("DF24", String.format("%02x", i + 1))
						+ EmvSwipeController.tlv("9F06", EmvSwipeController.parseTlv(reports.get(i)).get("4F")));
			}
			reply(0x6b, packet(1, 1, HexUtil.fromHex(list)));
		} else if (code == 0x6c) {
			int index = Integer.parseInt(items(data).get("DF24"), 16) - 1;
			reply(0x6d, packet(1, 1, HexUtil.fromHex(index >= 0 && index < reports.size() ? reports.get(index) : "")));
		} else if (code == 0x26) {
			// the KSN, the length of the card's ATR and the ATR, under a CRC; nothing without a chip card
			String atr = inSlot.atr;
			reply(0x27, card == Card.INSERTED ? withCrc(HexUtil.fromHex(ksn() + String.format("%04x", atr.length() / 2) + atr)) : new byte[0]);
		} else if (code == 0x28) {
			reply(0x29, new byte[] { 0x00 });
		} else if (code == 0x78) {
			// the card's status word (it sends no data), under a CRC; nothing without a chip card
			String apdu = HexUtil.toHex(Arrays.copyOfRange(data, 2, data.length)).toUpperCase();
			reply(0x79, card == Card.INSERTED ? packet(1, 1, withCrc(HexUtil.fromHex(apdu(apdu)))) : new byte[0]);
		} else if (code == 0x46) {
			settings.putAll(items(data));
			reply(0x47, new byte[] { 0x00 });
		} else if (code == 0x48) {
			// 00 and the value, or 01 for a tag it does not hold
			String value = settings.get(HexUtil.toHex(Arrays.copyOfRange(data, 1, data.length)).toUpperCase());
			reply(0x49, HexUtil.fromHex(value == null ? "01" : "00" + value));
		} else if (code == 0x40) {
			// the KSN and the PIN (DF28, a byte a digit) in a block with the PAN (DF03), enciphered
			Hashtable<String, String> items = items(data);
			reply(0x41, HexUtil.fromHex(ksn() + CardReaderStandIn.pinBlock(items.get("DF28").replaceAll(".(.)", "$1"), items.get("DF03"))));
			ksnCounter++;
		} else if (code == 0x42 || code == 0x68) {
			uploadBlock(code, data);
		} else if (code == 0x66) {
			// the location of the CAPK with that index (9F22) and RID (DF824B); none is empty
			String location = "";
			for (String each : capks.keySet()) {
				Hashtable<String, String> capk = EmvSwipeController.parseTlv(capks.get(each));
				if (capk.get("9F22").equals(items(data).get("9F22")) && capk.get("DF824B").equals(items(data).get("DF824B"))) {
					location = EmvSwipeController.tlv("DF824A", each);
				}
			}
			reply(0x67, HexUtil.fromHex(location));
		} else if (code == 0x36 || code == 0x38) {
			// the tag powered on (status word 9000) or off (00)
			nfcPowered = (code == 0x36);
			ndefRead = -1;
			reply(code + 1, HexUtil.fromHex(nfcPowered ? "9000" : "00"));
		} else if (code == 0x3a) {
			// the first record (DF8358 00) or the next (01): the tag holds one; 0001 01 for none,
			// 0001 02 before power on
			ndefRead = "01".equals(items(data).get("DF8358")) ? ndefRead + 1 : 0;
			reply(0x3b, HexUtil.fromHex(!nfcPowered ? "000102" : ndefRead > 0 ? "000101" : "9000" + EmvSwipeController.tlv("DF8358", NDEF_RECORD)));
		}
	}

	// A block of an upload: number of blocks, the block's number from 1, its bytes. Each block of
	// data to encipher is answered under 0x43 (the last with the KSN and the data enciphered), a
	// CAPK once whole under 0x69: it is kept at its location (DF824A).
	private void uploadBlock(byte code, byte[] data) {
		if (data[2] == 1) {
			upload.reset();
		}
		upload.write(data, 3, data.length - 3);
		boolean last = data[2] == data[1];
		if (code == 0x42) {
			String result = last ? ksn() + HexUtil.toHex(CardReaderStandIn.encipher(upload.toByteArray())) : "";
			reply(0x43, withCrc(HexUtil.fromHex(HexUtil.toHex(Arrays.copyOfRange(data, 1, 3)) + result)));
			ksnCounter += last ? 1 : 0;
		} else if (last) {
			String capk = HexUtil.toHex(upload.toByteArray());
			capks.put(EmvSwipeController.parseTlv(capk).get("DF824A"), capk);
			reply(0x69, new byte[] { 0x00 });
		}
	}

	// The app's answer during a transaction, and the reader's next request: the amount (F4
	// cancels), then the application when the card has more than one (0 cancels, one it does not
	// have is invalid input), the PIN or its bypass (FE cancels), the terminal time; then the card
	// goes online with what the app sent.
	private void transactionStep(byte code, byte[] data) {
		int count = inSlot.applications.length;
		boolean invalid = code == 0x06 && (data[0] & 0xff) > count;
		if (invalid || (code == 0x04 && data[0] == (byte) 0xf4) || (code == 0x06 && data[0] == 0) || (code == 0x0a && data[0] == (byte) 0xfe)) {
			awaited = 0;
			reply(0x11, new byte[] { (byte) (invalid ? 0x0e : 0x03) });
			return;
		}
		if (code == 0x04) {
			// amount (12 digits), cashback, currency, transaction type
			sent.put("9F02", HexUtil.toHex(Arrays.copyOf(data, 6)));
			sent.put("5F2A", HexUtil.toHex(Arrays.copyOfRange(data, 12, 14)));
		} else if (code == 0x06) {
			application = data[0] - 1;
		} else if (code == 0x0a && data[0] != (byte) 0xff) {
			// the PIN, a byte a digit
			sent.put("99", CardReaderStandIn.pinBlock(HexUtil.toHex(data).replaceAll(".(.)", "$1"), inSlot.pan));
		} else if (code == (byte) 0x80) {
			// yyMMddHHmmss, a byte a pair of digits
			String time = "";
			for (byte pair : data) {
				time += String.format("%02d", pair);
			}
			sent.put("9A", time.substring(0, 6));
			sent.put("9F21", time.substring(6));
		}
		if (code == 0x04 && count > 1) {
			awaited = 0x06;
			// the labels in packets 2 on; packet 1 holds none
			reply(0x07, packet(count + 1, 1, new byte[0]));
			for (int i = 0; i < count; i++) {
				reply(0x07, packet(count + 1, i + 2, inSlot.applications[i].getBytes()));
			}
		} else if (code == 0x04 || code == 0x06) {
			awaited = 0x0a;
			reply(0x0b, new byte[0]);
		} else if (code == 0x0a) {
			awaited = (byte) 0x80;
			reply(0x81, new byte[0]);
		} else {
			awaited = 0;
			// The request holds no ARQC (9F26) or other data that a real EMV card generates for
			// going online; it carries only the PAN, the AID and the app's values.
			onlineRequest = EmvSwipeController.tlv("5A", inSlot.pan) + EmvSwipeController.tlv("4F", inSlot.aids[application]);
			for (String tag : new String[] { "9F02", "5F2A", "9A", "9F21", "99" }) {
				onlineRequest += sent.containsKey(tag) ? EmvSwipeController.tlv(tag, sent.get(tag)) : "";
			}
			ksnCounter++;
			reply(0x0f, packet(1, 1, HexUtil.fromHex(onlineRequest)));
		}
	}

	// The inserted card answers a SELECT of one of its AIDs (9000) or of another (6A82); it knows
	// no other instruction (6D00).
	private String apdu(String command) {
		// Here anything but a SELECT by name gets 6D00, and a SELECT gets no FCI, where a real EMV
		// card also answers GET PROCESSING OPTIONS, READ RECORD and the rest.
		if (!command.startsWith("00A404") || command.length() < 10) {
			return "6D00";
		}
		String aid = command.substring(10, Math.min(command.length(), 10 + 2 * Integer.parseInt(command.substring(8, 10), 16)));
		return Arrays.asList(inSlot.aids).contains(aid) ? "9000" : "6A82";
	}

	// The TLV items of a command's data, after its audioMode byte.
	private static Hashtable<String, String> items(byte[] data) {
		return EmvSwipeController.parseTlv(HexUtil.toHex(Arrays.copyOfRange(data, 1, data.length)));
	}

	// One of total numbered packets (index from 1), the form the parser assembles.
	private static byte[] packet(int total, int index, byte[] bytes) {
		byte[] packet = new byte[2 + bytes.length];
		packet[0] = (byte) total;
		packet[1] = (byte) index;
		System.arraycopy(bytes, 0, packet, 2, bytes.length);
		return packet;
	}

	// The bytes and the low byte of their CRC-16.
	private static byte[] withCrc(byte[] bytes) {
		byte[] checked = Arrays.copyOf(bytes, bytes.length + 1);
		checked[bytes.length] = (byte) Crc.crc16(bytes);
		return checked;
	}

	private String ksn() {
		// The counter just counts up by one; a DUKPT reader (ANSI X9.24) skips counter values with
		// more than ten one bits, which this does not.
		return String.format("ffff9876543210e%05x", ksnCounter);
	}

	// 0x7b: 01 for an inserted card; 04 and a card record (format 0x16) for a swiped one.
	private void answerCheck() {
		checkPending = false;
		if (card == Card.INSERTED) {
			reply(0x7b, new byte[] { 0x01 });
			return;
		}
		// a swiped card does not stay in the reader
		card = Card.NONE;
		byte[] record = new byte[109];
		record[0] = 0x04;
		record[1] = 0x16;
		String pan = inSlot.pan;
		record[2] = (byte) pan.length();
		System.arraycopy(HexUtil.fromHex(pan.substring(0, 4) + pan.substring(pan.length() - 4) + inSlot.expiryDate), 0, record, 3, 6);
		byte[] name = String.format("%-26s", inSlot.cardholderName + "^").getBytes();
		System.arraycopy(name, 0, record, 9, 26);
		System.arraycopy(HexUtil.fromHex(ksn()), 0, record, 35, 10);
		ksnCounter++;
		// the encrypted tracks: the reader's key is not in the tree, so the block stays zero
		reply(0x7b, record);
	}

	private void reply(int code, byte[] data) {
		controller.sendMessage(new Command((byte) code, data));
	}

	// The microphone: whatever is queued, once the recorder has run for half a second (it drops
	// its first 0.3 s), else silence; each read takes a little time, as a real one would.
	private synchronized ShadowAudioRecord.AudioRecordSource speaker(AudioRecord record) {
		if (record != recorder) {
			recorder = record;
			recorded = 0;
		}
		return new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
				try {
					// The isBlocking argument is ignored: every read sleeps 10 ms and returns the
					// full size, whereas a real AudioRecord read in non-blocking mode returns at
					// once with only what is buffered, possibly nothing.
					Thread.sleep(10);
				} catch (InterruptedException e) {
				}
				synchronized (AudioReaderStandIn.this) {
					Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
					if (recorded >= 44100 && microphone.length > 0) {
						int n = Math.min(sizeInBytes, microphone.length);
						System.arraycopy(microphone, 0, audioData, offsetInBytes, n);
						microphone = Arrays.copyOfRange(microphone, n, microphone.length);
					}
					recorded += sizeInBytes;
				}
				return sizeInBytes;
			}
		};
	}
}
