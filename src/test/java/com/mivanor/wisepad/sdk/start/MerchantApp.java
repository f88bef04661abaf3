// The merchant app under Robolectric: starts the gateway stand-in, points the SDK at it, launches MSAPKHandlerActivity with an action and extras, and plays each screen the SDK opens the way a person would.
package com.mivanor.wisepad.sdk.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.ListView;
import android.widget.TextView;

import com.bbpos.standin.reader.CardReaderStandIn;

import com.mivanor.sdk.network.GatewayConnection;
import com.mivanor.standin.gateway.Gateway;
import com.mivanor.standin.gateway.GatewayServer;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.view.MSAPKHandlerActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleSignatureView;
import com.mivanor.wisepad.sdk.view.lasttransaction.MSLastTransactionActivity;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleTxtDetailsActivity;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Stands in for the merchant app around the SDK: the constructor points the SDK at the gateway
 * server, pairReader (only for card actions) adds the reader and device service, run or session
 * drives MSAPKHandlerActivity until it finishes, and close stops both. State carries across runs:
 * screens grows until session clears it, and resultCode and result keep the last finished run's
 * answer.
 */
public class MerchantApp implements Closeable {

	/** The merchant the gateway stand-in knows: a 10-digit user id and a 6-digit password, as the screens ask. */
	public static final String USER = "9876543210", PASSWORD = "123456", MOBILE = "9800000001";
	/** The card swiped at the counter (a Visa debit card). */
	public static final String CARD = "4761739001010010";
	/** The same card at the merchant's WisePad: swiped, or inserted with its two applications. */
	public static final CardReaderStandIn.Card READER_CARD = new CardReaderStandIn.Card(CARD, "TEST/CARDHOLDER", "2512",
			"B" + CARD + "^TEST/CARDHOLDER^25122011143804400000", CARD + "=25122011143804400000",
			new String[] {"VISA CREDIT", "VISA DEBIT"}, new String[] {"A0000000031010", "A0000000032010"});

	public final Application app = RuntimeEnvironment.getApplication();
	public final GatewayServer server = new GatewayServer();
	/**
	 * Registered while the fields are set up, before the constructor runs; cardSaleAtCounter sends
	 * this merchant's referenceId.
	 */
	public final Gateway.Merchant merchant = server.gateway.addMerchant(USER, PASSWORD, MOBILE);
	/**
	 * The SDK's shared controller, fetched once in the constructor; close stops its gateway link.
	 */
	public final MSWisepadController controller;
	/** What the person types on the login screen (null: what the app passed, as the screen shows it). */
	public String typedId, typedPassword;
	/** The screens the SDK opened, in order. */
	public final List<Activity> screens = new ArrayList<Activity>();
	/** The merchant's WisePad (the card-reader stand-in) and the device service the card screens bind; the card goes in by chip, else it is swiped. */
	public CardReaderStandIn reader;
	/**
	 * Null until pairReader; play polls its connection and transaction state on the card sale
	 * screen, and close unbinds it only when reader was set.
	 */
	public MSWisepadDeviceController service;
	public boolean chip;
	/**
	 * Set by nextScreen only when the entry screen finishes; until then both keep the previous
	 * run's values (result starts null).
	 */
	public int resultCode;
	public Intent result;
	/**
	 * Replaced by each launch; nextScreen and back pause, restart and resume it as Android does
	 * when a screen covers it and then closes.
	 */
	private ActivityController<MSAPKHandlerActivity> handler;
	private ActivityController<? extends Activity> shown;
	/**
	 * The request the entry screen made; back returns the shown screen's result under this same
	 * intent so the entry screen can match it.
	 */
	private IntentForResult asked;

	public MerchantApp() throws IOException {
		controller = MSWisepadController.getSharedMSWisepadController(app, MSWisepadController.GATEWAY_ENVIRONMENT.LABS,
				MSWisepadController.NETWORK_SOURCE.WIFI, null);
		MSWisepadController.setNetworkSource(MSWisepadController.NETWORK_SOURCE.WIFI);
		// a link left from an earlier run in this JVM is dropped; the link reads its settings through this run's app
		controller.stopMSGatewayConnection();
		// Set after the old link is stopped, so the next link reads its settings through this
		// run's application.
		GatewayConnection.appContext = app;
		// Done in the constructor so the URLs are in place before any action or counter sale
		// reaches the SDK.
		pointSdk();
		// the phone plays the SDK's sounds (the approval chime): 0.35 s, ready at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(350, 0));
		// the clock starts afresh in each Robolectric run; so do the SDK's guards
		AppState.sessionActive = false;
		AppState.sessionStartTime = 0;
		MSLoginActivity.lastSubmitTime = 0;
	}

	/** The SDK's own URL settings, pointed at the stand-in on loopback. */
	public void pointSdk() {
		// commit writes synchronously, so the SDK reads the new URLs on its very next request; the
		// keys are the SDK's own and are used as they stand.
		app.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE).edit()
				.putString("4406161100111", server.txHandlerUrl())
				.putString("4406161100211", server.webServiceUrl())
				.putString("4406161100611", server.verificationUrl())
				.putString("44061611019911", server.webRocketUrl()).commit();
	}

	/** Pairs the reader stand-in as the WisePad over Bluetooth (its PIN on its keypad) and registers the device service (once a run: the reader's controller singleton is still unmade). */
	public void pairReader(boolean chip) throws IOException {
		// Granted before any Bluetooth use, since the SDK's connection code runs under these
		// permissions.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:50");
		shadowOf(device).setName("WisePad 2");
		shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		// Exactly one bonded device, so the SDK finds only this reader among paired devices.
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		reader = CardReaderStandIn.onBluetooth(device);
		reader.pinOnKeypad = true;
		// The service is built once and its own binder is handed to every bindService for that
		// component, so the screens bind this very instance, which play then watches.
		service = Robolectric.setupService(MSWisepadDeviceController.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSWisepadDeviceController.class), service.onBind(null));
		this.chip = chip;
		// A chip card sits in the reader from the start; a swiped card goes in later, in play,
		// once the reader waits for a card.
		if (chip) {
			reader.insert(READER_CARD);
		}
	}

	@Override
	public void close() throws IOException {
		// reader is set only by pairReader, which also set service, so both are torn down together
		// or not at all.
		if (reader != null) {
			service.onUnbind(null);
			reader.stop();
		}
		controller.stopMSGatewayConnection();
		server.close();
	}

	/** Starts MSAPKHandlerActivity with "mswipe.wisepad.sdk." + action, plays each screen, returns the result. */
	public Intent run(String action, Bundle extras) {
		launch(action, extras);
		// Each pass shows one screen the entry screen asked for, plays it, waits up to 30 s for it
		// to finish, then hands its result back; the loop ends when nextScreen finds the entry
		// screen finished.
		for (Activity screen = nextScreen(); screen != null; screen = nextScreen()) {
			play(screen);
			await(screen::isFinishing);
			back();
		}
		return result;
	}

	/** The merchant app signs in once (LoginAction) and passes the session (refrenceId, sessionTokeniser) with each later action. */
	public Bundle session(Bundle extras) {
		Intent login = run("LoginAction", extras);
		// The login result's Reference_Id and Session_Tokeniser go back under the request keys
		// refrenceId and sessionTokeniser, spelt as the SDK reads them.
		extras.putString("refrenceId", login.getStringExtra("Reference_Id"));
		extras.putString("sessionTokeniser", login.getStringExtra("Session_Tokeniser"));
		// Cleared so the screens of the next action start at index 0.
		screens.clear();
		// the next action comes later (the SDK keeps its requests 2 s apart)
		pause(2000);
		return extras;
	}

	public void launch(String action, Bundle extras) {
		Intent intent = new Intent("mswipe.wisepad.sdk." + action).setClass(app, MSAPKHandlerActivity.class).putExtras(extras);
		// setup takes the activity through create, start and resume, so the entry screen has read
		// its action and extras before nextScreen looks at it.
		handler = Robolectric.buildActivity(MSAPKHandlerActivity.class, intent).setup();
	}

	/** The next screen the SDK opens, shown; null once the SDK has given its result. */
	public Activity nextScreen() {
		Activity h = handler.get();
		// Finishing is tested first, so an entry screen that finished is taken as done even if it
		// also asked for a screen; peek leaves the request queued for the get below.
		await(() -> h.isFinishing() || shadowOf(h).peekNextStartedActivityForResult() != null);
		if (h.isFinishing()) {
			resultCode = shadowOf(h).getResultCode();
			result = shadowOf(h).getResultIntent();
			handler.pause().stop().destroy();
			return null;
		}
		// get removes the request, so the next call waits for a new one rather than seeing this
		// one again.
		asked = shadowOf(h).getNextStartedActivityForResult();
		handler.pause().stop();
		try {
			// The screen's class comes from the request's component name, so any SDK screen can be
			// shown without being listed here.
			shown = Robolectric.buildActivity(Class.forName(asked.intent.getComponent().getClassName()).asSubclass(Activity.class), asked.intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		screens.add(shown.get());
		return shown.get();
	}

	/** The finished screen's result goes back to the SDK's entry screen. */
	public void back() {
		// The screen is paused before its result is read, then the result reaches the entry
		// screen, which comes back to the front before the screen is destroyed.
		Activity screen = shown.pause().get();
		shadowOf(handler.get()).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		handler.restart().resume();
		shown.stop().destroy();
	}

	/** What a person does on each screen that asks for something; the others work alone. */
	protected void play(Activity screen) {
		if (screen instanceof MSLoginActivity) {
			// Types typedId when a test set one; otherwise the username the app passed, which must
			// then be present, since type cannot take null text.
			type(screen.findViewById(R.id.login_TXT_merchantid), typedId != null ? typedId : screen.getIntent().getStringExtra("username"));
			type(screen.findViewById(R.id.login_TXT_merchantpassword), typedPassword != null ? typedPassword : screen.getIntent().getStringExtra("password"));
			tap(screen.findViewById(R.id.login_BTN_signin));
		} else if (screen instanceof MSLastTransactionActivity) {
			// The screen may finish on its own, for instance when the lookup fails; Done is tapped
			// only when the content came up and the screen is still open.
			await(() -> screen.isFinishing() || screen.findViewById(R.id.lasttxstatus_REL_content).isShown());
			if (!screen.isFinishing()) {
				tap(screen.findViewById(R.id.lasttxstatus_BTN_done));
			}
		} else if (screen instanceof MSCardSaleActivity) {
			// the screen binds the device service after a second; once the reader is connected the cashier taps swipe
			pause(1000);
			await(() -> service.getWisepadConnectionState() == WisePadConnection.WisePadConnection_CONNECTED);
			tap(screen.findViewById(R.id.creditsale_swiperview_BTN_swipe));
			await(() -> service.getWisePadTransactionState() == WisePadTransactionState.WisePadTransactionState_WaitingForCard);
			// The swipe goes in only once the service reports it is waiting for a card; a swipe
			// any earlier would be missed.
			if (!chip) {
				reader.swipe(READER_CARD);
			} else {
				// the chip card offers two applications: the customer takes the first (the PIN goes on the reader's keypad)
				await(() -> dialog() != null && dialog().findViewById(R.id.application_customdlg_LST_applications) != null);
				// Row 0 of the application list is chosen, then the dialog's yes button confirms
				// it.
				tap(((ListView) dialog().findViewById(R.id.application_customdlg_LST_applications)).getChildAt(0));
				tap(dialog().findViewById(R.id.application_customdlg_RLT_yes));
			}
		} else if (screen instanceof MSCashSaleSignatureView || screen instanceof MSCardSaleSignatureActivity) {
			// The two signature screens hold their signature pad under different ids.
			sign(screen.findViewById(screen instanceof MSCardSaleSignatureActivity ? R.id.cardsalereceiptview_CSRV_receipt : R.id.cashsalereceiptview_CSRV_receipt));
			tap(screen.findViewById(R.id.creditsale_BTN_submitsignature));
			// the gateway's answer comes in a dialog; its OK returns
			await(() -> dialog() != null && dialog().findViewById(R.id.customdlg_sdk_RLT_yes) != null);
			tap(dialog().findViewById(R.id.customdlg_sdk_RLT_yes));
		} else if (screen instanceof MSVoidSaleTxtDetailsActivity) {
			// Screens not named here need no input and finish by themselves; run just waits for
			// them.
			tap(screen.findViewById(R.id.voidsaletxtdetails_BTN_next));
		}
	}

	/** The dialog on top, if one is showing. */
	public static Dialog dialog() {
		// The latest dialog may have been dismissed already, so it counts only while it shows;
		// callers read it afresh on each poll.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** A finger taps the middle of a view. */
	public void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Events go to the root view at window coordinates, so they pass through the layout's hit
		// testing as a real touch would; a 100x50 view at (40, 200) is touched at (90, 225).
		touch(view.getRootView(), MotionEvent.ACTION_DOWN, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
		touch(view.getRootView(), MotionEvent.ACTION_UP, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/** A finger writes a zigzag across the middle of a view. */
	public void sign(View pad) {
		int[] at = new int[2];
		pad.getLocationInWindow(at);
		// step is a twelfth of the width: down at 1 step, moves at 2 to 10 steps alternating 20 px
		// above and below the middle line, up at 11 steps; a 360-wide pad gives x offsets 30, 60
		// ... 300, 330.
		float y = at[1] + pad.getHeight() / 2f, step = pad.getWidth() / 12f;
		touch(pad.getRootView(), MotionEvent.ACTION_DOWN, at[0] + step, y);
		for (int i = 2; i < 11; i++) {
			touch(pad.getRootView(), MotionEvent.ACTION_MOVE, at[0] + i * step, y + (i % 2 == 0 ? -20 : 20));
		}
		touch(pad.getRootView(), MotionEvent.ACTION_UP, at[0] + 11 * step, y);
	}

	private void touch(View root, int action, float x, float y) {
		// Event times come from SystemClock, which Robolectric's clock drives, so they agree with
		// what the views measure.
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		root.dispatchTouchEvent(event);
		event.recycle();
		// Runs whatever the touch posted to the main looper before the next event or check.
		idle();
	}

	/** Taps a field and types into it as a soft keyboard does, after clearing what it held. */
	public void type(TextView field, String text) {
		tap(field);
		field.requestFocus();
		// Robolectric keeps the activity's focused view apart from the views' own focus
		shadowOf((Activity) field.getContext()).setCurrentFocus(field);
		InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
		// Selecting the whole content and committing empty text clears the field, whatever it
		// held.
		keyboard.setSelection(0, field.length());
		keyboard.commitText("", 1);
		// One commit per character, as a soft keyboard sends it, so text watchers and length
		// limits see each keystroke.
		for (char c : text.toCharArray()) {
			keyboard.commitText(String.valueOf(c), 1);
		}
		idle();
	}

	/** The keyboard's action key (Done, Next ...) on a field. */
	public void pressAction(TextView field, int action) {
		// action is an EditorInfo action code such as IME_ACTION_DONE; a fresh input connection is
		// made for the call.
		field.onCreateInputConnection(new EditorInfo()).performEditorAction(action);
		idle();
	}

	/** A swiped card sale made at the counter through the SDK (the card sale screens come with the device service). */
	public CardSaleResponseData cardSaleAtCounter(String amount) {
		List<MSDataStore> answers = new ArrayList<MSDataStore>();
		// Signs in through the controller API rather than the screens; both answers land in the
		// same list, so the login answer is removed to leave index 0 for the sale.
		controller.authenticateMerchant(USER, PASSWORD, answers::add);
		await(() -> !answers.isEmpty());
		String token = ((LoginResponseData) answers.remove(0)).getSessionTokeniser();
		// the merchant's next call comes after the SDK's 2 s guard
		AppState.sessionStartTime -= 2000;
		// what the device service leaves in AppState after a swipe, in the fields the SDK reads it from
		AppState.setCardSchemeResult(CARDSCHEMERRESULTS.MAG_CARD);
		AppState.setPosEntryMode(CARD.substring(0, 6) + "XXXXXX" + CARD.substring(12));
		AppState.setEmvData("TEST CARD");
		AppState.setKsn("2512");
		AppState.setTrack2(CARD.substring(0, 6));
		AppState.setPinBlock(CARD.substring(12));
		AppState.setCardHolder("TEST CARD");
		// The sale is sent for the registered merchant with the fresh session token; the cast
		// below takes its first answer to be a card sale answer.
		controller.processCardSaleOnline(merchant.referenceId, token, amount, "0.00", MOBILE, "INV-1", "", "counter sale", false, true, "", 0, 0,
				"", "", "", "", "", "", "", "", "", "", answers::add);
		await(() -> !answers.isEmpty());
		// the sale was made a while before
		pause(2000);
		return (CardSaleResponseData) answers.get(0);
	}

	/** Android's rule, which Robolectric leaves out: a result set after finish() does not reach the caller. */
	@Implements(Activity.class)
	public static class ShadowFinishingActivity extends ShadowActivity {
		@Implementation
		protected void setResult(int resultCode) {
			// Routed through the two-argument form so both setResult overloads keep the same rule.
			setResult(resultCode, null);
		}

		@Implementation
		protected void setResult(int resultCode, Intent data) {
			// Once finish() has been called the result is dropped, so the caller keeps the result
			// that was set before finishing.
			if (!isFinishing()) {
				super.setResult(resultCode, data);
			}
		}
	}

	public static void idle() {
		// Runs every task due now on the main looper without moving its clock forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done, its clock never ahead of the wall's (the SDK's guards read the wall clock); 30 s at most. */
	public void await(BooleanSupplier done) {
		idle();
		// Each step sleeps 10 ms of wall time and then moves the looper clock 10 ms, so the looper
		// never runs ahead of the wall; 3000 steps cap the wait at 30 s.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			idle();
		}
		// Checked again after the last step, so a condition met in the final idle still passes.
		if (!done.getAsBoolean()) {
			throw new AssertionError("the screen did not answer in time");
		}
	}

	/** Time passes on both clocks (the SDK guards its requests 2 s apart). */
	public void pause(long millis) {
		// The deadline is on the wall clock and await moves the looper clock along with it, so
		// 2000 passes about 2 s on both; waits over 30 s fail with await's error.
		long until = System.nanoTime() + millis * 1000000L;
		await(() -> System.nanoTime() >= until);
	}

	/** "k=v,k=v" as intent extras; true and false as booleans. */
	public static Bundle extras(String text) {
		Bundle extras = new Bundle();
		// Pairs split at the first '=', so a value may hold '=' but not ','; keys are trimmed,
		// values are not, and pairs without '=' are dropped: "a=true,b=x=y" gives boolean a true
		// and string b "x=y".
		for (String pair : text.split(",")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2 && (kv[1].equals("true") || kv[1].equals("false"))) {
				extras.putBoolean(kv[0].trim(), Boolean.parseBoolean(kv[1]));
			} else if (kv.length == 2) {
				extras.putString(kv[0].trim(), kv[1]);
			}
		}
		return extras;
	}

	/** The result as the merchant app reads it: the code, then each extra. */
	public String describe() {
		// Codes other than OK and CANCELED print as their number, for example RESULT_FIRST_USER as
		// "result 1".
		StringBuilder text = new StringBuilder(resultCode == Activity.RESULT_OK ? "RESULT_OK" : resultCode == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "result " + resultCode);
		if (result != null && result.getExtras() != null) {
			// Keys are sorted so the printout has the same order each time.
			for (String key : new TreeSet<String>(result.getExtras().keySet())) {
				text.append("\n  ").append(key).append(" = ").append(result.getExtras().get(key));
			}
		}
		return text.toString();
	}
}
