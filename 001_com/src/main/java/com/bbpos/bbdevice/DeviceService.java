/*
 * Sends command frames to a device by encoding each one and playing the bytes as 8-bit stereo PCM
 * audio on a background thread, with only one DeviceCommand outstanding at a time. Once playback
 * finishes, a ResponseTimer thread waits for a reply and resends the frame until its retry budget
 * runs out, then reports a result or error to the controller. handleResponse and clearPending
 * cancel the timer and free the slot for the next command. retryCount, ackMode and currentRequest
 * are shared between caller threads and timer threads.
 */
package com.bbpos.bbdevice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;

class DeviceService {
	
	DeviceService(BBDeviceController controller) {
		this.controller = controller;
	}
	
	protected boolean sendCommand(BaseFrame command) {
		// A second DeviceCommand is refused while one is pending; other frame types bypass this
		// check.
		if (currentRequest != null && command instanceof DeviceCommand) {
			return false;
		}
		
		if (command instanceof DeviceCommand) {
			ackMode = false;
		}
		// Each new send starts with a fresh retry budget.
		retryCount = 0;
		transmit(command);
		return true;
	}
	
	/**
	 * In ack mode only one resend is allowed and later calls drop silently; otherwise four resends
	 * are allowed and the next call reports CRC_ERROR. clearPending nulls currentRequest, and
	 * transmit sets it again for DeviceCommand frames.
	 */
	protected void retryCommand(BaseFrame cmd) {
		clearPending();
		
		if (ackMode) {
			if (retryCount < 1) {
				retryCount++;
				transmit(cmd);
			}
		} else {
			if (retryCount < 4) {
				retryCount++;
				transmit(cmd);
			} else {
				controller.onError(BBDeviceController.Error.CRC_ERROR, "");
			}
		}
	}
	
	private void transmit(BaseFrame cmd) {
		// An older timer is cancelled here, but the new timer only starts after playback ends.
		if (responseTimer != null) {
			responseTimer.clear();
			responseTimer = null;
		}

		if (cmd instanceof DeviceCommand) {
			currentRequest = (DeviceCommand)cmd;
		}
		playAudio(cmd.encode());
		commandHistory.add(cmd);
		
		// History keeps the latest 20 frames, dropping the oldest.
		if (commandHistory.size() > 20) {
			commandHistory.remove(0);
		}
	}
	
	private void playAudio(byte[] data) {
		final byte[] d = data;
		Thread t = new Thread(new Runnable() {
			public void run() {
				synchronized (lock) {
					if (!initialized) {
						if (audioTrack != null) {
							try {
								audioTrack.stop();
								audioTrack.release();
								audioTrack = null;
							} catch (Exception ex) {}
						}
						
						int channel = AudioFormat.CHANNEL_OUT_STEREO;
						// MODE_STATIC plays from a single buffer, so the buffer must hold the
						// whole payload.
						int buflen = Math.max(AudioTrack.getMinBufferSize(44100, channel, AudioFormat.ENCODING_PCM_8BIT), d.length);
						
						audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, channel, AudioFormat.ENCODING_PCM_8BIT, buflen, AudioTrack.MODE_STATIC);
						audioTrack.setStereoVolume(1.0f, 1.0f);
						audioTrack.write(d, 0, d.length);
						audioTrack.play();
					} else {
						try {
							audioTrack.write(d, 0, d.length);
						} catch (Exception ex) {}
					}

					try {
						// wait for the buffer to be played out (88200 bytes per second), then a short gap
						int seconds = (int)Math.ceil((double)(d.length*1000) / (double)88200);
						Thread.sleep(seconds);
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// The response window is measured from the end of the sound, outside the audio
				// lock.
				if (currentRequest != null && currentRequest instanceof DeviceCommand) {
					startResponseWait(currentRequest);
				}
			}
		});
		t.start();
	}
	
	private void startResponseWait(DeviceCommand req) {
		if (responseTimer != null) {
			responseTimer.clear();
			responseTimer = null;
		}
		
		// Resends use a copy whose second byte is 0x01, leaving the caller's frame unchanged.
		DeviceCommand cmd = (DeviceCommand)req.copy();
		cmd.setSecondByte((byte)0x01);
		responseTimer = new ResponseTimer(cmd);
		responseTimer.start();
	}
	
	protected byte getCurrentCommandCode() {
		if (currentRequest != null) {
			return currentRequest.getFirstByte();
		}
		// 0xff signals that no request is in flight.
		return (byte)0xff;
	}
	
	protected void clearPending() {
		currentRequest = null;
		if (responseTimer != null) {
			responseTimer.clear();
			responseTimer = null;
		}
	}
	
	protected void handleResponse(CipherFrame res) {
		// A reply matches its request by first byte, and any reply with second byte 0xf1 also ends
		// the wait.
		if ((currentRequest != null && res.getFirstByte() == currentRequest.getFirstByte()) || (res.getSecondByte() == (byte)0xf1)) {
			clearPending();
		}
	}
	
	protected void retryCurrent(byte cmd) {
		if (currentRequest != null) {
			if (responseTimer != null) {
				responseTimer.clear();
				responseTimer = null;
			}

			retryCommand(currentRequest);
		}
	}
	
	class ResponseTimer extends Thread {
		private DeviceCommand request;
		private boolean cancelled = false;
		
		ResponseTimer(DeviceCommand request) {
			this.request = request;
		}
		
		/**
		 * The flag does not interrupt the sleep; the thread wakes, sees it and does nothing.
		 */
		private void clear() {
			cancelled = true;
		}
		
		public void run() {
			// Requests with more than 200 data bytes get 1500 ms instead of 1000 ms.
			int sleep = 1000;
			if (request.getData() != null && request.getData().length > 200) {
				sleep = 1500;
			}
			
			try {
				Thread.sleep(sleep);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			if (!cancelled) {
				if (ackMode) {
					if (retryCount >= 1) {
						clearPending();
					} else {
						retryCount++;
						transmit(request);
					}
				} else {
					if (retryCount >= 4) {
						// Once retries are exhausted, 0x7e and 0x5c requests get their own
						// false-result callbacks. Others report CRC_ERROR if an ack arrived, or
						// TIMEOUT if not.
						if (currentRequest.getFirstByte() == (byte)0x7e) {
							controller.onReturnCancelCheckCardResult(false);
						} else if (currentRequest.getFirstByte() == (byte)0x5c) {
							if (BBDeviceController.amountInputEnabled) {
								controller.onReturnEnableInputAmountResult(false);
							} else {
								controller.onReturnDisableInputAmountResult(false);
							}
						} else {
							if (BBDeviceController.ackReceived) {
								controller.onError(BBDeviceController.Error.CRC_ERROR, "");
							} else {
								controller.onError(BBDeviceController.Error.TIMEOUT, "");
							}
						}
						clearPending();
					} else {
						retryCount++;
						transmit(request);
					}
				}
			}
		}
	}
	
	private AudioTrack audioTrack;
	private Object lock = new Object();
	private boolean initialized;
	private boolean ackMode;
	private int retryCount;
	/**
	 * Non-null means a command is in flight.
	 */
	private DeviceCommand currentRequest;
	private ResponseTimer responseTimer;
	protected static final byte[] syncBytes = new byte[] { (byte)0xc4, 0x4b, (byte)0x86, 0x6e };
	protected static final byte[] dingTone = new byte[] {0x64, 0x64, 0x69, 0x6e, 0x67, 0x00};
	private ArrayList<BaseFrame> commandHistory = new ArrayList<BaseFrame>();
	private BBDeviceController controller;
	
}
