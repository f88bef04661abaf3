/*
 * Converts values between the public BBDeviceController types and the internal PosConstants and
 * CapkData types, and builds or checks the hex strings sent to the reader. The enum and CAPK
 * converters map each value to its counterpart, mostly by identical name, and a null input gives a
 * null output. The TLV builders turn caller values into hex through convertValue and lengthToHex.
 * buildAmountTlv checks amounts against the per-currency decimal places in tagDecimalPlaces before
 * emitting its five fields. The hex helpers bytesToHex, hexToBytes and isHexString sit under most
 * other methods, and the remaining methods render CAPKs, maps, Bluetooth devices and times as
 * text.
 */
package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.os.Build;

import com.bbpos.bbdevice001.CapkData;
import com.bbpos.bbdevice001.PosConstants;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Has only static members; every method works on its arguments alone, and the only shared state is
 * the two constant tables below.
 */
final class TlvHelper {
	/**
	 * Upper-case nibble table used by bytesToHex and byteToHex, so every hex string they produce
	 * has its letters A–F in capitals.
	 */
	final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Maps a four-character, zero-padded currency code string to the number of decimal places its
	 * amounts carry, which is 0, 2 or 3. buildAmountTlv looks up the padded code here, and a code
	 * with no entry makes it return null, so supporting another currency means adding its entry.
	 * Keys are matched exactly and must keep their leading zero.
	 */
	private static final Hashtable<String, Integer> tagDecimalPlaces;
	static {
		// Filled once when the class loads; no method writes to the table after that.
		tagDecimalPlaces = new Hashtable<String, Integer>();
		tagDecimalPlaces.put("0108", 0);
		tagDecimalPlaces.put("0152", 0);
		tagDecimalPlaces.put("0174", 0);
		tagDecimalPlaces.put("0218", 0);
		tagDecimalPlaces.put("0262", 0);
		tagDecimalPlaces.put("0324", 0);
		tagDecimalPlaces.put("0352", 0);
		tagDecimalPlaces.put("0392", 0);
		tagDecimalPlaces.put("0410", 0);
		tagDecimalPlaces.put("0548", 0);
		tagDecimalPlaces.put("0600", 0);
		tagDecimalPlaces.put("0646", 0);
		tagDecimalPlaces.put("0704", 0);
		tagDecimalPlaces.put("0800", 0);
		tagDecimalPlaces.put("0940", 0);
		tagDecimalPlaces.put("0950", 0);
		tagDecimalPlaces.put("0952", 0);
		tagDecimalPlaces.put("0953", 0);
		tagDecimalPlaces.put("0974", 0);
		tagDecimalPlaces.put("0990", 0);
		tagDecimalPlaces.put("0008", 2);
		tagDecimalPlaces.put("0012", 2);
		tagDecimalPlaces.put("0032", 2);
		tagDecimalPlaces.put("0036", 2);
		tagDecimalPlaces.put("0044", 2);
		tagDecimalPlaces.put("0050", 2);
		tagDecimalPlaces.put("0051", 2);
		tagDecimalPlaces.put("0052", 2);
		tagDecimalPlaces.put("0060", 2);
		tagDecimalPlaces.put("0064", 2);
		tagDecimalPlaces.put("0068", 2);
		tagDecimalPlaces.put("0072", 2);
		tagDecimalPlaces.put("0084", 2);
		tagDecimalPlaces.put("0090", 2);
		tagDecimalPlaces.put("0096", 2);
		tagDecimalPlaces.put("0104", 2);
		tagDecimalPlaces.put("0116", 2);
		tagDecimalPlaces.put("0124", 2);
		tagDecimalPlaces.put("0132", 2);
		tagDecimalPlaces.put("0136", 2);
		tagDecimalPlaces.put("0144", 2);
		tagDecimalPlaces.put("0156", 2);
		tagDecimalPlaces.put("0170", 2);
		tagDecimalPlaces.put("0188", 2);
		tagDecimalPlaces.put("0191", 2);
		tagDecimalPlaces.put("0192", 2);
		tagDecimalPlaces.put("0203", 2);
		tagDecimalPlaces.put("0208", 2);
		tagDecimalPlaces.put("0214", 2);
		tagDecimalPlaces.put("0222", 2);
		tagDecimalPlaces.put("0230", 2);
		tagDecimalPlaces.put("0232", 2);
		tagDecimalPlaces.put("0238", 2);
		tagDecimalPlaces.put("0242", 2);
		tagDecimalPlaces.put("0270", 2);
		tagDecimalPlaces.put("0292", 2);
		tagDecimalPlaces.put("0320", 2);
		tagDecimalPlaces.put("0328", 2);
		tagDecimalPlaces.put("0332", 2);
		tagDecimalPlaces.put("0340", 2);
		tagDecimalPlaces.put("0344", 2);
		tagDecimalPlaces.put("0348", 2);
		tagDecimalPlaces.put("0356", 2);
		tagDecimalPlaces.put("0360", 2);
		tagDecimalPlaces.put("0364", 2);
		tagDecimalPlaces.put("0376", 2);
		tagDecimalPlaces.put("0388", 2);
		tagDecimalPlaces.put("0398", 2);
		tagDecimalPlaces.put("0404", 2);
		tagDecimalPlaces.put("0408", 2);
		tagDecimalPlaces.put("0417", 2);
		tagDecimalPlaces.put("0418", 2);
		tagDecimalPlaces.put("0422", 2);
		tagDecimalPlaces.put("0426", 2);
		tagDecimalPlaces.put("0428", 2);
		tagDecimalPlaces.put("0430", 2);
		tagDecimalPlaces.put("0440", 2);
		tagDecimalPlaces.put("0446", 2);
		tagDecimalPlaces.put("0454", 2);
		tagDecimalPlaces.put("0458", 2);
		tagDecimalPlaces.put("0462", 2);
		tagDecimalPlaces.put("0478", 2);
		tagDecimalPlaces.put("0480", 2);
		tagDecimalPlaces.put("0484", 2);
		tagDecimalPlaces.put("0496", 2);
		tagDecimalPlaces.put("0498", 2);
		tagDecimalPlaces.put("0504", 2);
		tagDecimalPlaces.put("0516", 2);
		tagDecimalPlaces.put("0524", 2);
		tagDecimalPlaces.put("0532", 2);
		tagDecimalPlaces.put("0533", 2);
		tagDecimalPlaces.put("0554", 2);
		tagDecimalPlaces.put("0558", 2);
		tagDecimalPlaces.put("0566", 2);
		tagDecimalPlaces.put("0578", 2);
		tagDecimalPlaces.put("0586", 2);
		tagDecimalPlaces.put("0590", 2);
		tagDecimalPlaces.put("0598", 2);
		tagDecimalPlaces.put("0604", 2);
		tagDecimalPlaces.put("0608", 2);
		tagDecimalPlaces.put("0634", 2);
		tagDecimalPlaces.put("0643", 2);
		tagDecimalPlaces.put("0654", 2);
		tagDecimalPlaces.put("0678", 2);
		tagDecimalPlaces.put("0682", 2);
		tagDecimalPlaces.put("0690", 2);
		tagDecimalPlaces.put("0694", 2);
		tagDecimalPlaces.put("0702", 2);
		tagDecimalPlaces.put("0706", 2);
		tagDecimalPlaces.put("0710", 2);
		tagDecimalPlaces.put("0728", 2);
		tagDecimalPlaces.put("0748", 2);
		tagDecimalPlaces.put("0752", 2);
		tagDecimalPlaces.put("0756", 2);
		tagDecimalPlaces.put("0760", 2);
		tagDecimalPlaces.put("0764", 2);
		tagDecimalPlaces.put("0776", 2);
		tagDecimalPlaces.put("0780", 2);
		tagDecimalPlaces.put("0784", 2);
		tagDecimalPlaces.put("0807", 2);
		tagDecimalPlaces.put("0818", 2);
		tagDecimalPlaces.put("0826", 2);
		tagDecimalPlaces.put("0834", 2);
		tagDecimalPlaces.put("0840", 2);
		tagDecimalPlaces.put("0858", 2);
		tagDecimalPlaces.put("0860", 2);
		tagDecimalPlaces.put("0882", 2);
		tagDecimalPlaces.put("0886", 2);
		tagDecimalPlaces.put("0901", 2);
		tagDecimalPlaces.put("0928", 2);
		tagDecimalPlaces.put("0931", 2);
		tagDecimalPlaces.put("0932", 2);
		tagDecimalPlaces.put("0934", 2);
		tagDecimalPlaces.put("0936", 2);
		tagDecimalPlaces.put("0937", 2);
		tagDecimalPlaces.put("0938", 2);
		tagDecimalPlaces.put("0941", 2);
		tagDecimalPlaces.put("0943", 2);
		tagDecimalPlaces.put("0944", 2);
		tagDecimalPlaces.put("0946", 2);
		tagDecimalPlaces.put("0947", 2);
		tagDecimalPlaces.put("0948", 2);
		tagDecimalPlaces.put("0949", 2);
		tagDecimalPlaces.put("0951", 2);
		tagDecimalPlaces.put("0967", 2);
		tagDecimalPlaces.put("0968", 2);
		tagDecimalPlaces.put("0969", 2);
		tagDecimalPlaces.put("0970", 2);
		tagDecimalPlaces.put("0971", 2);
		tagDecimalPlaces.put("0972", 2);
		tagDecimalPlaces.put("0973", 2);
		tagDecimalPlaces.put("0975", 2);
		tagDecimalPlaces.put("0976", 2);
		tagDecimalPlaces.put("0977", 2);
		tagDecimalPlaces.put("0978", 2);
		tagDecimalPlaces.put("0979", 2);
		tagDecimalPlaces.put("0980", 2);
		tagDecimalPlaces.put("0981", 2);
		tagDecimalPlaces.put("0984", 2);
		tagDecimalPlaces.put("0985", 2);
		tagDecimalPlaces.put("0986", 2);
		tagDecimalPlaces.put("0997", 2);
		tagDecimalPlaces.put("0998", 2);
		tagDecimalPlaces.put("0933", 2);
		tagDecimalPlaces.put("0048", 3);
		tagDecimalPlaces.put("0368", 3);
		tagDecimalPlaces.put("0400", 3);
		tagDecimalPlaces.put("0414", 3);
		tagDecimalPlaces.put("0434", 3);
		tagDecimalPlaces.put("0512", 3);
		tagDecimalPlaces.put("0788", 3);
	}	
		
	/**
	 * Converts element by element into a new array of the same length. A null array gives null.
	 * Any element without a case below also makes the whole result null, rather than a partial
	 * array.
	 */
	static PosConstants.Currency[] toInternalCurrencyCharacters(
			BBDeviceController.CurrencyCharacter[] currencyCharacters) {
		if (currencyCharacters == null) {
			return null;
		}

		PosConstants.Currency[] currencies = new PosConstants.Currency[currencyCharacters.length];
		for (int i = 0; i < currencyCharacters.length; i++) {
			switch (currencyCharacters[i]) {
			case SPACE:
				currencies[i] = PosConstants.Currency.SPACE;
				break;
			case SLASH_AND_DOT:
				currencies[i] = PosConstants.Currency.SLASH_AND_DOT;
				break;
			case EURO:
				currencies[i] = PosConstants.Currency.EURO;
				break;
			case POUND:
				currencies[i] = PosConstants.Currency.POUND;
				break;
			case YUAN:
				currencies[i] = PosConstants.Currency.YUAN;
				break;
			case DOLLAR:
				currencies[i] = PosConstants.Currency.DOLLAR;
				break;
			case YEN:
				currencies[i] = PosConstants.Currency.YEN;
				break;
			case WON:
				currencies[i] = PosConstants.Currency.WON;
				break;
			case DOT:
				currencies[i] = PosConstants.Currency.DOT;
				break;
			case A:
				currencies[i] = PosConstants.Currency.A;
				break;
			case B:
				currencies[i] = PosConstants.Currency.B;
				break;
			case C:
				currencies[i] = PosConstants.Currency.C;
				break;
			case D:
				currencies[i] = PosConstants.Currency.D;
				break;
			case E:
				currencies[i] = PosConstants.Currency.E;
				break;
			case F:
				currencies[i] = PosConstants.Currency.F;
				break;
			case G:
				currencies[i] = PosConstants.Currency.G;
				break;
			case H:
				currencies[i] = PosConstants.Currency.H;
				break;
			case I:
				currencies[i] = PosConstants.Currency.I;
				break;
			case J:
				currencies[i] = PosConstants.Currency.J;
				break;
			case K:
				currencies[i] = PosConstants.Currency.K;
				break;
			case L:
				currencies[i] = PosConstants.Currency.L;
				break;
			case M:
				currencies[i] = PosConstants.Currency.M;
				break;
			case N:
				currencies[i] = PosConstants.Currency.N;
				break;
			case O:
				currencies[i] = PosConstants.Currency.O;
				break;
			case P:
				currencies[i] = PosConstants.Currency.P;
				break;
			case Q:
				currencies[i] = PosConstants.Currency.Q;
				break;
			case R:
				currencies[i] = PosConstants.Currency.R;
				break;
			case S:
				currencies[i] = PosConstants.Currency.S;
				break;
			case T:
				currencies[i] = PosConstants.Currency.T;
				break;
			case U:
				currencies[i] = PosConstants.Currency.U;
				break;
			case V:
				currencies[i] = PosConstants.Currency.V;
				break;
			case W:
				currencies[i] = PosConstants.Currency.W;
				break;
			case X:
				currencies[i] = PosConstants.Currency.X;
				break;
			case Y:
				currencies[i] = PosConstants.Currency.Y;
				break;
			case Z:
				currencies[i] = PosConstants.Currency.Z;
				break;
			case RUPEE:
				currencies[i] = PosConstants.Currency.RUPEE;
				break;
			case NEW_SHEKEL:
				currencies[i] = PosConstants.Currency.NEW_SHEKEL;
				break;
			case RIYAL:
				currencies[i] = PosConstants.Currency.RIYAL;
				break;
			case RIYAL_2:
				currencies[i] = PosConstants.Currency.RIYAL_2;
				break;
			case DIRHAM:
				currencies[i] = PosConstants.Currency.DIRHAM;
				break;
			default:
				return null;
			}
		}
		return currencies;
	}

	/**
	 * Each public type maps to the internal constant of the same name; a null argument, or a
	 * constant with no case, leaves the result null.
	 */
	static PosConstants.TransactionType toInternalTransactionType(
			BBDeviceController.TransactionType transactionType) {
		if (transactionType == null)
			return null;

		PosConstants.TransactionType result = null;
		switch (transactionType) {
		case GOODS:
			result = PosConstants.TransactionType.GOODS;
			break;
		case SERVICES:
			result = PosConstants.TransactionType.SERVICES;
			break;
		case CASHBACK:
			result = PosConstants.TransactionType.CASHBACK;
			break;
		case PAYMENT:
			result = PosConstants.TransactionType.PAYMENT;
			break;
		case REFUND:
			result = PosConstants.TransactionType.REFUND;
			break;
		case CASH:
			result = PosConstants.TransactionType.CASH;
			break;
		case TRANSFER:
			result = PosConstants.TransactionType.TRANSFER;
			break;
		case INQUIRY:
			result = PosConstants.TransactionType.INQUIRY;
			break;
		case VOID:
			result = PosConstants.TransactionType.VOID;
			break;
		case REVERSAL:
			result = PosConstants.TransactionType.REVERSAL;
			break;
		}

		return result;
	}

	/**
	 * Nine modes map to the same-named internal mode, and any other mode falls through to null.
	 * convertValue, by contrast, encodes only four of these modes.
	 */
	static PosConstants.CardInputMode toInternalCheckCardMode(
			BBDeviceController.CheckCardMode checkCardMode) {
		if (checkCardMode == null) {
			return null;
		}

		PosConstants.CardInputMode cardInputMode = null;
		switch (checkCardMode) {
		case SWIPE:
			cardInputMode = PosConstants.CardInputMode.SWIPE;
			break;
		case INSERT:
			cardInputMode = PosConstants.CardInputMode.INSERT;
			break;
		case SWIPE_OR_INSERT:
			cardInputMode = PosConstants.CardInputMode.SWIPE_OR_INSERT;
			break;
		case TAP:
			cardInputMode = PosConstants.CardInputMode.TAP;
			break;
		case SWIPE_OR_TAP:
			cardInputMode = PosConstants.CardInputMode.SWIPE_OR_TAP;
			break;
		case INSERT_OR_TAP:
			cardInputMode = PosConstants.CardInputMode.INSERT_OR_TAP;
			break;
		case SWIPE_OR_INSERT_OR_TAP:
			cardInputMode = PosConstants.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
			break;
		case MANUAL_PAN_ENTRY:
			cardInputMode = PosConstants.CardInputMode.MANUAL_PAN_ENTRY;
			break;
		case QR_CODE:
			cardInputMode = PosConstants.CardInputMode.QR_CODE;
			break;
		default:
			break;
		}

		return cardInputMode;
	}

	/**
	 * Maps each key source to the same-named internal code; null or an unlisted value gives null.
	 */
	static PosConstants.KeySourceCode toInternalKeySource(
			BBDeviceController.EncryptionKeySource encryptionKeySource) {
		if (encryptionKeySource == null) {
			return null;
		}

		PosConstants.KeySourceCode keySource = null;
		switch (encryptionKeySource) {
		case BOTH:
			keySource = PosConstants.KeySourceCode.BOTH;
			break;
		case STORED_IN_DEVICE_16_BYTES_KEY:
			keySource = PosConstants.KeySourceCode.STORED_IN_DEVICE_16_BYTES_KEY;
			break;
		case BY_DEVICE_8_BYTES_RANDOM_NUMBER:
			keySource = PosConstants.KeySourceCode.BY_DEVICE_8_BYTES_RANDOM_NUMBER;
			break;
		case BY_DEVICE_16_BYTES_RANDOM_NUMBER:
			keySource = PosConstants.KeySourceCode.BY_DEVICE_16_BYTES_RANDOM_NUMBER;
			break;
		case BY_SERVER_8_BYTES_WORKING_KEY:
			keySource = PosConstants.KeySourceCode.BY_SERVER_8_BYTES_WORKING_KEY;
			break;
		case BY_SERVER_16_BYTES_WORKING_KEY:
			keySource = PosConstants.KeySourceCode.BY_SERVER_16_BYTES_WORKING_KEY;
			break;
		}
		return keySource;
	}

	/**
	 * Maps the three key usages TEK, TPK and TAK to the internal key type of the same name;
	 * anything else gives null.
	 */
	static PosConstants.KeyType toInternalKeyUsage(
			BBDeviceController.EncryptionKeyUsage encryptionTarget) {
		if (encryptionTarget == null) {
			return null;
		}

		PosConstants.KeyType keyType = null;
		switch (encryptionTarget) {
		case TEK:
			keyType = PosConstants.KeyType.TEK;
			break;
		case TPK:
			keyType = PosConstants.KeyType.TPK;
			break;
		case TAK:
			keyType = PosConstants.KeyType.TAK;
			break;
		}
		return keyType;
	}

	/**
	 * Maps cipher modes and MAC methods to the same-named internal algorithm; null or an unlisted
	 * method gives null.
	 */
	static PosConstants.CryptoAlgorithm toInternalEncryptionMethod(
			BBDeviceController.EncryptionMethod encryptionMethod) {
		if (encryptionMethod == null) {
			return null;
		}

		PosConstants.CryptoAlgorithm algorithm = null;
		switch (encryptionMethod) {
		case AES_CBC:
			algorithm = PosConstants.CryptoAlgorithm.AES_CBC;
			break;
		case AES_ECB:
			algorithm = PosConstants.CryptoAlgorithm.AES_ECB;
			break;
		case TDES_CBC:
			algorithm = PosConstants.CryptoAlgorithm.TDES_CBC;
			break;
		case TDES_ECB:
			algorithm = PosConstants.CryptoAlgorithm.TDES_ECB;
			break;
		case MAC_METHOD_1:
			algorithm = PosConstants.CryptoAlgorithm.MAC_METHOD_1;
			break;
		case MAC_METHOD_2:
			algorithm = PosConstants.CryptoAlgorithm.MAC_METHOD_2;
			break;
		case MAC_ANSI_X9_9:
			algorithm = PosConstants.CryptoAlgorithm.MAC_ANSI_X9_9;
			break;
		case MAC_ANSI_X9_19:
			algorithm = PosConstants.CryptoAlgorithm.MAC_ANSI_X9_19;
			break;
		}
		return algorithm;
	}

	/**
	 * Only PKCS7 and ZERO_PADDING have internal counterparts; anything else gives null.
	 */
	static PosConstants.PaddingMethodCode toInternalPaddingMethod(
			BBDeviceController.EncryptionPaddingMethod paddingMethod) {
		if (paddingMethod == null) {
			return null;
		}

		PosConstants.PaddingMethodCode method = null;
		switch (paddingMethod) {
		case PKCS7:
			method = PosConstants.PaddingMethodCode.PKCS7;
			break;
		case ZERO_PADDING:
			method = PosConstants.PaddingMethodCode.ZERO_PADDING;
			break;
		}
		return method;
	}

	/**
	 * Maps the first-record and next-record read options to the internal read mode of the same
	 * name.
	 */
	static PosConstants.ReadMode toInternalReadNdefRecord(
			BBDeviceController.ReadNdefRecord readNdefRecord) {
		if (readNdefRecord == null) {
			return null;
		}

		PosConstants.ReadMode readMode = null;
		switch (readNdefRecord) {
		case READ_1ST:
			readMode = PosConstants.ReadMode.READ_1ST;
			break;
		case READ_NEXT:
			readMode = PosConstants.ReadMode.READ_NEXT;
			break;
		}
		return readMode;
	}

	/**
	 * Builds a new table with each internal status translated by toTerminalSettingStatus. Keys are
	 * copied unchanged; sorting them only fixes the order in which entries are inserted.
	 */
	static Hashtable<String, BBDeviceController.TerminalSettingStatus> toTerminalSettingStatusTable(
			Hashtable<String, PosConstants.InternalTerminalSettingStatus> table) {
		Hashtable<String, BBDeviceController.TerminalSettingStatus> newTable = new Hashtable<String, BBDeviceController.TerminalSettingStatus>();
		Object[] keys = table.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			newTable.put((String) key, toTerminalSettingStatus(table.get(key)));
		}
		return newTable;
	}

	/**
	 * Copies a mixed settings table, passing String values through and translating status values;
	 * an entry whose value has any other type is left out of the result.
	 */
	static Hashtable<String, Object> convertTerminalSettingsMap(Hashtable<String, Object> table) {
		Hashtable<String, Object> retTable = new Hashtable<String, Object>();
		Object[] keys = table.keySet().toArray();
		Arrays.sort(keys);
		for (Object key : keys) {
			if (table.get(key) instanceof String) {
				retTable.put((String) key, (String) table.get(key));
			} else if (table.get(key) instanceof PosConstants.InternalTerminalSettingStatus) {
				retTable.put((String) key, toTerminalSettingStatus((PosConstants.InternalTerminalSettingStatus) table.get(key)));
			}
		}
		return retTable;
	}
	
	/**
	 * Most constants keep their names, but three are renamed: BOOTLOADER_NOT_SUPPORTED becomes
	 * BOOTLOADER_NOT_SUPPORT, INVALID_LENGTH becomes LENGTH_INCORRECT and INVALID_TLV_FORMAT
	 * becomes TLV_INCORRECT.
	 */
	static BBDeviceController.TerminalSettingStatus toTerminalSettingStatus(
			PosConstants.InternalTerminalSettingStatus status) {
		if (status == null) {
			return null;
		}

		BBDeviceController.TerminalSettingStatus newStatus = null;
		switch (status) {
		case BOOTLOADER_NOT_SUPPORTED:
			newStatus = BBDeviceController.TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT;
			break;
		case INVALID_LENGTH:
			newStatus = BBDeviceController.TerminalSettingStatus.LENGTH_INCORRECT;
			break;
		case INVALID_TLV_FORMAT:
			newStatus = BBDeviceController.TerminalSettingStatus.TLV_INCORRECT;
			break;
		case SUCCESS:
			newStatus = BBDeviceController.TerminalSettingStatus.SUCCESS;
			break;
		case TAG_NOT_ALLOWED_TO_ACCESS:
			newStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
			break;
		case TAG_NOT_FOUND:
			newStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_FOUND;
			break;
		case USER_DEFINED_DATA_NOT_ENALBLED:
			newStatus = BBDeviceController.TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
			break;
		case TAG_NOT_WRITTEN_CORRECTLY:
			newStatus = BBDeviceController.TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
			break;
		case INVALID_VALUE:
			newStatus = BBDeviceController.TerminalSettingStatus.INVALID_VALUE;
			break;
		}
		return newStatus;
	}

	/**
	 * Copies the seven fields one by one into a new CAPK, assigning each value as it is, so both
	 * objects end up holding the same values. toInternalCapk is the inverse, so a field added to
	 * either class has to be copied in both methods.
	 */
	static CAPK toCapk(CapkData capkData) {
		if (capkData == null)
			return null;
		
		CAPK capkResult = new CAPK();
		capkResult.checksum = capkData.checksum;
		capkResult.exponent = capkData.exponent;
		capkResult.index = capkData.index;
		capkResult.location = capkData.location;
		capkResult.modulus = capkData.modulus;
		capkResult.rid = capkData.rid;
		capkResult.size = capkData.size;
		return capkResult;
	}

	/**
	 * Mirror of toCapk; it copies the same seven fields in the other direction.
	 */
	static CapkData toInternalCapk(CAPK capk) {
		if (capk == null)
			return null;

		CapkData capkData = new CapkData();
		capkData.checksum = capk.checksum;
		capkData.exponent = capk.exponent;
		capkData.index = capk.index;
		capkData.location = capk.location;
		capkData.modulus = capk.modulus;
		capkData.rid = capk.rid;
		capkData.size = capk.size;
		return capkData;
	}

	/**
	 * The internal names carry a SessionError_ prefix in camel case, and the public names are
	 * upper snake case, so, for example, SessionError_InvalidVendorToken becomes
	 * INVALID_VENDOR_TOKEN.
	 */
	static BBDeviceController.SessionError toSessionError(
			PosConstants.SessionErrorCode sessionError) {
		if (sessionError == null) {
			return null;
		}

		BBDeviceController.SessionError error = null;
		switch (sessionError) {
		case SessionError_InvalidSession:
			error = BBDeviceController.SessionError.INVALID_SESSION;
			break;
		case SessionError_InvalidVendorToken:
			error = BBDeviceController.SessionError.INVALID_VENDOR_TOKEN;
			break;
		case SessionError_SessionNotInitialized:
			error = BBDeviceController.SessionError.SESSION_NOT_INITIALIZED;
			break;
		case SessionError_FirmwareNotSupported:
			error = BBDeviceController.SessionError.FIRMWARE_NOT_SUPPORTED;
			break;
		}
		return error;
	}
	
	/**
	 * Each internal detection code maps to the public result of the same name; null or an unlisted
	 * code gives null.
	 */
	static BBDeviceController.NfcDetectCardResult toNfcDetectCardResult(
			PosConstants.NfcDetectCardResultCode nfcDetectCardResult) {
		if (nfcDetectCardResult == null) {
			return null;
		}

		BBDeviceController.NfcDetectCardResult result = null;
		switch (nfcDetectCardResult) {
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
	 * Maps the six contactless states by identical name; null or an unlisted code gives null.
	 */
	static BBDeviceController.ContactlessStatus toContactlessStatus(
			PosConstants.ContactlessStatusCode statusCode) {
		if (statusCode == null) {
			return null;
		}

		BBDeviceController.ContactlessStatus status = null;
		switch (statusCode) {
		case IDLE:
			status = BBDeviceController.ContactlessStatus.IDLE;
			break;
		case READY_TO_READ:
			status = BBDeviceController.ContactlessStatus.READY_TO_READ;
			break;
		case PROCESSING:
			status = BBDeviceController.ContactlessStatus.PROCESSING;
			break;
		case CARD_READ_SUCCESS:
			status = BBDeviceController.ContactlessStatus.CARD_READ_SUCCESS;
			break;
		case PROCESSING_ERROR_OR_CARD_NOT_REMOVED:
			status = BBDeviceController.ContactlessStatus.PROCESSING_ERROR_OR_CARD_NOT_REMOVED;
			break;
		case NOT_READY:
			status = BBDeviceController.ContactlessStatus.NOT_READY;
			break;
		}
		return status;
	}

	/**
	 * Only the SUCCESS and ALERT tones are mapped; anything else gives null.
	 */
	static BBDeviceController.ContactlessStatusTone toContactlessStatusTone(
			PosConstants.ContactlessStatusToneCode tone) {
		if (tone == null) {
			return null;
		}

		BBDeviceController.ContactlessStatusTone toneResult = null;
		switch (tone) {
		case SUCCESS:
			toneResult = BBDeviceController.ContactlessStatusTone.SUCCESS;
			break;
		case ALERT:
			toneResult = BBDeviceController.ContactlessStatusTone.ALERT;
			break;
		}
		return toneResult;
	}

	/**
	 * Maps the account selection outcome by identical name; null or an unlisted code gives null.
	 */
	static BBDeviceController.AccountSelectionResult toAccountSelectionResult(
			PosConstants.AccountSelectionResultCode result) {
		if (result == null) {
			return null;
		}

		BBDeviceController.AccountSelectionResult accountResult = null;
		switch (result) {
		case SUCCESS:
			accountResult = BBDeviceController.AccountSelectionResult.SUCCESS;
			break;
		case CANCEL:
			accountResult = BBDeviceController.AccountSelectionResult.CANCEL;
			break;
		case TIMEOUT:
			accountResult = BBDeviceController.AccountSelectionResult.TIMEOUT;
			break;
		case INVALID_SELECTION:
			accountResult = BBDeviceController.AccountSelectionResult.INVALID_SELECTION;
			break;
		}
		return accountResult;
	}

	/**
	 * Maps a public LED mode to the internal flash mode of the same name.
	 */
	static PosConstants.FlashMode toInternalLedMode(BBDeviceController.LEDMode ledMode) {
		if (ledMode == null) {
			return null;
		}

		PosConstants.FlashMode flashMode = null;
		switch (ledMode) {
			case DEFAULT:
				flashMode = PosConstants.FlashMode.DEFAULT;
				break;
			case ON:
				flashMode = PosConstants.FlashMode.ON;
				break;
			case OFF:
				flashMode = PosConstants.FlashMode.OFF;
				break;
			case FLASH:
				flashMode = PosConstants.FlashMode.FLASH;
				break;
		}
		return flashMode;
	}

	/**
	 * Maps a public VAS terminal mode to the internal process mode of the same name.
	 */
	static PosConstants.ProcessMode toInternalVasTerminalMode(BBDeviceController.VASTerminalMode vasTerminalMode) {
		if (vasTerminalMode == null) {
			return null;
		}

		PosConstants.ProcessMode processMode = null;
		switch (vasTerminalMode) {
			case VAS:
				processMode = PosConstants.ProcessMode.VAS;
				break;
			case PAYMENT:
				processMode = PosConstants.ProcessMode.PAYMENT;
				break;
			case SINGLE:
				processMode = PosConstants.ProcessMode.SINGLE;
				break;
			case DUAL:
				processMode = PosConstants.ProcessMode.DUAL;
				break;
		}
		return processMode;
	}

	/**
	 * Maps an internal VAS result code to the public result of the same name; null or an unlisted
	 * code gives null.
	 */
	static BBDeviceController.VASResult toVasResult(PosConstants.VasResultCode result) {
		if (result == null) {
			return null;
		}

		BBDeviceController.VASResult vasResult = null;
		switch (result) {
			case SUCCESS:
				vasResult = BBDeviceController.VASResult.SUCCESS;
				break;
			case VAS_DATA_NOT_FOUND:
				vasResult = BBDeviceController.VASResult.VAS_DATA_NOT_FOUND;
				break;
			case VAS_DATA_NOT_ACTIVATED:
				vasResult = BBDeviceController.VASResult.VAS_DATA_NOT_ACTIVATED;
				break;
			case USER_INTERVENTION_REQUIRED:
				vasResult = BBDeviceController.VASResult.USER_INTERVENTION_REQUIRED;
				break;
			case INCORRECT_COMMAND_DATA:
				vasResult = BBDeviceController.VASResult.INCORRECT_COMMAND_DATA;
				break;
			case UNSUPPORTED_APP_VERSION:
				vasResult = BBDeviceController.VASResult.UNSUPPORTED_APP_VERSION;
				break;
			case NON_VAS_CARD_DETECTED:
				vasResult = BBDeviceController.VASResult.NON_VAS_CARD_DETECTED;
				break;
		}
		return vasResult;
	}

	/**
	 * Maps each amount input type to the internal code of the same name.
	 */
	static PosConstants.AmountInputTypeCode toInternalAmountInputType(
			BBDeviceController.AmountInputType inputType) {
		if (inputType == null) {
			return null;
		}

		PosConstants.AmountInputTypeCode result = null;
		switch (inputType) {
			case AMOUNT_ONLY:
				result = PosConstants.AmountInputTypeCode.AMOUNT_ONLY;
				break;
			case AMOUNT_AND_CASHBACK:
				result = PosConstants.AmountInputTypeCode.AMOUNT_AND_CASHBACK;
				break;
			case AMOUNT_AND_TIPS:
				result = PosConstants.AmountInputTypeCode.AMOUNT_AND_TIPS;
				break;
			case CASHBACK_ONLY:
				result = PosConstants.AmountInputTypeCode.CASHBACK_ONLY;
				break;
			case TIPS_ONLY:
				result = PosConstants.AmountInputTypeCode.TIPS_ONLY;
				break;
			case AMOUNT_AND_TIPS_IN_PERCENTAGE:
				result = PosConstants.AmountInputTypeCode.AMOUNT_AND_TIPS_IN_PERCENTAGE;
				break;
		}

		return result;
	}

	/**
	 * Maps the three prompt options to the internal display mode of the same name.
	 */
	static PosConstants.DisplayMode toInternalDisplayPromptOption(
			BBDeviceController.DisplayPromptOption displayPromptOption) {
		if (displayPromptOption == null) {
			return null;
		}

		PosConstants.DisplayMode displayMode = null;
		switch (displayPromptOption) {
			case DISPLAY_ONLY:
				displayMode = PosConstants.DisplayMode.DISPLAY_ONLY;
				break;
			case DISPLAY_WITH_CONFIRM_BUTTONS:
				displayMode = PosConstants.DisplayMode.DISPLAY_WITH_CONFIRM_BUTTONS;
				break;
			case DISPLAY_ONLY_WITHOUT_TIMEOUT:
				displayMode = PosConstants.DisplayMode.DISPLAY_ONLY_WITHOUT_TIMEOUT;
				break;
		}
		return displayMode;
	}

	/**
	 * Maps the internal prompt outcome to the public result of the same name; null or an unlisted
	 * code gives null.
	 */
	static BBDeviceController.DisplayPromptResult toDisplayPromptResult(
			PosConstants.DisplayPromptResultCode displayPromptResult) {
		if (displayPromptResult == null) {
			return null;
		}

		BBDeviceController.DisplayPromptResult result = null;
		switch (displayPromptResult) {
			case CANCELLED_BY_COMMAND:
				result = BBDeviceController.DisplayPromptResult.CANCELLED_BY_COMMAND;
				break;
			case CONFIRM_BUTTON_PRESSED:
				result = BBDeviceController.DisplayPromptResult.CONFIRM_BUTTON_PRESSED;
				break;
			case BUTTON_CONFIRMATION_TIMEOUT:
				result = BBDeviceController.DisplayPromptResult.BUTTON_CONFIRMATION_TIMEOUT;
				break;
			case CANCEL_BUTTON_PRESSED:
				result = BBDeviceController.DisplayPromptResult.CANCEL_BUTTON_PRESSED;
				break;
			case DISPLAY_END:
				result = BBDeviceController.DisplayPromptResult.DISPLAY_END;
				break;
		}
		return result;
	}

	/**
	 * Only keys F1 to F3 are mapped; anything else gives null.
	 */
	static BBDeviceController.FunctionKey toFunctionKey(PosConstants.FunctionKeyCode functionKey) {
		if (functionKey == null) {
			return null;
		}

		BBDeviceController.FunctionKey key = null;
		switch (functionKey) {
			case F1:
				key = BBDeviceController.FunctionKey.F1;
				break;
			case F2:
				key = BBDeviceController.FunctionKey.F2;
				break;
			case F3:
				key = BBDeviceController.FunctionKey.F3;
				break;
		}
		return key;
	}

	// Stretches the bit string to 384 bits, pads it to whole bytes and packs it after the command header.
	static byte[] buildPrintData(String printData, int fontWidth) {
		// Integer division sets how many times each input character is repeated. A 48-character
		// string is repeated 8 times and fills exactly 384, while a 100-character string gets 3
		// repeats and only 300 characters. An empty string divides by zero and throws
		// ArithmeticException.
		int magnification = 384 / printData.length();
		String magnifiedData = "";
		for (int i = 0; i < printData.length(); i++) {
			for (int j = 0; j < magnification; j++) {
				magnifiedData += printData.charAt(i);
			}
		}
		// Pads with zero bits up to a multiple of 8 so that the loop below always takes whole
		// 8-character groups; 300 bits become 304, which is 38 bytes.
		while (magnifiedData.length()%8 != 0) {
			magnifiedData += "0";
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The three header bytes decoded from the hex string come first, then the font width as a
		// single byte.
		baos.write(CommandFactory.stringToBytes("1D6B21"), 0, 3);
		baos.write(fontWidth);
		// The bit count goes out as two bytes, low byte first, so 304 is written as 0x30 and then
		// 0x01.
		baos.write((byte)magnifiedData.length());
		baos.write((byte)(magnifiedData.length()>>8));
		for (int i = 0; i < magnifiedData.length(); i += 8) {
			// Each 8-character group is parsed as a base-2 number, so the input must contain only
			// '0' and '1' characters, or Integer.parseInt throws NumberFormatException.
			baos.write(Integer.parseInt(magnifiedData.substring(i, i+8), 2));
		}
		return baos.toByteArray();
	}

	/**
	 * Each byte becomes two upper-case hex characters, high nibble first. Masking with 0xff stops
	 * negative bytes from sign-extending, so (byte)0x9F gives "9F". An empty array gives "".
	 */
	static String bytesToHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i] & 0xff;
			chars[i * 2] = HEX_DIGITS[v >>> 4];
			chars[i * 2 + 1] = HEX_DIGITS[v & 0xf];
		}
		return new String(chars);
	}

	/**
	 * Single-byte form of bytesToHex, used by callers that build their output one byte at a time.
	 */
	static String byteToHex(byte data) {
		char[] chars = new char[2];
		int v = data & 0xff;
		chars[0] = HEX_DIGITS[v >>> 4];
		chars[1] = HEX_DIGITS[v & 0xf];
		return new String(chars);
	}

	/**
	 * Reads two characters per byte and accepts upper- or lower-case letters; any other character
	 * throws IllegalArgumentException. With an odd length, charAt reads past the end and throws,
	 * which is why isHexString checks evenness before calling this.
	 */
	static byte[] hexToBytes(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			char c1 = s.charAt(i);
			char c2 = s.charAt(i + 1);

			int n1 = 0;
			int n2 = 0;

			if (c1 >= '0' && c1 <= '9')
				n1 = c1 - '0';
			else if ((c1 >= 'A') && (c1 <= 'F'))
				n1 = c1 - 'A' + 10;
			else if ((c1 >= 'a') && (c1 <= 'f'))
				n1 = c1 - 'a' + 10;
			else
				throw new IllegalArgumentException();

			if (c2 >= '0' && c2 <= '9')
				n2 = c2 - '0';
			else if ((c2 >= 'A') && (c2 <= 'F'))
				n2 = c2 - 'A' + 10;
			else if ((c2 >= 'a') && (c2 <= 'f'))
				n2 = c2 - 'a' + 10;
			else
				throw new IllegalArgumentException();

			// The first character's value is shifted into the top four bits, so '9' and 'f' give
			// 0x9F.
			data[i / 2] = (byte) ((n1 << 4) | n2);
		}

		return data;
	}
	
	/**
	 * Accepts only non-empty, even-length strings that hexToBytes can decode; any exception thrown
	 * during the decode becomes false.
	 */
	static boolean isHexString(String string) {
		if (string == null || string.length() == 0)
			return false;
		
		if (string.length()%2 != 0)
			return false;
		
		try {
			hexToBytes(string);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Renders one setting value as the hex string for a TLV value, with the encoding chosen by the
	 * target class. An unsupported class or value type leaves valueStr null, and callers treat
	 * null as rejection. Letter case differs by branch: byte arrays give upper case, while
	 * integers give lower case from Integer.toHexString.
	 */
	static <T> String convertValue(Object value, Class<T> clazz) {
		String valueStr = null;
		
		if (clazz == byte[].class) {
			if (value instanceof String) {
				valueStr = (String) value;				
				// Odd-length hex is left-padded with a zero so that it forms whole bytes, so "ABC"
				// becomes "0ABC"; a string that then fails isHexString returns null.
				while (valueStr.length()%2 != 0) {
					valueStr = "0" + valueStr;
				}
				if (TlvHelper.isHexString(valueStr)) {
					return valueStr;
				}
				return null;
			} else if (value instanceof byte[]) {
				// An empty byte array yields "" here, which buildTlvField then refuses.
				valueStr = bytesToHex((byte[]) value);
			}
			
		} else if (clazz == BBDeviceController.CheckCardMode.class) {
			if (value instanceof BBDeviceController.CheckCardMode) {
				BBDeviceController.CheckCardMode checkCardMode = (BBDeviceController.CheckCardMode) value;
				// Only these four modes have a one-byte code; any other mode leaves valueStr null,
				// so the caller drops the field.
				switch (checkCardMode) {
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
				default:
					break;
				}
			}
		} else if (clazz == Integer.class) {
			int intValue;
			if (value instanceof String) {
				// A non-numeric string makes Integer.parseInt throw NumberFormatException, and it
				// is not caught here.
				intValue = Integer.parseInt((String) value);
			} else if (value instanceof Integer) {
				intValue = (Integer) value;
			} else {
				return null;
			}
			
			if (intValue < 0) {
				return null; 
			}
			// Negative values were refused above. The rest become lower-case hex padded to whole
			// bytes, so 300 gives "12c" and then "012c", and 2 gives "02".
			valueStr = Integer.toHexString(intValue);
			while (valueStr.length()%2 != 0) {
				valueStr = "0" + valueStr;
			}

		} else if (clazz == BBDeviceController.CurrencyCharacter[].class) {
			if (value instanceof BBDeviceController.CurrencyCharacter[]) {
				valueStr = "";
				BBDeviceController.CurrencyCharacter[] currencyCharacters = (BBDeviceController.CurrencyCharacter[]) value; 
				for (int i = 0; i < currencyCharacters.length; i++) {
					// Each character's one-byte code comes from CurrencyCharacterMap.codes, so
					// three characters give six hex characters.
					valueStr += byteToHex(CurrencyCharacterMap.codes.get(currencyCharacters[i]));
				}
			} else {
				return null;
			}
			
			// An empty array produces no bytes and is treated as an invalid value.
			if (valueStr.equals("")) {
				return null;
			}
			
		} else if (clazz == Boolean.class) {
			if (value instanceof String) {
				boolean boolValue;
				try {
					// Boolean.parseBoolean is true only for "true" in any letter case, so every
					// other string, including "1" or "yes", encodes as "00".
					boolValue = Boolean.parseBoolean((String) value);
				} catch (Exception e) {
					return null;
				}
				if (boolValue) {
					return "01";					
				}
				return "00"; 
			} else if (value instanceof Boolean) {
				boolean boolValue = (Boolean) value;
				if (boolValue) {
					return "01";					
				}
				return "00"; 
			}			
		} else if (clazz == String.class) {
			if (value instanceof String) {
				// Passed through with no hex check, so its format is whatever the caller supplied.
				return (String) value;
			}

		} else if (clazz == BBDeviceController.CardScheme.class) {
			if (value instanceof BBDeviceController.CardScheme) {
				BBDeviceController.CardScheme cardScheme = (BBDeviceController.CardScheme) value;
				// Any scheme other than these three makes the whole conversion return null.
				switch (cardScheme) {
				case INDEPENDENT_SCHEME_1:
					valueStr = "01"; 
					break;
				case INDEPENDENT_SCHEME_2:
					valueStr = "02"; 
					break;
				case INDEPENDENT_SCHEME_3:
					valueStr = "03"; 
					break;
				default:
					return null;
				}
			}			
		}
		
		return valueStr;
	}
	
	/**
	 * Encodes a TLV length given in bytes. Below 128 it is the bare value padded to whole bytes,
	 * so 13 gives "0d". From 128 up, a prefix byte comes first, made of 0x80 plus the number of
	 * length bytes, so 200 gives "81c8" and 300 gives "82012c". Letters come out in lower case.
	 */
	static String lengthToHex(int length) {
		String lengthHex = Integer.toString(length, 16);
		while (lengthHex.length()%2 != 0) {
			lengthHex = "0" + lengthHex;
		}
		
		if (length < 128) {
			return lengthHex;
		}
		
		// The number of length bytes, OR'd with 0x80, forms the prefix byte; a two-byte length
		// makes 0x82.
		int lengthBytes = lengthHex.length()/2 | 0x80;
		
		return Integer.toString(lengthBytes, 16) + lengthHex;
	}
	
	/**
	 * Builds tag, length and value for one terminal setting, with the value's encoding chosen by
	 * the tag. Tags are compared ignoring case but emitted exactly as given. A tag not listed
	 * below leaves valueStr null, so the result is null, as it is for any value that fails its
	 * tag's checks.
	 */
	static String buildTlvField(Object value, String tag) {
		String valueStr = null;
		
		if (tag.equalsIgnoreCase("DF0E")) {////CHECK CARD MODE
			if ((valueStr = convertValue(value, BBDeviceController.CheckCardMode.class)) == null) {
				return null;
			}
			
		} else if (tag.equalsIgnoreCase("DF65") ||
				   tag.equalsIgnoreCase("DF60") ||
				   tag.equalsIgnoreCase("DF68") ||
				   tag.equalsIgnoreCase("DF67") ||
				   tag.equalsIgnoreCase("DF61") ||
				   tag.equalsIgnoreCase("DF64") ||
				   tag.equalsIgnoreCase("DF62") ||
				   tag.equalsIgnoreCase("DF63")) {
			
			// These tags take a decimal number, not hex, of at most four digits. For example, 30
			// becomes "0030" and the field is the tag followed by "02" and "0030"; 10000 or more
			// is refused.
			int intValue;
			if (value instanceof String) {
				intValue = Integer.parseInt((String) value);
			} else if (value instanceof Integer) {
				intValue = (Integer) value;
			} else {
				return null;
			}
			
			if (intValue < 0) {
				return null; 
			}
			valueStr = "" + intValue;
			while (valueStr.length() < 4) {
				valueStr = "0" + valueStr;
			}
			
			if (valueStr.length() > 4) {
				return null;
			}
			
		} else if (tag.equalsIgnoreCase("DF8234")) {
			
			// Same decimal rule, limited to two digits: 5 becomes "05", and 100 or more is
			// refused.
			int intValue;
			if (value instanceof String) {
				intValue = Integer.parseInt((String) value);
			} else if (value instanceof Integer) {
				intValue = (Integer) value;
			} else {
				return null;
			}
			
			if (intValue < 0) {
				return null; 
			}
			valueStr = "" + intValue;
			while (valueStr.length() < 2) {
				valueStr = "0" + valueStr;
			}
			
			if (valueStr.length() > 2) {
				return null;
			}
			
		} else if (tag.equalsIgnoreCase("DF39")) {
			// Here the number is encoded in hex by convertValue and then padded to four
			// characters: 10 becomes "0a" and then "000a", and 300 becomes "012c". Anything above
			// 0xFFFF needs more than four characters and is refused.
			if ((valueStr = convertValue(value, Integer.class)) == null) {
				return null;				
			} if (valueStr.length() > 4) {
				return null;
			}
			while (valueStr.length() < 4) {
				valueStr = "0" + valueStr;
			}
			
		} else if (tag.equalsIgnoreCase("DF8236") ||
				   tag.equalsIgnoreCase("DF826C") ||
				   tag.equalsIgnoreCase("DF826D") ||
				   tag.equalsIgnoreCase("DF8235") ) {
			
			// Strings are used exactly as given; a value that is not a String gives null and the
			// tag is dropped.
			valueStr = convertValue(value, String.class);
			
		} else if (tag.equalsIgnoreCase("DF32")) {
			if ((valueStr = convertValue(value, BBDeviceController.CurrencyCharacter[].class)) == null) {
				return null;
			}
			
		} else if (tag.equalsIgnoreCase("DF14") ||
				   tag.equalsIgnoreCase("DF21") ||
				   tag.equalsIgnoreCase("CA") ||
				   tag.equalsIgnoreCase("DF824B") ||
				   tag.equalsIgnoreCase("9F22") ||
				   tag.equalsIgnoreCase("DF824F") ||
				   tag.equalsIgnoreCase("DF824D") ||
				   tag.equalsIgnoreCase("DF824A") ||
				   tag.equalsIgnoreCase("DF824E") ||
				   tag.equalsIgnoreCase("DF8250") ||
				   tag.equalsIgnoreCase("DF8254") ||
				   tag.equalsIgnoreCase("DF8255") ||
				   tag.equalsIgnoreCase("DF8256") ||
				   tag.equalsIgnoreCase("DF5C") ||
				   tag.equalsIgnoreCase("DF1E") ||
				   tag.equalsIgnoreCase("DF1D") ||
				   tag.equalsIgnoreCase("DF827D") ||
				   tag.equalsIgnoreCase("DF8303")) {
			
			// Raw-byte tags accept a hex string or a byte array; a value that is not valid hex, or
			// that encodes to nothing, is refused.
			if ((valueStr = convertValue(value, byte[].class)) == null || valueStr.length() == 0) {
				return null;				
			}
			
		} else if (tag.equalsIgnoreCase("DF8318")) {
			if ((valueStr = convertValue(value, BBDeviceController.CardScheme.class)) == null) {
				return null;				
			}
			
		} else if (tag.equalsIgnoreCase("DF03")) { //// ACCOUNT NUMBER
			String str;
			if (value instanceof String) {
				str = (String) value;
			} else {
				return null;
			}
			// Accepts only 13 to 19 decimal digits. It sends the character byte of each digit
			// rather than the digits packed as hex, so a 16-digit number becomes 32 hex characters
			// with the length "10".
			if (!Pattern.matches("\\d{13,19}", str)) {
				return null;
			}
            valueStr = TlvHelper.bytesToHex(str.getBytes());
		}
		
		if (valueStr != null) {
			// The length counts bytes, which is half the number of hex characters.
			return tag + lengthToHex(valueStr.length()/2) + valueStr;
		}
		return null;
	}

	/**
	 * Builds five fields in this order: first amount, second amount, currency code, decimal places
	 * and transaction type. It returns null if any input has the wrong type or format, if the
	 * padded currency code is not in tagDecimalPlaces, or if the amount that the transaction type
	 * requires is not positive.
	 */
	static String buildAmountTlv(Object amount, Object amount_2,
			Object currencyCode, Object transactionType) {
		if (currencyCode == null || transactionType == null)
			return null;

		String amountStr = "";
		String amount_2Str = "";

		if (amount != null) {
			if (!(amount instanceof Float || amount instanceof Double
					|| amount instanceof Short || amount instanceof Integer
					|| amount instanceof Long || amount instanceof String)) {
				return null;
			}
			// Numbers become text by string concatenation, and commas become dots, so "12,50" is
			// read as 12.50.
			amountStr = ("" + amount).replaceAll(",", ".");
		}

		if (amount_2 != null) {
			if (!(amount_2 instanceof Float || amount_2 instanceof Double
					|| amount_2 instanceof Short
					|| amount_2 instanceof Integer || amount_2 instanceof Long || amount_2 instanceof String)) {
				return null;
			}
			amount_2Str = ("" + amount_2).replaceAll(",", ".");
		}

		String currencyCodeStr;
		if (currencyCode instanceof String) {
			currencyCodeStr = (String) currencyCode;
		} else if (currencyCode instanceof byte[]) {
			currencyCodeStr = bytesToHex((byte[]) currencyCode);
		} else {
			return null;
		}

		// The currency code must be one to four hex characters. It is left-padded to four, so
		// "840" becomes "0840", which is the form the tagDecimalPlaces keys use.
		if (currencyCodeStr.equalsIgnoreCase("")) {
			return null;
		}

		if (currencyCodeStr.length() > 4) {
			return null;
		}
		while (currencyCodeStr.length() < 4) {
			currencyCodeStr = "0" + currencyCodeStr;
		}

		if (!isHexString(currencyCodeStr)) {
			return null;
		}

		if (!(transactionType instanceof BBDeviceController.TransactionType))
			return null;
		BBDeviceController.TransactionType type = (BBDeviceController.TransactionType) transactionType;

		// A missing amount counts as zero and later becomes a field of all zero digits.
		if (amountStr.equals(""))
			amountStr = "0";
		if (amount_2Str.equals(""))
			amount_2Str = "0";

		// The pattern caps the total at 12 digits and limits the fraction to the currency's
		// decimal places. With 2 places it allows up to 10 integer digits and 1–2 fraction digits,
		// so "12.5" passes and "12.505" fails; with 0 places no dot is allowed.
		String pattern = "\\d{1,12}";
		if (tagDecimalPlaces.containsKey(currencyCodeStr)) {
			int decimalPlaces = tagDecimalPlaces.get(currencyCodeStr);

			if (decimalPlaces > 0) {
				pattern = "\\d{1," + (12 - decimalPlaces)
						+ "}(\\.\\d{1," + decimalPlaces + "})?";
			} else {
				pattern = "\\d{1,12}";
			}
			
			if (!Pattern.matches(pattern, amountStr)) {
				return null;
			}

			if (!Pattern.matches(pattern, amount_2Str)) {
				return null;
			}

			// Both strings already matched the pattern, so parsing cannot fail here; the values
			// are only used for the sign checks below.
			double amountVal = Double.parseDouble(amountStr);
			double amount_2Val = Double.parseDouble(amount_2Str);

			// These six types need a positive first amount, and CASHBACK needs a positive second
			// amount. INQUIRY, VOID and REVERSAL have no amount check.
			if (type == BBDeviceController.TransactionType.GOODS
					|| type == BBDeviceController.TransactionType.SERVICES
					|| type == BBDeviceController.TransactionType.TRANSFER
					|| type == BBDeviceController.TransactionType.PAYMENT
					|| type == BBDeviceController.TransactionType.REFUND
					|| type == BBDeviceController.TransactionType.CASH) {
				if (amountVal <= 0) {
					return null;
				}
			} else if (type == BBDeviceController.TransactionType.CASHBACK) {
				if (amount_2Val <= 0) {
					return null;
				}
			}

			String amountTlv = "";
			String amount_2Tlv = "";
			int separatorIndex;

			String amountFractional = "";
			// Splits at the dot, pads the integer part on the left to 12 minus the decimal places
			// and pads the fraction on the right to the decimal places, then joins them without a
			// dot. With 2 places, "12.5" becomes "0000000012" plus "50", and the field is "9F02",
			// then "06", then "000000001250".
			if ((separatorIndex = amountStr.indexOf(".")) != -1) {
				String tempAmountStr = amountStr;
				amountStr = amountStr.substring(0, separatorIndex);
				amountFractional = tempAmountStr.substring(separatorIndex + 1);
			}
			while (amountStr.length() < 12 - decimalPlaces) {
				amountStr = "0" + amountStr;
			}
			while (amountFractional.length() < decimalPlaces) {
				amountFractional = amountFractional + "0";
			}
			amountStr = amountStr + amountFractional;
			amountTlv = "9F02" + lengthToHex(amountStr.length()/2) + amountStr;

			// The second amount goes through the same steps; when there is no second amount it
			// becomes twelve zeros.
			String amount_2Fractional = "";
			if ((separatorIndex = amount_2Str.indexOf(".")) != -1) {
				String tempAmount_2Str = amount_2Str;
				amount_2Str = amount_2Str.substring(0, separatorIndex);
				amount_2Fractional = tempAmount_2Str.substring(separatorIndex+1);
			}
			while (amount_2Str.length() < 12 - decimalPlaces) {
				amount_2Str = "0" + amount_2Str;
			}
			while (amount_2Fractional.length() < decimalPlaces) {
				amount_2Fractional = amount_2Fractional + "0";
			}
			amount_2Str = amount_2Str + amount_2Fractional;
			amount_2Tlv = "9F03" + lengthToHex(amount_2Str.length()/2) + amount_2Str;

			// The padded four-character code is two bytes, so this field is always "5F2A02"
			// followed by the code.
			String currencyCodeTlv = "5F2A" + lengthToHex(currencyCodeStr.length()/2) + currencyCodeStr;
			// Decimal places go out as one hex byte through convertValue, so 2 gives "02" and the
			// field "5F360102".
			String decimalPlacesStr = convertValue(decimalPlaces, Integer.class);
			String decimalPlacesTlv = "5F36" + lengthToHex(decimalPlacesStr.length()/2) + decimalPlacesStr;

			String transactionTypeTlv;

			// Each transaction type has a one-byte code; GOODS gives the field "9C0104".
			String transactionTypeStr = "";
			if (type == BBDeviceController.TransactionType.GOODS) {
				transactionTypeStr = "04";
			} else if (type == BBDeviceController.TransactionType.SERVICES) {
				transactionTypeStr = "08";
			} else if (type == BBDeviceController.TransactionType.CASHBACK) {
				transactionTypeStr = "02";
			} else if (type == BBDeviceController.TransactionType.INQUIRY) {
				transactionTypeStr = "06";
			} else if (type == BBDeviceController.TransactionType.TRANSFER) {
				transactionTypeStr = "10";
			} else if (type == BBDeviceController.TransactionType.PAYMENT) {
				transactionTypeStr = "12";
			} else if (type == BBDeviceController.TransactionType.REFUND) {
				transactionTypeStr = "14";
			} else if (type == BBDeviceController.TransactionType.CASH) {
				transactionTypeStr = "17";
			} else if (type == BBDeviceController.TransactionType.VOID) {
				transactionTypeStr = "5A";
			} else if (type == BBDeviceController.TransactionType.REVERSAL) {
				transactionTypeStr = "5B";
			}

			transactionTypeTlv = "9C" + lengthToHex(transactionTypeStr.length()/2) + transactionTypeStr;

			return amountTlv + amount_2Tlv + currencyCodeTlv + decimalPlacesTlv + transactionTypeTlv;
		}
		// Reached only when the padded currency code has no entry in tagDecimalPlaces.
		return null;
	}
	
	/**
	 * XORs byte by byte over the length of the shorter input, so "FF00" and "0F" give "F0". If
	 * either input is empty the result is "", and invalid hex throws from hexToBytes.
	 */
	static String xorHex(String hex1, String hex2) {
		byte[] bytes1 = hexToBytes(hex1);
		byte[] bytes2 = hexToBytes(hex2);
		if (bytes1 == null || bytes2 == null || bytes1.length == 0 || bytes2.length == 0) {
			return "";
		}
		byte[] result = new byte[bytes1.length < bytes2.length ? bytes1.length : bytes2.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (bytes1[i] ^ bytes2[i]);
		}
		return bytesToHex(result);
	}
	
	/**
	 * Splits a run of concatenated tags, without lengths or values, into single tags. A first byte
	 * whose low five bits are all set starts a multi-byte tag; each following byte with its top
	 * bit set continues it, and the first byte without that bit ends it. "9F025F2A9C" gives
	 * "9F02", "5F2A" and "9C", and "DF8234" stays one tag because 0x82 has its top bit set.
	 */
	static List<String> splitTlvs(String tlv) {
		List<String> array = new ArrayList<String>();
		byte[] bytes = hexToBytes(tlv);
		String str = "";
		int lengthTag = 0;

		for (int i = 0; i < bytes.length; i++) {
			str += byteToHex(bytes[i]);
			// The output is rebuilt through byteToHex, so tags come back in upper case whatever
			// case the input used.
			if ((lengthTag == 0 && (bytes[i] & 0x1F) == 0x1F)
					|| (lengthTag > 0 && (bytes[i] & 0x80) == 0x80)) {
				lengthTag++;
			} else {
				array.add(str);
				str = "";
				lengthTag = 0;
			}
		}
		// If the input ends in the middle of a tag, that partial tag is never added.
		return array;
	}
	
	/**
	 * Checks each field's length in hex characters: location 1 byte, RID 5 bytes, exponent 1 or 3,
	 * checksum 20, size 2 and index 1. It then checks that every field is valid hex, including the
	 * modulus, which may be any even length. A null field other than the modulus throws
	 * NullPointerException from length().
	 */
	static boolean isValidCapk(CAPK capk) {
		if (capk.location.length() != 2) {
			return false;
		}
		if (capk.rid.length() != 10) {
			return false;
		}
		
		if (capk.exponent.length() != 2 && capk.exponent.length() != 6) {
			return false;
		}
		if (capk.checksum.length() != 40) {
			return false;
		}
		if (capk.size.length() != 4) {
			return false;
		}
		if (capk.index.length() != 2) {
			return false;
		}
		
		// isHexString also rejects an empty or odd-length modulus, the only field without a length
		// check above.
		if(!isHexString(capk.location) || !isHexString(capk.rid) || 
				!isHexString(capk.exponent) || !isHexString(capk.checksum) || !isHexString(capk.size) ||
				!isHexString(capk.index) || !isHexString(capk.modulus)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Applies similar checks to a map keyed by field name, ignoring key case, with each length
	 * given in bytes and doubled for hex characters. Here the exponent must be exactly one byte.
	 * Unknown keys are ignored, and a map that lacks some of these keys still passes.
	 */
	static boolean isValidCapkMap(Hashtable<String, String> capkMap) {
		Object[] keys = capkMap.keySet().toArray();
		Arrays.sort(keys);
		for (Object k : keys) {
			String key = (String) k;
			String v = capkMap.get(key);
			
			int correctLength = 0;
			boolean toCheck = false;
			if (key.equalsIgnoreCase("location")) {
				correctLength = 1;
				toCheck = true;
			} else if (key.equalsIgnoreCase("rid")) {
				correctLength = 5;
				toCheck = true;
			} else if (key.equalsIgnoreCase("exponent")) {
				correctLength = 1;
				toCheck = true;
			} else if (key.equalsIgnoreCase("checksum")) {
				correctLength = 20;
				toCheck = true;
			} else if (key.equalsIgnoreCase("size")) {
				correctLength = 2;
				toCheck = true;
			} else if (key.equalsIgnoreCase("index")) {
				correctLength = 1;
				toCheck = true;
			} else if (key.equalsIgnoreCase("modulus")) {
				// The modulus has no fixed length; it only has to be non-empty, even-length hex.
				if(!isHexString(v)) {
					return false;
				}
			}
			
			if (toCheck && (v.length() != correctLength*2 || !isHexString(v))) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Hashes the bytes of RID, index, modulus and exponent, concatenated in that order, with
	 * SHA-1. That gives 40 upper-case hex characters, the checksum length isValidCapk requires. If
	 * SHA-1 is unavailable, the concatenated input hex itself is returned.
	 */
	static String computeCapkChecksum(CAPK capk) {
		String bytes = capk.rid + capk.index + capk.modulus + capk.exponent;
		String result = bytes;
		try {
			result = bytesToHex(MessageDigest.getInstance("SHA-1").digest(
					hexToBytes(bytes)));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * A null CAPK gives an empty string, and the fields appear in a fixed order as "name : value"
	 * pairs.
	 */
	static String capkToString(CAPK capk) {
		String result = "";
		if (capk != null) {
			result = "location : " + capk.location + ", " + "rid : "
					+ capk.rid + ", " + "index : "
					+ capk.index + ", " + "exponent : "
					+ capk.exponent + ", " + "modulus : "
					+ capk.modulus + ", " + "checksum : "
					+ capk.checksum + ", " + "size : " + capk.size;
		}
		return result;
	}
	
	/**
	 * Wraps each CAPK's text in braces and separates them with ", ", all inside an outer pair of
	 * braces; an empty list gives "{}".
	 */
	static String capkListToString(List<CAPK> bbposCapkList) {
		String result = "{";
		for (int i = 0; i < bbposCapkList.size(); i++) {
			result += "{" + capkToString(bbposCapkList.get(i)) + "}";
			if (i < bbposCapkList.size()-1) {
				result += ", ";
			}
		}
		result += "}";
		return result;
	}
	
	/**
	 * Removes spaces, returns "" for null or odd-length input, and turns each byte into the char
	 * with that code, so "41 42" gives "AB". A pair that is not hex throws NumberFormatException
	 * from Integer.parseInt.
	 */
	static String hexToAscii(String hex) {
		if (hex == null) {
			return "";
		}
		if (hex.contains(" ")) {
			hex = hex.replaceAll(" ", "");
		}
		if (hex.length()%2 != 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		char[] tmp = new char[1];
		for (int i = 0; i < hex.length(); ) {
			// The substring call advances i by two as a side effect, which is why the for loop has
			// no update clause.
			tmp[0] = (char) Integer.parseInt(hex.substring(i, i += 2), 16);
			sb.append(new String(tmp));
		}
		return sb.toString();
	}

	/**
	 * Gives only the local time of day with milliseconds, for example "14:03:27.015"; a new
	 * formatter is created on each call.
	 */
	static String currentTimeString() {
		Calendar c = Calendar.getInstance();
		DateFormat formatter = new SimpleDateFormat("HH:mm:ss.SSS");
		return formatter.format(c.getTime());
	}
	
	/**
	 * Renders name and address, plus the device type from API 18 on, where getType first exists,
	 * plus System.identityHashCode, which differs between BluetoothDevice objects even when they
	 * share an address. The text keeps a trailing ", " inside the outer braces.
	 */
	@SuppressLint("NewApi")
	static String describeDevice(BluetoothDevice device) {
		String deviceString = "";
		deviceString += "{";
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			deviceString += "[" + device.getName() + ", "
					+ device.getAddress() + ", " + device.getType()
					+ ", " + System.identityHashCode(device)
					+ "], ";
		} else {
			deviceString += "[" + device.getName() + ", "
					+ device.getAddress() + ", "
					+ System.identityHashCode(device) + "], ";
		}
		deviceString += "}";
		return deviceString;
	}
	
	/**
	 * Concatenates each device's text with no separator between them, inside one more pair of
	 * braces; an empty list gives "{}".
	 */
	static String describeDevices(List<BluetoothDevice> devices) {
		String devicesString = "";
		devicesString += "{";
		for (int i = 0; i < devices.size(); i++) {
			devicesString += describeDevice(devices.get(i));
		}
		devicesString += "}";
		return devicesString;
	}
	
	/**
	 * A null array gives "{}"; each element appears by its enum name.
	 */
	static String currencyCharactersToString(BBDeviceController.CurrencyCharacter[] values) {
		String result = "{";		
		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				result += values[i];
				if (i < values.length-1) {
					result += ", ";
				}
			}			
		}
		result += "}";
		return result;
	}
	
	/**
	 * Keys are sorted so that the same map always prints in the same order. Currency-character
	 * arrays are printed element by element; other values go through string concatenation.
	 */
	static String mapToString(Hashtable<String, Object> map) {
		String result = "{";		
		if (map != null) {
			Object[] keys = map.keySet().toArray();
			Arrays.sort(keys);
			int count = 0;
			for (Object objKey : keys) {
				String key = (String) objKey;
				result += key + "=";
				Object value = map.get(key);
				if (value instanceof BBDeviceController.CurrencyCharacter[]) {
					result += currencyCharactersToString((BBDeviceController.CurrencyCharacter[]) value);
				} else {
					result += value;
				}
				if (count < keys.length-1) {
					result += ", ";
				}
				count++;
			}
		}
		result += "}";
		return result;	
	}

	/**
	 * Eight upper-case hex digits, zero-padded; a negative number prints its 32-bit two's
	 * complement, so 255 gives "000000FF" and -1 gives "FFFFFFFF".
	 */
	static String intToHex8(int dec) {
		return String.format("%08X", dec);
	}
	
	/**
	 * A null tag gives null. A null value becomes an empty value with the length "00", so
	 * buildTlv("9C", null) is "9C00".
	 */
	static String buildTlv(String tag, String value) {
		if (tag == null) {
			return null;
		}
		if (value == null) {
			value = "";
		}
		return tag + lengthToHex(value.length()/2) + value;
	}

	// Runs getprop and collects the values of the lines that contain the given property name.
	static String getSystemProperty(String systemProperty) {
	Process process = null;
	try {
		// redirectErrorStream merges the command's error output into the same stream that is read
		// below.
		process = new ProcessBuilder().command("/system/bin/getprop").redirectErrorStream(true).start();
	} catch (IOException e) {
		e.printStackTrace();
	}
	InputStream inputStream = process.getInputStream();
	BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
	String inStream;
	StringBuilder output = new StringBuilder();
	try {
		while((inStream = bufferedReader.readLine()) != null) {
			if (inStream.contains(systemProperty)) {
				// getprop prints lines of the form "[name]: [value]". The text after "]: [" is
				// kept, and the next line drops its final "]". Because the name is matched as a
				// substring, every line that contains it adds its value, and the values are joined
				// with nothing between them.
				inStream = inStream.substring(inStream.indexOf("]: [") + 4);
				output.append(inStream.substring(0, inStream.length() - 1));
			}
		}
	} catch (IOException e) {
		e.printStackTrace();
	}
	System.out.println(inputStream);
	// The process is destroyed only after its output has been read to the end.
	process.destroy();
	return output.toString();

	}

}
