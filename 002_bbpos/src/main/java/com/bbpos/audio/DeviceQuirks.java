package com.bbpos.audio;

import android.content.Context;
import android.os.Build;
import java.util.Locale;

final class DeviceQuirks {

    private static boolean detecting = false;
    private static boolean autoConfig = true;
    private static boolean calibrated = false;
    private static boolean calibrating = false;
    /**
     * Evaluated once when the class loads; later manufacturer checks need no lookups.
     */
    private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    private static boolean isMotorolaCoolpadOrZte = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
            || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    /**
     * Guards shared access to the detection and calibration state flags; every reader and writer
     * of those flags has to take this same monitor for it to serve.
     */
    private static final Object lock = new Object();
    // Holds the values 1..254, filled in the static initializer
    static final byte[] sequenceTable = new byte[254];
    private static final boolean[] polarityOptions = {false, true};
    /**
     * Paired by index position with the other option arrays only if callers index them together;
     * these arrays are never modified here.
     */
    private static final int[] stepOptions = {6, 1};
    private static final int[] primaryLevelOptions = {16, 25, 50, 100};
    private static final int[] secondaryLevelOptions = {1, 25, 50, 100};
    private static final int[] modeOptions = {0, 1};
    // placeholder key
    static final byte[] keyBytes = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean initialized = false;
    static AudioSender sender;
    static AudioReceiver receiver;
    static SwipeController controller;
    static Context context;
    static byte commandByte;
    static boolean stopRequested;
    static boolean running;
    static boolean busy = false;
    static boolean connected;
    static double primaryFrequency;
    static int primarySampleRate;
    static int configIndex;
    static int primaryVolume;
    static boolean primaryInverted;
    static int primaryThreshold;
    static int primaryBitLength;
    static int primaryTimeout;
    static boolean primaryEnabled;
    static DecoderConfig.DisplayMode primaryMode;
    static int primaryRetries;
    static int primaryDelay;
    static boolean secondaryActive;
    static double secondaryFrequency;
    static int secondarySampleRate;
    static int secondaryVolume;
    static boolean secondaryInverted;
    static int secondaryThreshold;
    static int secondaryBitLength;
    static int secondaryTimeout;
    static boolean secondaryEnabled;
    static DecoderConfig.DisplayMode secondaryMode;
    static int secondaryRetries;
    static int secondaryDelay;
    static String configKey = "";
    private static boolean debugMode = false;

    /**
     * Locale.US keeps the upper-casing independent of the device language, so the contains()
     * checks below match on every locale.
     */
    private static final String manufacturerUpper = Build.MANUFACTURER.toUpperCase(Locale.US);
    private static final String modelUpper = Build.MODEL.toUpperCase(Locale.US);

    /**
     * Matches by substring, so carrier suffixes on a listed model still match; the trailing
     * equalsIgnoreCase checks then drop the three exact bare model names even though contains()
     * accepted them.
     */
    private static final boolean isSamsungSpecialA = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-I9300") || modelUpper.contains("GT-I9305") || modelUpper.contains("SHV-E210") || modelUpper.contains("SGH-T999") || modelUpper.contains("SGH-I747")
            || modelUpper.contains("SCH-R530") || modelUpper.contains("SCH-I535") || modelUpper.contains("SPH-L710") || modelUpper.contains("GT-I9308") || modelUpper.contains("SCH-I939") || modelUpper.contains("SGH-N064") || modelUpper.contains("SC-06D") || modelUpper.contains("SGH-N035")
            || modelUpper.contains("SC-03E") || modelUpper.contains("SCH-J021") || modelUpper.contains("SCL21")) && !modelUpper.equalsIgnoreCase("GT-I9308") && !modelUpper.equalsIgnoreCase("GT-I9300") && !modelUpper.equalsIgnoreCase("GT-I9300I");
    /**
     * Unlike the first group, this list has no exact-name exclusions, so every model containing
     * one of these strings is flagged.
     */
    private static final boolean isSamsungSpecialB = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-I9500") || modelUpper.contains("GT-I9505") || modelUpper.contains("GT-I9506") || modelUpper.contains("SHV-E300") || modelUpper.contains("SHV-E330")
            || modelUpper.contains("SGH-I337") || modelUpper.contains("SGH-I537") || modelUpper.contains("SGH-M919") || modelUpper.contains("SCH-I545") || modelUpper.contains("SPH-L720") || modelUpper.contains("SCH-R970") || modelUpper.contains("GT-I9502") || modelUpper.contains("GT-I9508")
            || modelUpper.contains("SCH-I959") || modelUpper.contains("SGH-N045") || modelUpper.contains("SC-04E"));
    private static final boolean isSamsungSmG900 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G900");
    private static final boolean isGalaxyS6 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G920");
    private static final boolean isSamsungTabletA = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P7500") || modelUpper.contains("GT-P7510") || modelUpper.contains("SCH-I905"));
    private static final boolean isSamsungTabletB = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P3100") || modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));
    private static final boolean isSamsungGalaxyTab = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P5100") || modelUpper.contains("GT-P5110") || modelUpper.contains("GT-P5113") || modelUpper.contains("SCH-I915"));
    private static final boolean isSamsungN7100Family;
    private static final boolean isSamsungN900;
    private static final boolean isSamsungSmN910;
    private static final boolean isSamsungSmG928;
    private static final boolean isSamsungSmG930;
    private static final boolean isSamsungSmG935;
    private static final boolean isSamsungSmG950;
    private static final boolean isSamsungSmG955;
    private static final boolean isSamsungSmN950;
    private static final boolean isSamsungSmG960;
    private static final boolean isSamsungSmG965;
    private static final boolean denyListed;
    private static final boolean excludeFlagG;
    private static final boolean denyListedAlt;
    private static final boolean excludedFamilyM;

    static {
        // The result of the contains() call inside this block is discarded, so the block sets no
        // field and has no effect beyond the string checks themselves.
        if (manufacturerUpper.equalsIgnoreCase("Samsung") && !modelUpper.contains("GT-N8000") && !modelUpper.contains("GT-N8010")) {
            modelUpper.contains("GT-N8020");
        }
        isSamsungN7100Family = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-N7100") || modelUpper.contains("GT-N7102") || modelUpper.contains("GT-N7105") || modelUpper.contains("GT-N7108") || modelUpper.contains("SCH-I605") || modelUpper.contains("SCH-R950")
                || modelUpper.contains("SGH-I317") || modelUpper.contains("SGH-T889") || modelUpper.contains("SPH-L900") || modelUpper.contains("SCH-N719") || modelUpper.contains("SGH-N025") || modelUpper.contains("SC-02E") || modelUpper.contains("SHV-E250"));
        // Any Samsung model containing "N900" matches, including longer names that merely embed
        // those characters.
        isSamsungN900 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("N900");
        isSamsungSmN910 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N910");
        isSamsungSmG928 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G928");
        isSamsungSmG930 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G930");
        isSamsungSmG935 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G935");
        isSamsungSmG950 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G950");
        isSamsungSmG955 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G955");
        isSamsungSmN950 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N950");
        isSamsungSmG960 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G960");
        isSamsungSmG965 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G965");
        // denyListed and excludeFlagG match by substring, while denyListedAlt and excludedFamilyM
        // below need the whole model name to match, so a suffixed model name falls outside the
        // latter two.
        denyListed = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.contains("C6902") || modelUpper.contains("L39") || modelUpper.contains("C6906") || modelUpper.contains("C6903") || modelUpper.contains("C6943") || modelUpper.contains("SO-01F"));
        excludeFlagG = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.contains("L50T") || modelUpper.contains("D6502") || modelUpper.contains("D6503") || modelUpper.contains("D6543") || modelUpper.contains("SO-03F"));
        denyListedAlt = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.equalsIgnoreCase("C6802") || modelUpper.equalsIgnoreCase("XL39h") || modelUpper.equalsIgnoreCase("C6806") || modelUpper.equalsIgnoreCase("C6833") || modelUpper.equalsIgnoreCase("C6843"));
        // The manufacturer here is compared case-insensitively against "motorola", so it matches
        // the same devices as the "MOTOROLA" check used for isMotorolaCoolpadOrZte.
        excludedFamilyM = manufacturerUpper.equalsIgnoreCase("motorola") && (modelUpper.equalsIgnoreCase("XT1063") || modelUpper.equalsIgnoreCase("XT1064") || modelUpper.equalsIgnoreCase("XT1068") || modelUpper.equalsIgnoreCase("XT1069"));
        // Fills the table with 1..254 in order, e.g. index 0 holds 1 and index 253 holds 254; the
        // (byte) cast stores values above 127 as negative bytes, so 254 is stored as -2.
        for (int i = 0; i < sequenceTable.length; i++) {
            sequenceTable[i] = (byte) (i + 1);
        }
        // Runs last in the initializer, after every device flag and the table are assigned, so it
        // sees their final values; moving it earlier would let it read flags still at their
        // default false.
        configIndex = computeConfigIndex();
    }
}
