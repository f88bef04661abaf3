/*
 * Builds the hex strings the controller sends, and checks caller input before anything reaches the
 * reader. Each request field goes through encode(value, tag), which picks a rule by tag, turns the
 * value into hex digits and puts the tag and a TlvParser.encodeLength length in front, so a null
 * result means the value was refused. The EMV amount encoder works the same way but checks amounts
 * against the exponent it looks up in BBDeviceController.currencyExponents. The other helpers keep
 * no state: CAPK checks and copies between the public CAPK and the engine's Capk, builders of log
 * text, and enum conversions that all go through byName.
 */
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.bbpos.bbdevice001.Capk;
import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.bbdevice001.core.AccountSelection;
import com.bbpos.bbdevice001.core.AudioTone;
import com.bbpos.bbdevice001.core.LedIndicator;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.PromptResult;
import com.bbpos.bbdevice001.core.SessionErrorCode;
import com.bbpos.bbdevice001.core.VasStatus;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The controller's TLV and value helper: hex checks, TLV encoding of request fields (the same
 * rules as 002's TlvHelper), CAPK checks and log strings, the printer barcode command, and the
 * mapping of the public enums to the engine's enums and back. Enum mappings pair constants of the
 * same name; a constant with no counterpart maps to null.
 */
final class BarcodeEncoder {

	/** True for a non-empty, even-length string of hex digits. */
	static boolean isValidHex(String string) {
		// Null, empty and odd-length input fails first, so every string that passes maps to whole
		// bytes.
		if (string == null || string.length() == 0 || string.length() % 2 != 0) {
			return false;
		}
		for (int i = 0; i < string.length(); i++) {
			// Character.digit returns -1 for anything but 0-9, a-f or A-F, so both letter cases
			// are accepted.
			if (Character.digit(string.charAt(i), 16) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Each byte becomes two upper-case digits through HexUtil.toHex, and an empty array gives an
	 * empty string.
	 */
	private static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			hex.append(HexUtil.toHex(bytes[i]));
		}
		return hex.toString();
	}

	/**
	 * One request field as tag, length and value, or null when the value has the wrong type or is
	 * out of range for the tag, or the tag is not one this encoder knows.
	 */
	static String encode(Object value, String tag) {
		// Stays null unless the tag's branch accepts the value, and a null at the end refuses the
		// whole field. An unknown tag gets the same null.
		String valueStr = null;

		// Tags are compared ignoring case, but the result carries the tag as the caller wrote it.
		if (tag.equalsIgnoreCase("DF0E")) {
			// check card mode: only the four single modes have a code
			if (value instanceof BBDeviceController.CheckCardMode) {
				// SWIPE gives "DF0E0101": the tag, a one-byte length, then the code.
				switch ((BBDeviceController.CheckCardMode) value) {
				case SWIPE:
					valueStr = "01";
					break;
				case INSERT:
					valueStr = "02";
					break;
				case SWIPE_OR_INSERT:
					valueStr = "03";
					break;
				case TAP:
					valueStr = "04";
					break;
				// Any other mode leaves valueStr null, so the field is refused.
				default:
					break;
				}
			}
		} else if (tag.equalsIgnoreCase("DF60") || tag.equalsIgnoreCase("DF61") || tag.equalsIgnoreCase("DF62")
				|| tag.equalsIgnoreCase("DF63") || tag.equalsIgnoreCase("DF64") || tag.equalsIgnoreCase("DF65")
				|| tag.equalsIgnoreCase("DF67") || tag.equalsIgnoreCase("DF68")) {
			// timeouts: four decimal digits, so 30 is sent as "0030"
			valueStr = toDecimalDigits(value, 4);
		} else if (tag.equalsIgnoreCase("DF8234")) {
			// Two decimal digits allow 0 to 99, so 5 gives "DF82340105" and 100 gives null.
			valueStr = toDecimalDigits(value, 2);
		} else if (tag.equalsIgnoreCase("DF39")) {
			// hex, at most two bytes, padded to four digits: 300 gives "012C"
			Integer intValue = toInteger(value);
			// Values below zero or above 0xFFFF are refused rather than cut down, and a String
			// that is not a number also lands here through toInteger's null.
			if (intValue == null || intValue < 0 || intValue > 0xFFFF) {
				return null;
			}
			// Four hex digits always make two bytes, so the length field is always "02".
			valueStr = String.format("%04X", intValue);
		} else if (tag.equalsIgnoreCase("DF8236") || tag.equalsIgnoreCase("DF826C") || tag.equalsIgnoreCase("DF826D")
				|| tag.equalsIgnoreCase("DF8235")) {
			// These strings are passed on with no hex or length check. Their length field is the
			// string length halved, rounded down.
			if (value instanceof String) {
				valueStr = (String) value;
			}
		} else if (tag.equalsIgnoreCase("DF32")) {
			// The characters are expanded through CurrencyData into one run of hex. A value of any
			// other type leaves valueStr null.
			if (value instanceof BBDeviceController.CurrencyCharacter[]) {
				valueStr = encode((BBDeviceController.CurrencyCharacter[]) value);
				// An array that yields no bytes is refused rather than sent with length zero.
				if (valueStr.equals("")) {
					return null;
				}
			}
		} else if (tag.equalsIgnoreCase("DF14") || tag.equalsIgnoreCase("DF21") || tag.equalsIgnoreCase("CA")
				|| tag.equalsIgnoreCase("DF824B") || tag.equalsIgnoreCase("9F22") || tag.equalsIgnoreCase("DF824F")
				|| tag.equalsIgnoreCase("DF824D") || tag.equalsIgnoreCase("DF824A") || tag.equalsIgnoreCase("DF824E")
				|| tag.equalsIgnoreCase("DF8250") || tag.equalsIgnoreCase("DF8254") || tag.equalsIgnoreCase("DF8255")
				|| tag.equalsIgnoreCase("DF8256") || tag.equalsIgnoreCase("DF5C") || tag.equalsIgnoreCase("DF1E")
				|| tag.equalsIgnoreCase("DF1D") || tag.equalsIgnoreCase("DF827D") || tag.equalsIgnoreCase("DF8303")) {
			// hex values: an odd-length string gets a leading "0"; an empty value is refused
			if (value instanceof String) {
				// "ABC" becomes "0ABC" and then "DF14020ABC" for tag DF14.
				valueStr = (String) value;
				if (valueStr.length() % 2 != 0) {
					valueStr = "0" + valueStr;
				}
				if (!isValidHex(valueStr)) {
					return null;
				}
			} else if (value instanceof byte[]) {
				// A byte array needs no check, since every byte has a hex form. An empty array is
				// refused by the length test below.
				valueStr = toHexString((byte[]) value);
			}
			// This also catches a value that is neither a String nor a byte[], since such a value
			// leaves valueStr null.
			if (valueStr == null || valueStr.length() == 0) {
				return null;
			}
		} else if (tag.equalsIgnoreCase("DF8318")) {
			// card scheme: 01, 02, 03 in the order of the enum (the newer TlvHelper numbers its
			// three schemes the same way)
			if (value instanceof BBDeviceController.CardScheme) {
				// The first CardScheme constant gives "01", so reordering the enum changes what
				// the reader receives.
				valueStr = String.format("%02X", ((BBDeviceController.CardScheme) value).ordinal() + 1);
			}
		} else if (tag.equalsIgnoreCase("DF03")) {
			// account number: 13 to 19 digits, sent as the hex of its ASCII characters
			if (value instanceof String && Pattern.matches("\\d{13,19}", (String) value)) {
				// Each digit becomes one byte from 0x30 to 0x39, so "1234567890123" gives 26 hex
				// digits with the length field "0D".
				valueStr = toHexString(((String) value).getBytes());
			}
		}

		if (valueStr == null) {
			return null;
		}
		// The length counts bytes, which is half the digit count: "0030" is two bytes and gives
		// "02".
		return tag + TlvParser.encodeLength(valueStr.length() / 2) + valueStr;
	}

	/**
	 * Only an Integer or a decimal String counts as a number here. A Long, a Short or a String
	 * such as "30.0" gives null, and every caller treats that as a refusal.
	 */
	private static Integer toInteger(Object value) {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	// A non-negative number as exactly `digits` decimal digits, or null when it does not fit.
	private static String toDecimalDigits(Object value, int digits) {
		// Integer.parseInt accepts a leading minus sign, so this check is what refuses "-5".
		Integer intValue = toInteger(value);
		if (intValue == null || intValue < 0) {
			return null;
		}
		String valueStr = "" + intValue;
		while (valueStr.length() < digits) {
			valueStr = "0" + valueStr;
		}
		// A number longer than the width is refused: 12345 with four digits gives null, not
		// "2345".
		return (valueStr.length() > digits) ? null : valueStr;
	}

	/**
	 * The amount TLVs 9F02, 9F03, 5F2A, 5F36 and 9C of an EMV start, or null when any input is
	 * invalid: amounts of up to 12 digits with at most the currency's exponent of decimals, a
	 * currency code listed in BBDeviceController.currencyExponents, and a TransactionType.
	 */
	static String encode(Object amount, Object cashbackAmount, Object currencyCode, Object transactionType) {
		// A null currency is refused at once. A null amount or cashback is not, since toAmountText
		// reads it as zero.
		if (currencyCode == null || !(transactionType instanceof BBDeviceController.TransactionType)) {
			return null;
		}
		BBDeviceController.TransactionType type = (BBDeviceController.TransactionType) transactionType;

		// Both amounts are turned into text before any check so that a comma separator is changed
		// to a dot first.
		String amountStr = toAmountText(amount);
		String cashbackStr = toAmountText(cashbackAmount);
		if (amountStr == null || cashbackStr == null) {
			return null;
		}

		String currencyCodeStr;
		// A byte[] currency is taken as its hex digits, so {0x08, 0x40} gives "0840".
		if (currencyCode instanceof String) {
			currencyCodeStr = (String) currencyCode;
		} else if (currencyCode instanceof byte[]) {
			currencyCodeStr = toHexString((byte[]) currencyCode);
		} else {
			return null;
		}
		// left-padded to four digits, so "840" becomes "0840"
		if (currencyCodeStr.equals("") || currencyCodeStr.length() > 4) {
			// More than four digits cannot be a two-byte code, so such a code is refused rather
			// than cut.
			return null;
		}
		while (currencyCodeStr.length() < 4) {
			currencyCodeStr = "0" + currencyCodeStr;
		}
		// After padding, the text must match a key of the table exactly, including letter case.
		if (!isValidHex(currencyCodeStr) || !BBDeviceController.currencyExponents.containsKey(currencyCodeStr)) {
			return null;
		}
		int exponent = BBDeviceController.currencyExponents.get(currencyCodeStr);

		// With exponent 2 the pattern is \d{1,10}(\.\d{1,2})?. "12.5" passes, while "12.345", "-1"
		// and "1.0E10" do not. With exponent 0 no decimal point is allowed.
		String pattern = (exponent > 0) ? "\\d{1," + (12 - exponent) + "}(\\.\\d{1," + exponent + "})?" : "\\d{1,12}";
		// Both amounts must pass, even for types that make no use of the cashback.
		if (!Pattern.matches(pattern, amountStr) || !Pattern.matches(pattern, cashbackStr)) {
			return null;
		}

		// Purchase-like types need an amount above zero, CASHBACK a cashback above zero.
		if (type == BBDeviceController.TransactionType.GOODS || type == BBDeviceController.TransactionType.SERVICES
				|| type == BBDeviceController.TransactionType.TRANSFER || type == BBDeviceController.TransactionType.PAYMENT
				|| type == BBDeviceController.TransactionType.REFUND || type == BBDeviceController.TransactionType.CASH) {
			// Parsing cannot fail here because the pattern has already matched. "0.00" is refused
			// for these types.
			if (Double.parseDouble(amountStr) <= 0) {
				return null;
			}
		} else if (type == BBDeviceController.TransactionType.CASHBACK) {
			if (Double.parseDouble(cashbackStr) <= 0) {
				return null;
			}
		}

		// "12.5" with exponent 2 gives "000000001250", six bytes, so 9F02 goes out as
		// "9F0206000000001250".
		String amountValue = toFixedPoint(amountStr, exponent);
		String cashbackValue = toFixedPoint(cashbackStr, exponent);
		// The exponent is sent as one byte: 2 gives "02".
		String exponentValue = String.format("%02X", exponent);

		// Each type has a fixed one-byte code for tag 9C; GOODS gives "04".
		String typeValue = "";
		switch (type) {
		case GOODS:
			typeValue = "04";
			break;
		case SERVICES:
			typeValue = "08";
			break;
		case CASHBACK:
			typeValue = "02";
			break;
		case INQUIRY:
			typeValue = "06";
			break;
		case TRANSFER:
			typeValue = "10";
			break;
		case PAYMENT:
			typeValue = "12";
			break;
		case REFUND:
			typeValue = "14";
			break;
		case CASH:
			typeValue = "17";
			break;
		case VOID:
			typeValue = "5A";
			break;
		case REVERSAL:
			typeValue = "5B";
			break;
		}

		// The five TLVs are joined in a fixed order. For a GOODS sale with currency "840" and
		// exponent 2, the end of the string reads "5F2A0208405F3601029C0104".
		return "9F02" + TlvParser.encodeLength(amountValue.length() / 2) + amountValue
				+ "9F03" + TlvParser.encodeLength(cashbackValue.length() / 2) + cashbackValue
				+ "5F2A" + TlvParser.encodeLength(currencyCodeStr.length() / 2) + currencyCodeStr
				+ "5F36" + TlvParser.encodeLength(exponentValue.length() / 2) + exponentValue
				+ "9C" + TlvParser.encodeLength(typeValue.length() / 2) + typeValue;
	}

	// A missing amount is "0"; a comma separator becomes a dot; other types give null.
	private static String toAmountText(Object amount) {
		// A missing amount counts as zero. Zero passes the pattern but fails the above-zero rule
		// of purchase-like types.
		if (amount == null) {
			return "0";
		}
		if (!(amount instanceof Float || amount instanceof Double || amount instanceof Short
				|| amount instanceof Integer || amount instanceof Long || amount instanceof String)) {
			return null;
		}
		// "1,50" becomes "1.50". A Double prints through toString, so 12.0 arrives as "12.0" and
		// 1.0E10 as text that the pattern later refuses.
		String text = ("" + amount).replaceAll(",", ".");
		return text.equals("") ? "0" : text;
	}

	// 12 digits with `exponent` decimals: "12.5" with exponent 2 gives "000000001250".
	private static String toFixedPoint(String amount, int exponent) {
		String whole = amount;
		String fraction = "";
		// Only the first dot splits the amount, and the pattern checked before this call allows at
		// most one.
		int separator = amount.indexOf(".");
		if (separator != -1) {
			whole = amount.substring(0, separator);
			fraction = amount.substring(separator + 1);
		}
		// Whole digits fill 12 - exponent places and fraction digits fill exponent places, so an
		// amount that passed the pattern always gives 12 digits.
		while (whole.length() < 12 - exponent) {
			whole = "0" + whole;
		}
		while (fraction.length() < exponent) {
			fraction = fraction + "0";
		}
		return whole + fraction;
	}

	/** The hex of each character's bytes from CurrencyData, in order. */
	static String encode(BBDeviceController.CurrencyCharacter[] currencyCharacters) {
		StringBuilder hex = new StringBuilder();
		for (int i = 0; i < currencyCharacters.length; i++) {
			// CurrencyData gives every constant an entry, so this lookup finds one for any
			// non-null character.
			hex.append(toHexString(CurrencyData.characterBytes.get(currencyCharacters[i])));
		}
		return hex.toString();
	}

	/**
	 * Splits a run of tags with no lengths or values, such as "9F02DF82345A", into single tags: a
	 * first byte with its low five bits set starts a multi-byte tag, continued while the top bit is
	 * set.
	 */
	static List<String> splitTags(String tags) {
		List<String> list = new ArrayList<String>();
		// The hex text is turned into bytes first, so each loop step looks at one whole byte.
		byte[] bytes = HexUtil.toBytes(tags);
		String tag = "";
		int tagLength = 0;
		for (int i = 0; i < bytes.length; i++) {
			tag += HexUtil.toHex(bytes[i]);
			// Trace of "9F02DF82345A": 9F has its low five bits set, so the tag goes on, and 02
			// lacks the top bit, ending "9F02". DF goes on, 82 has the top bit and goes on, and 34
			// ends "DF8234". 5A ends a one-byte tag at once.
			if ((tagLength == 0 && (bytes[i] & 0x1F) == 0x1F) || (tagLength > 0 && (bytes[i] & 0x80) == 0x80)) {
				tagLength++;
			} else {
				list.add(tag);
				tag = "";
				tagLength = 0;
			}
		}
		// A tag cut off at the end of the input is never added, since only a tag's ending byte
		// adds it to the list.
		return list;
	}

	/** Lengths in hex digits: location 1 byte, rid 5, exponent 1 or 3, checksum 20, size 2, index 1. */
	static boolean isCapkFormatValid(CAPK capk) {
		if (capk.location.length() != 2 || capk.rid.length() != 10
				|| (capk.exponent.length() != 2 && capk.exponent.length() != 6)
				|| capk.checksum.length() != 40 || capk.size.length() != 4 || capk.index.length() != 2) {
			return false;
		}
		// The modulus has no fixed length, but isValidHex still requires it to be non-empty and of
		// even length.
		return isValidHex(capk.location) && isValidHex(capk.rid) && isValidHex(capk.exponent)
				&& isValidHex(capk.checksum) && isValidHex(capk.size) && isValidHex(capk.index)
				&& isValidHex(capk.modulus);
	}

	/**
	 * Checks the CAPK fields present in a table by key (ignoring case): location, exponent and
	 * index 1 byte, rid 5, size 2, checksum 20, modulus any hex.
	 */
	static boolean isValidCapkLocation(Hashtable<String, String> capkFields) {
		// Only keys that are present are checked, so a table with no rid still passes, and unknown
		// keys are ignored.
		for (String key : capkFields.keySet()) {
			String value = capkFields.get(key);
			int length = 0;
			if (key.equalsIgnoreCase("location") || key.equalsIgnoreCase("exponent") || key.equalsIgnoreCase("index")) {
				length = 1;
			} else if (key.equalsIgnoreCase("rid")) {
				length = 5;
			} else if (key.equalsIgnoreCase("size")) {
				length = 2;
			} else if (key.equalsIgnoreCase("checksum")) {
				length = 20;
			} else if (key.equalsIgnoreCase("modulus")) {
				if (!isValidHex(value)) {
					return false;
				}
			}
			// A length of 0 means no fixed size applies, which covers unknown keys and the modulus
			// checked above.
			if (length > 0 && (value.length() != length * 2 || !isValidHex(value))) {
				return false;
			}
		}
		return true;
	}

	/** SHA-1 over rid, index, modulus and exponent, as 40 upper-case hex digits. */
	static String computeCapkChecksum(CAPK capk) {
		// The joined hex text is decoded to bytes before hashing, so the digest is 20 bytes, the
		// same 40 digits as the checksum field.
		String data = capk.rid + capk.index + capk.modulus + capk.exponent;
		try {
			return toHexString(MessageDigest.getInstance("SHA-1").digest(HexUtil.toBytes(data)));
		} catch (Exception e) {
			return data;
		}
	}

	/**
	 * Log text for one key. A null key gives an empty string, so it shows as "{}" inside a list.
	 */
	static String encodeCapk(CAPK capk) {
		if (capk == null) {
			return "";
		}
		return "location : " + capk.location + ", rid : " + capk.rid + ", index : " + capk.index
				+ ", exponent : " + capk.exponent + ", modulus : " + capk.modulus
				+ ", checksum : " + capk.checksum + ", size : " + capk.size;
	}

	/**
	 * Two keys give "{{location : ...}, {location : ...}}", and an empty list gives "{}".
	 */
	static String encodeCapkList(List<CAPK> capkList) {
		String result = "{";
		for (int i = 0; i < capkList.size(); i++) {
			result += "{" + encodeCapk(capkList.get(i)) + "}";
			if (i < capkList.size() - 1) {
				result += ", ";
			}
		}
		return result + "}";
	}

	/**
	 * A null array gives "{}"; each character prints through its toString.
	 */
	static String currencyCharactersToString(BBDeviceController.CurrencyCharacter[] values) {
		String result = "{";
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				result += values[i];
				if (i < values.length - 1) {
					result += ", ";
				}
			}
		}
		return result + "}";
	}

	/** A request table for the log, keys sorted. */
	static String describe(Hashtable<String, Object> map) {
		String result = "{";
		if (map != null) {
			// Sorted keys make equal tables log the same line, whatever order the Hashtable
			// yields. String keys are comparable, as Arrays.sort on objects needs.
			Object[] keys = map.keySet().toArray();
			Arrays.sort(keys);
			for (int i = 0; i < keys.length; i++) {
				Object value = map.get(keys[i]);
				result += keys[i] + "=";
				// Currency arrays print as their characters, not as the array's identity string.
				result += (value instanceof BBDeviceController.CurrencyCharacter[])
						? currencyCharactersToString((BBDeviceController.CurrencyCharacter[]) value) : value;
				if (i < keys.length - 1) {
					result += ", ";
				}
			}
		}
		return result + "}";
	}

	@SuppressLint({"NewApi", "MissingPermission"})
	static String describe(BluetoothDevice device) {
		// BluetoothDevice.getType exists from API 18, so older systems log only the name and
		// address. identityHashCode tells apart two objects for the same address.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			return "{[" + device.getName() + ", " + device.getAddress() + ", " + device.getType() + ", "
					+ System.identityHashCode(device) + "], }";
		}
		return "{[" + device.getName() + ", " + device.getAddress() + ", " + System.identityHashCode(device) + "], }";
	}

	static String describe(List<BluetoothDevice> devices) {
		String result = "{";
		// Entries are joined with no separator; each already ends in "], }".
		for (int i = 0; i < devices.size(); i++) {
			result += describe(devices.get(i));
		}
		return result + "}";
	}

	/**
	 * The printer command for a row of barcode modules ("1" black): 1D 6B 21, the height, the bit
	 * count (low byte first), then the bits, each module widened to fill 384 dots (as
	 * SimplyPrintController.buildBarcode builds it).
	 */
	static byte[] toCommand(String modules, int height) {
		// The 384 dots are split evenly among the modules, rounded down. 95 modules get a width of
		// 4 and fill 380 dots.
		int width = 384 / modules.length();
		StringBuilder bits = new StringBuilder();
		for (int i = 0; i < modules.length(); i++) {
			for (int j = 0; j < width; j++) {
				bits.append(modules.charAt(i));
			}
		}
		// The bits are padded with white up to a whole byte, since each command byte carries eight
		// dots.
		while (bits.length() % 8 != 0) {
			bits.append('0');
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x1D);
		out.write(0x6B);
		out.write(0x21);
		out.write((byte) height);
		// The bit count goes out low byte first: 384 bits is 0x0180, giving 80 and then 01.
		out.write((byte) bits.length());
		out.write((byte) (bits.length() >> 8));
		for (int i = 0; i < bits.length(); i += 8) {
			// Each group of eight characters is read as a binary number with the first character
			// as the top bit, so "11110000" gives 0xF0.
			out.write(Integer.parseInt(bits.substring(i, i + 8), 2));
		}
		return out.toByteArray();
	}

	// The constant of the same name in the target enum, or null.
	private static <T extends Enum<T>> T byName(Enum<?> value, Class<T> type) {
		if (value == null) {
			return null;
		}
		try {
			// Enum.valueOf throws IllegalArgumentException when the target has no constant of that
			// exact name, and that becomes null. Renaming a constant on one side therefore maps it
			// to null without any error.
			return Enum.valueOf(type, value.name());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/* Public values to the engine's. */

	static DeviceCallback.TransactionType toDevice(BBDeviceController.TransactionType value) {
		return byName(value, DeviceCallback.TransactionType.class);
	}

	static DeviceCallback.CheckCardMode toDevice(BBDeviceController.CheckCardMode value) {
		return byName(value, DeviceCallback.CheckCardMode.class);
	}

	/** Null when any character has no engine counterpart. */
	static DeviceCallback.CurrencyCharacter[] toDeviceCurrencyCharacters(BBDeviceController.CurrencyCharacter[] values) {
		if (values == null) {
			return null;
		}
		// A single unmapped character makes the whole result null, rather than a shorter array.
		DeviceCallback.CurrencyCharacter[] result = new DeviceCallback.CurrencyCharacter[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = byName(values[i], DeviceCallback.CurrencyCharacter.class);
			if (result[i] == null) {
				return null;
			}
		}
		return result;
	}

	static DeviceCallback.PromptOption toValue(BBDeviceController.DisplayPromptOption value) {
		return byName(value, DeviceCallback.PromptOption.class);
	}

	static DeviceCallback.AmountInputTypeCode toValue(BBDeviceController.AmountInputType value) {
		return byName(value, DeviceCallback.AmountInputTypeCode.class);
	}

	static DeviceCallback.CryptoAlgorithm toDeviceValue(BBDeviceController.EncryptionMethod value) {
		return byName(value, DeviceCallback.CryptoAlgorithm.class);
	}

	static DeviceCallback.KeySourceCode toDeviceValue(BBDeviceController.EncryptionKeySource value) {
		return byName(value, DeviceCallback.KeySourceCode.class);
	}

	static DeviceCallback.PaddingMethodCode toDeviceValue(BBDeviceController.EncryptionPaddingMethod value) {
		return byName(value, DeviceCallback.PaddingMethodCode.class);
	}

	static DeviceCallback.KeyType toDeviceValue(BBDeviceController.EncryptionKeyUsage value) {
		return byName(value, DeviceCallback.KeyType.class);
	}

	static DeviceCallback.NfcVasMode toDeviceValue(BBDeviceController.VASTerminalMode value) {
		return byName(value, DeviceCallback.NfcVasMode.class);
	}

	static DeviceCallback.ReadMode toDeviceValue(BBDeviceController.ReadNdefRecord value) {
		return byName(value, DeviceCallback.ReadMode.class);
	}

	static DeviceCallback.LedModeValue toLedValue(BBDeviceController.LEDMode value) {
		return byName(value, DeviceCallback.LedModeValue.class);
	}

	static Capk toDeviceCapk(CAPK capk) {
		if (capk == null) {
			return null;
		}
		// The fields are copied one by one as references. The copy shares its String objects with
		// the original, and Strings cannot change.
		Capk result = new Capk();
		result.location = capk.location;
		result.rid = capk.rid;
		result.index = capk.index;
		result.exponent = capk.exponent;
		result.size = capk.size;
		result.modulus = capk.modulus;
		result.checksum = capk.checksum;
		return result;
	}

	/* The engine's values to public ones. */

	static CAPK toCapk(Capk capk) {
		if (capk == null) {
			return null;
		}
		// The same field-by-field copy in the other direction, so a key that makes a round trip
		// keeps all seven values.
		CAPK result = new CAPK();
		result.location = capk.location;
		result.rid = capk.rid;
		result.index = capk.index;
		result.exponent = capk.exponent;
		result.size = capk.size;
		result.modulus = capk.modulus;
		result.checksum = capk.checksum;
		return result;
	}

	static BBDeviceController.TerminalSettingStatus toTerminalSettingStatus(DeviceCallback.TlvError status) {
		if (status == null) {
			return null;
		}
		// Three statuses have different names in the two enums and are mapped here. All the others
		// go by name.
		switch (status) {
		case INVALID_TLV_FORMAT:
			return BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
		case INVALID_LENGTH:
			return BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
		case BOOTLOADER_NOT_SUPPORTED:
			return BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
		default:
			return byName(status, BBDeviceController.TerminalSettingStatus.class);
		}
	}

	/** Keeps the String values and turns TlvError values into statuses; other values are left out. */
	static Hashtable<String, Object> toSettingTable(Hashtable<String, Object> table) {
		Hashtable<String, Object> result = new Hashtable<String, Object>();
		// Keys whose value is neither a String nor a TlvError are left out of the result.
		for (String key : table.keySet()) {
			Object value = table.get(key);
			if (value instanceof String) {
				result.put(key, value);
			} else if (value instanceof DeviceCallback.TlvError) {
				result.put(key, toTerminalSettingStatus((DeviceCallback.TlvError) value));
			}
		}
		return result;
	}

	static Hashtable<String, BBDeviceController.TerminalSettingStatus> toStatusTable(Hashtable<String, DeviceCallback.TlvError> table) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> result = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		for (String key : table.keySet()) {
			result.put(key, toTerminalSettingStatus(table.get(key)));
		}
		return result;
	}

	static BBDeviceController.NfcDetectCardResult toNfcDetectCardResult(NfcCardStatus value) {
		return byName(value, BBDeviceController.NfcDetectCardResult.class);
	}

	/** SessionError_InvalidSession gives INVALID_SESSION, and so on. */
	static BBDeviceController.SessionError toSessionError(SessionErrorCode value) {
		if (value == null) {
			return null;
		}
		// Only these four codes have a public counterpart. Any other code falls through to null.
		switch (value) {
		case SessionError_FirmwareNotSupported:
			return BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
		case SessionError_InvalidSession:
			return BBDeviceController.SessionError.INVALID_SESSION;
		case SessionError_InvalidVendorToken:
			return BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
		case SessionError_SessionNotInitialized:
			return BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
		}
		return null;
	}

	static BBDeviceController.ContactlessStatus toLedIndicator(LedIndicator value) {
		return byName(value, BBDeviceController.ContactlessStatus.class);
	}

	static BBDeviceController.ContactlessStatusTone toAudioTone(AudioTone value) {
		return byName(value, BBDeviceController.ContactlessStatusTone.class);
	}

	static BBDeviceController.AccountSelectionResult toAccountSelectionResult(AccountSelection value) {
		return byName(value, BBDeviceController.AccountSelectionResult.class);
	}

	static BBDeviceController.DisplayPromptResult toDisplayPromptResult(PromptResult value) {
		return byName(value, BBDeviceController.DisplayPromptResult.class);
	}

	static BBDeviceController.VASResult toVasResult(VasStatus value) {
		return byName(value, BBDeviceController.VASResult.class);
	}
}
