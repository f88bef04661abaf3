package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

class CardCommandSender {
	// Battery voltage thresholds in ascending order
	private static final double[] BATTERY_VOLTAGE_TABLE = {3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579,
			3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644,
			3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692,
			3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743, 3.748, 3.753,
			3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.83, 3.837,
			3.843, 3.85, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.94, 3.948,
			3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.11};
	/**
	 * Static, so every instance shares one link and one callback; the last constructor call
	 * decides which listener gets notifications.
	 */
	private static CommLink commLink;
	private static DeviceCallback listener;
	protected int connectionMode = 0;
	protected List<Capk> capkList = null;
	protected static String deviceName = "";
	protected static String firmwareVersion = "";
	protected static int hardwareVersionCode = -1;
	protected static int batteryLevelCode = -1;
	static int retryCount = 0;
	static int pollCount = 0;
	protected static String serialNumber = "";
	protected static String modelNumber = "";
	protected static String hardwareRevision = "";
	protected static int keyIndex = -1;
	protected static String bootloaderVersion = "";
	private static Command lastCommand;
	private static Command previousResponse;
	private static int sequenceNumber;
	protected static boolean deviceHereFlag = false;
	protected static boolean variantFlag = false;
	protected static boolean transactionInProgress = false;
	protected static boolean lowBatteryNotified = false;
	private static boolean cardNumberFlag = false;
	private static String pendingAmount = "";
	private static boolean amountDeferred = false;
	private static boolean tagsLoaded = false;
	private static int[] tagKeys;
	private static String[] entryIds;
	private static String[] entryNumbers;
	private static String[] entryValues;
	private static String[] extraValues;
	private static int readIndex;
	private static int payloadIndex;
	private static Hashtable<Integer, String> errorMessages;
	private static byte[] imageData;
	private static List<String> messageList;
	private static Object tskValue;
	private static Object tkekValue;
	private static Object tcmackValue;
	private static Object keyBundle;
	private final static String TAG = CardCommandSender.class.getName();

	protected CardCommandSender(DeviceCallback listener) {
		CardCommandSender.listener = listener;
	}

	/**
	 * Only the first call builds a link; while one exists, later calls and their arguments are
	 * ignored.
	 */
	protected void startCommLink(DeviceCallback.CommLinkType commLinkType, BluetoothSocket bluetoothSocket, BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream pipedInputStream, boolean getAtr, Object pollingToBreak, Hashtable<String, String> emvOptions, InputStream audioInputStream, OutputStream audioOutputStream, PipedInputStream pipedInputStream2, PipedOutputStream pipedOutputStream) {
		if (commLink == null) {
			commLink = new CommLink(listener, this, commLinkType, bluetoothSocket, bluetoothGatt, bluetoothGattCharacteristic, pipedInputStream, getAtr, pollingToBreak, emvOptions, audioInputStream, audioOutputStream, pipedInputStream2, pipedOutputStream);
		}
	}

	/**
	 * Shuts the link down but keeps the reference, so a following startCommLink does not create a
	 * new link.
	 */
	protected void stopCommLink() {
		if (commLink != null) {
			commLink.shutdown();
		}
	}

	/**
	 * Stops and releases the link only when the requested type matches the active one; a mismatch
	 * reports INVALID_FUNCTION_IN_CURRENT_MODE and leaves the link running.
	 */
	protected void stopCommLink(DeviceCallback.CommLinkType commLinkType) {
		if (commLink == null) {
			return;
		}
		if (commLinkType == commLink.getCommLinkType()) {
			if (commLink != null) {
				commLink.stop();
				commLink = null;
			}
		} else {
			listener.notifyError(DeviceCallback.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Returns NONE when no link has been started or after the matching stopCommLink.
	 */
	protected DeviceCallback.CommLinkType getCommLinkType() {
		if (commLink != null) {
			return commLink.getCommLinkType();
		} else {
			return DeviceCallback.CommLinkType.NONE;
		}
	}

	protected void clearLastCommand() {
		lastCommand = null;
	}

	/**
	 * Parses one framed device reply: bytes 3-4 hold a big-endian payload length, the checksum
	 * byte sits right after the length+5 header-and-payload bytes. Any frame that is too short or
	 * fails the checksum triggers a resend with status 0x0f.
	 */
	protected void processFrame(byte[] data, boolean getAtr) {
		// Fewer than six bytes cannot hold the five-byte header plus checksum, so the length field
		// cannot be read yet.
		if (data.length > 5) {
			// Example: data[3]=0x01, data[4]=0x02 gives a payload length of 258, so 263 covered
			// bytes and the checksum at index 263.
			int length = (data[3] & 0xff)<<8 | (data[4] & 0xff);
			// Frames whose buffer does not yet reach the checksum byte are treated as corrupt, not
			// buffered for more data.
			if ((data.length >= length + 6)) {
				// The checksum is computed over everything before the checksum byte, so the copy
				// excludes it.
				byte[] frame = new byte[length + 5];
				System.arraycopy(data, 0, frame, 0, frame.length);
				byte checkSum = ChecksumUtil.calculateChecksum(frame);
				if (checkSum == data[frame.length]) {
					Command response = new Command(data);
					// POLL replies and ATR reads leave lastCommand in place, so a later retry
					// still targets the real outstanding command.
					if (!Arrays.equals(response.getCommandCode(), CommandCode.POLL) && !getAtr) {
						if (lastCommand != null) {
							// Keeps only the code of the answered command, with zeroed fields and
							// no payload.
							previousResponse = new Command(lastCommand.getCommandCode(), (byte) 0x00, (byte) 0x00, null);
						}
						lastCommand = null;
					}

					// Status 0x01 reports LOW just once, and transactionInProgress serves as the
					// "already reported" latch here until a normal battery status clears it.
					if (response.getBatteryStatus() == 0x01) {
						if(!transactionInProgress) {
							listener.notifyBatteryLevel(DeviceCallback.BatteryLevel.LOW);
							transactionInProgress = true;
						}
					}
					else if (response.getBatteryStatus() == 0x02) {
						// Only these commands are still answered when the battery is critically low
						if (!Arrays.equals(response.getCommandCode(), CommandCode.POWER_DOWN) &&
								!Arrays.equals(response.getCommandCode(), CommandCode.POLL) &&
								!Arrays.equals(response.getCommandCode(), CommandCode.GET_DEVICE_INFO) &&
								!Arrays.equals(response.getCommandCode(), CommandCode.RESET_DEVICE) &&
								!Arrays.equals(response.getCommandCode(), CommandCode.ENTER_STANDBY) &&
								!Arrays.equals(response.getCommandCode(), CommandCode.GET_BATTERY_STATUS)) {
							// For every other command under critical battery the reply is dropped
							// after the notification; status and payload are never looked at.
							listener.notifyBatteryLevel(DeviceCallback.BatteryLevel.CRITICALLY_LOW);
							return;
						}
					}
					else {
						// Any battery status other than 0x01 or 0x02 re-arms the low-battery
						// notification.
						transactionInProgress = false;
					}
					// Only status 0x00 reaches handleResponse; statuses not listed below are
					// silently ignored.
					if (response.getStatus() == 0x00) {
						handleResponse(response, getAtr);
					} else if (response.getStatus() == (byte) 0x0f) {
						// A reply with status 0x0f makes the last command go out again with status
						// 0x00.
						resendLastCommand((byte) 0x00);

					} else if (response.getStatus() == (byte) 0x0d) {
						listener.notifyError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");

					} else if (response.getStatus() == (byte) 0x0c) {
						listener.notifyError(DeviceCallback.ErrorCode.INPUT_INVALID, "");

					} else if (response.getStatus() == (byte) 0x0b) {
						// Without a payload or DF59 tag the busy error carries an empty message.
						String message = "";
						byte[] payload = response.getPayload();
						if (payload != null && payload.length > 0) {
							// Tag DF59 holds the code of the command the device is busy with
							String valueToReturn = NfcOperationParser.findTag(NfcOperationParser.parse(HexUtils.toHexString(payload)), "DF59").value;
							if (valueToReturn != null) {
								byte[] tag2bytes = HexUtils.hexStringToBytes(valueToReturn);
								if (Arrays.equals(tag2bytes, CommandCode.CHECK_CARD)) {
									message = "checkCard";
								} else if (Arrays.equals(tag2bytes, CommandCode.START_PIN_ENTRY)) {
									message = "startPinEntry";
								} else if (Arrays.equals(tag2bytes, CommandCode.ENCRYPT_DATA_WITH_SETTINGS)) {
									message = "encryptDataWithSettings";
								} else if (Arrays.equals(tag2bytes, CommandCode.DISPLAY_PROMPT)) {
									message = "displayPrompt";
								} else if (Arrays.equals(tag2bytes, CommandCode.ENABLE_ACCOUNT_SELECTION)) {
									message = "enableAccountSelection";
								} else if (Arrays.equals(tag2bytes, CommandCode.ENABLE_INPUT_AMOUNT)) {
									message = "enableInputAmount";
								} else if (Arrays.equals(tag2bytes, CommandCode.SET_AMOUNT)) {
									message = "setAmount";
								} else if (Arrays.equals(tag2bytes, CommandCode.START_GET_PHONE_NUMBER)) {
									message = "startGetPhoneNumber";
								} else if (valueToReturn.equalsIgnoreCase("820E")) {
									message = "onRequestEnablePinEntry";
								} else if (Arrays.equals(tag2bytes, CommandCode.REQUEST_SET_AMOUNT)) {
									message = "onRequestSetAmount";
								} else if (Arrays.equals(tag2bytes, CommandCode.WAITING_FOR_CARD)) {
									message = "onWaitingForCard";
								} else if (Arrays.equals(tag2bytes, CommandCode.REQUEST_SELECT_APPLICATION)) {
									message = "onRequestSelectApplication";
								} else if (Arrays.equals(tag2bytes, CommandCode.REQUEST_PIN_ENTRY)) {
									message = "onRequestPinEntry";
								} else if (Arrays.equals(tag2bytes, CommandCode.REQUEST_FINAL_CONFIRM)) {
									message = "onRequestFinalConfirm";
								} else if (Arrays.equals(tag2bytes, CommandCode.REQUEST_ONLINE_PROCESS)) {
									message = "onRequestOnlineProcess/onReturnBatchData/onReturnReversalData/onReturnTransactionResult";
								}
								// The prefix is added even when no code matched, leaving the
								// command name blank.
								message = "Device busy with command or waiting for callback: " + message;
							}
						}
						listener.notifyError(DeviceCallback.ErrorCode.DEVICE_BUSY, message);

					} else if (response.getStatus() == (byte) 0x09) {
						listener.notifyError(DeviceCallback.ErrorCode.HARDWARE_NOT_SUPPORTED, "");
					}

				} else {
					resendLastCommand((byte) 0x0f);
				}
			} else {
				resendLastCommand((byte) 0x0f);
			}
		} else {
			resendLastCommand((byte) 0x0f);
		}

	}
}
