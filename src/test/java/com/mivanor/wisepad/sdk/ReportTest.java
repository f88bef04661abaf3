/*
 * Builds one day's trade through the gateway and checks the histories and summaries it reports
 * back. daysTrade must run first in each report test. It logs in, records two card sales and voids
 * one, then makes three cash sales, one with a cheque number, and keeps the session token and the
 * day in fields. Each test then reads a history string or a summary and compares it with the
 * totals of that trade. The last test checks that a resent receipt is counted only for a sale that
 * matches.
 */
package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;

import org.junit.Test;

/** History and summary of card, cash and bank sales, computed from what was recorded; resent receipts. */
public class ReportTest extends GatewayTestBase {

	/**
	 * Session opened by daysTrade and reused by every report call in the same test.
	 */
	private String token;
	/**
	 * First 10 characters of the kept sale's date, passed as the day to the summary calls.
	 */
	private String day;

	/** Two card sales of which one is voided, two cash sales, one cheque sale. */
	private void daysTrade() {
		token = login();
		CardSaleResponseData kept = swipedSale(token, "100.00", "INV-41");
		CardSaleResponseData voided = swipedSale(token, "30.00", "INV-42");
		Answer voidAnswer = new Answer();
		// The void finds the voided sale by its date, amount, last four digits, STAN and voucher
		// number.
		controller.processVoidTransaction(MERCHANT, token, voided.getDate(), "30.00", "0010", voided.getStandId(), voided.getVoucherNo(), voidAnswer);
		assertTrue(voidAnswer.<VoidTransactionResponseData>get().getResponseStatus());
		twoSecondsLater();
		cashSale(token, "12.50", null);
		cashSale(token, "7.50", null);
		// The cheque number puts this 900.00 sale in the bank history and summary instead of the
		// cash ones.
		cashSale(token, "900.00", "000321");
		day = kept.getDate().substring(0, 10);
	}

	@Test
	public void cardHistoryListsEachSaleWithItsStatus() {
		daysTrade();
		Answer answer = new Answer();
		controller.getCardHistory(MERCHANT, token, answer);
		String history = answer.<CardHistoryDetailsResponseData>get().getCardHistoryResultData();
		// Counts the records: splitting on <data> gives one more piece than there are tags, so two
		// sales give three pieces.
		assertEquals(2, history.split("<data>").length - 1);
		assertTrue(history.contains("<TrxAmount>30.00</TrxAmount><TrxType>SALE</TrxType>"));
		assertTrue(history.contains("<TrxStatus>Voided</TrxStatus>"));
	}

	@Test
	public void cashAndBankHistoriesListTheirOwnSales() {
		daysTrade();
		Answer cash = new Answer();
		controller.getCashHistory(MERCHANT, token, cash);
		String cashHistory = cash.<CashHistoryDetailsResponseData>get().getCashHistoryResultData();
		assertEquals(2, cashHistory.split("<data>").length - 1);
		assertTrue(cashHistory.contains("<TrxAmount>12.50</TrxAmount>"));
		Answer bank = new Answer();
		controller.getBankHistory(MERCHANT, token, bank);
		String bankHistory = bank.<BankHistoryDetailsResponseData>get().getBankHistoryResultData();
		assertTrue(bankHistory.contains("<TrxAmount>900.00</TrxAmount>"));
		assertTrue(bankHistory.contains("<ChequeNo>000321</ChequeNo>"));
	}

	@Test
	public void cardSummaryCountsSalesAndVoidsOfTheDay() {
		daysTrade();
		Answer answer = new Answer();
		controller.getCardSummary(MERCHANT, token, day, answer);
		CardSummaryDetailsResponseData summary = answer.get();
		assertTrue(summary.getResponseFailureReason(), summary.getResponseStatus());
		assertEquals("100.00", summary.getCardSaleAmount());
		assertEquals("1", summary.getCardSaleCount());
		assertEquals("30.00", summary.getVoidSaleAmount());
		assertEquals("1", summary.getVoidSaleCount());
		// One kept sale plus one void gives 2.
		assertEquals("2", summary.getTotalSwipesAndVoids());
	}

	@Test
	public void cashAndBankSummariesAddUpTheirSales() {
		daysTrade();
		Answer cash = new Answer();
		controller.getCashSummary(MERCHANT, token, day, cash);
		CashSummaryDetailsResponseData cashSummary = cash.get();
		// 12.50 + 7.50 = 20.00 over 2 sales, with the cheque sale left out.
		assertEquals("20.00", cashSummary.getCashSaleAmount());
		assertEquals("2", cashSummary.getCashSaleCount());
		Answer bank = new Answer();
		controller.getBankSummary(MERCHANT, token, day, bank);
		BankSummaryDetailsResponseData bankSummary = bank.get();
		assertEquals("900.00", bankSummary.getBankSaleAmount());
		assertEquals("1", bankSummary.getBankSaleCount());
	}

	@Test
	public void receiptIsResentForAKnownSaleOnly() {
		// Uses its own session and sale, without daysTrade.
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "18.00", "INV-43");
		Answer answer = new Answer();
		controller.processResendReceipt(MERCHANT, token, "18.00", "0010", sale.getStandId(), answer);
		assertTrue(answer.<ResendReceiptResponsedata>get().getResponseStatus());
		assertEquals(1, lastRecorded().receiptsSent);
		Answer unknown = new Answer();
		// 19.00 matches no sale, so nothing is resent and the count on the recorded sale stays at
		// 1.
		controller.processResendReceipt(MERCHANT, token, "19.00", "0010", sale.getStandId(), unknown);
		assertFalse(unknown.<ResendReceiptResponsedata>get().getResponseStatus());
		assertEquals(1, lastRecorded().receiptsSent);
	}
}
