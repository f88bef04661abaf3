package com.bbpos.audio;
import android.os.Build;

/**
 * Holds per-device workarounds picked by the model name the platform reports. Every lookup is a
 * fixed comparison against Build values, so results do not change during a run.
 */
final class DeviceQuirks {

    private static final boolean denyListed = false;

    private static final boolean denyListedAlt = false;

    /**
     * All three lookups return their neutral result while this is true: not legacy, the normal
     * mode, and 0.
     */
    private static boolean disabled = false;

    private static boolean fallbackEnabled = false;

    /**
     * This is read once, when the class is first loaded. Build.MANUFACTURER does not change while
     * the process runs, and the match ignores case, so "Sony" and "SONY" both count.
     */
    private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");

    /**
     * This field is package-visible and not synchronized. Any coordination between threads that
     * read or set it has to happen in the callers.
     */
    static boolean busy = false;

    private static boolean isLegacyDevice() {
        // The disabled switch wins over the model list, so a listed device is reported as not
        // legacy while the switch is set.
        if (disabled)
            return false;
        // This list shares several models with the per-model value list, such as "GT-I9050",
        // "MT620", "A51" and "ZUK Z2131". Removing a model here does not remove it there.
        if (
            Build.MODEL.equalsIgnoreCase("Coolpad 8076D")                   ||
            Build.MODEL.equalsIgnoreCase("DROID Pro")                       ||
            Build.MODEL.equalsIgnoreCase("DROID RAZR HD")                   ||
            Build.MODEL.equalsIgnoreCase("DROID X2")                        ||
            Build.MODEL.equalsIgnoreCase("droid2")                          ||
            Build.MODEL.equalsIgnoreCase("DROIDX")                          ||
            Build.MODEL.equalsIgnoreCase("GT-I9050")                        ||
            Build.MODEL.equalsIgnoreCase("GT-I9200")                        ||
            Build.MODEL.equalsIgnoreCase("HTC T329t")                       ||
            Build.MODEL.equalsIgnoreCase("HTC T528w")                       ||
            Build.MODEL.equalsIgnoreCase("LG-F200L")                        ||
            Build.MODEL.equalsIgnoreCase("LG-P920")                         ||
            Build.MODEL.equalsIgnoreCase("MB525")                           ||
            Build.MODEL.equalsIgnoreCase("MB612")                           ||
            Build.MODEL.equalsIgnoreCase("MB855")                           ||
            Build.MODEL.equalsIgnoreCase("mb860")                           ||
            Build.MODEL.equalsIgnoreCase("ME525+")                          ||
            Build.MODEL.equalsIgnoreCase("ME600")                           ||
            Build.MODEL.equalsIgnoreCase("ME722")                           ||
            Build.MODEL.equalsIgnoreCase("MI 2SC")                          ||
            Build.MODEL.equalsIgnoreCase("milestone")                       ||
            Build.MODEL.equalsIgnoreCase("Motorola Electrify")              ||
            Build.MODEL.equalsIgnoreCase("MT620")                           ||
            Build.MODEL.equalsIgnoreCase("MT680")                           ||
            Build.MODEL.equalsIgnoreCase("MT870")                           ||
            Build.MODEL.equalsIgnoreCase("Q10")                             ||
            Build.MODEL.equalsIgnoreCase("SGH-T769")                        ||
            Build.MODEL.equalsIgnoreCase("ST25i")                           ||
            Build.MODEL.equalsIgnoreCase("X909T")                           ||
            Build.MODEL.equalsIgnoreCase("XT1058")                          ||
            Build.MODEL.equalsIgnoreCase("XT1092")                          ||
            Build.MODEL.equalsIgnoreCase("XT702")                           ||
            Build.MODEL.equalsIgnoreCase("XT800")                           ||
            Build.MODEL.equalsIgnoreCase("XT882")                           ||
            Build.MODEL.equalsIgnoreCase("ZTE Grand S")                     ||
            Build.MODEL.equalsIgnoreCase("ZTE U880F1")                      ||
            Build.MODEL.equalsIgnoreCase("ZTE V988")                        ||
            Build.MODEL.equalsIgnoreCase("A51")                             ||
            Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")                    ||
            Build.MODEL.equalsIgnoreCase("A31c")                            ||
            Build.MODEL.equalsIgnoreCase("LG-H950")                         ||
            Build.MODEL.equalsIgnoreCase("ZUK Z2131")
        )
        {
            return true;
        }
        return false;
    }

    private static DecoderConfig.DisplayMode getModelMode() {
        // With the quirks disabled, every device gets the normal mode, whatever its model.
        if (disabled)
            return DecoderConfig.DisplayMode.NORMAL;
        // Names are matched whole and without regard to case, as Build.MODEL reports them. A model
        // whose reported name carries an extra suffix or region code will not match.
        if (
            Build.MODEL.equalsIgnoreCase("along82_tb_jb5") ||
            Build.MODEL.equalsIgnoreCase("LT22i")          ||
            Build.MODEL.equalsIgnoreCase("MT27i")          ||
            Build.MODEL.equalsIgnoreCase("ST25i")          ||
            Build.MODEL.equalsIgnoreCase("E2104")
        )
        {
            // "ST25i" is also in the legacy list, so that device gets this mode and the legacy
            // treatment together.
            return DecoderConfig.DisplayMode.DiffNew4K;
        }
        // Any unlisted model, and an empty model string, falls through to the normal mode.
        return DecoderConfig.DisplayMode.NORMAL;
    }

    // Per-model value; 0 when the model needs none.
    private static int getCodeForModel() {
        // When the quirks are disabled, no model matches, even one listed below.
        if (disabled)
            return 0;
        // Checks run in order and the first match wins, so a model listed in more than one group
        // gets the value of the earliest group. Move a model between groups rather than adding it
        // twice, or the later entry has no effect.
        if (
            Build.MODEL.equalsIgnoreCase("GHONG W100")                       ||
            Build.MODEL.equalsIgnoreCase("GT-I8268")                         ||
            Build.MODEL.equalsIgnoreCase("GT-I9050")                         ||
            Build.MODEL.equalsIgnoreCase("GT-I9168I")                        ||
            Build.MODEL.equalsIgnoreCase("GT-S6102")                         ||
            Build.MODEL.equalsIgnoreCase("HUAWEI T8300")                     ||
            Build.MODEL.equalsIgnoreCase("Lenovo A366t")                     ||
            Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")                 ||
            Build.MODEL.equalsIgnoreCase("MT620")                            ||
            Build.MODEL.equalsIgnoreCase("SCH-R680")                         ||
            Build.MODEL.equalsIgnoreCase("vivo X510t")                       ||
            Build.MODEL.equalsIgnoreCase("VS930 4G")                         ||
            Build.MODEL.equalsIgnoreCase("XT390")                            ||
            Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5")                     ||
            Build.MODEL.equalsIgnoreCase("M5")                               ||
            Build.MODEL.equalsIgnoreCase("C800")                             ||
            Build.MODEL.equalsIgnoreCase("vivo Y927")                        ||
            Build.MODEL.equalsIgnoreCase("ASUS_Z00AD")                       ||
            Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00")                  ||
            Build.MODEL.equalsIgnoreCase("M463C")                            ||
            Build.MODEL.equalsIgnoreCase("SM-N916S")                         ||
            Build.MODEL.equalsIgnoreCase("HTC M8Sw")                         ||
            Build.MODEL.equalsIgnoreCase("HTC M9pw")                         ||
            Build.MODEL.equalsIgnoreCase("YQ601")                            ||
            Build.MODEL.equalsIgnoreCase("D2004")                            ||
            Build.MODEL.equalsIgnoreCase("X800+")                            ||
            Build.MODEL.equalsIgnoreCase("vivo Y613F")                       ||
            Build.MODEL.equalsIgnoreCase("HTC E9pw")                         ||
            Build.MODEL.equalsIgnoreCase("SCL-AL00")                         ||
            Build.MODEL.equalsIgnoreCase("A51")                              ||
            Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")                     ||
            Build.MODEL.equalsIgnoreCase("8676-A01")                         ||
            Build.MODEL.equalsIgnoreCase("G620S-UL00")                       ||
            Build.MODEL.equalsIgnoreCase("8681-M02")                         ||
            Build.MODEL.equalsIgnoreCase("m2")                               ||
            Build.MODEL.equalsIgnoreCase("A31c")                             ||
            Build.MODEL.equalsIgnoreCase("X1 7.0")                           ||
            Build.MODEL.equalsIgnoreCase("ZTE Q806T")                        ||
            (Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon")) ||
            (Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn")) ||
            Build.MODEL.equalsIgnoreCase("HM NOTE 1S")                       ||
            Build.MODEL.equalsIgnoreCase("vivo Y33")                         ||
            Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10")                   ||
            Build.MODEL.equalsIgnoreCase("Letv X500")                        ||
            Build.MODEL.equalsIgnoreCase("m1 metal")                         ||
            Build.MODEL.equalsIgnoreCase("X900")                             ||
            Build.MODEL.equalsIgnoreCase("LG-H950")                          ||
            Build.MODEL.equalsIgnoreCase("SM-A9000")                         ||
            Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547")                 ||
            Build.MODEL.equalsIgnoreCase("1501_M02")                         ||
            Build.MODEL.equalsIgnoreCase("HTC Desire 530")                   ||
            Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00")                  ||
            Build.MODEL.equalsIgnoreCase("NX529J")                           ||
            Build.MODEL.equalsIgnoreCase("LG-H860")                          ||
            Build.MODEL.equalsIgnoreCase("m3")                               ||
            Build.MODEL.equalsIgnoreCase("IM-A840S")                         ||
            Build.MODEL.equalsIgnoreCase("ZUK Z2131")                        ||
            Build.MODEL.equalsIgnoreCase("ONEPLUS A3000")                    ||
            Build.MODEL.equalsIgnoreCase("HTC M10u")                         ||
            Build.MODEL.equalsIgnoreCase("MX6")                              ||
            Build.MODEL.equalsIgnoreCase("M1 E")                             ||
            Build.MODEL.equalsIgnoreCase("Le X820")                          ||
            Build.MODEL.equalsIgnoreCase("LG-F600L")                         ||
            Build.MODEL.equalsIgnoreCase("SM-J110M")                         ||
            Build.MODEL.equalsIgnoreCase("Redmi Pro")                        ||
            Build.MODEL.equalsIgnoreCase("MI MAX")                           ||
            Build.MODEL.equalsIgnoreCase("Redmi Note 4")                    ||
            Build.MODEL.equalsIgnoreCase("SM-T713")                          ||
            Build.MODEL.equalsIgnoreCase("PRO 6s")                           ||
            Build.MODEL.equalsIgnoreCase("Pixel XL")                         ||
            Build.MODEL.equalsIgnoreCase("Pixel")                            ||
            Build.MODEL.equalsIgnoreCase("DX686")                            ||
            Build.MODEL.equalsIgnoreCase("LF5017")                           ||
            Build.MODEL.equalsIgnoreCase("LG-F160S")                         ||
            Build.MODEL.equalsIgnoreCase("LG-SU660")                         ||
            Build.MODEL.equalsIgnoreCase("IM-A850S")                         ||
            Build.MODEL.equalsIgnoreCase("IM-A870S")                         ||
            Build.MODEL.equalsIgnoreCase("SHV-E120S")                        ||
            Build.MODEL.equalsIgnoreCase("SHV-E170S")                        ||
            Build.MODEL.equalsIgnoreCase("SM-A700S")                         ||
            Build.MODEL.equalsIgnoreCase("TG-L900S")                         ||
            Build.MODEL.equalsIgnoreCase("LG-F240S")                         ||
            Build.MODEL.equalsIgnoreCase("LG-F650S")                         ||
            Build.MODEL.equalsIgnoreCase("LG-F200S")                         ||
            Build.MODEL.equalsIgnoreCase("LGM-K121S")                        ||
            Build.MODEL.equalsIgnoreCase("SHV-E140S")                        ||
            Build.MODEL.equalsIgnoreCase("TG-L800S")                         ||
            Build.MODEL.equalsIgnoreCase("LG-F510S")                         ||
            Build.MODEL.equalsIgnoreCase("IM-A900S")                         ||
            Build.MODEL.equalsIgnoreCase("SM-A710S")                         ||
            Build.MODEL.equalsIgnoreCase("IM-A760S")                         ||
            Build.MODEL.equalsIgnoreCase("SM-J500N0")                        ||
            Build.MODEL.equalsIgnoreCase("V.35")                             ||
            Build.MODEL.equalsIgnoreCase("LG-H320")                          ||
            Build.MODEL.equalsIgnoreCase("HTC Desire 826 dual sim")          ||
            denyListed                                                       ||
            denyListedAlt
        )
        {
            // The common value for most listed models. Two flags are also checked here, so this
            // group can apply to a device whose model name is not in the list.
            return 34;
        }
        if (
            Build.MODEL.equalsIgnoreCase("YUSUN LA2-W")
        )
        {
            // Only "YUSUN LA2-W" gets this value. Every other model is tested against the first
            // group before it reaches this one.
            return 46;
        }
        if (
            Build.MODEL.equalsIgnoreCase("MX5")     ||
            Build.MODEL.equalsIgnoreCase("X600")    ||
            Build.MODEL.equalsIgnoreCase("XT1008")  ||
            Build.MODEL.equalsIgnoreCase("XT1095")
        )
        {
            // Reached only by models that matched neither earlier group. None of these four names
            // appear above, so each of them gets this value.
            return 32;
        }
        // Zero means no per-model value. Callers should read 0 as "nothing to apply", the same
        // result as when the quirks are disabled.
        return 0;
    }
}
