/*
 * Translates values between the public BBDeviceController types and the internal com.bbpos.audio
 * types, in both directions. Methods named toInternal* turn a public setting such as a key source,
 * cipher mode or card input mode into the internal enum. The to* methods turn an internal result,
 * error, status or display message back into the public enum. Every single-value converter returns
 * null for null input and also for any constant its switch does not list. The two Hashtable
 * converters walk their input by key and run each status value through toTerminalSettingStatus.
 * The class holds no fields, so calls share no state and may come in any order.
 */
package com.bbpos.bbdevice;

import java.util.Arrays;
import java.util.Hashtable;

/**
 * Only static methods and no instance state, so nothing here needs setup or ordering before a
 * conversion.
 */
final class EnumConverter {
	
	/**
	 * Builds a fresh internal CapkData and assigns the seven key fields one by one. toCapk does
	 * the same in reverse, so a field added to either class needs a line in both methods or it is
	 * lost on a round trip.
	 */
	static com.bbpos.audio.CapkData toInternalCapk(CAPK capk) {
		// A null key gives null rather than an empty CapkData, so callers must check the result
		// before using it.
		if (capk == null) {
			return null;
		}
		else {
			com.bbpos.audio.CapkData capkData = new com.bbpos.audio.CapkData();
			capkData.checksum = capk.checksum;
			capkData.exponent = capk.exponent;
			capkData.index = capk.index;
			capkData.location = capk.location;
			capkData.modulus = capk.modulus;
			capkData.rid = capk.rid;
			capkData.size = capk.size;
			return capkData;
		}
	}
	
	/**
	 * Mirror of toInternalCapk: a new public CAPK gets the same seven fields from the internal
	 * CapkData, and null input gives null.
	 */
	static CAPK toCapk(com.bbpos.audio.CapkData capkData) {
		if (capkData == null) {
			return null;
		}
		else {
			CAPK capk = new CAPK();
			capk.checksum = capkData.checksum;
			capk.exponent = capkData.exponent;
			capk.index = capkData.index;
			capk.location = capkData.location;
			capk.modulus = capkData.modulus;
			capk.rid = capkData.rid;
			capk.size = capkData.size;
			return capk;
		}
	}
	
	/**
	 * Every enum converter below follows the same pattern. A guard returns null first, because a
	 * Java switch on a null enum throws NullPointerException. The switch then picks the same-named
	 * constant, and result stays null when no case matches.
	 */
	static com.bbpos.audio.EmvSwipeTypes.KeyLoadMode toInternalKeySource(BBDeviceController.EncryptionKeySource keySource) {
		if (keySource == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.KeyLoadMode result = null;
		
		switch (keySource) {
		case BOTH:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.BOTH;
			break;
		case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
			break;
		case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
			break;
		case BY_SERVER_16_BYTES_WORKING_KEY:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.BY_SERVER_16_BYTES_WORKING_KEY;
			break;
		case BY_SERVER_8_BYTES_WORKING_KEY:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.BY_SERVER_8_BYTES_WORKING_KEY;
			break;
		case STORED_IN_DEVICE_16_BYTES_KEY:
			result = com.bbpos.audio.EmvSwipeTypes.KeyLoadMode.STORED_IN_DEVICE_16_BYTES_KEY;
			break;
		// Any key source with no case above reaches here and returns null. A caller cannot tell it
		// apart from a null argument.
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Maps only TAK, TEK and TPK. With no default branch, any other usage constant leaves result
	 * null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.KeyType toInternalKeyUsage(BBDeviceController.EncryptionKeyUsage keyUsage) {
		if (keyUsage == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.KeyType result = null;
		
		switch (keyUsage) {
		case TAK:
			result = com.bbpos.audio.EmvSwipeTypes.KeyType.TAK;
			break;
		case TEK:
			result = com.bbpos.audio.EmvSwipeTypes.KeyType.TEK;
			break;
		case TPK:
			result = com.bbpos.audio.EmvSwipeTypes.KeyType.TPK;
			break;
		}
		return result;
	}
	
	/**
	 * Both block-cipher modes (AES and TDES in CBC or ECB) and the four MAC schemes land in the
	 * single internal CipherMode enum. Each of the eight cases keeps its name.
	 */
	static com.bbpos.audio.EmvSwipeTypes.CipherMode toInternalEncryptionMethod(BBDeviceController.EncryptionMethod encryptionMethod) {
		if (encryptionMethod == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.CipherMode result = null;
		
		switch (encryptionMethod) {
		case AES_CBC:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.AES_CBC;
			break;
		case AES_ECB:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.AES_ECB;
			break;
		case MAC_ANSI_X9_19:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.MAC_ANSI_X9_19;
			break;
		case MAC_ANSI_X9_9:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.MAC_ANSI_X9_9;
			break;
		case MAC_METHOD_1:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.MAC_METHOD_1;
			break;
		case MAC_METHOD_2:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.MAC_METHOD_2;
			break;
		case TDES_CBC:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.TDES_CBC;
			break;
		case TDES_ECB:
			result = com.bbpos.audio.EmvSwipeTypes.CipherMode.TDES_ECB;
			break;
		}
		return result;
	}
	
	/**
	 * Only PKCS7 and ZERO_PADDING are handled. Another padding constant, or null, gives null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.PaddingType toInternalPaddingMethod(BBDeviceController.EncryptionPaddingMethod paddingMethod) {
		if (paddingMethod == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.PaddingType result = null;
		
		switch (paddingMethod) {
		case PKCS7:
			result = com.bbpos.audio.EmvSwipeTypes.PaddingType.PKCS7;
			break;
		case ZERO_PADDING:
			result = com.bbpos.audio.EmvSwipeTypes.PaddingType.ZERO_PADDING;
			break;
		}
		return result;
	}
	
	/**
	 * Eight transaction kinds map name for name. A kind added to the public enum without a case
	 * here comes back as null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.TransactionType toInternalTransactionType(BBDeviceController.TransactionType transactionType) {
		if (transactionType == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.TransactionType result = null;
		
		switch (transactionType) {
		case CASH:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.CASH;
			break;
		case CASHBACK:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.CASHBACK;
			break;
		case GOODS:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.GOODS;
			break;
		case INQUIRY:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.INQUIRY;
			break;
		case PAYMENT:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.PAYMENT;
			break;
		case REFUND:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.REFUND;
			break;
		case SERVICES:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.SERVICES;
			break;
		case TRANSFER:
			result = com.bbpos.audio.EmvSwipeTypes.TransactionType.TRANSFER;
			break;
		}
		return result;
	}
	
	/**
	 * Covers nine card input modes, from single readers (INSERT, SWIPE, TAP) to combinations and
	 * the MANUAL_PAN_ENTRY and QR_CODE modes. toCheckCardMode handles the same nine in reverse, so
	 * a round trip returns the starting mode for each of them.
	 */
	static com.bbpos.audio.EmvSwipeTypes.CardInputMode toInternalCheckCardMode(BBDeviceController.CheckCardMode checkCardMode) {
		if (checkCardMode == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.CardInputMode result = null;
		
		switch (checkCardMode) {
		case INSERT:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.INSERT;
			break;
		case SWIPE:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.SWIPE;
			break;
		case SWIPE_OR_INSERT:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT;
			break;
		case TAP:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.TAP;
			break;
		case SWIPE_OR_TAP:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.SWIPE_OR_TAP;
			break;
		case INSERT_OR_TAP:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.INSERT_OR_TAP;
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
			break;
		case MANUAL_PAN_ENTRY:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.MANUAL_PAN_ENTRY;
			break;
		case QR_CODE:
			result = com.bbpos.audio.EmvSwipeTypes.CardInputMode.QR_CODE;
			break;
		}
		return result;
	}
	
	/**
	 * Reverse of toInternalCheckCardMode over the same nine constants. An internal mode outside
	 * them yields null.
	 */
	static BBDeviceController.CheckCardMode toCheckCardMode(com.bbpos.audio.EmvSwipeTypes.CardInputMode cardInputMode) {
		if (cardInputMode == null) {
			return null;
		}
		
		BBDeviceController.CheckCardMode result = null;
		
		switch (cardInputMode) {
		case INSERT:
			result = BBDeviceController.CheckCardMode.INSERT;
			break;
		case SWIPE:
			result = BBDeviceController.CheckCardMode.SWIPE;
			break;
		case SWIPE_OR_INSERT:
			result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
			break;
		case TAP:
			result = BBDeviceController.CheckCardMode.TAP;
			break;
		case SWIPE_OR_TAP:
			result = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
			break;
		case INSERT_OR_TAP:
			result = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			break;
		case MANUAL_PAN_ENTRY:
			result = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
			break;
		case QR_CODE:
			result = BBDeviceController.CheckCardMode.QR_CODE;
			break;
		}
		return result;
	}
	
	/**
	 * Only START and START_WITH_FORCE_ONLINE are mapped. The default branch makes any other option
	 * return null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.StartMode toInternalEmvOption(BBDeviceController.EmvOption emvOption) {
		if (emvOption == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.StartMode result = null;
		
		switch (emvOption) {
		case START:
			result = com.bbpos.audio.EmvSwipeTypes.StartMode.START;
			break;
		case START_WITH_FORCE_ONLINE:
			result = com.bbpos.audio.EmvSwipeTypes.StartMode.START_WITH_FORCE_ONLINE;
			break;
		default:
			break;
		}
		return result;
	}	
	
	/**
	 * READ_1ST and READ_NEXT pass through by name. The default branch sends anything else to null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.NdefRecord toInternalReadNdefRecord(BBDeviceController.ReadNdefRecord ndefRecord) {
		if (ndefRecord == null) {
			return null;
		}
		com.bbpos.audio.EmvSwipeTypes.NdefRecord result = null;
		
		switch (ndefRecord) {
		case READ_1ST:
			result = com.bbpos.audio.EmvSwipeTypes.NdefRecord.READ_1ST;
			break;
		case READ_NEXT:
			result = com.bbpos.audio.EmvSwipeTypes.NdefRecord.READ_NEXT;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Converts an internal auto-configuration failure. Only INTERRUPTED and PHONE_NOT_SUPPORTED
	 * have public counterparts; other values give null.
	 */
	static BBDeviceController.AudioAutoConfigError toAudioAutoConfigError(com.bbpos.audio.EmvSwipeTypes.AutoConfigError e) {
		if (e == null) {
			return null;
		}
		
		BBDeviceController.AudioAutoConfigError result = null;
		
		switch (e) {
		case INTERRUPTED:
			result = BBDeviceController.AudioAutoConfigError.INTERRUPTED;
			break;
		case PHONE_NOT_SUPPORTED:
			result = BBDeviceController.AudioAutoConfigError.PHONE_NOT_SUPPORTED;
			break;
		}
		return result;
	}
	
	/**
	 * Only CRITICALLY_LOW and LOW exist as public battery states. Any other internal level
	 * converts to null, not to a "normal" state.
	 */
	static BBDeviceController.BatteryStatus toBatteryStatus(com.bbpos.audio.EmvSwipeTypes.BatteryLevel batteryLevel) {
		if (batteryLevel == null) {
			return null;
		}
		
		BBDeviceController.BatteryStatus result = null;
		
		switch (batteryLevel) {
		case CRITICALLY_LOW:
			result = BBDeviceController.BatteryStatus.CRITICALLY_LOW;
			break;
		case LOW:
			result = BBDeviceController.BatteryStatus.LOW;
			break;
		}
		return result;
	}
	
	/**
	 * Mostly same-name, but the mapping is many-to-one for input problems and renames one code.
	 * Unlisted codes fall to the default and give null.
	 */
	static BBDeviceController.Error toError(com.bbpos.audio.EmvSwipeTypes.ErrorCode error) {
		if (error == null) {
			return null;
		}
		
		BBDeviceController.Error result = null;
		
		switch (error) {
		case CASHBACK_NOT_SUPPORTED:
			result = BBDeviceController.Error.CASHBACK_NOT_SUPPORTED;
			break;
		case CMD_NOT_AVAILABLE:
			result = BBDeviceController.Error.CMD_NOT_AVAILABLE;
			break;
		case COMM_ERROR:
			result = BBDeviceController.Error.COMM_ERROR;
			break;
		case CRC_ERROR:
			result = BBDeviceController.Error.CRC_ERROR;
			break;
		case DEVICE_BUSY:
			result = BBDeviceController.Error.DEVICE_BUSY;
			break;
		case FAIL_TO_START_AUDIO:
			result = BBDeviceController.Error.FAIL_TO_START_AUDIO;
			break;
		case INPUT_INVALID:
			result = BBDeviceController.Error.INPUT_INVALID;
			break;
		// INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES all collapse into
		// INPUT_INVALID. For example, an out-of-range argument reports the same public error as a
		// badly formatted one, so the detail is not available after this call.
		case INPUT_INVALID_FORMAT:
			result = BBDeviceController.Error.INPUT_INVALID;
			break;
		case INPUT_OUT_OF_RANGE:
			result = BBDeviceController.Error.INPUT_INVALID;
			break;
		case INPUT_ZERO_VALUES:
			result = BBDeviceController.Error.INPUT_INVALID;
			break;
		case TIMEOUT:
			result = BBDeviceController.Error.TIMEOUT;
			break;
		case UNKNOWN:
			result = BBDeviceController.Error.UNKNOWN;
			break;
		case VOLUME_WARNING_NOT_ACCEPTED:
			result = BBDeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED;
			break;
		case COMM_LINK_UNINITIALIZED:
			result = BBDeviceController.Error.COMM_LINK_UNINITIALIZED;
			break;
		// The internal name lacks the word CONNECTION, so this case pairs two differently named
		// constants.
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			result = BBDeviceController.Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE;
			break;
		case USB_DEVICE_NOT_FOUND:
			result = BBDeviceController.Error.USB_DEVICE_NOT_FOUND;
			break;
		case USB_DEVICE_PERMISSION_DENIED:
			result = BBDeviceController.Error.USB_DEVICE_PERMISSION_DENIED;
			break;
		case USB_NOT_SUPPORTED:
			result = BBDeviceController.Error.USB_NOT_SUPPORTED;
			break;
		default:
			break;
		}
		return result;
	}
	
	/**
	 * Picks the public prompt for a device display message. Almost all cases keep their name, but
	 * two tap-related messages are renamed to PRESENT_* prompts. Messages with no case give null.
	 */
	static BBDeviceController.DisplayText toDisplayText(com.bbpos.audio.EmvSwipeTypes.DisplayMessage displayMessage) {
		if (displayMessage == null) {
			return null;
		}
		
		BBDeviceController.DisplayText displayText = null;
		
		switch (displayMessage) {
		case APPROVED:
			displayText = BBDeviceController.DisplayText.APPROVED;
			break;
		case APPROVED_PLEASE_SIGN:
			displayText = BBDeviceController.DisplayText.APPROVED_PLEASE_SIGN;
			break;
		case AUTHORISING:
			displayText = BBDeviceController.DisplayText.AUTHORISING;
			break;
		case CALL_YOUR_BANK:
			displayText = BBDeviceController.DisplayText.CALL_YOUR_BANK;
			break;
		case DECLINED:
			displayText = BBDeviceController.DisplayText.DECLINED;
			break;
		case ENTER_AMOUNT:
			displayText = BBDeviceController.DisplayText.ENTER_AMOUNT;
			break;
		case ENTER_PIN:
			displayText = BBDeviceController.DisplayText.ENTER_PIN;
			break;
		case INCORRECT_PIN:
			displayText = BBDeviceController.DisplayText.INCORRECT_PIN;
			break;
		case INSERT_CARD:
			displayText = BBDeviceController.DisplayText.INSERT_CARD;
			break;
		case INSERT_OR_SWIPE_CARD:
			displayText = BBDeviceController.DisplayText.INSERT_OR_SWIPE_CARD;
			break;
		case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
			displayText = BBDeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
			break;
		// INSERT_OR_TAP_CARD becomes PRESENT_CARD. The name differs, so a search by the internal
		// name will not find the public constant.
		case INSERT_OR_TAP_CARD:
			displayText = BBDeviceController.DisplayText.PRESENT_CARD;
			break;
		case LAST_PIN_TRY:
			displayText = BBDeviceController.DisplayText.LAST_PIN_TRY;
			break;
		case MULTIPLE_CARDS_DETECTED:
			displayText = BBDeviceController.DisplayText.MULTIPLE_CARDS_DETECTED;
			break;
		case NOT_ACCEPTED:
			displayText = BBDeviceController.DisplayText.NOT_ACCEPTED;
			break;
		case PIN_OK:
			displayText = BBDeviceController.DisplayText.PIN_OK;
			break;
		case PLEASE_WAIT:
			displayText = BBDeviceController.DisplayText.PLEASE_WAIT;
			break;
		case PROCESSING:
			displayText = BBDeviceController.DisplayText.PROCESSING;
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE:
			displayText = BBDeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
			break;
		case REMOVE_CARD:
			displayText = BBDeviceController.DisplayText.REMOVE_CARD;
			break;
		case SELECT_ACCOUNT:
			displayText = BBDeviceController.DisplayText.SELECT_ACCOUNT;
			break;
		// TAP_CARD_AGAIN is likewise renamed to PRESENT_CARD_AGAIN.
		case TAP_CARD_AGAIN:
			displayText = BBDeviceController.DisplayText.PRESENT_CARD_AGAIN;
			break;
		case TRANSACTION_TERMINATED:
			displayText = BBDeviceController.DisplayText.TRANSACTION_TERMINATED;
			break;
		case TRY_AGAIN:
			displayText = BBDeviceController.DisplayText.TRY_AGAIN;
			break;
		case USE_MAG_STRIPE:
			displayText = BBDeviceController.DisplayText.USE_MAG_STRIPE;
			break;
		case NOT_ICC_CARD:
			displayText = BBDeviceController.DisplayText.NOT_ICC_CARD;
			break;
		case CARD_INSERTED:
			displayText = BBDeviceController.DisplayText.CARD_INSERTED;
			break;
		case CARD_REMOVED:
			displayText = BBDeviceController.DisplayText.CARD_REMOVED;
			break;
		case NO_EMV_APPS:
			displayText = BBDeviceController.DisplayText.NO_EMV_APPS;
			break;
		case TIMEOUT:
			displayText = BBDeviceController.DisplayText.TIMEOUT;
			break;
		case APPLICATION_EXPIRED:
			displayText = BBDeviceController.DisplayText.APPLICATION_EXPIRED;
			break;
		case FINAL_CONFIRM:
			displayText = BBDeviceController.DisplayText.FINAL_CONFIRM;
			break;
		case SHOW_THANK_YOU:
			displayText = BBDeviceController.DisplayText.SHOW_THANK_YOU;
			break;
		case PIN_TRY_LIMIT_EXCEEDED:
			displayText = BBDeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED;
			break;
		}
		return displayText;
	}
	
	/**
	 * Maps how the reader saw the card to a public check-card result. Two internal cases merge,
	 * and NONE is renamed, as noted below.
	 */
	static BBDeviceController.CheckCardResult toCheckCardResult(com.bbpos.audio.EmvSwipeTypes.CardDetection cardDetection) {
		if (cardDetection == null) {
			return null;
		}
		
		BBDeviceController.CheckCardResult result = null;
		
		switch (cardDetection) {
		case BAD_SWIPE:
			result = BBDeviceController.CheckCardResult.BAD_SWIPE;
			break;
		case INSERTED_CARD:
			result = BBDeviceController.CheckCardResult.INSERTED_CARD;
			break;
		case MAG_HEAD_FAIL:
			result = BBDeviceController.CheckCardResult.MAG_HEAD_FAIL;
			break;
		// MCR and TRACK2_ONLY (further down) both become MSR, so a caller cannot tell from the
		// result whether only track 2 was read.
		case MCR:
			result = BBDeviceController.CheckCardResult.MSR;
			break;
		// NONE becomes NO_CARD rather than a same-named constant.
		case NONE:
			result = BBDeviceController.CheckCardResult.NO_CARD;
			break;
		case NOT_ICC:
			result = BBDeviceController.CheckCardResult.NOT_ICC;
			break;
		case TAP_CARD_DETECTED:
			result = BBDeviceController.CheckCardResult.TAP_CARD_DETECTED;
			break;
		case TRACK2_ONLY:
			result = BBDeviceController.CheckCardResult.MSR;
			break;
		case USE_ICC_CARD:
			result = BBDeviceController.CheckCardResult.USE_ICC_CARD;
			break;
		case MANUAL_PAN_ENTRY:
			result = BBDeviceController.CheckCardResult.MANUAL_PAN_ENTRY;
			break;
		}
		return result;
	}	
	
	/**
	 * Converts one TLV write/read status into the public terminal setting status. All nine cases
	 * keep their names, including the USER_DEFINED_DATA_NOT_ENALBLED spelling used on both sides.
	 */
	static BBDeviceController.TerminalSettingStatus toTerminalSettingStatus(com.bbpos.audio.EmvSwipeTypes.TlvStatus tlvStatus) {
		if (tlvStatus == null) {
			return null;
		}
		
		BBDeviceController.TerminalSettingStatus terminalSettingStatus = null;
		
		switch (tlvStatus) {
		case LENGTH_INCORRECT:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
			break;
		case SUCCESS:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.SUCCESS;
			break;
		case TAG_NOT_FOUND:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
			break;
		case TLV_INCORRECT:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
			break;
		case BOOTLOADER_NOT_SUPPORT:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
			break;
		case TAG_NOT_ALLOWED_TO_ACCESS:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
			break;
		case USER_DEFINED_DATA_NOT_ENALBLED:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
			break;
		case TAG_NOT_WRITTEN_CORRECTLY:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
			break;
		case INVALID_VALUE:
			terminalSettingStatus = BBDeviceController.TerminalSettingStatus.INVALID_VALUE;
			break;
		}
		return terminalSettingStatus;
	}
	
	/**
	 * Builds a new map with the same keys, each value passed through toTerminalSettingStatus. A
	 * null argument map throws NullPointerException at keySet, since there is no guard.
	 */
	static Hashtable<String, BBDeviceController.TerminalSettingStatus> toTerminalSettingStatusMap(Hashtable<String, com.bbpos.audio.EmvSwipeTypes.TlvStatus> settingStatusMap) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> map = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		
		// Takes the keys as a snapshot array and sorts them in natural String order before the
		// loop reads each value back by key.
		Object[] keys = settingStatusMap.keySet().toArray();
		Arrays.sort(keys);
		
		for (Object o : keys) {
			// Hashtable.put rejects null values with NullPointerException. A status that
			// toTerminalSettingStatus cannot map would therefore stop the conversion at that key.
			map.put((String)o, toTerminalSettingStatus((com.bbpos.audio.EmvSwipeTypes.TlvStatus)settingStatusMap.get(o)));
		}
		return map;
	}
	
	/**
	 * Copies a mixed setting map. String values are kept unchanged, and TlvStatus values are
	 * converted to TerminalSettingStatus, so one map can carry both read values and per-tag
	 * statuses.
	 */
	static Hashtable<String, Object> convertSettingValues(Hashtable<String, Object> hashtable) {
		Hashtable<String, Object> map = new Hashtable<String, Object>();
		
		Object[] keys = hashtable.keySet().toArray();
		Arrays.sort(keys);
		
		for (Object otemp : keys) {
			String o = (String)otemp;
			// Values of any other type match neither branch and are silently left out of the
			// result. For example, an Integer value under some key produces no entry for that key.
			if (hashtable.get(o) instanceof String) {
				map.put(o, (String)hashtable.get(o));
			}
			else if (hashtable.get(o) instanceof com.bbpos.audio.EmvSwipeTypes.TlvStatus) {
				// As in toTerminalSettingStatusMap, a status with no mapping yields null, which
				// Hashtable.put will not accept.
				map.put(o, toTerminalSettingStatus((com.bbpos.audio.EmvSwipeTypes.TlvStatus)hashtable.get(o)));
			}
		}
		return map;
	}
	
	/**
	 * Converts the final EMV outcome into the public transaction result. Cases are same-name
	 * except the device error noted below, and unlisted outcomes give null.
	 */
	static BBDeviceController.TransactionResult toTransactionResult(com.bbpos.audio.EmvSwipeTypes.EmvOutcome emvOutcome) {
		if (emvOutcome == null) {
			return null;
		}
		
		BBDeviceController.TransactionResult transactionResult = null;
		
		switch (emvOutcome) {
		case APPLICATION_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.APPLICATION_BLOCKED;
			break;
		case APPROVED:
			transactionResult = BBDeviceController.TransactionResult.APPROVED;
			break;
		case CANCELED_OR_TIMEOUT:
			transactionResult = BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT;
			break;
		case CAPK_FAIL:
			transactionResult = BBDeviceController.TransactionResult.CAPK_FAIL;
			break;
		case CARD_BLOCKED:
			transactionResult = BBDeviceController.TransactionResult.CARD_BLOCKED;
			break;
		case CARD_NOT_SUPPORTED:
			transactionResult = BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case CONDITION_NOT_SATISFIED:
			transactionResult = BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case DECLINED:
			transactionResult = BBDeviceController.TransactionResult.DECLINED;
			break;
		// DEVICE_ERROR is reported as DECLINED, so callers see a device fault and a card decline
		// as the same result.
		case DEVICE_ERROR:
			transactionResult = BBDeviceController.TransactionResult.DECLINED;
			break;
		case ICC_CARD_REMOVED:
			transactionResult = BBDeviceController.TransactionResult.ICC_CARD_REMOVED;
			break;
		case INVALID_ICC_DATA:
			transactionResult = BBDeviceController.TransactionResult.INVALID_ICC_DATA;
			break;
		case MISSING_MANDATORY_DATA:
			transactionResult = BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NOT_ICC:
			transactionResult = BBDeviceController.TransactionResult.NOT_ICC;
			break;
		case NO_EMV_APPS:
			transactionResult = BBDeviceController.TransactionResult.NO_EMV_APPS;
			break;
		case TERMINATED:
			transactionResult = BBDeviceController.TransactionResult.TERMINATED;
			break;
		case CANCELED:
			transactionResult = BBDeviceController.TransactionResult.CANCELED;
			break;
		case TIMEOUT:
			transactionResult = BBDeviceController.TransactionResult.TIMEOUT;
			break;
		}
		return transactionResult;
	}
	
	/**
	 * Passes the seven NFC detection states through by name. Any other state yields null.
	 */
	static BBDeviceController.NfcDetectCardResult toNfcDetectCardResult(com.bbpos.audio.EmvSwipeTypes.CardDetectionState cardDetectionState) {
		if (cardDetectionState == null) {
			return null;
		}
		
		BBDeviceController.NfcDetectCardResult result = null;
		
		switch (cardDetectionState) {
		case WAITING_FOR_CARD:
			result = BBDeviceController.NfcDetectCardResult.WAITING_FOR_CARD;
			break;
		case CARD_DETECTED:
			result = BBDeviceController.NfcDetectCardResult.CARD_DETECTED;
			break;
		case WAITING_CARD_REMOVAL:
			result = BBDeviceController.NfcDetectCardResult.WAITING_CARD_REMOVAL;
			break;
		case CARD_REMOVED:
			result = BBDeviceController.NfcDetectCardResult.CARD_REMOVED;
			break;
		case TIMEOUT:
			result = BBDeviceController.NfcDetectCardResult.TIMEOUT;
			break;
		case CARD_NOT_SUPPORTED:
			result = BBDeviceController.NfcDetectCardResult.CARD_NOT_SUPPORTED;
			break;
		case MULTIPLE_CARD_DETECTED:
			result = BBDeviceController.NfcDetectCardResult.MULTIPLE_CARD_DETECTED;
			break;
		}
		return result;
	}
	
	/**
	 * Four session errors map name for name. An internal session error without a case comes back
	 * as null.
	 */
	static BBDeviceController.SessionError toSessionError(com.bbpos.audio.EmvSwipeTypes.SessionError sessionError) {
		if (sessionError == null) {
			return null;
		}
		
		BBDeviceController.SessionError result = null;
		
		switch (sessionError) {
		case FIRMWARE_NOT_SUPPORTED:
			result = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
			break;
		case INVALID_SESSION:
			result = BBDeviceController.SessionError.INVALID_SESSION;
			break;
		case INVALID_VENDOR_TOKEN:
			result = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
			break;
		case SESSION_NOT_INITIALIZED:
			result = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
			break;
		}
		return result;
	}
	
	/**
	 * Converts the public VAS terminal mode to the internal AppType. VAS, DUAL, SINGLE and PAYMENT
	 * keep their names, and anything else returns null.
	 */
	static com.bbpos.audio.EmvSwipeTypes.AppType toInternalVasTerminalMode(BBDeviceController.VASTerminalMode vasTerminalMode) {
		if (vasTerminalMode == null) {
			return null;
		}
		
		com.bbpos.audio.EmvSwipeTypes.AppType result = null;
		
		switch (vasTerminalMode) {
			case VAS:
				result = com.bbpos.audio.EmvSwipeTypes.AppType.VAS;
				break;
			case DUAL:
				result = com.bbpos.audio.EmvSwipeTypes.AppType.DUAL;
				break;
			case SINGLE:
				result = com.bbpos.audio.EmvSwipeTypes.AppType.SINGLE;
				break;
			case PAYMENT:
				result = com.bbpos.audio.EmvSwipeTypes.AppType.PAYMENT;
				break;
		}
		
		return result;
	}
	
	/**
	 * Maps the seven internal VAS outcomes to public results of the same name. An unlisted outcome
	 * yields null, so callers should treat null as unknown rather than success.
	 */
	static BBDeviceController.VASResult toVasResult(com.bbpos.audio.EmvSwipeTypes.VasResult vasResult) {
		if (vasResult == null) {
			return null;
		}

		BBDeviceController.VASResult result = null;
		
		switch (vasResult) {
			case SUCCESS:
				result = BBDeviceController.VASResult.SUCCESS;
				break;
			case VAS_DATA_NOT_FOUND:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case VAS_DATA_NOT_ACTIVATED:
				result = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case USER_INTERVENTION_REQUIRED:
				result = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case INCORRECT_COMMAND_DATA:
				result = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case UNSUPPORTED_APP_VERSION:
				result = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			case NON_VAS_CARD_DETECTED:
				result = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
				break;
		}
		
		return result;
		
	}
}
