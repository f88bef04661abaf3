/*
 * Exercises the gateway connection and merchant authentication through the shared controller from
 * the base class. The connection test reads the link list of status strings, stops and restarts
 * the connection, and waits for each status in turn. The login tests cover the plain, app and
 * non-PIN logins, refusals, the duplicate-request guard and a password change. They space
 * successive logins with twoSecondsLater so that a later login is not refused as a repeat.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;

import java.util.Arrays;

import org.junit.Test;

/** The gateway connection, merchant login in its three forms, and change of password. */
public class MerchantAccessTest extends GatewayTestBase {

	@Test
	public void gatewayConnectionReportsConnectingConnectedAndDisconnected() {
		// Connecting must be the first status recorded and Connected the last, whatever came
		// between.
		assertEquals("Connecting", link.get(0));
		assertEquals(Arrays.asList("Connected"), link.subList(link.size() - 1, link.size()));
		controller.stopMSGatewayConnection();
		await(() -> link.contains("disConnect"));
		controller.startMSGatewayConnection(app);
		// A Connected must come after the disConnect, so a status recorded before the stop cannot
		// satisfy the wait.
		await(() -> link.lastIndexOf("Connected") > link.indexOf("disConnect"));
	}

	@Test
	public void merchantLogsInAndGetsASessionAndProfile() {
		Answer answer = new Answer();
		controller.authenticateMerchant(MERCHANT, PASSWORD, answer);
		LoginResponseData login = answer.get();
		assertTrue(login.getResponseFailureReason(), login.getResponseStatus());
		// A session token is 16 characters, and the reference id and MID must match the merchant
		// the base class set up.
		assertEquals(16, login.getSessionTokeniser().length());
		assertEquals(merchant.referenceId, login.getReferenceId());
		assertEquals(merchant.mid, login.getMID());
		assertEquals("INR", login.getCurrency());
		assertTrue(login.isEmiEnabled());
	}

	@Test
	public void appAndNonPinLoginsGetTheirOwnSessions() {
		Answer forApps = new Answer();
		controller.authenticateMerchantForApps(MERCHANT, PASSWORD, forApps, "mswipe");
		LoginResponseData first = forApps.get();
		assertTrue(first.getResponseStatus());
		twoSecondsLater();
		Answer nonPin = new Answer();
		controller.authenticateNonPinBasedMerchant(MERCHANT, PASSWORD, nonPin);
		LoginResponseData second = nonPin.get();
		assertTrue(second.getResponseStatus());
		assertNotEquals(first.getSessionTokeniser(), second.getSessionTokeniser());
	}

	@Test
	public void wrongPasswordOrUnknownMerchantIsRefused() {
		Answer wrong = new Answer();
		controller.authenticateMerchant(MERCHANT, "wrong-pass", wrong);
		LoginResponseData refused = wrong.get();
		assertFalse(refused.getResponseStatus());
		assertEquals("invalid merchant id or password", refused.getResponseFailureReason());
		twoSecondsLater();
		Answer unknown = new Answer();
		controller.authenticateMerchant("NOBODY", PASSWORD, unknown);
		assertFalse(unknown.<LoginResponseData>get().getResponseStatus());
	}

	@Test
	public void secondLoginInsideTheGuardIntervalIsRefused() {
		// With this flag on, the second of two back-to-back logins is answered with error number
		// 105 while the first still succeeds.
		controller.setMultipelRequestTrxRespose(true);
		Answer first = new Answer();
		Answer second = new Answer();
		controller.authenticateMerchant(MERCHANT, PASSWORD, first);
		controller.authenticateMerchant(MERCHANT, PASSWORD, second);
		LoginResponseData refused = second.get();
		assertFalse(refused.getResponseStatus());
		assertEquals(105, refused.getErrorNo());
		assertTrue(first.<LoginResponseData>get().getResponseStatus());
	}

	@Test
	public void passwordChangeGivesANewSessionAndTheNewPasswordLogsIn() {
		String token = login();
		Answer answer = new Answer();
		// The new password holds & and <, characters that must be escaped in XML, so the later
		// login shows they reached the gateway as typed.
		controller.changePassword(MERCHANT, token, PASSWORD, "new&pass<99", answer);
		ChangePasswordResponseData changed = answer.get();
		assertTrue(changed.getResponseFailureReason(), changed.getResponseStatus());
		assertNotEquals(token, changed.getSessionTokeniser());
		twoSecondsLater();
		// The old password must now be refused and the new one accepted, each after a pause so
		// that neither is taken as a repeat.
		Answer old = new Answer();
		controller.authenticateMerchant(MERCHANT, PASSWORD, old);
		assertFalse(old.<LoginResponseData>get().getResponseStatus());
		twoSecondsLater();
		Answer fresh = new Answer();
		controller.authenticateMerchant(MERCHANT, "new&pass<99", fresh);
		assertTrue(fresh.<LoginResponseData>get().getResponseStatus());
	}
}
