/*
 * Translates enum values between the BBDeviceController device library types and the PosConstants
 * types, with one static method per enum pair. The class holds no state, so its methods are
 * independent and can be called in any order. Every method returns null for a null argument. For a
 * constant it does not list, a single-value method also returns null, while the currency method
 * discards its whole array. Most mappings keep the constant's name, but a few rename a constant or
 * merge several into one, so a maintainer adding an enum constant on either side must add a case
 * here, or callers silently receive null.
 */
package com.bbpos.bbdevice001;

import com.bbpos.bbdevice.BBDeviceController;

/**
 * Package-private holder of static converters; each method reads only its argument and builds a
 * new result, so nothing is cached between calls and callers in this package can use it from any
 * thread.
 */
final class EnumConverter {
    /**
     * Maps a BBDeviceController.CheckCardMode onto the PosConstants.CardInputMode constant with
     * the same name, e.g. SWIPE_OR_TAP gives SWIPE_OR_TAP; the nine listed modes are the only ones
     * that produce a non-null value.
     */
    static PosConstants.CardInputMode toLibraryCheckCardMode(BBDeviceController.CheckCardMode arg) {
        // Checked before the switch because switching on a null enum reference throws
        // NullPointerException in Java; here null input simply passes through as null.
        if (arg == null) {
            return null;
        } else {
            // Starts as null so that any constant missing from the case list falls through the
            // default branch and is returned as null rather than raising an error.
            PosConstants.CardInputMode result = null;
            switch (arg) {
                case INSERT:
                    result = PosConstants.CardInputMode.INSERT;
                    break;
                case SWIPE:
                    result = PosConstants.CardInputMode.SWIPE;
                    break;
                case SWIPE_OR_INSERT:
                    result = PosConstants.CardInputMode.SWIPE_OR_INSERT;
                    break;
                case TAP:
                    result = PosConstants.CardInputMode.TAP;
                    break;
                case SWIPE_OR_TAP:
                    result = PosConstants.CardInputMode.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    result = PosConstants.CardInputMode.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    result = PosConstants.CardInputMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
                case MANUAL_PAN_ENTRY:
                    result = PosConstants.CardInputMode.MANUAL_PAN_ENTRY;
                    break;
                case QR_CODE:
                    result = PosConstants.CardInputMode.QR_CODE;
                    break;
                // Unlisted modes land here and leave result null; callers must be ready for a null
                // mode even when they passed a non-null one.
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Reverse of toLibraryCheckCardMode: takes a PosConstants.CardInputMode and returns the
     * same-named BBDeviceController.CheckCardMode, so a value passed through both methods comes
     * back unchanged for the nine listed modes.
     */
    static BBDeviceController.CheckCardMode toInternalCheckCardMode(PosConstants.CardInputMode arg) {
        if (arg == null) {
            return null;
        } else {
            // Null start value means an unlisted input mode yields null, matching the behaviour of
            // the opposite-direction converter above.
            BBDeviceController.CheckCardMode result = null;
            switch (arg) {
                case INSERT:
                    result = BBDeviceController.CheckCardMode.INSERT;
                    break;
                case SWIPE:
                    result = BBDeviceController.CheckCardMode.SWIPE;
                    break;
                case SWIPE_OR_INSERT:
                    result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT;
                    break;
                case TAP:
                    result = BBDeviceController.CheckCardMode.TAP;
                    break;
                case SWIPE_OR_TAP:
                    result = BBDeviceController.CheckCardMode.SWIPE_OR_TAP;
                    break;
                case INSERT_OR_TAP:
                    result = BBDeviceController.CheckCardMode.INSERT_OR_TAP;
                    break;
                case SWIPE_OR_INSERT_OR_TAP:
                    result = BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP;
                    break;
                case MANUAL_PAN_ENTRY:
                    result = BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY;
                    break;
                case QR_CODE:
                    result = BBDeviceController.CheckCardMode.QR_CODE;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Converts an array of PosConstants.Currency symbols into BBDeviceController.CurrencyCharacter
     * values position by position, e.g. {DOLLAR, DOT} becomes {DOLLAR, DOT} in the library type,
     * keeping the original order and length.
     */
    static BBDeviceController.CurrencyCharacter[] toLibraryCurrencyCharacters(PosConstants.Currency[] arg) {
        // A null array returns null before any allocation; an empty array skips the loop and
        // returns a new empty array.
        if (arg == null) {
            return null;
        } else {
            // The output is allocated at the input's length and filled index by index, so
            // result[i] always corresponds to arg[i].
            BBDeviceController.CurrencyCharacter[] result = new BBDeviceController.CurrencyCharacter[arg.length];
            for (int i = 0; i < arg.length; i++) {
                // Each element is switched on directly, so a null element inside a non-null array
                // throws NullPointerException here; only the array itself is null-checked.
                switch (arg[i]) {
                    // The single letters A to Z, the named symbols and the separators DOT, SPACE
                    // and SLASH_AND_DOT each map to the same-named library constant; the case
                    // order does not matter because every case ends in break.
                    case A:
                        result[i] = BBDeviceController.CurrencyCharacter.A;
                        break;
                    case B:
                        result[i] = BBDeviceController.CurrencyCharacter.B;
                        break;
                    case C:
                        result[i] = BBDeviceController.CurrencyCharacter.C;
                        break;
                    case D:
                        result[i] = BBDeviceController.CurrencyCharacter.D;
                        break;
                    case DIRHAM:
                        result[i] = BBDeviceController.CurrencyCharacter.DIRHAM;
                        break;
                    case DOLLAR:
                        result[i] = BBDeviceController.CurrencyCharacter.DOLLAR;
                        break;
                    case DOT:
                        result[i] = BBDeviceController.CurrencyCharacter.DOT;
                        break;
                    case E:
                        result[i] = BBDeviceController.CurrencyCharacter.E;
                        break;
                    case EURO:
                        result[i] = BBDeviceController.CurrencyCharacter.EURO;
                        break;
                    case F:
                        result[i] = BBDeviceController.CurrencyCharacter.F;
                        break;
                    case G:
                        result[i] = BBDeviceController.CurrencyCharacter.G;
                        break;
                    case H:
                        result[i] = BBDeviceController.CurrencyCharacter.H;
                        break;
                    case I:
                        result[i] = BBDeviceController.CurrencyCharacter.I;
                        break;
                    case J:
                        result[i] = BBDeviceController.CurrencyCharacter.J;
                        break;
                    case K:
                        result[i] = BBDeviceController.CurrencyCharacter.K;
                        break;
                    case L:
                        result[i] = BBDeviceController.CurrencyCharacter.L;
                        break;
                    case M:
                        result[i] = BBDeviceController.CurrencyCharacter.M;
                        break;
                    case N:
                        result[i] = BBDeviceController.CurrencyCharacter.N;
                        break;
                    case O:
                        result[i] = BBDeviceController.CurrencyCharacter.O;
                        break;
                    case P:
                        result[i] = BBDeviceController.CurrencyCharacter.P;
                        break;
                    case POUND:
                        result[i] = BBDeviceController.CurrencyCharacter.POUND;
                        break;
                    case Q:
                        result[i] = BBDeviceController.CurrencyCharacter.Q;
                        break;
                    case R:
                        result[i] = BBDeviceController.CurrencyCharacter.R;
                        break;
                    case RIYAL:
                        result[i] = BBDeviceController.CurrencyCharacter.RIYAL;
                        break;
                    case RIYAL_2:
                        result[i] = BBDeviceController.CurrencyCharacter.RIYAL_2;
                        break;
                    case RUPEE:
                        result[i] = BBDeviceController.CurrencyCharacter.RUPEE;
                        break;
                    case S:
                        result[i] = BBDeviceController.CurrencyCharacter.S;
                        break;
                    case SLASH_AND_DOT:
                        result[i] = BBDeviceController.CurrencyCharacter.SLASH_AND_DOT;
                        break;
                    case SPACE:
                        result[i] = BBDeviceController.CurrencyCharacter.SPACE;
                        break;
                    case T:
                        result[i] = BBDeviceController.CurrencyCharacter.T;
                        break;
                    case U:
                        result[i] = BBDeviceController.CurrencyCharacter.U;
                        break;
                    case V:
                        result[i] = BBDeviceController.CurrencyCharacter.V;
                        break;
                    case W:
                        result[i] = BBDeviceController.CurrencyCharacter.W;
                        break;
                    case WON:
                        result[i] = BBDeviceController.CurrencyCharacter.WON;
                        break;
                    case X:
                        result[i] = BBDeviceController.CurrencyCharacter.X;
                        break;
                    case Y:
                        result[i] = BBDeviceController.CurrencyCharacter.Y;
                        break;
                    case YEN:
                        result[i] = BBDeviceController.CurrencyCharacter.YEN;
                        break;
                    case YUAN:
                        result[i] = BBDeviceController.CurrencyCharacter.YUAN;
                        break;
                    case Z:
                        result[i] = BBDeviceController.CurrencyCharacter.Z;
                        break;
                    // NEW_SHEKEL is listed after Z, out of the otherwise mostly alphabetical
                    // order; its position has no effect on the result.
                    case NEW_SHEKEL:
                        result[i] = BBDeviceController.CurrencyCharacter.NEW_SHEKEL;
                        break;
                    // Unlike the single-value converters, an unlisted currency does not leave one
                    // slot null; the method abandons the whole conversion.
                    default:
                        // Returning null here discards the partly filled array, e.g. with input
                        // {EURO, <unlisted>} the first slot is already EURO but the caller
                        // receives null, so callers see either a fully mapped array or nothing.
                        return null;
                }
            }
            // Reached only when every element matched a case, so the returned array contains no
            // null slots.
            return result;
        }
    }

    /**
     * Maps a PosConstants.TransactionType onto the BBDeviceController.TransactionType of the same
     * name, e.g. REFUND gives REFUND; any of the ten listed types converts, and anything else
     * returns null.
     */
    static BBDeviceController.TransactionType toLibraryTransactionType(PosConstants.TransactionType arg) {
        if (arg == null) {
            return null;
        } else {
            // Left null for the default branch, so an unlisted type is reported to the caller as
            // null rather than as an exception.
            BBDeviceController.TransactionType result = null;
            switch (arg) {
                case CASHBACK:
                    result = BBDeviceController.TransactionType.CASHBACK;
                    break;
                case GOODS:
                    result = BBDeviceController.TransactionType.GOODS;
                    break;
                case INQUIRY:
                    result = BBDeviceController.TransactionType.INQUIRY;
                    break;
                case PAYMENT:
                    result = BBDeviceController.TransactionType.PAYMENT;
                    break;
                case REFUND:
                    result = BBDeviceController.TransactionType.REFUND;
                    break;
                case CASH:
                    result = BBDeviceController.TransactionType.CASH;
                    break;
                case REVERSAL:
                    result = BBDeviceController.TransactionType.REVERSAL;
                    break;
                case SERVICES:
                    result = BBDeviceController.TransactionType.SERVICES;
                    break;
                case TRANSFER:
                    result = BBDeviceController.TransactionType.TRANSFER;
                    break;
                case VOID:
                    result = BBDeviceController.TransactionType.VOID;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Turns a PosConstants.StartMode into the library's EmvOption: NORMAL becomes START and
     * FORCE_ONLINE becomes START_WITH_FORCE_ONLINE, so the names differ across the two types.
     */
    static BBDeviceController.EmvOption toLibraryEmvOption(PosConstants.StartMode arg) {
        if (arg == null) {
            return null;
        } else {
            BBDeviceController.EmvOption result = null;
            // This switch has no default branch; any StartMode constant other than the two listed
            // leaves result null.
            switch (arg) {
                case NORMAL:
                    result = BBDeviceController.EmvOption.START;
                    break;
                case FORCE_ONLINE:
                    result = BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE;
                    break;
            }
            return result;
        }
    }

    /**
     * Maps the library's BBDeviceController.CheckCardResult, the outcome of a card check, to
     * PosConstants.CardDetectionResult; all listed results keep their names except MSR.
     */
    static PosConstants.CardDetectionResult toInternalCheckCardResult(BBDeviceController.CheckCardResult arg) {
        if (arg == null) {
            return null;
        } else {
            // Null start value covers the default branch, so an unlisted detection result reaches
            // the caller as null.
            PosConstants.CardDetectionResult result = null;
            switch (arg) {
                case BAD_SWIPE:
                    result = PosConstants.CardDetectionResult.BAD_SWIPE;
                    break;
                case INSERTED_CARD:
                    result = PosConstants.CardDetectionResult.INSERTED_CARD;
                    break;
                case MAG_HEAD_FAIL:
                    result = PosConstants.CardDetectionResult.MAG_HEAD_FAIL;
                    break;
                // The library constant MSR is returned as the differently named PosConstants
                // constant MCR; code comparing results must use MCR on the PosConstants side.
                case MSR:
                    result = PosConstants.CardDetectionResult.MCR;
                    break;
                case NO_CARD:
                    result = PosConstants.CardDetectionResult.NO_CARD;
                    break;
                case NOT_ICC:
                    result = PosConstants.CardDetectionResult.NOT_ICC;
                    break;
                case TAP_CARD_DETECTED:
                    result = PosConstants.CardDetectionResult.TAP_CARD_DETECTED;
                    break;
                case USE_ICC_CARD:
                    result = PosConstants.CardDetectionResult.USE_ICC_CARD;
                    break;
                // MANUAL_PAN_ENTRY and CARD_NOT_SUPPORTED keep their names; they sit among the
                // card detection results alongside the physical card outcomes.
                case MANUAL_PAN_ENTRY:
                    result = PosConstants.CardDetectionResult.MANUAL_PAN_ENTRY;
                    break;
                case CARD_NOT_SUPPORTED:
                    result = PosConstants.CardDetectionResult.CARD_NOT_SUPPORTED;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps the library's BBDeviceController.TransactionResult to the same-named
     * PosConstants.TransactionResult for the eighteen listed outcomes; any other value returns
     * null.
     */
    static PosConstants.TransactionResult toInternalTransactionResult(BBDeviceController.TransactionResult arg) {
        if (arg == null) {
            return null;
        } else {
            // Left null for the default branch; a transaction outcome not listed below is handed
            // on as null.
            PosConstants.TransactionResult result = null;
            switch (arg) {
                case APPLICATION_BLOCKED:
                    result = PosConstants.TransactionResult.APPLICATION_BLOCKED;
                    break;
                case APPROVED:
                    result = PosConstants.TransactionResult.APPROVED;
                    break;
                // CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT are three separate cases, each mapped
                // to its own same-named constant, so they are not merged into one result.
                case CANCELED_OR_TIMEOUT:
                    result = PosConstants.TransactionResult.CANCELED_OR_TIMEOUT;
                    break;
                case CAPK_FAIL:
                    result = PosConstants.TransactionResult.CAPK_FAIL;
                    break;
                case CARD_BLOCKED:
                    result = PosConstants.TransactionResult.CARD_BLOCKED;
                    break;
                case CARD_NOT_SUPPORTED:
                    result = PosConstants.TransactionResult.CARD_NOT_SUPPORTED;
                    break;
                case CONDITION_NOT_SATISFIED:
                    result = PosConstants.TransactionResult.CONDITION_NOT_SATISFIED;
                    break;
                case DECLINED:
                    result = PosConstants.TransactionResult.DECLINED;
                    break;
                case DEVICE_ERROR:
                    result = PosConstants.TransactionResult.DEVICE_ERROR;
                    break;
                case ICC_CARD_REMOVED:
                    result = PosConstants.TransactionResult.ICC_CARD_REMOVED;
                    break;
                case INVALID_ICC_DATA:
                    result = PosConstants.TransactionResult.INVALID_ICC_DATA;
                    break;
                case MISSING_MANDATORY_DATA:
                    result = PosConstants.TransactionResult.MISSING_MANDATORY_DATA;
                    break;
                case NOT_ICC:
                    result = PosConstants.TransactionResult.NOT_ICC;
                    break;
                case NO_EMV_APPS:
                    result = PosConstants.TransactionResult.NO_EMV_APPS;
                    break;
                case SELECT_APP_FAIL:
                    result = PosConstants.TransactionResult.SELECT_APP_FAIL;
                    break;
                case TERMINATED:
                    result = PosConstants.TransactionResult.TERMINATED;
                    break;
                case CANCELED:
                    result = PosConstants.TransactionResult.CANCELED;
                    break;
                case TIMEOUT:
                    result = PosConstants.TransactionResult.TIMEOUT;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps a BBDeviceController.PinEntryResult onto PosConstants.InternalPinEntryResult with
     * identical names, e.g. INCORRECT_PIN gives INCORRECT_PIN.
     */
    static PosConstants.InternalPinEntryResult toInternalPinEntryResult(BBDeviceController.PinEntryResult arg) {
        if (arg == null) {
            return null;
        } else {
            PosConstants.InternalPinEntryResult result = null;
            // No default branch: the six listed results are mapped and any other constant leaves
            // result null.
            switch (arg) {
                case BYPASS:
                    result = PosConstants.InternalPinEntryResult.BYPASS;
                    break;
                case CANCEL:
                    result = PosConstants.InternalPinEntryResult.CANCEL;
                    break;
                case ENTERED:
                    result = PosConstants.InternalPinEntryResult.ENTERED;
                    break;
                case INCORRECT_PIN:
                    result = PosConstants.InternalPinEntryResult.INCORRECT_PIN;
                    break;
                case TIMEOUT:
                    result = PosConstants.InternalPinEntryResult.TIMEOUT;
                    break;
                case WRONG_PIN_LENGTH:
                    result = PosConstants.InternalPinEntryResult.WRONG_PIN_LENGTH;
                    break;
            }
            return result;
        }
    }

    /**
     * Maps the library's BBDeviceController.PrintResult to PosConstants.InternalPrintResult,
     * keeping each of the five names, e.g. OVERHEAT gives OVERHEAT.
     */
    static PosConstants.InternalPrintResult toInternalPrintResult(BBDeviceController.PrintResult arg) {
        if (arg == null) {
            return null;
        } else {
            // Null start value means a print result not listed below returns null to the caller.
            PosConstants.InternalPrintResult result = null;
            switch (arg) {
                case NO_PAPER_OR_COVER_OPENED:
                    result = PosConstants.InternalPrintResult.NO_PAPER_OR_COVER_OPENED;
                    break;
                case OVERHEAT:
                    result = PosConstants.InternalPrintResult.OVERHEAT;
                    break;
                case PRINTER_ERROR:
                    result = PosConstants.InternalPrintResult.PRINTER_ERROR;
                    break;
                case SUCCESS:
                    result = PosConstants.InternalPrintResult.SUCCESS;
                    break;
                case WRONG_PRINTER_COMMAND:
                    result = PosConstants.InternalPrintResult.WRONG_PRINTER_COMMAND;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps a BBDeviceController.TerminalSettingStatus to
     * PosConstants.InternalTerminalSettingStatus; several constants are renamed in the process, so
     * the two sets of names do not line up one to one by spelling.
     */
    static PosConstants.InternalTerminalSettingStatus toInternalTerminalSettingStatus(BBDeviceController.TerminalSettingStatus arg) {
        if (arg == null) {
            return null;
        } else {
            PosConstants.InternalTerminalSettingStatus result = null;
            switch (arg) {
                // LENGTH_INCORRECT becomes INVALID_LENGTH, a renaming rather than a same-name
                // mapping.
                case LENGTH_INCORRECT:
                    result = PosConstants.InternalTerminalSettingStatus.INVALID_LENGTH;
                    break;
                case SUCCESS:
                    result = PosConstants.InternalTerminalSettingStatus.SUCCESS;
                    break;
                case TAG_NOT_FOUND:
                    result = PosConstants.InternalTerminalSettingStatus.TAG_NOT_FOUND;
                    break;
                // TLV_INCORRECT becomes INVALID_TLV_FORMAT, and the next case turns
                // BOOTLOADER_NOT_SUPPORT into BOOTLOADER_NOT_SUPPORTED.
                case TLV_INCORRECT:
                    result = PosConstants.InternalTerminalSettingStatus.INVALID_TLV_FORMAT;
                    break;
                case BOOTLOADER_NOT_SUPPORT:
                    result = PosConstants.InternalTerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED;
                    break;
                case TAG_NOT_ALLOWED_TO_ACCESS:
                    result = PosConstants.InternalTerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS;
                    break;
                // This constant keeps exactly the same spelling on both sides, so renaming it in
                // either enum requires renaming it here too.
                case USER_DEFINED_DATA_NOT_ENALBLED:
                    result = PosConstants.InternalTerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED;
                    break;
                case TAG_NOT_WRITTEN_CORRECTLY:
                    result = PosConstants.InternalTerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY;
                    break;
                case INVALID_VALUE:
                    result = PosConstants.InternalTerminalSettingStatus.INVALID_VALUE;
                    break;
                // Statuses not listed fall through here and the method returns null.
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps a BBDeviceController.PhoneEntryResult to the same-named
     * PosConstants.InternalPhoneEntryResult for the five listed outcomes, e.g. WRONG_LENGTH gives
     * WRONG_LENGTH.
     */
    static PosConstants.InternalPhoneEntryResult toInternalPhoneEntryResult(BBDeviceController.PhoneEntryResult arg) {
        if (arg == null) {
            return null;
        } else {
            // Left null for the default branch so an unlisted phone entry outcome becomes null.
            PosConstants.InternalPhoneEntryResult result = null;
            switch (arg) {
                case BYPASS:
                    result = PosConstants.InternalPhoneEntryResult.BYPASS;
                    break;
                case CANCEL:
                    result = PosConstants.InternalPhoneEntryResult.CANCEL;
                    break;
                case ENTERED:
                    result = PosConstants.InternalPhoneEntryResult.ENTERED;
                    break;
                case TIMEOUT:
                    result = PosConstants.InternalPhoneEntryResult.TIMEOUT;
                    break;
                case WRONG_LENGTH:
                    result = PosConstants.InternalPhoneEntryResult.WRONG_LENGTH;
                    break;
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps a BBDeviceController.DisplayText prompt to a PosConstants.DisplayMessage; most prompts
     * keep their name, but the two PRESENT_CARD prompts are renamed.
     */
    static PosConstants.DisplayMessage toInternalDisplayText(BBDeviceController.DisplayText arg) {
        if (arg == null) {
            return null;
        } else {
            // Null start value makes an unlisted prompt come back as null, so display code calling
            // this must handle null.
            PosConstants.DisplayMessage result = null;
            switch (arg) {
                case APPROVED:
                    result = PosConstants.DisplayMessage.APPROVED;
                    break;
                case APPROVED_PLEASE_SIGN:
                    result = PosConstants.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case AUTHORISING:
                    result = PosConstants.DisplayMessage.AUTHORISING;
                    break;
                case CALL_YOUR_BANK:
                    result = PosConstants.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case DECLINED:
                    result = PosConstants.DisplayMessage.DECLINED;
                    break;
                case ENTER_AMOUNT:
                    result = PosConstants.DisplayMessage.ENTER_AMOUNT;
                    break;
                case ENTER_PIN:
                    result = PosConstants.DisplayMessage.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    result = PosConstants.DisplayMessage.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    result = PosConstants.DisplayMessage.INSERT_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    result = PosConstants.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case INSERT_SWIPE_OR_TRY_ANOTHER_CARD:
                    result = PosConstants.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD;
                    break;
                // PRESENT_CARD is reported as INSERT_OR_TAP_CARD, so on the PosConstants side this
                // prompt is named for inserting or tapping.
                case PRESENT_CARD:
                    result = PosConstants.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case LAST_PIN_TRY:
                    result = PosConstants.DisplayMessage.LAST_PIN_TRY;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    result = PosConstants.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                case NOT_ACCEPTED:
                    result = PosConstants.DisplayMessage.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    result = PosConstants.DisplayMessage.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    result = PosConstants.DisplayMessage.PLEASE_WAIT;
                    break;
                case PROCESSING:
                    result = PosConstants.DisplayMessage.PROCESSING;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    result = PosConstants.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case REMOVE_CARD:
                    result = PosConstants.DisplayMessage.REMOVE_CARD;
                    break;
                case SELECT_ACCOUNT:
                    result = PosConstants.DisplayMessage.SELECT_ACCOUNT;
                    break;
                // PRESENT_CARD_AGAIN is reported as TAP_CARD_AGAIN, a different name from the
                // library constant.
                case PRESENT_CARD_AGAIN:
                    result = PosConstants.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case TRANSACTION_TERMINATED:
                    result = PosConstants.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case TRY_AGAIN:
                    result = PosConstants.DisplayMessage.TRY_AGAIN;
                    break;
                case USE_MAG_STRIPE:
                    result = PosConstants.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case TIMEOUT:
                    result = PosConstants.DisplayMessage.TIMEOUT;
                    break;
                case APPLICATION_EXPIRED:
                    result = PosConstants.DisplayMessage.APPLICATION_EXPIRED;
                    break;
                case FINAL_CONFIRM:
                    result = PosConstants.DisplayMessage.FINAL_CONFIRM;
                    break;
                case SHOW_THANK_YOU:
                    result = PosConstants.DisplayMessage.SHOW_THANK_YOU;
                    break;
                case PIN_TRY_LIMIT_EXCEEDED:
                    result = PosConstants.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED;
                    break;
                // Prompts not in the list land here and the method returns null.
                default:
                    break;
            }
            return result;
        }
    }

    /**
     * Maps the library's BBDeviceController.BatteryStatus to PosConstants.BatteryLevel:
     * CRITICALLY_LOW_BATTERY becomes CRITICALLY_LOW and LOW_BATTERY becomes LOW.
     */
    static PosConstants.BatteryLevel toInternalBatteryStatus(BBDeviceController.BatteryStatus arg) {
        if (arg == null) {
            return null;
        } else {
            PosConstants.BatteryLevel result = null;
            // No default branch: only the two low-battery states are mapped, and any other status
            // returns null.
            switch (arg) {
                case CRITICALLY_LOW_BATTERY:
                    result = PosConstants.BatteryLevel.CRITICALLY_LOW;
                    break;
                case LOW_BATTERY:
                    result = PosConstants.BatteryLevel.LOW;
                    break;
            }
            return result;
        }
    }

    /**
     * Maps a library BBDeviceController.Error to a PosConstants.ResultCode; several distinct
     * library errors collapse into INPUT_INVALID, so the mapping cannot be reversed exactly.
     */
    static PosConstants.ResultCode toInternalError(BBDeviceController.Error arg) {
        if (arg == null) {
            return null;
        } else {
            PosConstants.ResultCode result = null;
            // No default branch here; an error constant not listed leaves result null.
            switch (arg) {
                case BTV4_NOT_SUPPORTED:
                    result = PosConstants.ResultCode.BTV4_NOT_SUPPORTED;
                    break;
                // CASHBACK_NOT_SUPPORTED is not kept as its own code and is reported as
                // INPUT_INVALID, the same as the plain input errors below.
                case CASHBACK_NOT_SUPPORTED:
                    result = PosConstants.ResultCode.INPUT_INVALID;
                    break;
                case CMD_NOT_AVAILABLE:
                    result = PosConstants.ResultCode.CMD_NOT_AVAILABLE;
                    break;
                case COMM_ERROR:
                    result = PosConstants.ResultCode.COMM_ERROR;
                    break;
                case COMM_LINK_UNINITIALIZED:
                    result = PosConstants.ResultCode.COMM_LINK_UNINITIALIZED;
                    break;
                case CRC_ERROR:
                    result = PosConstants.ResultCode.CRC_ERROR;
                    break;
                case DEVICE_BUSY:
                    result = PosConstants.ResultCode.DEVICE_BUSY;
                    break;
                case FAIL_TO_START_AUDIO:
                    result = PosConstants.ResultCode.FAIL_TO_START_AUDIO;
                    break;
                // FAIL_TO_START_BT is returned under the differently named FAIL_TO_START_BTV2.
                case FAIL_TO_START_BT:
                    result = PosConstants.ResultCode.FAIL_TO_START_BTV2;
                    break;
                case FAIL_TO_START_SERIAL:
                    result = PosConstants.ResultCode.FAIL_TO_START_SERIAL;
                    break;
                // INPUT_INVALID, INPUT_INVALID_FORMAT and INPUT_OUT_OF_RANGE all yield
                // INPUT_INVALID; together with CASHBACK_NOT_SUPPORTED, four library errors share
                // that one result code.
                case INPUT_INVALID:
                    result = PosConstants.ResultCode.INPUT_INVALID;
                    break;
                case INPUT_INVALID_FORMAT:
                    result = PosConstants.ResultCode.INPUT_INVALID;
                    break;
                case INPUT_OUT_OF_RANGE:
                    result = PosConstants.ResultCode.INPUT_INVALID;
                    break;
                // The longer library name ending in CONNECTION_MODE is shortened to
                // INVALID_FUNCTION_IN_CURRENT_MODE on the PosConstants side.
                case INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE:
                    result = PosConstants.ResultCode.INVALID_FUNCTION_IN_CURRENT_MODE;
                    break;
                case TIMEOUT:
                    result = PosConstants.ResultCode.TIMEOUT;
                    break;
                case UNKNOWN:
                    result = PosConstants.ResultCode.UNKNOWN;
                    break;
            }
            // May be null for an unlisted error even though the argument was non-null; callers
            // cannot assume a ResultCode is always returned.
            return result;

        }
    }

    /**
     * Maps the library's BBDeviceController.PinEntrySource to PosConstants.ChannelType: KEYPAD and
     * PHONE keep their names, while EXTERNAL_PP is renamed.
     */
    static PosConstants.ChannelType toInternalPinEntrySource(BBDeviceController.PinEntrySource arg) {
        if (arg == null) {
            return null;
        } else {
            PosConstants.ChannelType result = null;
            // No default branch: the three listed sources are mapped and any other source constant
            // returns null.
            switch (arg) {
                case KEYPAD:
                    result = PosConstants.ChannelType.KEYPAD;
                    break;
                case PHONE:
                    result = PosConstants.ChannelType.PHONE;
                    break;
                // EXTERNAL_PP is reported as SMARTPOS, so callers checking for this source must
                // compare against SMARTPOS.
                case EXTERNAL_PP:
                    result = PosConstants.ChannelType.SMARTPOS;
                    break;
            }
            return result;
        }
    }
}
