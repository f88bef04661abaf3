/*
 * Decodes each response frame the card reader sends back into one call on the controller.
 * dispatchResponse picks a branch by the frame's command code and reads the payload at fixed byte
 * offsets. In most branches it then calls updateState, which records the code and data and echoes
 * the code through sendByte, before invoking the matching callback. Long responses arrive as
 * numbered packets, which assembleText, assembleTextWithLength and the application-list branch
 * collect in the shared buffer, stringList and sequence fields, so the packets of one response
 * must arrive in index order starting at 1. A frame with nonzero flags that repeats the last
 * recorded code and data is only echoed again, not delivered again. The nested CardInfo and
 * EncryptedCardData classes unpack card records into string tables, and parseCardInfoList and
 * parseTagMap turn decoded TLV trees into CapkData objects and tag maps.
 */
package com.bbpos.audio;

import com.bbpos.audio.EmvSwipeController.CardDetection;
import com.bbpos.audio.EmvSwipeController.DisplayMessage;
import com.bbpos.audio.EmvSwipeController.EmvOutcome;
import com.bbpos.audio.EmvSwipeController.ErrorCode;
import com.bbpos.audio.EmvSwipeController.EventStatus;
import com.bbpos.audio.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.audio.EmvSwipeController.TlvStatus;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Only dispatchResponse is synchronized; reset and getLastCommand touch lastCommand and lastData
 * outside that lock. Callbacks run on the thread that called dispatchResponse, except the delayed
 * chunk request for code 67 and the handling of unlisted codes, which run on threads started here.
 */
final class ResponseParser {

    /**
     * Ascending voltages whose index is read as a charge percentage: the 101 entries give indices
     * 0 to 100, and the device-info branch reports the last index whose voltage the measured level
     * exceeds. A level at or below the first entry yields 0 and one above the last yields 100, so
     * the table must stay sorted for that scan to stop at the right place.
     */
    private static final double[] batteryVoltageTable = {
        3.397, 3.442, 3.475, 3.500, 3.518, 3.534, 3.546,
        3.555, 3.565, 3.573, 3.579, 3.584, 3.588, 3.596,
        3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626,
        3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651,
        3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672,
        3.675, 3.678, 3.681, 3.684, 3.688, 3.692, 3.695,
        3.698, 3.702, 3.706, 3.710, 3.714, 3.717, 3.721,
        3.726, 3.730, 3.734, 3.738, 3.743, 3.748, 3.753,
        3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787,
        3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.830,
        3.837, 3.843, 3.850, 3.856, 3.862, 3.869, 3.877,
        3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932,
        3.940, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993,
        4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066,
        4.077, 4.092, 4.110
    };

    /**
     * Receives every decoded result, and is also the channel used to echo command codes (sendByte)
     * and to answer frames that cannot be handled (sendControlByte).
     */
    private EmvSwipeController callback;

    /**
     * Collects the payload bytes of a multi-packet text response; it is emptied whenever a packet
     * with index 1 arrives and is turned into hex once the last packet is in.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Number of packets accepted so far for the current multi-packet response, shared by the
     * application-list branch and both assemble methods, so their packets must not interleave. A
     * packet is accepted only when its index equals sequence + 1.
     */
    private int sequence = 0;
    /**
     * Application names collected by the code 7 branch; replaced by a new list when packet 1
     * arrives and handed to the callback itself when the last packet is in.
     */
    private ArrayList<String> stringList;
    /**
     * Code and data of the last frame passed to updateState, compared against each incoming frame
     * with nonzero flags to spot a repeat; reset clears them.
     */
    private byte lastCommand;
    private byte[] lastData;

    // key fragment
    static final byte[] expectedBytes = {(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};
    static final byte[] cipherBytes = {(byte) 0x44, (byte)0x45, (byte)0x53, (byte)0x65, (byte)0x64, (byte)0x65, (byte)0x2f, (byte)0x45};

    /**
     * The callback must be non-null, because nearly every branch of dispatchResponse calls it
     * without a check.
     */
    ResponseParser(EmvSwipeController callback) {
        this.callback = callback;
    }

    /**
     * Each branch tests the command code in turn; codes above 0x7F arrive as negative bytes, hence
     * values such as -121. Any exception thrown while reading the payload, for example an index
     * past the end of a short data array, is caught at the bottom and answered with
     * sendControlByte for this code, without updateState, so the frame is not recorded as handled.
     * Synchronizing keeps two frames from updating buffer, sequence and the last-frame fields at
     * once.
     */
    synchronized void dispatchResponse(Command command) {
        byte com = command.getCode();
        // A frame with nonzero flags whose code and data equal the last recorded ones is echoed
        // again through updateState and dropped, so its callback fires once. Frames with zero
        // flags skip this check and are always decoded, even when identical to the previous one.
        if (command.getFlags() != 0
                && com == lastCommand && bytesEqual(command.getData(), lastData)) {
            updateState(command);
            return;
        }

        try {
            // Check-card result, where the first data byte gives the outcome. Values 0x04, 0x07
            // and 0x08 carry a card record after that byte, and 0x09 may or may not. Value 0x0a is
            // reported as invalid input. Any other value matches no branch, so the frame is
            // neither echoed nor reported.
            if (com == 123) {
                byte checkCardResult = command.getData()[0];
                if (checkCardResult == 0x00) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.NONE);
                } else if (checkCardResult == 0x01) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.INSERTED_CARD);
                } else if (checkCardResult == 0x02) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.NOT_ICC);
                } else if (checkCardResult == 0x03) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.BAD_SWIPE);
                } else if (checkCardResult == 0x04) {
                    byte[] value = command.getData();
                    // Drops the status byte so the record handed to CardInfo starts with its
                    // format byte. With a one-byte frame the copy is empty, CardInfo's first read
                    // fails, and the catch below answers with sendControlByte.
                    byte[] copy = new byte[value.length - 1];
                    System.arraycopy(value, 1, copy, 0, copy.length);
                    CardInfo cardInfo = new CardInfo(copy);
                    // updateState runs only after CardInfo is built, so a record that throws while
                    // parsing is never echoed as handled.
                    updateState(command);
                    callback.onReturnCheckCardResultWithData(CardDetection.MCR, cardInfo.toHashtable());
                } else if (checkCardResult == 0x05) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.MAG_HEAD_FAIL);
                } else if (checkCardResult == 0x06) {
                    updateState(command);
                    callback.onReturnCheckCardResult(CardDetection.NO_RESPONSE);
                } else if (checkCardResult == 0x07) {
                    byte[] value = command.getData();
                    byte[] copy = new byte[value.length - 1];
                    System.arraycopy(value, 1, copy, 0, copy.length);
                    CardInfo cardInfo = new CardInfo(copy);
                    updateState(command);
                    callback.onReturnCheckCardResultWithData(CardDetection.TRACK2_ONLY, cardInfo.toHashtable());
                } else if (checkCardResult == 0x08) {
                    byte[] value = command.getData();
                    byte[] copy = new byte[value.length - 1];
                    System.arraycopy(value, 1, copy, 0, copy.length);
                    CardInfo cardInfo = new CardInfo(copy);
                    updateState(command);
                    callback.onReturnCheckCardResultWithData(CardDetection.NFC_TRACK2, cardInfo.toHashtable());
                } else if (checkCardResult == 0x09) {
                    byte[] value = command.getData();
                    // A 0x09 result with nothing after the status byte is reported without card
                    // data; with more bytes the rest is parsed like the other card records.
                    if (value.length > 1) {
                        byte[] copy = new byte[value.length - 1];
                        System.arraycopy(value, 1, copy, 0, copy.length);
                        CardInfo cardInfo = new CardInfo(copy);
                        updateState(command);
                        callback.onReturnCheckCardResultWithData(CardDetection.USE_ICC_CARD, cardInfo.toHashtable());
                    } else {
                        updateState(command);
                        callback.onReturnCheckCardResult(CardDetection.USE_ICC_CARD);
                    }
                } else if (checkCardResult == 0x0a) {
                    updateState(command);
                    callback.reportError(ErrorCode.INPUT_INVALID, "");
                }
            } else if (com == -121) {
                byte[] data = command.getData();
                if (data.length == 1) {
                    if (data[0] == 0x00) {
                        updateState(command);
                        callback.handleEvent(EventStatus.SUCCESS);
                    } else {
                        updateState(command);
                        callback.handleEvent(EventStatus.FAIL);
                    }
                } else if (data.length == 10) {
                    updateState(command);
                    callback.onReturnStartEmvResultWithKsn(EventStatus.SUCCESS, HexUtil.toHex(data));
                } else {
                    callback.sendControlByte(com);
                }
            } else if (com == 5) {
                updateState(command);
                callback.requestSetAmount();
            } else if (com == 11) {
                updateState(command);
                callback.requestPinEntry();
            } else if (com == 7) {
                // Application list, sent as numbered packets: byte 0 is the packet count and byte
                // 1 this packet's index. Packet 1 restarts the list and is not added itself. Each
                // later packet contributes the text from byte 2 up to its first zero byte or its
                // end. For a count of 3, packets 1, 2 and 3 advance sequence to 3 and the callback
                // receives two names.
                byte[] data = command.getData();
                int seq = data[0] & 0xff;     // byte 0: total packets, byte 1: index of this packet
                int crt = data[1] & 0xff;
                if (crt == 0x01) {
                    stringList = new ArrayList<>();
                    sequence = 0;
                }

                // Index 1 always passes because sequence was just zeroed. Any other out-of-order
                // packet is dropped silently, with no echo and no control byte, unlike in
                // assembleText.
                if (sequence + 1 == crt) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    for (int i = 0x02; i < data.length; i++) {
                        if (data[i] != 0) {
                            out.write(data[i]);
                        } else {
                            break;
                        }
                    }
                    if (crt != 0x01) {
                        // Bytes are decoded with the platform default charset.
                        stringList.add(new String(out.toByteArray()));
                    }
                    sequence++;
                } else {
                    return;
                }
                // Every accepted packet is echoed, not only the last; the callback fires only once
                // the index reaches the count.
                updateState(command);
                if (crt == seq) {
                    callback.requestSelectApplication(stringList);
                }
            } else if (com == 9) {
                // Device info, laid out by offset: 1 track support code, 2-3 hardware version, 4-5
                // bootloader version, 6-7 firmware version, 8 USB flag, 9 charging flag, 10-11 raw
                // battery reading, 12 firmware suffix character, 13 capability bits, 14-55 three
                // KSNs and a uid, 64-73 csn, 74 check-value length followed by that many bytes,
                // then the format id. Fields after byte 11 are read only when the payload is long
                // enough. A payload shorter than 12 bytes ends in the catch block.
                byte[] data = command.getData();
                Hashtable<String, String> hashtable = new Hashtable<>();
                String pinKsn = "";
                String trackKsn = "";
                String emvKsn = "";
                String  uid="";
                String formatId = "";
                boolean isCharging = false;
                boolean isUsbConnected = false;
                String bootloaderVersion = "";
                String firmwareVersion = "";
                String hardwareVersion = "";
                double batteryLevel = 0.0;
                String batteryPercentage = "0";

                // supported tracks
                if( data[1] == 0x0C){
                    hashtable.put("isSupportedTrack1","true");
                    hashtable.put("isSupportedTrack2","true");
                    hashtable.put("isSupportedTrack3","false");
                }else if ( data[1] == 0x17 ){
                    hashtable.put("isSupportedTrack1","false");
                    hashtable.put("isSupportedTrack2","true");
                    hashtable.put("isSupportedTrack3","true");
                }else if ( data[1] == 0x7b ){
                    hashtable.put("isSupportedTrack1","true");
                    hashtable.put("isSupportedTrack2","true");
                    hashtable.put("isSupportedTrack3","true");
                }

                // hardware / firmware
                if (data[2] != (byte) 0xFF && data[3] != (byte) 0xFF) {
                    hardwareVersion = "" + (data[2] & 0xff) + "." + (data[3] & 0xff);
                }
                bootloaderVersion = "" + (data[4] & 0xff) + "." + (data[5] & 0xff);
                firmwareVersion = "" + (data[6] & 0xff) + "." + (data[7] & 0xff);

                // Only 0x01 counts as true for each flag; any other byte reads as false.
                isUsbConnected = (data[8] == (byte) 0x01);
                isCharging = (data[9] == (byte) 0x01);

                byte[] vbytes = new byte[2];
                System.arraycopy(data, 10, vbytes, 0, vbytes.length);
                // The two bytes are read big-endian through hex, scaled by /47*69/5*3/4.096,
                // rounded, then divided by 1000 so the level keeps three decimals. Raw 0x4335
                // (17205) scales to 3699.96, rounds to 3700 and yields 3.7.
                batteryLevel = (Math.round(Integer.parseInt(HexUtil.toHex(vbytes), 16) / 47.0 * 69.0 / 5.0 * 3.0 / 4.096) / 1000.0);

                // Byte 12 is appended to the firmware version as one character. It gets a dot when
                // the major version is above 8, or is 8 with a minor above 2, and is appended
                // directly otherwise. Major 9, minor 1 and character A give "9.1.A"; major 7,
                // minor 3 give "7.3A".
                if (data.length >= 13) {
                    if ((data[6] & 0xff) > 8) {
                        // (data[6]) > 8, display a.b
                        firmwareVersion += "." + (new String(new byte[]{data[12]}));
                    } else if ((data[6] & 0xff) < 8) {
                        // (data[6]) < 8, display aa
                        firmwareVersion += new String(new byte[]{data[12]});
                    } else {
                        if ((data[7] & 0xff) > 2) {
                            // (data[6] == 8 && data[7]) > 2, display a.b
                            firmwareVersion += "." + (new String(new byte[]{data[12]}));
                        } else {
                            // default, display aa
                            firmwareVersion += new String(new byte[]{data[12]});
                        }
                    }
                }


                // When the payload is too short to carry capability bits, the key is present with
                // an empty value.
                hashtable.put("isSupportedNfc", "");
                if (data.length >= 14) {
                    //isSupportedNfc
                    if ((data[13] & 0x10) != (byte) 0) {
                        hashtable.put("isSupportedNfc", "true");
                    } else {
                        hashtable.put("isSupportedNfc", "false");
                    }
                    //isSupportedTrack3
                    if ((data[13] & 0x04) != (byte) 0) {
                        hashtable.put("isSupportedTrack3", "true");
                    } else {
                        hashtable.put("isSupportedTrack3", "false");
                    }
                    //isSupportedTrack2
                    if ((data[13] & 0x02) != (byte) 0) {
                        hashtable.put("isSupportedTrack2", "true");
                    } else {
                        hashtable.put("isSupportedTrack2", "false");
                    }
                    //isSupportedTrack1
                    if ((data[13] & 0x01) != (byte) 0) {
                        hashtable.put("isSupportedTrack1", "true");
                    } else {
                        hashtable.put("isSupportedTrack1", "false");
                    }
                }


                // KSNs are 10 bytes each at 14, 24 and 34, and the uid is 12 bytes at 44, so all
                // four need at least 56 bytes; shorter payloads leave them empty.
                if (data.length >= 56) {
                    byte[] pinKsnBytes = new byte[10];
                    System.arraycopy(data, 14, pinKsnBytes, 0, pinKsnBytes.length);
                    pinKsn = HexUtil.toHex(pinKsnBytes);

                    byte[] trackKsnBytes = new byte[10];
                    System.arraycopy(data, 24, trackKsnBytes, 0, trackKsnBytes.length);
                    trackKsn = HexUtil.toHex(trackKsnBytes);

                    byte[] emvKsnBytes = new byte[10];
                    System.arraycopy(data, 34, emvKsnBytes, 0, emvKsnBytes.length);
                    emvKsn = HexUtil.toHex(emvKsnBytes);

                    byte[] uidBytes = new byte[12];
                    System.arraycopy(data, 44, uidBytes, 0, uidBytes.length);
                    uid = HexUtil.toHex(uidBytes);

                    // if pinKsn starts with 888888 and trackKsn starts with 8001..8008, pinKsn is rebuilt from the trackKsn prefix
                    if(pinKsn.startsWith("888888") &&
                            (trackKsn.startsWith("8001") || trackKsn.startsWith("8002") ||
                                    trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005")
                                    || trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
                        // Keeps the length: a pinKsn beginning 888888 with a trackKsn beginning
                        // 8003 becomes 8003, then 01, then pinKsn from its seventh hex digit on,
                        // still 20 digits.
                        pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
                    }
                }

                // The percentage is the last table index whose voltage the level exceeds: 3.700
                // passes index 42 (3.698) but not 43 (3.702), giving "42". Without a hardware
                // version the batteryPercentage key is not added at all.
                if (!hardwareVersion.equals("")) { // only when a hardware version was reported
                    // The string round trip returns the same double, so voltage equals
                    // batteryLevel.
                    double voltage = Double.parseDouble(batteryLevel + "");
                    int percentage = 0;

                    int i = 0;
                    while (i < batteryVoltageTable.length && voltage > batteryVoltageTable[i]) {
                        percentage = i;
                        i++;
                    }
                    batteryPercentage = percentage + "";
                    hashtable.put("batteryPercentage", batteryPercentage);
                }

                // The csn comes from bytes 64-73 only when the payload reaches 74 bytes; a check
                // value below replaces it when one is present.
                String csn = "";
                if (data.length >= 74) {
                    byte[] csnBytes = new byte[10];
                    System.arraycopy(data, 64, csnBytes, 0, csnBytes.length);
                    csn = HexUtil.toHex(csnBytes);
                }

                // Index of the format id byte: 74 when the payload ends before the length byte,
                // otherwise 75 plus the length. With a length of 3 the check value occupies 75-77
                // and the format id sits at 78. A positive length the payload cannot hold is
                // answered with sendControlByte, and the frame is not echoed.
                int pekKcvNumber = 74;
                if(data.length >= 75 ) {
                    byte pekCheckValueLength = data[74];
                    if(pekCheckValueLength > 0){
                        if(data.length < 75 + pekCheckValueLength){
                            callback.sendControlByte(com);
                            return;
                        } else {
                            byte[] pekCheckValue = new byte[pekCheckValueLength];
                            System.arraycopy(data, 75, pekCheckValue, 0, pekCheckValue.length);
                            // A positive check-value length makes csn the hex of those bytes
                            // instead of bytes 64-73.
                            csn = HexUtil.toHex(pekCheckValue); // overrides csn
                        }
                    }
                    pekKcvNumber = pekKcvNumber + pekCheckValueLength + 1;
                }

                String formatIdPart = "";
                // The format id, when present, is stored on its own and also appended to the
                // firmware version after a dot, as the hex text of that byte.
                if (data.length >= pekKcvNumber + 1) {
                    formatId = HexUtil.toHexByte(data[pekKcvNumber]);
                    formatIdPart = "." + HexUtil.toHexByte(data[pekKcvNumber]);
                    firmwareVersion += formatIdPart;
                }

                hashtable.put("bootloaderVersion", bootloaderVersion);
                hashtable.put("firmwareVersion", firmwareVersion);
                hashtable.put("isUsbConnected", isUsbConnected + "");
                hashtable.put("isCharging", isCharging + "");
                hashtable.put("batteryLevel", batteryLevel + "");
                hashtable.put("hardwareVersion", hardwareVersion);
                hashtable.put("pinKsn", pinKsn);
                hashtable.put("trackKsn", trackKsn);
                hashtable.put("emvKsn", emvKsn);
                hashtable.put("uid", uid);
                hashtable.put("csn", csn);
                hashtable.put("formatID", formatId);

                // These placeholders keep the keys present in every device-info table.
                hashtable.put("terminalSettingVersion", "");
                hashtable.put("deviceSettingVersion", "");
                hashtable.put("productID", "");
                hashtable.put("vendorID", "");

                // The frame is echoed only after every field is parsed, so a short payload that
                // throws is answered by the catch instead.
                updateState(command);
                callback.onReturnDeviceInfo(hashtable);
            } else if (com == 13) {
                updateState(command);
                callback.requestServerConnectivityCheck();
            } else if (com == 15) {
                // Online-process request, assembled from numbered packets. assembleText echoes
                // each packet itself, so this branch does not call updateState, and a null means
                // more packets are due or one arrived out of order. Text starting FF61 is an
                // envelope whose CRC8 covers every byte except the first and the last, with the
                // last byte holding the expected value. A match forwards only the envelope's inner
                // message; other text is forwarded as it is.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                if (s.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                    byte[] message = HexUtil.fromHex(s);

                    // For a decoded envelope of 20 bytes, bytes 1 to 18 are hashed and compared
                    // with byte 19.
                    byte[] crcMessage = new byte[message.length - 2];
                    System.arraycopy(message, 1, crcMessage, 0, crcMessage.length);
                    int estimatedCRC = Crc.crc8(crcMessage);
                    byte extractedCRC = message[message.length - 1];
                    if (estimatedCRC == extractedCRC) {
                        // Only finalMessage, the length-counted bytes starting at byte 4, is
                        // passed on; the other parsed fields go only to the debug log inside
                        // toHashtable.
                        EncryptedCardData encryptedCardData = new EncryptedCardData(HexUtil.fromHex(s));
                        Hashtable<String, String> hashtable = encryptedCardData.toHashtable();
                        callback.requestOnlineProcess(hashtable.get("finalMessage"));
                    } else {
                        callback.reportError(ErrorCode.CRC_ERROR, "");
                        return;
                    }
                } else {
                    callback.requestOnlineProcess(s);
                }
            } else if (com == 21) {
                // Batch data, handled like code 15: an FF61 envelope must pass the same CRC8 check
                // before its inner message is delivered, and any other assembled text is delivered
                // unchanged.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                if (s.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                    byte[] message = HexUtil.fromHex(s);

                    byte[] crcMessage = new byte[message.length - 2];
                    System.arraycopy(message, 1, crcMessage, 0, crcMessage.length);
                    int estimatedCRC = Crc.crc8(crcMessage);
                    byte extractedCRC = message[message.length - 1];
                    if (estimatedCRC == extractedCRC) {
                        EncryptedCardData encryptedCardData = new EncryptedCardData(HexUtil.fromHex(s));
                        Hashtable<String, String> hashtable = encryptedCardData.toHashtable();
                        callback.onReturnBatchData(hashtable.get("finalMessage"));
                    } else {
                        callback.reportError(ErrorCode.CRC_ERROR, "");
                        return;
                    }
                } else {
                    callback.onReturnBatchData(s);
                }
            } else if (com == 23) {
                // Transaction log text is delivered as assembled hex, with no envelope check.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.onReturnTransactionLog(s);
            } else if (com == 25) {
                // Reversal data, handled like code 15 except that the inner message is cut from
                // the hex text directly.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                if (s.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                    byte[] message = HexUtil.fromHex(s);

                    byte[] crcMessage = new byte[message.length - 2];
                    System.arraycopy(message, 1, crcMessage, 0, crcMessage.length);
                    int estimatedCRC = Crc.crc8(crcMessage);
                    byte extractedCRC = message[message.length - 1];
                    if (estimatedCRC == extractedCRC) {
                        int length = ((message[2] & 0xff) << 8) | (message[3] & 0xff);
                        // Skips 8 hex digits (the four header bytes: FF, the format byte and the
                        // two length bytes) and keeps 2 * length digits: a length of 0x0010 keeps
                        // digits 8 to 39.
                        s = s.substring(8, 8 + length * 2);
                        callback.reportReversalData(s);
                    } else {
                        callback.reportError(ErrorCode.CRC_ERROR, "");
                        return;
                    }
                } else {
                    callback.reportReversalData(s);
                }
            } else if (com == 17) {
                // Transaction result, where byte 0 selects the outcome. Code 0x0E is reported as
                // invalid input instead, and any code outside the listed ones is answered with
                // sendControlByte without an echo. The table passed with the outcome is always
                // empty in this branch.
                byte[] data = command.getData();
                EmvOutcome resultCode = null;
                Hashtable<String, String> hashtable = new Hashtable<>();
                int code = (data[0]) & 0xff;
                if (code == 0x00) {  // approve
                    resultCode = EmvOutcome.APPROVED;
                } else if (code == 0x01) {  // terminate
                    resultCode = EmvOutcome.TERMINATED;
                } else if (code == 0x02) {  // decline
                    resultCode = EmvOutcome.DECLINED;
                } else if (code == 0x03) {  // canceled or time out
                    resultCode = EmvOutcome.CANCELED_OR_TIMEOUT;
                } else if (code == 0x04) {  // CAPK fail
                    resultCode = EmvOutcome.CAPK_FAIL;
                } else if (code == 0x05) {  // not icc
                    resultCode = EmvOutcome.NOT_ICC;
                } else if (code == 0x06) {  // card blocked
                    resultCode = EmvOutcome.CARD_BLOCKED;
                } else if (code == 0x07) {  // device error
                    resultCode = EmvOutcome.DEVICE_ERROR;
                } else if (code == 0x08) {  // card not supported
                    resultCode = EmvOutcome.CARD_NOT_SUPPORTED;
                } else if (code == 0x09) {  // missing mandatory data
                    resultCode = EmvOutcome.MISSING_MANDATORY_DATA;
                } else if (code == 0x0A) {  // no EMV apps
                    resultCode = EmvOutcome.NO_EMV_APPS;
                } else if (code == 0x0B) {  // invalid ICC data
                    resultCode = EmvOutcome.INVALID_ICC_DATA;
                } else if (code == 0x0C) {  // condition not satisfied
                    resultCode = EmvOutcome.CONDITION_NOT_SATISFIED;
                } else if (code == 0x0D) {  // application blocked
                    resultCode = EmvOutcome.APPLICATION_BLOCKED;
                } else if (code == 0x0E) {  // invalid input
                    updateState(command);
                    callback.reportError(ErrorCode.INPUT_INVALID, "");
                    return;
                } else if (code == 0x14) {  // ICC card removed
                    resultCode = EmvOutcome.ICC_CARD_REMOVED;
                } else {
                    callback.sendControlByte(com);
                    return;
                }

                updateState(command);
                callback.onReturnTransactionResult(resultCode, hashtable);
            } else if (com == 27) {
                // Advice request, delivered once all packets are assembled.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.requestAdviceProcess(s);
            } else if (com == 29) {
                // The raw payload as hex, echoed before delivery.
                String s = HexUtil.toHex(command.getData());
                updateState(command);
                callback.onReturnResponseHex(s);
            } else if (com == -127) {
                updateState(command);
                callback.requestTerminalTime();
            } else if (com == 33) {
                // Display request, where byte 0 picks the message. Values not listed, including
                // 0x1C to 0x1E, are still echoed but show nothing.
                DisplayMessage displayMessage;
                byte type = command.getData()[0];
                if (type == 0x01) {
                    displayMessage = DisplayMessage.AMOUNT;
                } else if (type == 0x02) {
                    displayMessage = DisplayMessage.AMOUNT_OK_OR_NOT;
                } else if (type == 0x03) {
                    displayMessage = DisplayMessage.APPROVED;
                } else if (type == 0x04) {
                    displayMessage = DisplayMessage.CALL_YOUR_BANK;
                } else if (type == 0x05) {
                    displayMessage = DisplayMessage.CANCEL_OR_ENTER;
                } else if (type == 0x06) {
                    displayMessage = DisplayMessage.CARD_ERROR;
                } else if (type == 0x07) {
                    displayMessage = DisplayMessage.DECLINED;
                } else if (type == 0x08) {
                    displayMessage = DisplayMessage.ENTER_AMOUNT;
                } else if (type == 0x09) {
                    displayMessage = DisplayMessage.ENTER_PIN;
                } else if (type == 0x0A) {
                    displayMessage = DisplayMessage.INCORRECT_PIN;
                } else if (type == 0x0B) {
                    displayMessage = DisplayMessage.INSERT_CARD;
                } else if (type == 0x0C) {
                    displayMessage = DisplayMessage.NOT_ACCEPTED;
                } else if (type == 0x0D) {
                    displayMessage = DisplayMessage.PIN_OK;
                } else if (type == 0x0E) {
                    displayMessage = DisplayMessage.PLEASE_WAIT;
                } else if (type == 0x0F) {
                    displayMessage = DisplayMessage.PROCESSING_ERROR;
                } else if (type == 0x10) {
                    displayMessage = DisplayMessage.REMOVE_CARD;
                } else if (type == 0x11) {
                    displayMessage = DisplayMessage.USE_CHIP_READER;
                } else if (type == 0x12) {
                    displayMessage = DisplayMessage.USE_MAG_STRIPE;
                } else if (type == 0x13) {
                    displayMessage = DisplayMessage.TRY_AGAIN;
                } else if (type == 0x14) {
                    displayMessage = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                } else if (type == 0x15) {
                    displayMessage = DisplayMessage.TRANSACTION_TERMINATED;
                } else if (type == 0x16) {
                    displayMessage = DisplayMessage.TRY_ANOTHER_INTERFACE;
                } else if (type == 0x17) {
                    displayMessage = DisplayMessage.ONLINE_REQUIRED;
                } else if (type == 0x18) {
                    displayMessage = DisplayMessage.PROCESSING;
                } else if (type == 0x19) {
                    displayMessage = DisplayMessage.WELCOME;
                } else if (type == 0x1A) {
                    displayMessage = DisplayMessage.PRESENT_ONLY_ONE_CARD;
                } else if (type == 0x1B) {
                    displayMessage = DisplayMessage.CAPK_LOADING_FAILED;
                } else if (type == 0x1F) {
                    displayMessage = DisplayMessage.LAST_PIN_TRY;
                } else {
                    updateState(command);
                    return;
                }
                updateState(command);
                callback.requestDisplayText(displayMessage);
            } else if (com == 35) {
                updateState(command);
                callback.requestClearDisplay();
            } else if (com == 37) {
                updateState(command);
                callback.requestFinalConfirm();
            } else if (com == 39) {
                // ICC power-on result; an empty payload reports failure. Otherwise the last byte
                // is a check value, read as 0 to 255 and compared with Crc.crc16 of the bytes
                // before it. On a mismatch an UNKNOWN error is reported after the echo.
                byte[] data = command.getData();
                if (data == null || data.length == 0) {
                    updateState(command);
                    callback.reportPowerOnIccResult(false, "", "", 0);
                    return;
                }
                //  check crc error
                byte[] crcMessage = new byte[data.length - 1];
                System.arraycopy(data, 0, crcMessage, 0, crcMessage.length);
                int estimatedCRC = Crc.crc16(crcMessage);
                int extractedCRC = (data[data.length - 1] & 0xff);
                if (estimatedCRC != extractedCRC) {
                    updateState(command);
                    callback.reportError(ErrorCode.UNKNOWN, "");
                    return;
                }

                // Layout: ATR in bytes 0-9, card type big-endian in 10-11, EMV data from 12 up to
                // the check byte. A 20-byte payload gives 7 EMV bytes, 12 to 18, with the check at
                // 19.
                byte[] atrBytes = new byte[10];
                System.arraycopy(data, 0, atrBytes, 0, atrBytes.length);
                int cardType = ((data[10] & 0xff) << 8) | (data[11] & 0xff);
                byte[] emvBytes = new byte[data.length - 13];
                System.arraycopy(data, 12, emvBytes, 0, emvBytes.length);

                updateState(command);
                callback.reportPowerOnIccResult(true, HexUtil.toHex(atrBytes), HexUtil.toHex(emvBytes), cardType);
            } else if (com == 41) {
                byte[] data = command.getData();
                byte resultCode = data[0];

                // The frame is echoed before the result is read; byte 0 equal to zero means
                // success.
                updateState(command);
                if (resultCode == 0x00) {
                    callback.reportPowerOffIccResult(true);
                } else {
                    callback.reportPowerOffIccResult(false);
                }
            } else if (com == 121) {
                // APDU reply, assembled from packets. The complete message ends in a check byte
                // over the rest. On a match, the first two bytes give a status word and the bytes
                // between them and the check byte are the data. EmvSwipeController.ready chooses
                // between the padded-result callback, which takes no status word, and the plain
                // one.
                byte[] data = command.getData();
                if (data != null && data.length != 0) {
                    String s = assembleText(command);
                    if (s == null) {
                        return;
                    }

                    byte[] sb = HexUtil.fromHex(s);

                    byte[] apduMessage = new byte[sb.length - 1];
                    System.arraycopy(sb, 0, apduMessage, 0, apduMessage.length);
                    int estimatedCRC = Crc.crc16(apduMessage);
                    int extractedCRC = (sb[sb.length - 1] & 0xff);
                    if (estimatedCRC == extractedCRC) {

                        int sw = (sb[0] & 0xff) << 8 | sb[1] & 0xff;
                        byte[] dataBytes = new byte[sb.length - 3];
                        System.arraycopy(sb, 2, dataBytes, 0, dataBytes.length);

                        if (EmvSwipeController.ready == true) {
                            callback.reportApduResultWithPkcs7Padding(true, HexUtil.toHex(dataBytes));
                        } else {
                            callback.reportApduResult(true, HexUtil.toHex(dataBytes), sw);
                        }
                    } else {
                        callback.reportError(ErrorCode.UNKNOWN, "");
                        return;
                    }
                } else {
                    // An empty payload means failure; this is the only path in the branch that
                    // calls updateState directly, since assembleText echoes the non-empty packets.
                    updateState(command);
                    if (EmvSwipeController.ready == true) {
                        callback.reportApduResultWithPkcs7Padding(false, "");
                    } else {
                        callback.reportApduResult(false, "", 0);
                    }
                }
            } else if (com == 61) {
                // Card data exchange reply for reportFelicaCardDataResult; zero or one byte is
                // reported as no response. Otherwise the check byte is verified first. A status
                // word of 0x0001 with the single data byte 01 or 02 is then read as no response or
                // not powered on. Success passes the hex of the whole payload minus the check
                // byte, status word included. No path in this branch calls updateState.
                byte[] data = command.getData();
                if (data == null || data.length == 0 || data.length == 1) {
                    callback.reportFelicaCardDataResult(NfcDataExchangeStatus.NO_RESPONSE, "");
                } else {
                    byte[] crcMessage = new byte[data.length - 1];
                    System.arraycopy(data, 0, crcMessage, 0, crcMessage.length);
                    int estimatedCRC = Crc.crc16(crcMessage);
                    int extractedCRC = (data[data.length - 1] & 0xff);
                    if (estimatedCRC != extractedCRC) {
                        callback.reportError(ErrorCode.UNKNOWN, "");
                        return;
                    }

                    int sw = (crcMessage[0] & 0xff) << 8 | crcMessage[1] & 0xff;
                    byte[] dataBytes = new byte[crcMessage.length - 2];
                    System.arraycopy(crcMessage, 2, dataBytes, 0, dataBytes.length);

                    if (HexUtil.toHex(dataBytes).equals("01") && sw == 0x0001) {
                        callback.reportFelicaCardDataResult(NfcDataExchangeStatus.NO_RESPONSE, "");
                    } else if (HexUtil.toHex(dataBytes).equals("02") && sw == 0x0001) {
                        callback.reportFelicaCardDataResult(NfcDataExchangeStatus.NOT_YET_POWER_ON, "");
                    } else {
                        callback.reportFelicaCardDataResult(NfcDataExchangeStatus.SUCCESS, HexUtil.toHex(crcMessage));
                    }
                }
            } else if (com == 55) {
                // NFC power-on result; an empty payload reports failure. Otherwise bytes 0-1 are a
                // big-endian status word and the rest is returned as hex. A one-byte payload fails
                // on byte 1 and reaches the catch.
                byte[] data = command.getData();
                if (data == null || data.length == 0) {
                    updateState(command);
                    callback.reportPowerOnNfcResult(false, "", 0);
                    return;
                }

                int sw = (data[0] & 0xff) << 8 | data[1] & 0xff;

                byte[] dataBytes = new byte[data.length - 2];
                System.arraycopy(data, 2, dataBytes, 0, dataBytes.length);

                updateState(command);
                callback.reportPowerOnNfcResult(true, HexUtil.toHex(dataBytes), sw);
            } else if (com == 57) {
                // Same pattern as the ICC power-off reply, for the NFC interface.
                byte[] data = command.getData();
                byte resultCode = data[0];

                updateState(command);
                if (resultCode == 0x00) {
                    callback.reportPowerOffNfcResult(true);
                } else {
                    callback.reportPowerOffNfcResult(false);
                }
            } else if (com == 59) {
                // NFC data exchange, like the previous exchange reply but with no check byte and
                // with an echo; success returns only the bytes after the status word, with the
                // status word passed separately.
                byte[] data = command.getData();
                if (data == null || data.length == 0 || data.length == 1) {
                    updateState(command);

                    callback.reportNfcDataResult(NfcDataExchangeStatus.NO_RESPONSE, "", 0);
                } else {
                    int sw = (data[0] & 0xff) << 8 | data[1] & 0xff;

                    byte[] dataBytes = new byte[data.length - 2];
                    System.arraycopy(data, 2, dataBytes, 0, dataBytes.length);
                    updateState(command);

                    if (HexUtil.toHex(dataBytes).equals("01") && sw == 0x0001) {
                        callback.reportNfcDataResult(NfcDataExchangeStatus.NO_RESPONSE, "", 0);
                    } else if (HexUtil.toHex(dataBytes).equals("02") && sw == 0x0001) {
                        callback.reportNfcDataResult(NfcDataExchangeStatus.NOT_YET_POWER_ON, "", 0);
                    } else {
                        callback.reportNfcDataResult(NfcDataExchangeStatus.SUCCESS, HexUtil.toHex(dataBytes), sw);
                    }
                }
            } else if (com == 81) {
                // Flag bit 0x80 selects where the three reply bytes sit: bytes 0-2 when it is
                // clear, bytes 2-4 when it is set. A payload too short for the chosen position is
                // answered with sendControlByte; no path here echoes the frame.
                byte[] data = command.getData();
                byte[] dataByte = new byte[3];
                if ((command.getFlags() & 0x80) == 0x00) {
                    if (data.length >= 3) {
                        System.arraycopy(data, 0, dataByte, 0, dataByte.length);
                        callback.onResponse(dataByte);
                    } else {
                        callback.sendControlByte(com);
                    }
                } else {
                    if (data.length >= 5) {
                        System.arraycopy(data, 2, dataByte, 0, dataByte.length);
                        callback.onResponse(dataByte);
                    } else {
                        callback.sendControlByte(com);
                    }
                }
            } else if (com == 75) {
                // Compares the payload with DeviceQuirks.SEED_BYTES through bytesEqual and reports
                // only whether they match; no echo is sent.
                byte[] data = command.getData();
                if (bytesEqual(data, DeviceQuirks.SEED_BYTES)) {
                    DeviceQuirks.notifyResult(true);
                } else {
                    DeviceQuirks.notifyResult(false);
                }
            } else if (com == 119) {
                // Debug-log reply; an empty payload delivers an empty string. After the same
                // check-byte test as the ICC power-on reply, byte 0 selects the handler (0x21 or
                // 0x1b) and byte 1 gives the length of the data starting at byte 2. Any other type
                // byte is reported as an UNKNOWN error after the echo.
                byte[] data = command.getData();
                if (data == null || data.length == 0) {
                    updateState(command);
                    callback.onReturnDebugLogTcpIP("");
                    return;
                }

                byte[] crcMessage = new byte[data.length - 1];
                System.arraycopy(data, 0, crcMessage, 0, crcMessage.length);
                int estimatedCRC = Crc.crc16(crcMessage);
                int extractedCRC = (data[data.length - 1] & 0xff);
                if (estimatedCRC != extractedCRC) {
                    updateState(command);
                    callback.reportError(ErrorCode.UNKNOWN, "");
                    return;
                }

                byte[] dataBytes = new byte[data[1] & 0xff];
                System.arraycopy(data, 2, dataBytes, 0, dataBytes.length);

                updateState(command);
                if (data[0] == (byte) 0x21) {
                    callback.handleResponse(HexUtil.toHex(dataBytes));
                } else if (data[0] == (byte) 0x1b) {
                    callback.handleSingleResponse(HexUtil.toHex(dataBytes));
                } else {
                    callback.reportError(ErrorCode.UNKNOWN, "");
                }
            } else if (com == 45) {
                // AES password update result: a non-empty payload is assembled from packets and
                // reported as success with the hex text, and an empty one reports failure.
                byte[] data = command.getData();
                if (data != null && data.length != 0) {
                    String s = assembleText(command);
                    if (s == null) {
                        return;
                    }
                    callback.onReturnUpdateAesPasswordResult(true, s);
                } else {
                    updateState(command);
                    callback.onReturnUpdateAesPasswordResult(false, "");
                }
            } else if (com == 65) {
                // Encrypted PIN reply, with the KSN in bytes 0-9 and the PIN block in 10-17, so at
                // least 18 bytes are needed; shorter payloads reach the catch.
                byte[] data = command.getData();

                byte[] ksnBytes = new byte[10];
                System.arraycopy(data, 0, ksnBytes, 0, ksnBytes.length);

                byte[] pinBytes = new byte[8];
                System.arraycopy(data, 10, pinBytes, 0, pinBytes.length);

                updateState(command);
                Hashtable<String, String> hashtable = new Hashtable<String, String>();
                hashtable.put("epb", HexUtil.toHex(pinBytes));
                hashtable.put("ksn", HexUtil.toHex(ksnBytes));
                callback.onReturnEncryptPinResult(true, hashtable);
            } else if (com == 67) {
                // Encrypted data reply, sent as packets that each end in a check byte; a one-byte
                // packet is a communication error. The check covers the whole packet, and
                // assembleTextWithLength strips the check byte before joining, so the buffer holds
                // only payload bytes. The finished hex splits into a 20-digit KSN and the
                // encrypted data.
                byte[] data = command.getData();
                if (data.length != 1) {
                    byte[] crcMessage = new byte[data.length - 1];
                    System.arraycopy(data, 0, crcMessage, 0, crcMessage.length);
                    int estimatedCRC = Crc.crc16(crcMessage);
                    int extractedCRC = (data[data.length - 1] & 0xff);
                    if (estimatedCRC == extractedCRC) {
                        String s = assembleTextWithLength(command);
                        if (s == null) {
                            // While more packets are due, or when one arrived out of order, a
                            // separate thread waits 100 ms and then calls sendDataChunk(null), so
                            // dispatchResponse returns without holding its lock for that wait.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                    }
                                    callback.sendDataChunk(null);
                                }
                            }).start();
                            return;
                        }


                        String ksnBytes = s.substring(0, 20);
                        String dataBytes = s.substring(20);
                        Hashtable<String, String> hashtable = new Hashtable<String, String>();
                        hashtable.put("ksn", ksnBytes);
                        hashtable.put("encData", dataBytes);
                        callback.onReturnEncryptDataResult(true, hashtable);
                    } else {
                        updateState(command);
                        callback.reportError(ErrorCode.UNKNOWN, "");
                    }
                } else {
                    updateState(command);
                    callback.reportError(ErrorCode.COMM_ERROR, "");
                }
            } else if (com == 69) {
                // Hex of the payload, or an empty string for a null or empty payload; echoed
                // first.
                byte[] data = command.getData();
                String s = "";
                if (data != null && data.length > 0) {
                    s = HexUtil.toHex(data);
                }
                updateState(command);
                callback.onReturnResponseHexOrEmpty(s);
            } else if (com == 71) {
                // Tag-setting status: 0 to 3 map to the four TlvStatus values, and any other
                // status is an UNKNOWN error. The frame is echoed before either.
                byte status = command.getData()[0];
                updateState(command);
                if (status == 0x00) {
                    callback.onReturnTagSettingResult(TlvStatus.SUCCESS);
                } else if (status == 0x01) {
                    callback.onReturnTagSettingResult(TlvStatus.TAG_NOT_FOUND);
                } else if (status == 0x02) {
                    callback.onReturnTagSettingResult(TlvStatus.LENGTH_INCORRECT);
                } else if (status == 0x03) {
                    callback.onReturnTagSettingResult(TlvStatus.TLV_INCORRECT);
                } else {
                    callback.reportError(ErrorCode.UNKNOWN, "");
                }
            } else if (com == 73) {
                // Tag-value reply: status 0 returns the bytes after it as hex. Here status 2 means
                // TLV_INCORRECT, while the same value means LENGTH_INCORRECT in the tag-setting
                // reply.
                byte status = command.getData()[0];
                if (status == 0x00) {
                    byte[] valueBytes = new byte[command.getData().length - 1];
                    System.arraycopy(command.getData(), 1, valueBytes, 0, valueBytes.length);
                    String s = HexUtil.toHex(valueBytes);
                    updateState(command);
                    callback.onReturnTagValueResult(TlvStatus.SUCCESS, s);
                } else if (status == 0x01) {
                    updateState(command);
                    callback.onReturnTagValueResult(TlvStatus.TAG_NOT_FOUND, "");
                } else if (status == 0x02) {
                    updateState(command);
                    callback.onReturnTagValueResult(TlvStatus.TLV_INCORRECT, "");
                } else {
                    updateState(command);
                    callback.reportError(ErrorCode.UNKNOWN, "");
                }
            } else if (com == 43) {
                // KSN reply: the pin, track and EMV KSNs sit at 0, 10 and 20 and the uid in 30-41,
                // so at least 42 bytes are needed. A csn at 42-51 is taken when the payload
                // reaches 52 bytes. When byte 52 is present it gives the length of a csn starting
                // at 53, which replaces the first one if it fits: a length of 8 needs 61 bytes. An
                // empty payload is reported as null.
                byte[] data = command.getData();
                if (data != null && data.length != 0) {
                    Hashtable<String, String> hashtable = new Hashtable<String, String>();
                    byte[] pinKsnBytes = new byte[10];
                    byte[] trackKsnBytes = new byte[10];
                    byte[] emvKsnBytes = new byte[10];
                    byte[] uidBytes = new byte[12];
                    System.arraycopy(data, 0, pinKsnBytes, 0, pinKsnBytes.length);
                    System.arraycopy(data, 10, trackKsnBytes, 0, trackKsnBytes.length);
                    System.arraycopy(data, 20, emvKsnBytes, 0, emvKsnBytes.length);
                    System.arraycopy(data, 30, uidBytes, 0, uidBytes.length);
                    String pinKsn = HexUtil.toHex(pinKsnBytes);
                    String trackKsn = HexUtil.toHex(trackKsnBytes);
                    String emvKsn = HexUtil.toHex(emvKsnBytes);

                    // if pinKsn starts with 888888 and trackKsn starts with 8001..8008, pinKsn is rebuilt from the trackKsn prefix
                    if (pinKsn.startsWith("888888") &&
                            (trackKsn.startsWith("8001") || trackKsn.startsWith("8002") ||
                                    trackKsn.startsWith("8003") || trackKsn.startsWith("8004") || trackKsn.startsWith("8005")
                                    || trackKsn.startsWith("8006") || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
                        pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
                    }

                    String csn = "";
                    if (data.length >= 52) {
                        byte[] csnBytes = new byte[10];
                        System.arraycopy(data, 42, csnBytes, 0, csnBytes.length);
                        csn = HexUtil.toHex(csnBytes);
                    }
                    if (data.length >= 53) {
                        byte csnLength = data[52];
                        if (data.length >= csnLength + 53) {
                            byte[] csnBytes = new byte[csnLength];
                            System.arraycopy(data, 53, csnBytes, 0, csnBytes.length);
                            csn = HexUtil.toHex(csnBytes);
                        }
                    }

                    hashtable.put("pinKsn", pinKsn);
                    hashtable.put("trackKsn", trackKsn);
                    hashtable.put("emvKsn", emvKsn);
                    hashtable.put("uid", HexUtil.toHex(uidBytes));
                    hashtable.put("csn", csn);
                    updateState(command);
                    callback.onReturnKsn(hashtable);
                } else {
                    updateState(command);
                    callback.onReturnKsn(null);
                }
            } else if (com == 77) {
                // Codes 77 and -109 deliver assembled text as batch data, and -107 and -105
                // deliver it as online-process requests, without the envelope check that codes 15
                // and 21 apply.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.onReturnBatchData(s);
            } else if (com == -107) {
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.requestOnlineProcess(s);
            } else if (com == -105) {
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.requestOnlineProcess(s);
            } else if (com == -109) {
                String s = assembleText(command);
                if (s == null) {
                    return;
                }
                callback.onReturnBatchData(s);
            } else if ((com == 97)) {
                // Key list for onReturnCAPKList: the assembled hex is decoded into a TLV tree, and
                // every key record found in it is returned.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }

                List<TlvNode> list = LengthEncoder.decode(s);
                List<CapkData> capkDataList = parseCardInfoList(list);
                callback.onReturnCAPKList(capkDataList);
            } else if ((com == 101)) {
                // Only the first record found is reported; if none is found, null is reported.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }

                List<TlvNode> list = LengthEncoder.decode(s);
                List<CapkData> capkDataList = parseCardInfoList(list);
                if (capkDataList.size() > 0) {
                    callback.onReturnCAPKDetail(capkDataList.get(0));
                } else {
                    callback.onReturnCAPKDetail(null);
                }
            } else if ((com == 103)) {
                // Key location: an empty payload, or a DF824A tag with no value, reports an empty
                // string.
                byte[] responseBytes = command.getData();
                if (responseBytes == null || responseBytes.length == 0) {
                    updateState(command);
                    callback.onReturnCAPKLocation("");
                    return;
                }

                List<TlvNode> capkLocationList = LengthEncoder.decode(HexUtil.toHex(command.getData()));
                String capkLocation = LengthEncoder.findTag(capkLocationList, "DF824A").value;
                if (capkLocation == null) {
                    updateState(command);
                    callback.onReturnCAPKLocation("");
                    return;
                }

                updateState(command);
                callback.onReturnCAPKLocation(capkLocation);


            } else if ((com == 105)) {
                // The frame is echoed before the data is read; byte 0 equal to zero means the
                // update succeeded.
                updateState(command);

                byte[] s = command.getData();

                byte returnValue = s[0];

                if (returnValue == (byte) 0x00) {
                    callback.onReturnUpdateCAPKResult(true);
                } else {
                    callback.onReturnUpdateCAPKResult(false);
                }

            } else if ((com == 107)) {
                // parseTagMap flattens the assembled TLV tree into a tag-to-value table.
                String s = assembleText(command);
                if (s == null) {
                    return;
                }

                List<TlvNode> tlvNodes = LengthEncoder.decode(s);
                Hashtable<String, String> hashtable = parseTagMap(tlvNodes);

                callback.onReturnEmvReportList(hashtable);
            } else if ((com == 109)) {
                String s = assembleText(command);
                if (s == null) {
                    return;
                }

                callback.onReturnEmvReport(s);

            } else if (com == 78) {
                // Delivered with no payload read and no echo.
                callback.reportCompletion();
            } else {
                // Any other code is handled on a new thread, so dispatchResponse returns at once,
                // and only payloads starting 0x50 0x01 are processed. A CRC8 over all but the last
                // byte must match that byte. Then bytes 3-4 give a big-endian length and the data
                // runs from byte 5. A second CRC8 over the first length + 5 bytes must match the
                // byte after them. Tags D7, D3, D4 and DF3A from the TLV data go to connectDevice,
                // and exceptions on this thread are swallowed.
                final byte[] payload = command.getData();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (payload[0] == 0x50 && payload[1] == 0x01) {

                                byte[] chunk = new byte[payload.length - 1];
                                System.arraycopy(payload, 0, chunk, 0, chunk.length);
                                int estimatedCRC = Crc.crc8(chunk);
                                int extractedCRC = payload[chunk.length];

                                if (estimatedCRC == extractedCRC) {

                                    if (payload.length > 2 && payload[0] == 0x50 && payload[1] == 0x01) {
                                        if (payload.length >= 5) {
                                            int length = ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);

                                            // With a length of 4 the data is bytes 5-8 and its
                                            // check byte is byte 9, so the payload needs at least
                                            // 10 bytes.
                                            if (payload.length >= 6 + length) {
                                                byte[] dataBytes = new byte[length + 5];
                                                System.arraycopy(payload, 0, dataBytes, 0, dataBytes.length);
                                                estimatedCRC = Crc.crc8(dataBytes);
                                                extractedCRC = payload[dataBytes.length];

                                                if (estimatedCRC == extractedCRC) {
                                                    byte[] dataBytesSection = new byte[length];
                                                    System.arraycopy(payload, 5, dataBytesSection, 0, dataBytesSection.length);
                                                    String response = HexUtil.toHex(dataBytesSection);


                                                    List<TlvNode> tlvNodes = LengthEncoder.decode(response);

                                                    String firmwareVersion = LengthEncoder.findTag(tlvNodes, "D7").value;
                                                    String productId = LengthEncoder.findTag(tlvNodes, "D3").value;
                                                    String packetFormatId = LengthEncoder.findTag(tlvNodes, "D4").value;
                                                    String maxSendPacketSize = LengthEncoder.findTag(tlvNodes, "DF3A").value;

                                                    Hashtable<String, String> hashtable = new Hashtable<String, String>();
                                                    hashtable.put("firmwareVersion", firmwareVersion);
                                                    hashtable.put("productId", productId);
                                                    hashtable.put("packetFormatId", packetFormatId);
                                                    hashtable.put("maxSendPacketSize", maxSendPacketSize);
                                                    callback.connectDevice(hashtable);
                                                }

                                            }
                                        }
                                    }

                                } else {
                                    callback.reportError(ErrorCode.CRC_ERROR, "");
                                }

                                // Unless an exception was thrown above, a 0x50 0x01 payload clears
                                // the controller's response buffer and wakes one thread waiting on
                                // its lock, whatever the CRC result. notify must be called while
                                // holding that monitor, hence the synchronized block.
                                EmvSwipeController.responseBuffer = new byte[0];
                                synchronized (EmvSwipeController.lock) {
                                    EmvSwipeController.lock.notify();
                                }

                            }
                        } catch (Exception e) {
                        }
                    }
                }).start();

            }
        } catch (Exception e) {
            // Answers the failed frame with sendControlByte for its code, without echoing it.
            e.printStackTrace();
            callback.sendControlByte(com);
        }
    }

    /**
     * Null-aware element-by-element comparison: two nulls are equal, one null is not, and arrays
     * of different length differ.
     */
    private boolean bytesEqual(byte[] one, byte[] two) {
        if (one == null && two == null) {
            return true;
        }
        if (one == null && two != null) {
            return false;
        }
        if (one != null && two == null) {
            return false;
        }
        if (one.length != two.length) {
            return false;
        }
        for (int i = 0; i < one.length; i++) {
            if (one[i] != two[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Records the frame for repeat detection and echoes its code. Most branches call this before
     * their callback, so the echo goes out before the callback runs.
     */
    private void updateState(Command command) {
        lastCommand = command.getCode();
        lastData = command.getData();
        callback.sendByte(lastCommand);
    }

    /**
     * Joins a numbered packet sequence: byte 0 is the packet count, byte 1 this packet's index,
     * and the rest is payload. Index 1 clears the buffer, and an index other than sequence + 1 is
     * answered with sendControlByte and yields null. Each accepted packet is echoed, and the hex
     * of everything collected is returned only when the index equals the count. Packets (2, 1, AA
     * BB) then (2, 2, CC) return null, then the hex of AA BB CC.
     */
    private String assembleText(Command command) {
        byte[] data = command.getData();
        int crt = (data[0]) & 0xff;
        int crt1 = (data[1]) & 0xff;

        if (crt1 == 0x01) {
            buffer.reset();
            sequence = 0;
        }

        if (sequence + 1 != crt1) {
            callback.sendControlByte(command.getCode());
            return null;
        }

        // Appends from byte 2 on; a two-byte packet adds nothing but still advances sequence.
        buffer.write(data, 2, data.length - 2);
        sequence++;
        updateState(command);
        // The buffer is not cleared after returning; the next response resets it with its index-1
        // packet.
        if (crt1 == crt) {
            return HexUtil.toHex(buffer.toByteArray());
        } else {
            return null;
        }
    }

    /**
     * Same as assembleText, except that the last byte of each packet, its check byte, is dropped
     * before the index bytes are read, so packets (2, 1, AA, X) and (2, 2, BB, Y) yield the hex of
     * AA BB.
     */
    private String assembleTextWithLength(Command command) {
        byte[] data = command.getData();
        byte[] modifiedData = new byte[data.length - 1];
        System.arraycopy(data, 0, modifiedData, 0, modifiedData.length);
        data = modifiedData;

        int crt = (data[0]) & 0xff;
        int crt1 = (data[1]) & 0xff;

        if (crt1 == 0x01) {
            buffer.reset();
            sequence = 0;
        }

        if (sequence + 1 != crt1) {
            callback.sendControlByte(command.getCode());
            return null;
        }

        buffer.write(data, 2, data.length - 2);
        sequence++;
        updateState(command);
        if (crt1 == crt) {
            return HexUtil.toHex(buffer.toByteArray());
        } else {
            return null;
        }
    }

    /**
     * Clears repeat detection, so the next frame is decoded even if it matches the one before.
     */
    void reset() {
        lastCommand = 0;
        lastData = null;
    }

    /**
     * Code of the last echoed frame, or 0 after reset or before any frame.
     */
    byte getLastCommand() {
        return lastCommand;
    }


    /**
     * Parses an FF61 envelope from codes 15 and 21. Byte 1 is the format id, and bytes 2-3 give
     * the length of finalMessage, which starts at byte 4. Bytes 7-8 and 9-12 hold field lengths,
     * and the fields follow from byte 13 in the order read below, each one advancing
     * currentPosition.
     */
    private class EncryptedCardData {

        private String formatId;
        private String finalMessage;
        private String encCardData;
        private String encCardRandomNumber;
        private String ksn;
        private String encPan;
        private String encPanRandomNumber;
        private String panSequenceNumber;
        private String expiryDate;
        private String macData;
        private String macRandomNumber;

        private EncryptedCardData(byte[] message) {
            formatId = HexUtil.toHexByte(message[1]);

            byte[] dataBytes = new byte[((message[2] & 0xff) << 8) | (message[3] & 0xff)];
            System.arraycopy(message, 4, dataBytes, 0, dataBytes.length);
            finalMessage = HexUtil.toHex(dataBytes);

            // Length sources: bytes 7-8, big-endian, for encCardData; byte 9 for
            // encCardRandomNumber; byte 10 for encPan; byte 11 for panSequenceNumber; byte 12 for
            // ksn.
            int encCardDataLength = ((message[7] & 0xff) << 8) | (message[8] & 0xff);
            int encCardRandomNumberLength = (message[9] & 0xff);
            int encPanLength = (message[10] & 0xff);
            int panSequenceNumberLength = (message[11] & 0xff);
            int ksnLength = (message[12] & 0xff);

            byte[] encCardDataBytes = new byte[encCardDataLength];
            System.arraycopy(message, 13, encCardDataBytes, 0, encCardDataBytes.length);
            encCardData = HexUtil.toHex(encCardDataBytes);
            // With an encCardData length of 16 and a random-number length of 8, the card data is
            // bytes 13-28, the random number 29-36, and the next field starts at 37.
            int currentPosition = 13 + encCardDataBytes.length;

            byte[] encCardRandomNumberBytes = new byte[encCardRandomNumberLength];
            System.arraycopy(message, currentPosition, encCardRandomNumberBytes, 0, encCardRandomNumberBytes.length);
            encCardRandomNumber = HexUtil.toHex(encCardRandomNumberBytes);
            currentPosition += encCardRandomNumberBytes.length;

            // The ksn field takes its byte count from byte 11, encPan below takes its count from
            // byte 12, and encPanRandomNumber takes its count from byte 10.
            byte[] ksnBytes = new byte[panSequenceNumberLength];
            System.arraycopy(message, currentPosition, ksnBytes, 0, ksnBytes.length);
            ksn = HexUtil.toHex(ksnBytes);
            currentPosition += ksnBytes.length;

            byte[] encPanBytes = new byte[ksnLength];
            System.arraycopy(message, currentPosition, encPanBytes, 0, encPanBytes.length);
            encPan = HexUtil.toHex(encPanBytes);
            currentPosition += encPanBytes.length;

            byte[] encPanRandomNumberBytes = new byte[encPanLength];
            System.arraycopy(message, currentPosition, encPanRandomNumberBytes, 0, encPanRandomNumberBytes.length);
            encPanRandomNumber = HexUtil.toHex(encPanRandomNumberBytes);
            currentPosition += encPanRandomNumberBytes.length;

            // The last four fields have fixed sizes: 3 and 4 bytes read as characters, then two
            // 4-byte values as hex.
            byte[] panSequenceNumberBytes = new byte[3];
            System.arraycopy(message, currentPosition, panSequenceNumberBytes, 0, panSequenceNumberBytes.length);
            panSequenceNumber = new String(panSequenceNumberBytes);
            currentPosition += panSequenceNumberBytes.length;

            byte[] expiryDateBytes = new byte[4];
            System.arraycopy(message, currentPosition, expiryDateBytes, 0, expiryDateBytes.length);
            expiryDate = new String(expiryDateBytes);
            currentPosition += expiryDateBytes.length;

            byte[] macDataBytes = new byte[4];
            System.arraycopy(message, currentPosition, macDataBytes, 0, macDataBytes.length);
            macData = HexUtil.toHex(macDataBytes);
            currentPosition += macDataBytes.length;

            byte[] macRandomNumberBytes = new byte[4];
            System.arraycopy(message, currentPosition, macRandomNumberBytes, 0, macRandomNumberBytes.length);
            macRandomNumber = HexUtil.toHex(macRandomNumberBytes);
        }

        /**
         * Builds the string table and also writes every field, one per line, to DebugLog.
         */
        private Hashtable<String, String> toHashtable() {
            Hashtable<String, String> hash = new Hashtable<String, String>();
            hash.put("formatID", formatId);
            hash.put("finalMessage", finalMessage);
            hash.put("encCardData", encCardData);
            hash.put("encCardRandomNumber", encCardRandomNumber);
            hash.put("ksn", ksn);
            hash.put("encPan", encPan);
            hash.put("encPanRandomNumber", encPanRandomNumber);
            hash.put("panSequenceNumber", panSequenceNumber);
            hash.put("expiryDate", expiryDate);
            hash.put("macData", macData);

            hash.put("macRandomNumber", macRandomNumber);
            String s = "";
            s += "formatID: " + formatId + "\r\n";
            s += "finalMessage: " + finalMessage + "\r\n";
            s += "encCardData: " + encCardData + "\r\n";
            s += "encCardRandomNumber: " + encCardRandomNumber + "\r\n";
            s += "ksn: " + ksn + "\r\n";
            s += "encPan: " + encPan + "\r\n";
            s += "encPanRandomNumber: " + encPanRandomNumber + "\r\n";
            s += "panSequenceNumber: " + panSequenceNumber + "\r\n";
            s += "expiryDate: " + expiryDate + "\r\n";
            s += "macData: " + macData + "\r\n";
            s += "macRandomNumber: " + macRandomNumber + "\r\n";
            DebugLog.log(s);
            return hash;
        }
    }

    /**
     * Walks a decoded TLV list: each FF8242 node becomes one CapkData filled from its children,
     * and each FF8241 node is searched recursively, so nesting depth does not matter. Other tags
     * are skipped, and records keep tree order.
     */
    private List<CapkData> parseCardInfoList(List<TlvNode> list) {
        List<CapkData> capkDataList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            TlvNode tlvNode = list.get(i);
            if (tlvNode.tag.equalsIgnoreCase("FF8242")) { // capk data
                List<TlvNode> capkChild = tlvNode.children;
                CapkData capkData = new CapkData();

                for (int j = 0; j < capkChild.size(); j++) {
                    TlvNode node = capkChild.get(j);
                    if (node.tag.equalsIgnoreCase("DF824A")) { // rid
                        capkData.rid = node.value;
                    } else if (node.tag.equalsIgnoreCase("DF824B")) { // modulus
                        capkData.modulus = node.value;
                    } else if (node.tag.equalsIgnoreCase("DF824D")) { // expiry date
                        capkData.expiryDate = node.value;
                        // An expiry longer than six hex digits is cut to its first six, so eight
                        // digits become six.
                        if (capkData.expiryDate.length() > 6) {
                            capkData.expiryDate = capkData.expiryDate.substring(0, 6);
                        }
                    } else if (node.tag.equalsIgnoreCase("DF824E")) { // exponent
                        capkData.exponent = node.value;
                    } else if (node.tag.equalsIgnoreCase("DF824F")) { // checksum
                        capkData.checksum = node.value;
                    } else if (node.tag.equalsIgnoreCase("DF8250")) { // hash value
                        capkData.hashValue = node.value;
                    } else if (node.tag.equalsIgnoreCase("9F22")) { // ca public key index
                        capkData.caIndex = node.value;
                        // The key index keeps only its last two hex digits: 00000A becomes 0A.
                        if (capkData.caIndex.length() > 2) {
                            capkData.caIndex = capkData.caIndex.substring(capkData.caIndex.length() - 2, capkData.caIndex.length());
                        }
                    }
                }
                capkDataList.add(capkData);
            } else if (tlvNode.tag.equalsIgnoreCase("FF8241")) { // capk container
                List<TlvNode> capkContainer = tlvNode.children;
                capkDataList.addAll(parseCardInfoList(capkContainer));
            }
        }
        return capkDataList;
    }

    /**
     * Each FF8240 node becomes one entry, keyed by its DF24 child's value and holding its 9F06
     * child's value. A child that is absent leaves an empty string, and a repeated key keeps the
     * last value.
     */
    private Hashtable<String, String> parseTagMap(List<TlvNode> list) {
        Hashtable<String, String> hash = new Hashtable<>();
        for (int i = 0; i < list.size(); i++) {
            TlvNode tlvNode = list.get(i);
            if (tlvNode.tag.equalsIgnoreCase("FF8240")) {
                List<TlvNode> children = tlvNode.children;
                String tag = "";
                String value = "";
                for (int j = 0; j < children.size(); j++) {
                    TlvNode node = children.get(j);
                    if (node.tag.equalsIgnoreCase("DF24")) { // tag
                        tag = node.value;
                    } else if (node.tag.equalsIgnoreCase("9F06")) { // value
                        value = node.value;
                    }
                }
                hash.put(tag, value);
            }
        }
        return hash;
    }

    // card data parsed from a check-card response
    private class CardInfo {

        /**
         * Every field starts empty, so keys a layout does not fill still appear in the table with
         * an empty value.
         */
        private String formatId = "";
        private String maskedPan = "";
        private String pan = "";
        private String expiryDate = "";
        private String cardholderName = "";
        private String ksn = "";
        private String serviceCode = "";
        private String track1Length = "";
        private String track2Length = "";
        private String track3Length = "";
        private String encTracks = "";
        private String encTrack1 = "";
        private String encTrack2 = "";
        private String encTrack3 = "";
        private String partialTrack = "";
        private String finalMessage = "";

        private String randomNumber = "";
        private String encWorkingKey = "";

        /**
         * Byte 0 selects one of eight fixed layouts (0x16, 0x54, 0x36, 0x46, 0x55, 0x60, 0x61,
         * 0x64); any other value leaves every field empty. Offsets below count from this record,
         * which excludes the check-card status byte.
         */
        private CardInfo(byte[] message) {
            if (message[0] == (byte) 0x16) {
                // This layout stores the format id as decimal text (22), while the others use hex
                // text.
                formatId = "" + (message[0] & 0xff);

                // Masked PAN: the prefix bytes 2-3 and suffix bytes 4-5 each give four hex digits,
                // and the gap is filled with X. A 16-digit PAN gives four digits, eight X and four
                // digits.
                int numberOfDigits = (message[1] & 0xff);

                byte[] prefixBytes = new byte[2];
                System.arraycopy(message, 2, prefixBytes, 0, prefixBytes.length);
                String prefix = HexUtil.toHex(prefixBytes);

                byte[] suffixBytes = new byte[2];
                System.arraycopy(message, 4, suffixBytes, 0, suffixBytes.length);
                String suffix = HexUtil.toHex(suffixBytes);

                maskedPan = prefix;
                for (int i = 0; i < numberOfDigits - prefix.length() - suffix.length(); i++) {
                    maskedPan += "X";
                }
                maskedPan += suffix;

                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(message, 6, expiryDateBytes, 0, expiryDateBytes.length);
                expiryDate = HexUtil.toHex(expiryDateBytes);

                byte[] nameLengthBytes = new byte[26];
                System.arraycopy(message, 8, nameLengthBytes, 0, nameLengthBytes.length);
                partialTrack = new String(nameLengthBytes);
                // The 26 bytes from byte 8 are kept as partialTrack; the name is the text before
                // the first '^', or all of it when there is none.
                int firstSeparator = partialTrack.indexOf("^");
                if (firstSeparator > -1) {
                    cardholderName = partialTrack.substring(0, firstSeparator);
                } else {
                    cardholderName = partialTrack;
                }

                byte[] ksnBytes = new byte[10];
                System.arraycopy(message, 34, ksnBytes, 0, ksnBytes.length);
                ksn = HexUtil.toHex(ksnBytes);

                // The 64 encrypted bytes sit at 44-107, so this layout needs at least 108 bytes.
                byte[] encryptedDataBytes = new byte[64];
                System.arraycopy(message, 44, encryptedDataBytes, 0, encryptedDataBytes.length);
                encTracks = HexUtil.toHex(encryptedDataBytes);
            } else if (message[0] == (byte) 0x54) {
                formatId = "" + HexUtil.toHexByte(message[0]);

                // Byte 1 is skipped, and byte 2 is a bitmask; each set bit adds a field in the
                // order tested, with pos moving past it. Mask 0xC2 puts the digit count at 3,
                // prefix at 4-6, suffix at 7-8, expiry at 9-10 and encTrack2 at 11-34.
                int pos = 2;

                byte configuration = message[pos++];
                if ((configuration & (byte) 0x80) != (byte) 0x00) {
                    int numberOfDigits = (message[pos] & 0xff);

                    byte[] prefixBytes = new byte[3];
                    System.arraycopy(message, ++pos, prefixBytes, 0, prefixBytes.length);
                    String prefix = HexUtil.toHex(prefixBytes);
                    pos += prefixBytes.length;

                    byte[] suffixBytes = new byte[2];
                    System.arraycopy(message, pos, suffixBytes, 0, suffixBytes.length);
                    String suffix = HexUtil.toHex(suffixBytes);
                    pos += suffixBytes.length;

                    maskedPan = prefix;
                    // Six prefix digits and four suffix digits, so a 16-digit PAN gets six X.
                    for (int i = 0; i < numberOfDigits - prefix.length() - suffix.length(); i++) {
                        maskedPan += "X";
                    }
                    maskedPan += suffix;
                }

                if ((configuration & (byte) 0x40) != (byte) 0x00) {
                    byte[] expiryDateBytes = new byte[2];
                    System.arraycopy(message, pos, expiryDateBytes, 0, expiryDateBytes.length);
                    expiryDate = HexUtil.toHex(expiryDateBytes);
                    pos += expiryDateBytes.length;
                }

                if ((configuration & (byte) 0x20) != (byte) 0x00) {
                    byte[] nameLengthBytes = new byte[26];
                    System.arraycopy(message, pos, nameLengthBytes, 0, nameLengthBytes.length);
                    cardholderName = new String(nameLengthBytes);
                    pos += nameLengthBytes.length;
                }

                if ((configuration & (byte) 0x10) != (byte) 0x00) {
                    byte[] ksnBytes = new byte[10];
                    System.arraycopy(message, pos, ksnBytes, 0, ksnBytes.length);
                    ksn = HexUtil.toHex(ksnBytes);
                    pos += ksnBytes.length;
                }

                if ((configuration & (byte) 0x08) != (byte) 0x00) {
                    byte[] serviceCodeBytes = new byte[2];
                    System.arraycopy(message, pos, serviceCodeBytes, 0, serviceCodeBytes.length);
                    serviceCode = HexUtil.toHex(serviceCodeBytes);
                    // Two bytes give four hex digits; the first is dropped, leaving a three-digit
                    // service code.
                    serviceCode = serviceCode.substring(1);
                    pos += serviceCodeBytes.length;
                }

                if ((configuration & (byte) 0x04) != (byte) 0x00) {
                    byte[] encryptedDataBytes = new byte[64];
                    System.arraycopy(message, pos, encryptedDataBytes, 0, encryptedDataBytes.length);
                    encTrack1 = HexUtil.toHex(encryptedDataBytes);
                    pos += encryptedDataBytes.length;
                }

                if ((configuration & (byte) 0x02) != (byte) 0x00) {
                    byte[] encryptedDataBytes = new byte[24];
                    System.arraycopy(message, pos, encryptedDataBytes, 0, encryptedDataBytes.length);
                    encTrack2 = HexUtil.toHex(encryptedDataBytes);
                    pos += encryptedDataBytes.length;
                }

                if ((configuration & (byte) 0x01) != (byte) 0x00) {
                    byte[] encryptedDataBytes = new byte[56];
                    System.arraycopy(message, pos, encryptedDataBytes, 0, encryptedDataBytes.length);
                    encTrack3 = HexUtil.toHex(encryptedDataBytes);
                }
            } else if (message[0] == 0x36) {
                // Fixed layout: digit count at 1, prefix 2-4, suffix 5-6, expiry 7-8, name 9-34,
                // KSN 35-44, track lengths at 45 and 46, and 120 encrypted bytes at 47-166.
                formatId = "" + HexUtil.toHexByte(message[0]);

                int numberOfDigits = (message[1] & 0xff);

                byte[] prefixBytes = new byte[3];
                System.arraycopy(message, 2, prefixBytes, 0, prefixBytes.length);
                String prefix = HexUtil.toHex(prefixBytes);

                byte[] suffixBytes = new byte[2];
                System.arraycopy(message, 5, suffixBytes, 0, suffixBytes.length);
                String suffix = HexUtil.toHex(suffixBytes);

                maskedPan = prefix;
                for (int i = 0; i < numberOfDigits - prefix.length() - suffix.length(); i++) {
                    maskedPan += "X";
                }
                maskedPan += suffix;

                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(message, 7, expiryDateBytes, 0, expiryDateBytes.length);
                expiryDate = HexUtil.toHex(expiryDateBytes);

                byte[] nameLengthBytes = new byte[26];
                System.arraycopy(message, 9, nameLengthBytes, 0, nameLengthBytes.length);
                cardholderName = new String(nameLengthBytes);

                byte[] ksnBytes = new byte[10];
                System.arraycopy(message, 35, ksnBytes, 0, ksnBytes.length);
                ksn = HexUtil.toHex(ksnBytes);

                // 0xFF in a length byte means that track is absent, and it is reported as 0.
                int length1 = (message[45] == (byte) 0xff) ? 0 : (message[45] & 0xff);
                int length2 = (message[46] == (byte) 0xff) ? 0 : (message[46] & 0xff);
                track1Length = "" + length1;
                track2Length = "" + length2;

                byte[] encryptedDataBytes = new byte[120];
                System.arraycopy(message, 47, encryptedDataBytes, 0, encryptedDataBytes.length);
                encTracks = HexUtil.toHex(encryptedDataBytes);
            } else if (message[0] == 0x46) {
                // Full PAN, not masked: ten bytes at 2-11 as hex, cut to the digit count in byte
                // 1. Expiry is at 12-13, the KSN at 14-23, and the track lengths at 24 and 25.
                formatId = "" + HexUtil.toHexByte(message[0]);
                int numberOfDigits = (message[1] & 0xff);

                byte[] panBytes = new byte[10];
                System.arraycopy(message, 2, panBytes, 0, panBytes.length);
                pan = HexUtil.toHex(panBytes).substring(0, numberOfDigits);

                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(message, 12, expiryDateBytes, 0, expiryDateBytes.length);
                expiryDate = HexUtil.toHex(expiryDateBytes);

                byte[] ksnBytes = new byte[10];
                System.arraycopy(message, 14, ksnBytes, 0, ksnBytes.length);
                ksn = HexUtil.toHex(ksnBytes);

                track2Length = "" + (message[24] & 0xff);
                track3Length = "" + (message[25] & 0xff);

                byte[] encTrack2Bytes = new byte[40];
                System.arraycopy(message, 26, encTrack2Bytes, 0, encTrack2Bytes.length);
                // The encrypted tracks here are read as characters, not hex, and cut by their
                // track length. A track 2 length of 20 gives (21 / 2 + 1) * 2 = 22 characters, and
                // 37 gives all 40.
                encTrack2 = new String(encTrack2Bytes).substring(0, (((message[24] & 0xff) + 1) / 2 + 1) * 2);

                byte[] encTrack3Bytes = new byte[108];
                System.arraycopy(message, 66, encTrack3Bytes, 0, encTrack3Bytes.length);
                encTrack3 = new String(encTrack3Bytes).substring(0, (((message[25] & 0xff) + 1) / 2 + 2) * 2);

                byte[] randomNumberBytes = new byte[8];
                System.arraycopy(message, 174, randomNumberBytes, 0, randomNumberBytes.length);
                randomNumber = HexUtil.toHex(randomNumberBytes);

                // The service code at 182-183 is read when the record is longer than 182 bytes.
                if (message.length > 182) {
                    byte[] serviceCodeBytes = new byte[2];
                    System.arraycopy(message, 182, serviceCodeBytes, 0, serviceCodeBytes.length);
                    serviceCode = HexUtil.toHex(serviceCodeBytes).substring(0, 3);
                }
            } else if (message[0] == 0x55) {
                // Like 0x46, but with a 16-byte working key at 14-29, a 16-byte KSN at 30-45,
                // lengths at 46 and 47, hex tracks at 48-87 and 88-191, and a service code at
                // 192-193 when the record reaches 194 bytes.
                formatId = "" + HexUtil.toHexByte(message[0]);
                int numberOfDigits = (message[1] & 0xff);

                byte[] panBytes = new byte[10];
                System.arraycopy(message, 2, panBytes, 0, panBytes.length);
                pan = HexUtil.toHex(panBytes).substring(0, numberOfDigits);

                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(message, 12, expiryDateBytes, 0, expiryDateBytes.length);
                expiryDate = HexUtil.toHex(expiryDateBytes);

                byte[] encWorkingKeyBytes = new byte[16];
                System.arraycopy(message, 14, encWorkingKeyBytes, 0, encWorkingKeyBytes.length);
                encWorkingKey = HexUtil.toHex(encWorkingKeyBytes);

                byte[] ksnBytes = new byte[16];
                System.arraycopy(message, 30, ksnBytes, 0, ksnBytes.length);
                ksn = HexUtil.toHex(ksnBytes);

                track2Length = "" + (message[46] & 0xff);
                track3Length = "" + (message[47] & 0xff);

                byte[] encTrack2Bytes = new byte[40];
                System.arraycopy(message, 48, encTrack2Bytes, 0, encTrack2Bytes.length);
                encTrack2 = HexUtil.toHex(encTrack2Bytes);

                byte[] encTrack3Bytes = new byte[104];
                System.arraycopy(message, 88, encTrack3Bytes, 0, encTrack3Bytes.length);
                encTrack3 = HexUtil.toHex(encTrack3Bytes);

                if (message.length >= 194) {
                    byte[] serviceCodeBytes = new byte[2];
                    System.arraycopy(message, 192, serviceCodeBytes, 0, serviceCodeBytes.length);
                    serviceCode = HexUtil.toHex(serviceCodeBytes).substring(0, 3);
                }
            } else if (message[0] == 0x60) {
                // Record with an encrypted body: bytes 5-6 form a bitmask of the fields present in
                // it.
                formatId = "" + HexUtil.toHexByte(message[0]);
                int numberOfDigits = (message[1] & 0xff);

                String ksnDigits = "" + numberOfDigits;

                int encRecordInfo = ((message[5] & 0xff) << 8) | (message[6] & 0xff);
                // The body runs from byte 7 to the byte before the last. It is decrypted with a
                // 24-byte key built by XORing matching entries of paired four-byte keyShare arrays
                // held in other classes.
                byte[] encRecordSection = new byte[message.length - 8];
                System.arraycopy(message, 7, encRecordSection, 0, encRecordSection.length);

                // decryption key assembled from shares held by several classes
                byte[] decRecordSection = CryptoUtil.decryptData(encRecordSection,
                        new byte[]{(byte) (Command.keyShare[0] ^ EmvSwipeController.keyShare[0]),
                                (byte) (Command.keyShare[1] ^ EmvSwipeController.keyShare[1]),
                                (byte) (Command.keyShare[2] ^ EmvSwipeController.keyShare[2]),
                                (byte) (Command.keyShare[3] ^ EmvSwipeController.keyShare[3]),
                                (byte) (HexUtil.keyShare[0] ^ KeyShareStore.keyShare[0]),
                                (byte) (HexUtil.keyShare[1] ^ KeyShareStore.keyShare[1]),
                                (byte) (HexUtil.keyShare[2] ^ KeyShareStore.keyShare[2]),
                                (byte) (HexUtil.keyShare[3] ^ KeyShareStore.keyShare[3]),
                                (byte) (Crc.keyShare[0] ^ KeyShareTable.keyShare[0]),
                                (byte) (Crc.keyShare[1] ^ KeyShareTable.keyShare[1]),
                                (byte) (Crc.keyShare[2] ^ KeyShareTable.keyShare[2]),
                                (byte) (Crc.keyShare[3] ^ KeyShareTable.keyShare[3]),
                                (byte) (KeyShareSource.keyShare[0] ^ DebugLog.keyShare[0]),
                                (byte) (KeyShareSource.keyShare[1] ^ DebugLog.keyShare[1]),
                                (byte) (KeyShareSource.keyShare[2] ^ DebugLog.keyShare[2]),
                                (byte) (KeyShareSource.keyShare[3] ^ DebugLog.keyShare[3]),
                                (byte) (KeyShareBank.keyShare[0] ^ KeyShareVault.keyShare[0]),
                                (byte) (KeyShareBank.keyShare[1] ^ KeyShareVault.keyShare[1]),
                                (byte) (KeyShareBank.keyShare[2] ^ KeyShareVault.keyShare[2]),
                                (byte) (KeyShareBank.keyShare[3] ^ KeyShareVault.keyShare[3]),
                                (byte) (ResponseParser.expectedBytes[0] ^ KeyShareList.keyShare[0]),
                                (byte) (ResponseParser.expectedBytes[1] ^ KeyShareList.keyShare[1]),
                                (byte) (ResponseParser.expectedBytes[2] ^ KeyShareList.keyShare[2]),
                                (byte) (ResponseParser.expectedBytes[3] ^ KeyShareList.keyShare[3])});

                // The decrypted body ends in a CRC8 over the rest. On a mismatch the error is
                // reported and the constructor returns with the remaining fields empty; the
                // check-card branch still delivers the table.
                byte[] crcMessage = new byte[decRecordSection.length - 1];
                System.arraycopy(decRecordSection, 0, crcMessage, 0, crcMessage.length);
                int estimatedCRC = Crc.crc8(crcMessage);
                byte extractedCRC = decRecordSection[decRecordSection.length - 1];
                if (estimatedCRC != extractedCRC) {
                    callback.reportError(ErrorCode.CRC_ERROR, "");
                    return;
                }

                int encRecordPointer = 0;

                int keypadEntryCount = 0;
                boolean accountSelected = true;
                // Bit 0x8000 adds a two-byte header: its top three bits give keypadEntryCount,
                // which selects the track 2 size below, and bit 0x10 gives accountSelected.
                if ((encRecordInfo & 0x8000) != 0) {
                    int pkTypeInfo = ((decRecordSection[encRecordPointer] & 0xff) << 8) | (decRecordSection[1] & 0xff);
                    encRecordPointer = 2;
                    keypadEntryCount = (pkTypeInfo >>> 13) & 0x7;
                    accountSelected = (pkTypeInfo & 0x10) != 0;
                }

                // Each set bit adds its field in the order tested, moving encRecordPointer. Mask
                // 0x6100 puts the PAN digit count at 0, prefix at 1-3, suffix at 4-5, expiry at
                // 6-7, the track 2 length at 8 and its 40 bytes at 9-48.
                if ((encRecordInfo & 0x4000) != 0) {
                    int numDigits = decRecordSection[encRecordPointer++] & 0xff;

                    byte[] prefixBytes = new byte[3];
                    System.arraycopy(decRecordSection, encRecordPointer, prefixBytes, 0, prefixBytes.length);
                    String prefix = HexUtil.toHex(prefixBytes);
                    // A prefix ending in ff is cut to four hex digits, so the masked PAN keeps a
                    // four-digit prefix.
                    if (prefix.endsWith("ff")) {
                        prefix = prefix.substring(0, 4);
                    }

                    byte[] suffixBytes = new byte[2];
                    System.arraycopy(decRecordSection, encRecordPointer + 3, suffixBytes, 0, suffixBytes.length);
                    String suffix = HexUtil.toHex(suffixBytes);

                    maskedPan = prefix;
                    for (int i = 0; i < numDigits - prefix.length() - suffix.length(); i++) {
                        maskedPan += "X";
                    }
                    maskedPan += suffix;

                    // Moves past the three prefix bytes and two suffix bytes; the digit-count byte
                    // was already passed.
                    encRecordPointer += 5;
                }

                if ((encRecordInfo & 0x2000) != 0) {
                    byte[] expiryDateBytes = new byte[2];
                    System.arraycopy(decRecordSection, encRecordPointer, expiryDateBytes, 0, expiryDateBytes.length);
                    expiryDate = HexUtil.toHex(expiryDateBytes);
                    encRecordPointer += 2;
                }

                if ((encRecordInfo & 0x1000) != 0) {
                    byte[] nameBytes = new byte[26];
                    System.arraycopy(decRecordSection, encRecordPointer, nameBytes, 0, nameBytes.length);
                    cardholderName = new String(nameBytes);
                    encRecordPointer += nameBytes.length;
                }

                if ((encRecordInfo & 0x0800) != 0) {
                    byte[] serviceCodeBytes = new byte[2];
                    System.arraycopy(decRecordSection, encRecordPointer, serviceCodeBytes, 0, serviceCodeBytes.length);
                    serviceCode = HexUtil.toHex(serviceCodeBytes);
                    serviceCode = serviceCode.substring(0, 3);
                    encRecordPointer += serviceCodeBytes.length;
                }

                if ((encRecordInfo & 0x0400) != 0) {
                    int numPanDigits = decRecordSection[encRecordPointer] & 0xff;
                    // Odd digit counts round up: 15 digits read 8 bytes, whose 16 hex digits are
                    // cut to 15.
                    byte[] ksnBytes = new byte[(int) Math.ceil(numPanDigits / 2.0)];
                    System.arraycopy(decRecordSection, encRecordPointer + 1, ksnBytes, 0, ksnBytes.length);
                    ksn = HexUtil.toHex(ksnBytes).substring(0, numPanDigits);
                    encRecordPointer += ksnBytes.length + 1;
                }

                // encTrack1
                if ((encRecordInfo & 0x0200) != 0) {
                    // Each track block is a length byte followed by a fixed-size encrypted block;
                    // an absent track reports length 0.
                    track1Length = "" + (decRecordSection[encRecordPointer] & 0xff);
                    byte[] encTrack1Bytes = new byte[80];
                    System.arraycopy(decRecordSection, encRecordPointer + 1, encTrack1Bytes, 0, encTrack1Bytes.length);
                    encTrack1 = HexUtil.toHex(encTrack1Bytes);
                    encRecordPointer += encTrack1Bytes.length + 1;
                } else {
                    track1Length = "0";
                }

                if ((encRecordInfo & 0x0100) != 0) {
                    track2Length = "" + (decRecordSection[encRecordPointer] & 0xff);
                    int length = 40;
                    // Two keypad entries, taken from the header, enlarge the track 2 block to 48
                    // bytes.
                    if (keypadEntryCount == 2) {
                        length = 48;
                    }
                    byte[] encTrack2Bytes = new byte[length];
                    System.arraycopy(decRecordSection, encRecordPointer + 1, encTrack2Bytes, 0, encTrack2Bytes.length);
                    encTrack2 = HexUtil.toHex(encTrack2Bytes);
                    encRecordPointer += encTrack2Bytes.length + 1;
                } else {
                    track2Length = "0";
                }

                if ((encRecordInfo & 0x0080) != 0) {
                    track3Length = "" + (decRecordSection[encRecordPointer] & 0xff);
                    byte[] encTrack3Bytes = new byte[112];
                    System.arraycopy(decRecordSection, encRecordPointer + 1, encTrack3Bytes, 0, encTrack3Bytes.length);
                    encTrack3 = HexUtil.toHex(encTrack3Bytes);
                    encRecordPointer += encTrack3Bytes.length + 1;
                } else {
                    track3Length = "0";
                }

                // Full PAN: a digit count, then ten bytes cut to that count.
                if ((encRecordInfo & 0x0040) != 0) {
                    int numPanDigits = decRecordSection[encRecordPointer] & 0xff;
                    byte[] panBytes = new byte[10];
                    System.arraycopy(decRecordSection, encRecordPointer + 1, panBytes, 0, panBytes.length);
                    pan = HexUtil.toHex(panBytes).substring(0, numPanDigits);
                }
            } else if (message[0] == (byte) 0x61) {
                formatId = "" + HexUtil.toHexByte(message[0]);

                // Byte 1 gives the length of the TLV data starting at byte 2. The parsed table
                // supplies maskedPAN, decoded from hex to characters, plus finalMessage and
                // serviceCode.
                byte[] dataBytes = new byte[message[1] & 0xff];
                System.arraycopy(message, 2, dataBytes, 0, dataBytes.length);
                Hashtable<String, String> hashtable = EmvSwipeController.parseTlv(HexUtil.toHex(dataBytes));

                maskedPan = new String(HexUtil.fromHex(hashtable.get("maskedPAN")));
                finalMessage = hashtable.get("finalMessage");
                serviceCode = hashtable.get("serviceCode");
            } else if (message[0] == 0x64) {
                // Digit count at 1, prefix 2-4, suffix 5-6, expiry 7-8, random number 9-16,
                // 16-byte KSN 17-32, lengths at 33 and 34, and encTrack2 35-58 and encTrack3
                // 59-114 as hex. The service code at 115-116 and the full PAN at 117-126 are read
                // only when the record reaches 117 or 127 bytes.
                formatId = "" + HexUtil.toHexByte(message[0]);
                int numberOfDigits = (message[1] & 0xff);

                byte[] prefixBytes = new byte[3];
                System.arraycopy(message, 2, prefixBytes, 0, prefixBytes.length);
                String prefix = HexUtil.toHex(prefixBytes);

                byte[] suffixBytes = new byte[2];
                System.arraycopy(message, 5, suffixBytes, 0, suffixBytes.length);
                String suffix = HexUtil.toHex(suffixBytes);

                maskedPan = prefix;
                for (int i = 0; i < numberOfDigits - prefix.length() - suffix.length(); i++) {
                    maskedPan += "X";
                }
                maskedPan += suffix;

                byte[] expiryDateBytes = new byte[2];
                System.arraycopy(message, 7, expiryDateBytes, 0, expiryDateBytes.length);
                expiryDate = HexUtil.toHex(expiryDateBytes);

                byte[] randomNumberBytes = new byte[8];
                System.arraycopy(message, 9, randomNumberBytes, 0, randomNumberBytes.length);
                randomNumber = HexUtil.toHex(randomNumberBytes);

                byte[] ksnBytes = new byte[16];
                System.arraycopy(message, 17, ksnBytes, 0, ksnBytes.length);
                ksn = HexUtil.toHex(ksnBytes);

                track2Length = "" + (message[33] & 0xff);
                track3Length = "" + (message[34] & 0xff);

                byte[] encTrack2Bytes = new byte[24];
                System.arraycopy(message, 35, encTrack2Bytes, 0, encTrack2Bytes.length);
                encTrack2 = HexUtil.toHex(encTrack2Bytes);

                byte[] encTrack3Bytes = new byte[56];
                System.arraycopy(message, 59, encTrack3Bytes, 0, encTrack3Bytes.length);
                encTrack3 = HexUtil.toHex(encTrack3Bytes);

                if (message.length >= 117) {
                    byte[] serviceCodeBytes = new byte[2];
                    System.arraycopy(message, 115, serviceCodeBytes, 0, serviceCodeBytes.length);
                    serviceCode = HexUtil.toHex(serviceCodeBytes).substring(0, 3);
                }

                if (message.length >= 127) {
                    byte[] panBytes = new byte[10];
                    System.arraycopy(message, 117, panBytes, 0, panBytes.length);
                    pan = HexUtil.toHex(panBytes).substring(0, numberOfDigits);
                }
            }
        }

        /**
         * Copies every field into the table, plus an empty mac entry, and logs every field except
         * pan and mac to DebugLog.
         */
        private Hashtable<String, String> toHashtable() {
            Hashtable<String, String> hash = new Hashtable<String, String>();
            hash.put("formatID", formatId);
            hash.put("maskedPAN", maskedPan);
            hash.put("pan", pan);
            hash.put("expiryDate", expiryDate);
            hash.put("cardholderName", cardholderName);
            hash.put("ksn", ksn);
            hash.put("serviceCode", serviceCode);
            hash.put("track1Length", track1Length);
            hash.put("track2Length", track2Length);
            hash.put("track3Length", track3Length);
            hash.put("encTracks", encTracks);
            hash.put("encTrack1", encTrack1);
            hash.put("encTrack2", encTrack2);
            hash.put("encTrack3", encTrack3);
            hash.put("partialTrack", partialTrack);
            hash.put("finalMessage", finalMessage);

            hash.put("randomNumber", randomNumber);
            hash.put("encWorkingKey", encWorkingKey);
            hash.put("mac", "");

            String s = "";
            s += "formatID: " + formatId + "\n";
            s += "maskedPAN: " + maskedPan + "\n";
            s += "expiryDate: " + expiryDate + "\n";
            s += "cardHolderName: " + cardholderName + "\n";
            s += "ksn: " + ksn + "\n";
            s += "serviceCode: " + serviceCode + "\n";
            s += "track1Length: " + track1Length + "\n";
            s += "track2Length: " + track2Length + "\n";
            s += "track3Length: " + track3Length + "\n";
            s += "encTracks: " + encTracks + "\n";
            s += "encTrack1: " + encTrack1 + "\n";
            s += "encTrack2: " + encTrack2 + "\n";
            s += "encTrack3: " + encTrack3 + "\n";
            s += "partialTrack: " + partialTrack + "\n";
            s += "finalMessage: " + finalMessage + "\n";
            s += "randomNumber: " + randomNumber + "\n";
            s += "encWorkingKey: " + encWorkingKey + "\n";

            DebugLog.log(s);
            return hash;
        }
    }
}
