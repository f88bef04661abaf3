/*
 * Gives each gateway test a fresh GatewayServer with one merchant, points the SDK's controller at
 * it, and opens the gateway connection. After each test it closes that connection and waits for
 * its threads to end. Answers arrive on the main looper, so every wait goes through the static
 * await, which idles the looper and polls a condition. The helpers act as the merchant app and the
 * device service: login and the sale helpers call the SDK and assert approval, cardRead fills
 * AppState, and chipAnswersOnlineResult answers the SDK's online-result broadcast.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.standin.gateway.Gateway;
import com.mivanor.standin.gateway.GatewayServer;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the gateway jobs: a gateway stand-in on loopback with one merchant, the SDK
 * pointed at it through its own URL settings, the WebSocket opened; and the helpers a merchant app
 * and the device service would be.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GatewayTestBase {

	protected static final String MERCHANT = "MER1001";
	protected static final String PASSWORD = "pass1234";
	protected static final String MOBILE = "9800000001";
	protected static final String VISA_DEBIT = "4761739001010010";
	protected static final String VISA_CREDIT = "4111111111111111";

	protected Application app;
	protected GatewayServer server;
	protected Gateway.Merchant merchant;
	protected MSWisepadController controller;
	/** What the gateway connection listener heard. */
	protected final List<String> link = new ArrayList<String>();

	@Before
	public void startGateway() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = new GatewayServer();
		// One merchant per test, with the credentials that login uses.
		merchant = server.gateway.addMerchant(MERCHANT, PASSWORD, MOBILE);
		controller = MSWisepadController.getSharedMSWisepadController(app, MSWisepadController.GATEWAY_ENVIRONMENT.LABS,
				MSWisepadController.NETWORK_SOURCE.WIFI, new MSGatewayConnectionListener() {
					// Each listener call appends one word to link, which the set-up and tear-down
					// then look for or count.
					public void Connecting(String message) {
						link.add("Connecting");
					}

					public void Connected(String message) {
						link.add("Connected");
					}

					public void disConnect(String message) {
						link.add("disConnect");
					}
				});
		MSWisepadController.setNetworkSource(MSWisepadController.NETWORK_SOURCE.WIFI);
		controller.setMultipelRequestTrxRespose(false);
		// whoever starts the stand-in points the SDK at it through the SDK's own URL settings
		app.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE).edit()
				.putString("4406161100111", server.txHandlerUrl())
				.putString("4406161100211", server.webServiceUrl())
				.putString("4406161100611", server.verificationUrl())
				.putString("44061611019911", server.webRocketUrl()).commit();
		// The session fields are static in AppState, so they are cleared before each test and a
		// previous test's session cannot hold back the first guarded call.
		AppState.sessionActive = false;
		AppState.sessionStartTime = 0;
		controller.startMSGatewayConnection(app);
		// Set-up returns only once the listener has heard Connected, so every test starts on an
		// open connection.
		await(() -> link.contains("Connected"));
	}

	/**
	 * The socket closes on the library's reading thread, which reports to the SDK (the last request's
	 * handler, the guard interval, the connection listener): that is waited for here, or it would reach
	 * the next test. The stop's own disConnect (a test may have had one before), then no socket thread.
	 */
	@After
	public void stopGateway() throws Exception {
		// Counting first means a disConnect heard earlier in the test cannot satisfy the wait.
		int disconnects = Collections.frequency(link, "disConnect");
		controller.stopMSGatewayConnection();
		await(() -> Collections.frequency(link, "disConnect") > disconnects);
		server.close();
		await(() -> !socketThreadRunning());
		// A last idle runs whatever the closing posted, before the next test's set-up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean socketThreadRunning() {
		// Threads are matched by name only; while either one is alive, the socket is still
		// closing.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("ReadingThread") || thread.getName().equals("WritingThread")) {
				return true;
			}
		}
		return false;
	}

	/** Idles the main looper (where the SDK posts its answers) until done, for at most 20 s. */
	protected static void await(BooleanSupplier done) {
		// 2000 passes of 10 ms make the 20 s limit. The looper is idled before each check, so
		// posted answers are seen.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as an unchecked failure, since await declares no
				// checked exceptions.
				throw new RuntimeException(e);
			}
		}
		fail("no answer in time");
	}

	/** A listener that keeps what comes back. */
	protected static class Answer implements MSWisepadControllerResponseListener {
		final List<MSDataStore> data = new ArrayList<MSDataStore>();

		@Override
		public void onReponseData(MSDataStore mswipeDataStore) {
			// Every answer is kept, but get returns only the first.
			data.add(mswipeDataStore);
		}

		/** The first answer, once it has come. */
		@SuppressWarnings("unchecked")
		<T extends MSDataStore> T get() {
			// Waits through the same looper polling, so an answer posted to the main looper
			// arrives during the wait.
			await(() -> !data.isEmpty());
			// The cast is unchecked; the caller names the response type it expects.
			return (T) data.get(0);
		}
	}

	/** The merchant app's next guarded call comes after the guard's 2 s interval. */
	protected static void twoSecondsLater() {
		// Moving the recorded start back by 2000 ms has the same effect on the guard as waiting
		// two seconds, without the test sleeping.
		AppState.sessionStartTime -= 2000;
	}

	/** Logs the merchant in through the SDK and returns the session token. */
	protected String login() {
		Answer answer = new Answer();
		controller.authenticateMerchant(MERCHANT, PASSWORD, answer);
		LoginResponseData login = answer.get();
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		// The clock is moved on after login, so the caller's first guarded call may follow at
		// once.
		twoSecondsLater();
		return login.getSessionTokeniser();
	}

	/** A swiped card sale through the SDK, approved. */
	protected CardSaleResponseData swipedSale(String token, String amount, String invoice) {
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, VISA_DEBIT);
		Answer answer = new Answer();
		controller.processCardSaleOnline(merchant.referenceId, token, amount, "0.00", MOBILE, invoice, "buyer@example.com", "order " + invoice,
				false, true, "", 0, 0, "", "", "", "", "", "", "", "", "", "", answer);
		// approved asserts the response and moves the guard clock on for the next call.
		return approved(answer.<CardSaleResponseData>get());
	}

	/** A swiped preauth sale through the SDK, approved. */
	protected CardSaleResponseData preauthSale(String token, String amount, String invoice) {
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, VISA_DEBIT);
		Answer answer = new Answer();
		controller.processPreauthSaleOnline(merchant.referenceId, token, amount, "0.00", MOBILE, invoice, "", "hotel stay",
				false, true, "", "", "", "", "", "", "", "", "", "", "", answer);
		return approved(answer.<CardSaleResponseData>get());
	}

	/** A cash sale (or a cheque one, given cheque details) through the SDK, approved. */
	protected CashSaleResponseData cashSale(String token, String amount, String chequeNo) {
		Answer answer = new Answer();
		// The receipt number is built from the amount, so 250.00 gives RCPT-250.00 and two sales
		// of equal amount share it.
		if (chequeNo == null) {
			controller.processCashSaleOnline(merchant.referenceId, token, amount, "RCPT-" + amount, MOBILE, "", "counter sale",
					"", "", "", "", "", "", "", "", "", "", answer);
		} else {
			// The cheque path passes a fixed cheque date, which bankSaleKeepsTheCheque expects
			// back.
			controller.processBankSaleOnline(merchant.referenceId, token, amount, "RCPT-" + amount, MOBILE, "", "cheque sale",
					"01/01/2027", chequeNo, "", "", "", "", "", "", "", "", "", "", "", answer);
		}
		CashSaleResponseData sale = answer.get();
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		twoSecondsLater();
		return sale;
	}

	private static CardSaleResponseData approved(CardSaleResponseData sale) {
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		twoSecondsLater();
		return sale;
	}

	/** A receipt view laid out on a screen, so its signature pad has its bitmap. */
	protected static <V extends View> V onScreen(V view) {
		// Measures at exactly 480 by 800 and lays out at the same size, so the view has a non-zero
		// size.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		return view;
	}

	/** The gateway's record of the latest transaction. */
	protected Gateway.Txn lastRecorded() {
		List<Gateway.Txn> txns = server.gateway.transactions();
		// Callers use this after a sale; with an empty list, get(-1) would throw.
		return txns.get(txns.size() - 1);
	}

	/**
	 * The card data the device service leaves in AppState before the online step, in the fields the
	 * SDK reads them from (CardSaleController maps them back the same way: pinBlock = last four
	 * digits, track2 = first digits, ksn = expiry, emvData = card holder, posEntryMode = card number).
	 */
	protected static void cardRead(CARDSCHEMERRESULTS scheme, String pan) {
		// Keeps the first six and last four digits, so 4761739001010010 becomes 476173XXXXXX0010.
		String masked = pan.substring(0, 6) + "XXXXXX" + pan.substring(pan.length() - 4);
		AppState.setCardSchemeResult(scheme);
		AppState.setPosEntryMode(masked);
		AppState.setEmvData("TEST CARD");
		AppState.setKsn("2512");
		// Track2 gets the first six digits and the pin block the last four, following the mapping
		// listed above.
		AppState.setTrack2(pan.substring(0, 6));
		AppState.setPinBlock(pan.substring(pan.length() - 4));
		// Only the ICC scheme sets the chip fields; any other scheme gets the swipe fields.
		if (scheme == CARDSCHEMERRESULTS.ICC_CARD) {
			// chip: the application and the reader's chip data
			AppState.setAmountText("A0000000031010");
			AppState.setCashbackAmount("VISA DEBIT");
			AppState.setOnlineTxn(true);
			AppState.authCode = "9F2608A1B2C3D4E5F60718";
		} else {
			// swipe: the track reading
			AppState.setCardHolder("TEST CARD");
			AppState.expiry = "2512";
			AppState.setTxnId("B1C2D3E4F5A6B7C8");
			AppState.cardNumber = masked;
			AppState.setStan("FFFF9876543210E00001");
		}
	}

	/**
	 * The device service's side of a chip sale's online step: takes the gateway's issuer script,
	 * then reports the card's final approval (TSI, TVR, certificate) back to the SDK.
	 */
	protected final List<String> issuerScripts = new ArrayList<String>();

	protected void chipAnswersOnlineResult() {
		// Registered as not exported, so only broadcasts from within the app reach it.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the issuer script from the request so the chip test can check what the
				// gateway sent.
				issuerScripts.add(intent.getStringExtra("issuerScript"));
				// setRemarks carries the TSI and setTotalAmount the TVR, which
				// chipSaleWaitsForTheCardsFinalApproval reads back as E800 and 0000008000.
				AppState.setRemarks("E800");
				AppState.setTotalAmount("0000008000");
				AppState.setTipAmount("A1B2C3D4E5F60718");
				// The reply names this package, so it reaches the SDK's receiver without leaving
				// the app. Both action strings must match the SDK's spelling exactly.
				context.sendBroadcast(new Intent("NOTIFICATION_sendMSResponseListener").setPackage(context.getPackageName()));
			}
		}, new IntentFilter("NOTIFICAION_sendOnlineProcessResultNotification"), Context.RECEIVER_NOT_EXPORTED);
	}
}
