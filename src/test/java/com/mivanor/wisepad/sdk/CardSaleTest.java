package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.mivanor.standin.gateway.Gateway;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.component.OnClickCardSaleReceiptViewListener;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Card sale online in its forms, swiped and chip, and the sale receipt with the signature. */
public class CardSaleTest extends GatewayTestBase {

	@Test
	public void swipedSaleIsApprovedWithItsOwnReferences() {
		String token = login();
		CardSaleResponseData first = swipedSale(token, "100.00", "INV-1");
		CardSaleResponseData second = swipedSale(token, "120.00", "INV-2");
		// The RRN is exactly twelve digits and the auth code six, and two consecutive sales get
		// different RRNs, stand ids and voucher numbers.
		assertTrue(first.getRRNO().matches("[0-9]{12}"));
		assertTrue(first.getAuthCode().matches("[0-9]{6}"));
		assertNotEquals(first.getRRNO(), second.getRRNO());
		assertNotEquals(first.getStandId(), second.getStandId());
		assertNotEquals(first.getVoucherNo(), second.getVoucherNo());
		assertEquals("VISA", second.getCardType());
		assertEquals(merchant.mid, second.getMID());
		assertEquals("120.00", second.getReceiptData().totalAmount);
		// The masked number keeps the first six and last four digits and replaces the six between
		// with X.
		assertEquals("476173XXXXXX0010", second.getReceiptData().cardNo);
		Gateway.Txn recorded = lastRecorded();
		assertEquals("INV-2", recorded.merchantInvoice);
		assertEquals(second.getAuthCode(), recorded.authCode);
	}

	@Test
	public void chipSaleWaitsForTheCardsFinalApproval() {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.ICC_CARD, VISA_DEBIT);
		// Set up before the sale call, so the online result is fed back to the chip for its final
		// approval.
		chipAnswersOnlineResult();
		Answer answer = new Answer();
		controller.processCardSaleOnline(merchant.referenceId, token, "80.00", "0.00", MOBILE, "INV-9", "", "", false, true, "", 0, 0,
				"", "", "", "", "", "", "", "", "", "", answer);
		CardSaleResponseData sale = answer.get();
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		// issuerScripts holds exactly one entry, the value handed back to the card.
		assertEquals(Arrays.asList("8A023030"), issuerScripts);
		assertEquals("0000008000", sale.getTVR());
		assertEquals("E800", sale.getTSI());
		assertEquals(lastRecorded().rrn, sale.getRRNO());
		assertEquals("80.00", sale.getReceiptData().totalAmount);
	}

	@Test
	public void saleWithCashAddsTheCashToTheTotal() {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, VISA_DEBIT);
		Answer answer = new Answer();
		controller.processSaleWithCashOnline(merchant.referenceId, token, "100.00", "0.00", MOBILE, "INV-3", "", "", false, true, "", "50.00",
				"", "", "", "", "", "", "", "", "", "", answer);
		CardSaleResponseData sale = answer.get();
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		// The transaction amount is the sale plus the cash: 100.00 + 50.00 = 150.00.
		assertEquals("150.00", sale.getTrxAmount());
		assertEquals("50.00", sale.getReceiptData().cashAmount);
		assertEquals("SALE_WITH_CASH", lastRecorded().kind);
	}

	@Test
	public void preauthSaleIsRecordedAsPreauth() {
		CardSaleResponseData sale = preauthSale(login(), "300.00", "INV-4");
		assertTrue(sale.getIsPreAuthSale());
		assertEquals("PREAUTH", lastRecorded().kind);
		assertEquals(lastRecorded().authCode, sale.getAuthCode());
	}

	@Test
	public void emiSaleCarriesThePlanOnItsReceipt() {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, VISA_CREDIT);
		Answer answer = new Answer();
		controller.processEMISaleOnline(merchant.referenceId, token, "12000.00", "0.00", MOBILE, "INV-5", "", "", false, true, "", "6", "GBK",
				"", "", "", "", "", "", "", "", "", "", answer);
		CardSaleResponseData sale = answer.get();
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		assertEquals("6", sale.getReceiptData().noOfEmi);
		// 12000 at 14 % a year over 6 months
		assertEquals("2082.46", sale.getReceiptData().emiPerMonthAmount);
		// The total equals six monthly payments: 6 × 2082.46 = 12494.76.
		assertEquals("12494.76", sale.getReceiptData().total_Pay_Amount);
	}

	@Test
	public void appBuiltSaleIsApproved() {
		String token = login();
		cardRead(CARDSCHEMERRESULTS.MAG_CARD, VISA_DEBIT);
		String mt3 = "<zz><a>dev</a><b>TEST CARD|2512</b><c>APP-7</c><d><![CDATA[TEST CARD]]></d><e>0010</e><f>2512</f><g></g><h></h>"
				+ "<i>75.00</i><j>" + MOBILE + "</j><k></k><l>app sale</l><m>476173</m><n>75.00</n><o>0.00</o></zz>";
		// an earlier transaction still waits to be verified: the sale is refused, and the next request may start
		AppPreferences.setAuxId("7001");
		Answer unverified = new Answer();
		// The same mt3 and amount are sent twice, and only the verification state changes between
		// the two calls.
		controller.processCardSaleOnlineForApps(merchant.referenceId, token, "mswipe", true, mt3, "75.00", false, false, false, unverified);
		assertFalse(unverified.<CardSaleResponseData>get().getResponseStatus());
		// twoSecondsLater and setTransactionVerified both happen before the retry, and the retry
		// is then approved.
		twoSecondsLater();
		controller.setTransactionVerified();
		Answer answer = new Answer();
		controller.processCardSaleOnlineForApps(merchant.referenceId, token, "mswipe", true, mt3, "75.00", false, false, false, answer);
		CardSaleResponseData sale = answer.get();
		assertTrue(sale.getResponseFailureReason(), sale.getResponseStatus());
		assertEquals(lastRecorded().voucher, sale.getVoucherNo());
		// The recorded invoice, "APP-7", is the value carried in the mt3 string, not one passed as
		// a separate argument.
		assertEquals("APP-7", lastRecorded().merchantInvoice);
	}

	@Test
	public void receiptCarriesTheSignatureImageToItsSale() {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "64.00", "INV-6");
		Answer answer = new Answer();
		controller.processCardSaleReceipt(MERCHANT, token, sale, onScreen(new CardSaleReceiptView(app)), answer);
		CardSaleReceiptResponseData receipt = answer.get();
		assertTrue(receipt.getResponseFailureReason(), receipt.getResponseStatus());
		byte[] jpeg = lastRecorded().signature;
		// The recorded signature starts with the JPEG start-of-image marker, FF D8.
		assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
	}

	@Test
	public void receiptViewTakesANewBackgroundAndWorksWithoutAPad() {
		CardSaleReceiptView view = onScreen(new CardSaleReceiptView(app));
		ColorDrawable red = new ColorDrawable(0xFFFF0000);
		view.setBackground(red);
		// A background set on the receipt view ends up on its first child.
		assertSame(red, view.getChildAt(0).getBackground());

		// buttons on, pad off, a sale that needs a signature: Clear and Submit go on to the listener
		CardSaleReceiptView padless = onScreen(new CardSaleReceiptView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.signature_visibility, "false").addAttribute(R.attr.actionbuttons_enable, "true").build()));
		CardSaleResponseData sale = new CardSaleResponseData();
		sale.setSignatureRequired(true);
		padless.setCardSaleResponseData(sale, "INR.");
		final List<String> clicks = new ArrayList<String>();
		padless.setOnClickCardSaleReceiptViewListener(new OnClickCardSaleReceiptViewListener() {
			public void onClickSubmit(View v) {
				clicks.add("submit");
			}

			public void onClickClear(View v) {
				clicks.add("clear");
			}
		});
		// The buttons are the second child of the view's first child: Clear first, then Submit.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) padless.getChildAt(0)).getChildAt(1);
		((Button) buttons.getChildAt(0)).performClick();
		((Button) buttons.getChildAt(1)).performClick();
		// The clicks are awaited rather than read straight away, so the two listener calls must
		// arrive before the check.
		await(() -> clicks.size() == 2);
		assertEquals(Arrays.asList("clear", "submit"), clicks);
	}

	@Test
	public void appBuiltReceiptFindsItsSaleOrIsRefused() {
		String token = login();
		CardSaleResponseData sale = swipedSale(token, "64.00", "INV-8");
		Answer answer = new Answer();
		// The mt3 string carries this sale's stand id and amount, which is how the receipt call
		// finds the sale.
		String mt3 = "<zz><a>dev</a><b>0010</b><c>64.00</c><d>" + sale.getStandId() + "</d><e></e><f>True</f><g></g><h></h><j>true</j><k></k></zz>";
		controller.processCardSaleReceiptForApps(MERCHANT, token, "mswipe", mt3, onScreen(new CardSaleReceiptView(app)), true, answer);
		assertTrue(answer.<CardSaleReceiptResponseData>get().getResponseStatus());
		Answer unknown = new Answer();
		// Changing only the amount, from 64.00 to 65.00, leaves no matching sale, so the receipt
		// is refused.
		controller.processCardSaleReceiptForApps(MERCHANT, token, "mswipe", mt3.replace("<c>64.00", "<c>65.00"), onScreen(new CardSaleReceiptView(app)), true, unknown);
		CardSaleReceiptResponseData refused = unknown.get();
		assertFalse(refused.getResponseStatus());
		assertEquals("transaction not found", refused.getResponseFailureReason());
	}
}
