/*
 * Swaps the plain BBDeviceController for PayfunBBDeviceController over the same Bluetooth reader,
 * then checks master-key injection and its check value, the integrity check, key exchange, and the
 * refusal of an incomplete key. Set-up relies on ReaderTestSupport's @Before having already made
 * the plain controller and its recording listener. The Payfun listener reuses that listener's
 * handler, so the inherited await sees Payfun callbacks too.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PayfunBBDeviceController's own jobs against the reader stand-in: integrity check, master key, key exchange. */
@RunWith(RobolectricTestRunner.class)
public class PayfunTest extends ReaderTestSupport {
	private PayfunBBDeviceController payfun;

	@Before
	public void connectPayfun() throws Exception {
		// the Payfun controller in place of the plain one, its listener recording into the same list
		controller.releaseBBDeviceController();
		// The new listener proxy takes the invocation handler of BBDeviceController.listener, the
		// recorder built in ReaderTestSupport, so its callbacks land in the same events list.
		payfun = PayfunBBDeviceController.getInstance(RuntimeEnvironment.getApplication(),
				(PayfunBBDeviceController.PayfunBBDeviceControllerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {PayfunBBDeviceController.PayfunBBDeviceControllerListener.class}, Proxy.getInvocationHandler(BBDeviceController.listener)));
		// Pointing controller at payfun makes connect and the inherited clean-up act on it.
		controller = payfun;
		connect();
	}

	@After
	public void releasePayfun() {
		payfun.releasePayfunBBDeviceController();
	}

	@SuppressWarnings("unchecked")
	private Hashtable<String, String> injectMasterKey() {
		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("index", "01");
		// This is a 16-byte key, written as 32 hex digits, under index 01.
		key.put("masterKey", "0123456789ABCDEFFEDCBA9876543210");
		payfun.injectMasterKey(key);
		Object[] result = await("onReturnInjectMasterKeyResult");
		assertEquals(true, result[0]);
		// The second argument holds the check value, under kcv.
		return (Hashtable<String, String>) result[1];
	}

	@Test
	public void injectMasterKeyGivesItsCheckValue() {
		assertEquals("08D7B4", injectMasterKey().get("kcv"));
	}

	@Test
	public void integrityCheckPassesUntilAKeyIsAltered() {
		injectMasterKey();
		payfun.integrityCheck();
		assertEquals(true, await("onReturnIntegrityCheckResult")[0]);
		// The stored master key for index 01 is changed inside the reader without going through
		// the controller, so the next check fails.
		reader.masterKeys.put("01", "00000000000000000000000000000000");
		payfun.integrityCheck();
		assertEquals(false, await("onReturnIntegrityCheckResult")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void keyExchangeGivesAWorkingKeyUnderTheMasterKey() {
		injectMasterKey();
		Hashtable<String, String> index = new Hashtable<String, String>();
		index.put("index", "01");
		payfun.keyExchange(index);
		Object[] result = await("onReturnKeyExchangeResult");
		assertEquals(true, result[0]);
		Hashtable<String, String> data = (Hashtable<String, String>) result[1];
		// 32 hex digits is a 16-byte encrypted working key, and its check value is 3 bytes.
		assertEquals(32, data.get("encWK").length());
		assertEquals(6, data.get("kcv").length());
	}

	@Test
	public void masterKeyMissingIsRefused() {
		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("index", "01");
		// The table has an index but no masterKey, and it is refused as INPUT_INVALID.
		payfun.injectMasterKey(key);
		assertEquals(BBDeviceController.Error.INPUT_INVALID, await("onError")[0]);
	}
}
