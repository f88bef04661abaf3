/*
 * Builds one lookup table for each of ten DeviceController enums. Each table is an int array
 * indexed by a constant's ordinal(), and each slot holds a case number counted from 1 within that
 * table. All tables are filled once, during class initialization, by static blocks that run in the
 * order they appear: each table is allocated at its full values().length size first, then filled
 * one constant at a time. Each assignment sits in its own try block, so a constant absent from the
 * DeviceController loaded at run time costs only its own slot. Slots that are never assigned keep
 * the int default 0, which no table uses as a case number.
 */
package com.bbpos.bbdevice;

import com.bbpos.bbdevicecore.DeviceController;

/**
 * Maps the ordinals of the device enums to the case indices used by switch statements.
 */
class EnumSwitchMaps {
    /**
     * The nine fields declared without an initializer are blank finals. Each must be assigned
     * exactly once before class initialization ends, so each gets its own allocation block below,
     * placed ahead of that table's fill blocks. The order of these declarations does not matter;
     * only the textual order of the static blocks decides when each array exists. This field holds
     * CheckCardMode case numbers 1 to 7 and is the last table allocated.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode;
    /**
     * Holds DisplayText case numbers 1 to 48, the largest table in the class; its allocation block
     * comes right after the PinEntrySource entries.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText;
    /**
     * Holds PinEntrySource case numbers 1 to 3, for KEYPAD, PHONE and SMARTPOS in that order.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntrySource;
    /**
     * Holds CheckCardResult case numbers 1 to 11; BAD_SWIPE gets 1 and CARD_NOT_SUPPORTED gets 11.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult;
    /**
     * Holds EntryResult case numbers 1 to 5. The numbering is independent of the PinEntryResult
     * table even where the constant names match.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult;
    /**
     * Holds PinEntryResult case numbers 1 to 7, from BYPASS to WRONG_PIN_LENGTH.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult;
    /**
     * Holds PrintResult case numbers 1 to 5; SUCCESS sits in the middle at 3.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult;
    /**
     * Holds TransactionResult case numbers 1 to 18, the second table filled after Error and
     * BatteryStatus.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult;
    /**
     * Holds only two case numbers, for CRITICALLY_LOW and LOW, so a BatteryStatus constant other
     * than these two always reads 0 here.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$BatteryStatus;
    /**
     * Unlike the other tables, this one is allocated in its own declaration. Field initializers
     * and static blocks run in textual order, so the array exists before the first fill block
     * below writes into it. Its 25 named constants receive 1 to 25.
     */
    static final int[] $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error = new int[DeviceController.Error.values().length];

    static {
        // The try covers this one assignment only. If CMD_NOT_AVAILABLE is not a field of the
        // loaded DeviceController.Error, the reference throws NoSuchFieldError and the empty catch
        // swallows it. The slot then keeps 0, and every later block still runs.
        try {
            // Worked example: if CMD_NOT_AVAILABLE had ordinal 4, this would set slot 4 to 1, and
            // looking the constant up by its ordinal() would give case 1. The index is always in
            // range, because every ordinal() is below values().length, which is the array's size.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.CMD_NOT_AVAILABLE.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // Case numbers follow the order of these blocks, not the enum's declaration order.
            // CMD_NOT_SUPPORT gets 2 wherever it sits in DeviceController.Error, because its slot
            // is chosen from its ordinal at run time.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.CMD_NOT_SUPPORT.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // COMM_ERROR gets 3. Were its ordinal equal to that of a constant already assigned,
            // the two would share a slot, but distinct enum constants always have distinct
            // ordinals, so each write lands in its own slot.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.COMM_ERROR.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.COMM_LINK_UNINITIALIZED.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.CRC_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.DEVICE_BUSY.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.FAIL_TO_START_BTV2.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.FIRMWARE_NOT_SUPPORTED.ordinal()] = 8;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.ILLEGAL_STATE.ordinal()] = 9;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.INPUT_INVALID.ordinal()] = 10;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // CASHBACK_NOT_SUPPORTED is numbered 11, between INPUT_INVALID and
            // INVALID_FUNCTION_IN_CURRENT_MODE. Numbers come from block position alone, so they
            // stay consecutive from 1 to 25 whatever the names are.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.CASHBACK_NOT_SUPPORTED.ordinal()] = 11;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 12;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // This TIMEOUT is DeviceController.Error.TIMEOUT. The same name in TransactionResult,
            // PinEntryResult, EntryResult and DisplayText goes into separate arrays with its own
            // number there (18, 6, 2 and 37), so the tables never collide.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.TIMEOUT.ordinal()] = 13;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.UNKNOWN.ordinal()] = 14;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 15;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.WAITING_FOR_DEVICE.ordinal()] = 16;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.FAIL_TO_START_SERIAL.ordinal()] = 17;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // USB_DEVICE_NOT_FOUND, USB_DEVICE_PERMISSION_DENIED and USB_NOT_SUPPORTED take 18, 19
            // and 20. They remain three distinct cases even though they come one after another.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.USB_DEVICE_NOT_FOUND.ordinal()] = 18;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.USB_DEVICE_PERMISSION_DENIED.ordinal()] = 19;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.USB_NOT_SUPPORTED.ordinal()] = 20;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.CHANNEL_BUFFER_FULL.ordinal()] = 21;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.BLUETOOTH_PERMISSION_DENIED.ordinal()] = 22;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.HARDWARE_NOT_SUPPORTED.ordinal()] = 23;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.TAMPER.ordinal()] = 24;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // PCI_ERROR closes the Error table at 25. Any further Error constant given its own
            // block needs an unused number such as 26, because a reused number would make two
            // constants read back the same case.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$Error[DeviceController.Error.PCI_ERROR.ordinal()] = 25;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // BatteryStatus's table is allocated here, after the whole Error table is filled and
        // before its own two fill blocks. Moved below them, those blocks would index a null array
        // and throw NullPointerException, which the NoSuchFieldError catch does not handle, and
        // class initialization would fail.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$BatteryStatus = new int[DeviceController.BatteryStatus.values().length];
    }

    static {
        try {
            // CRITICALLY_LOW is 1 and LOW is 2. If either constant is missing at run time, only
            // its slot stays 0 and the other is still set.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$BatteryStatus[DeviceController.BatteryStatus.CRITICALLY_LOW.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$BatteryStatus[DeviceController.BatteryStatus.LOW.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // Sized to TransactionResult's full constant count, so every ordinal has a slot, including
        // any constant that no block below assigns.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult = new int[DeviceController.TransactionResult.values().length];
    }

    static {
        try {
            // Numbering restarts at 1 in each table. APPLICATION_BLOCKED is 1 here even though the
            // Error table also uses 1, for CMD_NOT_AVAILABLE, because the two arrays are separate.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // APPROVED gets 2 in this table, while DisplayText.APPROVED gets 3 in the DisplayText
            // table. A number is meaningful only together with the table it was read from.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.APPROVED.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CANCELED_OR_TIMEOUT.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CAPK_FAIL.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CARD_BLOCKED.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.DEVICE_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.INVALID_ICC_DATA.ordinal()] = 11;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.NOT_ACCEPTED.ordinal()] = 13;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.NOT_ICC.ordinal()] = 14;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.NO_EMV_APPS.ordinal()] = 15;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.TERMINATED.ordinal()] = 16;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // CANCELED (17) and TIMEOUT (18) get numbers separate from CANCELED_OR_TIMEOUT (3), so
            // this table tells the three constants apart.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.CANCELED.ordinal()] = 17;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // Last TransactionResult entry. The table's numbers run from 1 to 18 with no gaps, one
            // for each block in this group.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$TransactionResult[DeviceController.TransactionResult.TIMEOUT.ordinal()] = 18;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // PrintResult's table is allocated after all 18 TransactionResult blocks and before its
        // five fill blocks, keeping the allocate-then-fill order that every table here follows.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult = new int[DeviceController.PrintResult.values().length];
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult[DeviceController.PrintResult.NO_PAPER_OR_COVER_OPENED.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult[DeviceController.PrintResult.OVERHEAT.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // SUCCESS gets 3, not 1. The value depends only on which block assigns it, so nothing
            // such as success versus failure can be read from the size of a case number.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult[DeviceController.PrintResult.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult[DeviceController.PrintResult.WRONG_PRINTER_COMMAND.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // PRINTER_ERROR closes the PrintResult table at 5; a PrintResult constant not named in
            // these blocks reads 0.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PrintResult[DeviceController.PrintResult.PRINTER_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // PinEntryResult's table, filled next with 1 to 7. Its ENTERED, CANCEL, BYPASS and TIMEOUT
        // numbers differ from those of the same-named EntryResult constants.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult = new int[DeviceController.PinEntryResult.values().length];
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.BYPASS.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.CANCEL.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // ENTERED is 3 in this table but 1 in the EntryResult table, so values read from the
            // two tables cannot be compared with each other.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.ENTERED.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.INCORRECT_PIN.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.KEY_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.TIMEOUT.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // WRONG_PIN_LENGTH ends this table at 7; the EntryResult counterpart, WRONG_LENGTH,
            // gets 4 in its own table.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntryResult[DeviceController.PinEntryResult.WRONG_PIN_LENGTH.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // EntryResult's table holds five numbers. ENTERED, TIMEOUT, CANCEL, WRONG_LENGTH and
        // BYPASS get 1 to 5 in that order.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult = new int[DeviceController.EntryResult.values().length];
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult[DeviceController.EntryResult.ENTERED.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult[DeviceController.EntryResult.TIMEOUT.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult[DeviceController.EntryResult.CANCEL.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult[DeviceController.EntryResult.WRONG_LENGTH.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // BYPASS is 5 here against 1 in the PinEntryResult table. Each enum keeps its own
            // ordinal space and its own array, so the two never interfere.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$EntryResult[DeviceController.EntryResult.BYPASS.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // CheckCardResult's table is allocated here and then filled with 1 to 11.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult = new int[DeviceController.CheckCardResult.values().length];
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.BAD_SWIPE.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.INSERTED_CARD.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.MAG_HEAD_FAIL.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.MCR.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // NOT_ICC is 5 here, while TransactionResult.NOT_ICC gets 14 in its own table. The
            // shared name does not link the two numbers.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.NOT_ICC.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.NO_CARD.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.TAP_CARD_DETECTED.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.USE_ICC_CARD.ordinal()] = 8;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.KEY_ERROR.ordinal()] = 9;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.MANUAL_PAN_ENTRY.ordinal()] = 10;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // CARD_NOT_SUPPORTED ends this table at 11; TransactionResult has a constant of the
            // same name numbered 6 in its table.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardResult[DeviceController.CheckCardResult.CARD_NOT_SUPPORTED.ordinal()] = 11;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // PinEntrySource's table is the smallest one filled with a full run of numbers: three
        // blocks assign 1 to 3.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntrySource = new int[DeviceController.PinEntrySource.values().length];
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntrySource[DeviceController.PinEntrySource.KEYPAD.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntrySource[DeviceController.PinEntrySource.PHONE.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // SMARTPOS is 3. If it is absent from the loaded enum, the NoSuchFieldError is caught
            // here and KEYPAD and PHONE keep 1 and 2.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$PinEntrySource[DeviceController.PinEntrySource.SMARTPOS.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // DisplayText's table gets the longest run of fill blocks, 48 in all, numbered 1 to 48 in
        // the order written below.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText = new int[DeviceController.DisplayText.values().length];
    }

    static {
        try {
            // AMOUNT gets 1 and AMOUNT_OK_OR_NOT gets 2. Each block's number is one more than the
            // previous block's in this group.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.AMOUNT.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.AMOUNT_OK_OR_NOT.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.APPROVED.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CALL_YOUR_BANK.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CANCEL_OR_ENTER.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CAPK_LOADING_FAILED.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CARD_ERROR.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.DECLINED.ordinal()] = 8;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.ENTER_AMOUNT.ordinal()] = 9;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // ENTER_PIN is 10 and INCORRECT_PIN is 11 here; PinEntryResult.INCORRECT_PIN is 4 in
            // its own table, a separate enum and array.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.ENTER_PIN.ordinal()] = 10;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.INCORRECT_PIN.ordinal()] = 11;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.INSERT_CARD.ordinal()] = 12;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.LAST_PIN_TRY.ordinal()] = 13;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.NOT_ACCEPTED.ordinal()] = 14;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.ONLINE_REQUIRED.ordinal()] = 15;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PIN_OK.ordinal()] = 16;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PLEASE_WAIT.ordinal()] = 17;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PRESENT_ONLY_ONE_CARD.ordinal()] = 18;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PROCESSING.ordinal()] = 19;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PROCESSING_ERROR.ordinal()] = 20;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 21;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.REMOVE_CARD.ordinal()] = 22;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.TRANSACTION_TERMINATED.ordinal()] = 23;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.TRY_AGAIN.ordinal()] = 24;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.TRY_ANOTHER_INTERFACE.ordinal()] = 25;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.USE_CHIP_READER.ordinal()] = 26;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.USE_MAG_STRIPE.ordinal()] = 27;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.WELCOME.ordinal()] = 28;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // From INSERT_OR_TAP_CARD at 29 onward the names no longer follow alphabetical order,
            // but the numbers still rise by one for each block.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.INSERT_OR_TAP_CARD.ordinal()] = 29;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.SELECT_ACCOUNT.ordinal()] = 30;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.APPROVED_PLEASE_SIGN.ordinal()] = 31;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.TAP_CARD_AGAIN.ordinal()] = 32;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.AUTHORISING.ordinal()] = 33;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.INSERT_SWIPE_OR_TRY_ANOTHER_CARD.ordinal()] = 34;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.INSERT_OR_SWIPE_CARD.ordinal()] = 35;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // DisplayText.TIMEOUT gets 37, the fifth table in which a constant named TIMEOUT
            // receives its own number.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.TIMEOUT.ordinal()] = 37;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.APPLICATION_EXPIRED.ordinal()] = 38;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.FINAL_CONFIRM.ordinal()] = 39;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.SHOW_THANK_YOU.ordinal()] = 40;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.PIN_TRY_LIMIT_EXCEEDED.ordinal()] = 41;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.NOT_ICC_CARD.ordinal()] = 42;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CARD_INSERTED.ordinal()] = 43;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CARD_REMOVED.ordinal()] = 44;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // NO_EMV_APPS is 45 here, while TransactionResult.NO_EMV_APPS is 15 in its table.
            // CTL_NO_EMV_APPS, a different DisplayText constant, gets 46.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.NO_EMV_APPS.ordinal()] = 45;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CTL_NO_EMV_APPS.ordinal()] = 46;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CTL_APP_NOT_SUPPORTED.ordinal()] = 47;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // CTL_TRANSACTION_LIMIT_EXCEEDED ends the DisplayText table at 48.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$DisplayText[DeviceController.DisplayText.CTL_TRANSACTION_LIMIT_EXCEEDED.ordinal()] = 48;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        // CheckCardMode's table is allocated last, so it exists only after every other table has
        // been filled.
        $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode = new int[DeviceController.CheckCardMode.values().length];
    }

    static {
        try {
            // Worked example: a lookup with INSERT's ordinal reads 1, and one with
            // SWIPE_OR_INSERT_OR_TAP's reads 7. A CheckCardMode constant not named in these seven
            // blocks, or missing at run time, reads 0.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.INSERT.ordinal()] = 1;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.SWIPE.ordinal()] = 2;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.SWIPE_OR_INSERT.ordinal()] = 3;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.TAP.ordinal()] = 4;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // SWIPE_OR_TAP is 5 and INSERT_OR_TAP is 6. Combined modes get their own numbers,
            // apart from the single modes INSERT, SWIPE and TAP at 1, 2 and 4.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.SWIPE_OR_TAP.ordinal()] = 5;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.INSERT_OR_TAP.ordinal()] = 6;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }

    static {
        try {
            // This is the last assignment of class initialization. Once it completes, every blank
            // final field above holds an allocated array, even if some NoSuchFieldError cases were
            // skipped along the way.
            $SwitchMap$com$bbpos$bbdevicecore$DeviceController$CheckCardMode[DeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP.ordinal()] = 7;
        } catch (NoSuchFieldError localNoSuchFieldError) {
        }
    }
}
