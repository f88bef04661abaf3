/*
 * Turns a stream of 16-bit audio samples, fed one per processSample call, into bits that are
 * handed to an AudioPacketDecoder, which assembles frames. Each sample first passes through a
 * stage chosen by DisplayMode: an eighth-order recursive filter with hysteresis thresholds, a raw
 * peak picker, or a slope-peak transition detector. That stage writes a two-valued level into
 * 64-slot ring buffers. Edges are read ten slots behind the newest sample, and the spacing between
 * alternating edges drives the reader's IDLE, PREAMBLE and DATA states: the preamble teaches
 * thresholds and timing, and data intervals are classified into bits. Callers construct it, feed
 * samples until processSample returns true, then call getDecodedBytes, and call reset to restart
 * every buffer.
 */
package com.bbpos.audio;

final class DecoderConfig {

	// <editor-fold desc="Enums">
	
	enum SignalType {
		/**
		 * These values are compared against reader.getMode(). LENGTH turns off peak tracking and
		 * adaptive thresholds, so the fixed ±300 thresholds stay in force.
		 */
		SILENCE,
		LENGTH,
	}
	
	/**
	 * Chooses which per-sample branch of processSample fills the levels ring. Each branch writes
	 * only Short.MAX_VALUE, Short.MIN_VALUE or a copy of a neighbouring slot.
	 */
	enum DisplayMode {
		NORMAL,
		MOTOROLA,
		NexusOneWithOldSwiper,
		DiffNew2K,
		DiffNew4K,
	}
	
	/**
	 * Direction of the level change at edgeIndex: RAISING when the level went up from the previous
	 * slot, FALLING when it went down.
	 */
	private enum Edge {
		NO_EDGE,
		RAISING,
		FALLING,
	}
	
	// </editor-fold desc="Enums">
	
	// <editor-fold desc="Variables">
	
	// informational variables
	private int upperThreshold;
	/**
	 * Hysteresis pair. A filtered value at or above upperThreshold sets the level high, one at or
	 * below lowerThreshold sets it low, and anything between keeps the previous level. Both start
	 * at ±300 and may be replaced by peak averages in updateThresholds.
	 */
	private int lowerThreshold;
	private DisplayMode mode;
	
	// audio info variables
	private double[] samples = null;
	/**
	 * Two-valued output of the per-sample stage, one slot per ring position; edges are found by
	 * comparing neighbouring slots here.
	 */
	private int[] levels = null;
	/**
	 * maxPeaks and minPeaks are 24-slot rings, each with its own write index. maxPeaks holds the
	 * maximum filtered value seen before each falling edge and minPeaks the minimum before each
	 * rising edge; updateThresholds averages them.
	 */
	private double[] maxPeaks;
	private int maxPeakIndex;
	private double[] minPeaks;
	private int minPeakIndex;
	/**
	 * Filter output ring indexed like samples. The recursive filters read their own earlier
	 * outputs from here, so its contents carry over from one sample to the next.
	 */
	private double[] filtered;
	/**
	 * Holds raw samples only in the NexusOneWithOldSwiper branch, where clipped spikes are
	 * flattened before filtering.
	 */
	private double[] filteredAlt;
	/**
	 * Used by the Diff modes only. deltas holds the slope of filtered over two samples (DiffNew2K)
	 * or three (DiffNew4K); absDeltas holds its magnitude, peakFlags marks local slope peaks, and
	 * signedFlags keeps the slope only at flagged slots.
	 */
	private int[] deltas;
	private int[] absDeltas;
	private int[] peakFlags;
	private int[] signedFlags;
	/**
	 * Used by the Diff modes only: the signed slope at each accepted transition. It is read 25
	 * samples after it is written, so a later transition of the same sign can still erase it.
	 */
	private int[] transitions;
	/**
	 * 48-slot ring of preamble edge intervals filled by addInterval; windowPos, windowSum and
	 * windowAverage follow it.
	 */
	private int[] windowIntervals;
	
	// decoding algorithm variables
	private AudioPacketDecoder reader;
	/**
	 * Ring slot that the current sample is written to; it advances at the end of processSample.
	 */
	private int bufferPos = 0;
	/**
	 * Interval before edgeInterval; 99999 marks that no earlier interval is known.
	 */
	private int previousInterval;
	private Edge previousEdge;
	/**
	 * Reference bit for emitBit. It is 2 (unknown) after reset and is set to 1 when DATA starts.
	 */
	private byte previousBit;
	/**
	 * Counts the edges accepted in PREAMBLE since the preamble started.
	 */
	private int preambleCount;
	/**
	 * Sign, slot and sample time of the latest Diff-mode transition, used to erase an earlier
	 * transition of the same sign within 30 samples.
	 */
	private int lastTransition;
	private int lastTransitionIndex;
	private int windowPos;
	private int windowSum;
	private double windowAverage;
	/**
	 * Sample count at the last counted edge; edgeInterval is measured from it.
	 */
	private long lastEdgeTime;
	private long lastTransitionTime;
	/**
	 * Positions in pulseHistory: each DATA edge writes one interval, and each emitBit consumes one
	 * or two.
	 */
	private int historyWritePos;
	private int historyReadPos;
	/**
	 * edgeIndex is the slot inspected for an edge, ten behind bufferPos; prevEdgeIndex is the slot
	 * just before it.
	 */
	private int edgeIndex;
	private int prevEdgeIndex;
	private long sampleCount;
	/**
	 * 20-slot ring of DATA-state edge intervals waiting to be classified.
	 */
	private int[] pulseHistory;
	private Edge currentEdge;
	private int edgeInterval;
	/**
	 * Bit flags. 1 turns off the gated NORMAL filter, 2 filters every NORMAL sample, 4 quarters
	 * the adaptive thresholds instead of halving them, 8 keeps the fixed thresholds, 0x10 skips
	 * single-sample spike removal, and 0x20 picks the MOTOROLA coefficients in NORMAL mode.
	 */
	private int options;
	/**
	 * Filtered samples still forced after a preamble starts; it counts down only in the gated
	 * NORMAL filter path.
	 */
	private int gateHoldCount;
	private int motorolaHoldCount;
	/**
	 * Samples since the last alternating edge; once it exceeds reader.getScaleSix() the state
	 * drops back to IDLE.
	 */
	private int idleCounter;
	private byte currentBit;
	private long lastMotorolaTime;

	// filter state variables
	private int sampleLag1;
	/**
	 * Each sampleLagN holds the ring slot N samples before bufferPos. The chain is shifted by one
	 * at the end of every processSample call rather than recomputed.
	 */
	private int sampleLag2;
	private int sampleLag3;
	private int sampleLag4;
	private int sampleLag5;
	private int sampleLag6;
	private int sampleLag7;
	private int sampleLag8;
	private int sampleLag9;
	private int sampleLag10;
	private int sampleLag11;
	/**
	 * While frameStage is 2 and trailingCount is positive, the PREAMBLE test can enter DATA
	 * without a full preamble; resetFrame zeroes both.
	 */
	private int frameStage;
	private int trailingCount;
	/**
	 * Diff modes: samples left before another slope peak may be flagged.
	 */
	private int cooldown;
	long timeSinceTransition;
	/**
	 * Four consecutive pulseHistory slots starting at historyReadPos, and the number of intervals
	 * queued before historyWritePos.
	 */
	int historyIndex0;
	int historyIndex1;
	int historyIndex2;
	int historyIndex3;
	int historyLength;
	
	// </editor-fold desc="Variables">
	
	// <editor-fold desc="Constants">
	
	static final byte[] MAGIC_BYTES = {-126, -99, -116, 90};
	
	/**
	 * Size of every per-sample ring. All indices into the rings wrap at 64, which bounds the lags
	 * the code can use (up to 31).
	 */
	private static final int FILTER_WINDOW = 64;
	private static final int THRESHOLD_DEFAULT = 300;
	
	// Nexus One with old swiper
	private static final double X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[] = { 0.001221302190550, 0.009770417524403, 0.034196461335411, 0.068392922670821, 0.085491153338527, 0.068392922670821, 0.034196461335411, 0.009770417524403, 0.001221302190550 };
	/**
	 * Each X array holds nine feedforward weights, applied to the current input and the eight
	 * before it. Each Y array holds eight feedback weights, applied to the eight previous outputs.
	 * The new filtered value is the X sum minus the Y sum.
	 */
	private static final double Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[] = { -2.182803717235220, 2.990304913083172, -2.530910169286827, 1.500195796490402, -0.600903424979110, 0.160374894400523, -0.025450316727860, 0.001845385035817 };
	
	private static final double X_FILTER_COEFF_DIFF_NEW_2K[] = { 0.000056153572214, 0.000449228577710, 0.001572300021984, 0.003144600043967, 0.003930750054959, 0.003144600043967, 0.001572300021984, 0.000449228577710, 0.000056153572214 };
	private static final double Y_FILTER_COEFF_DIFF_NEW_2K[] = { -4.355808286466951, 8.818291617321238, -10.652441899879769, 8.326165573036315, -4.286901445233071, 1.414001912920507, -0.272318832763285, 0.023386675551722 };
	
	private static final double X_FILTER_COEFF_DIFF_NEW_4K[] = { 0.000189134728832, 0.00151307783066, 0.005295772407309, 0.010591544814617, 0.013239431018271, 0.010591544814617, 0.005295772407309, 0.00151307783066, 0.000189134728832 };
	private static final double Y_FILTER_COEFF_DIFF_NEW_4K[] = { -3.630227895916819, 6.428098786417692, -6.942983628806667, 4.932067023910494, -2.335152309910459, 0.715004275771348, -0.128800362342363, 0.01041260145788 };
	
	// Motorola
	private static final double X_FILTER_COEFF_MOTOROLA[] = { 1.2254131636585e-05, 9.803305309268e-05, 0.00034311568582438, 0.00068623137164876, 0.00085778921456095, 0.00068623137164876, 0.00034311568582438, 9.803305309268e-05, 1.2254131636585e-05 };
	/**
	 * Used in NORMAL mode whenever option 0x20 is set, at any target rate.
	 */
	private static final double Y_FILTER_COEFF_MOTOROLA[] = { -5.082691067292929, 11.671939441545106, -15.716031988819847, 13.515543856388458, -7.579335682826081, 2.700585579498258, -0.557983022920296, 0.051109942126294 };

	/**
	 * Used in NORMAL mode when option 0x20 is clear and the reader's target rate is 6000 or more.
	 */
	private static final double X_FILTER_COEFF_17K[] = { 0.015790482894183, 0.126323863153463, 0.442133521037121, 0.884267042074242, 1.105333802592802, 0.884267042074242, 0.442133521037121, 0.126323863153463, 0.015790482894183 };
	private static final double Y_FILTER_COEFF_17K[] = { 0.703089537654633, 1.260523059873258, 0.553059169732008, 0.392799319753115, 0.098826343469480, 0.030423827492119, 0.003366207326548, 0.000276155609659 };
	
	/**
	 * Used in NORMAL mode below a target rate of 6000. The values equal the NexusOneWithOldSwiper
	 * set.
	 */
	private static final double X_FILTER_COEFF_DEFAULT[] = { 0.00122130219055, 0.009770417524403, 0.034196461335411, 0.068392922670821, 0.085491153338527, 0.068392922670821, 0.034196461335411, 0.009770417524403, 0.00122130219055 };
	private static final double Y_FILTER_COEFF_DEFAULT[] = { -2.18280371723522, 2.990304913083172, -2.530910169286827, 1.500195796490402, -0.60090342497911, 0.160374894400523, -0.02545031672786, 0.001845385035817 };
	
	// Motorola
	private final static short HOLDOFF_MOTOROLA = 7;
	
	// </editor-fold desc="Constants">
	
	// <editor-fold desc="Other Methods">
	
	private void resetExtremes(final boolean reset) {
		// Restores the fixed ±300 thresholds and rewinds both peak rings. With reset true the peak
		// values are also zeroed by allocating new arrays of the same length (24); otherwise the
		// old values stay until they are overwritten.
		upperThreshold = THRESHOLD_DEFAULT;
		lowerThreshold = -THRESHOLD_DEFAULT;
		maxPeakIndex = 0;
		minPeakIndex = 0;
		if (reset) {
			int size = maxPeaks.length;
			maxPeaks = new double[size];
			minPeaks = new double[size];
		}
	}
	
	private void resetWindow() {
		// Zeroes the interval window so windowAverage reflects only intervals added afterwards;
		// called when a preamble starts.
		windowIntervals = new int[48];
		windowPos = 0;
		windowSum = 0;
		windowAverage = 0;
	}
	
	private void updateThresholds() {
        // Adaptive thresholds are the mean of the 24 tracked peaks, halved (or quartered with
        // option 4), with each peak truncated to int and integer division throughout. For example,
        // 24 maxima of 2000 give 48000 / 24 / 2 = 1000. NexusOneWithOldSwiper, the LENGTH signal
        // type and option 8 keep ±300 instead.
        if (mode != DisplayMode.NexusOneWithOldSwiper && reader.getMode() != SignalType.LENGTH && (options & 8) != 8) {
            upperThreshold = 0;
            lowerThreshold = 0;
            for (int i = 0; i < maxPeaks.length; i++) {
                upperThreshold += (int) maxPeaks[i];
                lowerThreshold += (int) minPeaks[i];
            }
            if ((options & 4) == 4) {
                upperThreshold = (upperThreshold / maxPeaks.length) / 4;
                lowerThreshold = (lowerThreshold / minPeaks.length) / 4;
            } else {
                upperThreshold = (upperThreshold / maxPeaks.length) / 2;
                lowerThreshold = (lowerThreshold / minPeaks.length) / 2;
            }
        } else {
            upperThreshold = 300;
            lowerThreshold = -300;
        }
    }
	
	private void addInterval(int value) {
		// Intervals between limitMin and limitMax are stored as they are; any other interval is
		// stored as 9999, which raises windowAverage by about 208 (9999 / 48). limitMin is the
		// smaller of 0.35 × ratio and ratio − 2, and limitMax the larger of 0.65 × ratio and ratio
		// + 2. With a sample ratio of 10: min 3, max 6, so the limits are 3 and 12.
		int min = (int) (reader.getSampleRatio() * 0.7 / 2.0);
		int max = (int) (reader.getSampleRatio() * 1.3 / 2.0);
		int sr = (int) reader.getSampleRatio();
		int limitMin = sr - 2;
		if (min <= limitMin) limitMin = min;
		int limitMax = sr + 2;
		if (max >= limitMax) limitMax = max;
		
		if (value < limitMin || value > limitMax) {
			value = 9999;
		}
		
		int oldSum = windowSum;
		int oldPos = windowPos;
		// Running sum: subtract the value being overwritten and add the new one, so no loop is
		// needed. The divisor stays 48 even before the window is full.
		windowSum = oldSum - windowIntervals[oldPos];
		windowSum += value;
		windowIntervals[oldPos] = value;
		windowAverage = windowSum/48.0;
		windowPos = nextIndex(oldPos, 48);
	}
	
    private void updateExtremes(Edge edge) {
        // On a rising edge, scans backwards from edgeIndex over getSampleRatio() filtered samples,
        // wrapping at 64, and records their minimum in minPeaks. On a falling edge it records the
        // maximum in maxPeaks. The scan starts from the Short extremes, so those values are stored
        // if nothing beats them. It is skipped in the same cases as adaptive thresholds, except
        // that option 8 does not skip it.
        if (mode != DisplayMode.NexusOneWithOldSwiper && reader.getMode() != SignalType.LENGTH) {
            if (currentEdge == Edge.RAISING) {
                double tmp = Short.MAX_VALUE;
                for (int i = edgeIndex, n = 0; n < (int) reader.getSampleRatio(); n++) {
                    if (filtered[i] < tmp) {
                        tmp = filtered[i];
                    }
                    if (--i < 0) {
                        i = FILTER_WINDOW - 1;
                    }
                }
                minPeaks[minPeakIndex] = tmp;
                minPeakIndex = nextIndex(minPeakIndex, minPeaks.length);
            } else if (currentEdge == Edge.FALLING) {
                double tmp = Short.MIN_VALUE;
                for (int i = edgeIndex, n = 0; n < (int) reader.getSampleRatio(); n++) {
                    if (filtered[i] > tmp) {
                        tmp = filtered[i];
                    }
                    if (--i < 0) {
                        i = FILTER_WINDOW - 1;
                    }
                }
                maxPeaks[maxPeakIndex] = tmp;
                maxPeakIndex = nextIndex(maxPeakIndex, maxPeaks.length);
            }
        }
    }
	
	private int nextIndex(final int i, final int flip) {
		// Increment that wraps to 0 at flip, e.g. nextIndex(19, 20) = 0.
		return (i + 1 < flip) ? (i + 1) : 0;
	}
	
	private int wrapIndex(final int i, final int wrap, final int flip) {
		// Steps i back by wrap slots and keeps the result non-negative. Java's % can return a
		// negative value, so flip is added before the second %. wrapIndex(3, 10, 64): -7 % 64 =
		// -7, +64 = 57, 57 % 64 = 57.
		return ((i - wrap)%flip + flip)%flip;
	}
	
	private boolean inRatioRange (final double value, final double min, final double max) {
		// Inclusive band from min to max times the reader's sample ratio; with ratio 10, (0.7,
		// 1.3) accepts 7 through 13.
		return value >= (reader.getSampleRatio() * min) && value <= (reader.getSampleRatio() * max);
	}
	
	private boolean inLongRange(final double value) {
		// These range checks include both ends and share endpoints, so a value exactly equal to
		// getScaleFiveQuarters() passes both inMediumRange and inLongRange.
		return value >= reader.getScaleFiveQuarters() && value <= reader.getScaleSevenQuarters();
	}
	
	private boolean inMediumRange(final double value) {
		return value >= reader.getScaleThreeQuarters() && value <= reader.getScaleFiveQuarters();
	}
	
	private boolean inShortRange(final double value) {
		return value >= reader.getScaleQuarter() && value <= reader.getScaleThreeQuarters();
	}
	
	private boolean inBitRange(final double value) {
		return value >= reader.getScaleTwoFifths() && value <= reader.getScaleSixTenths();
	}
	
	private boolean inSpanRange(final double value) {
		return value >= reader.getScaleSevenQuarters() && value <= reader.getScaleNineQuarters();
	}
	
	private byte flipBit(byte bit) {
		// Any value other than 0 or 1 maps to 2, the unknown marker set by reset.
		if (bit == 0) return 1;
		else if (bit == 1) return 0;
		else return 2;
	}
	
	private void resetFrame() {
		frameStage = 0;
		trailingCount = 0;
	}
	
	private void emitBit(int bit) {
		// An argument of 0 stands for a pair of intervals: it appends previousBit again and
		// consumes two history entries. An argument of 1 stands for one interval: it appends the
		// complement of previousBit, stores that as the new previousBit and consumes one entry.
		// Right after DATA starts (previousBit 1), a 1 appends 0 and a 0 appends 1.
		if (bit == 0) {
			currentBit = previousBit;
			reader.appendBit(currentBit);
			historyReadPos = nextIndex(historyReadPos, 20);
			historyReadPos = nextIndex(historyReadPos, 20);
		} else if (bit == 1) {
			currentBit = flipBit(previousBit);
			reader.appendBit(currentBit);
			previousBit = currentBit;
			historyReadPos = nextIndex(historyReadPos, 20);
		}
	}
	
	// </editor-fold desc="Other Methods">
	
	// <editor-fold desc="Methods">
	
	public DecoderConfig(SignalType signalType, int sampleRate, int targetRate, DisplayMode displayMode, ToneSpec[] tones, int options) {
		// The ring sizes are allocated before reset() because resetExtremes reads maxPeaks.length,
		// which would be null if reset ran first.
		mode = displayMode;
		reader = new AudioPacketDecoder(signalType, sampleRate, targetRate, tones);
		this.options = options;
		
		maxPeaks = new double[24];
		minPeaks = new double[24];
		windowIntervals = new int[48];
		pulseHistory = new int[20];
		
	    reset();
	}
	
	void reset() {
		// Clears the reader and all per-sample state. The 64-slot rings are reallocated so the
		// recursive filters restart from zero history.
		reader.reset();
		
		bufferPos = 0;
		// Places edge detection ten slots behind the newest sample. With bufferPos 0, edgeIndex
		// becomes wrapIndex(0, 10, 64) = 54. Both then advance by one per sample, so the gap
		// holds.
		edgeIndex = wrapIndex(bufferPos, 10, FILTER_WINDOW);
		sampleCount = 0;
		idleCounter = 0;
		currentEdge = Edge.NO_EDGE;
		edgeInterval = 99999;
		lastEdgeTime = 0;
		previousEdge = Edge.NO_EDGE;
		previousInterval = 99999;
		preambleCount = 0;
		currentBit = 2;
		previousBit = 2;
		samples = new double[FILTER_WINDOW];
		levels = new int[FILTER_WINDOW];
		filtered = new double[FILTER_WINDOW];
		filteredAlt = new double[FILTER_WINDOW];
		deltas = new int[FILTER_WINDOW];
		absDeltas = new int[FILTER_WINDOW];
		peakFlags = new int[FILTER_WINDOW];
		signedFlags = new int[FILTER_WINDOW];
		transitions = new int[FILTER_WINDOW];
		
		// Makes the MOTOROLA peak picker wait seven samples before its first check.
		motorolaHoldCount = HOLDOFF_MOTOROLA;
		lastMotorolaTime = 0;
		
		resetExtremes(true);
		resetWindow();
		
		// With bufferPos 0 the lags start at 63 down to 53: the slots of the eleven previous
		// samples in a full ring, all zero after reallocation.
		sampleLag1 = wrapIndex(bufferPos, 1, FILTER_WINDOW);
		sampleLag2 = wrapIndex(bufferPos, 2, FILTER_WINDOW);
		sampleLag3 = wrapIndex(bufferPos, 3, FILTER_WINDOW);
		sampleLag4 = wrapIndex(bufferPos, 4, FILTER_WINDOW);
		sampleLag5 = wrapIndex(bufferPos, 5, FILTER_WINDOW);
		sampleLag6 = wrapIndex(bufferPos, 6, FILTER_WINDOW);
		sampleLag7 = wrapIndex(bufferPos, 7, FILTER_WINDOW);
		sampleLag8 = wrapIndex(bufferPos, 8, FILTER_WINDOW);
		sampleLag9 = wrapIndex(bufferPos, 9, FILTER_WINDOW);
		sampleLag10 = wrapIndex(bufferPos, 10, FILTER_WINDOW);
		sampleLag11 = wrapIndex(bufferPos, 11, FILTER_WINDOW);
		
		// prevEdgeIndex trails edgeIndex by one: 53 when edgeIndex is 54.
		prevEdgeIndex = wrapIndex(edgeIndex, 1, FILTER_WINDOW);
		gateHoldCount = 0;
		
		resetFrame();
		// Diff modes start with cooldown 8, so no slope peak can be flagged in the first eight
		// samples.
		cooldown = 8;
		
		lastTransition = 0;
		lastTransitionIndex = 0;
		lastTransitionTime = 0;
		timeSinceTransition = 0;
		
		// reset does not clear historyReadPos (only clearHistory does), so these indices start
		// from wherever the read position was left.
		historyIndex0 = historyReadPos;
		historyIndex1 = nextIndex(historyIndex0, 20);
		historyIndex2 = nextIndex(historyIndex1, 20);
		historyIndex3 = nextIndex(historyIndex2, 20);
		historyLength = 0;
	}
	
	void clearHistory() {
		// Called when DATA starts, so classification begins with an empty queue.
		for (int i = 0; i < 20; i++) {
			pulseHistory[i] = 0;
		}
		historyWritePos = 0;
		historyReadPos = 0;
	}
	
	boolean processSample(final short value) {
		// The raw sample is stored first; every branch below reads it at bufferPos.
		samples[bufferPos] = value;
		
        // Raw audio samples, with filtering
		if (mode == DisplayMode.NORMAL) {
            
			// NORMAL mode. With option 2 every sample is filtered. Otherwise the filter runs only
			// while a packet is under way (reader not IDLE, gateHoldCount left, or frameStage set)
			// and option 1 is clear; at other times raw samples pass through.
			if ((options & 2) == 2) {
				
				// Difference equation: X weights on the current input and eight earlier inputs,
				// minus Y weights on the eight earlier outputs, all reached through the sampleLag
				// slots.
				if ((options & 0x20) == 0x20) {
					filtered[bufferPos] = (
						X_FILTER_COEFF_MOTOROLA[0]*samples[bufferPos] +
						X_FILTER_COEFF_MOTOROLA[1]*samples[sampleLag1] +
						X_FILTER_COEFF_MOTOROLA[2]*samples[sampleLag2] +
						X_FILTER_COEFF_MOTOROLA[3]*samples[sampleLag3] +
						X_FILTER_COEFF_MOTOROLA[4]*samples[sampleLag4] +
						X_FILTER_COEFF_MOTOROLA[5]*samples[sampleLag5] +
						X_FILTER_COEFF_MOTOROLA[6]*samples[sampleLag6] +
						X_FILTER_COEFF_MOTOROLA[7]*samples[sampleLag7] +
						X_FILTER_COEFF_MOTOROLA[8]*samples[sampleLag8]
						-
						(Y_FILTER_COEFF_MOTOROLA[0]*filtered[sampleLag1] +
						Y_FILTER_COEFF_MOTOROLA[1]*filtered[sampleLag2] +
						Y_FILTER_COEFF_MOTOROLA[2]*filtered[sampleLag3] +
						Y_FILTER_COEFF_MOTOROLA[3]*filtered[sampleLag4] +
						Y_FILTER_COEFF_MOTOROLA[4]*filtered[sampleLag5] +
						Y_FILTER_COEFF_MOTOROLA[5]*filtered[sampleLag6] +
						Y_FILTER_COEFF_MOTOROLA[6]*filtered[sampleLag7] +
						Y_FILTER_COEFF_MOTOROLA[7]*filtered[sampleLag8])
					);
				} else {
					// The target rate picks the coefficient set: the default set below 6000, the
					// 17K set otherwise.
					if (reader.getTargetRate() < 6000) {
						filtered[bufferPos] = (
							X_FILTER_COEFF_DEFAULT[0]*samples[bufferPos] +
							X_FILTER_COEFF_DEFAULT[1]*samples[sampleLag1] +
							X_FILTER_COEFF_DEFAULT[2]*samples[sampleLag2] +
							X_FILTER_COEFF_DEFAULT[3]*samples[sampleLag3] +
							X_FILTER_COEFF_DEFAULT[4]*samples[sampleLag4] +
							X_FILTER_COEFF_DEFAULT[5]*samples[sampleLag5] +
							X_FILTER_COEFF_DEFAULT[6]*samples[sampleLag6] +
							X_FILTER_COEFF_DEFAULT[7]*samples[sampleLag7] +
							X_FILTER_COEFF_DEFAULT[8]*samples[sampleLag8]
							-
							(Y_FILTER_COEFF_DEFAULT[0]*filtered[sampleLag1] +
							Y_FILTER_COEFF_DEFAULT[1]*filtered[sampleLag2] +
							Y_FILTER_COEFF_DEFAULT[2]*filtered[sampleLag3] +
							Y_FILTER_COEFF_DEFAULT[3]*filtered[sampleLag4] +
							Y_FILTER_COEFF_DEFAULT[4]*filtered[sampleLag5] +
							Y_FILTER_COEFF_DEFAULT[5]*filtered[sampleLag6] +
							Y_FILTER_COEFF_DEFAULT[6]*filtered[sampleLag7] +
							Y_FILTER_COEFF_DEFAULT[7]*filtered[sampleLag8])
						);
					} else {
						filtered[bufferPos] = (
							X_FILTER_COEFF_17K[0]*samples[bufferPos] +
							X_FILTER_COEFF_17K[1]*samples[sampleLag1] +
							X_FILTER_COEFF_17K[2]*samples[sampleLag2] +
							X_FILTER_COEFF_17K[3]*samples[sampleLag3] +
							X_FILTER_COEFF_17K[4]*samples[sampleLag4] +
							X_FILTER_COEFF_17K[5]*samples[sampleLag5] +
							X_FILTER_COEFF_17K[6]*samples[sampleLag6] +
							X_FILTER_COEFF_17K[7]*samples[sampleLag7] +
							X_FILTER_COEFF_17K[8]*samples[sampleLag8]
							-
							(Y_FILTER_COEFF_17K[0]*filtered[sampleLag1] +
							Y_FILTER_COEFF_17K[1]*filtered[sampleLag2] +
							Y_FILTER_COEFF_17K[2]*filtered[sampleLag3] +
							Y_FILTER_COEFF_17K[3]*filtered[sampleLag4] +
							Y_FILTER_COEFF_17K[4]*filtered[sampleLag5] +
							Y_FILTER_COEFF_17K[5]*filtered[sampleLag6] +
							Y_FILTER_COEFF_17K[6]*filtered[sampleLag7] +
							Y_FILTER_COEFF_17K[7]*filtered[sampleLag8])
						);
					}
				}
				
			} else {
				if ((reader.getState() != AudioPacketDecoder.State.IDLE || gateHoldCount != 0 || frameStage != 0) && (options & 1) != 1) {
					if ((options & 0x20) == 0x20) {
						filtered[bufferPos] = (
							X_FILTER_COEFF_MOTOROLA[0]*samples[bufferPos] +
							X_FILTER_COEFF_MOTOROLA[1]*samples[sampleLag1] +
							X_FILTER_COEFF_MOTOROLA[2]*samples[sampleLag2] +
							X_FILTER_COEFF_MOTOROLA[3]*samples[sampleLag3] +
							X_FILTER_COEFF_MOTOROLA[4]*samples[sampleLag4] +
							X_FILTER_COEFF_MOTOROLA[5]*samples[sampleLag5] +
							X_FILTER_COEFF_MOTOROLA[6]*samples[sampleLag6] +
							X_FILTER_COEFF_MOTOROLA[7]*samples[sampleLag7] +
							X_FILTER_COEFF_MOTOROLA[8]*samples[sampleLag8]
							-
							(Y_FILTER_COEFF_MOTOROLA[0]*filtered[sampleLag1] +
							Y_FILTER_COEFF_MOTOROLA[1]*filtered[sampleLag2] +
							Y_FILTER_COEFF_MOTOROLA[2]*filtered[sampleLag3] +
							Y_FILTER_COEFF_MOTOROLA[3]*filtered[sampleLag4] +
							Y_FILTER_COEFF_MOTOROLA[4]*filtered[sampleLag5] +
							Y_FILTER_COEFF_MOTOROLA[5]*filtered[sampleLag6] +
							Y_FILTER_COEFF_MOTOROLA[6]*filtered[sampleLag7] +
							Y_FILTER_COEFF_MOTOROLA[7]*filtered[sampleLag8])
						);
					} else {
						if (reader.getTargetRate() < 6000) {
							filtered[bufferPos] = (
								X_FILTER_COEFF_DEFAULT[0]*samples[bufferPos] +
								X_FILTER_COEFF_DEFAULT[1]*samples[sampleLag1] +
								X_FILTER_COEFF_DEFAULT[2]*samples[sampleLag2] +
								X_FILTER_COEFF_DEFAULT[3]*samples[sampleLag3] +
								X_FILTER_COEFF_DEFAULT[4]*samples[sampleLag4] +
								X_FILTER_COEFF_DEFAULT[5]*samples[sampleLag5] +
								X_FILTER_COEFF_DEFAULT[6]*samples[sampleLag6] +
								X_FILTER_COEFF_DEFAULT[7]*samples[sampleLag7] +
								X_FILTER_COEFF_DEFAULT[8]*samples[sampleLag8]
								-
								(Y_FILTER_COEFF_DEFAULT[0]*filtered[sampleLag1] +
								Y_FILTER_COEFF_DEFAULT[1]*filtered[sampleLag2] +
								Y_FILTER_COEFF_DEFAULT[2]*filtered[sampleLag3] +
								Y_FILTER_COEFF_DEFAULT[3]*filtered[sampleLag4] +
								Y_FILTER_COEFF_DEFAULT[4]*filtered[sampleLag5] +
								Y_FILTER_COEFF_DEFAULT[5]*filtered[sampleLag6] +
								Y_FILTER_COEFF_DEFAULT[6]*filtered[sampleLag7] +
								Y_FILTER_COEFF_DEFAULT[7]*filtered[sampleLag8])
								);
						} else {
						      filtered[bufferPos] = (
								X_FILTER_COEFF_17K[0]*samples[bufferPos] +
								X_FILTER_COEFF_17K[1]*samples[sampleLag1] +
								X_FILTER_COEFF_17K[2]*samples[sampleLag2] +
								X_FILTER_COEFF_17K[3]*samples[sampleLag3] +
								X_FILTER_COEFF_17K[4]*samples[sampleLag4] +
								X_FILTER_COEFF_17K[5]*samples[sampleLag5] +
								X_FILTER_COEFF_17K[6]*samples[sampleLag6] +
								X_FILTER_COEFF_17K[7]*samples[sampleLag7] +
								X_FILTER_COEFF_17K[8]*samples[sampleLag8]
								-
								(Y_FILTER_COEFF_17K[0]*filtered[sampleLag1] +
								Y_FILTER_COEFF_17K[1]*filtered[sampleLag2] +
								Y_FILTER_COEFF_17K[2]*filtered[sampleLag3] +
								Y_FILTER_COEFF_17K[3]*filtered[sampleLag4] +
								Y_FILTER_COEFF_17K[4]*filtered[sampleLag5] +
								Y_FILTER_COEFF_17K[5]*filtered[sampleLag6] +
								Y_FILTER_COEFF_17K[6]*filtered[sampleLag7] +
								Y_FILTER_COEFF_17K[7]*filtered[sampleLag8])
								);
						}
					}
					// gateHoldCount is set to 150 when a preamble starts, so this branch keeps
					// filtering for that many samples even if the reader drops back to IDLE.
					if (gateHoldCount > 0) {
						gateHoldCount--;
					}
				} else {
					// Copying the raw value keeps filtered valid for the threshold test below and
					// for the peak scans.
					filtered[bufferPos] = samples[bufferPos];
				}
				
			}
			
            // Hysteresis: only a threshold crossing changes the level, so noise between the
            // thresholds makes no edge. With ±300, samples 350, 100, -200, -310 give high, high,
            // high, low.
            if (filtered[bufferPos] >= upperThreshold) {
                levels[bufferPos] = Short.MAX_VALUE;
            } else if (filtered[bufferPos] <= lowerThreshold) {
                levels[bufferPos] = Short.MIN_VALUE;
            } else {
                levels[bufferPos] = levels[sampleLag1];
            }
            
            // Single-sample spike removal at sampleLag1: a low-high-low or high-low-high pattern
            // across the last three slots has its middle flattened. This happens well before the
            // slot reaches edgeIndex, so neither edge of the spike is ever seen.
            if (reader.getTargetRate() < 6000 && (options & 0x10) != 0x10) {
            	if (levels[sampleLag2] <= Short.MIN_VALUE && levels[sampleLag1] >= Short.MAX_VALUE && levels[bufferPos] <= Short.MIN_VALUE) {
            		levels[sampleLag1] = Short.MIN_VALUE;
            	} else if (levels[sampleLag2] >= Short.MAX_VALUE && levels[sampleLag1] <= Short.MIN_VALUE && levels[bufferPos] >= Short.MAX_VALUE) {
            		levels[sampleLag1] = Short.MAX_VALUE;
            	}
            }
            // Below a target rate of 5000, two-sample spikes are flattened the same way across the
            // last four slots, whatever option 0x10 says.
            if (reader.getTargetRate() < 5000) {
            	if (levels[sampleLag3] <= Short.MIN_VALUE && levels[sampleLag2] >= Short.MAX_VALUE && levels[sampleLag1] >= Short.MAX_VALUE && levels[bufferPos] <= Short.MIN_VALUE) {
            		levels[sampleLag1] = Short.MIN_VALUE;
            		levels[sampleLag2] = Short.MIN_VALUE;
            	} else if (levels[sampleLag3] >= Short.MAX_VALUE && levels[sampleLag2] <= Short.MIN_VALUE && levels[sampleLag1] <= Short.MIN_VALUE && levels[bufferPos] >= Short.MAX_VALUE) {
            		levels[sampleLag1] = Short.MAX_VALUE;
            		levels[sampleLag2] = Short.MAX_VALUE;
            	}
            }
			
		} else if (mode == DisplayMode.MOTOROLA) {
            // RAW audio samples for Motorola
			
			// Basic: 1/0 determined by MOLEs, others remain the same as last sample
			filtered[bufferPos] = samples[bufferPos];
			
			// MOTOROLA mode. The sample five back counts as a peak if it is at least 7000 and no
			// smaller than each of the five samples on either side. A peak toggles the level at
			// sampleLag5 (a level of 0 or high becomes low); otherwise that slot copies the one
			// before it. After a peak the check pauses for seven samples, so peaks are at least
			// eight samples apart. The spacing test also rejects gaps of 15, 16 or 17 samples.
			if (motorolaHoldCount == 0) {
				if (filtered[sampleLag5] >= filtered[sampleLag10] &&
						filtered[sampleLag5] >= filtered[sampleLag9] &&
						filtered[sampleLag5] >= filtered[sampleLag8] &&
						filtered[sampleLag5] >= filtered[sampleLag7] &&
						filtered[sampleLag5] >= filtered[sampleLag6] &&
						filtered[sampleLag5] >= filtered[bufferPos] &&
						filtered[sampleLag5] >= filtered[sampleLag1] &&
						filtered[sampleLag5] >= filtered[sampleLag2] &&
						filtered[sampleLag5] >= filtered[sampleLag3] &&
						filtered[sampleLag5] >= filtered[sampleLag4] &&
						filtered[sampleLag5] >= 7000 &&
						(filtered[sampleLag5] > 0 || filtered[wrapIndex(bufferPos, 4, FILTER_WINDOW)] > 0) &&
						(sampleCount - lastMotorolaTime <= 14 || sampleCount - lastMotorolaTime >= 18)
					) {
					
					if (levels[wrapIndex(bufferPos, 6, FILTER_WINDOW)] >= 0) {
						levels[sampleLag5] = Short.MIN_VALUE;
					} else {
						levels[sampleLag5] = Short.MAX_VALUE;
					}
					
					motorolaHoldCount = HOLDOFF_MOTOROLA;
					lastMotorolaTime = sampleCount;
				} else {
					levels[sampleLag5] = levels[wrapIndex(bufferPos, 6, FILTER_WINDOW)];
				}
			} else {
				// While the hold lasts, the level is carried forward and the hold counts down by
				// one per sample.
				levels[sampleLag5] = levels[wrapIndex(bufferPos, 6, FILTER_WINDOW)];
				if (motorolaHoldCount > 0) {
					motorolaHoldCount--;
				}
			}
			
		} else if (mode == DisplayMode.NexusOneWithOldSwiper) {
            // special peak detection code for Old Swiper

			filteredAlt[bufferPos] = samples[bufferPos];
			
			// Codeblock A
			
			if (filteredAlt[sampleLag2] <= Short.MIN_VALUE && filteredAlt[sampleLag1] >= Short.MAX_VALUE && filteredAlt[bufferPos] <= Short.MIN_VALUE) {
				// Clipped samples only: a one-sample spike between two opposite clipped samples is
				// flattened in filteredAlt before the filter sees it.
				filteredAlt[sampleLag1] = Short.MIN_VALUE;
			} else if (filteredAlt[sampleLag2] >= Short.MAX_VALUE && filteredAlt[sampleLag1] <= Short.MIN_VALUE && filteredAlt[bufferPos] >= Short.MAX_VALUE) {
				filteredAlt[sampleLag1] = Short.MAX_VALUE;
			}
			
			// Codeblock B
			
			if (filteredAlt[sampleLag3] <= Short.MIN_VALUE && filteredAlt[sampleLag2] >= Short.MAX_VALUE && filteredAlt[sampleLag1] >= Short.MAX_VALUE && filteredAlt[bufferPos] <= Short.MIN_VALUE) {
				// The same repair for a two-sample clipped spike, using four slots.
				filteredAlt[sampleLag1] = Short.MIN_VALUE;
				filteredAlt[sampleLag2] = Short.MIN_VALUE;
			} else if (filteredAlt[sampleLag3] >= Short.MAX_VALUE && filteredAlt[sampleLag2] <= Short.MIN_VALUE && filteredAlt[sampleLag1] <= Short.MIN_VALUE && filteredAlt[bufferPos] >= Short.MAX_VALUE) {
				filteredAlt[sampleLag1] = Short.MAX_VALUE;
				filteredAlt[sampleLag2] = Short.MAX_VALUE;
			}
			
			// Codeblock C
			
			filtered[sampleLag3] = (
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[0]*filteredAlt[sampleLag3] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[1]*filteredAlt[sampleLag4] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[2]*filteredAlt[sampleLag5] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[3]*filteredAlt[sampleLag6] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[4]*filteredAlt[sampleLag7] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[5]*filteredAlt[sampleLag8] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[6]*filteredAlt[sampleLag9] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[7]*filteredAlt[sampleLag10] +
					X_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[8]*filteredAlt[sampleLag11]
					-
					(Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[0]*filtered[sampleLag4] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[1]*filtered[sampleLag5] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[2]*filtered[sampleLag6] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[3]*filtered[sampleLag7] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[4]*filtered[sampleLag8] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[5]*filtered[sampleLag9] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[6]*filtered[sampleLag10] +
					Y_FILTER_COEFF_NEXUS_ONE_OLD_SWIPER[7]*filtered[sampleLag11])
			);
			
			// The filter output above is computed three samples late, at sampleLag3 from
			// filteredAlt lags 3 to 11, so both clipped-spike repairs (which rewrite up to
			// sampleLag2) finish before a slot is filtered. Thresholds stay at ±300 here because
			// updateThresholds and updateExtremes skip this mode.
			if (filtered[sampleLag3] >= upperThreshold) {
				levels[sampleLag3] = Short.MAX_VALUE;
			} else if (filtered[sampleLag3] <= lowerThreshold) {
				levels[sampleLag3] = Short.MIN_VALUE;
			} else {
				levels[sampleLag3] = levels[sampleLag4];
			}
			
			// Codeblock D
			
			if (levels[sampleLag5] <= Short.MIN_VALUE && levels[sampleLag4] >= Short.MAX_VALUE && levels[sampleLag3] <= Short.MIN_VALUE) {
				// Level spike removal is shifted by three as well, covering sampleLag3 to
				// sampleLag6, which is still ahead of edgeIndex.
				levels[sampleLag4] = Short.MIN_VALUE;
			} else if (levels[sampleLag5] >= Short.MAX_VALUE && levels[sampleLag4] <= Short.MIN_VALUE && levels[sampleLag3] >= Short.MAX_VALUE) {
				levels[sampleLag4] = Short.MAX_VALUE;
			}
			
			// Codeblock E
			
			if (levels[sampleLag6] <= Short.MIN_VALUE && levels[sampleLag5] >= Short.MAX_VALUE && levels[sampleLag4] >= Short.MAX_VALUE && levels[sampleLag3] <= Short.MIN_VALUE) {
				levels[sampleLag4] = Short.MIN_VALUE;
				levels[sampleLag5] = Short.MIN_VALUE;
			} else if (levels[sampleLag6] >= Short.MAX_VALUE && levels[sampleLag5] <= Short.MIN_VALUE && levels[sampleLag4] <= Short.MIN_VALUE && levels[sampleLag3] >= Short.MAX_VALUE) {
				levels[sampleLag4] = Short.MAX_VALUE;
				levels[sampleLag5] = Short.MAX_VALUE;
			}
			
		} else if (mode == DisplayMode.DiffNew2K) {
            // Differential processing, NEW 2K bandpass only
            // Also includes levels computation
			
			filtered[bufferPos] = (
					X_FILTER_COEFF_DIFF_NEW_2K[0]*samples[bufferPos] +
					X_FILTER_COEFF_DIFF_NEW_2K[1]*samples[sampleLag1] +
					X_FILTER_COEFF_DIFF_NEW_2K[2]*samples[sampleLag2] +
					X_FILTER_COEFF_DIFF_NEW_2K[3]*samples[sampleLag3] +
					X_FILTER_COEFF_DIFF_NEW_2K[4]*samples[sampleLag4] +
					X_FILTER_COEFF_DIFF_NEW_2K[5]*samples[sampleLag5] +
					X_FILTER_COEFF_DIFF_NEW_2K[6]*samples[sampleLag6] +
					X_FILTER_COEFF_DIFF_NEW_2K[7]*samples[sampleLag7] +
					X_FILTER_COEFF_DIFF_NEW_2K[8]*samples[sampleLag8]
					-
					(Y_FILTER_COEFF_DIFF_NEW_2K[0]*filtered[sampleLag1] +
					Y_FILTER_COEFF_DIFF_NEW_2K[1]*filtered[sampleLag2] +
					Y_FILTER_COEFF_DIFF_NEW_2K[2]*filtered[sampleLag3] +
					Y_FILTER_COEFF_DIFF_NEW_2K[3]*filtered[sampleLag4] +
					Y_FILTER_COEFF_DIFF_NEW_2K[4]*filtered[sampleLag5] +
					Y_FILTER_COEFF_DIFF_NEW_2K[5]*filtered[sampleLag6] +
					Y_FILTER_COEFF_DIFF_NEW_2K[6]*filtered[sampleLag7] +
					Y_FILTER_COEFF_DIFF_NEW_2K[7]*filtered[sampleLag8])
			);
			
			// Slope over two samples; the int cast truncates toward zero.
			deltas[bufferPos] = (int) (filtered[bufferPos] - filtered[sampleLag2]);
			absDeltas[bufferPos] = Math.abs(deltas[bufferPos]);
			
			// A slope peak is judged five samples late so its newer neighbours exist. It needs a
			// magnitude of at least 100 and no smaller than the magnitudes at bufferPos and lags
			// 1, 2, 8, 9 and 10.
			peakFlags[sampleLag5] = 0;
			// After a flag, cooldown 8 is decremented in the same call, so the next check comes
			// eight samples later.
			if (cooldown == 0) {
				if (
					absDeltas[sampleLag5] >= 100 &&
					(absDeltas[sampleLag5] - absDeltas[sampleLag8] >= 0) && (absDeltas[sampleLag5] - absDeltas[sampleLag9] >= 0) && (absDeltas[sampleLag5] - absDeltas[sampleLag10] >= 0) &&
					(absDeltas[sampleLag5] - absDeltas[sampleLag2] >= 0) && (absDeltas[sampleLag5] - absDeltas[sampleLag1] >= 0) && (absDeltas[sampleLag5] - absDeltas[bufferPos] >= 0)
					) {
					peakFlags[sampleLag5] = 1;
					cooldown = 8;
				}
			}
			if (cooldown > 0 ) {
				cooldown--;
			}
			
			signedFlags[sampleLag5] = peakFlags[sampleLag5] * deltas [sampleLag5];
			
			// Each slot is zeroed at lag 31, one sample after it was read at lag 30, so a slot
			// holds a value only if it was flagged during the current pass round the ring.
			transitions[wrapIndex(bufferPos, 31, FILTER_WINDOW)] = 0;
			timeSinceTransition = sampleCount - lastTransitionTime;
			
			// A transition followed by one of the same sign within 30 samples is erased, so only
			// the last of a same-sign run drives the level. For example, positives at counts 100
			// and 110 leave only the second.
			if (signedFlags[sampleLag5] > 0) {
				transitions[sampleLag5] = signedFlags[sampleLag5];
				if (lastTransition > 0 && timeSinceTransition <= 30) transitions[lastTransitionIndex] = 0;
				
				lastTransition = transitions[sampleLag5];
				lastTransitionIndex = sampleLag5;
				lastTransitionTime = sampleCount;
				
			} else if (signedFlags[sampleLag5] < 0) {
				transitions[sampleLag5] = signedFlags[sampleLag5];
				if (lastTransition < 0 && timeSinceTransition <= 30) transitions[lastTransitionIndex] = 0;
				
				lastTransition = transitions[sampleLag5];
				lastTransitionIndex = sampleLag5;
				lastTransitionTime = sampleCount;
			}
			// After more than 30 quiet samples the sign memory is cleared, so the next transition
			// erases nothing.
			if (timeSinceTransition > 30) lastTransition = 0;
			
			// Levels follow the transitions 30 slots back, 25 samples after a transition is
			// written at lag 5, which gives a same-sign successor time to erase it.
			if (transitions[wrapIndex(bufferPos, 30, FILTER_WINDOW)] > 0) {
				levels[bufferPos] = Short.MAX_VALUE;
			} else if (transitions[wrapIndex(bufferPos, 30, FILTER_WINDOW)] < 0) {
				levels[bufferPos] = Short.MIN_VALUE;
			} else {
				levels[bufferPos] = levels[sampleLag1];
			}
			
		} else if (mode == DisplayMode.DiffNew4K) {
            // Differential processing, NEW 4K bandpass
            
			filtered[bufferPos] = (
					X_FILTER_COEFF_DIFF_NEW_4K[0]*samples[bufferPos] +
					X_FILTER_COEFF_DIFF_NEW_4K[1]*samples[sampleLag1] +
					X_FILTER_COEFF_DIFF_NEW_4K[2]*samples[sampleLag2] +
					X_FILTER_COEFF_DIFF_NEW_4K[3]*samples[sampleLag3] +
					X_FILTER_COEFF_DIFF_NEW_4K[4]*samples[sampleLag4] +
					X_FILTER_COEFF_DIFF_NEW_4K[5]*samples[sampleLag5] +
					X_FILTER_COEFF_DIFF_NEW_4K[6]*samples[sampleLag6] +
					X_FILTER_COEFF_DIFF_NEW_4K[7]*samples[sampleLag7] +
					X_FILTER_COEFF_DIFF_NEW_4K[8]*samples[sampleLag8]
					-
					(Y_FILTER_COEFF_DIFF_NEW_4K[0]*filtered[sampleLag1] +
					Y_FILTER_COEFF_DIFF_NEW_4K[1]*filtered[sampleLag2] +
					Y_FILTER_COEFF_DIFF_NEW_4K[2]*filtered[sampleLag3] +
					Y_FILTER_COEFF_DIFF_NEW_4K[3]*filtered[sampleLag4] +
					Y_FILTER_COEFF_DIFF_NEW_4K[4]*filtered[sampleLag5] +
					Y_FILTER_COEFF_DIFF_NEW_4K[5]*filtered[sampleLag6] +
					Y_FILTER_COEFF_DIFF_NEW_4K[6]*filtered[sampleLag7] +
					Y_FILTER_COEFF_DIFF_NEW_4K[7]*filtered[sampleLag8])
			);
			
			// Same scheme as DiffNew2K, but the slope spans three samples, the peak is compared
			// only against lags 2, 3, 7 and 8, and the cooldown is 4, so flags can come four
			// samples apart.
			deltas[bufferPos] = (int) (filtered[bufferPos] - filtered[sampleLag3]);
			absDeltas[bufferPos] = Math.abs(deltas[bufferPos]);
			
			peakFlags[sampleLag5] = 0;
			if (cooldown == 0) {
				if (
					absDeltas[sampleLag5] >= 100 &&
					(absDeltas[sampleLag5] - absDeltas[sampleLag7] >= 0) && (absDeltas[sampleLag5] - absDeltas[sampleLag8] >= 0) && (absDeltas[sampleLag5] - absDeltas[sampleLag3] >= 0) &&
					(absDeltas[sampleLag5] - absDeltas[sampleLag2] >= 0)
					) {
					peakFlags[sampleLag5] = 1;
					cooldown = 4;
				}
			}
			if (cooldown > 0 ) {
				cooldown--;
			}
			
			signedFlags[sampleLag5] = peakFlags[sampleLag5] * deltas [sampleLag5];
			
			transitions[wrapIndex(bufferPos, 31, FILTER_WINDOW)] = 0;
			timeSinceTransition = sampleCount - lastTransitionTime;
			
			if (signedFlags[sampleLag5] > 0) {
				transitions[sampleLag5] = signedFlags[sampleLag5];
				if (lastTransition > 0 && timeSinceTransition <= 30) transitions[lastTransitionIndex] = 0;
				
				lastTransition = transitions[sampleLag5];
				lastTransitionIndex = sampleLag5;
				lastTransitionTime = sampleCount;
				
			} else if (signedFlags[sampleLag5] < 0) {
				transitions[sampleLag5] = signedFlags[sampleLag5];
				if (lastTransition < 0 && timeSinceTransition <= 30) transitions[lastTransitionIndex] = 0;
				
				lastTransition = transitions[sampleLag5];
				lastTransitionIndex = sampleLag5;
				lastTransitionTime = sampleCount;
			}
			if (timeSinceTransition > 30) lastTransition = 0;
			
			if (transitions[wrapIndex(bufferPos, 30, FILTER_WINDOW)] > 0) {
				levels[bufferPos] = Short.MAX_VALUE;
			} else if (transitions[wrapIndex(bufferPos, 30, FILTER_WINDOW)] < 0) {
				levels[bufferPos] = Short.MIN_VALUE;
			} else {
				levels[bufferPos] = levels[sampleLag1];
			}
			
		}
		
        // High-level code
		
        // Find raising, falling edges
		
		if (levels[edgeIndex] > levels[prevEdgeIndex]) {
			currentEdge = Edge.RAISING;
		} else if (levels[edgeIndex] < levels[prevEdgeIndex]) {
			currentEdge = Edge.FALLING;
		} else {
			currentEdge = Edge.NO_EDGE;
		}

		// Only an edge opposite to the last counted edge is timed. A repeat edge in the same
		// direction is ignored, and previousEdge keeps the last counted one.
		if (currentEdge == Edge.RAISING && previousEdge == Edge.FALLING || currentEdge == Edge.FALLING && previousEdge == Edge.RAISING) {
			edgeInterval = (int) (sampleCount - lastEdgeTime);
			
			idleCounter = 0;
			
			if (reader.getState() == AudioPacketDecoder.State.IDLE) {
				// A preamble starts on two short intervals whose sum is medium. Peaks and the
				// interval window are cleared so they learn from this preamble alone.
				if (inMediumRange(edgeInterval + previousInterval) && inShortRange(edgeInterval) && inShortRange(previousInterval)) {
					reader.setState(AudioPacketDecoder.State.PREAMBLE);
					preambleCount = 0;
					resetExtremes(true);
					resetWindow();
					gateHoldCount = 150;
				} else {
					reader.setState(AudioPacketDecoder.State.IDLE);
					resetExtremes(false);
				}
			} else if (reader.getState() == AudioPacketDecoder.State.PREAMBLE) {
				// DATA starts on a long pair: a short interval followed by a medium one. It also
				// needs either at least 48 preamble edges (which fill the 48-slot window) with an
				// average inside the bit range, or frameStage 2 with trailingCount left.
				if (inLongRange(edgeInterval + previousInterval) && inMediumRange(edgeInterval) && inShortRange(previousInterval) && ((preambleCount >= 48 && inBitRange(windowAverage)) || (frameStage == 2 && trailingCount > 0))) {
					// previousBit 1 is the reference for the first emitBit in DATA.
					previousBit = 1;
					reader.setState(AudioPacketDecoder.State.DATA);
					// Thresholds are refreshed from the preamble peaks and the pulse queue is
					// emptied before the first data interval arrives.
					updateThresholds();
					clearHistory();
					// frameStage 1 moves to 2. Each such entry uses up one trailingCount, and when
					// none is left frameStage returns to 0.
					if (frameStage == 1) {
						frameStage = 2;
					}
					if (trailingCount > 0) {
						trailingCount--;
					} else {
						frameStage = 0;
					}
				} else if (inMediumRange(edgeInterval + previousInterval)) {
					// Each medium pair counts one edge, records a peak and adds the interval to
					// the window; any other pair ends the preamble.
					preambleCount++;
					updateExtremes(currentEdge);
					// The thresholds are refreshed while maxPeakIndex sits at 21: on the edge that
					// stores the 21st maximum of a pass and on the rising edge after it. With the
					// other slots zero after a reset, 21 peaks of 2000 give 42000 / 24 / 2 = 875.
					if (maxPeakIndex == 21) {
						updateThresholds();
					}
					addInterval(edgeInterval);
				} else {
					reader.setState(AudioPacketDecoder.State.IDLE);
					resetExtremes(false);
				}
			} else if (reader.getState() == AudioPacketDecoder.State.DATA) {
				// The new interval is queued at historyWritePos, and the four slots from
				// historyReadPos form the lookahead.
				pulseHistory[historyWritePos] = edgeInterval;
				historyIndex0 = historyReadPos;
				historyIndex1 = nextIndex(historyIndex0, 20);
				historyIndex2 = nextIndex(historyIndex1, 20);
				historyIndex3 = nextIndex(historyIndex2, 20);
				
				// Queue length, wrapping at 20: read 18 and write 3 give 3 + 20 − 18 = 5. The slot
				// just written is not counted, so decoding waits until five earlier intervals are
				// pending.
				if (historyWritePos < historyReadPos) {
					historyLength = historyWritePos + 20 - historyReadPos;
				} else {
					historyLength = historyWritePos - historyReadPos;
				}
				
				if (historyLength >= 5) {
					
					// Patterns are tried from the widest span down. emitBit(0) consumes two
					// intervals and emitBit(1) one, so a match consumes one to four entries, and
					// later edges let the read position catch up.
					if (inSpanRange(pulseHistory[historyIndex0] + pulseHistory[historyIndex1] + pulseHistory[historyIndex2] + pulseHistory[historyIndex3])) {
                        // '0 0'
						emitBit(0);
						emitBit(0);
						
					} else if (inSpanRange(pulseHistory[historyIndex0] + pulseHistory[historyIndex1] + pulseHistory[historyIndex2]) && inRatioRange(pulseHistory[historyIndex0], 0.2, 0.8) && inRatioRange(pulseHistory[historyIndex1], 0.2, 0.8) && inRatioRange(pulseHistory[historyIndex2], 0.7, 1.3)) {
                        // '0 1 0'
						emitBit(0);
						emitBit(1);
						
					} else if (inSpanRange(pulseHistory[historyIndex0]+ pulseHistory[historyIndex1] + pulseHistory[historyIndex2]) && inRatioRange(pulseHistory[historyIndex0], 0.7, 1.3) && inRatioRange(pulseHistory[historyIndex1], 0.2, 0.8) && inRatioRange(pulseHistory[historyIndex2], 0.2, 0.8)) {
                        // '1 0 0'
						emitBit(1);
						emitBit(0);
						
					} else if (inSpanRange(pulseHistory[historyIndex0] + pulseHistory[historyIndex1]) && inRatioRange(pulseHistory[historyIndex0], 0.7, 1.3) && inRatioRange(pulseHistory[historyIndex1], 0.7, 1.3)) {
                        // '1 1'
						emitBit(1);
						emitBit(1);
						
					} else if (inMediumRange(pulseHistory[historyIndex0] + pulseHistory[historyIndex1])) {
                        // '0'
						emitBit(0);
						
					} else if (inMediumRange(pulseHistory[historyIndex0])) {
                        // '1'
						emitBit(1);
						
					} else if (inRatioRange(pulseHistory[historyIndex0], 0.75, 2.0)) {
                        // '1' for a long pulse
						emitBit(1);
						
					} else if (inMediumRange(pulseHistory[historyIndex1] + pulseHistory[historyIndex2])) {
                        // '1 0'
						emitBit(1);
						emitBit(0);
						
					} else if (inRatioRange(pulseHistory[historyIndex1], 0.75, 2.0)) {
						// Fallback when the second interval alone spans about one to two sample
						// ratios: the first and second intervals are each taken as single
						// intervals.
						emitBit(1);
						emitBit(1);
					} else {
						// packet failure
						reader.setState(AudioPacketDecoder.State.IDLE);
						// An interval sequence that fits no pattern ends the packet, returning the
						// reader to IDLE with fixed thresholds.
						resetExtremes(false);
					}
				}
				
				// The write position moves only after classification, so historyLength never
				// counts the interval just stored.
				historyWritePos = nextIndex(historyWritePos, 20);
				// Peaks, and so thresholds, keep adapting during data.
				updateExtremes(currentEdge);
				if (maxPeakIndex == 21) {
					updateThresholds();
				}
			}
			// The counted edge becomes the reference for the next interval.
			previousEdge = currentEdge;
			previousInterval = edgeInterval;
			lastEdgeTime = sampleCount;
		} else if (currentEdge != Edge.NO_EDGE && previousEdge == Edge.NO_EDGE) {
			// First edge after reset, since previousEdge is NO_EDGE only until then. Timing starts
			// here with no previous interval, and the state stays IDLE.
			lastEdgeTime = sampleCount;
			previousEdge = currentEdge;
			previousInterval = 99999;
			reader.setState(AudioPacketDecoder.State.IDLE);
			resetExtremes(false);
		}
		
		// Counts samples since the last alternating edge; after more than reader.getScaleSix() of
		// them the packet is abandoned.
		++idleCounter;
		
		if (idleCounter > reader.getScaleSix()) {
			idleCounter = 0;
			reader.setState(AudioPacketDecoder.State.IDLE);
			resetExtremes(false);
		}
		
		// The chain shifts oldest first, so each sampleLagN names the slot N samples before the
		// next bufferPos. Shifting in the other order would copy one value down the whole chain.
		sampleLag11 = sampleLag10;
		sampleLag10 = sampleLag9;
		sampleLag9 = sampleLag8;
		sampleLag8 = sampleLag7;
		sampleLag7 = sampleLag6;
		sampleLag6 = sampleLag5;
		sampleLag5 = sampleLag4;
		sampleLag4 = sampleLag3;
		sampleLag3 = sampleLag2;
		sampleLag2 = sampleLag1;
		sampleLag1 = bufferPos;
		
		bufferPos = (bufferPos < FILTER_WINDOW - 1) ? bufferPos + 1 : 0;
		
		// edgeIndex moves in step with bufferPos, keeping its ten-slot gap; prevEdgeIndex takes
		// the value from before the increment.
		prevEdgeIndex = edgeIndex++;
		
		if (edgeIndex >= FILTER_WINDOW) {
			edgeIndex = 0;
		}
		
		// This long counter is the clock for every interval, spacing and transition age.
		sampleCount++;
		
		// True once the reader reports a complete frame; the caller then collects it with
		// getDecodedBytes.
		return reader.isFrameReady();
	}
	
	byte[] getDecodedBytes() {
		// Delegates to the reader's frame extraction.
		return reader.extractFrame();
	}
	
	// </editor-fold desc="Methods">
}
