/*
 * Receives GATT events for one BLE connection and takes it from connect to ready. A successful
 * connect starts service discovery, and discovery turns on notifications on the notify
 * characteristic. The descriptor write, or the MTU change that may follow it, then starts the
 * manager's writer and reader threads and sends the initialization command. Incoming notifications
 * are put back together in the buffer as length-framed or 0xAA...0xBB packets and passed to
 * manager.handlePacket. All state is shared through BluetoothManager: its state number, connected
 * flag, bluetoothGatt handle and the writeLock and responseLock monitors, which this class both
 * changes and signals. Every failure path closes the GATT handle and returns the state to 0.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import java.io.ByteArrayOutputStream;

/**
 * GATT callback for one connection; buffer builds up notification bytes until a whole frame can be
 * handed on.
 */
final class GattCallback extends BluetoothGattCallback {
    /**
     * The device this callback was made for; it becomes manager.connectedDevice only when a
     * connect succeeds in state 4.
     */
    private final BluetoothDevice device;
    /**
     * Holds bytes not yet handed on. Each time a packet is taken, the buffer is replaced or reset
     * and the unused tail is written back, so it always starts at the next unread byte.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    BluetoothManager manager;

    GattCallback(BluetoothManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] Thread.currentThread().getId() : " + Thread.currentThread().getId());

        try {
            byte[] value = characteristic.getValue();
            // In raw data mode bytes bypass framing entirely and buffer is left untouched.
            if(BBDeviceController.rawDataMode) {
                this.manager.rawDataStream.write(value, 0, value.length);
                return;
            }

            this.buffer.write(value, 0, value.length);
            // received is a snapshot of everything buffered so far, so a packet split across
            // several notifications is seen whole once its last piece arrives.
            byte[] received = this.buffer.toByteArray();
            BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] inraw: " + HexUtil.toHexString(value));
            byte[] packet;
            // lengthFramed picks the framing for the whole stream; data framed this way never
            // reaches the 0xAA...0xBB parser below.
            if(this.manager.lengthFramed) {
                // The second byte holds the length; a whole packet is that length plus three bytes
                if(received.length > 1) {
                    // Example: received[1] = 0x05 gives an 8-byte packet. Leftover bytes stay
                    // buffered for the next notification.
                    while(received.length > 1 && (received[1] & 255) + 3 <= received.length) {
                        packet = new byte[(received[1] & 255) + 3];
                        System.arraycopy(received, 0, packet, 0, packet.length);
                        this.manager.handlePacket(packet);
                        // The buffer is replaced, then refilled with only the bytes after the
                        // packet, and received is re-read so the loop test sees just that
                        // remainder. Example: 10 bytes with received[1] = 0x05 give one 8-byte
                        // packet and leave 2 bytes; those always wait, because any length plus
                        // three is more than two.
                        this.buffer = new ByteArrayOutputStream();
                        if(received.length == packet.length) {
                            break;
                        }

                        this.buffer.write(received, packet.length, received.length - packet.length);
                        received = this.buffer.toByteArray();
                    }
                }
                return;
            }

            // Unframed stream: either a zero-prefixed packet that is wrapped here, or an
            // 0xAA...0xBB frame. Fewer than 7 bytes always waits for more.
            while(received != null) {
                // The 7-byte minimum is checked again on every pass, so a short remainder left
                // after a frame stays buffered until more bytes arrive.
                if(received.length < 7) {
                    return;
                }

                if(received[0] == 0 && received[1] == 0) {
                    // Two zero bytes, a two-byte length, the payload and a trailing checksum byte
                    int length = ((received[2] & 255) << 8) | (received[3] & 255);
                    // Example: length 0x0010 needs 21 bytes, meaning 4 header bytes, 16 payload
                    // bytes and one checksum byte.
                    if(received.length >= length + 5) {
                        byte[] body = new byte[length + 4];
                        System.arraycopy(received, 0, body, 0, body.length);
                        // On a checksum mismatch the buffer is kept as it is; only one
                        // zero-prefixed packet is handled per notification.
                        if(Checksum.compute(body) == received[body.length]) {
                            // Only a matching checksum consumes the bytes: the buffer is cleared
                            // and refilled with whatever follows the checksum byte, so the next
                            // notification carries on from there.
                            this.buffer.reset();
                            if(body.length + 1 < received.length) {
                                this.buffer.write(received, body.length + 1, received.length - body.length - 1);
                            }

                            // This copy includes the checksum byte, so the checksum is escaped and
                            // wrapped along with the payload. For example, a payload byte 0xAA
                            // goes out as CC AA.
                            byte[] bodyWithChecksum = new byte[length + 5];
                            System.arraycopy(received, 0, bodyWithChecksum, 0, bodyWithChecksum.length);
                            // Wrap in 0xAA ... 0xBB, escaping 0xAA, 0xBB and 0xCC with 0xCC
                            ByteArrayOutputStream framed = new ByteArrayOutputStream();
                            framed.write(170);

                            for(int i = 0; i < bodyWithChecksum.length; ++i) {
                                // -86, -69 and -52 are 0xAA, 0xBB and 0xCC as signed bytes.
                                if(bodyWithChecksum[i] == -86 || bodyWithChecksum[i] == -69 || bodyWithChecksum[i] == -52) {
                                    framed.write(204);
                                }

                                framed.write(bodyWithChecksum[i]);
                            }

                            framed.write(187);
                            // Both paths pass handlePacket a frame in the same 0xAA ... 0xBB form.
                            this.manager.handlePacket(framed.toByteArray());
                            return;
                        }
                    }
                    // There are too few bytes for the stated length, or the checksum does not
                    // match. Nothing is taken from the buffer, and parsing resumes on the next
                    // notification.
                    return;
                }

                // Drop everything before the 0xAA start marker
                int start;
                // If no 0xAA is present, start ends equal to the length, so the buffer is emptied,
                // the search below finds nothing, and all those bytes are dropped.
                for(start = 0; start < received.length && received[start] != -86; ++start) {
                }

                if(start > 0) {
                    this.buffer.reset();
                    this.buffer.write(received, start, received.length - start);
                    received = this.buffer.toByteArray();
                }

                boolean found = false;

                // Index 0 holds the 0xAA marker, so the search for 0xBB begins at 1. The backward
                // escape count also stops there, because 0xAA is not 0xCC.
                for(int end = 1; end < received.length; ++end) {
                    if(received[end] == -69) {
                        // An end marker preceded by an odd number of 0xCC bytes is escaped
                        int escapeCount = 0;

                        // Example: "CC CC BB" is preceded by two escape bytes, an even count, so
                        // this BB ends the frame, while "CC BB" is an escaped data byte.
                        for(int j = end - 1; j >= 0 && received[j] == -52; --j) {
                            ++escapeCount;
                        }

                        if(escapeCount % 2 == 0) {
                            found = true;
                            // The frame is handed on as received, with both markers and all 0xCC
                            // escape bytes still in it.
                            byte[] frame = new byte[end + 1];
                            System.arraycopy(received, 0, frame, 0, frame.length);
                            this.manager.handlePacket(frame);
                            this.buffer = new ByteArrayOutputStream();
                            if(received.length == frame.length) {
                                received = null;
                                break;
                            }

                            this.buffer.write(received, frame.length, received.length - frame.length);
                            received = this.buffer.toByteArray();
                            // Only the first unescaped end marker is used on each pass. The outer
                            // loop then parses the remainder, so one notification can deliver
                            // several frames.
                            break;
                        }
                    }
                }

                // No unescaped 0xBB has arrived yet, so the bytes from the 0xAA onward stay
                // buffered.
                if(!found) {
                    return;
                }
            }
        } catch (Exception ignored) {
            // Any exception while parsing or handing on a packet ends the link. connected is
            // cleared before the thread starts, so a later failure before the disconnect event
            // does not start a second GattDisconnector. The disconnect itself runs on a new
            // thread, not on this callback thread.
            if(this.manager.connected) {
                this.manager.connected = false;
                (new Thread(new GattDisconnector(this))).start();
            }
        }

    }

    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicWrite] status : " + status + ", Thread.currentThread().getId() : " + Thread.currentThread().getId());
        // Wakes writers waiting on writeLock so the next chunk can be sent only after this write
        // completes.
        synchronized(BluetoothManager.writeLock) {
            BluetoothManager.writeLock.notifyAll();
        }
    }

    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            // A connection is accepted only while in state 4; a connect arriving in any other
            // state is closed.
            if(this.manager.state == 4) {
                // On success the state moves from 4 to 5 and service discovery starts; setup
                // continues in onServicesDiscovered.
                if(status == BluetoothGatt.GATT_SUCCESS) {
                    this.manager.connected = true;
                    BluetoothManager.setState(this.manager, 5);
                    this.manager.connectedDevice = this.device;
                    gatt.discoverServices();
                    return;
                }

                // A connect in state 4 with a failing status is torn down and reported to the
                // controller as FAIL_TO_START_BT.
                if(this.manager.bluetoothGatt != null) {
                    this.manager.bluetoothGatt.disconnect();
                    this.manager.bluetoothGatt.close();
                    this.manager.bluetoothGatt = null;
                }

                BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                BluetoothManager.setState(this.manager, 0);
                this.manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                return;
            }

            // A connect in any other state is closed without resetting the connection mode and
            // without an error or callback to the controller.
            if(this.manager.bluetoothGatt != null) {
                this.manager.bluetoothGatt.disconnect();
                this.manager.bluetoothGatt.close();
                this.manager.bluetoothGatt = null;
            }

            BluetoothManager.setState(this.manager, 0);
        } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // The raw data handler is told of the disconnect only if the manager had not already
            // gone back to state 0.
            if(BBDeviceController.rawDataMode && this.manager.state != 0) {
                BBDeviceController.rawDataHandler.onDisconnected();
            }

            if(this.manager.bluetoothGatt != null) {
                this.manager.bluetoothGatt.disconnect();
                this.manager.bluetoothGatt.close();
                this.manager.bluetoothGatt = null;
            }

            this.manager.connected = false;
            // Waiters on both locks are released so blocked writers and readers do not hang after
            // the disconnect.
            synchronized(BluetoothManager.writeLock) {
                BluetoothManager.writeLock.notify();
            }

            synchronized(this.manager.responseLock) {
                this.manager.responseLock.notify();
            }

            this.manager.readerThread = null;
            // The state returns to 0 before notifyDisconnected is called, so the manager is
            // already idle when the controller is told.
            BluetoothManager.setState(this.manager, 0);
            this.manager.controller.notifyDisconnected();
        }

    }

    public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onDescriptorRead] gatt: " + gatt + ", descriptor: " + descriptor + ", status: " + status);
    }

    public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onDescriptorWrite] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", descriptor.getUuid(): " + descriptor.getUuid() + ", status: " + status);
        // On API 21 and later a 64-byte MTU may be requested first; startup then continues in
        // onMtuChanged.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && BluetoothManager.requestsLargerMtu(this.manager)) {
            gatt.requestMtu(64);
        } else {
            // The same startup steps run in onMtuChanged, and both copies need to change together.
            BluetoothManager.access$5200(this.manager, 0);
            BluetoothManager.access$5300(this.manager, -1);
            this.manager.writerThread = this.manager.new WriterThread((byte)0);
            this.manager.writerThread.start();
            this.manager.readerThread = this.manager.new ReaderThread((byte)0);
            this.manager.readerThread.start();
            // InitializationTimer reads this flag to resend the command after one second and to
            // give up after five, so it has to be set before the first write.
            BluetoothManager.setInitializing(this.manager, true);
            // The reader and writer threads must be running before this command is sent, so the
            // reply is not missed.
            this.manager.txCharacteristic.setValue(HexUtil.toBytes("5507003F0000000101B8"));
            // This write finishes in onCharacteristicWrite, which wakes any waiters on writeLock.
            gatt.writeCharacteristic(this.manager.txCharacteristic);
        }
    }

    public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        BluetoothManager.log(this.manager, "[connectBTv4] [BluetoothGattCallback] [onMtuChanged] gatt.getDevice().getName(): " + gatt.getDevice().getName() + ", mtu: " + mtu + ", status: " + status);
        // Startup runs here only under the same condition that requested the MTU, whether or not
        // the request succeeded.
        if(BluetoothManager.requestsLargerMtu(this.manager)) {
            BluetoothManager.access$5200(this.manager, 0);
            BluetoothManager.access$5300(this.manager, -1);
            this.manager.writerThread = this.manager.new WriterThread((byte)0);
            this.manager.writerThread.start();
            this.manager.readerThread = this.manager.new ReaderThread((byte)0);
            this.manager.readerThread.start();
            BluetoothManager.setInitializing(this.manager, true);
            this.manager.txCharacteristic.setValue(HexUtil.toBytes("5507003F0000000101B8"));
            gatt.writeCharacteristic(this.manager.txCharacteristic);
        }
    }

    public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
    }

    public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }

    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service;
        // The service, the notify characteristic and its client configuration descriptor are
        // looked up in turn. A missing one gets the same teardown each time: connection mode NONE,
        // a FAIL_TO_START_BT error, the GATT handle closed and state 0.
        if((service = gatt.getService(BluetoothManager.serviceUuid)) == null) {
            BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            this.manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
            if(this.manager.bluetoothGatt != null) {
                this.manager.bluetoothGatt.disconnect();
                this.manager.bluetoothGatt.close();
                this.manager.bluetoothGatt = null;
            }

            BluetoothManager.setState(this.manager, 0);
        } else {
            BluetoothGattCharacteristic characteristic;
            if((characteristic = service.getCharacteristic(BluetoothManager.notifyCharacteristicUuid)) == null) {
                BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                this.manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                if(this.manager.bluetoothGatt != null) {
                    this.manager.bluetoothGatt.disconnect();
                    this.manager.bluetoothGatt.close();
                    this.manager.bluetoothGatt = null;
                }

                BluetoothManager.setState(this.manager, 0);
            } else {
                // After this assignment txCharacteristic is always null, so the write
                // characteristic is always the one used.
                this.manager.txCharacteristic = null;
                if(this.manager.txCharacteristic != null) {
                    this.manager.usesWriteCharacteristic = false;
                } else {
                    this.manager.usesWriteCharacteristic = true;
                    this.manager.txCharacteristic = service.getCharacteristic(BluetoothManager.characteristicUuid);
                }

                BluetoothGattDescriptor descriptor;
                if((descriptor = characteristic.getDescriptor(BluetoothManager.clientConfigDescriptorUuid)) == null) {
                    BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                    this.manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                    if(this.manager.bluetoothGatt != null) {
                        this.manager.bluetoothGatt.disconnect();
                        this.manager.bluetoothGatt.close();
                        this.manager.bluetoothGatt = null;
                    }

                    BluetoothManager.setState(this.manager, 0);
                } else {
                    // Notifications are enabled locally and in the descriptor; the descriptor
                    // write result arrives in onDescriptorWrite.
                    gatt.setCharacteristicNotification(characteristic, true);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // writeDescriptor returns false when the request is not queued, and then
                    // onDescriptorWrite never follows, so setup is abandoned here.
                    if(!gatt.writeDescriptor(descriptor)) {
                        BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
                        this.manager.controller.notifyError(BBDeviceController.Error.FAIL_TO_START_BT, "");
                        if(this.manager.bluetoothGatt != null) {
                            this.manager.bluetoothGatt.disconnect();
                            this.manager.bluetoothGatt.close();
                            this.manager.bluetoothGatt = null;
                        }

                        BluetoothManager.setState(this.manager, 0);
                    }
                }
            }
        }
    }

    /**
     * Started after a failed read on a live link: drops the GATT connection, and
     * onConnectionStateChange then clears up and reports the disconnect.
     */
    static final class GattDisconnector implements Runnable {
        private final GattCallback callback;

        GattDisconnector(GattCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            BluetoothManager.log(this.callback.manager, "[connectBTv4] [BluetoothGattCallback] [onCharacteristicChanged] read failed, disconnecting");
            if(this.callback.manager.bluetoothGatt != null) {
                // Only disconnect is called here. Closing the handle, waking the locks and
                // notifying the controller are left to the STATE_DISCONNECTED branch, and the null
                // check covers a link that closed first.
                this.callback.manager.bluetoothGatt.disconnect();
            }
        }
    }
}
