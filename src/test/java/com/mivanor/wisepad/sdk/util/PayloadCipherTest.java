package com.mivanor.wisepad.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.mivanor.wisepad.sdk.data.AppState;

import org.junit.Test;

/** The two payload ciphers every request rests on: each gives its text back, and only under its key. */
public class PayloadCipherTest {

	/**
	 * Returns false whether a wrong key throws or decrypts to other text, so the negative asserts
	 * hold for either outcome; scramble picks the session-key pair (decryptWithContext), otherwise
	 * the header pair (decrypt).
	 */
	private static boolean gives(String text, String sealed, boolean scramble) {
		try {
			return text.equals(scramble ? SdkUtils.decryptWithContext(sealed, null) : SdkUtils.decrypt(sealed));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	public void headerFieldComesBackAndNotUnderAnotherPageKey() throws Exception {
		// A header field encrypted with SdkUtils.encrypt must come out changed and decrypt back to
		// itself; swapping only its first character (to 9, or to 8 if it already was 9) must stop
		// it decrypting to the same text.
		String sealed = SdkUtils.encrypt("MER1001");
		assertNotEquals("MER1001", sealed);
		assertEquals("MER1001", SdkUtils.decrypt(sealed));
		// the leading digit names the page key
		String otherPage = (sealed.charAt(0) == '9' ? "8" : "9") + sealed.substring(1);
		assertFalse(gives("MER1001", otherPage, false));
	}

	/**
	 * The body cipher takes its key from AppState.invoiceNo at call time, so setting that field
	 * before encrypting and changing it before decrypting is what tests the key.
	 */
	@Test
	public void bodyComesBackUnderTheSessionKeyOnly() throws Exception {
		String body = "<zz><a>02:00:00:00:00:00</a><b>100.00</b></zz>";
		AppState.invoiceNo = "Tok3nAbcdEfgh234";
		String sealed = SdkUtils.encryptWithContext(body, null);
		// Two encryptions of the same body under the same key differ, yet the first still
		// decrypts, so each call seals differently and decryption does not depend on which call
		// made it.
		assertNotEquals(sealed, SdkUtils.encryptWithContext(body, null));
		assertEquals(body, SdkUtils.decryptWithContext(sealed, null));
		AppState.invoiceNo = "0therKeyAbcdEfgh";
		assertFalse(gives(body, sealed, true));
	}
}
