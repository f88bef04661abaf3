/*
 * Opens the card and cash signature screens with Robolectric and checks the bytes that reach the
 * PrinterStandIn paired in setUp. setUp creates the shared controller, sets the gateway socket
 * preference and turns printer support on. It also binds the screens to one MSPrinterService
 * instance by registering that service's binder with the shadow application. Each test builds a
 * screen from an Intent with the extras it reads, waits for the success dialog, and decodes the
 * first printed job. It then checks that job's lines and whether an image command follows the
 * amounts.
 */
package com.mivanor.wisepad.sdk.manager.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import com.bbpos.standin.printer.PrinterStandIn;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleSignatureView;

/** Receipts printed from the signature screens through MSPrinterService, against the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Paired with the device set up in setUp; getPrinted holds the bytes of each print job it
	 * received.
	 */
	private PrinterStandIn printer;

	@Before
	public void setUp() throws Exception {
		MSWisepadController.getSharedMSWisepadController(app, MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.WIFI, null);
		// the screens open the gateway socket: nothing listens on this port
		app.getSharedPreferences("mswipeprefrences", 0).edit().putString("4406161100111", "ws://127.0.0.1:9/TxHandler.ashx").commit();
		// the app says the printer is supported (MSAPKHandlerActivity's isPrinterSupported)
		AppPreferences.setPrinterSupport(true);

		BluetoothDevice device = PrinterStandIn.pair("00:11:22:33:44:55", "printer");
		printer = new PrinterStandIn(device);
		MSPrinterService service = Robolectric.setupService(MSPrinterService.class);
		// bindService from the screens to MSPrinterService now returns this service's binder, so
		// both screens print through this one instance and its printer connection.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSPrinterService.class), service.onBind(null));
	}

	@Test
	public void cardSaleScreenPrintsTheSignedReceipt() throws Exception {
		// Signature printing is on for this test, so the printed receipt is expected to carry the
		// drawn signature.
		AppPreferences.setPrintSignature(true);
		CardSaleResponseData sale = new CardSaleResponseData();
		sale.setCardSchemeResults(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD);
		sale.setSignatureRequired(true);
		sale.setReceiptData(receipt());
		// as MSAPKHandlerActivity starts it after an approved card sale
		Intent intent = new Intent(app, MSCardSaleSignatureActivity.class);
		intent.putExtra("Title", "card sale");
		intent.putExtra("cardSaleResponseData", sale);
		Activity screen = Robolectric.buildActivity(MSCardSaleSignatureActivity.class, intent).setup().get();

		// a tap before the printer is connected prints once it is
		sign(screen);
		// The test waits on the dialog text rather than on the printer, so it does not depend on
		// when the connection completes.
		screen.findViewById(R.id.creditsale_REL_print_action).performClick();
		awaitDialog(screen.getString(R.string.printer_command_success));
		// ISO-8859-1 maps every byte to one char, so escape bytes survive and indexOf positions
		// equal byte offsets.
		String printed = new String(printer.getPrinted().get(0), StandardCharsets.ISO_8859_1);
		// These lines come from the rrNo and authCode set in receipt().
		assertTrue(printed.contains("rrn: 503210000123\nauth code: A1B2C3\n"));
		// the signature follows the amounts as an image
		assertTrue(printed.indexOf("\u001B*") > printed.indexOf("total: INR 100.00"));
	}

	@Test
	public void cashSaleScreenPrintsOnceThePrinterIsConnected() throws Exception {
		CashSaleResponseData sale = new CashSaleResponseData();
		sale.setReceiptData(receipt());
		// as MSAPKHandlerActivity passes on the cash sale screen's result
		Intent intent = new Intent(app, MSCashSaleSignatureView.class);
		intent.putExtra("title", "cash sale");
		intent.putExtra("mInvoiceNo", "000042");
		intent.putExtra("mVoucherNo", "V7");
		intent.putExtra("mDate", "01/02/2025 10:20");
		intent.putExtra("mMID", "M100");
		intent.putExtra("mTID", "T200");
		intent.putExtra("mAmt", "100.00");
		intent.putExtra("receiptDetail", "");
		intent.putExtra("receiptData", receipt());
		intent.putExtra("cashSaleResponseData", sale);
		Activity screen = Robolectric.buildActivity(MSCashSaleSignatureView.class, intent).setup().get();

		// without signature printing the receipt goes out as soon as the printer is connected
		awaitDialog(screen.getString(R.string.printer_command_success));
		// Exactly one job was printed, with no tap on the screen.
		assertEquals(1, printer.getPrinted().size());
		String printed = new String(printer.getPrinted().get(0), StandardCharsets.ISO_8859_1);
		assertTrue(printed.contains("invoice no: 000042\nvoucher no: V7\n"));
		// There is no ESC byte at all, so no image or other control sequence was printed.
		assertTrue(printed.indexOf('\u001B') < 0);
	}

	/**
	 * Fixed receipt values that the assertions search for in the printed text, for example total:
	 * INR 100.00, built from currency and totalAmount.
	 */
	private static ReceiptData receipt() {
		ReceiptData data = new ReceiptData();
		data.merchantName = "Corner Shop";
		data.invoiceNo = "000042";
		data.voucherNo = "V7";
		data.rrNo = "503210000123";
		data.authCode = "A1B2C3";
		data.trxType = "SALE";
		data.currency = "INR";
		data.totalAmount = "100.00";
		return data;
	}

	// a stroke across the signature pad
	private static void sign(Activity screen) {
		// The pad is found by its class's simple name, SignatureView, by searching the whole
		// window.
		View pad = find(screen.getWindow().getDecorView(), "SignatureView");
		long now = SystemClock.uptimeMillis();
		// Down at (20,20), moves to (80,50) and (140,20), up at (140,20); all four events share
		// one timestamp.
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 80, 50, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 140, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 140, 20, 0));
	}

	/**
	 * Depth-first: checks the view itself, then each child in order, and returns the first match,
	 * or null when none matches.
	 */
	private static View find(View view, String className) {
		if (view.getClass().getSimpleName().equals(className)) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), className);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void awaitDialog(final String message) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				// Met only when the latest dialog is showing and its info text equals the expected
				// message exactly.
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
						&& message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.customdlg_TXT_Info)).getText().toString());
			}
		});
	}

	// the printer link and the screens' printing threads post to the main looper
	private static void await(Callable<Boolean> done) throws Exception {
		// Polls the condition for up to 8 seconds, sleeping 10 ms and idling the main looper
		// between checks.
		long end = System.currentTimeMillis() + 8000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
