/*
 * Holds the controller's view of a connected device: identity and status fields, transaction
 * strings, an optional byte payload, configuration and a one-slot response queue. Most accessors
 * use no locking; only the response queue is guarded by its own lock. reset sets every field back
 * to an empty string, false, zero or null, wipes the payload bytes, and cancels the controller's
 * command timeout task, so a reset also stops a pending timed send. The timeout task reads the
 * queued response through pollResponse.
 */
package com.bbpos.bbdevice;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

final class DeviceState {

    /**
     * The queue must exist before reset runs, because reset clears it; the controller is stored
     * first so that reset can reach its timeout task.
     */
    DeviceState(BBDeviceController controller) {
        this.controller = controller;
        this.responseQueue = new ArrayList<String>();
        this.reset();
    }

    private BBDeviceController controller;
    /**
     * Guards only responseQueue; the other fields are read and written without synchronization.
     */
    private final Object lock = new Object();

    private String modelName;
    private String serialNumber;
    private boolean ready;
    private InfoType infoType;
    private BluetoothDevice bluetoothDevice;
    private String deviceId;
    private boolean paired;
    private String hostName;
    private boolean busy;
    private String firmwareVersion;
    /**
     * Holds at most one response, because enqueueResponse replaces any earlier entry.
     */
    private List<String> responseQueue;
    private DeviceConfig deviceConfig;
    private Hashtable<String, Object> extraData = null;
    private int retryCount;
    private int connectionState;

    private byte[] payload;

    private String terminalId;
    private String merchantId;
    private String transactionId;
    private String cardNumber;
    private String expiryDate;
    private String amount;
    private String currencyCode;
    private String timestamp;
    private String authCode;
    private String signature;
    private String sequenceNumber;

    boolean isReady() {
        return this.ready;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    String getModelName() {
        return this.modelName;
    }

    void setModelName(String modelName) {
        this.modelName = modelName;
    }

    String getSerialNumber() {
        return this.serialNumber;
    }

    void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    InfoType getInfoType() {
        return this.infoType;
    }

    void setInfoType(InfoType infoType) {
        this.infoType = infoType;
    }

    BluetoothDevice getBluetoothDevice() {
        return this.bluetoothDevice;
    }

    void setBluetoothDevice(BluetoothDevice device) {
        this.bluetoothDevice = device;
    }

    String getDeviceId() {
        return this.deviceId;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    boolean isPaired() {
        return paired;
    }

    void setPaired(boolean paired) {
        this.paired = paired;
    }

    String getHostName() {
        return hostName;
    }

    void setHostName(String hostName) {
        this.hostName = hostName;
    }

    boolean isBusy() {
        return busy;
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }

    String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    void setFirmwareVersion(String version) {
        this.firmwareVersion = version;
    }

    /**
     * Clearing before adding keeps a single entry, so enqueueing A and then B leaves only B for
     * the timeout task to send.
     */
    void enqueueResponse(String response) {
        synchronized (this.lock) {
            this.responseQueue.clear();
            this.responseQueue.add(response);
        }
    }

    /**
     * Returns the only entry without removing it, so repeated calls return the same response until
     * it is cleared or replaced; returns null when the queue is empty.
     */
    String pollResponse() {
        synchronized (this.lock) {
            if (this.responseQueue.size() > 0)
                return this.responseQueue.get(0);
            return null;
        }
    }

    void clearResponses() {
        synchronized (this.lock) {
            this.responseQueue.clear();
        }
    }

    /**
     * Strings are set to empty rather than null, so callers reading them after a reset get empty
     * text instead of null.
     */
    void reset() {
        this.modelName = "";
        this.serialNumber = "";

        this.ready = false;
        this.infoType = InfoType.NA;

        this.bluetoothDevice = null;
        this.deviceId = "";
        this.paired = false;
        this.hostName = "";

        this.busy = false;
        this.firmwareVersion = "";
        this.responseQueue.clear();
        this.deviceConfig = null;
        this.extraData = null;
        this.retryCount = 0;
        this.connectionState = 0;

        this.terminalId = "";
        this.merchantId = "";
        this.transactionId = "";
        this.cardNumber = "";
        this.expiryDate = "";
        this.amount = "";
        this.currencyCode = "";
        this.timestamp = "";
        this.authCode = "";
        this.signature = "";
        this.sequenceNumber = "";

        // Overwrites the old payload bytes before dropping the reference, so the content does not
        // stay in that array once it is released.
        if (this.payload != null) {
            ArrayWiper.wipe(this.payload);
            this.payload = null;
        }
        // Skipped when there is no controller or no timeout task yet; otherwise cancelling stops a
        // pending timed send of a response that reset has just cleared.
        if (this.controller != null
                && this.controller.commandTimeoutTask != null) {
            this.controller.commandTimeoutTask.cancel();
        }
    }

    enum InfoType {
        NA, NORMAL_DEVICE_INFO, SP_DEVICE_INFO
    };

    DeviceConfig getDeviceConfig() {
        return this.deviceConfig;
    }

    /**
     * A null map clears the configuration; any other map is wrapped in a new DeviceConfig.
     */
    void setDeviceConfig(Hashtable<String, String> config) {
        if (config == null) {
            deviceConfig = null;
        } else {
            deviceConfig = new DeviceConfig(config);
        }
    }

    Hashtable<String, Object> getExtraData() {
        return this.extraData;
    }

    void setExtraData(Hashtable<String, Object> data) {
        this.extraData = data;
    }

    void clearExtraData() {
        this.extraData = null;
    }

    int getRetryCount() {
        return this.retryCount;
    }

    void setRetryCount(int count) {
        this.retryCount = count;
    }

    int getConnectionState() {
        return this.connectionState;
    }

    void setConnectionState(int state) {
        this.connectionState = state;
    }

    String getTerminalId() { return this.terminalId; }
    void setTerminalId(String s) { this.terminalId = s; }

    String getMerchantId() { return this.merchantId; }
    void setMerchantId(String s) { this.merchantId = s; }

    String getTransactionId() { return this.transactionId; }
    void setTransactionId(String s) { this.transactionId = s; }

    String getCardNumber() { return this.cardNumber; }
    void setCardNumber(String s) { this.cardNumber = s; }

    String getExpiryDate() { return this.expiryDate; }
    void setExpiryDate(String s) { this.expiryDate = s; }

    String getAmount() { return this.amount; }
    void setAmount(String s) { this.amount = s; }

    String getCurrencyCode() { return this.currencyCode; }
    void setCurrencyCode(String s) { this.currencyCode = s; }

    String getTimestamp() { return this.timestamp; }
    void setTimestamp(String s) { this.timestamp = s; }

    String getAuthCode() { return this.authCode; }
    void setAuthCode(String s) { this.authCode = s; }

    String getSignature() { return this.signature; }
    void setSignature(String s) { this.signature = s; }

    String getSequenceNumber() { return this.sequenceNumber; }
    void setSequenceNumber(String s) { this.sequenceNumber = s; }

    /**
     * Returns the stored array itself, so any change the caller makes alters the stored payload.
     */
    byte[] getPayload() {return this.payload; }
    /**
     * Wipes the previous payload, then stores a copy of p, so later changes to the caller's array
     * do not affect it; a null p just clears the payload. For a three-byte p, the loop copies
     * indexes 0, 1 and 2 into a new three-byte array.
     */
    void setPayload(byte[] p) {
        if (this.payload != null) {
            ArrayWiper.wipe(this.payload);
        }
        if (p == null) {
            this.payload = null;
        } else {
            this.payload = new byte[p.length];
            for (int i = 0; i < p.length; i++) {
                this.payload[i] = p[i];
            }
        }
    };

}
