/*
 * Polls a PipedInputStream on its own thread. It reads exactly the available byte count, hands the
 * bytes to the controller and wipes the buffer; outside compatibility mode it then forces
 * finalization and garbage collection. With nothing available it sleeps 10 ms, and an IOException
 * is ignored so polling goes on. stop only sets the flag the loop checks, so the thread ends on
 * its next pass.
 */
package com.bbpos.bbdevice001;

import java.io.IOException;
import java.io.PipedInputStream;

final class PipedStreamReader extends StreamWorker{
	private DeviceController listener;
	private PipedInputStream pipe;
	private boolean stopped = false;

	PipedStreamReader(DeviceController listener, PipedInputStream pipe) {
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
