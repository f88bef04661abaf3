package com.bbpos.audio;
import android.os.Build;

/**
 * Holds device quirks as code.
 */
final class DeviceQuirks {
    static EmvSwipeController connectionState;
    private static boolean disabled = false;
    private static boolean fallbackEnabled = false;

    private static final int[] LEVEL_STEPS = {1, 25, 50, 100};
    private static final int[] PHASE_OPTIONS = {0, 1};

    private static final boolean deviceGroupFlag61;
    private static final boolean deviceGroupFlag62;
    private static final boolean deviceGroupFlag63;
    private static final boolean deviceGroupFlag64;
    private static final boolean deviceGroupFlag65;
    private static final boolean deviceGroupFlag66;
    private static final boolean deviceGroupFlag67;
    private static final boolean deviceGroupFlag68;
    private static final boolean deviceGroupFlag69;
    private static final boolean deviceGroupFlag73;

    // True only for a fixed set of models, unless quirks are disabled.
    private static boolean isSpecialModel() {
        // When quirks are disabled, every model takes the same path as an unlisted one, so no
        // model-based special case applies.
        if (disabled) {
            return false;
        }
        // The match ignores case, so "gt-i8250" counts the same as "GT-I8250".
        if (!Build.MODEL.equalsIgnoreCase("GT-I8250") && !Build.MODEL.equalsIgnoreCase("GT-S5820")
                && !Build.MODEL.equalsIgnoreCase("GT-S6102") && !Build.MODEL.equalsIgnoreCase("SPH-D600")
                && !Build.MODEL.equalsIgnoreCase("SPH-M830") && !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
            return false;
        }
        return true;
    }

    // Per-model primary level; 16 is the default.
    private static int getPrimaryLevel() {
        // When disabled this returns the same 16 an unlisted model gets, but getSecondaryLevel
        // returns 1 instead of its default 25.
        if (disabled) {
            return 16;
        }
        // These two models are checked first and get 100, ahead of every other list. Adding one of
        // them to a later list would have no effect.
        if (!Build.MODEL.equalsIgnoreCase("HTC 603e") && !Build.MODEL.equalsIgnoreCase("2014817")) {
            if (Build.MODEL.equalsIgnoreCase("DROID3")) {
                return 100;
            }
            if (Build.MODEL.equalsIgnoreCase("M578C")) {
                return 75;
            }
            // This list and the group flags yield 50. A model here never reaches the 25 list
            // below, so "vivo X5V" gets 50 here and 25 from getSecondaryLevel.
            if (!Build.MODEL.equalsIgnoreCase("C771") && !Build.MODEL.equalsIgnoreCase("GT-S6102")
                    && !Build.MODEL.equalsIgnoreCase("HTC 9060") && !Build.MODEL.equalsIgnoreCase("HTC D610t")
                    && !Build.MODEL.equalsIgnoreCase("HTC D816t") && !Build.MODEL.equalsIgnoreCase("HTC D820u")
                    && !Build.MODEL.equalsIgnoreCase("HTC One") && !Build.MODEL.equalsIgnoreCase("HTC X920e")
                    && !Build.MODEL.equalsIgnoreCase("Lenovo K900") && !Build.MODEL.equalsIgnoreCase("M9")
                    && !Build.MODEL.equalsIgnoreCase("MT620") && !Build.MODEL.equalsIgnoreCase("vivo X5V")
                    && !Build.MODEL.equalsIgnoreCase("ZTE-T U880") && !Build.MODEL.equalsIgnoreCase("L823")
                    && !Build.MODEL.equalsIgnoreCase("SM-A8000") && !Build.MODEL.equalsIgnoreCase("2014011")
                    && !Build.MODEL.equalsIgnoreCase("HTC M8d") && !Build.MODEL.equalsIgnoreCase("m2")
                    && !Build.MODEL.equalsIgnoreCase("SM-A5100") && !Build.MODEL.equalsIgnoreCase("m3")
                    && !Build.MODEL.equalsIgnoreCase("Pixel XL") && !Build.MODEL.equalsIgnoreCase("Pixel")
                    && !Build.MODEL.equalsIgnoreCase("SM-N920K") && !Build.MODEL.equalsIgnoreCase("LG-H320") && !deviceGroupFlag62
                    && !deviceGroupFlag65 && !deviceGroupFlag66 && !deviceGroupFlag67 && !deviceGroupFlag68 && !deviceGroupFlag69) {
                // Models or deviceGroupFlag73 matched here get 25. Anything else that reaches this
                // point falls through to the default of 16.
                if (!Build.MODEL.equalsIgnoreCase("vivo X1") && !Build.MODEL.equalsIgnoreCase("M1")
                        && !Build.MODEL.equalsIgnoreCase("R833T") && !Build.MODEL.equalsIgnoreCase("SCH-i889")
                        && !Build.MODEL.equalsIgnoreCase("SM-A700FD") && !Build.MODEL.equalsIgnoreCase("SM-G5108Q")
                        && !Build.MODEL.equalsIgnoreCase("XT1032") && !Build.MODEL.equalsIgnoreCase("XT1092")
                        && !Build.MODEL.equalsIgnoreCase("MotoE2") && !Build.MODEL.equalsIgnoreCase("HTC M9pw")
                        && !Build.MODEL.equalsIgnoreCase("XT1079") && !Build.MODEL.equalsIgnoreCase("MotoE2")
                        && !Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+")
                        && !Build.MODEL.equalsIgnoreCase("SM-G9300") && !Build.MODEL.equalsIgnoreCase("IM-100S")
                        && !Build.MODEL.equalsIgnoreCase("LG-F240S") && !Build.MODEL.equalsIgnoreCase("LG-F650S")
                        && !Build.MODEL.equalsIgnoreCase("LG-F200S") && !Build.MODEL.equalsIgnoreCase("LGM-K121S")
                        && !Build.MODEL.equalsIgnoreCase("SHV-E140S") && !Build.MODEL.equalsIgnoreCase("TG-L800S")
                        && !Build.MODEL.equalsIgnoreCase("SM-T350") && !deviceGroupFlag73) {
                    return 16;
                }
                return 25;
            }
            return 50;
        }
        return 100;
    }

    // Per-model secondary level; 25 is the default, 1 when the fallback is enabled.
    private static int getSecondaryLevel() {
        if (disabled) {
            return 1;
        }
        // Checks run from the highest value down. A model named in an earlier branch keeps that
        // value even if a later list or manufacturer test would also match it.
        if (Build.MODEL.equalsIgnoreCase("R819T")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
            return 75;
        }
        // These models get 50. This check runs before the manufacturer tests below, so "HTC One
        // X+" gets 50 and not the HTC value of 25.
        if (!Build.MODEL.equalsIgnoreCase("GT-I9128") && !Build.MODEL.equalsIgnoreCase("HTC One X+")
                && !Build.MODEL.equalsIgnoreCase("HTC One S") && !Build.MODEL.equalsIgnoreCase("HTC Desire EYE")
                && !Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")) {
            // Any match in this block returns 25, and so do the model list, the group flags and
            // the manufacturer checks. For example, every Huawei, HTC, Lenovo or Xiaomi device not
            // caught above gets 25 whatever its model.
            if (!Build.MODEL.equalsIgnoreCase("2013023") && !Build.MODEL.equalsIgnoreCase("C8800")
                    && !Build.MODEL.equalsIgnoreCase("Che1-CL10") && !Build.MODEL.equalsIgnoreCase("G630-U20")
                    && !Build.MODEL.equalsIgnoreCase("GT-P5210") && !Build.MODEL.equalsIgnoreCase("GT-S6810L")
                    && !Build.MODEL.equalsIgnoreCase("HTC One X") && !Build.MODEL.equalsIgnoreCase("HTC One_M8")
                    && !Build.MODEL.equalsIgnoreCase("HTC S720t") && !Build.MODEL.equalsIgnoreCase("HTC T329t")
                    && !Build.MODEL.equalsIgnoreCase("HTC T528t") && !Build.MODEL.equalsIgnoreCase("HTC6435LVW")
                    && !Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151") && !Build.MODEL.equalsIgnoreCase("LG-D855")
                    && !Build.MODEL.equalsIgnoreCase("LG-E975") && !Build.MODEL.equalsIgnoreCase("Lenovo A320t")
                    && !Build.MODEL.equalsIgnoreCase("Lenovo A788t") && !Build.MODEL.equalsIgnoreCase("MI 3")
                    && !Build.MODEL.equalsIgnoreCase("SGH-T679") && !Build.MODEL.equalsIgnoreCase("SM-G3502I")
                    && !Build.MODEL.equalsIgnoreCase("vivo X5V") && !Build.MODEL.equalsIgnoreCase("vivo Y15T")
                    && !Build.MODEL.equalsIgnoreCase("SM-E7000") && !Build.MODEL.equalsIgnoreCase("V.35")
                    && !Build.MODEL.equalsIgnoreCase("XT1008") && !Build.MODEL.equalsIgnoreCase("HTC 8088")
                    && !Build.MODEL.equalsIgnoreCase("HTC M8Sw") && !Build.MODEL.equalsIgnoreCase("HTC M9pw")
                    && !Build.MODEL.equalsIgnoreCase("A51") && !Build.MODEL.equalsIgnoreCase("Nexus 6P")
                    && (!Build.MODEL.equalsIgnoreCase("KFFOWI") || !Build.MANUFACTURER.equalsIgnoreCase("Amazon"))
                    && (!Build.MODEL.equalsIgnoreCase("KFFOWI") || !Build.MANUFACTURER.equalsIgnoreCase("amzn"))
                    && !Build.MODEL.equalsIgnoreCase("HM NOTE 1S") && !Build.MODEL.equalsIgnoreCase("ONEPLUS A3000")
                    && !Build.MODEL.equalsIgnoreCase("SM-G530F") && !Build.MODEL.equalsIgnoreCase("SM-J110M")
                    && !Build.MODEL.equalsIgnoreCase("MI MAX") && !Build.MODEL.equalsIgnoreCase("Pixel XL")
                    && !Build.MODEL.equalsIgnoreCase("Pixel") && !Build.MODEL.equalsIgnoreCase("PRO 6 Plus")
                    && !Build.MANUFACTURER.equalsIgnoreCase("Huawei") && !Build.MANUFACTURER.equalsIgnoreCase("HTC")
                    && !Build.MANUFACTURER.equalsIgnoreCase("Lenovo") && !Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")
                    && !deviceGroupFlag61 && !deviceGroupFlag63 && !deviceGroupFlag64) {
                // Only models matched by no list and no manufacturer reach this point. For them
                // fallbackEnabled picks 1 over 25, and a listed model always gets 25 whatever the
                // flag says.
                if (fallbackEnabled) {
                    return 1;
                }
                return 25;
            }
            return 25;
        }
        return 50;
    }
}
