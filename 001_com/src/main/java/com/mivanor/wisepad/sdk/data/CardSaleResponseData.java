/*
 * Result of a card sale. It extends CardData, so one object carries both the card read details and
 * the sale outcome, such as the approval message, auth code, TID, MID, batch and voucher numbers,
 * amount and receipt. Every value is a string or boolean stored exactly as set, with no parsing or
 * checks; strings default to empty and flags to false. The receipt is held both as a ReceiptData
 * object and as a separate string, and neither is filled from the other.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CardSaleResponseData extends CardData implements Serializable
{
	/**
	 * The accessor names spell the field FO39Tag, while the field itself is fo39Tag.
	 */
	public String getFO39Tag() {
		return fo39Tag;
	}

	public void setFO39Tag(String FO39Tag) {
		this.fo39Tag = FO39Tag;
	}

	private String cardSaleApprovedMessage = "";
	/**
	 * Separate from the inherited expiryDate; nothing here copies one into the other.
	 */
	private String emvCardExpdate = "";
	private String switchCardType = "";
	private String standId="";
	private String authCode = "";
	private String fo39Tag ="";
	private String rrno = "";
	private String date = "";
	private String tid = "";
	private String mid = "";
	private String batchNo = "";
	private String voucherNo = "";
	private String cardType = "";
	/**
	 * Kept as a string, not a boolean, and stored unchecked next to the boolean isAutoVoid flag.
	 */
	private String receiptEnabledForAutoVoid="";
	/**
	 * The amount stays a string in whatever format the caller supplies; no arithmetic is done on
	 * it here.
	 */
	private String trxAmount = "";
	/**
	 * Both flags start false. getIsAutoVoid and getIsPreAuthSale read them, while setISAutoVoid
	 * and setIsPreAuthSale write them.
	 */
	private boolean isAutoVoid = false;
	private boolean isPreAuthSale = false;
	/**
	 * Receipt text as a plain string, independent of the receiptData object below.
	 */
	private String strReceiptData = "";
	private String mCardTicketNo = "";
	private String mCardBalanceAmount = "";
	/**
	 * These accessors keep the lower-case m prefix in their names, as in getmCardTicketNo and
	 * getmCardBalanceAmount.
	 */
	public String getmCardTicketNo() {
		return mCardTicketNo;
	}

	public void setmCardTicketNo(String mCardTicketNo) {
		this.mCardTicketNo = mCardTicketNo;
	}

	public String getmCardBalanceAmount() {
		return mCardBalanceAmount;
	}

	public void setmCardBalanceAmount(String mCardBalanceAmount) {
		this.mCardBalanceAmount = mCardBalanceAmount;
	}

	public String getStrReceiptData() {
		return strReceiptData;
	}

	public void setStrReceiptData(String strReceiptData) {
		this.strReceiptData = strReceiptData;
	}

	/**
	 * Created eagerly, so getReceiptData never returns null on a new object. The getter hands back
	 * this same instance, so a caller that changes it changes this record.
	 */
	private ReceiptData receiptData = new ReceiptData();

	public ReceiptData getReceiptData() {
		return receiptData;
	}

	/**
	 * Replaces the instance outright; null is accepted, and getReceiptData then returns it.
	 */
	public void setReceiptData(ReceiptData receiptData) {
		this.receiptData = receiptData;
	}

	public boolean getIsAutoVoid() {
		return isAutoVoid;
	}

	public void setISAutoVoid(boolean aIsAutoVoid) {
		this.isAutoVoid = aIsAutoVoid;
	}

	public boolean getIsPreAuthSale() {
		return isPreAuthSale;
	}

	public void setIsPreAuthSale(boolean aIsPreAuthSale) {
		this.isPreAuthSale = aIsPreAuthSale;
	}

	public String getTrxAmount() {
		return trxAmount;
	}

	public void setTrxAmount(String aTrxAmount) {
		this.trxAmount = aTrxAmount;
	}
    
	

	
	public String getCardSaleApprovedMessage() {
		return cardSaleApprovedMessage;
	}

	public void setCardSaleApprovedMessage(String cardSaleApprovedMessage) {
		this.cardSaleApprovedMessage = cardSaleApprovedMessage;
	}

	public String getTID() {
		return tid;
	}

	public void setTID(String tID) {
		this.tid = tID;
	}
	public String getMID() {
		return mid;
	}

	public void setMID(String mID) {
		this.mid = mID;
	}

	public String getBatchNo() {
		return batchNo;
	}
	public void setBatchNo(String batchNo) {
		this.batchNo = batchNo;
	}

	public String getVoucherNo() {
		return voucherNo;
	}

	public void setVoucherNo(String voucherNo) {
		this.voucherNo = voucherNo;
	}

	public String getReceiptEnabledForAutoVoid() {
		return receiptEnabledForAutoVoid;
	}

	public void setReceiptEnabledForAutoVoid(String receiptEnabledForAutoVoid) {
		this.receiptEnabledForAutoVoid = receiptEnabledForAutoVoid;
	}


	
	public String getEmvCardExpdate() {
		return emvCardExpdate;
	}

	public void setEmvCardExpdate(String emvCardExpdate) {
		this.emvCardExpdate = emvCardExpdate;
	}
	
	public String getSwitchCardType()    {
		return switchCardType;
	}

	public void setSwitchCardType(String switchCardType)    {
		this.switchCardType = switchCardType;
	}
	
	public String getStandId()    {
		return standId;
	}

	public void setStandId(String standId)    {
		this.standId = standId;
	}
	
	public String getAuthCode()    {
		return authCode;
	}

	public void setAuthCode(String authCode)    {
		this.authCode = authCode;
	}

	public String getRRNO() {
		return rrno;
	}

	public void setRRNO(String aRRNO) {
		this.rrno = aRRNO;
	}
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	/**
	 * A free string, separate from the inherited getCardSchemeResults and not derived from it.
	 */
	public String getCardType() {
		return cardType;
	}

	public void setCardType(String cardType) {
		this.cardType = cardType;
	}

}
