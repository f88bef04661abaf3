package com.bbpos.bbdevice001;

import java.util.Hashtable;

import com.bbpos.bbdevice001.DeviceCallback.CommLinkType;
import com.bbpos.bbdevice001.DeviceCallback.ErrorCode;

/**
 * Sends device commands over a shared static CommLink; each public call runs on its own thread and
 * reports problems through the listener instead of throwing. All state is static, so concurrent
 * calls overwrite each other's lastCommand and flags.
 */
class CardCommandSender {
	/**
	 * Null until assigned elsewhere; every command checks it first and reports
	 * COMM_LINK_UNINITIALIZED rather than sending.
	 */
	private static CommLink commLink;
	/**
	 * Reset to 0 before every new command, so each request starts a fresh sequence.
	 */
	private static int sequenceNumber;
	/**
	 * Holds the command most recently handed to commLink; initSession clears it because it sends
	 * through commLink directly.
	 */
	private static Command lastCommand;
	private static DeviceCallback listener;
	
	/**
	 * Set only by isDeviceHere and cleared by getDeviceInfo and getDeviceSettings, so it tells
	 * which of the three GET_DEVICE_INFO requests was sent last.
	 */
	protected static boolean deviceHereFlag = false;
	/**
	 * True only after getDeviceSettings; all three GET_DEVICE_INFO senders share one command code,
	 * so these two flags are the only way to tell their replies apart.
	 */
	protected static boolean variantFlag = false;
	/**
	 * Both card-data methods send the same GET_EMV_CARD_DATA command; this flag records whether
	 * the number-only variant was requested.
	 */
	private static boolean cardNumberFlag = false;

	private static Object tskValue;
	private static Object tkekValue;
	private static Object tcmackValue;
	private static Object keyBundle;
	
	/**
	 * Chooses between two payloads: index, encSK and kcv together build an INJECT_SESSION_KEY
	 * command; otherwise the encrypted data, PIN and MAC keys plus optional data build
	 * INJECT_ENCRYPTED_KEYS. A null map throws a NullPointerException on the worker thread before
	 * the inner null check is reached.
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
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}

				// With a delegate present this command is refused as unsupported instead of being
				// forwarded.
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String cmdString = "";

				// Without index, encSK and kcv the separate encrypted data, PIN and MAC keys are sent instead
				if (!(data.containsKey("index") && data.containsKey("encSK") && data.containsKey("kcv"))) {
					// Any exception while encoding a value is reported as INPUT_INVALID, so
					// malformed input never reaches the device.
					try {
						if (data != null) {
							if (data.get("encDataKey") != null) {
								// Each present value becomes one TLV under its tag; absent keys
								// are skipped, so an empty map sends an empty payload. A value
								// that cannot be encoded stops the whole command.
								String string = HexUtils.objectToHex(data.get("encDataKey"), "DF8255");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encPinKey") != null) {
								String string = HexUtils.objectToHex(data.get("encPinKey"), "DF8254");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encMacKey") != null) {
								String string = HexUtils.objectToHex(data.get("encMacKey"), "DF8256");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("data") != null) {
								String string = HexUtils.objectToHex(data.get("data"), "DF827D");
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
					lastCommand = new Command(CommandCode.INJECT_ENCRYPTED_KEYS, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
					commLink.sendCommand(lastCommand);
				}
				else {
					try {
						if (data != null) {
							// Fields are appended in index, encSK, kcv order; keep this order when
							// adding tags.
							if (data.get("index") != null) {
								String string = HexUtils.objectToHex(data.get("index"), "DF47");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("encSK") != null) {
								String string = HexUtils.objectToHex(data.get("encSK"), "DF4A");
								if (string == null) {
									listener.onError(ErrorCode.INPUT_INVALID, "");
									return;
								}
								else {
									cmdString += string;
								}
							}
							if (data.get("kcv") != null) {
								String string = HexUtils.objectToHex(data.get("kcv"), "DF4B");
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
					commLink.sendCommand(lastCommand);
				}
			}
		})).start();
	}

	/**
	 * Sends a shorter GET_DEVICE_INFO tag list as a presence probe; a delegate, if set, handles it
	 * instead.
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
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.isDeviceHere();
					return;
				}
				// Requested tags are listed back to back with no values; the list is then wrapped
				// in a DF0A TLV whose length is the byte count, half the hex length. For example,
				// D3 plus DF12 is 6 hex characters, which gives a length of 3.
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
				commLink.sendCommand(lastCommand);
				// Flags are set after sending, so a very fast reply could be read with the
				// previous flags.
				deviceHereFlag = true;
				variantFlag = false;
			}
		})).start();
	}
	
	/**
	 * Validates the vendor token as non-empty hex, then passes it to commLink.initSession without
	 * building a Command.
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
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}

				String cmdString = "";

				// The null check must come before the equalsIgnoreCase call below, or a null token
				// would throw.
				if (vendorToken == null) {
					listener.onError(ErrorCode.INPUT_INVALID, "Vendor Token is null");
					return;
				}

				if (vendorToken.equalsIgnoreCase("")) {
					listener.onError(ErrorCode.INPUT_INVALID, "Vendor Token is empty");
					return;
				}

				if (!HexUtils.isHex(vendorToken.toString())) {
					listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				sequenceNumber = 0;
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
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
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
				cmdString = "" + "DF0A" + HexUtils.lengthToHex(cmdString.length()/2) + cmdString;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.sendCommand(lastCommand);
				deviceHereFlag = false;
				variantFlag = false;
			}
		})).start();
	}

	/**
	 * Uses the same command code as getDeviceInfo but a different tag list. A delegate is routed
	 * to getDeviceInfo because it has no settings call.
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
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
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
				// Unlike the other info requests, variantFlag is set before sending here.
				variantFlag = true;
				lastCommand = new Command(CommandCode.GET_DEVICE_INFO, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.sendCommand(lastCommand);
				deviceHereFlag = false;
			}
		})).start();
	}

	protected void getEmvConfig() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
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
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}

	protected void getEmvReport(final String applicationIndex) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvReport(applicationIndex);
					return;
				}
				
				// An odd-length hex string would give a truncated length byte; the length written
				// is applicationIndex.length()/2. For example, "01" gives DF24 01 01.
				if (!HexUtils.isHex(applicationIndex)) {
					listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				String cmdString = "";
				cmdString += "" + "DF24" + HexUtils.lengthToHex(applicationIndex.length()/2) + applicationIndex;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_REPORT, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}

	protected void getEmvReportList() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvReportList();
					return;
				}
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_REPORT_LIST, (byte)0, (byte)0, null);
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}

	protected void getEmvCardData() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					DeviceCallback.delegate.getEmvCardData();
					return;
				}
				// Cleared so the shared GET_EMV_CARD_DATA reply is handled as full card data
				// rather than as the number only.
				cardNumberFlag = false;
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.GET_EMV_CARD_DATA, (byte)0, (byte)0, null);
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}

	protected void getEmvCardNumber() {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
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
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}

	/**
	 * Only tsk is sent; tkek, tcmack and keyBundle are stored in static fields for later steps. A
	 * tsk that is missing or not a byte array sends an empty payload rather than an error, and a
	 * null keyData map throws on the worker thread.
	 */
	protected void loadKeyBundle(final Hashtable<String, Object> keyData) {
		(new Thread(new Runnable() {
			@Override
			public void run() {
				if (commLink == null) {
					listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
					return;
				}
				if (!listener.isReady()) {
					listener.showNotReady();
					return;
				}
				else if (commLink.getCommLinkType() == CommLinkType.AUDIO && commLink.ready == false && DeviceCallback.delegate == null) {
					commLink.connect();
					if (commLink.ready == false && DeviceCallback.delegate == null) {
						return;
					}
				}
				if (DeviceCallback.delegate != null) {
					listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
					return;
				}
				String cmdString = "";
				// tsk is read before the command is sent so that tskValue matches what was
				// transmitted.
				tskValue = keyData.get("tsk");
				cmdString = HexUtils.objectToHexOfType(tskValue, byte[].class);
				if (cmdString == null) {
					cmdString = "";
				}
				tkekValue = keyData.get("tkek");
				tcmackValue = keyData.get("tcmack");
				keyBundle = keyData.get("keyBundle");
				sequenceNumber = 0;
				lastCommand = new Command(CommandCode.LOAD_KEY_BUNDLE, (byte)0, (byte)0, HexUtils.hexToBytes(cmdString));
				commLink.sendCommand(lastCommand);
			}
		})).start();
	}
}
