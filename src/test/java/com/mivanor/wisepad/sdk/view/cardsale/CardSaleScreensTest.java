/*
 * Drives a card sale end to end under Robolectric. start() builds MSAPKHandlerActivity from the
 * action Intent plus the reference id and the session token from login(), takes the Intent the
 * handler starts for result, and builds MSCardSaleActivity from it. The screen binds
 * MSWisepadDeviceController, whose binder is registered on the shadow application, and reaches
 * over shadowed Bluetooth the CardReaderStandIn that pair() puts behind the first paired device.
 * Tests swipe or insert a card and answer dialogs; result() then passes the screen's result to the
 * handler and returns what the handler gives. Every further sale in one test needs a new screen,
 * service and reader, which endSale() supplies.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.standin.reader.CardReaderStandIn;
import com.mivanor.standin.gateway.Gateway;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.GatewayTestBase;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.view.MSAPKHandlerActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A card sale as the merchant app starts it, through MSAPKHandlerActivity and the card screens,
 * with the device service bound to the reader stand-in over Bluetooth and the gateway stand-in
 * on loopback.
 */
public class CardSaleScreensTest extends GatewayTestBase {

	/** A VISA debit card with two EMV applications. */
	static final CardReaderStandIn.Card CARD = new CardReaderStandIn.Card(VISA_DEBIT, "TEST/CARDHOLDER", "2512",
			"B4761739001010010^TEST/CARDHOLDER^25122011143804400000", "4761739001010010=25122011143804400000",
			new String[] {"VISA CREDIT", "VISA DEBIT"}, new String[] {"A0000000031010", "A0000000032010"});

	/**
	 * The session token from login() in set-up; start() passes it as sessionTokeniser alongside
	 * the reference id.
	 */
	private String token;
	/**
	 * The service that the next bind reaches. createDeviceService replaces it, and readCard polls
	 * the state of the current one.
	 */
	private MSWisepadDeviceController service;
	private CardReaderStandIn reader;
	/**
	 * Devices in the order pair() got their names; the reader always answers behind index 0, also
	 * after endSale().
	 */
	private final List<BluetoothDevice> paired = new ArrayList<BluetoothDevice>();
	private ActivityController<MSAPKHandlerActivity> handler;
	/**
	 * The last Intent the handler started for result; result() hands the screen's result back
	 * against it.
	 */
	private ShadowActivity.IntentForResult started;
	private ActivityController<MSCardSaleActivity> card;

	@Before
	public void bindDeviceService() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the reader's controller is a singleton over static state: each test starts a new one
		Field instance = BBDeviceController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		createDeviceService();
		// One token per test: every sale in it, including those after endSale(), reuses it.
		token = login();
	}

	/**
	 * setupService creates the service. Registering its onBind binder for the component means any
	 * bindService to MSWisepadDeviceController gets this very instance, so the test reads the same
	 * state the screen sees.
	 */
	private void createDeviceService() {
		service = Robolectric.setupService(MSWisepadDeviceController.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSWisepadDeviceController.class), service.onBind(null));
	}

	/**
	 * The card screen is gone and unbinds; as the system does for a service no one binds, the device
	 * service is unbound and a new one serves the next bind. The reader is switched on again.
	 */
	private void endSale() throws Exception {
		card.pause().stop().destroy();
		service.onUnbind(null);
		createDeviceService();
		reader.stop();
		reader = CardReaderStandIn.onBluetooth(paired.get(0));
		// pinOnKeypad is set again because it belongs to the reader object, which is new.
		reader.pinOnKeypad = true;
	}

	@After
	public void unbindDeviceService() {
		// a screen that took the gateway connection's listener gives it back to the merchant app
		MSWisepadController.getSharedMSWisepadController(app, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI,
				new MSGatewayConnectionListener() {
					public void Connecting(String message) {
					}

					public void Connected(String message) {
					}

					// Only a disconnect is recorded, into link; connecting and connected messages
					// are dropped.
					public void disConnect(String message) {
						link.add("disConnect");
					}
				});
		service.onUnbind(null);
		// reader is null when pair() was never called or got no names.
		if (reader != null) {
			reader.stop();
		}
		// Runs whatever is still posted on the main looper, so none of it spills into the next
		// test.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pairs readers by these names; the reader stand-in, its PIN on its keypad, answers behind the one named first. */
	private void pair(String... names) throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (int i = 0; i < names.length; i++) {
			// Addresses are 00:11:22:33:44:5 followed by the index, so names[0] gets
			// 00:11:22:33:44:50 and names[1] 00:11:22:33:44:51. Only up to ten names give distinct
			// valid addresses.
			BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:5" + i);
			shadowOf(device).setName(names[i]);
			shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
			paired.add(device);
		}
		// A HashSet keeps no order, so the bonded devices, and any list built from them, need not
		// follow the names' order; tests compare such names as sets.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(paired));
		// With no names nothing is bonded and no reader exists, the case the no-paired-reader test
		// relies on.
		if (names.length > 0) {
			reader = CardReaderStandIn.onBluetooth(paired.get(0));
			reader.pinOnKeypad = true;
		}
	}

	/** The merchant app starts the action on the handler, which starts the card screen; the screen binds the service a second later. */
	private MSCardSaleActivity start(Intent action) {
		// setup() takes the handler to resumed. The activity it starts for result is not launched
		// by Robolectric, so the card screen is built by hand from that Intent.
		handler = Robolectric.buildActivity(MSAPKHandlerActivity.class,
				action.putExtra("refrenceId", merchant.referenceId).putExtra("sessionTokeniser", token)).setup();
		started = next();
		card = Robolectric.buildActivity(MSCardSaleActivity.class, started.intent).setup();
		// idleFor moves the main looper's clock on a second, so the screen's delayed bind has run
		// before start() returns.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return card.get();
	}

	private ShadowActivity.IntentForResult next() {
		// Peeking leaves the Intent queued while waiting, and the get that follows removes it. A
		// later next() therefore sees the handler's following start, such as the signature screen.
		await(() -> shadowOf(handler.get()).peekNextStartedActivityForResult() != null);
		return shadowOf(handler.get()).getNextStartedActivityForResult();
	}

	/**
	 * Connected to the reader, the cashier presses the swipe button: the reader waits for the card (the
	 * card comes after, else the wait is over before it can be seen).
	 */
	private void readCard(MSCardSaleActivity screen) {
		await(() -> service.getWisepadConnectionState() == WisePadConnection.WisePadConnection_CONNECTED);
		// The status line must already read device_connected once the service reports connected.
		assertEquals(screen.getString(R.string.device_connected), status(screen));
		screen.findViewById(R.id.creditsale_swiperview_BTN_swipe).performClick();
		await(() -> service.getWisePadTransactionState() == WisePadTransactionState.WisePadTransactionState_WaitingForCard);
	}

	private static String status(MSCardSaleActivity screen) {
		return ((TextView) screen.findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg)).getText().toString();
	}

	/** The screen's result goes back to the handler; what the handler gives the merchant app. */
	private Intent result(Activity screen, int resultCode) {
		await(() -> screen.isFinishing());
		// The two activities were built separately, so nothing carries the result across; the
		// screen's code and Intent are handed to the handler against the Intent it started.
		shadowOf(handler.get()).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		// A handler that does not finish has gone on to another screen, as after a sale that needs
		// a signature, and null tells the test so.
		if (!handler.get().isFinishing()) {
			return null;
		}
		assertEquals(resultCode, shadowOf(handler.get()).getResultCode());
		return shadowOf(handler.get()).getResultIntent();
	}

	private static Dialog dialogWith(int viewId) {
		// The latest dialog must be showing and hold the view asked for. The reader chooser and
		// the card application chooser share one list id, so both are found by it.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(viewId) != null);
		return ShadowDialog.getLatestDialog();
	}

	// the names in a chooser, and a tap on the one named
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built through the adapter and its title read, so names come in adapter
			// order.
			names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.appcustomlistitem_TXT_title)).getText().toString());
		}
		return names;
	}

	private static void choose(Dialog chooser, String name) {
		ListView list = (ListView) chooser.findViewById(R.id.application_customdlg_LST_applications);
		// The name must be one of the rows; its row is clicked to select it, then the dialog's yes
		// confirms.
		int index = names(list).indexOf(name);
		list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
		chooser.findViewById(R.id.application_customdlg_RLT_yes).performClick();
	}

	private Intent cardSale(String amount, boolean signature) {
		// The receipt is INV- plus the amount, so 100.00 gives INV-100.00, which the gateway keeps
		// as the merchant invoice.
		return new Intent("mswipe.wisepad.sdk.CardSaleAction").putExtra("Amount", amount).putExtra("Reciept", "INV-" + amount)
				.putExtra("MobileNumber", MOBILE).putExtra("isSignatureRequired", signature);
	}

	@Test
	public void swipedCardIsApprovedWithTheGatewaysReferences() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("100.00", false));
		readCard(screen);
		reader.swipe(CARD);
		Intent result = result(screen, Activity.RESULT_OK);
		Gateway.Txn sale = lastRecorded();
		assertTrue(result.getBooleanExtra("status", false));
		assertEquals("card sale", result.getStringExtra("Title"));
		assertEquals(sale.rrn, result.getStringExtra("RRNo"));
		assertEquals(sale.authCode, result.getStringExtra("AuthCode"));
		// These follow CARD's data: the number 4761739001010010 gives the first six 476173 and the
		// last four 0010, and expiry 2512 and the holder name are taken as on the card.
		assertEquals(Arrays.asList("SALE", "100.00", "INV-100.00", "TEST/CARDHOLDER", "476173", "0010", "2512"),
				Arrays.asList(sale.kind, sale.amount, sale.merchantInvoice, sale.holder, sale.first6, sale.last4, sale.expiry));
	}

	@Test
	public void secondSaleInTheSameSessionIsReadAndApproved() throws Exception {
		pair("WisePad 2");
		// Each pass needs its own screen, service and reader, so endSale() closes the previous one
		// while the session token stays.
		for (String amount : new String[] {"30.00", "40.00"}) {
			MSCardSaleActivity screen = start(cardSale(amount, false));
			readCard(screen);
			reader.swipe(CARD);
			assertTrue(result(screen, Activity.RESULT_OK).getBooleanExtra("status", false));
			assertEquals(amount, lastRecorded().amount);
			endSale();
		}
	}

	@Test
	public void swipedSaleAfterAChipSaleCarriesNoChipData() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("50.00", false));
		readCard(screen);
		reader.insert(CARD);
		choose(dialogWith(R.id.application_customdlg_LST_applications), "VISA DEBIT");
		// The chip sale returns a non-empty TVR, which the swiped sale that follows must not
		// inherit.
		assertFalse(result(screen, Activity.RESULT_OK).getStringExtra("TVR").isEmpty());
		endSale();
		screen = start(cardSale("20.00", false));
		readCard(screen);
		reader.swipe(CARD);
		Intent result = result(screen, Activity.RESULT_OK);
		assertEquals("", result.getStringExtra("TVR"));
		assertEquals("", result.getStringExtra("TSI"));
		assertEquals("20.00", lastRecorded().amount);
	}

	@Test
	public void chipCardTakesTheChosenApplicationAndPinAndTheIssuersAnswer() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("80.00", false));
		readCard(screen);
		reader.insert(CARD);
		Dialog applications = dialogWith(R.id.application_customdlg_LST_applications);
		assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), names((ListView) applications.findViewById(R.id.application_customdlg_LST_applications)));
		// VISA DEBIT is the second label on CARD and goes with its second AID, A0000000032010, the
		// value then found in tag 4F.
		choose(applications, "VISA DEBIT");
		Intent result = result(screen, Activity.RESULT_OK);
		// the card's record: the application chosen, the PIN, the issuer's "00", its own approval (TC)
		Hashtable<String, String> card = BBDeviceController.decodeTlv(reader.reports.get(0));
		assertEquals("A0000000032010", card.get("4F"));
		assertTrue(card.containsKey("99"));
		// Tag 8A holds the response code as ASCII in hex, so 00 reads 3030.
		assertEquals("3030", card.get("8A"));
		assertEquals("40", card.get("9F27"));
		// the card's final TVR and TSI come back to the merchant app
		assertEquals(card.get("95"), result.getStringExtra("TVR"));
		assertEquals(card.get("9B"), result.getStringExtra("TSI"));
		Gateway.Txn sale = lastRecorded();
		assertEquals(sale.rrn, result.getStringExtra("RRNo"));
		assertEquals(sale.authCode, result.getStringExtra("AuthCode"));
		assertEquals(Arrays.asList("80.00", "TEST/CARDHOLDER", "0010"), Arrays.asList(sale.amount, sale.holder, sale.last4));
		// The card approved in the end, so the gateway keeps the sale without a reversal.
		assertFalse(sale.reversed);
	}

	@Test
	public void cardTakenOutBeforeTheIssuersAnswerHasTheApprovedSaleReversed() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("90.00", false));
		readCard(screen);
		reader.insert(CARD);
		choose(dialogWith(R.id.application_customdlg_LST_applications), "VISA CREDIT");
		// The card leaves right after the application is chosen. The gateway had already answered
		// 00, as tag 8A shows, so the SDK has the sale reversed.
		reader.remove();
		Intent result = result(screen, Activity.RESULT_CANCELED);
		assertEquals("3030", BBDeviceController.decodeTlv(reader.reports.get(0)).get("8A"));
		assertTrue(lastRecorded().reversed);
		assertFalse(result.getBooleanExtra("status", true));
		assertEquals("transaction has been auto reversed.", result.getStringExtra("errMsg"));
	}

	@Test
	public void chipCardTheGatewayDeclinesIsDeclinedByTheCardWithNothingToReverse() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("70.00", false));
		readCard(screen);
		reader.insert(new CardReaderStandIn.Card("9990001234560018", "TEST/CARDHOLDER", "2512", "", "", new String[] {"TEST APP"},
				new String[] {"A0000009990101"}));
		Intent result = result(screen, Activity.RESULT_CANCELED);
		assertEquals("card not supported", result.getStringExtra("errMsg"));
		// A 9F27 of 00 is the card's decline, and the gateway recorded no transaction, so there is
		// nothing to reverse.
		assertEquals("00", BBDeviceController.decodeTlv(reader.reports.get(0)).get("9F27"));
		assertTrue(server.gateway.transactions().isEmpty());
	}

	@Test
	public void cashAtPosIsASaleWithCash() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(new Intent("mswipe.wisepad.sdk.CashAtPosAction").putExtra("cashAmount", "50.00").putExtra("MobileNumber", MOBILE));
		// The total is upper-cased before comparing, so INR 50.00 is matched in any case.
		assertEquals("INR 50.00", ((TextView) screen.findViewById(R.id.creditsale_totalamountview_LBL_totalamount)).getText().toString().toUpperCase());
		readCard(screen);
		reader.swipe(CARD);
		Intent result = result(screen, Activity.RESULT_OK);
		Gateway.Txn sale = lastRecorded();
		assertEquals("cash at pos", result.getStringExtra("Title"));
		assertEquals(sale.rrn, result.getStringExtra("RRNo"));
		// The single cashAmount extra becomes both the cash and the amount, 50.00 each, under kind
		// SALE_WITH_CASH.
		assertEquals(Arrays.asList("SALE_WITH_CASH", "50.00", "50.00"), Arrays.asList(sale.kind, sale.cash, sale.amount));
	}

	@Test
	public void signedReceiptGoesToTheGateway() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("64.00", true));
		readCard(screen);
		reader.swipe(CARD);
		// This sale needs a signature, so the handler starts the signature screen instead of
		// finishing, and result() gives null.
		assertEquals(null, result(screen, Activity.RESULT_OK));
		// the handler goes on to the signature screen with the sale
		started = next();
		MSCardSaleSignatureActivity signing = Robolectric.buildActivity(MSCardSaleSignatureActivity.class, started.intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		// The pad is found by simple class name inside the receipt view, whatever its package.
		View pad = find(signing.findViewById(R.id.cardsalereceiptview_CSRV_receipt), "SignatureView");
		long now = SystemClock.uptimeMillis();
		// One stroke: down at (10, 10), then moved to and lifted at (60, 40), all with the same
		// time stamps.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 40, 0));
		signing.findViewById(R.id.creditsale_BTN_submitsignature).performClick();
		// Submit asks for confirmation in a dialog, whose yes is pressed once it shows.
		dialogWith(R.id.customdlg_sdk_BTN_yes).findViewById(R.id.customdlg_sdk_BTN_yes).performClick();
		Intent result = result(signing, Activity.RESULT_OK);
		assertTrue(result.getBooleanExtra("signatureUpdateStatus", false));
		assertEquals(lastRecorded().rrn, result.getStringExtra("RRNo"));
		// Only the first two bytes of the uploaded signature are compared.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(lastRecorded().signature, 2));
	}

	/**
	 * Searches depth-first over children in index order; the first match wins, and null means
	 * none.
	 */
	private static View find(View view, String className) {
		if (view.getClass().getSimpleName().equals(className)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), className);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void noPairedReaderIsShownAndEndsTheSale() throws Exception {
		// No names means nothing is bonded and no reader exists, so the screen can only show the
		// no-paired-reader message.
		pair();
		MSCardSaleActivity screen = start(cardSale("10.00", false));
		Dialog shown = dialogWith(R.id.customdlg_sdk_TXT_Info);
		assertEquals(screen.getString(R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again),
				((TextView) shown.findViewById(R.id.customdlg_sdk_TXT_Info)).getText().toString());
		shown.findViewById(R.id.customdlg_sdk_BTN_yes).performClick();
		Intent result = result(screen, Activity.RESULT_CANCELED);
		assertEquals("transaction cancelled", result.getStringExtra("statusMessage"));
		assertEquals("0", result.getStringExtra("errNo"));
	}

	@Test
	public void twoPairedReadersAreOfferedAndTheChosenOneConnects() throws Exception {
		// B2 is named first, so the reader answers behind it, and choosing it is what lets
		// readCard reach connected.
		pair("WisePad 2 B2", "WisePad 2 A1");
		MSCardSaleActivity screen = start(cardSale("10.00", false));
		Dialog chooser = dialogWith(R.id.application_customdlg_LST_applications);
		assertEquals(screen.getString(R.string.mswisepadview_select_wisepad),
				((TextView) chooser.findViewById(R.id.application_customdlg_TXT_Info)).getText().toString());
		// Compared as sets, since the bonded HashSet gives no fixed order.
		assertEquals(new HashSet<String>(Arrays.asList("WisePad 2 A1", "WisePad 2 B2")),
				new HashSet<String>(names((ListView) chooser.findViewById(R.id.application_customdlg_LST_applications))));
		choose(chooser, "WisePad 2 B2");
		readCard(screen);
		assertEquals("WisePad 2 B2", screen.deviceName);
	}

	@Test
	public void backKeyTwiceWhileTheReaderWaitsCancelsTheSale() throws Exception {
		pair("WisePad 2");
		MSCardSaleActivity screen = start(cardSale("10.00", false));
		readCard(screen);
		// A first back while the reader waits only warns in a toast and keeps the screen; a second
		// in succession cancels.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(screen.getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction),
				ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent result = result(screen, Activity.RESULT_CANCELED);
		assertFalse(result.getBooleanExtra("status", true));
		assertEquals("transaction cancelled", result.getStringExtra("statusMessage"));
		assertEquals("0", result.getStringExtra("errNo"));
	}
}
