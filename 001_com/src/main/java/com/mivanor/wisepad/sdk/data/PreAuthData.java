/*
 * One pre-auth record for PreauthTransactionDetailsResponsedata's list: ten public String fields
 * with no accessors, each null until assigned.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class PreAuthData implements  Serializable{

    public String trxDate;
    public String cardLastFourDigits;
    public String trxAmount;
    public String trxNotes;
    public String merchantInvoce;
    public String stanNo;
    public String voucherNo;
    public String authNo;
    public String rrNo;
    public String prismInvoiceNo;
}
