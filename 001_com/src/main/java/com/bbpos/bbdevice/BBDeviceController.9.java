package com.bbpos.bbdevice;

import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.DeviceCallback;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

// Public command methods for terminal settings, WiFi, GPRS, CAPK handling and EMV data. Each call
// goes to the audio controller or the device handler, or is built into a command frame and sent directly.
public class BBDeviceController {

	public enum TerminalSettingStatus {
		SUCCESS,TAG_NOT_FOUND,LENGTH_INCORRECT,TLV_INCORRECT,BOOTLOADER_NOT_SUPPORT,TAG_NOT_ALLOWED_TO_ACCESS,USER_DEFINED_DATA_NOT_ENALBLED,TAG_NOT_WRITTEN_CORRECTLY, INVALID_VALUE
	}

	protected enum ConnectionModeInternal {
		NONE,AUDIO,BLUETOOTH_2,BLUETOOTH_4,SERIAL,USB
	}

	/**
	 * The leading byte of every directly sent frame; it comes before the payload.
	 */
	protected static byte commandHeader;
	private static CommandGuard commandQueue;
	private static AudioDeviceReceiver audioReceiver;
	private static byte[] keyData;
	private static int blockIndex;
	/**
	 * Tells whether a 0x2C request came from getEmvCardNumber (true) or getEmvCardData (false).
	 */
	private static boolean connectedFlag;
	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	protected static boolean isBbDeviceMode = false;
	private static ConnectionModeInternal connectionMode;
	private ResponseTracker responseTracker = null;

	/**
	 * Writes one terminal setting TLV. In audio or bbDevice mode the raw string is passed on
	 * without checks; otherwise it is validated here and framed locally.
	 */
	public void updateTerminalSetting(String tlv) {
		Logger.debug("[BBDeviceController] [updateTerminalSetting] tlv : " + tlv);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.updateTerminalSetting(tlv);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateTerminalSetting(tlv);
		} else {
			// Direct sends over audio need a plugged headset; without one, no-device is reported
			// and nothing is sent.
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// The limit of 480 hex characters is 240 bytes of TLV data.
			if (tlv.length() > 480) {
				onError(Error.INPUT_OUT_OF_RANGE, "");
				return;
			}

			// An odd length cannot be split into whole bytes, so it is rejected before hex
			// decoding.
			if (tlv.length() % 2 != 0) {
				onError(Error.INPUT_INVALID_FORMAT, "");
				return;
			}

			if (!DeviceEnumMapper.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> tlvData = TlvParser.parseTlv(tlv);

			// Exactly one TLV per call. An empty parse result is reported as TLV_INCORRECT, while
			// more than one TLV is treated as an input error.
			if (tlvData.size() > 1) {
				onError(Error.INPUT_INVALID, "Multiple TLV");
				return;
			}

			if (tlvData.size() == 0) {
				onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TLV_INCORRECT);
				return;
			}

			// The keys are sorted so that tags are checked in a fixed order. With more than one
			// tag the loop would stop at the first failure; the size check above keeps it to one.
			Object[] keys = tlvData.keySet().toArray();
			Arrays.sort(keys);
			for (Object key : keys) {
				String tag = (String) key;
				int tagInt = 0;
				try {
					// If the tag is not parseable hex, onError fires but the loop keeps going with
					// tagInt at 0. That value falls outside the DF8400 to DF847F range, so an
					// unlisted tag still ends in TAG_NOT_ALLOWED_TO_ACCESS.
					tagInt = Integer.parseInt(tag, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}
				// Only tags in this list, or in the DF8400 to DF847F range checked below, may be
				// written. Any other tag is answered with TAG_NOT_ALLOWED_TO_ACCESS through the
				// result callback, not through onError.
				if (tag.equalsIgnoreCase("9F01") || tag.equalsIgnoreCase("9F1A") || tag.equalsIgnoreCase("5F2A") || tag.equalsIgnoreCase("5F36") || tag.equalsIgnoreCase("9F4E") || tag.equalsIgnoreCase("9F16") || tag.equalsIgnoreCase("9F1C") || tag.equalsIgnoreCase("DF8238") || tag.equalsIgnoreCase("DF8272") || tag.equalsIgnoreCase("DF8273") || tag.equalsIgnoreCase("DF8274") || tag.equalsIgnoreCase("DF8275") || tag.equalsIgnoreCase("DF8276") || tag.equalsIgnoreCase("DF8277") || tag.equalsIgnoreCase("DF8367") || tag.equalsIgnoreCase("DF8370") || tag.equalsIgnoreCase("DF837B") || tag.equalsIgnoreCase("DFDF02") || tag.equalsIgnoreCase("DFDF05") || tag.equalsIgnoreCase("DFDF45") || tag.equalsIgnoreCase("DFDF46")) {
					String value = tlvData.get(tag);

					if (tag.equalsIgnoreCase("9F01")) {
						// Lengths here count hex characters, two per byte. So 12 characters is 6
						// bytes, which matches the byte count given in the error text.
						if (value.length() != 12) {
							onError(Error.INPUT_INVALID, "The length of 9F01 is not equal to 6");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F1A")) {
						if (value.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 9F1A is not equal to 2");
							return;
						}
					} else if (tag.equalsIgnoreCase("5F2A")) {
						if (value.length() != 4) {
							onError(Error.INPUT_INVALID, "The length of 5F2A is not equal to 2");
							return;
						}
					} else if (tag.equalsIgnoreCase("5F36")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of 5F36 is not equal to 1");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F4E")) {
					} else if (tag.equalsIgnoreCase("9F16")) {
						if (value.length() != 2 * 15) {
							onError(Error.INPUT_INVALID, "The length of 9F16 is not equal to 15");
							return;
						}
					} else if (tag.equalsIgnoreCase("9F1C")) {
						if (value.length() != 2 * 8) {
							onError(Error.INPUT_INVALID, "The length of 9F1C is not equal to 8");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF8367")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF8367 is not equal to 1");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF8370")) {
						// DF8370 accepts either 1 byte (2 hex characters) or 4 bytes (8 hex
						// characters).
						if (value.length() != 2 && value.length() != 4 * 2) {
							onError(Error.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
							return;
						}
					} else if (tag.equalsIgnoreCase("DF837B")) {
						if (value.length() != 2) {
							onError(Error.INPUT_INVALID, "The length of DF837B is not equal to 1");
							return;
						}
					}
				} else if (tagInt >= 0xDF8400 && tagInt <= 0xDF847F) {
					// do nothing
				} else {
					onReturnUpdateTerminalSettingResult(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
					return;
				}
			}

			if (!DeviceEnumMapper.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] dataBuf = Utils.hexToBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			// Frame layout: the commandHeader byte, then the raw TLV bytes, sent under command
			// code 0x46.
			byteStream.write(commandHeader);
			byteStream.write(dataBuf, 0, dataBuf.length);

			// The queue is cleared before each direct send. A false return from sendCommand is
			// reported as DEVICE_BUSY.
			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x46, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void updateWiFiSettings(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [updateWiFiSettings] data : " + data);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "updateWiFiSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.updateWiFiSettings(data);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readAID(String appIndex) {
		Logger.debug("[BBDeviceController] [readAID] appIndex : " + appIndex);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.readAID(appIndex);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readAID(appIndex);
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	public void readGprsSettings() {
		Logger.debug("[BBDeviceController] [readGprsSettings]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readGprsSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readGprsSettings();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * Reads one terminal setting tag. The response tracker is marked busy before dispatch, so a
	 * second tracked call made before the callback arrives is rejected as DEVICE_BUSY.
	 */
	public void readTerminalSetting(String dol) {
		Logger.debug("[BBDeviceController] [readTerminalSetting] dol : " + dol);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.READ_TERMINAL_SETTING, 0, dol);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.readTerminalSetting(dol);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readTerminalSetting(dol);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			// The dol must be non-empty and of even length; anything else goes to
			// INPUT_INVALID_FORMAT. It must also parse to exactly one tag.
			if (dol.length() != 0 && dol.length() % 2 == 0) {

				if (!DeviceEnumMapper.isValidHex(dol)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}

				List<String> tagArray = DeviceEnumMapper.parseTagList(dol);
				if (tagArray.size() > 1) {
					onError(Error.INPUT_INVALID, "Read multiple tags not supported.");
					return;
				} else if (tagArray.size() == 0) {
					onError(Error.INPUT_INVALID, "");
					return;
				}

				int tagInt = 0;
				try {
					// The whole dol is parsed as one integer, because only a single tag is
					// allowed. On failure tagInt stays 0, which lies outside the DF84xx range.
					tagInt = Integer.parseInt(dol, 16);
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
				}

				// The read list equals the write list plus 9F33 and 9F35, so those two can be read
				// but not written.
				if (dol.equalsIgnoreCase("9F01") || dol.equalsIgnoreCase("9F1A") || dol.equalsIgnoreCase("5F2A") || dol.equalsIgnoreCase("5F36") || dol.equalsIgnoreCase("9F4E") || dol.equalsIgnoreCase("9F16") || dol.equalsIgnoreCase("9F1C") || dol.equalsIgnoreCase("DF8238") || dol.equalsIgnoreCase("DF8272") || dol.equalsIgnoreCase("DF8273") || dol.equalsIgnoreCase("DF8274") || dol.equalsIgnoreCase("DF8275") || dol.equalsIgnoreCase("DF8276") || dol.equalsIgnoreCase("DF8277") || dol.equalsIgnoreCase("9F33") || dol.equalsIgnoreCase("9F35") || dol.equalsIgnoreCase("DF8367") || dol.equalsIgnoreCase("DF8370") || dol.equalsIgnoreCase("DF837B") || dol.equalsIgnoreCase("DFDF02") || dol.equalsIgnoreCase("DFDF05") || dol.equalsIgnoreCase("DFDF45") || dol.equalsIgnoreCase("DFDF46") || (tagInt >= 0xDF8400 && tagInt <= 0xDF847F)) {
					// do nothing
				} else {
					onError(Error.INPUT_INVALID, "Tag " + dol + " not allowed to read");
					return;
				}

				if (!DeviceEnumMapper.isValidHex(dol)) {
					onError(Error.INPUT_INVALID, "Invalid HEX string");
					return;
				}
				byte[] dataBuf = Utils.hexToBytes(dol);

				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				byteStream.write(commandHeader);
				byteStream.write(dataBuf, 0, dataBuf.length);


				commandQueue.reset();
				if (!sendCommand(new DeviceCommand((byte) 0x48, byteStream.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			} else {
				onError(Error.INPUT_INVALID_FORMAT, "");
			}
		}
	}

	public void readWiFiSettings() {
		Logger.debug("[BBDeviceController] [readWiFiSettings]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "readWiFiSettings is not available in audio channel");
		} else if (isBbDeviceMode) {
			activeDeviceHandler.readWiFiSettings();
		} else {
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}

	/**
	 * connectedFlag is cleared here and set in getEmvCardNumber. Both send the same 0x2C frame, so
	 * only that flag tells the two requests apart.
	 */
	public void getEmvCardData() {
		Logger.debug("[BBDeviceController] [getEmvCardData]");
		connectedFlag = false;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvCardData();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvCardData();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x2C, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getEmvCardNumber() {
		Logger.debug("[BBDeviceController] [getEmvCardNumber]");
		connectedFlag = true;
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvCardNumber();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvCardNumber();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x2C, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * Tracked command: it is marked busy before any connection check, so each return path below
	 * still leaves the tracker in GET_CAPK_LIST.
	 */
	public void getCAPKList() {
		Logger.debug("[BBDeviceController] [getCAPKList]");
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.GET_CAPK_LIST);

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getCAPKList();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getCAPKList();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x6E, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void getCAPKDetail(String location) {
		Logger.debug("[BBDeviceController] [getCAPKDetail] location : " + location);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.GET_CAPK_DETAIL);
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getCAPKDetail(location);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getCAPKDetail(location);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!DeviceEnumMapper.isValidHex(location)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			Hashtable<String, String> m = new Hashtable<String, String>();
			m.put("location", location);
			if (!DeviceEnumMapper.isValidCapkLocation(m)) {
				onError(Error.INPUT_INVALID, "Invalid CAPK location");
				return;
			}

			// An odd-length hex value gets a leading "0" to make whole bytes. For example,
			// location "5" becomes "05", encoded as DF824A, then the length for 1 byte, then 05.
			String locationOut = location;
			if (location.length() % 2 != 0) {
				locationOut = new StringBuilder("0").append(locationOut).toString();
			}

			String tlv = "DF824A" + TlvParser.encodeLength(locationOut.length() / 2) + locationOut;
			if (!DeviceEnumMapper.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] data = Utils.hexToBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byteStream.write(commandHeader);
			// The write count is tlv.length()/2, which equals the decoded byte count because the
			// TLV is checked as valid hex just above.
			byteStream.write(data, 0, tlv.length() / 2);

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x64, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	/**
	 * The public entry marks the tracker as FIND_CAPK_LOCATION; removeCAPK shares the same
	 * internal path under REMOVE_CAPK.
	 */
	public void findCAPKLocation(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [findCAPKLocation] data : " + data);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.FIND_CAPK_LOCATION);
		this.findCAPKLocationInternal(data);
	}

	/**
	 * This method does not touch the response tracker, so callers must begin the tracking
	 * themselves. Both "index" and "rid" are required keys.
	 */
	public void findCAPKLocationInternal(Hashtable<String, String> data) {

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.findCAPKLocation(data);
		} else if (isBbDeviceMode) {
			activeDeviceHandler.findCAPKLocation(data);
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			String locationIndex = data.get("index");
			String locationRid = data.get("rid");

			if (locationRid == null || locationIndex == null) {
				onError(Error.INPUT_INVALID, "");
				return;
			} else {
				if (!DeviceEnumMapper.isValidCapkLocation(data)) {
					onError(Error.INPUT_INVALID, "Invalid input");
					return;
				}
			}

			String indexOut = locationIndex;
			if (locationIndex.length() % 2 != 0) {
				indexOut = new StringBuilder("0").append(locationIndex).toString();
			}

			String tlv = "";
			// TLV order: index as 9F22, then RID as DF824B, each padded to whole bytes. The frame
			// is sent under command code 0x66.
			tlv += "9F22" + TlvParser.encodeLength(indexOut.length() / 2) + indexOut;

			String ridOut = locationRid;
			if (locationRid.length() % 2 != 0) {
				ridOut = new StringBuilder("0").append(locationRid).toString();
			}

			tlv += "DF824B" + TlvParser.encodeLength(ridOut.length() / 2) + ridOut;
			if (!DeviceEnumMapper.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}
			byte[] tlvBytes = Utils.hexToBytes(tlv);

			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			byteStream.write(commandHeader);
			byteStream.write(tlvBytes, 0, tlv.length() / 2);

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x66, byteStream.toByteArray()))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

	public void removeCAPK(Hashtable<String, String> data) {
		Logger.debug("[BBDeviceController] [removeCAPK] data : " + data);
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.REMOVE_CAPK);
		this.findCAPKLocationInternal(data);
	}

	public void updateCAPK(CAPK capk) {
		Logger.debug("[BBDeviceController] [updateCAPK] CAPK : " + DeviceEnumMapper.capkToString(capk));
		if (responseTracker.isBusy()) {
			this.handleError(Error.DEVICE_BUSY, "Device busy with command or waiting for callback: " + responseTracker.getCurrentCommandName() + " ***", true);
			return;
		}
		responseTracker.begin(ResponseTracker.CommandType.UPDATE_CAPK);
		this.updateCAPKInternal(capk);
	}

	/**
	 * Format and checksum are checked before any TLV is built, so a CAPK that fails either check
	 * sends nothing.
	 */
	public void updateCAPKInternal(CAPK capk) {
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendCapk(AudioEnumMapper.toAudioCapk(capk));
		} else if (isBbDeviceMode) {
			activeDeviceHandler.sendCapk(DeviceEnumMapper.toDeviceCapk(capk));
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			if (!DeviceEnumMapper.isCapkFormatValid(capk)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK format error");
				return;
			}

			if (!DeviceEnumMapper.computeCapkChecksum(capk).equalsIgnoreCase(capk.checksum)) {
				onError(Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
				return;
			}

			// Field order in the TLV: location, RID, index, exponent, size, modulus, checksum.
			// Every field is padded to an even number of hex digits.
			String tlv = "";
			String locationOut = capk.location;
			if (capk.location.length() % 2 != 0) {
				locationOut = new StringBuilder("0").append(locationOut).toString();
			}
			tlv += "DF824A" + TlvParser.encodeLength(locationOut.length() / 2) + locationOut;

			String rid = capk.rid;
			if (capk.rid.length() % 2 != 0) {
				rid = new StringBuilder("0").append(rid).toString();
			}
			tlv += "DF824B" + TlvParser.encodeLength(rid.length() / 2) + rid;

			String indexOut = capk.index;
			if (capk.index.length() % 2 != 0) {
				indexOut = new StringBuilder("0").append(indexOut).toString();
			}
			tlv += "9F22" + TlvParser.encodeLength(indexOut.length() / 2) + indexOut;

			String exponentOut = capk.exponent;
			if (capk.exponent.length() % 2 != 0) {
				exponentOut = new StringBuilder("0").append(exponentOut).toString();
			}
			tlv += "DF824D" + TlvParser.encodeLength(exponentOut.length() / 2) + exponentOut;

			String sizeOut = capk.size;
			if (capk.size.length() % 2 != 0) {
				sizeOut = new StringBuilder("0").append(sizeOut).toString();
			}
			tlv += "DF8250" + TlvParser.encodeLength(sizeOut.length() / 2) + sizeOut;

			String modulusOut = capk.modulus;
			if (capk.modulus.length() % 2 != 0) {
				modulusOut = new StringBuilder("0").append(modulusOut).toString();
			}
			tlv += "DF824E" + TlvParser.encodeLength(modulusOut.length() / 2) + modulusOut;

			String checksumOut = capk.checksum;
			if (capk.checksum.length() % 2 != 0) {
				checksumOut = new StringBuilder("0").append(checksumOut).toString();
			}
			tlv += "DF824F" + TlvParser.encodeLength(checksumOut.length() / 2) + checksumOut;

			if (!DeviceEnumMapper.isValidHex(tlv)) {
				onError(Error.INPUT_INVALID, "Invalid HEX string");
				return;
			}

			// The whole CAPK TLV is kept in keyData and sent in blocks starting from block 0.
			// sendNextDataBlock continues from blockIndex, so both must be reset together.
			keyData = Utils.hexToBytes(tlv);
			blockIndex = 0;
			sendNextDataBlock();
		}
	}

	public void getEmvReportList() {
		Logger.debug("[BBDeviceController] [getEmvReportList]");

		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.getEmvReportList();
		} else if (isBbDeviceMode) {
			activeDeviceHandler.getEmvReportList();
		} else {
			if (connectionMode == ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}

			commandQueue.reset();
			if (!sendCommand(new DeviceCommand((byte) 0x6A, new byte[]{commandHeader}))) {
				onError(Error.DEVICE_BUSY, "");
			}
		}
	}

}
