/*
 * Moves frames between the controller and the printer over classic Bluetooth or Bluetooth LE;
 * write picks LE whenever a GATT connection exists. send builds the frame with PacketBuilder and
 * records the command, so retryCommand can rewrite it up to three times when a status reply asks;
 * acknowledge, resetConnection and LE teardown forget it. Bytes from the RFCOMM reading thread and
 * from LE notifications all pass through onBytesReceived, which carries partial data between calls
 * and hands each whole frame to the controller. Scans report matching devices as they appear and
 * stop after a timeout posted on the main looper.
 */
package com.bbpos.simplyprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import com.bbpos.simplyprint.SimplyPrintController.ConnectionMode;
import com.bbpos.simplyprint.SimplyPrintController.Error;

/**
 * The Bluetooth link to the printer. Classic Bluetooth (BTv2) uses an RFCOMM socket with the serial
 * port profile; Bluetooth LE (BTv4) uses a GATT connection to a serial service, writing frames to
 * one characteristic and receiving the printer's frames as notifications of another. The link
 * writes the frames that PacketBuilder builds, cuts the bytes received into frames, and hands each
 * one to the controller. It keeps the command in flight so that it can be resent.
 */
class BluetoothLink
{
	// Serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// LE serial service: the host writes to one characteristic, the printer notifies on the other
	private static final UUID LE_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID LE_WRITE_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
	private static final UUID LE_NOTIFY_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
	
	// Client characteristic configuration, to turn notifications on
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
	
	// Bytes per LE write (the default ATT payload)
	private static final int LE_PIECE_SIZE = 20;
	
	// How often one command is resent before the link gives it up
	private static final int MAX_RETRIES = 3;
	
	/**
	 * Used to register and unregister the discovery receiver.
	 */
	private Context context;
	
	private SimplyPrintController controller;
	
	private BluetoothAdapter adapter;
	
	/**
	 * Scan timeouts run on the main thread through this handler; stopScan and stopLeScan remove
	 * them.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	
	// The command in flight and how often it has been resent
	private BaseCommand currentCommand = null;
	
	/**
	 * Reset to 0 by each successful send, so the limit counts resends of one command only.
	 */
	private int retryCount = 0;
	
	// Bytes received that do not make a whole frame yet
	private byte[] received = new byte[0];
	
	// Classic Bluetooth
	private volatile BluetoothSocket socket = null;
	
	/**
	 * Volatile because the connecting thread sets it while send and disconnect run on other
	 * threads; null means no classic link is open.
	 */
	private volatile OutputStream outputStream = null;
	
	/**
	 * True only while the discovery receiver is registered, so stopScan unregisters it once.
	 */
	private boolean scanning = false;
	
	/**
	 * Filter read by the receiver; null accepts any device that has a name.
	 */
	private String[] scanNames;
	
	private List<BluetoothDevice> scanDevices = new ArrayList<BluetoothDevice>();
	
	// Bluetooth LE
	private volatile BluetoothGatt gatt = null;
	
	private BluetoothGattCharacteristic writeCharacteristic = null;
	
	/**
	 * Set only once notifications are on; writeLe refuses until then, and teardown reports a
	 * disconnection only when it was set.
	 */
	private volatile boolean leReady = false;
	
	/**
	 * True while a piece waits for onCharacteristicWrite; a second frame is refused meanwhile, not
	 * queued.
	 */
	private boolean leWriting = false;
	
	/**
	 * Pieces of the frame being written that are still to go, oldest first.
	 */
	private List<byte[]> lePieces = new ArrayList<byte[]>();
	
	private boolean leScanning = false;
	
	private String[] leScanNames;
	
	/**
	 * Also the lock for the LE scan list: the scan callback and startLeScan both synchronize on
	 * it.
	 */
	private List<BluetoothDevice> leScanDevices = new ArrayList<BluetoothDevice>();
	
	BluetoothLink(Context context, SimplyPrintController controller)
	{
		this.context = context;
		this.controller = controller;
		// Null on a device without Bluetooth; the scan and connect-by-name methods check it first.
		this.adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	// Sending
	
	/**
	 * Writes the command's frame. Returns false when no link is open or an LE write is still
	 * under way.
	 */
	synchronized boolean send(BaseCommand command)
	{
		// The command is recorded only after a successful write, so a failed send leaves any
		// earlier command in flight untouched.
		if (!write(PacketBuilder.build(command)))
		{
			return false;
		}
		
		currentCommand = command;
		// A new command restarts the resend count.
		retryCount = 0;
		return true;
	}
	
	/**
	 * The printer has received the command in flight: it need not be resent.
	 */
	synchronized void acknowledge()
	{
		currentCommand = null;
		retryCount = 0;
	}
	
	/**
	 * Resends the command in flight when the printer's status reply is about it.
	 */
	synchronized void retryCommand(SimpleCommand reply)
	{
		// Replies about another kind, or arriving with nothing in flight, are ignored.
		if (currentCommand == null || currentCommand.getKind() != reply.getKind())
		{
			return;
		}
		
		// The count goes 0, 1, 2, 3 over three resends; the fourth request drops the command
		// without telling the controller here.
		if (retryCount >= MAX_RETRIES)
		{
			currentCommand = null;
			retryCount = 0;
			return;
		}
		
		retryCount++;
		// The write's result is not checked, so a failed resend still counts as one retry.
		write(PacketBuilder.build(currentCommand));
	}
	
	/**
	 * Forgets the command in flight: the exchange is over, or abandoned.
	 */
	synchronized void resetConnection()
	{
		currentCommand = null;
		retryCount = 0;
	}
	
	/**
	 * Returns the kind of the command in flight, or 0 when there is none.
	 */
	synchronized byte getCurrentKind()
	{
		if (currentCommand == null)
		{
			return 0;
		}
		
		return currentCommand.getKind();
	}
	
	private boolean write(byte[] frame)
	{
		// An open GATT connection takes priority, even while a classic socket is also open.
		if (gatt != null)
		{
			return writeLe(frame);
		}
		
		// Read once into a local so a concurrent disconnect that nulls the field cannot strike
		// between the check and the write.
		OutputStream stream = outputStream;
		
		if (stream == null)
		{
			return false;
		}
		
		try
		{
			stream.write(frame);
			stream.flush();
			return true;
		}
		catch (IOException e)
		{
			// The caller only sees false; the reading thread is what ends the link when the socket
			// breaks.
			return false;
		}
	}
	
	// Receiving: the bytes may hold part of a frame, or several frames
	
	private void onBytesReceived(byte[] data, int length)
	{
		// Prepends the leftover partial frame from the previous call; e.g. 3 leftover bytes and 20
		// new ones make a 23-byte work buffer.
		byte[] bytes = new byte[received.length + length];
		System.arraycopy(received, 0, bytes, 0, received.length);
		System.arraycopy(data, 0, bytes, received.length, length);
		
		int start = 0;
		
		while (true)
		{
			// Skip anything before a start byte
			while (start < bytes.length && bytes[start] != PacketBuilder.STX)
			{
				start++;
			}
			
			// When start has reached the end the count is 0 and the result is -1, which ends the
			// loop.
			int frameLength = PacketBuilder.completeFrameLength(bytes, start, bytes.length - start);
			
			if (frameLength < 0)
			{
				break;
			}
			
			// parse returns null on a bad check byte; the frame is still consumed and matches
			// neither branch below.
			BaseCommand command = PacketBuilder.parse(Arrays.copyOfRange(bytes, start, start + frameLength));
			start += frameLength;
			
			if (command instanceof SimpleCommand)
			{
				controller.handleResponse((SimpleCommand)command);
			}
			else if (command instanceof DataCommand)
			{
				controller.handleDataResponse((DataCommand)command);
			}
		}
		
		// Only the unconsumed tail is kept for the next call, e.g. the first 4 bytes of a frame
		// whose header says it is longer.
		received = Arrays.copyOfRange(bytes, start, bytes.length);
	}
	
	// Classic Bluetooth (BTv2)
	
	private boolean nameMatches(String name, String[] deviceNameList)
	{
		// Unnamed devices never match, even when the list is null.
		if (name == null)
		{
			return false;
		}
		
		if (deviceNameList == null)
		{
			return true;
		}
		
		for (int i = 0; i < deviceNameList.length; i++)
		{
			// A prefix match: a listed name matches every device name that begins with it.
			if (name.startsWith(deviceNameList[i]))
			{
				return true;
			}
		}
		
		return false;
	}
	
	private BroadcastReceiver scanReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// Each new device sends a fresh copy of the whole list, so the controller never
				// holds the list this link changes.
				if (device != null && nameMatches(device.getName(), scanNames) && !scanDevices.contains(device))
				{
					scanDevices.add(device);
					controller.notifyBTv2DeviceListRefresh(new ArrayList<BluetoothDevice>(scanDevices));
				}
			}
			else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
			{
				// Discovery ends by itself after a while; go on until the scan times out
				if (scanning)
				{
					adapter.startDiscovery();
				}
			}
		}
	};
	
	/**
	 * Runs on the main looper when the scan time is up; it stops the scan before telling the
	 * controller.
	 */
	private Runnable scanTimeout = new Runnable()
	{
		public void run()
		{
			stopScan();
			controller.notifyBTv2ScanTimeout();
		}
	};
	
	/**
	 * Looks for devices whose names start with one of the names given (any device when the list is
	 * null), among the paired ones and by discovery, for timeout seconds.
	 */
	void startScan(String[] deviceNameList, int timeout)
	{
		if (adapter == null || !adapter.isEnabled())
		{
			controller.notifyError(Error.FAIL_TO_START_BTV2);
			return;
		}
		
		// Stopping first removes a pending timeout and the registered receiver, so a second call
		// does not register the receiver twice.
		stopScan();
		scanNames = deviceNameList;
		scanDevices.clear();
		
		// Paired devices are listed at once, before discovery finds anything.
		for (BluetoothDevice device : adapter.getBondedDevices())
		{
			if (nameMatches(device.getName(), deviceNameList))
			{
				scanDevices.add(device);
			}
		}
		
		if (!scanDevices.isEmpty())
		{
			controller.notifyBTv2DeviceListRefresh(new ArrayList<BluetoothDevice>(scanDevices));
		}
		
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(scanReceiver, filter);
		scanning = true;
		adapter.startDiscovery();
		// timeout is in seconds; e.g. 30 posts the stop 30000 ms later, and the long multiplier
		// keeps large values from overflowing an int.
		handler.postDelayed(scanTimeout, timeout * 1000L);
	}
	
	void stopScan()
	{
		// With no scan running this only removes a pending timeout.
		handler.removeCallbacks(scanTimeout);
		
		if (scanning)
		{
			scanning = false;
			context.unregisterReceiver(scanReceiver);
			adapter.cancelDiscovery();
		}
	}
	
	/**
	 * Connects to the first paired device whose name starts with one of the names given.
	 */
	void startByName(String[] deviceNameList)
	{
		if (adapter == null || !adapter.isEnabled())
		{
			// The mode is reset because the connect attempt ends here without a link.
			controller.setConnectionMode(ConnectionMode.NONE);
			controller.notifyError(Error.FAIL_TO_START_BTV2);
			return;
		}
		
		// Takes the first paired match in the adapter's order; discovery is not used, so an
		// unpaired printer is never found here.
		for (BluetoothDevice device : adapter.getBondedDevices())
		{
			if (nameMatches(device.getName(), deviceNameList))
			{
				controller.notifyBTv2Detected();
				connectDevice(device);
				return;
			}
		}
		
		controller.setConnectionMode(ConnectionMode.NONE);
		controller.notifyBTv2DeviceNotFound();
	}
	
	/**
	 * Opens the RFCOMM socket on a thread of its own, which then reads the printer's frames until
	 * the socket closes.
	 */
	void connectDevice(final BluetoothDevice device)
	{
		// connect() blocks, so the connect and the read loop both run off the caller's thread.
		new Thread(new Runnable()
		{
			public void run()
			{
				BluetoothSocket newSocket = null;
				InputStream inputStream;
				
				try
				{
					if (adapter != null)
					{
						// Running discovery slows a connection, so it is cancelled first.
						adapter.cancelDiscovery();
					}
					
					newSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// Published before connect() so that disconnect can close a socket that is
					// still connecting.
					socket = newSocket;
					newSocket.connect();
					inputStream = newSocket.getInputStream();
					outputStream = newSocket.getOutputStream();
				}
				catch (IOException e)
				{
					// Closing here also covers a socket that was created but never connected.
					close(newSocket);
					socket = null;
					controller.setConnectionMode(ConnectionMode.NONE);
					controller.notifyError(Error.FAIL_TO_START_BTV2);
					return;
				}
				
				// Leftover bytes from an earlier link are discarded before any frame of this one
				// arrives.
				received = new byte[0];
				controller.notifyBTv2Connected(device);
				
				byte[] buffer = new byte[1024];
				
				try
				{
					int length;
					
					// Blocks until bytes arrive; -1 or an IOException ends the loop when the
					// socket closes.
					while ((length = inputStream.read(buffer)) != -1)
					{
						onBytesReceived(buffer, length);
					}
				}
				catch (IOException e)
				{
					// The socket was closed
				}
				
				close(newSocket);
				
				// The fields are cleared only if no newer socket has replaced this one meanwhile,
				// so a later connection stays intact.
				if (socket == newSocket)
				{
					socket = null;
					outputStream = null;
				}
				
				// Any command in flight is forgotten so that it is not resent over a later link.
				resetConnection();
				controller.notifyBTv2Disconnected();
			}
		}).start();
	}
	
	/**
	 * Closes the RFCOMM socket; the reading thread then ends and reports the disconnection.
	 */
	void disconnect()
	{
		BluetoothSocket oldSocket = socket;
		// The fields are nulled before closing so that send fails at once instead of writing to a
		// closing socket.
		socket = null;
		outputStream = null;
		close(oldSocket);
	}
	
	private void close(BluetoothSocket oldSocket)
	{
		if (oldSocket == null)
		{
			return;
		}
		
		try
		{
			oldSocket.close();
		}
		catch (IOException e)
		{
			// Already closed
		}
	}
	
	// Bluetooth LE (BTv4)
	
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
	{
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
		{
			// startLeScan clears this list for each new scan, so callbacks and the reset must not
			// interleave.
			synchronized (leScanDevices)
			{
				if (nameMatches(device.getName(), leScanNames) && !leScanDevices.contains(device))
				{
					leScanDevices.add(device);
					controller.notifyBTv4DeviceListRefresh(new ArrayList<BluetoothDevice>(leScanDevices));
				}
			}
		}
	};
	
	private Runnable leScanTimeout = new Runnable()
	{
		public void run()
		{
			stopLeScan();
			controller.notifyBTv4ScanTimeout();
		}
	};
	
	/**
	 * Scans for LE devices whose names start with one of the names given (any device when the list
	 * is null), for timeout seconds.
	 */
	void startLeScan(String[] deviceNameList, int timeout)
	{
		if (adapter == null || !adapter.isEnabled())
		{
			controller.notifyError(Error.FAIL_TO_START_BTV4);
			return;
		}
		
		// Stopping first removes a pending timeout and any running LE scan before a new one
		// starts.
		stopLeScan();
		
		synchronized (leScanDevices)
		{
			leScanNames = deviceNameList;
			leScanDevices.clear();
		}
		
		// On false no timeout is posted and leScanning stays false, so stopLeScan does nothing.
		leScanning = adapter.startLeScan(leScanCallback);
		
		if (!leScanning)
		{
			controller.notifyError(Error.FAIL_TO_START_BTV4);
			return;
		}
		
		handler.postDelayed(leScanTimeout, timeout * 1000L);
	}
	
	void stopLeScan()
	{
		handler.removeCallbacks(leScanTimeout);
		
		if (leScanning)
		{
			leScanning = false;
			adapter.stopLeScan(leScanCallback);
		}
	}
	
	/**
	 * Opens the GATT connection; the controller hears of it once notifications are on.
	 */
	void connectLeDevice(BluetoothDevice device)
	{
		// Cleared before connecting so bytes from an earlier link are not joined to this one's
		// frames.
		received = new byte[0];
		// Setting gatt here lets the callbacks recognise this connection; from now on write picks
		// LE, but writeLe refuses until leReady.
		gatt = device.connectGatt(context, false, gattCallback);
	}
	
	/**
	 * Closes the GATT connection.
	 */
	void disconnectLE()
	{
		BluetoothGatt oldGatt = gatt;
		// Read before clearLe resets it, to decide whether the controller had been told of a
		// connection.
		boolean wasReady = leReady;
		// Clearing gatt first makes onConnectionStateChange ignore the old connection's disconnect
		// event, so the controller hears of it once.
		clearLe();
		
		if (oldGatt != null)
		{
			oldGatt.disconnect();
			oldGatt.close();
		}
		
		if (wasReady)
		{
			controller.notifyBTv4Disconnected();
		}
	}
	
	/**
	 * Synchronized with send and writeNextLePiece, so a write never sees gatt set while the write
	 * characteristic is already null; it also forgets the command in flight.
	 */
	private synchronized void clearLe()
	{
		gatt = null;
		writeCharacteristic = null;
		leReady = false;
		leWriting = false;
		lePieces.clear();
		currentCommand = null;
		retryCount = 0;
	}
	
	/**
	 * Used for failures before the link is ready: the controller gets an error instead of a
	 * disconnection.
	 */
	private void failLe(BluetoothGatt failedGatt)
	{
		clearLe();
		failedGatt.disconnect();
		failedGatt.close();
		controller.setConnectionMode(ConnectionMode.NONE);
		controller.notifyError(Error.FAIL_TO_START_BTV4);
	}
	
	// Called with the lock held: splits the frame into pieces and writes the first
	private boolean writeLe(byte[] frame)
	{
		// One frame at a time: a frame sent while another is still being written returns false,
		// and the caller must send it again.
		if (!leReady || leWriting)
		{
			return false;
		}
		
		// E.g. a 45-byte frame becomes pieces of 20, 20 and 5 bytes.
		for (int i = 0; i < frame.length; i += LE_PIECE_SIZE)
		{
			lePieces.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + LE_PIECE_SIZE)));
		}
		
		// Returns whether the first piece was started; the others go out from
		// onCharacteristicWrite.
		return writeNextLePiece();
	}
	
	private synchronized boolean writeNextLePiece()
	{
		// Nothing left to write, or the link was torn down meanwhile: the flag is cleared so the
		// next frame may start.
		if (lePieces.isEmpty() || gatt == null)
		{
			leWriting = false;
			return true;
		}
		
		writeCharacteristic.setValue(lePieces.remove(0));
		// Only one GATT write may be outstanding, so each piece waits for the previous one's
		// callback; false means the write could not be started.
		leWriting = gatt.writeCharacteristic(writeCharacteristic);
		
		if (!leWriting)
		{
			// A refused piece drops the rest of the frame; earlier pieces may already have reached
			// the printer.
			lePieces.clear();
		}
		
		return leWriting;
	}
	
	private BluetoothGattCallback gattCallback = new BluetoothGattCallback()
	{
		public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState)
		{
			if (changedGatt != gatt)
			{
				// A connection this link has already closed
				return;
			}
			
			if (newState == BluetoothProfile.STATE_CONNECTED)
			{
				// Service discovery comes first; onServicesDiscovered continues the setup.
				changedGatt.discoverServices();
			}
			else if (newState == BluetoothProfile.STATE_DISCONNECTED)
			{
				// A drop after setup finished is a normal disconnection; a drop during setup is a
				// failed connect.
				if (leReady)
				{
					clearLe();
					changedGatt.close();
					controller.notifyBTv4Disconnected();
				}
				else
				{
					failLe(changedGatt);
				}
			}
		}
		
		public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status)
		{
			BluetoothGattService service = discoveredGatt.getService(LE_SERVICE_UUID);
			BluetoothGattCharacteristic notifyCharacteristic = null;
			BluetoothGattDescriptor descriptor = null;
			
			// A failed discovery or a missing service leaves both characteristics unset, so the
			// check below fails the link.
			if (status == BluetoothGatt.GATT_SUCCESS && service != null)
			{
				writeCharacteristic = service.getCharacteristic(LE_WRITE_UUID);
				notifyCharacteristic = service.getCharacteristic(LE_NOTIFY_UUID);
			}
			
			if (notifyCharacteristic != null)
			{
				descriptor = notifyCharacteristic.getDescriptor(CLIENT_CONFIG_UUID);
			}
			
			if (writeCharacteristic == null || descriptor == null)
			{
				failLe(discoveredGatt);
				return;
			}
			
			// Notifications need both the local switch and the client configuration descriptor
			// written on the printer.
			discoveredGatt.setCharacteristicNotification(notifyCharacteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			
			// A refused write fails at once; an accepted one finishes in onDescriptorWrite.
			if (!discoveredGatt.writeDescriptor(descriptor))
			{
				failLe(discoveredGatt);
			}
		}
		
		public void onDescriptorWrite(BluetoothGatt writtenGatt, BluetoothGattDescriptor descriptor, int status)
		{
			if (status != BluetoothGatt.GATT_SUCCESS)
			{
				failLe(writtenGatt);
				return;
			}
			
			// Only now will writeLe send, so the controller hears of the connection once commands
			// can flow.
			leReady = true;
			controller.notifyBTv4Connected();
		}
		
		public void onCharacteristicWrite(BluetoothGatt writtenGatt, BluetoothGattCharacteristic characteristic, int status)
		{
			// Each completed piece write starts the next one, until the queue is empty.
			writeNextLePiece();
		}
		
		public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic)
		{
			// A notification may carry part of a frame or several frames; onBytesReceived joins
			// and splits them.
			byte[] value = characteristic.getValue();
			onBytesReceived(value, value.length);
		}
	};
}
