package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.PipedInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The controller's Bluetooth side: scan, classic and LE connect and disconnect, and the legacy
 * frames sent over the link. The engine (activeDeviceHandler) opens and reads the link itself;
 * this class keeps the device, socket or GATT it is to use. Only what the controller calls is here,
 * with the plainest body: the scan lists bonded readers only, and a classic link is written to only
 * when it came in as an open socket (internalFunction1).
 */
@SuppressLint("MissingPermission")
class BluetoothHelper {

	/** The service and characteristic the engine connects to on a classic link (values not known). */
	static UUID serviceUuid;
	static UUID characteristicUuid;
	/** Size of the engine's read buffer on an LE link. */
	static int bufferSize = 1024;
	/** The pair request, sent again when the reader rejects it. */
	static final byte pairCommand = 'P';

	/** The service and characteristic of the LE link handed in through internalFunction2. */
	UUID serviceId;
	UUID characteristicId;
	boolean scanning = false;

	private Context context;
	private BBDeviceController controller;
	private BluetoothDevice device;
	private BluetoothSocket socket;
	private BluetoothGatt gatt;
	private PipedInputStream leInputStream;
	// the legacy data frame waiting for its reply, or null
	private DeviceCommand currentRequest;

	BluetoothHelper(Context context, BBDeviceController controller) {
		this.context = context;
		this.controller = controller;
	}

	/** Reports the bonded devices whose names start with one of the given prefixes. */
	void startScan(String[] deviceNames, int scanTimeout) {
		scanning = true;
		List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.getBondedDevices() != null) {
			for (BluetoothDevice bonded : adapter.getBondedDevices()) {
				if (matchesName(bonded, deviceNames)) {
					found.add(bonded);
				}
			}
		}
		controller.onBTReturnScanResults2(found);
	}

	void stopScan() {
		scanning = false;
	}

	// With no prefixes every device matches.
	private static boolean matchesName(BluetoothDevice device, String[] deviceNames) {
		if (deviceNames == null || deviceNames.length == 0) {
			return true;
		}
		String name = device.getName();
		if (name == null) {
			return false;
		}
		for (String prefix : deviceNames) {
			if (prefix != null && name.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/** The bonded classic device with the same address as the given LE device, or null. */
	BluetoothDevice findBondedDevice(BluetoothDevice leDevice) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null || adapter.getBondedDevices() == null) {
			return null;
		}
		for (BluetoothDevice bonded : adapter.getBondedDevices()) {
			if (bonded.getAddress().equalsIgnoreCase(leDevice.getAddress())) {
				return bonded;
			}
		}
		return null;
	}

	/** Keeps the device and has the controller start the engine, which opens the link. */
	void connectClassic(BluetoothDevice device) {
		this.device = device;
		controller.startConnection();
	}

	/** As connectClassic, on a socket the caller has already opened. */
	void connectSocket(BluetoothDevice device, BluetoothSocket socket) {
		this.device = device;
		this.socket = socket;
		controller.startConnection();
	}

	/** Readies the classic link before the engine connects; nothing to ready here. */
	void prepare() {
	}

	/** Nothing to prepare before an LE connect. */
	void prepareGatt() {
	}

	/**
	 * An LE connect from a bare device needs the GATT callback of the Bluetooth link, which is not
	 * written yet, so it fails as a failed GATT connect does.
	 */
	void connectGatt(BluetoothDevice device) {
		this.device = device;
		BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
		controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
	}

	/** Keeps the caller's open GATT link and has the controller start the engine on its stream. */
	void connectGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, Object lock) {
		this.gatt = gatt;
		this.leInputStream = inputStream;
		this.characteristicId = characteristic.getUuid();
		this.serviceId = characteristic.getService().getUuid();
		controller.startConnection();
	}

	/** The LE link's incoming stream for the engine, or null when there is none. */
	PipedInputStream openStream() {
		return leInputStream;
	}

	void closeGatt() {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		leInputStream = null;
	}

	/** Passes a link event to the controller; a classic disconnect also closes the socket. */
	void notifyListeners(BBDeviceController.NotifyID id) {
		if (id == BBDeviceController.NotifyID.NotifyOnBTv2Disconnected) {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
				}
				socket = null;
			}
			device = null;
			clearPending();
			controller.onBTClassicDisconnected();
		}
	}

	/**
	 * Writes a legacy frame to the open socket. Only one data frame may wait for its reply, so a
	 * second one gives false (busy). Without a socket the link is reported uninitialized.
	 */
	boolean sendCommand(BaseFrame frame) {
		if (socket == null) {
			controller.onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
		if (frame instanceof DeviceCommand) {
			if (currentRequest != null) {
				return false;
			}
			currentRequest = (DeviceCommand) frame;
		}
		try {
			socket.getOutputStream().write(frame.encode());
		} catch (Exception e) {
			currentRequest = null;
			controller.onError(BBDeviceController.Error.COMM_ERROR, "");
		}
		return true;
	}

	/** The reader acknowledged the frame in flight; on this link nothing waits on the ack. */
	void acknowledge() {
	}

	/** The first byte of the data frame waiting for its reply, or 0xff when none is waiting. */
	byte getCurrentCommandCode() {
		if (currentRequest != null) {
			return currentRequest.getFirstByte();
		}
		return (byte) 0xff;
	}

	/** A status frame for the frame in flight, or any rejection (0xf1), settles it. */
	void handleResponse(CipherFrame response) {
		if ((currentRequest != null && response.getFirstByte() == currentRequest.getFirstByte()) || response.getSecondByte() == (byte) 0xf1) {
			clearPending();
		}
	}

	void clearPending() {
		currentRequest = null;
	}
}
