package com.bbpos.bbdevice;

import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.DeviceCallback;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

public class BBDeviceController {

	public enum CurrencyCharacter {
		A,
		B,
		C,
		D,
		E,
		F,
		G,
		H,
		I,
		J,
		K,
		L,
		M,
		N,
		O,
		P,
		Q,
		R,
		S,
		T,
		U,
		V,
		W,
		X,
		Y,
		Z,
		RUPEE,
		YEN,
		POUND,
		EURO,
		WON,
		DIRHAM,
		RIYAL,
		RIYAL_2,
		DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
		YUAN,
		NEW_SHEKEL
	}

	public enum AmountInputType {
		AMOUNT_ONLY,
		AMOUNT_AND_CASHBACK,
		CASHBACK_ONLY,
		TIPS_ONLY,
		AMOUNT_AND_TIPS
	}

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	public enum DisplayPromptOption {
		DISPLAY_ONLY,
		DISPLAY_WITH_CONFIRM_BUTTONS
	}

	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<>();
	protected static byte commandHeader;
	private static AudioDeviceReceiver audioReceiver;
	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	protected static byte[] pendingData = null;
	protected static boolean isBbDeviceMode = false;
	private static ConnectionModeInternal connectionMode;
	private static int appCount = -1;
	protected static boolean amountInputEnabled;

	public void selectApplication(final int index /* 0 based index */) {
		Logger.log("[BBDeviceController] [selectApplication] index : " + index);

		// Every public command follows the same routing. The audio channel delegates to
		// audioController, bbDevice mode goes to activeDeviceHandler, and everything else builds a
		// raw DeviceCommand. On that last path, an audio connection without a plugged headset is
		// rejected first.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.selectApplication(index);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.selectApplication(index);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// appCount starts at -1, so every index is rejected until it holds a real count; a
			// rejected index also cancels the pending selection on the device.
			if (index < 0 || index >= appCount) {
				onError(Error.INPUT_OUT_OF_RANGE, "");
				cancelSelectApplication();
				return;
			}
			// The device expects a 1-based index, while callers pass a 0-based one; index 0 is
			// sent as 1 because 0 is reserved for cancel.
			if (!sendCommand(new DeviceCommand((byte)0x06, new byte[]{(byte)(index + 1)}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void cancelSelectApplication() {
		Logger.log("[BBDeviceController] [cancelSelectApplication]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelSelectApplication();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelSelectApplication();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// Selection byte 0 is the cancel value for command 0x06, matching the 1-based indices
			// sent by selectApplication.
			if (!sendCommand(new DeviceCommand((byte)0x06, new byte[]{0x00}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	protected void sendServerConnectivity(boolean isConnected) {
		Logger.log("[BBDeviceController] [sendServerConnectivity] isConnected : " + isConnected);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendServerConnectivity(isConnected);
		} else if (isBbDeviceMode) {
			// do nothing
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// The flag is inverted on the wire: connected is sent as 0x00 and disconnected as
			// 0x01.
			if (!sendCommand(new DeviceCommand((byte)0x0C, new byte[]{(isConnected) ? (byte)0x00 : (byte)0x01}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void sendOnlineProcessResult(String tlvOnlineProcessData /* optional data field */) {
		Logger.log("[BBDeviceController] [sendOnlineProcessResult] tlv : " + tlvOnlineProcessData);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendOnlineProcessResult(tlvOnlineProcessData);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendOnlineProcessResult(tlvOnlineProcessData);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			byte[] responseData;
			// A null TLV is allowed and sends command 0x12 with no payload; a non-null string must
			// pass the hex check first.
			if (tlvOnlineProcessData != null) {
				// check if tlv is a valid hex string
				if (!BarcodeEncoder.isValidHex(tlvOnlineProcessData)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				responseData = HexUtil.toBytes(tlvOnlineProcessData);
			} else {
				responseData = null;
			}
			if (!sendCommand(new DeviceCommand((byte) 0x12, responseData))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void sendTerminalTime(String terminalTime) {
		Logger.log("[BBDeviceController] [sendTerminalTime] terminalTime : " + terminalTime);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendTerminalTime(terminalTime);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendTerminalTime(terminalTime);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// Only the length is checked here; a null terminalTime throws before this check can
			// report an error.
			if (terminalTime.length() != 12) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			byte[] terminalTimeBytes;
			try {
				terminalTimeBytes = new byte[terminalTime.length() / 2];
				int i = 0;
				// Each two-digit decimal pair becomes one byte holding its numeric value, not BCD;
				// e.g. "240131" yields 24, 1, 31. A non-numeric pair throws and is reported as
				// INPUT_INVALID_FORMAT.
				while (i < terminalTime.length() - 1) {
					String value = terminalTime.substring(i, i + 2);
					terminalTimeBytes[i / 2] = (byte) ((0x000000FF & Integer.parseInt(value)));
					i += 2;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}
			if (!sendCommand(new DeviceCommand((byte)0x80, terminalTimeBytes))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void sendFinalConfirmResult(boolean isConfirmed) {
		Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendFinalConfirmResult(isConfirmed);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendFinalConfirmResult(isConfirmed);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// Confirmation is encoded as 0x00 and rejection as 0x01, the same inverted convention
			// as the connectivity command.
			if (isConfirmed) {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x00}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x01}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	public void sendFinalConfirmResult(boolean isConfirmed, String tlv) {
		Logger.log("[BBDeviceController] [sendFinalConfirmResult] isConfirmed : " + isConfirmed + ", tlv : " + tlv);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendFinalConfirmResult(isConfirmed, tlv);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendFinalConfirmResult(isConfirmed, tlv);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// The tlv argument reaches only the audio and bbDevice paths; the raw command carries
			// just the confirm byte.
			if (isConfirmed) {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x00}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				if (!sendCommand(new DeviceCommand((byte)0x24, new byte[]{0x01}))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}
	}

	public void startPrint(int numOfReceipt, int reprintOrPrintNextTimeout) {
		Logger.log("[BBDeviceController] [startPrinting] numOfReceipt : " + numOfReceipt + ", reprintOrPrintNextTimeout : " + reprintOrPrintNextTimeout);

		// Printing is supported only in bbDevice mode; both the audio and raw paths report
		// CMD_NOT_AVAILABLE.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startPrinting is not available in audio channel");
		} else if (isBbDeviceMode) {
			Hashtable<String, Object> data = new Hashtable<String, Object>();
			data.put("numOfReceipt", numOfReceipt);
			data.put("reprintTimeout", reprintOrPrintNextTimeout);
			activeDeviceHandler.startPrinting(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void sendPrintData(byte[] printData) {
		Logger.log("[BBDeviceController] [sendPrintData] data : " + printData);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "sendPrintData is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendPrintData(printData);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void displayPrompt(Hashtable<String, Object> param) {
		Logger.log("[BBDeviceController] [displayPrompt] data : " + param);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "displayPrompt is not available in audio channel");
		} else {
			DisplayPromptOption option;
			// A value of the wrong type under "option" fails the cast and is reported as
			// INPUT_INVALID. A missing key gives null and is forwarded unchanged.
			try {
				option = (DisplayPromptOption)param.get("option");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid option");
				return;
			}
			if (isBbDeviceMode) {
				if (option != null) {
					// The caller's table is modified in place, replacing the enum with its encoded
					// value before it is forwarded.
					param.put("option", BarcodeEncoder.toValue(option));
				}
				activeDeviceHandler.displayPrompt(param);
			} else {
				onError(Error.CMD_NOT_AVAILABLE, "");
			}
		}
	}

	public void cancelDisplayPrompt() {
		Logger.log("[BBDeviceController] [cancelDisplayPrompt]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelDisplayPrompt is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.cancelDisplayPrompt();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void enableAccountSelection(Hashtable<String, Object> data) {
		Logger.log("[BBDeviceController] [enableAccountSelection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableAccountSelection is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.enableAccountSelection(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void disableAccountSelection() {
		Logger.log("[BBDeviceController] [disableAccountSelection]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableAccountSelection is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.disableAccountSelection();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void enableInputAmount(Hashtable<String, Object> params) {
		Logger.log("[BBDeviceController] [enableInputAmount] data : " + params);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "enableInputAmount is not available in audio channel");
		} else {
			String listedCode;
			CurrencyCharacter[] characters;
			AmountInputType amountInputType;
			Object exponent;
			// Each parameter is cast separately so that the error message names the field whose
			// type is wrong. Missing keys produce null rather than an error.
			try {
				listedCode = (String)params.get("currencyCode");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid currencyCode");
				return;
			}
			try {
				characters = (CurrencyCharacter[])params.get("currencyCharacters");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid currencyCharacters");
				return;
			}
			try {
				amountInputType = (AmountInputType)params.get("amountInputType");
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "Invalid amountInputType");
				return;
			}
			exponent = params.get("currencyExponent");

			if (isBbDeviceMode) {
				// A new table holds only the keys that are present, with enums converted to
				// encoded values; setAmountTimeout is copied as given.
				Hashtable<String, Object> par = new Hashtable<String, Object>();
				if (listedCode != null) {
					par.put("currencyCode", listedCode);
				}
				if (characters != null) {
					par.put("currencyCharacters", BarcodeEncoder.toValue(characters));
				}
				if (exponent != null) {
					par.put("currencyExponent", exponent);
				}
				if (amountInputType != null) {
					par.put("amountInputType", BarcodeEncoder.toValue(amountInputType));
				}
				if (params.containsKey("setAmountTimeout")) {
					par.put("setAmountTimeout", params.get("setAmountTimeout"));
				}
				activeDeviceHandler.enableInputAmount(par);
			} else {
				if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
					onNoAudioDeviceDetected();
					return;
				}

				if (listedCode == null) {
					onError(Error.INPUT_INVALID, "currencyCode is missing");
					return;
				}
				// The code is left-padded with zeros to four hex digits so it yields two bytes;
				// e.g. "840" becomes "0840", giving bytes 0x08 0x40. The padded form is also the
				// key looked up in currencyExponents.
				while (listedCode.length() < 4) {
					listedCode = "0" + listedCode;
				}
				byte[] currencyCode;
				try {
					currencyCode = HexUtil.toBytes(listedCode);
					if (currencyCode.length != 2) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				// The padded code must have a known exponent; an unlisted code is rejected even
				// when it is valid hex.
				if (!currencyExponents.containsKey(listedCode)) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				int currencyExponent = currencyExponents.get(listedCode);
				// One to three currency characters are accepted; null defaults to a single DOLLAR,
				// while an empty array is rejected as INPUT_INVALID.
				if (characters == null || (characters.length >= 1 && characters.length <= 3)) {
					if (characters == null) {
						characters = new CurrencyCharacter[]{CurrencyCharacter.DOLLAR};
					}
					// The flag is set before the send, so it stays true even when sendCommand
					// reports the device busy.
					amountInputEnabled = true;
					ByteArrayOutputStream ms = new ByteArrayOutputStream();
					// Payload layout: header, sub-command 0x00 (enable), two currency code bytes,
					// exponent, character count, then each character's code bytes.
					ms.write(commandHeader);
					ms.write(0x00);
					ms.write(currencyCode, 0, currencyCode.length);
					ms.write(currencyExponent);

					ms.write(characters.length);
					for (int i = 0; i < characters.length; i++) {
						byte[] characterCode = CurrencyData.characterCodes.get(characters[i]);
						ms.write(characterCode, 0, characterCode.length);
					}
					// The amount input type byte is appended only when pendingData compares at or
					// above 0x03 0x21; below that the payload ends after the currency characters.
					// TIPS_ONLY and AMOUNT_AND_TIPS never add a byte here, even at that level.
					if (compareBytes(pendingData, HexUtil.toBytes("0321")) >= 0) {
						if (amountInputType != null) {
							if (amountInputType == AmountInputType.AMOUNT_ONLY) {
								ms.write(0x00);
							} else if (amountInputType == AmountInputType.AMOUNT_AND_CASHBACK) {
								ms.write(0x01);
							} else if (amountInputType == AmountInputType.CASHBACK_ONLY) {
								ms.write(0x02);
							}
						}
					}
					if (!sendCommand(new DeviceCommand((byte) 0x5C, ms.toByteArray()))) {
						onError(Error.DEVICE_BUSY, "");
					}
				} else {
					onError(Error.INPUT_INVALID, "");
				}
			}
		}
	}

	public void disableInputAmount() {
		Logger.log("[BBDeviceController] [disableInputAmount]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "disableInputAmount is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.disableInputAmount();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			amountInputEnabled = false;
			ByteArrayOutputStream ms = new ByteArrayOutputStream();
			ms.write(commandHeader);
			// Sub-command 0x01 on command 0x5C disables amount input, as opposed to 0x00, which
			// enables it.
			ms.write(0x01);
			if (!sendCommand(new DeviceCommand((byte) 0x5C, ms.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void updateAID(Hashtable<String, String> AID) {
		Logger.log("[BBDeviceController] [updateAID] data : " + AID);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.updateAID(AID);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateAID(AID);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void updateGprsSettings(Hashtable<String, String> gprsSettings) {
		Logger.log("[BBDeviceController] [updateGprsSettings] data : " + gprsSettings);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateGprsSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateGprsSettings(gprsSettings);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

}
