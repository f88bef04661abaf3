/*
 * Starts the SDK's sign-in and sign-out actions by name through MerchantApp, with extras written
 * as comma-separated key=value text. Each test then reads the result code and Intent handed back,
 * and what AppPreferences kept. LoginAction signs in with no screen and LogOut clears what it
 * stored. LoginActionUI opens MSLoginActivity, where typing, taps, the keyboard's Done and the
 * back key are simulated. The user id rules are checked in both places: on the screen a broken
 * rule shows a dialog and the screen stays open, while at entry it ends the action cancelled with
 * errMsg set.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.start.MerchantApp;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;

import org.junit.Test;

/** Signing in without a screen and with the login screen, the user id checks, and signing out. */
public class LoginScreensTest extends ScreenTestBase {

	@Test
	public void loginActionReturnsTheSession() {
		// Given only the shared user id and password, the action answers RESULT_OK with status
		// true and the merchant's reference id. It also returns a session token of exactly 16
		// characters, the same value AppPreferences now holds.
		Intent result = app.run("LoginAction", extras(""));
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertTrue(result.getBooleanExtra("status", false));
		assertEquals(app.merchant.referenceId, result.getStringExtra("Reference_Id"));
		assertEquals(16, result.getStringExtra("Session_Tokeniser").length());
		assertEquals(result.getStringExtra("Session_Tokeniser"), AppPreferences.getSessionToken());
	}

	@Test
	public void loginScreenSignsInWithWhatIsTyped() {
		// the app's prefill is wrong; the person types the right password over it
		app.typedPassword = MerchantApp.PASSWORD;
		// The password extra 111111 only prefills the field, and typedPassword is what gets typed
		// over it; the stored password shows that the typed one won.
		Intent result = app.run("LoginActionUI", MerchantApp.extras("username=" + MerchantApp.USER + ",password=111111"));
		assertEquals(MSLoginActivity.class, app.screens.get(0).getClass());
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertEquals(app.merchant.referenceId, result.getStringExtra("Reference_Id"));
		assertEquals(MerchantApp.PASSWORD, AppPreferences.getUserPassword());
	}

	@Test
	public void loginScreenRefusesAUserIdStartingWith0OrTooShort() {
		app.launch("LoginActionUI", extras(""));
		Activity screen = app.nextScreen();
		TextView id = screen.findViewById(R.id.login_TXT_merchantid);
		TextView password = screen.findViewById(R.id.login_TXT_merchantpassword);
		// The id has ten digits and fails only on its leading zero, shown in a dialog whose yes
		// must be tapped before going on.
		app.type(id, "0987654321");
		app.type(password, MerchantApp.PASSWORD);
		app.tap(screen.findViewById(R.id.login_BTN_signin));
		assertEquals("The user id cannot start with 0.", ((TextView) MerchantApp.dialog().findViewById(R.id.customdlg_sdk_TXT_Info)).getText().toString());
		app.tap(MerchantApp.dialog().findViewById(R.id.customdlg_sdk_RLT_yes));
		// ten digits at most go in; fewer leave sign-in off, and the keyboard's Done is answered
		app.type(id, "98765432109");
		// Eleven typed digits keep only the first ten: 98765432109 becomes 9876543210.
		assertEquals("9876543210", id.getText().toString());
		app.type(id, "98765");
		assertFalse(screen.findViewById(R.id.login_BTN_signin).isEnabled());
		assertNull(MerchantApp.dialog());
		// Done on the password field still checks the five-digit id although the sign-in button is
		// off, and the screen stays open under the dialog.
		app.pressAction(password, EditorInfo.IME_ACTION_DONE);
		assertEquals("The user id should be 10 characters long.", ((TextView) MerchantApp.dialog().findViewById(R.id.customdlg_sdk_TXT_Info)).getText().toString());
		assertFalse(screen.isFinishing());
		// back gives up
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		app.back();
		assertNull(app.nextScreen());
		assertEquals(Activity.RESULT_CANCELED, app.resultCode);
		assertEquals("Transaction cancelled", app.result.getStringExtra("statusMessage"));
	}

	@Test
	public void entryRefusesAUserIdStartingWith0OrTooShort() {
		app.run("LoginAction", MerchantApp.extras("username=0987654321,password=" + MerchantApp.PASSWORD));
		assertEquals(Activity.RESULT_CANCELED, app.resultCode);
		// Without a screen the leading-zero rule ends the action at once with RESULT_CANCELED and
		// the message in errMsg.
		assertEquals("The user id cannot start with 0.", app.result.getStringExtra("errMsg"));
		app.run("CashSaleAction", MerchantApp.extras("username=98765,password=" + MerchantApp.PASSWORD + ",Amount=10.00"));
		// CashSaleAction checks the id before any screen opens. Its short-id message reads "at
		// least 10 characters long", worded unlike the login screen's, and no screen is ever
		// opened.
		assertEquals("The user id should be at least 10 characters long.", app.result.getStringExtra("errMsg"));
		assertTrue(app.screens.isEmpty());
	}

	@Test
	public void logOutForgetsTheSession() {
		app.run("LoginAction", extras(""));
		assertEquals(MerchantApp.USER, AppPreferences.getUserId());
		app.run("LogOut", MerchantApp.extras(""));
		assertEquals(Activity.RESULT_OK, app.resultCode);
		// LogOut leaves the stored user id, session token and reference id as empty strings, not
		// null.
		assertEquals("", AppPreferences.getUserId());
		assertEquals("", AppPreferences.getSessionToken());
		assertEquals("", AppPreferences.getReferenceId());
	}
}
