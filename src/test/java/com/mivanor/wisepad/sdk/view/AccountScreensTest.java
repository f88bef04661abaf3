/*
 * Drives the SDK's ChangePassword and LastTrx actions end to end through MerchantApp and checks
 * what the merchant app and the screens get back. Each test first signs in with app.session, which
 * also clears app.screens, so screens.get(0) is the first screen of the action under test. The
 * password test signs in afresh with the new password. The last transaction test first records one
 * card sale at the counter and compares the screen's fields with that gateway record.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.mivanor.standin.gateway.Gateway;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.start.MerchantApp;

import org.junit.Test;

/** Changing the password, and the last transaction's screen. */
public class AccountScreensTest extends ScreenTestBase {

	@Test
	public void changePasswordGivesANewSessionAndTheNewPasswordSignsIn() {
		// The original and new passwords ride in the same bundle that session fills with
		// refrenceId and sessionTokeniser.
		Bundle given = app.session(extras("orignalPassword=" + MerchantApp.PASSWORD + ",newPassword=654321"));
		Intent result = app.run("ChangePassword", given);
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertEquals("Password changed successfully.", result.getStringExtra("statusMessage"));
		assertNotEquals(given.getString("sessionTokeniser"), result.getStringExtra("sessionTokeniser"));
		// the session reset after the change clears all the SDK's settings, its gateway URLs too
		app.pointSdk();
		// Waits out the SDK's 2 s gap between requests before the new login, which would otherwise
		// be refused.
		app.pause(2000);
		app.run("LoginAction", MerchantApp.extras("username=" + MerchantApp.USER + ",password=654321"));
		assertEquals(Activity.RESULT_OK, app.resultCode);
	}

	@Test
	public void lastTransactionScreenShowsTheRecordedSale() {
		// The counter sale is made before signing in through the screens, so the gateway's
		// transaction list holds it at index 0 when it is read next.
		app.cardSaleAtCounter("210.00");
		Gateway.Txn sale = app.server.gateway.transactions().get(0);
		// extras("") gives an empty bundle, since the single empty pair has no '='; session then
		// adds the session fields to it.
		Intent result = app.run("LastTrx", app.session(extras("")));
		Activity screen = app.screens.get(0);
		TextView status = screen.findViewById(R.id.lasttxstatus_TXT_status);
		assertEquals("approved", status.getText().toString());
		// The status text is checked for its green colour as well as its word, since an approved
		// sale is shown in that colour.
		assertEquals(screen.getResources().getColor(R.color.green), status.getCurrentTextColor());
		// Only the end is checked: the amount is preceded by text on the screen, such as a
		// currency.
		assertTrue(text(screen, R.id.lasttxstatus_TXT_totalamount).endsWith(" 210.00"));
		assertEquals(sale.date, text(screen, R.id.lasttxstatus_TXT_date));
		// 0010 is the last four digits of MerchantApp.CARD, the card the counter sale used.
		assertEquals("0010", text(screen, R.id.lasttxstatus_TXT_last4digits));
		assertEquals(sale.authCode, text(screen, R.id.lasttxstatus_TXT_authorisingcode));
		assertEquals(sale.rrn, text(screen, R.id.lasttxstatus_TXT_rrno));
		assertEquals(sale.stan, text(screen, R.id.lasttxstatus_TXT_standid));
		assertEquals(sale.voucher, text(screen, R.id.lasttxstatus_TXT_voucher));
		assertEquals("counter sale", text(screen, R.id.lasttxstatus_TXT_notes));
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertTrue(result.getBooleanExtra("status", false));
	}

	/**
	 * Reads a TextView's current text by id; the cast fails if the id names another kind of view.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
