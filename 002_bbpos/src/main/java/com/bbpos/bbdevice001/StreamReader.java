package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.InputStream;

/**
 * Polls a plain InputStream every 10 ms on a worker thread; unlike the piped readers it never
 * forces a GC.
 */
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
							// The read count is ignored, so the full buffer is delivered even if
							// fewer bytes arrived.
							stream.read(buffer);
							listener.onDataReceived(buffer);
							ByteData.wipe(buffer);
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					} catch (IOException e) {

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
