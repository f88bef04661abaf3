/*
 * Runs on its own thread after the initialization command is first sent and watches the manager's
 * initializing flag, which GattCallback sets to true just before that write. It checks the flag
 * after one second and again after five.
 */
package com.bbpos.bbdevice;

/**
 * Waits for the device's reply to the initialization command, resending it once after one second
 * and giving up after five seconds in total.
 */
final class InitializationTimer implements Runnable {
    private BluetoothManager manager;

    InitializationTimer(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException ignored) {
            ;
        }

        // Resend the initialization command if the device has not answered yet
        if(this.manager.initializing) {
            // The resend goes through BluetoothManager.write, not through a direct characteristic
            // write as the first send does.
            BluetoothManager.write(this.manager, HexUtil.toBytes("5507003F0000000101B8"));
        }

        try {
            // An interrupt during either sleep only shortens the wait; both checks still run.
            Thread.sleep(4000L);
        } catch (Exception ignored) {
            ;
        }

        // Still initializing after five seconds, so the connection is dropped and an error is
        // posted.
        if(this.manager.initializing) {
            BluetoothManager.log(this.manager, "[initialize] Initialization take too long. Stop");
            BBDeviceController.setConnectionMode(BBDeviceController.ConnectionModeInternal.NONE);
            this.manager.notifyListeners(BBDeviceController.NotifyID.NotifyOnError);
            this.manager.connectedDevice = null;
        }

    }
}
