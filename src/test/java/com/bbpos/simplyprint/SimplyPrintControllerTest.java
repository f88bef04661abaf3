/*
 * Connects SimplyPrintController to a paired Bluetooth device served by PrinterStandIn and checks
 * what its listener hears. Recorder turns every callback into a short string and appends it to
 * events. await polls that list while idling the main looper, where the callbacks are delivered.
 * Tests start the link with startBTv2, wait for the connected event, then drive a command and
 * compare the recorded events or what the printer kept. Every test builds a PrinterStandIn on the
 * device before connecting, except the one that checks a failed connection.
 */
package com.bbpos.simplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bbpos.standin.printer.PrinterStandIn;

/** SimplyPrintController over the Bluetooth socket against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SimplyPrintControllerTest {

	/**
	 * Holds the events in arrival order, so a test can check both which callbacks came and their
	 * sequence.
	 */
	private final List<String> events = new ArrayList<String>();
	private SimplyPrintController controller;
	private BluetoothDevice device;

	@Before
	public void setUp() {
		// Pairing happens before each test, but a test that wants an answering printer must still
		// construct PrinterStandIn on this device.
		device = PrinterStandIn.pair("00:11:22:33:44:55", "printer");
		controller = new SimplyPrintController(RuntimeEnvironment.getApplication(), new Recorder());
	}

	@Test
	public void connectsOverBtV2AndReadsTheDeviceInfo() throws Exception {
		new PrinterStandIn(device);
		controller.startBTv2(device);
		await("connected 00:11:22:33:44:55");
		assertTrue(controller.isDevicePresent());
		assertEquals(SimplyPrintController.ConnectionMode.BLUETOOTH_2, controller.getConnectionMode());

		controller.getDeviceInfo();
		// The info event joins productId, firmwareVersion and batteryLevel with spaces.
		await("info SP-STANDIN 1.0.0 100");
	}

	@Test
	public void printsTheDataTheJobAsksForInChunks() throws Exception {
		PrinterStandIn printer = new PrinterStandIn(device);
		controller.startBTv2(device);
		await("connected 00:11:22:33:44:55");

		// 600 bytes go in three chunks, each sent when the printer echoes the one before
		byte[] receipt = new byte[600];
		for (int i = 0; i < receipt.length; i++) {
			receipt[i] = (byte) i;
		}
		// The controller first asks for data for job index 1 with printAnother false, and the data
		// is sent only in answer to that request.
		controller.startPrinting(1, 60, 60);
		await("request 1 false");
		controller.sendPrinterData(receipt);
		await("end");
		// The full list shows that no other callback, such as an error or a second data request,
		// came in between.
		assertEquals("[connected 00:11:22:33:44:55, request 1 false, result SUCCESS, end]", events.toString());
		assertEquals(1, printer.getPrinted().size());
		// The printer kept a single job holding all 600 bytes in order, so the chunks were joined
		// with nothing lost or repeated.
		assertArrayEquals(receipt, printer.getPrinted().get(0));
	}

	@Test
	public void reportsNoPaper() throws Exception {
		PrinterStandIn printer = new PrinterStandIn(device);
		// With no paper the data still goes out, but the result is NO_PAPER and the printer keeps
		// nothing.
		printer.setPaperLoaded(false);
		controller.startBTv2(device);
		await("connected 00:11:22:33:44:55");

		controller.startPrinting(1, 60, 60);
		await("request 1 false");
		controller.sendPrinterData("receipt\n".getBytes());
		await("end");
		assertTrue(events.contains("result NO_PAPER"));
		assertTrue(printer.getPrinted().isEmpty());
	}

	@Test
	public void disconnectEndsTheLink() throws Exception {
		new PrinterStandIn(device);
		controller.startBTv2(device);
		await("connected 00:11:22:33:44:55");

		controller.stopBTv2();
		await("disconnected");
		assertFalse(controller.isDevicePresent());
		// nothing can be sent without a link
		controller.getDeviceInfo();
		await("error COMM_LINK_UNINITIALIZED");
	}

	@Test
	public void aPrinterSwitchedOffAndBadInputAreReported() throws Exception {
		// no printer answers: the shadow socket, once closed, fails to open
		device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		controller.startBTv2(device);
		await("error FAIL_TO_START_BTV2");
		assertEquals(SimplyPrintController.ConnectionMode.NONE, controller.getConnectionMode());

		// The range check comes before the link check: with no link the answer is still
		// INPUT_OUT_OF_RANGE, not COMM_LINK_UNINITIALIZED.
		controller.startPrinting(1, 70000, 60);
		await("error INPUT_OUT_OF_RANGE");
		// An empty data array is refused as INPUT_INVALID.
		controller.sendPrinterData(new byte[0]);
		await("error INPUT_INVALID");
	}

	@Test
	public void aSecondStartAndACommandThePrinterDoesNotKnowAreReported() throws Exception {
		new PrinterStandIn(device);
		controller.startBTv2(device);
		await("connected 00:11:22:33:44:55");

		// A second start on a live link is refused rather than replacing the link.
		controller.startBTv2(device);
		await("error BTV2_ALREADY_STARTED");
		// The printer does not know getDarkness, and the controller reports that as
		// CMD_NOT_AVAILABLE.
		controller.getDarkness();
		await("error CMD_NOT_AVAILABLE");
	}

	// the link reads on its own thread and posts the callbacks to the main looper
	private void await(String event) throws InterruptedException {
		// Polls for up to five seconds, sleeping 5 ms on each pass.
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event)) {
			if (System.currentTimeMillis() > end) {
				// The failure message lists every event seen, to show where the run stopped.
				throw new AssertionError("no " + event + " in " + events);
			}
			Thread.sleep(5);
			// Callbacks posted to the main looper run only when it is idled, so without this the
			// list would never grow.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Records only the callbacks the tests check; the scan, BTv4 and darkness-result callbacks are
	 * left empty.
	 */
	private class Recorder implements SimplyPrintController.SimplyPrintControllerListener {
		public void onBTv2Connected(BluetoothDevice device) {
			events.add("connected " + device.getAddress());
		}

		public void onBTv2Disconnected() {
			events.add("disconnected");
		}

		public void onReturnDeviceInfo(Hashtable<String, String> info) {
			events.add("info " + info.get("productId") + " " + info.get("firmwareVersion") + " " + info.get("batteryLevel"));
		}

		public void onRequestPrinterData(int index, boolean printAnother) {
			events.add("request " + index + " " + printAnother);
		}

		public void onReturnPrinterResult(SimplyPrintController.PrinterResult result) {
			events.add("result " + result);
		}

		public void onPrinterOperationEnd() {
			events.add("end");
		}

		public void onError(SimplyPrintController.Error error) {
			events.add("error " + error);
		}

		public void onBatteryLow(SimplyPrintController.BatteryStatus status) {
			events.add("battery " + status);
		}

		public void onBTv2Detected() {
		}

		public void onBTv2DeviceListRefresh(List<BluetoothDevice> devices) {
		}

		public void onBTv2DeviceNotFound() {
		}

		public void onBTv2ScanTimeout() {
		}

		public void onBTv2ScanStopped() {
		}

		public void onBTv4DeviceListRefresh(List<BluetoothDevice> devices) {
		}

		public void onBTv4Connected() {
		}

		public void onBTv4Disconnected() {
		}

		public void onBTv4ScanTimeout() {
		}

		public void onBTv4ScanStopped() {
		}

		public void onReturnSetDarknessResult(boolean isSuccess) {
		}

		public void onReturnGetDarknessResult(int printerDarkness) {
		}
	}
}
