package com.bbpos.bbdevice;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.DebugLogger;
import com.bbpos.bbdevice001.DeviceCallback;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.util.Hashtable;

/**
 * Central controller for one card reader link. Every field is static, so all instances share one
 * connection state and one set of helpers.
 */
public class BBDeviceController {

    protected enum NotifyID {
        NotifyOnBTv2Disconnected,
        NotifyOnError,
    }

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB,
    }

    private static Context context;
    protected static BBDeviceController instance;

    private static ResponseProcessor commandQueue;
    protected static byte commandHeader;

    private static BluetoothHelper bluetoothHelper;
    private static AudioDeviceReceiver audioReceiver;

    /**
     * Device handler, only used in bbdevice mode.
     */
    protected static DeviceCallback activeDeviceHandler = null;
    protected static AudioController audioController = null;

    /**
     * When true, reads, writes and disconnects go through activeDeviceHandler instead of
     * commandQueue, so activeDeviceHandler must be set before this flag is turned on.
     */
    protected static boolean isBbDeviceMode = false;

    // Only one connection mode can be active at a time.
    private static ConnectionModeInternal connectionMode;

    /**
     * Set to true only when the start command is sent from internalFunction4.
     */
    private static boolean bluetoothReady = false;

    /**
     * Stops Bluetooth scanning. Only valid while no connection mode is active.
     */
    public void stopBTScan() {
        Logger.info("[BBDeviceController] [stopBTScan]");

        // The Bluetooth permission is checked before the location permission, so a caller missing
        // both sees only BLUETOOTH_PERMISSION_DENIED.
        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if(!checkLocationPermission()) {
            onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
            return;
        }

        // Stopping a scan is allowed only while no link is active. In every other mode, scanning
        // was already stopped when the link was made.
        if (connectionMode == ConnectionModeInternal.NONE) {
            stopScan();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                    context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop scan because scan is not started. Current connection mode is USB");
        }
    }

    /**
     * Stops the helper's scan first, then reports the stop to listeners through onBTScanStopped2.
     */
    private void stopScan() {
        bluetoothHelper.stopScan();
        onBTScanStopped2();
    }

    /**
     * Connects bluetooth.
     *
     * @param bluetoothDevice	Contains identifying information about the device
     */
    public void connectBT(BluetoothDevice bluetoothDevice) {
        Logger.info("[BBDeviceController] [connectBT] bluetoothDevice : " + DeviceEnumMapper.describe(bluetoothDevice));
        Logger.info("[BBDeviceController] [connectBT] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);

        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            // Any running scan is stopped before connecting, whichever transport is chosen below.
            bluetoothHelper.stopScan();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }

            // LE device types can be read only on API 18 and above with BLE hardware. Otherwise
            // the device is always treated as classic.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_CLASSIC) { // classic bluetooth
                    connectBTv2(bluetoothDevice);
                } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    // An LE device that is also bonded as a classic device connects over classic
                    // Bluetooth. BLE is used only when no bonded match exists.
                    BluetoothDevice matchedBluetoothDevice = bluetoothHelper.findBondedDevice(bluetoothDevice);
                    if (matchedBluetoothDevice == null) { // no matching device, use bluetooth low energy
                        connectBLE(bluetoothDevice);
                    } else { // matching device found, use classic bluetooth
                        connectBTv2(matchedBluetoothDevice);
                    }
                } else if (bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) // dual mode
                    connectBTv2(bluetoothDevice);
                else {
                    connectBTv2(bluetoothDevice); // fall to classic
                }
            } else
                connectBTv2(bluetoothDevice); // fall to classic
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
        }
    }

    /**
     * The mode is set to BLUETOOTH_2 before the connect starts. A second connect made while the
     * first is pending is therefore rejected here, not started twice.
     */
    private void connectBTv2(BluetoothDevice bluetoothDevice) {
        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
            bluetoothHelper.connectClassic(bluetoothDevice);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 again while bluetooth is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start BTv2 while USB is connected");
        }
    }

    /*
	 * for internal use. do not call this function directly.
	 */
    public void internalFunction1(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
        Logger.debug("[BBDeviceController] [internalFunction1] " + "bluetoothDevice : " + bluetoothDevice + ", bluetoothSocket : " + bluetoothSocket);

        if (connectionMode == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_2);
            bluetoothHelper.connectSocket(bluetoothDevice, bluetoothSocket);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth again while bluetooth is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth while USB is connected");
        }
    }

    /**
     * Disconnects bluetooth connection.
     */
    public void disconnectBT() {
        Logger.info("[BBDeviceController] [disconnectBT]");

        if(!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        // Only BLUETOOTH_2 and BLUETOOTH_4 lead to a disconnect. NONE falls to the final branch
        // and reports COMM_LINK_UNINITIALIZED.
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            disconnectBTv2();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                disconnectBLE();
            }
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            // invalid function
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth because bluetooth is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth because bluetooth is not connected.");
    }

    private void disconnectBTv2() {
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            // In bbdevice mode, reading is stopped before the handler is closed, so no read is
            // left running on a closed link.
            if (BBDeviceController.isBbDeviceMode) {
                activeDeviceHandler.stopReading();
                activeDeviceHandler.close();
            }
            // Listeners are told about the disconnect while the mode is still BLUETOOTH_2. The
            // mode becomes NONE only afterwards.
            bluetoothHelper.notifyListeners(NotifyID.NotifyOnBTv2Disconnected);
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop BTv2 because blutooth 2.0 is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop BTv2 because blutooth 2.0 is not connected.");
    }

    @Deprecated
    private void connectBLE(BluetoothDevice bluetoothDevice) {
        if (connectionMode == ConnectionModeInternal.NONE) {
            // BLE needs API 18 or above and the BLE system feature. If either is missing, the call
            // fails with BTV4_NOT_SUPPORTED and the mode stays NONE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            // The mode is set before the GATT setup, which blocks a second connect while this one
            // is pending. prepareGatt runs before connectGatt.
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
            bluetoothHelper.prepareGatt();
            bluetoothHelper.connectGatt(bluetoothDevice);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
        }
    }

    /*
     * for internal use. do not call this function directly.
     */
    public void internalFunction2(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream myPipedInputStream, Object lock) {
        Logger.debug("[BBDeviceController] [internalFunction2] " + "bluetoothGatt : " + bluetoothGatt + ", bluetoothGattCharacteristic : " + bluetoothGattCharacteristic
                + ", myPipedInputStream : " + myPipedInputStream + ", lock : " + lock);

        if (connectionMode == ConnectionModeInternal.NONE) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            setConnectionMode(ConnectionModeInternal.BLUETOOTH_4);
            bluetoothHelper.connectGatt(bluetoothGatt, bluetoothGattCharacteristic, myPipedInputStream, lock);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy again while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot connect bluetooth low energy while USB is connected");
        }
    }

    /*
     * for internal use. do not call this function directly.
     */
    public void internalFunction3(final String data) {
        Logger.debug("[BBDeviceController] [internalFunction3] " + "command : " + data);

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioController.sendAudioCommand(data);
            return;
        }

        if (BBDeviceController.isBbDeviceMode) {
            activeDeviceHandler.sendRawCommand(data);
            return;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            if(!audioReceiver.isHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
        }

        // Null and empty input are both rejected with INPUT_INVALID before any hex parsing.
        if (data == null
                || data.equals("")
                ) {
            onError(Error.INPUT_INVALID, "");
            return;
        }
        if (!DeviceEnumMapper.isValidHex(data)) {
            onError(Error.INPUT_INVALID, "Invalid HEX string");
            return;
        }

        // command payload: header byte followed by the decoded hex bytes
        ByteArrayOutputStream data2 = new ByteArrayOutputStream();
        data2.write(commandHeader);
        byte[] data3 = HexUtil.toBytes(data);
        data2.write(data3, 0, data3.length);
        DeviceCommand command = new DeviceCommand((byte) 0x90, data2.toByteArray());
        boolean suc = sendCommand(command);
        // A false result from sendCommand is reported as DEVICE_BUSY. The command is not retried.
        if (!suc){
            onError(Error.DEVICE_BUSY,"");
        }
    }

    /*
     * for internal use. Starts the audio controller, starts reading in bbdevice mode,
     * or otherwise resets the response queue and sends the start command to the device.
     */
    public void internalFunction4() {
        Logger.debug("[BBDeviceController] [internalFunction4]");

        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            audioController.start();
            return;
        }

        if (BBDeviceController.isBbDeviceMode) {
            activeDeviceHandler.startReading();
            return;
        }

        if (connectionMode == ConnectionModeInternal.AUDIO) {
            if(!audioReceiver.isHeadsetPlugged()) {
                onNoAudioDeviceDetected();
                return;
            }
        }

        // The response queue is cleared before the start command goes out, so replies left from an
        // earlier session are not matched to this one.
        commandQueue.reset();
        bluetoothReady = true;
        // The start command carries commandHeader as its only payload byte. Its send result is not
        // checked.
        DeviceCommand command = new DeviceCommand((byte) 0x08, new byte[]{ commandHeader });
        sendCommand(command);
    }

    @Deprecated
    private void disconnectBLE() {
        if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            // This check comes before any teardown. If it fails, the mode stays BLUETOOTH_4 and
            // the GATT stays open.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                    || !(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))) {
                onError(Error.BTV4_NOT_SUPPORTED, "");
                return;
            }
            // In bbdevice mode, reading is stopped and the handler is disconnected before the GATT
            // is closed.
            if (isBbDeviceMode) {
                activeDeviceHandler.stopReading();
                activeDeviceHandler.disconnect();
            }
            // The GATT is closed before the mode returns to NONE, so a new connect cannot start
            // while it is still open.
            bluetoothHelper.closeGatt();
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected. Current connection mode is USB");
        } else
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot disconnect bluetooth low energy because blutooth low energy is not connected.");
    }

    /* AUDIO ONLY */
    /**
     * Enables or disables audio device detection.
     *
     * @param detectDeviceChange	boolean
     */
    public void setDetectAudioDevicePlugged(boolean detectDeviceChange) {
        Logger.info("[BBDeviceController] [setDetectAudioDevicePlugged] detectDeviceChange : " + detectDeviceChange);
        audioController.setDetectPlugged(detectDeviceChange);
    }

    /**
     * Returns whether or not audio device detection is enabled.
     *
     * @return boolean
     */
    public boolean getDetectAudioDevicePlugged() {
        boolean result = audioController.isDetectPlugged();
        Logger.info("[BBDeviceController] [getDetectAudioDevicePlugged] result : " + result);
        return result;
    }

    /**
     * Parses device formatted Tag-Length-Value String into
     * a Map with the Tag and Value.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Logger.info("[BBDeviceController] [decodeTlv] tlv : " + tlv);
        return TlvParser.parse(tlv);
    }

    /**
     * Returns a TLV-formatted String from a Map.
     */
    public static String encodeTlv(Hashtable<String, String> data) {
        Logger.info("[BBDeviceController] [encodeTlv] data : " + data);
        return DeviceCallback.encodeTlv(data);
    }

    /**
     * Switches both the local Logger and the DebugLogger together, so both logs are always on or
     * off at the same time. The log line above runs before the new setting takes effect.
     */
    public static void setDebugLogEnabled(boolean isEnabled) {
        Logger.info("[BBDeviceController] [setDebugLogEnabled] isEnabled : " + isEnabled);
        Logger.setEnabled(isEnabled, instance);

        DebugLogger.setLogEnabled(isEnabled);
    }

    public static boolean isDebugLogEnabled(){
        boolean result = Logger.isDebugLogEnabled();
        Logger.info("[BBDeviceController] [isDebugLogEnabled] result : " + result);
        return result;
    }

    /**
     * Location permission is checked only on API 23 and above. There, either coarse or fine
     * location is enough. Below API 23, it always returns true.
     */
    protected boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }

        }
        return true;
    }

    /**
     * Both BLUETOOTH and BLUETOOTH_ADMIN must be granted. Either one alone returns false.
     */
    protected boolean checkBluetoothPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * to check whether audio record permission is granted
     */
    protected boolean checkRecordAudioPermission() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * to check whether BBPOS permission is granted
     */
    protected boolean checkBbposPermission() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            return true;
        }
        if (ContextCompat.checkSelfPermission(context, "android.permission.BBPOS") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }
}
