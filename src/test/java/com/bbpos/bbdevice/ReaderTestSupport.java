/*
 * Base for the reader tests. Each test gets a new BBDeviceController whose listener records every
 * callback into events, plus a bonded Bluetooth device set up in Robolectric. connect puts a
 * CardReaderStandIn behind that device's socket. await and idle let a test block until a callback
 * of a given name arrives, while the main looper keeps running. After each test, disconnect drops
 * the Bluetooth link, stops the reader and releases the controller.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bbpos.standin.reader.CardReaderStandIn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the reader tests: the controller from getInstance with a listener that records
 * every callback, and a bonded reader with the stand-in behind its Bluetooth socket.
 */
public abstract class ReaderTestSupport {
	/** The test card: two EMV applications, both tracks. */
	static final CardReaderStandIn.Card CARD = new CardReaderStandIn.Card("4761739001010010", "TEST/CARDHOLDER", "2512",
			"B4761739001010010^TEST/CARDHOLDER^25122011143804400000", "4761739001010010=25122011143804400000",
			new String[] {"VISA CREDIT", "VISA DEBIT"}, new String[] {"A0000000031010", "A0000000032010"});

	/**
	 * Subclasses may replace this field, as PayfunTest does, and the clean-up then acts on the
	 * replacement.
	 */
	BBDeviceController controller;
	BluetoothDevice device;
	CardReaderStandIn reader;
	/**
	 * This is a synchronized list because callbacks may be added from other threads. Iterating it
	 * still needs the lock, which await and names take.
	 */
	private final List<Object[]> events = Collections.synchronizedList(new ArrayList<Object[]>());

	@Before
	public void setUpController() {
		Application app = RuntimeEnvironment.getApplication();
		// Grants the Bluetooth, scan, connect and location permissions, plus one custom
		// permission, before the controller is made.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.BBPOS");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// The adapter is enabled and the device given a name, a classic type and a bond, so
		// scanning and connecting see exactly one paired reader.
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("WisePad 2");
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singletonList(device)));
		// the controller is a singleton over static state: each test starts a new one
		BBDeviceController.instance = null;
		controller = BBDeviceController.getInstance(app, (BBDeviceController.BBDeviceControllerListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] {BBDeviceController.BBDeviceControllerListener.class}, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						// args is stored as given and may be null; await turns a null into an
						// empty array.
						events.add(new Object[] {method.getName(), args});
						return null;
					}
				}));
	}

	/** Connects to the bonded reader, with the stand-in behind its socket. */
	void connect() throws Exception {
		// The reader is attached to the device before connectBT, so the socket has a far end when
		// the controller opens it.
		reader = CardReaderStandIn.onBluetooth(device);
		controller.connectBT(device);
		await("onBTConnected");
		// Runs whatever the connection posted to the main looper before the test goes on.
		idle();
	}

	@After
	public void disconnect() {
		// Disconnects only if the link is still Bluetooth, so tests that already disconnected or
		// used a wired link skip it.
		if (controller.getConnectionMode2() == BBDeviceController.ConnectionModeInternal.BLUETOOTH_2) {
			controller.disconnectBT();
		}
		if (reader != null) {
			reader.stop();
		}
		controller.releaseBBDeviceController();
		// Flushes the main-looper work left by the release.
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of the next callback of that name, waiting up to 10 s for it (the looper runs meanwhile). */
	Object[] await(String callback) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			idle();
			synchronized (events) {
				for (Object[] event : events) {
					if (event[0].equals(callback)) {
						// Removing inside the for-each is allowed here only because the method
						// returns straight after.
						events.remove(event);
						return event[1] == null ? new Object[0] : (Object[]) event[1];
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt stops the waiting and falls through to fail.
				break;
			}
		}
		fail("no " + callback + "; callbacks so far: " + names());
		// fail throws, so null is never actually returned.
		return null;
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		synchronized (events) {
			for (Object[] event : events) {
				names.add((String) event[0]);
			}
		}
		return names;
	}
}
