/*
 * Fetches the card transaction history for a batch and delivers it to a listener as an XML string.
 * requestCardHistory builds an encrypted request inside a SOAP 1.2 envelope for the wm33 operation
 * and starts it. handleResponse chains three steps over the shared results map and the resultXml
 * field: parseResultXml pulls the wm33Result text out of the envelope and decrypts it,
 * parseHistoryXml turns each <mt1> record into a <data> element with readable field names, and
 * validateResponse checks for errors and wraps the records in <de>. The outcome is posted to the
 * main thread, where the session flags are reset and the listener is called.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CardHistoryManager extends NetworkClient {
    public CardHistoryManager(Context context, MSWisepadControllerResponseListener listener){
        super(context);
        this.context = context;
        this.listener = listener;
        // The endpoint is read from AppPreferences once, when the manager is created.
        this.serviceUrl = AppPreferences.getWebServiceUrl();
    }
    /**
     * Scratch map shared by the parse steps. handleResponse clears it before each step, so each
     * step sees only its own keys.
     */
    public HashMap<String,String> results = new HashMap<String,String>();
    private MSWisepadControllerResponseListener listener = null;
    /**
     * Count of completed records seen by parseHistoryXml. validateResponse reads it to report an
     * empty history.
     */
    int recordCount = 0;
    /**
     * Accumulates the <data> elements from parseHistoryXml. validateResponse wraps them in <de>,
     * and handleResponse then wraps that in <ResultElement> for the listener.
     */
    String resultXml = "";
    Context context = null;


    /**
     * Sends the history request and returns nothing; the reply is handled in handleResponse.
     * invoiceNo is stored in AppState first because the request header reads it back from there.
     */
    public void requestCardHistory(String guid, String invoiceNo, String filter, MSWisepadController.NETWORK_SOURCE network) throws Exception{

        SdkUtils.identifyNetwork(context, network);

        AppState.invoiceNo = invoiceNo;
        isPost = true;
        // Request fields are the batch number in t1, empty t2 and t3, and t4 only when filter is
        // non-empty, so an empty filter sends no t4 element at all.
        String fields = "<mt3><t1>" + AppState.batchNo +"</t1>";
        fields += "<t2></t2>";
        fields += "<t3></t3>";
        if(filter.length() > 0) {
            fields += "<t4>" + filter + "</t4>";
        }
        fields += "</mt3>";
        StringBuffer postBodyBuffer = new StringBuffer();
        postBodyBuffer.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        postBodyBuffer.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        postBodyBuffer.append("<soap12:Body>");
        // The inner payload is XML escaped as text (&lt; &gt;) inside the p1 parameter, so the
        // SOAP envelope carries it as one string value.
        postBodyBuffer.append("<wm33 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");
        postBodyBuffer.append("&lt;mt1&gt;");
        // The header values guid, app version and invoice number are each encrypted on their own.
        // The field block is encrypted as a whole into mt2.
        postBodyBuffer.append("&lt;t1&gt;" + SdkUtils.encrypt(guid) + "&lt;/t1&gt;");
        postBodyBuffer.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;");
        postBodyBuffer.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;");
        postBodyBuffer.append("&lt;/mt1&gt;");
        postBodyBuffer.append("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptWithContext(fields,context) + "&lt;/t1&gt;&lt;/mt2&gt;");
        postBodyBuffer.append("&lt;/de&gt;</p1></wm33></soap12:Body></soap12:Envelope>");
        // isPost, isSoap and requestBody are all set before start() is called.
        isSoap = true;
        requestBody = postBodyBuffer.toString();
        Object urlResponse = null;
        start();

    }

    @Override
    public void handleResponse(String urlResponse,String errorMessage, String responseErrorStatus) {
        Message msg = new Message();
        Bundle bundle = new Bundle();

        if(errorMessage.length() == 0) {
            try {
                // Results is cleared before each parse so keys from an earlier reply cannot
                // satisfy later checks. The second clear also drops TxMessage once it has been
                // read.
                results.clear();
                errorMessage = parseResultXml(urlResponse);
                if(errorMessage.length() == 0) {
                    urlResponse = results.get("TxMessage");
                    if(urlResponse == null){
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    }
                    else {
                        results.clear();
                        errorMessage = parseHistoryXml(urlResponse);
                        if (errorMessage.length() == 0) {
                            // validateResponse also rewrites resultXml into its final <de> form,
                            // so it has to run before the success branch below reads resultXml.
                            errorMessage = validateResponse(null);
                            if (errorMessage.length() == 0) {
                                ;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                errorMessage =SdkUtils.getErrorMessage(context,20033);
                e.printStackTrace();
            }
        }

        final CardHistoryDetailsResponseData cardHistoryDetailsResponseData = new CardHistoryDetailsResponseData();
        if(errorMessage.length() > 0) {
            cardHistoryDetailsResponseData.setResponseStatus(false);
            cardHistoryDetailsResponseData.setResponseFailureReason(errorMessage);
        }
        else{
            cardHistoryDetailsResponseData.setResponseStatus(true);
            // With two records the listener receives
            // <ResultElement><de><data>...</data><data>...</data></de></ResultElement>.
            cardHistoryDetailsResponseData.setCardHistoryResultData("<ResultElement>" + resultXml + "</ResultElement>");
        }

        // Delivery is posted to the context's main looper, so the session reset and the listener
        // call both happen on the main thread. The response object is final so the Runnable can
        // capture it.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();
                listener.onReponseData(cardHistoryDetailsResponseData);
            }
        });

    }

    /**
     * Decides the final outcome from the parsed map and returns "" only on success. A missing "de"
     * root gives 20005. An ErrMsg element always fails, even if records were parsed: empty it
     * gives 20005, "record not found" in any case gives 20035, and any other text is returned as
     * is. With no ErrMsg, zero records gives 20035. On success resultXml is wrapped in
     * <de>...</de> in place, so a second call would wrap it again.
     */
    public String validateResponse(StringBuffer balances){
        String result = null;
        String status = results.get("de");
        if(status == null){
            result = SdkUtils.getErrorMessage(context, 20005);
        }
        else{
            status = results.get("ErrMsg");
            if(status != null) {
                if(status.length() == 0) {
                    result = SdkUtils.getErrorMessage(context, 20005);
                }
                else if(status.equalsIgnoreCase("record not found")) {
                    result = SdkUtils.getErrorMessage(context, 20035);
                }
                else{
                    result = status;
                }
            }
            else if(recordCount == 0){
                result = SdkUtils.getErrorMessage(context, 20035);
            }
        }
        if(result == null){
            result = "<de>";
            result += resultXml;
            result += "</de>";
            resultXml = result;
            result = "";
        }
        return result;
    }

    /**
     * Finds the first wm33Result element of the SOAP reply, matched ignoring case. A leading false
     * in any case makes the rest after one separator character the returned message, and any other
     * text is decrypted into results under "TxMessage". Unlike the reversal parser, a rejection or
     * a decryption failure is returned as a message, not thrown. An envelope without wm33Result
     * returns "" and stores nothing, which handleResponse then reports as 20005.
     */
    public String parseResultXml(String responseXml) throws Exception{
        XmlPullParser parser = Xml.newPullParser();
        ByteArrayInputStream resultData = null;
        ByteArrayOutputStream resultBuffer = null;

        String errorMessage = "";
        boolean stopProcessing = false;
        try{
            parser.setInput(new StringReader(responseXml));
            // Starts from the current event, START_DOCUMENT, rather than advancing. Only start
            // tags are acted on, so the first event needs no handling.
            int eventType = parser.getEventType();
            while(!stopProcessing) {
                switch (eventType) {
                    case XmlPullParser.END_DOCUMENT:
                        stopProcessing = true;
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName().trim();
                        if("wm33Result".equalsIgnoreCase(tag)) {
                            eventType = parser.next();
                            String result = "";
                            // An empty wm33Result yields no TEXT event, so result stays "". Being
                            // shorter than five characters, it then goes to decryption.
                            if(eventType == XmlPullParser.TEXT){
                                result = parser.getText();
                            }
                            StringBuffer newResultText = new StringBuffer();
                            for(int charPos = 0; charPos < 5; charPos++){
                                if(result.length() < 5){
                                    break;
                                }
                                newResultText.append(result.charAt(charPos));
                            }
                            if(newResultText.toString().equalsIgnoreCase("false")) {
                                result = result.substring(6);
                                errorMessage = result;
                            }
                            else {
                                try {
                                    String decryptedText = SdkUtils.decryptWithContext(result,context);
                                    if(decryptedText == null){
                                        decryptedText = "";
                                    }
                                    results.put("TxMessage",decryptedText);
                                }
                                catch(Exception e){
                                    errorMessage = SdkUtils.getErrorMessage(context, 20003);
                                }
                            }
                            result = null;
                            // Parsing stops after the first wm33Result. The break only leaves the
                            // switch, and the loop ends on its next check.
                            stopProcessing = true;
                            break;
                        }
                }
                if(eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = parser.next();
                }
            }
        }
        catch(IOException ioe){
            ioe.printStackTrace();
            throw ioe;
        }
        catch(Exception xe){
            xe.printStackTrace();
            throw xe;
        }
        finally{
            if(resultData != null){
                resultData = null;
            }
            if(resultBuffer != null){
                resultBuffer = null;
            }
            if(parser != null){
                parser = null;
            }
        }
        return errorMessage;
    }

    /**
     * Converts the decrypted history into a string of <data> elements in resultXml and sets "de"
     * and "ErrMsg" in results for validateResponse. Fields t1 to t12 inside each <mt1> map by
     * position to TrxDate, CardLastFourDigits, TrxAmount, TrxType, TrxNotes, MerchantInvoice,
     * StanNo, VoucherNo, AuthNo, RRNo, TrxStatus and TerminalMessage. The method always returns
     * "", and parser errors are printed and rethrown.
     */
    public String parseHistoryXml(String responseXml) throws Exception{
        XmlPullParser resultParser = Xml.newPullParser();
        String errorMessage = "";
        boolean stopProcessing = false;
        String firstTag = "";
        boolean foundError = false;
        boolean foundGroup = false;
        boolean foundResult = false;
        // resultXml is reset on every parse, but recordCount is not reset here.
        resultXml = "";
        // Expected field tags, in the exact order they must arrive within a record.
        String[] tags = new String[]{"t1", "t2", "t3", "t4", "t5", "t6", "t7", "t8", "t9", "t10", "t11", "t12" };
        String data = "";
        int tagCount = 0;
        try{
            resultParser.setInput(new StringReader(responseXml));
            int eventType = resultParser.next();
            String tagName = "";
            String tagValue = "";
            while(!stopProcessing){
                if(eventType == XmlPullParser.END_DOCUMENT){
                    break;
                }
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:

                        break;
                    case XmlPullParser.START_TAG:
                        tagName = resultParser.getName().toString();
                        // The names de, ErrMsg and mt1 match ignoring case, but field tags must
                        // match exactly.
                        if("de".equalsIgnoreCase(resultParser.getName().trim())) {
                            results.put("de","");
                            foundGroup = true;
                        }
                        else if("ErrMsg".equalsIgnoreCase(resultParser.getName().trim())) {
                            tagName = resultParser.getName().toString();
                            eventType = resultParser.next();
                            // Once ErrMsg is seen, no further fields are captured and no further
                            // records are closed, so later records are dropped. Records closed
                            // before it stay in resultXml.
                            foundError = true;
                            if(eventType == XmlPullParser.TEXT) {
                                tagValue = resultParser.getText();
                                if(tagValue == null){
                                    tagValue = "";
                                }
                                results.put(tagName,tagValue);
                            }
                            else if(eventType == XmlPullParser.END_TAG){
                                results.put(tagName, "");
                            }
                        }
                        else if("mt1".equalsIgnoreCase(resultParser.getName().trim())) {
                            // Each mt1 starts a fresh data string, while tagCount is reset only
                            // when a record closes.
                            foundResult = true;
                            data = "";
                        }
                        else if(foundGroup && foundResult && !foundError) {
                            tagName = resultParser.getName().toString();
                            // A field is taken only if it is the next one expected, so a gap ends
                            // the record. With t1, t2 and t4 present, tagCount stays at 2 waiting
                            // for t3, so t4 onward is skipped and the record holds only TrxDate
                            // and CardLastFourDigits. Fields beyond t12 are ignored.
                            if(tagCount < tags.length && tags[tagCount].equals(tagName)) {
                                eventType= resultParser.next();
                                // A field with no text still produces its output element, left
                                // empty; for example, an empty t5 becomes <TrxNotes></TrxNotes>.
                                tagValue = "";
                                // Field values are escaped before being copied into the output.
                                if (eventType == XmlPullParser.TEXT) {
                                    tagValue = TextUtils.htmlEncode(resultParser.getText());
                                }
                                if(tagCount == 0){
                                    data += "<TrxDate>" + tagValue + "</TrxDate>";
                                }
                                else if(tagCount == 1){
                                    data += "<CardLastFourDigits>" + tagValue + "</CardLastFourDigits>";
                                }
                                else if(tagCount == 2){
                                    data += "<TrxAmount>" + tagValue + "</TrxAmount>";
                                }
                                else if(tagCount == 3){
                                    data += "<TrxType>" + tagValue + "</TrxType>";
                                }
                                else if(tagCount == 4){
                                    data += "<TrxNotes>" + tagValue + "</TrxNotes>";
                                }
                                else if(tagCount == 5){
                                    data += "<MerchantInvoice>" + tagValue + "</MerchantInvoice>";
                                }
                                else if(tagCount == 6){
                                    data += "<StanNo>" + tagValue + "</StanNo>";
                                }
                                else if(tagCount == 7){
                                    data += "<VoucherNo>" + tagValue + "</VoucherNo>";
                                }
                                else if(tagCount == 8){
                                    data += "<AuthNo>" + tagValue + "</AuthNo>";
                                }
                                else if(tagCount == 9){
                                    data += "<RRNo>" + tagValue + "</RRNo>";
                                }
                                else if(tagCount == 10){
                                    data += "<TrxStatus>" + tagValue + "</TrxStatus>";
                                }
                                else if(tagCount == 11){
                                    data += "<TerminalMessage>" + tagValue + "</TerminalMessage>";
                                }
                                tagCount++;
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = resultParser.getName().toString();
                        // Closing a record appends it to resultXml and counts it. This check does
                        // not look at foundGroup, so an mt1 outside <de> is counted and appended
                        // with no fields.
                        if(!foundError && foundResult && "mt1".equalsIgnoreCase(resultParser.getName().trim())) {
                            foundResult = false;
                            recordCount++;
                            // For example, <de><mt1><t1>x</t1><t2>1234</t2></mt1></de> appends
                            // <data><TrxDate>x</TrxDate><CardLastFourDigits>1234</CardLastFourDigits></data>.
                            resultXml += "<data>";
                            resultXml += data;
                            resultXml += "</data>";
                            if(recordCount == 1){
                            }
                            tagCount = 0;
                        }
                        break;
                }
                if(!stopProcessing && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = resultParser.next();
                }
            }

        }
        catch(IOException ioe){
            ioe.printStackTrace();
            throw ioe;
        }
        catch(Exception xe){
            xe.printStackTrace();
            throw xe;
        }
        finally{
            if(resultParser != null){
                resultParser = null;
            }
        }
        return errorMessage;
    }
}
