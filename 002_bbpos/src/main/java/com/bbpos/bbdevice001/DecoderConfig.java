/*
 * Turns a stream of 16-bit audio samples into bits, one sample per processSample call. Each sample
 * goes into 64-slot ring buffers, and a stage chosen by DecoderType turns it into a two-level
 * signal: an IIR filter with hysteresis thresholds, peak picking, or slope pulses. Edges on that
 * signal, read ten slots back, give pulse widths. An IDLE/PREAMBLE/DATA state held in the
 * SignalDecoder classifies those widths against its timing bounds and writes bits to it, while
 * peaks recorded during preamble and data re-derive the thresholds. reset() must run before
 * samples arrive, and the constructor calls it; callers then use the return value, getDecodedData
 * and isDataValid.
 */
package com.bbpos.bbdevice001;

final class DecoderConfig {
   /**
    * Raw input samples in a 64-slot ring written at writeIndex; reset replaces it and the other
    * 64-slot rings below with zeroed arrays.
    */
   private double[] samples;
   private int[] levels;
   /**
    * Filter output per slot. NexusOneWithOldSwiper writes it three slots behind writeIndex, the
    * other types at writeIndex; trackPeak scans it backwards.
    */
   private double[] filtered;
   /**
    * Copy of the raw samples with full-scale glitches removed, used only by the
    * NexusOneWithOldSwiper path as filter input.
    */
   private double[] nexusSamples;
   /**
    * Picks the NORMAL coefficient set and whether glitch removal runs: below 6000 the
    * single-sample pass, below 5000 the two-sample pass.
    */
   int sampleRate;
   private SignalDecoder reader;
   private DecoderType decoderType;
   /**
    * Slot the next sample goes into; advances by one per sample and wraps from 63 to 0.
    */
   private int writeIndex;
   /**
    * lag1 to lag8, and lag9 to lag11 below, hold the ring index N slots behind writeIndex;
    * processSample shifts them along at its end instead of recomputing them.
    */
   private int lag1;
   private int lag2;
   private int lag3;
   private int lag4;
   private int lag5;
   private int lag6;
   private int lag7;
   private int lag8;
   /**
    * Slot examined for edges, ten behind writeIndex; previousEdgeIndex is the slot just before it.
    */
   private int edgeIndex;
   private int previousEdgeIndex;
   /**
    * Samples processed since reset; the clock for pulse widths, Motorola toggle spacing and pulse
    * pairing.
    */
   private long sampleCount;
   /**
    * Samples since the last timed edge; once above the reader's maxTiming the state falls back to
    * IDLE.
    */
   private int idleCounter;
   private EdgeType edge;
   /**
    * Samples between the last two edges of opposite direction.
    */
   private int pulseWidth;
   private long lastEdgeTime;
   private EdgeType lastEdge;
   private int lastPulseWidth;
   /**
    * Preamble edges counted since entering PREAMBLE; at least 48 are needed before data may start.
    */
   private int preambleCount;
   /**
    * Bits are 0 or 1; 2 means no bit is known yet.
    */
   private byte currentBit;
   private byte previousBit;
   /**
    * Hysteresis levels: filtered values at or above highThreshold go high, at or below
    * lowThreshold go low, and anything in between holds the previous level. Both start at 300 and
    * -300.
    */
   private int highThreshold;
   private int lowThreshold;
   /**
    * 24-entry rings of filtered extremes, the maximum before each falling edge here and the
    * minimum before each rising edge in raisingPeaks, averaged by updateThresholds.
    */
   private double[] fallingPeaks;
   private int fallingPeakIndex;
   private double[] raisingPeaks;
   private int raisingPeakIndex;
   /**
    * Last 48 preamble pulse widths after range checking; historySum is kept as their running
    * total, so averageInterval needs no loop.
    */
   private int[] intervalHistory;
   private int historyIndex;
   private int historySum;
   private double averageInterval;
   /**
    * 20-entry ring of pulse widths seen in DATA: intervalHead is where the next width goes,
    * intervalTail the first one not yet turned into bits.
    */
   private int[] intervals;
   private int intervalHead;
   private int intervalTail;
   /**
    * The four ring positions starting at intervalTail, refreshed on each DATA edge; the bit
    * decoder reads widths there.
    */
   int slot0;
   int slot1;
   int slot2;
   int slot3;
   /**
    * Widths waiting between intervalTail and intervalHead, not counting the one stored on the
    * current edge.
    */
   int intervalCount;
   /**
    * Motorola path: samples left before another peak may toggle the level.
    */
   private int holdCounter;
   /**
    * Bits read in this class: 1 and 2 control when the NORMAL filter runs, 4 lowers thresholds
    * from half to a quarter of the average peak, 8 keeps fixed thresholds, 16 disables the
    * single-sample glitch pass, 32 selects another NORMAL coefficient set.
    */
   private int flags;
   /**
    * Differential paths: filtered slope over two (DiffNew2K) or three (DiffNew4K) samples, its
    * magnitude, and a 1 in peakFlags where that magnitude is picked as a pulse.
    */
   private int[] deltas;
   private int[] absDeltas;
   private int[] peakFlags;
   private int lag9;
   private int lag10;
   private int lag11;
   /**
    * Slope value at each picked pulse, 0 elsewhere; pulseMarks keeps those pulses after same-sign
    * pairs within 30 samples are thinned, and drives the level 30 slots later.
    */
   private int[] signedPeaks;
   private int[] pulseMarks;
   long elapsed;
   /**
    * Last kept pulse: its signed value, slot and sampleCount; pendingMark returns to 0 once more
    * than 30 samples have passed.
    */
   private int pendingMark;
   private int pendingIndex;
   private long pendingTime;
   /**
    * Samples to wait before another slope pulse may be picked.
    */
   private int refractory;
   /**
    * sampleCount of the last Motorola toggle.
    */
   private long lastMotorolaEdge;
   /**
    * NORMAL filter keeps running in IDLE while this is nonzero; set to 150 on entering PREAMBLE
    * and counted down on each filtered sample.
    */
   private int cooldown;

   /**
    * The reader is built before reset() because reset() starts by resetting it. The peak, history
    * and interval arrays are made here once, while reset() allocates the 64-slot rings.
    */
   public DecoderConfig(DecoderConfig.FrameMode frameMode, int sampleRate, int readerOption, DecoderType type, ToneParams[] toneParams, int flags) {
      this.writeIndex = 0;
      this.decoderType = type;
      this.reader = new SignalDecoder(frameMode, sampleRate, readerOption, toneParams);
      this.sampleRate = sampleRate;
      this.flags = flags;
      this.fallingPeaks = new double[24];
      this.raisingPeaks = new double[24];
      this.intervalHistory = new int[48];
      this.intervals = new int[20];
      this.reset();
   }

   /**
    * Restores the fixed thresholds and rewinds both peak indices. clear=true also zeroes the
    * stored peaks; otherwise old peaks stay and are overwritten from slot 0.
    */
   private void resetThresholds(boolean clear) {
      this.highThreshold = 300;
      this.lowThreshold = -300;
      this.fallingPeakIndex = 0;
      this.raisingPeakIndex = 0;
      if(clear) {
         for(int i = 0; i < 24; ++i) {
            this.fallingPeaks[i] = 0.0D;
            this.raisingPeaks[i] = 0.0D;
         }
      }

   }

   /**
    * Averages all 24 stored peaks, zeros included, and keeps half the average, or a quarter with
    * flag 4. For example, 24 falling peaks of 1000 sum to 24000, and 24000/24/2 gives
    * highThreshold 500. Each peak is truncated to int before summing. NexusOneWithOldSwiper,
    * LENGTH mode or flag 8 keep 300 and -300 instead.
    */
   private void updateThresholds() {
      if(this.decoderType != DecoderType.NexusOneWithOldSwiper && this.reader.getMode() != DecoderConfig.FrameMode.LENGTH && (this.flags & 8) != 8) {
         this.highThreshold = 0;
         this.lowThreshold = 0;

         for(int i = 0; i < 24; ++i) {
            this.highThreshold += (int)this.fallingPeaks[i];
            this.lowThreshold += (int)this.raisingPeaks[i];
         }

         if((this.flags & 4) == 4) {
            this.highThreshold = this.highThreshold / 24 / 4;
            this.lowThreshold = this.lowThreshold / 24 / 4;
         } else {
            this.highThreshold = this.highThreshold / 24 / 2;
            this.lowThreshold = this.lowThreshold / 24 / 2;
         }

      } else {
         this.highThreshold = 300;
         this.lowThreshold = -300;
      }
   }

   /**
    * Empties the preamble width history so averageInterval restarts from 0.
    */
   private void clearHistory() {
      for(int i = 0; i < 48; ++i) {
         this.intervalHistory[i] = 0;
      }

      this.historyIndex = 0;
      this.historySum = 0;
      this.averageInterval = 0.0D;
   }

   private void pushInterval(int value) {
      int minimum = (int)(0.7D * (double)this.reader.getBitPeriod() / 2.0D);
      int maximum = (int)(1.3D * (double)this.reader.getBitPeriod() / 2.0D);
      int center = (int)this.reader.getBitPeriod();
      // Widen the accepted window to at least two samples around the bit period
      if(minimum > center - 2) {
         minimum = center - 2;
      }

      if(maximum < center + 2) {
         maximum = center + 2;
      }

      if(value < minimum || value > maximum) {
         value = '\u270f';
      }

      // Subtract the value leaving the slot before overwriting it, keeping historySum equal to the
      // sum of all 48 entries.
      this.historySum -= this.intervalHistory[this.historyIndex];
      this.historySum += value;
      this.intervalHistory[this.historyIndex] = value;
      this.averageInterval = (double)this.historySum / 48.0D;
      this.historyIndex = this.advanceIndex(this.historyIndex, '\u0030');
   }

   /**
    * Scans bitPeriod filtered samples backwards from edgeIndex, wrapping from 0 to 63, and stores
    * the minimum before a rising edge or the maximum before a falling edge in the matching
    * 24-entry ring. It decides by the edge field and is skipped for NexusOneWithOldSwiper and
    * LENGTH mode, whose thresholds stay fixed.
    */
   private void trackPeak(EdgeType edge) {
      if(this.decoderType != DecoderType.NexusOneWithOldSwiper && this.reader.getMode() != DecoderConfig.FrameMode.LENGTH) {
         int i;
         double peak;
         int index;
         if(this.edge == EdgeType.RAISING) {
            index = this.edgeIndex;
            peak = 32767.0D;

            for(i = 0; i < (int)this.reader.getBitPeriod(); ++i) {
               if(this.filtered[index] < peak) {
                  peak = this.filtered[index];
               }

               --index;
               if(index < 0) {
                  index = 63;
               }
            }

            this.raisingPeaks[this.raisingPeakIndex] = peak;
            this.raisingPeakIndex = this.advanceIndex(this.raisingPeakIndex, 24);
         } else if(this.edge == EdgeType.FALLING) {
            index = this.edgeIndex;
            peak = -32768.0D;

            for(i = 0; i < (int)this.reader.getBitPeriod(); ++i) {
               if(this.filtered[index] > peak) {
                  peak = this.filtered[index];
               }

               --index;
               if(index < 0) {
                  index = 63;
               }
            }

            this.fallingPeaks[this.fallingPeakIndex] = peak;
            this.fallingPeakIndex = this.advanceIndex(this.fallingPeakIndex, 24);
         }

      }
   }

   /**
    * Ring increment: with limit 24, 23 becomes 0.
    */
   private int advanceIndex(int value, int limit) {
      ++value;
      if(value >= limit) {
         value = 0;
      }

      return value;
   }

   /**
    * Steps back offset slots in a ring of size limit. The added limit and the second modulo keep
    * the result non-negative: index 0, offset 10, limit 64 gives -10 % 64 = -10, then +64 = 54,
    * and % 64 leaves 54.
    */
   private int offsetIndex(int index, int offset, int limit) {
      return ((index - offset) % limit + limit) % limit;
   }

   /**
    * True when value lies between minFactor and maxFactor times the reader's bit period,
    * inclusive; with a bit period of 20, factors 0.7 and 1.3 accept 14 to 26.
    */
   private boolean isInScaledRange(double value, double minFactor, double maxFactor) {
      return value >= minFactor * this.reader.getBitPeriod() && value <= maxFactor * this.reader.getBitPeriod();
   }

   /**
    * The isInRange helpers test inclusive bands between the reader's timing bounds: Low is
    * short..long, Mid long..longer, High longer..longest, Top longest..extra and Wide
    * shortMid..mid. Adjacent bands share their end points, so the order of the checks decides a
    * width that lands exactly on one.
    */
   private boolean isInRangeHigh(double value) {
      return value >= (double)this.reader.getLongerTiming() && value <= (double)this.reader.getLongestTiming();
   }

   private boolean isInRangeMid(double value) {
      return value >= (double)this.reader.getLongTiming() && value <= (double)this.reader.getLongerTiming();
   }

   private boolean isInRangeLow(double value) {
      return value >= (double)this.reader.getShortTiming() && value <= (double)this.reader.getLongTiming();
   }

   private boolean isInRangeWide(double value) {
      return value >= (double)this.reader.getShortMidTiming() && value <= (double)this.reader.getMidTiming();
   }

   private boolean isInRangeTop(double value) {
      return value >= (double)this.reader.getLongestTiming() && value <= (double)this.reader.getExtraTiming();
   }

   /**
    * Any value other than 0 or 1, such as the initial 2, maps to 2.
    */
   private byte invertBit(byte bit) {
      return (byte)(bit == 0?1:(bit == 1?0:2));
   }

   /**
    * Pattern 0 repeats previousBit and consumes two widths from the interval ring. Pattern 1
    * writes the inverse, makes it the new previousBit and consumes one width. Other patterns do
    * nothing, so two emitBit(0) calls consume four widths and two emitBit(1) calls consume two.
    */
   private void emitBit(int pattern) {
      if(pattern == 0) {
         this.currentBit = this.previousBit;
         this.reader.writeBit(this.currentBit);
         this.intervalTail = this.advanceIndex(this.intervalTail, 20);
         this.intervalTail = this.advanceIndex(this.intervalTail, 20);
      } else if(pattern == 1) {
         this.currentBit = this.invertBit(this.previousBit);
         this.reader.writeBit(this.currentBit);
         this.previousBit = this.currentBit;
         this.intervalTail = this.advanceIndex(this.intervalTail, 20);
      }

   }

   /**
    * Returns the per-stream state to its start: new zeroed rings, thresholds and peaks cleared,
    * history cleared, and lags rebuilt from writeIndex 0. intervals, intervalHead and intervalTail
    * are left as they are, and slot0..slot3 are rebuilt from the current intervalTail.
    */
   void reset() {
      this.reader.reset();
      this.writeIndex = 0;
      // edgeIndex becomes 54, ten slots behind writeIndex 0. Edge detection then reads levels the
      // glitch passes, which rewrite up to five slots back, have finished with. Every reset
      // places edgeIndex there, wherever it stood.
      this.edgeIndex = this.offsetIndex(this.writeIndex, 10, 64);
      this.sampleCount = 0L;
      this.idleCounter = 0;
      this.edge = EdgeType.NO_EDGE;
      // 99999 serves as the width until two real edges have been timed.
      this.pulseWidth = 99999;
      this.lastEdgeTime = 0L;
      this.lastEdge = EdgeType.NO_EDGE;
      this.lastPulseWidth = 99999;
      this.preambleCount = 0;
      // No known bit; entering DATA sets previousBit to 1.
      this.currentBit = 2;
      this.previousBit = 2;
      this.samples = new double[64];
      this.levels = new int[64];
      this.filtered = new double[64];
      this.nexusSamples = new double[64];
      this.deltas = new int[64];
      this.absDeltas = new int[64];
      this.peakFlags = new int[64];
      this.signedPeaks = new int[64];
      this.pulseMarks = new int[64];
      // The Motorola path waits seven samples after reset before it may first toggle.
      this.holdCounter = 7;
      this.lastMotorolaEdge = 0L;
      this.resetThresholds(true);
      this.clearHistory();
      // With writeIndex 0 these come out as 63, 62 and so on down to 53, the slots behind it in
      // ring order.
      this.lag1 = this.offsetIndex(this.writeIndex, 1, 64);
      this.lag2 = this.offsetIndex(this.writeIndex, 2, 64);
      this.lag3 = this.offsetIndex(this.writeIndex, 3, 64);
      this.lag4 = this.offsetIndex(this.writeIndex, 4, 64);
      this.lag5 = this.offsetIndex(this.writeIndex, 5, 64);
      this.lag6 = this.offsetIndex(this.writeIndex, 6, 64);
      this.lag7 = this.offsetIndex(this.writeIndex, 7, 64);
      this.lag8 = this.offsetIndex(this.writeIndex, 8, 64);
      this.lag9 = this.offsetIndex(this.writeIndex, 9, 64);
      this.lag10 = this.offsetIndex(this.writeIndex, 10, 64);
      this.lag11 = this.offsetIndex(this.writeIndex, 11, 64);
      // 53, one slot behind edgeIndex 54.
      this.previousEdgeIndex = this.offsetIndex(this.edgeIndex, 1, 64);
      this.cooldown = 0;
      // No slope pulse can be picked in the first eight samples.
      this.refractory = 8;
      this.pendingMark = 0;
      this.pendingIndex = 0;
      this.pendingTime = 0L;
      this.elapsed = 0L;
      this.slot0 = this.intervalTail;
      this.slot1 = this.advanceIndex(this.slot0, 20);
      this.slot2 = this.advanceIndex(this.slot1, 20);
      this.slot3 = this.advanceIndex(this.slot2, 20);
      this.intervalCount = 0;
   }

   void clearIntervals() {
      for(int i = 0; i < 20; ++i) {
         this.intervals[i] = 0;
      }

      this.intervalHead = 0;
      this.intervalTail = 0;
   }

   /**
    * Handles one sample: stores it, derives the level for the decoder type, looks for an edge at
    * edgeIndex, runs the state machine on the pulse width, then advances every ring index. Returns
    * the reader's bufferReady field after this sample.
    */
   boolean processSample(short value) {
      this.samples[this.writeIndex] = (double)value;
      if(this.decoderType == DecoderType.NORMAL) {
         // IIR filter over the current and last eight samples
         if((this.flags & 2) == 2) {
            // Flag 32 overrides the two coefficient sets chosen by sample rate.
            if((this.flags & 32) == 32) {
               this.filtered[this.writeIndex] = 1.2254131636585E-5D * this.samples[this.writeIndex] + 9.803305309268E-5D * this.samples[this.lag1] + 3.4311568582438E-4D * this.samples[this.lag2] + 6.8623137164876E-4D * this.samples[this.lag3] + 8.5778921456095E-4D * this.samples[this.lag4] + 6.8623137164876E-4D * this.samples[this.lag5] + 3.4311568582438E-4D * this.samples[this.lag6] + 9.803305309268E-5D * this.samples[this.lag7] + 1.2254131636585E-5D * this.samples[this.lag8] - (-5.082691067292929D * this.filtered[this.lag1] + 11.671939441545106D * this.filtered[this.lag2] - 15.716031988819847D * this.filtered[this.lag3] + 13.515543856388458D * this.filtered[this.lag4] - 7.579335682826081D * this.filtered[this.lag5] + 2.700585579498258D * this.filtered[this.lag6] - 0.557983022920296D * this.filtered[this.lag7] + 0.051109942126294D * this.filtered[this.lag8]);
            } else if(this.sampleRate < 6000) {
               this.filtered[this.writeIndex] = 1.22130219055E-3D * this.samples[this.writeIndex] + 9.770417524403E-3D * this.samples[this.lag1] + 3.4196461335411E-2D * this.samples[this.lag2] + 6.8392922670821E-2D * this.samples[this.lag3] + 8.5491153338527E-2D * this.samples[this.lag4] + 6.8392922670821E-2D * this.samples[this.lag5] + 3.4196461335411E-2D * this.samples[this.lag6] + 9.770417524403E-3D * this.samples[this.lag7] + 1.22130219055E-3D * this.samples[this.lag8] - (-2.18280371723522D * this.filtered[this.lag1] + 2.990304913083172D * this.filtered[this.lag2] - 2.530910169286827D * this.filtered[this.lag3] + 1.500195796490402D * this.filtered[this.lag4] - 0.60090342497911D * this.filtered[this.lag5] + 0.160374894400523D * this.filtered[this.lag6] - 0.02545031672786D * this.filtered[this.lag7] + 1.845385035817E-3D * this.filtered[this.lag8]);
            } else {
               this.filtered[this.writeIndex] = 1.5790482894183E-2D * this.samples[this.writeIndex] + 0.126323863153463D * this.samples[this.lag1] + 0.442133521037121D * this.samples[this.lag2] + 0.884267042074242D * this.samples[this.lag3] + 1.105333802592802D * this.samples[this.lag4] + 0.884267042074242D * this.samples[this.lag5] + 0.442133521037121D * this.samples[this.lag6] + 0.126323863153463D * this.samples[this.lag7] + 1.5790482894183E-2D * this.samples[this.lag8] - (0.703089537654633D * this.filtered[this.lag1] + 1.260523059873258D * this.filtered[this.lag2] + 0.553059169732008D * this.filtered[this.lag3] + 0.392799319753115D * this.filtered[this.lag4] + 0.09882634346948D * this.filtered[this.lag5] + 0.030423827492119D * this.filtered[this.lag6] + 0.003366207326548D * this.filtered[this.lag7] + 2.76155609659E-4D * this.filtered[this.lag8]);
            }
         } else if((this.reader.getState() != SignalDecoder.State.IDLE || this.cooldown != 0) && (this.flags & 1) != 1) {
            if((this.flags & 32) == 32) {
               this.filtered[this.writeIndex] = 1.2254131636585E-5D * this.samples[this.writeIndex] + 9.803305309268E-5D * this.samples[this.lag1] + 3.4311568582438E-4D * this.samples[this.lag2] + 6.8623137164876E-4D * this.samples[this.lag3] + 8.5778921456095E-4D * this.samples[this.lag4] + 6.8623137164876E-4D * this.samples[this.lag5] + 3.4311568582438E-4D * this.samples[this.lag6] + 9.803305309268E-5D * this.samples[this.lag7] + 1.2254131636585E-5D * this.samples[this.lag8] - (-5.082691067292929D * this.filtered[this.lag1] + 11.671939441545106D * this.filtered[this.lag2] - 15.716031988819847D * this.filtered[this.lag3] + 13.515543856388458D * this.filtered[this.lag4] - 7.579335682826081D * this.filtered[this.lag5] + 2.700585579498258D * this.filtered[this.lag6] - 0.557983022920296D * this.filtered[this.lag7] + 0.051109942126294D * this.filtered[this.lag8]);
            } else if(this.sampleRate < 6000) {
               this.filtered[this.writeIndex] = 1.22130219055E-3D * this.samples[this.writeIndex] + 9.770417524403E-3D * this.samples[this.lag1] + 3.4196461335411E-2D * this.samples[this.lag2] + 6.8392922670821E-2D * this.samples[this.lag3] + 8.5491153338527E-2D * this.samples[this.lag4] + 6.8392922670821E-2D * this.samples[this.lag5] + 3.4196461335411E-2D * this.samples[this.lag6] + 9.770417524403E-3D * this.samples[this.lag7] + 1.22130219055E-3D * this.samples[this.lag8] - (-2.18280371723522D * this.filtered[this.lag1] + 2.990304913083172D * this.filtered[this.lag2] - 2.530910169286827D * this.filtered[this.lag3] + 1.500195796490402D * this.filtered[this.lag4] - 0.60090342497911D * this.filtered[this.lag5] + 0.160374894400523D * this.filtered[this.lag6] - 0.02545031672786D * this.filtered[this.lag7] + 1.845385035817E-3D * this.filtered[this.lag8]);
            } else {
               this.filtered[this.writeIndex] = 1.5790482894183E-2D * this.samples[this.writeIndex] + 0.126323863153463D * this.samples[this.lag1] + 0.442133521037121D * this.samples[this.lag2] + 0.884267042074242D * this.samples[this.lag3] + 1.105333802592802D * this.samples[this.lag4] + 0.884267042074242D * this.samples[this.lag5] + 0.442133521037121D * this.samples[this.lag6] + 0.126323863153463D * this.samples[this.lag7] + 1.5790482894183E-2D * this.samples[this.lag8] - (0.703089537654633D * this.filtered[this.lag1] + 1.260523059873258D * this.filtered[this.lag2] + 0.553059169732008D * this.filtered[this.lag3] + 0.392799319753115D * this.filtered[this.lag4] + 0.09882634346948D * this.filtered[this.lag5] + 0.030423827492119D * this.filtered[this.lag6] + 0.003366207326548D * this.filtered[this.lag7] + 2.76155609659E-4D * this.filtered[this.lag8]);
            }

            // cooldown only counts down on samples that went through this branch.
            if(this.cooldown > 0) {
               --this.cooldown;
            }
         } else {
            this.filtered[this.writeIndex] = this.samples[this.writeIndex];
         }

         // Between the thresholds the level copies the previous slot, so a value of 0 with
         // thresholds 300 and -300 changes nothing.
         if(this.filtered[this.writeIndex] >= (double)this.highThreshold) {
            this.levels[this.writeIndex] = '\u7fff';
         } else if(this.filtered[this.writeIndex] <= (double)this.lowThreshold) {
            this.levels[this.writeIndex] = -32768;
         } else {
            this.levels[this.writeIndex] = this.levels[this.lag1];
         }

         // Remove single-sample glitches
         if(this.sampleRate < 6000 && (this.flags & 16) != 16) {
            // A lone high between lows at lag2 and writeIndex is forced low, and the reverse; low,
            // high, low becomes low, low, low.
            if(this.levels[this.lag2] <= -32768 && this.levels[this.lag1] >= '\u7fff' && this.levels[this.writeIndex] <= -32768) {
               this.levels[this.lag1] = -32768;
            } else if(this.levels[this.lag2] >= '\u7fff' && this.levels[this.lag1] <= -32768 && this.levels[this.writeIndex] >= '\u7fff') {
               this.levels[this.lag1] = '\u7fff';
            }
         }

         // Remove two-sample glitches
         if(this.sampleRate < 5000) {
            // Two highs between lows, or two lows between highs, are overwritten; this pass runs
            // whatever flag 16 says. Both passes rewrite only lag1 and lag2, which edge detection
            // ten slots back has not reached yet.
            if(this.levels[this.lag3] <= -32768 && this.levels[this.lag2] >= '\u7fff' && this.levels[this.lag1] >= '\u7fff' && this.levels[this.writeIndex] <= -32768) {
               this.levels[this.lag1] = -32768;
               this.levels[this.lag2] = -32768;
            } else if(this.levels[this.lag3] >= '\u7fff' && this.levels[this.lag2] <= -32768 && this.levels[this.lag1] <= -32768 && this.levels[this.writeIndex] >= '\u7fff') {
               this.levels[this.lag1] = '\u7fff';
               this.levels[this.lag2] = '\u7fff';
            }
         }
      } else if(this.decoderType == DecoderType.MOTOROLA) {
         this.filtered[this.writeIndex] = this.samples[this.writeIndex];
         // While holdCounter is nonzero, lag5 copies the previous level and the counter counts
         // down.
         if(this.holdCounter == 0) {
            // A strong local maximum toggles the level
            if(this.filtered[this.lag5] >= this.filtered[this.lag10] && this.filtered[this.lag5] >= this.filtered[this.lag9] && this.filtered[this.lag5] >= this.filtered[this.lag8] && this.filtered[this.lag5] >= this.filtered[this.lag7] && this.filtered[this.lag5] >= this.filtered[this.lag6] && this.filtered[this.lag5] >= this.filtered[this.writeIndex] && this.filtered[this.lag5] >= this.filtered[this.lag1] && this.filtered[this.lag5] >= this.filtered[this.lag2] && this.filtered[this.lag5] >= this.filtered[this.lag3] && this.filtered[this.lag5] >= this.filtered[this.lag4] && this.filtered[this.lag5] >= 7000.0D && (this.filtered[this.lag5] > 0.0D || this.filtered[this.offsetIndex(this.writeIndex, 4, 64)] > 0.0D) && (this.sampleCount - this.lastMotorolaEdge <= 14L || this.sampleCount - this.lastMotorolaEdge >= 18L)) {
               // A previous level of 0 or high becomes low, and a low one becomes high;
               // offsetIndex(writeIndex, 6, 64) is the slot before lag5.
               if(this.levels[this.offsetIndex(this.writeIndex, 6, 64)] >= 0) {
                  this.levels[this.lag5] = -32768;
               } else {
                  this.levels[this.lag5] = '\u7fff';
               }

               // Seven samples must pass before the next toggle.
               this.holdCounter = 7;
               this.lastMotorolaEdge = this.sampleCount;
            } else {
               this.levels[this.lag5] = this.levels[this.offsetIndex(this.writeIndex, 6, 64)];
            }
         } else {
            this.levels[this.lag5] = this.levels[this.offsetIndex(this.writeIndex, 6, 64)];
            if(this.holdCounter > 0) {
               --this.holdCounter;
            }
         }
      } else if(this.decoderType == DecoderType.NexusOneWithOldSwiper) {
         this.nexusSamples[this.writeIndex] = this.samples[this.writeIndex];
         // Only samples exactly at the ends of the short range count as full-scale here.
         if(this.nexusSamples[this.lag2] <= -32768.0D && this.nexusSamples[this.lag1] >= 32767.0D && this.nexusSamples[this.writeIndex] <= -32768.0D) {
            this.nexusSamples[this.lag1] = -32768.0D;
         } else if(this.nexusSamples[this.lag2] >= 32767.0D && this.nexusSamples[this.lag1] <= -32768.0D && this.nexusSamples[this.writeIndex] >= 32767.0D) {
            this.nexusSamples[this.lag1] = 32767.0D;
         }

         if(this.nexusSamples[this.lag3] <= -32768.0D && this.nexusSamples[this.lag2] >= 32767.0D && this.nexusSamples[this.lag1] >= 32767.0D && this.nexusSamples[this.writeIndex] <= -32768.0D) {
            this.nexusSamples[this.lag1] = -32768.0D;
            this.nexusSamples[this.lag2] = -32768.0D;
         } else if(this.nexusSamples[this.lag3] >= 32767.0D && this.nexusSamples[this.lag2] <= -32768.0D && this.nexusSamples[this.lag1] <= -32768.0D && this.nexusSamples[this.writeIndex] >= 32767.0D) {
            this.nexusSamples[this.lag1] = 32767.0D;
            this.nexusSamples[this.lag2] = 32767.0D;
         }

         this.filtered[this.lag3] = 1.22130219055E-3D * this.nexusSamples[this.lag3] + 9.770417524403E-3D * this.nexusSamples[this.lag4] + 3.4196461335411E-2D * this.nexusSamples[this.lag5] + 6.8392922670821E-2D * this.nexusSamples[this.lag6] + 8.5491153338527E-2D * this.nexusSamples[this.lag7] + 6.8392922670821E-2D * this.nexusSamples[this.lag8] + 3.4196461335411E-2D * this.nexusSamples[this.lag9] + 9.770417524403E-3D * this.nexusSamples[this.lag10] + 1.22130219055E-3D * this.nexusSamples[this.lag11] - (-2.18280371723522D * this.filtered[this.lag4] + 2.990304913083172D * this.filtered[this.lag5] - 2.530910169286827D * this.filtered[this.lag6] + 1.500195796490402D * this.filtered[this.lag7] - 0.60090342497911D * this.filtered[this.lag8] + 0.160374894400523D * this.filtered[this.lag9] - 0.02545031672786D * this.filtered[this.lag10] + 1.845385035817E-3D * this.filtered[this.lag11]);
         if(this.filtered[this.lag3] >= (double)this.highThreshold) {
            this.levels[this.lag3] = '\u7fff';
         } else if(this.filtered[this.lag3] <= (double)this.lowThreshold) {
            this.levels[this.lag3] = -32768;
         } else {
            this.levels[this.lag3] = this.levels[this.lag4];
         }

         // The same single and double glitch passes on levels, shifted three slots back; they
         // rewrite lag4 and lag5, still ahead of edgeIndex.
         if(this.levels[this.lag5] <= -32768 && this.levels[this.lag4] >= '\u7fff' && this.levels[this.lag3] <= -32768) {
            this.levels[this.lag4] = -32768;
         } else if(this.levels[this.lag5] >= '\u7fff' && this.levels[this.lag4] <= -32768 && this.levels[this.lag3] >= '\u7fff') {
            this.levels[this.lag4] = '\u7fff';
         }

         if(this.levels[this.lag6] <= -32768 && this.levels[this.lag5] >= '\u7fff' && this.levels[this.lag4] >= '\u7fff' && this.levels[this.lag3] <= -32768) {
            this.levels[this.lag4] = -32768;
            this.levels[this.lag5] = -32768;
         } else if(this.levels[this.lag6] >= '\u7fff' && this.levels[this.lag5] <= -32768 && this.levels[this.lag4] <= -32768 && this.levels[this.lag3] >= '\u7fff') {
            this.levels[this.lag4] = '\u7fff';
            this.levels[this.lag5] = '\u7fff';
         }
      } else if(this.decoderType == DecoderType.DiffNew2K) {
         this.filtered[this.writeIndex] = 5.6153572214E-5D * this.samples[this.writeIndex] + 4.49228577710E-4D * this.samples[this.lag1] + 1.572300021984E-3D * this.samples[this.lag2] + 3.144600043967E-3D * this.samples[this.lag3] + 3.930750054959E-3D * this.samples[this.lag4] + 3.144600043967E-3D * this.samples[this.lag5] + 1.572300021984E-3D * this.samples[this.lag6] + 4.49228577710E-4D * this.samples[this.lag7] + 5.6153572214E-5D * this.samples[this.lag8] - (-4.355808286466951D * this.filtered[this.lag1] + 8.818291617321238D * this.filtered[this.lag2] - 10.652441899879769D * this.filtered[this.lag3] + 8.326165573036315D * this.filtered[this.lag4] - 4.286901445233071D * this.filtered[this.lag5] + 1.414001912920507D * this.filtered[this.lag6] - 0.272318832763285D * this.filtered[this.lag7] + 0.023386675551722D * this.filtered[this.lag8]);
         // Truncated to int; the sign gives the pulse direction.
         this.deltas[this.writeIndex] = (int)(this.filtered[this.writeIndex] - this.filtered[this.lag2]);
         this.absDeltas[this.writeIndex] = Math.abs(this.deltas[this.writeIndex]);
         // Clears the flag left in this slot by its previous pass through the ring before testing.
         this.peakFlags[this.lag5] = 0;
         // Mark the strongest slope in the window as a pulse
         if(this.refractory == 0 && this.absDeltas[this.lag5] >= 100 && this.absDeltas[this.lag5] - this.absDeltas[this.lag8] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag9] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag10] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag2] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag1] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.writeIndex] >= 0) {
            this.peakFlags[this.lag5] = 1;
            // With the decrement below, refractory 8 blocks the next seven samples, so picked
            // pulses are at least eight samples apart.
            this.refractory = 8;
         }

         if(this.refractory > 0) {
            --this.refractory;
         }

         this.signedPeaks[this.lag5] = this.peakFlags[this.lag5] * this.deltas[this.lag5];
         // Clears each mark one sample after it is read at offset 30, so the slot is empty before
         // it comes round to lag5 again.
         this.pulseMarks[this.offsetIndex(this.writeIndex, 31, 64)] = 0;
         // Samples since the previous kept pulse, taken before pendingTime is updated below.
         this.elapsed = this.sampleCount - this.pendingTime;
         // Of two close pulses with the same sign only the later one is kept
         if(this.signedPeaks[this.lag5] > 0) {
            this.pulseMarks[this.lag5] = this.signedPeaks[this.lag5];
            // A positive pulse within 30 samples of an earlier positive one erases the earlier
            // mark; pulses at sampleCount 100 and 120 with the same sign leave only the one at
            // 120.
            if(this.pendingMark > 0 && this.elapsed <= 30L) {
               this.pulseMarks[this.pendingIndex] = 0;
            }

            this.pendingMark = this.pulseMarks[this.lag5];
            this.pendingIndex = this.lag5;
            this.pendingTime = this.sampleCount;
         } else if(this.signedPeaks[this.lag5] < 0) {
            this.pulseMarks[this.lag5] = this.signedPeaks[this.lag5];
            if(this.pendingMark < 0 && this.elapsed <= 30L) {
               this.pulseMarks[this.pendingIndex] = 0;
            }

            this.pendingMark = this.pulseMarks[this.lag5];
            this.pendingIndex = this.lag5;
            this.pendingTime = this.sampleCount;
         }

         // After more than 30 samples without a pulse, the pending one no longer takes part in
         // pairing.
         if(this.elapsed > 30L) {
            this.pendingMark = 0;
         }

         // The level follows the mark 30 slots back, 25 samples after it was written at lag5:
         // positive sets high, negative sets low, none holds.
         if(this.pulseMarks[this.offsetIndex(this.writeIndex, 30, 64)] > 0) {
            this.levels[this.writeIndex] = '\u7fff';
         } else if(this.pulseMarks[this.offsetIndex(this.writeIndex, 30, 64)] < 0) {
            this.levels[this.writeIndex] = -32768;
         } else {
            this.levels[this.writeIndex] = this.levels[this.lag1];
         }
      } else if(this.decoderType == DecoderType.DiffNew4K) {
         this.filtered[this.writeIndex] = 1.89134728832E-4D * this.samples[this.writeIndex] + 1.51307783066E-3D * this.samples[this.lag1] + 5.295772407309E-3D * this.samples[this.lag2] + 1.0591544814617E-2D * this.samples[this.lag3] + 1.3239431018271E-2D * this.samples[this.lag4] + 1.0591544814617E-2D * this.samples[this.lag5] + 5.295772407309E-3D * this.samples[this.lag6] + 1.51307783066E-3D * this.samples[this.lag7] + 1.89134728832E-4D * this.samples[this.lag8] - (-3.630227895916819D * this.filtered[this.lag1] + 6.428098786417692D * this.filtered[this.lag2] - 6.942983628806667D * this.filtered[this.lag3] + 4.932067023910494D * this.filtered[this.lag4] - 2.335152309910459D * this.filtered[this.lag5] + 0.715004275771348D * this.filtered[this.lag6] - 0.128800362342363D * this.filtered[this.lag7] + 0.01041260145788D * this.filtered[this.lag8]);
         this.deltas[this.writeIndex] = (int)(this.filtered[this.writeIndex] - this.filtered[this.lag3]);
         this.absDeltas[this.writeIndex] = Math.abs(this.deltas[this.writeIndex]);
         this.peakFlags[this.lag5] = 0;
         if(this.refractory == 0 && this.absDeltas[this.lag5] >= 100 && this.absDeltas[this.lag5] - this.absDeltas[this.lag7] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag8] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag3] >= 0 && this.absDeltas[this.lag5] - this.absDeltas[this.lag2] >= 0) {
            this.peakFlags[this.lag5] = 1;
            this.refractory = 4;
         }

         if(this.refractory > 0) {
            --this.refractory;
         }

         this.signedPeaks[this.lag5] = this.peakFlags[this.lag5] * this.deltas[this.lag5];
         this.pulseMarks[this.offsetIndex(this.writeIndex, 31, 64)] = 0;
         this.elapsed = this.sampleCount - this.pendingTime;
         if(this.signedPeaks[this.lag5] > 0) {
            this.pulseMarks[this.lag5] = this.signedPeaks[this.lag5];
            if(this.pendingMark > 0 && this.elapsed <= 30L) {
               this.pulseMarks[this.pendingIndex] = 0;
            }

            this.pendingMark = this.pulseMarks[this.lag5];
            this.pendingIndex = this.lag5;
            this.pendingTime = this.sampleCount;
         } else if(this.signedPeaks[this.lag5] < 0) {
            this.pulseMarks[this.lag5] = this.signedPeaks[this.lag5];
            if(this.pendingMark < 0 && this.elapsed <= 30L) {
               this.pulseMarks[this.pendingIndex] = 0;
            }

            this.pendingMark = this.pulseMarks[this.lag5];
            this.pendingIndex = this.lag5;
            this.pendingTime = this.sampleCount;
         }

         if(this.elapsed > 30L) {
            this.pendingMark = 0;
         }

         if(this.pulseMarks[this.offsetIndex(this.writeIndex, 30, 64)] > 0) {
            this.levels[this.writeIndex] = '\u7fff';
         } else if(this.pulseMarks[this.offsetIndex(this.writeIndex, 30, 64)] < 0) {
            this.levels[this.writeIndex] = -32768;
         } else {
            this.levels[this.writeIndex] = this.levels[this.lag1];
         }
      }

      // Edges are read ten slots behind writeIndex, where every level pass above has finished.
      if(this.levels[this.edgeIndex] > this.levels[this.previousEdgeIndex]) {
         this.edge = EdgeType.RAISING;
      } else if(this.levels[this.edgeIndex] < this.levels[this.previousEdgeIndex]) {
         this.edge = EdgeType.FALLING;
      } else {
         this.edge = EdgeType.NO_EDGE;
      }

      // Only a change of direction times a pulse: pulseWidth is the sample count since the last
      // timed edge.
      if(this.edge == EdgeType.RAISING && this.lastEdge == EdgeType.FALLING || this.edge == EdgeType.FALLING && this.lastEdge == EdgeType.RAISING) {
         this.pulseWidth = (int)(this.sampleCount - this.lastEdgeTime);
         this.idleCounter = 0;
         // Two consecutive widths, each in the Low band, with their sum in the Mid band start
         // PREAMBLE. This clears peaks and width history and starts a 150-sample cooldown for the
         // NORMAL filter. Anything else stays IDLE and resets thresholds but keeps the stored
         // peaks.
         if(this.reader.getState() == SignalDecoder.State.IDLE) {
            if(this.isInRangeMid((double)(this.pulseWidth + this.lastPulseWidth)) && this.isInRangeLow((double)this.pulseWidth) && this.isInRangeLow((double)this.lastPulseWidth)) {
               this.reader.setState(SignalDecoder.State.PREAMBLE);
               this.preambleCount = 0;
               this.resetThresholds(true);
               this.clearHistory();
               this.cooldown = 150;
            } else {
               this.resetThresholds(false);
            }
         } else if(this.reader.getState() == SignalDecoder.State.PREAMBLE) {
            // Data starts when the latest width is in Mid, the one before in Low, their sum in
            // High, at least 48 preamble edges were counted and the average width is in Wide. Each
            // counted edge pushes one width after clearHistory, so at 48 the history holds only
            // widths from this preamble.
            if(this.isInRangeHigh((double)(this.pulseWidth + this.lastPulseWidth)) && this.isInRangeMid((double)this.pulseWidth) && this.isInRangeLow((double)this.lastPulseWidth) && this.preambleCount >= 48 && this.isInRangeWide(this.averageInterval)) {
               // With previousBit 1, a first toggling pattern writes 0 and a first repeating one
               // writes 1.
               this.previousBit = 1;
               this.reader.setState(SignalDecoder.State.DATA);
               // Thresholds are refreshed from the preamble peaks, and the interval ring is
               // emptied before data widths arrive.
               this.updateThresholds();
               this.clearIntervals();
            } else if(this.isInRangeMid((double)(this.pulseWidth + this.lastPulseWidth))) {
               ++this.preambleCount;
               this.trackPeak(this.edge);
               // Refresh whenever the falling index stands at 21, first reached after 21 falling
               // peaks; the index wraps at 24.
               if(this.fallingPeakIndex == 21) {
                  this.updateThresholds();
               }

               this.pushInterval(this.pulseWidth);
            } else {
               this.reader.setState(SignalDecoder.State.IDLE);
               this.resetThresholds(false);
            }
         } else if(this.reader.getState() == SignalDecoder.State.DATA) {
            // Store the width at intervalHead, then read up to four pending widths from
            // intervalTail.
            this.intervals[this.intervalHead] = this.pulseWidth;
            this.slot0 = this.intervalTail;
            this.slot1 = this.advanceIndex(this.slot0, 20);
            this.slot2 = this.advanceIndex(this.slot1, 20);
            this.slot3 = this.advanceIndex(this.slot2, 20);
            // Pending count modulo 20; tail 18 and head 3 give 3 + 20 - 18 = 5.
            if(this.intervalHead < this.intervalTail) {
               this.intervalCount = this.intervalHead + 20 - this.intervalTail;
            } else {
               this.intervalCount = this.intervalHead - this.intervalTail;
            }

            // Decode bits from the pending pulse widths
            if(this.intervalCount >= 5) {
               // First match wins. Four widths summing into Top give two repeats. Three in Top
               // give repeat then toggle for short-short-long, or toggle then repeat for
               // long-short-short. Two long widths in Top give two toggles. Short means 0.2 to 0.8
               // bit periods, long 0.7 to 1.3.
               if(this.isInRangeTop((double)(this.intervals[this.slot0] + this.intervals[this.slot1] + this.intervals[this.slot2] + this.intervals[this.slot3]))) {
                  this.emitBit(0);
                  this.emitBit(0);
               } else if(this.isInRangeTop((double)(this.intervals[this.slot0] + this.intervals[this.slot1] + this.intervals[this.slot2])) && this.isInScaledRange((double)this.intervals[this.slot0], 0.2D, 0.8D) && this.isInScaledRange((double)this.intervals[this.slot1], 0.2D, 0.8D) && this.isInScaledRange((double)this.intervals[this.slot2], 0.7D, 1.3D)) {
                  this.emitBit(0);
                  this.emitBit(1);
               } else if(this.isInRangeTop((double)(this.intervals[this.slot0] + this.intervals[this.slot1] + this.intervals[this.slot2])) && this.isInScaledRange((double)this.intervals[this.slot0], 0.7D, 1.3D) && this.isInScaledRange((double)this.intervals[this.slot1], 0.2D, 0.8D) && this.isInScaledRange((double)this.intervals[this.slot2], 0.2D, 0.8D)) {
                  this.emitBit(1);
                  this.emitBit(0);
               } else if(this.isInRangeTop((double)(this.intervals[this.slot0] + this.intervals[this.slot1])) && this.isInScaledRange((double)this.intervals[this.slot0], 0.7D, 1.3D) && this.isInScaledRange((double)this.intervals[this.slot1], 0.7D, 1.3D)) {
                  this.emitBit(1);
                  this.emitBit(1);
               } else if(this.isInRangeMid((double)(this.intervals[this.slot0] + this.intervals[this.slot1]))) {
                  this.emitBit(0);
               } else if(this.isInRangeMid((double)this.intervals[this.slot0])) {
                  this.emitBit(1);
               } else if(this.isInScaledRange((double)this.intervals[this.slot0], 0.75D, 2.0D)) {
                  this.emitBit(1);
               } else if(this.isInRangeMid((double)(this.intervals[this.slot1] + this.intervals[this.slot2]))) {
                  this.emitBit(1);
                  this.emitBit(0);
               } else if(this.isInScaledRange((double)this.intervals[this.slot1], 0.75D, 2.0D)) {
                  this.emitBit(1);
                  this.emitBit(1);
               } else {
                  this.reader.setState(SignalDecoder.State.IDLE);
                  this.resetThresholds(false);
               }
            }

            // The head advances after decoding, so the stored width joins the pending count on the
            // next edge.
            this.intervalHead = this.advanceIndex(this.intervalHead, 20);
            this.trackPeak(this.edge);
            if(this.fallingPeakIndex == 21) {
               this.updateThresholds();
            }
         }

         // Remember this edge for timing the next width.
         this.lastEdgeTime = this.sampleCount;
         this.lastEdge = this.edge;
         this.lastPulseWidth = this.pulseWidth;
      } else if(this.edge != EdgeType.NO_EDGE && this.lastEdge == EdgeType.NO_EDGE) {
         this.lastEdgeTime = this.sampleCount;
         this.lastEdge = this.edge;
         this.lastPulseWidth = 99999;
         this.reader.setState(SignalDecoder.State.IDLE);
         this.resetThresholds(false);
      }

      // Counts every sample; each timed edge zeroes it first, so it measures samples since the
      // last timed edge.
      ++this.idleCounter;
      if(this.idleCounter > this.reader.maxTiming) {
         this.idleCounter = 0;
         this.reader.setState(SignalDecoder.State.IDLE);
         this.resetThresholds(false);
      }

      // Shift the lag chain before writeIndex moves, so on the next call lagN is N slots behind
      // the new writeIndex.
      this.lag11 = this.lag10;
      this.lag10 = this.lag9;
      this.lag9 = this.lag8;
      this.lag8 = this.lag7;
      this.lag7 = this.lag6;
      this.lag6 = this.lag5;
      this.lag5 = this.lag4;
      this.lag4 = this.lag3;
      this.lag3 = this.lag2;
      this.lag2 = this.lag1;
      this.lag1 = this.writeIndex;
      if(this.writeIndex < 63) {
         ++this.writeIndex;
      } else {
         this.writeIndex = 0;
      }

      // previousEdgeIndex takes the old edgeIndex, keeping the two adjacent.
      this.previousEdgeIndex = this.edgeIndex++;
      if(this.edgeIndex >= 64) {
         this.edgeIndex = 0;
      }

      ++this.sampleCount;
      return this.reader.bufferReady;
   }

   /**
    * Delegates to the reader, which received every bit written by emitBit.
    */
   byte[] getDecodedData() {
      return this.reader.getDecoded();
   }

   /**
    * Delegates to the reader's pending field.
    */
   boolean isDataValid() {
      return this.reader.pending;
   }

   static {
      byte[] bytes = new byte[]{-126, -99, -116, (byte)90};
   }

   /**
    * Selects the branch of processSample that turns samples into levels; NexusOneWithOldSwiper
    * also keeps the thresholds fixed.
    */
   static enum DecoderType {
      NORMAL,
      MOTOROLA,
      NexusOneWithOldSwiper,
      DiffNew2K,
      DiffNew4K;
   }

   /**
    * Direction of the level change at edgeIndex; NO_EDGE when the two slots match.
    */
   private static enum EdgeType {
      NO_EDGE,
      RAISING,
      FALLING;
   }

   /**
    * Passed to the reader; LENGTH turns off peak tracking and keeps thresholds at 300 and -300.
    */
   static enum FrameMode {
      SILENCE,
      LENGTH;
   }
}
