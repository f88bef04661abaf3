/*
 * Builds twenty int arrays that each turn a constant of one enum from EmvSwipeTypes or
 * BBDeviceController into a small fixed number, looked up by the constant's ordinal. The single
 * static initializer fills every array once, when the class is first initialized. The lookups are
 * table reads with no further computation. Each array is sized from its enum's values().length, so
 * every ordinal is a valid index. Each slot starts at 0, and only the listed constants get a
 * number from 1 upward. A slot that no store writes, or whose constant cannot be resolved at run
 * time, keeps 0.
 */
package com.bbpos.bbdevice;

import com.bbpos.audio.EmvSwipeTypes;

// Ordinal lookup tables used by switch statements over enums
class EnumSwitchMaps {

    /**
     * Indexed by BBDeviceController.EncryptionKeySource ordinals and filled last in the static
     * block, with 1 for BOTH through 6 for STORED_IN_DEVICE_16_BYTES_KEY. Like every field here,
     * final fixes only the array reference, not its slots.
     */
    static final int[] encryptionKeySourceMap;
    /**
     * Three entries for BBDeviceController.EncryptionKeyUsage: TAK 1, TEK 2, TPK 3. Any other
     * constant of that enum reads 0.
     */
    static final int[] encryptionKeyUsageMap;
    /**
     * Eight entries for BBDeviceController.EncryptionMethod, numbered 1 to 8 in the order of the
     * try blocks, from AES_CBC to TDES_ECB. The numbers do not follow the enum's declaration order
     * unless that order happens to match.
     */
    static final int[] encryptionMethodMap;
    /**
     * Two entries for BBDeviceController.EncryptionPaddingMethod: PKCS7 is 1 and ZERO_PADDING is
     * 2.
     */
    static final int[] encryptionPaddingMethodMap;
    /**
     * Ten entries for BBDeviceController.TransactionType, from CASHBACK 1 to VOID 10. CASH is 6,
     * so it is numbered apart from CASHBACK even though the names share a prefix.
     */
    static final int[] transactionTypeMap;
    /**
     * Keyed by BBDeviceController.CheckCardMode. Its like-named constants get the same numbers as
     * cardInputModeMap, INSERT 1 through QR_CODE 9, even though the two tables index different
     * enums.
     */
    static final int[] checkCardModeMap;
    /**
     * Keyed by EmvSwipeTypes.CardInputMode with nine entries. A lookup here and a lookup in
     * checkCardModeMap give equal numbers for constants of the same name.
     */
    static final int[] cardInputModeMap;
    /**
     * Two entries for BBDeviceController.EmvOption: START 1 and START_WITH_FORCE_ONLINE 2.
     */
    static final int[] emvOptionMap;
    /**
     * Two entries for BBDeviceController.ReadNdefRecord: READ_1ST 1 and READ_NEXT 2.
     */
    static final int[] readNdefRecordMap;
    /**
     * Two entries for EmvSwipeTypes.AutoConfigError: INTERRUPTED 1 and PHONE_NOT_SUPPORTED 2.
     */
    static final int[] autoConfigErrorMap;
    /**
     * Only CRITICALLY_LOW (1) and LOW (2) of EmvSwipeTypes.BatteryLevel are numbered. Any other
     * constant of that enum reads 0.
     */
    static final int[] batteryLevelMap;
    /**
     * Nineteen entries for EmvSwipeTypes.ErrorCode. UNKNOWN is an ordinary entry numbered 13, not
     * a default, so an unlisted error code reads 0 rather than 13.
     */
    static final int[] errorCodeMap;
    /**
     * The largest table: forty-five entries for EmvSwipeTypes.DisplayMessage, numbered 1 to 45 in
     * try-block order.
     */
    static final int[] displayMessageMap;
    /**
     * Twelve entries for EmvSwipeTypes.CardDetection. NONE is a listed constant numbered 6, so a
     * lookup of NONE is distinct from the 0 of an unlisted constant.
     */
    static final int[] cardDetectionMap;
    /**
     * Nine entries for EmvSwipeTypes.TlvStatus, from LENGTH_INCORRECT 1 to INVALID_VALUE 9.
     */
    static final int[] tlvStatusMap;
    /**
     * Seventeen entries for EmvSwipeTypes.EmvOutcome. CANCELED_OR_TIMEOUT, CANCELED and TIMEOUT
     * are three separate constants with three separate numbers.
     */
    static final int[] emvOutcomeMap;
    /**
     * Seven entries for EmvSwipeTypes.CardDetectionState, from WAITING_FOR_CARD 1 to
     * MULTIPLE_CARD_DETECTED 7.
     */
    static final int[] cardDetectionStateMap;
    /**
     * Four entries for EmvSwipeTypes.SessionError, from FIRMWARE_NOT_SUPPORTED 1 to
     * SESSION_NOT_INITIALIZED 4.
     */
    static final int[] sessionErrorMap;
    /**
     * Four entries for BBDeviceController.VASTerminalMode: VAS 1, DUAL 2, SINGLE 3, PAYMENT 4.
     */
    static final int[] vasTerminalModeMap;
    /**
     * Seven entries for EmvSwipeTypes.VasResult. This table is built first, although its field is
     * declared last.
     */
    static final int[] vasResultMap;

    static {
        // Tables are built in the reverse of the field order. No block reads another field, so the
        // order changes no value. Sizing from values().length keeps every store in range: an enum
        // of n constants has ordinals 0 to n-1 and gets exactly n slots, so ordinal() cannot raise
        // ArrayIndexOutOfBoundsException here.
        vasResultMap = new int[EmvSwipeTypes.VasResult.values().length];
        // Each store has its own try, so one constant the JVM cannot resolve, reported as
        // NoSuchFieldError, skips only that slot. Without the catch, that Error would end class
        // initialization, and later uses of the class would throw NoClassDefFoundError.
        try {
            // The stored number comes from this block's position in the list, not from the
            // constant's ordinal. For example, if SUCCESS were declared third in VasResult, with
            // ordinal 2, then slot 2 would hold 1 and slots 0 and 1 would hold the numbers of
            // whichever listed constants have those ordinals.
            vasResultMap[EmvSwipeTypes.VasResult.SUCCESS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Numbers rise by one per listed constant: 2 here, up to 7 for NON_VAS_CARD_DETECTED.
            // A VasResult constant with no block in this group keeps 0.
            vasResultMap[EmvSwipeTypes.VasResult.VAS_DATA_NOT_FOUND.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasResultMap[EmvSwipeTypes.VasResult.VAS_DATA_NOT_ACTIVATED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasResultMap[EmvSwipeTypes.VasResult.USER_INTERVENTION_REQUIRED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasResultMap[EmvSwipeTypes.VasResult.INCORRECT_COMMAND_DATA.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasResultMap[EmvSwipeTypes.VasResult.UNSUPPORTED_APP_VERSION.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Last VasResult entry, which makes 7 the highest value this table can hold.
            vasResultMap[EmvSwipeTypes.VasResult.NON_VAS_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        // Sized from the enum nested in BBDeviceController, not from EmvSwipeTypes. Each table's
        // length follows only its own enum, so tables built from different enums can differ in
        // size.
        vasTerminalModeMap = new int[BBDeviceController.VASTerminalMode.values().length];
        try {
            vasTerminalModeMap[BBDeviceController.VASTerminalMode.VAS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasTerminalModeMap[BBDeviceController.VASTerminalMode.DUAL.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            vasTerminalModeMap[BBDeviceController.VASTerminalMode.SINGLE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            // PAYMENT here is a VASTerminalMode constant. transactionTypeMap gives its own PAYMENT
            // constant 4 as well, but each number means something only inside its own table.
            vasTerminalModeMap[BBDeviceController.VASTerminalMode.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        // Four entries, so any SessionError constant beyond these four reads 0.
        sessionErrorMap = new int[EmvSwipeTypes.SessionError.values().length];
        try {
            sessionErrorMap[EmvSwipeTypes.SessionError.FIRMWARE_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionErrorMap[EmvSwipeTypes.SessionError.INVALID_SESSION.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionErrorMap[EmvSwipeTypes.SessionError.INVALID_VENDOR_TOKEN.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            sessionErrorMap[EmvSwipeTypes.SessionError.SESSION_NOT_INITIALIZED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        // Numbering starts again at 1 for every table, so the same number has a different meaning
        // in each array.
        cardDetectionStateMap = new int[EmvSwipeTypes.CardDetectionState.values().length];
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.WAITING_FOR_CARD.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.CARD_DETECTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.WAITING_CARD_REMOVAL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.CARD_REMOVED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            // TIMEOUT is 5 in this table, 17 in emvOutcomeMap, 41 in displayMessageMap and 12 in
            // errorCodeMap. A number read from one table cannot be compared with a number read
            // from another.
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.TIMEOUT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionStateMap[EmvSwipeTypes.CardDetectionState.MULTIPLE_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        // Seventeen stores follow. A missing constant here leaves only its own slot at 0 and does
        // not shift the numbers of the others, because each number is written as a literal rather
        // than counted.
        emvOutcomeMap = new int[EmvSwipeTypes.EmvOutcome.values().length];
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CANCELED_OR_TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.NOT_ICC.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.NO_EMV_APPS.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.TERMINATED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            // CANCELED and TIMEOUT (17 below) sit after TERMINATED, so they get the two highest
            // numbers even though CANCELED_OR_TIMEOUT is 3.
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.CANCELED.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOutcomeMap[EmvSwipeTypes.EmvOutcome.TIMEOUT.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }

        // Nine TlvStatus entries. A status the enum defines but this group does not list reads 0,
        // the same value as an unresolved constant.
        tlvStatusMap = new int[EmvSwipeTypes.TlvStatus.values().length];
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.LENGTH_INCORRECT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.SUCCESS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_FOUND.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.TLV_INCORRECT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.BOOTLOADER_NOT_SUPPORT.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_ALLOWED_TO_ACCESS.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.USER_DEFINED_DATA_NOT_ENALBLED.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.TAG_NOT_WRITTEN_CORRECTLY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            tlvStatusMap[EmvSwipeTypes.TlvStatus.INVALID_VALUE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        // Twelve CardDetection entries, ending with MANUAL_PAN_ENTRY 12. That constant also
        // appears, under different enums, as 8 in cardInputModeMap and checkCardModeMap.
        cardDetectionMap = new int[EmvSwipeTypes.CardDetection.values().length];
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.INSERTED_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.NFC_TRACK2.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            // NONE gets a real number, so a lookup can tell NONE apart from an unlisted constant,
            // which reads 0.
            cardDetectionMap[EmvSwipeTypes.CardDetection.NONE.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.NOT_ICC.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.NO_RESPONSE.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.TAP_CARD_DETECTED.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.TRACK2_ONLY.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.USE_ICC_CARD.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardDetectionMap[EmvSwipeTypes.CardDetection.MANUAL_PAN_ENTRY.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }

        // Forty-five DisplayMessage stores. Because each value is a literal, removing or
        // reordering a block would leave a gap or a clash in the numbering unless the literals are
        // renumbered too.
        displayMessageMap = new int[EmvSwipeTypes.DisplayMessage.values().length];
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.APPROVED_PLEASE_SIGN.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.AUTHORISING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CALL_YOUR_BANK.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CANCEL_OR_ENTER.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CAPK_LOADING_FAILED.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CARD_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.DECLINED.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.ENTER_AMOUNT.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.ENTER_PIN.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.INCORRECT_PIN.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_CARD.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_OR_SWIPE_CARD.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.INSERT_OR_TAP_CARD.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.LAST_PIN_TRY.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.MULTIPLE_CARDS_DETECTED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.NOT_ACCEPTED.ordinal()] = 20;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.ONLINE_REQUIRED.ordinal()] = 21;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PIN_OK.ordinal()] = 22;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PLEASE_WAIT.ordinal()] = 23;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PRESENT_ONLY_ONE_CARD.ordinal()] = 24;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PROCESSING.ordinal()] = 25;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PROCESSING_ERROR.ordinal()] = 26;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 27;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.REMOVE_CARD.ordinal()] = 28;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.SELECT_ACCOUNT.ordinal()] = 29;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.TAP_CARD_AGAIN.ordinal()] = 30;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.TRANSACTION_TERMINATED.ordinal()] = 31;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.TRY_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.TRY_ANOTHER_INTERFACE.ordinal()] = 33;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.USE_CHIP_READER.ordinal()] = 34;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.USE_MAG_STRIPE.ordinal()] = 35;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.WELCOME.ordinal()] = 36;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The entries from NOT_ICC_CARD (37) to PIN_TRY_LIMIT_EXCEEDED (45) come after WELCOME
            // (36), so they hold the highest numbers whatever their place in the enum.
            displayMessageMap[EmvSwipeTypes.DisplayMessage.NOT_ICC_CARD.ordinal()] = 37;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CARD_INSERTED.ordinal()] = 38;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.CARD_REMOVED.ordinal()] = 39;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.NO_EMV_APPS.ordinal()] = 40;
        } catch (NoSuchFieldError e) {
        }
        try {
            // This TIMEOUT belongs to DisplayMessage and gets 41 here. It is independent of the
            // TIMEOUT constants of the other enums.
            displayMessageMap[EmvSwipeTypes.DisplayMessage.TIMEOUT.ordinal()] = 41;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.APPLICATION_EXPIRED.ordinal()] = 42;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.FINAL_CONFIRM.ordinal()] = 43;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.SHOW_THANK_YOU.ordinal()] = 44;
        } catch (NoSuchFieldError e) {
        }
        try {
            displayMessageMap[EmvSwipeTypes.DisplayMessage.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 45;
        } catch (NoSuchFieldError e) {
        }

        // Nineteen ErrorCode entries. The three USB entries close the list at 17, 18 and 19.
        errorCodeMap = new int[EmvSwipeTypes.ErrorCode.values().length];
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.CASHBACK_NOT_SUPPORTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.CMD_NOT_AVAILABLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.CRC_ERROR.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.DEVICE_BUSY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.DEVICE_RESET.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.FAIL_TO_START_AUDIO.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_INVALID.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_INVALID_FORMAT.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_OUT_OF_RANGE.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.INPUT_ZERO_VALUES.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.TIMEOUT.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
        try {
            // UNKNOWN receives 13 like any other listed constant. A constant that is absent from
            // this list still reads 0, not 13.
            errorCodeMap[EmvSwipeTypes.ErrorCode.UNKNOWN.ordinal()] = 13;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 14;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.COMM_LINK_UNINITIALIZED.ordinal()] = 15;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 16;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.USB_DEVICE_NOT_FOUND.ordinal()] = 17;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.USB_DEVICE_PERMISSION_DENIED.ordinal()] = 18;
        } catch (NoSuchFieldError e) {
        }
        try {
            errorCodeMap[EmvSwipeTypes.ErrorCode.USB_NOT_SUPPORTED.ordinal()] = 19;
        } catch (NoSuchFieldError e) {
        }

        // Only two of the battery levels are stored. A lookup for any other BatteryLevel constant
        // returns 0.
        batteryLevelMap = new int[EmvSwipeTypes.BatteryLevel.values().length];
        try {
            batteryLevelMap[EmvSwipeTypes.BatteryLevel.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            batteryLevelMap[EmvSwipeTypes.BatteryLevel.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Two AutoConfigError entries, 1 and 2. Any other constant of that enum reads 0.
        autoConfigErrorMap = new int[EmvSwipeTypes.AutoConfigError.values().length];
        try {
            autoConfigErrorMap[EmvSwipeTypes.AutoConfigError.INTERRUPTED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            autoConfigErrorMap[EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // READ_1ST and READ_NEXT come from an enum nested in BBDeviceController, which must be
        // loadable for values() here to run.
        readNdefRecordMap = new int[BBDeviceController.ReadNdefRecord.values().length];
        try {
            readNdefRecordMap[BBDeviceController.ReadNdefRecord.READ_1ST.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            readNdefRecordMap[BBDeviceController.ReadNdefRecord.READ_NEXT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Two EmvOption entries. START_WITH_FORCE_ONLINE is 2 and START is 1.
        emvOptionMap = new int[BBDeviceController.EmvOption.values().length];
        try {
            emvOptionMap[BBDeviceController.EmvOption.START.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            emvOptionMap[BBDeviceController.EmvOption.START_WITH_FORCE_ONLINE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Nine CardInputMode entries, from INSERT 1 to QR_CODE 9, matching checkCardModeMap number
        // for number.
        cardInputModeMap = new int[EmvSwipeTypes.CardInputMode.values().length];
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.MANUAL_PAN_ENTRY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            cardInputModeMap[EmvSwipeTypes.CardInputMode.QR_CODE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        // Same nine names and numbers as cardInputModeMap, but indexed by CheckCardMode ordinals.
        // The two enums may order their constants differently and the numbers still agree, because
        // each table is keyed by its own enum.
        checkCardModeMap = new int[BBDeviceController.CheckCardMode.values().length];
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.MANUAL_PAN_ENTRY.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            checkCardModeMap[BBDeviceController.CheckCardMode.QR_CODE.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        // Ten TransactionType entries, 1 to 10. CASHBACK 1 through REFUND 5 come first, then CASH
        // 6 through VOID 10.
        transactionTypeMap = new int[BBDeviceController.TransactionType.values().length];
        try {
            transactionTypeMap[BBDeviceController.TransactionType.CASHBACK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.GOODS.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.INQUIRY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.PAYMENT.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.REFUND.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.CASH.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.REVERSAL.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.SERVICES.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.TRANSFER.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }
        try {
            transactionTypeMap[BBDeviceController.TransactionType.VOID.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }

        // Two padding entries: PKCS7 1 and ZERO_PADDING 2.
        encryptionPaddingMethodMap = new int[BBDeviceController.EncryptionPaddingMethod.values().length];
        try {
            encryptionPaddingMethodMap[BBDeviceController.EncryptionPaddingMethod.PKCS7.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionPaddingMethodMap[BBDeviceController.EncryptionPaddingMethod.ZERO_PADDING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        // Eight EncryptionMethod entries. MAC_ANSI_X9_19 is 3 and MAC_ANSI_X9_9 is 4, each written
        // as its own literal.
        encryptionMethodMap = new int[BBDeviceController.EncryptionMethod.values().length];
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.AES_CBC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.AES_ECB.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.MAC_ANSI_X9_19.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.MAC_ANSI_X9_9.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.MAC_METHOD_1.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.MAC_METHOD_2.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.TDES_CBC.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionMethodMap[BBDeviceController.EncryptionMethod.TDES_ECB.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }

        // Three EncryptionKeyUsage entries, TAK, TEK and TPK, numbered 1 to 3.
        encryptionKeyUsageMap = new int[BBDeviceController.EncryptionKeyUsage.values().length];
        try {
            encryptionKeyUsageMap[BBDeviceController.EncryptionKeyUsage.TAK.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionKeyUsageMap[BBDeviceController.EncryptionKeyUsage.TEK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionKeyUsageMap[BBDeviceController.EncryptionKeyUsage.TPK.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        // Last table built. Once this block finishes, all twenty static final fields have been
        // assigned exactly once, which the language requires for final fields that have no
        // initializer of their own.
        encryptionKeySourceMap = new int[BBDeviceController.EncryptionKeySource.values().length];
        try {
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.BOTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            // The 16-byte device entry gets 2 and the 8-byte device entry gets 3. The two server
            // working-key entries that follow are 4 and 5.
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.BY_DEVICE_16_BYTES_RANDOM_NUMBER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.BY_DEVICE_8_BYTES_RANDOM_NUMBER.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.BY_SERVER_16_BYTES_WORKING_KEY.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }
        try {
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.BY_SERVER_8_BYTES_WORKING_KEY.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }
        try {
            // Final store: STORED_IN_DEVICE_16_BYTES_KEY is 6. Any EncryptionKeySource constant
            // outside these six reads 0.
            encryptionKeySourceMap[BBDeviceController.EncryptionKeySource.STORED_IN_DEVICE_16_BYTES_KEY.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }
    }
}
