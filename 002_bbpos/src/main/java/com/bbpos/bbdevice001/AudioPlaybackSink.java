/*
 * Turns a byte array into synthesized tone audio and plays it on the music stream, using a new
 * background thread for each write. Each write picks the preamble and silence lengths and a
 * frequency, synthesizes the samples, and reports the expected play time to the controller. It
 * then sets the stream volume and replaces any earlier AudioTrack with a new static one. The
 * static lock serializes this work across instances.
 */
package com.bbpos.bbdevice001;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

final class AudioPlaybackSink extends DataSink {
	/**
	 * Static, so only one write thread at a time, across all instances, sets the volume and owns a
	 * track.
	 */
	private static final Object lock;
	private DeviceCallback terminal;
	private DeviceController controller;
	private AudioTrack track;
	private boolean boosted;

	AudioPlaybackSink(DeviceCallback terminal, DeviceController controller) {
		this.boosted = false;
		this.terminal = terminal;
		this.controller = controller;
	}

	@Override
	void write(final byte[] x) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int buffer = AudioConstants.preambleLength;
				int noTone = AudioConstants.silenceLength;
				// Either flag doubles the preamble length, e.g. 100 becomes 200.
				if (DeviceFlags.longPreamble || DeviceController.compatibilityMode) {
					buffer *= 2;
				}
				double playbackSpeed;
				if (controller.useAlternateFrequency) {
					playbackSpeed = AudioConstants.alternateFrequency;
				} else {
					playbackSpeed = 3000.0;
				}
				if (playbackSpeed == 11025.0) {
					// At 11025 both lengths scale by 3.675 and round up, e.g. 100 becomes 368.
					buffer = (int) Math.ceil(buffer * 3.675);
					noTone = (int) Math.ceil(noTone * 3.675);
				}
				byte[] byArray;
				if (playbackSpeed > 2999.0 && playbackSpeed < 3001.0) {
					byArray = ToneSynthesizer.synthesize(x, playbackSpeed, false, buffer, noTone, AudioConstants.waveShape3000);
				} else {
					byArray = ToneSynthesizer.synthesize(x, playbackSpeed, false, buffer, noTone, AudioConstants.waveShape);
				}
				// The track is 44100 Hz stereo 8-bit, which is 88200 bytes per second, so 44100
				// bytes give 500 ms plus a 30 ms margin.
				int nDuration = (int) Math.ceil(byArray.length * 1000.0 / 88200.0) + 30;
				controller.setPlaybackDuration(nDuration);
				synchronized (AudioPlaybackSink.lock) {
					final AudioManager am = (AudioManager) terminal.getContext().getSystemService(Context.AUDIO_SERVICE);
					final int baseLevel = am.getStreamMaxVolume(3) - AudioConstants.volumeReduction;
					// Boost adds 4 volume steps but is capped at the stream maximum.
					final int level = AudioPlaybackSink.this.boosted ? Math.min(am.getStreamMaxVolume(3), baseLevel + 4) : baseLevel;
					am.setStreamVolume(3, level, 0);
					// If the device did not keep the level, a warning is reported and the level is
					// set again with the system volume UI shown.
					if (am.getStreamVolume(3) != level) {
						terminal.onError(DeviceCallback.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED, "");
						am.setStreamVolume(3, level, 1);
					}
					if (track != null) {
						try {
							track.stop();
							track.release();
							track = null;
						} catch (Exception ex) {
						}
					}
					// In static mode the buffer must hold the whole clip, so it is at least the
					// clip length.
					final int nEndAddr = Math.max(AudioTrack.getMinBufferSize(44100, 12, 3), byArray.length);
					track = new AudioTrack(3, 44100, 12, 3, nEndAddr, 0);
					track.setStereoVolume(1, 1);
					track.write(byArray, 0, byArray.length);
					try {
						track.play();
					} catch (Exception ex2) {
					}
					try {
						// Sleeping while holding the lock makes the next write wait until this
						// clip has had time to play before it stops and releases the track.
						Thread.sleep(nDuration);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}).start();
	}

	@Override
	void flush() {
		if (track != null) {
			try {
				track.stop();
				track.release();
				track = null;
			} catch (Exception ex) {
			}
		}
	}

	void toggleBoost() {
		boosted = !boosted;
	}

	void clearBoost() {
		boosted = false;
	}

	static {
		lock = new Object();
	}
}
