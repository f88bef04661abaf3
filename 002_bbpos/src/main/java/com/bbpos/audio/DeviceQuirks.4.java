package com.bbpos.audio;
import android.os.Build;
import java.util.Locale;

// Device-model checks that pick the audio sample rate and audio source for the phone.
final class DeviceQuirks {
    /**
     * When true, every lookup below skips the model lists and returns its default: 11025 for the
     * sample rate and 0 for the audio source.
     */
    private static boolean disabled = false;
    /**
     * Only read by getSampleRate2. When true, any model not matched there still gets 3000 instead
     * of 11025.
     */
    private static boolean cacheValid = false;

    private static final Object lock = new Object();

    private static final boolean[] BOOLEAN_OPTIONS = new boolean[] { false, true };
    private static final int[] CHANNEL_IDS = new int[] { 6, 1 };

    /**
     * These use contains, so any model string holding the prefix matches. Variants such as
     * suffixed regional codes fall in the group as well as the exact model. The manufacturer must
     * also equal "Samsung", ignoring case.
     */
    private static final boolean isGalaxyS6 = DeviceQuirks.manufacturerUpper.equalsIgnoreCase("Samsung")
            && DeviceQuirks.modelUpper.contains("SM-G920");
    /**
     * Any one of the three model substrings is enough, but only with a Samsung manufacturer
     * string.
     */
    private static final boolean isSamsungTabletA = DeviceQuirks.manufacturerUpper.equalsIgnoreCase("Samsung")
            && (DeviceQuirks.modelUpper.contains("GT-P7500") || DeviceQuirks.modelUpper.contains("GT-P7510")
            || DeviceQuirks.modelUpper.contains("SCH-I905"));
    /**
     * Same shape as the check above: a Samsung manufacturer and any one of the four model
     * substrings.
     */
    private static final boolean isSamsungGalaxyTab = DeviceQuirks.manufacturerUpper.equalsIgnoreCase("Samsung")
            && (DeviceQuirks.modelUpper.contains("GT-P5100") || DeviceQuirks.modelUpper.contains("GT-P5110")
            || DeviceQuirks.modelUpper.contains("GT-P5113") || DeviceQuirks.modelUpper.contains("SCH-I915"));
    private static final boolean deviceGroupFlag59;
    private static final boolean deviceGroupFlag60;
    private static final boolean deviceGroupFlag61;
    private static final boolean deviceGroupFlag62;
    private static final boolean deviceGroupFlag63;
    private static final boolean deviceGroupFlag64;
    private static final boolean deviceGroupFlag65;
    private static final boolean deviceGroupFlag66;
    private static final boolean deviceGroupFlag67;
    private static final boolean deviceGroupFlag68;
    private static final boolean deviceGroupFlag69;
    private static final boolean denyListed;

    /**
     * Returns a double, though every value it yields is a whole number: 11025 or 3000. The
     * disabled check comes first, so it overrides every list entry and cacheValid. For example, a
     * listed model with disabled set gets 11025.
     */
    private static double getSampleRate2() {
        if (disabled)
            return 11025;

        // Every entry here needs the whole model string to match, ignoring case. A model that only
        // starts with one of these names falls through to the cacheValid check. A name can appear
        // in both this list and the audio-source list, and then gets both treatments. GT-I8250 and
        // TOOKY T1982 are such names.
        if (Build.MODEL.equalsIgnoreCase("5860E")
                || Build.MODEL.equalsIgnoreCase("7260A")
                || Build.MODEL.equalsIgnoreCase("along82_tb_jb5")
                || Build.MODEL.equalsIgnoreCase("C6603")
                || Build.MODEL.equalsIgnoreCase("C771")
                || Build.MODEL.equalsIgnoreCase("Che1-CL10")
                || Build.MODEL.equalsIgnoreCase("Che1-CL20")
                || Build.MODEL.equalsIgnoreCase("Coolpad 7290")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8017")
                || Build.MODEL.equalsIgnoreCase("Coolpad 8970L")
                || Build.MODEL.equalsIgnoreCase("DROID X2")
                || Build.MODEL.equalsIgnoreCase("E5670")
                || Build.MODEL.equalsIgnoreCase("F-05E")
                || Build.MODEL.equalsIgnoreCase("GN151")
                || Build.MODEL.equalsIgnoreCase("GN800")
                || Build.MODEL.equalsIgnoreCase("GT-I8160")
                || Build.MODEL.equalsIgnoreCase("GT-I8250")
                || Build.MODEL.equalsIgnoreCase("GT-I9208")
                || Build.MODEL.equalsIgnoreCase("GT-S6102")
                || Build.MODEL.equalsIgnoreCase("HTC6435LVW")
                || Build.MODEL.equalsIgnoreCase("HTC 5088")
                || Build.MODEL.equalsIgnoreCase("HTC 603e")
                || Build.MODEL.equalsIgnoreCase("HTC 7088")
                || Build.MODEL.equalsIgnoreCase("HTC M8St")
                || Build.MODEL.equalsIgnoreCase("HTC One S")
                || Build.MODEL.equalsIgnoreCase("HTC One X")
                || Build.MODEL.equalsIgnoreCase("HTC Z560e")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G6-C00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
                || Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06")
                || Build.MODEL.equalsIgnoreCase("HUAWEI T8300")
                || Build.MODEL.equalsIgnoreCase("HUAWEI U8815")
                || Build.MODEL.equalsIgnoreCase("HUAWEI U8825D")
                || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
                || Build.MODEL.equalsIgnoreCase("HUAWEI-M835")
                || Build.MODEL.equalsIgnoreCase("Huawei-U8665")
                || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
                || Build.MODEL.equalsIgnoreCase("K-Touch U81t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A298t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A320t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A360")
                || Build.MODEL.equalsIgnoreCase("Lenovo A65")
                || Build.MODEL.equalsIgnoreCase("Lenovo A690")
                || Build.MODEL.equalsIgnoreCase("Lenovo A710e")
                || Build.MODEL.equalsIgnoreCase("Lenovo A765e")
                || Build.MODEL.equalsIgnoreCase("Lenovo A788t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A828t")
                || Build.MODEL.equalsIgnoreCase("Lenovo K30-T")
                || Build.MODEL.equalsIgnoreCase("Lenovo K800")
                || Build.MODEL.equalsIgnoreCase("Lenovo K860")
                || Build.MODEL.equalsIgnoreCase("Lenovo S850t")
                || Build.MODEL.equalsIgnoreCase("Lenovo S880i")
                || Build.MODEL.equalsIgnoreCase("Lenovo S899T")
                || Build.MODEL.equalsIgnoreCase("Lenovo S930")
                || Build.MODEL.equalsIgnoreCase("LG-F240L")
                || Build.MODEL.equalsIgnoreCase("LT18i")
                || Build.MODEL.equalsIgnoreCase("LT22i")
                || Build.MODEL.equalsIgnoreCase("MI 2S")
                || Build.MODEL.equalsIgnoreCase("MI 2SC")
                || Build.MODEL.equalsIgnoreCase("MOTWX435KT")
                || Build.MODEL.equalsIgnoreCase("Mswipe")
                || Build.MODEL.equalsIgnoreCase("MT620")
                || Build.MODEL.equalsIgnoreCase("MT865")
                || Build.MODEL.equalsIgnoreCase("MX4 Pro")
                || Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G")
                || Build.MODEL.equalsIgnoreCase("PAP3400DUO")
                || Build.MODEL.equalsIgnoreCase("Prism")
                || Build.MODEL.equalsIgnoreCase("R819T")
                || Build.MODEL.equalsIgnoreCase("SGH-T679")
                || Build.MODEL.equalsIgnoreCase("SM-T111M")
                || Build.MODEL.equalsIgnoreCase("SM-T331")
                || Build.MODEL.equalsIgnoreCase("T9200")
                || Build.MODEL.equalsIgnoreCase("TC55")
                || Build.MODEL.equalsIgnoreCase("TCLW989")
                || Build.MODEL.equalsIgnoreCase("T-Mobile myTouch 3G Slide")
                || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
                || Build.MODEL.equalsIgnoreCase("U8510")
                || Build.MODEL.equalsIgnoreCase("U9500")
                || Build.MODEL.equalsIgnoreCase("vivo S7t")
                || Build.MODEL.equalsIgnoreCase("vivo X710L")
                || Build.MODEL.equalsIgnoreCase("vivo Y1")
                || Build.MODEL.equalsIgnoreCase("vivo Y15T")
                || Build.MODEL.equalsIgnoreCase("XT882")
                || Build.MODEL.equalsIgnoreCase("ZTE Grand S")
                || Build.MODEL.equalsIgnoreCase("ZTE N9120")
                || Build.MODEL.equalsIgnoreCase("ZTE Q505T")
                || Build.MODEL.equalsIgnoreCase("ZTE Q705U")
                || Build.MODEL.equalsIgnoreCase("ZTE U788+")
                || Build.MODEL.equalsIgnoreCase("ZTE U807")
                || Build.MODEL.equalsIgnoreCase("ZTE U817")
                || Build.MODEL.equalsIgnoreCase("ZTE U880F1")
                || Build.MODEL.equalsIgnoreCase("ZTE U880s")
                || Build.MODEL.equalsIgnoreCase("ZTE U970")
                || Build.MODEL.equalsIgnoreCase("ZTE V988")
                || Build.MODEL.equalsIgnoreCase("ZTE-T U812")
                || Build.MODEL.equalsIgnoreCase("V.35")
                || Build.MODEL.equalsIgnoreCase("XT1008")
                || Build.MODEL.equalsIgnoreCase("HTC 8088")
                || Build.MODEL.equalsIgnoreCase("HTC M8Sw")
                || Build.MODEL.equalsIgnoreCase("HTC M9pw")
                || Build.MODEL.equalsIgnoreCase("HTC D826d")
                || Build.MODEL.equalsIgnoreCase("YQ601")
                || Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")
                || Build.MODEL.equalsIgnoreCase("8681-M02")
                || Build.MODEL.equalsIgnoreCase("PRO 5")
                || Build.MODEL.equalsIgnoreCase("ASUS_Z007")
                || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547")
                || Build.MODEL.equalsIgnoreCase("Lenovo A2010-a")
                || Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00")
                || Build.MODEL.equalsIgnoreCase("LG-H860")
                || Build.MODEL.equalsIgnoreCase("ZUK Z2131")
                || Build.MODEL.equalsIgnoreCase("HTC M10u")
                || Build.MODEL.equalsIgnoreCase("GN8003")
                || Build.MODEL.equalsIgnoreCase("MX6")
                || Build.MODEL.equalsIgnoreCase("M1 E")
                || Build.MODEL.equalsIgnoreCase("LG-F600L")
                || Build.MODEL.equalsIgnoreCase("Redmi Pro")
                || Build.MODEL.equalsIgnoreCase("MI MAX")
                || Build.MODEL.equalsIgnoreCase("Redmi Note 4")
                || Build.MODEL.equalsIgnoreCase("SM-T713")
                || Build.MODEL.equalsIgnoreCase("PRO 6s")
                || Build.MODEL.equalsIgnoreCase("Pixel XL")
                || Build.MODEL.equalsIgnoreCase("Pixel")
                || Build.MODEL.equalsIgnoreCase("DX686")
                || Build.MODEL.equalsIgnoreCase("LF5017")
                || Build.MODEL.equalsIgnoreCase("LG-SU660")
                || Build.MODEL.equalsIgnoreCase("IM-100S")
                || Build.MODEL.equalsIgnoreCase("LG-F240S")
                || Build.MODEL.equalsIgnoreCase("LG-F650S")
                || Build.MODEL.equalsIgnoreCase("LG-F200S")
                || Build.MODEL.equalsIgnoreCase("LGM-K121S")
                || Build.MODEL.equalsIgnoreCase("SHV-E140S")
                || Build.MODEL.equalsIgnoreCase("TG-L800S")
                || Build.MODEL.equalsIgnoreCase("LG-F510S")
                || Build.MODEL.equalsIgnoreCase("IM-A900S")
                || Build.MODEL.equalsIgnoreCase("SHV-E120S")
                || Build.MODEL.equalsIgnoreCase("SM-A710S")
                || Build.MODEL.equalsIgnoreCase("IM-A760S")
                || Build.MODEL.equalsIgnoreCase("SM-J500N0")
                || Build.MODEL.equalsIgnoreCase("LG-H320")
                || Build.MODEL.equalsIgnoreCase("HTC Desire 826 dual sim")
                || isGalaxyS6
                || deviceGroupFlag60
                || deviceGroupFlag61
                || denyListed
                || deviceGroupFlag62
                || deviceGroupFlag63
                || deviceGroupFlag64
                || deviceGroupFlag65
                || deviceGroupFlag66
                || deviceGroupFlag67
                || deviceGroupFlag68
                || deviceGroupFlag69
                || Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-01D"))
            return 3000;

        // A model outside the lists still gets 3000 when cacheValid is set. Otherwise the result
        // is 11025.
        return cacheValid ? 3000 : 11025;
    }

    /**
     * Returns 1 for the models and groups listed below and 0 for all others. disabled forces 0
     * before any list is consulted.
     */
    private static int getAudioSource() {
        if (disabled)
            return 0;

        // Exact whole-string matches, ignoring case, as in getSampleRate2. Entries that match on a
        // substring are only the ones reached through the Samsung group flags.
        if (Build.MODEL.equalsIgnoreCase("A500")
                || Build.MODEL.equalsIgnoreCase("ADR6410LVW")
                || Build.MODEL.equalsIgnoreCase("Coolpad 5952")
                || Build.MODEL.equalsIgnoreCase("DROID2")
                || Build.MODEL.equalsIgnoreCase("F-05D")
                || Build.MODEL.equalsIgnoreCase("GHONG W100")
                || Build.MODEL.equalsIgnoreCase("GT-I8250")
                || Build.MODEL.equalsIgnoreCase("GT-S5360B")
                || Build.MODEL.equalsIgnoreCase("H30-C00")
                || Build.MODEL.equalsIgnoreCase("HM 1SW")
                || Build.MODEL.equalsIgnoreCase("HTC 8060")
                || Build.MODEL.equalsIgnoreCase("HTC M8t")
                || Build.MODEL.equalsIgnoreCase("HTC_M8x")
                || Build.MODEL.equalsIgnoreCase("HTC One")
                || Build.MODEL.equalsIgnoreCase("HTC X920e")
                || Build.MODEL.equalsIgnoreCase("Hyundai H6")
                || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
                || Build.MODEL.equalsIgnoreCase("K-Touch U9")
                || Build.MODEL.equalsIgnoreCase("Lenovo A278t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A288t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A360t")
                || Build.MODEL.equalsIgnoreCase("Lenovo A520")
                || Build.MODEL.equalsIgnoreCase("Lenovo A590")
                || Build.MODEL.equalsIgnoreCase("Lenovo A820t")
                || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
                || Build.MODEL.equalsIgnoreCase("Lenovo K900")
                || Build.MODEL.equalsIgnoreCase("Lenovo P70")
                || Build.MODEL.equalsIgnoreCase("Lenovo S720")
                || Build.MODEL.equalsIgnoreCase("LG-P970")
                || Build.MODEL.equalsIgnoreCase("LT26i")
                || Build.MODEL.equalsIgnoreCase("LT28at")
                || Build.MODEL.equalsIgnoreCase("LT30at")
                || Build.MODEL.equalsIgnoreCase("M030")
                || Build.MODEL.equalsIgnoreCase("M031")
                || Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth")
                || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0")
                || Build.MODEL.equalsIgnoreCase("MI 4LTE")
                || Build.MODEL.equalsIgnoreCase("Milestone 2")
                || Build.MODEL.equalsIgnoreCase("MT680")
                || Build.MODEL.equalsIgnoreCase("R801")
                || Build.MODEL.equalsIgnoreCase("S36h")
                || Build.MODEL.equalsIgnoreCase("TOOKY T1982")
                || Build.MODEL.equalsIgnoreCase("VS840 4G")
                || Build.MODEL.equalsIgnoreCase("VS930 4G")
                || Build.MODEL.equalsIgnoreCase("VTAB1008")
                || Build.MODEL.equalsIgnoreCase("XM50t")
                || Build.MODEL.equalsIgnoreCase("ZTE U985")
                || Build.MODEL.equalsIgnoreCase("PMID705GTV")
                || Build.MODEL.equalsIgnoreCase("X800+")
                || (Build.MODEL.equalsIgnoreCase("KFFOWI")
                && Build.MANUFACTURER.equalsIgnoreCase("amzn"))
                || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
                || isSamsungTabletA
                || isSamsungGalaxyTab
                || deviceGroupFlag59)
            return 1;

        return 0;
    }

    private static int getDefaultMode() {
        if (disabled)
            return 0;

        return 0;
    }

}
