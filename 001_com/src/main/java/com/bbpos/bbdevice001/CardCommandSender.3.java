package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.DeviceCallback.CommLinkType;
import com.bbpos.bbdevice001.DeviceCallback.ErrorCode;
import com.bbpos.bbdevice001.DeviceCallback.PromptOption;

import java.util.Hashtable;
import java.util.List;

/**
 * Builds TLV payloads for device commands and sends them over the shared comm link. Every public
 * step runs on its own new thread and returns at once. Outcomes reach the caller only through
 * listener callbacks. listener, commLink, sequenceNumber and lastCommand are static, so they are
 * shared by all instances and threads.
 */
class CardCommandSender {
    private static DeviceCallback listener;
    private static CommLink commLink;

    private static int sequenceNumber;
    private static Command lastCommand;
    protected int connectionMode = 0;
    protected List<Capk> capkList = null;
    /**
     * Needs promptData as a hex String, plus option as a PromptOption and a timeout. Each of the
     * three is required; a missing or unencodable one reports INPUT_INVALID and nothing is sent.
     * The fields are appended in the order DF8522, DF8523, DF8521.
     */
    protected void displayPrompt(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        // An audio link is connected lazily on the first command. If it still is
                        // not connected afterwards and there is no delegate, the method returns
                        // without reporting an error.
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    // When a delegate is set, this command is not forwarded to it. It is rejected
                    // with CMD_NOT_SUPPORT instead.
                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    Object obj = paramters.get("promptData");
                    if (obj != null) {
                        // The value must be a String and valid hex before it is encoded. Any other
                        // type fails here rather than inside encodeField.
                        if (!(obj instanceof String) || !HexUtils.isHex((String)obj)) {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string (promptData)");
                            return;
                        }
                        temp = HexUtils.encodeField(obj, "DF8522");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid promptData");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "promptData is missing");
                        return;
                    }
                    obj = paramters.get("option");
                    if (obj != null) {
                        if (!(obj instanceof PromptOption)) {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid option");
                            return;
                        }
                        // The chosen option is stored on the listener before it is encoded.
                        listener.selectedOption = (PromptOption)obj;
                        temp = HexUtils.encodeField(obj, "DF8523");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid option");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "option is missing");
                        return;
                    }
                    obj = paramters.get("timeout");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF8521");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid timeout");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "timeout is missing");
                        return;
                    }

                    // Every command resets the shared sequence counter to 0 before it is sent, so
                    // a new exchange never continues an earlier one's numbering.
                    sequenceNumber = 0;
                    // lastCommand is static and is replaced by each send. Only the most recent
                    // command from any method is held.
                    lastCommand = new Command(CommandCode.DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    /**
     * Takes no input. The cancel request names DISPLAY_PROMPT as the command to stop.
     */
    protected void cancelDisplayPrompt() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    String commandDataHex = "";

                    String commandCode = HexUtils.commandToHex(CommandCode.DISPLAY_PROMPT);
                    // DF59 carries the code of the command being cancelled, which is
                    // DISPLAY_PROMPT. Its length counts bytes, so it is hex characters divided by
                    // 2; a 2-character code gives length 01.
                    commandDataHex += "DF59" + HexUtils.lengthToHex(commandCode.length() / 2) + commandCode;

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.CANCEL_DISPLAY_PROMPT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }


    /*
     * Lets the card holder pick an account type.
     *
     * DF860D  number of account types
     * DF860B  selection timeout
     */
    protected void enableAccountSelection(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // Both the count and the timeout are required. A missing or unencodable value
                    // reports INPUT_INVALID with an empty message and sends nothing.
                    String commandDataHex = "";
                    // The exact key is tried first. The alternate spelling is read only when the
                    // exact key is absent.
                    Object obj = paramters.get("numberOfAccountTypes");
                    if (obj == null) {
                        obj = paramters.get("numberOfAccounTypes"); // misspelled key also accepted
                    }
                    String temp;
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF860D");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    obj = paramters.get("selectionTimeout");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF860B");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENABLE_ACCOUNT_SELECTION, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Lets the card holder key in a transaction amount.
     *
     * 5F36    currency exponent (optional)
     * DF32    currency characters (optional)
     * 5F2A    currency code
     * DF65    set amount timeout (optional)
     * DF851E  amount input type (optional)
     */
    protected void enableInputAmount(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        listener.onError(ErrorCode.CMD_NOT_SUPPORT, "");
                        return;
                    }

                    // Only currencyCode is required here. The other fields are added only when
                    // present. They are appended in the order 5F36, DF32, 5F2A, DF65, DF851E.
                    String commandDataHex = "";
                    // Records whether 5F36 went into the payload, so the currencyCode step below
                    // knows to trim its own copy.
                    boolean isExist_5F36 = false;
                    Object obj = paramters.get("currencyExponent");
                    String temp;
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "5F36");
                        if (temp != null) {
                            isExist_5F36 = true;
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyExponent");
                            return;
                        }
                    }
                    obj = paramters.get("currencyCharacters");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF32");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyCharacters");
                            return;
                        }
                    }
                    obj = paramters.get("currencyCode");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "5F2A");
                        if (temp != null) {
                            if (isExist_5F36 == true) {
                                // When a currency exponent was already appended, the part of the
                                // 5F2A encoding from "5F36" onward is cut off. This keeps the
                                // exponent in the payload exactly once.
                                temp = temp.substring(0, temp.indexOf("5F36")); // remove from the "5F36" portion onward
                            }
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid currencyCode");
                            return;
                        }
                    } else {
                        listener.onError(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                    obj = paramters.get("setAmountTimeout");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF65");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid setAmountTimeout");
                            return;
                        }
                    }
                    obj = paramters.get("amountInputType");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF851E");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "Invalid amountInputType");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENABLE_INPUT_AMOUNT, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Encrypts data with the given settings.
     *
     * DF39  comm link type
     * DF1E  data
     * CA    random number
     * DF5A  key usage
     * DF1D  initial vector
     */
    protected void encryptDataWithSettings(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    // With a delegate, only the "data" entry is passed on and every other setting
                    // is ignored. A missing key, or a value that is not a String, ends in
                    // INPUT_INVALID.
                    if (DeviceCallback.delegate != null) {
                        if (paramters.containsKey("data")) {
                            try {
                                DeviceCallback.delegate.sendData((String)paramters.get("data"));
                            } catch (Exception e) {
                                listener.onError(ErrorCode.INPUT_INVALID, "");
                            }
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                        }
                        return;
                    }

                    // All fields after DF39 are optional. An empty table still sends a command
                    // containing only the link type.
                    String commandDataHex = "";
                    String temp;
                    // The link type code always comes first in the payload, whether or not any
                    // other field is supplied.
                    commandDataHex = commandDataHex + HexUtils.encodeField(CommLink.commLinkTypeCodes.get(commLink.getCommLinkType()), "DF39");
                    Object obj = paramters.get("data");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF1E");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("randomNumber");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "CA");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    Object encryptionMethod = paramters.get("encryptionMethod");
                    Object encryptionKeySource = paramters.get("encryptionKeySource");
                    Object encryptionPaddingMethod = paramters.get("encryptionPaddingMethod");
                    Object macLength = paramters.get("macLength");
                    // The four encryption settings are encoded together as one block. That block
                    // is added when any one of them is present, and the absent ones are passed as
                    // null.
                    if (encryptionMethod != null || encryptionKeySource != null || encryptionPaddingMethod != null || macLength != null) {
                        temp = HexUtils.encodeEncryptionParams(encryptionMethod, encryptionKeySource, encryptionPaddingMethod, macLength);
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    Object encWorkingKey = paramters.get("encWorkingKey");
                    Object kcvOfWorkingKey = paramters.get("kcvOfWorkingKey");
                    // The KCV is used only together with an encrypted working key. A KCV on its
                    // own is ignored.
                    if (encWorkingKey != null) {
                        temp = HexUtils.encodeWorkingKey(encWorkingKey, kcvOfWorkingKey);
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("keyUsage");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF5A");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    obj = paramters.get("initialVector");
                    if (obj != null) {
                        temp = HexUtils.encodeField(obj, "DF1D");
                        if (temp != null) {
                            commandDataHex = commandDataHex + temp;
                        } else {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENCRYPT_DATA_WITH_SETTINGS, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    /*
     * Encrypts a card holder PIN.
     *
     * DF28    PIN
     * DF03    PAN
     * CA      random number
     * DF8254  encrypted PIN key
     * DF8255  encrypted data key
     * DF8256  encrypted MAC key
     */
    protected void encryptPin(final Hashtable<String, Object> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    // With a delegate, the whole table is handed over unchanged and no local
                    // validation happens.
                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.encryptPin(paramters);
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    // Every field is optional, and a null table sends an empty payload. Any
                    // exception thrown while encoding is reported as INPUT_INVALID and nothing is
                    // sent.
                    if (paramters != null) {
                        try {
                            Object obj = paramters.get("pin");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF28");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("pan");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF03");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("randomNumber");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "CA");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encPinKey");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF8254");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encDataKey");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF8255");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("encMacKey");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF8256");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.ENCRYPT_PIN, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    protected void findCAPKLocation(final Hashtable<String, String> paramters) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.findCAPKLocation(paramters);
                        return;
                    }

                    // The whole table is checked before any field is encoded. Failing that check
                    // reports "Invalid input" and sends nothing.
                    if (HexUtils.isValidInput(paramters) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid input");
                        return;
                    }

                    String commandDataHex = "";
                    String temp;
                    if (paramters != null) {
                        try {
                            // rid and index are both optional. They are appended as DF824B and
                            // then 9F22 when present.
                            Object obj = paramters.get("rid");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "DF824B");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                            obj = paramters.get("index");
                            if (obj != null) {
                                temp = HexUtils.encodeField(obj, "9F22");
                                if (temp != null) {
                                    commandDataHex = commandDataHex + temp;
                                } else {
                                    listener.onError(ErrorCode.INPUT_INVALID, "");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            listener.onError(ErrorCode.INPUT_INVALID, "");
                            return;
                        }
                    }
                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.FIND_CAPK_LOCATION, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    protected void getCAPKDetail(final String capkLocation) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.getCAPKDetail(capkLocation);
                        return;
                    }

                    // The location must be hex before its length is taken. An odd or non-hex
                    // string would not match the byte count written after DF824A.
                    if (HexUtils.isHex(capkLocation) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
                        return;
                    }

                    // The single location is wrapped in a table so it can go through the same
                    // isValidInput check used for multi-field requests.
                    Hashtable table = new Hashtable(); table.put("location", capkLocation);
                    if (HexUtils.isValidInput(table) == false) {
                        listener.onError(ErrorCode.INPUT_INVALID, "Invalid CAPK location");
                        return;
                    }

                    String commandDataHex = "";
                    // The DF824A length is the location's byte count. For example, "0A1B" is 4 hex
                    // characters, so the length is 2. The location must already have passed the
                    // isHex check above, or the length and bytes would not match.
                    commandDataHex += "DF824A" + HexUtils.lengthToHex(capkLocation.length() / 2) + capkLocation;

                    sequenceNumber = 0;
                    lastCommand = new Command(CommandCode.GET_CAPK_DETAIL, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }

    protected void getCAPKList() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (commLink == null) {
                    listener.onError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (listener.isReady() == false) {
                    listener.notifyNotReady();
                    return;
                } else {
                    if (commLink.getCommLinkType() == CommLinkType.AUDIO) {
                        if (commLink.connected == false) {
                            if (DeviceCallback.delegate == null) {
                                commLink.connect();
                                if (commLink.connected == false && DeviceCallback.delegate == null) {
                                    return;
                                }
                            }
                        }
                    }

                    // With a delegate, the request is forwarded to it. The local CAPK cache and
                    // connectionMode are left untouched.
                    if (DeviceCallback.delegate != null) {
                        DeviceCallback.delegate.getCAPKList();
                        return;
                    }

                    sequenceNumber = 0;
                    // Only a USB link sends a location byte with the list request and sets
                    // connectionMode to 1. Every other link type sends the request with no payload
                    // and sets connectionMode back to 0. Responses read connectionMode to know
                    // which form was sent.
                    if (CardCommandSender.this.getCommLinkType() == CommLinkType.USB) {
                        connectionMode = 1;

                        // The cached list is cleared before the request goes out, so a list from
                        // an earlier request is never mixed with the new reply.
                        CardCommandSender.this.capkList = null;

                        String commandDataHex = "";

                        String temp;
                        temp = "00";
                        // The single location byte "00" gives length 1, so the payload is DF824A
                        // 01 00.
                        commandDataHex = "DF824A" + HexUtils.lengthToHex(temp.length() / 2) + temp;

                        lastCommand = new Command(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, HexUtils.hexToBytes(commandDataHex));

                    } else {
                        connectionMode = 0;
                        // The cached list is cleared here too, for the same reason as on the USB
                        // branch.
                        CardCommandSender.this.capkList = null;

                        lastCommand = new Command(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, null);
                    }
                    commLink.sendCommand(lastCommand);
                }
            }
        }).start();
    }
}
