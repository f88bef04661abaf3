package com.bbpos.bbdevice001;
import java.util.Arrays;
import java.util.Hashtable;

class CardCommandSender {
    private static int sequenceNumber = 0;

    private static byte[] imageData;

    private static boolean cardNumberFlag = false;

    private static int readIndex = 0;
    private static int payloadIndex = 0;

    private static String[] entryIds;
    private static String[] entryNumbers;
    private static String[] entryValues;
    private static String[] extraValues;

    private static Hashtable<Integer, String> errorMessages;

    private static Command lastCommand;

    private static Command previousResponse;

    private static CommLink commLink;
    private static DeviceCallback listener;
    protected static String firmwareVersion = "";

    /**
     * Every send goes through here with the second Command argument fixed at 0. This path does not
     * touch lastCommand or sequenceNumber, so a later resend repeats whatever command was stored
     * before, not this one.
     */
    protected void sendCommand(byte[] data, byte delayMs, byte[] additionalData) {
        Command command = new Command(data, (byte)0, delayMs, additionalData);
        commLink.send(command);
    }

    protected void sendCommand(byte[] data, byte delayMs) {
        sendCommand(data, delayMs, null);
    }

    /**
     * Sends the stored lastCommand again with the given error code set on a copy. sequenceNumber
     * counts the retries and is reset to 0 by every method that stores a new lastCommand. At most
     * two resends happen before the error goes to the listener.
     */
    protected void resendLastCommand(byte errorCode) {
        // the last command is sent again at most twice before the error is reported
        if (sequenceNumber < 2) {
            // If nothing has been stored yet, the call does nothing. The counter is not raised and
            // no error is reported.
            if (lastCommand != null) {
                ++sequenceNumber;
                // A copy is resent so setting the error code does not change the stored command. A
                // later retry starts again from the stored command.
                Command command = lastCommand.copy();
                command.setErrorCode(errorCode);
                commLink.send(command);
            }
        }
        else {
            // Error codes 0 and 15 are reported as a CRC error. Every other code is reported as a
            // communication error.
            if (errorCode == 0 || errorCode == 15)
                listener.onError(DeviceCallback.ErrorCode.CRC_ERROR, "");
            else
                listener.onError(DeviceCallback.ErrorCode.COMM_ERROR, "");
        }
    }

    /**
     * Builds INIT_DEVICE from a DF39 length item plus DF45 padding. It returns false only when the
     * listener is not ready. In that case nothing is sent and the retry counter is left as it was.
     */
    protected boolean initializeDevice() {
        // DF39: length
        // DF45: padding bytes
        if (!listener.isReady()) {
            listener.reportNotReady();
            return false;
        }

        String dataItems = "";
        // The link length comes from CommLink.lengths, keyed by the current link type. That lookup
        // must hold an entry for every link type used, or unboxing it throws.
        String bwrBuffer = HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
        dataItems += bwrBuffer;
        // The padding size is the link length minus 10 minus the bytes already built. dataItems is
        // hex text, so its length divided by 2 gives bytes. For example, with a length of 128 and
        // 12 hex characters so far, the padding is 128 - 10 - 6 = 112 bytes. If the result is
        // negative, the array allocation throws.
        byte[] paddingBytes = new byte[CommLink.lengths.get(commLink.getCommLinkType()) - 10 - dataItems.length() / 2];
        for (int i = 0; i < paddingBytes.length; i++) {
            // The padding bytes count up 0, 1, 2 and so on. The byte cast wraps them after 255.
            paddingBytes[i] = (byte)(i & 0xFF);
        }
        bwrBuffer = HexUtils.encodeTlv(paddingBytes, "DF45");
        dataItems += bwrBuffer;

        // For these two exact firmware strings, audioReady is cleared before the command is sent.
        // The check ignores case.
        if (firmwareVersion.equalsIgnoreCase("9.00.13.21") || firmwareVersion.equalsIgnoreCase("9.00.12.20")) {
            commLink.audioReady = false;
        }

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.INIT_DEVICE, (byte)0, (byte)0, HexUtils.hexToBytes(dataItems));
        commLink.send(lastCommand);

        return true;
    }

    /**
     * Sends one record, taken from the three entry arrays at readIndex, as DF2E, DF4F and DF2B
     * items. readIndex is not advanced here.
     */
    protected void sendRecord() {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        // The three arrays must be non-null and at least readIndex + 1 long. Each value must be
        // hex text with an even length.
        String id = entryIds[readIndex];
        String number = entryNumbers[readIndex];
        String value = entryValues[readIndex];

        String baseStr = "";
        String str = "";
        baseStr += str;
        str = "DF2E";
        baseStr += str;
        // Each length field is given in bytes, so it is half the hex length. For example, an id of
        // "A1B2C3" gives length 3.
        str = HexUtils.toLengthHex(id.length() / 2);
        baseStr += str;
        baseStr += id;

        str = "DF4F";
        baseStr += str;
        str = HexUtils.toLengthHex(number.length() / 2);
        baseStr += str;
        baseStr += number;

        str = "DF2B";
        baseStr += str;
        str = HexUtils.toLengthHex(value.length() / 2);
        baseStr += str;
        baseStr += value;

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_DATA, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * Sends the next extraValues entry as a DF2B item. Once the entries run out, or when
     * extraValues is null, it hands errorMessages to onResult instead of sending.
     */
    protected void sendNextPayload() {
        // This end check comes before the link and ready checks. That way the result is still
        // reported when the link is gone.
        if (extraValues == null || payloadIndex >= extraValues.length) {
            listener.onResult(errorMessages);
            return;
        }

        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        String baseStr = "";
        String str = "";
        baseStr += str;

        String value = extraValues[payloadIndex];

        str = "DF2B";
        baseStr += str;
        str = HexUtils.toLengthHex(value.length() / 2);
        baseStr += str;
        baseStr += value;

        // The index moves forward before the send. A resend of lastCommand therefore repeats this
        // entry and does not skip to the next one.
        payloadIndex++;

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_DATA, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * Sends one block of up to 512 bytes of imageData, with the last block index (DF8223), this
     * block's index (DF8222) and the block bytes (DF1C). blockIndex must lie between 0 and the
     * last index, and imageData must be non-null.
     */
    protected void sendDataBlock(int blockIndex) {
        if (commLink == null) {
            listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!listener.isReady()) {
            listener.reportNotReady();
            return;
        }

        String baseStr = "";
        String str = "";
        baseStr += str;

        byte[] imageBlock = null;
        // DF8223 holds the index of the last block, which is the block count minus one. For
        // example, 1300 bytes gives ceil(2.54) = 3 blocks, so the value is 2.
        str = HexUtils.encodeValue((int)(Math.ceil(imageData.length / 512.0) - 1), Integer.class);
        baseStr += "DF8223";
        baseStr += HexUtils.toLengthHex(str.length() / 2);
        baseStr += str;

        str = HexUtils.encodeValue(blockIndex, Integer.class);
        baseStr += "DF8222";
        baseStr += HexUtils.toLengthHex(str.length() / 2);
        baseStr += str;

        // Only the last block can be short. For 1300 bytes, block 2 holds 1300 - 1024 = 276 bytes.
        // A blockIndex past the end makes the size negative, and the allocation throws.
        imageBlock = new byte[Math.min(512, imageData.length - blockIndex * 512)];
        System.arraycopy(imageData, blockIndex * 512, imageBlock, 0, imageBlock.length);
        str = HexUtils.encodeValue(imageBlock, byte[].class);
        baseStr += "DF1C";
        baseStr += HexUtils.toLengthHex(str.length() / 2);
        baseStr += str;

        sequenceNumber = 0;
        lastCommand = new Command(CommandCode.SEND_IMAGE_BLOCK, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
        commLink.send(lastCommand);
    }

    /**
     * All of the following command methods do their work on a new thread. Any error or not-ready
     * report therefore reaches the listener from that thread, not from the caller's.
     */
    protected void bypassPinEntry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                // On an audio link that is not ready, one attempt is made to prepare it. If it is
                // still not ready afterwards, the method returns without reporting anything.
                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // A non-null delegate takes the request instead of the device protocol, so no
                // command is built or stored.
                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.bypassPinEntry();
                    return;
                }

                String baseStr = "";
                String str = "";
                // DF28 is sent with an empty value, so its length field is 0.
                baseStr += "DF28";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.BYPASS_PIN_ENTRY, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Unlike the other methods, this runs on the caller's thread and does no link or ready checks.
     * Without a delegate it acts only when audio is enabled. It then disconnects commLink, which
     * must be non-null at that point.
     */
    protected void abortOperation() {
        if (DeviceCallback.delegate != null) {
            DeviceCallback.delegate.abortOperation();
            return;
        }

        if (AudioHelper.audioEnabled) { // disconnect the device
            commLink.disconnect();
            AudioHelper.stop();
        }
    }

    protected void cancelCheckCard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelCheckCard();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                // A cancel is one CANCEL command whose DF59 item names the command code being
                // cancelled. Here it names CHECK_CARD.
                str = HexUtils.toHex(CommandCode.CHECK_CARD);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void cancelGetPhoneNumber() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // With a delegate this cancel is reported as unsupported rather than passed on.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHex(CommandCode.GET_PHONE_NUMBER);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void cancelPinEntry() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelPinEntry();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;

                // The code cancelled depends on the last response. If that response's data equals
                // PIN_ENTRY, PIN_ENTRY is cancelled. Otherwise, including when there is no
                // previous response, BYPASS_PIN_ENTRY is cancelled.
                if (previousResponse != null && Arrays.equals(previousResponse.getData(), CommandCode.PIN_ENTRY)) {
                    str = HexUtils.toHex(CommandCode.PIN_ENTRY);
                }
                else {
                    str = HexUtils.toHex(CommandCode.BYPASS_PIN_ENTRY);
                }
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void cancelSelectApplication() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelSelectApplication();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHex(CommandCode.SELECT_APPLICATION);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void cancelSetAmount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.delegate != null) {
                    DeviceCallback.delegate.cancelSetAmount();
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHex(CommandCode.SET_AMOUNT);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Builds CHECK_CARD from the optional entries in data. Each entry found is encoded under its
     * own tag, in a fixed order, after a leading DF39 link length. A null data sends only DF39.
     */
    protected void checkCard(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // On the delegate path, checkCardMode is replaced in the caller's own table by its
                // formatted form before it is handed over. Any exception here is reported as
                // invalid input.
                if (DeviceCallback.delegate != null) {
                    try {
                        DeviceCallback.CheckCardMode checkCardMode = (DeviceCallback.CheckCardMode)data.get("checkCardMode");
                        if (checkCardMode != null) {
                            data.put("checkCardMode", CapkFormatter.format(checkCardMode));
                        }
                        DeviceCallback.delegate.checkCard(data);
                    }
                    catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                String baseStr = "";
                String str;
                baseStr += HexUtils.encodeTlv(CommLink.lengths.get(commLink.getCommLinkType()), "DF39");
                Object obj;
                try {
                    if (data != null) {
                        if ((obj = data.get("checkCardMode")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF0E");
                            // A null encoding means the value could not be encoded. The whole
                            // command is then dropped with INPUT_INVALID, and nothing already
                            // built is sent.
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("checkCardTimeout")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF60");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("orderID")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF21");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("randomNumber")) != null) {
                            str = HexUtils.encodeTlv(obj, "CA");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encPinKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8254");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encDataKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8255");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("encMacKey")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8256");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("amount")) != null) {
                            str = HexUtils.encodeTlv(obj, "9F02");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("data")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF8314");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }

                        if ((obj = data.get("qrCodeData")) != null) {
                            str = HexUtils.encodeTlv(obj, "DF851F");
                            if (str != null) {
                                baseStr += str;
                            }
                            else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // cardNumberFlag is cleared only on the path that really sends CHECK_CARD.
                // Delegate and error paths leave it unchanged.
                cardNumberFlag = false;
                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CHECK_CARD, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void disableAccountSelection() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // With a delegate, disabling account selection is reported as unsupported.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHex(CommandCode.DISABLE_ACCOUNT_SELECTION);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

    protected void disableInputAmount() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }

                if (!listener.isReady()) {
                    listener.reportNotReady();
                    return;
                }

                if (commLink.getCommLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.delegate == null) {
                        commLink.prepareAudio();

                        if (!commLink.audioReady && DeviceCallback.delegate == null) {
                            return;
                        }
                    }
                }

                // With a delegate, disabling amount input is reported as unsupported.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String baseStr = "";
                String str = "";
                baseStr += str;
                str = HexUtils.toHex(CommandCode.DISABLE_INPUT_AMOUNT);
                baseStr += "DF59";
                baseStr += HexUtils.toLengthHex(str.length() / 2);
                baseStr += str;

                sequenceNumber = 0;
                lastCommand = new Command(CommandCode.CANCEL, (byte)0, (byte)0, HexUtils.hexToBytes(baseStr));
                commLink.send(lastCommand);
            }
        }).start();
    }

}
