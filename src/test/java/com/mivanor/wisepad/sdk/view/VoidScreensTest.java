/*
 * Makes a card sale with app.cardSaleAtCounter, then runs VoidSaleAction with a session. Each test
 * checks that the gateway marked that first transaction voided, and one also checks the details
 * screen.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mivanor.standin.gateway.Gateway;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;

import org.junit.Test;

/** Voiding a card sale: the lookup by the day, amount and last digits, then the details screen and its Next. */
public class VoidScreensTest extends ScreenTestBase {

	@Test
	public void saleFoundOnItsDayIsShownAndVoided() {
		CardSaleResponseData sale = app.cardSaleAtCounter("210.00");
		Gateway.Txn txn = app.server.gateway.transactions().get(0);
		// The lookup keys are the sale's amount, its last four digits 0010 and the date taken from
		// the sale response.
		Intent result = app.run("VoidSaleAction", app.session(extras("Amount=210.00,Last4digits=0010,SelectedDate=" + sale.getDate())));
		Activity details = app.screens.get(1);
		// The screen shows the gateway's date in lower case, so the recorded one is lowered before
		// comparing.
		assertEquals(txn.date.toLowerCase(), text(details, R.id.voidsaletxtdetails_LBL_TxDateTime));
		assertEquals("0010", text(details, R.id.voidsaletxtdetails_LBL_last4digits));
		assertEquals("210.00", text(details, R.id.voidsaletxtdetails_LBL_AmtRs));
		assertEquals(txn.authCode, text(details, R.id.voidsaletxtdetails_LBL_AuthNo));
		assertEquals(txn.rrn, text(details, R.id.voidsaletxtdetails_LBL_RRNo));
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertEquals(txn.stan, result.getStringExtra("stanId"));
		assertTrue(app.server.gateway.transactions().get(0).voided);
	}

	@Test
	public void saleOfTodayIsVoidedOnTheDateTheScreenChooses() {
		app.cardSaleAtCounter("120.00");
		// No SelectedDate is given, so the date the screen picks by itself must still find a sale
		// made today.
		app.run("VoidSaleAction", app.session(extras("Amount=120.00,Last4digits=0010")));
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertTrue(app.server.gateway.transactions().get(0).voided);
	}

	/**
	 * Reads the text of the TextView with this id on the given screen.
	 */
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
