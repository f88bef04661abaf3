/*
 * Serializable pair of card type and card scheme strings, each empty until set; the setters store
 * their argument unchecked.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class CardTypeResponseData extends MSDataStore implements Serializable {

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }
    public String getCardScheme() {
        return cardScheme;
    }

    public void setCardScheme(String cardScheme) {
        this.cardScheme = cardScheme;
    }
    private String cardType = "";
    private String cardScheme = "";
}
