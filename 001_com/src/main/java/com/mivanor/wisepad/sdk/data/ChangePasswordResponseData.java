/*
 * Holds the fields of one change-password reply: a session token string plus seventeen further
 * String values, on top of the status and error fields inherited from MSDataStore. The constructor
 * sets every field to the empty string. Each getter/setter pair reads or replaces one field with
 * no check or conversion, so a value read back is exactly the last value stored, null included.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class ChangePasswordResponseData extends MSDataStore implements Serializable {
    /**
     * LoginResponseData has a field of the same name, but the two objects share no state; a token
     * moves between them only if a caller copies it with the getter and setter.
     */
    private String sessionTokeniser;
    /**
     * Every value here is kept as text, even where the name suggests a rate, amount, count or
     * date, and parsing is left to callers. Callers must allow for the empty default, since
     * passing an empty string to Integer.parseInt or Float.parseFloat throws
     * NumberFormatException.
     */
    private String intlMDRRate;
    private String creditPremium;
    private String creditNormal;
    private String custNetDL2;
    private String custNetDG2;
    private String dlCorporate;
    private String dgCorporate;
    private String dlPremium;
    private String dgPremium;
    private String amexMDRPer;
    private String advanceRent;
    private String serviceCharge;
    private String billingDate;
    private String amexActivated;
    private String maxValPerTxn;
    private String txnCountLimit;
    private String maxValPerDayTxn;

    /**
     * Calls MSDataStore() first, so the inherited status starts at false and its strings at empty
     * before the fields below are filled; after construction no getter here returns null.
     */
    public ChangePasswordResponseData(){
        super();

        sessionTokeniser = "";

        intlMDRRate = "";
        creditPremium = "";
        creditNormal = "";
        custNetDL2 = "";
        custNetDG2 = "";
        dlCorporate = "";
        dgCorporate = "";
        dlPremium = "";
        dgPremium = "";
        amexMDRPer = "";
        advanceRent = "";
        serviceCharge = "";
        billingDate = "";
        amexActivated = "";
        maxValPerTxn = "";
        txnCountLimit = "";
        maxValPerDayTxn = "";
    }

    public String getSessionTokeniser() {
        return sessionTokeniser;
    }

    public void setSessionTokeniser(String aSessionTokeniser) {
        this.sessionTokeniser = aSessionTokeniser;
    }

    public String getIntlMDRRate() {
        return intlMDRRate;
    }

    public void setIntlMDRRate(String intlMDRRate) {
        this.intlMDRRate = intlMDRRate;
    }

    public String getCreditPremium() {
        return creditPremium;
    }

    public void setCreditPremium(String creditPremium) {
        this.creditPremium = creditPremium;
    }

    public String getCreditNormal() {
        return creditNormal;
    }

    public void setCreditNormal(String creditNormal) {
        this.creditNormal = creditNormal;
    }

    public String getCustNetDL2() {
        return custNetDL2;
    }

    public void setCustNetDL2(String custNetDL2) {
        this.custNetDL2 = custNetDL2;
    }

    public String getCustNetDG2() {
        return custNetDG2;
    }

    public void setCustNetDG2(String custNetDG2) {
        this.custNetDG2 = custNetDG2;
    }

    public String getDLCorporate() {
        return dlCorporate;
    }

    /**
     * The accessor names use upper-case DL/DG while the fields are lower case. JavaBeans
     * introspection therefore sees properties such as DLCorporate, so renaming either side must
     * keep the getter and setter matched.
     */
    public void setDLCorporate(String DLCorporate) {
        this.dlCorporate = DLCorporate;
    }

    public String getDGCorporate() {
        return dgCorporate;
    }

    public void setDGCorporate(String DGCorporate) {
        this.dgCorporate = DGCorporate;
    }

    public String getDLPremium() {
        return dlPremium;
    }

    public void setDLPremium(String DLPremium) {
        this.dlPremium = DLPremium;
    }

    public String getDGPremium() {
        return dgPremium;
    }

    public void setDGPremium(String DGPremium) {
        this.dgPremium = DGPremium;
    }

    public String getAmexMDRPer() {
        return amexMDRPer;
    }

    public void setAmexMDRPer(String amexMDRPer) {
        this.amexMDRPer = amexMDRPer;
    }

    public String getAdvanceRent() {
        return advanceRent;
    }

    public void setAdvanceRent(String advanceRent) {
        this.advanceRent = advanceRent;
    }

    public String getServiceCharge() {
        return serviceCharge;
    }

    public void setServiceCharge(String serviceCharge) {
        this.serviceCharge = serviceCharge;
    }

    public String getBillingDate() {
        return billingDate;
    }

    public void setBillingDate(String billingDate) {
        this.billingDate = billingDate;
    }

    /**
     * amexActivated is a String, not a boolean, so callers test its text; an unset value reads as
     * the empty string.
     */
    public String getAmexActivated() {
        return amexActivated;
    }

    public void setAmexActivated(String amexActivated) {
        this.amexActivated = amexActivated;
    }

    public String getMaxValPerTxn() {
        return maxValPerTxn;
    }

    public void setMaxValPerTxn(String maxValPerTxn) {
        this.maxValPerTxn = maxValPerTxn;
    }

    public String getTxnCountLimit() {
        return txnCountLimit;
    }

    public void setTxnCountLimit(String txnCountLimit) {
        this.txnCountLimit = txnCountLimit;
    }

    /**
     * Like the other limit fields, this is stored and returned as given, with no check against
     * maxValPerTxn or txnCountLimit.
     */
    public String getMaxValPerDayTxn() {
        return maxValPerDayTxn;
    }

    public void setMaxValPerDayTxn(String maxValPerDayTxn) {
        this.maxValPerDayTxn = maxValPerDayTxn;
    }
}
