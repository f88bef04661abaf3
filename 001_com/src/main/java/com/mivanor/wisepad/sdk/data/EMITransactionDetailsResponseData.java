/*
 * Pairs a result string with a list of EMIData entries, beside the status fields inherited from
 * MSDataStore.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;
import java.util.ArrayList;

public class EMITransactionDetailsResponseData extends MSDataStore  implements Serializable {
    private String emiTxtResultData;
    private ArrayList<EMIData> emiTxtArrayListData;

    public EMITransactionDetailsResponseData(){

        // MSDataStore() runs first through the implicit super() call. The list then starts empty,
        // not null, while emiTxtResultData stays null until set.
        emiTxtArrayListData=new ArrayList<EMIData>();
    }

    public String getEmiTxtResultData() {
        return emiTxtResultData;
    }

    public void setEmiTxtResultData(String emiTxtResultData) {
        this.emiTxtResultData = emiTxtResultData;
    }

    public ArrayList<EMIData> getEmiTxtArrayListData() {
        return emiTxtArrayListData;
    }

    public void setEmiTxtArrayListData(ArrayList<EMIData> emiTxtArrayListData) {
        this.emiTxtArrayListData = emiTxtArrayListData;
    }
}
