/*
 * Gives every screen test a fresh MerchantApp, made before and closed after each test, with
 * MerchantApp.ShadowFinishingActivity applied, plus a helper for extras that carry the shared
 * merchant's user id and password.
 */
package com.mivanor.wisepad.sdk.view;

import android.os.Bundle;

import com.mivanor.wisepad.sdk.start.MerchantApp;

import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Shared set-up of the screen tests: the merchant app (MerchantApp) with the gateway stand-in, for each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MerchantApp.ShadowFinishingActivity.class)
public abstract class ScreenTestBase {

	protected MerchantApp app;

	@Before
	public void openApp() throws IOException {
		app = new MerchantApp();
	}

	@After
	public void closeApp() throws IOException {
		app.close();
	}

	/** The extras a merchant app starts an action with: "k=v,..." and the merchant's user id and password. */
	protected static Bundle extras(String more) {
		// For example extras("Amount=10.00") yields username=USER,password=PASSWORD,Amount=10.00
		// with the constants filled in; with an empty string the text ends in a comma.
		return MerchantApp.extras("username=" + MerchantApp.USER + ",password=" + MerchantApp.PASSWORD + "," + more);
	}
}
