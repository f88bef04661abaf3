/*
 * Runs the SDK's cash and cheque sales through MerchantApp, then checks three things: what the
 * gateway under app.server recorded, the receipt screen, and the Intent the merchant app finally
 * gets. The cash test walks the screens by hand: it waits for the sale screen to finish, goes back
 * to reach the receipt, submits unsigned, signs, then submits and confirms. The bank test calls
 * app.run and checks only the outcome and the screens left in app.screens.
 */
package com.mivanor.wisepad.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.mivanor.standin.gateway.Gateway;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.start.MerchantApp;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleActivity;

import org.junit.Test;

/** Cash and cheque (bank) sales, each signed on the receipt screen and the receipt sent to the gateway. */
public class SaleScreensTest extends ScreenTestBase {

	@Test
	public void cashSaleIsSignedAndItsReceiptSent() {
		app.launch("CashSaleAction", app.session(extras("Amount=150.00,MobileNumber=" + MerchantApp.MOBILE + ",Reciept=RC-7,Notes=counter")));
		Activity sale = app.nextScreen();
		assertEquals(MSCashSaleActivity.class, sale.getClass());
		// The sale screen finishes on its own and the test only waits for it; back then brings up
		// the receipt screen as the next one.
		app.await(sale::isFinishing);
		app.back();
		Activity receipt = app.nextScreen();
		// The gateway's first recorded transaction is this sale, and its voucher number must
		// appear in the receipt details text.
		Gateway.Txn txn = app.server.gateway.transactions().get(0);
		assertEquals("CASH", txn.kind);
		assertEquals("150.00", txn.amount);
		assertEquals("counter", txn.notes);
		assertEquals("Cash sale", ((TextView) receipt.findViewById(R.id.topbar_LBL_heading)).getText().toString());
		assertTrue(((TextView) receipt.findViewById(R.id.creditsale_TXT_redceiptdetails)).getText().toString().contains("voucher no: " + txn.voucher));
		// submit without a signature is refused on the screen
		app.tap(receipt.findViewById(R.id.creditsale_BTN_submitsignature));
		assertEquals("Please sign the receipt to proceed.", ((TextView) MerchantApp.dialog().findViewById(R.id.customdlg_sdk_TXT_Info)).getText().toString());
		app.tap(MerchantApp.dialog().findViewById(R.id.customdlg_sdk_RLT_yes));
		// The refused submit uploads nothing, so the recorded transaction still has no signature.
		assertNull(txn.signature);
		app.sign(receipt.findViewById(R.id.cashsalereceiptview_CSRV_receipt));
		app.tap(receipt.findViewById(R.id.creditsale_BTN_submitsignature));
		// The dialog after a signed submit is waited for rather than read at once.
		app.await(() -> MerchantApp.dialog() != null);
		app.tap(MerchantApp.dialog().findViewById(R.id.customdlg_sdk_RLT_yes));
		app.back();
		assertNull(app.nextScreen());
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertTrue(app.result.getBooleanExtra("signatureUpdateStatus", false));
		assertEquals("150.00", app.result.getStringExtra("mAmt"));
		assertEquals(txn.voucher, app.result.getStringExtra("mVoucherNo"));
		assertNotNull(app.server.gateway.transactions().get(0).signature);
	}

	@Test
	public void bankSaleRecordsTheChequeAndSendsTheSignedReceipt() {
		// given only the user id and password, the SDK signs in before the sale
		Intent result = app.run("BankSaleAction", extras("Amount=2500.00,Cheque=000123,FormatedDate=14/12/2026,Reciept=RC-8"));
		Gateway.Txn txn = app.server.gateway.transactions().get(0);
		assertEquals("CHEQUE", txn.kind);
		assertEquals("000123", txn.chequeNo);
		assertEquals("14/12/2026", txn.chequeDate);
		assertEquals("Bank sale", ((TextView) app.screens.get(1).findViewById(R.id.topbar_LBL_heading)).getText().toString());
		assertEquals(Activity.RESULT_OK, app.resultCode);
		assertEquals(txn.invoice, result.getStringExtra("mInvoiceNo"));
		assertTrue(result.getBooleanExtra("signatureUpdateStatus", false));
		assertNotNull(txn.signature);
		assertFalse(txn.voided);
	}
}
