/*
 * Drives a card reader over one shared comm link. Most command methods check the link and the
 * listener on a new thread, then either forward the call to DeviceCallback.delegate or encode the
 * caller's values as hex TLV items. They store the result as lastCommand and hand it to commLink.
 * Incoming frames go through processFrame, which checks the length and checksum, asks for resends,
 * reports status errors and passes good replies to handleResponse, which turns them into listener
 * callbacks. Nearly all state is static and shared across instances and threads. Multi-step
 * transfers such as the tag table and print image advance one reply at a time.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import com.bbpos.bbdevice001.DeviceCallback.CommLinkType;
import com.bbpos.bbdevice001.DeviceCallback.ErrorCode;
import com.bbpos.bbdevice001.DeviceCallback.PromptOption;
import com.bbpos.bbdevice001.core.AccountSelection;
import com.bbpos.bbdevice001.core.CardReadResult;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.PhoneInputResult;
import com.bbpos.bbdevice001.core.PinInputResult;
import com.bbpos.bbdevice001.core.PinInputSource;
import com.bbpos.bbdevice001.core.PrinterResult;
import com.bbpos.bbdevice001.core.PromptResult;
import com.bbpos.bbdevice001.core.TransactionOutcome;
import com.bbpos.bbdevice001.core.VasStatus;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Package-private. The constructor only records the listener, so no frames can be sent or received
 * until startCommLink has built the link. Commands on any instance share the static link, listener
 * and lastCommand, so two commands started close together compete for the same lastCommand slot
 * and resend count.
 */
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
	 * Null until assigned elsewhere; every command checks it first and reports
	 * COMM_LINK_UNINITIALIZED rather than sending.
	 */
    //for communication between in-class threads and the comm link
    // instance.
	private static CommLink commLink;
    //for communication between in-class threads and the DeviceCallback
    // instance.
	private static DeviceCallback listener;
	/**
	 * Set only by getCAPKList. It becomes 1 when the list request goes over USB with a DF824A
	 * item, and 0 when it goes with no payload over any other link type.
	 */
	protected int connectionMode = 0;
	/**
	 * Reset to null by getCAPKList before each list request. The GET_CAPK_LIST branch of
	 * handleResponse then rebuilds it from the reply, so it stays null while a request is
	 * outstanding and holds the last reply's CAPKs afterwards.
	 */
	protected List<Capk> capkList = null;
	protected static String deviceName = "";
	/**
	 * Read by initializeDevice. When it matches either of the two firmware strings compared there,
	 * audioReady is cleared before INIT_DEVICE is sent, so audio commands wait for the INIT_DEVICE
	 * reply to set it again.
	 */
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
	/**
	 * This is the single command resendLastCommand can repeat. Each sender replaces it just before
	 * commLink.send. processFrame clears it once a non-POLL reply arrives outside ATR mode, and
	 * initSession and clearLastCommand set it to null so nothing earlier is repeated. A command
	 * sent through sendCommand is not stored here.
	 */
	private static Command lastCommand;
	/**
	 * A payload-free copy of the command that the latest non-POLL reply answered, built from
	 * lastCommand in processFrame. Only its command code is read later: cancelPinEntry uses it to
	 * decide whether the CANCEL it sends should name PIN_ENTRY or BYPASS_PIN_ENTRY.
	 */
	private static Command previousResponse;
	/**
	 * Reset to 0 before every new command, so each request starts a fresh sequence.
	 */
    // indicate the sequence number of data block
	private static int sequenceNumber;
	/**
	 * isDeviceHere sets this after it sends GET_DEVICE_INFO. getDeviceInfo and getDeviceSettings
	 * clear it, and so does the GET_DEVICE_INFO branch of handleResponse. While it is set, the
	 * next GET_DEVICE_INFO reply is reported as onDeviceHere(true) instead of being passed to
	 * notifyDeviceInfo.
	 */
	protected static boolean deviceHereFlag = false;
	/**
	 * getDeviceSettings sets this to true when it sends its tag request. getDeviceInfo and
	 * isDeviceHere set it back to false after sending theirs.
	 */
	protected static boolean variantFlag = false;
	/**
	 * processFrame uses this as a latch for the low-battery notice. It is set when LOW is reported
	 * so the notice is not repeated on every frame. A reply with a battery status other than 0x01
	 * or 0x02 clears it, and startEmv clears it before sending START_EMV.
	 */
	protected static boolean transactionInProgress = false;
	protected static boolean lowBatteryNotified = false;
	/**
	 * Decides how a GET_EMV_CARD_DATA reply is reported. getEmvCardNumber sets it to true, which
	 * leads to notifyEmvCardNumber with item 5A. getEmvCardData, checkCard and startEmv set it to
	 * false, which passes the whole payload to notifyEmvCardDataResult instead.
	 */
	private static boolean cardNumberFlag = false;
    //payload data
	private static String pendingAmount = "";
	/**
	 * When true, setAmount sends SET_AMOUNT at once even on an audio link instead of storing the
	 * amount in pendingAmount. The worker thread that sends resets it to false.
	 */
	private static boolean amountDeferred = false;
	/**
	 * Set to true by loadTagTable once the table has been stored and record 0 has been handed to
	 * the link.
	 */
	private static boolean tagsLoaded = false;
	/**
	 * The sorted Integer keys of the last table accepted by loadTagTable. It is parallel to
	 * entryIds, entryNumbers and entryValues, with one slot per entry.
	 */
	private static int[] tagKeys;
	/**
	 * The first element of each tag-table entry, a two-character type, in ascending key order.
	 * sendRecord sends the element at readIndex under DF2E.
	 */
	private static String[] entryIds;
	/**
	 * The second element of each entry, 14 characters long as loadTagTable checks. sendRecord
	 * sends it under DF4F.
	 */
	private static String[] entryNumbers;
	/**
	 * The third element of each entry, a hex string. sendRecord sends it under DF2B.
	 */
	private static String[] entryValues;
	/**
	 * The values after the third element of the last type "15" entry in key order, or null when
	 * the table has no such entry. Once every record is sent, sendNextPayload sends these one per
	 * SEND_DATA command under DF2B.
	 */
	private static String[] extraValues;
	/**
	 * The index of the record sendRecord sends next. loadTagTable resets it to 0, and the
	 * SEND_DATA branch of handleResponse increments it after each reply until it reaches the last
	 * record.
	 */
	private static int readIndex;
	/**
	 * The index of the next extra value. loadTagTable resets it to 0, and sendNextPayload
	 * increments it after building each command, before that command is sent.
	 */
	private static int payloadIndex;
	/**
	 * loadTagTable creates a new empty table for each run. sendNextPayload passes it to
	 * onReturnUpdateTerminalSettingsResult when the extra values run out, which ends the SEND_DATA
	 * chain.
	 */
	private static Hashtable<Integer, String> errorMessages;
    // for sending print data to terminal
	private static byte[] imageData;
	private static List<String> messageList;
	/**
	 * loadKeyBundle fills this field and the three below from the caller's table. Only tsk is
	 * turned into the LOAD_KEY_BUNDLE payload; the other three are kept here and are not part of
	 * that command.
	 */
	private static Object tskValue;
	private static Object tkekValue;
	private static Object tcmackValue;
	private static Object keyBundle;
	private final static String TAG = CardCommandSender.class.getName();

	/**
	 * Writes the listener into a static field. The listener of the most recently constructed
	 * instance therefore receives the callbacks for commands started through any instance, and the
	 * link created in startCommLink is handed this same static value.
	 */
	protected CardCommandSender(DeviceCallback listener) {
		CardCommandSender.listener = listener;
	}

	/**
	 * Builds the link only when none exists. A second call while a link is up keeps the first link
	 * with its original parameters and ignores the new socket, GATT objects, streams and options.
	 * The new link receives the listener and this instance.
	 */
	protected void startCommLink(DeviceCallback.CommLinkType commLinkType, BluetoothSocket bluetoothSocket, BluetoothGatt bluetoothGatt,
			BluetoothGattCharacteristic bluetoothGattCharacteristic, PipedInputStream pipedInputStream, boolean getAtr, Object pollingToBreak, Hashtable<String, String> emvOptions, InputStream audioInputStream, OutputStream audioOutputStream, PipedInputStream pipedInputStream2, PipedOutputStream pipedOutputStream) {
		if (commLink == null) {
			commLink = new CommLink(listener, this, commLinkType, bluetoothSocket, bluetoothGatt, bluetoothGattCharacteristic, pipedInputStream, getAtr, pollingToBreak, emvOptions, audioInputStream, audioOutputStream, pipedInputStream2, pipedOutputStream);
		}
	}

	/**
	 * Calls shutdown but keeps the reference, so getCommLinkType still reports the old type and
	 * startCommLink will not build a new link. The typed overload below stops the link and sets
	 * the field to null.
	 */
	protected void stopCommLink() {
		if (commLink != null) {
			commLink.shutdown();
		}
	}

	/**
	 * Only a link of the named type can be stopped. Asking to stop a different type reports
	 * INVALID_FUNCTION_IN_CURRENT_MODE and leaves the link running. A successful stop nulls the
	 * field, so every later command reports COMM_LINK_UNINITIALIZED until startCommLink runs
	 * again.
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
			listener.onError(DeviceCallback.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
		}
	}

	/**
	 * Reports NONE when no link exists. getCAPKList uses this to choose between the USB request
	 * form and the plain one.
	 */
	protected DeviceCallback.CommLinkType getCommLinkType() {
		if (commLink != null) {
			return commLink.getCommLinkType();
		} else {
			return DeviceCallback.CommLinkType.NONE;
		}
	}

	/**
	 * After this call, a reply that asks for a resend finds no lastCommand, so resendLastCommand
	 * neither sends anything nor reports an error as long as fewer than two resends have been
	 * counted.
	 */
	protected void clearLastCommand() {
		lastCommand = null;
	}

	/**
	 * Checks one incoming frame as laid out here. Bytes 3 and 4 hold a big-endian length L, the
	 * first L+5 bytes are covered by the checksum, and the checksum byte sits at index L+5. For
	 * example, L = 0x0004 needs at least 10 bytes: bytes 0 to 8 are checked and byte 9 must equal
	 * their CRC. A frame of 5 bytes or fewer, data shorter than L+6, or a checksum mismatch each
	 * ask for a resend flagged 0x0f.
	 */
	protected void processFrame(byte[] data, boolean getAtr) {
		if (data.length > 5) {
			// Masking each byte with 0xff stops values above 0x7F from sign-extending into the
			// int. For example, bytes 0x01 and 0x02 give 0x0102, which is 258.
			int length = (data[3] & 0xff)<<8 | (data[4] & 0xff);
			if ((data.length >= length + 6)) {
				byte[] frame = new byte[length + 5];
				System.arraycopy(data, 0, frame, 0, frame.length);
				byte checkSum = Checksum.computeCrc(frame);
				if (checkSum == data[frame.length]) {
					// The whole received array goes to Command, including any bytes after the
					// checksum, and Command extracts the code, status, battery status and payload.
					Command response = new Command(data);
					// POLL replies and ATR reads leave lastCommand alone, so the command still
					// waiting for its real reply can be resent. Any other reply counts as the
					// answer to lastCommand and clears it.
					if (!Arrays.equals(response.getCommandCode(), CommandCode.POLL) && !getAtr) {
						if (lastCommand != null) {
							// Only the command code is kept, without a payload. cancelPinEntry
							// reads it later to tell whether PIN entry or PIN bypass was the last
							// command answered.
							previousResponse = new Command(lastCommand.getCommandCode(), (byte) 0x00, (byte) 0x00, null);
						}
						lastCommand = null;
					}

					// Battery status 0x01 means low. LOW is reported once, and
					// transactionInProgress suppresses repeats until a reply with a normal status
					// clears it. The reply is still processed normally after the notice.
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
							// For any command other than the six listed, the reply is dropped
							// after CRITICALLY_LOW is reported. That command gets no result
							// callback and its status is never examined.
							listener.notifyBatteryLevel(DeviceCallback.BatteryLevel.CRITICALLY_LOW);
							return;
						}
					}
					else {
						// A battery status that is neither low nor critical re-arms the
						// low-battery notice for the next time the reader reports low.
						transactionInProgress = false;
					}
					// Status 0x00 is success, and only then is the reply decoded into listener
					// calls. The statuses 0x0f, 0x0d, 0x0c, 0x0b and 0x09 are handled below, and
					// any other status is ignored without a callback.
					if (response.getStatus() == 0x00) {
						handleResponse(response, getAtr);
					} else if (response.getStatus() == (byte) 0x0f) {
						// Status 0x0f is a request for the last command again. It is resent with
						// error code 0x00 and counts toward the two-resend limit in
						// resendLastCommand.
						resendLastCommand((byte) 0x00);

					} else if (response.getStatus() == (byte) 0x0d) {
						listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");

					} else if (response.getStatus() == (byte) 0x0c) {
						listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");

					} else if (response.getStatus() == (byte) 0x0b) {
						// Builds a message naming what the reader is busy with, from the command
						// code in tag DF59 of the payload. An empty payload leaves the message
						// empty and only DEVICE_BUSY is reported.
						String message = "";
						byte[] payload = response.getPayload();
						if (payload != null && payload.length > 0) {
							// Tag DF59 holds the code of the command the device is busy with
							String valueToReturn = NfcOperationParser.findTlvByTag(NfcOperationParser.parse(HexUtils.toHexString(payload)), "DF59").value;
							if (valueToReturn != null) {
								byte[] tag2bytes = HexUtils.hexToBytes(valueToReturn);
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
								} else if (Arrays.equals(tag2bytes, CommandCode.GET_PHONE_NUMBER)) {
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
								// A code that matches none of the cases still gets this prefix,
								// with nothing after the colon.
								message = "Device busy with command or waiting for callback: " + message;
							}
						}
						listener.onError(DeviceCallback.ErrorCode.DEVICE_BUSY, message);

					} else if (response.getStatus() == (byte) 0x09) {
						listener.onError(DeviceCallback.ErrorCode.HARDWARE_NOT_SUPPORTED, "");
					}

				} else {
					// A checksum mismatch asks for a resend flagged 0x0f, and so do the two length
					// failures below. After two resends of the same command, resendLastCommand
					// reports CRC_ERROR instead of sending again.
					resendLastCommand((byte) 0x0f);
				}
			} else {
				resendLastCommand((byte) 0x0f);
			}
		} else {
			resendLastCommand((byte) 0x0f);
		}

	}

    /**
     * Turns a reply with status 00 into listener calls. A reply carries the code of the command it
     * answers, or one of the reader's request codes, and a BER-TLV payload (see Command); where a
     * request names a tag for a value, the reply uses the same tag, and the reply items this
     * project defines are listed below the method. Replies of other codes are ignored.
     */
    protected void handleResponse(Command response, boolean getAtr) {
        byte[] code = response.getCommandCode();
        // A reply without a payload becomes the empty string. parseTlv then gets a string rather
        // than null, and branches that test items see an empty table.
        String payload = response.getPayload() == null ? "" : HexUtils.toHexString(response.getPayload());
        // items is a flat map from tag to hex value. Branches that need order or nesting, such as
        // the CAPK list and the application list, parse payload again with
        // NfcOperationParser.parse.
        Hashtable<String, String> items = NfcOperationParser.parseTlv(payload);

        if (Arrays.equals(code, CommandCode.INIT_DEVICE)) {
            // Commands on an audio link test audioReady before sending and call prepareAudio when
            // it is false. initializeDevice may clear it before sending INIT_DEVICE, so this reply
            // is what makes the link usable again.
            commLink.audioReady = true;
        } else if (Arrays.equals(code, CommandCode.GET_DEVICE_INFO)) {
            // isDeviceHere sends the same command; its reply only says the reader is there
            if (deviceHereFlag) {
                deviceHereFlag = false;
                listener.onDeviceHere(true);
            } else {
                // A GET_DEVICE_INFO reply that does not answer isDeviceHere comes from
                // getDeviceInfo or getDeviceSettings, and its raw items go to notifyDeviceInfo.
                listener.notifyDeviceInfo(items);
            }
        } else if (Arrays.equals(code, CommandCode.CANCEL)) {
            // the reply names the cancelled command in DF59, as the request did
            String cancelled = items.get("DF59");
            if (cancelled != null) {
                byte[] cancelledCode = HexUtils.hexToBytes(cancelled);
                if (Arrays.equals(cancelledCode, CommandCode.CHECK_CARD)) {
                    listener.notifyCancelCheckCardResult(true);
                } else if (Arrays.equals(cancelledCode, CommandCode.DISABLE_ACCOUNT_SELECTION)) {
                    listener.onReturnDisableAccountSelectionResult(true);
                } else if (Arrays.equals(cancelledCode, CommandCode.DISABLE_INPUT_AMOUNT)) {
                    listener.notifyDisableInputAmountResult(true);
                }
            }
        } else if (Arrays.equals(code, CommandCode.ENABLE_INPUT_AMOUNT)) {
            // the reply that turns input on is empty; the amount entered later comes with 9F02
            if (items.containsKey("9F02")) {
                listener.notifyAmount(items);
            } else {
                listener.notifyEnableInputAmountResult(true);
            }
        } else if (Arrays.equals(code, CommandCode.POWER_ON_ICC)) {
            // ICC and APDU results go through named(), so the listener receives named keys such as
            // atr, atrLength and apdu instead of raw tags.
            listener.onReturnPowerOnIccResult(true, named(items));
        } else if (Arrays.equals(code, CommandCode.POWER_OFF_ICC)) {
            listener.onReturnPowerOffIccResult(true);
        } else if (Arrays.equals(code, CommandCode.SEND_APDU)) {
            listener.onReturnApduResult(true, named(items));
        } else if (Arrays.equals(code, CommandCode.NFC_DATA_EXCHANGE)) {
            listener.onReturnNfcDataExchangeResult(true, items);
        } else if (Arrays.equals(code, CommandCode.ENCRYPT_PIN)) {
            listener.notifyEncryptPinResult(true, named(items));
        } else if (Arrays.equals(code, CommandCode.ENCRYPT_DATA_WITH_SETTINGS)) {
            listener.notifyEncryptDataResult(true, items);
        } else if (Arrays.equals(code, CommandCode.INJECT_SESSION_KEY) || Arrays.equals(code, CommandCode.INJECT_ENCRYPTED_KEYS)) {
            listener.onReturnInjectSessionKeyResult(true, items);
        } else if (Arrays.equals(code, CommandCode.INTEGRITY_CHECK)) {
            // Success is DF8D01 equal to 01. A missing item or any other value counts as failure.
            listener.onReturnIntegrityCheckResult("01".equals(items.get("DF8D01")));
        } else if (Arrays.equals(code, CommandCode.INJECT_MASTER_KEY)) {
            listener.onReturnInjectMasterKeyResult("01".equals(items.get("DF8D01")), named(items));
        } else if (Arrays.equals(code, CommandCode.KEY_EXCHANGE)) {
            listener.onReturnKeyExchangeResult("01".equals(items.get("DF8D01")), named(items));
        } else if (Arrays.equals(code, CommandCode.GET_EMV_CARD_DATA)) {
            // getEmvCardNumber sends the same command; the card number is the PAN item 5A
            if (cardNumberFlag) {
                listener.notifyEmvCardNumber(true, items.get("5A"));
            } else {
                listener.notifyEmvCardDataResult(true, payload);
            }
        } else if (Arrays.equals(code, CommandCode.GET_EMV_REPORT)) {
            listener.onReturnEmvReport(payload);
        } else if (Arrays.equals(code, CommandCode.GET_EMV_REPORT_LIST)) {
            listener.onReturnEmvReportList(items);
        } else if (Arrays.equals(code, CommandCode.FIND_CAPK_LOCATION)) {
            listener.onReturnCAPKLocation(items.get("DF824A"));
        } else if (Arrays.equals(code, CommandCode.GET_CAPK_DETAIL)) {
            listener.onReturnCAPKDetail(toCapk(NfcOperationParser.parse(payload)));
        } else if (Arrays.equals(code, CommandCode.GET_CAPK_LIST)) {
            // one constructed item per CAPK, holding the items loadCapk sends
            capkList = new ArrayList<Capk>();
            // Only constructed top-level nodes become Capk entries; primitive nodes at the top
            // level are skipped. An empty reply produces an empty list, not null.
            for (TlvNode node : NfcOperationParser.parse(payload)) {
                if (node.constructed) {
                    capkList.add(toCapk(node.children));
                }
            }
            listener.onReturnCAPKList(capkList);
        } else if (Arrays.equals(code, CommandCode.LOAD_CAPK)) {
            listener.onReturnUpdateCAPKResult(true);
        } else if (Arrays.equals(code, CommandCode.TERMINAL_SETTING)) {
            // an AID update (its reply names the application in DF837C) gets each tag's status,
            // one TlvError byte under the tag written
            if (items.containsKey("DF837C")) {
                // Every item in the reply, including DF837C itself, is converted by ordinal into a
                // TlvError. A value beyond the enum becomes null through valueOf.
                Hashtable<String, DeviceCallback.TlvError> statuses = new Hashtable<String, DeviceCallback.TlvError>();
                for (String tag : items.keySet()) {
                    statuses.put(tag, valueOf(items.get(tag), DeviceCallback.TlvError.values()));
                }
                listener.onReturnUpdateAIDResult(statuses);
            } else {
                listener.reportTerminalSettingStatus(DeviceCallback.TlvError.SUCCESS);
            }
        } else if (Arrays.equals(code, CommandCode.SET_GPRS_SETTINGS)) {
            Hashtable<String, DeviceCallback.TlvError> statuses = new Hashtable<String, DeviceCallback.TlvError>();
            // Nothing in the reply is read. A status-00 reply is enough for DF8238 to be reported
            // as SUCCESS.
            statuses.put("DF8238", DeviceCallback.TlvError.SUCCESS);
            listener.onReturnUpdateGprsSettingsResult(true, statuses);
        } else if (Arrays.equals(code, CommandCode.READ_TAG)) {
            // readAID, readGprsSettings, readWiFiSettings and readTerminalSetting all send READ_TAG;
            // the tags read back tell which it was
            Hashtable<String, Object> values = new Hashtable<String, Object>(items);
            // The checks run in this order. A reply carrying DF837C counts as an AID read even if
            // it also holds GPRS or Wi-Fi tags, and a reply with none of the tested tags counts as
            // a terminal-setting read.
            if (items.containsKey("DF837C")) {
                listener.onReturnReadAIDResult(values);
            } else if (items.containsKey("DF8238")) {
                listener.onReturnReadGprsSettingsResult(true, values);
            } else if (items.containsKey("DF8209") || items.containsKey("DF820A") || items.containsKey("DF8214") || items.containsKey("DF8212")) {
                listener.onReturnReadWiFiSettingsResult(true, values);
            } else {
                listener.onReturnReadTerminalSettingResult(values);
            }
        } else if (Arrays.equals(code, CommandCode.SEND_DATA)) {
            // the tag table of loadTagTable: the next record, then the extra values, then the result
            if (entryIds != null && readIndex < entryIds.length - 1) {
                readIndex++;
                sendRecord();
            } else {
                sendNextPayload();
            }
        } else if (Arrays.equals(code, CommandCode.SEND_IMAGE_BLOCK)) {
            // the reply names the block it got in DF8222; the next one follows until all are sent
            String block = items.get("DF8222");
            if (block != null && imageData != null) {
                // The block index arrives as hex. For example, with 1300 bytes, the reply naming
                // block 01 gives next = 2, and 1024 < 1300, so block 2 is sent. The reply naming
                // block 02 gives 1536, which is not below 1300, so the transfer ends with no
                // callback here.
                int next = Integer.parseInt(block, 16) + 1;
                if (next * 512 < imageData.length) {
                    sendDataBlock(next);
                }
            }
        } else if (Arrays.equals(code, CommandCode.CONTROL_LED)) {
            listener.onReturnControlLEDResult(true, payload);
        } else if (Arrays.equals(code, CommandCode.POWER_DOWN)) {
            listener.notifyPowerDown();
        } else if (Arrays.equals(code, CommandCode.ENTER_STANDBY)) {
            listener.notifyEnterStandbyMode();
        } else if (Arrays.equals(code, CommandCode.RESET_DEVICE)) {
            listener.notifyDeviceReset();
        } else if (Arrays.equals(code, CommandCode.WAITING_FOR_CARD)) {
            // DF0E holds the check-card mode as checkCard sends it: the mode's ordinal
            String mode = items.get("DF0E");
            // A missing DF0E, or a mode value at or beyond the number of CheckCardMode constants,
            // produces no callback.
            if (mode != null && Integer.parseInt(mode, 16) < DeviceCallback.CheckCardMode.values().length) {
                listener.notifyWaitingForCard(DeviceCallback.CheckCardMode.values()[Integer.parseInt(mode, 16)]);
            }
        } else if (Arrays.equals(code, CommandCode.REQUEST_SET_AMOUNT)) {
            listener.notifySetAmountRequest();
        } else if (Arrays.equals(code, CommandCode.REQUEST_FINAL_CONFIRM)) {
            listener.notifyFinalConfirm();
        } else if (Arrays.equals(code, CommandCode.CHECK_CARD)) {
            // a swiped card comes with its items; an inserted or tapped card is read by startEmv
            CardReadResult result = valueOf(items.get("DF8D01"), CardReadResult.values());
            // Only an MCR result carries track and card items through named(). Every other result,
            // including null, reaches the listener with null data.
            listener.notifyCheckCardResult(result, result == CardReadResult.MCR ? named(items) : null);
        } else if (Arrays.equals(code, CommandCode.REQUEST_SELECT_APPLICATION)) {
            // one application label (50, text) per application, in the reader's order
            ArrayList<String> appList = new ArrayList<String>();
            for (TlvNode node : NfcOperationParser.parse(payload)) {
                if (node.tag.equals("50")) {
                    // Labels arrive as hex ASCII and are decoded by text() before they are added
                    // in the reader's order.
                    appList.add(text(node.value));
                }
            }
            listener.notifySelectApplication(appList, false);
        } else if (Arrays.equals(code, CommandCode.REQUEST_TERMINAL_TIME)) {
            listener.notifyTerminalTimeRequest();
        } else if (Arrays.equals(code, CommandCode.REQUEST_PIN_ENTRY)) {
            // The PIN source comes back as the ordinal in DF8D01, or null when it is missing or
            // out of range.
            listener.notifyPinEntryRequest(valueOf(items.get("DF8D01"), PinInputSource.values()));
        } else if (Arrays.equals(code, CommandCode.START_PIN_ENTRY)) {
            listener.notifyPinEntryResult(valueOf(items.get("DF8D01"), PinInputResult.values()), named(items));
        } else if (Arrays.equals(code, CommandCode.REQUEST_ONLINE_PROCESS)) {
            // the online request carries the online TLV; the transaction result comes under the
            // same code with its result, after an online transaction with the batch data (DF8D09)
            if (items.containsKey("DF8D01")) {
                if (items.containsKey("DF8D09")) {
                    listener.notifyBatchData(items.get("DF8D09"));
                }
                // Batch data, when present, is reported before the result, so the listener has it
                // by the time it learns the outcome.
                listener.notifyTransactionResult(valueOf(items.get("DF8D01"), TransactionOutcome.values()));
            } else {
                listener.notifyOnlineProcess(payload);
            }
        } else if (Arrays.equals(code, CommandCode.GET_PHONE_NUMBER)) {
            String phoneNumber = items.get("DF8D03");
            listener.notifyPhoneNumber(valueOf(items.get("DF8D01"), PhoneInputResult.values()), phoneNumber == null ? "" : text(phoneNumber));
        } else if (Arrays.equals(code, CommandCode.DISPLAY_PROMPT)) {
            listener.notifyDisplayPrompt(valueOf(items.get("DF8D01"), PromptResult.values()));
        } else if (Arrays.equals(code, CommandCode.ENABLE_ACCOUNT_SELECTION)) {
            // the reply that turns selection on is empty; the selection made later comes with its
            // result and the account's index (DF8D02)
            if (items.containsKey("DF8D01")) {
                String index = items.get("DF8D02");
                // A missing account index is reported as -1; otherwise the hex index is converted
                // to an int.
                listener.notifyAccountSelection(valueOf(items.get("DF8D01"), AccountSelection.values()), index == null ? -1 : Integer.parseInt(index, 16));
            } else {
                listener.onReturnEnableAccountSelectionResult(true);
            }
        } else if (Arrays.equals(code, CommandCode.REQUEST_PRINT_DATA)) {
            // DF8D02: the index of the receipt wanted; DF8D01: 01 when it is a reprint
            listener.notifyPrintData(Integer.parseInt(items.get("DF8D02"), 16), "01".equals(items.get("DF8D01")));
        } else if (Arrays.equals(code, CommandCode.SET_PRINT_PARAMS)) {
            listener.notifyPrintResult(valueOf(items.get("DF8D01"), PrinterResult.values()));
        } else if (Arrays.equals(code, CommandCode.START_NFC_DETECTION) || Arrays.equals(code, CommandCode.SET_NFC_TIMEOUT)) {
            Hashtable<String, Object> data = new Hashtable<String, Object>(items);
            // DF8D01 is removed from the copy because it reaches the listener separately as the
            // status enum. The remaining items go as data.
            data.remove("DF8D01");
            // a VAS read's reply names the merchant (DF8611) it answers for
            if (items.containsKey("DF8611")) {
                listener.notifyVasResult(valueOf(items.get("DF8D01"), VasStatus.values()), data);
            } else {
                listener.notifyNfcDetectCard(valueOf(items.get("DF8D01"), NfcCardStatus.values()), data);
            }
        } else if (Arrays.equals(code, CommandCode.READ_BARCODE)) {
            // A barcode is dropped when no BarcodeReaderHandler listener is set or when the reply
            // has no DF8D03 text item.
            if (barcodeListener != null && items.containsKey("DF8D03")) {
                barcodeListener.onReturnBarcode(text(items.get("DF8D03")));
            }
        }
    }

    /*
     * Items of the replies this project defines itself (values its own, as the codes are):
     * DF8D01 the reply's result or status, as the ordinal of its enum (a yes/no as 00/01);
     * DF8D02 an index; DF8D03 text (phone number, barcode); DF8D04 and DF8D05 tracks 1 and 2 of a
     * swiped card (text); DF8D06 an encrypted PIN block; DF8D07 a KSN; DF8D08 a card's ATR;
     * DF8D09 the batch data of a transaction (TLV); DF8D0A a master key (sent by injectMasterKey);
     * DF8D0B a key's check value; DF8D0C a working key enciphered under a master key; DF8D0D the
     * data of a VAS pass.
     */

    // The constant with the ordinal the hex value holds; null when absent or out of range.
    private static <T> T valueOf(String hex, T[] values) {
        // Returns the constant whose ordinal the hex value holds. For example, "02" with a
        // four-constant enum gives values[2], while "07" gives null. Input that is not hex makes
        // parseInt throw NumberFormatException, which propagates to the caller.
        if (hex == null || hex.length() == 0) {
            return null;
        }
        int ordinal = Integer.parseInt(hex, 16);
        return ordinal < values.length ? values[ordinal] : null;
    }

    // Text items travel as their ASCII bytes.
    private static String text(String hex) {
        // For example, "414243" becomes "ABC". The input must have an even number of hex digits so
        // that hexToBytes can split it into bytes.
        return new String(HexUtils.hexToBytes(hex), StandardCharsets.US_ASCII);
    }

    // The card, PIN and ICC items the controller reads by name, under those names.
    private static final String[][] ITEM_NAMES = {{"5A", "pan"}, {"5F20", "cardholderName"}, {"5F24", "expiryDate"},
            {"DF8D04", "track1"}, {"DF8D05", "track2"}, {"DF8D06", "epb"}, {"DF8D07", "ksn"}, {"DF8D08", "atr"}, {"DF14", "apdu"},
            {"DF8D0B", "kcv"}, {"DF8D0C", "encWK"}};

    /**
     * Copies the ITEM_NAMES items present in the reply under their names. The cardholder name and
     * both tracks are decoded from ASCII hex, and the other values stay as hex. It then derives
     * maskedPAN from the PAN and atrLength from the ATR. Items not in ITEM_NAMES are dropped.
     */
    private static Hashtable<String, String> named(Hashtable<String, String> items) {
        Hashtable<String, String> data = new Hashtable<String, String>();
        for (String[] name : ITEM_NAMES) {
            String value = items.get(name[0]);
            if (value != null) {
                boolean isText = name[0].equals("5F20") || name[0].equals("DF8D04") || name[0].equals("DF8D05");
                data.put(name[1], isText ? text(value) : value);
            }
        }
        // the PAN's digits (a trailing F pads an odd count); the masked form keeps the first six
        // and the last four
        String pan = data.get("pan");
        if (pan != null) {
            // A trailing F pads an odd digit count, so it is stripped and the stripped PAN
            // replaces the stored one.
            if (pan.endsWith("F")) {
                pan = pan.substring(0, pan.length() - 1);
                data.put("pan", pan);
            }
            // For example, 1234567890123F loses its F and leaves 13 digits. masked starts as
            // 123456, the loop adds an X for each of positions 10 to 12, and the last four digits
            // follow, giving 123456XXX0123. The masked form always has the same length as the PAN
            // once it is 10 digits or longer.
            String masked = pan.substring(0, 6);
            for (int i = 10; i < pan.length(); i++) {
                masked += "X";
            }
            data.put("maskedPAN", masked + pan.substring(pan.length() - 4));
        }
        if (data.containsKey("atr")) {
            // Half the ATR's hex length is its byte count. For example, AABBCC gives an atrLength
            // of 3.
            data.put("atrLength", "" + data.get("atr").length() / 2);
        }
        return data;
    }

    /** Where the reader's barcodes go (set by BarcodeReaderHandler while it is started). */
    static BarcodeReaderHandler.Listener barcodeListener;

    /** Asks the reader for one barcode scan; false when no link to a reader is up. */
    static boolean readBarcode() {
        // This check runs on the caller's thread, so false comes back at once. The command itself
        // is sent from a new thread after true has been returned.
        if (commLink == null || !listener.isReady()) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The resend count starts over, and READ_BARCODE is recorded as lastCommand so a
                // bad frame can repeat it.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.READ_BARCODE, (byte) 0, (byte) 0, null);
                commLink.send(lastCommand);
            }
        }).start();
        return true;
    }

    /** Whether a link to a reader is up. */
    static boolean hasLink() {
        return commLink != null && listener.isReady();
    }

    // A CAPK from the items loadCapk sends.
    private static Capk toCapk(List<TlvNode> nodes) {
        // Reads tags DF824A, DF824B, 9F22, DF824D, DF824E, DF8250 and DF824F. These are the same
        // tags loadCapk writes, so a Capk read back from the reader can be passed straight to
        // loadCapk.
        Capk capk = new Capk();
        capk.location = NfcOperationParser.findTlvByTag(nodes, "DF824A").value;
        capk.rid = NfcOperationParser.findTlvByTag(nodes, "DF824B").value;
        capk.index = NfcOperationParser.findTlvByTag(nodes, "9F22").value;
        capk.exponent = NfcOperationParser.findTlvByTag(nodes, "DF824D").value;
        capk.modulus = NfcOperationParser.findTlvByTag(nodes, "DF824E").value;
        capk.size = NfcOperationParser.findTlvByTag(nodes, "DF8250").value;
        capk.checksum = NfcOperationParser.findTlvByTag(nodes, "DF824F").value;
        return capk;
    }

    /**
     * This method and stopReading do nothing when no link exists.
     */
    protected void startReading() {
        if (commLink != null) {
            commLink.startReading();
        }
    }

    protected void stopReading() {
        if (commLink != null) {
            commLink.stopReading();
        }
    }

    /**
     * Sends a command without recording it as lastCommand and without resetting the resend count.
     * A later resend request repeats whatever lastCommand already held.
     */
    protected void sendCommand(byte[] data, byte delayMs, byte[] additionalData) {
        Command command = new Command(data, (byte)0, delayMs, additionalData);
        commLink.send(command);
    }

    protected void sendCommand(byte[] data, byte delayMs) {
        sendCommand(data, delayMs, null);
    }

    protected void resendLastCommand(byte errorCode) {
        // the last command is sent again at most twice before the error is reported
        if (sequenceNumber < 2) {
            // With no lastCommand, nothing is resent and no error is reported, and the count is
            // not advanced.
            if (lastCommand != null) {
                ++sequenceNumber;
                Command command = lastCommand.copy();
                // The error code is set on a copy, so lastCommand stays as it was for any later
                // resend.
                command.setErrorCode(errorCode);
                commLink.send(command);
            }
        }
        else {
            // Of the codes processFrame passes, both 0x00 and 0x0f (15) lead to CRC_ERROR. Any
            // other code leads to COMM_ERROR.
            if (errorCode == 0 || errorCode == 15)
                listener.onError(DeviceCallback.ErrorCode.CRC_ERROR, "");
            else
                listener.onError(DeviceCallback.ErrorCode.COMM_ERROR, "");
        }
    }

    /**
     * Runs on the caller's thread and returns false only when the listener is not ready. It reads
     * commLink directly, so startCommLink must have run first. The INIT_DEVICE reply sets
     * audioReady.
     */
    protected boolean initializeDevice() {
        // DF39: length
        // DF45: padding bytes
        if (!listener.isReady()) {
            listener.reportNotReady();
            return false;
        }

        String dataItems = "";
        // DF39 carries the link's frame length, looked up in CommLink.lengths by link type.
        String bwrBuffer = HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
        dataItems += bwrBuffer;
        // The padding length is the link length, minus 10, minus the bytes of the DF39 item
        // already built. For example, a length L and a DF39 item of n bytes give L - 10 - n
        // padding bytes.
        byte[] paddingBytes = new byte[CommLink.lengths.get(commLink.getCommLinkType()) - 10 - dataItems.length() / 2];
        for (int i = 0; i < paddingBytes.length; i++) {
            // The padding counts up 00, 01, 02 and so on, wrapping back to 00 after FF.
            paddingBytes[i] = (byte)(i & 0xFF);
        }
        bwrBuffer = HexUtils.encodeTlv(paddingBytes, "DF45");
        dataItems += bwrBuffer;

        // For these two firmware strings, audioReady is cleared, so it stays false until the
        // INIT_DEVICE reply sets it.
        if (firmwareVersion.equalsIgnoreCase("9.00.13.21") || firmwareVersion.equalsIgnoreCase("9.00.12.20")) {
            commLink.audioReady = false;
        }

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.INIT_DEVICE, (byte)0, (byte)0, HexUtils.hexToBytes(dataItems));
        commLink.send(lastCommand);

        return true;
    }

    /**
     * Sends record readIndex of the tag table as DF2E (type), DF4F (number) and DF2B (value). Each
     * length is the hex length halved, so each field needs an even number of digits. loadTagTable
     * must have filled the entry arrays first; this method reads them without checking them.
     */
    protected void sendRecord() {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        String id = entryIds[readIndex];
        String number = entryNumbers[readIndex];
        String value = entryValues[readIndex];

        String baseStr = "";
        String str = "";
        baseStr += str;
        str = "DF2E";
        baseStr += str;
        str = HexUtils.lengthToHex(id.length() / 2);
        baseStr += str;
        baseStr += id;

        str = "DF4F";
        baseStr += str;
        str = HexUtils.lengthToHex(number.length() / 2);
        baseStr += str;
        baseStr += number;

        str = "DF2B";
        baseStr += str;
        str = HexUtils.lengthToHex(value.length() / 2);
        baseStr += str;
        baseStr += value;

        // Each record goes out as a new command, so the resend count starts over and a bad frame
        // repeats only this record.
        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_DATA, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * Runs once every record is sent. With no extras, or once they are used up, it reports
     * errorMessages and the sequence ends. Otherwise it sends extraValues[payloadIndex] under DF2B
     * and advances the index.
     */
    protected void sendNextPayload() {
        // This check comes before the link check, so the final result is reported even when the
        // link is gone.
        if (extraValues == null || payloadIndex >= extraValues.length) {
            listener.onReturnUpdateTerminalSettingsResult(errorMessages);
            return;
        }

        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        String baseStr = "";
        String str = "";
        baseStr += str;

        String value = extraValues[payloadIndex];

        str = "DF2B";
        baseStr += str;
        str = HexUtils.lengthToHex(value.length() / 2);
        baseStr += str;
        baseStr += value;

        // The index is advanced before the send, so the next SEND_DATA reply, via handleResponse,
        // picks up the following value.
        payloadIndex++;

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_DATA, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * Sends block blockIndex of imageData as three items. DF8223 holds the index of the last
     * block, DF8222 this block's index and DF1C up to 512 bytes of image. imageData must be set by
     * sendPrintData first.
     */
    protected void sendDataBlock(int blockIndex) {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        String baseStr = "";
        String str = "";
        baseStr += str;

        byte[] imageBlock = null;
        // For example, 1300 bytes give ceil(2.54) - 1 = 2 as the index of the last block.
        str = HexUtils.objectToHexOfType((int)(Math.ceil(imageData.length / 512.0) - 1), Integer.class);
        baseStr += "DF8223";
        baseStr += HexUtils.lengthToHex(str.length() / 2);
        baseStr += str;

        str = HexUtils.objectToHexOfType(blockIndex, Integer.class);
        baseStr += "DF8222";
        baseStr += HexUtils.lengthToHex(str.length() / 2);
        baseStr += str;

        // The final block is shorter. For 1300 bytes, block 2 holds 1300 - 1024 = 276 bytes.
        imageBlock = new byte[Math.min(512, imageData.length - blockIndex * 512)];
        System.arraycopy(imageData, blockIndex * 512, imageBlock, 0, imageBlock.length);
        str = HexUtils.objectToHexOfType(imageBlock, byte[].class);
        baseStr += "DF1C";
        baseStr += HexUtils.lengthToHex(str.length() / 2);
        baseStr += str;

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_IMAGE_BLOCK, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * Sends BYPASS_PIN_ENTRY with an empty DF28 item. Like most commands below, it checks the
     * link, readiness and audio on a new thread, then forwards to the delegate or encodes and
     * sends the command.
     */
    protected void bypassPinEntry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // These errors are reported from the worker thread after the method has already
                // returned.
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                // On an audio link, prepareAudio is tried once. If audio is still not ready and no
                // delegate has appeared, the command is dropped without any callback.
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // With a delegate, the native command is not built; the delegate receives the call
                // instead.
                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.bypassPinEntry();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += "DF28";
                // lengthToHex(0): the DF28 item goes with no value.
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.BYPASS_PIN_ENTRY, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Runs on the caller's thread and sends no command. With a delegate, the call is forwarded.
     * Otherwise it acts only while AudioHelper.audioEnabled, disconnecting the link and stopping
     * audio.
     */
    protected void abortOperation() {
        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.abortOperation();
            return;
        }

        if (AudioHelper.audioEnabled) { // disconnect the device
            commLink.disconnect();
            AudioHelper.stop();
        }
    }

    /**
     * Sends CANCEL naming CHECK_CARD in DF59. When the CANCEL reply names the same code,
     * handleResponse reports notifyCancelCheckCardResult(true).
     */
    protected void cancelCheckCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelCheckCard();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                // DF59 holds the code of the command to cancel, as the hex of its bytes, with the
                // byte count as its length.
                str = HexUtils.toHexString(CommandCode.CHECK_CARD);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends the same CANCEL form, naming GET_PHONE_NUMBER. With a delegate it reports
     * CMD_NOT_SUPPORT instead of forwarding. The CANCEL branch of handleResponse has no case for
     * this code, so a successful cancel gets no callback from there.
     */
    protected void cancelGetPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHexString(CommandCode.GET_PHONE_NUMBER);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Cancels PIN handling with a CANCEL command. Which code DF59 names depends on the command the
     * reader last answered, as recorded in previousResponse.
     */
    protected void cancelPinEntry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelPinEntry();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;

                // If the last answered command was PIN_ENTRY, that command is named. Otherwise,
                // including when no reply has been received yet, BYPASS_PIN_ENTRY is named.
                if (previousResponse != null && Arrays.equals(previousResponse.getCommandCode(), CommandCode.PIN_ENTRY)) {
                    str = HexUtils.toHexString(CommandCode.PIN_ENTRY);
                }
                else {
                    str = HexUtils.toHexString(CommandCode.BYPASS_PIN_ENTRY);
                }
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Cancels application selection with SELECT_APPLICATION in DF59. With a delegate, the call
     * goes to the delegate's cancelSelectApplication instead.
     */
    protected void cancelSelectApplication() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelSelectApplication();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHexString(CommandCode.SELECT_APPLICATION);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Cancels amount entry with SET_AMOUNT in DF59. With a delegate, the call goes to the
     * delegate's cancelSetAmount instead.
     */
    protected void cancelSetAmount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelSetAmount();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHexString(CommandCode.SET_AMOUNT);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Starts a card read. After DF39, the optional items go out in a fixed order: DF0E mode, DF60
     * timeout, DF21 order ID, CA random number, DF8254, DF8255 and DF8256 keys, 9F02 amount,
     * DF8314 data and DF851F QR data. Any item that encodeTlv rejects stops the command with
     * INPUT_INVALID.
     */
    protected void checkCard(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    try {
                        // The delegate path rewrites checkCardMode in the caller's own table to
                        // the SDK form before forwarding the table. A value of the wrong type
                        // throws and is reported as INPUT_INVALID.
                        DeviceCallback.CheckCardMode checkCardMode = (DeviceCallback.CheckCardMode)data.get("checkCardMode");
                        if (checkCardMode != null) {
                            data.put("checkCardMode", EnumConverter2.toSdkCardInputMode(checkCardMode));
                        }
                        DeviceCallback.delegate.checkCard(data);
                    }
                    catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                String baseStr = "";
                String str;
                // DF39, holding the link's frame length, comes first regardless of the caller's
                // table.
                baseStr += HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
                Object obj;
                try {
                    // A null table sends CHECK_CARD with only the DF39 item.
                    if (data != null) {
                        if ((obj = data.get("checkCardMode")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF0E");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("checkCardTimeout")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF60");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("orderID")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF21");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("randomNumber")) != null) {
                            str = HexUtils.encodeTlv(obj, "CA");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encPinKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8254");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encDataKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8255");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encMacKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8256");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("amount")) != null) {
                            str = HexUtils.encodeTlv(obj, "9F02");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("data")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8314");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("qrCodeData")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF851F");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // Cleared so that a later GET_EMV_CARD_DATA reply is reported as card data rather
                // than as a card number.
                cardNumberFlag = false;
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CHECK_CARD, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends CANCEL naming DISABLE_ACCOUNT_SELECTION. When the CANCEL reply carries that code,
     * handleResponse reports onReturnDisableAccountSelectionResult(true). With a delegate it
     * reports CMD_NOT_SUPPORT.
     */
    protected void disableAccountSelection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHexString(CommandCode.DISABLE_ACCOUNT_SELECTION);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends CANCEL naming DISABLE_INPUT_AMOUNT. When the CANCEL reply carries that code,
     * handleResponse reports notifyDisableInputAmountResult(true). With a delegate it reports
     * CMD_NOT_SUPPORT.
     */
    protected void disableInputAmount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHexString(CommandCode.DISABLE_INPUT_AMOUNT);
                baseStr += "DF59";
                baseStr += HexUtils.lengthToHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }


    /**
     * All three of promptData (a hex String), option (a PromptOption) and timeout are required,
     * and they are sent in that order as DF8522, DF8523 and DF8521. Each one that is missing or
     * rejected reports INPUT_INVALID with its own message.
     */
    protected void displayPrompt(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    Object obj = paramters.get("promptData");
                    if (obj != null) {
                        if (!(obj instanceof String) || !HexUtils.isHexString((String)obj)) {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
                            return;
                        }
                        temp = HexUtils.encodeTlv(obj, "DF8522");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid promptData");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "promptData is missing");
                        return;
                    }
                    obj = paramters.get("option");
                    if (obj != null) {
                        if (!(obj instanceof PromptOption)) {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid option");
                            return;
                        }
                        // The option is stored on the listener before the timeout is checked. A
                        // rejected timeout therefore leaves selectedOption changed even though
                        // nothing is sent.
                        listener.selectedOption = (PromptOption)obj;
                        temp = HexUtils.encodeTlv(obj, "DF8523");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid option");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "option is missing");
                        return;
                    }
                    obj = paramters.get("timeout");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF8521");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid timeout");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "timeout is missing");
                        return;
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    /**
     * Sends a separate command code, CANCEL_DISPLAY_PROMPT, rather than CANCEL, though it still
     * names DISPLAY_PROMPT in DF59. handleResponse has no branch for this code, so its reply
     * produces no callback.
     */
    protected void cancelDisplayPrompt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String commandDataHex = "";

                    String commandCode = HexUtils.toHexString(CommandCode.DISPLAY_PROMPT);
                    commandDataHex += "DF59" + HexUtils.lengthToHex(commandCode.length() / 2) + commandCode;

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.CANCEL_DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Lets the card holder pick an account type.
     *
     * DF860D  number of account types
     * DF860B  selection timeout
     */
    protected void enableAccountSelection(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // Both items are required. The reply without DF8D01 reports that selection is
                    // on, and the later reply carrying DF8D01 and DF8D02 reports the card holder's
                    // choice.
                    String commandDataHex = "";
                    Object obj = paramters.get("numberOfAccountTypes");
                    if (obj == null) {
                        obj = paramters.get("numberOfAccounTypes"); // misspelled key also accepted
                    }
                    String temp;
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF860D");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    obj = paramters.get("selectionTimeout");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF860B");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENABLE_ACCOUNT_SELECTION, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Lets the card holder key in a transaction amount.
     *
     * 5F36    currency exponent (optional)
     * DF32    currency characters (optional)
     * 5F2A    currency code
     * DF65    set amount timeout (optional)
     * DF851E  amount input type (optional)
     */
    protected void enableInputAmount(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // Items go out in this order: 5F36, DF32, 5F2A, DF65 and DF851E. Only
                    // currencyCode is required; a missing one reports INPUT_INVALID with an empty
                    // message.
                    String commandDataHex = "";
                    boolean isExist_5F36 = false;
                    Object obj = paramters.get("currencyExponent");
                    String temp;
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "5F36");
                        if (temp != null) {
                            isExist_5F36 = true;
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                            return;
                        }
                    }
                    obj = paramters.get("currencyCharacters");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF32");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
                            return;
                        }
                    }
                    obj = paramters.get("currencyCode");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "5F2A");
                        if (temp != null) {
                            // The exponent item is already in commandDataHex, so everything in the
                            // currency code's encoding from its own 5F36 onward is cut off. This
                            // keeps the exponent from being sent twice.
                            if (isExist_5F36 == true) {
                                temp = temp.substring(0, temp.indexOf("5F36")); // remove from the "5F36" portion onward
                            }
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    obj = paramters.get("setAmountTimeout");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF65");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
                            return;
                        }
                    }
                    obj = paramters.get("amountInputType");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF851E");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid amountInputType");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENABLE_INPUT_AMOUNT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Encrypts data with the given settings.
     *
     * DF39  comm link type
     * DF1E  data
     * CA    random number
     * DF5A  key usage
     * DF1D  initial vector
     */
    protected void encryptDataWithSettings(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        // The delegate path forwards only the data value, cast to a String. The
                        // other settings are not passed on, and a missing data key reports
                        // INPUT_INVALID.
                        if (paramters.containsKey("data")) {
                            try {
                                DeviceCallback.delegate.sendData((String)paramters.get("data"));
                            } catch (Exception e) {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                            }
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                        }
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    // DF39 comes first, and the optional items follow in the order they are read
                    // below.
                    commandDataHex = commandDataHex + HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
                    Object obj = paramters.get("data");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF1E");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("randomNumber");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "CA");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    Object encryptionMethod = paramters.get("encryptionMethod");
                    Object encryptionKeySource = paramters.get("encryptionKeySource");
                    Object encryptionPaddingMethod = paramters.get("encryptionPaddingMethod");
                    Object macLength = paramters.get("macLength");
                    // If any of the four settings is given, all four go to encodeEncryptionParams,
                    // some possibly null. It returns the combined items, or null to reject the
                    // set.
                    if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
                        temp = HexUtils.encodeEncryptionParams(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength);
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    Object encWorkingKey = paramters.get("encWorkingKey");
                    Object kcvOfWorkingKey = paramters.get("kcvOfWorkingKey");
                    if (encWorkingKey != null) {
                        // The working key's KCV is only sent together with an encrypted working
                        // key. A KCV given alone is ignored.
                        temp = HexUtils.encodeWorkingKey(encWorkingKey, kcvOfWorkingKey);
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("keyUsage");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF5A");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("initialVector");
                    if (obj != null) {
                        temp = HexUtils.encodeTlv(obj, "DF1D");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENCRYPT_DATA_WITH_SETTINGS, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Encrypts a card holder PIN.
     *
     * DF28    PIN
     * DF03    PAN
     * CA      random number
     * DF8254  encrypted PIN key
     * DF8255  encrypted data key
     * DF8256  encrypted MAC key
     */
    protected void encryptPin(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        // The delegate receives the caller's table unchanged, without any check.
                        DeviceCallback.delegate.encryptPin(paramters);
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    // A null table sends ENCRYPT_PIN with an empty payload. Items otherwise go in
                    // the order DF28, DF03, CA, DF8254, DF8255, DF8256, and a rejected one stops
                    // the command.
                    if (paramters != null) {
                        try {
                            Object obj = paramters.get("pin");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF28");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("pan");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF03");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("randomNumber");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "CA");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encPinKey");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF8254");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encDataKey");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF8255");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encMacKey");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF8256");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENCRYPT_PIN, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    protected void findCAPKLocation(final Hashtable<String, String> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.findCAPKLocation(paramters);
                        return;
                    }

                    // isValidInput screens the table before anything is encoded. rid then goes
                    // under DF824B and index under 9F22, and both are optional.
                    if (HexUtils.isValidInput(paramters) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input");
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    if (paramters != null) {
                        try {
                            Object obj = paramters.get("rid");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "DF824B");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("index");
                            if (obj != null) {
                                temp = HexUtils.encodeTlv(obj, "9F22");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.FIND_CAPK_LOCATION, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    protected void getCAPKDetail(final String capkLocation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.getCAPKDetail(capkLocation);
                        return;
                    }

                    // The location must be hex and pass isValidInput under the key location. It is
                    // then sent under DF824A as given, with its byte count as the length.
                    if (HexUtils.isHexString(capkLocation) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    Hashtable table = new Hashtable(); table.put("location", capkLocation);
                    if (HexUtils.isValidInput(table) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid CAPK location");
                        return;
                    }

                    String commandDataHex = "";
                    commandDataHex += "DF824A" + HexUtils.lengthToHex(capkLocation.length() / 2) + capkLocation;

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.GET_CAPK_DETAIL, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }

    protected void getCAPKList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.reportNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.audioReady == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.prepareAudio();
                                if (commLink.audioReady == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.getCAPKList();
                        return;
                    }

                    sequenceNumber = 0;
                    // Over USB, the request carries DF824A 00 and connectionMode becomes 1. Other
                    // links send no payload and set connectionMode to 0. In both cases capkList is
                    // cleared until the reply rebuilds it.
                    if (CardCommandSender.this.getCommLinkType() == CommLinkType.USB) {
                        connectionMode = 1;

                        CardCommandSender.this.capkList = null;

                        String commandDataHex = "";

                        String temp;
                        temp = "00";
                        commandDataHex = "DF824A" + HexUtils.lengthToHex(temp.length() / 2) + temp;

                        lastCommand = new Command(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));

                    } else {
                        connectionMode = 0;
                        CardCommandSender.this.capkList = null;

                        lastCommand = new Command(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, null);
                    }
                    commLink.send(lastCommand);
                }
            }
        }).start();
    }


	/**
	 * No name/tag pairs are given, so INTEGRITY_CHECK goes with an empty payload. The reply passes
	 * when its DF8D01 equals 01.
	 */
	protected void integrityCheck() {
		sendKeyCommand(CommandCode.INTEGRITY_CHECK, new Hashtable<String, String>());
	}

	/** index (DF47) and masterKey (DF8D0A) are both required. */
	protected void injectMasterKey(Hashtable<String, String> data) {
		// The payload is DF47 followed by DF8D0A, in the order the pairs are listed. The reply's
		// DF8D01 gives success and its other items pass through named().
		sendKeyCommand(CommandCode.INJECT_MASTER_KEY, data, "index", "DF47", "masterKey", "DF8D0A");
	}

	/** index (DF47) names the master key the working key comes under. */
	protected void keyExchange(Hashtable<String, String> data) {
		// Only DF47 is sent. The reply's DF8D0B and DF8D0C reach the listener as kcv and encWK
		// through named().
		sendKeyCommand(CommandCode.KEY_EXCHANGE, data, "index", "DF47");
	}

	/**
	 * Sends the command with the named values of the table (names and tags in pairs), each one TLV;
	 * a value missing or not hex reports INPUT_INVALID and nothing is sent.
	 */
	private void sendKeyCommand(final byte[] code, final Hashtable<String, String> data, final String... namesAndTags) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				} else if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				} else if (commLink.getCommLinkType() == CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (!commLink.audioReady) {
						return;
					}
				}
				// the audio controller sends these to the engine itself: forwarding them back would loop
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String payload = "";
				// The pairs are read two at a time: namesAndTags[i] is the key in data and
				// namesAndTags[i + 1] is its tag. For example, keyExchange passes index and DF47,
				// so the loop runs once with i = 0. A null value makes encodeTlv's result null,
				// which reports the missing name.
				for (int i = 0; i < namesAndTags.length; i += 2) {
					String item = HexUtils.encodeTlv(data.get(namesAndTags[i]), namesAndTags[i + 1]);
					if (item == null) {
						listener.onError(ErrorCode.INPUT_INVALID, "Invalid " + namesAndTags[i]);
						return;
					}
					payload += item;
				}
				sequenceNumber = 0;
				lastCommand = new Command(code, (byte) 0, (byte) 0, HexUtils.hexToBytes(payload));
				commLink.send(lastCommand);
			}
		}).start();
	}

	/**
	 * Chooses between two commands. When index, encSK and kcv are all present, it sends
	 * INJECT_SESSION_KEY; otherwise it sends INJECT_ENCRYPTED_KEYS. The replies to both reach
	 * onReturnInjectSessionKeyResult.
	 */
	protected void injectSessionKey(final Hashtable<String, String> data) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}

				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String cmdString = "";

				// Without index, encSK and kcv the separate encrypted data, PIN and MAC keys are sent instead
				if (!(data.containsKey("index") && data.containsKey("encSK") && data.containsKey("kcv"))) {
					try {
						if (data != null) {
							if (data.get("encDataKey") != null) {
								String string = HexUtils.encodeTlv(data.get("encDataKey"), "DF8255");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encPinKey") != null) {
								String string = HexUtils.encodeTlv(data.get("encPinKey"), "DF8254");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encMacKey") != null) {
								String string = HexUtils.encodeTlv(data.get("encMacKey"), "DF8256");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							// data goes under DF827D, after the three encrypted keys.
							if (data.get("data") != null) {
								String string = HexUtils.encodeTlv(data.get("data"), "DF827D");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
						}
					}
					catch (Exception e) {
						listener.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}
					// This is sent as INJECT_ENCRYPTED_KEYS even when none of the optional keys
					// were present, in which case the payload is empty.
					sequenceNumber = 0;
					lastCommand = new Command(CommandCode.INJECT_ENCRYPTED_KEYS, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
					commLink.send(lastCommand);
				}
				else {
					// All three keys are present on this path, so DF47, DF4A and DF4B are each
					// sent, in that order, as INJECT_SESSION_KEY.
					try {
						if (data != null) {
							if (data.get("index") != null) {
								String string = HexUtils.encodeTlv(data.get("index"), "DF47");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encSK") != null) {
								String string = HexUtils.encodeTlv(data.get("encSK"), "DF4A");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("kcv") != null) {
								String string = HexUtils.encodeTlv(data.get("kcv"), "DF4B");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
						}
					}
					catch (Exception e) {
						listener.onError(ErrorCode.INPUT_INVALID, "");
						return;
					}

					sequenceNumber = 0;
					lastCommand = new Command(CommandCode.INJECT_SESSION_KEY, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
					commLink.send(lastCommand);
				}
			}
		})).start();
	}

	/**
	 * Sends GET_DEVICE_INFO with a shorter DF0A tag list than getDeviceInfo does. The reader's
	 * reply is the same command either way, and only deviceHereFlag decides how it is reported.
	 */
	protected void isDeviceHere() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.isDeviceHere();
					return;
				}
				// DF0A's value is the list of tags to read, written back to back. Its length is
				// the list's byte count.
				String cmdString = "";
				cmdString += "";
				cmdString += "D3";
				cmdString += "DF12";
				cmdString += "D7";
				cmdString += "D8";
				cmdString += "D9";
				cmdString += "DA";
				cmdString += "DB";
				cmdString += "DF05";
				cmdString += "DF06";
				cmdString += "DF07";
				cmdString += "DF31";
				cmdString += "DF3F";
				cmdString += "DF40";
				cmdString += "DF10";
				cmdString += "DF0F";
				cmdString = "" + "DF0A" + HexUtils.lengthToHex(cmdString.length()/2) + cmdString;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
				// The flag is set after the send. The GET_DEVICE_INFO branch of handleResponse
				// clears it and reports onDeviceHere(true).
				deviceHereFlag = true;
				variantFlag = false;
			}
		})).start();
	}

	/**
	 * Checks that the vendor token is non-null, non-empty and hex, then hands it to
	 * commLink.initSession. No Command is built here.
	 */
	protected void initSession(final String vendorToken) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String cmdString = "";

				if (vendorToken == null) {
					listener.onError(ErrorCode.INPUT_INVALID, "Vendor Token is null");
					return;
				}

				if (vendorToken.equalsIgnoreCase("")) {
					listener.onError(ErrorCode.INPUT_INVALID, "Vendor Token is empty");
					return;
				}

				if (!HexUtils.isHexString(vendorToken.toString())) {
					listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				sequenceNumber = 0;
				// No command is kept, so a resend request during session setup repeats nothing.
				lastCommand = null;
				commLink.initSession(vendorToken);
			}
		})).start();
	}

	protected void getDeviceInfo() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getDeviceInfo();
					return;
				}
				// Requested tags, wrapped in a DF0A TLV
				String cmdString = "";
				cmdString += "";
				cmdString += "D3";
				cmdString += "DF12";
				cmdString += "D7";
				cmdString += "D6";
				cmdString += "D8";
				cmdString += "D9";
				cmdString += "DF8239";
				cmdString += "DA";
				cmdString += "DB";
				cmdString += "DF05";
				cmdString += "DF06";
				cmdString += "DF07";
				cmdString += "DF31";
				cmdString += "DF3F";
				cmdString += "DF40";
				cmdString += "D4";
				cmdString += "DF5D";
				cmdString += "DF5E";
				cmdString += "DF25";
				cmdString += "DF10";
				cmdString += "DF0F";
				cmdString += "DF826E";
				cmdString += "DF8328";
				cmdString += "DF8237";
				cmdString += "DF08";
				cmdString += "DF8349";
				cmdString += "DF834A";
				cmdString += "DF834F";
				cmdString += "DF8363";
				cmdString += "DF5F";
				cmdString += "DF8625";
				cmdString += "DF8626";
				// The tag list is wrapped as DF0A, its byte length, then the tags themselves.
				cmdString = "" + "DF0A" + HexUtils.lengthToHex(cmdString.length()/2) + cmdString;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
				// Both flags are cleared so the reply goes to notifyDeviceInfo with its items.
				deviceHereFlag = false;
				variantFlag = false;
			}
		})).start();
	}

	/**
	 * Requests a tag list that differs from getDeviceInfo's in its last entries, and sets
	 * variantFlag before sending. With a delegate, it calls the delegate's getDeviceInfo.
	 */
	protected void getDeviceSettings() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getDeviceInfo();
					return;
				}
				String cmdString = "";
				cmdString += "";
				cmdString += "D3";
				cmdString += "DF12";
				cmdString += "D7";
				cmdString += "D6";
				cmdString += "D8";
				cmdString += "D9";
				cmdString += "DF8239";
				cmdString += "DA";
				cmdString += "DB";
				cmdString += "DF05";
				cmdString += "DF06";
				cmdString += "DF07";
				cmdString += "DF31";
				cmdString += "DF3F";
				cmdString += "DF40";
				cmdString += "D4";
				cmdString += "DF5D";
				cmdString += "DF5E";
				cmdString += "DF25";
				cmdString += "DF10";
				cmdString += "DF0F";
				cmdString += "DF826E";
				cmdString += "DF8328";
				cmdString += "DF8237";
				cmdString += "DF8349";
				cmdString += "DF834A";
				cmdString += "DF08";
				cmdString += "DF834F";
				cmdString += "DF8629";
				cmdString = "" + "DF0A" + HexUtils.lengthToHex(cmdString.length()/2) + cmdString;
				sequenceNumber = 0;
				variantFlag = true;
				lastCommand = new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
				deviceHereFlag = false;
			}
		})).start();
	}

	/**
	 * Requests five tags with GET_EMV_CONFIG, wrapped in DF0A. handleResponse has no branch for
	 * this code, so the reply produces no callback there.
	 */
	protected void getEmvConfig() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvConfig();
					return;
				}
				String cmdString = "";
				cmdString += "";
				cmdString += "DF05";
				cmdString += "DF06";
				cmdString += "DF07";
				cmdString += "D8";
				cmdString += "DF31";
				cmdString = "" + "DF0A" + HexUtils.lengthToHex(cmdString.length()/2) + cmdString;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_CONFIG, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
			}
		})).start();
	}

	/**
	 * applicationIndex must be hex. It is sent under DF24 with its byte length, and the reply's
	 * raw payload goes to onReturnEmvReport.
	 */
	protected void getEmvReport(final String applicationIndex) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvReport(applicationIndex);
					return;
				}
				
				if (!HexUtils.isHexString(applicationIndex)) {
					listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				String cmdString = "";
				cmdString += "" + "DF24" + HexUtils.lengthToHex(applicationIndex.length()/2) + applicationIndex;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_REPORT, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
			}
		})).start();
	}

	/**
	 * Sends no payload. The reply's items go to onReturnEmvReportList.
	 */
	protected void getEmvReportList() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvReportList();
					return;
				}
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_REPORT_LIST, (byte)0, (byte)0, null);
				commLink.send(lastCommand);
			}
		})).start();
	}

	/**
	 * Sends the same command as getEmvCardNumber. The flag cleared here makes the reply go to
	 * notifyEmvCardDataResult with the whole payload.
	 */
	protected void getEmvCardData() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvCardData();
					return;
				}
				cardNumberFlag = false;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_CARD_DATA, (byte)0, (byte)0, null);
				commLink.send(lastCommand);
			}
		})).start();
	}

	/**
	 * The flag set here makes the GET_EMV_CARD_DATA reply go to notifyEmvCardNumber with item 5A
	 * only.
	 */
	protected void getEmvCardNumber() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvCardNumber();
					return;
				}
				cardNumberFlag = true;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_CARD_DATA, (byte)0, (byte)0, null);
				commLink.send(lastCommand);
			}
		})).start();
	}

	protected void loadKeyBundle(final Hashtable<String, Object> keyData) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.reportNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.audioReady == false && DeviceCallback.delegate == null) {
					commLink.prepareAudio();
					if (commLink.audioReady == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String cmdString = "";
				tskValue = keyData.get("tsk");
				// Only tsk becomes the payload, as raw bytes with no tag. If it cannot be
				// converted, the command goes with an empty payload.
				cmdString = HexUtils.objectToHexOfType(tskValue, byte[].class);
				if (cmdString == null) {
					cmdString = "";
				}
				// tkek, tcmack and keyBundle are kept in static fields and are not part of this
				// command.
				tkekValue = keyData.get("tkek");
				tcmackValue = keyData.get("tcmack");
				keyBundle = keyData.get("keyBundle");
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.LOAD_KEY_BUNDLE, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.send(lastCommand);
			}
		})).start();
	}

    /**
     * Builds NFC_DATA_EXCHANGE from optional items in a fixed order: DF8358 readNdefRecord, DF8359
     * writeNdefRecord, then the Mifare key, key number and block number, the DESFire AID, FID and
     * offset, the data length, the command and the command data.
     */
    protected void nfcDataExchange(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String tlvData = "";
                try {
                    Object param = data.get("readNdefRecord");
                    if (param != null) {
                        String subTlvData = HexUtils.encodeTlv(param,"DF8358");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("writeNdefRecord");
                    if (param != null) {
                        // Each item after readNdefRecord must be a hex String. Any other type, or
                        // non-hex text, is rejected with a message naming the key.
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (writeNdefRecord)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8359");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardKey");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKey)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8500");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardKeyNumber");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8502");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardBlockNumber");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8501");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardAID");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8503");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardFID");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8504");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardFileOffset");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8505");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardDataLength");
                    // The Mifare and DESFire names for the data length share DF8506. The Mifare
                    // name wins when both are given.
                    if (param == null) {
                        param = data.get("mifareDesFireCardDataLength");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardDataLength)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardDataLength)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8506");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardCommand");
                    // The command also accepts either name, under DF8509, and the Mifare name
                    // wins.
                    if (param == null) {
                        param = data.get("mifareDesFireCardCommand");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommand)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommand)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8509");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardCommandData");
                    // The command data likewise accepts either name, under DF850A, and the Mifare
                    // name wins.
                    if (param == null) {
                        param = data.get("mifareDesFireCardCommandData");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommandData)");
                            return;
                        } else if (!HexUtils.isHexString((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommandData)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF850A");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.NFC_DATA_EXCHANGE, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Sends no payload. The reply reaches onReturnPowerOffIccResult(true).
     */
    protected void powerOffIcc() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.powerOffIcc();
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_OFF_ICC, (byte) 0x00, (byte) 0x00, null);
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Sends POWER_ON_ICC without a slot item. The reply's ATR reaches the listener as atr and
     * atrLength through named().
     */
    protected void powerOnIccDefault() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.powerOnIcc();
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, null);
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * samCardSlotNumber adds DF8354, and a null table sends no items. The delegate path ignores
     * the table and calls powerOnIcc with no arguments.
     */
    protected void powerOnIcc(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.powerOnIcc();
                    return;
                }

                String tlvData = "";
                try {
                    if (data != null) {
                        Object param = data.get("samCardSlotNumber");
                        if (param != null) {
                            String subTlvData = HexUtils.encodeTlv(param,"DF8354");
                            if (subTlvData == null) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                                return;
                            }
                            tlvData+=subTlvData;
                        }
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Forwards the call to the delegate when one is set, then re-enables audio on a new thread in
     * both cases.
     */
    protected void resetConnection() {
        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.resetConnection();
        }

        new Thread(new Runnable() {
            public void run() {
                AudioHelper.setEnabled(true);
            }
        }).start();
    }

    protected void readAID(final String appIndex) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (!HexUtils.isHexString(appIndex)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                    return;
                }
                // appIndex becomes exactly 8 hex digits. For example, 1 becomes 00000001, and
                // 123456789 keeps its last 8 digits, 23456789.
                String index = appIndex;
                if (index.length()>8) {
                    index = index.substring(index.length()-8);
                }
                while (index.length()<8) {
                    index = "0"+index;
                }
                String tlvData = "";

                tlvData += "DF837C"+HexUtils.lengthToHex(index.length()/2)+index;

                // These are the tags updateAID writes, read back in one request.
                String tagList = "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";
                tlvData += "DF0A"+HexUtils.lengthToHex(tagList.length()/2)+tagList;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Reads a single tag. The reply is recognised as a GPRS read because it carries DF8238.
     */
    protected void readGprsSettings() {
        readTerminalSetting("DF8238");
    }

    /**
     * Reads one tag, which must be on the allowed list or lie between DF8400 and DF847F.
     */
    protected void readTerminalSetting(final String tag) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.readTerminalSetting(tag);
                    return;
                }

                // An empty or odd-length string cannot form whole bytes.
                if (tag.length()==0 || tag.length()%2 != 0) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                if (!HexUtils.isHexString(tag)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                List<String> tags = HexUtils.splitTags(tag);
                // More than one tag goes to onMultipleTags and nothing is sent; readTagList is the
                // method for lists. A string that splits into no tags reports INVALID_TLV_FORMAT.
                if (tags.size()>1) {
                    listener.onMultipleTags(tag);
                    return;
                } else if (tags.size()==0) {
                    listener.reportTerminalSettingResult(DeviceCallback.TlvError.INVALID_TLV_FORMAT, "");
                    return;
                }

                int testInt = 0;
                try {
                    testInt = Integer.parseInt(tag, 16);
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                }
                if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
                        && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
                        && !tag.equalsIgnoreCase("9F1C")
                        && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273")
                        && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")
                        && !tag.equalsIgnoreCase("9F33") && !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367")
                        && !tag.equalsIgnoreCase("DF8370") && !tag.equalsIgnoreCase("DF837B") && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05") && !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")
                        && !(testInt>=0xDF8400 && testInt<=0xDF847F)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Tag "+tag+" not allowed to read");
                    return;
                }
                String tlvData = "";

                // The tag itself is DF0A's value, so the reader returns only that one setting.
                tlvData += "DF0A"+HexUtils.lengthToHex(tag.length()/2)+tag;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void readTagList(final String tags) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                } else
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (tags.length()==0 || tags.length()%2 != 0) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                if (!HexUtils.isHexString(tags)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                List<String> splitTags = HexUtils.splitTags(tags);
                if (splitTags.size()>0) {
                    // Only under ReadPolicy.GENERAL is each tag checked against the allowed list.
                    // Other policies send any list that is well-formed hex.
                    if (listener.readPolicy == DeviceCallback.ReadPolicy.GENERAL) {
                        for (int i = 0; i < splitTags.size(); i++) {
                            String tag = splitTags.get(i);
                            int testInt = 0;
                            try {
                                testInt = Integer.parseInt(tag, 16);
                            } catch (Exception e) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            }
                            if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
                                    && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
                                    && !tag.equalsIgnoreCase("9F1C")
                                    && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273")
                                    && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")
                                    && !tag.equalsIgnoreCase("9F33") && !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367")
                                    && !tag.equalsIgnoreCase("DF8370") && !tag.equalsIgnoreCase("DF837B")
                                    && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05")
                                    && !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")
                                    && !(testInt>=0xDF8400 && testInt<=0xDF847F)) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Tag " + splitTags.get(i) + " not allowed to read");
                                return;
                            }
                        }
                    }
                } else if (splitTags.size()==0) {
                    listener.reportTerminalSettingResult(DeviceCallback.TlvError.INVALID_TLV_FORMAT, "");
                    return;
                }
                String tlvData = "";
                tlvData += "DF0A"+HexUtils.lengthToHex(tags.length()/2)+tags;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Reads the four tags updateWiFiSettings writes. Because the reply carries them,
     * handleResponse sends it to onReturnReadWiFiSettingsResult.
     */
    protected void readWiFiSettings() {
        readTagList("DF8209DF820ADF8214DF8212");
    }

// Builds command payloads and sends them to the device on worker threads.

    protected void selectApplication(final int applicationIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.selectApplication(applicationIndex);
                    return;
                }

                String tlv = "";
                // objectToHexOfType encodes the index as an Integer, and it is sent under DF24
                // with its byte length.
                String hexString = HexUtils.objectToHexOfType(applicationIndex, Integer.class);
                tlv += "DF24" + HexUtils.lengthToHex(hexString.length()/2) + hexString;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SELECT_APPLICATION, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendApdu(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    try {
                        String apdu = (String) data.get("apdu");
                        // The delegate path needs apduLength. A missing one is read as the text
                        // null, so parseInt throws and INPUT_INVALID is reported.
                        int apduLength = Integer.parseInt("" + data.get("apduLength"));
                        DeviceCallback.delegate.sendApduWithLength(apdu, apduLength);
                    }
                    catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                String tlv = "";
                try {
                    // apdu is required, under DF14. apduLength is optional, under DF43.
                    Object tempObject = data.get("apdu");
                    if (tempObject == null) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    String apdu = HexUtils.encodeTlv(tempObject, "DF14");
                    if (apdu == null) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    tlv += apdu;
                    tempObject = data.get("apduLength");
                    if (tempObject != null) {
                        String apduLength = HexUtils.encodeTlv(tempObject, "DF43");
                        if (apduLength == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlv += apduLength;
                    }
                }
                catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SEND_APDU, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);

            }
        }).start();
    }

    protected void sendFinalConfirmResult(final boolean confirmed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendFinalConfirmResult(confirmed);
                    return;
                }

                String tlv = "";
                // DE 00 confirms the transaction and DE 01 declines it.
                String status = confirmed ? "00" : "01";
                tlv += "DE" + HexUtils.lengthToHex(status.length()/2) + status;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.FINAL_CONFIRM, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendFinalConfirmResult(final boolean confirmed, final String additionalData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendFinalConfirmResult(confirmed, additionalData);
                    return;
                }

                String tlv = "";
                String status = confirmed ? "00" : "01";
                tlv += "DE" + HexUtils.lengthToHex(status.length()/2) + status;

                // additionalData is checked as hex before the empty test. When non-empty, it must
                // parse as at least one TLV item, and it is sent under DF3B after the DE item.
                if (!HexUtils.isHexString(additionalData)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                if (additionalData != null && !additionalData.equals("")) {
                    if (NfcOperationParser.parseTlv(additionalData).size() == 0) {
                        listener.reportTerminalSettingStatus(DeviceCallback.TlvError.INVALID_TLV_FORMAT);
                        return;
                    }
                    tlv += "DF3B" + HexUtils.lengthToHex(additionalData.length()/2) + additionalData;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.FINAL_CONFIRM, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendOnlineProcessResult(final String onlineProcessData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady &&DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendOnlineProcessResult(onlineProcessData);
                    return;
                }

                // DF3B
                String tlv = "";
                String data;

                data = onlineProcessData;
                // A null result is sent as an empty DF3B item.
                if (data == null) {
                    data = "";
                }

                if (!data.equals("") && !HexUtils.isHexString(data)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                tlv += "DF3B" + HexUtils.lengthToHex(data.length()/2) + data;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.ONLINE_PROCESS_RESULT, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendCustomCommand(final String customCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady  && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String command;

                command = customCommand;
                if (command == null) {
                    command = "";
                }

                if (!command.equals("") && !HexUtils.isHexString(command)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // A fixed prefix goes before the caller's hex. A null or empty command sends the
                // prefix alone.
                command = "DD0400000000" + command;
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CUSTOM_COMMAND, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(command));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendPinEntryResult(final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendPinEntryResult(pin);
                    return;
                }

                // A PIN must be 4 to 12 decimal digits. A bad one reports INPUT_INVALID and also
                // starts cancelPinEntry, which runs on its own thread.
                if (pin == null || !Pattern.matches("\\d{4,12}", pin)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    cancelPinEntry();
                    return;
                }

                ByteArrayOutputStream ms = new ByteArrayOutputStream();
                String tlv = "";
                String pinString;

                // one byte per PIN digit
                for (int i=0; i<pin.length(); i++) {
                    // For example, 1234 becomes bytes 01 02 03 04, so DF28 holds 01020304 with a
                    // length of 4.
                    ms.write(Integer.parseInt(pin.substring(i,i+1)));
                }
                pinString = HexUtils.toHexString(ms.toByteArray());
                tlv += "DF28" + HexUtils.lengthToHex(pinString.length()/2) + pinString;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.PIN_ENTRY_RESULT, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);

            }
        }).start();
    }

    /**
     * Stores the image and sends block 0 from this worker thread. The later blocks follow the
     * SEND_IMAGE_BLOCK replies.
     */
    protected void sendPrintData(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                imageData = data;
                sendDataBlock(0);
            }
        }).start();
    }

    protected void sendTerminalTime(final String terminalTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady  && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendTerminalTime(terminalTime);
                    return;
                }

                byte[] data;

                // The time must be exactly 12 characters, read as six decimal pairs. For example,
                // 112233445566 becomes 0B 16 21 2C 37 42, sent under DF04. A non-digit pair throws
                // and reports INPUT_INVALID.
                if (terminalTime.length() != 12) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // each pair of decimal digits becomes one byte
                try {
                    data = new byte[terminalTime.length()/2];
                    for(int i=0; i< terminalTime.length()-1; i+=2) {
                        data[i/2] = (byte) (Integer.parseInt(terminalTime.substring(i, i+2)) & 0xFF);
                    }
                }
                catch(Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                String tlv = "";
                String timeString = HexUtils.toHexString(data);
                tlv += "DF04" + HexUtils.lengthToHex(timeString.length()/2) + timeString;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_TIME, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Validates on the caller's thread and returns false on any problem. true means the amount was
     * either handed to a sending thread or stored for startEmv.
     */
    protected boolean setAmount(Hashtable<String, Object> data) {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return false;
        }

        String tempString = "";
        try {
            Object amountObject = data.get("amount");
            Object cashbackAmountObject = data.get("cashbackAmount");
            // Either amount or cashbackAmount is enough for the command to go ahead.
            if (amountObject == null && cashbackAmountObject == null) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                return false;
            }

            Object currencyCodeObject = data.get("currencyCode");
            Object transactionTypeObject = data.get("transactionType");
            Object currencyExponentObject = data.get("currencyExponent");
            // buildAmountTlv reports its reason through error[0]: 1 means cashback is not
            // supported, 2 currencyCode is missing, 3 transactionType is missing, 4 the exponent
            // is bad and 5 the exponent is out of range. Any other null result is plain
            // INPUT_INVALID.
            int[] error = new int[1];
            String amountString = HexUtils.buildAmountTlv(amountObject, cashbackAmountObject, currencyCodeObject, transactionTypeObject, error
                    , currencyExponentObject);
            if (amountString == null && error[0] == 1) {
                listener.onError(DeviceCallback.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                return false;
            }
            else if (amountString == null && error[0] == 2) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return false;
            }
            else if (amountString == null && error[0] == 3) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "transactionType is missing");
                return false;
            }
            else if (amountString == null && error[0] == 4) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return false;
            }
            else if (amountString == null && error[0] == 5) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return false;
            }
            if (amountString == null) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                return false;
            }

            tempString += amountString;

            Object tempObject = data.get("currencyCharacters");
            if (tempObject != null) {
                String currencyCharactersString = HexUtils.encodeTlv(tempObject, "DF32");
                if (currencyCharactersString == null) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID ,"");
                    return false;
                }
                tempString += currencyCharactersString;
            }
        }
        catch (Exception e) {
            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
            return false;
        }

        final String finalAmountString = tempString;
        // On an audio link, the amount waits in pendingAmount until startEmv sends it, unless
        // amountDeferred asks for it to be sent now. On other links, SET_AMOUNT goes at once.
        if (amountDeferred || commLink.getCommLinkType() != DeviceCallback.CommLinkType.AUDIO) {
            // send here if not audio or need to defer sending
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (commLink == null) {
                        listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    }

                    if (!listener.isReady()) {
                        listener.reportNotReady();
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.SET_AMOUNT, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(finalAmountString));
                    amountDeferred = false;
                    commLink.send(lastCommand);
                }
            }).start();
        }
        else {
            // Replaces any amount stored earlier. startEmv clears it once it is used or once
            // explicit amounts are given.
            pendingAmount = finalAmountString;
        }
        return  true;
    }

    /**
     * Refuses with DEVICE_BUSY while AudioHelper is busy. With a delegate, the message goes both
     * to the delegate and to AudioHelper.handleMessage.
     */
    protected void sendMessage(String message) {
        if (AudioHelper.busy) {
            listener.onError(DeviceCallback.ErrorCode.DEVICE_BUSY, "");
            return;
        }

        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.sendMessage(message);
        }
        AudioHelper.handleMessage(message);
    }

    /**
     * Works on audio links only; other link types get INVALID_FUNCTION_IN_CURRENT_MODE. The link
     * type is checked before readiness, and the task runs through AudioHelper on a new thread.
     */
    protected void startTask() {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (commLink.getCommLinkType() != DeviceCallback.CommLinkType.AUDIO) {
            listener.onError(DeviceCallback.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.startTask();
            return;
        }

        if (AudioHelper.busy) {
            listener.onError(DeviceCallback.ErrorCode.DEVICE_BUSY, "");
            return;
        }

        // set up work to be done in a separate thread
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // do the thread work here
                AudioHelper.runTask();
            }
        }).start();
    }


    /**
     * Send the command to start EMV transaction.
     *
     * @param data : the data required for EMV transaction
     */
    protected void startEmv(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    try {
                        // The delegate path converts emvOption, checkCardMode and transactionType
                        // in the caller's table to their SDK forms before forwarding it. A value
                        // of the wrong class throws and reports INPUT_INVALID.
                        DeviceCallback.EmvOptions emvOption = (DeviceCallback.EmvOptions) data.get("emvOption");
                        if (emvOption != null) {
                            data.put("emvOption", EnumConverter2.toSdkStartMode(emvOption));
                        }
                        DeviceCallback.CheckCardMode checkCardMode = (DeviceCallback.CheckCardMode) data.get("checkCardMode");
                        if (checkCardMode != null) {
                            data.put("checkCardMode", EnumConverter2.toSdkCardInputMode(checkCardMode));
                        }
                        DeviceCallback.TransactionType transactionType = (DeviceCallback.TransactionType) data.get("transactionType");
                        if (transactionType != null) {
                            data.put("transactionType", EnumConverter2.toSdkTransactionType(transactionType));
                        }
                        DeviceCallback.delegate.startEmv(data);
                    } catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                // DF39 comes first, then the optional items in the order below. A rejected item
                // names itself in the INPUT_INVALID message.
                String tlvData = "" + HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
                try {
                    Object obj;
                    String tempTlvData;

                    obj = data.get("emvOption");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF20");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid emvOption");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("orderID");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF21");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid orderID");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("randomNumber");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "CA");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("epbRandomNumber");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8321");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid epbRandomNumber");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("checkCardMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF0E");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid checkCardMode");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("checkCardTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF60");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid checkCardTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("pinEntryTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF61");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid pinEntryTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("selectApplicationTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF64");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid selectApplicationTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("setAmountTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF65");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("onlineProcessTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF67");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid onlineProcessTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("finalConfirmTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF68");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid finalConfirmTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }


                    {
                        // Without an amount, a previously stored amount block is sent instead
                        Object amountObj = data.get("amount");
                        Object cashbackAmountObj = data.get("cashbackAmount");
                        // Explicit amounts take precedence: they are encoded here and any amount
                        // stored by setAmount is discarded. Without them, the stored amount block,
                        // if any, is appended and then cleared.
                        if (amountObj != null || cashbackAmountObj != null) {
                            Object currencyCodeObj = data.get("currencyCode");
                            Object transactionTypeObj = data.get("transactionType");
                            Object currencyExponentObj = data.get("currencyExponent");

                            // Same error codes as in setAmount: 1 cashback, 2 currency code, 3
                            // transaction type, 4 and 5 exponent.
                            int[] errorCode = new int[1];
                            String amountData = HexUtils.buildAmountTlv(amountObj, cashbackAmountObj, currencyCodeObj, transactionTypeObj, errorCode, currencyExponentObj);
                            if(amountData == null && errorCode[0] == 1) {
                                listener.onError(DeviceCallback.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                                return;
                            } else if(amountData == null && errorCode[0] == 2) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                                return;
                            } else if(amountData == null && errorCode[0] == 3) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "transactionType is missing");
                                return;
                            } else if(amountData == null && errorCode[0] == 4) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                                return;
                            } else if(amountData == null && errorCode[0] == 5) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                                return;
                            } else if(amountData == null) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            tlvData += amountData;
                            pendingAmount = "";
                        } else if (pendingAmount != null && !pendingAmount.equals("")) {
                            tlvData += pendingAmount;
                            pendingAmount = "";
                        }
                    }

                    obj = data.get("terminalTime");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF04");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid terminalTime");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("currencyCharacters");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF32");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("enableDisplayText");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF22");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid enableDisplayText");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encOnlineMessageTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DFDF02");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encOnlineMessageTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encBatchDataTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DFDF45");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encBatchDataTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encReversalDataTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DFDF46");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encReversalDataTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encPinKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8254");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encDataKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8255");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encMacKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8256");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("data");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8314");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid data");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("agnosInitTransactionParameter");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF825B");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid agnosInitTransactionParameter");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("disableQuickChip");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8356");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid disableQuickChip");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("qrCodeData");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF851F");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // Before sending, the low-battery latch and the card-number flag are cleared and
                // the link is reset, so the transaction starts from a clean state.
                transactionInProgress = false;
                cardNumberFlag = false;
                commLink.reset();
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.START_EMV, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Send the command to get phone number.
     */
    protected void startGetPhoneNumber() {
        // Sends no payload. The reply's DF8D01 result and its DF8D03 text reach notifyPhoneNumber.
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.GET_PHONE_NUMBER, (byte) 0x00, (byte) 0x00, null);
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Send the command to start NFC detection.
     *
     * @param data : the information required for NFC operation
     */
    protected void startNfcDetection(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String input = "";
                try {
                    Object obj;
                    String tempTlvData;
                    // Holds the parsed nfcOperationMode item for the VAS check below.
                    List tlvNodes = null;

                    obj = data.get("nfcCardDetectionTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF60");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;
                    }

                    obj = data.get("nfcOperationMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8361");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;

                        tlvNodes = NfcOperationParser.parse(tempTlvData);
                    }

                    obj = data.get("vasTerminalMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF8610");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;

                        try {
                            // VAS modes that include payment are rejected when the first operation mode value is 0
                            DeviceCallback.NfcVasMode vasMode = (DeviceCallback.NfcVasMode) obj;
                            // The first node's value is read as hex. vasTerminalMode needs
                            // nfcOperationMode as well: without it, tlvNodes is null, the check
                            // throws, and INPUT_INVALID is reported.
                            if(tlvNodes.size() > 0 && Integer.parseInt(((TlvNode) tlvNodes.get(0)).value, 16) == 0 &&
                                    (vasMode == DeviceCallback.NfcVasMode.DUAL || vasMode == DeviceCallback.NfcVasMode.SINGLE || vasMode == DeviceCallback.NfcVasMode.PAYMENT)) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid vasTerminalMode");
                                return;
                            }
                        } catch (Exception e) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    obj = data.get("vasMerchantConfigs");
                    if (obj != null) {
                        List<VASMerchantConfig> vasConfigs = (List<VASMerchantConfig>) obj;
                        String vasConfigData = "";
                        String currentVasConfigDataUnit = "";
                        // At most 200 configs are encoded, and any entries beyond that are left
                        // out.
                        for (int i = 0; i < vasConfigs.size() && i < 200; ++i) {
                            currentVasConfigDataUnit = "";
                            VASMerchantConfig vasMerchantConfig = vasConfigs.get(i);
                            if (vasMerchantConfig.protocolMode != null) {
                                tempTlvData = HexUtils.encodeTlv(vasMerchantConfig.protocolMode, "DF8620");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
                                    return;
                                }
                                // URL mode needs a non-empty url, and a missing protocolMode or
                                // merchantID rejects the whole command.
                                if (vasMerchantConfig.protocolMode == BBDeviceController.VASProtocolMode.URL) {
                                    if (vasMerchantConfig.url == null || vasMerchantConfig.url.equals("")) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing url");
                                        return;
                                    }
                                }
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing protocolMode");
                                return;
                            }

                            if (vasMerchantConfig.merchantID != null && !vasMerchantConfig.merchantID.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTlv((Object) vasMerchantConfig.merchantID, "DF8611");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid merchantID");
                                    return;
                                }
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing merchantID");
                                return;
                            }

                            // DF861A numbers the configs from 1, in list order.
                            tempTlvData = HexUtils.encodeTlv(Integer.valueOf(i + 1), "DF861A");
                            if (tempTlvData != null) {
                                currentVasConfigDataUnit += tempTlvData;
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid index");
                                return;
                            }

                            if (vasMerchantConfig.url != null && !vasMerchantConfig.url.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTlv((Object) vasMerchantConfig.url, "DF8612");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid url");
                                    return;
                                }
                            }

                            if (vasMerchantConfig.filter != null && !vasMerchantConfig.filter.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTlv((Object) vasMerchantConfig.filter, "DF8613");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid filter");
                                    return;
                                }
                            }

                            // Each merchant config is wrapped in an E6 template
                            if (!currentVasConfigDataUnit.equalsIgnoreCase(""))
                                vasConfigData += "E6" + HexUtils.lengthToHex(currentVasConfigDataUnit.length() / 2) + currentVasConfigDataUnit;
                        }
                        input += vasConfigData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.START_NFC_DETECTION, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(input));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Optional DF61 timeout, CA random number and DF03 PAN. The reply's DF8D01 result and its PIN
     * items reach notifyPinEntryResult.
     */
    protected void startPinEntry(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioReady && DeviceCallback.delegate == null) {
                    commLink.prepareAudio();
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String tlvData = "";
                try {
                    Object obj;
                    String tempTlvData;

                    obj = data.get("pinEntryTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF61");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("randomNumber");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "CA");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("pan");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTlv(obj, "DF03");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.START_PIN_ENTRY, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }


    /**
     * Optional DF19 receipt count and DF62 reprint timeout. The reply's DF8D01 becomes a
     * PrinterResult.
     */
    protected void setPrintParams(final Hashtable<String, Object> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String checkData = "";

                try {
                        Object value = data.get("numOfReceipt");
                        if (value != null) {
                            String dataStr = HexUtils.encodeTlv(value, "DF19");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        value = data.get("reprintTimeout");
                        if (value != null) {
                            String dataStr = HexUtils.encodeTlv(value, "DF62");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                } catch (Exception e) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_PRINT_PARAMS, (byte)0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sent as SET_NFC_TIMEOUT with an optional DF60 removal timeout. handleResponse treats its
     * reply the same way as a START_NFC_DETECTION reply.
     */
    protected void stopNfcDetection(final Hashtable<String, Object> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if(commLink == null)
                {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String checkData = "";

                try {
                    Object value = data.get("nfcCardRemovalTimeout");
                    if (value != null) {
                        String dataStr = HexUtils.encodeTlv(value, "DF60");
                        if (dataStr != null) {
                            checkData += dataStr;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                } catch (Exception e) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_NFC_TIMEOUT, (byte) 0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends no payload, and the reply reaches notifyPowerDown. POWER_DOWN is among the replies
     * processFrame still passes when the battery is critically low.
     */
    protected void powerDown() {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.POWER_DOWN, (byte)0, (byte)0, null);
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Sends no payload, and the reply reaches notifyEnterStandbyMode. ENTER_STANDBY replies also
     * pass at critically low battery.
     */
    protected void enterStandbyMode() {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.ENTER_STANDBY, (byte)0, (byte)0, null);
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Unlike most commands here, this runs entirely on the caller's thread, including prepareAudio
     * and the send. The reply reaches notifyDeviceReset.
     */
    protected void resetDevice() {
        if (commLink == null) {
            listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
            if (!commLink.audioReady &&
                    DeviceCallback.delegate == null) {
                commLink.prepareAudio();

                if (!commLink.audioReady && DeviceCallback.delegate == null)
                    return;
            }
        }

        if (DeviceCallback.delegate != null) {
            listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.RESET_DEVICE, (byte)0, (byte)0, null);
        commLink.send(lastCommand);
    }

    protected void loadCapk(final Capk capk) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (commLink == null) {
                        listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }

                    if (!listener.isReady()) {
                        listener.reportNotReady();
                        return;
                    }

                    if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            commLink.prepareAudio();

                            if (!commLink.audioReady && DeviceCallback.delegate == null)
                                return;
                        }
                    }

                    if(DeviceCallback.delegate != null)
                    {
                        DeviceCallback.delegate.sendCapk(EnumConverter2.toSdkCapkData(capk));
                        return;
                    }

                    // The format and the checksum are checked before anything is encoded. The
                    // delegate path above skips both checks.
                    if (!HexUtils.isValidCapk(capk)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }

                    String checksum = HexUtils.computeChecksum(capk);
                    if (!checksum.equalsIgnoreCase(capk.checksum)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    String checkData = "";

                    // Items go in the order of the fields here: checksum, exponent, index,
                    // location, modulus, rid, size. Null fields are left out.
                    try {
                        if (capk.checksum != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.checksum, "DF824F");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.exponent != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.exponent, "DF824D");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.index != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.index, "9F22");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.location != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.location, "DF824A");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.modulus != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.modulus, "DF824E");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.rid != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.rid, "DF824B");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.size != null) {
                            String dataStr = HexUtils.encodeTlv((Object) capk.size, "DF8250");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.LOAD_CAPK, (byte) 0, (byte) 0, HexUtils.hexToBytes(checkData));
                    commLink.send(lastCommand);
                }
            }).start();
    }

    protected void updateAID(final Hashtable<String, String> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String checkData = "";

                // appIndex is required and is normalised to 8 hex digits, as in readAID.
                if(data.containsKey("appIndex")) {
                    String appIndex = data.get("appIndex");
                    if(!HexUtils.isHexString(appIndex)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                        return;
                    }
                    // keep the last 8 hex digits, left-padded with zeros
                    if(appIndex.length() > 8)
                        appIndex = appIndex.substring(appIndex.length()-8);
                    while(appIndex.length() < 8)
                        appIndex = "0" + appIndex;
                    checkData += "DF837C" + HexUtils.lengthToHex(appIndex.length()/2) + appIndex;
                } else {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing appIndex");
                    return;
                }

                if(data.containsKey("aid")) {
                    String aid = data.get("aid");
                    if(aid == null || aid.equalsIgnoreCase("")) {
                        // An empty or null aid becomes 16 bytes of FF.
                        aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                    }
                    if(!HexUtils.isHexString(aid)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
                        return;
                    }
                    checkData += "9F06" + HexUtils.lengthToHex(aid.length()/2) + aid;
                }

                if(data.containsKey("appVersion")) {
                    String appVersion = data.get("appVersion");
                    if(!HexUtils.isHexString(appVersion)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
                        return;
                    }
                    checkData += "9F09" + HexUtils.lengthToHex(appVersion.length()/2) + appVersion;
                }

                if(data.containsKey("terminalFloorLimit")) {
                    String terminalFloorLimit = data.get("terminalFloorLimit");
                    if(!HexUtils.isHexString(terminalFloorLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
                        return;
                    }
                    checkData += "9F1B" + HexUtils.lengthToHex(terminalFloorLimit.length()/2) + terminalFloorLimit;
                }

                if(data.containsKey("contactTACDefault")) {
                    String contactTACDefault = data.get("contactTACDefault");
                    if(!HexUtils.isHexString(contactTACDefault)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
                        return;
                    }
                    checkData += "DF8120" + HexUtils.lengthToHex(contactTACDefault.length()/2) + contactTACDefault;
                }

                if(data.containsKey("contactTACDenial")) {
                    String contactTACDenial = data.get("contactTACDenial");
                    if(!HexUtils.isHexString(contactTACDenial)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
                        return;
                    }
                    checkData += "DF8121" + HexUtils.lengthToHex(contactTACDenial.length()/2) + contactTACDenial;
                }

                if(data.containsKey("contactTACOnline")) {
                    String contactTACOnline = data.get("contactTACOnline");
                    if(!HexUtils.isHexString(contactTACOnline)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
                        return;
                    }
                    checkData += "DF8122" + HexUtils.lengthToHex(contactTACOnline.length()/2) + contactTACOnline;
                }

                if(data.containsKey("defaultTDOL")) {
                    String defaultTDOL = data.get("defaultTDOL");
                    if(!HexUtils.isHexString(defaultTDOL)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
                        return;
                    }
                    checkData += "97" + HexUtils.lengthToHex(defaultTDOL.length()/2) + defaultTDOL;
                }

                if(data.containsKey("defaultDDOL")) {
                    String defaultDDOL = data.get("defaultDDOL");
                    if(!HexUtils.isHexString(defaultDDOL)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
                        return;
                    }
                    checkData += "9F49" + HexUtils.lengthToHex(defaultDDOL.length()/2) + defaultDDOL;
                }

                if(data.containsKey("contactlessTransactionLimit")) {
                    String contactlessTransactionLimit = data.get("contactlessTransactionLimit");
                    if(!HexUtils.isHexString(contactlessTransactionLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
                        return;
                    }
                    checkData += "DF24" + HexUtils.lengthToHex(contactlessTransactionLimit.length()/2) + contactlessTransactionLimit;
                }

                if(data.containsKey("contactlessCVMRequiredLimit")) {
                    String contactlessCVMRequiredLimit = data.get("contactlessCVMRequiredLimit");
                    if(!HexUtils.isHexString(contactlessCVMRequiredLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
                        return;
                    }
                    checkData += "DF26" + HexUtils.lengthToHex(contactlessCVMRequiredLimit.length()/2) + contactlessCVMRequiredLimit;
                }

                if(data.containsKey("contactlessFloorLimit")) {
                    String contactlessFloorLimit = data.get("contactlessFloorLimit");
                    if(!HexUtils.isHexString(contactlessFloorLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
                        return;
                    }
                    checkData += "DF23" + HexUtils.lengthToHex(contactlessFloorLimit.length()/2) + contactlessFloorLimit;
                }

                if(data.containsKey("contactlessTACDefault")) {
                    String contactlessTACDefault = data.get("contactlessTACDefault");
                    if(!HexUtils.isHexString(contactlessTACDefault)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
                        return;
                    }
                    checkData += "DF20" + HexUtils.lengthToHex(contactlessTACDefault.length()/2) + contactlessTACDefault;
                }

                if(data.containsKey("contactlessTACDenial")) {
                    String contactlessTACDenial = data.get("contactlessTACDenial");
                    if(!HexUtils.isHexString(contactlessTACDenial)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
                        return;
                    }
                    checkData += "DF21" + HexUtils.lengthToHex(contactlessTACDenial.length()/2) + contactlessTACDenial;
                }

                if(data.containsKey("contactlessTACOnline")) {
                    String contactlessTACOnline = data.get("contactlessTACOnline");
                    if(!HexUtils.isHexString(contactlessTACOnline)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
                        return;
                    }
                    checkData += "DF22" + HexUtils.lengthToHex(contactlessTACOnline.length()/2) + contactlessTACOnline;
                }

                if(data.containsKey("contactlessTransactionLimitODCV")) {
                    String contactlessTransactionLimitODCV = data.get("contactlessTransactionLimitODCV");
                    if(!HexUtils.isHexString(contactlessTransactionLimitODCV)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
                        return;
                    }
                    checkData += "DF25" + HexUtils.lengthToHex(contactlessTransactionLimitODCV.length()/2) + contactlessTransactionLimitODCV;
                }

                if(checkData.equalsIgnoreCase("")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // With appIndex plus any other item there is more than one TLV, so sendHexCommand
                // wraps the data in E1; appIndex alone is wrapped in E0. The send happens on yet
                // another thread.
                sendHexCommand(checkData);
            }
        }).start();
    }

    protected void updateGprsSettings(final Hashtable<String, String> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getCommLinkType() == CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null)
                            return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // All four keys must be present. operator and apn need 1 to 63 characters, and
                // username and password 0 to 63, which keeps each length within one byte.
                if(!data.containsKey("operator")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
                    return;
                }

                if(!data.containsKey("apn")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
                    return;
                }

                if(!data.containsKey("username")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
                    return;
                }

                if(!data.containsKey("password")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
                    return;
                }

                String operator = data.get("operator");
                if(operator.length() <= 0) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if(operator.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }

                String apn = data.get("apn");
                if(apn.length() <= 0) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if(apn.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }

                String username = data.get("username");
                if(username.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                    return;
                }

                String password = data.get("password");
                if(password.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                    return;
                }

                String checkData = "";

                // each value is prefixed with its length byte
                checkData += HexUtils.byteToHexString((byte)(operator.length() + 1)) + "01";
                // For example, operator AB gives 03 01 4142: the length byte also counts the 01
                // that follows it.
                checkData += HexUtils.stringToHex(operator);

                // apn, username and password carry only their plain character count before their
                // ASCII hex.
                checkData += HexUtils.byteToHexString((byte)(apn.length()));
                checkData += HexUtils.stringToHex(apn);

                checkData += HexUtils.byteToHexString((byte)(username.length()));
                checkData += HexUtils.stringToHex(username);

                checkData += HexUtils.byteToHexString((byte)(password.length()));
                checkData += HexUtils.stringToHex(password);

                // The four fields are wrapped as DF8238, then that item is wrapped in E0.
                checkData = "DF8238" + HexUtils.lengthToHex(checkData.length()/2) + checkData;
                // wraps the DF8238 TLV in an E0 template
                checkData = "E0" + HexUtils.lengthToHex(checkData.length()/2) + checkData;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_GPRS_SETTINGS, (byte)0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }


    protected void updateTerminalSetting(final String tlv) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";
                if (CardCommandSender.commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) && !CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                    CardCommandSender.commLink.prepareAudio();
                    if (!CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.updateTerminalSetting(tlv);
                    return;
                }

                if (!HexUtils.isHexString(tlv)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // Writes exactly one TLV item. More than one is rejected, and none reports
                // INVALID_TLV_FORMAT.
                Hashtable<String, String> tagValuePairs = NfcOperationParser.parseTlv(tlv);
                if (tagValuePairs.size() > 1) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Multiple TLV");
                    return;
                } else if (tagValuePairs.size() == 0) {
                    listener.reportTerminalSettingStatus(DeviceCallback.TlvError.INVALID_TLV_FORMAT);
                    return;
                }

                Object[] tags = tagValuePairs.keySet().toArray();
                // The loop only validates. The caller's tlv is sent as given, so sorting does not
                // change what goes out.
                Arrays.sort(tags);
                for (Object tag : tags) {
                    int tag_value = 0;
                    try {
                        tag_value = Integer.parseInt((String) tag, 16);
                    } catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    // Allowed tags; check the length of those with a fixed size
                    if (((String) tag).equalsIgnoreCase("9F01") || ((String) tag).equalsIgnoreCase("9F1A") || ((String) tag).equalsIgnoreCase("5F2A") || ((String) tag).equalsIgnoreCase("5F36") || ((String) tag).equalsIgnoreCase("9F4E")
                            || ((String) tag).equalsIgnoreCase("9F16") || ((String) tag).equalsIgnoreCase("9F1C") || ((String) tag).equalsIgnoreCase("DF8238") || ((String) tag).equalsIgnoreCase("DF8272")
                            || ((String) tag).equalsIgnoreCase("DF8273") || ((String) tag).equalsIgnoreCase("DF8274") || ((String) tag).equalsIgnoreCase("DF8275") || ((String) tag).equalsIgnoreCase("DF8276")
                            || ((String) tag).equalsIgnoreCase("DF8277") || ((String) tag).equalsIgnoreCase("DF8367") || ((String) tag).equalsIgnoreCase("DF8370") || ((String) tag).equalsIgnoreCase("DF837B")

                            || ((String) tag).equalsIgnoreCase("DFDF02") || ((String) tag).equalsIgnoreCase("DFDF05") || ((String) tag).equalsIgnoreCase("DFDF45") || ((String) tag).equalsIgnoreCase("DFDF46")) {
                        String value = tagValuePairs.get(tag);
                        if (((String) tag).equalsIgnoreCase("9F01")) {
                            // Fixed lengths are compared in hex characters, twice the byte count.
                            // For example, 9F01 needs 6 bytes, so 12 characters.
                            if (value.length() != 12) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F1A")) {
                            if (value.length() != 4) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("5F2A")) {
                            if (value.length() != 4) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("5F36")) {
                            if (value.length() != 2) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F4E")) {
                            // no limit
                        } else if (((String) tag).equalsIgnoreCase("9F16")) {
                            if (value.length() != 30) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F1C")) {
                            if (value.length() != 16) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF8367")) {
                            if (value.length() != 2) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF8370")) {
                            if (value.length() != 2 && value.length() != 8) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF837B")) {
                            if (value.length() != 2) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "The length of DF837B is not equal to 1");
                                return;
                            }
                        }
                    } else if (tag_value < 0xDF8400 || tag_value > 0xDF847F) {
                        // Any other tag must lie in DF8400..DF847F
                        listener.reportTerminalSettingStatus(DeviceCallback.TlvError.TAG_NOT_ALLOWED_TO_ACCESS);
                        return;
                    }
                }

                // The caller's TLV is sent unchanged inside an E0 template.
                command += "E0";
                command += HexUtils.lengthToHex(tlv.length() / 2);
                command += tlv;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }

    /**
     * Wraps the caller's hex in E1 when it parses as more than one TLV item, and in E0 otherwise,
     * then sends it as TERMINAL_SETTING. A reply carrying DF837C is reported with per-tag
     * statuses, and any other status-00 reply as SUCCESS.
     */
    protected void sendHexCommand(final String hexData) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";

                if (CardCommandSender.commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) && !CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                    CardCommandSender.commLink.prepareAudio();
                    if (!CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (!HexUtils.isHexString(hexData)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                Hashtable<String, String> tagValuePairs = NfcOperationParser.parseTlv(hexData);
                if (tagValuePairs.size() > 1) {
                    command += "E1";
                    command += HexUtils.lengthToHex(hexData.length() / 2);
                    command += hexData;
                } else {
                    command += "E0";
                    command += HexUtils.lengthToHex(hexData.length() / 2);
                    command += hexData;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }

    protected void updateWiFiSettings(final Hashtable<String, String> wifiSettings) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";

                if (CardCommandSender.commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) && !CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                    CardCommandSender.commLink.prepareAudio();
                    if (!CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // ssid and url need 1 to 63 characters and password up to 63. Each is sent as
                // ASCII hex under its own tag.
                if (wifiSettings.containsKey("ssid")) {
                    if (wifiSettings.get("ssid").length() <= 0) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("ssid").length() >= 64) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    // Tag DF8209
                    String tag = "DF8209";

                    String value = HexUtils.stringToHex(wifiSettings.get("ssid"));

                    command += tag;
                    command += HexUtils.lengthToHex(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("password")) {
                    if (wifiSettings.get("password").length() < 0) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("password").length() >= 64) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                        return;
                    }

                    // Tag DF820A
                    String tag = "DF820A";

                    String value = HexUtils.stringToHex(wifiSettings.get("password"));

                    command += tag;
                    command += HexUtils.lengthToHex(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("url")) {
                    if (wifiSettings.get("url").length() <= 0) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("url").length() >= 64) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    // Tag DF8214
                    String tag = "DF8214";

                    String value = HexUtils.stringToHex(wifiSettings.get("url"));

                    command += tag;
                    command += HexUtils.lengthToHex(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("portNumber")) {
                    int value = 0;
                    try {
                        // A decimal port from 0 to 65535.
                        value = Integer.parseInt(wifiSettings.get("portNumber"));

                        if (value < 0) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                            return;
                        } else if (value >= 65536) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                            return;
                        }
                    } catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid \"portNumber\"");
                        return;
                    }

                    // Tag DF8212
                    String tag = "DF8212";

                    // Port number in little-endian byte order
                    byte[] temp = ByteBuffer.allocate(4).putInt(value).array();
                    // For example, 8080 is 0x00001F90, so it is sent as 901F0000.
                    String hexValue = HexUtils.byteToHexString(temp[3]) + HexUtils.byteToHexString(temp[2]) + HexUtils.byteToHexString(temp[1]) + HexUtils.byteToHexString(temp[0]);

                    command += tag;
                    command += HexUtils.lengthToHex(hexValue.length() / 2);
                    command += hexValue;
                }

                // At least one setting must be given.
                if (command.equalsIgnoreCase("")) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sendHexCommand(command);
            }
        });
        thread.start();
    }

    /**
     * Validates the whole table before changing any shared state. It then stores the table in the
     * entry arrays and starts the SEND_DATA chain with record 0, and the replies carry the chain
     * forward.
     */
    protected void loadTagTable(final Hashtable<Integer, String[]> tagValuePairs) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (CardCommandSender.commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) && !CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                    CardCommandSender.commLink.prepareAudio();
                    if (!CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.loadTagTable(tagValuePairs);
                    return;
                }

                if (tagValuePairs == null || tagValuePairs.size() == 0) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                List<String> aidList = new ArrayList<String>();
                List<String> signedDynamicDataEntryNumberList = new ArrayList<String>();
                List<String> signedDynamicDataEntryValueList = new ArrayList<String>();
                String[] newExtraValues = null;

                Object[] tagEntryIds = tagValuePairs.keySet().toArray();
                // The Integer keys are sorted ascending, which fixes the order the records are
                // sent in.
                Arrays.sort(tagEntryIds);
                for (int i = 0; i < tagEntryIds.length; i++) {
                    String[] tagNumberValuePair = tagValuePairs.get(tagEntryIds[i]);
                    // Each entry needs at least three elements, and only type 15 may have more.
                    if (tagNumberValuePair == null || tagNumberValuePair.length < 3) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (!tagNumberValuePair[0].equalsIgnoreCase("15") && tagNumberValuePair.length != 3) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    for (int j = 0; j < tagNumberValuePair.length; j++) {
                        if (tagNumberValuePair[j] == null || tagNumberValuePair[j].length() == 0) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    // The type must be 2 characters, the number 14 characters, and the value hex.
                    if (tagNumberValuePair[0].length() != 2) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (tagNumberValuePair[1].length() != 14) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    if (!HexUtils.isHexString(tagNumberValuePair[2])) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    aidList.add(tagNumberValuePair[0]);
                    signedDynamicDataEntryNumberList.add(tagNumberValuePair[1]);
                    signedDynamicDataEntryValueList.add(tagNumberValuePair[2]);
                    // Entries of type "15" may carry extra hex values after the first three
                    if (tagNumberValuePair[0].equalsIgnoreCase("15")) {
                        // newExtraValues holds the extras of the last type "15" entry in key order.
                        // An earlier "15" entry's extras are overwritten.
                        newExtraValues = new String[tagNumberValuePair.length - 3];
                        for (int k = 0; k < newExtraValues.length; k++) {
                            if (!HexUtils.isHexString(tagNumberValuePair[k + 3])) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            newExtraValues[k] = tagNumberValuePair[k + 3];
                        }
                    }
                }

                // Shared state is replaced only after every entry has passed, so a rejected table
                // leaves the previous one in place.
                readIndex = 0;
                payloadIndex = 0;
                extraValues = newExtraValues;

                // tagKeys has one slot per entry, matching tagEntryIds in length.
                tagKeys = new int[signedDynamicDataEntryValueList.size()];
                for (int i = 0; i < tagEntryIds.length; i++) {
                    tagKeys[i] = (Integer) tagEntryIds[i];
                }
                entryIds = new String[aidList.size()];
                for (int i = 0; i < aidList.size(); i++) {
                    entryIds[i] = aidList.get(i);
                }
                entryNumbers = new String[signedDynamicDataEntryNumberList.size()];
                for (int i = 0; i < signedDynamicDataEntryNumberList.size(); i++) {
                    entryNumbers[i] = signedDynamicDataEntryNumberList.get(i);
                }
                entryValues = new String[signedDynamicDataEntryValueList.size()];
                for (int i = 0; i < signedDynamicDataEntryValueList.size(); i++) {
                    entryValues[i] = signedDynamicDataEntryValueList.get(i);
                }

                errorMessages = new Hashtable<Integer, String>();
                // Record 0 is sent on this thread, and the rest follow the SEND_DATA replies.
                sendRecord();

                tagsLoaded = true;
            }
        });
        thread.start();
    }

    protected void controlLED(final Hashtable<String, Object> paramTable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";
                if (CardCommandSender.commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) && !CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                    CardCommandSender.commLink.prepareAudio();
                    if (!CardCommandSender.commLink.audioReady && DeviceCallback.delegate == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                int ledNum = 0;

                try {
                    if (paramTable != null) {
                        // duration is required and is sent under DF8616. Each ledIndexN key holds
                        // a table for LED N-1.
                        if (!paramTable.containsKey("duration")) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }

                        // Tag
                        String tag = "DF8616";

                        // Duration
                        Object duration = paramTable.get("duration");
                        if (duration != null) {
                            String tempData = HexUtils.encodeTlv(duration, tag);
                            if (tempData == null) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            command += tempData;
                        }

                        // LED index
                        Object[] paramKeys = paramTable.keySet().toArray();
                        // The keys sort as strings, so ledIndex10 comes before ledIndex2.
                        Arrays.sort(paramKeys);
                        for (Object paramKey : paramKeys) {
                            String subParamKey = ((String) paramKey);
                            if (subParamKey.startsWith("ledIndex")) {
                                ledNum++;

                                @SuppressWarnings("unchecked")
                                Hashtable<String, Object> ledParams = (Hashtable<String, Object>) paramTable.get(subParamKey);

                                if (!ledParams.containsKey("mode")) {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                    return;
                                }

                                String tlvData = "";

                                // Tag
                                tag = "DF8614";

                                // Index
                                Integer index = Integer.parseInt((((String) paramKey).substring(8))) - 1;
                                if (index != null) {
                                    String tempData = HexUtils.encodeTlv(index, tag);
                                    if (tempData == null) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8615";

                                // Mode
                                Object mode = ledParams.get("mode");
                                if (mode != null) {
                                    String tempData = HexUtils.encodeTlv(mode, tag);
                                    if (tempData == null) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8617";

                                // FlashOnInterval
                                Object flashOnInterval = ledParams.get("flashOnInterval");
                                if (flashOnInterval != null) {
                                    String tempData = HexUtils.encodeTlv(flashOnInterval, tag);
                                    if (tempData == null) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8618";

                                // FlashOffInterval
                                Object flashOffInterval = ledParams.get("flashOffInterval");
                                if (flashOffInterval != null) {
                                    String tempData = HexUtils.encodeTlv(flashOffInterval, tag);
                                    if (tempData == null) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Each LED's items go in an E5 template, placed after the duration
                                // item.
                                String tag2 = "E5";
                                command += tag2;
                                command += HexUtils.lengthToHex(tlvData.length() / 2);
                                command += tlvData;
                            }
                        }

                        // At least one ledIndex key is needed.
                        if (ledNum == 0) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                } catch (Exception e) {
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CONTROL_LED, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }
}
