/*
 * Builds escaped, framed byte packets for Bluetooth commands and short responses, and fixes a
 * sample rate and two buffer scale factors from the handset model when the class loads. The static
 * initializer reads Build.MODEL and Build.MANUFACTURER once and sets sampleRate, txBufferScale and
 * rxBufferScale. Each packet builder lays out its header bytes and appends what ChecksumUtil.lock
 * returns for them. It then escapes the result, wraps it between 0xAA and 0xBB, and logs the
 * unescaped bytes through Logger and the shared deviceController. The hex helpers mostly delegate
 * to TlvHelper, and deviceController must be assigned before any packet is built.
 */
package com.bbpos.bbdevice;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

/**
 * Used only through static members, so every caller shares the one controller reference and the
 * tuning values fixed at class load.
 */
final class CommandFactory {

	/**
	 * Package-visible and assigned from outside; both packet builders call logMessage on it, so it
	 * must be non-null before either is used or they throw NullPointerException.
	 */
	static BBDeviceController deviceController;
	
    /**
     * Set once by the static initializer to 3000 or 11025 according to the handset model; 11025
     * also quadruples both buffer scales at the end of that block.
     */
    private static double sampleRate;

	/**
	 * Uppercase hex digit table indexed by a nibble value from 0 to 15.
	 */
	private static final char[] hexDigits = 
		{ '0', '1', '2', '3', '4', '5', 
		  '6', '7', '8', '9', 'A', 'B',
		  'C', 'D', 'E', 'F' };
	
	/**
	 * Fixed four-byte constant; final only pins the reference, so any code that writes into the
	 * array changes it for every user.
	 */
	static final byte[] prefix = new byte[] { 0x2A, (byte) 0xD4, (byte) 0xCB, (byte) 0xF9 };
	
	/**
	 * Default of 16 stays for models that match none of the transmit branches, before the final
	 * multiply.
	 */
	private static int txBufferScale = 16;
	/**
	 * Default of 16 stays for models that match none of the receive branches, before the final
	 * multiply.
	 */
	private static int rxBufferScale = 16;

    static {
		// Within an if/else chain the first matching branch wins, so a model listed twice takes
		// the earliest value. Exact names are compared case-insensitively. The
		// toUpperCase(Locale.ENGLISH).contains checks match any model string containing the code,
		// so suffixed variants match too, and Locale.ENGLISH keeps the uppercasing independent of
		// the device language.
		if (Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A298t") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
			Build.MODEL.equalsIgnoreCase("Lenovo K800") ||
			Build.MODEL.equalsIgnoreCase("Lenovo S899T") ||
			Build.MODEL.equalsIgnoreCase("Lenovo S920") ||
			Build.MODEL.equalsIgnoreCase("Lenovo P70") ||
			Build.MODEL.equalsIgnoreCase("A500") ||
            Build.MODEL.equalsIgnoreCase("ADR6410LVW") ||
            Build.MODEL.equalsIgnoreCase("LT18i") ||
            Build.MODEL.equalsIgnoreCase("MB612") ||
            Build.MODEL.equalsIgnoreCase("MT865") ||
            Build.MODEL.equalsIgnoreCase("ZTE U788+") ||
            Build.MODEL.equalsIgnoreCase("ZTE U880s") ||
            Build.MODEL.equalsIgnoreCase("ZTE U970") ||
            Build.MODEL.equalsIgnoreCase("ZTE-T U812") ||
            Build.MODEL.equalsIgnoreCase("HTC T328w") ||
            Build.MODEL.equalsIgnoreCase("HTC Z560e") ||
            Build.MODEL.equalsIgnoreCase("HTC One") ||
            Build.MODEL.equalsIgnoreCase("HTC One S") ||
            Build.MODEL.equalsIgnoreCase("HTC One X") ||
            Build.MODEL.equalsIgnoreCase("HTC X920e") ||
            Build.MODEL.equalsIgnoreCase("R811") ||
            Build.MODEL.equalsIgnoreCase("C6603") ||
            Build.MODEL.equalsIgnoreCase("T9200") ||
            Build.MODEL.equalsIgnoreCase("U9500") ||
            Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide") ||
            Build.MODEL.equalsIgnoreCase("vivo Y1") ||
            Build.MODEL.equalsIgnoreCase("7260A") ||
            Build.MODEL.equalsIgnoreCase("TCLW989") ||
            Build.MODEL.equalsIgnoreCase("G17") ||
            Build.MODEL.equalsIgnoreCase("GT-I8250") ||
            Build.MODEL.equalsIgnoreCase("F-05E") ||
            Build.MODEL.equalsIgnoreCase("MT620") ||
            Build.MODEL.equalsIgnoreCase("Lenovo A710e") || 
            Build.MODEL.equalsIgnoreCase("C771") ||
		    Build.MODEL.equalsIgnoreCase("5860E") ||
            Build.MODEL.equalsIgnoreCase("Prism") ||
			Build.MODEL.equalsIgnoreCase("Huawei-U8665") || 
			Build.MODEL.equalsIgnoreCase("Huawei-M835") || 
			Build.MODEL.equalsIgnoreCase("DROID3") || 
			Build.MODEL.equalsIgnoreCase("MOTWX435KT") ||
			Build.MODEL.equalsIgnoreCase("GT-S6102") ||
			Build.MODEL.equalsIgnoreCase("HUAWEI U8825D") ||
			Build.MODEL.equalsIgnoreCase("E5670") ||
			Build.MODEL.equalsIgnoreCase("Lenovo K860") ||
			Build.MODEL.equalsIgnoreCase("ZTE N881E") ||
			Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") ||
			Build.MODEL.equalsIgnoreCase("LT22i") ||
			Build.MODEL.equalsIgnoreCase("ZTE N9120") ||
			Build.MODEL.equalsIgnoreCase("HTC 603e") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") ||
            Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") ||
			Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D")) {
			// Models in this first list get 3000, the only value that leaves the buffer scales
			// unmultiplied.
			sampleRate = 3000;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo A288t") || 
				 Build.MODEL.equalsIgnoreCase("Lenovo S720") || 
				 Build.MODEL.equalsIgnoreCase("M030") ||
				 Build.MODEL.equalsIgnoreCase("M031") ||
                 Build.MODEL.equalsIgnoreCase("A500") ||
                 Build.MODEL.equalsIgnoreCase("ADR6410LVW") ||
                 Build.MODEL.equalsIgnoreCase("Milestone 2") ||
                 Build.MODEL.equalsIgnoreCase("DROID2") ||
                 Build.MODEL.equalsIgnoreCase("ZTE N881E") ||
                 Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
                 Build.MODEL.equalsIgnoreCase("MT680") ||
                 Build.MODEL.equalsIgnoreCase("LG-P970") ||
                 Build.MODEL.equalsIgnoreCase("R801") ||
                 Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
                 Build.MODEL.equalsIgnoreCase("GT-I8250") ||
                 Build.MODEL.equalsIgnoreCase("HTC One X+") ||
                 Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
                 Build.MODEL.equalsIgnoreCase("Lenovo K900") ||
                 Build.MODEL.equalsIgnoreCase("HUAWEI U8815") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7100") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7102") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7105") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-N7108") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I605") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R950") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I317") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T889") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L900") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-N719") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N025") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-02E") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E250") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5100") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5110") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P5113") ||
                 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I915")) {
			// This list and the final else both give 11025, so a match here gives the same result
			// as no match. A model named in both lists keeps 3000 because the first branch is
			// tested first.
			sampleRate = 11025;
		}
		else {
			sampleRate = 11025;
		}

        // Each model takes at most one of these branches, the first match deciding. Receive-only
        // branches leave txBufferScale at 16, and transmit-only ones leave rxBufferScale at 16.
        if (Build.MODEL.equalsIgnoreCase("Q10") ||
        	Build.MODEL.equalsIgnoreCase("GT-I8250") ||
			Build.MODEL.equalsIgnoreCase("Lenovo P700i") || 
		    Build.MODEL.equalsIgnoreCase("5860E") ||
			Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || 
			Build.MODEL.equalsIgnoreCase("Lenovo A798t") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
			Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
			Build.MODEL.equalsIgnoreCase("L39H") ||
			Build.MODEL.equalsIgnoreCase("C6902") ||
			Build.MODEL.equalsIgnoreCase("C6903") ||
			Build.MODEL.equalsIgnoreCase("C6906") ||
			Build.MODEL.equalsIgnoreCase("T-Mobile G2") ||
			Build.MODEL.equalsIgnoreCase("GHONG W100") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
			Build.MODEL.equalsIgnoreCase("GT-S7508") ||
			Build.MODEL.equalsIgnoreCase("vivo S3") ||
			Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
			Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
			Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
			Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00") ||
			Build.MODEL.equalsIgnoreCase("Lenovo A390t") ||
			Build.MODEL.equalsIgnoreCase("SCH-I739")) {
			rxBufferScale = 50;
		}
		else if (Build.MODEL.equalsIgnoreCase("8150") ||
				 Build.MODEL.equalsIgnoreCase("Lenovo K860") ||
				 Build.MODEL.equalsIgnoreCase("R801") ||
				 Build.MODEL.equalsIgnoreCase("P-07C") ||
				 Build.MODEL.equalsIgnoreCase("SCH-I400") ||
				 Build.MODEL.equalsIgnoreCase("SPH-M910")) {
			// A second, larger receive scale for this group; the transmit scale stays at 16.
			rxBufferScale = 100;
		}
		else if (Build.MODEL.equalsIgnoreCase("GT-N7005") ||
				 Build.MODEL.equalsIgnoreCase("LG-P769") ||
				 Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
				 Build.MODEL.equalsIgnoreCase("SPH-M830") ||
				 Build.MODEL.equalsIgnoreCase("SPH-M950") ||
				 Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				 Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
				 Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N750") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9000") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9002") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9005") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SM-N9009") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9500") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9502") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9505") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9506") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9508") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E300") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I337") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I537") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-M919") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N045") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R970") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I545") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I959") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-04E") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D") ||
				 Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L720") ||
				 Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).contains("SAMSUNG")) {
			// Besides the listed models, any device whose uppercased Build.MANUFACTURER contains
			// the given text lands here, unless an earlier branch already matched it.
			rxBufferScale = 25;
		}
		else if (Build.MODEL.equalsIgnoreCase("M9") ||
				 Build.MODEL.equalsIgnoreCase("R821T") ||
				 Build.MODEL.equalsIgnoreCase("HTC One") ||
				 Build.MODEL.equalsIgnoreCase("HTC 802d") ||
				 Build.MODEL.equalsIgnoreCase("MT620") ||
				 Build.MODEL.equalsIgnoreCase("C771") ||
				 Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
				 Build.MODEL.equalsIgnoreCase("E5670")) {
			// This group raises both scales, unlike the receive-only or transmit-only branches
			// around it.
			txBufferScale = 50;
			rxBufferScale = 50;
		}
		else if (Build.MODEL.equalsIgnoreCase("SGH-T769")) {
			// Only the transmit scale changes here; rxBufferScale stays at 16.
			txBufferScale = 25;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo K900") ||
				 Build.MODEL.equalsIgnoreCase("DROID3") ||
				 Build.MODEL.equalsIgnoreCase("HTC 603e")) {
			txBufferScale = 50;
		}

        // Applied last, after every override. At 11025 both scales are multiplied by 4, e.g. the
        // default 16 becomes 64 and 50 becomes 200. At 3000 they keep their table values, and
        // Math.ceil has no effect on these whole-number products.
        if (sampleRate == 11025) {
        	txBufferScale = (int) Math.ceil(txBufferScale * 4.0);
        	rxBufferScale = (int) Math.ceil(rxBufferScale * 4.0);
        }
	}
	
	/**
	 * Layout before framing: class, ID, payload length as two big-endian bytes, the payload, then
	 * what ChecksumUtil.lock returns for those bytes. Null data writes length 0x00 0x00 and no
	 * payload, the same bytes as an empty array. Only the low 16 bits of the length are kept, so
	 * 300 bytes give 0x01 0x2C, and a 65536-byte payload gives 0x00 0x00.
	 */
	static byte[] createBluetoothCommand(byte cmdClass, byte cmdID, byte[] data) {
		ByteArrayOutputStream cmdContent = new ByteArrayOutputStream();
		cmdContent.write(cmdClass);
		cmdContent.write(cmdID);
		cmdContent.write(data == null ? 0x00 : (byte) ((data.length >> 8) & 0xFF));
		cmdContent.write(data == null ? 0x00 : (byte) (data.length & 0xFF));
		if (data != null) {
			cmdContent.write(data, 0, data.length);
		}

		// Repeats the same header and payload without the trailing value, so ChecksumUtil.lock
		// receives exactly those bytes.
		ByteArrayOutputStream tempCmd = new ByteArrayOutputStream();
		tempCmd.write(cmdClass);
		tempCmd.write(cmdID);
		tempCmd.write(data == null ? 0x00 : (byte) ((data.length >> 8) & 0xFF));
		tempCmd.write(data == null ? 0x00 : (byte) (data.length & 0xFF));
		if (data != null) {
			tempCmd.write(data, 0, data.length);
		}

		cmdContent.write(ChecksumUtil.lock(tempCmd.toByteArray()));

		// Used only by the log lines below; it holds the packet before escaping and framing.
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(tempCmd.toByteArray(), 0, tempCmd.size());
		cmd.write(ChecksumUtil.lock(tempCmd.toByteArray()));
		
		// Byte stuffing: 0xAA opens the frame and 0xBB closes it, and any inner 0xAA, 0xBB or 0xCC
		// is preceded by 0xCC so it is never read as a delimiter. Example: inner bytes 01 AA CC
		// become AA 01 CC AA CC CC BB.
		byte[] packetNoEscape = cmdContent.toByteArray();
		cmdContent.reset();
		cmdContent.write(0xAA);
		for (int i = 0; i < packetNoEscape.length; i++) {
			if (packetNoEscape[i] == (byte)0xAA ||
				packetNoEscape[i] == (byte)0xBB ||
				packetNoEscape[i] == (byte)0xCC) {
				cmdContent.write(0xCC);
			}
			
			cmdContent.write(packetNoEscape[i]);
		}
		cmdContent.write(0xBB);
		
		// Both logs show the unescaped, unframed bytes, not the array this method returns.
		Logger.log("[CommandFactory] [createBluetoothCommand] out: " + CommandFactory.toHexString(cmd.toByteArray()));
		deviceController.logMessage("(" + TlvHelper.currentTimeString() + ") [CommandFactory] [createBluetoothCommand] out: " + CommandFactory.toHexString(cmd.toByteArray()));

		return cmdContent.toByteArray();
	}

	/**
	 * Builds a reply with no length field: 0xF1, class, ID, then the ChecksumUtil.lock value over
	 * those three bytes, escaped and framed exactly like a command. It also logs through
	 * deviceController, so the same non-null precondition applies.
	 */
	static byte[] createBluetoothResponse(byte cmdClass, byte cmdID) {
		ByteArrayOutputStream cmdContent = new ByteArrayOutputStream();
		cmdContent.write((byte) 0xF1);
		cmdContent.write(cmdClass);
		cmdContent.write(cmdID);

		ByteArrayOutputStream tempCmd = new ByteArrayOutputStream();
		tempCmd.write((byte) 0xF1);
		tempCmd.write(cmdClass);
		tempCmd.write(cmdID);
		
		cmdContent.write(ChecksumUtil.lock(tempCmd.toByteArray()));

		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(tempCmd.toByteArray(), 0, tempCmd.size());
		cmd.write(ChecksumUtil.lock(tempCmd.toByteArray()));
		
		// Same stuffing rule as createBluetoothCommand: 0xCC goes before any inner 0xAA, 0xBB or
		// 0xCC, inside 0xAA and 0xBB delimiters.
		byte[] packetNoEscape = cmdContent.toByteArray();
		cmdContent.reset();
		cmdContent.write(0xAA);
		for (int i = 0; i < packetNoEscape.length; i++) {
			if (packetNoEscape[i] == (byte)0xAA ||
				packetNoEscape[i] == (byte)0xBB ||
				packetNoEscape[i] == (byte)0xCC) {
				cmdContent.write(0xCC);
			}
			
			cmdContent.write(packetNoEscape[i]);
		}
		cmdContent.write(0xBB);
		
		Logger.log("[CommandFactory] [createBluetoothResponse] out: " + CommandFactory.toHexString(cmd.toByteArray()));
		deviceController.logMessage("[CommandFactory] [createBluetoothResponse] out: " + CommandFactory.toHexString(cmd.toByteArray()));

		return cmdContent.toByteArray();
	}

	/**
	 * Delegates entirely to TlvHelper.hexToBytes, so its handling of spaces, odd lengths and null
	 * comes from that helper.
	 */
	static byte[] stringToBytes(String hexString) {
		return TlvHelper.hexToBytes(hexString);
	}
	
	/**
	 * Delegates to TlvHelper, as does the single-byte overload below, so the digit case and
	 * separators in the output come from that helper.
	 */
	static String toHexString(byte[] bytes) {
		return TlvHelper.bytesToHex(bytes);
	}
	
	static String toHexString(byte b) {
		return TlvHelper.byteToHex(b);
	}
	
	/**
	 * Despite the name, returns a String in which each pair of hex digits becomes one char with
	 * that code, e.g. "41 42" becomes the two-char string "AB". Null, or an odd digit count after
	 * removing spaces, yields an empty string. A pair that is not hex makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	static String hexToBytes(String hex) {
		if (hex == null) {
			return "";
		}
		
		// Only the space character is removed; tabs and other whitespace remain and make parsing
		// of that pair fail.
		if (hex.contains(" ")) {
			hex = hex.replaceAll(" ", "");
		}
		
		// Checked after spaces are removed, so "4 1" counts as two digits and passes.
		if (hex.length() % 2 != 0) {
			return "";
		}
		
		StringBuilder retval = new StringBuilder();
		for (int i = 0; i < hex.length(); i+=2) {
			String output = hex.substring(i, i+2);
			// Each pair is at most 0xFF, so every char produced lies in the range 0 to 255.
			retval.append((char) Integer.parseInt(output, 16));
		}
		
		return retval.toString();
	}
}
