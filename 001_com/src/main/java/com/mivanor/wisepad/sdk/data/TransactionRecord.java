/*
 * Carries the outcome and details of one card transaction as a serializable bean. It holds the
 * response code and message, the success, approval, reversal and print flags, the amounts, the
 * card, terminal and merchant identifiers, and further request and merchant values. Every field
 * starts as "", false or 0.0, except networkSource, which starts null. A fresh record therefore
 * reads as an unapproved, unsuccessful transaction with empty text. The accessors only get and
 * set; nothing is computed or checked.
 */
package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.MSWisepadController;

import java.io.Serializable;

/**
 * Every field type must stay serializable for the record to serialize; Strings, Booleans, doubles
 * and enums all are.
 */
public class TransactionRecord implements Serializable {
    private String referenceNo = "";
    private String responseCode = "";
    private String responseMessage = "";
    private String transactionType = "";
    private String terminalId = "";
    private String merchantId = "";
    /**
     * success and approved are independent flags set by separate setters, and neither is derived
     * from responseCode.
     */
    private Boolean success = false;
    private Boolean approved = false;
    private String maskedPan = "";
    private String amount = "";
    /**
     * serviceCharge is a double while amount is a String, so callers must convert between the two
     * themselves.
     */
    private double serviceCharge = 0.0;
    private Boolean reversed = false;
    private Boolean printed = false;
    private String authCode = "";
    private Boolean pinVerified = false;
    private String batchNo = "";

    private String invoiceNumber = "";

    /**
     * The only field that starts null, so getNetworkSource returns null until setNetworkSource is
     * called.
     */
    private MSWisepadController.NETWORK_SOURCE networkSource = null;

    public TransactionRecord() {

    }

    /**
     * The Boolean getters return the wrapper. If a setter was given null, the getter returns null
     * and unboxing it throws NullPointerException. Some of these getters use the is prefix and
     * others use get, but all of them return the stored value unchanged.
     */
    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public String getReferenceNo() {
        return referenceNo;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public void setReferenceNo(String referenceNo) {
        this.referenceNo = referenceNo;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public Boolean isSuccess() {
        return success;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public double getServiceCharge() {
        return serviceCharge;
    }

    public MSWisepadController.NETWORK_SOURCE getNetworkSource() {
        return networkSource;
    }

    public void setNetworkSource(MSWisepadController.NETWORK_SOURCE networkSource) {
        this.networkSource = networkSource;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setServiceCharge(double serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public Boolean isPinVerified() {
        return pinVerified;
    }

    public void setPinVerified(Boolean pinVerified) {
        this.pinVerified = pinVerified;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public Boolean isPrinted() {
        return printed;
    }

    public void setPrinted(Boolean printed) {
        this.printed = printed;
    }

    public Boolean isReversed() {
        return reversed;
    }

    public void setReversed(Boolean reversed) {
        this.reversed = reversed;
    }

    // The card sale request, kept to send it again once a pending transaction is settled.
    private String kernelData = "";
    /**
     * surchargeAmount and tipAmount are Strings, like amount, while the two percentage fields
     * below are doubles.
     */
    private String surchargeAmount = "";
    private String merchantAddress1 = "";
    private String merchantAddress2 = "";
    private String merchantAddress3 = "";
    private Boolean autoReversal = false;
    private Boolean emvCard = false;
    private String emvData = "";
    /**
     * Both percentages are stored exactly as given. No method in this class applies them to amount
     * or serviceCharge.
     */
    private double convenienceFeePercent = 0.0;
    private double serviceTaxPercent = 0.0;
    private Boolean creditTrx = false;
    private Boolean debitTipEnabled = false;
    private String tipAmount = "";
    /**
     * tableSizeDefined, tableAddress and sizeAddress are set separately. Setting the flag neither
     * fills nor checks the two address strings.
     */
    private Boolean tableSizeDefined = false;
    private String tableAddress = "";
    private String sizeAddress = "";

    public String getKernelData() {
        return kernelData;
    }

    public void setKernelData(String kernelData) {
        this.kernelData = kernelData;
    }

    public String getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(String surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public String getMerchantAddress1() {
        return merchantAddress1;
    }

    public void setMerchantAddress1(String merchantAddress1) {
        this.merchantAddress1 = merchantAddress1;
    }

    public String getMerchantAddress2() {
        return merchantAddress2;
    }

    public void setMerchantAddress2(String merchantAddress2) {
        this.merchantAddress2 = merchantAddress2;
    }

    public String getMerchantAddress3() {
        return merchantAddress3;
    }

    public void setMerchantAddress3(String merchantAddress3) {
        this.merchantAddress3 = merchantAddress3;
    }

    public Boolean getAutoReversal() {
        return autoReversal;
    }

    public void setAutoReversal(Boolean autoReversal) {
        this.autoReversal = autoReversal;
    }

    public Boolean getEmvCard() {
        return emvCard;
    }

    public void setEmvCard(Boolean emvCard) {
        this.emvCard = emvCard;
    }

    public String getEmvData() {
        return emvData;
    }

    public void setEmvData(String emvData) {
        this.emvData = emvData;
    }

    public double getConvenienceFeePercent() {
        return convenienceFeePercent;
    }

    public void setConvenienceFeePercent(double convenienceFeePercent) {
        this.convenienceFeePercent = convenienceFeePercent;
    }

    public double getServiceTaxPercent() {
        return serviceTaxPercent;
    }

    public void setServiceTaxPercent(double serviceTaxPercent) {
        this.serviceTaxPercent = serviceTaxPercent;
    }

    public Boolean getCreditTrx() {
        return creditTrx;
    }

    public void setCreditTrx(Boolean creditTrx) {
        this.creditTrx = creditTrx;
    }

    public Boolean getDebitTipEnabled() {
        return debitTipEnabled;
    }

    public void setDebitTipEnabled(Boolean debitTipEnabled) {
        this.debitTipEnabled = debitTipEnabled;
    }

    public String getTipAmount() {
        return tipAmount;
    }

    public void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    public Boolean getTableSizeDefined() {
        return tableSizeDefined;
    }

    public void setTableSizeDefined(Boolean tableSizeDefined) {
        this.tableSizeDefined = tableSizeDefined;
    }

    public String getTableAddress() {
        return tableAddress;
    }

    public void setTableAddress(String tableAddress) {
        this.tableAddress = tableAddress;
    }

    public String getSizeAddress() {
        return sizeAddress;
    }

    public void setSizeAddress(String sizeAddress) {
        this.sizeAddress = sizeAddress;
    }
}
