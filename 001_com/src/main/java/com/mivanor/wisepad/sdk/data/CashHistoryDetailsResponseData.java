/*
 * Serializable holder for a single cash history result string that defaults to empty; the setter
 * stores its argument as is, null included.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CashHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private String cashHistoryResultData = "";

    public String getCashHistoryResultData() {
        return cashHistoryResultData;
    }

    public void setCashHistoryResultData(String CashHistoryResultData) {
        this.cashHistoryResultData = CashHistoryResultData;
    }
}
