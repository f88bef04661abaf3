/*
 * Converts values between the app-facing EmvSwipeTypes enums and CapkData records and their
 * device-side counterparts: DeviceCallback enums, Capk, NfcCardStatus, SessionErrorCode and
 * VasStatus. It also provides hex encoding and decoding, splitting of concatenated TLV tags,
 * checks of public-key records, and loose coercion of Object values to String or enum. Each enum
 * converter maps a null argument to null and switches constant by constant, leaving null when a
 * constant has no case. Record checks and hashing both build on hexToBytes, isHex and bytesToHex,
 * and the only shared state is the static code table filled once when the class loads.
 */
package com.bbpos.audio;

import com.bbpos.bbdevice001.Capk;
import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.SessionErrorCode;
import com.bbpos.bbdevice001.core.VasStatus;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Holds only static members and no instance state, so every call depends solely on its arguments
 * and the static table below.
 */
final class TypeConverter {
    // numeric currency code -> number of minor-unit digits
    static final Hashtable<String, Integer> categoryByCode = new Hashtable<>();

    static {
        // The first group maps codes to 0 digits. Keys are four characters with a leading zero, so
        // get("0392") returns 0 while get("392") returns null.
        categoryByCode.put("0108", 0);categoryByCode.put("0152", 0);categoryByCode.put("0174", 0);categoryByCode.put("0218", 0);categoryByCode.put("0262", 0);
        categoryByCode.put("0324", 0);categoryByCode.put("0352", 0);categoryByCode.put("0392", 0);categoryByCode.put("0410", 0);categoryByCode.put("0548", 0);
        categoryByCode.put("0600", 0);categoryByCode.put("0646", 0);categoryByCode.put("0704", 0);categoryByCode.put("0800", 0);categoryByCode.put("0940", 0);
        categoryByCode.put("0950", 0);categoryByCode.put("0952", 0);categoryByCode.put("0953", 0);categoryByCode.put("0974", 0);categoryByCode.put("0990", 0);

        // The second group maps codes to 2 digits. The last entry of this group, "0933", is out of
        // numeric order, which does not matter for a hash lookup.
        categoryByCode.put("0008", 2);categoryByCode.put("0012", 2);categoryByCode.put("0032", 2);categoryByCode.put("0036", 2);categoryByCode.put("0044", 2);
        categoryByCode.put("0050", 2);categoryByCode.put("0051", 2);categoryByCode.put("0052", 2);categoryByCode.put("0060", 2);categoryByCode.put("0064", 2);
        categoryByCode.put("0068", 2);categoryByCode.put("0072", 2);categoryByCode.put("0084", 2);categoryByCode.put("0090", 2);categoryByCode.put("0096", 2);
        categoryByCode.put("0104", 2);categoryByCode.put("0116", 2);categoryByCode.put("0124", 2);categoryByCode.put("0132", 2);categoryByCode.put("0136", 2);
        categoryByCode.put("0144", 2);categoryByCode.put("0156", 2);categoryByCode.put("0170", 2);categoryByCode.put("0188", 2);categoryByCode.put("0191", 2);
        categoryByCode.put("0192", 2);categoryByCode.put("0203", 2);categoryByCode.put("0208", 2);categoryByCode.put("0214", 2);categoryByCode.put("0222", 2);
        categoryByCode.put("0230", 2);categoryByCode.put("0232", 2);categoryByCode.put("0238", 2);categoryByCode.put("0242", 2);categoryByCode.put("0270", 2);
        categoryByCode.put("0292", 2);categoryByCode.put("0320", 2);categoryByCode.put("0328", 2);categoryByCode.put("0332", 2);categoryByCode.put("0340", 2);
        categoryByCode.put("0344", 2);categoryByCode.put("0348", 2);categoryByCode.put("0356", 2);categoryByCode.put("0360", 2);categoryByCode.put("0364", 2);
        categoryByCode.put("0376", 2);categoryByCode.put("0388", 2);categoryByCode.put("0398", 2);categoryByCode.put("0404", 2);categoryByCode.put("0408", 2);
        categoryByCode.put("0417", 2);categoryByCode.put("0418", 2);categoryByCode.put("0422", 2);categoryByCode.put("0426", 2);categoryByCode.put("0428", 2);
        categoryByCode.put("0430", 2);categoryByCode.put("0440", 2);categoryByCode.put("0446", 2);categoryByCode.put("0454", 2);categoryByCode.put("0458", 2);
        categoryByCode.put("0462", 2);categoryByCode.put("0478", 2);categoryByCode.put("0480", 2);categoryByCode.put("0484", 2);categoryByCode.put("0496", 2);
        categoryByCode.put("0498", 2);categoryByCode.put("0504", 2);categoryByCode.put("0516", 2);categoryByCode.put("0524", 2);categoryByCode.put("0532", 2);
        categoryByCode.put("0533", 2);categoryByCode.put("0554", 2);categoryByCode.put("0558", 2);categoryByCode.put("0566", 2);categoryByCode.put("0578", 2);
        categoryByCode.put("0586", 2);categoryByCode.put("0590", 2);categoryByCode.put("0598", 2);categoryByCode.put("0604", 2);categoryByCode.put("0608", 2);
        categoryByCode.put("0634", 2);categoryByCode.put("0643", 2);categoryByCode.put("0654", 2);categoryByCode.put("0678", 2);categoryByCode.put("0682", 2);
        categoryByCode.put("0690", 2);categoryByCode.put("0694", 2);categoryByCode.put("0702", 2);categoryByCode.put("0706", 2);categoryByCode.put("0710", 2);
        categoryByCode.put("0728", 2);categoryByCode.put("0748", 2);categoryByCode.put("0752", 2);categoryByCode.put("0756", 2);categoryByCode.put("0760", 2);
        categoryByCode.put("0764", 2);categoryByCode.put("0776", 2);categoryByCode.put("0780", 2);categoryByCode.put("0784", 2);categoryByCode.put("0807", 2);
        categoryByCode.put("0818", 2);categoryByCode.put("0826", 2);categoryByCode.put("0834", 2);categoryByCode.put("0840", 2);categoryByCode.put("0858", 2);
        categoryByCode.put("0860", 2);categoryByCode.put("0882", 2);categoryByCode.put("0886", 2);categoryByCode.put("0901", 2);categoryByCode.put("0928", 2);
        categoryByCode.put("0931", 2);categoryByCode.put("0932", 2);categoryByCode.put("0934", 2);categoryByCode.put("0936", 2);categoryByCode.put("0937", 2);
        categoryByCode.put("0938", 2);categoryByCode.put("0941", 2);categoryByCode.put("0943", 2);categoryByCode.put("0944", 2);categoryByCode.put("0946", 2);
        categoryByCode.put("0947", 2);categoryByCode.put("0948", 2);categoryByCode.put("0949", 2);categoryByCode.put("0951", 2);categoryByCode.put("0967", 2);
        categoryByCode.put("0968", 2);categoryByCode.put("0969", 2);categoryByCode.put("0970", 2);categoryByCode.put("0971", 2);categoryByCode.put("0972", 2);
        categoryByCode.put("0973", 2);categoryByCode.put("0975", 2);categoryByCode.put("0976", 2);categoryByCode.put("0977", 2);categoryByCode.put("0978", 2);
        categoryByCode.put("0979", 2);categoryByCode.put("0980", 2);categoryByCode.put("0981", 2);categoryByCode.put("0984", 2);categoryByCode.put("0985", 2);
        categoryByCode.put("0986", 2);categoryByCode.put("0997", 2);categoryByCode.put("0998", 2);categoryByCode.put("0933", 2);

        // The third group maps codes to 3 digits. A code found in none of the three groups makes
        // get return null, so callers must handle a missing key.
        categoryByCode.put("0048", 3);categoryByCode.put("0368", 3);categoryByCode.put("0400", 3);categoryByCode.put("0414", 3);categoryByCode.put("0434", 3);
        categoryByCode.put("0512", 3);categoryByCode.put("0788", 3);
        "0123456789ABCDEF".toCharArray();
    }

    /**
     * Decodes pairs of hex characters into bytes, accepting upper and lower case. Any other
     * character throws IllegalArgumentException, and a null string throws NullPointerException at
     * length().
     */
    static byte[] hexToBytes(final String s) {
        final int len = s.length();
        // Integer division sizes the output. With an odd length the loop still reaches the last
        // lone character, and charAt(i + 1) then throws StringIndexOutOfBoundsException; isHex
        // rejects odd lengths before it calls here.
        final byte[] data = new byte[len / 2];

        int i, d1, d2;
        for (i = 0; i < len; i += 2) {
            final char c = s.charAt(i);
            final char d = s.charAt(i + 1);
            // Letter digits are offset by 10. For example, 'C' gives 10 + 'C' - 'A' = 12, and 'c'
            // gives the same value.
            if (c >= '0' && c <= '9') { d1 = c - '0'; }
            else if (c >= 'A' && c <= 'F') { d1 = 10 + c - 'A'; }
            else if (c >= 'a' && c <= 'f') { d1 = 10 + c - 'a'; }
            else { throw new IllegalArgumentException(); }

            if (d >= '0' && d <= '9') { d2 = d - '0'; }
            else if (d >= 'A' && d <= 'F') { d2 = 10 + d - 'A'; }
            else if (d >= 'a' && d <= 'f') { d2 = 10 + d - 'a'; }
            else { throw new IllegalArgumentException(); }

            // The high nibble comes from the first character and the low nibble from the second,
            // and i >> 1 turns the character index into the byte index. For "1aF0", the pair
            // '1','a' gives 0x1A at index 0 and 'F','0' gives 0xF0 at index 1.
            data[i >> 1] = (byte) ((d1 << 4) | d2);
        }
        return data;
    }

    /**
     * Treats a string as hex only if it is non-null, non-empty, of even length and fully
     * decodable. The empty string therefore counts as not hex.
     */
    static boolean isHex(String s) {
        if (s == null || s.length() == 0 || s.length() % 2 != 0) {
            return false;
        }

        try{
            // The decoded bytes are discarded. The call serves only to reuse the character checks
            // in hexToBytes, whose exceptions are turned into false below.
            hexToBytes(s);
        }catch (Exception e){
            return false;
        }
        return true;
    }

    /**
     * Maps each constant by identical name. Any source constant without a case here makes the
     * method return null rather than throw.
     */
    static DeviceCallback.TransactionType toDeviceTransactionType(EmvSwipeTypes.TransactionType transactionType) {
        if (transactionType == null) {
            return null;
        }
        DeviceCallback.TransactionType deviceTransactionType = null;
        switch(transactionType) {
            case CASHBACK: deviceTransactionType = DeviceCallback.TransactionType.CASHBACK; break;
            case GOODS: deviceTransactionType = DeviceCallback.TransactionType.GOODS; break;
            case INQUIRY: deviceTransactionType = DeviceCallback.TransactionType.INQUIRY; break;
            case PAYMENT: deviceTransactionType = DeviceCallback.TransactionType.PAYMENT; break;
            case REFUND: deviceTransactionType = DeviceCallback.TransactionType.REFUND; break;
            case CASH: deviceTransactionType = DeviceCallback.TransactionType.CASH; break;
            case SERVICES: deviceTransactionType = DeviceCallback.TransactionType.SERVICES; break;
            case TRANSFER: deviceTransactionType = DeviceCallback.TransactionType.TRANSFER; break;
        }
        return deviceTransactionType;
    }

    /**
     * Reverses the mapping in toDeviceEntryMode. The two switches list the same nine names, so a
     * mode converted one way and back comes back unchanged.
     */
    static EmvSwipeTypes.CardInputMode fromDeviceEntryMode(DeviceCallback.CheckCardMode deviceEntryMode) {
        if (deviceEntryMode == null) {
            return null;
        }
        EmvSwipeTypes.CardInputMode entryMode = null;
        switch(deviceEntryMode) {
            case INSERT: entryMode = EmvSwipeTypes.CardInputMode.INSERT; break;
            case INSERT_OR_TAP: entryMode = EmvSwipeTypes.CardInputMode.INSERT_OR_TAP; break;
            case SWIPE: entryMode = EmvSwipeTypes.CardInputMode.SWIPE; break;
            case SWIPE_OR_INSERT: entryMode = EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT; break;
            case SWIPE_OR_INSERT_OR_TAP: entryMode = EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT_OR_TAP; break;
            case SWIPE_OR_TAP: entryMode = EmvSwipeTypes.CardInputMode.SWIPE_OR_TAP; break;
            case TAP: entryMode = EmvSwipeTypes.CardInputMode.TAP; break;
            case MANUAL_PAN_ENTRY: entryMode = EmvSwipeTypes.CardInputMode.MANUAL_PAN_ENTRY; break;
            case QR_CODE: entryMode = EmvSwipeTypes.CardInputMode.QR_CODE; break;
        }
        return entryMode;
    }

    static DeviceCallback.CheckCardMode toDeviceEntryMode(EmvSwipeTypes.CardInputMode entryMode) {
        if (entryMode == null) {
            return null;
        }
        DeviceCallback.CheckCardMode deviceEntryMode = null;
        switch(entryMode) {
            case INSERT: deviceEntryMode = DeviceCallback.CheckCardMode.INSERT; break;
            case INSERT_OR_TAP: deviceEntryMode = DeviceCallback.CheckCardMode.INSERT_OR_TAP; break;
            case SWIPE: deviceEntryMode = DeviceCallback.CheckCardMode.SWIPE; break;
            case SWIPE_OR_INSERT: deviceEntryMode = DeviceCallback.CheckCardMode.SWIPE_OR_INSERT; break;
            case SWIPE_OR_INSERT_OR_TAP: deviceEntryMode = DeviceCallback.CheckCardMode.SWIPE_OR_INSERT_OR_TAP; break;
            case SWIPE_OR_TAP: deviceEntryMode = DeviceCallback.CheckCardMode.SWIPE_OR_TAP; break;
            case TAP: deviceEntryMode = DeviceCallback.CheckCardMode.TAP; break;
            case MANUAL_PAN_ENTRY: deviceEntryMode = DeviceCallback.CheckCardMode.MANUAL_PAN_ENTRY; break;
            case QR_CODE: deviceEntryMode = DeviceCallback.CheckCardMode.QR_CODE; break;
        }
        return deviceEntryMode;
    }

    /**
     * Only START and START_WITH_FORCE_ONLINE have cases; any other constant yields null.
     */
    static DeviceCallback.EmvOptions toDeviceStartMode(EmvSwipeTypes.StartMode startMode) {
        if (startMode == null) {
            return null;
        }
        DeviceCallback.EmvOptions deviceStartMode = null;
        switch (startMode) {
            case START: deviceStartMode = DeviceCallback.EmvOptions.START; break;
            case START_WITH_FORCE_ONLINE: deviceStartMode = DeviceCallback.EmvOptions.START_WITH_FORCE_ONLINE; break;
        }
        return deviceStartMode;
    }
    
    /**
     * Copies the seven fields one by one into a new Capk without checking them. Callers that need
     * well-formed values run isValidRecord or areParamsValid first.
     */
    static Capk toDeviceRecord(CapkData record) {
        if (record == null) {
            return null;
        }
        Capk deviceRecord = new Capk();
        deviceRecord.checksum = record.checksum;
        deviceRecord.exponent = record.exponent;
        deviceRecord.index = record.index;
        deviceRecord.location = record.location;
        deviceRecord.modulus = record.modulus;
        deviceRecord.rid = record.rid;
        deviceRecord.size = record.size;
        return deviceRecord;
    }

    /**
     * Mirrors toDeviceRecord field for field, so a record copied to the device type and back keeps
     * the same field values.
     */
    static CapkData fromDeviceRecord(Capk deviceRecord) {
        if (deviceRecord == null) {
            return null;
        }
        CapkData record = new CapkData();
        record.checksum = deviceRecord.checksum;
        record.exponent = deviceRecord.exponent;
        record.index = deviceRecord.index;
        record.location = deviceRecord.location;
        record.modulus = deviceRecord.modulus;
        record.rid = deviceRecord.rid;
        record.size = deviceRecord.size;
        return record;
    }

    /**
     * Each key-source constant maps by identical name; a constant without a case yields null.
     */
    static DeviceCallback.KeySourceCode toDeviceKeyLoadMode(EmvSwipeTypes.KeyLoadMode paramKeyLoadMode) {
        if (paramKeyLoadMode == null) {
            return null;
        }
        DeviceCallback.KeySourceCode deviceKeyLoadMode = null;
        switch (paramKeyLoadMode) {
            case BOTH: deviceKeyLoadMode = DeviceCallback.KeySourceCode.BOTH; break;
            case BY_DEVICE_16_BYTES_RANDOM_NUMBER: deviceKeyLoadMode = DeviceCallback.KeySourceCode.BY_DEVICE_16_BYTES_RANDOM_NUMBER; break;
            case BY_DEVICE_8_BYTES_RANDOM_NUMBER: deviceKeyLoadMode = DeviceCallback.KeySourceCode.BY_DEVICE_8_BYTES_RANDOM_NUMBER; break;
            case BY_SERVER_16_BYTES_WORKING_KEY: deviceKeyLoadMode = DeviceCallback.KeySourceCode.BY_SERVER_16_BYTES_WORKING_KEY; break;
            case BY_SERVER_8_BYTES_WORKING_KEY: deviceKeyLoadMode = DeviceCallback.KeySourceCode.BY_SERVER_8_BYTES_WORKING_KEY; break;
            case STORED_IN_DEVICE_16_BYTES_KEY: deviceKeyLoadMode = DeviceCallback.KeySourceCode.STORED_IN_DEVICE_16_BYTES_KEY; break;
        }
        return deviceKeyLoadMode;
    }

    /**
     * Only TAK, TEK and TPK are mapped; anything else leaves the result null.
     */
    static DeviceCallback.KeyType toDeviceKeyType(EmvSwipeTypes.KeyType paramKeyType) {
        if (paramKeyType == null) {
            return null;
        }
        DeviceCallback.KeyType deviceKeyType = null;
        switch (paramKeyType) {
            case TAK: deviceKeyType = DeviceCallback.KeyType.TAK; break;
            case TEK: deviceKeyType = DeviceCallback.KeyType.TEK; break;
            case TPK: deviceKeyType = DeviceCallback.KeyType.TPK; break;
        }
        return deviceKeyType;
    }

    /**
     * The explicit default sends unmatched constants to the same null result as the other
     * converters.
     */
    static DeviceCallback.CryptoAlgorithm toDeviceCipherMode(EmvSwipeTypes.CipherMode cipherMode) {
        if (cipherMode == null) {
            return null;
        }
        DeviceCallback.CryptoAlgorithm deviceCipherMode = null;
        switch(cipherMode) {
            case AES_CBC: deviceCipherMode = DeviceCallback.CryptoAlgorithm.AES_CBC; break;
            case AES_ECB: deviceCipherMode = DeviceCallback.CryptoAlgorithm.AES_ECB; break;
            case MAC_ANSI_X9_19: deviceCipherMode = DeviceCallback.CryptoAlgorithm.MAC_ANSI_X9_19; break;
            case MAC_ANSI_X9_9: deviceCipherMode = DeviceCallback.CryptoAlgorithm.MAC_ANSI_X9_9; break;
            case MAC_METHOD_1: deviceCipherMode = DeviceCallback.CryptoAlgorithm.MAC_METHOD_1; break;
            case MAC_METHOD_2: deviceCipherMode = DeviceCallback.CryptoAlgorithm.MAC_METHOD_2; break;
            case TDES_CBC: deviceCipherMode = DeviceCallback.CryptoAlgorithm.TDES_CBC; break;
            case TDES_ECB: deviceCipherMode = DeviceCallback.CryptoAlgorithm.TDES_ECB; break;
            default: break;
        }
        return deviceCipherMode;
    }

    /**
     * Only PKCS7 and ZERO_PADDING have device equivalents here.
     */
    static DeviceCallback.PaddingMethodCode toDevicePaddingType(EmvSwipeTypes.PaddingType paddingType) {
        if (paddingType == null) {
            return null;
        }
        DeviceCallback.PaddingMethodCode devicePaddingType = null;
        switch(paddingType) {
            case PKCS7: devicePaddingType = DeviceCallback.PaddingMethodCode.PKCS7; break;
            case ZERO_PADDING: devicePaddingType = DeviceCallback.PaddingMethodCode.ZERO_PADDING; break;
        }
        return devicePaddingType;
    }

    /**
     * Most names carry over unchanged, but three are renamed: INVALID_LENGTH becomes
     * LENGTH_INCORRECT, INVALID_TLV_FORMAT becomes TLV_INCORRECT, and BOOTLOADER_NOT_SUPPORTED
     * becomes BOOTLOADER_NOT_SUPPORT.
     */
    static EmvSwipeTypes.TlvStatus fromDeviceTlvStatus(DeviceCallback.TlvError deviceTlvStatus) {
        if (deviceTlvStatus == null) {
            return null;
        }
        EmvSwipeTypes.TlvStatus status = null;
        switch(deviceTlvStatus) {
            case SUCCESS: status = EmvSwipeTypes.TlvStatus.SUCCESS; break;
            case TAG_NOT_FOUND: status = EmvSwipeTypes.TlvStatus.TAG_NOT_FOUND; break;
            case INVALID_LENGTH: status = EmvSwipeTypes.TlvStatus.LENGTH_INCORRECT; break;
            case INVALID_TLV_FORMAT: status = EmvSwipeTypes.TlvStatus.TLV_INCORRECT; break;
            case BOOTLOADER_NOT_SUPPORTED: status = EmvSwipeTypes.TlvStatus.BOOTLOADER_NOT_SUPPORT; break;
            case TAG_NOT_ALLOWED_TO_ACCESS: status = EmvSwipeTypes.TlvStatus.TAG_NOT_ALLOWED_TO_ACCESS; break;
            case USER_DEFINED_DATA_NOT_ENALBLED: status = EmvSwipeTypes.TlvStatus.USER_DEFINED_DATA_NOT_ENALBLED; break;
            case TAG_NOT_WRITTEN_CORRECTLY: status = EmvSwipeTypes.TlvStatus.TAG_NOT_WRITTEN_CORRECTLY; break;
            case INVALID_VALUE: status = EmvSwipeTypes.TlvStatus.INVALID_VALUE; break;
        }
        return status;
    }

    /**
     * Builds a new map with the same keys and each value converted by fromDeviceTlvStatus. A null
     * argument throws NullPointerException at keySet().
     */
    static Hashtable<String, EmvSwipeTypes.TlvStatus> fromDeviceTlvStatusMap(Hashtable<String, DeviceCallback.TlvError> deviceTlvStatusMap) {
        Hashtable<String, EmvSwipeTypes.TlvStatus> mappedStatusMap = new Hashtable<>();
        Object[] keys = deviceTlvStatusMap.keySet().toArray();
        // Keys are visited in sorted String order. This requires every key to be a String, since
        // Arrays.sort needs mutually comparable elements.
        Arrays.sort(keys);
        for (Object key : keys) {
            // Hashtable rejects null values, so a device status that fromDeviceTlvStatus maps to
            // null makes this put throw NullPointerException.
            mappedStatusMap.put((String) key, fromDeviceTlvStatus(deviceTlvStatusMap.get(key)));
        }
        return mappedStatusMap;
    }

    /**
     * Keeps only String and TlvError values, converting the latter, and silently drops values of
     * any other type. For example, {"a":"9F02", "b":SUCCESS, "c":5} becomes {"a":"9F02",
     * "b":TlvStatus.SUCCESS}.
     */
    static Hashtable<String, Object> sanitizeParamMap(Hashtable<String, Object> unsortedMap) {
        Hashtable<String, Object> sortedMap = new Hashtable<>();
        Object[] keys = unsortedMap.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            if (unsortedMap.get(key) instanceof String) {
                sortedMap.put((String) key, (String) unsortedMap.get(key));
            } else if (unsortedMap.get(key) instanceof DeviceCallback.TlvError) {
                // The same null-value rule as in fromDeviceTlvStatusMap applies here: a TlvError
                // without a mapping makes put throw.
                sortedMap.put((String) key, fromDeviceTlvStatus((DeviceCallback.TlvError) unsortedMap.get(key)));
            }
        }
        return sortedMap;
    }

    /**
     * Only READ_1ST and READ_NEXT are passed through; the default branch returns null for anything
     * else.
     */
    static DeviceCallback.ReadMode toDeviceReadMode(EmvSwipeTypes.NdefRecord readMode) {
        if (readMode == null) {
            return null;
        }
        DeviceCallback.ReadMode deviceReadMode = null;
        switch (readMode) {
            case READ_1ST: deviceReadMode = DeviceCallback.ReadMode.READ_1ST; break;
            case READ_NEXT: deviceReadMode = DeviceCallback.ReadMode.READ_NEXT; break;
            default: break;
        }
        return deviceReadMode;
    }

    /**
     * Maps the seven NFC card states by identical name; an unlisted state yields null.
     */
    static EmvSwipeTypes.CardDetectionState fromDeviceCardDetectionState(NfcCardStatus deviceCardDetectionState) {
        if (deviceCardDetectionState == null) {
            return null;
        }

        EmvSwipeTypes.CardDetectionState cardDetectionState = null;
        switch(deviceCardDetectionState){
            case WAITING_FOR_CARD: cardDetectionState = EmvSwipeTypes.CardDetectionState.WAITING_FOR_CARD; break;
            case CARD_DETECTED: cardDetectionState = EmvSwipeTypes.CardDetectionState.CARD_DETECTED; break;
            case WAITING_CARD_REMOVAL: cardDetectionState = EmvSwipeTypes.CardDetectionState.WAITING_CARD_REMOVAL; break;
            case CARD_REMOVED: cardDetectionState = EmvSwipeTypes.CardDetectionState.CARD_REMOVED; break;
            case TIMEOUT: cardDetectionState = EmvSwipeTypes.CardDetectionState.TIMEOUT; break;
            case CARD_NOT_SUPPORTED: cardDetectionState = EmvSwipeTypes.CardDetectionState.CARD_NOT_SUPPORTED; break;
            case MULTIPLE_CARD_DETECTED: cardDetectionState = EmvSwipeTypes.CardDetectionState.MULTIPLE_CARD_DETECTED; break;
        }
        return cardDetectionState;
    }

    /**
     * Strips the SessionError_ prefix and converts the remainder to upper snake case. For example,
     * SessionError_InvalidVendorToken becomes INVALID_VENDOR_TOKEN.
     */
    static EmvSwipeTypes.SessionError fromDeviceSessionError(SessionErrorCode deviceSessionError) {
        if (deviceSessionError == null) {
            return null;
        }

        EmvSwipeTypes.SessionError sessionError = null;
        switch(deviceSessionError){
            case SessionError_FirmwareNotSupported: sessionError = EmvSwipeTypes.SessionError.FIRMWARE_NOT_SUPPORTED; break;
            case SessionError_InvalidSession: sessionError = EmvSwipeTypes.SessionError.INVALID_SESSION; break;
            case SessionError_InvalidVendorToken: sessionError = EmvSwipeTypes.SessionError.INVALID_VENDOR_TOKEN; break;
            case SessionError_SessionNotInitialized: sessionError = EmvSwipeTypes.SessionError.SESSION_NOT_INITIALIZED; break;
        }
        return sessionError;
    }

    /**
     * Maps the four modes DUAL, SINGLE, PAYMENT and VAS by identical name.
     */
    static DeviceCallback.NfcVasMode toDeviceAppType(EmvSwipeTypes.AppType appType) {
        if (appType == null) {
            return null;
        }

        DeviceCallback.NfcVasMode deviceAppType = null;
        switch(appType){
            case DUAL: deviceAppType = DeviceCallback.NfcVasMode.DUAL; break;
            case SINGLE: deviceAppType = DeviceCallback.NfcVasMode.SINGLE; break;
            case PAYMENT: deviceAppType = DeviceCallback.NfcVasMode.PAYMENT; break;
            case VAS: deviceAppType = DeviceCallback.NfcVasMode.VAS; break;
        }
        return deviceAppType;
    }

    /**
     * Maps the seven VAS outcomes by identical name; an unlisted status yields null.
     */
    static EmvSwipeTypes.VasResult fromDeviceVasResult(VasStatus deviceVasResult) {
        if (deviceVasResult == null) {
            return null;
        }

        EmvSwipeTypes.VasResult vasResult = null;
        switch(deviceVasResult){
            case SUCCESS: vasResult = EmvSwipeTypes.VasResult.SUCCESS; break;
            case VAS_DATA_NOT_FOUND: vasResult = EmvSwipeTypes.VasResult.VAS_DATA_NOT_FOUND; break;
            case VAS_DATA_NOT_ACTIVATED: vasResult = EmvSwipeTypes.VasResult.VAS_DATA_NOT_ACTIVATED; break;
            case USER_INTERVENTION_REQUIRED: vasResult = EmvSwipeTypes.VasResult.USER_INTERVENTION_REQUIRED; break;
            case INCORRECT_COMMAND_DATA: vasResult = EmvSwipeTypes.VasResult.INCORRECT_COMMAND_DATA; break;
            case UNSUPPORTED_APP_VERSION: vasResult = EmvSwipeTypes.VasResult.UNSUPPORTED_APP_VERSION; break;
            case NON_VAS_CARD_DETECTED: vasResult = EmvSwipeTypes.VasResult.NON_VAS_CARD_DETECTED; break;
        }
        return vasResult;
    }

    static String byteToHex(byte b) {
        // Masking with 0xFF makes the byte unsigned, and adding 0x100 forces three hex digits so
        // substring(1) keeps exactly two. For example, 0x0A gives 266, "10a" and then "0a"; the
        // byte -1 gives 511, "1ff" and then "ff". The output is always lowercase.
        return Integer.toString((b & 0xFF) + 0x100, 16).substring(1);
    }

    /**
     * Concatenates two lowercase hex digits per byte. An empty array returns "" and a null array
     * throws NullPointerException.
     */
    static String bytesToHex(byte[] a) {
        String str = "";
        for (int i = 0; i < a.length; i++) {
            str += byteToHex(a[i]);
        }
        return str;
    }

    /**
     * Splits a hex string of concatenated BER-TLV tag identifiers, without lengths or values, into
     * one lowercase hex string per tag. The input goes through hexToBytes, so it must be
     * even-length hex.
     */
    static List<String> splitTlvTags(String str) {
        List<String> tags = new ArrayList<>();
        String tag = "";

        byte[] bytes = hexToBytes(str);
        // Counts how many bytes of the current tag have signalled that another byte follows; zero
        // means the next byte starts a new tag.
        int length = 0;
        for (int i = 0; i < bytes.length; i++) {
            tag += byteToHex(bytes[i]);
            // A first byte with its low five bits all set (0x1F) starts a multi-byte tag, and a
            // later byte with the high bit 0x80 set continues it. For "9F025A": 9F & 1F = 1F
            // continues, 02 & 80 = 0 closes "9f02", and 5A & 1F = 1A closes "5a" at once.
            if ((length == 0 && (bytes[i] & 0x1F) == 0x1F) ||
                    (length > 0 && (bytes[i] & 0x80) == 0x80)) {
                length++;
            } else {
                tags.add(tag);
                tag = "";
                length = 0;
            }
        }
        // A tag still waiting for a further byte at the end of input is not added. For example,
        // "9F" alone returns an empty list.
        return tags;
    }

    /**
     * Checks each field's length in hex characters before checking that it is hex: location, index
     * and exponent are 1 byte, rid is 5, size is 2 and checksum is 20, with a 3-byte exponent also
     * allowed. Any null field throws NullPointerException.
     */
    static boolean isValidRecord(CapkData record) {
        if (record.location.length() != 2){
            return false;
        }
        if (record.rid.length() != 10){
            return false;
        }
        if (record.exponent.length() != 2 && record.exponent.length() != 6){
            return false;
        }
        if (record.checksum.length() != 40){
            return false;
        }
        if (record.size.length() != 4){
            return false;
        }
        if (record.index.length() != 2){
            return false;
        }
        if (!isHex(record.location)){
            return false;
        }
        if (!isHex(record.rid)){
            return false;
        }
        if (!isHex(record.exponent)){
            return false;
        }
        if (!isHex(record.checksum)){
            return false;
        }
        if (!isHex(record.size)){
            return false;
        }
        if (!isHex(record.index)){
            return false;
        }
        // The modulus has no fixed length; it only has to be non-empty, even-length hex.
        if (!isHex(record.modulus)){
            return false;
        }
        return true;
    }

    /**
     * Validates a string map of record fields. Key names match case-insensitively, and
     * unrecognized keys are ignored, so an empty map or one with only unknown keys returns true.
     */
    static boolean areParamsValid(Hashtable<String, String> map) {
        Object[] keys = map.keySet().toArray();
        Arrays.sort(keys);
        for (Object key : keys) {
            String keyStr = (String) key;
            String value = map.get(key);
            boolean exists = false;
            // Holds the expected size in bytes, so the required hex length is size * 2.
            int size = 0;
            if (keyStr.equalsIgnoreCase("location")) {
                exists = true;
                size = 1;
            } else if (keyStr.equalsIgnoreCase("rid")) {
                exists = true;
                size = 5;
            } else if (keyStr.equalsIgnoreCase("exponent")) {
                exists = true;
                // Exponent may be 1 or 3 bytes here, as isValidRecord also accepts.
                size = value.length() == 6 ? 3 : 1;
            } else if (keyStr.equalsIgnoreCase("checksum")) {
                exists = true;
                size = 20;
            } else if (keyStr.equalsIgnoreCase("size")) {
                exists = true;
                size = 2;
            } else if (keyStr.equalsIgnoreCase("index")) {
                exists = true;
                size = 1;
            } else if (keyStr.equalsIgnoreCase("modulus")) {
                // For the modulus, exists stays false, so only the hex check applies and any even
                // length is accepted.
                if (!isHex(value)){
                    return false;
                }
            }
            // A null value for a recognized key throws NullPointerException at value.length()
            // rather than returning false.
            if (exists && (value.length() != size * 2 || !isHex(value))){
                return false;
            }
        }
        return true;
    }

    /**
     * Concatenates rid, index, modulus and exponent as hex, decodes them to bytes and returns the
     * SHA-1 digest as 40 lowercase hex characters. That is the checksum length isValidRecord
     * requires. Non-hex fields make hexToBytes throw IllegalArgumentException, which is not caught
     * here.
     */
    static String hashRecord(CapkData record) {
        String dataStr = record.rid + record.index + record.modulus + record.exponent;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(hexToBytes(dataStr));
            dataStr = bytesToHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, dataStr is left as the plain concatenation, so the method
            // returns that string instead of a digest.
            e.printStackTrace();
        }
        return dataStr;
    }

    /**
     * Returns the value only when it is already a String. Numbers and all other types give null,
     * with no conversion.
     */
    static String asStringOrNull(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof String){
                return (String) value;
            }
        } catch (Exception ignored){
            return null;
        }
        return null;
    }

    /**
     * Accepts String, Integer and Long; for example, 42L gives "42". Short, Double and all other
     * types give null.
     */
    static String toStringOrNullNumeric(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Integer) {
                return Integer.toString((Integer) value);
            } else if (value instanceof Long) {
                return Long.toString((Long) value);
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Extends toStringOrNullNumeric with Double and Float, which use Java's standard formatting.
     * For example, 1.0 gives "1.0" and 1.0E7 stays in exponent form. Other types give null.
     */
    static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof String) {
                return (String) value;
            } else if (value instanceof Integer) {
                return Integer.toString((Integer) value);
            } else if (value instanceof Long) {
                return Long.toString((Long) value);
            } else if (value instanceof Double) {
                return Double.toString((Double) value);
            } else if (value instanceof Float) {
                return Float.toString((Float) value);
            }
        } catch (Exception ignored) {
            return null;
        }
        return null;
    }

    /**
     * Returns the value only if it is already an EmvSwipeTypes.TransactionType. A String such as
     * "GOODS" gives null because names are not parsed.
     */
    static EmvSwipeTypes.TransactionType asTransactionType(Object value) {
        if (value == null) {
            return null;
        }
        try {
            if (value instanceof EmvSwipeTypes.TransactionType){
                return (EmvSwipeTypes.TransactionType) value;
            }else{
                return null;
            }
        } catch (Exception ignored){
            return null;
        }
    }
}
