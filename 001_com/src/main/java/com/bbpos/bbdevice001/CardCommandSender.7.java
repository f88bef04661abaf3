package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.VASMerchantConfig;
import java.util.Hashtable;
import java.util.List;

/**
 * Sends card commands (EMV start, phone number, NFC detection, PIN entry) over a shared CommLink.
 * All state is static, so every instance shares one link, one listener and one last command.
 */
class CardCommandSender {
    private static DeviceCallback listener;
    private static CommLink commLink;

    /**
     * Holds the most recent command handed to the link. Each send method replaces it before
     * calling sendCommand, so the link always gets the object just stored here.
     */
    private static Command lastCommand;
    private static int sequenceNumber;
    protected static boolean transactionInProgress = false;
    private static boolean cardNumberFlag = false;
    /**
     * Amount block kept for the next startEmv call that carries neither amount nor cashbackAmount.
     * It is cleared after any EMV start that sends an amount block, so each stored block is sent
     * at most once.
     */
    private static String pendingAmount = "";


    /**
     * Send the command to start EMV transaction.
     *
     * @param data : the data required for EMV transaction
     */
    protected void startEmv(final Hashtable<String, Object> data) {
        // Each request runs on its own new thread, so the caller returns at once and every result
        // or error arrives through the listener. Two calls made close together can overlap on the
        // shared static fields.
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.handleNotReady();
                    return;
                }

                // On an audio link the connection is attempted on demand. If it still isn't
                // connected and no delegate has appeared, the method returns without reporting an
                // error.
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.connected && DeviceCallback.delegate == null) {
                    commLink.ensureConnected();
                    if (!commLink.connected && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // When a delegate is present, the request goes to the delegate instead of the
                // link. The enum options are first turned into the delegate's form, and this
                // overwrites those entries in the caller's Hashtable.
                if (DeviceCallback.delegate != null) {
                    try {
                        DeviceCallback.EmvOptions emvOption = (DeviceCallback.EmvOptions) data.get("emvOption");
                        if (emvOption != null) {
                            data.put("emvOption", CapkFormatter.formatEmvOptions(emvOption));
                        }
                        DeviceCallback.CheckCardMode checkCardMode = (DeviceCallback.CheckCardMode) data.get("checkCardMode");
                        if (checkCardMode != null) {
                            data.put("checkCardMode", CapkFormatter.formatCheckCardMode(checkCardMode));
                        }
                        DeviceCallback.TransactionType transactionType = (DeviceCallback.TransactionType) data.get("transactionType");
                        if (transactionType != null) {
                            data.put("transactionType", CapkFormatter.formatTransactionType(transactionType));
                        }
                        DeviceCallback.delegate.startEmv(data);
                    } catch (Exception e) {
                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    }
                    return;
                }

                // The link type tag DF39 always comes first in the payload, so the device knows
                // which link the transaction came in on.
                String tlvData = "" + HexUtils.encodeTagged(CommLink.linkTypeTags.get(commLink.getLinkType()), "DF39");
                try {
                    Object obj;
                    String tempTlvData;

                    obj = data.get("emvOption");
                    if (obj != null) {
                        // Each optional field follows the same rule. A missing key is skipped, a
                        // value the encoder cannot handle (null result) stops the whole request
                        // with INPUT_INVALID, and otherwise the tagged hex is appended in this
                        // fixed order.
                        tempTlvData = HexUtils.encodeTagged(obj, "DF20");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid emvOption");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("orderID");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF21");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid orderID");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("randomNumber");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "CA");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid randomNumber");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("epbRandomNumber");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8321");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid epbRandomNumber");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("checkCardMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF0E");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid checkCardMode");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("checkCardTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF60");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid checkCardTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("pinEntryTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF61");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid pinEntryTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("selectApplicationTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF64");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid selectApplicationTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("setAmountTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF65");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("onlineProcessTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF67");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid onlineProcessTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("finalConfirmTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF68");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid finalConfirmTimeout");
                            return;
                        }
                        tlvData += tempTlvData;
                    }


                    {
                        // Without an amount, a previously stored amount block is sent instead
                        Object amountObj = data.get("amount");
                        Object cashbackAmountObj = data.get("cashbackAmount");
                        // Either amount or cashbackAmount alone is enough to build the amount
                        // block. Currency code, transaction type and exponent are then checked by
                        // the encoder and passed through to it.
                        if (amountObj != null || cashbackAmountObj != null) {
                            Object currencyCodeObj = data.get("currencyCode");
                            Object transactionTypeObj = data.get("transactionType");
                            Object currencyExponentObj = data.get("currencyExponent");

                            // The one-element array lets the encoder return a reason code
                            // alongside a null result. Codes 1 to 5 map to the specific messages
                            // below, and any other failure gives a plain INPUT_INVALID.
                            int[] errorCode = new int[1];
                            String amountData = HexUtils.encodeAmountFields(amountObj, cashbackAmountObj, currencyCodeObj, transactionTypeObj, errorCode, currencyExponentObj);
                            if(amountData == null && errorCode[0] == 1) {
                                listener.onError(DeviceCallback.ErrorCode.CASHBACK_NOT_SUPPORTED, "Cashback not supported");
                                return;
                            } else if(amountData == null && errorCode[0] == 2) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyCode is missing");
                                return;
                            } else if(amountData == null && errorCode[0] == 3) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "transactionType is missing");
                                return;
                            } else if(amountData == null && errorCode[0] == 4) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                                return;
                            } else if(amountData == null && errorCode[0] == 5) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "currencyExponent is out of range");
                                return;
                            } else if(amountData == null) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            tlvData += amountData;
                            // An explicit amount takes priority, and it also throws away any
                            // stored pending amount so that stale block can't be sent later.
                            pendingAmount = "";
                        } else if (pendingAmount != null && !pendingAmount.equals("")) {
                            tlvData += pendingAmount;
                            pendingAmount = "";
                        }
                    }

                    obj = data.get("terminalTime");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF04");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid terminalTime");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("currencyCharacters");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF32");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("enableDisplayText");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF22");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid enableDisplayText");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encOnlineMessageTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DFDF02");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encOnlineMessageTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encBatchDataTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DFDF45");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encBatchDataTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encReversalDataTags");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DFDF46");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encReversalDataTags");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encPinKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8254");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encPinKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encDataKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8255");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encDataKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("encMacKey");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8256");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid encMacKey");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("data");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8314");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid data");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("agnosInitTransactionParameter");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF825B");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid agnosInitTransactionParameter");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("disableQuickChip");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8356");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid disableQuickChip");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("qrCodeData");
                    if(obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF851F");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // These flags and the link are reset only once the payload is fully valid. A
                // rejected request therefore leaves the state of a previous transaction untouched.
                transactionInProgress = false;
                cardNumberFlag = false;
                commLink.reset();
                // The sequence number restarts at 0 for every new command. The same happens in
                // each of the other send methods.
                sequenceNumber = 0;
                // The hex payload is converted to bytes only here, after every field has been
                // appended. Both P1 and P2 are always 0.
                lastCommand = new Command(CommandCodes.START_EMV, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.sendCommand(lastCommand);
            }
        }).start();
    }

    /**
     * Send the command to get phone number.
     */
    protected void startGetPhoneNumber() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.handleNotReady();
                    return;
                }

                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.connected && DeviceCallback.delegate == null) {
                    commLink.ensureConnected();
                    if (!commLink.connected && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // A delegate has no equivalent for this command, so it is refused with
                // CMD_NOT_SUPPORT instead of being sent over the link.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                sequenceNumber = 0;
                // This command carries no payload, so null is passed as the data.
                lastCommand = new Command(CommandCodes.GET_PHONE_NUMBER, (byte) 0x00, (byte) 0x00, null);
                commLink.sendCommand(lastCommand);
            }
        }).start();
    }

    /**
     * Send the command to start NFC detection.
     *
     * @param data : the information required for NFC operation
     */
    protected void startNfcDetection(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.handleNotReady();
                    return;
                }
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.connected && DeviceCallback.delegate == null) {
                    commLink.ensureConnected();
                    if (!commLink.connected && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String input = "";
                try {
                    Object obj;
                    String tempTlvData;
                    // This stays null unless nfcOperationMode is given. The vasTerminalMode check
                    // below reads it, so a vasTerminalMode without an operation mode throws there
                    // and is reported as INPUT_INVALID.
                    List tlvNodes = null;

                    obj = data.get("nfcCardDetectionTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF60");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;
                    }

                    obj = data.get("nfcOperationMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8361");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;

                        // The encoded operation mode is parsed back into TLV nodes so the VAS mode
                        // can be checked against its first value.
                        tlvNodes = NfcOperationParser.parse(tempTlvData);
                    }

                    obj = data.get("vasTerminalMode");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF8610");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        input += tempTlvData;

                        try {
                            // VAS modes that include payment are rejected when the first operation mode value is 0
                            DeviceCallback.NfcVasMode vasMode = (DeviceCallback.NfcVasMode) obj;
                            // The first node's value is read as hex, so "00" gives 0. If vasMode
                            // is DUAL, SINGLE or PAYMENT and that value is 0, the request is
                            // rejected.
                            if(tlvNodes.size() > 0 && Integer.parseInt(((TlvNode) tlvNodes.get(0)).value, 16) == 0 &&
                                    (vasMode == DeviceCallback.NfcVasMode.DUAL || vasMode == DeviceCallback.NfcVasMode.SINGLE || vasMode == DeviceCallback.NfcVasMode.PAYMENT)) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid vasTerminalMode");
                                return;
                            }
                        } catch (Exception e) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    obj = data.get("vasMerchantConfigs");
                    if (obj != null) {
                        // This is an unchecked cast. A list holding other types fails only when an
                        // element is read, and that failure is caught by the outer handler.
                        List<VASMerchantConfig> vasConfigs = (List<VASMerchantConfig>) obj;
                        String vasConfigData = "";
                        String currentVasConfigDataUnit = "";
                        // At most the first 200 configs are encoded. Any further entries are
                        // dropped silently without an error.
                        for (int i = 0; i < vasConfigs.size() && i < 200; ++i) {
                            currentVasConfigDataUnit = "";
                            VASMerchantConfig vasMerchantConfig = vasConfigs.get(i);
                            // protocolMode and merchantID are required for every config. A URL
                            // protocol mode also needs a non-empty url, and this is checked before
                            // any later field is encoded.
                            if (vasMerchantConfig.protocolMode != null) {
                                tempTlvData = HexUtils.encodeTagged(vasMerchantConfig.protocolMode, "DF8620");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid protocolMode");
                                    return;
                                }
                                if (vasMerchantConfig.protocolMode == BBDeviceController.VASProtocolMode.URL) {
                                    if (vasMerchantConfig.url == null || vasMerchantConfig.url.equals("")) {
                                        listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing url");
                                        return;
                                    }
                                }
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing protocolMode");
                                return;
                            }

                            if (vasMerchantConfig.merchantID != null && !vasMerchantConfig.merchantID.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTagged((Object) vasMerchantConfig.merchantID, "DF8611");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid merchantID");
                                    return;
                                }
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Missing merchantID");
                                return;
                            }

                            // The index written under DF861A is 1-based and follows list order.
                            // For example, the third config in the list gets 3.
                            tempTlvData = HexUtils.encodeTagged(Integer.valueOf(i + 1), "DF861A");
                            if (tempTlvData != null) {
                                currentVasConfigDataUnit += tempTlvData;
                            } else {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid index");
                                return;
                            }

                            // url and filter are optional. Empty strings are treated the same as
                            // absent values and add no tag.
                            if (vasMerchantConfig.url != null && !vasMerchantConfig.url.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTagged((Object) vasMerchantConfig.url, "DF8612");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid url");
                                    return;
                                }
                            }

                            if (vasMerchantConfig.filter != null && !vasMerchantConfig.filter.equalsIgnoreCase("")) {
                                tempTlvData = HexUtils.encodeTagged((Object) vasMerchantConfig.filter, "DF8613");
                                if (tempTlvData != null) {
                                    currentVasConfigDataUnit += tempTlvData;
                                } else {
                                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid filter");
                                    return;
                                }
                            }

                            // Each merchant config is wrapped in an E6 template
                            if (!currentVasConfigDataUnit.equalsIgnoreCase(""))
                                vasConfigData += "E6" + HexUtils.encodeLength(currentVasConfigDataUnit.length() / 2) + currentVasConfigDataUnit;
                        }
                        // All E6 templates are appended after the NFC options, in list order. An
                        // empty list adds nothing.
                        input += vasConfigData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                sequenceNumber = 0;
                // The payload can be empty when no options are given, and in that case the command
                // is sent with no fields.
                lastCommand = new Command(CommandCodes.START_NFC_DETECTION, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(input));
                commLink.sendCommand(lastCommand);
            }
        }).start();
    }

    /**
     * Sends the PIN entry command with an optional timeout (DF61), random number (CA) and PAN
     * (DF03). An invalid value gives INPUT_INVALID with an empty message.
     */
    protected void startPinEntry(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                }
                if (!listener.isReady()) {
                    listener.handleNotReady();
                    return;
                }

                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO && !commLink.connected && DeviceCallback.delegate == null) {
                    commLink.ensureConnected();
                    if (!commLink.connected && DeviceCallback.delegate == null) {
                        return;
                    }
                }

                // PIN entry is only sent over the link, so a delegate is refused with
                // CMD_NOT_SUPPORT.
                if (DeviceCallback.delegate != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // Unlike startEmv, this payload has no link type tag, and it leaves the
                // transaction flags and the link as they are.
                String tlvData = "";
                try {
                    Object obj;
                    String tempTlvData;

                    obj = data.get("pinEntryTimeout");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF61");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("randomNumber");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "CA");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }

                    obj = data.get("pan");
                    if (obj != null) {
                        tempTlvData = HexUtils.encodeTagged(obj, "DF03");

                        if(tempTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                        tlvData += tempTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                    return;
                }

                // The sequence restarts at 0 for the new command, in the same way as the other
                // send methods.
                sequenceNumber = 0;
                lastCommand = new Command(CommandCodes.START_PIN_ENTRY, (byte) 0x00, (byte) 0x00, HexUtils.hexToBytes(tlvData));
                commLink.sendCommand(lastCommand);
            }
        }).start();
    }
}
