/*
 * Sends a reversal request for an earlier card transaction and reports the server's verdict to a
 * listener. submitReversal converts the transaction date and wraps the transaction fields in an
 * inner <zz> block. It then encrypts that block, together with several AppState values, into a <d
 * act="wm52"> request and hands it to sendRequest. handleResponse runs a fixed chain on the reply:
 * parseTxMessage decrypts it into results under "TxMessage", parseResponseXml refills results with
 * the children of the outer <zz> element, and checkStatus reads the "a" and "c" entries. Whatever
 * the outcome, the session flags in AppState are reset and the listener receives one
 * AutoReversalResponseData.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.exception.CommandException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class AutoReversalManager extends NetworkClient {
    public AutoReversalManager(Context context, MSWisepadControllerResponseListener listener){
        super(context);
        // The field initializers below run right after super(context) and before these
        // assignments, so declaring the fields after the constructor does not undo them.
        this.context = context;
        this.listener = listener;
    }
    /**
     * Scratch map shared by the parse steps. It is cleared between the decrypt step and the XML
     * step, so after parseResponseXml it holds only the tag values of the decrypted reply plus the
     * "zz" marker.
     */
    public HashMap<String,String> results = new HashMap<String,String>();
    private Context context = null;
    private MSWisepadControllerResponseListener listener = null;

    /**
     * Builds and sends the reversal request and returns nothing; reply handling lives in
     * handleResponse. Any failure while building or sending surfaces as an SdkException numbered
     * 104.
     */
    public void submitReversal(String trxDateTime, String sessionKey, String authCode, String txnId, String totalAmount, String merchantInvoiceNo, String guid) throws Exception {

        String finalDate = "";
        // The input is read as day/month/two-digit-year and rewritten as
        // four-digit-year-month-day. A parse failure is only printed, which leaves finalDate empty
        // so the request still goes out with an empty <b> element.
        SimpleDateFormat s1 = new SimpleDateFormat("dd/MM/yy");
        try{
            Date date = s1.parse(trxDateTime);
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            finalDate = dateFormat.format(date);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        try{

            // Inner payload, in this fixed order of single-letter tags: batch number, converted
            // date, session key, auth code, transaction id, an always-empty <f>, amount and
            // invoice number.
            String trxdetails = "<zz>";
            trxdetails += "<a>" + AppState.batchNo + "</a>";
            trxdetails += "<b>" + finalDate + "</b>";
            trxdetails += "<c>" + sessionKey + "</c>";
            trxdetails += "<d>" + authCode + "</d>";
            trxdetails += "<e>" + txnId + "</e>";
            trxdetails += "<f>" + "" + "</f>";
            trxdetails += "<g>" + totalAmount + "</g>";//total amount
            trxdetails += "<h>" + merchantInvoiceNo + "</h>";//merchant invoice
            // The <i> element carrying guid is added only in SDK deployment for the JET brand. In
            // every other setup the payload ends after <h> and guid is not sent.
            if(AppState.deploymentMode == AppState.DeploymentMode.SDK &&
               AppState.brandType == AppState.BrandType.JET) {
                trxdetails += "<i>" + guid + "</i>";
            }
            trxdetails += "</zz>";

            StringBuffer postBodyBuffer = new StringBuffer();
            // The <a> header holds AppState.rrn, the app version and AppState.invoiceNo, each
            // passed through SdkUtils.encrypt on its own. <b><c> holds the whole inner payload,
            // encrypted with the context-aware variant.
            postBodyBuffer.append("<d act=\"wm52\"><a>");
            postBodyBuffer.append("<b>" + SdkUtils.encrypt(AppState.rrn) + "</b>");
            postBodyBuffer.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
            postBodyBuffer.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
            postBodyBuffer.append("</a>");
            postBodyBuffer.append("<b><c>" + SdkUtils.encryptWithContext(trxdetails,context) + "</c></b>");
            postBodyBuffer.append("</d>");

            String requestBody = postBodyBuffer.toString();

            Object result = null;
            // Sending comes last, after every value is encrypted, so an encryption error stops the
            // request before anything is sent.
            sendRequest(requestBody);

        } catch (Exception e) {
            e.printStackTrace();
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            // Any exception, from encryption or from sendRequest, is replaced by an SdkException
            // numbered 104. The original stack trace is kept only as its detail text.
            SdkException exception = new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20012));
            exception.setDetail(sw.toString());
            throw exception;
        }
    }

    @Override
    public void handleResponse(String urlResponse, String errorMessage, String responseErrorStatus) {
        String errorDesc = "";
        if(responseErrorStatus != null && responseErrorStatus.length() > 0){
            errorDesc = SdkUtils.getErrorMessage(context, 20037);
        }
        if(errorMessage.length() == 0) {
            try {
                errorMessage = parseTxMessage(urlResponse);
                if(errorMessage.length() == 0) {
                    // parseTxMessage left the decrypted text in results, so it is read out here
                    // before results is cleared for the XML step.
                    urlResponse = results.get("TxMessage");
                    if(urlResponse == null){
                        errorMessage = SdkUtils.getErrorMessage(context, 20005);
                    }
                    else {
                        results.clear();
                        errorMessage = parseResponseXml(urlResponse);
                        if (errorMessage.length() == 0) {
                            // Reached only when the XML parsed. checkStatus returns "" on success
                            // and throws otherwise, so every status failure arrives through the
                            // catch blocks below.
                            errorMessage = checkStatus();
                        }
                    }
                }
            }
            catch(CommandException ce){
                responseErrorStatus = ce.getErrorNo() + "";
                errorDesc = ce.getErrorCode();
                errorMessage = ce.getMessage();
            }
            catch(SdkException se){
                responseErrorStatus = se.getErrorNo() + "";
                errorDesc = se.getErrorCode();
                errorMessage = se.getMessage();
            }
            catch (Exception e) {
                responseErrorStatus = "102";
                errorDesc = SdkUtils.getErrorMessage(context, 20012);
                errorMessage = SdkUtils.getErrorMessage(context, 20016);
            }
        }


        AutoReversalResponseData reversalResponseData = new AutoReversalResponseData();
        // Failure is decided only by a non-empty errorMessage. The message text itself is not set
        // on the response, only errorDesc and, when present, the numeric status.
        if(errorMessage.length() > 0) {
            reversalResponseData.setResponseStatus(false);
            reversalResponseData.setErrorCode(errorDesc);
            if(responseErrorStatus != null && responseErrorStatus.length() > 0){
                reversalResponseData.setErrorNo(Integer.parseInt(responseErrorStatus));
            }
        }
        else{
            reversalResponseData.setResponseStatus(true);
        }

        // Session state is reset on both success and failure, before the listener call, and the
        // listener runs on the thread that invoked handleResponse.
        AppState.sessionActive = false;
        AppState.sessionStartTime = System.currentTimeMillis();
        listener.onReponseData(reversalResponseData);
    }

    /**
     * Validates the map filled by parseResponseXml. "zz" must exist, "a" must read true or false
     * ignoring case and surrounding spaces, and "c" must exist; any miss throws error 103. When a
     * is false and c is present, c's text becomes the message of a CommandException numbered 100.
     * For example, {zz:"", a:" FALSE ", c:"msg"} throws "msg" with 100, while {zz:"", a:"true"}
     * throws 103 because c is missing.
     */
    protected String checkStatus() throws Exception{
        String status = results.get("zz");
        if(status == null){
            throw new CommandException(SdkUtils.getErrorMessage(context,20005),103,SdkUtils.getErrorMessage(context,20001));
        }
        else{
            boolean isSuccess = false;
            status = results.get("a");
            if(status != null) {
                if (status.trim().equalsIgnoreCase("false")) {
                    isSuccess = false;
                } else if (status.trim().equalsIgnoreCase("true")) {
                    isSuccess = true;
                } else {
                    throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
                }
                String message = results.get("c");
                if (message != null) {
                    if (!isSuccess) {
                        throw new CommandException(message, 100, SdkUtils.getErrorMessage(context, 20001));
                    }
                } else {
                    throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
                }
            }
            else{
                throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
            }
        }
        return "";
    }

    /**
     * Handles the raw reply before XML parsing. If its first five characters spell false in any
     * case, the rest after one more separator character becomes a CommandException numbered 100,
     * so "false:bad card" gives "bad card". Any other reply, including one shorter than five
     * characters, is decrypted and stored as "TxMessage", with null stored as "". A decryption
     * failure becomes an SdkException numbered 102, and the method returns "" when it does not
     * throw.
     */
    protected String parseTxMessage(String responseXml) throws Exception {
        String errorMessage = "";
        try {
            StringBuffer newResultText = new StringBuffer();
            for(int charPos = 0; charPos < 5; charPos++){
                if(responseXml.length() < 5){
                    break;
                }
                newResultText.append(responseXml.charAt(charPos));
            }
            if(newResultText.toString().equalsIgnoreCase("false")) {
                responseXml = responseXml.substring(6);
                CommandException exception = new CommandException(responseXml,100,SdkUtils.getErrorMessage(context,20001));
                throw exception;
            }
            else {
                try {
                    String decryptedText = SdkUtils.decryptWithContext(responseXml,context);
                    if(decryptedText == null){
                        decryptedText = "";
                    }
                    results.put("TxMessage",decryptedText);
                    decryptedText = null;
                }
                catch(Exception e){
                    e.printStackTrace();
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));
                    SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
                    exception.setDetail(sw.toString());
                    throw exception;
                }
            }
        }
        catch(CommandException exception){
            exception.printStackTrace();
            StringWriter sw = new StringWriter();
            exception.printStackTrace(new PrintWriter(sw));
            exception.setDetail(sw.toString());
            throw exception;
        }
        catch(Exception e){
            e.printStackTrace();
            throw e;
        }
        return errorMessage;
    }

    /**
     * Copies the text of each direct child of the outermost <zz> element into results, keyed by
     * the child's tag name, and records "zz" when that root opens. groupLevel is 0 before the
     * root, 1 inside it, above 1 inside nested <zz> elements and -1 once the root closes, so only
     * level-1 children are stored. For <zz><a>true</a><c>ok</c></zz> the map becomes zz="",
     * a="true", c="ok". The method always returns "", and parser and I/O errors are printed and
     * rethrown.
     */
    protected String parseResponseXml(String responseXml) throws Exception{
        StringReader parserStringReader = null;
        XmlPullParser xmlParser = Xml.newPullParser();
        String errorMessage = "";
        boolean stopProcessing = false;
        String firstTag = "";
        int groupLevel = 0;
        int foundResult = 0;
        try{
            parserStringReader = new StringReader(responseXml);
            xmlParser.setInput(parserStringReader);
            int eventType = xmlParser.next();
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
                        tagName = xmlParser.getName().toString();
                        if(groupLevel == 1 && foundResult == 1) {
                        }
                        else if(groupLevel == 1) {
                            // values of the direct children of the outer "zz" element
                            eventType = xmlParser.next();
                            // The event after the child's start tag has already been consumed
                            // here. Text is stored as is, an element that closes at once is stored
                            // as "", and a child whose first content is another element is not
                            // stored. A repeated child name overwrites the earlier value.
                            if (eventType == XmlPullParser.TEXT) {
                                tagValue = xmlParser.getText();
                                if (tagValue == null) {
                                    tagValue = "";
                                }
                                results.put(tagName, tagValue);
                            }
                            else if(eventType == XmlPullParser.END_TAG){
                                results.put(tagName, "");
                            }
                        }
                        if (groupLevel > 0 && tagName.trim().equalsIgnoreCase("zz")) {
                            groupLevel++;
                        }
                        // The root may be named zz in any case, and nested zz elements only raise
                        // groupLevel.
                        if (groupLevel == 0 && tagName.trim().equalsIgnoreCase("zz")) {
                            groupLevel++;
                            results.put("zz","");
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tagName = xmlParser.getName().toString();
                        // Closing the root sets -1 rather than 0, so a second zz later in the
                        // reply cannot reopen collection.
                        if (groupLevel == 1 && tagName.trim().equalsIgnoreCase("zz")) {
                            groupLevel = -1;
                        }
                        if (groupLevel > 1 && tagName.trim().equalsIgnoreCase("zz")) {
                            groupLevel--;
                        }
                        break;
                }
                if(!stopProcessing && eventType != XmlPullParser.END_DOCUMENT) {
                    eventType = xmlParser.next();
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
        return errorMessage;
    }
}
