/*
 * Requests transaction history records from the web service and hands the outcome to a listener on
 * the main thread. sendHistoryRequest builds a SOAP 1.2 wm34 envelope, with encrypted credentials
 * and an encrypted query, and then calls the inherited start(). The reply comes back through
 * handleResponse, which runs two parsing passes over the shared results map. parseResultStatus
 * unwraps and decrypts the wm34Result text into a TxMessage entry. parseHistoryRecords then turns
 * the mt1 records in that body into dataXml and recordCount, and getErrorMessage reads what both
 * passes left behind to choose between success and a failure message.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class BankHistoryDetailsManager extends NetworkClient {

    /**
     * Scratch map shared by the passes: parseResultStatus stores TxMessage, parseHistoryRecords
     * stores the de marker and ErrMsg, and getErrorMessage reads them. handleResponse clears it
     * before each pass so entries from one pass do not reach the next.
     */
    public HashMap<String, String> results = new HashMap<String, String>();
    private MSWisepadControllerResponseListener listener = null;
    /**
     * Incremented once per closed mt1 record by parseHistoryRecords; getErrorMessage treats zero
     * records with no ErrMsg as a failure (code 20033).
     */
    int recordCount = 0;
    /**
     * Accumulated <data> elements, one per record; reset at the start of parseHistoryRecords and
     * wrapped in <de> by getErrorMessage on success.
     */
    String dataXml = "";
    Context context = null;

    Handler handler = null;

    /**
     * The service URL is taken from AppPreferences once, when the instance is created.
     */
    public BankHistoryDetailsManager(Context context, MSWisepadControllerResponseListener listener) {

        super(context);
        this.context = context;
        this.listener = listener;
        serviceUrl = AppPreferences.getWebServiceUrl();
    }

    /**
     * bankSale must be non-null, since its length is read; an empty value leaves out t5 entirely
     * rather than sending it empty. invoice is stored in the shared AppState.invoiceNo before it
     * is encrypted into the request.
     */
    public void sendHistoryRequest(String bankPin, String invoice, String bankSale, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

        SdkUtils.identifyNetwork(context, networkSource);

        AppState.invoiceNo = invoice;

        this.isPost = true;

        // Example: with batch 7 and bankSale "100" the query is
        // <mt3><t1>7</t1><t2></t2><t3></t3><t4>Cheque</t4><t5>100</t5></mt3>.
        String de = "<mt3>";
        de = de + "<t1>" + AppState.batchNo + "</t1>";
        de = de + "<t2></t2>";
        de = de + "<t3></t3>";
        de = de + "<t4>" + "Cheque" + "</t4>";

        if (bankSale.length() > 0)
            de = de + "<t5>" + bankSale + "</t5>";

        de = de + "</mt3>";

        StringBuffer sb = new StringBuffer();

        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        sb.append("<soap12:Body>");

        // Everything inside p1 is written with &lt; and &gt; entities, so the de document travels
        // as escaped text content of p1 rather than as child elements of the SOAP body.
        sb.append("<wm34 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

        // mt1 carries three separately encrypted values: the PIN, the app version and the invoice
        // number.
        sb.append("&lt;mt1&gt;");
        sb.append("&lt;t1&gt;" + SdkUtils.encrypt(bankPin) + "&lt;/t1&gt;");
        sb.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;");
        sb.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;");
        sb.append("&lt;/mt1&gt;");

        // The whole mt3 query is encrypted as one string with the context-aware routine, unlike
        // the mt1 values.
        sb.append("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptWithContext(de,context) + "&lt;/t1&gt;&lt;/mt2&gt;");

        sb.append("&lt;/de&gt;</p1></wm34></soap12:Body></soap12:Envelope>");

        // These inherited request fields are set before start(), which is the last step.
        this.isSoap = true;
        this.requestBody = sb.toString();
        start();
    }

    /**
     * errorMessage must be non-null; an empty one means the transport succeeded and the reply is
     * parsed. Any exception thrown by either pass is reported as code 20033. The result is built
     * on the calling thread and delivered through a Handler on the main looper.
     */
    @Override
    public void handleResponse(String responseData, String errorMessage, String callbackData) {
        // Handle response data here

        if (errorMessage.length() == 0) {

            try {
                // Cleared so the TxMessage lookup sees only what parseResultStatus stored for this
                // reply.
                results.clear();

                errorMessage = parseResultStatus(responseData);
                if (errorMessage.length() == 0) {
                    String txMessage = results.get("TxMessage");
                    // A missing TxMessage means no wm34Result element was found, so there was
                    // nothing to decrypt.
                    if (txMessage == null) {
                        errorMessage = SdkUtils.getErrorMessage(context, 20033);
                    } else {

                        // Drops TxMessage so that the de and ErrMsg keys checked later come only
                        // from the decrypted body.
                        results.clear();

                        errorMessage = parseHistoryRecords(txMessage);

                        // parseHistoryRecords returns an empty string unless it throws, so the
                        // verdict comes from getErrorMessage.
                        if (errorMessage.length() == 0) {
                            errorMessage = getErrorMessage(null);
                        }
                    }
                }
            } catch (Exception e) {
                errorMessage = SdkUtils.getErrorMessage(context, 20033);
                e.printStackTrace();
            }
        }


        final BankHistoryDetailsResponseData result = new BankHistoryDetailsResponseData();

        if (errorMessage.length() > 0) {
            result.setResponseStatus(false);
            result.setResponseFailureReason(errorMessage);
        } else {
            result.setResponseStatus(true);
            // dataXml already carries its <de> wrapper from getErrorMessage, giving
            // <ResultElement><de><data>...</data></de></ResultElement>.
            result.setBankHistoryResultData("<ResultElement>" + dataXml + "</ResultElement>");
        }

        // Session state is updated and the listener called on the main thread; result is final so
        // the Runnable can capture it.
        new Handler(context.getMainLooper()).post(new Runnable() {
            public void run() {

                // This thread runs in the UI
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();

                BankHistoryDetailsManager.this.listener.onReponseData(result);
            }
        });

    }

    /**
     * Checks in order: no de element gives 20005; no ErrMsg with zero records gives 20033, while
     * records make it succeed and wrap dataXml in <de>; an empty ErrMsg gives 20005; "record not
     * found" in any case gives 20033; any other ErrMsg text is returned as the message. The
     * argument is not read.
     */
    public String getErrorMessage(StringBuffer sb) {

        String errorMessage = "";

        String deTagData = (String) results.get("de");
        if (deTagData == null) {

            return SdkUtils.getErrorMessage(context, 20005);
        }

        String tag5Data = (String) results.get("ErrMsg");

        if (tag5Data == null) {
            if (recordCount == 0)
                errorMessage = SdkUtils.getErrorMessage(context, 20033);
            else {
                errorMessage = "";
                dataXml = "<de>" + dataXml + "</de>";
            }
        } else {
            if (tag5Data.length() == 0)
                errorMessage = SdkUtils.getErrorMessage(context, 20005);
            else if (tag5Data.equalsIgnoreCase("record not found"))
                errorMessage = SdkUtils.getErrorMessage(context, 20033);
            else
                errorMessage = tag5Data;
        }

        return errorMessage;
    }

    /**
     * Walks the SOAP reply to the first wm34Result start tag and looks only at the event right
     * after it. A value whose first five characters spell false in any case is a failure reply,
     * and its message is taken from index 6 on. Any other value is decrypted whole and stored as
     * TxMessage, and a decryption exception gives code 20003. Without a wm34Result the method
     * returns an empty string and stores nothing.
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
            // Starts from the parser's first event; the advance at the bottom of the loop moves on
            // from there.
            int eventType = parser.getEventType();
            boolean done = false;

            int i = 0;

            while (done == false) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tagName = parser.getName().trim();

                        if ("wm34Result".equalsIgnoreCase(tagName)) {
                            eventType = parser.next();

                            tagValue = "";

                            if (eventType == XmlPullParser.TEXT) {
                                tagValue = parser.getText();
                            }

                            // Set before the value is inspected, so the loop ends after this tag
                            // whichever branch runs below.
                            done = true;

                            tataValueLoop:
                            {
                                // Extract error code
                                StringBuffer sb = new StringBuffer();
                                for (i = 0; i < 5; i++) {
                                    // Values shorter than five characters leave sb empty, so they
                                    // never match false and go to decryption.
                                    if (tagValue.length() < 5)
                                        break;

                                    sb.append(tagValue.charAt(i));
                                }

                                if (sb.toString().equalsIgnoreCase("false")) {
                                    // Skips "false" and one separator: "false:Bad PIN" yields "Bad
                                    // PIN".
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
                                        // This unlabelled break leaves the switch; done is already
                                        // true, so the loop stops after the next advance.
                                        break;
                                    }
                                }
                            }
                        }

                        break;

                    default:
                        break;

                }
                // Stopping at END_DOCUMENT lets a reply without wm34Result still end the loop.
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
     * Fields are taken only after a de tag has been seen, inside an mt1 element and before any
     * ErrMsg; once ErrMsg appears, its text is stored and no later field or record end is
     * processed. Within a record, count is the index of the next expected name, so a tag out of
     * order is skipped and the ones after it no longer match either. Returns an empty string
     * unless it throws.
     */
    public String parseHistoryRecords(String data) throws Exception {

        dataXml = "";
        String errorMessage = "";

        boolean isErrorMessagePresent = false;

        String tagName = "";

        boolean foundTag = false;
        boolean canParseTag5 = false;

        StringReader sr = null;

        XmlPullParser parser = Xml.newPullParser();

        dataXml = "";

        String[] tagList = {"t1",  "t2", "t3",  "t4",  "t5" , "t6" , "t7"};

        // index of the next expected field inside the current mt1 record
        int count = 0;

        String currentDataTag = "";
        String recordXml = "";

        try {
            sr = new StringReader(data);

            parser.setInput(sr);
            // Seeded with START_TAG only to enter the loop; each iteration advances first, so this
            // seed is never handled as a tag.
            int eventType = XmlPullParser.START_TAG;

            boolean done = false;

            String tagValue = "";

            while (done == false && eventType != XmlPullParser.END_DOCUMENT) {

                eventType = parser.next();

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        tagName = parser.getName().trim();

                        // Marks in results that a de element exists, which getErrorMessage
                        // requires; it is matched ignoring case and at any depth.
                        if ("de".equalsIgnoreCase(tagName)) {
                            results.put("de", "");
                            foundTag = true;
                            break;
                        }

                        // ErrMsg is recorded even before de has been seen; an empty element stores
                        // an empty string, which getErrorMessage maps to code 20005.
                        if ("ErrMsg".equalsIgnoreCase(tagName)) {
                            currentDataTag = parser.getName().toString();

                            eventType = parser.next();
                            isErrorMessagePresent = true;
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
                            break;
                        }

                        // A new record starts a fresh recordXml; count is reset only when the
                        // record closes.
                        if ("mt1".equalsIgnoreCase(tagName)) {
                            canParseTag5 = true;
                            recordXml = "";
                            break;
                        }

                        if (!foundTag)
                            break;

                        if (!canParseTag5)
                            break;

                        if (isErrorMessagePresent)
                            break;

                        currentDataTag = parser.getName().toString();

                        // fields are expected in the order of tagList
                        if (count < tagList.length && tagList[count].equals(currentDataTag)) {
                            eventType = parser.next();
                            tagValue = "";
                            // A field with no text, such as <t2></t2>, produces an empty element
                            // in recordXml.
                            if (eventType == XmlPullParser.TEXT) {
                                tagValue = parser.getText();
                            }

                            // For a full record t1 to t7: t1 gives TrxDate, t2 TrxAmount, t3
                            // TrxType, t4 MerchantInvoice, t5 VoucherNo, t6 is consumed but not
                            // written, and t7 gives ChequeNo.
                            if(count == 0)   // Transaction Date
                            {
                                recordXml = recordXml + "<TrxDate>" + tagValue+ "</TrxDate>";
                            }
                            else
                            if(count == 1)
                            {
                                recordXml = recordXml + "<TrxAmount>" + tagValue+ "</TrxAmount>";
                            }
                           else if(count == 2)
                            {
                                recordXml = recordXml + "<TrxType>" + tagValue+ "</TrxType>";
                            }else if(count == 3)
                            {
                                recordXml = recordXml + "<MerchantInvoice>" + tagValue+ "</MerchantInvoice>";
                            }else if(count == 4)
                            {
                                recordXml = recordXml + "<VoucherNo>" + tagValue+ "</VoucherNo>";
                            }else if(count == 6)
                            {
                                recordXml = recordXml + "<ChequeNo>" + tagValue+ "</ChequeNo>";
                            }

                            // count advances for every matched field, including t6, so t7 is
                            // reached at index 6.
                            count++;
                        }

                        break;

                    case XmlPullParser.END_TAG:

                        // After an ErrMsg no record is closed, so recordCount and dataXml keep
                        // only the records completed before it.
                        if (isErrorMessagePresent)
                            break;

                        if (canParseTag5)
                        {
                            tagName = parser.getName().trim();

                            // Closing mt1 appends the record: two complete records give
                            // recordCount 2 and dataXml <data>...</data><data>...</data>.
                            if ("mt1".equalsIgnoreCase(tagName)) {
                                canParseTag5 = false;
                                recordCount++;
                                dataXml = dataXml + "<data>" + recordXml + "</data>";

                                count = 0;
                            }
                        }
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
