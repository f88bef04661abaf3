package com.bbpos.audio;

import android.content.Context;
import android.os.Build;
import java.security.SecureRandom;

final class DeviceQuirks {
    private static boolean initialized = false;
    private static boolean defaultEnabled = true;
    private static boolean fallbackEnabled = false;
    private static boolean cacheValid = false;
    private static boolean isSony = Build.MANUFACTURER.equalsIgnoreCase("SONY");
    private static boolean isLegacyVendor = Build.MANUFACTURER.equalsIgnoreCase("MOTOROLA")
            || Build.MANUFACTURER.equalsIgnoreCase("COOLPAD") || Build.MANUFACTURER.equalsIgnoreCase("ZTE");
    private static final Object lock = new Object();
    static final byte[] REFERENCE_BYTES;
    private static final boolean[] BOOLEAN_OPTIONS = {false, true};
    private static final int[] CHANNEL_IDS = {6, 1};
    private static final int[] GAIN_LEVELS = {16, 25, 50, 100};
    private static final int[] LEVEL_STEPS = {1, 25, 50, 100};
    private static final int[] PHASE_OPTIONS = {0, 1};
    static final byte[] XOR_KEY = {0, 0, 0, 0, 0, 0, 0, 0};
    static boolean busy = false;
    static EmvSwipeController connectionState;
    static AudioSender controller;
    static AudioReceiver callbackHandler;
    static Context context;
    static byte audioMode;
    static boolean connected;
    static boolean interrupted;
    static boolean configLoaded = false;
    static boolean recording;
    static double sampleRate;
    static int bufferSize;
    static int attempt;
    static boolean muted;
    static int bufferLength;
    static int delay;
    static int channelId;
    static boolean audioEnabled;
    static DecoderConfig.DisplayMode outputSink;
    static int retryCount;
    static int channel;
    static boolean savedRecording;
    static double savedSampleRate;
    static int savedBufferSize;
    static int savedAttempt;
    static boolean savedMuted;
    static int savedBufferLength;
    static int savedDelay;
    static int savedChannelId;
    static boolean savedAudioEnabled;
    static DecoderConfig.DisplayMode savedOutputSink;
    static int savedRetryCount;
    static int savedChannel;
    static String configKey = "";
    private static boolean aborted = false;

    /**
     * Searches for working audio settings with the reader and reports progress, an error or
     * completion through connectionState. Sets busy while running and clears it on every exit.
     * Most exits caused by interrupted, and every PHONE_NOT_SUPPORTED exit, first put back the
     * settings taken at the start. On success, the chosen settings are copied into the saved*
     * fields, and an encrypted summary becomes configKey.
     */
    static void runAutoDetect() {
        int setupSteps = 4;
        // Progress is counted in steps and shown as step * 100 / totalSteps. Example for a vendor
        // with no quirk: setup 4, detect ceil(2.5) * 2 = 6, level 4 * 3 = 12, phase 3 * 2 = 6.
        // That gives levelStart 10, phaseStep 22, decoderStep 28 and totalSteps 30.
        int detectSteps = (int) Math.ceil(2.5) * CHANNEL_IDS.length;
        int levelSteps = GAIN_LEVELS.length * 3;
        Math.ceil(2.5);
        int phaseCount = PHASE_OPTIONS.length;
        // Sony runs three extra decoder tries per channel, so its detect range is 3 * 2 * 4 = 24
        // steps. The legacy vendors also try the second boolean option, which gives 3 * 2 * 2 =
        // 12.
        if (isSony) {
            detectSteps = (int) Math.ceil(2.5) * CHANNEL_IDS.length * 4;
        } else if (isLegacyVendor) {
            detectSteps = (int) Math.ceil(2.5) * BOOLEAN_OPTIONS.length * CHANNEL_IDS.length;
        }
        int phaseSteps = (int) Math.ceil(2.5) * PHASE_OPTIONS.length;
        int levelStart = setupSteps + detectSteps;
        int phaseStep = levelStart + levelSteps;
        int decoderStep = phaseStep + phaseSteps;
        double totalSteps = decoderStep + 2;
        connectionState.reportAutoConfigProgress(0 * 100.0 / totalSteps);
        interrupted = false;
        busy = true;
        aborted = false;
        // Settings in effect before detection, restored when it is interrupted or fails
        boolean oldRecording = recording;
        double oldSampleRate = sampleRate;
        int oldBufferSize = bufferSize;
        int oldAttempt = attempt;
        boolean oldMuted = muted;
        int oldBufferLength = bufferLength;
        int oldDelay = delay;
        int oldChannelId = channelId;
        boolean oldAudioEnabled = audioEnabled;
        DecoderConfig.DisplayMode oldOutputSink = outputSink;
        int oldRetryCount = retryCount;
        int oldChannel = channel;
        // With a loaded configuration, the model-based values are applied first, so that the
        // verify checks below can succeed without a full search.
        if (configLoaded) {
            recording = isUnsupported();
            sampleRate = getSampleRate2();
            bufferSize = getAudioSource();
            attempt = modelCategory();
            muted = hasConnection();
            bufferLength = getPhaseValue();
            delay = getLevelStep();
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
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // Quick checks: volume boost reset, toggled, left as is, then toggled again, with one
        // verify each time. Success here reports completion with no new key, and configKey is
        // cleared.
        controller.resetVolumeBoost();
        if (verifyRounds()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(1 * 100.0 / totalSteps);
        controller.toggleVolumeBoost();
        if (verifyRounds()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(2 * 100.0 / totalSteps);
        if (verifyRounds()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(3 * 100.0 / totalSteps);
        controller.toggleVolumeBoost();
        if (verifyRounds()) {
            busy = false;
            configKey = "";
            connectionState.reportAutoConfigCompleted(true, (String) null);
            return;
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        controller.resetVolumeBoost();
        int detectStep = 4;
        connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
        // Starting point for the full search. It is stored before the loop so the device works
        // from a known baseline.
        recording = false;
        sampleRate = 3000.0;
        bufferSize = 0;
        attempt = 0;
        muted = false;
        bufferLength = 100;
        delay = 100;
        channelId = 2000;
        audioEnabled = false;
        outputSink = DecoderConfig.DisplayMode.NORMAL;
        retryCount = 0;
        channel = 1;
        runPendingTask();
        storeSettings(recording, sampleRate, bufferSize, attempt, muted, bufferLength, delay, channelId, audioEnabled,
                outputSink, retryCount, channel);
        boolean phoneSupported = false;
        detection:
        while (attempt < 5 && !aborted) {
            adjustVolume();
            for (int boolIndex = 0; boolIndex < BOOLEAN_OPTIONS.length; boolIndex++) {
                // The second boolean option (true) is only tried on the legacy vendors. Everyone
                // else tests audioEnabled = false only.
                if (boolIndex != 1 || isLegacyVendor) {
                    audioEnabled = BOOLEAN_OPTIONS[boolIndex];
                    selectMode();
                    for (int channelIdx = 0; channelIdx < CHANNEL_IDS.length; channelIdx++) {
                        channel = CHANNEL_IDS[channelIdx];
                        releaseDevice();
                        if (interrupted) {
                            busy = false;
                            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                            return;
                        }
                        outputSink = DecoderConfig.DisplayMode.NORMAL;
                        retryCount = 0;
                        prepareDevice();
                        // Capture runs during the verify, so a failed verify still leaves audio
                        // that the Sony branch can decode again offline.
                        callbackHandler.startCapture();
                        if (verifyRounds()) {
                            phoneSupported = true;
                            callbackHandler.stopCapture();
                            break detection;
                        }
                        short[] audioData = callbackHandler.stopCapture();
                        if (interrupted) {
                            busy = false;
                            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                            return;
                        }
                        detectStep++;
                        connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                        // On Sony, the same captured audio is decoded again with three other mode
                        // and retry pairs. A pair is applied and checked live only if the offline
                        // decode passes. Each try advances progress by one step, whether or not it
                        // passes.
                        if (isSony) {
                            // Try decoding the captured audio with alternative decoder settings
                            if (verifyChecksums(new DecoderConfig(DecoderConfig.SignalType.SILENCE, channelId, 44100,
                                    DecoderConfig.DisplayMode.NORMAL, null, 34), audioData)) {
                                outputSink = DecoderConfig.DisplayMode.NORMAL;
                                retryCount = 34;
                                prepareDevice();
                                if (verifyRounds()) {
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
                                if (verifyRounds()) {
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
                                if (verifyRounds()) {
                                    phoneSupported = true;
                                    break detection;
                                }
                            }
                            detectStep++;
                            connectionState.reportAutoConfigProgress(detectStep * 100.0 / totalSteps);
                            if (interrupted) {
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
            attempt += 2;
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        // Short pause after the search, before level tuning begins. An InterruptedException here
        // is only printed, and the run goes on.
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!phoneSupported) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        // Level search has three stages, each run only if the one before it found nothing. First
        // delay is swept with gain at its lowest, then gain is swept with delay at its lowest,
        // then both are stepped together in pairs.
        connectionState.reportAutoConfigProgress(levelStart * 100.0 / totalSteps);
        boolean levelFound = false;
        bufferLength = GAIN_LEVELS[0];
        int levelStep = levelStart;
        for (int idx = 0; idx < LEVEL_STEPS.length; idx++) {
            delay = LEVEL_STEPS[idx];
            if (interrupted) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            if (verifyRounds()) {
                levelFound = true;
                break;
            }
            if (interrupted) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            levelStep++;
            connectionState.reportAutoConfigProgress(levelStep * 100.0 / totalSteps);
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!levelFound) {
            int gainStep = levelStart + LEVEL_STEPS.length;
            connectionState.reportAutoConfigProgress(gainStep * 100.0 / totalSteps);
            delay = LEVEL_STEPS[0];
            for (int idx2 = 0; idx2 < GAIN_LEVELS.length; idx2++) {
                bufferLength = GAIN_LEVELS[idx2];
                if (interrupted) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (verifyRounds()) {
                    levelFound = true;
                    break;
                }
                gainStep++;
                connectionState.reportAutoConfigProgress(gainStep * 100.0 / totalSteps);
                if (interrupted) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
            }
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!levelFound) {
            // The paired sweep starts its progress at levelStart + 8. This puts its steps after
            // the first two sweeps, which use 4 steps each.
            int pairStep = levelStart + GAIN_LEVELS.length * 2;
            connectionState.reportAutoConfigProgress(pairStep * 100.0 / totalSteps);
            // The loop is bounded by LEVEL_STEPS but also indexes GAIN_LEVELS. The two arrays must
            // keep the same length.
            for (int idx3 = 0; idx3 < LEVEL_STEPS.length; idx3++) {
                bufferLength = GAIN_LEVELS[idx3];
                delay = LEVEL_STEPS[idx3];
                if (interrupted) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (verifyRounds()) {
                    levelFound = true;
                    break;
                }
                pairStep++;
                connectionState.reportAutoConfigProgress(pairStep * 100.0 / totalSteps);
                if (interrupted) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
            }
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        if (!levelFound) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.PHONE_NOT_SUPPORTED);
            return;
        }
        // The phase search only runs when responseBuffer compares at or above this reference byte
        // string.
        if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.hexToBytes("070963")) >= 0) {
            connectionState.reportAutoConfigProgress(phaseStep * 100.0 / totalSteps);
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean isPhaseDetected = false;
            // Phase is tried at sample rate 11025 with attempt reset to 0. If no phase passes, the
            // rate, the phase and the attempt value from before the search are put back, and
            // adjustVolume is called again.
            sampleRate = 11025.0;
            int attemptBeforePhase = attempt;
            attempt = 0;
            phaseSearch:
            while (attempt < 5) {
                adjustVolume();
                for (int phaseIdx = 0; phaseIdx < PHASE_OPTIONS.length; phaseIdx++) {
                    bufferSize = PHASE_OPTIONS[phaseIdx];
                    if (verifyRounds()) {
                        isPhaseDetected = true;
                        break phaseSearch;
                    }
                    if (interrupted) {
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
                attempt += 2;
            }
            if (!isPhaseDetected) {
                bufferSize = 0;
                sampleRate = 3000.0;
                attempt = attemptBeforePhase;
                adjustVolume();
            }
        }
        // Tries the faster 4000 setting first, with DiffNew2K moved up to DiffNew4K. If the verify
        // fails, both go back to 2000 and DiffNew2K.
        channelId = 4000;
        if (outputSink == DecoderConfig.DisplayMode.DiffNew2K) {
            outputSink = DecoderConfig.DisplayMode.DiffNew4K;
        }
        selectMode();
        prepareDevice();
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(decoderStep * 100.0 / totalSteps);
        if (!verifyRounds()) {
            if (outputSink == DecoderConfig.DisplayMode.DiffNew4K) {
                outputSink = DecoderConfig.DisplayMode.DiffNew2K;
            }
            channelId = 2000;
            selectMode();
            prepareDevice();
            if (interrupted) {
                busy = false;
                storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                        oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                return;
            }
            connectionState.reportAutoConfigProgress((decoderStep + 1) * 100.0 / totalSteps);
        } else {
            connectionState.reportAutoConfigProgress((decoderStep + 1) * 100.0 / totalSteps);
            // After 4000 passes, NORMAL mode at 7350 is tried too. If that fails, the previous
            // mode and 4000 are restored.
            if (compareBytes(EmvSwipeController.responseBuffer, HexUtil.hexToBytes("070963")) >= 0) {
                DecoderConfig.DisplayMode oldDecodeMode = outputSink;
                outputSink = DecoderConfig.DisplayMode.NORMAL;
                channelId = 7350;
                prepareDevice();
                selectMode();
                if (interrupted) {
                    busy = false;
                    storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength,
                            oldDelay, oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
                    connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
                    return;
                }
                if (!verifyRounds()) {
                    outputSink = oldDecodeMode;
                    channelId = 4000;
                    selectMode();
                    prepareDevice();
                }
            }
        }
        if (interrupted) {
            busy = false;
            storeSettings(oldRecording, oldSampleRate, oldBufferSize, oldAttempt, oldMuted, oldBufferLength, oldDelay,
                    oldChannelId, oldAudioEnabled, oldOutputSink, oldRetryCount, oldChannel);
            connectionState.reportAutoConfigError(EmvSwipeTypes.AutoConfigError.INTERRUPTED);
            return;
        }
        connectionState.reportAutoConfigProgress(totalSteps * 100.0 / totalSteps);
        // Eight random bytes go in front of the settings text, so the same settings give a
        // different encrypted result on each run.
        byte[] contextChallenge = new byte[8];
        new SecureRandom().nextBytes(contextChallenge);
        // The settings are comma-separated in a fixed field order, and every field, including the
        // last, ends with a comma. Whatever reads this string depends on that order.
        String contextData = "" + (recording ? "1," : "0,");
        contextData = contextData + attempt + ",";
        contextData = contextData + (audioEnabled ? "1," : "0,");
        contextData = contextData + channel + ",";
        contextData = contextData + bufferLength + ",";
        contextData = contextData + delay + ",";
        contextData = contextData + sampleRate + ",";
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
        String contextHex = HexUtil.toHexString(contextPayload);
        // Pads the hex payload to a whole number of 8-byte blocks, and always adds at least one
        // pad byte. Each pad byte has the pad count as its value, written as "0" plus one digit;
        // the count is 1..8, so one digit always fits. Example: 37 bytes are 74 hex chars; 74 % 16
        // = 10, 10 / 2 = 5, so the pad is 8 - 5 = 3. Appending "03" three times gives 80 chars,
        // which is 40 bytes. A payload already on a block boundary gets eight "08" bytes.
        int paddingBytes = 8 - contextHex.length() % 16 / 2;
        for (int i = 0; i < paddingBytes; i++) {
            contextHex = contextHex + "0" + paddingBytes;
        }
        // The encryption key is assembled from masked key parts
        byte[] key = new byte[24];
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
        String encrypted = CryptoUtil.encryptToHex(contextHex, HexUtil.toHexString(key));
        // The saved* copies are only written on full success, after the key has been built.
        savedRecording = recording;
        savedSampleRate = sampleRate;
        savedBufferSize = bufferSize;
        savedAttempt = attempt;
        savedMuted = muted;
        savedBufferLength = bufferLength;
        savedDelay = delay;
        savedChannelId = channelId;
        savedAudioEnabled = audioEnabled;
        savedOutputSink = outputSink;
        savedRetryCount = retryCount;
        savedChannel = channel;
        busy = false;
        // configLoaded makes the next run start from the model-based values and the quick checks.
        configLoaded = true;
        configKey = encrypted;
        connectionState.reportAutoConfigCompleted(false, encrypted);
    }
}
