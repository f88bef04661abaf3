/*
 * Opens the first attached USB device that has a bulk IN and a bulk OUT endpoint on one interface,
 * and bridges it to two piped streams. open finds the endpoints, checks permission and claims the
 * interface, and only then starts the two pump threads and the detach receiver. Both threads and
 * close share the volatile stopped flag. Once close sets it, each thread ends within one transfer
 * timeout or sleep, and the device is released.
 */
package com.bbpos.bbdevice001;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The engine's USB link to the reader: opens the reader's USB device and pumps its bytes through
 * two pipes.
 * The reader is the first attached USB device with an interface that has a bulk IN and a bulk OUT
 * endpoint. Two threads move its bytes: what the engine writes into one pipe goes out on the OUT
 * endpoint, and what comes in on the IN endpoint goes into the pipe the engine reads. Unplugging
 * the reader is reported as a USB disconnect.
 */
final class UsbPort {
	private static final int TIMEOUT_MS = 100;

	private Context context;
	private DeviceCallback listener;
	private UsbDevice device;
	private UsbDeviceConnection connection;
	private UsbInterface usbInterface;
	private UsbEndpoint inEndpoint;
	private UsbEndpoint outEndpoint;
	private PipedInputStream engineInput;
	private PipedOutputStream toEngine;
	private PipedInputStream fromEngine;
	private PipedOutputStream engineOutput;
	private BroadcastReceiver detachReceiver;
	private volatile boolean stopped = false;

	/**
	 * Finds and opens the reader. Without one the listener gets USB_DEVICE_NOT_FOUND, without the
	 * user's permission for it USB_DEVICE_PERMISSION_DENIED, and null comes back.
	 */
	static UsbPort open(Context context, DeviceCallback listener) {
		UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbPort port = new UsbPort();
		port.context = context;
		port.listener = listener;
		if (manager != null) {
			for (UsbDevice device : manager.getDeviceList().values()) {
				if (port.findEndpoints(device)) {
					break;
				}
			}
		}
		// A null manager also leaves device null, so manager is known to be non-null from here on.
		if (port.device == null) {
			listener.onError(DeviceCallback.ErrorCode.USB_DEVICE_NOT_FOUND, "");
			return null;
		}
		if (!manager.hasPermission(port.device)) {
			listener.onError(DeviceCallback.ErrorCode.USB_DEVICE_PERMISSION_DENIED, "");
			return null;
		}
		port.connection = manager.openDevice(port.device);
		// claimInterface with force set to true takes the interface even from a kernel driver; a
		// failure to open or claim is reported as not found.
		if (port.connection == null || !port.connection.claimInterface(port.usbInterface, true)) {
			listener.onError(DeviceCallback.ErrorCode.USB_DEVICE_NOT_FOUND, "");
			return null;
		}
		try {
			// Each pair carries one direction. The IN thread writes toEngine and the engine reads
			// engineInput; the engine writes engineOutput and the OUT thread reads fromEngine.
			// Each pipe buffers 4096 bytes, and a write into a full pipe waits for the reader.
			port.engineInput = new PipedInputStream(4096);
			port.toEngine = new PipedOutputStream(port.engineInput);
			port.fromEngine = new PipedInputStream(4096);
			port.engineOutput = new PipedOutputStream(port.fromEngine);
		} catch (IOException e) {
			listener.onError(DeviceCallback.ErrorCode.COMM_ERROR, "");
			return null;
		}
		port.start();
		return port;
	}

	// Keeps the device's first interface with a bulk IN and a bulk OUT endpoint.
	private boolean findEndpoints(UsbDevice candidate) {
		for (int i = 0; i < candidate.getInterfaceCount(); i++) {
			UsbInterface candidateInterface = candidate.getInterface(i);
			UsbEndpoint in = null;
			UsbEndpoint out = null;
			for (int j = 0; j < candidateInterface.getEndpointCount(); j++) {
				UsbEndpoint endpoint = candidateInterface.getEndpoint(j);
				if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
						in = endpoint;
					} else {
						out = endpoint;
					}
				}
			}
			if (in != null && out != null) {
				device = candidate;
				usbInterface = candidateInterface;
				inEndpoint = in;
				outEndpoint = out;
				return true;
			}
		}
		return false;
	}

	/** The pipe the engine reads the reader's bytes from. */
	PipedInputStream getInputStream() {
		return engineInput;
	}

	/** The pipe the engine writes its frames into. */
	PipedOutputStream getOutputStream() {
		return engineOutput;
	}

	private void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[inEndpoint.getMaxPacketSize()];
				while (!stopped) {
					// bulkTransfer returns within TIMEOUT_MS, so the loop soon sees stopped; a
					// count of zero or less carries no data and is skipped.
					int count = connection.bulkTransfer(inEndpoint, buffer, buffer.length, TIMEOUT_MS);
					if (count > 0) {
						try {
							toEngine.write(buffer, 0, count);
							toEngine.flush();
						} catch (IOException e) {
							return;
						}
					}
				}
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[outEndpoint.getMaxPacketSize()];
				while (!stopped) {
					try {
						// Polling available with a 10 ms sleep, instead of a blocking read, keeps
						// the thread checking stopped while the engine is idle.
						if (fromEngine.available() == 0) {
							Thread.sleep(10);
							continue;
						}
						// Reads at most one packet and never more than is waiting: with a 64-byte
						// packet size and 150 bytes queued, the transfers carry 64, 64 and 22
						// bytes.
						int count = fromEngine.read(buffer, 0, Math.min(buffer.length, fromEngine.available()));
						connection.bulkTransfer(outEndpoint, buffer, count, TIMEOUT_MS);
					} catch (IOException e) {
						return;
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}).start();
		detachReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				UsbDevice detached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				// Only the detach of this reader, matched by device name, closes the port, and it
				// does so before the listener is told.
				if (detached != null && detached.getDeviceName().equals(device.getDeviceName())) {
					close();
					listener.onUsbDetached();
				}
			}
		};
		context.registerReceiver(detachReceiver, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	/** Stops both threads and lets go of the device. */
	void close() {
		// The stopped check lets close run only once, so an explicit close followed by a detach
		// never unregisters or releases twice.
		if (stopped) {
			return;
		}
		stopped = true;
		context.unregisterReceiver(detachReceiver);
		connection.releaseInterface(usbInterface);
		connection.close();
	}
}
