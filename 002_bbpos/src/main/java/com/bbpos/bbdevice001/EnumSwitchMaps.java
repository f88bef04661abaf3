/*
 * Builds twenty lookup tables when the class is initialized, ten indexed by PosConstants enum
 * ordinals and ten by EmvSwipeTypes enum ordinals, each turning a constant into a small positive
 * case number that a switch can branch on. Every table is an int array sized from its enum's
 * values().length and filled by the static block right after it. Each constant is written in its
 * own try, so a constant that the loaded enum lacks leaves its slot at the int default 0 and does
 * not stop the rest. The JVM runs class initialization once and finishes it before any thread can
 * read these fields, so readers see filled tables. The numbers of a PosConstants table and its
 * EmvSwipeTypes partner often differ for the same constant name, so each table must be read only
 * with ordinals of its own enum.
 */
package com.bbpos.bbdevice001;

import com.bbpos.audio.EmvSwipeTypes;

/**
 * <h1>EnumSwitchMaps</h1>
 * Ordinal lookup tables used by switch statements over the PosConstants and EmvSwipeTypes enums.
 */
class EnumSwitchMaps {
    /**
     * Holds a case number per PosConstants.ConnectionError ordinal. The length comes from
     * values().length of the same enum that supplies the ordinals, so any ordinal of the loaded
     * enum is a valid index. INTERRUPTED reads 1, PHONE_NOT_SUPPORTED reads 2, and any other
     * constant reads 0. No case is numbered 0, so a switch routed through this table falls to its
     * default branch for that constant. The final modifier fixes only the array reference: an
     * entry written from elsewhere in the package would change which case a switch takes.
     */
    static final int[] posConnectionErrorMap = new int[PosConstants.ConnectionError.values().length];
    static {
        // Each assignment gets its own try so that a missing constant skips only its own slot.
        // With one try around both lines, a missing INTERRUPTED would also leave
        // PHONE_NOT_SUPPORTED at 0, since the second assignment would never run.
        try {
            // Reading a constant that does not exist in the enum class loaded at run time throws
            // NoSuchFieldError. Catching it keeps class initialization from failing; a failure
            // would raise ExceptionInInitializerError here and NoClassDefFoundError on every later
            // use, disabling all twenty tables. The cost is silent: the slot stays 0 and the
            // switch treats the constant as unmatched.
            posConnectionErrorMap[PosConstants.ConnectionError.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // Gets 2 rather than 1 even when INTERRUPTED is missing. The numbers are fixed per
            // constant and do not shift down to fill gaps.
            posConnectionErrorMap[PosConstants.ConnectionError.PHONE_NOT_SUPPORTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.AutoConfigError ordinal, using the same pair of values
     * as posConnectionErrorMap: INTERRUPTED reads 1 and PHONE_NOT_SUPPORTED reads 2. The two
     * arrays are sized from different enums. Indexing this one with a ConnectionError ordinal
     * could read a wrong slot, or run past the end if that enum has more constants.
     */
    static final int[] emvAutoConfigErrorMap = new int[EmvSwipeTypes.AutoConfigError.values().length];
    static {
        try {
            emvAutoConfigErrorMap[EmvSwipeTypes.AutoConfigError.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvAutoConfigErrorMap[EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.TransactionType ordinal, numbering eight constants 1 to
     * 8 in the order of the blocks below, from CASHBACK as 1 to TRANSFER as 8. The numbers follow
     * this listing, not the enum's declaration order. For example, if TRANSFER were declared
     * fourth, with ordinal 3, slot 3 would hold 8 and the switch would reach case 8. Any constant
     * not listed here reads 0.
     */
    static final int[] posTransactionTypeMap = new int[PosConstants.TransactionType.values().length];
    static {
        try {
            posTransactionTypeMap[PosConstants.TransactionType.CASHBACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.GOODS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.INQUIRY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.REFUND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // CASH is numbered 6 and CASHBACK is numbered 1, so the two get separate cases even
            // though one name begins with the other.
            posTransactionTypeMap[PosConstants.TransactionType.CASH.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.SERVICES.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionTypeMap[PosConstants.TransactionType.TRANSFER.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.TransactionType ordinal, with the same eight names and
     * the same numbers 1 to 8 as posTransactionTypeMap. A switch written against either table
     * therefore uses matching labels, but each table still has to be indexed by its own enum's
     * ordinals.
     */
    static final int[] emvTransactionTypeMap = new int[EmvSwipeTypes.TransactionType.values().length];
    static {
        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.CASHBACK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.GOODS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.INQUIRY.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.REFUND.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.CASH.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.SERVICES.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTransactionTypeMap[EmvSwipeTypes.TransactionType.TRANSFER.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.StartMode ordinal: START reads 1 and
     * START_WITH_FORCE_ONLINE reads 2. Any further StartMode constant reads 0 and goes to the
     * switch's default branch.
     */
    static final int[] posStartModeMap = new int[PosConstants.StartMode.values().length];
    static {
        try {
            posStartModeMap[PosConstants.StartMode.START.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posStartModeMap[PosConstants.StartMode.START_WITH_FORCE_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.StartMode ordinal, numbered the same as
     * posStartModeMap: START is 1 and START_WITH_FORCE_ONLINE is 2.
     */
    static final int[] emvStartModeMap = new int[EmvSwipeTypes.StartMode.values().length];
    static {
        try {
            emvStartModeMap[EmvSwipeTypes.StartMode.START.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvStartModeMap[EmvSwipeTypes.StartMode.START_WITH_FORCE_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.CardInputMode ordinal for nine constants, numbered 1 to
     * 9. The single modes INSERT, SWIPE and TAP are 1, 2 and 4. The combined modes get their own
     * numbers: SWIPE_OR_INSERT is 3, SWIPE_OR_TAP is 5, INSERT_OR_TAP is 6 and
     * SWIPE_OR_INSERT_OR_TAP is 7. The values are plain case labels, not bit flags: 3 is not read
     * as 1 plus 2.
     */
    static final int[] posCardInputModeMap = new int[PosConstants.CardInputMode.values().length];
    static {
        try {
            posCardInputModeMap[PosConstants.CardInputMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // MANUAL_PAN_ENTRY (8) and QR_CODE (9) follow the card modes. A switch that has cases
            // only for 1 to 7 would send these two to its default branch, the same as an unmapped
            // constant.
            posCardInputModeMap[PosConstants.CardInputMode.MANUAL_PAN_ENTRY.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardInputModeMap[PosConstants.CardInputMode.QR_CODE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.CardInputMode ordinal, with the same nine names and
     * numbers as posCardInputModeMap, from INSERT as 1 to QR_CODE as 9.
     */
    static final int[] emvCardInputModeMap = new int[EmvSwipeTypes.CardInputMode.values().length];
    static {
        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.MANUAL_PAN_ENTRY.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardInputModeMap[EmvSwipeTypes.CardInputMode.QR_CODE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.TransactionResult ordinal for nineteen constants,
     * numbered 1 to 19. NOT_ACCEPTED (13) and SELECT_APP_FAIL (16) have no entry in emvOutcomeMap.
     * Every name after NOT_ACCEPTED therefore carries a higher number here than in that table. For
     * example, TERMINATED is 17 here and 15 there.
     */
    static final int[] posTransactionResultMap = new int[PosConstants.TransactionResult.values().length];
    static {
        try {
            posTransactionResultMap[PosConstants.TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // CANCELED_OR_TIMEOUT (3) and the separate CANCELED (18) and TIMEOUT (19) each get
            // their own number. A switch has to list all three to treat cancellation and timeout
            // alike.
            posTransactionResultMap[PosConstants.TransactionResult.CANCELED_OR_TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // NOT_ACCEPTED is placed at 13, which pushes NOT_ICC, NO_EMV_APPS and SELECT_APP_FAIL
            // to 14, 15 and 16 instead of following DEVICE_ERROR's neighbours alphabetically.
            posTransactionResultMap[PosConstants.TransactionResult.NOT_ACCEPTED.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.NOT_ICC.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.NO_EMV_APPS.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.SELECT_APP_FAIL.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.TERMINATED.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.CANCELED.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posTransactionResultMap[PosConstants.TransactionResult.TIMEOUT.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.EmvOutcome ordinal for seventeen constants, numbered 1
     * to 17. The first twelve names match posTransactionResultMap number for number, from
     * APPLICATION_BLOCKED as 1 to MISSING_MANDATORY_DATA as 12. After that the two tables diverge:
     * NOT_ICC is 13 here but 14 there, and TIMEOUT is 17 here but 19 there. So a number read from
     * one table cannot be fed to a switch written against the other.
     */
    static final int[] emvOutcomeMap = new int[EmvSwipeTypes.EmvOutcome.values().length];
    static {
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CANCELED_OR_TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // NOT_ICC takes 13 directly after MISSING_MANDATORY_DATA because this enum has no
            // NOT_ACCEPTED entry listed. The remaining four outcomes follow at 14 to 17.
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.NOT_ICC.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.NO_EMV_APPS.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.TERMINATED.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CANCELED.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.TIMEOUT.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.InternalTerminalSettingStatus ordinal for nine
     * constants, numbered 1 to 9 in the listed order. SUCCESS is 3 here, between the failure
     * statuses, so a switch cannot test for success by checking the lowest or highest number. Any
     * status the loaded enum has beyond these nine reads 0.
     */
    static final int[] posInternalTerminalSettingStatusMap = new int[PosConstants.InternalTerminalSettingStatus.values().length];
    static {
        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.BOOTLOADER_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.INVALID_LENGTH.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.TAG_NOT_FOUND.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.INVALID_TLV_FORMAT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // The constant is referenced by its exact declared spelling. If the loaded enum has no
            // constant by this exact name, NoSuchFieldError is caught and the slot stays 0, so the
            // switch treats it as unmatched.
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posInternalTerminalSettingStatusMap[PosConstants.InternalTerminalSettingStatus.INVALID_VALUE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.TlvStatus ordinal for nine constants, numbered 1 to 9.
     * The order differs from posInternalTerminalSettingStatusMap: SUCCESS is 2 here but 3 there,
     * and LENGTH_INCORRECT is 1 here while INVALID_LENGTH is 2 there. From
     * TAG_NOT_ALLOWED_TO_ACCESS (6) onward, both tables use the same names and numbers.
     */
    static final int[] emvTlvStatusMap = new int[EmvSwipeTypes.TlvStatus.values().length];
    static {
        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.LENGTH_INCORRECT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.SUCCESS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_FOUND.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.TLV_INCORRECT.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // BOOTLOADER_NOT_SUPPORT is 5 here, while BOOTLOADER_NOT_SUPPORTED is 1 in the
            // PosConstants table. The names differ, and so do the numbers.
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.BOOTLOADER_NOT_SUPPORT.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvTlvStatusMap[EmvSwipeTypes.TlvStatus.INVALID_VALUE.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.CardDetectionResult ordinal for ten constants, numbered
     * 1 to 10. NO_CARD is a real constant mapped to 6, so it reaches its own case. This is
     * different from a constant that is missing from the list, which reads 0 and lands in the
     * default branch.
     */
    static final int[] posCardDetectionResultMap = new int[PosConstants.CardDetectionResult.values().length];
    static {
        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.INSERTED_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.NOT_ICC.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.NO_CARD.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.USE_ICC_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.MANUAL_PAN_ENTRY.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posCardDetectionResultMap[PosConstants.CardDetectionResult.CARD_NOT_SUPPORTED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.CardDetection ordinal for thirteen constants, numbered
     * 1 to 13. NFC_TRACK2, NONE, NO_RESPONSE and TRACK2_ONLY have no entry in
     * posCardDetectionResultMap. After MCR (4 in both tables) the numbers part ways: NOT_ICC is 7
     * here but 5 there, and USE_ICC_CARD is 11 here but 8 there.
     */
    static final int[] emvCardDetectionMap = new int[EmvSwipeTypes.CardDetection.values().length];
    static {
        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.INSERTED_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.NFC_TRACK2.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // NONE is mapped to 6, not left at 0. A reported "no card" therefore takes its own
            // switch case instead of the default branch that unmapped constants fall into.
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.NONE.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.NOT_ICC.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.NO_RESPONSE.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.TAP_CARD_DETECTED.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.TRACK2_ONLY.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.USE_ICC_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.MANUAL_PAN_ENTRY.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvCardDetectionMap[EmvSwipeTypes.CardDetection.CARD_NOT_SUPPORTED.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.DisplayMessage ordinal for forty-one constants,
     * numbered 1 to 41. The first thirty-six follow alphabetical order, from AMOUNT to WELCOME.
     * TIMEOUT, APPLICATION_EXPIRED, FINAL_CONFIRM, SHOW_THANK_YOU and PIN_TRY_LIMIT_EXCEEDED then
     * take 37 to 41 out of that order. A newly added message that is not listed here reads 0.
     */
    static final int[] posDisplayMessageMap = new int[PosConstants.DisplayMessage.values().length];
    static {
        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.AUTHORISING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.CARD_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.DECLINED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.ENTER_AMOUNT.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.ENTER_PIN.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.INCORRECT_PIN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.INSERT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.LAST_PIN_TRY.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.NOT_ACCEPTED.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PIN_OK.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PLEASE_WAIT.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PROCESSING.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PROCESSING_ERROR.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.REMOVE_CARD.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.TRY_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.USE_CHIP_READER.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.WELCOME.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // TIMEOUT here is the DisplayMessage constant, numbered 37. It is unrelated to the
            // TIMEOUT entries of the result-code and outcome tables, which carry other numbers in
            // other arrays.
            posDisplayMessageMap[PosConstants.DisplayMessage.TIMEOUT.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.APPLICATION_EXPIRED.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.FINAL_CONFIRM.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.SHOW_THANK_YOU.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posDisplayMessageMap[PosConstants.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.DisplayMessage ordinal, with the same forty-one names
     * and numbers 1 to 41 as posDisplayMessageMap. For example, REMOVE_CARD is 28 in both. The two
     * enums can still declare their constants in different orders, so the index for each table
     * must come from its own enum.
     */
    static final int[] emvDisplayMessageMap = new int[EmvSwipeTypes.DisplayMessage.values().length];
    static {
        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.AUTHORISING.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.CARD_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.DECLINED.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.ENTER_AMOUNT.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.ENTER_PIN.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.INCORRECT_PIN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.LAST_PIN_TRY.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.NOT_ACCEPTED.ordinal()] = 20;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PIN_OK.ordinal()] = 22;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PLEASE_WAIT.ordinal()] = 23;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PROCESSING.ordinal()] = 25;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PROCESSING_ERROR.ordinal()] = 26;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.REMOVE_CARD.ordinal()] = 28;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.TRY_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.USE_CHIP_READER.ordinal()] = 34;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.WELCOME.ordinal()] = 36;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.TIMEOUT.ordinal()] = 37;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.APPLICATION_EXPIRED.ordinal()] = 38;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.FINAL_CONFIRM.ordinal()] = 39;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.SHOW_THANK_YOU.ordinal()] = 40;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvDisplayMessageMap[EmvSwipeTypes.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 41;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.BatteryLevel ordinal: CRITICALLY_LOW reads 1 and LOW
     * reads 2. Any other level the enum declares reads 0 and goes to the default branch.
     */
    static final int[] posBatteryLevelMap = new int[PosConstants.BatteryLevel.values().length];
    static {
        try {
            posBatteryLevelMap[PosConstants.BatteryLevel.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posBatteryLevelMap[PosConstants.BatteryLevel.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.BatteryLevel ordinal, numbered the same as
     * posBatteryLevelMap: CRITICALLY_LOW is 1 and LOW is 2.
     */
    static final int[] emvBatteryLevelMap = new int[EmvSwipeTypes.BatteryLevel.values().length];
    static {
        try {
            emvBatteryLevelMap[EmvSwipeTypes.BatteryLevel.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvBatteryLevelMap[EmvSwipeTypes.BatteryLevel.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per PosConstants.ResultCode ordinal for nineteen constants, numbered 1
     * to 19 in alphabetical order, from BTV4_NOT_SUPPORTED to WAITING_FOR_DEVICE. Shared names do
     * not keep the numbers they have in emvErrorCodeMap. For example, COMM_ERROR is 4 here and 3
     * there, and TIMEOUT is 16 here and 12 there.
     */
    static final int[] posResultCodeMap = new int[PosConstants.ResultCode.values().length];
    static {
        try {
            posResultCodeMap[PosConstants.ResultCode.BTV4_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.CMD_NOT_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.CMD_NOT_SUPPORT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.COMM_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.COMM_LINK_UNINITIALIZED.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.CRC_ERROR.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.DEVICE_BUSY.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.FAIL_TO_START_AUDIO.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.FAIL_TO_START_BTV2.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.FAIL_TO_START_BTV4.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.FAIL_TO_START_SERIAL.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.FIRMWARE_NOT_SUPPORTED.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.ILLEGAL_STATE.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.INPUT_INVALID.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 15;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.TIMEOUT.ordinal()] = 16;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // UNKNOWN is a real constant with its own case number, 17. A switch can tell it apart
            // from a constant left out of this table, which reads 0.
            posResultCodeMap[PosConstants.ResultCode.UNKNOWN.ordinal()] = 17;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 18;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            posResultCodeMap[PosConstants.ResultCode.WAITING_FOR_DEVICE.ordinal()] = 19;
        } catch (NoSuchFieldError ignored) {
        }
    }

    /**
     * Holds a case number per EmvSwipeTypes.ErrorCode ordinal for fourteen constants, numbered 1
     * to 14 in alphabetical order, from CASHBACK_NOT_SUPPORTED to VOLUME_WARNING_NOT_ACCEPTED.
     * CMD_NOT_AVAILABLE happens to be 2 in both this table and posResultCodeMap, but most shared
     * names differ. For example, VOLUME_WARNING_NOT_ACCEPTED is 14 here and 18 there.
     */
    static final int[] emvErrorCodeMap = new int[EmvSwipeTypes.ErrorCode.values().length];
    static {
        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.CASHBACK_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.CMD_NOT_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.CRC_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.DEVICE_BUSY.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.DEVICE_RESET.ordinal()] = 6;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.FAIL_TO_START_AUDIO.ordinal()] = 7;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            // INPUT_INVALID, INPUT_INVALID_FORMAT, INPUT_OUT_OF_RANGE and INPUT_ZERO_VALUES take 8
            // to 11. A switch that groups all input errors has to list all four labels, because
            // the numbers alone carry no grouping.
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_INVALID_FORMAT.ordinal()] = 9;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_OUT_OF_RANGE.ordinal()] = 10;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_ZERO_VALUES.ordinal()] = 11;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.TIMEOUT.ordinal()] = 12;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.UNKNOWN.ordinal()] = 13;
        } catch (NoSuchFieldError ignored) {
        }

        try {
            emvErrorCodeMap[EmvSwipeTypes.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 14;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
