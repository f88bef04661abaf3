package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reader's links: Bluetooth scan, connect and disconnect, device info over them, a busy reader. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinkTest extends ReaderTestSupport {

	@Test
	public void scanFindsTheBondedReader() {
		controller.startBTScan(new String[] {"WisePad"}, 30);
		List<?> found = (List<?>) await("onBTReturnScanResults")[0];
		assertEquals(1, found.size());
		assertEquals(device.getAddress(), ((BluetoothDevice) found.get(0)).getAddress());
		controller.stopBTScan();
		await("onBTScanStopped");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void connectReadDeviceInfoAndDisconnect() throws Exception {
		connect();
		reader.deviceInfo.put("DF8239", "3132333435");
		reader.deviceInfo.put("DF05", "01020304");
		controller.getDeviceInfo();
		Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
		assertEquals("3132333435", info.get("DF8239"));
		assertEquals("01020304", info.get("DF05"));
		controller.disconnectBT();
		await("onBTDisconnected");
	}
}
