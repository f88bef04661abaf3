/*
 * Serializable holder for a single card history result string that defaults to empty; the setter
 * stores its argument as is, null included.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CardHistoryDetailsResponseData extends MSDataStore implements Serializable {
    private String cardHistoryResultData = "";

    public String getCardHistoryResultData() {
        return cardHistoryResultData;
    }

    public void setCardHistoryResultData(String CardHistoryResultData) {
        this.cardHistoryResultData = CardHistoryResultData;
    }
}
