package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import com.mivanor.standin.gateway.Gateway;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;

import org.junit.Test;

/** Cash and bank (cheque) sales, their app-built forms, and the cash sale receipt. */
public class CashBankSaleTest extends GatewayTestBase {

	@Test
	public void cashSaleIsRecordedWithItsInvoiceAndVoucher() {
		String token = login();
		// A null cheque number makes cashSale record a CASH sale. A cheque number, as in
		// bankSaleKeepsTheCheque, records CHEQUE.
		CashSaleResponseData first = cashSale(token, "250.00", null);
		CashSaleResponseData second = cashSale(token, "40.00", null);
		assertNotEquals(first.getVoucherNo(), second.getVoucherNo());
		assertEquals(merchant.mid, second.getMID());
		assertEquals("40.00", second.getReceiptData().totalAmount);
		assertEquals(second.getInvoiceNo(), second.getReceiptData().invoiceNo);
		assertEquals("CASH", lastRecorded().kind);
	}

	@Test
	public void bankSaleKeepsTheCheque() {
		CashSaleResponseData sale = cashSale(login(), "1500.00", "000123");
		assertEquals("000123", sale.getReceiptData().chequeNo);
		Gateway.Txn recorded = lastRecorded();
		assertEquals("CHEQUE", recorded.kind);
		// The cheque date is not passed in this test, so the recorded date is the one cashSale
		// supplies.
		assertEquals("01/01/2027", recorded.chequeDate);
	}

	@Test
	public void appBuiltCashAndBankSalesAreRecorded() {
		String token = login();
		// The same mt3 is reused for the bank sale below, with only the cash fields swapped.
		String mt3 = "<zz><a>dev</a><b>APP-C1</b><c>" + MOBILE + "</c><d></d><e>33.00</e><f>app cash</f><g>Cash</g><h></h><i></i><j></j><k>N</k></zz>";
		Answer cash = new Answer();
		controller.processCashSaleOnlineForApps(merchant.referenceId, token, "mswipe", mt3, cash);
		assertTrue(cash.<CashSaleResponseData>get().getResponseStatus());
		assertEquals("CASH", lastRecorded().kind);
		// The bank sale is sent only after twoSecondsLater, which separates it from the cash sale.
		twoSecondsLater();
		Answer bank = new Answer();
		controller.processBankSaleOnlineForApps(merchant.referenceId, token, "mswipe",
				mt3.replace("<g>Cash</g><h></h><i></i>", "<g>Cheque</g><h>02/01/2027</h><i>000777</i>"), bank);
		CashSaleResponseData cheque = bank.get();
		assertTrue(cheque.getResponseFailureReason(), cheque.getResponseStatus());
		assertEquals("000777", lastRecorded().chequeNo);
	}

	@Test
	public void cashReceiptCarriesTheSignatureImage() {
		String token = login();
		CashSaleResponseData sale = cashSale(token, "75.00", null);
		Answer answer = new Answer();
		CashSaleReceiptView view = onScreen(new CashSaleReceiptView(app));
		ColorDrawable red = new ColorDrawable(0xFFFF0000);
		view.setBackground(red);
		// As with the card receipt, the background lands on the view's first child.
		assertSame(red, view.getChildAt(0).getBackground());
		controller.processCashSaleReceipt(MERCHANT, token, sale, view, answer);
		CashSaleReceiptResponseData receipt = answer.get();
		assertTrue(receipt.getResponseFailureReason(), receipt.getResponseStatus());
		assertNotNull(lastRecorded().signature);
		// The recorded signature is present and its first byte is FF.
		assertEquals((byte) 0xFF, lastRecorded().signature[0]);
	}
}
