/*
 * Polls an InputStream on a background thread, passing what it reads to the controller. Each pass
 * asks for the available count, reads at most that many bytes, and sleeps 10 ms when none are
 * waiting. The loop ends when stop sets the flag, or on the first IOException, which is printed.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

final class StreamReader extends StreamWorker {
	private DeviceController listener;
	private InputStream stream;
	private boolean stopped;

	StreamReader(DeviceController listener, InputStream stream) {
		this.stopped = false;
		this.listener = listener;
		this.stream = stream;
	}

	@Override
	void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					try {
						int nSize = stream.available();
						if (nSize > 0) {
							byte buffer[] = new byte[nSize];
							// Only the bytes actually read are delivered.
							int nRead = stream.read(buffer);
							if (nRead > 0) {
								// Both the trimmed copy and the full buffer are wiped once the
								// listener returns.
								byte data[] = Arrays.copyOf(buffer, nRead);
								listener.onDataReceived(data);
								ByteData.wipe(data);
							}
							ByteData.wipe(buffer);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
				}
			}
		}).start();
	}

	@Override
	void stop() {
		stopped = true;
	}

}
