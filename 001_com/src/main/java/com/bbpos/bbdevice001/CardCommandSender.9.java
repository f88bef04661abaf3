package com.bbpos.bbdevice001;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Sends terminal-setting, raw TLV, Wi-Fi and LED commands to the device, each on a new thread. All
 * state is static, so every instance shares one link, one pending command and one loaded tag
 * table.
 */
class CardCommandSender {
    private static DeviceCallback listener;
    private static CommLink commLink;
    private static Command lastCommand;
    private static int sequenceNumber;
    private static boolean tagsLoaded = false;
    private static Hashtable<Integer, String> errorMessages;
    private static String[] extraValues;

    /**
     * Sends one TLV that sets a terminal value. The call returns at once. Results and errors
     * arrive only through the listener, from a new thread.
     */
    protected void updateTerminalSetting(final String tlv) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";
                if (CardCommandSender.commLink == null) {
                    listener.reportError(DeviceCallback.ErrorType.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                // On an audio link the audio path is started on first use. If it still is not up,
                // the request ends with no callback. The repeated delegate check means a delegate
                // set meanwhile takes over instead.
                if ((CardCommandSender.commLink.getConnectionMode() == DeviceCallback.ConnectionMode.AUDIO) && !CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                    CardCommandSender.commLink.initializeAudio();
                    if (!CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                        return;
                    }
                }
                // With a delegate controller present, the raw TLV is passed on unchecked. None of
                // the checks below apply to it.
                if (DeviceCallback.delegateController != null) {
                    DeviceCallback.delegateController.updateTerminalSetting(tlv);
                    return;
                }

                if (!HexUtils.isHexString(tlv)) {
                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                // Exactly one tag is accepted. More than one is an input error. None parsed is
                // reported as a terminal-setting status, not as an error.
                Hashtable<String, String> tagValuePairs = NfcOperationParser.parseTlv(tlv);
                if (tagValuePairs.size() > 1) {
                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Multiple TLV");
                    return;
                } else if (tagValuePairs.size() == 0) {
                    listener.reportTerminalSettingStatus(DeviceCallback.TerminalSettingStatus.INVALID_TLV_FORMAT);
                    return;
                }

                // The keys are sorted so the checks run in a fixed order. With the single-tag rule
                // above, this loop runs once.
                Object[] tags = tagValuePairs.keySet().toArray();
                Arrays.sort(tags);
                for (Object tag : tags) {
                    int tag_value = 0;
                    // A tag that is not hex is reported but does not stop the loop. tag_value
                    // stays 0, so unless the name is on the list below, the range check rejects it
                    // as not allowed.
                    try {
                        tag_value = Integer.parseInt((String) tag, 16);
                    } catch (Exception e) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                    }
                    // Allowed tags; check the length of those with a fixed size
                    if (((String) tag).equalsIgnoreCase("9F01") || ((String) tag).equalsIgnoreCase("9F1A") || ((String) tag).equalsIgnoreCase("5F2A") || ((String) tag).equalsIgnoreCase("5F36") || ((String) tag).equalsIgnoreCase("9F4E")
                            || ((String) tag).equalsIgnoreCase("9F16") || ((String) tag).equalsIgnoreCase("9F1C") || ((String) tag).equalsIgnoreCase("DF8238") || ((String) tag).equalsIgnoreCase("DF8272")
                            || ((String) tag).equalsIgnoreCase("DF8273") || ((String) tag).equalsIgnoreCase("DF8274") || ((String) tag).equalsIgnoreCase("DF8275") || ((String) tag).equalsIgnoreCase("DF8276")
                            || ((String) tag).equalsIgnoreCase("DF8277") || ((String) tag).equalsIgnoreCase("DF8367") || ((String) tag).equalsIgnoreCase("DF8370") || ((String) tag).equalsIgnoreCase("DF837B")

                            || ((String) tag).equalsIgnoreCase("DFDF02") || ((String) tag).equalsIgnoreCase("DFDF05") || ((String) tag).equalsIgnoreCase("DFDF45") || ((String) tag).equalsIgnoreCase("DFDF46")) {
                        String value = tagValuePairs.get(tag);
                        if (((String) tag).equalsIgnoreCase("9F01")) {
                            // The parsed value is a hex string, so its length is twice the byte
                            // count. The 12 characters here are the 6 bytes named in the message.
                            if (value.length() != 12) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 9F01 is not equal to 6");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F1A")) {
                            if (value.length() != 4) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 9F1A is not equal to 2");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("5F2A")) {
                            if (value.length() != 4) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 5F2A is not equal to 2");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("5F36")) {
                            if (value.length() != 2) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 5F36 is not equal to 1");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F4E")) {
                            // no limit
                        } else if (((String) tag).equalsIgnoreCase("9F16")) {
                            // 30 hex characters, or 15 bytes.
                            if (value.length() != 30) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 9F16 is not equal to 15");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("9F1C")) {
                            // 16 hex characters, or 8 bytes.
                            if (value.length() != 16) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of 9F1C is not equal to 8");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF8367")) {
                            if (value.length() != 2) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of DF8367 is not equal to 1");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF8370")) {
                            // 1 or 4 bytes, so 2 or 8 hex characters. No other size is accepted.
                            if (value.length() != 2 && value.length() != 8) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of DF8370 is not equal to 1 or 4");
                                return;
                            }
                        } else if (((String) tag).equalsIgnoreCase("DF837B")) {
                            if (value.length() != 2) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "The length of DF837B is not equal to 1");
                                return;
                            }
                        }
                    } else if (tag_value < 0xDF8400 || tag_value > 0xDF847F) {
                        // Any other tag must lie in DF8400..DF847F
                        listener.reportTerminalSettingStatus(DeviceCallback.TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS);
                        return;
                    }
                }

                // The frame is "E0", then the byte length, then the original TLV text. For
                // example, a 9F1A TLV "9F1A020840" is 5 bytes and gets the length of 5.
                command += "E0";
                command += HexUtils.encodeLength(tlv.length() / 2);
                command += tlv;

                // The sequence counter is reset before lastCommand is replaced, so the new command
                // starts from zero.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }

    /**
     * Sends caller-built TLV data as a terminal-setting command. The data is only checked for hex,
     * not per tag. A delegate controller cannot take this command.
     */
    protected void sendHexCommand(final String hexData) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";

                if (CardCommandSender.commLink == null) {
                    listener.reportError(DeviceCallback.ErrorType.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getConnectionMode() == DeviceCallback.ConnectionMode.AUDIO) && !CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                    CardCommandSender.commLink.initializeAudio();
                    if (!CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegateController != null) {
                    listener.reportError(DeviceCallback.ErrorType.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (!HexUtils.isHexString(hexData)) {
                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                Hashtable<String, String> tagValuePairs = NfcOperationParser.parseTlv(hexData);
                // Several TLVs are wrapped in "E1" and a single one in "E0". Data that parses to
                // no TLV at all also goes out as "E0".
                if (tagValuePairs.size() > 1) {
                    command += "E1";
                    // Two hex characters per byte, so the length is half the string length.
                    command += HexUtils.encodeLength(hexData.length() / 2);
                    command += hexData;
                } else {
                    command += "E0";
                    command += HexUtils.encodeLength(hexData.length() / 2);
                    command += hexData;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_SETTING, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }

    /**
     * Builds Wi-Fi TLVs from the "ssid", "password", "url" and "portNumber" keys and sends them
     * through sendHexCommand. Absent keys are skipped. Any bad value stops the whole request
     * before anything is sent.
     */
    protected void updateWiFiSettings(final Hashtable<String, String> wifiSettings) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";

                if (CardCommandSender.commLink == null) {
                    listener.reportError(DeviceCallback.ErrorType.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getConnectionMode() == DeviceCallback.ConnectionMode.AUDIO) && !CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                    CardCommandSender.commLink.initializeAudio();
                    if (!CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegateController != null) {
                    listener.reportError(DeviceCallback.ErrorType.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (wifiSettings.containsKey("ssid")) {
                    // The limits count characters of the input string, before conversion to hex.
                    if (wifiSettings.get("ssid").length() <= 0) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("ssid").length() >= 64) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"ssid\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    // Tag DF8209
                    String tag = "DF8209";

                    // Converted to hex text so the TLV length below is its byte count.
                    String value = HexUtils.stringToHex(wifiSettings.get("ssid"));

                    command += tag;
                    command += HexUtils.encodeLength(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("password")) {
                    // A password of zero characters is accepted and sent as an empty TLV. An ssid
                    // or url must not be empty.
                    if (wifiSettings.get("password").length() < 0) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("password").length() >= 64) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"password\". Length should be larger than or equal to 0 and smaller than 64");
                        return;
                    }

                    // Tag DF820A
                    String tag = "DF820A";

                    String value = HexUtils.stringToHex(wifiSettings.get("password"));

                    command += tag;
                    command += HexUtils.encodeLength(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("url")) {
                    if (wifiSettings.get("url").length() <= 0) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                        return;
                    } else if (wifiSettings.get("url").length() >= 64) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"url\". Length should be larger than 0 and smaller than 64");
                        return;
                    }

                    // Tag DF8214
                    String tag = "DF8214";

                    String value = HexUtils.stringToHex(wifiSettings.get("url"));

                    command += tag;
                    command += HexUtils.encodeLength(value.length() / 2);
                    command += value;
                }

                if (wifiSettings.containsKey("portNumber")) {
                    int value = 0;
                    try {
                        // Text that is not a decimal integer lands in the catch below and ends the
                        // request.
                        value = Integer.parseInt(wifiSettings.get("portNumber"));

                        if (value < 0) {
                            listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                            return;
                        } else if (value >= 65536) {
                            listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid length \"portNumber\". Port number should be larger than or equal to 0 and smaller than 65536");
                            return;
                        }
                    } catch (Exception e) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "Invalid \"portNumber\"");
                        return;
                    }

                    // Tag DF8212
                    String tag = "DF8212";

                    // Port number in little-endian byte order
                    byte[] temp = ByteBuffer.allocate(4).putInt(value).array();
                    // ByteBuffer writes big-endian, so the bytes are read back in reverse. For
                    // example, port 8080 is 0x00001F90 and becomes "901F0000". The value is always
                    // 4 bytes.
                    String hexValue = HexUtils.byteToHex(temp[3]) + HexUtils.byteToHex(temp[2]) + HexUtils.byteToHex(temp[1]) + HexUtils.byteToHex(temp[0]);

                    command += tag;
                    command += HexUtils.encodeLength(hexValue.length() / 2);
                    command += hexValue;
                }

                // No recognised key means nothing to send. This is an input error, not an empty
                // command.
                if (command.equalsIgnoreCase("")) {
                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                    return;
                }

                // This starts another thread, which repeats the link checks. Two or more settings
                // make several TLVs, so that command goes out with "E1".
                sendHexCommand(command);
            }
        });
        thread.start();
    }


    private static int[] tagKeys;
    private static String[] entryIds;
    private static String[] entryNumbers;
    private static String[] entryValues;
    private static int readIndex;
    private static int payloadIndex;

    /**
     * Validates and stores a tag table keyed by integer entry id, then starts sending records with
     * sendRecord. Each value is an array: a 2-character type, a 14-character entry number, a hex
     * value, and for type "15" only, any further hex values.
     */
    protected void loadTagTable(final Hashtable<Integer, String[]> tagValuePairs) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (CardCommandSender.commLink == null) {
                    listener.reportError(DeviceCallback.ErrorType.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getConnectionMode() == DeviceCallback.ConnectionMode.AUDIO) && !CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                    CardCommandSender.commLink.initializeAudio();
                    if (!CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegateController != null) {
                    DeviceCallback.delegateController.loadTagTable(tagValuePairs);
                    return;
                }

                // A null or empty table is rejected before anything is stored. Earlier table state
                // is kept.
                if (tagValuePairs == null || tagValuePairs.size() == 0) {
                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                    return;
                }

                List<String> aidList = new ArrayList<String>();
                List<String> signedDynamicDataEntryNumberList = new ArrayList<String>();
                List<String> signedDynamicDataEntryValueList = new ArrayList<String>();

                Object[] tagEntryIds = tagValuePairs.keySet().toArray();
                // The keys are sorted so that tagKeys and the three entry arrays share one
                // ascending index.
                Arrays.sort(tagEntryIds);
                for (int i = 0; i < tagEntryIds.length; i++) {
                    String[] tagNumberValuePair = tagValuePairs.get(tagEntryIds[i]);
                    if (tagNumberValuePair == null || tagNumberValuePair.length < 3) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    // Only type "15" may have more than three elements. Any other type must have
                    // exactly three.
                    if (!tagNumberValuePair[0].equalsIgnoreCase("15") && tagNumberValuePair.length != 3) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    for (int j = 0; j < tagNumberValuePair.length; j++) {
                        if (tagNumberValuePair[j] == null || tagNumberValuePair[j].length() == 0) {
                            listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                            return;
                        }
                    }

                    if (tagNumberValuePair[0].length() != 2) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    if (tagNumberValuePair[1].length() != 14) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    if (!HexUtils.isHexString(tagNumberValuePair[2])) {
                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                        return;
                    }

                    aidList.add(tagNumberValuePair[0]);
                    signedDynamicDataEntryNumberList.add(tagNumberValuePair[1]);
                    signedDynamicDataEntryValueList.add(tagNumberValuePair[2]);
                    // Entries of type "15" may carry extra hex values after the first three
                    if (tagNumberValuePair[0].equalsIgnoreCase("15")) {
                        // extraValues holds the extras of the last type "15" entry in key order.
                        // An earlier "15" entry's extras are overwritten.
                        extraValues = new String[tagNumberValuePair.length - 3];
                        for (int k = 0; k < extraValues.length; k++) {
                            if (!HexUtils.isHexString(tagNumberValuePair[k + 3])) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            extraValues[k] = tagNumberValuePair[k + 3];
                        }
                    }
                }

                // The table state is rebuilt only after every entry has passed. A failure above
                // leaves the earlier table in place.
                readIndex = 0;
                payloadIndex = 0;

                // Every sorted key added one value or ended the method, so this size equals the
                // number of keys.
                tagKeys = new int[signedDynamicDataEntryValueList.size()];
                for (int i = 0; i < tagEntryIds.length; i++) {
                    tagKeys[i] = (Integer) tagEntryIds[i];
                }
                entryIds = new String[aidList.size()];
                for (int i = 0; i < aidList.size(); i++) {
                    entryIds[i] = aidList.get(i);
                }
                entryNumbers = new String[signedDynamicDataEntryNumberList.size()];
                for (int i = 0; i < signedDynamicDataEntryNumberList.size(); i++) {
                    entryNumbers[i] = signedDynamicDataEntryNumberList.get(i);
                }
                entryValues = new String[signedDynamicDataEntryValueList.size()];
                for (int i = 0; i < signedDynamicDataEntryValueList.size(); i++) {
                    entryValues[i] = signedDynamicDataEntryValueList.get(i);
                }

                // Error messages from the previous load are dropped before the first record goes
                // out.
                errorMessages = new Hashtable<Integer, String>();
                sendRecord();

                // This is set only after sendRecord returns. It stays false if an earlier run
                // returned on bad input.
                tagsLoaded = true;
            }
        });
        thread.start();
    }

    /**
     * Builds an LED command: an optional duration TLV, then one "E5" group per "ledIndexN" key.
     * With a null table, an empty payload is sent.
     */
    protected void controlLED(final Hashtable<String, Object> paramTable) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String command = "";
                if (CardCommandSender.commLink == null) {
                    listener.reportError(DeviceCallback.ErrorType.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }
                if ((CardCommandSender.commLink.getConnectionMode() == DeviceCallback.ConnectionMode.AUDIO) && !CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                    CardCommandSender.commLink.initializeAudio();
                    if (!CardCommandSender.commLink.audioInitialized && DeviceCallback.delegateController == null) {
                        return;
                    }
                }
                if (DeviceCallback.delegateController != null) {
                    listener.reportError(DeviceCallback.ErrorType.CMD_NOT_SUPPORT, "");
                    return;
                }

                int ledNum = 0;

                try {
                    if (paramTable != null) {
                        // The "duration" key is required, but a null value for it simply omits the
                        // duration TLV.
                        if (!paramTable.containsKey("duration")) {
                            listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                            return;
                        }

                        // Tag
                        String tag = "DF8616";

                        // Duration
                        Object duration = paramTable.get("duration");
                        if (duration != null) {
                            String tempData = HexUtils.buildTlv(duration, tag);
                            if (tempData == null) {
                                listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                return;
                            }
                            command += tempData;
                        }

                        // LED index
                        Object[] paramKeys = paramTable.keySet().toArray();
                        // Keys are sorted as strings, so "ledIndex10" comes before "ledIndex2" in
                        // the output.
                        Arrays.sort(paramKeys);
                        for (Object paramKey : paramKeys) {
                            String subParamKey = ((String) paramKey);
                            if (subParamKey.startsWith("ledIndex")) {
                                ledNum++;

                                @SuppressWarnings("unchecked")
                                Hashtable<String, Object> ledParams = (Hashtable<String, Object>) paramTable.get(subParamKey);

                                // "mode" is required for each LED. The flash intervals are
                                // optional.
                                if (!ledParams.containsKey("mode")) {
                                    listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                    return;
                                }

                                String tlvData = "";

                                // Tag
                                tag = "DF8614";

                                // Index
                                Integer index = Integer.parseInt((((String) paramKey).substring(8))) - 1;
                                if (index != null) {
                                    String tempData = HexUtils.buildTlv(index, tag);
                                    if (tempData == null) {
                                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8615";

                                // Mode
                                Object mode = ledParams.get("mode");
                                if (mode != null) {
                                    String tempData = HexUtils.buildTlv(mode, tag);
                                    if (tempData == null) {
                                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8617";

                                // FlashOnInterval
                                Object flashOnInterval = ledParams.get("flashOnInterval");
                                if (flashOnInterval != null) {
                                    String tempData = HexUtils.buildTlv(flashOnInterval, tag);
                                    if (tempData == null) {
                                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Tag
                                tag = "DF8618";

                                // FlashOffInterval
                                Object flashOffInterval = ledParams.get("flashOffInterval");
                                if (flashOffInterval != null) {
                                    String tempData = HexUtils.buildTlv(flashOffInterval, tag);
                                    if (tempData == null) {
                                        listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                                        return;
                                    }
                                    tlvData += tempData;
                                }

                                // Each LED's index, mode and interval TLVs are grouped in one "E5"
                                // TLV that carries their total byte length.
                                String tag2 = "E5";
                                command += tag2;
                                command += HexUtils.encodeLength(tlvData.length() / 2);
                                command += tlvData;
                            }
                        }

                        // A table with a duration but no LED entry is rejected.
                        if (ledNum == 0) {
                            listener.reportError(DeviceCallback.ErrorType.INPUT_INVALID, "");
                            return;
                        }
                    }
                } catch (Exception e) {
                }

                // The sequence counter is reset before lastCommand is replaced, as for the other
                // commands.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CONTROL_LED, (byte) 0, (byte) 0, HexUtils.hexToBytes(command));

                commLink.send(lastCommand);
            }
        });
        thread.start();
    }

}
