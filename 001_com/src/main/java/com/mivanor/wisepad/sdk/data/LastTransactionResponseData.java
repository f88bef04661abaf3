/*
 * Holds the details of the last transaction as seventeen String fields, alongside the status and
 * error fields from MSDataStore. Every field starts as the empty string, and each accessor pair
 * reads or replaces exactly one field with no parsing. Fields named for amounts, dates, type and
 * status are therefore all plain text to the caller.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class LastTransactionResponseData extends MSDataStore implements Serializable {

    private String trxDate;
    private String cardHolderName;
    private String cardLastFourDigits;
    private String trxAmount;
    private String trxType;
    private String trxNotes;
    private String voucherNo;
    private String authNo;
    private String rrNo;
    private String stanNo;
    private String trxStatus;
    private String terminalMessage ;
    private String mid;
    private String tid;
    private String batchNo;
    private String receiptNo;
    private String cardType;

    public LastTransactionResponseData() {
        // This call is explicit here but has the same effect as the implicit one in other
        // subclasses: the inherited status fields are set before the seventeen below.
        super();

        trxDate="";
        cardHolderName="";
        cardLastFourDigits="";
        trxAmount = "";
        trxType = "";
        trxNotes = "";
        voucherNo = "";
        authNo = "";
        rrNo = "";
        stanNo = "";
        trxStatus = "";
        terminalMessage = "";
        mid = "";
        tid = "";
        batchNo = "";
        receiptNo = "";
        cardType = "";

    }

    public String getTrxDate() {
        return trxDate;
    }

    public void setTrxDate(String trxDate) {
        this.trxDate = trxDate;
    }

    public String getCardHolderName() {
        return cardHolderName;
    }

    public void setCardHolderName(String cardHolderName) {
        this.cardHolderName = cardHolderName;
    }

    /**
     * No check is made that the value has four characters or only digits; any string, null
     * included, is stored.
     */
    public String getCardLastFourDigits() {
        return cardLastFourDigits;
    }

    public void setCardLastFourDigits(String cardLastFourDigits) {
        this.cardLastFourDigits = cardLastFourDigits;
    }

    public String getTrxAmount() {
        return trxAmount;
    }

    public void setTrxAmount(String trxAmount) {
        this.trxAmount = trxAmount;
    }

    public String getTrxType() {
        return trxType;
    }

    public void setTrxType(String trxType) {
        this.trxType = trxType;
    }

    public String getTrxNotes() {
        return trxNotes;
    }

    public void setTrxNotes(String trxNotes) {
        this.trxNotes = trxNotes;
    }

    public String getVoucherNo() {
        return voucherNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public String getAuthNo() {
        return authNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    /**
     * Named getRRNo here, but getRRNO in the invoice classes, for a field called rrNo in each.
     */
    public String getRRNo() {
        return rrNo;
    }

    public void setRRNo(String rRNo) {
        this.rrNo = rRNo;
    }

    public String getStanNo() {
        return stanNo;
    }

    public void setStanNo(String stanNo) {
        this.stanNo = stanNo;
    }

    /**
     * trxStatus is separate from the inherited responseStatus: setting one never changes the
     * other, and this one is free text rather than a Boolean.
     */
    public String getTrxStatus() {
        return trxStatus;
    }

    public void setTrxStatus(String trxStatus) {
        this.trxStatus = trxStatus;
    }

    public String getTerminalMessage() {
        return terminalMessage;
    }

    public void setTerminalMessage(String terminalMessage) {
        this.terminalMessage = terminalMessage;
    }

    /**
     * getMID and getTID read the fields mid and tid. LoginResponseData has accessors of the same
     * names that read merchantId and terminalId instead.
     */
    public String getMID() {
        return mid;
    }

    public void setMID(String mID) {
        this.mid = mID;
    }

    public String getTID() {
        return tid;
    }

    public void setTID(String tID) {
        this.tid = tID;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getReceiptNo() {
        return receiptNo;
    }

    public void setReceiptNo(String receiptNo) {
        this.receiptNo = receiptNo;
    }

    /**
     * cardType is stored as given; no list of allowed values is checked here.
     */
    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
}
