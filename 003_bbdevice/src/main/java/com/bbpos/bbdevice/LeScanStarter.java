/*
 * Moves the manager to scanning state 2 and installs the name filters that LeScanHandler applies.
 * If the adapter is off, it turns the adapter on and waits. It then pauses one second, clears
 * scannedDevices and starts the scan with manager.leScanCallback. A ScanTimeoutThread is then
 * started with the timeout given to the constructor.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;

/**
 * Starts a BLE scan on a background thread, turning the adapter on first if needed.
 */
final class LeScanStarter implements Runnable {
    private final String[] deviceNames;
    private final int scanTimeout;
    private BluetoothManager manager;

    LeScanStarter(BluetoothManager manager, String[] deviceNames, int scanTimeout) {
        this.manager = manager;
        this.deviceNames = deviceNames;
        this.scanTimeout = scanTimeout;
    }

    @Override
    public final void run() {
        // The state is set first so that devices found once scanning starts are passed to the
        // controller, which LeScanHandler does only in state 1 or 2.
        BluetoothManager.setState(this.manager, 2);
        this.manager.deviceNameFilters = this.deviceNames;
        if(!this.manager.bluetoothAdapter.isEnabled()) {
            // If enable returns false, the wait is skipped and the scan is attempted anyway.
            boolean requested = this.manager.bluetoothAdapter.enable();
            boolean turningOn = false;

            // Waits until the adapter reports enabled, and stops waiting if turning it on falls back to off.
            while(requested && !this.manager.bluetoothAdapter.isEnabled()) {
                int state = this.manager.bluetoothAdapter.getState();
                if(state == BluetoothAdapter.STATE_TURNING_ON) {
                    turningOn = true;
                } else if(turningOn && (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)) {
                    break;
                }
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                    ;
                }
            }
        }

        try {
            // This one-second pause always runs, even when the adapter was already on.
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
            ;
        }

        // Clearing scannedDevices before starting the scan lets devices seen in an earlier scan be
        // reported again.
        this.manager.scannedDevices = new ArrayList<>();
        this.manager.bluetoothAdapter.startLeScan(this.manager.leScanCallback);
        // The timeout thread starts only after startLeScan has been called, so the timeout is
        // counted from the start of the scan.
        this.manager.scanTimeoutThread = this.manager.new ScanTimeoutThread(this.scanTimeout, (byte)0);
        this.manager.scanTimeoutThread.start();
    }
}
