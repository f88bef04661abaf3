/*
 * List entry for EMITransactionDetailsResponseData: six public String fields, each null until a
 * caller assigns it.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class EMIData implements  Serializable{
    public String emiBankCode;
    public String emiTenure;
    public String emiRate;
    public String emiAmt;
    public String cashBackRate;
    public String cashBackAmt;
}
