package com.bbpos.bbdevice;

import com.bbpos.bb03z.AudioController;
import com.bbpos.bb03z.AudioConstants.VasModeConfig;
import com.bbpos.bbdevice001.BarcodeReaderHandler;
import com.bbpos.bbdevice001.DeviceCallback;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Front end for the card reader. Each request goes to the audio controller when the audio channel
 * is in use, else to the active device handler in device mode, else it is encoded here and sent as
 * a DeviceCommand. The connection state lives in static fields, so every instance shares it.
 */
public class BBDeviceController {
	protected static byte commandHeader;
	private static CommandGuard commandQueue;
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}
	private static AudioDeviceReceiver audioReceiver;
	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	protected static BarcodeReaderHandler barcodeReader = null;
	protected static boolean isBbDeviceMode = false;
	private static ConnectionModeInternal connectionMode;
	private static byte[] otaImage;
	private static int blockIndex = 0;
	protected static boolean autoConfigDone = false;
	protected static boolean apduLengthOmitted = false;
	private String deviceAddress = "";

	/**
	 * Encryption method used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionMethod {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,
		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2,
	}

	/**
	 * Source of the encryption key used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionKeySource {
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BOTH,
		BY_SERVER_16_BYTES_WORKING_KEY,
		BY_SERVER_8_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY,
	}

	/**
	 * Padding method used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionPaddingMethod {
		ZERO_PADDING,
		PKCS7,
	}

	/**
	 * Key usage used by {@link BBDeviceController#encryptDataWithSettings}.
	 */
	public enum EncryptionKeyUsage {
		TEK,
		TAK,
		TPK,
	}

	/**
	 * NDEF record to be read by {@link BBDeviceController#nfcDataExchange}.
	 */
	public enum ReadNdefRecord {
		READ_1ST,
		READ_NEXT,
	}

	/**
	 * LED mode used by {@link BBDeviceController#controlLED}.
	 */
	public enum LEDMode {
		DEFAULT,
		ON,
		OFF,
		FLASH,
	}

	/**
	 * VAS terminal mode used by {@link BBDeviceController#startNfcDetection}.
	 */
	public enum VASTerminalMode {
		VAS,
		DUAL,
		SINGLE,
		PAYMENT,
	}

	/**
	 * Requests the EMV report for the given application index.
	 *
	 * @param applicationIndex
	 *            hex string of the application index
	 */
	public void getEmvReport(String applicationIndex) {

		Logger.debug("[BBDeviceController] [getEmvReport] applicationIndex : " + applicationIndex);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReport(applicationIndex);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvReport(applicationIndex);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}
		
		String str = applicationIndex;
		
		// The hex string is padded to whole bytes before its length is counted. For example, "1"
		// becomes "01", which is one byte.
		if (str.length() % 2 != 0)
			str = "0" + str;
		
		// The TLV is tag DF24, then the byte length, then the value. For example, "01" gives
		// "DF2401" plus "01" under the length encoding TlvParser uses.
		String tlv = "DF24" + TlvParser.encodeLength(str.length() / 2) + str;

		if (!BarcodeEncoder.isValidHex(tlv)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		bo.write(commandHeader);
		// Exactly tlv.length() / 2 bytes are written. The padding above keeps that even, so no
		// nibble is lost.
		bo.write(HexUtil.toBytes(tlv), 0, tlv.length() / 2);
		// The command queue is reset before every native send, so a new request replaces whatever
		// was pending.
		commandQueue.reset();
		// A false return from sendCommand means the command was not accepted, and the caller is
		// told the device is busy.
		if (!sendCommand(new DeviceCommand((byte) 0x6C, bo.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Requests PIN encryption. Only available on the audio channel or in device mode.
	 *
	 * @param data
	 *            the request parameters
	 */
	public void encryptPin(Hashtable<String, Object> data) {

		Logger.debug("[BBDeviceController] [encryptPin] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.encryptPin(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.encryptPin(data);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Encrypts data with the given settings.
	 *
	 * @param data
	 *            A {@link Hashtable} with the keys <b>data</b> (hex string whose length is a
	 *            multiple of 16), and optionally <b>encryptionMethod</b>,
	 *            <b>encryptionKeySource</b>, <b>encryptionPaddingMethod</b> and <b>keyUsage</b>.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data) {

		Logger.debug("[BBDeviceController] [encryptDataWithSettings] data : " + data);

		// In the first two branches the enum values are replaced in the caller's own table, so the
		// table holds channel-specific values after the call. A wrong type under any key fails the
		// cast and is reported as INPUT_INVALID.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", EnumMapper.toValue((EncryptionMethod) data.get("encryptionMethod")));
				}

				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", EnumMapper.toValue((EncryptionKeySource) data
							.get("encryptionKeySource")));
				}

				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", EnumMapper.toValue((EncryptionPaddingMethod) data
							.get("encryptionPaddingMethod")));
				}

				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", EnumMapper.toValue((EncryptionKeyUsage) data.get("keyUsage")));
				}

				audioController.encryptDataWithSettings(data);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		} else if (isBbDeviceMode) {
			try {
				if (data.containsKey("encryptionMethod")) {
					data.put("encryptionMethod", BarcodeEncoder.toDeviceValue((EncryptionMethod) data
							.get("encryptionMethod")));
				}

				if (data.containsKey("encryptionKeySource")) {
					data.put("encryptionKeySource", BarcodeEncoder.toDeviceValue((EncryptionKeySource) data
							.get("encryptionKeySource")));
				}

				if (data.containsKey("encryptionPaddingMethod")) {
					data.put("encryptionPaddingMethod", BarcodeEncoder.toDeviceValue((EncryptionPaddingMethod) data
							.get("encryptionPaddingMethod")));
				}

				if (data.containsKey("keyUsage")) {
					data.put("keyUsage", BarcodeEncoder.toDeviceValue((EncryptionKeyUsage) data.get("keyUsage")));
				}

				activeDeviceHandler.encryptDataWithSettings(data);
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
			}
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();

		// The native path needs the plain data. The optional method, key source, padding and key
		// usage keys are not read here.
		if (!data.containsKey("data")) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		String hexString;
		try {
			// A non-String value fails the cast and is reported as INPUT_INVALID.
			hexString = (String) data.get("data");
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}

		// The hex length must be a multiple of 16 characters, that is, whole 8-byte blocks. For
		// example, 32 characters give 16 bytes. An empty string passes this check.
		if ((hexString.length() % 16 != 0)) {

			onError(Error.INPUT_INVALID, "");
			return;
		}

		if (!BarcodeEncoder.isValidHex(hexString)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		// The data is held in the shared otaImage buffer and sent in chunks. blockIndex is rewound
		// so sending starts at the first block.
		otaImage = HexUtil.toBytes(hexString);

		blockIndex = 0;
		sendFirmwareChunk();
	}

	/**
	 * Injects a session key. Not available on the audio channel.
	 *
	 * @param data
	 *            A {@link Hashtable} with either the key <b>data</b> (hex string), or the keys
	 *            <b>index</b> ("0" to "4"), <b>encSK</b> (8 or 16 bytes as hex) and
	 *            <b>kcv</b> (3 bytes as hex).
	 */
	public void injectSessionKey(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [injectSessionKey] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "injectSessionKey is not available in audio channel");
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.injectSessionKey(data);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		String cardHolderName = data.get("data");
		String index = data.get("index");
		String encSK = data.get("encSK");
		String kcv = data.get("kcv");

		// When data is absent or empty, the simple injection with index, encSK and kcv is used.
		// All three must then be present and non-empty.
		if (cardHolderName == null || cardHolderName.equals("")) {
			if (index == null || encSK == null || kcv == null || index.equals("") || encSK.equals("")
					|| kcv.equals("")) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			// use the simple key injection method
			int indexInt = 0;

			try {
				indexInt = Integer.parseInt(index);
				// Only slot indices 0 to 4 are accepted. Numbers outside that range and
				// non-numeric text are both INPUT_INVALID.
				if (indexInt < 0x00 || indexInt > 0x04) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] encSKBytes = null;
			try {
				encSKBytes = HexUtil.toBytes(encSK);

				// The encrypted session key must be 8 or 16 bytes. Hex that cannot be converted is
				// caught as INPUT_INVALID.
				if (!(encSKBytes.length == 16 || encSKBytes.length == 8)) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			byte[] kcvBytes = null;
			try {
				kcvBytes = HexUtil.toBytes(kcv);
				// The key check value must be exactly 3 bytes.
				if (kcvBytes.length != 3) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} catch (Exception e) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			commandQueue.reset();

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// The trailing length byte counts the index byte, the key and the KCV. For a 16-byte
			// key that is 1 + 16 + 3 = 20 = 0x14, giving the prefix A800010114.
			byte[] prefix = HexUtil.toBytes("A8000101" + HexUtil.toHex((byte) (1 + encSKBytes.length + kcvBytes.length)));
			bo.write(commandHeader);
			bo.write(prefix, 0, prefix.length);
			// ByteArrayOutputStream.write(int) keeps only the low byte, which is enough for
			// indices 0 to 4.
			bo.write(indexInt);
			bo.write(encSKBytes, 0, encSKBytes.length);
			bo.write(kcvBytes, 0, kcvBytes.length);

			if (!sendCommand(new DeviceCommand((byte) (0x90), bo.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			} else {
				// autoConfigDone is set only when the command was accepted for sending.
				autoConfigDone = true;
			}
			return;
		}

		commandQueue.reset();

		String string = "";
		String tlv = "";
		Object object = data.get("data");
		if (object != null) {
			// When the data value cannot be encoded as a DF827D TLV, toTlv returns null and the
			// request is rejected.
			tlv = BarcodeEncoder.toTlv(object, "DF827D");
			if (tlv == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			}

			string += tlv;
		}

		string += tlv;

		if (!BarcodeEncoder.isValidHex(string)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}
		
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] bb = HexUtil.toBytes(string);
		
		bo.write(commandHeader);
		bo.write(bb, 0, bb.length);
		if (!sendCommand(new DeviceCommand((byte) (0xa2), bo.toByteArray()))) {
			onError(Error.DEVICE_BUSY, "");
		} else {
			autoConfigDone = true;
		}
	}

	/**
	 * Powers on the ICC of the device.
	 *
	 * @param data
	 *            the request parameters, passed on in device mode
	 */
	public void powerOnIcc(Hashtable<String, Object> data) {

		Logger.debug("[BBDeviceController] [powerOnIcc]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.powerOnIcc();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.powerOnIcc(data);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();
		if (!sendCommand(new DeviceCommand((byte) (0x26), new byte[]{commandHeader}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Powers off the ICC of the device.
	 */
	public void powerOffIcc() {
		Logger.debug("[BBDeviceController] [powerOffIcc]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.powerOffIcc();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.powerOffIcc();
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();
		if (!sendCommand(new DeviceCommand((byte) (0x28), new byte[]{commandHeader}))) {
			onError(Error.DEVICE_BUSY, "");
		}
	}

	/**
	 * Sends an APDU command to the device.
	 *
	 * @param data
	 *            A {@link Hashtable} with the key <b>apdu</b> (hex string) and optionally
	 *            <b>apduLength</b> ({@link Integer} or numeric {@link String}).
	 */
	public void sendApdu(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [sendApdu] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// On the audio channel apduLength may be an Integer or a numeric String. A String that
			// does not parse, or any other type, is INPUT_INVALID.
			if(data.containsKey("apdu")) {
				if(data.get("apdu") instanceof String) {
					String apdu = (String)data.get("apdu");
					if (data.containsKey("apduLength")) {
						if (data.get("apduLength") instanceof String) {
							try {
								audioController.sendApduWithLength(apdu, Integer.parseInt((String)data.get("apduLength")));
							} catch (Exception e) {
								onError(Error.INPUT_INVALID, "");
								return;
							}
						} else if(data.get("apduLength") instanceof Integer) {
							audioController.sendApduWithLength(apdu, (Integer)data.get("apduLength"));
						} else {
							onError(Error.INPUT_INVALID, "");
							return;
						}
					} else {
						audioController.sendApdu(apdu);
					}
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			
		} else if (isBbDeviceMode) {			
			activeDeviceHandler.sendApdu(data);
			return;
		} else {
			String apdu = "";
			// When apduLength is not given, it stays 0 and the two length bytes below are both
			// 0x00.
			int apduLength = 0;
			boolean hasApduLength = false;
			
			if (data.containsKey("apdu")) {
				if (data.get("apdu") instanceof String) {
					apdu = (String) data.get("apdu");
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}					
			} else {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			if (data.containsKey("apduLength")) {
				hasApduLength = true;
				if (data.get("apduLength") instanceof String) {
					try {
						apduLength = Integer.parseInt((String)data.get("apduLength"));
					} catch (Exception e) {
						onError(Error.INPUT_INVALID, "");
						return;
					}
				} else if (data.get("apduLength") instanceof Integer) {
					apduLength = (Integer) data.get("apduLength");
				} else {
					onError(Error.INPUT_INVALID, "");
					return;
				}					
			}
			
			// An empty APDU is rejected as well as invalid hex.
			if ((apdu.length() == 0) || (!BarcodeEncoder.isValidHex(apdu))) {
				onError(Error.INPUT_INVALID, "");
				return;
			}
			
			// This records whether the caller supplied a length. The flag is shared static state.
			if (hasApduLength)
				apduLengthOmitted = false;
			else
				apduLengthOmitted = true;

			commandQueue.reset();
			if (!BarcodeEncoder.isValidHex(apdu)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// two-byte big-endian APDU length followed by the APDU bytes
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// The high byte goes first. For example, 300 gives 0x01 0x2C. Bits above 16 are
			// dropped, so 65536 is sent as 0x0000.
			bo.write((byte) ((apduLength >> 8) & 0xff));
			bo.write((byte) (apduLength & 0xff));
			byte[] bb = HexUtil.toBytes(apdu);
			bo.write(bb, 0, bb.length);
			if (!sendCommand(new DeviceCommand((byte) (0x78), bo.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Initializes a session with the device.
	 *
	 * @param vendorToken
	 *            the vendor token
	 */
	public void initSession(String vendorToken) {
		// Only whether the token is null is logged, never its value.
		Logger.debug("[BBDeviceController] [initSession] vendorToken : " + (vendorToken == null ? "null" : "<hidden>"));

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.initSession(vendorToken);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.initSession(vendorToken);
			return;
		}

		if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
			onNoAudioDeviceDetected();
			return;
		}

		commandQueue.reset();

		String tlv = "";

		try {
			// The DF8303 TLV is added only for a non-empty token. A null or empty token sends just
			// the three fixed bytes.
			if (vendorToken != null && !vendorToken.equalsIgnoreCase("")) {
				String encryptedSessionId = "00";

				String vToken = BarcodeEncoder.toTlv((Object) encryptedSessionId, "DF8303");
				if (vToken == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				tlv += vToken;
			}
		} catch (Exception e) {
			onError(Error.INPUT_INVALID, "");
			return;
		}
		// The session id is set from vendorToken before the command is sent, whether the token is
		// empty or not.
		setSessionId(vendorToken);

		// header byte and the fixed 0x00 0xFA prefix, followed by the TLV data
		byte[] commandDataBytes = BarcodeEncoder.toBytes(tlv);
		// Layout: the header byte, then 0x00 and 0xFA, then the TLV bytes from index 3 on.
		byte[] bytes = new byte[3 + commandDataBytes.length];
		System.arraycopy(commandDataBytes, 0, bytes, 3, commandDataBytes.length);
		bytes[0] = commandHeader;
		bytes[1] = 0x00;
		bytes[2] = (byte) 0xFA;

		// The result of sendCommand is not checked here, so no busy error is reported.
		sendCommand(new DeviceCommand((byte) (0x50), bytes));
	}

	/**
	 * @return true if the session has been initialized, false otherwise
	 */
	public boolean isSessionInitialized() {
		Logger.debug("[BBDeviceController] [isSessionInitialized]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			return audioController.isSessionInitialized();
		} else if (isBbDeviceMode) {
			return activeDeviceHandler.isSessionInitialized();
		}
		
		// On the native path a session counts as initialized whenever deviceAddress is non-null
		// and non-empty.
		if (deviceAddress != null && !deviceAddress.equalsIgnoreCase("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Resets the session information.
	 */
	public void resetSession() {
		Logger.debug("[BBDeviceController] [resetSession]");
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.resetSession();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.resetSession();
			return;
		}
		resetSession2();
	}

	/**
	 * Starts the audio auto configuration.
	 */
	public void startAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [startAudioAutoConfig]");
		// These audio configuration calls dereference audioController without a channel check, so
		// they need it to be set.
		audioController.startAutoConfig();
	}

	/**
	 * Cancels the audio auto configuration.
	 */
	public void cancelAudioAutoConfig() {
		Logger.debug("[BBDeviceController] [cancelAudioAutoConfig]");
		audioController.cancelAutoConfig();
	}

	/**
	 * Sets the audio auto configuration settings.
	 *
	 * @param settings
	 *            the settings string
	 */
	public void setAudioAutoConfig(String settings) {
		Logger.debug("[BBDeviceController] [setAudioAutoConfig] settings : " + settings);
		audioController.setAutoConfig(settings);
	}

	/**
	 * Resets the stored audio configuration.
	 */
	public void resetAudioConfig() {
		Logger.debug("[BBDeviceController] [resetConfig]");
		audioController.resetConfig();
	}

	/**
	 * Starts NFC detection.
	 *
	 * @param data
	 *          A {@link Hashtable} with the detection parameters; the optional key
	 *          <b>vasTerminalMode</b> takes a {@link VASTerminalMode}.
	 */
	public void startNfcDetection(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startNfcDetection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			VASTerminalMode vasTerminalMode;
			if (data.containsKey("vasTerminalMode")) {
				try {
					// A value that is not a VASTerminalMode fails the cast. A mode with no mapping
					// comes back null. Both are reported as INPUT_INVALID.
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}				
				VasModeConfig vnConfig = EnumMapper.toValue(vasTerminalMode);
				if (vnConfig == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", vnConfig);
			}
			
			audioController.startNfcDetection(data);
			return;
		} else if (isBbDeviceMode) {
			
			VASTerminalMode vasTerminalMode;
			if (data.containsKey("vasTerminalMode")) {
				try {
					vasTerminalMode = (VASTerminalMode) data.get("vasTerminalMode");
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
					return;
				}				
				DeviceCallback.NfcVasMode vnMode = BarcodeEncoder.toDeviceValue(vasTerminalMode);
				if (vnMode == null) {
					onError(Error.INPUT_INVALID, "");
					return;
				}
				data.put("vasTerminalMode", vnMode);
			}
			
			activeDeviceHandler.startNfcDetection(data);
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Starts the barcode reader.
	 */
	public void startBarcodeReader() {
		Logger.debug("[BBDeviceController] [startBarcodeReader]");
		// barcodeReader must be set before any of the barcode calls.
		barcodeReader.startBarcodeReader();
	}

	/**
	 * Stops the barcode reader.
	 */
	public void stopBarcodeReader() {
		Logger.debug("[BBDeviceController] [stopBarcodeReader]");
		barcodeReader.stopBarcodeReader();
	}

	/**
	 * Requests barcode data from the barcode reader.
	 *
	 * @return the result of the barcode reader request
	 */
	public boolean getBarcode() {
		Logger.debug("[BBDeviceController] [getBarcode]");
		return barcodeReader.getBarcode();
	}

	/**
	 * Stops NFC detection.
	 *
	 * @param data
	 *          the detection parameters
	 */
	public void stopNfcDetection(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [stopNfcDetection] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.stopNfcDetection(data);
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.stopNfcDetection(data);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Exchanges data with an NFC tag.
	 *
	 * @param data
	 *          A {@link Hashtable} with the exchange parameters; the optional key
	 *          <b>readNdefRecord</b> takes a {@link ReadNdefRecord}.
	 */
	public void nfcDataExchange(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [nfcDataExchange] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			// A clone is changed so that the caller's table keeps its ReadNdefRecord enum value.
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> dataObject = (Hashtable<String, Object>) data.clone();
			
			if (data.containsKey("readNdefRecord")) {
				dataObject.put("readNdefRecord", EnumMapper.toValue((ReadNdefRecord)data.get("readNdefRecord")));
			}
			
			audioController.nfcDataExchange(dataObject);
			return;
		} else if (isBbDeviceMode) {
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> dataObject = (Hashtable<String, Object>) data.clone();
			
			if (data.containsKey("readNdefRecord")) {
				dataObject.put("readNdefRecord", BarcodeEncoder.toDeviceValue((ReadNdefRecord)data.get("readNdefRecord")));
			}
			
			activeDeviceHandler.nfcDataExchange(dataObject);
			return;
		}

		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Powers down the device. Only available in device mode.
	 */
	public void powerDown() {
		Logger.debug("[BBDeviceController] [powerDown]");
		if (isBbDeviceMode) {
			activeDeviceHandler.powerDown();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Puts the device into standby mode. Only available in device mode.
	 */
	public void enterStandbyMode() {
		Logger.debug("[BBDeviceController] [enterStandbyMode]");
		if (isBbDeviceMode) {
			activeDeviceHandler.enterStandbyMode();
			return;
		}
		onError(Error.CMD_NOT_AVAILABLE, "");
	}

	/**
	 * Controls the LEDs of the device. Only available in device mode.
	 *
	 * @param data
	 *          A {@link Hashtable} whose keys starting with <b>ledIndex</b> map to a
	 *          {@link Hashtable} that may hold a <b>mode</b> of type {@link LEDMode}.
	 */
	public void controlLED(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [controlLED] data : " + data);
		if (isBbDeviceMode) {
			Object[] keys = data.keySet().toArray();
			// Keys are sorted as strings, so entries are converted in that order. For example,
			// "ledIndex10" comes before "ledIndex2". Keys that do not start with ledIndex are
			// passed on unchanged.
			Arrays.sort(keys);
			
			for (Object item : keys) {
				if (((String)item).startsWith("ledIndex")) {
					@SuppressWarnings("unchecked")
					Hashtable<String, Object> object = (Hashtable<String, Object>) data.get((String)item);
					if (object.containsKey("mode")) {
						LEDMode ledMode;
						try {
							// A mode that is not a LEDMode, or that has no device value, stops the
							// whole request. Entries converted before it stay changed in the
							// caller's table.
							ledMode = (LEDMode) object.get("mode");
						} catch (Exception e) {
							onError(Error.INPUT_INVALID, "");
							return;
						}						
						DeviceCallback.LedModeValue ledValue = BarcodeEncoder.toLedValue(ledMode);
						if (ledValue == null) {
							onError(Error.INPUT_INVALID, "");
							return;
						}
						
						object.put("mode", ledValue);
						data.put((String)item, object);
					}
				}
			}
			activeDeviceHandler.controlLED(data);
			return;
		}
		
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * Checks whether the device is nearby.
	 */
	public void isDeviceHere() {
		Logger.debug("[BBDeviceController] [isDeviceHere]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.isDeviceHere();
			return;
		} else if (isBbDeviceMode) {
			activeDeviceHandler.isDeviceHere();
			return;
		}
		
		onError(Error.CMD_NOT_AVAILABLE, "");
	}
	
	/**
	 * @return true if the audio device is plugged in, false otherwise
	 */
	public boolean isAudioDevicePlugged() {
		Logger.debug("[BBDeviceController] [isAudioDevicePlugged]");
		// Without an audio controller the audio device always counts as unplugged.
		if (audioController != null) {
			return audioController.isDevicePlugged();
		} else
			return false;
	}
	
	/**
	 * @return the API version string
	 */
	public static String getApiVersion() {
		String versionStr = "3.4.2";
		Logger.debug("[BBDeviceController] [getApiVersion] versionStr " + versionStr);
		return versionStr;
	}
	

}
