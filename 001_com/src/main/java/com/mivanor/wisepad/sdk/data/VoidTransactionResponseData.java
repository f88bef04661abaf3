/*
 * Holds the transaction date, card type and receipt data of a void response, on top of what its
 * superclass holds, through plain getters and setters.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class VoidTransactionResponseData extends MSDataStore implements Serializable {
	private String trxDate = "";

	private String cardType="";

	/**
	 * Starts as an empty ReceiptData, so getReceiptData returns non-null unless setReceiptData is
	 * given null.
	 */
	private ReceiptData receiptData = new ReceiptData();

	public VoidTransactionResponseData() {

	}

	public String getTrxDate() {
		return trxDate;
	}

	public void setTrxDate(String trxDate) {
		this.trxDate = trxDate;
	}

	public ReceiptData getReceiptData() {
		return receiptData;
	}

	public void setReceiptData(ReceiptData receiptData) {
		this.receiptData = receiptData;
	}

	public String getCardType() {
		return cardType;
	}

	public void setCardType(String switchCardType) {
		this.cardType = switchCardType;
	}

}
