package com.bbpos.bbdevice001;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.regex.Pattern;

// Builds command payloads and sends them to the device on worker threads.
class CardCommandSender {
    //for communication between in-class threads and the DeviceCallback
    // instance.
    private static DeviceCallback listener;

    //for communication between in-class threads and the comm link
    // instance.
    private static CommLink commLink;
    /**
     * Shared by every worker thread, and replaced on each send without any locking.
     */
    private static Command lastCommand;
    // indicate the sequence number of data block
    private static int sequenceNumber;
    //payload data
    private static String pendingAmount = "";
    /**
     * Set elsewhere; when true, the next setAmount call sends immediately even on an audio link.
     */
    private static boolean amountDeferred = false;

    // for sending print data to terminal
    private static byte[] imageData;


    /**
     * Every command method follows the same order on its own thread: check that the link exists,
     * check that the device is ready, start audio if needed, hand off to the delegate if one is
     * set, and only then build and send the TLV payload.
     */
    protected void selectApplication(final int applicationIndex) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                // Audio is started lazily on the first command; if it still has not started and no
                // delegate is set, the command is dropped without any error callback.
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // When a delegate is set, it handles the command and no TLV is built or sent on
                // the link.
                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.selectApplication(applicationIndex);
                    return;
                }

                String tlv = "";
                // The index is converted to hex at Integer width and its byte count, half the hex
                // length, becomes the DF24 length field.
                String hexString = HexUtils.toHex(applicationIndex, Integer.class);
                tlv += "DF24" + HexUtils.encodeLength(hexString.length()/2) + hexString;

                // The block sequence is reset and the command is kept in lastCommand before
                // sending, so any later handling works from the latest command.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SELECT_APPLICATION, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendApdu(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // With a delegate present, the raw apdu string and a parsed apduLength go straight
                // to it; a missing or non-numeric length throws and is reported as invalid input.
                if (DeviceCallback.delegate != null) {
                    try {
                        String apdu = (String) data.get("apdu");
                        int apduLength = Integer.parseInt("" + data.get("apduLength"));
                        DeviceCallback.delegate.sendApdu(apdu, apduLength);
                    }
                    catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                String tlv = "";
                try {
                    Object tempObject = data.get("apdu");
                    if (tempObject == null) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    // The apdu is mandatory and becomes tag DF14; apduLength is optional and is
                    // added as DF43 only when present, and a value toTlv cannot encode is
                    // rejected.
                    String apdu = HexUtils.toTlv(tempObject, "DF14");
                    if (apdu == null) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    tlv += apdu;
                    tempObject = data.get("apduLength");
                    if (tempObject != null) {
                        String apduLength = HexUtils.toTlv(tempObject, "DF43");
                        if (apduLength == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlv += apduLength;
                    }
                }
                catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.SEND_APDU, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);

            }
        }).start();
    }

    protected void sendFinalConfirmResult(final boolean confirmed) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendFinalConfirmResult(confirmed);
                    return;
                }

                String tlv = "";
                // The confirm flag becomes a one-byte value under tag DE, 00 for confirmed and 01
                // for declined; the length is computed from the hex string, giving 1.
                String status = confirmed ? "00" : "01";
                tlv += "DE" + HexUtils.encodeLength(status.length()/2) + status;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.FINAL_CONFIRM, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendFinalConfirmResult(final boolean confirmed, final String additionalData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendFinalConfirmResult(confirmed, additionalData);
                    return;
                }

                String tlv = "";
                String status = confirmed ? "00" : "01";
                tlv += "DE" + HexUtils.encodeLength(status.length()/2) + status;

                // The hex check runs before the empty check below, so whether a null or empty
                // additionalData passes depends on isHexString; a non-empty value must also parse
                // as at least one TLV before being wrapped in DF3B.
                if (!HexUtils.isHexString(additionalData)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                if (additionalData != null && !additionalData.equals("")) {
                    if (NfcOperationParser.parseTlv(additionalData).size() == 0) {
                        listener.onTlvError(DeviceCallback.TlvError.INVALID_TLV_FORMAT);
                        return;
                    }
                    tlv += "DF3B" + HexUtils.encodeLength(additionalData.length()/2) + additionalData;
                }

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.FINAL_CONFIRM, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendOnlineProcessResult(final String onlineProcessData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted &&DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendOnlineProcessResult(onlineProcessData);
                    return;
                }

                // DF3B
                String tlv = "";
                String data;

                data = onlineProcessData;
                if (data == null) {
                    data = "";
                }

                // A null result is treated as empty, which still produces a DF3B tag with a zero
                // length, so the device always receives the tag.
                if (!data.equals("") && !HexUtils.isHexString(data)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                tlv += "DF3B" + HexUtils.encodeLength(data.length()/2) + data;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.ONLINE_PROCESS_RESULT, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendCustomCommand(final String customCommand) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted  && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // Custom commands are not passed to a delegate and are reported as unsupported
                // instead.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String command;

                command = customCommand;
                if (command == null) {
                    command = "";
                }

                if (!command.equals("") && !HexUtils.isHexString(command)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }

                command = "DD0400000000" + command;
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CUSTOM_COMMAND, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(command));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void sendPinEntryResult(final String pin) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendPinEntryResult(pin);
                    return;
                }

                // A rejected PIN also cancels PIN entry, so the device is not left waiting for a
                // PIN that will never arrive; only 4 to 12 decimal digits pass.
                if (pin == null || !Pattern.matches("\\d{4,12}", pin)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    cancelPinEntry();
                    return;
                }

                ByteArrayOutputStream ms = new ByteArrayOutputStream();
                String tlv = "";
                String pinString;

                // one byte per PIN digit
                for (int i=0; i<pin.length(); i++) {
                    ms.write(Integer.parseInt(pin.substring(i,i+1)));
                }
                pinString = HexUtils.bytesToHex(ms.toByteArray());
                tlv += "DF28" + HexUtils.encodeLength(pinString.length()/2) + pinString;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.PIN_ENTRY_RESULT, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);

            }
        }).start();
    }

    protected void sendPrintData(final byte[] data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // The image is stored in the shared static field and sent in blocks starting from
                // block 0; a new call replaces the data of any send already in progress.
                imageData = data;
                sendDataBlock(0);
            }
        }).start();
    }

    protected void sendTerminalTime(final String terminalTime) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isDeviceReady()) {
                    listener.onDeviceNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.audioStarted  && DeviceCallback.delegate == null) {
                    commLink.startAudio();
                    if (!commLink.audioStarted && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.sendTerminalTime(terminalTime);
                    return;
                }

                byte[] data;

                // Exactly 12 characters are required, giving six two-digit fields and a six-byte
                // value; a non-digit pair throws during parsing and is reported as invalid input.
                if (terminalTime.length() != 12) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // each pair of decimal digits becomes one byte
                try {
                    data = new byte[terminalTime.length()/2];
                    for(int i=0; i< terminalTime.length()-1; i+=2) {
                        data[i/2] = (byte) (Integer.parseInt(terminalTime.substring(i, i+2)) & 0xFF);
                    }
                }
                catch(Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                String tlv = "";
                String timeString = HexUtils.bytesToHex(data);
                tlv += "DF04" + HexUtils.encodeLength(timeString.length()/2) + timeString;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.TERMINAL_TIME, (byte)0x00, (byte)0x00, HexUtils.hexToBytes(tlv));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Unlike the other commands, validation runs on the caller's thread so the boolean result can
     * report bad input; only the send itself moves to a worker thread.
     */
    protected boolean setAmount(Hashtable<String, Object> data) {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return false;
        }

        if (!listener.isDeviceReady()) {
            listener.onDeviceNotReady();
            return false;
        }

        String tempString = "";
        try {
            Object amountObject = data.get("amount");
            Object cashbackAmountObject = data.get("cashbackAmount");
            if (amountObject == null && cashbackAmountObject == null) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                return false;
            }

            Object currencyCodeObject = data.get("currencyCode");
            Object transactionTypeObject = data.get("transactionType");
            Object currencyExponentObject = data.get("currencyExponent");
            int[] error = new int[1];
            String amountString = HexUtils.buildAmountTlv(amountObject, cashbackAmountObject, currencyCodeObject, transactionTypeObject, error
                    , currencyExponentObject);
            // buildAmountTlv reports the reason for a null result through error[0]; codes 1 to 5
            // map to specific messages, and any other null result falls through to the generic
            // invalid-input error below.
            if (amountString == null && error[0] == 1) {
                listener.onError(DeviceCallback.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                return false;
            }
            else if (amountString == null && error[0] == 2) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                return false;
            }
            else if (amountString == null && error[0] == 3) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "transactionType is missing");
                return false;
            }
            else if (amountString == null && error[0] == 4) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                return false;
            }
            else if (amountString == null && error[0] == 5) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                return false;
            }
            if (amountString == null) {
                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                return false;
            }

            tempString += amountString;

            Object tempObject = data.get("currencyCharacters");
            if (tempObject != null) {
                String currencyCharactersString = HexUtils.toTlv(tempObject, "DF32");
                if (currencyCharactersString == null) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID ,"");
                    return false;
                }
                tempString += currencyCharactersString;
            }
        }
        catch (Exception e) {
            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
            return false;
        }

        final String finalAmountString = tempString;
        // The amount is sent at once on non-audio links or when amountDeferred is set; otherwise
        // it is kept in pendingAmount and nothing is sent here, although true is still returned.
        if (amountDeferred || commLink.getCommLinkType() != DeviceCallback.CommLinkType.AUDIO) {
            // send here if not audio or need to defer sending
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // These checks only report and do not return, so the command is still built
                    // and sent afterwards; a null commLink would then fail at the send call.
                    if (commLink == null) {
                        listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    }

                    if (!listener.isDeviceReady()) {
                        listener.onDeviceNotReady();
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.SET_AMOUNT, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(finalAmountString));
                    // amountDeferred is cleared before sending, so each deferral covers one send
                    // only.
                    amountDeferred = false;
                    commLink.send(lastCommand);
                }
            }).start();
        }
        else {
            pendingAmount = finalAmountString;
        }
        return  true;
    }

    protected void sendMessage(String message) {
        // Messages are refused while the audio helper is busy; when a delegate is set it receives
        // the message and the audio helper handles it as well.
        if (AudioHelper.busy) {
            listener.onError(DeviceCallback.ErrorCode.DEVICE_BUSY, "");
            return;
        }

        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.sendMessage(message);
        }
        AudioHelper.handleMessage(message);
    }

    protected void startTask() {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // Tasks run only on an audio link; the busy check comes after the delegate hand-off, so a
        // delegate is called even while the audio helper is busy.
        if (commLink.getCommLinkType() != DeviceCallback.CommLinkType.AUDIO) {
            listener.onError(DeviceCallback.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, "");
            return;
        }

        if (!listener.isDeviceReady()) {
            listener.onDeviceNotReady();
            return;
        }

        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.startTask();
            return;
        }

        if (AudioHelper.busy) {
            listener.onError(DeviceCallback.ErrorCode.DEVICE_BUSY, "");
            return;
        }

        // set up work to be done in a separate thread
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // do the thread work here
                AudioHelper.runTask();
            }
        }).start();
    }

}
