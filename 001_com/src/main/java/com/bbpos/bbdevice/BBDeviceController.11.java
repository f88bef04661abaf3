package com.bbpos.bbdevice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;

import com.bbpos.bb03z.AudioHandler;
import com.bbpos.bbdevice001.DeviceHandler;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

public class BBDeviceController {

    protected enum ConnectionState {
        IDLE,
        CONNECTING,
        DISCONNECTING,
        CONNECTED
    }

    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }

    /**
     * Connection mode as reported to callers. Bluetooth 2.0 and Bluetooth low energy are both reported as BLUETOOTH.
     */
    public enum ConnectionMode {
        NONE,
        AUDIO,
        BLUETOOTH,
        SERIAL,
        USB
    }

    private static ConnectionModeInternal connectionMode;
    protected static AudioHandler audioDevice = null;
    private static Context context = null;
    private static BluetoothHelper bluetoothHelper = null;
    protected static BBDeviceController instance;
    protected static DeviceHandler activeDeviceHandler = null;
    static ControllerEventRelay audioCallback = null;
    protected static byte[] pendingData = null;

    /**
     * Gets the current connection mode.
     *
     * @return      the current connection mode
     *
     * @see         BBDeviceController.ConnectionMode BBDeviceController.ConnectionMode
     */
    public ConnectionMode getConnectionMode() {
        ConnectionMode result = ConnectionMode.NONE;

        // Both Bluetooth variants map to one public BLUETOOTH value. If connectionMode is still
        // null, no branch matches and NONE is returned.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            result = ConnectionMode.AUDIO;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
            result = ConnectionMode.BLUETOOTH;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
            result = ConnectionMode.NONE;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
            result = ConnectionMode.SERIAL;
        } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
            result = ConnectionMode.USB;
        } else {
            result = ConnectionMode.NONE;
        }
        Logger.debug("[BBDeviceController] [getConnectionMode] result : " + result);

        return result;
    }

    protected ConnectionModeInternal getConnectionModeInternal() {
        return connectionMode;
    }

    /**
     * Returns the command to print a black and white image.
     * The input image is printed as 1-bit bitmap and the threshold is used to determine whether to print black or white pixels.
     * Returns null if the image is wider than 384 pixels.
     *
     * @param		bitmap				Bitmap
     * @param		threshold			integer
     */
    public static byte[] getImageCommand(Bitmap bitmap, int threshold) {
        Logger.debug("[BBDeviceController] [getImageCommand] bitmap : " + bitmap + ", threshold : " + threshold);

        // Wider images are rejected rather than cropped. The same 384 limit applies to barcode
        // module counts below.
        if (bitmap.getWidth() > 384) {
            return null;
        }

        // create run-length based command
        int count = 0;
        ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();
        // One byte per pixel, 1 for black, row-major; this array feeds the raw encoding built
        // after the run-length one.
        byte[] unpackedData = new byte[bitmap.getWidth() * bitmap.getHeight()];
        for (int i=0; i<bitmap.getHeight(); i++) {
            // Each row is encoded on its own, starting from white; runs never carry over from one
            // row to the next.
            boolean isBlack = false; // 0 - white, 1 - black

            byte[] head = HexUtil.hexToBytes("1B2A43"); // ESC * C
            cmdStream.write(head, 0, head.length);
            // Width goes out little-endian, low byte first. The 384-pixel cap means the high byte
            // is only ever 0 or 1.
            cmdStream.write((byte)bitmap.getWidth());
            cmdStream.write((byte)(bitmap.getWidth() >> 8));

            for (int j=0; j<bitmap.getWidth(); j++) {
                int pixel = bitmap.getPixel(j, i);
                int alpha = (pixel >> 24) & 0xff;
                int red = (pixel >> 16) & 0xff;
                int green = (pixel >> 8) & 0xff;
                int blue = pixel & 0xff;
                int value = (red + green + blue) / 3;

                // A pixel prints black only if it is mostly opaque (alpha at least 50) and its
                // grey level, the plain mean of R, G and B, is below threshold. Transparent pixels
                // are always white, so a threshold of 0 gives an all-white image.
                if (alpha >= 50 && value < threshold) {
                    unpackedData[j + i * bitmap.getWidth()] = (byte)1;

                    if (isBlack) {
                        count++;

                        // A run count is written as one byte, so a run longer than 255 is split:
                        // 0xff for 255 pixels of the current colour, then 0x00 as an empty run of
                        // the other colour, so colours still alternate. Example: 300 black pixels
                        // become ff 00 2d.
                        if (count > 255) {
                            cmdStream.write(0xff);
                            cmdStream.write(0x00);
                            count -= 255;
                        }
                    } else {
                        isBlack = true;

                        // The run written here belongs to the previous colour. On the first pixel
                        // of a row that starts black, count is 0, so a zero-length white run is
                        // written and every row always starts with a white run.
                        cmdStream.write((byte)count);
                        count = 0;
                        count++;
                    }
                } else {
                    unpackedData[j + i * bitmap.getWidth()] = (byte)0;

                    if (!isBlack) {
                        count++;

                        if (count > 255) {
                            cmdStream.write(0xff);
                            cmdStream.write(0x00);
                            count -= 255;
                        }
                    } else {
                        isBlack = false;

                        cmdStream.write((byte)count);
                        count = 0;
                        count++;
                    }
                }
            }

            // Writes the last run of the row. Count is at least 1 here whenever the row has
            // pixels, and it is reset so the next row starts clean.
            if (count > 0) {
                cmdStream.write((byte)count);
                count = 0;
            }
            cmdStream.write(10);
        }
        byte[] rleCommand = cmdStream.toByteArray();

        // create raw command
        byte[] packedData = new byte[bitmap.getWidth() * (int)Math.ceil(bitmap.getHeight() / 8.0)];
        // Column-major packing: each output byte holds 8 vertically adjacent pixels of one column,
        // top pixel in bit 7. Example: width 10, height 20 gives ceil(20/8)=3 bands of 10 bytes,
        // 30 bytes in all; the last band uses only its top 4 bits.
        for (int i=0; i<bitmap.getWidth(); i++) {
            for (int j=0; j<(int)Math.ceil(bitmap.getHeight() / 8.0); j++) {
                for (int k=0; k<8; k++) {
                    // The last band can run past the image height when the height is not a
                    // multiple of 8; those rows stay 0 (white) and must not be read from
                    // unpackedData.
                    if (j*8+k < bitmap.getHeight()) {
                        packedData[i + j * bitmap.getWidth()] |= (unpackedData[i + (j*8+k) * bitmap.getWidth()] << 7-k);
                    }
                }
            }
        }
        cmdStream.reset();
        for (int i=0; i<(packedData.length/bitmap.getWidth()); i++) {
            byte[] head = HexUtil.hexToBytes("1B2A00"); // ESC * 0
            cmdStream.write(head, 0, head.length);
            cmdStream.write((byte)bitmap.getWidth());
            cmdStream.write((byte)(bitmap.getWidth() >> 8));
            byte[] rowData = new byte[bitmap.getWidth()];
            System.arraycopy(packedData, i * bitmap.getWidth(), rowData, 0, rowData.length);
            cmdStream.write(rowData, 0, rowData.length);
            cmdStream.write(10);
        }
        byte[] rawCommand = cmdStream.toByteArray();

        // return a smaller one
        if (rleCommand.length < rawCommand.length) {
            return rleCommand;
        } else {
            return rawCommand;
        }
    }

    /**
     * Returns the print barcode command for a Code 39 or Code 128 barcode, or null if the data is invalid.
     *
     * @param		barcodeData              Hashtable&lt;String, String&gt; barcodeData
     */
    public static byte[] getBarcodeCommand(Hashtable<String, String> barcodeData) {
        Logger.debug("[BBDeviceController] [getBarcodeCommand] barcodeData : " + barcodeData);
        String barcodeDataString = barcodeData.get("barcodeDataString");
        String barcodeHeightString = barcodeData.get("barcodeHeight");
        String barcodeType = barcodeData.get("barcodeType");
        // All three keys are required; an empty data string or a height that is not an integer
        // also gives null rather than an exception.
        if (barcodeDataString == null || barcodeHeightString == null || barcodeType == null) {
            return null;
        }
        if (barcodeDataString.equals("")) {
            return null;
        }
        int barcodeHeight = 0;
        try {
            barcodeHeight = Integer.parseInt(barcodeHeightString);
        } catch (Exception e) {
            return null;
        }
        String binBarcode = "";

        // Only the types "39" and "128" are handled; any other value gives null.
        if (barcodeType.equals("39")) {
            // Fixed start pattern; the stop pattern is added after the data. Each character is a
            // bit string where 1 is a black module and 0 a white one.
            binBarcode = "1001011011010";
            String bin = "";
            for (int i=0; i<barcodeDataString.length(); i++) {
                char ch = barcodeDataString.charAt(i);
                if (!BarcodeTables.code39Index.containsKey(ch)) {
                    // character is not in table, error
                    return null;
                } else {
                    int num = BarcodeTables.code39Index.get(ch);
                    bin = BarcodeTables.code39Patterns[num];
                    // A narrow "0" space separates each Code 39 character from the next; the start
                    // pattern above already ends with its own gap.
                    binBarcode += (bin + "0");
                }
            }
            bin = "100101101101";
            binBarcode += bin;

            // The full bit string, start and stop included, must fit within the 384-dot print
            // width, or null is returned; long data is rejected, not shortened.
            if (binBarcode.length() > 384) {
                return null;
            }

            return BarcodeEncoder.toCommand(binBarcode, barcodeHeight);
        } else if (barcodeType.equals("128")) {
            binBarcode = "11010010000";
            String bin = "";
            // The Code 128 checksum starts with the value of the Start B symbol and adds each
            // symbol value times its 1-based position, then takes the result mod 103. Example: "A"
            // has value 33, so (104 + 33*1) % 103 = 34.
            int checksum = 104; // start code value of Code 128
            for (int i=0; i<barcodeDataString.length(); i++) {
                char ch = barcodeDataString.charAt(i);
                if (!BarcodeTables.code128Index.containsKey(ch)) {
                    // character is not in table, error
                    return null;
                } else {
                    int num = BarcodeTables.code128Index.get(ch);
                    bin = BarcodeTables.code128Patterns[num];
                    binBarcode += bin;
                    // The weight is i+1 because the start symbol has weight 0 and data symbols
                    // count from position 1.
                    checksum += num * (i+1);
                }
            }
            checksum %= 103;
            binBarcode += BarcodeTables.code128Patterns[checksum];
            binBarcode += "1100011101011";

            if (binBarcode.length() > 384) {
                return null;
            }
            return BarcodeEncoder.toCommand(binBarcode, barcodeHeight);
        } else {
            // other barcode type
            return null;
        }
    }

    /**
     * Returns the command to print any string that is in unicode format.
     *
     * @param		s                String in unicode format
     */
    public static byte[] getUnicodeCommand(String s) {
        Logger.debug("[BBDeviceController] [getUnicodeCommand] s : " + s);

        // A null string gives an empty array, not a command with a zero length, so nothing at all
        // is sent.
        if (s == null) {
            return new byte[0];
        }

        // Normalised before encoding, so the payload length comes from the normalised string, not
        // the caller's.
        s = TextNormalizer.normalize(s);

        // Each UTF-16 char becomes two bytes, big-endian. A character outside the BMP is sent as
        // its two surrogate chars, i.e. four bytes.
        byte[] bytesUnicode = new byte[s.length() * 2];
        for (int i=0; i<s.length(); i++) {
            char ch = s.charAt(i);
            bytesUnicode[i * 2] = (byte)((ch >> 8) & 0xff);
            bytesUnicode[i * 2 + 1] = (byte)(ch & 0xff);
        }

        byte[] bytes = new byte[bytesUnicode.length + 4];
        bytes[0] = (byte)0x1C;
        bytes[1] = (byte)0x55;
        // The payload length follows the 1C 55 header little-endian, low byte first, in bytes, not
        // characters. It is cut to 16 bits, so a payload longer than 65535 bytes has a wrong
        // length field.
        bytes[2] = (byte)(bytesUnicode.length & 0xff);
        bytes[3] = (byte)((bytesUnicode.length >> 8) & 0xff);
        System.arraycopy(bytesUnicode, 0, bytes, 4, bytesUnicode.length);

        return bytes;
    }

    /**
     * <p><strong>SERIAL</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with SERIAL.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startSerial() {
        Logger.debug("[BBDeviceController] [startSerial]");
        Logger.debug("[BBDeviceController] [startSerial] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        // The permission check runs before the mode check, so a missing permission is reported
        // even when the mode would also be wrong.
        if (!checkBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            // The mode is set before the connection starts, so a repeated call during start-up
            // hits the SERIAL branch and gets an error.
            setConnectionMode(ConnectionModeInternal.SERIAL);
            startConnection();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start serial again while serial is connected");
        }
    }

    /**
     * <p><strong>SERIAL</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is SERIAL, stop SERIAL.</li>
     * <li>If {@link #connectionMode} is not SERIAL, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopSerial() {
        Logger.debug("[BBDeviceController] [stopSerial]");
        if (!checkBbposPermission()) {
            onError(Error.SERIAL_PERMISSION_DENIED, "android.permission.BBPOS is required");
            return;
        }
        if (connectionMode == ConnectionModeInternal.SERIAL) {
            if(activeDeviceHandler != null) {
                activeDeviceHandler.stopSerial();
            }
            // The mode returns to NONE even when there is no active handler, so a later
            // startSerial is allowed.
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop serial because serial is not connected. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop serial because serial is not connected.");
        }
    }

    /**
     * <p><strong>AUDIO</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with AUDIO.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startAudio() {
        Logger.debug("[BBDeviceController] [startAudio]");
        Logger.debug("[BBDeviceController] [startAudio] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        if (!checkRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            // The mode is claimed before the relay and handler are made. Both are created once and
            // kept in static fields, so later starts reuse the first context and callback.
            setConnectionMode(ConnectionModeInternal.AUDIO);

            if (audioCallback == null) {
                audioCallback = new ControllerEventRelay(instance);
            }
            if (audioDevice == null) {
                audioDevice = AudioHandler.getInstance(context, audioCallback);
            }

            audioDevice.startAudio();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio again while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start audio while USB is connected");
        }
    }

    /**
     * <p><strong>AUDIO</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is AUDIO, stop AUDIO.</li>
     * <li>If {@link #connectionMode} is not AUDIO, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopAudio() {
        Logger.debug("[BBDeviceController] [stopAudio]");
        if (!checkRecordAudioPermission()) {
            onError(Error.AUDIO_PERMISSION_DENIED, "android.permission.RECORD_AUDIO is required");
            return;
        }
        if (connectionMode == ConnectionModeInternal.AUDIO) {
            // The session is reset before audio stops; the mode goes back to NONE only after both
            // calls return.
            audioDevice.resetSession();
            audioDevice.stopAudio();
            setConnectionMode(ConnectionModeInternal.NONE);
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop audio because audio is not started. Current connection mode is USB");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop audio because audio is not started.");
        }
    }

    /**
     * <p><strong>USB</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start with USB.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void startUsb() {
        Logger.debug("[BBDeviceController] [startUsb]");
        Logger.debug("[BBDeviceController] [startUsb] " + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.VERSION.RELEASE);
        // USB host needs API 15 or later and the USB host feature. This check comes before any
        // mode check, so unsupported devices always get USB_NOT_SUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            onError(Error.USB_NOT_SUPPORTED, "");
        } else if (getConnectionModeInternal() == ConnectionModeInternal.NONE) {
            setConnectionMode(ConnectionModeInternal.USB);
            // State becomes CONNECTING before the connection is stopped and started again, so a
            // stopUsb call in this window is refused below.
            setConnectionState(ConnectionState.CONNECTING);
            // Clears any buffered bytes from an earlier session before the new link starts.
            pendingData = new byte[0];

            stopConnection();
            startConnection();
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB again while USB is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start USB while serial is connected");
        }
    }

    /**
     * <p><strong>USB</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is USB, stop USB.</li>
     * <li>If {@link #connectionMode} is not USB, an error is reported through onError.</li>
     * </ul>
     *
     */
    public void stopUsb() {
        Logger.debug("[BBDeviceController] [stopUsb]");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 || !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            onError(Error.USB_NOT_SUPPORTED, "");
        } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
            // Stopping during CONNECTING is refused. In other states the mode is not reset here,
            // so stopConnection is the only thing that tears the link down.
            if (getConnectionState() == ConnectionState.CONNECTING) {
                onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is connecting.");
            } else {
                stopConnection();
            }
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is audio");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth 2.0");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is bluetooth low energy");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot stop USB because USB is not connected. Current connection mode is serial");
        } else if (connectionMode == ConnectionModeInternal.NONE) {
            onError(Error.COMM_LINK_UNINITIALIZED, "Cannot stop USB because USB is not connected.");
        }
    }

    /**
     * <p><strong>BLUETOOTH</strong></p>
     * <ul>
     * <li>If {@link #connectionMode} is NONE, start Bluetooth scan for the devices with the specified device name prefix.</li>
     * <li>If {@link #connectionMode} is not NONE, an error is reported through onError.</li>
     * </ul>
     *
     * @param		scanTimeout			Bluetooth scan timeout. Negative values are treated as 0.
     */
    public void startBTScan(String[] deviceNames, int scanTimeout) {
        Logger.debug("[BBDeviceController] [startBTScan] deviceNamePrefix : " + Arrays.toString(deviceNames) + ", scanTimeout : " + scanTimeout);
        if (!checkBluetoothPermission()) {
            onError(Error.BLUETOOTH_PERMISSION_DENIED, "android.permission.BLUETOOTH and android.permission.BLUETOOTH_ADMIN are required");
            return;
        }

        if (!checkLocationPermission()) {
            onError(Error.BLUETOOTH_LOCATION_PERMISSION_DENIED, "android.permission.ACCESS_COARSE_LOCATION or android.permission.ACCESS_FINE_LOCATION is required");
            return;
        }

        if (connectionMode == ConnectionModeInternal.NONE) {
            // A negative timeout is clamped to 0. The value is then passed to the helper, and what
            // 0 means is decided there.
            if (scanTimeout < 0) {
                scanTimeout = 0;
            }

            // Only the classic Bluetooth scan starts here; the low energy feature check that
            // follows does nothing.
            scanBluetoothV2(deviceNames, scanTimeout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            }

            return;
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot start scan while USB is connected");
        }
    }

    private void scanBluetoothV2(String[] deviceNames, int scanTimeout) {
        // The mode is checked again here, so this helper rejects calls made while any connection
        // mode other than NONE is active.
        if (connectionMode == ConnectionModeInternal.NONE) {
            bluetoothHelper.startScan(deviceNames, scanTimeout);
        } else if (connectionMode == ConnectionModeInternal.AUDIO) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while audio is started");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth 2.0 is connected");
        } else if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while bluetooth low energy is connected");
        } else if (connectionMode == ConnectionModeInternal.SERIAL) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while serial is connected");
        } else if (connectionMode == ConnectionModeInternal.USB) {
            onError(Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE, "Cannot scan BTv2 while USB is connected");
        }
    }
}
