package com.bbpos.bbdevice;

import java.util.Hashtable;

import com.bbpos.audio.AudioCallback;
import com.bbpos.audio.AudioController;
import com.bbpos.bbdevice001.DeviceCallback;

/**
 * Represents a card reader BBDeviceController class.
 */
public class BBDeviceController {

	protected static byte commandHeader;
	private static CommandQueue commandQueue;
	private static AudioReceiver audioReceiver;
	protected static DeviceCallback activeDeviceHandler = null;
	protected static AudioController audioController = null;
	protected static byte[] pendingData = null;
	protected static boolean isBbDeviceMode = false;
	private static ConnectionModeInternal connectionMode;

	/**
	 * Starts the PIN entry.
	 * 
	 * @param data						a Hashtable object with the following:
	 * 									- randomNumber
	 * 									- pinEntryTimeout
	 * 									- pan
	 */
	public void startPinEntry(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startPinEntry] data keys : "+(data == null ? null : data.keySet()));
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE,"startPinEntry is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			Hashtable<String, Object> responseData = new Hashtable<String, Object>();
			
			
			if (data.containsKey("randomNumber")) {
        		responseData.put("randomNumber", data.get("randomNumber"));
        	}
			
        	if (data.containsKey("pinEntryTimeout")) {
        		responseData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
        	}
        	
			if (data.containsKey("pan")) {
        		responseData.put("pan", data.get("pan"));
        	}
			
			activeDeviceHandler.startPinEntry(responseData);
		}
		else {
			// When the internal mode is AUDIO this method has already returned above, so this
			// check can only pass through here.
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			// The queue is cleared before every send, so a command still queued is dropped in
			// favour of this one.
			commandQueue.reset();
			boolean isSent = false;
			
			// Without a pan the command carries only the header byte; with one, the encoded pan
			// follows the header.
			if (data.containsKey("pan")) {
				String pan = "";
				try {
					Object object = data.get("pan");
					if (object != null) {
						// Only a non-null pan is encoded; a present-but-null pan leaves the string
						// empty, so the command carries just the header.
						String temp = BarcodeEncoder.encode(object, "DF03");
						if (temp == null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						pan += temp;
					}
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
				
				byte[] panBytes = BarcodeEncoder.toBytes(pan);
				// One extra leading byte is reserved for commandHeader: a 9-byte encoded pan gives
				// a 10-byte payload.
				byte[] bytes = new byte[1+panBytes.length];
				System.arraycopy(panBytes, 0, bytes, 1, panBytes.length);
				
				bytes[0] = BBDeviceController.commandHeader;
				isSent = sendCommand(new DeviceCommand((byte) 0x70, bytes));
			}
			else {
				isSent = sendCommand(new DeviceCommand((byte) 0x70, new byte[]{BBDeviceController.commandHeader}));
			}
			
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Cancels the PIN entry.
	 */
	public void cancelPinEntry() {
		Logger.debug("[BBDeviceController] [cancelPinEntry]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelPinEntry is not available in audio channel");
			return;
		}
		
		// This branch is never reached, because the same AUDIO check just above always returns
		// first.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.cancelPinEntry();
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.cancelPinEntry();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			
			// Cancel and bypass share command 0x0A and differ only in the data byte: 0xFE cancels,
			// 0xFF bypasses.
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFE}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Bypasses the PIN entry.
	 */
	public void bypassPinEntry() {
		Logger.debug("[BBDeviceController] [bypassPinEntry]");
		
		// Unlike startPinEntry and cancelPinEntry, bypass is forwarded to the audio controller
		// instead of rejected in audio mode.
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.bypassPinEntry();
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.bypassPinEntry();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x0A, new byte[]{(byte) 0xFF}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Sends the PIN entry result.
	 * 
	 * @param pin		the PIN entry result
	 */
	public void sendPinEntryResult(String pin) {
		Logger.debug("[BBDeviceController] [sendPinEntryResult]");
		
		if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
			audioController.sendPinEntryResult(pin);
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.sendPinEntryResult(pin);
		}
		else {
			// Outside BB device mode there is no wire command for sending a PIN result, so the
			// call is always rejected.
			onError(Error.CMD_NOT_AVAILABLE, "");
		}
	}
	
	/**
	 * Starts phone number entry.
	 */
	public void startGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [startGetPhoneNumber]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "startGetPhoneNumber is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.startGetPhoneNumber();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x72, new byte[]{BBDeviceController.commandHeader}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Cancels phone number entry.
	 */
	public void cancelGetPhoneNumber() {
		Logger.debug("[BBDeviceController] [cancelGetPhoneNumber]");
		
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			onError(Error.CMD_NOT_AVAILABLE, "cancelGetPhoneNumber is not available in audio channel");
			return;
		}
		
		if (isBbDeviceMode) {
			activeDeviceHandler.cancelGetPhoneNumber();
		}
		else {
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
			boolean isSent = sendCommand(new DeviceCommand((byte) 0x74, new byte[]{BBDeviceController.commandHeader}));
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}
	
	/**
	 * Starts the EMV process.
	 * 
	 * @param data						a Hashtable object with the transaction options, such as:
	 * 									- emvOption: EmvOption or String
	 * 									- checkCardMode: CheckCardMode
	 * 									- transactionType: TransactionType
	 * 									- currencyCharacters: CurrencyCharacter[]
	 * 									- amount, cashbackAmount, currencyCode
	 * 									- the timeouts for check card, PIN entry, application selection,
	 * 									  set amount, online process and final confirm
	 */
	public void startEmv(Hashtable<String, Object> data) {
		Logger.debug("[BBDeviceController] [startEmv] data : "+BarcodeEncoder.describe(data));
		
		// In audio mode the caller's own map is modified and handed on: emvOption and the enum
		// fields are replaced with audio-side values, and currencyCharacters is removed.
		if (getConnectionModeInternal()==ConnectionModeInternal.AUDIO) {
			EmvOption emvOption;

			
	  		// Only this audio path tolerates a null map; the other two paths call data.get
	  		// directly and throw on null.
	  		if (data == null) {
	  			data = new Hashtable<String, Object>();
	  		}

	  		// A missing option, an empty string or "START" all select START; any other string or
	  		// type is rejected.
	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
			
	  		data.put("emvOption", EnumMapper.toDevice(emvOption));

	  		if (data.containsKey("currencyCharacters"))
	  		{
	  			data.remove ("currencyCharacters");
	  		}
 			
		  	if (data.containsKey("transactionType")) {
		  		TransactionType transactionType = null;
		  		
		  		try {
		  			// A value of the wrong type makes the cast throw, which is reported as
		  			// INPUT_INVALID; a mapper result of null is treated the same way.
		  			transactionType = (TransactionType) data.get("transactionType");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		AudioCallback.TransactionType temp = EnumMapper.toDevice(transactionType);
		  		
		  		
		  		if (temp == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
		  		data.put("transactionType", temp);
		  	}

	  				
			if (data.containsKey("checkCardMode")) {
		  		CheckCardMode checkCardMode = null;
		  		
		  		try {
		  			checkCardMode = (CheckCardMode) data.get("checkCardMode");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		AudioCallback.CheckCardMode temp = EnumMapper.toDevice(checkCardMode);
		  		
		  		
		  		if (temp == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
		  		data.put("checkCardMode", temp);
		  	}
		  	else
		  	{
		  		// Without a checkCardMode the audio controller is given INSERT.
		  		data.put("checkCardMode", AudioCallback.CheckCardMode.INSERT);
		  	}
			
			
			
			audioController.startEmv(data);
			return;	
		}
		
		
		
		// In BB device mode only known keys are copied into a new map, so any other keys in data
		// are not passed on, and data itself is left unchanged.
		if (isBbDeviceMode) {
			Hashtable<String, Object> responseData = new Hashtable<String, Object>();
			

  			EmvOption emvOption;
	  		
	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
			
			switch (emvOption) {
			case START:
				responseData.put("emvOption", DeviceCallback.EmvOptions.START);
				break;
			case START_WITH_FORCE_ONLINE:
				responseData.put("emvOption", DeviceCallback.EmvOptions.START_WITH_FORCE_ONLINE);
				break;
			// Not reachable with the two current EmvOption values; it rejects any value added
			// later until a mapping is written here.
			default:
				onError(Error.INPUT_INVALID,"");
	  			return;
			}

			
			
        	if (data.containsKey("orderID")) {
        		responseData.put("orderID", data.get("orderID"));
        	}
        	
        	if (data.containsKey("randomNumber")) {
        		responseData.put("randomNumber", data.get("randomNumber"));
        	}
        	
        	if (data.containsKey("epbRandomNumber")) {
        		responseData.put("epbRandomNumber", data.get("epbRandomNumber"));
        	}

        	if (data.containsKey("checkCardTimeout")) {
        		responseData.put("checkCardTimeout", data.get("checkCardTimeout"));
        	}
        	if (data.containsKey("pinEntryTimeout")) {
        		responseData.put("pinEntryTimeout", data.get("pinEntryTimeout"));
        	}
        	if (data.containsKey("selectApplicationTimeout")) {
        		responseData.put("selectApplicationTimeout", data.get("selectApplicationTimeout"));
        	}
        	if (data.containsKey("setAmountTimeout")) {
        		responseData.put("setAmountTimeout", data.get("setAmountTimeout"));
        	}
        	if (data.containsKey("onlineProcessTimeout")) {
        		responseData.put("onlineProcessTimeout", data.get("onlineProcessTimeout"));
        	}
        	if (data.containsKey("finalConfirmTimeout")) {
        		responseData.put("finalConfirmTimeout", data.get("finalConfirmTimeout"));
        	}
        	
        	if (data.containsKey("amount")) {
        		responseData.put("amount", data.get("amount"));
        	}
        	if (data.containsKey("cashbackAmount")) {
        		responseData.put("cashbackAmount", data.get("cashbackAmount"));
        	}
        	
        	if (data.containsKey("currencyCode")) {
        		responseData.put("currencyCode", data.get("currencyCode"));
        	}
        	
        	if (data.containsKey("currencyCharacters")) {
        		Object object = data.get("currencyCharacters");
        		
        		String temp;
        		
				// Only a CurrencyCharacter array is accepted here; the wire path below passes
				// whatever object is given to its encoder.
				if (object instanceof CurrencyCharacter[]) {
					temp = BarcodeEncoder.encode((CurrencyCharacter[]) object);
				} else {
					onError(Error.INPUT_INVALID, "");
		  			return;
				}
				
				responseData.put("currencyCharacters", temp);
        	}

        	if (data.containsKey("encPinKey")) {
        		responseData.put("encPinKey", data.get("encPinKey"));
        	}
        	if (data.containsKey("encDataKey")) {
        		responseData.put("encDataKey", data.get("encDataKey"));
        	}
        	if (data.containsKey("encMacKey")) {
        		responseData.put("encMacKey", data.get("encMacKey"));
        	}
        	if (data.containsKey("transactionType")) {
		  		TransactionType transactionType = null;
		  		
		  		try {
		  			transactionType = (TransactionType) data.get("transactionType");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		DeviceCallback.TransactionType newTransactionType = BarcodeEncoder.toDevice(transactionType);
		  		
		  		
		  		if (newTransactionType == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
	  			
	  			responseData.put("transactionType", newTransactionType);
		  	}
        	if (data.containsKey("terminalTime")) {
        		responseData.put("terminalTime", data.get("terminalTime"));
        	}
        	if (data.containsKey("checkCardMode")) {
		  		CheckCardMode checkCardMode = null;
		  		
		  		try {
		  			checkCardMode = (CheckCardMode) data.get("checkCardMode");
		  		} catch (Exception e) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		DeviceCallback.CheckCardMode newCheckCardMode = BarcodeEncoder.toDevice(checkCardMode);
		  		
		  		
		  		if (newCheckCardMode == null) {
		  			onError(Error.INPUT_INVALID,"");
		  			return;
		  		}
		  		
		  		responseData.put("checkCardMode", newCheckCardMode);
		  	}
        	else
        	{
		  		// As in audio mode, a missing checkCardMode becomes INSERT for the device handler.
		  		responseData.put("checkCardMode", DeviceCallback.CheckCardMode.INSERT);
        	}
        	if (data.containsKey("enableDisplayText")) {
        		responseData.put("enableDisplayText", data.get("enableDisplayText"));
        	}

        	if (data.containsKey("systemRef")) {
        		responseData.put("systemRef", data.get("systemRef"));
        	}
        	if (data.containsKey("transactionNo")) {
        		responseData.put("transactionNo", data.get("transactionNo"));
        	}
        	if (data.containsKey("transactionDate")) {
        		responseData.put("transactionDate", data.get("transactionDate"));
        	}
        	if (data.containsKey("voidType")) {
        		responseData.put("voidType", data.get("voidType"));
        	}
        	if (data.containsKey("authCode")) {
        		responseData.put("authCode", data.get("authCode"));
        	}

        	if (data.containsKey("data")) {
        		responseData.put("data", data.get("data"));
        	}

			if (data.containsKey("agnosInitTransactionParameter")) {
        		responseData.put("agnosInitTransactionParameter", data.get("agnosInitTransactionParameter"));
        	}
        	if (data.containsKey("disableQuickChip")) {
        		responseData.put("disableQuickChip", data.get("disableQuickChip"));
        	}
        	if (data.containsKey("currencyExponent")) {
        		responseData.put("currencyExponent", data.get("currencyExponent"));
        	}
        	
        	if (data.containsKey("qrCodeData")) {
        		responseData.put("qrCodeData", data.get("qrCodeData"));
        	}

			activeDeviceHandler.startEmv(responseData);
		}
		else {
			// In AUDIO internal mode this method has already returned above, so this headset check
			// never fails here.
			if (connectionMode==ConnectionModeInternal.AUDIO && !audioReceiver.isHeadsetPlugged()) {
				onNoAudioDeviceDetected();
				return;
			}
			
			commandQueue.reset();
  			EmvOption emvOption;
	  		
	  		if (data.get("emvOption") == null) {
	  			emvOption = EmvOption.START;
	  		}
	  		else if (data.get("emvOption") instanceof EmvOption) {
				emvOption = (EmvOption) data.get("emvOption");
			}
			else if (data.get("emvOption") instanceof String) {
				if (data.get("emvOption").equals("") || data.get("emvOption").equals("START")) {
					emvOption = EmvOption.START;
				}
				else if (data.get("emvOption").equals("START_WITH_FORCE_ONLINE")) {
					emvOption = EmvOption.START_WITH_FORCE_ONLINE;
				}
				else {
					onError(Error.INPUT_INVALID,"");
					return;
				}
			}
			else {
				onError(Error.INPUT_INVALID,"");
	  			return;
			}
	  		
			boolean isSent = false;
			// Tagged optional parameters are sent only when pendingData compares at or above the
			// bytes of "0338"; below that the device gets just the header and option byte, and
			// every timeout, amount, reference and card-mode value in data is dropped without an
			// error.
			if (compareBytes(pendingData, HexUtil.hexToBytes("0338"))>=0) {
				// Optional parameters are appended as TLV-encoded tags
				String temp = "";

				// This tag is always written first, with a fixed value of 100, before any
				// caller-supplied tag, so even an empty data map yields a non-empty tag string.
				temp += BarcodeEncoder.encode(100, "DF39");
				
				// Any exception from an encoder or from the String casts below is reported as
				// INPUT_INVALID and nothing is sent; a null from an encoder is treated the same
				// way, so one bad field aborts the whole command.
				try {
					if (data.get("checkCardTimeout")!=null) {
						String checkCardTimeout = BarcodeEncoder.encode(data.get("checkCardTimeout"), "DF60");
						if (checkCardTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += checkCardTimeout;
					}


					if (data.get("pinEntryTimeout")!=null) {
						
						String pinEntryTimeout = BarcodeEncoder.encode(data.get("pinEntryTimeout"), "DF61");
						if (pinEntryTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += pinEntryTimeout;
					}

					if (data.get("selectApplicationTimeout")!=null) { 
						String selectApplicationTimeout = BarcodeEncoder.encode(data.get("selectApplicationTimeout"), "DF64");
						if (selectApplicationTimeout==null) { 
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += selectApplicationTimeout;
					}

					if (data.get("setAmountTimeout")!=null) {
						String setAmountTimeout = BarcodeEncoder.encode(data.get("setAmountTimeout"), "DF65");
						if (setAmountTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += setAmountTimeout;
					}

					if (data.get("onlineProcessTimeout")!=null) {
						String onlineProcessTimeout = BarcodeEncoder.encode(data.get("onlineProcessTimeout"), "DF67");
						if (onlineProcessTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += onlineProcessTimeout;
					}

					if (data.get("finalConfirmTimeout")!=null) {
						String finalConfirmTimeout = BarcodeEncoder.encode(data.get("finalConfirmTimeout"), "DF68");
						if (finalConfirmTimeout==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += finalConfirmTimeout;
					}
					
					if (data.get("systemRef")!=null) {
						String val = BarcodeEncoder.encode(data.get("systemRef"), "DF8236");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						// The length is checked only after encoding succeeds, and the cast means a
						// non-String systemRef ends in the catch below as INPUT_INVALID rather
						// than being sent.
						if (((String) data.get("systemRef")).length() != 24) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("transactionNo")!=null) {
						String val = BarcodeEncoder.encode(data.get("transactionNo"), "DF826C");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("transactionDate")!=null) {
						String val = BarcodeEncoder.encode(data.get("transactionDate"), "DF826D");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						// transactionDate must be exactly 4 characters; as with systemRef, a
						// non-String value fails through the cast into the catch.
						if (((String) data.get("transactionDate")).length() != 4) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("voidType")!=null) {
						String val = BarcodeEncoder.encode(data.get("voidType"), "DF8234");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					if (data.get("authCode")!=null) {
						String val = BarcodeEncoder.encode(data.get("authCode"), "DF8235");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						// authCode must be exactly 12 characters; a wrong length rejects the whole
						// command, not just this tag.
						if (((String) data.get("authCode")).length() != 12) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					
					// Unlike the other two paths, checkCardMode is encoded as given, with no enum
					// mapping and no INSERT default when absent.
					if (data.get("checkCardMode")!=null) {
						String val = BarcodeEncoder.encode(data.get("checkCardMode"), "DF0E");
						if (val==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += val;
					}
					
					// Amount, cashback, currency code and transaction type go into one combined
					// encoding, triggered when either amount is present; currencyCode and
					// transactionType alone add nothing here.
					if (data.get("amount")!=null || data.get("cashbackAmount")!=null) {
						String amountTag = BarcodeEncoder.encode(data.get("amount"), data.get("cashbackAmount"), data.get("currencyCode"), data.get("transactionType"));
						if (amountTag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += amountTag;
					}
					
					if (data.get("currencyCharacters")!=null) {
						String tag = BarcodeEncoder.encode(data.get("currencyCharacters"), "DF32");
						if (tag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += tag;
					}

					if (data.get("cardScheme")!=null) {
						String tag = BarcodeEncoder.encode(data.get("cardScheme"), "DF8318");
						if (tag==null) {
							onError(Error.INPUT_INVALID, "");
		  					return;
						}
						temp += tag;
					}
					
				} catch (Exception e) {
					onError(Error.INPUT_INVALID, "");
  					return;
				}

				byte[] bytes0 = BarcodeEncoder.toBytes(temp);
				// Layout is header byte, option byte, then the encoded tags: with 10 tag bytes the
				// payload is 12 bytes, tags starting at index 2.
				byte[] bytes = new byte[2+bytes0.length];
				System.arraycopy(bytes0, 0, bytes,2, bytes0.length);
				bytes[0] = BBDeviceController.commandHeader;
				
				// Option byte is 0x00 for START and 0x01 for START_WITH_FORCE_ONLINE, the same
				// values as the short form below.
				if (emvOption == EmvOption.START) {
					bytes[1] = 0x00;
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), bytes));
				}
				else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					bytes[1] = 0x01;
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), bytes));
				}
				else {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
			}
			else {
				// Short form for older pendingData: only the header and option byte, no tags.
				if (emvOption == EmvOption.START) {
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), new byte[]{BBDeviceController.commandHeader, 0x00}));
				}
				else if (emvOption == EmvOption.START_WITH_FORCE_ONLINE) {
					isSent = sendCommand(new DeviceCommand(((byte) 0x86), new byte[]{BBDeviceController.commandHeader,0x01}));
				}
				else {
					onError(Error.INPUT_INVALID, "");
  					return;
				}
			}
			
			if (!isSent) {
				onError(Error.DEVICE_BUSY,"");
			}
		}
	}

  /**
   * String forms accepted by startEmv are "", "START" and "START_WITH_FORCE_ONLINE"; other strings
   * are rejected.
   */
  public enum EmvOption {
		START, START_WITH_FORCE_ONLINE;
	}
  
  public enum CheckCardMode {
	  SWIPE_OR_INSERT, SWIPE, INSERT, TAP, SWIPE_OR_TAP, INSERT_OR_TAP, SWIPE_OR_INSERT_OR_TAP, MANUAL_PAN_ENTRY, QR_CODE;
  }
  
  public enum TransactionType {
	  GOODS, SERVICES, CASHBACK, INQUIRY, TRANSFER, PAYMENT, REFUND, VOID, REVERSAL;
  }
	
  
  public enum CurrencyCharacter {
	  A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z, RUPEE, YEN, POUND, EURO, WON, DIRHAM, RIYAL, RIYAL_2, DOLLAR, SPACE, SLASH_AND_DOT, DOT, YUAN, NEW_SHEKEL
  }
  
  protected enum ConnectionModeInternal {
  	NONE, AUDIO, BLUETOOTH_2, BLUETOOTH_4, SERIAL, USB;
  }
}
