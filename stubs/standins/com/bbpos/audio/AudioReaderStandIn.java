// Stand-in for the audio-jack card reader (tests only): it hears the controller's audio and answers with frames.
package com.bbpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A plain stand-in for the reader at the frame level (the audio code has no stream seam).
 * Robolectric's AudioTrack hands it every waveform AudioSender plays; it reads the frames back
 * with the project's DecoderConfig and, once the waveform has played, answers the way
 * AudioReceiver hands frames on: a status frame acknowledging the command (handleEvent), then
 * the reply as a data frame (sendMessage). A frame with a bad CRC is not answered. It keeps a
 * card slot, a card check that waits for a card, and the frames it heard. Into the phone's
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
	// what the reader asks the host to authorise online: amount 9F02 and PAN 5A
	private static final String ONLINE_REQUEST = "9f02060000000010005a084761739001010010";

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
	private boolean checkPending = false;

	// 16-bit samples waiting to be played into the microphone, and the recorder reading them
	private byte[] microphone = new byte[0];
	private AudioRecord recorder;
	private int recorded;

	/** Plugs the reader into the phone's audio jack and starts listening to the controller. */
	public AudioReaderStandIn(EmvSwipeController controller) {
		this.controller = controller;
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

	/** Puts a card in the slot; a card check waiting for one is answered. */
	public void present(final Card card) {
		reader.execute(new Runnable() {
			@Override
			public void run() {
				AudioReaderStandIn.this.card = card;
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
			reply(0x09, DEVICE_INFO);
		} else if (code == 0x7a) {
			checkPending = true;
			if (card != Card.NONE) {
				answerCheck();
			}
		} else if (code == 0x7e) {
			checkPending = false;
		} else if (code == (byte) 0x86) {
			reply(0x87, new byte[] { 0x00 });
			if (card == Card.INSERTED) {
				byte[] request = HexUtil.fromHex(ONLINE_REQUEST);
				byte[] packet = new byte[2 + request.length];
				packet[0] = 1;
				packet[1] = 1;
				System.arraycopy(request, 0, packet, 2, request.length);
				reply(0x0f, packet);
			} else {
				reply(0x11, new byte[] { 0x05 });
			}
		} else if (code == 0x12) {
			// approved when the host's authorisation response code (8A) is "00"
			Hashtable<String, String> tlv = EmvSwipeController.parseTlv(HexUtil.toHex(data));
			reply(0x11, new byte[] { (byte) ("3030".equals(tlv.get("8A")) ? 0x00 : 0x02) });
		}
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
		record[2] = 16;
		System.arraycopy(HexUtil.fromHex("47610010" + "2512"), 0, record, 3, 6);
		byte[] name = String.format("%-26s", "DOE/JOHN^").getBytes();
		System.arraycopy(name, 0, record, 9, 26);
		System.arraycopy(HexUtil.fromHex("ffff9876543210e00001"), 0, record, 35, 10);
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
