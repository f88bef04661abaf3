/*
 * Sends a void request for an earlier transaction and reports approval or the server's failure
 * text to the caller's listener. sendVoidRequest checks its inputs and stores the invoice number
 * in shared AppState. It then builds an XML envelope with separately encrypted header fields and
 * an encrypted inner block, and sends it through the NetworkClient base. handleResponse, called
 * back by the base, decrypts the reply with parseTxMessage, flattens the first top-level zz into
 * responseFields with parseResponseXml, and decides the outcome with getErrorMessage. The result
 * is posted to the main looper, where AppState session fields are reset before the listener runs.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class VoidTransactionRequest extends NetworkClient {

    /**
     * Chooses which error message handleResponse reports when parsing throws; sendVoidRequest sets
     * TRX_VOID.
     */
    public enum TrxType {
        TRX_VOID,
        TRX_REFUND,
        TRX_PREAUTH;
    }

    private TrxType trxType;

    public boolean enabled = true;
    public String message = "";
    AppState trxData = null;

    private MSWisepadControllerResponseListener responseListener = null;
    private Context context = null;

    /**
     * Holds "TxMessage" after decryption. After clearing, it holds "zz" plus each child of the
     * reply's top-level zz, keyed by tag name; getErrorMessage and handleResponse read a, c,
     * ErrMsg and f from it.
     */
    private HashMap<String, String> responseFields = new HashMap<String, String>();

    public VoidTransactionRequest(Context context, MSWisepadControllerResponseListener responseListener ) {

        super( context );

        this.context = context;

        this.responseListener = responseListener;
    }

    /**
     * Runs the same checks with the same codes as the sale request: empty trxNo gives 106, empty
     * password 107, no listener 101, all before any state changes. The reply comes later through
     * handleResponse.
     */
    public void sendVoidRequest(String password, String trxNo, String transactionNo, String cardInformation,
                                String traceNo, MSWisepadController.NETWORK_SOURCE network_source)
            throws Exception {

        String inXml;

        if (trxNo.length() == 0) {
            throw (new ProtocolException(SdkUtils.getErrorMessage(context, 20007),
                    106,
                    SdkUtils.getErrorMessage(context, 20001)));
        }

        if(password.length() == 0)
        {
            throw(new ProtocolException(SdkUtils.getErrorMessage(context, 20014),
                    107,
                    SdkUtils.getErrorMessage(context, 20001)));
        }

        if (responseListener == null) {
            throw(new ProtocolException(SdkUtils.getErrorMessage(context, 20002),
                    101,
                    SdkUtils.getErrorMessage(context, 20001)));
        }

        this.trxType = TrxType.TRX_VOID;

        // Called outside the try, so its exceptions reach the caller as they are rather than
        // wrapped as code 104.
        SdkUtils.identifyNetwork(context, network_source);


        try {
            // Stored in shared AppState; the header's d element below is encrypted from this
            // field.
            AppState.invoiceNo = trxNo;

            StringBuffer xmlPayload = new StringBuffer();

            // Inner block: a batch number, b transactionNo, c cardInformation, d traceNo. It is
            // encrypted below as one string.
            String innerXmlPayload = "<zz><a>"+ AppState.batchNo + "</a>";
            innerXmlPayload += "<b>" + transactionNo + "</b>";
            innerXmlPayload += "<c>"+ cardInformation + "</c>";
            innerXmlPayload += "<d>" + traceNo + "</d>";
            innerXmlPayload += "</zz>";

            // Header under act wm53 encrypts the password, SDK version and invoice number one by
            // one.
            xmlPayload.append("<d act=\"wm53\"><a>");
            xmlPayload.append("<b>" + SdkUtils.encrypt(password) + "</b>");
            xmlPayload.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
            xmlPayload.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
            xmlPayload.append("</a>");
            xmlPayload.append("<b><c>" + SdkUtils.encryptWithContext(innerXmlPayload, context) + "</c></b>");
            xmlPayload.append("</d>");

            inXml = xmlPayload.toString();

            super.sendRequest(inXml);

        } catch (Exception ex) {
            // Any failure while building or sending becomes SdkException code 104, with the stack
            // trace kept as its detail.
            ex.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String stackTrace = sw.toString();
            SdkException sdkex = new SdkException(SdkUtils.getErrorMessage(context, 20004),
                    104,
                    SdkUtils.getErrorMessage(context, 20001));
            sdkex.setDetail(stackTrace);
            throw (sdkex);
        }
    }

    /**
     * Transport failure text skips parsing. Otherwise parsing stops at the first non-empty failure
     * text, and an exception during it becomes message 20023, 20024 or 20025 by trxType. On
     * success the response carries the fixed message "Approved" and the date from field f, or ""
     * if f is absent.
     */
    @Override
    public void handleResponse(final String status, String failureReason, String txMessage) {

        if (failureReason.length() == 0) {

            try {
                // Clearing here stops fields from an earlier reply on this instance from affecting
                // this one.
                responseFields.clear();

                failureReason = parseTxMessage( status );

                if (failureReason.length() == 0) {

                    String innerXmlStr = responseFields.get("TxMessage");

                    if (innerXmlStr == null) {

                        failureReason = SdkUtils.getErrorMessage(context, 20005);

                    } else {

                        // Drops "TxMessage" so only fields of the inner XML remain for
                        // getErrorMessage.
                        responseFields.clear();

                        failureReason = parseResponseXml(innerXmlStr);

                        if (failureReason.length() == 0) {

                            failureReason = getErrorMessage();
                        }
                    }
                }
            } catch (Exception ex) {

                if (this.trxType == TrxType.TRX_VOID) {
                    failureReason = SdkUtils.getErrorMessage(context, 20023);
                } else if (this.trxType == TrxType.TRX_PREAUTH) {
                    failureReason = SdkUtils.getErrorMessage(context, 20024);
                } else if (this.trxType == TrxType.TRX_REFUND) {
                    failureReason = SdkUtils.getErrorMessage(context, 20025);
                }
            }
        }

        // The listener is called through the main looper on every path, whatever thread delivered
        // the response.
        Handler mainHandler = new Handler(context.getMainLooper());

        final VoidTransactionResponseData response = new VoidTransactionResponseData();

        if (failureReason.length() > 0) {

            response.setResponseStatus(false);
            response.setResponseFailureReason(failureReason);
        }
        else
        {
            response.setResponseStatus(true);
            response.setResponseSuccessMessage("Approved");
            response.setTrxDate((responseFields.get("f")==null?"":responseFields.get("f")));
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Marks the session ended and restarts its timer just before the listener sees the
                // result.
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();
                responseListener.onReponseData(response);
            }
        };

        mainHandler.post(runnable);
    }

    /**
     * Returns "" for approval. A missing zz gives 20005, and a present ErrMsg wins, with an empty
     * one meaning 20005. Otherwise response code a decides: missing or empty gives 20005, and
     * "false" in any case gives the c text, or 20005 if c is empty. Anything else approves. E.g.
     * a="false" with c="Declined" returns "Declined"; a="true" returns "".
     */
    public String getErrorMessage()
    {
        String failureReason = "";

        if (responseFields.get("zz") == null) {

            failureReason = SdkUtils.getErrorMessage(context, 20005);
        }
        else {

            failureReason = responseFields.get("ErrMsg");

            if(failureReason != null) {
                if (failureReason.length() == 0) {
                    failureReason = SdkUtils.getErrorMessage(context, 20005);
                }
            }
            else
            {
                String rspCode = responseFields.get("a");
                if(rspCode == null || rspCode.length() == 0) {
                    failureReason = SdkUtils.getErrorMessage(context, 20005);
                }
                else {
                    failureReason = responseFields.get("c");
                    if (rspCode.equalsIgnoreCase("false")) {
                        if (failureReason == null || failureReason.length() == 0) {
                            failureReason = SdkUtils.getErrorMessage(context, 20005);
                        }
                    }
                    else
                    {
                        failureReason = "";
                    }
                }
            }
        }

        return(failureReason);
    }

    /**
     * Returns "" after storing the decrypted body under "TxMessage", or "" if decryption gave
     * null. A status starting with "false" in any case returns the text after its sixth character.
     * A decryption exception gives message 20003.
     */
    public String parseTxMessage(String status) throws Exception {

        String errorMessage = "";

        try {

            StringBuffer str = new StringBuffer();

            // Copies the first five characters only when the status has at least five, so shorter
            // strings skip the prefix test.
            for (int i = 0; i < 5 && status.length() >= 5; i++)
                str.append(status.charAt(i));

            // a "false" prefix carries the server's error text instead of an encrypted payload
            if (str.toString().equalsIgnoreCase("false")) {
                errorMessage = status.substring(6);
            } else {
                try {
                    String decryptedResponse = SdkUtils.decryptWithContext(status, this.context);

                    responseFields.put("TxMessage", decryptedResponse==null?"":decryptedResponse);

                } catch (Exception ex) {

                    errorMessage = SdkUtils.getErrorMessage(context, 20003);
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw(ex);
        }

        return(errorMessage);
    }

    /**
     * Flattens the reply: each element directly inside the first top-level zz is stored under its
     * tag name with its text. E.g. <zz><a>true</a><f>X</f></zz> stores zz="", a="true" and f="X".
     * An empty element stores "", and an element whose first child is another element stores
     * nothing. Always returns "".
     */
    public String parseResponseXml(String xml) throws Exception {

        boolean done = false;
        int depth1 = 0;
        int depth2 = 0;

        XmlPullParser parser = Xml.newPullParser();
        int eventType = XmlPullParser.START_TAG;
        String failureReason = "";
        String tag;


        try {
            parser.setInput(new StringReader(xml));
            eventType = parser.getEventType();

            while (done == false) {

                if(eventType==XmlPullParser.START_DOCUMENT)
                    eventType = parser.next();

                else if(eventType==XmlPullParser.START_TAG)
                {
                    // The name is kept before next() moves the parser, because the stored key and
                    // the zz tests below need it. depth1 stays 0 in this method, so the capture
                    // test reduces to depth2 == 1.
                    tag = parser.getName().toString();

                    // elements directly inside the outer "zz" are stored by tag name with their text
                    if (

                            (depth1 != 1 || depth2 != 1)
                            &&
                            depth2 == 1

                            )
                    {

                        // Moves to the element's first content: a TEXT event gives its value, an
                        // END_TAG means it was empty. The next() at the bottom of this branch then
                        // moves on, skipping an empty element's end tag.
                        eventType = parser.next();

                        if(eventType == XmlPullParser.TEXT)
                        {
                            String text = parser.getText();

                            responseFields.put(tag, text == null ? "" : text);
                        }
                        else if(eventType == XmlPullParser.END_TAG)
                        {
                            responseFields.put(tag, "");
                        }
                    }

                    // Tested before the depth2 == 0 check so the opening top-level zz is counted
                    // only once.
                    if (depth2 > 0 && tag.trim().equalsIgnoreCase("zz")) {
                        depth2++;
                    }

                    if (depth2 == 0 && tag.trim().equalsIgnoreCase("zz")) {
                        depth2++;

                        responseFields.put("zz", "");
                    }

                    eventType = parser.next();

                }



                else if(eventType==XmlPullParser.END_TAG)
                {
                    tag = parser.getName().toString();

                    if (depth2 == 1 && tag.trim().equalsIgnoreCase("zz")) {
                        // Closing the first top-level zz sets depth2 to -1, which neither zz test
                        // matches. Later zz elements are therefore ignored, and only the first
                        // block is captured.
                        depth2 = -1;
                    }

                    if (depth2 > 1 && tag.trim().equalsIgnoreCase("zz")) {
                        depth2--;
                    }

                    eventType = parser.next();
                }

                else if(eventType==XmlPullParser.END_DOCUMENT)
                {
                    done = true;
                }

                else {

                    eventType = parser.next();
                }
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            throw(e);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            throw(ex);
        }
        finally {
            if(parser != null)
                parser = null;
        }

        return(failureReason);
    }
}
