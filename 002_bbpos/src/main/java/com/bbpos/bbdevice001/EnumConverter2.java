/*
 * Translates values between the com.bbpos.audio EmvSwipeTypes enums and CapkData records and the
 * types this package and its core package expose, in both directions. Methods named toXxx turn
 * reader-side values into DeviceCallback or core types, while methods named toSdkXxx turn caller
 * choices into values the audio library accepts. Each method is a standalone switch or field copy
 * with no shared state, so calls need no particular order. Several source constants collapse onto
 * one target, so converting a value out and back does not always give the starting constant. Card
 * input mode is the only enum converted both ways, and its two switches list the same nine
 * constants.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice001.core.CardEvent;
import com.bbpos.bbdevice001.core.CardReadResult;
import com.bbpos.bbdevice001.core.DisplayMessage;
import com.bbpos.bbdevice001.core.TransactionOutcome;
import com.bbpos.audio.EmvSwipeTypes;

/**
 * <p>Converts between the enum values and CAPK records of {@code com.bbpos.bb03z}
 * and their counterparts in this package. Returns {@code null} when the input
 * is {@code null} or no mapping exists.</p>
 */
final class EnumConverter2 {

	/**
	 * Five separate validation codes, CASHBACK_NOT_SUPPORTED among them, all collapse into
	 * INPUT_INVALID. For example, INPUT_ZERO_VALUES and INPUT_OUT_OF_RANGE both yield
	 * INPUT_INVALID, so after conversion the caller cannot tell which check failed.
	 */
	static DeviceCallback.ErrorCode toResultCode(EmvSwipeTypes.ErrorCode v) {
		if (v == null) return null;
		switch (v) {
			case CASHBACK_NOT_SUPPORTED:
			case INPUT_INVALID:
			case INPUT_INVALID_FORMAT:
			case INPUT_OUT_OF_RANGE:
			case INPUT_ZERO_VALUES:
				return DeviceCallback.ErrorCode.INPUT_INVALID;
			case CMD_NOT_AVAILABLE:
				return DeviceCallback.ErrorCode.CMD_NOT_AVAILABLE;
			case COMM_ERROR:
				return DeviceCallback.ErrorCode.COMM_ERROR;
			case CRC_ERROR:
				return DeviceCallback.ErrorCode.CRC_ERROR;
			case DEVICE_BUSY:
				return DeviceCallback.ErrorCode.DEVICE_BUSY;
			case FAIL_TO_START_AUDIO:
				return DeviceCallback.ErrorCode.FAIL_TO_START_AUDIO;
			case TIMEOUT:
				return DeviceCallback.ErrorCode.TIMEOUT;
			case UNKNOWN:
				return DeviceCallback.ErrorCode.UNKNOWN;
			case VOLUME_WARNING_NOT_ACCEPTED:
				return DeviceCallback.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
			// A constant without a case returns null rather than throwing, so callers must
			// null-check the result before switching on it.
			default:
				return null;
		}
	}

	/**
	 * Only CRITICALLY_LOW and LOW have cases. A null result therefore means either a null input or
	 * a battery level with no case here.
	 */
	static DeviceCallback.BatteryLevel toBatteryLevel(EmvSwipeTypes.BatteryLevel v) {
		if (v == null) return null;
		switch (v) {
			case CRITICALLY_LOW: return DeviceCallback.BatteryLevel.CRITICALLY_LOW;
			case LOW: return DeviceCallback.BatteryLevel.LOW;
			default: return null;
		}
	}

	/**
	 * Every case maps to the constant of the same name. A constant added to either enum needs a
	 * matching case here, or that message silently converts to null.
	 */
	static DisplayMessage toDisplayMessage(EmvSwipeTypes.DisplayMessage v) {
		if (v == null) return null;
		switch (v) {
			case AMOUNT: return DisplayMessage.AMOUNT;
			case AMOUNT_OK_OR_NOT: return DisplayMessage.AMOUNT_OK_OR_NOT;
			case APPLICATION_EXPIRED: return DisplayMessage.APPLICATION_EXPIRED;
			case APPROVED: return DisplayMessage.APPROVED;
			case APPROVED_PLEASE_SIGN: return DisplayMessage.APPROVED_PLEASE_SIGN;
			case AUTHORISING: return DisplayMessage.AUTHORISING;
			case CALL_YOUR_BANK: return DisplayMessage.CALL_YOUR_BANK;
			case CANCEL_OR_ENTER: return DisplayMessage.CANCEL_OR_ENTER;
			case CAPK_LOADING_FAILED: return DisplayMessage.CAPK_LOADING_FAILED;
			case CARD_ERROR: return DisplayMessage.CARD_ERROR;
			case DECLINED: return DisplayMessage.DECLINED;
			case ENTER_AMOUNT: return DisplayMessage.ENTER_AMOUNT;
			case ENTER_PIN: return DisplayMessage.ENTER_PIN;
			case FINAL_CONFIRM: return DisplayMessage.FINAL_CONFIRM;
			case INCORRECT_PIN: return DisplayMessage.INCORRECT_PIN;
			case INSERT_CARD: return DisplayMessage.INSERT_CARD;
			case INSERT_OR_SWIPE_CARD: return DisplayMessage.INSERT_OR_SWIPE_CARD;
			case INSERT_SWIPE_OR_TRY_ANOTHER_CARD: return DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
			case INSERT_OR_TAP_CARD: return DisplayMessage.INSERT_OR_TAP_CARD;
			case LAST_PIN_TRY: return DisplayMessage.LAST_PIN_TRY;
			case MULTIPLE_CARDS_DETECTED: return DisplayMessage.MULTIPLE_CARDS_DETECTED;
			case NOT_ACCEPTED: return DisplayMessage.NOT_ACCEPTED;
			case ONLINE_REQUIRED: return DisplayMessage.ONLINE_REQUIRED;
			case PIN_OK: return DisplayMessage.PIN_OK;
			case PIN_TRY_LIMIT_EXCEEDED: return DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
			case PLEASE_WAIT: return DisplayMessage.PLEASE_WAIT;
			case PRESENT_ONLY_ONE_CARD: return DisplayMessage.PRESENT_ONLY_ONE_CARD;
			case PROCESSING: return DisplayMessage.PROCESSING;
			case PROCESSING_ERROR: return DisplayMessage.PROCESSING_ERROR;
			case REFER_TO_YOUR_PAYMENT_DEVICE: return DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
			case REMOVE_CARD: return DisplayMessage.REMOVE_CARD;
			case SELECT_ACCOUNT: return DisplayMessage.SELECT_ACCOUNT;
			case SHOW_THANK_YOU: return DisplayMessage.SHOW_THANK_YOU;
			case TAP_CARD_AGAIN: return DisplayMessage.TAP_CARD_AGAIN;
			case TIMEOUT: return DisplayMessage.TIMEOUT;
			case TRANSACTION_TERMINATED: return DisplayMessage.TRANSACTION_TERMINATED;
			case TRY_AGAIN: return DisplayMessage.TRY_AGAIN;
			case TRY_ANOTHER_INTERFACE: return DisplayMessage.TRY_ANOTHER_INTERFACE;
			case USE_CHIP_READER: return DisplayMessage.USE_CHIP_READER;
			case USE_MAG_STRIPE: return DisplayMessage.USE_MAG_STRIPE;
			case WELCOME: return DisplayMessage.WELCOME;
			default: return null;
		}
	}

	/**
	 * Two cases do not keep their names. NONE becomes NO_CARD, and TRACK2_ONLY and MCR both become
	 * MCR.
	 */
	static CardReadResult toCardDetection(EmvSwipeTypes.CardDetection v) {
		if (v == null) return null;
		switch (v) {
			case BAD_SWIPE: return CardReadResult.BAD_SWIPE;
			case CARD_NOT_SUPPORTED: return CardReadResult.CARD_NOT_SUPPORTED;
			case INSERTED_CARD: return CardReadResult.INSERTED_CARD;
			case MAG_HEAD_FAIL: return CardReadResult.MAG_HEAD_FAIL;
			case MANUAL_PAN_ENTRY: return CardReadResult.MANUAL_PAN_ENTRY;
			case MCR: return CardReadResult.MCR;
			case NOT_ICC: return CardReadResult.NOT_ICC;
			// The source calls the no-card state NONE, while the target enum spells it NO_CARD.
			case NONE: return CardReadResult.NO_CARD;
			case TAP_CARD_DETECTED: return CardReadResult.TAP_CARD_DETECTED;
			// TRACK2_ONLY is folded into MCR, so after conversion it cannot be told apart from an
			// MCR detection.
			case TRACK2_ONLY: return CardReadResult.MCR;
			case USE_ICC_CARD: return CardReadResult.USE_ICC_CARD;
			default: return null;
		}
	}

	/**
	 * Three constants are renamed: BOOTLOADER_NOT_SUPPORT, LENGTH_INCORRECT and TLV_INCORRECT. The
	 * USER_DEFINED_DATA_NOT_ENALBLED spelling is the same on both sides, so renaming it in either
	 * enum means editing this case too.
	 */
	static DeviceCallback.TlvError toTlvStatus(EmvSwipeTypes.TlvStatus v) {
		if (v == null) return null;
		switch (v) {
			case BOOTLOADER_NOT_SUPPORT: return DeviceCallback.TlvError.BOOTLOADER_NOT_SUPPORTED;
			case INVALID_VALUE: return DeviceCallback.TlvError.INVALID_VALUE;
			case LENGTH_INCORRECT: return DeviceCallback.TlvError.INVALID_LENGTH;
			case SUCCESS: return DeviceCallback.TlvError.SUCCESS;
			case TAG_NOT_ALLOWED_TO_ACCESS: return DeviceCallback.TlvError.TAG_NOT_ALLOWED_TO_ACCESS;
			case TAG_NOT_FOUND: return DeviceCallback.TlvError.TAG_NOT_FOUND;
			case TAG_NOT_WRITTEN_CORRECTLY: return DeviceCallback.TlvError.TAG_NOT_WRITTEN_CORRECTLY;
			case TLV_INCORRECT: return DeviceCallback.TlvError.INVALID_TLV_FORMAT;
			case USER_DEFINED_DATA_NOT_ENALBLED: return DeviceCallback.TlvError.USER_DEFINED_DATA_NOT_ENALBLED;
			default: return null;
		}
	}

	/**
	 * CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT each keep their own target constant, so the caller
	 * still sees which of the three the reader reported.
	 */
	static TransactionOutcome toEmvOutcome(EmvSwipeTypes.EmvOutcome v) {
		if (v == null) return null;
		switch (v) {
			case APPLICATION_BLOCKED: return TransactionOutcome.APPLICATION_BLOCKED;
			case APPROVED: return TransactionOutcome.APPROVED;
			case CANCELED_OR_TIMEOUT: return TransactionOutcome.CANCELED_OR_TIMEOUT;
			case CAPK_FAIL: return TransactionOutcome.CAPK_FAIL;
			case CARD_BLOCKED: return TransactionOutcome.CARD_BLOCKED;
			case CARD_NOT_SUPPORTED: return TransactionOutcome.CARD_NOT_SUPPORTED;
			case CONDITION_NOT_SATISFIED: return TransactionOutcome.CONDITION_NOT_SATISFIED;
			case DECLINED: return TransactionOutcome.DECLINED;
			// DEVICE_ERROR has no counterpart of its own and is reported as DECLINED. Code that
			// receives DECLINED cannot tell the two apart.
			case DEVICE_ERROR: return TransactionOutcome.DECLINED;
			case ICC_CARD_REMOVED: return TransactionOutcome.ICC_CARD_REMOVED;
			case INVALID_ICC_DATA: return TransactionOutcome.INVALID_ICC_DATA;
			case MISSING_MANDATORY_DATA: return TransactionOutcome.MISSING_MANDATORY_DATA;
			case NOT_ICC: return TransactionOutcome.NOT_ICC;
			case NO_EMV_APPS: return TransactionOutcome.NO_EMV_APPS;
			case TERMINATED: return TransactionOutcome.TERMINATED;
			case CANCELED: return TransactionOutcome.CANCELED;
			case TIMEOUT: return TransactionOutcome.TIMEOUT;
			default: return null;
		}
	}

	/**
	 * This switch and toSdkCardInputMode list the same nine constants, each mapped to its
	 * same-named counterpart. Converting any of them out and back returns the starting value.
	 */
	static DeviceCallback.CheckCardMode toCardInputMode(EmvSwipeTypes.CardInputMode v) {
		if (v == null) return null;
		switch (v) {
			case INSERT: return DeviceCallback.CheckCardMode.INSERT;
			case SWIPE: return DeviceCallback.CheckCardMode.SWIPE;
			case SWIPE_OR_INSERT: return DeviceCallback.CheckCardMode.SWIPE_OR_INSERT;
			case TAP: return DeviceCallback.CheckCardMode.TAP;
			case SWIPE_OR_TAP: return DeviceCallback.CheckCardMode.SWIPE_OR_TAP;
			case INSERT_OR_TAP: return DeviceCallback.CheckCardMode.INSERT_OR_TAP;
			case SWIPE_OR_INSERT_OR_TAP: return DeviceCallback.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
			case MANUAL_PAN_ENTRY: return DeviceCallback.CheckCardMode.MANUAL_PAN_ENTRY;
			case QR_CODE: return DeviceCallback.CheckCardMode.QR_CODE;
			default: return null;
		}
	}

	/**
	 * This is the inverse of toCardInputMode. A mode added to one switch must be added to the
	 * other, or the round trip breaks for that mode and yields null.
	 */
	static EmvSwipeTypes.CardInputMode toSdkCardInputMode(DeviceCallback.CheckCardMode v) {
		if (v == null) return null;
		switch (v) {
			case INSERT: return EmvSwipeTypes.CardInputMode.INSERT;
			case SWIPE: return EmvSwipeTypes.CardInputMode.SWIPE;
			case SWIPE_OR_INSERT: return EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT;
			case TAP: return EmvSwipeTypes.CardInputMode.TAP;
			case SWIPE_OR_TAP: return EmvSwipeTypes.CardInputMode.SWIPE_OR_TAP;
			case INSERT_OR_TAP: return EmvSwipeTypes.CardInputMode.INSERT_OR_TAP;
			case SWIPE_OR_INSERT_OR_TAP: return EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
			case MANUAL_PAN_ENTRY: return EmvSwipeTypes.CardInputMode.MANUAL_PAN_ENTRY;
			case QR_CODE: return EmvSwipeTypes.CardInputMode.QR_CODE;
			default: return null;
		}
	}

	/**
	 * Only START and START_WITH_FORCE_ONLINE are mapped. Any other EmvOptions constant yields
	 * null, just as a null input does.
	 */
	static EmvSwipeTypes.StartMode toSdkStartMode(DeviceCallback.EmvOptions v) {
		if (v == null) return null;
		switch (v) {
			case START: return EmvSwipeTypes.StartMode.START;
			case START_WITH_FORCE_ONLINE: return EmvSwipeTypes.StartMode.START_WITH_FORCE_ONLINE;
			default: return null;
		}
	}

	/**
	 * Each of the eight cases maps to the transaction type of the same name.
	 */
	static EmvSwipeTypes.TransactionType toSdkTransactionType(DeviceCallback.TransactionType v) {
		if (v == null) return null;
		switch (v) {
			case CASH: return EmvSwipeTypes.TransactionType.CASH;
			case CASHBACK: return EmvSwipeTypes.TransactionType.CASHBACK;
			case GOODS: return EmvSwipeTypes.TransactionType.GOODS;
			case INQUIRY: return EmvSwipeTypes.TransactionType.INQUIRY;
			case PAYMENT: return EmvSwipeTypes.TransactionType.PAYMENT;
			case REFUND: return EmvSwipeTypes.TransactionType.REFUND;
			case SERVICES: return EmvSwipeTypes.TransactionType.SERVICES;
			case TRANSFER: return EmvSwipeTypes.TransactionType.TRANSFER;
			default: return null;
		}
	}

	/**
	 * This turns an auto-configuration error into a CardEvent. INTERRUPTED and PHONE_NOT_SUPPORTED
	 * are the only errors with a case.
	 */
	static CardEvent toInterruptReason(EmvSwipeTypes.AutoConfigError v) {
		if (v == null) return null;
		switch (v) {
			case INTERRUPTED: return CardEvent.INTERRUPTED;
			case PHONE_NOT_SUPPORTED: return CardEvent.PHONE_NOT_SUPPORTED;
			default: return null;
		}
	}

	/**
	 * The method builds a new Capk and copies the seven fields one by one. Because it uses plain
	 * assignment, any reference-typed field, such as an array, ends up shared between the input
	 * and the result, so changing it in one changes it in the other.
	 */
	static Capk toCapkData(com.bbpos.audio.CapkData v) {
		if (v == null) return null;
		Capk out = new Capk();
		out.checksum = v.checksum;
		out.exponent = v.exponent;
		out.index = v.index;
		out.location = v.location;
		out.modulus = v.modulus;
		out.rid = v.rid;
		out.size = v.size;
		return out;
	}

	/**
	 * This copies the same seven fields as toCapkData but in the reverse direction, so a record
	 * converted out and back keeps every copied value. A field added to either record class must
	 * be added to both copy methods, or it is dropped in that direction.
	 */
	static com.bbpos.audio.CapkData toSdkCapkData(Capk v) {
		if (v == null) return null;
		com.bbpos.audio.CapkData out = new com.bbpos.audio.CapkData();
		out.checksum = v.checksum;
		out.exponent = v.exponent;
		out.index = v.index;
		out.location = v.location;
		out.modulus = v.modulus;
		out.rid = v.rid;
		out.size = v.size;
		return out;
	}
}
