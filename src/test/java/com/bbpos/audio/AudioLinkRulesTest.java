/*
 * Checks that frames sent over the audio link decode back to the expected bytes. Three blocks are
 * each decoded from their own PCM output at DeviceQuirks.frequency. The test then modulates each
 * block's computeMac bytes at 2000, 4000 and 7350 and decodes them at the same rate, each time
 * expecting exactly one frame equal to computeMac.
 */
package com.bbpos.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule the audio jobs rest on: what the sender plays, the project's decoder reads back. */
@RunWith(RobolectricTestRunner.class)
public class AudioLinkRulesTest {

	// The frames in 8-bit stereo PCM, read from the left channel by a decoder set up as AudioReceiver sets up its own.
	private static List<byte[]> decode(byte[] pcm, int bitRate) {
		DecoderConfig decoder = new DecoderConfig(DecoderConfig.SignalType.SILENCE, bitRate, 44100, DecoderConfig.DisplayMode.NORMAL, null, 0);
		List<byte[]> frames = new ArrayList<byte[]>();
		// Stepping by two takes one byte per stereo frame. Running 2000 bytes past the end feeds
		// 1000 zero samples so the decoder can finish the last frame.
		for (int i = 0; i < pcm.length + 2000; i += 2) {
			// Unsigned 8-bit samples become signed 16-bit: 0x80 gives 0, 0xFF gives 127 << 8 =
			// 32512, and 0x00 gives -32768.
			if (decoder.processSample(i < pcm.length ? (short) (((pcm[i] & 0xff) - 128) << 8) : 0)) {
				frames.add(decoder.getDecodedBytes());
			}
		}
		return frames;
	}

	@Test
	public void playedFramesDecodeBackToThemselves() {
		// The payload holds every byte value from 0 to 255, so each value must cross the link
		// unchanged.
		byte[] everyValue = new byte[256];
		for (int i = 0; i < everyValue.length; i++) {
			everyValue[i] = (byte) i;
		}
		// Settings are loaded before DeviceQuirks.frequency is read below.
		DeviceQuirks.loadSettings(true);
		KeyBlock[] blocks = { new Command((byte) 0x7a, everyValue), new Command((byte) 0x08, new byte[0]), new DefaultKeyBlock((byte) 0x7b, (byte) 0x00) };
		for (KeyBlock block : blocks) {
			// at the sender's rate and levels
			List<byte[]> frames = decode(block.getBytes(), (int) DeviceQuirks.frequency);
			// Exactly one frame is expected, so the silence before and after the signal must not
			// produce an extra frame.
			assertEquals(1, frames.size());
			assertArrayEquals(block.computeMac(), frames.get(0));
			// at each rate the receiver decodes
			for (int bitRate : new int[] { 2000, 4000, 7350 }) {
				frames = decode(KeyBlock.modulate(block.computeMac(), bitRate, 16, 1), bitRate);
				assertEquals(1, frames.size());
				assertArrayEquals(block.computeMac(), frames.get(0));
			}
		}
	}
}
