/*
 * Serializable holder for one bank history result string, which starts empty rather than null; the
 * setter stores any value unchanged, null included.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class BankHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private String bankHistoryResultData = "";

    public String getBankHistoryResultData() {
        return bankHistoryResultData;
    }

    public void setBankHistoryResultData(String bankHistoryResultData) {
        this.bankHistoryResultData = bankHistoryResultData;
    }
}
