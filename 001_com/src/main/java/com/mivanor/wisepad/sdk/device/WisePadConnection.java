/*
 * Lists every link state the reader can be in, from a live connection through Bluetooth faults to
 * pairing outcomes. The enum carries no data, so callers branch on the constant alone.
 */
package com.mivanor.wisepad.sdk.device;

// Connection states of the WisePad reader, as the device controller reports them to the screens.
public enum WisePadConnection {
	WisePadConnection_CONNECTED,
	WisePadConnection_CONNECTING,
	WisePadConnection_DEVICE_DETECTED,
	WisePadConnection_DEVICE_NOTFOUND,
	WisePadConnection_NOT_CONNECTED,
	WisePadConnection_DIS_CONNECTED,
	WisePadConnection_FAIL_TO_START_BT,
	WisePadConnection_BLUETOOTH_DISABLED,
	WisePadConnection_BLUETOOTH_SWITCHEDOFF,
	WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND,
	WisePadConnection_NO_PAIRED_DEVICES_FOUND
}
