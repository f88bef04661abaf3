// The start: plays the merchant app once against the gateway stand-in, for the action and extras given on the command line, and prints the result intent.
package com.mivanor.wisepad.sdk.start;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * mvn -B -q test -Dtest=Start -Dstart.action=LoginAction -Dstart.extras=username=9876543210,password=123456
 * (-Dstart.cardsale=AMOUNT first makes a swiped card sale at the counter, for LastTrx and VoidSaleAction;
 * -Dstart.card=swipe|chip: how the card goes into the paired WisePad for CardSaleAction and CashAtPosAction).
 * Surefire runs only classes named *Test, so the plain test run leaves this one out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MerchantApp.ShadowFinishingActivity.class)
public class Start {

	/**
	 * Reads the action and extras from system properties, defaulting to a login as the merchant; a
	 * counter sale or reader pairing happens first only when asked for, then one run is played and
	 * printed.
	 */
	@Test
	public void start() throws Exception {
		String action = System.getProperty("start.action", "LoginAction");
		String extras = System.getProperty("start.extras", "username=" + MerchantApp.USER + ",password=" + MerchantApp.PASSWORD);
		// try-with-resources closes the app, stopping the gateway link, the reader if paired and
		// the server, even when the run fails.
		try (MerchantApp app = new MerchantApp()) {
			System.out.println("gateway stand-in on 127.0.0.1:" + app.server.getPort() + ", merchant " + MerchantApp.USER + ", password " + MerchantApp.PASSWORD);
			Bundle given = MerchantApp.extras(extras);
			String amount = System.getProperty("start.cardsale");
			if (amount != null) {
				// Done before the action's own run, so LastTrx and VoidSaleAction find a recorded
				// sale; prints the date, amount and RRN when approved, the failure reason
				// otherwise.
				CardSaleResponseData sale = app.cardSaleAtCounter(amount);
				System.out.println("card sale at the counter: " + (sale.getResponseStatus() ? "approved, " + sale.getDate() + ", amount " + amount
						+ ", card ending " + MerchantApp.CARD.substring(12) + ", RRN " + sale.getRRNO() : sale.getResponseFailureReason()));
			}
			if (action.equals("CardSaleAction") || action.equals("CashAtPosAction")) {
				// Any start.card value other than "chip", or none, means the card is swiped.
				app.pairReader(System.getProperty("start.card", "swipe").equals("chip"));
				System.out.println("WisePad 2 paired (card-reader stand-in), card " + MerchantApp.CARD + " by " + (app.chip ? "chip" : "swipe") + ", PIN on its keypad");
			}
			app.run(action, given);
			// Screens are printed after the run, from the views they still hold, in the order the
			// SDK opened them.
			for (Activity screen : app.screens) {
				StringBuilder shown = new StringBuilder();
				words(screen.getWindow().getDecorView(), shown);
				System.out.println("screen: " + screen.getClass().getSimpleName() + shown);
			}
			System.out.println(action + " -> " + app.describe());
		}
	}

	/** The words a screen showed, as a person read them. */
	private static void words(View view, StringBuilder into) {
		// An invisible view is skipped along with everything inside it.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		} else if (view instanceof TextView && ((TextView) view).length() > 0 && !(view instanceof EditText)) {
			into.append(into.length() == 0 ? ": " : " | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				words(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}
}
