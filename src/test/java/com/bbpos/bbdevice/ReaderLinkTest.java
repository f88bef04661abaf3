/*
 * Checks each link the controller can use to reach the reader: Bluetooth scanning, Bluetooth
 * connect and disconnect, and wired serial and USB links over piped streams. Each link carries a
 * device-info request from end to end. The Bluetooth tests use the bonded device and connect from
 * ReaderTestSupport. The wired tests set DeviceCallback's static streams with wiredReader before
 * starting the link, and clear them after each test.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;

import com.bbpos.bbdevice001.DeviceCallback;
import com.bbpos.standin.reader.CardReaderStandIn;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The reader's links: Bluetooth scan, connect and disconnect, USB and serial, each with device info over it. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinkTest extends ReaderTestSupport {

	@Test
	public void scanFindsTheBondedReader() {
		// The scan filters by name, and the bonded reader's name matches, so exactly one device is
		// reported.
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
		// Values put into the reader's device info come back unchanged in the returned table.
		reader.deviceInfo.put("DF8239", "3132333435");
		reader.deviceInfo.put("DF05", "01020304");
		controller.getDeviceInfo();
		Hashtable<String, String> info = (Hashtable<String, String>) await("onReturnDeviceInfo")[0];
		assertEquals("3132333435", info.get("DF8239"));
		assertEquals("01020304", info.get("DF05"));
		controller.disconnectBT();
		await("onBTDisconnected");
	}

	// A wired link (USB or serial) on streams the host opened, with the stand-in on their far ends.
	private void wiredReader() throws Exception {
		// Each pipe has one writer and one reader: the host reads fromReader and writes toReader,
		// and the reader object works the other way round.
		PipedInputStream fromReader = new PipedInputStream();
		PipedInputStream toReader = new PipedInputStream();
		DeviceCallback.wiredInputStream = fromReader;
		DeviceCallback.wiredOutputStream = new PipedOutputStream(toReader);
		reader = new CardReaderStandIn(toReader, new PipedOutputStream(fromReader));
		reader.deviceInfo.put("DF8239", "3132333435");
	}

	@After
	public void dropWiredStreams() {
		// The streams are static, so they must be cleared here or the next test would find them
		// still set.
		DeviceCallback.wiredInputStream = null;
		DeviceCallback.wiredOutputStream = null;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serialLinkRunsTheSameEngine() throws Exception {
		wiredReader();
		controller.startSerial();
		await("onSerialConnected");
		controller.getDeviceInfo();
		assertEquals("3132333435", ((Hashtable<String, String>) await("onReturnDeviceInfo")[0]).get("DF8239"));
		controller.stopSerial();
		await("onSerialDisconnected");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void usbLinkRunsTheSameEngineAndStartsAgainOnceStopped() throws Exception {
		// The package manager must report USB host support before startUsb is called.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		wiredReader();
		controller.startUsb();
		await("onUsbConnected");
		controller.getDeviceInfo();
		assertEquals("3132333435", ((Hashtable<String, String>) await("onReturnDeviceInfo")[0]).get("DF8239"));
		controller.stopUsb();
		await("onUsbDisconnected");
		// A second start after stop connects again.
		controller.startUsb();
		await("onUsbConnected");
	}
}
