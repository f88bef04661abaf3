// BluetoothManager: the reader's Bluetooth LE link, outer class of BluetoothManager$5, $6, $9, $10.
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The reader's Bluetooth LE link: scan ($6 starts it, $5 handles each advertisement), the GATT
 * callback ($9) and the start-up timer ($10). It holds only what those classes use. The
 * access$NNNN methods are the names those classes call. Nothing creates a BluetoothManager yet.
 * The controller talks to BluetoothHelper, which plays the same part.
 */
@SuppressLint("MissingPermission")
class BluetoothManager {

    /*
     * The reader's GATT service and its notify and write characteristics. The first commit does
     * not have their values. The three below are stand-ins, not the reader's: the 16-bit values
     * FFF0, FFF1 and FFF2 on the Bluetooth base UUID. They are not final, so the reader's values
     * can be set once they are known. The descriptor is the standard Client
     * Characteristic Configuration descriptor (0x2902), which turns notifications on.
     */
    static UUID serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static UUID notifyCharacteristicUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static UUID writeCharacteristicUuid = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID clientConfigDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** A writer waits on this until onCharacteristicWrite (or a disconnect) wakes it. */
    static final Object writeLock = new Object();

    BBDeviceController controller;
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
    /** True when frames to the reader go through the write characteristic (always, see $9). */
    boolean usesWriteCharacteristic = false;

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

    BluetoothManager(BBDeviceController controller) {
        this.controller = controller;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.leScanCallback = new BluetoothManager$5(this);
    }

    /**
     * Takes a whole AA ... BB frame from the reader. The first frame after the start-up frame
     * answers it. Decoding a frame and passing it to the controller is not written yet, so the
     * frame is only logged.
     */
    void handlePacket(byte[] packet) {
        access$100(this, "[handlePacket] " + packet.length + " bytes");
        this.initializing = false;
    }

    /**
     * Passes a link event to the controller. NotifyOnError, the only event sent here, means the
     * link failed to start.
     */
    void postNotification(BBDeviceController.NotifyID notifyId) {
        if (notifyId == BBDeviceController.NotifyID.NotifyOnError) {
            this.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
        }
    }

    /** Writes a line to the debug log. */
    static void access$100(BluetoothManager manager, String message) {
        Logger.log("[BluetoothManager] " + message);
    }

    /** Takes a whole frame from the reader, in either framing. */
    static void access$1000(BluetoothManager manager, byte[] packet) {
        manager.handlePacket(packet);
    }

    /** Moves the link to a new state (see state). */
    static void access$2000(BluetoothManager manager, int state) {
        access$100(manager, "[setState] state : " + state);
        manager.state = state;
    }

    /** Sets the state when a scan starts. It changes the same state field as access$2000. */
    static void access$2400(BluetoothManager manager, int state) {
        access$2000(manager, state);
    }

    /**
     * Whether to ask for a 64-byte MTU before start-up. The first commit does not show when this
     * was asked, so it never is.
     */
    static boolean access$5100(BluetoothManager manager) {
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
     * Marks the start-up frame as sent (true) or answered (false). Sending it starts $10, which
     * sends it again after 1 s and gives up after 5 s if it is still unanswered.
     */
    static void access$5700(BluetoothManager manager, boolean initializing) {
        manager.initializing = initializing;
        if (initializing) {
            new Thread(new BluetoothManager$10(manager)).start();
        }
    }

    /** Writes bytes to the reader, then waits under writeLock until the write is reported done. */
    static void access$6400(BluetoothManager manager, byte[] data) {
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
                access$2000(BluetoothManager.this, 0);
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
