package com.bbpos.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import com.bbpos.audio.AudioReaderStandIn.Card;
import com.bbpos.audio.EmvSwipeController.CardDetection;
import com.bbpos.audio.EmvSwipeController.EmvSwipeListener;
import com.bbpos.audio.EmvSwipeController.ErrorCode;
import com.bbpos.audio.PayfunEmvSwipeController.PayfunEmvSwipeControllerListener;
import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.BBDeviceControllerListener;
import com.bbpos.standin.reader.CardReaderStandIn;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The audio-jack reader's jobs, through the controllers' public calls, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AudioReaderTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared recorder for the current test's listener. Its proxies are handed to getInstance, so
	 * every callback for this test lands in the same seen list.
	 */
	private final Calls calls = new Calls();
	/**
	 * Set only through start. tearDown uses it to delete or release the controller.
	 */
	private EmvSwipeController controller;
	private BBDeviceController bbDevice;
	private AudioReaderStandIn reader;

	// The controller with the reader plugged in and the audio link started.
	private EmvSwipeController start(EmvSwipeController controller) {
		// The controller is stored before anything else, so tearDown still releases it if a later
		// step throws.
		this.controller = controller;
		reader = new AudioReaderStandIn(controller);
		controller.startAudio();
		return controller;
	}

	// BBDeviceController with the reader plugged in and its audio route started.
	private BBDeviceController startBBDevice() {
		// RECORD_AUDIO is granted on the shadow application before getInstance and startAudio run,
		// so the audio route is not refused for lack of the permission.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		bbDevice = BBDeviceController.getInstance(app, calls.listener(BBDeviceControllerListener.class));
		reader = new AudioReaderStandIn(EmvSwipeController.activeController);
		bbDevice.startAudio();
		return bbDevice;
	}

	@After
	public void tearDown() {
		// A Payfun controller stays the one instance until delete is called, as
		// payfunControllerIsOneInstanceUntilDeleted shows. Without this step the next test's
		// getInstance would get this test's instance back.
		if (controller instanceof PayfunEmvSwipeController) {
			((PayfunEmvSwipeController) controller).delete();
		}
		if (controller != null) {
			controller.release();
		}
		if (bbDevice != null) {
			bbDevice.releaseBBDeviceController();
		}
		if (reader != null) {
			reader.close();
		}
	}

	@Test
	public void payfunControllerIsOneInstanceUntilDeleted() {
		try {
			// A null listener must throw IllegalArgumentException. fail is reached only if it does
			// not.
			PayfunEmvSwipeController.getInstance(app, null);
			fail("a null listener is refused");
		} catch (IllegalArgumentException expected) {
		}
		Calls first = new Calls();
		PayfunEmvSwipeController payfun = PayfunEmvSwipeController.getInstance(app, first.listener(PayfunEmvSwipeControllerListener.class));
		// a later call only swaps the listener
		assertSame(payfun, PayfunEmvSwipeController.getInstance(null, calls.listener(PayfunEmvSwipeControllerListener.class)));
		// The answer arrives on calls, the listener passed in the second getInstance, and first
		// records nothing. This proves the second getInstance replaced the listener.
		start(payfun).getDeviceInfo();
		calls.await("onReturnDeviceInfo");
		assertTrue(first.seen.isEmpty());

		payfun.delete();
		// After delete, getInstance builds a new controller. This one is not held in the
		// controller field, so it is deleted and released here rather than in tearDown.
		PayfunEmvSwipeController next = PayfunEmvSwipeController.getInstance(app, first.listener(PayfunEmvSwipeControllerListener.class));
		assertNotSame(payfun, next);
		next.delete();
		next.release();
	}

	@Test
	public void deviceInfoComesBackFromTheReader() {
		start(EmvSwipeController.getInstance(app, calls.listener(EmvSwipeListener.class))).getDeviceInfo();
		@SuppressWarnings("unchecked")
		Hashtable<String, String> info = (Hashtable<String, String>) calls.await("onReturnDeviceInfo")[0];
		assertEquals("7.95", info.get("firmwareVersion"));
		assertEquals("1.0", info.get("hardwareVersion"));
		assertEquals("3.7", info.get("batteryLevel"));
		assertEquals("true", info.get("isSupportedNfc"));
	}

	@Test
	public void checkCardReportsASwipeThenAnInsert() {
		// Each checkCard is answered by one notifyCheckCardResult. That is why checkCard is called
		// again below before the card is inserted.
		start(EmvSwipeController.getInstance(app, calls.listener(EmvSwipeListener.class))).checkCard(new Hashtable<String, Object>());
		reader.present(Card.SWIPED);
		Object[] swiped = calls.await("notifyCheckCardResult");
		assertEquals(CardDetection.MCR, swiped[0]);
		@SuppressWarnings("unchecked")
		Hashtable<String, String> card = (Hashtable<String, String>) swiped[1];
		assertEquals("4761XXXXXXXX0010", card.get("maskedPAN"));
		assertEquals("2512", card.get("expiryDate"));
		assertEquals("DOE/JOHN", card.get("cardholderName"));

		controller.checkCard(new Hashtable<String, Object>());
		reader.present(Card.INSERTED);
		Object[] inserted = calls.await("notifyCheckCardResult");
		assertEquals(CardDetection.INSERTED_CARD, inserted[0]);
		// An inserted chip card is reported with no card data. Only a swipe carries the decoded
		// track fields.
		assertNull(inserted[1]);
	}

	// An EMV transaction over BBDeviceController with a two- or three-application card inserted, up to the amount.
	private void startEmvWithAmount(String amount, String currencyCode, String... applications) {
		startBBDevice();
		reader.present(Card.INSERTED, new CardReaderStandIn.Card("5413330089010012", "TEST/CARD", "2712", "", "",
				applications, Arrays.copyOf(new String[] {"A0000000041010", "A0000000043060", "A0000000042203"}, applications.length)));
		bbDevice.startEmv(new Hashtable<String, Object>());
		calls.await("onRequestSetAmount");
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		data.put("amount", amount);
		data.put("currencyCode", currencyCode);
		data.put("transactionType", BBDeviceController.TransactionType.GOODS);
		bbDevice.setAmount(data);
	}

	@Test
	public void emvTransactionTakesTheAppsAnswers() {
		startEmvWithAmount("12.34", "840", "MC CREDIT", "MC DEBIT");
		assertEquals(Arrays.asList("MC CREDIT", "MC DEBIT"), calls.await("onRequestSelectApplication")[0]);
		// Index 1 is the second application, "MC DEBIT". Its AID, A0000000043060, is the value the
		// 4F entry must hold below.
		bbDevice.selectApplication(1);
		assertEquals(BBDeviceController.PinEntrySource.PHONE, calls.await("onRequestPinEntry")[0]);
		bbDevice.sendPinEntryResult("1234");
		// The flow asks in a fixed order: application, PIN, terminal time, online processing. Each
		// await takes its request before the answer to it is sent.
		calls.await("onRequestTerminalTime");
		bbDevice.sendTerminalTime("260314093000");
		Hashtable<String, String> online = EmvSwipeController.parseTlv((String) calls.await("onRequestOnlineProcess")[0]);
		// The amount "12.34" reaches the online data as twelve digits with the decimal point
		// dropped: 000000001234. The currency "840" is padded to four digits: 0840.
		assertEquals("000000001234", online.get("9F02"));
		assertEquals("5413330089010012", online.get("5A"));
		assertEquals("A0000000043060", online.get("4F"));
		assertEquals(CardReaderStandIn.pinBlock("1234", "5413330089010012").toLowerCase(), online.get("99").toLowerCase());
		assertEquals("0840", online.get("5F2A"));
		bbDevice.sendOnlineProcessResult("8A023030");
		assertEquals(BBDeviceController.TransactionResult.APPROVED, calls.await("onReturnTransactionResult")[0]);
	}

	// The reader refuses an application it does not have and a PIN no transaction asks for, and goes on answering.
	@Test
	public void invalidAnswersAreRefusedAsInvalidInput() {
		startEmvWithAmount("5.00", "978", "MC CREDIT", "MC DEBIT", "MAESTRO");
		calls.await("onRequestSelectApplication");
		// The card has three applications, at indexes 0 to 2, so index 7 is out of range and is
		// answered with onError.
		bbDevice.selectApplication(7);
		assertEquals(BBDeviceController.Error.INPUT_INVALID, calls.await("onError")[0]);
		// No onRequestPinEntry has come yet, so this PIN is unsolicited and is also refused.
		bbDevice.sendPinEntryResult("908172");
		assertEquals(BBDeviceController.Error.INPUT_INVALID, calls.await("onError")[0]);
		// The reader still answers isDeviceHere with true, which shows the two refusals did not
		// end the session.
		bbDevice.isDeviceHere();
		assertEquals(true, calls.await("onDeviceHere")[0]);
	}

	@Test
	public void emvCardNumberComesFromTheCardInTheSlot() {
		startBBDevice().getEmvCardNumber();
		// With no card in the slot, the callback's first argument is false.
		assertEquals(false, calls.await("onReturnEmvCardNumber")[0]);
		reader.present(Card.INSERTED, new CardReaderStandIn.Card("6011000990139424", "ROE/RICH", "3003", "", "", new String[] {"DISCOVER"},
				new String[] {"A0000001523010"}));
		bbDevice.getEmvCardNumber();
		Object[] number = calls.await("onReturnEmvCardNumber");
		assertEquals(true, number[0]);
		// The second argument is TLV data. Its 5A entry is the inserted card's PAN.
		assertEquals("6011000990139424", EmvSwipeController.parseTlv((String) number[1]).get("5A"));
	}

	@Test
	public void cancelCheckCardIsAcknowledged() {
		start(EmvSwipeController.getInstance(app, calls.listener(EmvSwipeListener.class))).checkCard(new Hashtable<String, Object>());
		awaitHeard((byte) 0x7a);
		controller.cancelCheckCard();
		assertEquals(true, calls.await("onReturnCancelCheckCardResult")[0]);
	}

	@Test
	public void bbDeviceControllerStartsAudioAndChecksACard() {
		startBBDevice().checkCard(new Hashtable<String, Object>());
		reader.present(Card.INSERTED);
		assertEquals(BBDeviceController.CheckCardResult.INSERTED_CARD, calls.await("onReturnCheckCardResult")[0]);
	}

	@Test
	public void callsOverAudioEndInTheirCallbacks() {
		// the device info waits for the KSN that getKsn fetches
		startBBDevice().getDeviceInfo();
		@SuppressWarnings("unchecked")
		Hashtable<String, String> info = (Hashtable<String, String>) calls.await("onReturnDeviceInfo")[0];
		// The KSN in the device info is the one getKsn fetched, so getDeviceInfo's callback fires
		// only after that second exchange.
		assertEquals("ffff9876543210e00001", info.get("emvKsn"));
		bbDevice.isDeviceHere();
		assertEquals(true, calls.await("onDeviceHere")[0]);
		// unplugged, the reader answers no more
		reader.close();
		bbDevice.isDeviceHere();
		assertEquals(false, calls.await("onDeviceHere")[0]);
	}

	@Test
	public void payfunListenerHearsTheLinkSwipesAndResults() {
		PayfunEmvSwipeController payfun = PayfunEmvSwipeController.getInstance(app, calls.listener(PayfunEmvSwipeControllerListener.class));
		start(payfun).startSwipe();
		// startSwipe is reported through onStateChanged with true before any card is presented.
		assertEquals(true, calls.await("onStateChanged")[0]);
		reader.present(Card.SWIPED);
		Object[] swiped = calls.await("onCardSwiped");
		assertEquals(true, swiped[0]);
		assertEquals("4761XXXXXXXX0010", ((Hashtable<?, ?>) swiped[1]).get("maskedPAN"));
		// no chip card in the slot: the transaction ends at once, not approved
		payfun.startEmv(new Hashtable<String, Object>());
		assertEquals(false, calls.await("onTransactionResult")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pinAndDataAreEncipheredByTheReader() {
		Hashtable<String, Object> pin = new Hashtable<String, Object>();
		pin.put("pin", "1234");
		pin.put("pan", "4761739001010010");
		startBBDevice().encryptPin(pin);
		Hashtable<String, String> block = (Hashtable<String, String>) calls.await("onReturnEncryptPinResult")[1];
		assertEquals(CardReaderStandIn.pinBlock("1234", "4761739001010010").toLowerCase(), block.get("epb"));
		// 256 bytes: two blocks
		Hashtable<String, Object> data = new Hashtable<String, Object>();
		// 16 hex characters repeated 32 times give 512 hex digits.
		data.put("data", "0123456789abcdef".repeat(32));
		bbDevice.encryptDataWithSettings(data);
		Hashtable<String, String> enciphered = (Hashtable<String, String>) calls.await("onReturnEncryptDataResult")[1];
		assertEquals(HexUtil.toHex(CardReaderStandIn.encipher(HexUtil.fromHex((String) data.get("data")))), enciphered.get("encData"));
	}

	@Test
	public void capkIsUpdatedAndFound() {
		PayfunEmvSwipeController payfun = PayfunEmvSwipeController.getInstance(app, calls.listener(PayfunEmvSwipeControllerListener.class));
		CapkData capk = new CapkData();
		capk.location = "02";
		capk.rid = "A000000004";
		capk.index = "F1";
		capk.exponent = "03";
		// The size 00F8 is 248. The modulus is "A1B2" repeated 124 times, which is 496 hex digits
		// and so 248 bytes, matching the size.
		capk.size = "00F8";
		// 248 bytes: the key goes in two blocks
		capk.modulus = "A1B2".repeat(124);
		// The checksum is computed over the filled record, so it has to come after every other
		// field is set.
		capk.checksum = TypeConverter.hashRecord(capk);
		start(payfun).sendCapk(capk);
		assertEquals(true, calls.await("onReturnUpdateCAPKResult")[0]);
		Hashtable<String, String> key = new Hashtable<String, String>();
		key.put("rid", "A000000004");
		key.put("index", "F1");
		payfun.findCAPKLocation(key);
		// The RID and index sent in updateCAPK are enough to find the key again, and its stored
		// location "02" comes back.
		assertEquals("02", calls.await("onReturnCAPKLocation")[0]);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nfcTagIsPoweredOnReadAndPoweredOff() {
		startBBDevice().startNfcDetection(new Hashtable<String, Object>());
		// Starting detection reports CARD_DETECTED, and stopping it reports CARD_REMOVED. Both
		// arrive through the same callback, told apart by their first argument.
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_DETECTED, calls.await("onReturnNfcDetectCardResult")[0]);
		Hashtable<String, Object> exchange = new Hashtable<String, Object>();
		exchange.put("readNdefRecord", BBDeviceController.ReadNdefRecord.READ_1ST);
		bbDevice.nfcDataExchange(exchange);
		assertEquals("D101045402656E4869", ((Hashtable<String, String>) calls.await("onReturnNfcDataExchangeResult")[1]).get("DF8358"));
		bbDevice.stopNfcDetection(new Hashtable<String, Object>());
		assertEquals(BBDeviceController.NfcDetectCardResult.CARD_REMOVED, calls.await("onReturnNfcDetectCardResult")[0]);
	}

	@Test
	public void audioAutoConfigReachesItsResult() {
		// no reader version is known yet, so the reader is probed with polls
		EmvSwipeController.responseBuffer = null;
		start(EmvSwipeController.getInstance(app, calls.listener(EmvSwipeListener.class))).startAutoConfig();
		Object[] completed = calls.await("notifyAudioAutoConfigCompleted");
		assertEquals(true, completed[0]);
		assertNull(completed[1]);
		// await searches every recorded call, not just the newest. So the progress update can be
		// taken after the completion even though it was recorded first.
		assertEquals(0.0, calls.await("notifyAudioAutoConfigProgressUpdate")[0]);
		// busy is read after completion, so the auto-config leaves DeviceQuirks.busy false.
		assertTrue(!DeviceQuirks.busy);
	}

	@Test
	public void threeBadFramesInARowAreACommError() {
		start(EmvSwipeController.getInstance(app, calls.listener(EmvSwipeListener.class)));
		// Three consecutive broken frames are enough to raise COMM_ERROR through notifyError.
		reader.sendBrokenFrames(3);
		Object[] error = calls.await("notifyError");
		assertEquals(ErrorCode.COMM_ERROR, error[0]);
	}

	private void awaitHeard(byte code) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			for (byte[] frame : reader.heard()) {
				if (frame[0] == code) {
					return;
				}
			}
			sleep(10);
		}
		fail("the reader did not hear 0x" + HexUtil.toHexByte(code));
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt is rethrown unchecked, so the test fails instead of sleeping on.
			throw new RuntimeException(e);
		}
	}

	/** A listener of any interface that records its calls; await waits for one by name. */
	static final class Calls implements InvocationHandler {
		/**
		 * A copy-on-write list lets await iterate and remove entries while callbacks from other
		 * threads add to it.
		 */
		final List<Object[]> seen = new CopyOnWriteArrayList<Object[]>();

		<T> T listener(Class<T> type) {
			return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, this));
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			// Object methods are answered here and not recorded. equals compares identity,
			// hashCode uses the identity hash and toString returns "listener", so proxies can sit
			// in collections without adding spurious entries.
			if (method.getDeclaringClass() == Object.class) {
				return method.getName().equals("equals") ? (Object) (proxy == args[0])
						: method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : "listener";
			}
			// Each entry holds the method name and its arguments. A no-argument call stores an
			// empty array, so callers get an array rather than null.
			seen.add(new Object[] { method.getName(), args == null ? new Object[0] : args });
			return null;
		}

		/**
		 * Used only to list recorded names in await's timeout message.
		 */
		List<String> names() {
			List<String> names = new CopyOnWriteArrayList<String>();
			for (Object[] call : seen) {
				names.add((String) call[0]);
			}
			return names;
		}

		/** The arguments of the first call of that name not yet taken; the main looper runs meanwhile. */
		Object[] await(String name) {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				// Idling the main looper runs callbacks the controllers post to it. Without this,
				// looper-posted answers would never reach seen.
				shadowOf(Looper.getMainLooper()).idle();
				for (Object[] call : seen) {
					if (call[0].equals(name)) {
						// The matched entry is removed, so a second await for the same name waits
						// for a later call instead of returning the first again.
						seen.remove(call);
						return (Object[]) call[1];
					}
				}
				sleep(10);
			}
			throw new AssertionError("no " + name + " in 20 s; calls: " + names());
		}
	}
}
