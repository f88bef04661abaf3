/*
 * Looks up the card type and scheme for the first six digits of a card number through a JSON
 * service and reports them to a listener. requestCardType posts {"firstsixdigit": ...} to the
 * getbindata endpoint. handleResponse parses the reply with parseCardTypeJson, which fills the
 * cardType and cardScheme fields, then posts a CardTypeResponseData to the main thread.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.GatewayConnection;
import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import org.json.JSONObject;

public class CardTypeManager extends NetworkClient {
    public CardTypeManager(Context context, MSWisepadControllerResponseListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
    }
    private MSWisepadControllerResponseListener listener = null;
    Context context = null;
    /**
     * Built in handleResponse and read by the posted Runnable when it runs on the main thread.
     */
    CardTypeResponseData responseData = null;
    /**
     * Filled only by a successful parse and never cleared, so a key missing from a later reply
     * leaves the earlier value, or "" on a new instance.
     */
    private String cardType = "";
    private String cardScheme = "";

    public void requestCardType(String url, String mswipekey, String firstSixDigits) throws Exception {
        isPost = true;
        isJson = true;
        JSONObject json = new JSONObject();
        json.put("firstsixdigit",firstSixDigits);
        requestBody = json.toString();
        // The endpoint is built per call from AppPreferences and paired with its own server mode
        // before start().
        this.serviceUrl = AppPreferences.getWebRocketUrl() + "getbindata";
        serverMode = GatewayConnection.ServerMode.MSWIPEOTASTORE;
        start();
    }

    @Override
    public void handleResponse(String response, String errorMessage, String responseErrorStatus) {
        // Any parse exception, such as a body that is not JSON, becomes the 20029 error message.
        if(errorMessage.length() == 0) {
            try {
                errorMessage = parseCardTypeJson(response);
            }
            catch(Exception e){
                errorMessage = SdkUtils.getErrorMessage(context,20029);
            }
        }

        Handler handler1 = new Handler(context.getMainLooper());

        responseData = new CardTypeResponseData();
        // The numeric status is copied whenever it is present, on success as well as on failure.
        if(responseErrorStatus != null && responseErrorStatus.length() > 0){
            responseData.setErrorNo(Integer.parseInt(responseErrorStatus));
        }
        if(errorMessage.length() > 0) {
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(errorMessage);
        }
        else{
            responseData.setResponseStatus(true);
            responseData.setCardType(cardType);
            responseData.setCardScheme(cardScheme);
        }
        handler1.post(new Runnable() {
            @Override
            public void run() {
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();
                listener.onReponseData(responseData);
            }
        });
    }

    /**
     * Success needs a "status" equal to true ignoring case; card_type and card_scheme are then
     * read when present and "" is returned. A false status returns status_message, or 20005
     * without one, and a missing status also returns 20005. For {"status":"TRUE","card_type":"x"},
     * cardType becomes x and cardScheme keeps its previous value.
     */
    private String parseCardTypeJson(String response) throws Exception {
        JSONObject mainObject = new JSONObject(response);
        if(mainObject.has("status")) {
            boolean status = mainObject.getString("status").equalsIgnoreCase("true") ? true : false;
            if(status){
                if(mainObject.has("card_type")) {
                    cardType = mainObject.getString("card_type");
                }
                if(mainObject.has("card_scheme")) {
                    cardScheme = mainObject.getString("card_scheme");
                }
            }
            else{
                if(mainObject.has("status_message")){
                    return mainObject.getString("status_message");
                }
                else{
                    return SdkUtils.getErrorMessage(context,20005);
                }
            }
            return "";
        }
        else{
            return SdkUtils.getErrorMessage(context,20005);
        }
    }
}
