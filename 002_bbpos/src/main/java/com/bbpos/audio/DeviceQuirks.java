/*
 * Holds one process-wide set of twelve audio link settings in static fields, fills them from
 * hard-coded device-model tables or from a saved profile, and applies them to the phone's music
 * volume, the AudioSender and the AudioReceiver. loadSettings picks the values without touching
 * hardware, applyConfig decrypts and installs a profile string, and runAutoDetect searches volume,
 * channel, decoder and level combinations, calling runProbeSequence after each change until the
 * attached device answers. Probing is a blocking handshake: waitForResult or waitForReply starts a
 * request through EmvSwipeController and sleeps on a shared lock until another thread calls
 * notifyResult or cancelWait. Each setting has a live field and a saved twin; the twins plus
 * configLoaded mark a profile that loadSettings reuses, while busy keeps loadSettings away from
 * the live fields during a search.
 */
package com.bbpos.audio;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so the class acts as one shared configuration for the whole process. The
 * four collaborators context, controller, callbackHandler and connectionState are never assigned
 * in this class, so they must be set before any method that applies settings, probes the device or
 * reports progress is called. Nothing here guards against two threads running a search at once
 * apart from the busy flag that loadSettings checks.
 */
final class DeviceQuirks {

    /**
     * When true, every lookup below skips the model lists and returns its default: 11025 for the
     * sample rate and 0 for the audio source.
     * When set, modelCategory returns 2 before any model list is checked, so every device is
     * treated alike.
     * When set, this overrides every model list: getSampleRate returns 7350 before any model is
     * compared.
     * All three lookups return their neutral result while this is true: not legacy, the normal
     * mode, and 0.
	 * When true, the model check is skipped and every device is reported as compatible (1). It
	 * starts false, so by default the list below is applied.
	 */
    private static boolean disabled = false;
    /**
     * Read only in the last fallback of modelCategory: while it is true, a model that is on no
     * list, passes the fallback's manufacturer and model test and does not match deviceGroupFlag61
     * gets category 2 rather than 0. Nothing in this class changes it, so as initialised the
     * fallback category is 2. Because that category becomes attempt, it also means such devices
     * start two volume steps below the maximum.
     */
    private static boolean defaultEnabled = true;
    /**
     * Only read by getSampleRate2. When true, any model not matched there still gets 3000 instead
     * of 11025.
     * Only consulted after both model lists have failed to match. It can turn the final default of
     * 7350 into 2000, but it never changes the answer for a listed model.
     */
    private static boolean cacheValid = false;
    /**
     * Read only by getSecondaryLevel, and only for a model that falls through every list there; it
     * turns that default delay of 25 into 1. It starts false and nothing in this class assigns it,
     * so as initialised the fallback delay is 25, the same value the large exception list in that
     * method returns.
     */
    private static boolean fallbackEnabled = false;
    /**
     * Evaluated once when the class loads; later manufacturer checks need no lookups.
     * This is read once, when the class is first loaded. Build.MANUFACTURER does not change while
     * the process runs, and the match ignores case, so "Sony" and "SONY" both count.
     */
    private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    /**
     * Matched ignoring case against three manufacturer strings and fixed at class load.
     * runAutoDetect uses it twice: it doubles the detection step count in the progress total, and
     * it lets the detection loop also try index 1 of BOOLEAN_OPTIONS, that is audioEnabled true.
     * Since the step formula tests isSony first in an if-else chain, a device can only take one of
     * the two enlarged formulas.
     */
    private static boolean isLegacyVendor = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
            || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    /**
     * Monitor shared by waitForResult, waitForReply and notifyResult. resultReady is only read,
     * cleared or set while this lock is held, so a notifyResult that runs between a request being
     * started and the waiter calling wait still leaves resultReady true and the waiter does not
     * block.
     */
    private static final Object lock = new Object();
    /**
     * Declared final with no initializer here, so it must be assigned exactly once during class
     * initialisation before any use.
     */
    // Holds the values 1..254, filled in the static initializer
    static final byte[] SEED_BYTES = new byte[254];
    /**
     * Candidate values for audioEnabled in the detection loop of runAutoDetect. Index 0 (false) is
     * tried on every device; index 1 (true) only when isLegacyVendor is set. Its length of 2 also
     * enters the legacy progress formula, 3 × 2 × 2 = 12 detection steps.
     */
    private static final boolean[] BOOLEAN_OPTIONS = {false, true};
    /**
     * Candidate values for the channel setting, tried in this order for every volume pass and
     * audioEnabled value. They are the same two values checkModelCompatibility can return, so the
     * scan covers both table outcomes. Its length feeds the progress total: ceil(2.5) is 3, so a
     * plain device counts 3 × 2 = 6 detection steps, one per channel trial in each of three volume
     * passes.
     */
    private static final int[] CHANNEL_IDS = {6, 1};
    /**
     * Candidate values for bufferLength in the level search. Element 0 (16) is fixed while the
     * first pass walks LEVEL_STEPS, the second pass walks all four, and the third pairs them with
     * LEVEL_STEPS by index. Length 4 times 3 passes gives the 12 levelSteps reserved in the
     * progress total.
     */
    private static final int[] GAIN_LEVELS = {16, 25, 50, 100};
    /**
     * Candidate values for delay in the level search. Element 0 (1) is the fixed delay of the
     * second pass. The third pass loops over this array's length and indexes GAIN_LEVELS with the
     * same index, so both arrays must keep the same length for that pass to stay in bounds.
     */
    private static final int[] LEVEL_STEPS = {1, 25, 50, 100};
    /**
     * Candidate values for bufferSize in the phase search, the same 0 and 1 that getAudioSource
     * returns. Three volume passes times these two values give the six probes counted as
     * phaseSteps, computed as ceil(2.5) × 2.
     */
    private static final int[] PHASE_OPTIONS = {0, 1};
    // placeholder key
    static final byte[] XOR_KEY = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Set by applyConfig after a profile is installed and at the end of a search that completes
     * with a new profile. While it is true, loadSettings(false) copies the saved twins instead of
     * running the model tables, and runAutoDetect first replaces the live settings with table
     * values before its quick probes. A search that ends early, whether by success, failure or
     * cancel, leaves it as it was.
     */
    static boolean configLoaded = false;
    /**
     * Audio output side. This class only calls resetAudioTrack, resetVolumeBoost and
     * toggleVolumeBoost on it, through runPendingTask and the quick-probe stage of runAutoDetect.
     */
    static AudioSender controller;
    /**
     * Audio input side: decoder initialisation, receiver stop and start, raw sample capture used
     * for the decoder trials, and the errorDetected flag that both wait methods clear before a
     * probe and read after it.
     */
    static AudioReceiver callbackHandler;
    /**
     * Target of every error, progress and completion report, and the object that starts probe
     * requests through startPolling and sendData. Its sessionActive state, read statically in
     * applyConfig, decides whether a new profile is applied to hardware at once.
     */
    static EmvSwipeController connectionState;
    /**
     * Used only by adjustVolume to obtain the system AudioManager.
     */
    static Context context;
    /**
     * Code derived from audioEnabled and channelId by selectMode or by the copy of that table at
     * the end of loadSettings. It only ever holds 0, 1, 2, 3, 16 or 17.
     */
    static byte audioMode;
    /**
     * Set by cancelWait and cleared near the start of runAutoDetect. runAutoDetect checks it
     * between steps and reports INTERRUPTED when it finds it set; cancelWait also wakes any
     * blocked probe, so the check is reached quickly.
     */
    static boolean cancelled;
    /**
     * Outcome stored by the latest notifyResult; both wait methods return it after waking. It is
     * written just before notifyResult takes the lock, and the waiter reads it only after leaving
     * its own synchronized block on the same lock, so the waiter sees the value written for its
     * probe.
     */
    static boolean lastResult;
    /**
     * True for the whole of runAutoDetect and cleared on each of its return paths, successful or
     * not. While it is true, loadSettings returns at once, so a reload from another caller cannot
     * overwrite settings in the middle of a search.
     */
    static boolean busy = false;
    /**
     * Set once by the static initializer from getDefaultMode, which returns 0 in both of its
     * branches.
     */
    static int configIndex;
    /**
     * Last profile string: the string passed to applyConfig, or the encrypted text produced at the
     * end of a full search. A search that succeeds in its quick-probe stage, keeping the current
     * settings, clears it to an empty string.
     */
    static String configKey = "";
    /**
     * Set by waitForResult or waitForReply when callbackHandler flagged an error during the probe.
     * The detection loop of runAutoDetect stops starting new volume passes once it is true;
     * runAutoDetect clears it at start.
     */
    private static boolean aborted = false;
    /**
     * Handshake flag guarded by lock. Both wait methods clear it before starting their request and
     * loop on it while waiting, so a wakeup without a matching notifyResult does not end the wait.
     */
    private static boolean resultReady = false;

    /**
     * Upper-cased with Locale.US so the contains checks below, whose patterns are all upper case,
     * do not depend on the device's default locale; the equalsIgnoreCase manufacturer checks would
     * match either way.
     */
    private static final String manufacturerUpper = Build.MANUFACTURER.toUpperCase(Locale.US);
    /**
     * Read by every flag below. Most of them match by substring, so one pattern covers every model
     * string that includes the code, such as regional or carrier suffixes. The lookup methods
     * further down compare Build.MODEL directly, with equalsIgnoreCase, instead of this field.
     */
    private static final String modelUpper = Build.MODEL.toUpperCase(Locale.US);

    /**
     * Substring match against a list of model codes for one manufacturer, followed by three
     * whole-string exclusions: a model exactly equal to one of those three codes is left out even
     * though it contains a listed code, while a longer string that contains it still qualifies.
     * The flag puts the device on getSampleRate's 4000 list and makes checkModelCompatibility
     * return 6.
     */
    private static final boolean isSamsungSpecialA = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-I9300") || modelUpper.contains("GT-I9305") || modelUpper.contains("SHV-E210") || modelUpper.contains("SGH-T999") || modelUpper.contains("SGH-I747")
            || modelUpper.contains("SCH-R530") || modelUpper.contains("SCH-I535") || modelUpper.contains("SPH-L710") || modelUpper.contains("GT-I9308") || modelUpper.contains("SCH-I939") || modelUpper.contains("SGH-N064") || modelUpper.contains("SC-06D") || modelUpper.contains("SGH-N035")
            || modelUpper.contains("SC-03E") || modelUpper.contains("SCH-J021") || modelUpper.contains("SCL21")) && !modelUpper.equalsIgnoreCase("GT-I9308") && !modelUpper.equalsIgnoreCase("GT-I9300") && !modelUpper.equalsIgnoreCase("GT-I9300I");
    /**
     * Read only in the fallback at the end of modelCategory, where a match sends a device that is
     * on none of the category lists to category 1 instead of 2.
     */
    private static final boolean isSamsungSpecialB = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-I9500") || modelUpper.contains("GT-I9505") || modelUpper.contains("GT-I9506") || modelUpper.contains("SHV-E300") || modelUpper.contains("SHV-E330")
            || modelUpper.contains("SGH-I337") || modelUpper.contains("SGH-I537") || modelUpper.contains("SGH-M919") || modelUpper.contains("SCH-I545") || modelUpper.contains("SPH-L720") || modelUpper.contains("SCH-R970") || modelUpper.contains("GT-I9502") || modelUpper.contains("GT-I9508")
            || modelUpper.contains("SCH-I959") || modelUpper.contains("SGH-N045") || modelUpper.contains("SC-04E"));
    /**
     * This is a substring match, so any model containing the token also qualifies, including
     * regional suffixes. It feeds the category 0 list in modelCategory.
	 * Excluded when the manufacturer equals "Samsung" ignoring case and the model contains
	 * "SM-G900" anywhere. Because this is a substring test, it catches variants such as "SM-G900F"
	 * and "SM-G900V" without listing each one. Unlike equalsIgnoreCase, contains is
	 * case-sensitive, so this relies on the case of modelUpper matching the uppercase pattern.
	 */
    private static final boolean isSamsungSmG900 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G900");
    /**
     * Read only by getSampleRate2, where a match gives frequency 3000.
     */
    private static final boolean isGalaxyS6 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G920");
    /**
     * Any one of the three model substrings is enough, but only with a Samsung manufacturer
     * string.
     * Also a substring match, on any of three model tokens. When true, the device skips the
     * fallback branch in modelCategory and gets category 1.
     * These tablet checks use contains() rather than whole-string equality, so a model string with
     * extra text around the code, such as a carrier suffix, still matches. Both the manufacturer
     * and the model must match.
     */
    private static final boolean isSamsungTabletA = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P7500") || modelUpper.contains("GT-P7510") || modelUpper.contains("SCH-I905"));
    /**
     * Read only by getSampleRate, where a match puts the device on the 4000 list.
     */
    private static final boolean isSamsungTabletB = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P3100") || modelUpper.contains("GT-P3110") || modelUpper.contains("GT-P3113") || modelUpper.contains("SCH-I705"));
    /**
     * Same shape as the check above: a Samsung manufacturer and any one of the four model
     * substrings.
	 * Same pattern as above: the manufacturer must be Samsung, and the model must contain one of
	 * four substrings. A non-Samsung device whose model happens to contain "GT-P5100" is not
	 * excluded by this flag. The substrings are compared case-sensitively against modelUpper.
	 */
    private static final boolean isSamsungGalaxyTab = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-P5100") || modelUpper.contains("GT-P5110") || modelUpper.contains("GT-P5113") || modelUpper.contains("SCH-I915"));
    /**
     * Each group flag is static final. It must be assigned exactly once before modelCategory can
     * run, and it only ever adds devices to the list that reads it.
     * These five group flags are static final, so each is fixed at class load. They are consulted
     * only in the 4000 branch, after the 2000 list has already been tried.
     */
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
    /**
     * This flag, excludeFlagG and denyListedAlt are consulted only in the 2000 branch. Because
     * that branch runs first, any of them being true yields 2000 even when a 4000 flag is also
     * true.
	 * Blank final, assigned once at class initialisation. When true, the device is excluded
	 * regardless of the literal model list.
	 */
    private static final boolean denyListed;
    /**
     * Substring match like denyListed above. It appears only in getSampleRate's 2000 list and in
     * checkModelCompatibility's list for 6.
     */
    private static final boolean excludeFlagG;
    /**
     * Unlike the two flags above it, this compares whole model strings ignoring case, so a model
     * code with any extra text does not match. It places the device in modelCategory's category 4
     * list, getSampleRate's 2000 list, getCodeForModel's 34 list and checkModelCompatibility's
     * list for 6.
     */
    private static final boolean denyListedAlt;
    /**
     * Whole-string match on four model codes with one manufacturer string. It is on
     * modelCategory's first list, so those four devices get category 0 before the fallback that
     * would give that manufacturer category 1. It also selects 25 in getPrimaryLevel and 6 in
     * checkModelCompatibility.
     */
    private static final boolean excludedFamilyM;

    static {
        if (manufacturerUpper.equalsIgnoreCase("Samsung") && !modelUpper.contains("GT-N8000") && !modelUpper.contains("GT-N8010")) {
            modelUpper.contains("GT-N8020");
        }
        // Static initialisation runs in text order, so these assignments see manufacturerUpper and
        // modelUpper already set, and each blank final must be assigned exactly once in this
        // block. deviceGroupFlag59 is read only by getAudioSource, where a match gives bufferSize
        // 1.
        deviceGroupFlag59 = manufacturerUpper.equalsIgnoreCase("Samsung") && (modelUpper.contains("GT-N7100") || modelUpper.contains("GT-N7102") || modelUpper.contains("GT-N7105") || modelUpper.contains("GT-N7108") || modelUpper.contains("SCH-I605") || modelUpper.contains("SCH-R950")
                || modelUpper.contains("SGH-I317") || modelUpper.contains("SGH-T889") || modelUpper.contains("SPH-L900") || modelUpper.contains("SCH-N719") || modelUpper.contains("SGH-N025") || modelUpper.contains("SC-02E") || modelUpper.contains("SHV-E250"));
        // This short pattern matches any model string containing it, including longer codes that
        // embed it. The flag reaches four lookups: 3000 in getSampleRate2, category 0 in
        // modelCategory, 4000 in getSampleRate and 6 in checkModelCompatibility.
        deviceGroupFlag60 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("N900");
        // deviceGroupFlag61 is absent from modelCategory's lists and is only tested in its
        // fallback, where it gives 0. It also selects 3000 in getSampleRate2, 25 in
        // getSecondaryLevel, 4000 in getSampleRate and 6 in checkModelCompatibility.
        deviceGroupFlag61 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N910");
        // deviceGroupFlag62 is the only flag on modelCategory's category 6 list; it also puts the
        // device in getPrimaryLevel's 50 group and the 3000 and 4000 lists. It is not in
        // checkModelCompatibility, so such a device keeps channel 1.
        deviceGroupFlag62 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G928");
        // deviceGroupFlag63 and deviceGroupFlag64 share the same uses: 3000 in getSampleRate2, the
        // 25 group of getSecondaryLevel, 4000 in getSampleRate and 6 in checkModelCompatibility.
        deviceGroupFlag63 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G930");
        deviceGroupFlag64 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G935");
        // Flags 65 to 69 each select 3000 in getSampleRate2, 50 in getPrimaryLevel and 6 in
        // checkModelCompatibility. None is on getSampleRate's lists or modelCategory's lists, so
        // those devices take getSampleRate's default and the fallback category.
        deviceGroupFlag65 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G950");
        deviceGroupFlag66 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G955");
        deviceGroupFlag67 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-N950");
        deviceGroupFlag68 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G960");
        deviceGroupFlag69 = manufacturerUpper.equalsIgnoreCase("Samsung") && modelUpper.contains("SM-G965");
        // Besides the 2000 list, denyListed also gives 3000 in getSampleRate2, category 0 in
        // modelCategory, 34 in getCodeForModel and 6 in checkModelCompatibility.
        denyListed = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.contains("C6902") || modelUpper.contains("L39") || modelUpper.contains("C6906") || modelUpper.contains("C6903") || modelUpper.contains("C6943") || modelUpper.contains("SO-01F"));
        excludeFlagG = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.contains("L50T") || modelUpper.contains("D6502") || modelUpper.contains("D6503") || modelUpper.contains("D6543") || modelUpper.contains("SO-03F"));
        denyListedAlt = manufacturerUpper.equalsIgnoreCase("Sony") && (modelUpper.equalsIgnoreCase("C6802") || modelUpper.equalsIgnoreCase("XL39h") || modelUpper.equalsIgnoreCase("C6806") || modelUpper.equalsIgnoreCase("C6833") || modelUpper.equalsIgnoreCase("C6843"));
        excludedFamilyM = manufacturerUpper.equalsIgnoreCase("motorola") && (modelUpper.equalsIgnoreCase("XT1063") || modelUpper.equalsIgnoreCase("XT1064") || modelUpper.equalsIgnoreCase("XT1068") || modelUpper.equalsIgnoreCase("XT1069"));
        // Fills SEED_BYTES with 1, 2, up to 254. The byte cast keeps values up to 127 positive and
        // stores 128 to 254 as negative bytes; for example 200 is stored as -56. waitForReply
        // sends this whole array as its probe.
        for (int i = 0; i < SEED_BYTES.length; i++) {
            SEED_BYTES[i] = (byte) (i + 1);
        }
        // getDefaultMode reads disabled, which is declared and initialised earlier in the text, so
        // it sees its false value here.
        configIndex = getDefaultMode();
    }

	/**
	 * Always returns false; loadSettings and runAutoDetect use it as the table value for busy2,
	 * and the baseline of the full search also sets busy2 false.
	 */
	private static boolean isUnsupported() {
		return false;
	}

	/**
	 * Replays captured samples through a decoder built with trial settings and reports whether
	 * every frame it yields passes its one-byte check. Each sample goes to processSample; when
	 * that returns true the decoded bytes are taken, and frames that are empty or start with 'N'
	 * are skipped. With no frame kept the answer is false. Otherwise each kept frame must have
	 * Crc.compute of all but its last byte equal to that last byte. runAutoDetect uses this to
	 * test three decoder variants against one recording without probing the device again.
	 */
	static boolean verifyChecksums(DecoderConfig entry, short[] keys) {
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (int i = 0; i < keys.length; i++) {
			if (entry.processSample(keys[i])) {
				byte[] data = entry.getDecodedBytes();
				// Empty frames and frames starting with 'N' are left out, so they neither count as
				// a match nor fail the check.
				if (data.length != 0 && data[0] != 'N') {
					blocks.add(data);
				}
			}
		}
		// A recording that yields no usable frame fails the test rather than passing with nothing
		// checked.
		if (blocks.size() == 0) {
			return false;
		}
		// Every kept frame must pass; the first mismatch returns false without checking the rest.
		for (int i = 0; i < blocks.size(); i++) {
			byte[] full = blocks.get(i);
			// payload is the frame without its last byte; for a 5-byte frame it holds bytes 0 to
			// 3, and full[4] is compared with the computed check value.
			byte[] payload = new byte[full.length - 1];
			System.arraycopy(full, 0, payload, 0, payload.length);
			// the last byte of each block holds the checksum of the bytes before it
			if (Crc.compute(payload) != full[payload.length]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Marks the search as cancelled, then releases any thread blocked in waitForResult or
	 * waitForReply with a false result, so the running probe fails at once and runAutoDetect
	 * reaches its next cancelled check.
	 */
	static void cancelWait() {
		cancelled = true;
		notifyResult(false);
	}

	/**
	 * Installs a profile string of the kind produced at the end of runAutoDetect. The hex input is
	 * decrypted with a 24-byte key, its first 16 hex digits are dropped, the trailing padding is
	 * stripped, and the rest is decoded to text and split on commas. A decrypt or parse failure, a
	 * padding count above 8, a flag other than 0 or 1, or fewer than 11 fields reports
	 * INPUT_INVALID and returns with no setting, configKey or configLoaded changed.
	 */
	static void applyConfig(String data) {
		String raw = "";
		// the 24-byte decryption key is assembled from three masked 8-byte parts
		byte[] keyBytes = new byte[24];
		// Each key byte is the XOR of two same-index bytes from arrays held in other classes; the
		// three groups of eight fill bytes 0 to 7, 8 to 15 and 16 to 23.
		keyBytes[0] = (byte) (CryptoUtil.DEFAULT_KEY[0] ^ XOR_KEY[0]);
		keyBytes[1] = (byte) (CryptoUtil.DEFAULT_KEY[1] ^ XOR_KEY[1]);
		keyBytes[2] = (byte) (CryptoUtil.DEFAULT_KEY[2] ^ XOR_KEY[2]);
		keyBytes[3] = (byte) (CryptoUtil.DEFAULT_KEY[3] ^ XOR_KEY[3]);
		keyBytes[4] = (byte) (CryptoUtil.DEFAULT_KEY[4] ^ XOR_KEY[4]);
		keyBytes[5] = (byte) (CryptoUtil.DEFAULT_KEY[5] ^ XOR_KEY[5]);
		keyBytes[6] = (byte) (CryptoUtil.DEFAULT_KEY[6] ^ XOR_KEY[6]);
		keyBytes[7] = (byte) (CryptoUtil.DEFAULT_KEY[7] ^ XOR_KEY[7]);
		keyBytes[8] = (byte) (KeyBlock.KEY_PART_TWO[0] ^ KeyTableB.table[0]);
		keyBytes[9] = (byte) (KeyBlock.KEY_PART_TWO[1] ^ KeyTableB.table[1]);
		keyBytes[10] = (byte) (KeyBlock.KEY_PART_TWO[2] ^ KeyTableB.table[2]);
		keyBytes[11] = (byte) (KeyBlock.KEY_PART_TWO[3] ^ KeyTableB.table[3]);
		keyBytes[12] = (byte) (KeyBlock.KEY_PART_TWO[4] ^ KeyTableB.table[4]);
		keyBytes[13] = (byte) (KeyBlock.KEY_PART_TWO[5] ^ KeyTableB.table[5]);
		keyBytes[14] = (byte) (KeyBlock.KEY_PART_TWO[6] ^ KeyTableB.table[6]);
		keyBytes[15] = (byte) (KeyBlock.KEY_PART_TWO[7] ^ KeyTableB.table[7]);
		keyBytes[16] = (byte) (DefaultKeyBlock.part[0] ^ Command.payload[0]);
		keyBytes[17] = (byte) (DefaultKeyBlock.part[1] ^ Command.payload[1]);
		keyBytes[18] = (byte) (DefaultKeyBlock.part[2] ^ Command.payload[2]);
		keyBytes[19] = (byte) (DefaultKeyBlock.part[3] ^ Command.payload[3]);
		keyBytes[20] = (byte) (DefaultKeyBlock.part[4] ^ Command.payload[4]);
		keyBytes[21] = (byte) (DefaultKeyBlock.part[5] ^ Command.payload[5]);
		keyBytes[22] = (byte) (DefaultKeyBlock.part[6] ^ Command.payload[6]);
		keyBytes[23] = (byte) (DefaultKeyBlock.part[7] ^ Command.payload[7]);
		try {
			// substring(16) removes the first 16 hex digits, which hold the 8 bytes that
			// runAutoDetect fills from SecureRandom and puts in front of the settings text before
			// encrypting.
			String decrypted = CryptoUtil.decryptFromHex(data, HexUtil.toHex(keyBytes)).substring(16);
			// the last two digits give the number of padding bytes to strip
			int padLength = Integer.parseInt(decrypted.substring(decrypted.length() - 2, decrypted.length()));
			// runAutoDetect writes padding counts from 1 to 8, so a larger count rejects the
			// string. Example: plaintext hex ending in 04040404 gives padLength 4, and the next
			// step removes 4 × 2 = 8 hex digits.
			if (padLength > 8) {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			decrypted = decrypted.substring(0, decrypted.length() - padLength * 2);
			// The remaining hex is turned into bytes and then into text with the platform default
			// charset.
			raw = new String(HexUtil.fromHex(decrypted));
		} catch (Exception e) {
			// Any exception from decryption, hex decoding or reading the padding digits lands
			// here, so a wrong key or corrupted input is reported the same way as a bad padding
			// count.
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// The field order mirrors the text runAutoDetect builds: busy flag, attempt, audioEnabled
		// flag, channel, bufferLength, delay, frequency, bufferSize, channelId, decoder mode name,
		// retryCount.
		String[] parts = raw.split(",");
		// Fewer than 11 fields rejects the profile; more are accepted and ignored, which lets the
		// manufacturer, model, release and version fields that the writer appends pass through.
		if (parts.length < 11) {
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// Values are parsed into locals first, so a failure part way through leaves both the live
		// settings and their saved twins untouched. newConnected is never changed from false in
		// this method.
		boolean newConnected = false, newBusy = false, newAudioEnabled = false;
		int newAttempt = 0, newChannel = 0, newBufferLength = 0, newDelay = 0, newBufferSize = 0, newChannelId = 0,
				newRetryCount = 0;
		double newFrequency = 0;
		DecoderConfig.DisplayMode newOutputSink = null;
		try {
			int firstFlag = Integer.parseInt(parts[0]);
			// Only 0 and 1 are accepted for the two flag fields; any other number rejects the
			// whole profile.
			if (firstFlag == 0) {
				newBusy = false;
			} else if (firstFlag == 1) {
				newBusy = true;
			} else {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			// The plain integer fields take any value parseInt accepts, including negative ones;
			// only text that is not a number rejects them.
			newAttempt = Integer.parseInt(parts[1]);
			int secondFlag = Integer.parseInt(parts[2]);
			if (secondFlag == 0) {
				newAudioEnabled = false;
			} else if (secondFlag == 1) {
				newAudioEnabled = true;
			} else {
				connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
				return;
			}
			newChannel = Integer.parseInt(parts[3]);
			newBufferLength = Integer.parseInt(parts[4]);
			newDelay = Integer.parseInt(parts[5]);
			// Parsed as a double because the writer appends frequency as a double, for example
			// 3000.0.
			newFrequency = Double.parseDouble(parts[6]);
			newBufferSize = Integer.parseInt(parts[7]);
			newChannelId = Integer.parseInt(parts[8]);
			// Mode names are compared exactly, case included, with the enum names the writer
			// emits; an unknown name falls back to NORMAL instead of rejecting the profile.
			if (parts[9].equals("NORMAL")) {
				newOutputSink = DecoderConfig.DisplayMode.NORMAL;
			} else if (parts[9].equals("DiffNew2K")) {
				newOutputSink = DecoderConfig.DisplayMode.DiffNew2K;
			} else if (parts[9].equals("DiffNew4K")) {
				newOutputSink = DecoderConfig.DisplayMode.DiffNew4K;
			} else {
				newOutputSink = DecoderConfig.DisplayMode.NORMAL;
			}
			newRetryCount = Integer.parseInt(parts[10]);
		} catch (Exception e) {
			connectionState.reportError(EmvSwipeTypes.ErrorCode.INPUT_INVALID, "");
			return;
		}
		// Each value goes to its saved twin and its live field, so a later loadSettings(false)
		// restores the same profile.
		savedBusy = newBusy;
		busy2 = newBusy;
		sampleRate = newFrequency;
		frequency = newFrequency;
		frameCount = newBufferSize;
		bufferSize = newBufferSize;
		bitRate = newAttempt;
		attempt = newAttempt;
		muted = newConnected;
		connected = newConnected;
		attempts = newBufferLength;
		bufferLength = newBufferLength;
		maxAttempts = newDelay;
		delay = newDelay;
		savedDuration = newChannelId;
		channelId = newChannelId;
		savedReversed = newAudioEnabled;
		audioEnabled = newAudioEnabled;
		inputSink = newOutputSink;
		outputSink = newOutputSink;
		readOffset = newRetryCount;
		retryCount = newRetryCount;
		savedChannel = newChannel;
		channel = newChannel;
		// With no session active the new settings are applied to the hardware at once, in the same
		// order storeSettings uses; with a session active only the fields change here.
		if (!EmvSwipeController.sessionActive) {
			adjustVolume();
			runPendingTask();
			selectMode();
			prepareDevice();
			releaseDevice();
		}
		// configKey and configLoaded are set only after every field holds the new profile.
		configKey = data;
		configLoaded = true;
	}

	/**
	 * Writes the twelve live settings, leaving their saved twins alone, then applies them: music
	 * volume from attempt, audio track reset, audioMode from audioEnabled and channelId, decoder
	 * initialisation, and a receiver stop and restart, each of the last two with 200 ms pauses.
	 * The parameters share the fields' names, so the class prefix is what makes each assignment
	 * reach the static field. runAutoDetect calls it to roll back to the settings taken at its
	 * start and once to apply its search baseline.
	 */
	private static void storeSettings(boolean busy2, double frequency, int bufferSize, int attempt, boolean connected,
			int bufferLength, int delay, int channelId, boolean audioEnabled, DecoderConfig.DisplayMode outputSink,
			int retryCount, int channel) {
		DeviceQuirks.busy2 = busy2;
		DeviceQuirks.frequency = frequency;
		DeviceQuirks.bufferSize = bufferSize;
		DeviceQuirks.attempt = attempt;
		DeviceQuirks.connected = connected;
		DeviceQuirks.bufferLength = bufferLength;
		DeviceQuirks.delay = delay;
		DeviceQuirks.channelId = channelId;
		DeviceQuirks.audioEnabled = audioEnabled;
		DeviceQuirks.outputSink = outputSink;
		DeviceQuirks.retryCount = retryCount;
		DeviceQuirks.channel = channel;
		// The hardware steps run only after all twelve fields are written, so each step sees the
		// complete new set.
		adjustVolume();
		runPendingTask();
		selectMode();
		prepareDevice();
		releaseDevice();
	}

	/**
	 * Starts one polling request and blocks until notifyResult or cancelWait answers it.
	 * resultReady is cleared under the lock before the request starts, so an answer that arrives
	 * quickly is still seen. If startPolling refuses, false is returned at once without waiting.
	 * An error flagged by callbackHandler during the wait sets aborted. An interrupt only prints
	 * its trace and leaves the wait, and the method then returns whatever lastResult holds.
	 */
	static boolean waitForResult() {
		// Cleared before the request so the check after the wait reflects only this probe.
		callbackHandler.errorDetected = false;
		synchronized (lock) {
			resultReady = false;
		}
		if (!connectionState.startPolling()) {
			return false;
		}
		synchronized (lock) {
			try {
				// The loop re-checks resultReady after each wakeup, so a wakeup without a matching
				// notifyResult keeps waiting.
				while (!resultReady) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// errorDetected is read after waking; when callbackHandler set it during this probe,
		// aborted stops the detection scan from starting another volume pass.
		if (callbackHandler.errorDetected) {
			aborted = true;
		}
		return lastResult;
	}

	/**
	 * Same handshake as waitForResult, but the request is connectionState.sendData with the
	 * 254-byte SEED_BYTES array. runProbeSequence uses it when responseBuffer compares at or above
	 * 07 0C 64.
	 */
	static boolean waitForReply() {
		callbackHandler.errorDetected = false;
		synchronized (lock) {
			resultReady = false;
		}
		// sendData returning false means the request was not started, so the method returns false
		// without waiting.
		if (!connectionState.sendData(SEED_BYTES)) {
			return false;
		}
		synchronized (lock) {
			try {
				while (!resultReady) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (callbackHandler.errorDetected) {
			aborted = true;
		}
		return lastResult;
	}

	// devices older than version 07 0C 64 are probed by polling, newer ones by sending SEED_BYTES
	static boolean runProbeSequence() {
		// A null responseBuffer means nothing is known about the device yet, so one poll comes
		// first; after it responseBuffer is compared again, and a buffer that is still null counts
		// as below the threshold. That gives either five polls in all, or one poll followed by
		// five replies. Any single failed probe returns false at once, so a pass needs every probe
		// in the chosen sequence to succeed.
		byte[] version = EmvSwipeController.responseBuffer;
		if (version == null) {
			if (waitForResult()) {
				if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.fromHex("070C64")) < 0) {
					for (int i = 0; i < 4; i++) {
						if (!waitForResult()) {
							return false;
						}
					}
					return true;
				}
				// A device at or above the threshold gets five replies after the first poll.
				for (int i = 0; i < 5; i++) {
					if (!waitForReply()) {
						return false;
					}
				}
				return true;
			}
			return false;
		}
		// With a known buffer, five probes of one kind run back to back, and compareBytes decides
		// the kind on every call, so a responseBuffer updated between calls can switch it.
		if (compareBytes(version, HexUtil.fromHex("070C64")) < 0) {
			for (int i = 0; i < 5; i++) {
				if (!waitForResult()) {
					return false;
				}
			}
			return true;
		}
		for (int i = 0; i < 5; i++) {
			if (!waitForReply()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Called by the side that receives a probe's answer: stores the outcome, sets resultReady
	 * under the lock and wakes one thread waiting on it.
	 */
	static void notifyResult(boolean success) {
		lastResult = success;
		synchronized (lock) {
			resultReady = true;
			lock.notify();
		}
	}

	private static void adjustVolume() {
		// The AudioManager is looked up from the stored context on every call.
		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to its maximum minus attempt, with flags 0 so no volume panel is
		// shown. Example: a maximum of 15 and attempt 4 give 11. attempt comes from modelCategory,
		// a profile, or the 0, 2 and 4 steps of the detection and phase scans.
		mgr.setStreamVolume(AudioManager.STREAM_MUSIC, mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - attempt, 0);
	}

	private static void runPendingTask() {
		// Only resets the output audio track; runAutoDetect calls it before storeSettings when it
		// seeds the search baseline.
		controller.resetAudioTrack();
	}

	/**
	 * Maps audioEnabled and channelId to audioMode: channelId 2000 gives 2, 4000 gives 0, any
	 * other value gives 16, and audioEnabled true adds 1 to each, giving 3, 1 and 17. Example:
	 * channelId 7350 with audioEnabled false gives 16. loadSettings repeats this table, so the two
	 * must change together.
	 */
	private static void selectMode() {
		if (audioEnabled) {
			if (channelId == 2000) {
				audioMode = (byte) 3;
			} else if (channelId == 4000) {
				audioMode = (byte) 1;
			} else {
				audioMode = (byte) 17;
			}
		} else {
			if (channelId == 2000) {
				audioMode = (byte) 2;
			} else if (channelId == 4000) {
				audioMode = (byte) 0;
			} else {
				audioMode = (byte) 16;
			}
		}
	}

	private static void prepareDevice() {
		// Reinitialises the decoder in callbackHandler, then waits 200 ms; every call blocks the
		// calling thread for at least that long.
		callbackHandler.initDecoder();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private static void releaseDevice() {
		// Stops the receiver, waits 200 ms, then starts it again unless a swipe is active, waiting
		// another 200 ms after the start. An exception from start is ignored. With swipeActive set
		// the receiver stays stopped after this call.
		callbackHandler.stop();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if (!EmvSwipeController.swipeActive) {
			try {
				callbackHandler.start();
			} catch (Exception e) {
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Live settings start here. Each has a saved twin further down that is written together with
	 * it when a profile is installed or a full search ends. busy2 is filled by isUnsupported,
	 * which always gives false.
	 */
	static boolean busy2 = false;

	/**
	 * Filled by getSampleRate2 with 3000 or 11025; loadSettings forces 3000 on devices whose
	 * responseBuffer is null or below 07 09 63, and the phase search may set 11025.
	 */
	static double frequency = 0;

	/**
	 * Filled by getAudioSource with 0 or 1; the phase search tries the same two values.
	 */
	static int bufferSize = 0;

	/**
	 * Filled by modelCategory; adjustVolume subtracts it from the maximum music volume, and the
	 * search steps it through 0, 2 and 4.
	 */
	static int attempt = 0;

	/**
	 * Filled by isSpecialModel; the search baseline sets it false and nothing in the search
	 * changes it.
	 */
	static boolean connected = false;

	/**
	 * Filled by getPrimaryLevel with 16, 25, 50, 75 or 100; the level search only tries values
	 * from GAIN_LEVELS.
	 */
	static int bufferLength = 0;

	/**
	 * Filled by getSecondaryLevel with 1, 25, 50, 75 or 100; the level search only tries values
	 * from LEVEL_STEPS.
	 */
	static int delay = 0;

	/**
	 * Filled by getSampleRate with 2000, 4000 or 7350; it picks audioMode with audioEnabled and is
	 * passed to DecoderConfig in the decoder trials.
	 */
	static int channelId = 0;

	/**
	 * Filled by isLegacyDevice; when true, selectMode picks the odd audioMode codes 1, 3 or 17.
	 */
	static boolean audioEnabled = false;

	/**
	 * Filled by getModelMode with NORMAL or DiffNew4K; the search can also choose DiffNew2K.
	 */
	static DecoderConfig.DisplayMode outputSink;

	/**
	 * Filled by getCodeForModel with 0, 32, 34 or 46; the search only tries 0 and 34.
	 */
	static int retryCount = 0;

	/**
	 * Filled by checkModelCompatibility with 1 or 6, the same two values CHANNEL_IDS holds.
	 */
	static int channel = 0;

	/**
	 * Fills the twelve live settings and audioMode without touching the hardware. With a profile
	 * loaded and force false it copies the saved twins; otherwise, or with force true, it runs
	 * each model lookup. Then, for a device whose responseBuffer is null or below 07 09 63,
	 * frequency is forced to 3000 and channelId is capped at 4000, unless the model is one of
	 * three named exceptions.
	 */
	static void loadSettings(boolean force) {

		// A running search owns the live settings, so the reload is skipped entirely, including
		// the audioMode step at the end.
		if (busy) {
			return;
		}
		if (configLoaded && !force) {
			busy2 = savedBusy;
			frequency = sampleRate;
			bufferSize = frameCount;
			attempt = bitRate;
			connected = muted;
			bufferLength = attempts;
			delay = maxAttempts;
			channelId = savedDuration;
			audioEnabled = savedReversed;
			outputSink = inputSink;
			retryCount = readOffset;
			channel = savedChannel;
		} else {
			busy2 = isUnsupported();
			frequency = getSampleRate2();
			bufferSize = getAudioSource();
			attempt = modelCategory();
			connected = isSpecialModel();
			bufferLength = getPrimaryLevel();
			delay = getSecondaryLevel();
			channelId = getSampleRate();
			audioEnabled = isLegacyDevice();
			outputSink = getModelMode();
			retryCount = getCodeForModel();
			channel = checkModelCompatibility();
		}
		// Because compareBytes returns -1 for a null buffer, a device that has not answered a
		// probe yet also takes this branch.
		if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.fromHex("070963")) < 0
				&& !Build.MODEL.equalsIgnoreCase("Coolpad8720Q") && !Build.MODEL.equalsIgnoreCase("8720")
				&& !Build.MODEL.equalsIgnoreCase("GN9000")) {
			// Example: a table channelId of 7350 on such a device becomes 4000, while 2000 and
			// 4000 are kept as they are; frequency 11025 from a profile becomes 3000.
			frequency = 3000;
			if (channelId > 4000) {
				channelId = 4000;
			}
		}
		// Same table as selectMode, run after the adjustment above so audioMode matches the final
		// channelId.
		if (audioEnabled) {
			if (channelId == 2000) {
				audioMode = (byte) 3;
			} else if (channelId == 4000) {
				audioMode = (byte) 1;
			} else {
				audioMode = (byte) 17;
			}
		} else {
			if (channelId == 2000) {
				audioMode = (byte) 2;
			} else if (channelId == 4000) {
				audioMode = (byte) 0;
			} else {
				audioMode = (byte) 16;
			}
		}
	}

	/**
	 * Compares unsigned bytes from index 0 and returns at the first difference: 1 if a's byte is
	 * larger, -1 if smaller, and 0 if all of a's bytes match. Masking with 0xFF ranks 0x80 above
	 * 0x7F, which a signed comparison would reverse. A null a counts as smaller than anything. The
	 * loop is bounded by a's length only, so b must be at least as long as a. Example: 07 0A 00
	 * against 07 0C 64 stops at index 1 and returns -1.
	 */
	private static int compareBytes(byte[] a, byte[] b) {
		if (a == null) {
			return -1;
		}
		for (int i = 0; i < a.length; i++) {
			if ((a[i] & 0xFF) > (b[i] & 0xFF)) {
				return 1;
			} else if ((a[i] & 0xFF) < (b[i] & 0xFF)) {
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Saved twins of the live settings, paired by the assignments in applyConfig and
	 * runAutoDetect: sampleRate for frequency, frameCount for bufferSize, bitRate for attempt,
	 * muted for connected, attempts for bufferLength, maxAttempts for delay, savedDuration for
	 * channelId, savedReversed for audioEnabled, inputSink for outputSink, readOffset for
	 * retryCount, savedChannel for channel and savedBusy for busy2. loadSettings(false) copies
	 * them back while configLoaded is set.
	 */
	static double sampleRate;
	static int frameCount;
	static int bitRate;
	static boolean muted;
	static int attempts;
	static boolean savedBusy;
	static DecoderConfig.DisplayMode inputSink;
	static int readOffset;
	static int maxAttempts;
	static int savedDuration;
	static boolean savedReversed;
	static int savedChannel;

    /**
     * Searches for working settings on the calling thread, which blocks through many probes and
     * pauses, reporting progress as a percentage of a step total fixed at the start. Stages: reset
     * to table values and run four volume-boost probes; apply a baseline and scan volume,
     * audioEnabled and channel, with decoder trials when isSony; search delay and bufferLength; on
     * devices at or above 07 09 63 search frequency and bufferSize; then choose channelId 4000,
     * 2000 or 7350. A failure or cancel restores the entry settings; success encrypts the result
     * into configKey.
     */
    static void runAutoDetect() {
        int setupSteps = 4;
        // ceil(2.5) is 3, so a plain device gets detectSteps 6, levelSteps 12 and phaseSteps 6,
        // giving levelStart 10, phaseStep 22, decoderStep 28 and totalSteps 30. With isSony
        // detectSteps becomes 24, giving a total of 48; with isLegacyVendor it becomes 12, giving
        // 36.
        int detectSteps = (int) Math.ceil(2.5) * CHANNEL_IDS.length;
        int levelSteps = GAIN_LEVELS.length * 3;
        Math.ceil(2.5);
        int phaseCount = PHASE_OPTIONS.length;
        if (isSony) {
            // With isSony each channel trial counts four steps, one for the live probe and three
            // for the decoder trials, hence the factor 4 in place of 1.
            detectSteps = (int) Math.ceil(2.5) * CHANNEL_IDS.length * 4;
        } else if (isLegacyVendor) {
            // isLegacyVendor doubles the count because the scan then tries both audioEnabled
            // values for every channel.
            detectSteps = (int) Math.ceil(2.5) * BOOLEAN_OPTIONS.length * CHANNEL_IDS.length;
        }
        int phaseSteps = (int) Math.ceil(2.5) * PHASE_OPTIONS.length;
        int levelStart = setupSteps + detectSteps;
        int phaseStep = levelStart + levelSteps;
        int decoderStep = phaseStep + phaseSteps;
        // The extra 2 covers the decoder-stage reports at decoderStep and decoderStep + 1; the
        // final report, totalSteps itself, gives exactly 100.
        double totalSteps = decoderStep + 2;
        // Every report is the step number times 100 divided by totalSteps; with a total of 30,
        // step 4 reports about 13.3.
        connectionState.reportAutoConfigProgress(0 * 100.0 / totalSteps);
        // cancelled is reset here, so a cancelWait that ran before this line does not stop the new
        // search.
        cancelled = false;
        busy = true;
        aborted = false;
        // Settings in effect before detection, restored when it is interrupted or fails
        boolean oldRecording = busy2;
        double oldSampleRate = frequency;
        int oldBufferSize = bufferSize;
        int oldAttempt = attempt;
        boolean oldMuted = connected;
        int oldBufferLength = bufferLength;
        int oldDelay = delay;
        int oldChannelId = channelId;
        boolean oldAudioEnabled = audioEnabled;
        DecoderConfig.DisplayMode oldOutputSink = outputSink;
        int oldRetryCount = retryCount;
        int oldChannel = channel;
        // With a profile loaded, the live settings are first replaced by the table values and
        // applied, so the quick probes below test the table defaults; configLoaded stays set until
        // a new profile is produced.
        if (configLoaded) {
            busy2 = isUnsupported();
            frequency = getSampleRate2();
            bufferSize = getAudioSource();
            attempt = modelCategory();
            connected = isSpecialModel();
            bufferLength = getPrimaryLevel();
            delay = getSecondaryLevel();
            channelId = getSampleRate();
            audioEnabled = isLegacyDevice();
            outputSink = getModelMode();
            retryCount = getCodeForModel();
            channel = checkModelCompatibility();
            runPendingTask();
            adjustVolume();
            selectMode();
            prepareDevice();
            releaseDevice();
        }
        // First cancel check; every later one clears busy and reports INTERRUPTED, and all but the
        // two inside the channel loop also restore the entry settings with storeSettings.
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // Four quick probes with the current settings that vary only the volume boost: reset,
        // toggled, unchanged, toggled again. Any success ends the search at once, keeping the
        // current settings and clearing configKey; the completion report passes true and no
        // string.
        controller.resetVolumeBoost();
        if (runProbeSequence()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // Progress steps 1 to 3 fall between the quick probes; step 4 opens the detection scan,
        // matching setupSteps.
        connectionState.reportAutoConfigProgress(1 * 100.0 / totalSteps);
        controller.toggleVolumeBoost();
        if (runProbeSequence()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(2 * 100.0 / totalSteps);
        // This third probe keeps the boost state of the second one without toggling it.
        if (runProbeSequence()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(3 * 100.0 / totalSteps);
        controller.toggleVolumeBoost();
        if (runProbeSequence()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // The boost is reset so the full search starts from the same boost state the first quick
        // probe used.
        controller.resetVolumeBoost();
        int detectStep = 4;
        connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
        // Baseline for the scan: frequency 3000, bufferLength and delay 100, channelId 2000,
        // channel 1, decoder mode NORMAL, and every other setting zero or false. storeSettings
        // then applies it to the hardware.
        busy2 = false;
        frequency = 3000.0;
        bufferSize = 0;
        attempt = 0;
        connected = false;
        bufferLength = 100;
        delay = 100;
        channelId = 2000;
        audioEnabled = false;
        outputSink = DecoderConfig.DisplayMode.NORMAL;
        retryCount = 0;
        channel = 1;
        runPendingTask();
        storeSettings(busy2, frequency, bufferSize, attempt, connected, bufferLength, delay, channelId, audioEnabled,
                outputSink, retryCount, channel);
        // phoneSupported records whether any trial in the scan passed; only then does the search
        // go on to the level stage.
        boolean phoneSupported = false;
        detection:
        while (attempt < 5 && !aborted) {
            adjustVolume();
            for (int boolIndex = 0; boolIndex < BOOLEAN_OPTIONS.length; boolIndex++) {
                // Index 0 (false) is always tried; index 1 (true) only when isLegacyVendor is set.
                if (boolIndex != 1 || isLegacyVendor) {
                    audioEnabled = BOOLEAN_OPTIONS[boolIndex];
                    // audioMode is recomputed because audioEnabled has just changed.
                    selectMode();
                    for (int channelIdx = 0; channelIdx < CHANNEL_IDS.length; channelIdx++) {
                        channel = CHANNEL_IDS[channelIdx];
                        // Each channel trial starts from a restarted receiver, then resets the
                        // decoder mode to NORMAL with retryCount 0 and reinitialises the decoder
                        // before probing.
                        releaseDevice();
                        if (cancelled) {
                            busy = false;
                            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                            return;
                        }
                        outputSink = DecoderConfig.DisplayMode.NORMAL;
                        retryCount = 0;
                        prepareDevice();
                        // Capture runs during the live probe, so that if it fails the recorded
                        // samples can be decoded again with other settings below.
                        callbackHandler.startCapture();
                        if (runProbeSequence()) {
                            phoneSupported = true;
                            callbackHandler.stopCapture();
                            // On success capture is stopped and its samples discarded; the
                            // labelled break leaves all three loops with the settings that passed.
                            break detection;
                        }
                        // The samples are kept for the isSony decoder trials below; on other
                        // devices they are not used.
                        short[] audioData = callbackHandler.stopCapture();
                        if (cancelled) {
                            busy = false;
                            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                            return;
                        }
                        // One progress step per channel trial on every device.
                        detectStep++;
                        connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                        // With isSony, the recording is decoded with three variants in turn:
                        // NORMAL with 34, DiffNew2K with 0, DiffNew2K with 34, each built with the
                        // current channelId and 44100. A variant whose frames all pass
                        // verifyChecksums is adopted and probed live; each variant counts one
                        // progress step whether it failed its checksum, failed the probe or was
                        // skipped.
                        if (isSony) {
                            // Try decoding the captured audio with alternative decoder settings
                            if (verifyChecksums(new DecoderConfig(DecoderConfig.SignalType.SILENCE, channelId, 44100,
                                    DecoderConfig.DisplayMode.NORMAL, null, 34), audioData)) {
                                // outputSink and retryCount are set to the pair that passed before
                                // prepareDevice reinitialises the decoder for the live probe.
                                outputSink = DecoderConfig.DisplayMode.NORMAL;
                                retryCount = 34;
                                prepareDevice();
                                if (runProbeSequence()) {
                                    phoneSupported = true;
                                    break detection;
                                }
                            }
                            detectStep++;
                            connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                            if (verifyChecksums(new DecoderConfig(DecoderConfig.SignalType.SILENCE, channelId, 44100,
                                    DecoderConfig.DisplayMode.DiffNew2K, null, 0), audioData)) {
                                outputSink = DecoderConfig.DisplayMode.DiffNew2K;
                                retryCount = 0;
                                prepareDevice();
                                if (runProbeSequence()) {
                                    phoneSupported = true;
                                    break detection;
                                }
                            }
                            detectStep++;
                            connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                            if (verifyChecksums(new DecoderConfig(DecoderConfig.SignalType.SILENCE, channelId, 44100,
                                    DecoderConfig.DisplayMode.DiffNew2K, null, 34), audioData)) {
                                outputSink = DecoderConfig.DisplayMode.DiffNew2K;
                                retryCount = 34;
                                prepareDevice();
                                if (runProbeSequence()) {
                                    phoneSupported = true;
                                    break detection;
                                }
                            }
                            detectStep++;
                            connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                            if (cancelled) {
                                busy = false;
                                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted,
                                        oldBufferLength, oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink,
                                        oldRetryCount, oldChannel);
                                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                                return;
                            }
                        }
                    }
                }
            }
            // Two volume steps down per pass; when attempt reaches 6 the condition attempt < 5
            // ends the scan after three passes.
            attempt += 2;
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        try {
            // One-second pause after the scan before its result is used.
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // No trial passed in any pass, so the entry settings are restored and PHONE_NOT_SUPPORTED
        // is reported.
        if (!phoneSupported) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        // Level search, up to three passes of four probes: delay over LEVEL_STEPS with
        // bufferLength 16; then bufferLength over GAIN_LEVELS with delay 1; then the index-matched
        // pairs (16, 1), (25, 25), (50, 50), (100, 100). The first passing combination ends the
        // search.
        connectionState.reportAutoConfigProgress(levelStart * 100.0 / totalSteps);
        boolean levelFound = false;
        // The first pass fixes bufferLength at 16 and walks delay through 1, 25, 50 and 100.
        bufferLength = GAIN_LEVELS[0];
        int levelStep = levelStart;
        // levelStep counts up from levelStart, one step per failed probe.
        for (int idx = 0; idx < LEVEL_STEPS.length; idx++) {
            delay = LEVEL_STEPS[idx];
            if (cancelled) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            if (runProbeSequence()) {
                levelFound = true;
                break;
            }
            if (cancelled) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            levelStep++;
            connectionState.reportAutoConfigProgress(levelStep * 100.0 / totalSteps);
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!levelFound) {
            // The second pass starts its progress at levelStart + 4, after the four steps the
            // first pass may have used.
            int gainStep = levelStart + LEVEL_STEPS.length;
            connectionState.reportAutoConfigProgress(gainStep * 100.0 / totalSteps);
            // The second pass fixes delay at 1 and walks bufferLength through 16, 25, 50 and 100;
            // its first probe repeats the first probe of pass one.
            delay = LEVEL_STEPS[0];
            for (int idx2 = 0; idx2 < GAIN_LEVELS.length; idx2++) {
                bufferLength = GAIN_LEVELS[idx2];
                if (cancelled) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (runProbeSequence()) {
                    levelFound = true;
                    break;
                }
                gainStep++;
                connectionState.reportAutoConfigProgress(gainStep * 100.0 / totalSteps);
                if (cancelled) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
            }
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!levelFound) {
            // The third pass starts at levelStart + 8, past both earlier passes, so the three
            // passes together fill the 12 levelSteps.
            int pairStep = levelStart + GAIN_LEVELS.length * 2;
            connectionState.reportAutoConfigProgress(pairStep * 100.0 / totalSteps);
            // Its first pair, (16, 1), is the same combination tried first in both earlier passes.
            for (int idx3 = 0; idx3 < LEVEL_STEPS.length; idx3++) {
                bufferLength = GAIN_LEVELS[idx3];
                delay = LEVEL_STEPS[idx3];
                if (cancelled) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (runProbeSequence()) {
                    levelFound = true;
                    break;
                }
                pairStep++;
                connectionState.reportAutoConfigProgress(pairStep * 100.0 / totalSteps);
                if (cancelled) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
            }
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // No level combination passed, so the search fails as unsupported with the entry settings
        // restored.
        if (!levelFound) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        // The phase search only runs for a responseBuffer at or above 07 09 63; below that
        // loadSettings forces frequency to 3000 anyway. It sets frequency to 11025 and, for
        // attempt 0, 2 and 4, tries bufferSize 0 and 1.
        if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.fromHex("070963")) >= 0) {
            connectionState.reportAutoConfigProgress(phaseStep * 100.0 / totalSteps);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean isPhaseDetected = false;
            frequency = 11025.0;
            // The volume chosen by the detection scan is kept so it can be put back if no phase
            // passes.
            int attemptBeforePhase = attempt;
            attempt = 0;
            phaseSearch:
            while (attempt < 5) {
                adjustVolume();
                for (int phaseIdx = 0; phaseIdx < PHASE_OPTIONS.length; phaseIdx++) {
                    bufferSize = PHASE_OPTIONS[phaseIdx];
                    // Each failed probe here advances phaseStep by one, six steps at most,
                    // matching phaseSteps.
                    if (runProbeSequence()) {
                        isPhaseDetected = true;
                        break phaseSearch;
                    }
                    if (cancelled) {
                        busy = false;
                        storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted,
                                oldBufferLength, oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink,
                                oldRetryCount, oldChannel);
                        connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                        return;
                    }
                    phaseStep++;
                    connectionState.reportAutoConfigProgress(phaseStep * 100.0 / totalSteps);
                }
                // attempt steps 0, 2 and 4 as in the detection scan; this loop has no aborted
                // check.
                attempt += 2;
            }
            // No phase passed: bufferSize returns to 0, frequency to 3000 and the scan's volume is
            // restored, and the search carries on rather than failing.
            if (!isPhaseDetected) {
                bufferSize = 0;
                frequency = 3000.0;
                attempt = attemptBeforePhase;
                adjustVolume();
            }
        }
        // Decoder stage: channelId 4000 is tried, with DiffNew2K upgraded to DiffNew4K to match.
        // If that probe fails the search drops back to 2000 and DiffNew2K without probing again.
        channelId = 4000;
        if (outputSink == DecoderConfig.DisplayMode.DiffNew2K) {
            outputSink = DecoderConfig.DisplayMode.DiffNew4K;
        }
        selectMode();
        prepareDevice();
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(decoderStep * 100.0 / totalSteps);
        // The 2000 fallback is applied to the hardware but not probed, so the search can end on it
        // untested.
        if (!runProbeSequence()) {
            if (outputSink == DecoderConfig.DisplayMode.DiffNew4K) {
                outputSink = DecoderConfig.DisplayMode.DiffNew2K;
            }
            channelId = 2000;
            selectMode();
            prepareDevice();
            if (cancelled) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            connectionState.reportAutoConfigProgress((decoderStep + 1) * 100.0 / totalSteps);
        } else {
            connectionState.reportAutoConfigProgress((decoderStep + 1) * 100.0 / totalSteps);
            // On devices at or above 07 09 63 that passed at 4000, channelId 7350 with NORMAL is
            // tried as well and kept only if it also passes.
            if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.fromHex("070963")) >= 0) {
                // The mode found so far is kept so the 7350 trial can be undone.
                DecoderConfig.DisplayMode oldDecodeMode = outputSink;
                outputSink = DecoderConfig.DisplayMode.NORMAL;
                channelId = 7350;
                prepareDevice();
                selectMode();
                if (cancelled) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                // If 7350 fails, channelId 4000 and the previous mode are restored and applied.
                if (!runProbeSequence()) {
                    outputSink = oldDecodeMode;
                    channelId = 4000;
                    selectMode();
                    prepareDevice();
                }
            }
        }
        if (cancelled) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // totalSteps * 100.0 / totalSteps reports exactly 100.
        connectionState.reportAutoConfigProgress(totalSteps * 100.0 / totalSteps);
        // Eight random bytes go in front of the settings text; applyConfig skips them by dropping
        // the first 16 hex digits after decrypting.
        byte[] contextChallenge = new byte[8];
        new SecureRandom().nextBytes(contextChallenge);
        // Settings are appended in the order applyConfig reads them, each followed by a comma,
        // then manufacturer, model, OS release and library version, which applyConfig ignores.
        // outputSink is appended by its enum name, which applyConfig matches exactly. Example
        // start: 0,4,0,1,16,1,11025.0,0,4000,NORMAL,0,
        String contextData = "" + (busy2 ? "1," : "0,");
        contextData = contextData + attempt + ",";
        contextData = contextData + (audioEnabled ? "1," : "0,");
        contextData = contextData + channel + ",";
        contextData = contextData + bufferLength + ",";
        contextData = contextData + delay + ",";
        contextData = contextData + frequency + ",";
        contextData = contextData + bufferSize + ",";
        contextData = contextData + channelId + ",";
        contextData = contextData + outputSink + ",";
        contextData = contextData + retryCount + ",";
        contextData = contextData + Build.MANUFACTURER + ",";
        contextData = contextData + Build.MODEL + ",";
        contextData = contextData + Build.VERSION.RELEASE + ",";
        contextData = contextData + "emvswipeapi-android-" + EmvSwipeController.getVersion() + ",";
        byte[] contextPayload = new byte[contextChallenge.length + contextData.length()];
        System.arraycopy(contextChallenge, 0, contextPayload, 0, contextChallenge.length);
        System.arraycopy(contextData.getBytes(), 0, contextPayload, contextChallenge.length, contextData.length());
        String contextHex = HexUtil.toHex(contextPayload);
        // The hex text is always even in length, so the remainder modulo 16 is 0 to 14 and the
        // count is 8 down to 1. Example: 8 + 100 bytes give 216 hex digits; 216 % 16 is 8, 8 / 2
        // is 4, so 04 is appended four times and the result, 224 digits, is a whole number of
        // 8-byte blocks. A length already on a block boundary gets a full block of 08.
        int paddingBytes = 8 - contextHex.length() % 16 / 2;
        for (int i = 0; i < paddingBytes; i++) {
            // Each padding byte is written as "0" followed by the count, the two hex digits of a
            // byte whose value is that count, which is the pair applyConfig reads back from the
            // end.
            contextHex = contextHex + "0" + paddingBytes;
        }
        // The encryption key is assembled from masked key parts
        byte[] key = new byte[24];
        // The encryption key is built the same way as in applyConfig: byte i of each group of
        // eight is the XOR of byte i of two arrays held in other classes.
        key[0] = (byte) (CryptoUtil.DEFAULT_KEY[0] ^ XOR_KEY[0]);
        key[1] = (byte) (CryptoUtil.DEFAULT_KEY[1] ^ XOR_KEY[1]);
        key[2] = (byte) (CryptoUtil.DEFAULT_KEY[2] ^ XOR_KEY[2]);
        key[3] = (byte) (CryptoUtil.DEFAULT_KEY[3] ^ XOR_KEY[3]);
        key[4] = (byte) (CryptoUtil.DEFAULT_KEY[4] ^ XOR_KEY[4]);
        key[5] = (byte) (CryptoUtil.DEFAULT_KEY[5] ^ XOR_KEY[5]);
        key[6] = (byte) (CryptoUtil.DEFAULT_KEY[6] ^ XOR_KEY[6]);
        key[7] = (byte) (CryptoUtil.DEFAULT_KEY[7] ^ XOR_KEY[7]);
        key[8] = (byte) (KeyBlock.data[0] ^ Command.data[0]);
        key[9] = (byte) (KeyBlock.data[1] ^ Command.data[1]);
        key[10] = (byte) (KeyBlock.data[2] ^ Command.data[2]);
        key[11] = (byte) (KeyBlock.data[3] ^ Command.data[3]);
        key[12] = (byte) (KeyBlock.data[4] ^ Command.data[4]);
        key[13] = (byte) (KeyBlock.data[5] ^ Command.data[5]);
        key[14] = (byte) (KeyBlock.data[6] ^ Command.data[6]);
        key[15] = (byte) (KeyBlock.data[7] ^ Command.data[7]);
        key[16] = (byte) (KeyTableB.table[0] ^ DefaultKeyBlock.KEY_PART_TWO[0]);
        key[17] = (byte) (KeyTableB.table[1] ^ DefaultKeyBlock.KEY_PART_TWO[1]);
        key[18] = (byte) (KeyTableB.table[2] ^ DefaultKeyBlock.KEY_PART_TWO[2]);
        key[19] = (byte) (KeyTableB.table[3] ^ DefaultKeyBlock.KEY_PART_TWO[3]);
        key[20] = (byte) (KeyTableB.table[4] ^ DefaultKeyBlock.KEY_PART_TWO[4]);
        key[21] = (byte) (KeyTableB.table[5] ^ DefaultKeyBlock.KEY_PART_TWO[5]);
        key[22] = (byte) (KeyTableB.table[6] ^ DefaultKeyBlock.KEY_PART_TWO[6]);
        key[23] = (byte) (KeyTableB.table[7] ^ DefaultKeyBlock.KEY_PART_TWO[7]);
        // Encrypts the padded hex plaintext with the hex form of the 24-byte key; the hex output
        // is the string applyConfig accepts.
        String encrypted = CryptoUtil.encryptToHex(contextHex, HexUtil.toHex(key));
        // The saved twins take the final values, so loadSettings(false) can restore them without
        // another search; attempt holds the phase search's volume when that search passed,
        // otherwise the detection scan's.
        savedBusy = busy2;
        sampleRate = frequency;
        frameCount = bufferSize;
        bitRate = attempt;
        muted = connected;
        attempts = bufferLength;
        maxAttempts = delay;
        savedDuration = channelId;
        savedReversed = audioEnabled;
        inputSink = outputSink;
        readOffset = retryCount;
        savedChannel = channel;
        busy = false;
        configLoaded = true;
        // configKey holds the new encrypted profile, and the completion report passes false with
        // that string, unlike the quick-probe success which passes true and no string.
        configKey = encrypted;
        connectionState.reportAutoConfigCompleted(false, encrypted);
    }

// Device-model checks that pick the audio sample rate and audio source for the phone.

    private static double getSampleRate2() {
        // Value for frequency: 3000 for any listed model, else 11025, or 3000 when cacheValid is
        // true. Any one hit returns 3000, so the order of entries does not matter. Most entries
        // compare the whole model ignoring case; the last clause upper-cases the model with
        // Locale.ENGLISH and accepts any model containing the code. loadSettings may still replace
        // the result with 3000 on devices below 07 09 63.
        if (disabled)
            return 11025;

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

        // cacheValid starts false and nothing in this class assigns it, so an unlisted model gets
        // 11025.
        return cacheValid ? 3000 : 11025;
    }

    /**
     * Value for bufferSize: 1 for listed models, else 0, the same two values the phase search
     * tries. One entry needs a matching manufacturer string as well as the model, and three group
     * flags add devices by substring match.
     */
    private static int getAudioSource() {
        if (disabled)
            return 0;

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

        // Unlisted models, and every model when disabled is set, get 0.
        return 0;
    }

    /**
     * Both branches return 0, so configIndex is always initialised to 0.
     */
    private static int getDefaultMode() {
        if (disabled)
            return 0;

        return 0;
    }



    // Sorts the running device into a compatibility category from known model lists.
    private static int modelCategory() {
        // Value for attempt, which adjustVolume subtracts from the maximum music volume, so a
        // higher category plays quieter. Example: category 4 on a stream whose maximum is 15 sets
        // the volume to 11. The lists are tested in the order 0, 8, 6, 5, 4, 3, 2 and the first
        // hit wins, so a model named in two lists takes the earlier one's category.
        if (disabled) {
            return 2;
        } else if (Build.MODEL.equalsIgnoreCase("2014811") || Build.MODEL.equalsIgnoreCase("2014812") || Build.MODEL.equalsIgnoreCase("2014813") || Build.MODEL.equalsIgnoreCase("2014817") || Build.MODEL.equalsIgnoreCase("3005") || Build.MODEL.equalsIgnoreCase("8720") || Build.MODEL.equalsIgnoreCase("Che1-CL10") || Build.MODEL.equalsIgnoreCase("Che1-CL20") || Build.MODEL.equalsIgnoreCase("Coolpad 5951") || Build.MODEL.equalsIgnoreCase("Coolpad 7290") || Build.MODEL.equalsIgnoreCase("Coolpad 7620L") || Build.MODEL.equalsIgnoreCase("Coolpad 8690") || Build.MODEL.equalsIgnoreCase("Coolpad 8970L") || Build.MODEL.equalsIgnoreCase("G620-L75") || Build.MODEL.equalsIgnoreCase("GT-P5210") || Build.MODEL.equalsIgnoreCase("GT-S6810L") || Build.MODEL.equalsIgnoreCase("HM 1SW") || Build.MODEL.equalsIgnoreCase("HTC 603e") || Build.MODEL.equalsIgnoreCase("HTC 8060") || Build.MODEL.equalsIgnoreCase("HTC D816v") || Build.MODEL.equalsIgnoreCase("HTC D826t") || Build.MODEL.equalsIgnoreCase("HTC One X+") || Build.MODEL.equalsIgnoreCase("HTC T329t") || Build.MODEL.equalsIgnoreCase("HUAWEI C8817E") || Build.MODEL.equalsIgnoreCase("HUAWEI G718") || Build.MODEL.equalsIgnoreCase("HUAWEI Y530") || Build.MODEL.equalsIgnoreCase("IQ445") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2") || Build.MODEL.equalsIgnoreCase("K-Touch U81t") || Build.MODEL.equalsIgnoreCase("Lenovo A278t") || Build.MODEL.equalsIgnoreCase("Lenovo A320t") || Build.MODEL.equalsIgnoreCase("Lenovo A5800-D") || Build.MODEL.equalsIgnoreCase("Lenovo A590") || Build.MODEL.equalsIgnoreCase("Lenovo A766") || Build.MODEL.equalsIgnoreCase("Lenovo A800") || Build.MODEL.equalsIgnoreCase("Lenovo S880i") || Build.MODEL.equalsIgnoreCase("Lenovo S930") || Build.MODEL.equalsIgnoreCase("Lenovo S939") || Build.MODEL.equalsIgnoreCase("Lenovo Z2") || Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("LG-H959") || Build.MODEL.equalsIgnoreCase("LG-LS840") || Build.MODEL.equalsIgnoreCase("m1 note") || Build.MODEL.equalsIgnoreCase("MediaPad 7 Youth") || Build.MODEL.equalsIgnoreCase("MI 1SC") || Build.MODEL.equalsIgnoreCase("MI 2A") || Build.MODEL.equalsIgnoreCase("MI 4W") || Build.MODEL.equalsIgnoreCase("MI-ONE Plus") || Build.MODEL.equalsIgnoreCase("Nexus 5") || Build.MODEL.equalsIgnoreCase("TC55") || Build.MODEL.equalsIgnoreCase("TCL M2M") || Build.MODEL.equalsIgnoreCase("TCL P308L") || Build.MODEL.equalsIgnoreCase("Transformer TF101") || Build.MODEL.equalsIgnoreCase("U8510") || Build.MODEL.equalsIgnoreCase("vivo X510t") || Build.MODEL.equalsIgnoreCase("vivo X5Max L") || Build.MODEL.equalsIgnoreCase("vivo Y13L") || Build.MODEL.equalsIgnoreCase("vivo Y23L") || Build.MODEL.equalsIgnoreCase("vivo Y29L") || Build.MODEL.equalsIgnoreCase("X907") || Build.MODEL.equalsIgnoreCase("XM50h") || Build.MODEL.equalsIgnoreCase("XT1032") || Build.MODEL.equalsIgnoreCase("XT1092") || Build.MODEL.equalsIgnoreCase("ZTE N5S") || Build.MODEL.equalsIgnoreCase("ZTE Q503U") || Build.MODEL.equalsIgnoreCase("ZTE Q505T") || Build.MODEL.equalsIgnoreCase("ZTE Q802T") || Build.MODEL.equalsIgnoreCase("ZTE U807") || Build.MODEL.equalsIgnoreCase("ZTE U880F1") || Build.MODEL.equalsIgnoreCase("SM-A500M") || Build.MODEL.equalsIgnoreCase("SM-E500M") || Build.MODEL.equalsIgnoreCase("NX508J") || Build.MODEL.equalsIgnoreCase("MotoE2") || Build.MODEL.equalsIgnoreCase("SM-G3556D") || Build.MODEL.equalsIgnoreCase("V.35") || Build.MODEL.equalsIgnoreCase("HTC Desire EYE") || Build.MODEL.equalsIgnoreCase("ASUS_Z00ADB") || Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5") || Build.MODEL.equalsIgnoreCase("vivo Y923") || Build.MODEL.equalsIgnoreCase("vivo Y927") || Build.MODEL.equalsIgnoreCase("LG-D331") || Build.MODEL.equalsIgnoreCase("D5106") || Build.MODEL.equalsIgnoreCase("XT1008") || Build.MODEL.equalsIgnoreCase("LG-D680") || Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00") || Build.MODEL.equalsIgnoreCase("M463C") || Build.MODEL.equalsIgnoreCase("vivo X5Max V") || Build.MODEL.equalsIgnoreCase("SM-N9150") || Build.MODEL.equalsIgnoreCase("HTC D820t") || Build.MODEL.equalsIgnoreCase("HTC 8088") || Build.MODEL.equalsIgnoreCase("DOOV D800") || Build.MODEL.equalsIgnoreCase("HTC D826d") || Build.MODEL.equalsIgnoreCase("XT1079") || Build.MODEL.equalsIgnoreCase("YQ601") || Build.MODEL.equalsIgnoreCase("MotoE2") || Build.MODEL.equalsIgnoreCase("XT1095") || Build.MODEL.equalsIgnoreCase("D2004") || Build.MODEL.equalsIgnoreCase("E2306") || Build.MODEL.equalsIgnoreCase("HTC E9t") || Build.MODEL.equalsIgnoreCase("vivo Y613F") || Build.MODEL.equalsIgnoreCase("HTC E9pw") || Build.MODEL.equalsIgnoreCase("SCL-AL00") || Build.MODEL.equalsIgnoreCase("A51") || Build.MODEL.equalsIgnoreCase("G620S-UL00") || Build.MODEL.equalsIgnoreCase("A31c") || Build.MODEL.equalsIgnoreCase("ZTE V815W") || Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+") || Build.MODEL.equalsIgnoreCase("X1 7.0") || Build.MODEL.equalsIgnoreCase("ZTE Q806T") || Build.MODEL.equalsIgnoreCase("Nexus 6P") || Build.MODEL.equalsIgnoreCase("HM NOTE 1S") || Build.MODEL.equalsIgnoreCase("vivo X6D") || Build.MODEL.equalsIgnoreCase("m1 metal") || Build.MODEL.equalsIgnoreCase("LG-H950") || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547") || Build.MODEL.equalsIgnoreCase("Lenovo A2010-a") || Build.MODEL.equalsIgnoreCase("PRO 6") || Build.MODEL.equalsIgnoreCase("LG-F700K") || Build.MODEL.equalsIgnoreCase("LG-H868") || Build.MODEL.equalsIgnoreCase("IM-A840S") || Build.MODEL.equalsIgnoreCase("SM-G530F") || Build.MODEL.equalsIgnoreCase("SM-A500F") || Build.MODEL.equalsIgnoreCase("LG-F600L") || Build.MODEL.equalsIgnoreCase("SM-J110M") || Build.MODEL.equalsIgnoreCase("MI MAX") || Build.MODEL.equalsIgnoreCase("SM-T713") || Build.MODEL.equalsIgnoreCase("Pixel XL") || Build.MODEL.equalsIgnoreCase("Pixel") || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F") || Build.MODEL.equalsIgnoreCase("LG-F510S") || Build.MODEL.equalsIgnoreCase("LG-F160S") || Build.MODEL.equalsIgnoreCase("LG-SU660") || Build.MODEL.equalsIgnoreCase("LG-F180S") || Build.MODEL.equalsIgnoreCase("IM-A900S") || Build.MODEL.equalsIgnoreCase("IM-A890S") || Build.MODEL.equalsIgnoreCase("IM-A910S") || Build.MODEL.equalsIgnoreCase("IM-A850S") || Build.MODEL.equalsIgnoreCase("IM-A870S") || Build.MODEL.equalsIgnoreCase("SM-A500S") || Build.MODEL.equalsIgnoreCase("SHV-E120S") || Build.MODEL.equalsIgnoreCase("SHV-E170S") || Build.MODEL.equalsIgnoreCase("SM-A800S") || Build.MODEL.equalsIgnoreCase("SM-G850S") || Build.MODEL.equalsIgnoreCase("SHV-E110S") || Build.MODEL.equalsIgnoreCase("SM-A700S") || Build.MODEL.equalsIgnoreCase("SM-G600S") || Build.MODEL.equalsIgnoreCase("TG-L900S") || Build.MODEL.equalsIgnoreCase("SM-A500L") || Build.MODEL.equalsIgnoreCase("IM-A900K") || Build.MODEL.equalsIgnoreCase("LG-H840") || Build.MODEL.equalsIgnoreCase("HTC Desire 826 dual sim") || Build.MODEL.equalsIgnoreCase("Pixel 3") || excludedFamilyM || isSamsungSmG900 || deviceGroupFlag60 || denyListed) {
            return 0;
        } else {
            // Category 8 list, reached only by models absent from the category 0 list.
            if (Build.MODEL.equalsIgnoreCase("M355") || Build.MODEL.equalsIgnoreCase("M356") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("vivo X710L") || Build.MODEL.equalsIgnoreCase("ZTE Q705U") || Build.MODEL.equalsIgnoreCase("m3") || Build.MODEL.equalsIgnoreCase("GN8003") || Build.MODEL.equalsIgnoreCase("MX6") || Build.MODEL.equalsIgnoreCase("M1 E")) {
                return 8;
            }
            // deviceGroupFlag62 is the only flag that can lead to category 6.
            if (Build.MODEL.equalsIgnoreCase("EVO") || Build.MODEL.equalsIgnoreCase("HTC One S") || Build.MODEL.equalsIgnoreCase("Lenovo A680") || Build.MODEL.equalsIgnoreCase("MX4") || Build.MODEL.equalsIgnoreCase("vivo X5V") || Build.MODEL.equalsIgnoreCase("SM-N9100") || Build.MODEL.equalsIgnoreCase("SM-N9108V") || Build.MODEL.equalsIgnoreCase("SM-N9106W") || Build.MODEL.equalsIgnoreCase("YUSUN LA2-W") || Build.MODEL.equalsIgnoreCase("SM-G9287") || Build.MODEL.equalsIgnoreCase("SM-N915S") || Build.MODEL.equalsIgnoreCase("ZUK Z2131") || Build.MODEL.equalsIgnoreCase("PRO 6s") || deviceGroupFlag62) {
                return 6;
            }
            if (Build.MODEL.equalsIgnoreCase("HTC Z710t") || Build.MODEL.equalsIgnoreCase("SM-N920V") || Build.MODEL.equalsIgnoreCase("SM-N920F") || Build.MODEL.equalsIgnoreCase("SM-N9200") || Build.MODEL.equalsIgnoreCase("SM-N920R4") || Build.MODEL.equalsIgnoreCase("SM-N920W8") || Build.MODEL.equalsIgnoreCase("SM-N920A") || Build.MODEL.equalsIgnoreCase("SM-N920T") || Build.MODEL.equalsIgnoreCase("SM-N920P") || Build.MODEL.equalsIgnoreCase("SM-N920I") || Build.MODEL.equalsIgnoreCase("SM-N9208") || Build.MODEL.equalsIgnoreCase("SM-N920S") || Build.MODEL.equalsIgnoreCase("SM-N920L") || Build.MODEL.equalsIgnoreCase("SM-N920G") || Build.MODEL.equalsIgnoreCase("LG-F800K") || Build.MODEL.equalsIgnoreCase("LG-F800") || Build.MODEL.equalsIgnoreCase("LG-F800S") || Build.MODEL.equalsIgnoreCase("LG-F800L") || Build.MODEL.equalsIgnoreCase("LG-H910") || Build.MODEL.equalsIgnoreCase("LG-H915") || Build.MODEL.equalsIgnoreCase("LG-H990DS") || Build.MODEL.equalsIgnoreCase("LG-H990N") || Build.MODEL.equalsIgnoreCase("LG-H990T") || Build.MODEL.equalsIgnoreCase("LG-LS997") || Build.MODEL.equalsIgnoreCase("LG-VS995") || Build.MODEL.equalsIgnoreCase("LG-US996") || Build.MODEL.equalsIgnoreCase("LG-H918") || Build.MODEL.equalsIgnoreCase("LG-H900") || Build.MODEL.equalsIgnoreCase("LG-H901") || Build.MODEL.equalsIgnoreCase("LG-H960") || Build.MODEL.equalsIgnoreCase("LG-F600") || Build.MODEL.equalsIgnoreCase("LG-F600S") || Build.MODEL.equalsIgnoreCase("LG-F600K") || Build.MODEL.equalsIgnoreCase("LG-F600L") || Build.MODEL.equalsIgnoreCase("LG-VS990") || Build.MODEL.equalsIgnoreCase("LG-H961N") || Build.MODEL.equalsIgnoreCase("LG-H961S") || Build.MODEL.equalsIgnoreCase("LG-H962") || Build.MODEL.equalsIgnoreCase("LG-H968")) {
                return 5;
            }
            // denyListedAlt joins category 4 here, while denyListed has already returned 0 from
            // the first list.
            if (Build.MODEL.equalsIgnoreCase("2014011") || Build.MODEL.equalsIgnoreCase("A690") || Build.MODEL.equalsIgnoreCase("A720") || Build.MODEL.equalsIgnoreCase("AMOI A920W") || Build.MODEL.equalsIgnoreCase("AMOI N890") || Build.MODEL.equalsIgnoreCase("AUX V950") || Build.MODEL.equalsIgnoreCase("BIRD A11C") || Build.MODEL.equalsIgnoreCase("C605") || Build.MODEL.equalsIgnoreCase("C8817D") || Build.MODEL.equalsIgnoreCase("Coolpad 5892") || Build.MODEL.equalsIgnoreCase("Coolpad 5952") || Build.MODEL.equalsIgnoreCase("Coolpad 7235") || Build.MODEL.equalsIgnoreCase("Coolpad 7295C") || Build.MODEL.equalsIgnoreCase("Coolpad 7296") || Build.MODEL.equalsIgnoreCase("Coolpad 7298A") || Build.MODEL.equalsIgnoreCase("Coolpad 8297W") || Build.MODEL.equalsIgnoreCase("Coolpad 8675") || Build.MODEL.equalsIgnoreCase("Coolpad 9976A") || Build.MODEL.equalsIgnoreCase("Coolpad8295M") || Build.MODEL.equalsIgnoreCase("DOOV C1") || Build.MODEL.equalsIgnoreCase("DOOV D360") || Build.MODEL.equalsIgnoreCase("DOOV D500") || Build.MODEL.equalsIgnoreCase("DOOV S1") || Build.MODEL.equalsIgnoreCase("DOOV_D50") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("G621-TL00M") || Build.MODEL.equalsIgnoreCase("GN137") || Build.MODEL.equalsIgnoreCase("GN180") || Build.MODEL.equalsIgnoreCase("GN305") || Build.MODEL.equalsIgnoreCase("GN700W") || Build.MODEL.equalsIgnoreCase("GN705T") || Build.MODEL.equalsIgnoreCase("GN9000") || Build.MODEL.equalsIgnoreCase("GT-I9050") || Build.MODEL.equalsIgnoreCase("GT-I9220") || Build.MODEL.equalsIgnoreCase("GT-S7278") || Build.MODEL.equalsIgnoreCase("H30-C00") || Build.MODEL.equalsIgnoreCase("H30-U10") || Build.MODEL.equalsIgnoreCase("Hasee_H45_T2") || Build.MODEL.equalsIgnoreCase("HM 1SC") || Build.MODEL.equalsIgnoreCase("HS-T950") || Build.MODEL.equalsIgnoreCase("HS-T959") || Build.MODEL.equalsIgnoreCase("HS-U970") || Build.MODEL.equalsIgnoreCase("HTC D516t") || Build.MODEL.equalsIgnoreCase("HTC D610t") || Build.MODEL.equalsIgnoreCase("HTC D816t") || Build.MODEL.equalsIgnoreCase("HTC D816w") || Build.MODEL.equalsIgnoreCase("HTC D820u") || Build.MODEL.equalsIgnoreCase("HTC M8St") || Build.MODEL.equalsIgnoreCase("HTC M8t") || Build.MODEL.equalsIgnoreCase("HTC_M8x") || Build.MODEL.equalsIgnoreCase("HTC One X") || Build.MODEL.equalsIgnoreCase("HTC6435LVW") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816") || Build.MODEL.equalsIgnoreCase("HUAWEI C8816D") || Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00") || Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070") || Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20") || Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00") || Build.MODEL.equalsIgnoreCase("HUAWEI U8661") || Build.MODEL.equalsIgnoreCase("HUAWEI U9200") || Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01") || Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00") || Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00") || Build.MODEL.equalsIgnoreCase("HS-X8T") || Build.MODEL.equalsIgnoreCase("Jiayu G2") || Build.MODEL.equalsIgnoreCase("JY_G2F") || Build.MODEL.equalsIgnoreCase("K-Touch U9") || Build.MODEL.equalsIgnoreCase("K-Touch T619") || Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1") || Build.MODEL.equalsIgnoreCase("K-Touch W619") || Build.MODEL.equalsIgnoreCase("K-Touch W95") || Build.MODEL.equalsIgnoreCase("KR-CONOR E188") || Build.MODEL.equalsIgnoreCase("LA2-T") || Build.MODEL.equalsIgnoreCase("Lenovo A308t") || Build.MODEL.equalsIgnoreCase("Lenovo A360t") || Build.MODEL.equalsIgnoreCase("Lenovo A560") || Build.MODEL.equalsIgnoreCase("Lenovo A628t") || Build.MODEL.equalsIgnoreCase("Lenovo A630t") || Build.MODEL.equalsIgnoreCase("Lenovo A660") || Build.MODEL.equalsIgnoreCase("Lenovo A668t") || Build.MODEL.equalsIgnoreCase("Lenovo A670t") || Build.MODEL.equalsIgnoreCase("Lenovo A708t") || Build.MODEL.equalsIgnoreCase("Lenovo A788t") || Build.MODEL.equalsIgnoreCase("Lenovo A830") || Build.MODEL.equalsIgnoreCase("Lenovo A850+") || Build.MODEL.equalsIgnoreCase("Lenovo A880") || Build.MODEL.equalsIgnoreCase("Lenovo A889") || Build.MODEL.equalsIgnoreCase("Lenovo B6000") || Build.MODEL.equalsIgnoreCase("Lenovo B6000-H") || Build.MODEL.equalsIgnoreCase("Lenovo K920") || Build.MODEL.equalsIgnoreCase("Lenovo P700") || Build.MODEL.equalsIgnoreCase("Lenovo P770") || Build.MODEL.equalsIgnoreCase("Lenovo S660") || Build.MODEL.equalsIgnoreCase("Lenovo S820") || Build.MODEL.equalsIgnoreCase("Lenovo S850t") || Build.MODEL.equalsIgnoreCase("Lenovo S860e") || Build.MODEL.equalsIgnoreCase("Lenovo S890") || Build.MODEL.equalsIgnoreCase("Lenovo S898t+") || Build.MODEL.equalsIgnoreCase("Lenovo S938t") || Build.MODEL.equalsIgnoreCase("Lenovo S968t") || Build.MODEL.equalsIgnoreCase("LG-F160K") || Build.MODEL.equalsIgnoreCase("LG-P990") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e") || Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e") || Build.MODEL.equalsIgnoreCase("M1") || Build.MODEL.equalsIgnoreCase("MAX X7") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK") || Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0") || Build.MODEL.equalsIgnoreCase("MI 2S") || Build.MODEL.equalsIgnoreCase("MT27i") || Build.MODEL.equalsIgnoreCase("MX4 Pro") || Build.MODEL.equalsIgnoreCase("N5117") || Build.MODEL.equalsIgnoreCase("N5207") || Build.MODEL.equalsIgnoreCase("NX505J") || Build.MODEL.equalsIgnoreCase("Philips W8355") || Build.MODEL.equalsIgnoreCase("R813T") || Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("R827T") || Build.MODEL.equalsIgnoreCase("R829T") || Build.MODEL.equalsIgnoreCase("R833T") || Build.MODEL.equalsIgnoreCase("R850") || Build.MODEL.equalsIgnoreCase("SCH-P729") || Build.MODEL.equalsIgnoreCase("SM-G5108Q") || Build.MODEL.equalsIgnoreCase("T8620") || Build.MODEL.equalsIgnoreCase("T8951") || Build.MODEL.equalsIgnoreCase("TCL J720") || Build.MODEL.equalsIgnoreCase("TCL P301M") || Build.MODEL.equalsIgnoreCase("TCL P728M") || Build.MODEL.equalsIgnoreCase("TCL S700") || Build.MODEL.equalsIgnoreCase("TCL S720T") || Build.MODEL.equalsIgnoreCase("TCL S950") || Build.MODEL.equalsIgnoreCase("TCL S960") || Build.MODEL.equalsIgnoreCase("TD009") || Build.MODEL.equalsIgnoreCase("U8836D") || Build.MODEL.equalsIgnoreCase("UMI_X1") || Build.MODEL.equalsIgnoreCase("vivo E3") || Build.MODEL.equalsIgnoreCase("vivo S7") || Build.MODEL.equalsIgnoreCase("vivo S7t") || Build.MODEL.equalsIgnoreCase("vivo S9") || Build.MODEL.equalsIgnoreCase("vivo V2") || Build.MODEL.equalsIgnoreCase("vivo X1") || Build.MODEL.equalsIgnoreCase("vivo X5L") || Build.MODEL.equalsIgnoreCase("vivo Y13") || Build.MODEL.equalsIgnoreCase("vivo Y22") || Build.MODEL.equalsIgnoreCase("vivo Y27") || Build.MODEL.equalsIgnoreCase("vivo Y3t") || Build.MODEL.equalsIgnoreCase("W960") || Build.MODEL.equalsIgnoreCase("X909T") || Build.MODEL.equalsIgnoreCase("XM50t") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("Y3t") || Build.MODEL.equalsIgnoreCase("Y511-U00") || Build.MODEL.equalsIgnoreCase("ZTE G717C") || Build.MODEL.equalsIgnoreCase("ZTE N880G") || Build.MODEL.equalsIgnoreCase("ZTE N881F") || Build.MODEL.equalsIgnoreCase("ZTE N980") || Build.MODEL.equalsIgnoreCase("ZTE Q201T") || Build.MODEL.equalsIgnoreCase("ZTE Q501T") || Build.MODEL.equalsIgnoreCase("ZTE Q501U") || Build.MODEL.equalsIgnoreCase("ZTE U795") || Build.MODEL.equalsIgnoreCase("ZTE U818") || Build.MODEL.equalsIgnoreCase("ZTE U879") || Build.MODEL.equalsIgnoreCase("ZTE U960E") || Build.MODEL.equalsIgnoreCase("ZTE U960s2") || Build.MODEL.equalsIgnoreCase("ZTE U960s3") || Build.MODEL.equalsIgnoreCase("ZTE U968") || Build.MODEL.equalsIgnoreCase("ZTE U988S") || Build.MODEL.equalsIgnoreCase("ZTE V967S") || Build.MODEL.equalsIgnoreCase("ZTE-U969") || Build.MODEL.equalsIgnoreCase("M571C") || Build.MODEL.equalsIgnoreCase("MX5") || Build.MODEL.equalsIgnoreCase("M578C") || Build.MODEL.equalsIgnoreCase("m2") || Build.MODEL.equalsIgnoreCase("PRO 5") || Build.MODEL.equalsIgnoreCase("PRO 6 Plus") || Build.MODEL.equalsIgnoreCase("LF5017") || Build.MODEL.equalsIgnoreCase("IM-100S") || Build.MODEL.equalsIgnoreCase("ONEPLUS A5000") || denyListedAlt) {
                return 4;
            }
            if (Build.MODEL.equalsIgnoreCase("Andi4.5P_IPS_Glitter") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("DROID3") || Build.MODEL.equalsIgnoreCase("HYUNDAI H6") || Build.MODEL.equalsIgnoreCase("Motorola Electrify") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("U701") || Build.MODEL.equalsIgnoreCase("V62A") || Build.MODEL.equalsIgnoreCase("vivo Y20T") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("LG-F240S") || Build.MODEL.equalsIgnoreCase("LG-F650S") || Build.MODEL.equalsIgnoreCase("LG-F200S") || Build.MODEL.equalsIgnoreCase("LGM-K121S") || Build.MODEL.equalsIgnoreCase("SHV-E140S") || Build.MODEL.equalsIgnoreCase("TG-L800S")) {
                return 3;
            }
            if (Build.MODEL.equalsIgnoreCase("DROID RAZR") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("GT-I8250") || Build.MODEL.equalsIgnoreCase("GT-I9128") || Build.MODEL.equalsIgnoreCase("GT-S5570I") || Build.MODEL.equalsIgnoreCase("GT-S7568") || Build.MODEL.equalsIgnoreCase("HTC 802d") || Build.MODEL.equalsIgnoreCase("HTC 802t") || Build.MODEL.equalsIgnoreCase("HTC 802w") || Build.MODEL.equalsIgnoreCase("HTC One") || Build.MODEL.equalsIgnoreCase("HTC X920e") || Build.MODEL.equalsIgnoreCase("Lenovo A820t") || Build.MODEL.equalsIgnoreCase("Lenovo A828t") || Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("SM-T111M") || Build.MODEL.equalsIgnoreCase("U701T") || Build.MODEL.equalsIgnoreCase("ZTE U880s")) {
                return 2;
            }
            // Fallback for models on no list. A device whose manufacturer matches the first test,
            // or that is one of the named models, isSamsungSpecialB or isSamsungTabletA, gets 1;
            // every other device gets 0 when deviceGroupFlag61 is set, otherwise 2 while
            // defaultEnabled is true. excludedFamilyM's four models never reach this point,
            // because the first list already gave them 0.
            if (!Build.MANUFACTURER.equalsIgnoreCase("motorola") && !Build.MODEL.equalsIgnoreCase("Galaxy Nexus") && !Build.MODEL.equalsIgnoreCase("Lenovo P70") && !Build.MODEL.equalsIgnoreCase("MI 4LTE") && !Build.MODEL.equalsIgnoreCase("Nexus S") && !Build.MODEL.equalsIgnoreCase("S36h") && !Build.MODEL.equalsIgnoreCase("T9200") && !Build.MODEL.equalsIgnoreCase("U9500") && !Build.MODEL.equalsIgnoreCase("vivo S7i(t)") && !Build.MODEL.equalsIgnoreCase("XT1058") && !isSamsungSpecialB && !isSamsungTabletA) {
                if (deviceGroupFlag61) {
                    return 0;
                }
                if (defaultEnabled) {
                    return 2;
                }
                return 0;
            }
            return 1;
        }
    }

/**
 * Holds device quirks as code.
 */

    // True only for a fixed set of models, unless quirks are disabled.
    private static boolean isSpecialModel() {
        // Value for connected: true for six models compared whole and ignoring case, false for
        // every other model and whenever disabled is set. The chained negations return false as
        // soon as the model differs from all six.
        if (disabled) {
            return false;
        }
        if (!Build.MODEL.equalsIgnoreCase("GT-I8250") && !Build.MODEL.equalsIgnoreCase("GT-S5820")
                && !Build.MODEL.equalsIgnoreCase("GT-S6102") && !Build.MODEL.equalsIgnoreCase("SPH-D600")
                && !Build.MODEL.equalsIgnoreCase("SPH-M830") && !Build.MODEL.equalsIgnoreCase("SPH-M950")) {
            return false;
        }
        return true;
    }

    // Per-model primary level; 16 is the default.
    private static int getPrimaryLevel() {
        // Value for bufferLength, checked in order: two models give 100, then one model gives 100
        // and one 75; a large group including five group flags gives 50; a second group including
        // excludedFamilyM gives 25; every other model gets 16. Each group is written as a chain of
        // negations, so being in it makes the condition false and skips to that group's return.
        // Example: a model in the second group fails the inner test and gets 25.
        if (disabled) {
            return 16;
        }
        if (!Build.MODEL.equalsIgnoreCase("HTC 603e") && !Build.MODEL.equalsIgnoreCase("2014817")) {
            if (Build.MODEL.equalsIgnoreCase("DROID3")) {
                return 100;
            }
            if (Build.MODEL.equalsIgnoreCase("M578C")) {
                return 75;
            }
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
                        && !Build.MODEL.equalsIgnoreCase("SM-T350") && !excludedFamilyM) {
                    return 16;
                }
                return 25;
            }
            return 50;
        }
        // Reached only for the two models excluded by the outermost test.
        return 100;
    }

    // Per-model secondary level; 25 is the default, 1 when the fallback is enabled.
    private static int getSecondaryLevel() {
        // Value for delay, checked in order: one model gives 100, one gives 75, a small group
        // gives 50, then a large group of models, four manufacturer strings and three group flags
        // give 25. Any other model also gets 25 unless fallbackEnabled is true, in which case it
        // gets 1; disabled gives 1 before any check.
        if (disabled) {
            return 1;
        }
        if (Build.MODEL.equalsIgnoreCase("R819T")) {
            return 100;
        }
        if (Build.MODEL.equalsIgnoreCase("HTC 603e")) {
            return 75;
        }
        if (!Build.MODEL.equalsIgnoreCase("GT-I9128") && !Build.MODEL.equalsIgnoreCase("HTC One X+")
                && !Build.MODEL.equalsIgnoreCase("HTC One S") && !Build.MODEL.equalsIgnoreCase("HTC Desire EYE")
                && !Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")) {
            // The two KFFOWI clauses exclude that model only together with one of two manufacturer
            // strings, so KFFOWI from any other manufacturer is treated as unlisted.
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
                // Only models on none of the lists above reach this test.
                if (fallbackEnabled) {
                    return 1;
                }
                return 25;
            }
            return 25;
        }
        return 50;
    }


    // Picks a per-device value from the known model lists; unlisted models fall through to the default.
    private static int getSampleRate() {
        // Value for channelId, and through selectMode for audioMode: the first list gives 2000,
        // the second 4000, and everything else 7350, or 2000 when cacheValid is true. Because the
        // 2000 list is tested first, a model named on both lists gets 2000. loadSettings later
        // caps 7350 at 4000 on devices below 07 09 63.
        if (disabled) {
            return 7350;
        }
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
            // Three flags add devices to this list by manufacturer and model substring.
            return 2000;
        }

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

        // With cacheValid at its initial false, unlisted models get 7350.
        if (cacheValid) {
            return 2000;
        }
        return 7350;
    }


    /**
     * Value for audioEnabled: true for listed models compared whole and ignoring case, false for
     * all others and when disabled is set. With channelId it fixes audioMode, where true selects
     * the odd codes 1, 3 or 17.
     */
    private static boolean isLegacyDevice() {
        if (disabled)
            return false;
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

    /**
     * Value for outputSink: DiffNew4K for five models, NORMAL for every other model and when
     * disabled is set. This lookup never returns DiffNew2K; only the search can choose that mode,
     * and its decoder stage turns it into DiffNew4K when 4000 passes.
     */
    private static DecoderConfig.DisplayMode getModelMode() {
        if (disabled)
            return DecoderConfig.DisplayMode.NORMAL;
        if (
            Build.MODEL.equalsIgnoreCase("along82_tb_jb5") ||
            Build.MODEL.equalsIgnoreCase("LT22i")          ||
            Build.MODEL.equalsIgnoreCase("MT27i")          ||
            Build.MODEL.equalsIgnoreCase("ST25i")          ||
            Build.MODEL.equalsIgnoreCase("E2104")
        )
        {
            return DecoderConfig.DisplayMode.DiffNew4K;
        }
        return DecoderConfig.DisplayMode.NORMAL;
    }

    // Per-model value; 0 when the model needs none.
    private static int getCodeForModel() {
        // Value for retryCount: 34 for the large list, 46 for one model, 32 for four models, else
        // 0. The lists are tested in that order, so a model on the first list gets 34 even if
        // named later. The search only ever tries 0 and 34, passing the value as the last
        // DecoderConfig argument in its decoder trials.
        if (disabled)
            return 0;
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
            return 34;
        }
        if (
            Build.MODEL.equalsIgnoreCase("YUSUN LA2-W")
        )
        {
            return 46;
        }
        if (
            Build.MODEL.equalsIgnoreCase("MX5")     ||
            Build.MODEL.equalsIgnoreCase("X600")    ||
            Build.MODEL.equalsIgnoreCase("XT1008")  ||
            Build.MODEL.equalsIgnoreCase("XT1095")
        )
        {
            return 32;
        }
        return 0;
    }

// Device-model compatibility check: decides whether the current device model is on any
// list of models that must be excluded.

	// Returns 6 when the current model is excluded, 1 otherwise.
	private static int checkModelCompatibility()
	{
		// Value for channel. Entries compare the whole model ignoring case, with a few needing a
		// manufacturer string as well, and many group flags add devices by substring. The last
		// clause upper-cases the model with Locale.ENGLISH and uses startsWith, so any model
		// beginning with that code matches whatever its suffix. CHANNEL_IDS holds the same 6 and 1
		// and the search tries them in that order. Any single hit returns 6, so an entry listed
		// twice changes nothing.
		if (disabled)
			return 1;

		if (Build.MODEL.equalsIgnoreCase("2013023")
		|| Build.MODEL.equalsIgnoreCase("2014011")
		|| Build.MODEL.equalsIgnoreCase("2014811")
		|| Build.MODEL.equalsIgnoreCase("2014812")
		|| Build.MODEL.equalsIgnoreCase("2014813")
		|| Build.MODEL.equalsIgnoreCase("2014817")
		|| Build.MODEL.equalsIgnoreCase("3005")
		|| Build.MODEL.equalsIgnoreCase("35G")
		|| Build.MODEL.equalsIgnoreCase("ADR6410LVW")
		|| Build.MODEL.equalsIgnoreCase("AMOI N890")
		|| Build.MODEL.equalsIgnoreCase("AUX V950")
		|| Build.MODEL.equalsIgnoreCase("C8817D")
		|| Build.MODEL.equalsIgnoreCase("Che1-CL10")
		|| Build.MODEL.equalsIgnoreCase("Che1-CL20")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 5892")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 5952")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 7295C")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 7296")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 7298A")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 7620L")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8297")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8297W")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8670")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8675")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 8690")
		|| Build.MODEL.equalsIgnoreCase("Coolpad 9976A")
		|| Build.MODEL.equalsIgnoreCase("Coolpad8295M")
		|| Build.MODEL.equalsIgnoreCase("Coolpad8720Q")
		|| Build.MODEL.equalsIgnoreCase("DOOV C1")
		|| Build.MODEL.equalsIgnoreCase("DOOV D500")
		|| Build.MODEL.equalsIgnoreCase("DOOV S1")
		|| Build.MODEL.equalsIgnoreCase("DOOV S2L")
		|| Build.MODEL.equalsIgnoreCase("DROID X2")
		|| Build.MODEL.equalsIgnoreCase("E2053")
		|| Build.MODEL.equalsIgnoreCase("G17")
		|| Build.MODEL.equalsIgnoreCase("G621-TL00M")
		|| Build.MODEL.equalsIgnoreCase("G630-U20")
		|| Build.MODEL.equalsIgnoreCase("GHONG W100")
		|| Build.MODEL.equalsIgnoreCase("GN137")
		|| Build.MODEL.equalsIgnoreCase("GN151")
		|| Build.MODEL.equalsIgnoreCase("GN705T")
		|| Build.MODEL.equalsIgnoreCase("GN9000")
		|| Build.MODEL.equalsIgnoreCase("GT-I9050")
		|| Build.MODEL.equalsIgnoreCase("GT-I9128")
		|| Build.MODEL.equalsIgnoreCase("GT-I9200")
		|| Build.MODEL.equalsIgnoreCase("GT-I9220")
		|| Build.MODEL.equalsIgnoreCase("GT-I9300")
		|| Build.MODEL.equalsIgnoreCase("GT-I9300I")
		|| Build.MODEL.equalsIgnoreCase("GT-I9308")
		|| Build.MODEL.equalsIgnoreCase("GT-N7005")
		|| Build.MODEL.equalsIgnoreCase("GT-P5210")
		|| Build.MODEL.equalsIgnoreCase("GT-P5220")
		|| Build.MODEL.equalsIgnoreCase("GT-S6810L")
		|| Build.MODEL.equalsIgnoreCase("GT-S7278")
		|| Build.MODEL.equalsIgnoreCase("H30-C00")
		|| Build.MODEL.equalsIgnoreCase("H30-T00")
		|| Build.MODEL.equalsIgnoreCase("H30-U10")
		|| Build.MODEL.equalsIgnoreCase("Hasee_H45_T2")
		|| Build.MODEL.equalsIgnoreCase("HM 1SC")
		|| Build.MODEL.equalsIgnoreCase("HM 1SW")
		|| Build.MODEL.equalsIgnoreCase("HTC 5088")
		|| Build.MODEL.equalsIgnoreCase("HTC 802d")
		|| Build.MODEL.equalsIgnoreCase("HTC 8060")
		|| Build.MODEL.equalsIgnoreCase("HTC 9060")
		|| Build.MODEL.equalsIgnoreCase("HTC D516t")
		|| Build.MODEL.equalsIgnoreCase("HTC D610t")
		|| Build.MODEL.equalsIgnoreCase("HTC D816t")
		|| Build.MODEL.equalsIgnoreCase("HTC D816v")
		|| Build.MODEL.equalsIgnoreCase("HTC D816w")
		|| Build.MODEL.equalsIgnoreCase("HTC D826t")
		|| Build.MODEL.equalsIgnoreCase("HTC M8Sd")
		|| Build.MODEL.equalsIgnoreCase("HTC M8St")
		|| Build.MODEL.equalsIgnoreCase("HTC M8t")
		|| Build.MODEL.equalsIgnoreCase("HTC_M8x")
		|| Build.MODEL.equalsIgnoreCase("HTC One")
		|| Build.MODEL.equalsIgnoreCase("HTC One X+")
		|| Build.MODEL.equalsIgnoreCase("HTC One_M8")
		|| Build.MODEL.equalsIgnoreCase("HTC T329t")
		|| Build.MODEL.equalsIgnoreCase("HTC X920e")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI C8816")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI C8816D")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI C8817E")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G510-0010")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G610-T00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G610-U00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G630-T00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G716-L070")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G718")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI G750-T20")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI P6-C00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI SC-CL00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI U8661")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI U9200")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U01")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y320-U151")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y325-T00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y511-T00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y516-T00")
		|| Build.MODEL.equalsIgnoreCase("HUAWEI Y560-L01")
		|| Build.MODEL.equalsIgnoreCase("HS-T959")
		|| Build.MODEL.equalsIgnoreCase("HS-U970")
		|| Build.MODEL.equalsIgnoreCase("HS-X8T")
					|| Build.MODEL.equalsIgnoreCase("JY_G2F")
		|| Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 1")
		|| Build.MODEL.equalsIgnoreCase("K-Touch Tou ch 2")
		|| Build.MODEL.equalsIgnoreCase("K-Touch Tou ch3")
		|| Build.MODEL.equalsIgnoreCase("K-Touch W619")
		|| Build.MODEL.equalsIgnoreCase("K-Touch W95")
		|| Build.MODEL.equalsIgnoreCase("KR-CONOR E188")
		|| Build.MODEL.equalsIgnoreCase("LA2-T")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A278t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A308t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A316i")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A320t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A360t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A500")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A560")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A5800-D")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A628t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A670t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A708t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A765e")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A766")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A788t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A820t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A828t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A830")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A850+")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A880")
		|| Build.MODEL.equalsIgnoreCase("Lenovo A889")
		|| Build.MODEL.equalsIgnoreCase("Lenovo B6000")
		|| Build.MODEL.equalsIgnoreCase("Lenovo B6000-H")
		|| Build.MODEL.equalsIgnoreCase("Lenovo K30-T")
		|| Build.MODEL.equalsIgnoreCase("Lenovo K910")
		|| Build.MODEL.equalsIgnoreCase("Lenovo K920")
		|| Build.MODEL.equalsIgnoreCase("Lenovo P70")
		|| Build.MODEL.equalsIgnoreCase("Lenovo P700")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S660")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S820")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S860e")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S898t+")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S930")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S938t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S939")
		|| Build.MODEL.equalsIgnoreCase("Lenovo S968t")
		|| Build.MODEL.equalsIgnoreCase("Lenovo Z2")
		|| Build.MODEL.equalsIgnoreCase("LG-D802")
		|| Build.MODEL.equalsIgnoreCase("LG-E970")
		|| Build.MODEL.equalsIgnoreCase("LG-E975")
		|| Build.MODEL.equalsIgnoreCase("LG-F160K")
		|| Build.MODEL.equalsIgnoreCase("LG-F200L")
		|| Build.MODEL.equalsIgnoreCase("LG-H959")
		|| Build.MODEL.equalsIgnoreCase("LG-P990")
		|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A380e")
		|| Build.MODEL.equalsIgnoreCase("LNV-Lenovo A780e")
		|| Build.MODEL.equalsIgnoreCase("LT26i")
		|| Build.MODEL.equalsIgnoreCase("LT28at")
		|| Build.MODEL.equalsIgnoreCase("LT30at")
		|| Build.MODEL.equalsIgnoreCase("M1")
		|| Build.MODEL.equalsIgnoreCase("m1 note")
		|| Build.MODEL.equalsIgnoreCase("MB855")
		|| Build.MODEL.equalsIgnoreCase("MediaPad 10 LINK")
		|| Build.MODEL.equalsIgnoreCase("MediaPad X1 7.0")
		|| Build.MODEL.equalsIgnoreCase("MI 2SC")
		|| Build.MODEL.equalsIgnoreCase("MI 4LTE")
		|| Build.MODEL.equalsIgnoreCase("MI 4W")
		|| Build.MODEL.equalsIgnoreCase("MT27i")
		|| Build.MODEL.equalsIgnoreCase("MT620")
		|| Build.MODEL.equalsIgnoreCase("MyPhone Rio Craze 3G")
		|| Build.MODEL.equalsIgnoreCase("N5117")
		|| Build.MODEL.equalsIgnoreCase("NX505J")
		|| Build.MODEL.equalsIgnoreCase("R2017")
		|| Build.MODEL.equalsIgnoreCase("R819T")
		|| Build.MODEL.equalsIgnoreCase("R827T")
		|| Build.MODEL.equalsIgnoreCase("R831S")
		|| Build.MODEL.equalsIgnoreCase("R833T")
		|| Build.MODEL.equalsIgnoreCase("R850")
		|| Build.MODEL.equalsIgnoreCase("S36h")
		|| Build.MODEL.equalsIgnoreCase("S39h")
		|| Build.MODEL.equalsIgnoreCase("SCH-I415")
		|| Build.MODEL.equalsIgnoreCase("SCH-I739")
		|| Build.MODEL.equalsIgnoreCase("SCH-I869")
		|| Build.MODEL.equalsIgnoreCase("SCH-i889")
		|| Build.MODEL.equalsIgnoreCase("SCH-P729")
		|| Build.MODEL.equalsIgnoreCase("SM-A5000")
		|| Build.MODEL.equalsIgnoreCase("SM-A700FD")
		|| Build.MODEL.equalsIgnoreCase("SM-G5108Q")
		|| Build.MODEL.equalsIgnoreCase("SM-G5308W")
		|| Build.MODEL.equalsIgnoreCase("SM-G7508Q")
		|| Build.MODEL.equalsIgnoreCase("T1")
		|| Build.MODEL.equalsIgnoreCase("T8620")
		|| Build.MODEL.equalsIgnoreCase("TC55")
		|| Build.MODEL.equalsIgnoreCase("TCL J720")
		|| Build.MODEL.equalsIgnoreCase("TCL P301M")
		|| Build.MODEL.equalsIgnoreCase("TCL P308L")
		|| Build.MODEL.equalsIgnoreCase("TCL P728M")
		|| Build.MODEL.equalsIgnoreCase("TCL S700")
		|| Build.MODEL.equalsIgnoreCase("TCL S720T")
		|| Build.MODEL.equalsIgnoreCase("TCL S950")
		|| Build.MODEL.equalsIgnoreCase("TCL S960")
		|| Build.MODEL.equalsIgnoreCase("U701")
		|| Build.MODEL.equalsIgnoreCase("U707T")
		|| Build.MODEL.equalsIgnoreCase("U8510")
			    	|| Build.MODEL.equalsIgnoreCase("V188")
		|| Build.MODEL.equalsIgnoreCase("vivo E3")
		|| Build.MODEL.equalsIgnoreCase("vivo S7")
		|| Build.MODEL.equalsIgnoreCase("vivo S9")
		|| Build.MODEL.equalsIgnoreCase("vivo V2")
		|| Build.MODEL.equalsIgnoreCase("vivo X1")
		|| Build.MODEL.equalsIgnoreCase("vivo X3L")
		|| Build.MODEL.equalsIgnoreCase("vivo X3V")
		|| Build.MODEL.equalsIgnoreCase("vivo X5L")
		|| Build.MODEL.equalsIgnoreCase("vivo X5Max L")
		|| Build.MODEL.equalsIgnoreCase("vivo X5pro D")
		|| Build.MODEL.equalsIgnoreCase("vivo X5S L")
		|| Build.MODEL.equalsIgnoreCase("vivo X5V")
		|| Build.MODEL.equalsIgnoreCase("vivo X710L")
		|| Build.MODEL.equalsIgnoreCase("vivo Y13")
		|| Build.MODEL.equalsIgnoreCase("vivo Y13L")
		|| Build.MODEL.equalsIgnoreCase("vivo Y15T")
		|| Build.MODEL.equalsIgnoreCase("vivo Y20T")
		|| Build.MODEL.equalsIgnoreCase("vivo Y22")
		|| Build.MODEL.equalsIgnoreCase("vivo Y23L")
		|| Build.MODEL.equalsIgnoreCase("vivo Y27")
		|| Build.MODEL.equalsIgnoreCase("vivo Y29L")
		|| Build.MODEL.equalsIgnoreCase("VS840 4G")
		|| Build.MODEL.equalsIgnoreCase("VS920 4G")
		|| Build.MODEL.equalsIgnoreCase("VS930 4G")
		|| Build.MODEL.equalsIgnoreCase("X909T")
		|| Build.MODEL.equalsIgnoreCase("XM50h")
		|| Build.MODEL.equalsIgnoreCase("XM50t")
		|| Build.MODEL.equalsIgnoreCase("XT1032")
		|| Build.MODEL.equalsIgnoreCase("XT702")
		|| Build.MODEL.equalsIgnoreCase("XT882")
		|| Build.MODEL.equalsIgnoreCase("Y3t")
		|| Build.MODEL.equalsIgnoreCase("Y511-U00")
		|| Build.MODEL.equalsIgnoreCase("ZTE G717C")
		|| Build.MODEL.equalsIgnoreCase("ZTE Grand S")
		|| Build.MODEL.equalsIgnoreCase("ZTE N880G")
		|| Build.MODEL.equalsIgnoreCase("ZTE N881F")
		|| Build.MODEL.equalsIgnoreCase("ZTE N980")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q201T")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q501T")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q501U")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q503U")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q505T")
		|| Build.MODEL.equalsIgnoreCase("ZTE Q802T")
		|| Build.MODEL.equalsIgnoreCase("ZTE U5S")
		|| Build.MODEL.equalsIgnoreCase("ZTE U795")
		|| Build.MODEL.equalsIgnoreCase("ZTE U818")
		|| Build.MODEL.equalsIgnoreCase("ZTE U879")
		|| Build.MODEL.equalsIgnoreCase("ZTE U960s2")
		|| Build.MODEL.equalsIgnoreCase("ZTE U968")
		|| Build.MODEL.equalsIgnoreCase("ZTE U988S")
					|| Build.MODEL.equalsIgnoreCase("ZTE V967S")
		|| Build.MODEL.equalsIgnoreCase("ZTE-U969")
        || Build.MODEL.equalsIgnoreCase("SM-A5009")
        || Build.MODEL.equalsIgnoreCase("SM-A500M")
        || Build.MODEL.equalsIgnoreCase("SM-E500M")
        || Build.MODEL.equalsIgnoreCase("MotoE2")
        || Build.MODEL.equalsIgnoreCase("SM-G5306W")
        || Build.MODEL.equalsIgnoreCase("SM-G3556D")
        || Build.MODEL.equalsIgnoreCase("SM-E7000")
        || Build.MODEL.equalsIgnoreCase("V.35")
        || Build.MODEL.equalsIgnoreCase("M571C")
                    || Build.MODEL.equalsIgnoreCase("MX5")
        || Build.MODEL.equalsIgnoreCase("HTC M9w")
        || Build.MODEL.equalsIgnoreCase("HTC Desire EYE")
        || Build.MODEL.equalsIgnoreCase("X600")
        || Build.MODEL.equalsIgnoreCase("ASUS_Z00ADB")
        || Build.MODEL.equalsIgnoreCase("L823")
        || Build.MODEL.equalsIgnoreCase("Lenovo X2Pt5")
        || Build.MODEL.equalsIgnoreCase("SM-E7009")
        || Build.MODEL.equalsIgnoreCase("SM-N9100")
        || Build.MODEL.equalsIgnoreCase("vivo Y923")
        || Build.MODEL.equalsIgnoreCase("vivo X3S W")
        || Build.MODEL.equalsIgnoreCase("SM-A8000")
        || Build.MODEL.equalsIgnoreCase("SM-N9108V")
        || Build.MODEL.equalsIgnoreCase("SM-N9106W")
        || Build.MODEL.equalsIgnoreCase("vivo Y927")
        || Build.MODEL.equalsIgnoreCase("D5106")
        || Build.MODEL.equalsIgnoreCase("XT1008")
        || Build.MODEL.equalsIgnoreCase("PMID705GTV")
        || Build.MODEL.equalsIgnoreCase("LG-D680")
        || Build.MODEL.equalsIgnoreCase("ASUS_Z00AD")
        || Build.MODEL.equalsIgnoreCase("HUAWEI G630-U00")
        || Build.MODEL.equalsIgnoreCase("M463C")
        || Build.MODEL.equalsIgnoreCase("vivo X5Max V")
        || Build.MODEL.equalsIgnoreCase("HTC 809d")
        || Build.MODEL.equalsIgnoreCase("SM-N9150")
        || Build.MODEL.equalsIgnoreCase("HTC D820t")
        || Build.MODEL.equalsIgnoreCase("HTC 8088")
        || Build.MODEL.equalsIgnoreCase("SM-N916S")
        || Build.MODEL.equalsIgnoreCase("HTC M8d")
        || Build.MODEL.equalsIgnoreCase("HTC M8Sw")
        || Build.MODEL.equalsIgnoreCase("DOOV D800")
        || Build.MODEL.equalsIgnoreCase("HTC D826d")
        || Build.MODEL.equalsIgnoreCase("XT1079")
        || Build.MODEL.equalsIgnoreCase("YQ601")
        || Build.MODEL.equalsIgnoreCase("MotoE2")
        || Build.MODEL.equalsIgnoreCase("XT1095")
        || Build.MODEL.equalsIgnoreCase("E2104")
        || Build.MODEL.equalsIgnoreCase("D2004")
        || Build.MODEL.equalsIgnoreCase("E2306")
        || Build.MODEL.equalsIgnoreCase("X800+")
        || Build.MODEL.equalsIgnoreCase("vivo Y613F")
        || Build.MODEL.equalsIgnoreCase("SCL-AL00")
        || Build.MODEL.equalsIgnoreCase("A51")
        || Build.MODEL.equalsIgnoreCase("Lenovo Z90-7")
        || Build.MODEL.equalsIgnoreCase("8676-A01")
        || Build.MODEL.equalsIgnoreCase("M578C")
        || Build.MODEL.equalsIgnoreCase("8681-M02")
        || Build.MODEL.equalsIgnoreCase("G620S-UL00")
        || Build.MODEL.equalsIgnoreCase("m2")
			|| Build.MODEL.equalsIgnoreCase("A31c")
        || Build.MODEL.equalsIgnoreCase("ZTE V815W")
        || Build.MODEL.equalsIgnoreCase("X-pad SHINE 8.1 3G (revision 2)")
        || Build.MODEL.equalsIgnoreCase("MediaPad 10 Link+")
        || Build.MODEL.equalsIgnoreCase("X1 7.0")
        || Build.MODEL.equalsIgnoreCase("ZTE Q806T")
        || Build.MODEL.equalsIgnoreCase("Nexus 6P")
        || ( Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("Amazon") )
        || ( Build.MODEL.equalsIgnoreCase("KFFOWI") && Build.MANUFACTURER.equalsIgnoreCase("amzn") )
        || Build.MODEL.equalsIgnoreCase("HM NOTE 1S")
        || Build.MODEL.equalsIgnoreCase("vivo Y33")
        || Build.MODEL.equalsIgnoreCase("SM-G6000")
        || Build.MODEL.equalsIgnoreCase("HUAWEI TIT-AL00")
        || Build.MODEL.equalsIgnoreCase("vivo X6D")
        || Build.MODEL.equalsIgnoreCase("HUAWEI SC-UL10")
        || Build.MODEL.equalsIgnoreCase("HUAWEI TIT-TL00")
        || Build.MODEL.equalsIgnoreCase("Letv X500")
        || Build.MODEL.equalsIgnoreCase("SM-J3109")
        || Build.MODEL.equalsIgnoreCase("m1 metal")
        || Build.MODEL.equalsIgnoreCase("PRO 5")
        || Build.MODEL.equalsIgnoreCase("X900")
        || Build.MODEL.equalsIgnoreCase("ASUS_Z007")
        || Build.MODEL.equalsIgnoreCase("SM-A5100")
        || Build.MODEL.equalsIgnoreCase("SM-A7100")
        || Build.MODEL.equalsIgnoreCase("SM-A9000")
        || Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I547")
        || Build.MODEL.equalsIgnoreCase("Lenovo A2010-a")
        || Build.MODEL.equalsIgnoreCase("SM-G9300")
        || Build.MODEL.equalsIgnoreCase("SM-N915S")
        || Build.MODEL.equalsIgnoreCase("LG-H860")
        || Build.MODEL.equalsIgnoreCase("LG-F700K")
        || Build.MODEL.equalsIgnoreCase("PRO 6")
        || Build.MODEL.equalsIgnoreCase("LG-H868")
        || Build.MODEL.equalsIgnoreCase("IM-A840S")
        || Build.MODEL.equalsIgnoreCase("ZUK Z2131")
        || Build.MODEL.equalsIgnoreCase("SM-G530F")
        || Build.MODEL.equalsIgnoreCase("SM-A500F")
        || Build.MODEL.equalsIgnoreCase("ONEPLUS A3000")
        || Build.MODEL.equalsIgnoreCase("HTC M10u")
        || Build.MODEL.equalsIgnoreCase("GN8003")
        || Build.MODEL.equalsIgnoreCase("MX6")
        || Build.MODEL.equalsIgnoreCase("M1 E")
        || Build.MODEL.equalsIgnoreCase("Le X620")
        || Build.MODEL.equalsIgnoreCase("Le X820")
        || Build.MODEL.equalsIgnoreCase("LG-F600L")
        || Build.MODEL.equalsIgnoreCase("SM-J110M")
        || Build.MODEL.equalsIgnoreCase("Redmi Pro")
        || Build.MODEL.equalsIgnoreCase("MI MAX")
        || Build.MODEL.equalsIgnoreCase("Redmi Note 4")
        || Build.MODEL.equalsIgnoreCase("PRO 6s")
        || Build.MODEL.equalsIgnoreCase("Pixel XL")
        || Build.MODEL.equalsIgnoreCase("Pixel")
        || Build.MODEL.equalsIgnoreCase("LG-F800S")
        || Build.MODEL.equalsIgnoreCase("PRO 6 Plus")
        || Build.MODEL.equalsIgnoreCase("LG-F800K")
        || Build.MODEL.equalsIgnoreCase("LG-F800")
        || Build.MODEL.equalsIgnoreCase("LG-F800S")
        || Build.MODEL.equalsIgnoreCase("LG-F800L")
        || Build.MODEL.equalsIgnoreCase("LG-H910")
        || Build.MODEL.equalsIgnoreCase("LG-H915")
        || Build.MODEL.equalsIgnoreCase("LG-H990DS")
        || Build.MODEL.equalsIgnoreCase("LG-H990N")
        || Build.MODEL.equalsIgnoreCase("LG-H990T")
        || Build.MODEL.equalsIgnoreCase("LG-LS997")
        || Build.MODEL.equalsIgnoreCase("LG-VS995")
        || Build.MODEL.equalsIgnoreCase("LG-US996")
        || Build.MODEL.equalsIgnoreCase("LG-H918")
        || Build.MODEL.equalsIgnoreCase("Lenovo TAB 2 A10-70F")
        || Build.MODEL.equalsIgnoreCase("LGM-G600S")
        || Build.MODEL.equalsIgnoreCase("LG-F510S")
        || Build.MODEL.equalsIgnoreCase("LG-F160S")
        || Build.MODEL.equalsIgnoreCase("LG-SU660")
        || Build.MODEL.equalsIgnoreCase("LG-F180S")
        || Build.MODEL.equalsIgnoreCase("LG-F700S")
        || Build.MODEL.equalsIgnoreCase("IM-100S")
        || Build.MODEL.equalsIgnoreCase("IM-A900S")
        || Build.MODEL.equalsIgnoreCase("IM-A890S")
        || Build.MODEL.equalsIgnoreCase("IM-A910S")
        || Build.MODEL.equalsIgnoreCase("IM-A850S")
        || Build.MODEL.equalsIgnoreCase("IM-A870S")
        || Build.MODEL.equalsIgnoreCase("SM-A500S")
        || Build.MODEL.equalsIgnoreCase("SHV-E120S")
        || Build.MODEL.equalsIgnoreCase("SHV-E160S")
        || Build.MODEL.equalsIgnoreCase("SHV-E170S")
        || Build.MODEL.equalsIgnoreCase("SM-A800S")
        || Build.MODEL.equalsIgnoreCase("SM-G850S")
        || Build.MODEL.equalsIgnoreCase("SHV-E110S")
        || Build.MODEL.equalsIgnoreCase("SM-A700S")
        || Build.MODEL.equalsIgnoreCase("SM-G600S")
        || Build.MODEL.equalsIgnoreCase("TG-L900S")
        || Build.MODEL.equalsIgnoreCase("LG-F240S")
        || Build.MODEL.equalsIgnoreCase("LG-F650S")
        || Build.MODEL.equalsIgnoreCase("LG-F200S")
        || Build.MODEL.equalsIgnoreCase("LGM-K121S")
        || Build.MODEL.equalsIgnoreCase("SHV-E140S")
        || Build.MODEL.equalsIgnoreCase("TG-L800S")
        || Build.MODEL.equalsIgnoreCase("LG-H900")
        || Build.MODEL.equalsIgnoreCase("LG-H901")
        || Build.MODEL.equalsIgnoreCase("LG-H960")
        || Build.MODEL.equalsIgnoreCase("LG-F600")
        || Build.MODEL.equalsIgnoreCase("LG-F600S")
        || Build.MODEL.equalsIgnoreCase("LG-F600K")
        || Build.MODEL.equalsIgnoreCase("LG-F600L")
        || Build.MODEL.equalsIgnoreCase("LG-VS990")
        || Build.MODEL.equalsIgnoreCase("LG-H961N")
        || Build.MODEL.equalsIgnoreCase("LG-H961S")
        || Build.MODEL.equalsIgnoreCase("LG-H962")
        || Build.MODEL.equalsIgnoreCase("LG-H968")
        || Build.MODEL.equalsIgnoreCase("SM-A500L")
        || Build.MODEL.equalsIgnoreCase("IM-A900K")
        || Build.MODEL.equalsIgnoreCase("SM-N920K")
        || Build.MODEL.equalsIgnoreCase("ONEPLUS A5000")
        || Build.MODEL.equalsIgnoreCase("LG-H840")
        || Build.MODEL.equalsIgnoreCase("SM-T350")
        || Build.MODEL.equalsIgnoreCase("LG-H320")
        || Build.MODEL.equalsIgnoreCase("HTC Desire 826 dual sim")
        || Build.MODEL.equalsIgnoreCase("Pixel 3")
        || excludedFamilyM
        || isSamsungSpecialA
        || isSamsungSmG900
        || isSamsungGalaxyTab
        || deviceGroupFlag60
        || deviceGroupFlag61
        || deviceGroupFlag63
        || deviceGroupFlag64
        || deviceGroupFlag65
        || deviceGroupFlag66
        || deviceGroupFlag67
        || deviceGroupFlag68
        || deviceGroupFlag69
        || denyListed
        || excludeFlagG
        || denyListedAlt
        || Build.MODEL.toUpperCase(Locale.ENGLISH).startsWith("SM-G906"))
			return 6;
		else
			return 1;
	}
}
