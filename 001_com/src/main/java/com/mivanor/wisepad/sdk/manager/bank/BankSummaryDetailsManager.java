/*
 * Requests a sale amount and count from the web service and reports them to a listener on the main
 * thread. sendSummaryRequest builds a SOAP 1.2 wm37 envelope, with encrypted credentials and an
 * encrypted query, and then calls the inherited start(). The reply comes back through
 * handleResponse. There parseResultStatus decrypts the wm37Result text into a TxMessage entry of
 * the shared results map, and parseSummaryFields copies the named fields of that body into the
 * same map. getErrorMessage then reads the de and ErrMsg entries to pick success or a failure
 * message.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BankSummaryDetailsManager extends NetworkClient {

    private MSWisepadControllerResponseListener listener = null;
    /**
     * Shared between the passes and the result step: TxMessage from the first pass, then de,
     * ErrMsg, t1, t2 and t3 from the second; cleared before each pass.
     */
    public HashMap<String, String> results = new HashMap<String, String>();
    Context context = null;

    /**
     * The service URL is read from AppPreferences once, when the instance is created.
     */
    public BankSummaryDetailsManager(Context context, MSWisepadControllerResponseListener listener) {

        super(context);
        this.context = context;
        this.listener = listener;

        serviceUrl = AppPreferences.getWebServiceUrl();
    }

    /**
     * bankSale and bankPass must be non-null. bankSale is always sent as t2, even when empty,
     * while an empty bankPass omits t4. invoice becomes the shared AppState.invoiceNo before being
     * encrypted.
     */
    public void sendSummaryRequest(String bankPin, String invoice, String bankSale,String bankPass, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

        SdkUtils.identifyNetwork(context, networkSource);

        AppState.invoiceNo = invoice;

        this.isPost = true;

        // Example: batch 7, bankSale "S" and an empty bankPass give
        // <mt3><t1>7</t1><t2>S</t2><t3>Cheque</t3></mt3>.
        String de = "<mt3>";

        de = de + "<t1>" + AppState.batchNo + "</t1>";
        de = de + "<t2>" + bankSale + "</t2>";
        de = de + "<t3>" + "Cheque" + "</t3>";

        if (bankPass.length() > 0)
            de = de + "<t4>" + bankPass + "</t4>";

        de = de + "</mt3>";

        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        sb.append("<soap12:Body>");

        // The de document inside p1 is written with entities, so it is text content of p1, not
        // child elements.
        sb.append("<wm37 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

        // Credentials go in mt1 as three individually encrypted values. The whole mt3 query
        // follows in mt2, encrypted as one string with the context-aware routine.
        sb.append("&lt;mt1&gt;");
        sb.append("&lt;t1&gt;" + SdkUtils.encrypt(bankPin) + "&lt;/t1&gt;");
        sb.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;");
        sb.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;");
        sb.append("&lt;/mt1&gt;");

        sb.append("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptWithContext(de,context) + "&lt;/t1&gt;&lt;/mt2&gt;");

        sb.append("&lt;/de&gt;</p1></wm37></soap12:Body></soap12:Envelope>");

        // Request fields inherited from the client are set before start(), the final step.
        this.isSoap = true;
        this.requestBody = sb.toString();
        Handler handler = null;
        start();
    }

    /**
     * errorMessage must be non-null, and it must be empty for the reply to be parsed. The failure
     * codes differ from the history request: a missing TxMessage gives 20005 and any exception
     * from parsing gives 20034.
     */
    @Override
    public void handleResponse(String responseData, String errorMessage, String callbackData) {
        // Handle response data here

        if (errorMessage.length() == 0) {

            try {
                results.clear();

                errorMessage = parseResultStatus(responseData);
                if (errorMessage.length() == 0) {

                    String txMessage = results.get("TxMessage");
                    if (txMessage == null) {
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    } else {

                        // Drops TxMessage so that de, ErrMsg and the fields come only from the
                        // decrypted body.
                        results.clear();
                        errorMessage = parseSummaryFields(txMessage);
                        // parseSummaryFields returns an empty string unless it throws, so
                        // getErrorMessage decides the outcome.
                        if (errorMessage.length() == 0) {
                            errorMessage = getErrorMessage(null);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = SdkUtils.getErrorMessage(context, 20034);
                e.printStackTrace();
            }
        }

        final BankSummaryDetailsResponseData result = new BankSummaryDetailsResponseData();

        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);
        } else {
            result.setResponseStatus(true);

            // t2 is read as the sale amount and t3 as the count; a reply lacking either still
            // succeeds, with an empty string in its place.
            String value = results.get("t2");
            if (value == null)
                value = "";

            result.setBankSaleAmount(value);

            value = results.get("t3");
            if (value == null)
                value = "";

            result.setBankSaleCount(value);
        }

        // Session state and the listener call run on the main looper after the result is complete.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            public void run() {

                // This thread runs in the UI
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();

                BankSummaryDetailsManager.this.listener.onReponseData(result);
            }
        });

    }

    /**
     * Checks in order: no de gives 20005; no ErrMsg means success; an empty ErrMsg gives 20005;
     * "record not found" in any case gives 20035; other text is returned as is. There is no record
     * count here, so a de with no fields still succeeds. The argument is not read.
     */
    public String getErrorMessage(StringBuffer sb) {

        String errorMessage = "";

        String tag5Data = (String) results.get("de");
        if (tag5Data == null) {

            return SdkUtils.getErrorMessage(context, 20005);
        }

        tag5Data = (String) results.get("ErrMsg");

        if (tag5Data != null) {
            if (tag5Data.length() == 0)
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            else if(tag5Data.equalsIgnoreCase("record not found"))
                errorMessage = SdkUtils.getErrorMessage(context, 20035);
            else
                errorMessage = tag5Data;
        }

        return errorMessage;
    }

    /**
     * Unwraps the reply as the history request does, but keys on wm37Result. The text right after
     * the first such tag is either a failure beginning with false, whose message starts at index
     * 6, or a body that is decrypted whole into TxMessage. A decryption exception gives code
     * 20003. With no wm37Result the method stores nothing and returns an empty string.
     */
    public String parseResultStatus(String data) throws Exception {

        String errorMessage = "";

        String tagValue = "";

        String tagName = "";

        StringReader sr = null;

        XmlPullParser parser = Xml.newPullParser();

        try {
            sr = new StringReader(data);

            parser.setInput(sr);
            int eventType = parser.getEventType();
            boolean done = false;

            int i = 0;

            while (done == false) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName().trim();

                        if ("wm37Result".equalsIgnoreCase(tagName)) {
                            eventType = parser.next();

                            tagValue = "";

                            if (eventType == XmlPullParser.TEXT) {
                                tagValue = parser.getText();
                            }

                            // done is set first, so the loop ends after this tag on every path.
                            done = true;

                            tataValueLoop:
                            {
                                // Extract error code
                                StringBuffer sb = new StringBuffer();
                                for (i = 0; i < 5; i++) {
                                    // Under five characters sb stays empty, so short values go
                                    // straight to decryption.
                                    if (tagValue.length() < 5)
                                        break;

                                    sb.append(tagValue.charAt(i));
                                }

                                // With "FALSE-timeout" the first five characters match false
                                // ignoring case, and the message is "timeout".
                                if (sb.toString().equalsIgnoreCase("false")) {
                                    errorMessage = tagValue.substring(6);
                                    break tataValueLoop;
                                } else {

                                    String dd = null;
                                    try {
                                        dd = SdkUtils.decryptWithContext(tagValue, context);
                                        if (dd == null)
                                            dd = "";
                                        results.put("TxMessage", dd);
                                    } catch (Exception e) {
                                        errorMessage = SdkUtils.getErrorMessage(context, 20003);
                                        break;
                                    }
                                }
                            }
                        }

                        break;

                    default:
                        break;

                }
                // Stopping at END_DOCUMENT ends the walk when wm37Result never appears.
                if (eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();
                } else {
                    done = true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            sr = null;
            parser = null;
            tagName = tagValue = null;
        }

        return errorMessage;
    }

    /**
     * Copies the text of each tag named ErrMsg, t1, t2 or t3 into results, but only after a de
     * start tag has been seen. These names are matched exactly, while de is matched ignoring case.
     * Nesting is not checked, so a repeated name overwrites the earlier value and the last one
     * wins. Returns an empty string unless it throws.
     */
    public String parseSummaryFields(String data) throws Exception {

        String errorMessage = "";

        String tagName = "";

        boolean foundTag = false;

        StringReader sr = null;

        XmlPullParser parser = Xml.newPullParser();

        String[] tagList = {"ErrMsg", "t1", "t2", "t3"};

        int i = 0;

        String currentDataTag = "";

        try {

            sr = new StringReader(data);

            parser.setInput(sr);
            // START_TAG is only a seed so the loop runs; each pass advances the parser first.
            int eventType = XmlPullParser.START_TAG;

            boolean done = false;

            String tagValue = "";

            while (done == false && eventType != XmlPullParser.END_DOCUMENT) {

                eventType = parser.next();

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        tagName = parser.getName().trim();

                        // The de key marks presence only; getErrorMessage fails with 20005 without
                        // it.
                        if ("de".equalsIgnoreCase(tagName)) {
                            results.put("de", "");
                            foundTag = true;
                            break;
                        }

                        if (!foundTag)
                            break;

                        currentDataTag = parser.getName().toString();

                        for (i = 0; i < tagList.length; i++) {
                            if (tagList[i].equals(currentDataTag)) {
                                eventType = parser.next();
                                // An empty element such as <t2></t2> stores an empty string; any
                                // other following event stores nothing for that name.
                                if (eventType == XmlPullParser.TEXT) {
                                    tagValue = parser.getText();
                                    if (tagValue == null)
                                        tagValue = "";

                                    results.put(currentDataTag, tagValue);
                                } else {
                                    if (eventType == XmlPullParser.END_TAG) {
                                        results.put(currentDataTag, "");
                                    }
                                }
                                // Leaves the name search once a name matches; the outer break then
                                // ends the switch case.
                                break;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        break;
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {

            parser = null;
            sr = null;
            tagName = currentDataTag = data = null;
        }

        return errorMessage;
    }
}
