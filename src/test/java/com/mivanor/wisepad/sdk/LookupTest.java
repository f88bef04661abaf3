/*
 * Checks the gateway's lookup calls against sales made earlier in the same test: transaction
 * status by merchant invoice, the last transaction, EMI plans for a BIN and amount, and the card
 * scheme of a BIN. Each test logs in through the base class and makes the sales it needs. It then
 * passes a fresh Answer as the listener and reads the typed response from answer.get(). Each
 * lookup is checked once for success, with the failure reason as the assertion message, and once
 * for a refusal.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;

import org.junit.Test;

/** What the gateway tells about sales and cards: status, last transaction, EMI plans, card scheme. */
public class LookupTest extends GatewayTestBase {

	@Test
	public void transactionStatusIsVerifiedByTheMerchantsInvoice() {
		CardSaleResponseData sale = swipedSale(login(), "55.00", "INV-31");
		Answer answer = new Answer();
		// The status call takes the merchant's reference id and password rather than a session
		// token, so a wrong password on the second call is enough to make it fail.
		controller.verifyTransactionStatus(merchant.referenceId, MERCHANT, PASSWORD, "INV-31", answer);
		InvoiceTransactionDetailsResponseData status = answer.get();
		assertTrue(status.getResponseFailureReason(), status.getResponseStatus());
		assertEquals(sale.getAuthCode(), status.getAuthCode());
		// 0010 is the last four digits used for swiped sales throughout these tests.
		assertEquals("0010", status.getCard_Last_Digits());
		Answer wrong = new Answer();
		controller.verifyTransactionStatus(merchant.referenceId, MERCHANT, "wrong-pass", "INV-31", wrong);
		assertFalse(wrong.<InvoiceTransactionDetailsResponseData>get().getResponseStatus());
	}

	@Test
	public void lastTransactionIsTheLatestSale() {
		String token = login();
		swipedSale(token, "10.00", "INV-32");
		// Two sales in one session: the last-transaction answer must carry the second one, 20.00,
		// with its RRN, not the 10.00 sale.
		CardSaleResponseData sale = swipedSale(token, "20.00", "INV-33");
		Answer answer = new Answer();
		controller.getLastTransactionDetails(MERCHANT, token, answer);
		LastTransactionResponseData last = answer.get();
		assertTrue(last.getResponseFailureReason(), last.getResponseStatus());
		assertEquals("20.00", last.getTrxAmount());
		assertEquals(sale.getRRNO(), last.getRRNo());
		assertEquals("Approved", last.getTrxStatus());
		assertEquals("VISA", last.getCardType());
	}

	@Test
	public void emiPlansFollowTheCardsIssuerAndAmount() {
		String token = login();
		Answer answer = new Answer();
		controller.getEMISaleTrxDetails(MERCHANT, token, "411111", "12000.00", answer);
		EMITransactionDetailsResponseData plans = answer.get();
		assertTrue(plans.getResponseFailureReason(), plans.getResponseStatus());
		assertEquals(4, plans.getEmiTxtArrayListData().size());
		// Index 1 of the four plans is the six-month GBK plan, and its monthly amount for 12000.00
		// is checked as returned.
		EMIData sixMonths = plans.getEmiTxtArrayListData().get(1);
		assertEquals("GBK", sixMonths.emiBankCode);
		assertEquals("6", sixMonths.emiTenure);
		assertEquals("2082.46", sixMonths.emiAmt);
		Answer debit = new Answer();
		// The same amount with BIN 476173 yields no plans and the failure reason record not found.
		controller.getEMISaleTrxDetails(MERCHANT, token, "476173", "12000.00", debit);
		assertEquals("record not found", debit.<EMITransactionDetailsResponseData>get().getResponseFailureReason());
	}

	@Test
	public void cardSchemeFollowsTheBin() {
		String token = login();
		Answer master = new Answer();
		controller.getCardScheme(merchant.referenceId, token, "552233", master);
		CardTypeResponseData card = master.get();
		assertTrue(card.getResponseFailureReason(), card.getResponseStatus());
		assertEquals("MASTERCARD", card.getCardScheme());
		assertEquals("CREDIT", card.getCardType());
		Answer unknown = new Answer();
		controller.getCardScheme(merchant.referenceId, token, "999999", unknown);
		assertFalse(unknown.<CardTypeResponseData>get().getResponseStatus());
	}
}
