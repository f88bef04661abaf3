/*
 * formatReceipt writes into a fresh stream through three helpers: line writes a text line, field
 * writes a labelled line only when it has a value, and amount prefixes the currency. CASH prints
 * voucher and cheque details. CARD and EMI print reference, card and EMV details plus base and tip
 * amounts. All three print the total, and EMI adds the instalment lines. The result is one byte
 * array of text, optional image command and trailing feeds.
 */
package com.mivanor.wisepad.sdk.util;

// Builds the bytes the receipt printer prints for a card, EMI or cash sale: text lines, then the signature.

import android.content.Context;
import android.graphics.Bitmap;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.wisepad.sdk.data.ReceiptData;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

public class ReceiptFormatter {

	public enum ReceiptFormatType {
		CARD,
		EMI,
		CASH
	}

	// the printer head is 384 dots wide
	private static final int PRINT_WIDTH = 384;
	private static final int SIGNATURE_HEIGHT = 120;

	private Context context;
	/**
	 * Replaced on every formatReceipt call, and the helpers write to whichever stream is current.
	 * One instance must not format two receipts at once.
	 */
	private ByteArrayOutputStream output;

	public ReceiptFormatter(Context context) {
		this.context = context;
	}

	/**
	 * Plain text lines end with a line feed; the signature, when asked for and drawn, is printed as
	 * an image below the amounts.
	 */
	public byte[] formatReceipt(ReceiptData receiptData, Bitmap signature, boolean printSignature, ReceiptFormatType formatType) {
		output = new ByteArrayOutputStream();

		line(receiptData.merchantName);
		line(receiptData.merchantAdd);
		line("");
		field("date/time", receiptData.dateTime);
		field("mid", receiptData.mId);
		field("tid", receiptData.tId);
		field("batch no", receiptData.batchNo);
		field("invoice no", receiptData.invoiceNo);

		if (formatType == ReceiptFormatType.CASH) {
			field("voucher no", receiptData.voucherNo);
			field("ref no", receiptData.refNo);
			field("cheque no", receiptData.chequeNo);
			field("cheque date", receiptData.chequeDate);
			line("");
			line(receiptData.trxType);
		} else {
			field("stan", receiptData.stan);
			field("rrn", receiptData.rrNo);
			field("auth code", receiptData.authCode);
			line("");
			line(receiptData.trxType);
			field("card", receiptData.cardNo);
			field("card type", receiptData.cardType);
			field("exp date", receiptData.expDate);
			field("card holder", receiptData.cardHolderName);
			field("app name", receiptData.appName);
			field("aid", receiptData.appId);
			field("tvr", receiptData.tvr);
			field("tsi", receiptData.tsi);
			line("");
			field("base amount", amount(receiptData, receiptData.baseAmount));
			field("tip", amount(receiptData, receiptData.tipAmount));
		}
		// Printed for every format type; it is left out when totalAmount is null or empty.
		field("total", amount(receiptData, receiptData.totalAmount));

		if (formatType == ReceiptFormatType.EMI) {
			field("no of emi", receiptData.noOfEmi);
			field("emi per month", amount(receiptData, receiptData.emiPerMonthAmount));
			field("interest rate", receiptData.interestRate);
			field("total to pay", amount(receiptData, receiptData.total_Pay_Amount));
		}

		if (printSignature && signature != null) {
			line("");
			Bitmap scaled = BitmapScaler.scale(signature, PRINT_WIDTH, SIGNATURE_HEIGHT, BitmapScaler.ScaleMode.FIT);
			byte[] image = SimplyPrintController.getImageCommand(scaled, 128);
			// If no image command comes back, the receipt prints without a signature but keeps the
			// blank line written above it.
			if (image != null) {
				output.write(image, 0, image.length);
			}
		}

		line("");
		line("");
		line("");
		return output.toByteArray();
	}

	/**
	 * A null or empty value is returned unchanged, so field() then skips it. The currency is not
	 * checked. Example: currency "INR" and value "100.00" give "INR 100.00".
	 */
	private String amount(ReceiptData receiptData, String value) {
		if (value == null || value.length() == 0) {
			return value;
		}
		return receiptData.currency + " " + value;
	}

	// a "label: value" line, left out when there is no value
	private void field(String label, String value) {
		if (value != null && value.length() > 0) {
			line(label + ": " + value);
		}
	}

	private void line(String text) {
		// Characters outside ISO-8859-1 are written as '?', and a null text prints as an empty
		// line.
		byte[] bytes = ((text == null ? "" : text) + "\n").getBytes(Charset.forName("ISO-8859-1"));
		output.write(bytes, 0, bytes.length);
	}
}
