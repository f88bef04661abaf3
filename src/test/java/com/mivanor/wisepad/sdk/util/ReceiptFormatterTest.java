package com.mivanor.wisepad.sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.util.ReceiptFormatter.ReceiptFormatType;

/** The bytes the printer gets for a card, an EMI and a cash receipt. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReceiptFormatterTest {

	private final ReceiptFormatter formatter = new ReceiptFormatter(RuntimeEnvironment.getApplication());

	@Test
	public void cardReceiptHoldsItsFieldsAndTheSignature() {
		// a 300x100 signature is fitted to the 384x120 print area: 360x120
		Bitmap signature = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(signature);
		canvas.drawColor(Color.WHITE);
		Paint pen = new Paint();
		pen.setStrokeWidth(6);
		canvas.drawLine(20, 80, 280, 20, pen);

		byte[] bytes = formatter.formatReceipt(card(), signature, true, ReceiptFormatType.CARD);
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("Corner Shop\n12 High St\n\ndate/time: 01/02/2025 10:20\nmid: M100\ntid: T200\n"));
		assertTrue(text.contains("rrn: 503210000123\nauth code: A1B2C3\n\nSALE\ncard: 4761XXXXXXXX0010\n"));
		assertTrue(text.contains("card holder: JANE DOE\n"));
		assertTrue(text.contains("base amount: INR 100.00\ntotal: INR 100.00\n"));
		assertFalse(text.contains("tip:"));
		assertFalse(text.contains("no of emi"));

		byte[] image = SimplyPrintController.getImageCommand(BitmapScaler.scale(signature, 384, 120, BitmapScaler.ScaleMode.FIT), 128);
		int at = indexOf(bytes, image);
		assertTrue(at > text.indexOf("total:"));
		// one image row per dot line, each 360 dots wide
		assertEquals(120, text.split("\u001B\\*C\u0068\u0001", -1).length - 1);
		// without signature printing the image is left out
		assertEquals(-1, new String(formatter.formatReceipt(card(), signature, false, ReceiptFormatType.CARD), StandardCharsets.ISO_8859_1).indexOf('\u001B'));
	}

	@Test
	public void emiReceiptAddsTheInstalments() {
		ReceiptData data = card();
		data.noOfEmi = "6";
		data.emiPerMonthAmount = "17.50";
		data.interestRate = "12%";
		data.total_Pay_Amount = "105.00";
		String text = new String(formatter.formatReceipt(data, null, true, ReceiptFormatType.EMI), StandardCharsets.ISO_8859_1);
		assertTrue(text.contains("total: INR 100.00\nno of emi: 6\nemi per month: INR 17.50\ninterest rate: 12%\ntotal to pay: INR 105.00\n"));
		assertTrue(text.contains("card: 4761XXXXXXXX0010\n"));
	}

	@Test
	public void cashReceiptHasNoCardLines() {
		ReceiptData data = new ReceiptData();
		data.merchantName = "Corner Shop";
		data.invoiceNo = "000042";
		data.voucherNo = "V7";
		data.chequeNo = "123456";
		data.chequeDate = "01/02/2025";
		data.trxType = "BANK SALE";
		data.currency = "INR";
		data.totalAmount = "250.00";
		String text = new String(formatter.formatReceipt(data, null, false, ReceiptFormatType.CASH), StandardCharsets.ISO_8859_1);
		assertEquals("Corner Shop\n\n\ninvoice no: 000042\nvoucher no: V7\ncheque no: 123456\ncheque date: 01/02/2025\n\nBANK SALE\n"
				+ "total: INR 250.00\n\n\n\n", text);
	}

	private static ReceiptData card() {
		ReceiptData data = new ReceiptData();
		data.merchantName = "Corner Shop";
		data.merchantAdd = "12 High St";
		data.dateTime = "01/02/2025 10:20";
		data.mId = "M100";
		data.tId = "T200";
		data.rrNo = "503210000123";
		data.authCode = "A1B2C3";
		data.trxType = "SALE";
		data.cardNo = "4761XXXXXXXX0010";
		data.cardHolderName = "JANE DOE";
		data.currency = "INR";
		data.baseAmount = "100.00";
		data.totalAmount = "100.00";
		return data;
	}

	private static int indexOf(byte[] bytes, byte[] part) {
		for (int i = 0; i + part.length <= bytes.length; i++) {
			int j = 0;
			while (j < part.length && bytes[i + j] == part[j]) {
				j++;
			}
			if (j == part.length) {
				return i;
			}
		}
		return -1;
	}
}
