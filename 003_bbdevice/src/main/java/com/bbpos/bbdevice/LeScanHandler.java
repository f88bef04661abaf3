/*
 * Handles each advertisement seen during a scan, working with shared manager state. Advertising
 * records are parsed first, and a matching manufacturer record rejects the device outright.
 * scannedDevices then holds name-matched devices by address, while foundDevices holds one device
 * per display name and is passed whole to the controller while the state is 1 or 2. LeScanStarter
 * clears scannedDevices before each scan, so the address check applies within one scan only.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Handles each BLE advertisement: filters out devices with a specific manufacturer record, keeps
 * the first sighting per address, and reports name matches once per display name.
 */
final class LeScanHandler implements BluetoothAdapter.LeScanCallback {
    private BluetoothManager manager;

    LeScanHandler(BluetoothManager manager) {
        this.manager = manager;
    }

    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BluetoothManager.log(this.manager, "[scanBTv4] [onLeScan] bluetoothDevice : " + device + ", rssi : " + rssi + ", bluetoothDevice.getName() : " + device.getName());
        List<BluetoothManager.AdvertisingRecord> records;
        // If parse returns null, no record filtering happens and the device goes on to the name
        // checks.
        if((records = BluetoothManager.AdvertisingRecord.parse(scanRecord)) != null) {
            for(int i = 0; i < records.size(); ++i) {
                BluetoothManager.log(this.manager, "[scanBTv4] [onLeScan] records(" + i + ").type : " + records.get(i).type + ", records(" + i + ").length : " + records.get(i).length + ", records(" + i + ").data : " + HexUtil.toHexString(records.get(i).data));
                // Skip devices that carry this manufacturer-specific record
                if(records.get(i).type == -1 && records.get(i).length == 14 && records.get(i).data[2] == 50) {
                    return;
                }
            }
        }

        boolean isNewDevice;
        // scannedDevices is keyed by address, so repeat advertisements from the same device are
        // ignored.
        if(this.manager.scannedDevices == null) {
            this.manager.scannedDevices = new ArrayList<>();
            isNewDevice = true;
        } else {
            isNewDevice = true;

            // A device is added to scannedDevices only after its name matches a filter. A device
            // that does not match is checked again on every advertisement, so one whose name shows
            // up later can still be picked up.
            for(int i = 0; i < this.manager.scannedDevices.size(); ++i) {
                if(this.manager.scannedDevices.get(i).getAddress().equals(device.getAddress())) {
                    isNewDevice = false;
                    break;
                }
            }
        }

        if(isNewDevice) {
            // With an empty deviceNameFilters array, no device is ever added or reported.
            for(int i = 0; i < this.manager.deviceNameFilters.length; ++i) {
                // Matching is a case-insensitive substring test; devices with no name never match.
                // The loop stops at the first matching filter, so a device is added once.
                if(device != null && device.getName() != null && device.getName().toLowerCase(Locale.ENGLISH).contains(this.manager.deviceNameFilters[i].toLowerCase(Locale.ENGLISH))) {
                    this.manager.scannedDevices.add(device);
                    String name;
                    // Dropping a trailing "-LE" makes "X-LE" and "X" share a name, so only the
                    // first of the two is reported.
                    if((name = device.getName()).endsWith("-LE")) {
                        // Example: a device named "WP1" stored first, followed by "WP1-LE", gives
                        // "WP1" here, which matches, so the second is not reported. If "WP1-LE" is
                        // stored first, a later "WP1" is compared with "WP1-LE" and does not
                        // match, so both are reported.
                        name = name.substring(0, name.length() - 3);
                    }

                    int nameMatched;
                    if(this.manager.foundDevices == null) {
                        this.manager.foundDevices = new ArrayList<>();
                        nameMatched = 0;
                    } else {
                        nameMatched = 0;

                        for(int j = 0; j < this.manager.foundDevices.size(); ++j) {
                            // Names are compared ignoring case against the stored device's full
                            // name, which may still end in "-LE".
                            if(this.manager.foundDevices.get(j).getName().equalsIgnoreCase(name)) {
                                nameMatched = 1;
                                break;
                            }
                        }
                    }

                    // nameMatched is used as a flag: 0 means no earlier device shares this name.
                    if(nameMatched == 0) {
                        this.manager.foundDevices.add(device);
                        // Listeners are notified only while in scanning states 1 or 2, and receive
                        // the whole list each time.
                        if(this.manager.state == 2 || this.manager.state == 1) {
                            this.manager.controller.notifyDevicesFound(this.manager.foundDevices);
                        }
                    }
                    break;
                }
            }
        }

    }
}
