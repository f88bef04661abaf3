/*
 * Sends a cash or bank sale lookup request to the server and turns the reply into a list of
 * CashSaleData records for the caller's listener. sendCashSaleRequest checks its inputs and writes
 * the invoice number into shared AppState. It then builds an XML envelope with individually
 * encrypted header fields and an inner block encrypted as a whole, and sends it through the
 * NetworkClient base. The base later calls handleResponse, which runs parseTxMessage, then
 * parseResponseXml, then getErrorMessage, and posts the outcome to the main thread. The parse
 * state lives in instance fields, so handling one reply resets what an earlier reply on the same
 * instance left behind.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashSaleData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashSaleTrxRequest extends NetworkClient {

    /**
     * Chooses which error message handleResponse reports when parsing throws; the only value this
     * class assigns is TRX_VOID.
     */
    public enum TrxType {
        TRX_VOID,
        TRX_REFUND,
        TRX_PREAUTH
    };

    private TrxType trxType;

    public boolean enabled = true;
    public boolean busy = false;
    public boolean cancelled = false;

    private MSWisepadControllerResponseListener responseListener = null;
    private Context context = null;

    /**
     * Scratch map shared by the parsing steps. parseTxMessage stores the decrypted body under
     * "TxMessage"; the map is then cleared, and parseResponseXml records "zz", "Error" and
     * "ErrMsg" for getErrorMessage.
     */
    private HashMap<String, String> responseFields = new HashMap<String, String>();

    /**
     * Records built from each top-level zz element of the reply. The list is replaced, not
     * cleared, at the start of each parsed response.
     */
    private ArrayList<CashSaleData> cashSaleDataList = new ArrayList<CashSaleData>();

    public CashSaleTrxRequest( Context context, MSWisepadControllerResponseListener responseListener ) {

        super( context );

        this.context = context;

        this.responseListener = responseListener;
    }

    /**
     * Checks the inputs, then builds and sends the sale request; the reply arrives later through
     * handleResponse. Checks run in order trxNo, password, listener, throwing ProtocolException
     * codes 106, 107 and 101 before any shared state changes. The cash flag picks CASH or BANK for
     * the inner b element.
     */
    public void sendCashSaleRequest( String password, String trxNo, String amount, String notes,
                                     String stan, boolean cash, String trxDate,
                                     MSWisepadController.NETWORK_SOURCE network_source) throws Exception {

        String inXml;

        if (trxNo.length() == 0) {
            throw(new ProtocolException(SdkUtils.getErrorMessage(context, 20007),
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
            // Stored in shared AppState because the header's d element below is built from this
            // field, not from the parameter.
            AppState.invoiceNo = trxNo;

            StringBuffer xmlPayload = new StringBuffer();

            // Inner block: a batch number, b payment kind, c notes, d date, e stan, f amount. It
            // is encrypted below as one string, unlike the header fields.
            String innerXmlPayload = "<zz><a>"+ AppState.batchNo + "</a>";
            if(cash)
            {
                innerXmlPayload += "<b>CASH</b>";
            }
            else
            {
                innerXmlPayload += "<b>BANK</b>";
            }
            innerXmlPayload += "<c>"+ notes + "</c>";
            innerXmlPayload += "<d>" + trxDate + "</d>";
            innerXmlPayload += "<e>" + stan + "</e>";
            innerXmlPayload += "<f>" + amount + "</f>";
            innerXmlPayload += "</zz>";

            // Header under act wm18 encrypts the password, SDK version and invoice number one by
            // one with SdkUtils.encrypt; the inner block goes in b/c via encryptWithContext.
            xmlPayload.append("<d act=\"wm18\"><a>");
            xmlPayload.append("<b>" + SdkUtils.encrypt(password) + "</b>");
            xmlPayload.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
            xmlPayload.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
            xmlPayload.append("</a>");
            xmlPayload.append("<b><c>" + SdkUtils.encryptWithContext(innerXmlPayload, context) + "</c></b>");
            xmlPayload.append("</d>");

            inXml = xmlPayload.toString();

            super.sendRequest(inXml);

        } catch(Exception ex) {
            // Any failure while building or sending becomes SdkException code 104, with the full
            // stack trace kept as its detail.
            ex.printStackTrace();
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            String stackTrace = sw.toString();
            SdkException sdkex = new SdkException(SdkUtils.getErrorMessage(context, 20004),
                    104,
                    SdkUtils.getErrorMessage(context, 20001));
            sdkex.setDetail(stackTrace);
            throw(sdkex);
        }
    }

    /**
     * Callback from NetworkClient. A non-empty failureReason from the transport skips parsing
     * entirely. Otherwise each step runs only if the previous one left the failure text empty:
     * prefix check and decryption, XML parse, then the ErrMsg check. Success also needs at least
     * one parsed record.
     */
    @Override
    public void handleResponse( final String status, String failureReason, String txMessage) {

        if (failureReason.length() == 0) {

            try {
                // Resets per-response state so fields or records from an earlier reply on this
                // instance cannot leak into this one.
                responseFields.clear();
                cashSaleDataList = new ArrayList<CashSaleData>();

                failureReason = parseTxMessage( status );

                if (failureReason.length() == 0) {

                    String innerXmlStr = responseFields.get("TxMessage");

                    if (innerXmlStr == null) {

                        failureReason = SdkUtils.getErrorMessage(context, 20005);

                    } else {

                        // Drops "TxMessage" so getErrorMessage sees only the fields found in the
                        // inner XML.
                        responseFields.clear();

                        failureReason = parseResponseXml(innerXmlStr);

                        if (failureReason.length() == 0) {

                            failureReason = getErrorMessage();
                        }
                    }
                }
            } catch (Exception ex) {

                ex.printStackTrace();


                // Parse exceptions are reported by transaction type. sendCashSaleRequest sets
                // TRX_VOID, so after it this first branch gives message 20023.
                if (this.trxType == TrxType.TRX_VOID) {
                    failureReason = SdkUtils.getErrorMessage(context, 20023);
                } else if (this.trxType == TrxType.TRX_PREAUTH) {
                    failureReason = SdkUtils.getErrorMessage(context, 20024);
                } else if (this.trxType == TrxType.TRX_REFUND) {
                    failureReason = SdkUtils.getErrorMessage(context, 20025);
                }
            }
        }

        // The listener is called through the main looper on every path, whatever thread the
        // network layer used.
        Handler mainHandler = new Handler(context.getMainLooper());

        final CashSaleTrxDetailsResponseData response = new CashSaleTrxDetailsResponseData();

        if (failureReason.length() > 0) {

            response.setResponseStatus(false);
            response.setResponseFailureReason(failureReason);
        }
        else
        {
            // A reply that passes every check but yields no records is reported as a failure with
            // the fixed text below.
            if(cashSaleDataList.size() > 0)
            {
                response.setResponseStatus(true);
                response.setCashSaleData(cashSaleDataList);
            }
            else
            {
                response.setResponseStatus(false);
                response.setResponseFailureReason("transaction not exist");
            }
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
     * Returns "" for success. No zz element, or an ErrMsg that is present but empty, gives message
     * 20005. A non-empty ErrMsg is returned as the server's own text. An absent ErrMsg means
     * success.
     */
    protected String getErrorMessage()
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
                failureReason = "";
            }
        }

        return(failureReason);
    }

    /**
     * Returns "" when the status was decrypted; the plain XML is then stored under "TxMessage", or
     * "" if decryption gave null. A status starting with "false" in any case carries server text
     * after one separator character, e.g. "false:Bad card" returns "Bad card". A decryption
     * exception gives message 20003.
     */
    public String parseTxMessage(String status) throws Exception {

        String errorMessage = "";

        try {

            StringBuffer str = new StringBuffer();

            // Copies the first five characters only when the status has at least five. Shorter
            // strings leave str empty and go straight to decryption.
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
     * Walks the decrypted XML with a pull parser and creates one CashSaleData per top-level zz.
     * Child a fills the date, b the amount, c the notes, d the invoice and e the voucher. depth1
     * tracks d nesting and depth2 tracks zz nesting; fields are read only while depth1 >= 1 and
     * depth2 == 1. E.g. <d><zz><a>x</a><b>10.00</b></zz></d> gives one record with trxDate "x" and
     * trxAmount "10.00". Always returns ""; failures surface as exceptions or through
     * getErrorMessage.
     */
    public String parseResponseXml(String xml) throws Exception {

        int depth1 = 0;
        int depth2 = 0;

        XmlPullParser parser = Xml.newPullParser();
        String failureReason = "";
        int eventType;
        String tag;
        boolean done = false;
        CashSaleData cashSaleData = null;

        try {
            parser.setInput(new StringReader(xml));
            eventType = parser.getEventType();

            while (done == false) {

                if(eventType==XmlPullParser.START_DOCUMENT)
                    eventType = parser.next();

                else if(eventType==XmlPullParser.START_TAG)
                {
                    if (depth1 >= 1 && depth2 == 1) {

                        tag = parser.getName().toString();

                        if (tag.equalsIgnoreCase("a")) {

                            // nextText reads the child's text and leaves the parser on the child's
                            // END_TAG. The next() at the bottom then steps past it, so leaf end
                            // tags never reach the END_TAG branch.
                            tag = parser.nextText();

                            cashSaleData.trxDate = (tag==null?"":tag);
                        } else if (tag.equalsIgnoreCase("b")) {

                            tag = parser.nextText();

                            cashSaleData.trxAmount = (tag==null?"":tag);

                        } else if (tag.equalsIgnoreCase("c")) {

                            tag = parser.nextText();

                            cashSaleData.trxNotes = (tag==null?"":tag);

                        } else if (tag.equalsIgnoreCase("d")) {

                            tag = parser.nextText();

                            cashSaleData.invoiceNo = (tag==null?"":tag);

                        } else if (tag.equalsIgnoreCase("e")) {

                            tag = parser.nextText();

                            cashSaleData.voucherNo = (tag==null?"":tag);

                        } else if (parser.getName().trim().equalsIgnoreCase("Error")) {

                            tag = parser.nextText();

                            responseFields.put("Error", (tag==null?"false":tag));

                        } else if (parser.getName().trim().equalsIgnoreCase("ErrMsg")) {

                            tag = parser.nextText();

                            responseFields.put("ErrMsg", (tag==null?"":tag));
                        }
                    }

                    // Checked before the depth2 == 0 test so an opening top-level zz is counted
                    // once. A zz inside a zz raises depth2 past 1, which stops field capture.
                    if (depth2 > 0 && parser.getName().trim().equalsIgnoreCase("zz")) {
                        depth2++;
                    }

                    if (depth2 == 0 && parser.getName().trim().equalsIgnoreCase("zz")) {
                        depth2++;

                        // A new record starts at each top-level zz. The "zz" key tells
                        // getErrorMessage that at least one was seen.
                        cashSaleData = new CashSaleData();

                        responseFields.put( "zz", "");
                    }


                    if (depth1 > 0 && parser.getName().trim().equalsIgnoreCase("d")) {
                        depth1++;
                    }

                    // depth1 becomes 1 on the first d, the element that encloses the records.
                    if (depth1 == 0 && parser.getName().trim().equalsIgnoreCase("d")) {
                        depth1++;
                    }

                    eventType = parser.next();

                }

                else if(eventType==XmlPullParser.END_TAG)
                {
                    // Closing the top-level zz commits the record and returns depth2 to 0, so the
                    // next zz starts a new record.
                    if (depth2 == 1 && parser.getName().trim().equalsIgnoreCase("zz")) {
                        depth2 = 0;
                        cashSaleDataList.add(cashSaleData);
                    }

                    if (depth2 == 1 && parser.getName().trim().equalsIgnoreCase("zz")) {
                        depth2--;
                    }

                    if (depth1 == 1 && parser.getName().trim().equalsIgnoreCase("d")) {
                        // Closing the outermost d sets depth1 to -1, which neither d test matches,
                        // so no field is read after it.
                        depth1 = -1;
                    }

                    if (depth1 > 1 && parser.getName().trim().equalsIgnoreCase("d")) {
                        depth1--;
                    }

                    eventType = parser.next();
                }
                else if(eventType==XmlPullParser.END_DOCUMENT)
                {
                    done = true;
                }
                else if(eventType==XmlPullParser.TEXT)
                {
                    eventType = parser.next();
                }
                else if(eventType==XmlPullParser.CDSECT)
                {
                    eventType = parser.next();
                }
                else
                {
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
