/*
 * Builds a set of int arrays, each of which turns the ordinal of one enum's constants into a small
 * case number. Each array belongs to one enum from ControllerDefinitions or BBDeviceController and
 * is filled by its own static block when the class is first initialized. A reader indexes an array
 * with constant.ordinal() and gets 1..N for each constant that block names, or 0 for any constant
 * it does not. Each store sits in its own try, so a constant absent at runtime leaves its slot at
 * 0 instead of failing class initialization. The JVM runs the blocks once, in source order and
 * under its class-initialization lock, so every table is filled before any thread can read it. No
 * block reads another block's table.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.BatteryStatus;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.bbpos.bbdevice.BBDeviceController.DisplayText;
import com.bbpos.bbdevice.BBDeviceController.EmvOption;
import com.bbpos.bbdevice.BBDeviceController.Error;
import com.bbpos.bbdevice.BBDeviceController.PhoneEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntryResult;
import com.bbpos.bbdevice.BBDeviceController.PinEntrySource;
import com.bbpos.bbdevice.BBDeviceController.PrintResult;
import com.bbpos.bbdevice.BBDeviceController.TerminalSettingStatus;
import com.bbpos.bbdevice001.ControllerDefinitions.BatteryLevel;
import com.bbpos.bbdevice001.ControllerDefinitions.CardDetectionResult;
import com.bbpos.bbdevice001.ControllerDefinitions.CardInputMode;
import com.bbpos.bbdevice001.ControllerDefinitions.ChannelType;
import com.bbpos.bbdevice001.ControllerDefinitions.Currency;
import com.bbpos.bbdevice001.ControllerDefinitions.DisplayMessage;
import com.bbpos.bbdevice001.ControllerDefinitions.InternalPhoneEntryResult;
import com.bbpos.bbdevice001.ControllerDefinitions.InternalPinEntryResult;
import com.bbpos.bbdevice001.ControllerDefinitions.InternalPrintResult;
import com.bbpos.bbdevice001.ControllerDefinitions.InternalTerminalSettingStatus;
import com.bbpos.bbdevice001.ControllerDefinitions.ResultCode;
import com.bbpos.bbdevice001.ControllerDefinitions.StartMode;
import com.bbpos.bbdevice001.ControllerDefinitions.TransactionResult;
import com.bbpos.bbdevice001.ControllerDefinitions.TransactionType;

// Ordinal lookup tables used by switches over the internal and BBDeviceController enums.
class SwitchMapTable {
	/**
	 * Indexed by CardDetectionResult ordinal and holding 1 to 9 for the nine named constants. From
	 * 4 upward its numbering differs from checkCardResultMap, so values from the two tables are
	 * not interchangeable.
	 */
	static final int[] cardDetectionResultMap;
	/**
	 * Indexed by CardInputMode ordinal with values 1 to 9, numbered in the same order that
	 * sdkCheckCardModeMap uses for the same-named CheckCardMode constants.
	 */
	static final int[] cardInputModeMap;
	/**
	 * Indexed by ChannelType ordinal: KEYPAD reads 1, PHONE 2 and SMARTPOS 3; any other constant
	 * reads 0.
	 */
	static final int[] channelTypeMap;
	/**
	 * Indexed by the BBDeviceController CheckCardResult ordinal, with values 1 to 10. It includes
	 * USE_ICC_CARD, which has no entry in the CardDetectionResult table.
	 */
	static final int[] checkCardResultMap;
	/**
	 * Indexed by BBDeviceController.CheckCardMode ordinal, with values 1 to 9.
	 */
	static final int[] sdkCheckCardModeMap;
	/**
	 * Indexed by Currency ordinal, with forty constants numbered 1 to 40.
	 */
	static final int[] currencyMap;
	/**
	 * Indexed by BBDeviceController.CurrencyCharacter ordinal, with numbers 1 to 40 following the
	 * same constant names and order as currencyMap.
	 */
	static final int[] sdkCurrencyCharacterMap;
	/**
	 * Indexed by DisplayText ordinal, with thirty numbered constants.
	 */
	static final int[] displayTextMap;
	/**
	 * Indexed by DisplayMessage ordinal, with forty-one numbered constants. Its numbers do not
	 * line up with displayTextMap even for shared names: APPROVED is 3 here and 1 there.
	 */
	static final int[] displayMessageMap;
	/**
	 * Indexed by the internal BatteryLevel ordinal. Only CRITICALLY_LOW (1) and LOW (2) are
	 * numbered, so every other level reads 0.
	 */
	static final int[] batteryLevelMap;
	/**
	 * Holds the same two numbers as batteryLevelMap, but is indexed by
	 * BBDeviceController.BatteryStatus ordinals.
	 */
	static final int[] batteryStatusMap;
	/**
	 * Indexed by BBDeviceController.EmvOption ordinal: START reads 1 and START_WITH_FORCE_ONLINE
	 * reads 2.
	 */
	static final int[] emvOptionMap;
	/**
	 * Indexed by BBDeviceController.Error ordinal, with sixteen numbered constants.
	 */
	static final int[] errorMap;
	/**
	 * Indexed by ResultCode ordinal, with nineteen numbered constants. Names shared with errorMap
	 * may carry different numbers: CMD_NOT_AVAILABLE is 2 here and 3 there, while COMM_ERROR is 4
	 * in both.
	 */
	static final int[] resultCodeMap;
	/**
	 * Indexed by BBDeviceController.PhoneEntryResult ordinal, with values 1 to 5.
	 */
	static final int[] phoneEntryResultMap;
	/**
	 * Indexed by InternalPhoneEntryResult ordinal, using the same five names and numbers as
	 * phoneEntryResultMap.
	 */
	static final int[] internalPhoneEntryResultMap;
	/**
	 * Indexed by BBDeviceController.PinEntrySource ordinal, with the same three names and numbers
	 * as channelTypeMap.
	 */
	static final int[] pinEntrySourceMap;
	/**
	 * Indexed by BBDeviceController.PinEntryResult ordinal, with values 1 to 6.
	 */
	static final int[] pinEntryResultMap;
	/**
	 * Indexed by InternalPinEntryResult ordinal, with values 1 to 7. KEY_ERROR sits at 5, which
	 * puts TIMEOUT and WRONG_PIN_LENGTH one higher than in pinEntryResultMap.
	 */
	static final int[] internalPinEntryResultMap;
	/**
	 * Indexed by BBDeviceController.PrintResult ordinal, with values 1 to 5.
	 */
	static final int[] printResultMap;
	/**
	 * Indexed by InternalPrintResult ordinal, with the same five names and numbers as
	 * printResultMap.
	 */
	static final int[] internalPrintResultMap;
	/**
	 * Indexed by the internal StartMode ordinal, with the same two names and numbers as
	 * emvOptionMap.
	 */
	static final int[] startModeMap;
	/**
	 * Indexed by BBDeviceController.TerminalSettingStatus ordinal, with values 1 to 9.
	 */
	static final int[] terminalSettingStatusMap;
	/**
	 * Indexed by InternalTerminalSettingStatus ordinal, with values 1 to 9. Only the last four
	 * names, numbered 6 to 9, carry the same numbers as in terminalSettingStatusMap.
	 */
	static final int[] internalTerminalSettingStatusMap;
	/**
	 * Indexed by the internal TransactionType ordinal, with values 1 to 10.
	 */
	static final int[] transactionTypeMap;
	/**
	 * Indexed by BBDeviceController.TransactionType ordinal, with the same ten names and numbers
	 * as transactionTypeMap.
	 */
	static final int[] sdkTransactionTypeMap;
	/**
	 * Indexed by the internal TransactionResult ordinal, with values 1 to 18.
	 */
	static final int[] transactionResultMap;
	/**
	 * Indexed by BBDeviceController.TransactionResult ordinal, with values 1 to 18. Its numbers
	 * from 13 to 15 name different constants than the same numbers in transactionResultMap.
	 */
	static final int[] sdkTransactionResultMap;
	
	static {
	    // Sizing by values().length gives one slot per constant that the loaded ChannelType
	    // actually has, so indexing with any ordinal stays in bounds. Java zero-fills every slot
	    // before the stores below, which is why unnamed constants read 0.
	    channelTypeMap = new int[ChannelType.values().length];
	    // If ChannelType has no KEYPAD field at runtime, reading it throws NoSuchFieldError. The
	    // catch swallows it, so this slot stays 0 and the next store still runs. A single try
	    // around all three stores would skip every store after the first missing name.
	    try { channelTypeMap[ChannelType.KEYPAD.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { channelTypeMap[ChannelType.PHONE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { channelTypeMap[ChannelType.SMARTPOS.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Indexed by the BBDeviceController enum instead of the internal ChannelType but numbered
		// the same way, so PHONE maps to 2 in whichever of the two tables it is looked up in.
		pinEntrySourceMap = new int[PinEntrySource.values().length];
	    try { pinEntrySourceMap[PinEntrySource.KEYPAD.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { pinEntrySourceMap[PinEntrySource.PHONE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { pinEntrySourceMap[PinEntrySource.SMARTPOS.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Only NoSuchFieldError is caught. A failure in the values() call itself sits outside any
		// try and would abort initialization of the whole class, leaving every table unusable.
		resultCodeMap = new int[ResultCode.values().length];
	    // The number stored is this line's position in the block, not the constant's ordinal, so
	    // BTV4_NOT_SUPPORTED yields 1 wherever it sits in ResultCode. It is also 1 in errorMap.
	    try { resultCodeMap[ResultCode.BTV4_NOT_SUPPORTED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.CMD_NOT_AVAILABLE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.CMD_NOT_SUPPORT.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.COMM_ERROR.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.COMM_LINK_UNINITIALIZED.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.CRC_ERROR.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    // DEVICE_BUSY is 7 here and also 7 in errorMap, one of the names whose numbers coincide
	    // across the two tables.
	    try { resultCodeMap[ResultCode.DEVICE_BUSY.ordinal()] = 7; } catch (NoSuchFieldError e) {;}    
	    try { resultCodeMap[ResultCode.FAIL_TO_START_AUDIO.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    // The Bluetooth start failures are split into FAIL_TO_START_BTV2 at 9 and
	    // FAIL_TO_START_BTV4 at 10, which shifts FAIL_TO_START_SERIAL to 11, one above its number
	    // in errorMap.
	    try { resultCodeMap[ResultCode.FAIL_TO_START_BTV2.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.FAIL_TO_START_BTV4.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.FAIL_TO_START_SERIAL.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.FIRMWARE_NOT_SUPPORTED.ordinal()] = 12; } catch (NoSuchFieldError e) {;}    
	    try { resultCodeMap[ResultCode.ILLEGAL_STATE.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.INPUT_INVALID.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.TIMEOUT.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    // UNKNOWN is 17 here but 16 in errorMap, so a number only has meaning against the table it
	    // was read from.
	    try { resultCodeMap[ResultCode.UNKNOWN.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { resultCodeMap[ResultCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 18; } catch (NoSuchFieldError e) {;}    
	    // WAITING_FOR_DEVICE closes the list at 19. Adding a name after it as 20 keeps every
	    // existing number, while inserting one mid-list would shift every later number by one.
	    try { resultCodeMap[ResultCode.WAITING_FOR_DEVICE.ordinal()] = 19; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Built on the BBDeviceController Error enum. It lists CASHBACK_NOT_SUPPORTED and the
		// INPUT_INVALID_FORMAT and INPUT_OUT_OF_RANGE names, none of which resultCodeMap numbers.
		errorMap = new int[Error.values().length];
	    try { errorMap[Error.BTV4_NOT_SUPPORTED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.CASHBACK_NOT_SUPPORTED.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.CMD_NOT_AVAILABLE.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.COMM_ERROR.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.COMM_LINK_UNINITIALIZED.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.CRC_ERROR.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.DEVICE_BUSY.ordinal()] = 7; } catch (NoSuchFieldError e) {;}    
	    try { errorMap[Error.FAIL_TO_START_AUDIO.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    // FAIL_TO_START_BT is the only Bluetooth start-failure name here, at 9, whereas
	    // resultCodeMap uses two names at 9 and 10.
	    try { errorMap[Error.FAIL_TO_START_BT.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.FAIL_TO_START_SERIAL.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.INPUT_INVALID.ordinal()] = 11; } catch (NoSuchFieldError e) {;}    
	    try { errorMap[Error.INPUT_INVALID_FORMAT.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.INPUT_OUT_OF_RANGE.ordinal()] = 13; } catch (NoSuchFieldError e) {;}    
	    // INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE is 14 here. The similar resultCodeMap name,
	    // INVALID_FUNCTION_IN_CURRENT_MODE, is spelled differently and sits at 15.
	    try { errorMap[Error.INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.TIMEOUT.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { errorMap[Error.UNKNOWN.ordinal()] = 16; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Only two BatteryLevel constants are numbered. A lookup for any other constant returns 0,
		// the same result as for a constant missing at runtime, so 0 cannot tell the two cases
		// apart.
		batteryLevelMap = new int[BatteryLevel.values().length];
	    try { batteryLevelMap[BatteryLevel.CRITICALLY_LOW.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { batteryLevelMap[BatteryLevel.LOW.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Mirrors batteryLevelMap for BBDeviceController.BatteryStatus: CRITICALLY_LOW is 1 and
		// LOW is 2 in both tables.
		batteryStatusMap = new int[BatteryStatus.values().length];
	    try { batteryStatusMap[BatteryStatus.CRITICALLY_LOW.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { batteryStatusMap[BatteryStatus.LOW.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Forty-one DisplayMessage names are numbered 1 to 41 in the order written. Appending a
		// new name as 42 keeps all existing numbers, while inserting one earlier shifts every
		// later number by one.
		displayMessageMap = new int[DisplayMessage.values().length];
	    try { displayMessageMap[DisplayMessage.AMOUNT.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.APPROVED.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.AUTHORISING.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.CARD_ERROR.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.DECLINED.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.ENTER_AMOUNT.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.ENTER_PIN.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.INCORRECT_PIN.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.INSERT_CARD.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
		// INSERT_OR_TAP_CARD is 17 here and has no counterpart in displayTextMap, where the card
		// prompts run INSERT_SWIPE_OR_TRY_ANOTHER_CARD at 11 and then PRESENT_CARD at 12.
		try { displayMessageMap[DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.LAST_PIN_TRY.ordinal()] = 18; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.NOT_ACCEPTED.ordinal()] = 20; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.PIN_OK.ordinal()] = 22; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.PLEASE_WAIT.ordinal()] = 23; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.PROCESSING.ordinal()] = 25; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.PROCESSING_ERROR.ordinal()] = 26; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.REMOVE_CARD.ordinal()] = 28; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29; } catch (NoSuchFieldError e) {;}
	    // TAP_CARD_AGAIN is 30 here. The nearest displayTextMap name, PRESENT_CARD_AGAIN, is
	    // spelled differently and sits at 22.
	    try { displayMessageMap[DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.TRY_AGAIN.ordinal()] = 32; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.USE_CHIP_READER.ordinal()] = 34; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.WELCOME.ordinal()] = 36; } catch (NoSuchFieldError e) {;}
	    // TIMEOUT is 37 here and 26 in displayTextMap, which shows how far the two display tables
	    // drift apart by the end.
	    try { displayMessageMap[DisplayMessage.TIMEOUT.ordinal()] = 37; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.APPLICATION_EXPIRED.ordinal()] = 38; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.FINAL_CONFIRM.ordinal()] = 39; } catch (NoSuchFieldError e) {;}
	    try { displayMessageMap[DisplayMessage.SHOW_THANK_YOU.ordinal()] = 40; } catch (NoSuchFieldError e) {;}
	    // PIN_TRY_LIMIT_EXCEEDED is 41 here and 30 in displayTextMap.
	    try { displayMessageMap[DisplayMessage.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 41; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Covers the BBDeviceController DisplayText names. PRESENT_CARD and PRESENT_CARD_AGAIN
		// have no entry in displayMessageMap, and displayMessageMap names such as AMOUNT and
		// CARD_ERROR have none here.
		displayTextMap = new int[DisplayText.values().length];
	    try { displayTextMap[DisplayText.APPROVED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.APPROVED_PLEASE_SIGN.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.AUTHORISING.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.CALL_YOUR_BANK.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.DECLINED.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.ENTER_AMOUNT.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.ENTER_PIN.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.INCORRECT_PIN.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.INSERT_CARD.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.INSERT_OR_SWIPE_CARD.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.PRESENT_CARD.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.LAST_PIN_TRY.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.MULTIPLE_CARDS_DETECTED.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.NOT_ACCEPTED.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.PIN_OK.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.PLEASE_WAIT.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.PROCESSING.ordinal()] = 18; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 19; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.REMOVE_CARD.ordinal()] = 20; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.SELECT_ACCOUNT.ordinal()] = 21; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.PRESENT_CARD_AGAIN.ordinal()] = 22; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.TRANSACTION_TERMINATED.ordinal()] = 23; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.TRY_AGAIN.ordinal()] = 24; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.USE_MAG_STRIPE.ordinal()] = 25; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.TIMEOUT.ordinal()] = 26; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.APPLICATION_EXPIRED.ordinal()] = 27; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.FINAL_CONFIRM.ordinal()] = 28; } catch (NoSuchFieldError e) {;}
	    try { displayTextMap[DisplayText.SHOW_THANK_YOU.ordinal()] = 29; } catch (NoSuchFieldError e) {;}
	    // PIN_TRY_LIMIT_EXCEEDED closes the list at 30. The table length still comes from
	    // DisplayText.values(), so any further constants in that enum read 0.
	    try { displayTextMap[DisplayText.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 30; } catch (NoSuchFieldError e) {;}    
	}
	
	static {
		// Five phone-entry outcomes are numbered 1 to 5. The PhoneEntryResult block below uses the
		// same names and numbers, so both tables give the same value for a same-named constant.
		internalPhoneEntryResultMap = new int[InternalPhoneEntryResult.values().length];
	    try { internalPhoneEntryResultMap[InternalPhoneEntryResult.BYPASS.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { internalPhoneEntryResultMap[InternalPhoneEntryResult.CANCEL.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { internalPhoneEntryResultMap[InternalPhoneEntryResult.ENTERED.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { internalPhoneEntryResultMap[InternalPhoneEntryResult.TIMEOUT.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    // WRONG_LENGTH is 5 in both phone tables. Its PIN counterpart is named WRONG_PIN_LENGTH
	    // and sits at 7 or 6 depending on the PIN table.
	    try { internalPhoneEntryResultMap[InternalPhoneEntryResult.WRONG_LENGTH.ordinal()] = 5; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Any PhoneEntryResult constant beyond these five keeps the zero default, as does any of
		// the five that is absent at runtime.
		phoneEntryResultMap = new int[PhoneEntryResult.values().length];
	    try { phoneEntryResultMap[PhoneEntryResult.BYPASS.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { phoneEntryResultMap[PhoneEntryResult.CANCEL.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { phoneEntryResultMap[PhoneEntryResult.ENTERED.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { phoneEntryResultMap[PhoneEntryResult.TIMEOUT.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { phoneEntryResultMap[PhoneEntryResult.WRONG_LENGTH.ordinal()] = 5; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Nine InternalTerminalSettingStatus names are numbered here, but the first five follow a
		// different order than terminalSettingStatusMap. SUCCESS is 3 here and 2 there, and
		// BOOTLOADER_NOT_SUPPORTED is 1 here while BOOTLOADER_NOT_SUPPORT is 5 there.
		internalTerminalSettingStatusMap = new int[InternalTerminalSettingStatus.values().length];
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.INVALID_LENGTH.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.SUCCESS.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.TAG_NOT_FOUND.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.INVALID_TLV_FORMAT.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    // The constant name here must match the declaring enum character for character. A mismatch
	    // is caught only when the enum lacks it at runtime, which leaves slot 7 silently at 0.
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { internalTerminalSettingStatusMap[InternalTerminalSettingStatus.INVALID_VALUE.ordinal()] = 9; } catch (NoSuchFieldError e) {;}	    	    
	}
	
	static {
		// Uses the BBDeviceController names LENGTH_INCORRECT at 1 and TLV_INCORRECT at 4. The
		// internal table numbers INVALID_LENGTH at 2 and INVALID_TLV_FORMAT at 5.
		terminalSettingStatusMap = new int[TerminalSettingStatus.values().length];
	    try { terminalSettingStatusMap[TerminalSettingStatus.LENGTH_INCORRECT.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.SUCCESS.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.TAG_NOT_FOUND.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.TLV_INCORRECT.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.BOOTLOADER_NOT_SUPPORT.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    // From TAG_NOT_ALLOWED_TO_ACCESS at 6 through INVALID_VALUE at 9, names and numbers match
	    // the internal table exactly.
	    try { terminalSettingStatusMap[TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { terminalSettingStatusMap[TerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { terminalSettingStatusMap[TerminalSettingStatus.INVALID_VALUE.ordinal()] = 9; } catch (NoSuchFieldError e) {;}	    	    
	}
	
	static {
		// Print outcomes are numbered 1 to 5, with SUCCESS at 4 rather than 0 or 1. A 0 read from
		// this table therefore never means success, only an unnumbered or absent constant.
		internalPrintResultMap = new int[InternalPrintResult.values().length];
	    try { internalPrintResultMap[InternalPrintResult.NO_PAPER_OR_COVER_OPENED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { internalPrintResultMap[InternalPrintResult.OVERHEAT.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { internalPrintResultMap[InternalPrintResult.PRINTER_ERROR.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { internalPrintResultMap[InternalPrintResult.SUCCESS.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { internalPrintResultMap[InternalPrintResult.WRONG_PRINTER_COMMAND.ordinal()] = 5; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Holds the same five names and numbers as internalPrintResultMap for the
		// BBDeviceController PrintResult enum, so SUCCESS reads 4 from either table.
		printResultMap = new int[PrintResult.values().length];
	    try { printResultMap[PrintResult.NO_PAPER_OR_COVER_OPENED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { printResultMap[PrintResult.OVERHEAT.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { printResultMap[PrintResult.PRINTER_ERROR.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { printResultMap[PrintResult.SUCCESS.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { printResultMap[PrintResult.WRONG_PRINTER_COMMAND.ordinal()] = 5; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Seven PIN outcomes are numbered here. KEY_ERROR at 5 exists only in this internal table.
		internalPinEntryResultMap = new int[InternalPinEntryResult.values().length];
	    try { internalPinEntryResultMap[InternalPinEntryResult.BYPASS.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { internalPinEntryResultMap[InternalPinEntryResult.CANCEL.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { internalPinEntryResultMap[InternalPinEntryResult.ENTERED.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { internalPinEntryResultMap[InternalPinEntryResult.INCORRECT_PIN.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    // Every entry after KEY_ERROR is one higher than in pinEntryResultMap: TIMEOUT is 6 here
	    // and 5 there, and WRONG_PIN_LENGTH is 7 here and 6 there.
	    try { internalPinEntryResultMap[InternalPinEntryResult.KEY_ERROR.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { internalPinEntryResultMap[InternalPinEntryResult.TIMEOUT.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { internalPinEntryResultMap[InternalPinEntryResult.WRONG_PIN_LENGTH.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Six BBDeviceController PinEntryResult names. BYPASS through INCORRECT_PIN carry the same
		// numbers, 1 to 4, as in the internal table.
		pinEntryResultMap = new int[PinEntryResult.values().length];
	    try { pinEntryResultMap[PinEntryResult.BYPASS.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { pinEntryResultMap[PinEntryResult.CANCEL.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { pinEntryResultMap[PinEntryResult.ENTERED.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { pinEntryResultMap[PinEntryResult.INCORRECT_PIN.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { pinEntryResultMap[PinEntryResult.TIMEOUT.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { pinEntryResultMap[PinEntryResult.WRONG_PIN_LENGTH.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Eighteen internal TransactionResult names are numbered 1 to 18. Entries 1 to 12 and 16
		// to 18 use the same names and numbers as sdkTransactionResultMap.
		transactionResultMap = new int[TransactionResult.values().length];
	    try { transactionResultMap[TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.APPROVED.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.CANCELED_OR_TIMEOUT.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.CAPK_FAIL.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.CARD_BLOCKED.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { transactionResultMap[TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.DECLINED.ordinal()] = 8; } catch (NoSuchFieldError e) {;}	    
	    try { transactionResultMap[TransactionResult.DEVICE_ERROR.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.INVALID_ICC_DATA.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    // NOT_ACCEPTED appears only in this table, at 13, which moves NOT_ICC to 14 and
	    // NO_EMV_APPS to 15.
	    try { transactionResultMap[TransactionResult.NOT_ACCEPTED.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.NOT_ICC.ordinal()] = 14; } catch (NoSuchFieldError e) {;}	    
	    try { transactionResultMap[TransactionResult.NO_EMV_APPS.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.TERMINATED.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.CANCELED.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { transactionResultMap[TransactionResult.TIMEOUT.ordinal()] = 18; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Uses the qualified BBDeviceController.TransactionResult because the simple name
		// TransactionResult is imported from ControllerDefinitions.
		sdkTransactionResultMap = new int[BBDeviceController.TransactionResult.values().length];
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.APPROVED.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CANCELED_OR_TIMEOUT.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CAPK_FAIL.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CARD_BLOCKED.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.DECLINED.ordinal()] = 8; } catch (NoSuchFieldError e) {;}	    
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.DEVICE_ERROR.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.INVALID_ICC_DATA.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.NOT_ICC.ordinal()] = 13; } catch (NoSuchFieldError e) {;}	    
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.NO_EMV_APPS.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    // SELECT_APP_FAIL exists only in this table and takes 15, after NOT_ICC at 13 and
	    // NO_EMV_APPS at 14. A 15 from here and a 15 from transactionResultMap therefore name
	    // different outcomes.
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.SELECT_APP_FAIL.ordinal()] = 15; } catch (NoSuchFieldError e) {;}	    
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.TERMINATED.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.CANCELED.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionResultMap[BBDeviceController.TransactionResult.TIMEOUT.ordinal()] = 18; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Nine card-detection outcomes. The internal enum names the swipe result MCR, at 4.
		cardDetectionResultMap = new int[CardDetectionResult.values().length];
	    try { cardDetectionResultMap[CardDetectionResult.BAD_SWIPE.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { cardDetectionResultMap[CardDetectionResult.INSERTED_CARD.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { cardDetectionResultMap[CardDetectionResult.MAG_HEAD_FAIL.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { cardDetectionResultMap[CardDetectionResult.MCR.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { cardDetectionResultMap[CardDetectionResult.NOT_ICC.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    // NO_CARD is 6 here, following NOT_ICC at 5. checkCardResultMap puts these two in the
	    // opposite order.
	    try { cardDetectionResultMap[CardDetectionResult.NO_CARD.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { cardDetectionResultMap[CardDetectionResult.TAP_CARD_DETECTED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { cardDetectionResultMap[CardDetectionResult.MANUAL_PAN_ENTRY.ordinal()] = 8; } catch (NoSuchFieldError e) {;}	    
	    try { cardDetectionResultMap[CardDetectionResult.CARD_NOT_SUPPORTED.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Ten BBDeviceController CheckCardResult names. NO_CARD and NOT_ICC are swapped relative
		// to cardDetectionResultMap: 5 and 6 here, 6 and 5 there.
		checkCardResultMap = new int[CheckCardResult.values().length];
	    try { checkCardResultMap[CheckCardResult.BAD_SWIPE.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { checkCardResultMap[CheckCardResult.INSERTED_CARD.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { checkCardResultMap[CheckCardResult.MAG_HEAD_FAIL.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    // The SDK enum names the swipe result MSR. It shares number 4 with the internal MCR, but a
	    // lookup must still use the table that matches the enum being switched on.
	    try { checkCardResultMap[CheckCardResult.MSR.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { checkCardResultMap[CheckCardResult.NO_CARD.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { checkCardResultMap[CheckCardResult.NOT_ICC.ordinal()] = 6; } catch (NoSuchFieldError e) {;}	    
	    try { checkCardResultMap[CheckCardResult.TAP_CARD_DETECTED.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    // USE_ICC_CARD at 8 has no internal counterpart, which pushes MANUAL_PAN_ENTRY to 9 and
	    // CARD_NOT_SUPPORTED to 10, one above their internal numbers.
	    try { checkCardResultMap[CheckCardResult.USE_ICC_CARD.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { checkCardResultMap[CheckCardResult.MANUAL_PAN_ENTRY.ordinal()] = 9; } catch (NoSuchFieldError e) {;}	    
	    try { checkCardResultMap[CheckCardResult.CARD_NOT_SUPPORTED.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Two start modes are numbered here. The internal StartMode and the BBDeviceController
		// EmvOption below both map START to 1 and START_WITH_FORCE_ONLINE to 2.
		startModeMap = new int[StartMode.values().length];
	    try { startModeMap[StartMode.START.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { startModeMap[StartMode.START_WITH_FORCE_ONLINE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Any EmvOption constant other than these two reads 0.
		emvOptionMap= new int[EmvOption.values().length];
	    try { emvOptionMap[EmvOption.START.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { emvOptionMap[EmvOption.START_WITH_FORCE_ONLINE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Ten internal transaction types. REFUND is 5 and VOID is 10, exactly as
		// sdkTransactionTypeMap numbers them.
		transactionTypeMap = new int[TransactionType.values().length];
	    try { transactionTypeMap[TransactionType.CASHBACK.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.GOODS.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.INQUIRY.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.PAYMENT.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.REFUND.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.CASH.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.REVERSAL.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.SERVICES.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.TRANSFER.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { transactionTypeMap[TransactionType.VOID.ordinal()] = 10; } catch (NoSuchFieldError e) {;}	    
	}
	
	static {
		// Uses the qualified BBDeviceController.TransactionType because the simple name
		// TransactionType is imported from ControllerDefinitions.
		sdkTransactionTypeMap = new int[BBDeviceController.TransactionType.values().length];
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.CASHBACK.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.GOODS.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.INQUIRY.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.PAYMENT.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.REFUND.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.CASH.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.REVERSAL.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.SERVICES.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.TRANSFER.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { sdkTransactionTypeMap[BBDeviceController.TransactionType.VOID.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Forty Currency names are numbered 1 to 40 in the order written. NEW_SHEKEL comes last at
		// 40, after Z at 39, so the list is not purely alphabetical at its end.
		currencyMap = new int[Currency.values().length];
	    try { currencyMap[Currency.A.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.B.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.C.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.D.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.DIRHAM.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.DOLLAR.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.DOT.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.E.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.EURO.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.F.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.G.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.H.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.I.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.J.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.K.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.L.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.M.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.N.ordinal()] = 18; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.O.ordinal()] = 19; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.P.ordinal()] = 20; } catch (NoSuchFieldError e) {;}
	    // POUND takes 21 between P and Q. Renumbering any entry here without making the same
	    // change in sdkCurrencyCharacterMap would break the one-for-one match between the two
	    // currency tables.
	    try { currencyMap[Currency.POUND.ordinal()] = 21; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.Q.ordinal()] = 22; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.R.ordinal()] = 23; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.RIYAL.ordinal()] = 24; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.RIYAL_2.ordinal()] = 25; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.RUPEE.ordinal()] = 26; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.S.ordinal()] = 27; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.SLASH_AND_DOT.ordinal()] = 28; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.SPACE.ordinal()] = 29; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.T.ordinal()] = 30; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.U.ordinal()] = 31; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.V.ordinal()] = 32; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.W.ordinal()] = 33; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.WON.ordinal()] = 34; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.X.ordinal()] = 35; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.Y.ordinal()] = 36; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.YEN.ordinal()] = 37; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.YUAN.ordinal()] = 38; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.Z.ordinal()] = 39; } catch (NoSuchFieldError e) {;}
	    try { currencyMap[Currency.NEW_SHEKEL.ordinal()] = 40; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// CurrencyCharacter is not imported, so it is named through BBDeviceController. Its forty
		// entries repeat currencyMap's names and numbers one for one: EURO is 9 and YEN is 37 in
		// both.
		sdkCurrencyCharacterMap = new int[BBDeviceController.CurrencyCharacter.values().length];
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.A.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.B.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.C.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.D.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.DIRHAM.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.DOLLAR.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.DOT.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.E.ordinal()] = 8; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.EURO.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.F.ordinal()] = 10; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.G.ordinal()] = 11; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.H.ordinal()] = 12; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.I.ordinal()] = 13; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.J.ordinal()] = 14; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.K.ordinal()] = 15; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.L.ordinal()] = 16; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.M.ordinal()] = 17; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.N.ordinal()] = 18; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.O.ordinal()] = 19; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.P.ordinal()] = 20; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.POUND.ordinal()] = 21; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.Q.ordinal()] = 22; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.R.ordinal()] = 23; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.RIYAL.ordinal()] = 24; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.RIYAL_2.ordinal()] = 25; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.RUPEE.ordinal()] = 26; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.S.ordinal()] = 27; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.SLASH_AND_DOT.ordinal()] = 28; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.SPACE.ordinal()] = 29; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.T.ordinal()] = 30; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.U.ordinal()] = 31; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.V.ordinal()] = 32; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.W.ordinal()] = 33; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.WON.ordinal()] = 34; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.X.ordinal()] = 35; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.Y.ordinal()] = 36; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.YEN.ordinal()] = 37; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.YUAN.ordinal()] = 38; } catch (NoSuchFieldError e) {;}
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.Z.ordinal()] = 39; } catch (NoSuchFieldError e) {;}
	    // NEW_SHEKEL at 40 ends this table just as it ends currencyMap.
	    try { sdkCurrencyCharacterMap[BBDeviceController.CurrencyCharacter.NEW_SHEKEL.ordinal()] = 40; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Nine card input modes run from INSERT at 1 to QR_CODE at 9. Combined modes such as
		// SWIPE_OR_INSERT_OR_TAP get their own number, 7, rather than being built from the
		// single-mode numbers.
		cardInputModeMap = new int[CardInputMode.values().length];
	    try { cardInputModeMap[CardInputMode.INSERT.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.SWIPE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.SWIPE_OR_INSERT.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.TAP.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.SWIPE_OR_TAP.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.INSERT_OR_TAP.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { cardInputModeMap[CardInputMode.MANUAL_PAN_ENTRY.ordinal()] = 8; } catch (NoSuchFieldError e) {;}	    
	    try { cardInputModeMap[CardInputMode.QR_CODE.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	}
	
	static {
		// Mirrors cardInputModeMap for BBDeviceController.CheckCardMode, with the same nine names
		// and numbers, so INSERT_OR_TAP is 6 in both tables.
		sdkCheckCardModeMap = new int[BBDeviceController.CheckCardMode.values().length];
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.INSERT.ordinal()] = 1; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.SWIPE.ordinal()] = 2; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 3; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.TAP.ordinal()] = 4; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_TAP.ordinal()] = 5; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.INSERT_OR_TAP.ordinal()] = 6; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7; } catch (NoSuchFieldError e) {;}
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY.ordinal()] = 8; } catch (NoSuchFieldError e) {;}	    
	    // QR_CODE closes the list at 9, so any later CheckCardMode constant reads 0.
	    try { sdkCheckCardModeMap[BBDeviceController.CheckCardMode.QR_CODE.ordinal()] = 9; } catch (NoSuchFieldError e) {;}
	}
}
