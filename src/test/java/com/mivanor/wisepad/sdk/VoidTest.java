/*
 * Checks the lookup-then-void flows for card, preauth and cash sales against the sales the base
 * class records. Each test makes a sale, finds it again by date, amount and last four digits, and
 * feeds the fields of the found record into the matching void call. lastRecorded then shows
 * whether the sale was marked voided. The details helper does the card lookup, through either the
 * plain call or the one used before an OTP void, and asserts that it succeeded. Refusals are
 * checked for a second void, an unknown sale, an empty merchant id and a wrong OTP.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PreAuthData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;

import org.junit.Test;

/** Looking a sale up and voiding it: plain, with an OTP, preauth, cash. */
public class VoidTest extends GatewayTestBase {

	/**
	 * Looks the sale up by its date and amount with last four digits 0010 and returns the found
	 * record. If the lookup fails, the test fails with the gateway's reason as the message.
	 */
	private TransactionDetailsResponseData details(String token, CardSaleResponseData sale, boolean forOtp) {
		Answer answer = new Answer();
		if (forOtp) {
			controller.getCardSaleTrxDetailsForOTP(MERCHANT, token, sale.getDate(), sale.getTrxAmount(), "0010", answer);
		} else {
			controller.getCardSaleTrxDetails(MERCHANT, token, sale.getDate(), sale.getTrxAmount(), "0010", answer);
		}
		TransactionDetailsResponseData found = answer.get();
		assertTrue(found.getResponseFailureReason(), found.getResponseStatus());
		return found;
	}

	@Test
	public void saleFoundByItsDetailsIsVoidedOnce() {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "210.00", "INV-21");
		TransactionDetailsResponseData found = details(token, sale, false);
		// The found record's STAN is the sale's standId and its RRN is the sale's RRN, so the
		// lookup matched this sale.
		assertEquals(sale.getStandId(), found.getStanNo());
		assertEquals(sale.getRRNO(), found.getRRNo());
		Answer answer = new Answer();
		controller.processVoidTransaction(MERCHANT, token, sale.getDate(), found.getTrxAmount(), found.getCardLastFourDigits(), found.getStanNo(), found.getVoucherNo(), answer);
		VoidTransactionResponseData voided = answer.get();
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		assertEquals("VISA", voided.getCardType());
		assertTrue(lastRecorded().voided);
		Answer again = new Answer();
		// The same void sent again, through the overload with one more empty argument, is refused
		// with transaction already voided.
		controller.processVoidTransaction(MERCHANT, token, sale.getDate(), found.getTrxAmount(), "0010", found.getStanNo(), found.getVoucherNo(), "", again);
		VoidTransactionResponseData refused = again.get();
		assertFalse(refused.getResponseStatus());
		assertEquals("transaction already voided", refused.getResponseFailureReason());
	}

	@Test
	public void detailsOfAnUnknownSaleOrForNoMerchantAreRefused() {
		String token = login();
		Answer unknown = new Answer();
		// A date and amount that match no sale made in this test give record not found.
		controller.getCardSaleTrxDetails(MERCHANT, token, "01/01/2027", "1.00", "0010", unknown);
		TransactionDetailsResponseData none = unknown.get();
		assertFalse(none.getResponseStatus());
		assertEquals("record not found", none.getResponseFailureReason());
		Answer noMerchant = new Answer();
		// An empty merchant id is refused as well.
		controller.getCardSaleTrxDetails("", token, "01/01/2027", "1.00", "0010", noMerchant);
		assertFalse(noMerchant.<TransactionDetailsResponseData>get().getResponseStatus());
	}

	@Test
	public void voidWithOtpNeedsTheOtpSentToTheMerchant() {
		CardSaleResponseData sale = swipedSale(login(), "99.00", "INV-22");
		// the void comes later, in a new session: the OTP is asked for first
		String token = login();
		Answer otpAnswer = new Answer();
		controller.initiateVoidTransactionWithOTP(MERCHANT, token, otpAnswer);
		OTPResponseData sent = otpAnswer.get();
		assertTrue(sent.getResponseFailureReason(), sent.getResponseStatus());
		// The lookup for the OTP void comes after the OTP request, in the same session.
		TransactionDetailsResponseData found = details(token, sale, true);
		// The OTP is read from the last SMS the gateway sent to the merchant's mobile number.
		String otp = server.gateway.lastSms(MOBILE);
		assertNotNull(otp);
		Answer wrong = new Answer();
		controller.processVoidTransactionWithOTP(MERCHANT, token, sale.getDate(), "99.00", "0010", found.getStanNo(), found.getVoucherNo(), "",
				otp.equals("000000") ? "111111" : "000000", wrong);
		VoidTransactionResponseData refused = wrong.get();
		assertFalse(refused.getResponseStatus());
		assertEquals("invalid OTP", refused.getResponseFailureReason());
		// A wrong OTP leaves the sale unvoided, so the later void with the right OTP is the one
		// that takes effect.
		assertFalse(lastRecorded().voided);
		Answer right = new Answer();
		controller.processVoidTransactionWithOTP(MERCHANT, token, sale.getDate(), "99.00", "0010", found.getStanNo(), found.getVoucherNo(), "", otp, right);
		VoidTransactionResponseData voided = right.get();
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		assertTrue(lastRecorded().voided);
	}

	@Test
	public void openPreauthIsListedAndVoided() {
		String token = login();
		CardSaleResponseData sale = preauthSale(token, "300.00", "INV-23");
		Answer list = new Answer();
		controller.getPreauthSaleTrxDetails(MERCHANT, token, sale.getDate(), "300.00", "0010", list);
		PreauthTransactionDetailsResponsedata open = list.get();
		assertTrue(open.getResponseFailureReason(), open.getResponseStatus());
		// Exactly one open preauth matches the sale, and its auth number ties it to the sale's
		// auth code.
		assertEquals(1, open.getPreauthTxtResultData().size());
		PreAuthData preauth = open.getPreauthTxtResultData().get(0);
		assertEquals(sale.getAuthCode(), preauth.authNo);
		Answer answer = new Answer();
		controller.processPreauthVoidTransaction(MERCHANT, token, preauth.trxDate, preauth.trxAmount, preauth.cardLastFourDigits, preauth.stanNo,
				preauth.voucherNo, preauth.merchantInvoce, answer);
		VoidTransactionResponseData voided = answer.get();
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		// The void's receipt carries the RRN of the preauth sale.
		assertEquals(sale.getRRNO(), voided.getReceiptData().rrNo);
		assertTrue(lastRecorded().voided);
	}

	@Test
	public void cashSaleFoundByItsDetailsIsVoided() {
		String token = login();
		CashSaleResponseData sale = cashSale(token, "45.00", null);
		Answer list = new Answer();
		controller.getCashSaleTrxDetails(MERCHANT, token, sale.getDate(), "45.00", "", list);
		CashSaleTrxDetailsResponseData found = list.get();
		assertTrue(found.getResponseFailureReason(), found.getResponseStatus());
		CashSaleData cash = found.getCashSaleData().get(0);
		// The voucher and invoice numbers of the first listed cash sale must be those of the sale
		// just made.
		assertEquals(sale.getVoucherNo(), cash.voucherNo);
		assertEquals(sale.getInvoiceNo(), cash.invoiceNo);
		Answer answer = new Answer();
		controller.processCashVoidTransaction(MERCHANT, token, cash.trxDate, cash.trxAmount, cash.voucherNo, answer);
		VoidTransactionResponseData voided = answer.get();
		assertTrue(voided.getResponseFailureReason(), voided.getResponseStatus());
		// The void's date must equal the void date kept on the recorded sale.
		assertEquals(lastRecorded().voidDate, voided.getTrxDate());
	}
}
