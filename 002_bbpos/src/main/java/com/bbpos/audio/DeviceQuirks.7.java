package com.bbpos.audio;
import android.os.Build;

/**
 * Static holder of per-device answers. Every check reads Build values, which stay the same for the
 * life of the process, so the result depends only on the device and on the two mutable flags
 * below.
 */
final class DeviceQuirks {
    /**
     * When set, this overrides every model list: getSampleRate returns 7350 before any model is
     * compared.
     */
    private static boolean disabled = false;
    /**
     * Only consulted after both model lists have failed to match. It can turn the final default of
     * 7350 into 2000, but it never changes the answer for a listed model.
     */
    private static boolean cacheValid = false;
    /**
     * Computed once, when the class initialises, from the manufacturer string. The comparison
     * ignores case, so "Motorola" and "MOTOROLA" both match.
     */
    private static boolean isLegacyVendor = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA") || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");

    /**
     * These tablet checks use contains() rather than whole-string equality, so a model string with
     * extra text around the code, such as a carrier suffix, still matches. Both the manufacturer
     * and the model must match.
     */
    private static final boolean isSamsungTabletA = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P7500") || modelUpper.contains("GT-P7510") || modelUpper.contains("SCH-I905"));
    /**
     * This works the same way as isSamsungTabletA but covers a second set of model codes. Like
     * that flag, it feeds only the 4000 branch.
     */
    private static final boolean isSamsungTabletB = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P3100") || modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));

    /**
     * These five group flags are static final, so each is fixed at class load. They are consulted
     * only in the 4000 branch, after the 2000 list has already been tried.
     */
    private static final boolean deviceGroupFlag60;
    private static final boolean deviceGroupFlag61;
    private static final boolean deviceGroupFlag62;
    private static final boolean deviceGroupFlag63;
    private static final boolean deviceGroupFlag64;
    /**
     * This flag, excludeFlagG and denyListedAlt are consulted only in the 2000 branch. Because
     * that branch runs first, any of them being true yields 2000 even when a 4000 flag is also
     * true.
     */
    private static final boolean denyListed;
    private static final boolean excludeFlagG;
    private static final boolean denyListedAlt;

    // Picks a per-device value from the known model lists; unlisted models fall through to the default.
    private static int getSampleRate() {
        // This check must stay first. Moving it after the lists would let a listed model escape
        // the override.
        if (disabled) {
            // This is the same value as the unlisted-model default at the end of the method, so a
            // disabled device gets the same answer as one that matched no list.
            return 7350;
        }
        // The first list is tried before the second, so a model present in both gets 2000. Every
        // comparison matches the whole string and ignores case, so "PIXEL" matches "Pixel", but
        // "Pixel 2" matches neither "Pixel" nor any other entry. Java's && binds tighter than ||,
        // so each KFFOWI entry matches only together with its manufacturer; KFFOWI from any other
        // manufacturer falls through to the later checks. A model string with stray spaces or a
        // suffix will not match, because no trimming is done.
        if (Build.MODEL.equalsIgnoreCase("2014811") ||
                Build.MODEL.equalsIgnoreCase("2014812") ||
                Build.MODEL.equalsIgnoreCase("2014813") ||
                Build.MODEL.equalsIgnoreCase("2014817") ||
                Build.MODEL.equalsIgnoreCase("3005") ||
                Build.MODEL.equalsIgnoreCase("35G") ||
                Build.MODEL.equalsIgnoreCase("C8817D") ||
                Build.MODEL.equalsIgnoreCase("Che1-CL10") ||
                Build.MODEL.equalsIgnoreCase("Che1-CL20") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 5892") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 5952") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7620L") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8017") ||
                Build.MODEL.equalsIgnoreCase("E5670") ||
                Build.MODEL.equalsIgnoreCase("G17") ||
                Build.MODEL.equalsIgnoreCase("G620-L75") ||
                Build.MODEL.equalsIgnoreCase("G621-TL00M") ||
                Build.MODEL.equalsIgnoreCase("G630-U20") ||
                Build.MODEL.equalsIgnoreCase("GHONG W100") ||
                Build.MODEL.equalsIgnoreCase("GT-I8268") ||
                Build.MODEL.equalsIgnoreCase("GT-I9050") ||
                Build.MODEL.equalsIgnoreCase("GT-I9168I") ||
                Build.MODEL.equalsIgnoreCase("GT-I9200") ||
                Build.MODEL.equalsIgnoreCase("GT-I9208") ||
                Build.MODEL.equalsIgnoreCase("GT-S6102") ||
                Build.MODEL.equalsIgnoreCase("H30-C00") ||
                Build.MODEL.equalsIgnoreCase("HM 1SC") ||
                Build.MODEL.equalsIgnoreCase("HM 1SW") ||
                Build.MODEL.equalsIgnoreCase("HTC 5088") ||
                Build.MODEL.equalsIgnoreCase("HTC 7088") ||
                Build.MODEL.equalsIgnoreCase("HTC D820u") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI B199") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI C8816") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI C8816D") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G718") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI SC-CL00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI T8300") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y560-L01") ||
                Build.MODEL.equalsIgnoreCase("IM-A850K") ||
                Build.MODEL.equalsIgnoreCase("IM-A910K") ||
                Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") ||
                Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2") ||
                Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A560") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
                Build.MODEL.equalsIgnoreCase("Lenovo K30-T") ||
                Build.MODEL.equalsIgnoreCase("Lenovo K920") ||
                Build.MODEL.equalsIgnoreCase("Lenovo P70") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S860e") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S930") ||
                Build.MODEL.equalsIgnoreCase("Lenovo Z2") ||
                Build.MODEL.equalsIgnoreCase("LG-F160K") ||
                Build.MODEL.equalsIgnoreCase("LG-F200L") ||
                Build.MODEL.equalsIgnoreCase("LG-F240L") ||
                Build.MODEL.equalsIgnoreCase("LG-LS840") ||
                Build.MODEL.equalsIgnoreCase("LG-MS840") ||
                Build.MODEL.equalsIgnoreCase("LG-P990") ||
                Build.MODEL.equalsIgnoreCase("LG-P999") ||
                Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") ||
                Build.MODEL.equalsIgnoreCase("LNV-Lenovo A505e") ||
                Build.MODEL.equalsIgnoreCase("MT620") ||
                Build.MODEL.equalsIgnoreCase("N5207") ||
                Build.MODEL.equalsIgnoreCase("NX505J") ||
                Build.MODEL.equalsIgnoreCase("R819T") ||
                Build.MODEL.equalsIgnoreCase("S36h") ||
                Build.MODEL.equalsIgnoreCase("S39h") ||
                Build.MODEL.equalsIgnoreCase("SCH-P709") ||
                Build.MODEL.equalsIgnoreCase("SCH-P729") ||
                Build.MODEL.equalsIgnoreCase("SCH-R680") ||
                Build.MODEL.equalsIgnoreCase("SGH-T769") ||
                Build.MODEL.equalsIgnoreCase("SM-A700FD") ||
                Build.MODEL.equalsIgnoreCase("TC55") ||
                Build.MODEL.equalsIgnoreCase("TCL P308L") ||
                Build.MODEL.equalsIgnoreCase("vivo S3") ||
                Build.MODEL.equalsIgnoreCase("vivo V2") ||
                Build.MODEL.equalsIgnoreCase("vivo X510t") ||
                Build.MODEL.equalsIgnoreCase("vivo Y1") ||
                Build.MODEL.equalsIgnoreCase("vivo Y27") ||
                Build.MODEL.equalsIgnoreCase("vivo Y29L") ||
                Build.MODEL.equalsIgnoreCase("vivo X5V") ||
                Build.MODEL.equalsIgnoreCase("VS840 4G") ||
                Build.MODEL.equalsIgnoreCase("VS920 4G") ||
                Build.MODEL.equalsIgnoreCase("VS930 4G") ||
                Build.MODEL.equalsIgnoreCase("X909T") ||
                Build.MODEL.equalsIgnoreCase("XT390") ||
                Build.MODEL.equalsIgnoreCase("XT702") ||
                Build.MODEL.equalsIgnoreCase("XM50t") ||
                Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
                Build.MODEL.equalsIgnoreCase("ZTE Grand S") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q505T") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q802T") ||
                Build.MODEL.equalsIgnoreCase("ZTE U817") ||
                Build.MODEL.equalsIgnoreCase("ZTE V988") ||
                Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
                Build.MODEL.equalsIgnoreCase("ZTE-T U880") ||
                Build.MODEL.equalsIgnoreCase("NX508J") ||
                Build.MODEL.equalsIgnoreCase("SM-E7000") ||
                Build.MODEL.equalsIgnoreCase("SM-G3556D") ||
                Build.MODEL.equalsIgnoreCase("V.35") ||
                Build.MODEL.equalsIgnoreCase("MX5") ||
                Build.MODEL.equalsIgnoreCase("X600") ||
                Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5") ||
                Build.MODEL.equalsIgnoreCase("M5") ||
                Build.MODEL.equalsIgnoreCase("C800") ||
                Build.MODEL.equalsIgnoreCase("vivo Y927") ||
                Build.MODEL.equalsIgnoreCase("XT1008") ||
                Build.MODEL.equalsIgnoreCase("ASUS_Z00AD") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00") ||
                Build.MODEL.equalsIgnoreCase("M463C") ||
                Build.MODEL.equalsIgnoreCase("YUSUN LA2-W") ||
                Build.MODEL.equalsIgnoreCase("SM-N916S") ||
                Build.MODEL.equalsIgnoreCase("HTC M8Sw") ||
                Build.MODEL.equalsIgnoreCase("HTC M9pw") ||
                Build.MODEL.equalsIgnoreCase("YQ601") ||
                Build.MODEL.equalsIgnoreCase("XT1095") ||
                Build.MODEL.equalsIgnoreCase("D2004") ||
                Build.MODEL.equalsIgnoreCase("X800+") ||
                Build.MODEL.equalsIgnoreCase("vivo Y613F") ||
                Build.MODEL.equalsIgnoreCase("HTC E9pw") ||
                Build.MODEL.equalsIgnoreCase("SCL-AL00") ||
                Build.MODEL.equalsIgnoreCase("A51") ||
                Build.MODEL.equalsIgnoreCase("Lenovo Z90-7") ||
                Build.MODEL.equalsIgnoreCase("8676-A01") ||
                Build.MODEL.equalsIgnoreCase("G620S-UL00") ||
                Build.MODEL.equalsIgnoreCase("8681-M02") ||
                Build.MODEL.equalsIgnoreCase("m2") ||
                Build.MODEL.equalsIgnoreCase("A31c") ||
                Build.MODEL.equalsIgnoreCase("X1 7.0") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q806T") ||
                Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon") ||
                Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn") ||
                Build.MODEL.equalsIgnoreCase("HM NOTE 1S") ||
                Build.MODEL.equalsIgnoreCase("vivo Y33") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10") ||
                Build.MODEL.equalsIgnoreCase("Letv X500") ||
                Build.MODEL.equalsIgnoreCase("m1 metal") ||
                Build.MODEL.equalsIgnoreCase("X900") ||
                Build.MODEL.equalsIgnoreCase("LG-H950") ||
                Build.MODEL.equalsIgnoreCase("SM-A9000") ||
                Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547") ||
                Build.MODEL.equalsIgnoreCase("1501_M02") ||
                Build.MODEL.equalsIgnoreCase("HTC Desire 530") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI TAG-AL00") ||
                Build.MODEL.equalsIgnoreCase("NX529J") ||
                Build.MODEL.equalsIgnoreCase("LG-H860") ||
                Build.MODEL.equalsIgnoreCase("m3") ||
                Build.MODEL.equalsIgnoreCase("IM-A840S") ||
                Build.MODEL.equalsIgnoreCase("ZUK Z2131") ||
                Build.MODEL.equalsIgnoreCase("ONEPLUS A3000") ||
                Build.MODEL.equalsIgnoreCase("HTC M10u") ||
                Build.MODEL.equalsIgnoreCase("MX6") ||
                Build.MODEL.equalsIgnoreCase("M1 E") ||
                Build.MODEL.equalsIgnoreCase("Le X820") ||
                Build.MODEL.equalsIgnoreCase("LG-F600L") ||
                Build.MODEL.equalsIgnoreCase("SM-J110M") ||
                Build.MODEL.equalsIgnoreCase("Redmi Pro") ||
                Build.MODEL.equalsIgnoreCase("MI MAX") ||
                Build.MODEL.equalsIgnoreCase("Redmi Note 4") ||
                Build.MODEL.equalsIgnoreCase("SM-T713") ||
                Build.MODEL.equalsIgnoreCase("PRO 6s") ||
                Build.MODEL.equalsIgnoreCase("Pixel XL") ||
                Build.MODEL.equalsIgnoreCase("Pixel") ||
                Build.MODEL.equalsIgnoreCase("DX686") ||
                Build.MODEL.equalsIgnoreCase("LF5017") ||
                Build.MODEL.equalsIgnoreCase("LG-F160S") ||
                Build.MODEL.equalsIgnoreCase("LG-SU660") ||
                Build.MODEL.equalsIgnoreCase("IM-A850S") ||
                Build.MODEL.equalsIgnoreCase("IM-A870S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E120S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E170S") ||
                Build.MODEL.equalsIgnoreCase("SM-A700S") ||
                Build.MODEL.equalsIgnoreCase("TG-L900S") ||
                Build.MODEL.equalsIgnoreCase("LG-F240S") ||
                Build.MODEL.equalsIgnoreCase("LG-F650S") ||
                Build.MODEL.equalsIgnoreCase("LG-F200S") ||
                Build.MODEL.equalsIgnoreCase("LGM-K121S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E140S") ||
                Build.MODEL.equalsIgnoreCase("TG-L800S") ||
                Build.MODEL.equalsIgnoreCase("LG-F510S") ||
                Build.MODEL.equalsIgnoreCase("IM-A900S") ||
                Build.MODEL.equalsIgnoreCase("SM-A710S") ||
                Build.MODEL.equalsIgnoreCase("IM-A760S") ||
                Build.MODEL.equalsIgnoreCase("SM-J500N0") ||
                Build.MODEL.equalsIgnoreCase("LG-H320") ||
                Build.MODEL.equalsIgnoreCase("HTC Desire 826 dual sim") ||
                denyListed ||
                excludeFlagG ||
                denyListedAlt) {
            // This is reached by a model-list hit or by denyListed, excludeFlagG or denyListedAlt.
            // It is the same value the cacheValid fallback returns.
            return 2000;
        }

        // This list is reached only when disabled is false and nothing in the first list or its
        // three flags matched. Matching is whole-string and ignores case, as in the first list.
        // The Samsung and group flags appended at the end are static values evaluated at class
        // load, so they add no per-call cost.
        if (Build.MODEL.equalsIgnoreCase("2013022") ||
                Build.MODEL.equalsIgnoreCase("2013023") ||
                Build.MODEL.equalsIgnoreCase("2014011") ||
                Build.MODEL.equalsIgnoreCase("7260A") ||
                Build.MODEL.equalsIgnoreCase("A690") ||
                Build.MODEL.equalsIgnoreCase("A720") ||
                Build.MODEL.equalsIgnoreCase("along82_tb_jb5") ||
                Build.MODEL.equalsIgnoreCase("AMOI A920W") ||
                Build.MODEL.equalsIgnoreCase("AMOI N890") ||
                Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") ||
                Build.MODEL.equalsIgnoreCase("ADR6400L") ||
                Build.MODEL.equalsIgnoreCase("ASUS_X002") ||
                Build.MODEL.equalsIgnoreCase("AUX V950") ||
                Build.MODEL.equalsIgnoreCase("BIRD A11C") ||
                Build.MODEL.equalsIgnoreCase("C605") ||
                Build.MODEL.equalsIgnoreCase("C771") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7235") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7290") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7295C") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7296") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 7298A") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8297") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8297W") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8670") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8675") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 8690") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 9080W") ||
                Build.MODEL.equalsIgnoreCase("Coolpad 9976A") ||
                Build.MODEL.equalsIgnoreCase("Coolpad8295M") ||
                Build.MODEL.equalsIgnoreCase("DOOV C1") ||
                Build.MODEL.equalsIgnoreCase("DOOV D360") ||
                Build.MODEL.equalsIgnoreCase("DOOV D500") ||
                Build.MODEL.equalsIgnoreCase("DOOV S1") ||
                Build.MODEL.equalsIgnoreCase("DOOV S2L") ||
                Build.MODEL.equalsIgnoreCase("DOOV_D50") ||
                Build.MODEL.equalsIgnoreCase("E2053") ||
                Build.MODEL.equalsIgnoreCase("F-05D") ||
                Build.MODEL.equalsIgnoreCase("GN137") ||
                Build.MODEL.equalsIgnoreCase("GN151") ||
                Build.MODEL.equalsIgnoreCase("GN180") ||
                Build.MODEL.equalsIgnoreCase("GN305") ||
                Build.MODEL.equalsIgnoreCase("GN700W") ||
                Build.MODEL.equalsIgnoreCase("GN705T") ||
                Build.MODEL.equalsIgnoreCase("GN708T") ||
                Build.MODEL.equalsIgnoreCase("GN800") ||
                Build.MODEL.equalsIgnoreCase("GN9000") ||
                Build.MODEL.equalsIgnoreCase("GT-I8160") ||
                Build.MODEL.equalsIgnoreCase("GT-I9082") ||
                Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
                Build.MODEL.equalsIgnoreCase("GT-I9128") ||
                Build.MODEL.equalsIgnoreCase("GT-N7005") ||
                Build.MODEL.equalsIgnoreCase("GT-S5360") ||
                Build.MODEL.equalsIgnoreCase("GT-S5360B") ||
                Build.MODEL.equalsIgnoreCase("GT-S6810L") ||
                Build.MODEL.equalsIgnoreCase("GT-S7278") ||
                Build.MODEL.equalsIgnoreCase("GT-S7562") ||
                Build.MODEL.equalsIgnoreCase("GT-S7562i") ||
                Build.MODEL.equalsIgnoreCase("H30-T00") ||
                Build.MODEL.equalsIgnoreCase("H30-U10") ||
                Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") ||
                Build.MODEL.equalsIgnoreCase("HM NOTE 1TD") ||
                Build.MODEL.equalsIgnoreCase("HS-T950") ||
                Build.MODEL.equalsIgnoreCase("HS-T959") ||
                Build.MODEL.equalsIgnoreCase("HS-U970") ||
                Build.MODEL.equalsIgnoreCase("HTC 802d") ||
                Build.MODEL.equalsIgnoreCase("HTC D516t") ||
                Build.MODEL.equalsIgnoreCase("HTC One X+") ||
                Build.MODEL.equalsIgnoreCase("HTC S720t") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G700-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G750-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G750-T01") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI MT1-U06") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI-M835") ||
                Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
                Build.MODEL.equalsIgnoreCase("IQ445") ||
                Build.MODEL.equalsIgnoreCase("Jiayu G2") ||
                Build.MODEL.equalsIgnoreCase("JY_G2F") ||
                Build.MODEL.equalsIgnoreCase("K-Touch U81t") ||
                Build.MODEL.equalsIgnoreCase("K-Touch U9") ||
                Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
                Build.MODEL.equalsIgnoreCase("LA2-T") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A308t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A316i") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A320t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A360t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A5800-D") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A590") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A628t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A630t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A656") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A660") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A670t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A680") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A708t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A766") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A800") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A820t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A830") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A850") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A850+") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A880") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A889") ||
                Build.MODEL.equalsIgnoreCase("Lenovo B6000") ||
                Build.MODEL.equalsIgnoreCase("Lenovo B6000-H") ||
                Build.MODEL.equalsIgnoreCase("Lenovo K910") ||
                Build.MODEL.equalsIgnoreCase("Lenovo P700") ||
                Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
                Build.MODEL.equalsIgnoreCase("Lenovo P770") ||
                Build.MODEL.equalsIgnoreCase("Lenovo P780") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S660") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S820") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S850t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S880i") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S890") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S898t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S898t+") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S920") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S938t") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S939") ||
                Build.MODEL.equalsIgnoreCase("Lenovo S968t") ||
                Build.MODEL.equalsIgnoreCase("LG-D802") ||
                Build.MODEL.equalsIgnoreCase("LG-E739") ||
                Build.MODEL.equalsIgnoreCase("LG-LS970") ||
                Build.MODEL.equalsIgnoreCase("LG-P970") ||
                Build.MODEL.equalsIgnoreCase("LT22i") ||
                Build.MODEL.equalsIgnoreCase("M1") ||
                Build.MODEL.equalsIgnoreCase("m1 note") ||
                Build.MODEL.equalsIgnoreCase("MAX X7") ||
                Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") ||
                Build.MODEL.equalsIgnoreCase("MI 2") ||
                Build.MODEL.equalsIgnoreCase("MI 2S") ||
                Build.MODEL.equalsIgnoreCase("MI 2SC") ||
                Build.MODEL.equalsIgnoreCase("MI 3") ||
                Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
                Build.MODEL.equalsIgnoreCase("MI2SC") ||
                Build.MODEL.equalsIgnoreCase("MR6012H1C2W1") ||
                Build.MODEL.equalsIgnoreCase("Mswipe") ||
                Build.MODEL.equalsIgnoreCase("MT27i") ||
                Build.MODEL.equalsIgnoreCase("MX4") ||
                Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G") ||
                Build.MODEL.equalsIgnoreCase("N5117") ||
                Build.MODEL.equalsIgnoreCase("Nexus One") ||
                Build.MODEL.equalsIgnoreCase("Philips W8355") ||
                Build.MODEL.equalsIgnoreCase("Prof700") ||
                Build.MODEL.equalsIgnoreCase("R2017") ||
                Build.MODEL.equalsIgnoreCase("R801") ||
                Build.MODEL.equalsIgnoreCase("R811") ||
                Build.MODEL.equalsIgnoreCase("R817") ||
                Build.MODEL.equalsIgnoreCase("R813T") ||
                Build.MODEL.equalsIgnoreCase("R821T") ||
                Build.MODEL.equalsIgnoreCase("R823T") ||
                Build.MODEL.equalsIgnoreCase("R827T") ||
                Build.MODEL.equalsIgnoreCase("R829T") ||
                Build.MODEL.equalsIgnoreCase("R831S") ||
                Build.MODEL.equalsIgnoreCase("R833T") ||
                Build.MODEL.equalsIgnoreCase("R850") ||
                Build.MODEL.equalsIgnoreCase("RAINBOW_T") ||
                Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
                Build.MODEL.equalsIgnoreCase("SCH-I200") ||
                Build.MODEL.equalsIgnoreCase("SCH-I739") ||
                Build.MODEL.equalsIgnoreCase("ST25i") ||
                Build.MODEL.equalsIgnoreCase("T1") ||
                Build.MODEL.equalsIgnoreCase("T8620") ||
                Build.MODEL.equalsIgnoreCase("T8951") ||
                Build.MODEL.equalsIgnoreCase("T9") ||
                Build.MODEL.equalsIgnoreCase("TCL J720") ||
                Build.MODEL.equalsIgnoreCase("TCL M2M") ||
                Build.MODEL.equalsIgnoreCase("TCL P301M") ||
                Build.MODEL.equalsIgnoreCase("TCL P728M") ||
                Build.MODEL.equalsIgnoreCase("TCL S700") ||
                Build.MODEL.equalsIgnoreCase("TCL S720T") ||
                Build.MODEL.equalsIgnoreCase("TCL S950") ||
                Build.MODEL.equalsIgnoreCase("TCL S960") ||
                Build.MODEL.equalsIgnoreCase("TD009") ||
                Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
                Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
                Build.MODEL.equalsIgnoreCase("U701") ||
                Build.MODEL.equalsIgnoreCase("U701T") ||
                Build.MODEL.equalsIgnoreCase("U705T") ||
                Build.MODEL.equalsIgnoreCase("U707T") ||
                Build.MODEL.equalsIgnoreCase("U8836D") ||
                Build.MODEL.equalsIgnoreCase("UMI_X1") ||
                Build.MODEL.equalsIgnoreCase("V185") ||
                Build.MODEL.equalsIgnoreCase("V188") ||
                Build.MODEL.equalsIgnoreCase("V62A") ||
                Build.MODEL.equalsIgnoreCase("vivo E3") ||
                Build.MODEL.equalsIgnoreCase("vivo S11t") ||
                Build.MODEL.equalsIgnoreCase("vivo S7") ||
                Build.MODEL.equalsIgnoreCase("vivo S7i(t)") ||
                Build.MODEL.equalsIgnoreCase("vivo S7t") ||
                Build.MODEL.equalsIgnoreCase("vivo S9") ||
                Build.MODEL.equalsIgnoreCase("vivo X1") ||
                Build.MODEL.equalsIgnoreCase("vivo X5L") ||
                Build.MODEL.equalsIgnoreCase("vivo X5pro D") ||
                Build.MODEL.equalsIgnoreCase("vivo X5S L") ||
                Build.MODEL.equalsIgnoreCase("vivo Y13") ||
                Build.MODEL.equalsIgnoreCase("vivo Y15T") ||
                Build.MODEL.equalsIgnoreCase("vivo Y17T") ||
                Build.MODEL.equalsIgnoreCase("vivo Y20T") ||
                Build.MODEL.equalsIgnoreCase("vivo Y22") ||
                Build.MODEL.equalsIgnoreCase("vivo Y3t") ||
                Build.MODEL.equalsIgnoreCase("W960") ||
                Build.MODEL.equalsIgnoreCase("W970") ||
                Build.MODEL.equalsIgnoreCase("XT800") ||
                Build.MODEL.equalsIgnoreCase("Y3t") ||
                Build.MODEL.equalsIgnoreCase("Y511-U00") ||
                Build.MODEL.equalsIgnoreCase("ZTE G717C") ||
                Build.MODEL.equalsIgnoreCase("ZTE M901C") ||
                Build.MODEL.equalsIgnoreCase("ZTE N5S") ||
                Build.MODEL.equalsIgnoreCase("ZTE N881F") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q201T") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q501T") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q501U") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q503U") ||
                Build.MODEL.equalsIgnoreCase("ZTE Q705U") ||
                Build.MODEL.equalsIgnoreCase("ZTE U5S") ||
                Build.MODEL.equalsIgnoreCase("ZTE U795") ||
                Build.MODEL.equalsIgnoreCase("ZTE U807") ||
                Build.MODEL.equalsIgnoreCase("ZTE U818") ||
                Build.MODEL.equalsIgnoreCase("ZTE U879") ||
                Build.MODEL.equalsIgnoreCase("ZTE U880F1") ||
                Build.MODEL.equalsIgnoreCase("ZTE U960E") ||
                Build.MODEL.equalsIgnoreCase("ZTE U960s3") ||
                Build.MODEL.equalsIgnoreCase("ZTE U968") ||
                Build.MODEL.equalsIgnoreCase("ZTE V967S") ||
                Build.MODEL.equalsIgnoreCase("ZTE-U969") ||
                Build.MODEL.equalsIgnoreCase("M571C") ||
                Build.MODEL.equalsIgnoreCase("SM-J7008") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A318t") ||
                Build.MODEL.equalsIgnoreCase("vivo X3S W") ||
                Build.MODEL.equalsIgnoreCase("L823") ||
                Build.MODEL.equalsIgnoreCase("vivo Y923") ||
                Build.MODEL.equalsIgnoreCase("LG-D331") ||
                Build.MODEL.equalsIgnoreCase("PMID705GTV") ||
                Build.MODEL.equalsIgnoreCase("LG-D680") ||
                Build.MODEL.equalsIgnoreCase("DOOV D800") ||
                Build.MODEL.equalsIgnoreCase("E2104") ||
                Build.MODEL.equalsIgnoreCase("HTC E9t") ||
                Build.MODEL.equalsIgnoreCase("M578C") ||
                Build.MODEL.equalsIgnoreCase("ZTE V815W") ||
                Build.MODEL.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)") ||
                Build.MODEL.equalsIgnoreCase("Nexus 6P") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI TIT-AL00") ||
                Build.MODEL.equalsIgnoreCase("vivo X6D") ||
                Build.MODEL.equalsIgnoreCase("HUAWEI TIT-TL00") ||
                Build.MODEL.equalsIgnoreCase("ASUS_Z007") ||
                Build.MODEL.equalsIgnoreCase("Lenovo A2010-a") ||
                Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F") ||
                Build.MODEL.equalsIgnoreCase("SHV-E160S") ||
                Build.MODEL.equalsIgnoreCase("SHV-E110S") ||
                isSamsungSpecialA ||
                isSamsungTabletA ||
                isSamsungTabletB ||
                deviceGroupFlag60 ||
                deviceGroupFlag61 ||
                deviceGroupFlag62 ||
                deviceGroupFlag63 ||
                deviceGroupFlag64)
            return 4000;

        // This is reached only for a model absent from both lists with every flag false. The
        // result then depends on runtime state instead of the model.
        if (cacheValid) {
            // For unlisted devices this fallback gives the same answer as the first list.
            return 2000;
        }
        // This is the default for any device no list or flag recognised when cacheValid is false.
        // It equals the disabled return.
        return 7350;
    }
}
