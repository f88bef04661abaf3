/*
 * Drives MSPrinterService under Robolectric and records every listener callback as a string in
 * events, so a test can compare the exact sequence. Setting the listener is what starts the search
 * for a printer. Its outcome, an error or a connection state, arrives on the main looper, and
 * await idles that looper until the expected event shows up. The tests cover Bluetooth off, no
 * paired printer, printing with nothing connected, a printer that cannot be opened, and several
 * paired printers with one print at a time.
 */
package com.mivanor.wisepad.sdk.manager.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.bbpos.simplyprint.SimplyPrintController;
import com.bbpos.standin.printer.PrinterStandIn;

/** How MSPrinterService finds the printer and when it refuses to print. */
@RunWith(RobolectricTestRunner.class)
public class MSPrinterServiceTest {

	private final List<String> events = new ArrayList<String>();
	/**
	 * JUnit makes a new test instance for each test, so each test gets a new service and an empty
	 * events list.
	 */
	private final MSPrinterService service = Robolectric.setupService(MSPrinterService.class);

	@Test
	public void bluetoothOffOrNoPairedPrinter() throws Exception {
		BluetoothDevice device = PrinterStandIn.pair("00:11:22:33:44:55", "printer");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		service.setPrinterEventListener(new Recorder());
		await("error BLUETOOTH_OFF []");

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<BluetoothDevice>());
		service.reconnectPrinter();
		await("error NO_PAIRED_DEVICE_FOUND []");
		// nothing to print on
		events.clear();
		// Clearing events first lets the assertion check the whole list: printing with no printer
		// gives the WISEPAD_SWITCHED_OFF error and then the switched-off callback.
		service.print(new byte[] { 1 });
		await("switched off");
		assertEquals("[error WISEPAD_SWITCHED_OFF [], switched off]", events.toString());

		// a paired printer that does not answer: the shadow socket, once closed, fails to open
		events.clear();
		device.createRfcommSocketToServiceRecord(UUID.randomUUID()).close();
		service.connectDevice(device);
		await("switched off");
		assertEquals("[state WAITINGFORCONNECTION, error WISEPAD_SWITCHED_OFF [], switched off]", events.toString());
	}

	@Test
	public void severalPairedPrintersAreOfferedAndOnePrintAtATime() throws Exception {
		PrinterStandIn.pair("00:11:22:33:44:01", "printer 1");
		BluetoothDevice second = PrinterStandIn.pair("00:11:22:33:44:02", "printer 2");
		// Only the second printer gets a PrinterStandIn to take the connection.
		new PrinterStandIn(second);
		service.setPrinterEventListener(new Recorder());
		// Both paired printers are offered in a single error.
		await("error MULTIPLE_PAIRED_DEVICE [printer 1, printer 2]");

		service.connectDevice(second);
		await("state CONNECTED");
		service.print("receipt\n".getBytes());
		// The second print arrives while the first is still printing and is refused with
		// PRINTING_IN_PROGRESS, so only one SUCCESS result follows.
		service.print("receipt\n".getBytes());
		await("finished");
		assertEquals("[error MULTIPLE_PAIRED_DEVICE [printer 1, printer 2], state WAITINGFORCONNECTION, state CONNECTED, "
				+ "state PRINTING, error PRINTING_IN_PROGRESS [], result SUCCESS, finished]", events.toString());
	}

	// the link and the service post to the main looper
	private void await(String event) throws InterruptedException {
		// Polls for up to 5 seconds and idles the main looper every 5 ms so posted callbacks run.
		// On timeout the error lists what was recorded.
		long end = System.currentTimeMillis() + 5000;
		while (!events.contains(event)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + event + " in " + events);
			}
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private class Recorder extends PrinterEventListener {
		public void onPrinterStateChanged(PrinterState state) {
			events.add("state " + state);
		}

		public void onPrinterConnectionError(PrinterErrorType type, ArrayList<BluetoothDevice> devices) {
			List<String> names = new ArrayList<String>();
			for (BluetoothDevice device : devices) {
				names.add(device.getName());
			}
			// Sorted so that the expected strings do not depend on the order in which the devices
			// are handed over.
			Collections.sort(names);
			events.add("error " + type + " " + names);
		}

		public void onPrinterResult(SimplyPrintController.PrinterResult result) {
			events.add("result " + result);
		}

		public void onPrintFinished() {
			events.add("finished");
		}

		public void onPrinterSwitchedOff() {
			events.add("switched off");
		}
	}
}
