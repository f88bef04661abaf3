/*
 * Holds the receipt fields of a sale or void as public strings. Each field starts as "", so a
 * field the gateway leaves out reads as empty, not null, and amounts and dates stay as the text
 * received.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

/**
 * Receipt fields as the gateway sends them with a sale or void; every field starts as "".
 */
public class ReceiptData implements Serializable {

	/**
	 * Fixed at 1, so serialized instances stay readable across compatible field changes; changing
	 * it makes older serialized forms fail to load.
	 */
	private static final long serialVersionUID = 1L;

	public String appId = "";
	public String appName = "";
	public String appVersion = "";
	public String authCode = "";
	public String bankName = "";
	public String baseAmount = "";
	public String batchNo = "";
	public String billNo = "";
	public String cardHolderName = "";
	public String cardIssuer = "";
	public String cardNo = "";
	public String cardType = "";
	public String cashAmount = "";
	public String certif = "";
	public String chequeDate = "";
	public String chequeNo = "";
	public String currency = "";
	public String dateTime = "";
	public String emiPerMonthAmount = "";
	public String emvSigExpDate = "";
	public String expDate = "";
	public String firstDigitsOfCard = "";
	public String interestRate = "";
	public String invoiceNo = "";
	public String isConvenceFeeEnable = "";
	public String isPinVarifed = "";
	public String mId = "";
	public String merchantAdd = "";
	public String merchantName = "";
	public String noOfEmi = "";
	public String refNo = "";
	public String rrNo = "";
	public String saleType = "";
	public String stan = "";
	public String tId = "";
	public String tipAmount = "";
	public String totalAmount = "";
	public String total_Pay_Amount = "";
	public String trxDate = "";
	public String trxImgDate = "";
	public String trxType = "";
	public String tsi = "";
	public String tvr = "";
	public String voucherNo = "";
}
