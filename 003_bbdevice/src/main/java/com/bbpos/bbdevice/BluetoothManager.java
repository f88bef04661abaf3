package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reader's Bluetooth link. Classic: the scan (bonded readers, then those discovery finds), the
 * RFCOMM socket and the legacy frames written on it. LE: the scan (LeScanStarter starts it,
 * LeScanHandler handles each advertisement), GattCallback and the start-up timer
 * (InitializationTimer). Once a link is open the controller starts the engine
 * (activeDeviceHandler), which is handed the socket, or the GATT link and the stream of the
 * reader's notifications, and reads and writes frames itself.
 */
@SuppressLint("MissingPermission")
class BluetoothManager implements BBDeviceController.RawDataHandler {

    /*
     * The reader's GATT service, the characteristic notifications come on and the one frames are
     * written to. The first commit does not have their values. The three below are stand-ins, not
     * the reader's: the 16-bit values FFF0, FFF1 and FFF2 on the Bluetooth base UUID. They are not
     * final, so the reader's values can be set once they are known. The descriptor is the standard
     * Client Characteristic Configuration descriptor (0x2902), which turns notifications on.
     */
    static UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static UUID notifyCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static UUID characteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The Serial Port Profile, which the classic link's RFCOMM socket is opened on. */
    static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    /** Size of the pipe the reader's LE notifications go through to the engine. */
    static int bufferSize = 1024;
    /** The pair request, sent again when the reader rejects it. */
    static final byte pairCommand = 'P';

    /** A writer waits on this until onCharacteristicWrite (or a disconnect) wakes it. */
    static final Object writeLock = new Object();

    BBDeviceController controller;
    Context context;
    BluetoothAdapter bluetoothAdapter;
    BluetoothAdapter.LeScanCallback leScanCallback;

    /**
     * 0 idle; 1 and 2 scanning (found devices are reported only then); 4 connecting (a GATT
     * connection is accepted only then); 5 connected.
     */
    int state = 0;
    boolean connected = false;
    /** True from the start-up frame until the reader answers it. */
    boolean initializing = false;
    /** The reader's frames come as [55][len][len bytes][chk] instead of AA ... BB. */
    boolean lengthFramed = false;
    /** True when frames to the reader go through the write characteristic (always, see GattCallback). */
    boolean usesWriteCharacteristic = false;
    /** True while a classic scan runs; the controller clears it before a classic link opens. */
    boolean scanning = false;

    /** The name parts a device name must contain to be reported. */
    String[] deviceNameFilters;
    /** Every device seen in this scan, one per address. */
    List<BluetoothDevice> scannedDevices;
    /** The devices reported to the controller, one per name. */
    List<BluetoothDevice> foundDevices;
    ScanTimeoutThread scanTimeoutThread;

    BluetoothDevice connectedDevice;
    BluetoothGatt bluetoothGatt;
    /** The characteristic frames are written to. */
    BluetoothGattCharacteristic txCharacteristic;
    /** Where the reader's bytes go, unframed, while BBDeviceController.rawDataMode is on. */
    OutputStream rawDataStream;
    /** Readers of replies wait on this; a disconnect wakes them. */
    final Object responseLock = new Object();
    WriterThread writerThread;
    ReaderThread readerThread;

    /** The service and characteristic of the LE link the engine writes to. */
    UUID serviceId;
    UUID characteristicId;

    private BluetoothSocket socket;
    private PipedInputStream leInputStream;
    private Object leWriteLock;
    // the legacy data frame waiting for its reply, or null
    private DeviceCommand currentRequest;
    private BroadcastReceiver discoveryReceiver;

    BluetoothManager(Context context, BBDeviceController controller) {
        this.context = context;
        this.controller = controller;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.leScanCallback = new LeScanHandler(this);
    }

    /**
     * Classic scan: the bonded devices whose names start with one of the prefixes are reported at
     * once, and each such device discovery finds later is added and the list reported again. The
     * scan ends with stopScan, or after scanTimeout seconds (0: no limit) with onBTScanTimeout.
     */
    void startScan(String[] deviceNames, int scanTimeout) {
        scanning = true;
        deviceNameFilters = deviceNames;
        foundDevices = new ArrayList<BluetoothDevice>();
        setState(this, 1);
        if (bluetoothAdapter == null) {
            return;
        }
        if (bluetoothAdapter.getBondedDevices() != null) {
            for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices()) {
                if (matchesName(bonded, deviceNames)) {
                    foundDevices.add(bonded);
                }
            }
        }
        controller.onBTReturnScanResults2(new ArrayList<BluetoothDevice>(foundDevices));
        discoveryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (scanning && device != null && matchesName(device, deviceNameFilters) && !foundDevices.contains(device)) {
                    foundDevices.add(device);
                    controller.onBTReturnScanResults2(new ArrayList<BluetoothDevice>(foundDevices));
                }
            }
        };
        context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        bluetoothAdapter.startDiscovery();
        scanTimeoutThread = new ScanTimeoutThread(scanTimeout, (byte) 0);
        scanTimeoutThread.start();
    }

    /** Ends a classic scan, if one runs. */
    void stopScan() {
        scanning = false;
        if (state == 1 || state == 2) {
            setState(this, 0);
        }
        if (scanTimeoutThread != null) {
            scanTimeoutThread.interrupt();
            scanTimeoutThread = null;
        }
        if (discoveryReceiver != null) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryReceiver = null;
            bluetoothAdapter.cancelDiscovery();
        }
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
        if (bluetoothAdapter == null || bluetoothAdapter.getBondedDevices() == null) {
            return null;
        }
        for (BluetoothDevice bonded : bluetoothAdapter.getBondedDevices()) {
            if (bonded.getAddress().equalsIgnoreCase(leDevice.getAddress())) {
                return bonded;
            }
        }
        return null;
    }

    /**
     * Opens an RFCOMM socket to the reader on a worker thread. Once it is open the controller
     * hears of the connection and starts the engine on it; a failure ends the classic mode and is
     * reported as FAIL_TO_START_BT.
     */
    void connectClassic(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket opened;
                try {
                    opened = device.createRfcommSocketToServiceRecord(sppUuid);
                    opened.connect();
                } catch (IOException e) {
                    BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                    controller.onError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                    return;
                }
                connectSocket(device, opened);
            }
        }).start();
    }

    /**
     * Takes a socket that is already open: the controller starts the engine on it, then hears of the
     * connection (both go through the main thread in turn, so the engine is up when onBTConnected runs).
     */
    void connectSocket(BluetoothDevice device, BluetoothSocket socket) {
        this.connectedDevice = device;
        this.socket = socket;
        controller.startConnection();
        controller.onBTClassicConnected(device);
    }

    /** Hands the classic link's socket to the engine just made, before it connects. */
    void prepare() {
        BBDeviceController.activeDeviceHandler.setBluetoothSocket(socket);
    }

    /** Nothing to prepare before an LE connect. */
    void prepareGatt() {
    }

    /**
     * Starts a GATT connection to the reader; GattCallback takes it from there (services, notifications,
     * the start-up frame) and handlePacket opens the link once the reader answers.
     */
    void connectGatt(BluetoothDevice device) {
        setState(this, 4);
        bluetoothGatt = device.connectGatt(context, false, new GattCallback(this, device));
    }

    /** Keeps the caller's open GATT link and has the controller start the engine on its stream. */
    void connectGatt(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, PipedInputStream inputStream, Object lock) {
        this.bluetoothGatt = gatt;
        this.leInputStream = inputStream;
        this.leWriteLock = lock;
        this.characteristicId = characteristic.getUuid();
        this.serviceId = characteristic.getService().getUuid();
        controller.startConnection();
    }

    /**
     * The LE link's incoming stream for the engine, or null when there is none. The engine just
     * made is handed the GATT link to write to first.
     */
    PipedInputStream openStream() {
        if (leInputStream != null) {
            BBDeviceController.activeDeviceHandler.setBluetoothGatt(bluetoothGatt, leWriteLock);
        }
        return leInputStream;
    }

    /**
     * Closes the LE link. A closed GATT link reports nothing more, so the disconnect is passed to
     * the controller here.
     */
    void closeGatt() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        onDisconnected();
        leInputStream = null;
        connected = false;
        setState(this, 0);
        controller.notifyDisconnected();
    }

    /** The LE link ended while its bytes went to the engine: the engine's stream is closed. */
    @Override
    public void onDisconnected() {
        BBDeviceController.rawDataMode = false;
        if (rawDataStream != null) {
            try {
                rawDataStream.close();
            } catch (IOException e) {
            }
            rawDataStream = null;
        }
    }

    /**
     * Passes a link event to the controller. A classic disconnect closes the socket first;
     * NotifyOnError means the LE link failed to start.
     */
    void notifyListeners(BBDeviceController.NotifyID notifyId) {
        if (notifyId == BBDeviceController.NotifyID.NotifyOnBTv2Disconnected) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
                socket = null;
            }
            connectedDevice = null;
            clearPending();
            controller.onBTClassicDisconnected();
        } else if (notifyId == BBDeviceController.NotifyID.NotifyOnError) {
            this.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
        }
    }

    /**
     * Takes a whole AA ... BB frame from the reader. The first frame after the start-up frame
     * answers it: the LE link is then up, the reader's bytes go unframed to the engine through a
     * pipe, and the controller hears of the connection and starts the engine.
     */
    void handlePacket(byte[] packet) {
        log(this, "[handlePacket] " + packet.length + " bytes");
        if (!this.initializing) {
            return;
        }
        this.initializing = false;
        try {
            leInputStream = new PipedInputStream(bufferSize);
            rawDataStream = new PipedOutputStream(leInputStream);
        } catch (IOException e) {
            return;
        }
        leWriteLock = writeLock;
        serviceId = serviceUuid;
        characteristicId = characteristicUuid;
        BBDeviceController.rawDataHandler = this;
        BBDeviceController.rawDataMode = true;
        controller.startConnection();
        controller.onBTLeConnected(connectedDevice);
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

    /** Writes a line to the debug log. */
    static void log(BluetoothManager manager, String message) {
        Logger.log("[BluetoothManager] " + message);
    }

    /** Moves the link to a new state (see state). */
    static void setState(BluetoothManager manager, int state) {
        log(manager, "[setState] state : " + state);
        manager.state = state;
    }

    /**
     * Whether to ask for a 64-byte MTU before start-up. The first commit does not show when this
     * was asked, so it never is.
     */
    static boolean requestsLargerMtu(BluetoothManager manager) {
        return false;
    }

    /*
     * access$5200(0) and access$5300(-1) reset two values just before the writer and reader
     * threads start. The tree does not show what those values are, so both do nothing.
     */
    static void access$5200(BluetoothManager manager, int value) {
    }

    static void access$5300(BluetoothManager manager, int value) {
    }

    /**
     * Marks the start-up frame as sent (true) or answered (false). Sending it starts InitializationTimer, which
     * sends it again after 1 s and gives up after 5 s if it is still unanswered.
     */
    static void setInitializing(BluetoothManager manager, boolean initializing) {
        manager.initializing = initializing;
        if (initializing) {
            new Thread(new InitializationTimer(manager)).start();
        }
    }

    /** Writes bytes to the reader, then waits under writeLock until the write is reported done. */
    static void write(BluetoothManager manager, byte[] data) {
        synchronized (writeLock) {
            if (manager.bluetoothGatt == null || manager.txCharacteristic == null) {
                return;
            }
            manager.txCharacteristic.setValue(data);
            if (manager.bluetoothGatt.writeCharacteristic(manager.txCharacteristic)) {
                try {
                    writeLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /** One [length][type][data] record of BLE advertising data; length counts the type byte. */
    static final class AdvertisingRecord {
        int length;
        byte type;
        byte[] data;

        AdvertisingRecord(int length, byte type, byte[] data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }

        /** Splits advertising data into records, up to a zero length or the end; null for no data. */
        static List<AdvertisingRecord> parse(byte[] scanRecord) {
            if (scanRecord == null) {
                return null;
            }
            List<AdvertisingRecord> records = new ArrayList<AdvertisingRecord>();
            int i = 0;
            while (i < scanRecord.length) {
                int length = scanRecord[i] & 0xff;
                // A zero length ends the data; a record running past the end is dropped.
                if (length == 0 || i + length >= scanRecord.length) {
                    break;
                }
                byte[] data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, data.length);
                records.add(new AdvertisingRecord(length, scanRecord[i + 1], data));
                i += length + 1;
            }
            return records;
        }
    }

    /**
     * Ends a scan still running after scanTimeout seconds and reports the timeout; 0 means no time
     * limit. The byte argument is the compiler's marker for a private constructor and carries
     * nothing.
     */
    class ScanTimeoutThread extends Thread {
        private final int scanTimeout;

        ScanTimeoutThread(int scanTimeout, byte unused) {
            this.scanTimeout = scanTimeout;
        }

        @Override
        public void run() {
            if (this.scanTimeout == 0) {
                return;
            }
            try {
                Thread.sleep(this.scanTimeout * 1000L);
            } catch (InterruptedException ignored) {
                return;
            }
            if (state == 1 || state == 2) {
                bluetoothAdapter.stopLeScan(leScanCallback);
                stopScan();
                controller.onBTScanTimeout2();
            }
        }
    }

    /** Writes frames to the reader. Its loop is not in the tree, so the thread ends at once. */
    class WriterThread extends Thread {
        WriterThread(byte unused) {
        }
    }

    /** Reads the reader's replies. Its loop is not in the tree, so the thread ends at once. */
    class ReaderThread extends Thread {
        ReaderThread(byte unused) {
        }
    }
}
