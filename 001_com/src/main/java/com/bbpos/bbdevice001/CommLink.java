/*
 * Owns one link's reader thread (a StreamWorker) and its writer (a DataSink), both chosen at
 * construction from whichever socket, GATT handle or streams are non-null. Writes go through send,
 * which applies the command's delay and hands the whole frame to the sink. Reads arrive on the
 * worker's thread in onDataReceived, which buffers bytes in received until whole frames can be cut
 * off. The audio link defers reading until prepareAudio; shutdown leaves the link restartable,
 * while stop drops the sink for good.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The engine's link to the reader: writes command frames and gathers the bytes read back into
 * frames.
 * Reads and writes over what it is given: the audio jack (AudioRecorder and AudioPlaybackSink), a
 * Bluetooth socket, a GATT characteristic to write to, or plain and piped streams. The bytes read
 * are gathered until a whole frame (see Command) is in, and each frame goes to
 * CardCommandSender.processFrame.
 */
class CommLink extends DeviceController {
	/**
	 * The DF39 value sent with INIT_DEVICE, CHECK_CARD and START_EMV: the largest frame the link
	 * carries, in bytes. The values are this project's own.
	 */
	static Hashtable<DeviceCallback.CommLinkType, Integer> lengths = new Hashtable<DeviceCallback.CommLinkType, Integer>();

	static {
		// NONE maps to 0, so a lookup made with no link started yields 0 instead of a null that
		// would fail on unboxing.
		lengths.put(DeviceCallback.CommLinkType.NONE, 0);
		lengths.put(DeviceCallback.CommLinkType.AUDIO, 128);
		lengths.put(DeviceCallback.CommLinkType.USB, 1024);
		lengths.put(DeviceCallback.CommLinkType.SERIAL, 1024);
		lengths.put(DeviceCallback.CommLinkType.BLUETOOTH_2, 1024);
		lengths.put(DeviceCallback.CommLinkType.BLUETOOTH_4, 1024);
	}

	/** The lock the GATT callback notifies when a characteristic write is done; null: writes are not paced. */
	static Object gattWriteLock;

	/** Set once the reader has answered INIT_DEVICE on the audio link. */
	boolean audioReady = false;

	private DeviceCallback listener;
	private CardCommandSender sender;
	private DeviceCallback.CommLinkType commLinkType;
	private boolean getAtr;
	private BluetoothSocket bluetoothSocket;
	private InputStream inputStream;
	private PipedInputStream pipedInputStream;
	private PipedInputStream pipedInputStream2;
	/**
	 * Null while reading is stopped; startReading and stopReading synchronize on this object, so
	 * only one worker runs at a time.
	 */
	private StreamWorker reader;
	private DataSink sink;
	/**
	 * Bytes read but not yet forming a whole frame; guarded by its own monitor because
	 * onDataReceived runs on the worker thread while reset can come from another.
	 */
	private ByteArrayOutputStream received = new ByteArrayOutputStream();

	/**
	 * pollingToBreak and emvOptions are not used by this link. Reading starts at once, except on
	 * the audio link, where prepareAudio starts it.
	 */
	CommLink(DeviceCallback listener, CardCommandSender sender, DeviceCallback.CommLinkType commLinkType, BluetoothSocket bluetoothSocket,
			BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream pipedInputStream,
			boolean getAtr, Object pollingToBreak, Hashtable<String, String> emvOptions, InputStream inputStream, OutputStream outputStream,
			PipedInputStream pipedInputStream2, PipedOutputStream pipedOutputStream) {
		this.listener = listener;
		this.sender = sender;
		this.commLinkType = commLinkType;
		this.getAtr = getAtr;
		this.bluetoothSocket = bluetoothSocket;
		this.inputStream = inputStream;
		this.pipedInputStream = pipedInputStream;
		this.pipedInputStream2 = pipedInputStream2;
		// Audio gets its playback sink at once but no reader, since startReading is left to
		// prepareAudio; the socket and stream arguments are not used for audio.
		if (commLinkType == DeviceCallback.CommLinkType.AUDIO) {
			sink = new AudioPlaybackSink(listener, this);
			return;
		}
		// The first usable source wins, in this order: Bluetooth socket, GATT handle with
		// characteristic, piped output, plain output. With none of them the sink stays null and
		// every send reports COMM_LINK_UNINITIALIZED.
		try {
			if (bluetoothSocket != null) {
				// On a socket, the socket's own input stream replaces any inputStream argument.
				this.inputStream = bluetoothSocket.getInputStream();
				sink = new OutputStreamSink(bluetoothSocket.getOutputStream());
			} else if (bluetoothGatt != null && bluetoothGattCharacteristic != null) {
				// The lock is read from the static gattWriteLock at this moment, so it has to be
				// set before the link is built, as DeviceCallback's LE connect does.
				sink = new GattSink(bluetoothGatt, bluetoothGattCharacteristic, gattWriteLock);
			} else if (pipedOutputStream != null) {
				sink = new PipedOutputSink(this, pipedOutputStream);
			} else if (outputStream != null) {
				// getTerminalModel returns null, so this test fails and a plain output stream
				// always gets an OutputStreamSink.
				if (DeviceCallback.getTerminalModel() != null) {
					sink = new ThrottledOutputSink(this, outputStream, new HandshakeState(), null);
				} else {
					sink = new OutputStreamSink(outputStream);
				}
			}
		} catch (IOException e) {
			// A socket whose streams cannot be obtained is reported, but construction goes on and
			// reading still starts on whatever input was given.
			listener.onError(DeviceCallback.ErrorCode.COMM_ERROR, "");
		}
		startReading();
	}

	DeviceCallback.CommLinkType getCommLinkType() {
		return commLinkType;
	}

	/**
	 * Writes the frame, after the command's delay. Without anything to write to, the listener gets
	 * COMM_LINK_UNINITIALIZED.
	 */
	void send(Command command) {
		if (sink == null) {
			listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
			return;
		}
		if (command.getDelay() != 0) {
			try {
				// The delay byte is masked to 0..255 ms: a delay of 0xC8, which is -56 as a Java
				// byte, waits 200 ms instead of passing a negative time that sleep would reject.
				// An interrupted wait is swallowed and the frame is still written.
				Thread.sleep(command.getDelay() & 0xff);
			} catch (InterruptedException e) {
			}
		}
		// The frame is written on the caller's thread; GattSink, for one, blocks here until each
		// 20-byte piece is acknowledged.
		sink.write(command.toBytes());
	}

	/**
	 * Starts listening on the audio link and sends INIT_DEVICE; waits up to 3 s for the reply,
	 * which sets audioReady.
	 */
	void prepareAudio() {
		// Reading has to start before INIT_DEVICE goes out, or the reply could arrive with no
		// worker listening for it.
		startReading();
		if (sender.initializeDevice()) {
			// 300 polls of 10 ms make the 3 s limit. A false from initializeDevice skips the wait,
			// and on a timeout the method simply returns with audioReady still false.
			for (int i = 0; i < 300 && !audioReady; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					// An interrupt ends the wait early and leaves audioReady as it is.
					return;
				}
			}
		}
	}

	/** Starts a new reader on the link's input, unless one is running. */
	synchronized void startReading() {
		// A running worker is kept, so repeated calls never start a second reader on the same
		// input.
		if (reader != null) {
			return;
		}
		// Sources are tried in this order; with none of them, reader stays null and nothing is
		// read.
		if (commLinkType == DeviceCallback.CommLinkType.AUDIO) {
			reader = new AudioRecorder(this);
		} else if (pipedInputStream != null) {
			reader = new PipedStreamReader(this, pipedInputStream);
		} else if (pipedInputStream2 != null) {
			reader = new SafePipedStreamReader(this, pipedInputStream2);
		} else if (inputStream != null) {
			reader = new StreamReader(this, inputStream);
		}
		if (reader != null) {
			reader.start();
		}
	}

	synchronized void stopReading() {
		if (reader != null) {
			reader.stop();
			reader = null;
		}
	}

	/** Stops reading and playing; the link can be started again. */
	void shutdown() {
		stopReading();
		if (sink != null) {
			// The sink is flushed but kept, which is what lets the link be started again after a
			// shutdown.
			sink.flush();
		}
		// Cleared so the next prepareAudio waits for a fresh INIT_DEVICE reply.
		audioReady = false;
	}

	/** Shuts the link down and closes the Bluetooth socket, if any; the link is not used again. */
	void stop() {
		shutdown();
		if (bluetoothSocket != null) {
			try {
				bluetoothSocket.close();
			} catch (IOException e) {
			}
			// Set to null so a second stop does not close the socket again.
			bluetoothSocket = null;
		}
		// With the sink gone, any later send reports COMM_LINK_UNINITIALIZED instead of writing.
		sink = null;
	}

	/** Drops the reader from the link (abortOperation on the audio link). */
	void disconnect() {
		shutdown();
	}

	/** Drops any part of a frame read so far, so a new exchange starts clean. */
	void reset() {
		synchronized (received) {
			// Without this, leftover bytes of a broken frame would be taken as the head of the
			// next frame and throw off every length read after it.
			received.reset();
		}
	}

	/**
	 * The link has no session layer of its own (no key exchange is known), so the session counts
	 * as started at once; the vendor token is not sent.
	 */
	void initSession(String vendorToken) {
		listener.onSessionInitialized();
	}

	@Override
	void onDataReceived(byte[] data) {
		// Whole frames are collected under the lock and handed on after it is released, so
		// processFrame never runs while holding received's monitor.
		List<byte[]> frames = new ArrayList<byte[]>();
		synchronized (received) {
			received.write(data, 0, data.length);
			byte[] bytes = received.toByteArray();
			int start = 0;
			// A header needs 5 bytes (code, status and the two length bytes); with fewer, the loop
			// waits for more data.
			while (bytes.length - start >= 5) {
				// Example: length bytes 0x01 0x02 give a payload of 258 bytes, so the whole frame,
				// header and checksum included, is 258 + 6 = 264 bytes.
				int length = (bytes[start + 3] & 0xff) << 8 | (bytes[start + 4] & 0xff);
				// A partial frame stops the cutting; its bytes stay buffered for the next read.
				if (bytes.length - start < length + 6) {
					break;
				}
				byte[] frame = new byte[length + 6];
				System.arraycopy(bytes, start, frame, 0, frame.length);
				frames.add(frame);
				start += frame.length;
			}
			// The unconsumed tail is written back, so the buffer always begins at the first byte
			// of the next frame.
			received.reset();
			received.write(bytes, start, bytes.length - start);
		}
		for (byte[] frame : frames) {
			// Every frame is passed with the getAtr value given at construction.
			sender.processFrame(frame, getAtr);
		}
	}

	@Override
	void onResponseDetected() {
		// the link keeps no response timer
	}

	@Override
	void onDecoderStateChanged() {
		// nothing depends on the decoder's state
	}

	@Override
	void setPlaybackDuration(int duration) {
		// the link keeps no response timer
	}

	/**
	 * Writes each frame to a GATT characteristic in writes of at most 20 bytes (what one write
	 * carries at the default MTU). When the GATT callback's lock is known, each write waits until
	 * the callback reports it done.
	 */
	private static final class GattSink extends DataSink {
		private BluetoothGatt gatt;
		private BluetoothGattCharacteristic characteristic;
		private Object lock;

		GattSink(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
			this.gatt = gatt;
			this.characteristic = characteristic;
			this.lock = lock;
		}

		@Override
		void write(byte[] data) {
			// Example: a 45-byte frame goes out as pieces of 20, 20 and 5 bytes.
			for (int start = 0; start < data.length; start += 20) {
				byte[] chunk = new byte[Math.min(20, data.length - start)];
				System.arraycopy(data, start, chunk, 0, chunk.length);
				// Without a lock the pieces are written back to back, with no wait between them.
				if (lock == null) {
					characteristic.setValue(chunk);
					gatt.writeCharacteristic(characteristic);
					continue;
				}
				synchronized (lock) {
					characteristic.setValue(chunk);
					// The wait happens only when the write was accepted; a refused write moves
					// straight on to the next piece.
					if (gatt.writeCharacteristic(characteristic)) {
						try {
							// setValue and the write both happen while the lock is held, so the
							// callback's notify cannot come before this wait begins.
							lock.wait();
						} catch (InterruptedException e) {
							// An interrupt drops the rest of the frame.
							return;
						}
					}
				}
			}
		}

		@Override
		void flush() {
		}
	}
}
