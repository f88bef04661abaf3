/*
 * A daemon thread polls the piped host stream and keeps any partial frame bytes until the rest
 * arrive, so a frame split over several writes is still handled whole. The job state
 * (receiptCount, receiptIndex, receipt) is touched only by that thread, while the printed list is
 * locked so the test thread can copy it as receipts come in.
 */
package com.bbpos.standin.printer;

// Printer stand-in: the receipt printer on the far side of the Bluetooth socket that Robolectric's shadows give SimplyPrintController.

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Accepts the host's connection (the host's connect waits for it), reads the host's frames off the socket
 * (STX | KIND | STATUS | LEN_HI LEN_LO | PAYLOAD | XOR check, as PacketBuilder documents them) and answers
 * them: device info (0x08), a print job ('R') that asks for the receipt's data, takes it in chunks ('^'),
 * prints it and reports the result and the end of the job. It keeps the receipts it printed. With no paper
 * loaded a receipt is not printed and the result is NO_PAPER. Other commands are answered "not supported".
 * When the host closes the socket the printer hangs up too.
 */
public class PrinterStandIn {

	// Robolectric's shadow device hands out one socket, whatever the service record
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothSocket socket;
	private final PipedInputStream fromHost;
	private final PipedOutputStream toHost;
	private volatile boolean paperLoaded = true;
	private final List<byte[]> printed = new ArrayList<byte[]>();

	// the print job under way
	private int receiptCount;
	private int receiptIndex;
	private ByteArrayOutputStream receipt = new ByteArrayOutputStream();

	/**
	 * The phone's side of pairing: Bluetooth on, the app allowed to use it, the printer among the bonded
	 * devices.
	 */
	public static BluetoothDevice pair(String address, String name) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** Switches the printer on: it waits for the host to open the socket, and accepts it. */
	public PrinterStandIn(BluetoothDevice device) throws IOException {
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
		fromHost = shadowOf(socket).getOutputStreamSink();
		toHost = shadowOf(socket).getInputStreamFeeder();
		shadowOf(socket).blockConnect();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve();
			}
		}, "printer stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public void setPaperLoaded(boolean loaded) {
		paperLoaded = loaded;
	}

	/** The data of each receipt printed, in order. */
	public List<byte[]> getPrinted() {
		synchronized (printed) {
			return new ArrayList<byte[]>(printed);
		}
	}

	// polls, so that no blocking read outlives the link; the host's writer threads may come and go
	private void serve() {
		byte[] pending = new byte[0];
		try {
			// the host's connect waits until the printer accepts it
			while (!socket.isConnected()) {
				Thread.sleep(5);
			}
			shadowOf(socket).unblockConnect();
			while (true) {
				if (fromHost.available() > 0) {
					byte[] bytes = new byte[fromHost.available()];
					int count = fromHost.read(bytes);
					pending = frames(concat(pending, Arrays.copyOf(bytes, count)));
				} else if (socket.isConnected()) {
					Thread.sleep(5);
				} else {
					// the host closed the link: hang up, so its reading thread sees the end
					toHost.close();
					return;
				}
			}
		} catch (IOException e) {
			// the link is gone
		} catch (InterruptedException e) {
			// stopped
		}
	}

	// handles each whole frame in the bytes and returns what is left over
	private byte[] frames(byte[] bytes) throws IOException {
		int start = 0;
		while (true) {
			while (start < bytes.length && bytes[start] != 0x02) {
				start++;
			}
			if (bytes.length - start < 5) {
				break;
			}
			int length = ((bytes[start + 3] & 0xFF) << 8) | (bytes[start + 4] & 0xFF);
			if (bytes.length - start < 6 + length) {
				break;
			}
			command(bytes[start + 1], Arrays.copyOfRange(bytes, start + 5, start + 5 + length));
			start += 6 + length;
		}
		return Arrays.copyOfRange(bytes, start, bytes.length);
	}

	// data[0] printer family, data[1] 0x11, then the command's fields
	private void command(byte kind, byte[] data) throws IOException {
		if (kind == 0x08) {
			send(kind, 0xF0);
			String info = "productId=SP-STANDIN\nfirmwareVersion=1.0.0\nbootloaderVersion=1.0.0\nhardwareVersion=1.0\n"
					+ "isUsbConnected=false\nisCharging=false\nbatteryLevel=100\n";
			send(kind, 0x00, info.getBytes(StandardCharsets.US_ASCII));
		} else if (kind == 'R') {
			// receipts, reprint timeout, no-paper timeout
			send(kind, 0xF0);
			receiptCount = data[3] & 0xFF;
			receiptIndex = 1;
			receipt.reset();
			requestData();
		} else if (kind == '^') {
			// chunk count, chunk index (from 1), length, data
			send(kind, 0xF0);
			int count = data[3] & 0xFF;
			int index = data[4] & 0xFF;
			int length = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
			receipt.write(data, 7, length);
			send(kind, 0x00, new byte[] { (byte) count, (byte) index });
			if (index == count) {
				printReceipt();
			}
		} else {
			send(kind, 0xF1);
		}
	}

	private void requestData() throws IOException {
		send('R', 0x01, new byte[] { 0x01, (byte) receiptIndex, (byte) (receiptIndex < receiptCount ? 1 : 0) });
	}

	private void printReceipt() throws IOException {
		if (!paperLoaded) {
			send('R', 0x01, new byte[] { 0x02, 0x01 });
			send('R', 0x00, new byte[] { 0x03 });
			return;
		}
		synchronized (printed) {
			printed.add(receipt.toByteArray());
		}
		receipt.reset();
		send('R', 0x01, new byte[] { 0x02, 0x00 });
		if (receiptIndex < receiptCount) {
			receiptIndex++;
			requestData();
		} else {
			send('R', 0x00, new byte[] { 0x03 });
		}
	}

	private void send(int kind, int status) throws IOException {
		send(kind, status, new byte[0]);
	}

	private void send(int kind, int status, byte[] payload) throws IOException {
		byte[] frame = new byte[6 + payload.length];
		frame[0] = 0x02;
		frame[1] = (byte) kind;
		frame[2] = (byte) status;
		frame[3] = (byte) (payload.length >> 8);
		frame[4] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		for (int i = 1; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		toHost.write(frame);
		toHost.flush();
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] both = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, both, a.length, b.length);
		return both;
	}
}
