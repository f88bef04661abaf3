package com.bbpos.bbdevice001;
import java.util.Hashtable;
import java.util.List;

class CardCommandSender {
    private static DeviceCallback listener;
    private static CommLink commLink;
    private static Command lastCommand;
    private static int sequenceNumber = 0x00;

    /**
     * Builds one NFC data-exchange command from the optional entries in data. Each present entry
     * becomes a TLV under its own tag, and the entries are appended in the fixed order below.
     * Absent keys are skipped, so an empty table sends a command with an empty payload. Any
     * invalid entry aborts the whole request with INPUT_INVALID, and nothing is sent. All checks
     * and the send run on a new thread, so results arrive only through listener callbacks.
     */
    protected void nfcDataExchange(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    // On an audio link, preparation is attempted once. If the link is still not
                    // ready afterwards, the request is dropped silently with no error callback.
                    // When an alternate sender exists, audio preparation is skipped altogether.
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                // An alternate sender cannot perform NFC data exchange, so this request is refused
                // rather than forwarded.
                if (DeviceCallback.alternateSender != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                String tlvData = "";
                try {
                    Object param = data.get("readNdefRecord");
                    if (param != null) {
                        // readNdefRecord is not hex-checked here. Its validity rests entirely on
                        // encodeTlv, which signals failure by returning null.
                        String subTlvData = HexUtils.encodeTlv(param,"DF8358");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("writeNdefRecord");
                    if (param != null) {
                        // Every remaining entry must be a String of hex digits before it is
                        // encoded. A non-String value and a non-hex String produce the same
                        // message.
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (writeNdefRecord)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (writeNdefRecord)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8359");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardKey");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKey)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKey)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8500");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardKeyNumber");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardKeyNumber)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8502");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareCardBlockNumber");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardBlockNumber)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8501");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardAID");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardAID)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8503");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardFID");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFID)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8504");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    param = data.get("mifareDesFireCardFileOffset");
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareDesFireCardFileOffset)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8505");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    // The generic key wins. The DESFire-named key is read only when
                    // "mifareCardDataLength" is absent, so if both are present the DESFire value
                    // is ignored. Either way it is encoded under DF8506.
                    param = data.get("mifareCardDataLength");
                    if (param == null) {
                        param = data.get("mifareDesFireCardDataLength");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardDataLength)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardDataLength)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8506");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    // Same fallback as the data length: "mifareCardCommand" takes priority over
                    // "mifareDesFireCardCommand", and both map to tag DF8509.
                    param = data.get("mifareCardCommand");
                    if (param == null) {
                        param = data.get("mifareDesFireCardCommand");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommand)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommand)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF8509");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                    // Same fallback again: the generic command data key is preferred, and either
                    // key is encoded under DF850A.
                    param = data.get("mifareCardCommandData");
                    if (param == null) {
                        param = data.get("mifareDesFireCardCommandData");
                    }
                    if (param != null) {
                        if (!(param instanceof String)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommandData)");
                            return;
                        } else if (!HexUtils.isHex((String)param)) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"Invalid HEX string (mifareCardCommandData)");
                            return;
                        }
                        String subTlvData = HexUtils.encodeTlv(param,"DF850A");
                        if (subTlvData == null) {
                            listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                            return;
                        }
                        tlvData+=subTlvData;
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                // The sequence number is reset before each new command, and lastCommand is
                // replaced. Both are static, so concurrent requests from different threads share
                // and overwrite them.
                sequenceNumber = 0x00;
                // The two zero bytes are passed unchanged to every command built in this class.
                lastCommand = new Command(CommandCode.NFC_DATA_EXCHANGE, (byte) 0x00, (byte) 0x00, HexUtils.toBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Powers off the card. When an alternate sender is set, the call is forwarded to it. Otherwise
     * a POWER_OFF_ICC command with no payload is sent.
     */
    protected void powerOffIcc() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.alternateSender != null) {
                    DeviceCallback.alternateSender.powerOffIcc();
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_OFF_ICC, (byte) 0x00, (byte) 0x00, null);
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Powers on the card with no parameters. Unlike powerOnIcc, it sends a null payload rather
     * than an empty TLV string.
     */
    protected void powerOnIccDefault() {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.alternateSender != null) {
                    DeviceCallback.alternateSender.powerOnIccDefault();
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, null);
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Powers on the card, optionally selecting a SAM slot through DF8354. A null table, or one
     * without "samCardSlotNumber", sends an empty payload. With an alternate sender, the call goes
     * to its default power-on, and data is not passed along.
     */
    protected void powerOnIcc(final Hashtable<String, Object> data) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.alternateSender != null) {
                    DeviceCallback.alternateSender.powerOnIccDefault();
                    return;
                }

                String tlvData = "";
                try {
                    if (data != null) {
                        Object param = data.get("samCardSlotNumber");
                        if (param != null) {
                            String subTlvData = HexUtils.encodeTlv(param,"DF8354");
                            if (subTlvData == null) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                                return;
                            }
                            tlvData+=subTlvData;
                        }
                    }
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.POWER_ON_ICC, (byte) 0x00, (byte) 0x00, HexUtils.toBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();

    }

    /**
     * Forwards the reset to the alternate sender synchronously, when one is set, before
     * re-enabling audio on a separate thread. The audio step runs even when no comm link exists.
     */
    protected void resetConnection() {
        if (DeviceCallback.alternateSender != null) {
            DeviceCallback.alternateSender.resetConnection();
        }

        new Thread(new Runnable() {
            public void run() {
                AudioHelper.setEnabled(true);
            }
        }).start();
    }

    /**
     * Reads the fixed application tag set for the application at appIndex. appIndex must be a hex
     * string; see the normalisation below.
     */
    protected void readAID(final String appIndex) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                // An alternate sender does not support AID reads, so the request is refused.
                if (DeviceCallback.alternateSender != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                if (!HexUtils.isHex(appIndex)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string (appIndex)");
                    return;
                }
                // Normalises the index to exactly 8 hex digits. Longer input keeps only its last 8
                // digits, and shorter input is left-padded with zeros. For example, "1" becomes
                // "00000001" and "123456789A" becomes "3456789A". The length byte for DF837C is
                // therefore always 4.
                String index = appIndex;
                if (index.length()>8) {
                    index = index.substring(index.length()-8);
                }
                while (index.length()<8) {
                    index = "0"+index;
                }
                String tlvData = "";

                tlvData += "DF837C"+HexUtils.toHexLength(index.length()/2)+index;

                // This is the fixed set of tags requested for the selected application. It is sent
                // as one DF0A value, and its length is half the number of hex characters.
                String tagList = "9F069F099F1BDF8120DF8121DF8122979F49DF24DF26DF23DF20DF21DF22DF25";
                tlvData += "DF0A"+HexUtils.toHexLength(tagList.length()/2)+tagList;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.toBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Shortcut for reading the single terminal setting DF8238, which is on the allow-list.
     */
    protected void readGprsSettings() {
        readTerminalSetting("DF8238");
    }

    /**
     * Reads one terminal setting tag. An alternate sender receives the raw tag before any local
     * validation, so the checks below apply only to the local link.
     */
    protected void readTerminalSetting(final String tag) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                // Forwarding happens before validation, so input errors are left to the alternate
                // sender.
                if (DeviceCallback.alternateSender != null) {
                    DeviceCallback.alternateSender.readTerminalSetting(tag);
                    return;
                }

                // Rejects empty or odd-length strings before the hex check, because tags are whole
                // bytes and the DF0A length is computed as length/2.
                if (tag.length()==0 || tag.length()%2 != 0) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                if (!HexUtils.isHex(tag)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                // A single-tag request must split into exactly one tag. A string that is several
                // concatenated tags is handed to onMultipleTags instead of being sent, and an
                // empty split is reported as a TLV format error.
                List<String> tags = HexUtils.splitTags(tag);
                if (tags.size()>1) {
                    listener.onMultipleTags(tag);
                    return;
                } else if (tags.size()==0) {
                    listener.onError(DeviceCallback.TlvError.INVALID_TLV_FORMAT, "");
                    return;
                }

                int testInt = 0;
                try {
                    testInt = Integer.parseInt(tag, 16);
                } catch (Exception e) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                }
                // Only the listed tags, or a tag whose hex value falls in DF8400 to DF847F
                // inclusive, may be read; anything else is reported as not allowed and no command
                // is sent. The range test uses the parsed value, so "df8410" and "DF8410" both
                // pass.
                if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
                        && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
                        && !tag.equalsIgnoreCase("9F1C")
                        && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273")
                        && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")
                        && !tag.equalsIgnoreCase("9F33") && !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367")
                        && !tag.equalsIgnoreCase("DF8370") && !tag.equalsIgnoreCase("DF837B") && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05") && !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")
                        && !(testInt>=0xDF8400 && testInt<=0xDF847F)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Tag "+tag+" not allowed to read");
                    return;
                }
                String tlvData = "";

                // The request wraps the single tag as the value of DF0A. For example, "9F1A" gives
                // "DF0A" + length 2 + "9F1A".
                tlvData += "DF0A"+HexUtils.toHexLength(tag.length()/2)+tag;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.toBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Reads several tags in one READ_TAG command. Alternate senders do not support it.
     */
    protected void readTagList(final String tags) {
        new Thread(new Runnable() {
            public void run() {
                if (commLink == null) {
                    listener.onError(DeviceCallback.ErrorCode.COMM_LINK_UNINITIALIZED, "");
                    return;
                } else if (!listener.isLinkReady()) {
                    listener.handleLinkNotReady();
                    return;
                } else
                if (commLink.getLinkType() == DeviceCallback.CommLinkType.AUDIO) {
                    if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                        commLink.prepareAudio();
                        if (!commLink.audioReady && DeviceCallback.alternateSender == null) {
                            return;
                        }
                    }
                }

                if (DeviceCallback.alternateSender != null) {
                    listener.onError(DeviceCallback.ErrorCode.CMD_NOT_SUPPORT, "");
                    return;
                }

                // Same byte-alignment check as readTerminalSetting. DF0A's length byte is
                // tags.length()/2, so an odd length would misstate the payload.
                if (tags.length()==0 || tags.length()%2 != 0) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID,"");
                    return;
                }

                if (!HexUtils.isHex(tags)) {
                    listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Invalid HEX string");
                    return;
                }
                List<String> splitTags = HexUtils.splitTags(tags);
                if (splitTags.size()>0) {
                    if (listener.readPolicy == DeviceCallback.ReadPolicy.GENERAL) {
                        for (int i = 0; i < splitTags.size(); i++) {
                            String tag = splitTags.get(i);
                            int testInt = 0;
                            try {
                                testInt = Integer.parseInt(tag, 16);
                            } catch (Exception e) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "");
                            }
                            // Same allow-list as readTerminalSetting, applied to each split tag,
                            // but only when the read policy is GENERAL. Under any other policy
                            // every well-formed tag list is sent unchecked. The first tag that is
                            // not allowed stops the whole request.
                            if (!tag.equalsIgnoreCase("9F01") && !tag.equalsIgnoreCase("9F1A") && !tag.equalsIgnoreCase("5F2A")
                                    && !tag.equalsIgnoreCase("5F36") && !tag.equalsIgnoreCase("9F4E") && !tag.equalsIgnoreCase("9F16")
                                    && !tag.equalsIgnoreCase("9F1C")
                                    && !tag.equalsIgnoreCase("DF8238") && !tag.equalsIgnoreCase("DF8272") && !tag.equalsIgnoreCase("DF8273")
                                    && !tag.equalsIgnoreCase("DF8274") && !tag.equalsIgnoreCase("DF8275") && !tag.equalsIgnoreCase("DF8276") && !tag.equalsIgnoreCase("DF8277")
                                    && !tag.equalsIgnoreCase("9F33") && !tag.equalsIgnoreCase("9F35") && !tag.equalsIgnoreCase("DF8367")
                                    && !tag.equalsIgnoreCase("DF8370") && !tag.equalsIgnoreCase("DF837B")
                                    && !tag.equalsIgnoreCase("DFDF02") && !tag.equalsIgnoreCase("DFDF05")
                                    && !tag.equalsIgnoreCase("DFDF45") && !tag.equalsIgnoreCase("DFDF46")
                                    && !(testInt>=0xDF8400 && testInt<=0xDF847F)) {
                                listener.onError(DeviceCallback.ErrorCode.INPUT_INVALID, "Tag " + splitTags.get(i) + " not allowed to read");
                                return;
                            }
                        }
                    }
                } else if (splitTags.size()==0) {
                    listener.onError(DeviceCallback.TlvError.INVALID_TLV_FORMAT, "");
                    return;
                }
                String tlvData = "";
                // The caller's original string, not the split list, becomes the DF0A value. Tag
                // order and case are therefore sent exactly as given.
                tlvData += "DF0A"+HexUtils.toHexLength(tags.length()/2)+tags;

                sequenceNumber = 0x00;
                lastCommand = new Command(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, HexUtils.toBytes(tlvData));
                commLink.send(lastCommand);
            }
        }).start();
    }

    /**
     * Shortcut that requests four fixed tags in one call. It goes through readTagList's checks
     * like any other caller.
     */
    protected void readWiFiSettings() {
        readTagList("DF8209DF820ADF8214DF8212");
    }

}
