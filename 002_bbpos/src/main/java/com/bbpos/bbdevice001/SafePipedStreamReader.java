/*
 * Polls a PipedInputStream on a background thread until stop sets the flag. Each pass reads the
 * available bytes, gives them to the controller and wipes them; outside compatibility mode it then
 * forces finalization and garbage collection. With nothing available it sleeps 10 ms. Any
 * exception, including one thrown by the controller, is swallowed, so the loop keeps running.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

final class SafePipedStreamReader extends StreamWorker {
	private DeviceController listener;
	private PipedInputStream pipe;
	private boolean stopped;

	SafePipedStreamReader(DeviceController listener, PipedInputStream pipe) {
		this.stopped = false;
		this.listener = listener;
		this.pipe = pipe;
	}

	@Override
	void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (!stopped) {
					int nSize = 0;
					try {
						nSize = pipe.available();
						if (nSize > 0) {
							byte buffer[] = new byte[nSize];
							pipe.read(buffer);
							listener.onDataReceived(buffer);
							ByteData.wipe(buffer);
							if (!DeviceController.compatibilityMode) {
								Runtime.getRuntime().runFinalization();
								Runtime.getRuntime().gc();
							}
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
							}
						}
					} catch (IOException e) {
					} catch (Exception ex) {
					}
				}
			}
		}).start();
	}

	@Override
	protected void stop() {
		stopped = true;
	}
}
