package com.bbpos.bbdevice001;
import java.util.Hashtable;

import com.bbpos.bbdevice001.DeviceCallback.CommLinkType;
import com.bbpos.bbdevice001.DeviceCallback.ErrorCode;

/**
 * Builds device commands from caller input and sends them over the shared comm link. All state is
 * static, so every instance shares one listener, link, last command and sequence number. listener
 * must be set before any method runs, because even the first failure path calls it.
 */
class CardCommandSender {
    private static DeviceCallback listener;

    private static Command lastCommand;
    private static CommLink commLink;

    private static int sequenceNumber;

    /**
     * Runs on a new thread per call, so the caller returns at once and all outcomes arrive through
     * the listener. Calls are not serialized against each other, and concurrent calls all write
     * the same static lastCommand.
     */
    protected void setPrintParams(final Hashtable<String, Object> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                // On an audio link that isn't ready, one attempt is made to make it ready. If it
                // is still not ready and no unsupported handler has appeared, the method returns
                // without any callback to the listener.
                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                // This is checked after the audio readiness step because ensureReady may leave an
                // unsupported handler installed. In that case the command is refused rather than
                // sent.
                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // If neither key is present, checkData stays empty and the command is still sent
                // with an empty payload.
                String checkData = "";

                // Each value is encoded under its tag. A null from encodeField or any thrown
                // exception is reported as INPUT_INVALID before anything is sent.
                try {
                        Object value = data.get("numOfReceipt");
                        if (value != null) {
                            String dataStr = HexUtils.encodeField(value, "DF19");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        value = data.get("reprintTimeout");
                        if (value != null) {
                            String dataStr = HexUtils.encodeField(value, "DF62");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                } catch (Exception e) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // The sequence number is reset and lastCommand is recorded before send, so both
                // already describe this command by the time send is called.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_PRINT_PARAMS, (byte)0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void stopNfcDetection(final Hashtable<String, Object> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if(commLink == null)
                {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                // Same guard order as the other commands: link present, listener ready, audio link
                // readied, then the unsupported-handler refusal.
                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String checkData = "";

                try {
                    // An absent timeout key leaves the payload empty, and the command is still
                    // sent.
                    Object value = data.get("nfcCardRemovalTimeout");
                    if (value != null) {
                        String dataStr = HexUtils.encodeField(value, "DF60");
                        if (dataStr != null) {
                            checkData += dataStr;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                } catch (Exception e) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_NFC_TIMEOUT, (byte) 0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void powerDown() {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                // This command carries no payload, so only the readiness guards can stop it.
                lastCommand = new Command(CommandCode.POWER_DOWN, (byte)0, (byte)0, null);
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void enterStandbyMode() {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.ENTER_STANDBY, (byte)0, (byte)0, null);
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Unlike the other commands, this runs on the caller's thread, so the caller blocks during
     * ensureReady and send, and listener callbacks happen on that same thread.
     */
    protected void resetDevice() {
        if (commLink == null) {
            listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        if(commLink.getType() == CommLinkType.AUDIO) {
            if (!commLink.ready &&
                    DeviceCallback.unsupportedHandler == null) {
                commLink.ensureReady();

                if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                    return;
            }
        }

        if (DeviceCallback.unsupportedHandler != null) {
            listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        // The sequence number is reset here as for every other command, before lastCommand is
        // replaced and sent.
        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.RESET, (byte)0, (byte)0, null);
        commLink.send(lastCommand);
    }

    protected void loadCapk(final Capk capk) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (commLink == null) {
                        listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                        return;
                    }

                    if (!listener.isReady()) {
                        listener.reportNotReady();
                        return;
                    }

                    if(commLink.getType() == CommLinkType.AUDIO) {
                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                            commLink.ensureReady();

                            if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                                return;
                        }
                    }

                    // When an unsupported handler is installed, a CAPK is handed to it in
                    // formatted form instead of producing a CMD_NOT_SUPPORT error, and no format
                    // or checksum validation is done first.
                    if(DeviceCallback.unsupportedHandler != null)
                    {
                        DeviceCallback.unsupportedHandler.handle(CapkFormatter.format(capk));
                        return;
                    }

                    // Format is validated before the checksum is computed, so computeChecksum only
                    // ever sees a CAPK that passed isValidCapk.
                    if (!HexUtils.isValidCapk(capk)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK format error");
                        return;
                    }

                    // checksum is compared case-insensitively with the value in the CAPK. If
                    // capk.checksum is null, the comparison fails and the load is rejected, so a
                    // checksum is effectively required.
                    String checksum = HexUtils.computeChecksum(capk);
                    if (!checksum.equalsIgnoreCase(capk.checksum)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input. CAPK checksum error");
                        return;
                    }

                    String checkData = "";

                    // Each present CAPK field is encoded under its own tag in this fixed order. A
                    // null result from encodeField, or any exception, aborts the load with
                    // INPUT_INVALID and sends nothing.
                    try {
                        if (capk.checksum != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.checksum, "DF824F");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.exponent != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.exponent, "DF824D");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.index != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.index, "9F22");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.location != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.location, "DF824A");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.modulus != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.modulus, "DF824E");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.rid != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.rid, "DF824B");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if (capk.size != null) {
                            String dataStr = HexUtils.encodeField((Object) capk.size, "DF8250");
                            if (dataStr != null) {
                                checkData += dataStr;
                            } else {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                    } catch (Exception e) {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    // Only a CAPK that passed format, checksum and encoding checks reaches this
                    // point.
                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.LOAD_CAPK, (byte) 0, (byte) 0, HexUtils.hexToBytes(checkData));
                    commLink.send(lastCommand);
                }
            }).start();
    }

    protected void updateAID(final Hashtable<String, String> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String checkData = "";

                // appIndex is the only mandatory field. Without it nothing is sent, and because it
                // is appended first, every request that gets past it has a non-empty payload.
                if(data.containsKey("appIndex")) {
                    String appIndex = data.get("appIndex");
                    if(!HexUtils.isHexString(appIndex)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                        return;
                    }
                    // keep the last 8 hex digits, left-padded with zeros
                    if(appIndex.length() > 8)
                        appIndex = appIndex.substring(appIndex.length()-8);
                    // For example, appIndex "1A" becomes "0000001A", which is 4 bytes, so its
                    // length field is always lengthToHex(4).
                    while(appIndex.length() < 8)
                        appIndex = "0" + appIndex;
                    checkData += "DF837C" + HexUtils.lengthToHex(appIndex.length()/2) + appIndex;
                } else {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing appIndex");
                    return;
                }

                if(data.containsKey("aid")) {
                    String aid = data.get("aid");
                    // An empty aid is replaced by 16 bytes of FF rather than rejected. The
                    // replacement still goes through the hex check below.
                    if(aid == null || aid.equalsIgnoreCase("")) {
                        aid = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
                    }
                    if(!HexUtils.isHexString(aid)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (aid)");
                        return;
                    }
                    // Optional fields are appended only when their key is present, and always in
                    // this fixed order of tags, whatever order the caller filled the table in.
                    checkData += "9F06" + HexUtils.lengthToHex(aid.length()/2) + aid;
                }

                if(data.containsKey("appVersion")) {
                    String appVersion = data.get("appVersion");
                    if(!HexUtils.isHexString(appVersion)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (appVersion)");
                        return;
                    }
                    checkData += "9F09" + HexUtils.lengthToHex(appVersion.length()/2) + appVersion;
                }

                if(data.containsKey("terminalFloorLimit")) {
                    String terminalFloorLimit = data.get("terminalFloorLimit");
                    if(!HexUtils.isHexString(terminalFloorLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (terminalFloorLimit)");
                        return;
                    }
                    checkData += "9F1B" + HexUtils.lengthToHex(terminalFloorLimit.length()/2) + terminalFloorLimit;
                }

                if(data.containsKey("contactTACDefault")) {
                    String contactTACDefault = data.get("contactTACDefault");
                    if(!HexUtils.isHexString(contactTACDefault)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDefault)");
                        return;
                    }
                    checkData += "DF8120" + HexUtils.lengthToHex(contactTACDefault.length()/2) + contactTACDefault;
                }

                if(data.containsKey("contactTACDenial")) {
                    String contactTACDenial = data.get("contactTACDenial");
                    if(!HexUtils.isHexString(contactTACDenial)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACDenial)");
                        return;
                    }
                    checkData += "DF8121" + HexUtils.lengthToHex(contactTACDenial.length()/2) + contactTACDenial;
                }

                if(data.containsKey("contactTACOnline")) {
                    String contactTACOnline = data.get("contactTACOnline");
                    if(!HexUtils.isHexString(contactTACOnline)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactTACOnline)");
                        return;
                    }
                    checkData += "DF8122" + HexUtils.lengthToHex(contactTACOnline.length()/2) + contactTACOnline;
                }

                if(data.containsKey("defaultTDOL")) {
                    String defaultTDOL = data.get("defaultTDOL");
                    if(!HexUtils.isHexString(defaultTDOL)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultTDOL)");
                        return;
                    }
                    checkData += "97" + HexUtils.lengthToHex(defaultTDOL.length()/2) + defaultTDOL;
                }

                if(data.containsKey("defaultDDOL")) {
                    String defaultDDOL = data.get("defaultDDOL");
                    if(!HexUtils.isHexString(defaultDDOL)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (defaultDDOL)");
                        return;
                    }
                    checkData += "9F49" + HexUtils.lengthToHex(defaultDDOL.length()/2) + defaultDDOL;
                }

                if(data.containsKey("contactlessTransactionLimit")) {
                    String contactlessTransactionLimit = data.get("contactlessTransactionLimit");
                    if(!HexUtils.isHexString(contactlessTransactionLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimit)");
                        return;
                    }
                    checkData += "DF24" + HexUtils.lengthToHex(contactlessTransactionLimit.length()/2) + contactlessTransactionLimit;
                }

                if(data.containsKey("contactlessCVMRequiredLimit")) {
                    String contactlessCVMRequiredLimit = data.get("contactlessCVMRequiredLimit");
                    if(!HexUtils.isHexString(contactlessCVMRequiredLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessCVMRequiredLimit)");
                        return;
                    }
                    checkData += "DF26" + HexUtils.lengthToHex(contactlessCVMRequiredLimit.length()/2) + contactlessCVMRequiredLimit;
                }

                if(data.containsKey("contactlessFloorLimit")) {
                    String contactlessFloorLimit = data.get("contactlessFloorLimit");
                    if(!HexUtils.isHexString(contactlessFloorLimit)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessFloorLimit)");
                        return;
                    }
                    checkData += "DF23" + HexUtils.lengthToHex(contactlessFloorLimit.length()/2) + contactlessFloorLimit;
                }

                if(data.containsKey("contactlessTACDefault")) {
                    String contactlessTACDefault = data.get("contactlessTACDefault");
                    if(!HexUtils.isHexString(contactlessTACDefault)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDefault)");
                        return;
                    }
                    checkData += "DF20" + HexUtils.lengthToHex(contactlessTACDefault.length()/2) + contactlessTACDefault;
                }

                if(data.containsKey("contactlessTACDenial")) {
                    String contactlessTACDenial = data.get("contactlessTACDenial");
                    if(!HexUtils.isHexString(contactlessTACDenial)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACDenial)");
                        return;
                    }
                    checkData += "DF21" + HexUtils.lengthToHex(contactlessTACDenial.length()/2) + contactlessTACDenial;
                }

                if(data.containsKey("contactlessTACOnline")) {
                    String contactlessTACOnline = data.get("contactlessTACOnline");
                    if(!HexUtils.isHexString(contactlessTACOnline)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTACOnline)");
                        return;
                    }
                    checkData += "DF22" + HexUtils.lengthToHex(contactlessTACOnline.length()/2) + contactlessTACOnline;
                }

                if(data.containsKey("contactlessTransactionLimitODCV")) {
                    String contactlessTransactionLimitODCV = data.get("contactlessTransactionLimitODCV");
                    if(!HexUtils.isHexString(contactlessTransactionLimitODCV)) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (contactlessTransactionLimitODCV)");
                        return;
                    }
                    checkData += "DF25" + HexUtils.lengthToHex(contactlessTransactionLimitODCV.length()/2) + contactlessTransactionLimitODCV;
                }

                // An empty payload is rejected instead of being sent.
                if(checkData.equalsIgnoreCase("")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sendHexCommand(checkData);
            }
        }).start();
    }

    protected void updateGprsSettings(final Hashtable<String, String> data) {

        new Thread(new Runnable(){
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if(commLink.getType() == CommLinkType.AUDIO) {
                    if (!commLink.ready && DeviceCallback.unsupportedHandler == null) {
                        commLink.ensureReady();

                        if (!commLink.ready && DeviceCallback.unsupportedHandler == null)
                            return;
                    }
                }

                if (DeviceCallback.unsupportedHandler != null) {
                    listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // All four keys must be present before any length checks run, and a missing key
                // reports the first absent one in this order.
                if(!data.containsKey("operator")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"operator\"");
                    return;
                }

                if(!data.containsKey("apn")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"apn\"");
                    return;
                }

                if(!data.containsKey("username")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"username\"");
                    return;
                }

                if(!data.containsKey("password")) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Missing key \"password\"");
                    return;
                }

                String operator = data.get("operator");
                // A Hashtable cannot hold null values, so once containsKey has passed, get returns
                // a non-null string and length() is safe. Operator and apn must be 1 to 63
                // characters long.
                if(operator.length() <= 0) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if(operator.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"operator\". Length should be larger than 0 and smaller than 64");
                    return;
                }

                String apn = data.get("apn");
                if(apn.length() <= 0) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }
                if(apn.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"apn\". Length should be larger than 0 and smaller than 64");
                    return;
                }

                String username = data.get("username");
                // Username and password may be empty; only the upper bound of 63 characters is
                // enforced. This keeps every length byte within 0..64, so the byte cast never
                // wraps.
                if(username.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"username\". Length should be smaller than 64");
                    return;
                }

                String password = data.get("password");
                if(password.length() >= 64) {
                    listener.onError(ErrorCode.INPUT_INVALID, "Invalid length \"password\". Length should be smaller than 64");
                    return;
                }

                // The payload is built from the four settings in a fixed order: operator, apn,
                // username, then password.
                String checkData = "";

                // each value is prefixed with its length byte
                checkData += HexUtils.byteToHex((byte)(operator.length() + 1)) + "01";
                // Values are added as hex of their text, with two hex digits per character.
                checkData += HexUtils.stringToHex(operator);

                checkData += HexUtils.byteToHex((byte)(apn.length()));
                checkData += HexUtils.stringToHex(apn);

                checkData += HexUtils.byteToHex((byte)(username.length()));
                checkData += HexUtils.stringToHex(username);

                checkData += HexUtils.byteToHex((byte)(password.length()));
                checkData += HexUtils.stringToHex(password);

                // The length is in bytes, so the hex character count is halved. For operator
                // "ABC", apn "x" and empty username and password, the body is 04 01 414243 01 78
                // 00 00, which is 9 bytes, so the length written is lengthToHex(9).
                checkData = "DF8238" + HexUtils.lengthToHex(checkData.length()/2) + checkData;
                // appends an E0 template that wraps the DF8238 TLV
                checkData += "E0" + HexUtils.lengthToHex(checkData.length()/2) + checkData;

                // The payload is converted from hex to bytes only at this point. Every validation
                // above has already returned on failure, so nothing partial is ever sent.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SET_GPRS_SETTINGS, (byte)0, (byte)0, HexUtils.hexToBytes(checkData));
                commLink.send(lastCommand);
            }
        }).start();
    }
}
