/*
 * Sends a SOAP 1.2 VerifyTxnUsingRefNo request for one reference number and turns the reply into
 * an InvoiceTrxData that reaches the listener on the main thread. verifyReference fills isPost,
 * isSoap and requestBody and then calls start(); the inherited NetworkClient later calls
 * handleResponse with the body, a failure reason and an error number. handleResponse clears
 * responses and runs parseVerifyResponse, which fills responses (Status, Reason and the "zz"
 * marker) and appends each ResponseData block to invoices. getFailureReason then reads those keys.
 * The result copies its fields from the first entry in invoices.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.InvoiceTrxData;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleController.PendingTrxType;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class InvoiceVerifier extends NetworkClient {
	/**
	 * Receives exactly one InvoiceTrxData per handleResponse call, posted to the main looper.
	 */
	private MSWisepadControllerResponseListener responseListener = null;
	
	private String clientCode = "";
	
	private String userId = "";
	
	private String userPassword = "";

	Context context = null;
	/**
	 * Holds "Status" and "Reason" from the result element, plus the marker "zz" that is added when
	 * VerifyTxnUsingRefNoResult opens; it is cleared at the start of each handleResponse.
	 */
	public HashMap<String,String> responses = new HashMap<String,String>();
	/**
	 * Taken from the constructor and only compared in handleResponse.
	 */
	private PendingTrxType  recoveryMode = PendingTrxType.NETWORK_INTERUPTED_TRX;
	/**
	 * Gets one entry each time a top-level ResponseData element closes; handleResponse reads only
	 * index 0.
	 */
	private ArrayList<InvoiceTrxData> invoices = new ArrayList<InvoiceTrxData>();

	/**
	 * Kept from verifyReference so the result echoes the reference it asked about.
	 */
	private String invoiceNo = "";
	public InvoiceVerifier(Context context, MSWisepadControllerResponseListener responseListener, PendingTrxType  recoveryMode) {
		super(context);
		this.context = context;
		this.recoveryMode = recoveryMode; 
		this.responseListener = responseListener;
		// The verification URL is read once here, so each instance posts to the URL that was set
		// when it was created.
		serviceUrl = AppPreferences.getVerificationUrl();
	}

	/**
	 * The credentials are chosen from AppState.currentEnvironment before the envelope is built,
	 * because the header embeds them.
	 */
	public void verifyReference(String invoiceNo) throws Exception {
		this.invoiceNo = invoiceNo;
		if(AppState.currentEnvironment == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION) {
			clientCode = "YOUR_CLIENT_CODE";
			userId = "YOUR_USER_ID";
			userPassword = "YOUR_PASSWORD";

		}else {
			clientCode = "YOUR_CLIENT_CODE";
			userId = "YOUR_USER_ID";
			userPassword = "YOUR_PASSWORD";

		}
		
		this.isPost = true;
		

		StringBuffer message = new StringBuffer();
		message.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		message.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		message.append("<soap12:Header>");
		message.append("<MyHeader xmlns=\"MSWIPEUTIL\">");
		message.append("<Client_Code>"+clientCode+"</Client_Code>");
		message.append("<UserId>"+userId+"</UserId>");
		message.append("<UserPwd>"+userPassword+"</UserPwd>");
		message.append("</MyHeader>");
		message.append("</soap12:Header>");
		message.append("<soap12:Body>");
		message.append("<VerifyTxnUsingRefNo xmlns=\"MSWIPEUTIL\">");
		// Only RefNo is HTML-encoded, so a reference such as "A&B" is sent as "A&amp;B" and cannot
		// break the XML; the header values are appended as they are. A null reference becomes the
		// text "null" through String.valueOf.
		message.append("<RefNo>"+TextUtils.htmlEncode(String.valueOf(invoiceNo))+"</RefNo>");
		message.append("</VerifyTxnUsingRefNo>");
		message.append("</soap12:Body>");
		message.append("</soap12:Envelope>");
		this.isSoap = true;

		this.requestBody = message.toString();
		// start() comes last so that isPost, isSoap and requestBody are already set when the
		// request goes out.
		this.start();
	}
	
	@Override
	public void handleResponse(final String responseBody, String failureReason, String errNo) {
		String error = failureReason;
		if (error.length() == 0) {
			try {
				this.responses.clear();

				error = parseVerifyResponse(responseBody);
				if (error.length() == 0) {
					error = getFailureReason();
				}
			} catch(Exception e) {
				// Any exception from parsing or from getFailureReason is replaced by the localized
				// message for code 20029, so the listener always gets text rather than an
				// exception.
				error = "20029";   				
				error = SdkUtils.getErrorMessage(context,Integer.parseInt(error));
			}
		};

		
		final InvoiceTrxData result = new InvoiceTrxData();

		result.setInvoiceNO(this.invoiceNo);

		if(errNo != null && errNo.length() > 0) {
			// Integer.parseInt throws NumberFormatException on a non-numeric errNo, and that
			// exception escapes this method before the listener is called.
			result.setErrorNo(Integer.parseInt(errNo));
		}

		// There are three outcomes: a known error, no parsed ResponseData block (an invalid
		// reference), or success with the values of the first invoice.
		if(error.length() > 0) {
			result.setResponseStatus(false);
			result.setResponseFailureReason(error);
		}else if (this.invoices.isEmpty()) {
			result.setResponseStatus(false);
			result.setResponseFailureReason("Invalid invoice or Ref. No.");
		}else {
			result.setResponseStatus(true);
			result.setAmount(this.invoices.get(0).getAmount());
			result.setAuthCode(this.invoices.get(0).getAuthCode());
			result.setBatchNo(this.invoices.get(0).getBatchNo());
			result.setCard_Last_Digits(this.invoices.get(0).getCard_Last_Digits());
			result.setCardHolder(this.invoices.get(0).getCardHolder());
			result.setCardHolderMobile(this.invoices.get(0).getCardHolderMobile());
			result.setMerchant(this.invoices.get(0).getMerchant());
			result.setMerchantMobile(this.invoices.get(0).getMerchantMobile());
			result.setReferenceNo(this.invoices.get(0).getReferenceNo());
			result.setRRNO(this.invoices.get(0).getRRNO());
			result.setTransactionNo(this.invoices.get(0).getTransactionNo());
			result.setTxnDate(this.invoices.get(0).getTxnDate());

			if(this.recoveryMode == PendingTrxType.NETWORK_INTERUPTED_TRX && this.invoices.size() == 2 ){
			}


			// A parsed invoice with an empty AuthCode still counts as an invalid reference.
			if (result.getAuthCode().toString().length() == 0) {
				result.setResponseStatus(false);
				result.setResponseFailureReason("Invalid invoice or Ref. No.");
			} else {
				result.setResponseStatus(true);	        	
			}
		}

		// The session is marked inactive and its timestamp is reset before the listener is posted.
		AppState.sessionActive = false;
	    AppState.sessionStartTime = System.currentTimeMillis();

		// Posting to the main looper means the listener runs on the UI thread, whatever thread
		// called handleResponse.
		Handler h = new Handler(context.getMainLooper()); 
		h.post(new Runnable() {
			public void run() {          
				responseListener.onReponseData(result);
			}
		});
		
	}
	
	/**
	 * Returns "" only when the result element was seen and Status is present and is not "false".
	 * For example, Status "False" with Reason "Not found" gives "Not found", Status "false" with
	 * an empty Reason gives the message for code 20005, and a missing result element also gives
	 * that message.
	 */
	private String getFailureReason()
	{
		String fr = this.responses.get("zz");
		if (fr == null) {
			return SdkUtils.getErrorMessage(context,20005);
		}
		
		String value = this.responses.get("Status");
		if (value != null) {
			if (value.trim().equalsIgnoreCase("false")) {
				fr = this.responses.get("Reason");
				if (fr != null && fr.trim().length() > 0)
				{
					return fr;
				}
				return SdkUtils.getErrorMessage(context,20005);
			}
		} else {
			return SdkUtils.getErrorMessage(context,20005);
		}
		
		return "";
	}
	
	/**
	 * Always returns ""; a malformed body shows up as an exception. finalLevel tracks ResponseData
	 * depth, and level tracks VerifyTxnUsingRefNoResult depth.
	 */
	private String parseVerifyResponse(String responseBody) throws Exception {	
		String value = "";
		XmlPullParser  xmlParser=Xml.newPullParser();
		boolean end = false;
		
		InvoiceTrxData invoice = null;

		// nesting depths of ResponseData and VerifyTxnUsingRefNoResult elements
		int finalLevel = 0;
		int level = 0;
		try {
			xmlParser.setInput(new StringReader(responseBody));
			int eventType = xmlParser.getEventType();	

			while(!end){	
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:                					
					break;
					
				case XmlPullParser.START_TAG:
				{				
					// These tests run before the counters below are updated for this tag, so the
					// opening ResponseData tag is never taken as a field. Only children of a
					// non-nested ResponseData inside the first result element are read. nextText
					// consumes the text and the end tag, and names that are not listed are
					// ignored.
					if (finalLevel == 1 && level == 1) {
						String key = xmlParser.getName().toString();

						if(key.equalsIgnoreCase("InvoiceNO")) // get invoice no
						{
							String s = xmlParser.nextText();								
							invoice.setInvoiceNO(s != null ? s : "");
						}else if(key.equalsIgnoreCase("ReferenceNo")) // get reference no. 
						{
							String s = xmlParser.nextText();								
							invoice.setReferenceNo(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("TxnDate")) // get TxnDate
						{
							String s = xmlParser.nextText();								
							invoice.setTxnDate(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("Amount")) // get Amount
						{
							String s = xmlParser.nextText();								
							invoice.setAmount(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("ResponseMsg")) // get ResponseMsg
						{
							String s = xmlParser.nextText();								
							invoice.setResponseMsg(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("Merchant")) // get Merchant
						{
							String s = xmlParser.nextText();								
							invoice.setMerchant(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("CardHolder")) // get CardHolder
						{
							String s = xmlParser.nextText();								
							invoice.setCardHolder(s != null ? s : "");
						}else if(key.equalsIgnoreCase("TransactionNo")) // get TransactionNo
						{
							String s = xmlParser.nextText();								
							invoice.setTransactionNo(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("AuthCode")) // get AuthCode
						{
							String s = xmlParser.nextText();								
							invoice.setAuthCode(s != null ? s : "");

						}
						else if(key.equalsIgnoreCase("RRNO")) // get RRNO
						{
							String s = xmlParser.nextText();								
							invoice.setRRNO(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("CardHolderMobile")) // get CardHolderMobile
						{
							String s = xmlParser.nextText();								
							invoice.setCardHolderMobile(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("MerchantMobile")) // get MerchantMobile
						{
							String s = xmlParser.nextText();								
							invoice.setMerchantMobile(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("DummyBatchNo")) // get batch no
						{
							String s = xmlParser.nextText();								
							invoice.setBatchNo(s != null ? s : "");
						}
						else if(key.equalsIgnoreCase("Card_Last_Digits")) // get Card_Last_Digits
						{
							String s = xmlParser.nextText();								
							invoice.setCard_Last_Digits(s != null ? s : "");
						}
					}else if (level == 1) {
						// Status and Reason are only read when they sit directly in the result
						// element, outside ResponseData; null text becomes "false".
						if(xmlParser.getName().trim().equalsIgnoreCase("Status")) {			
							String s = xmlParser.nextText();	
							if (s == null) {
								s = "false";
							}				
							this.responses.put("Status", s);
						} else if(xmlParser.getName().trim().equalsIgnoreCase("Reason")) {			
							String s = xmlParser.nextText();	
							if (s == null) {
								s = "false";
							}				
							this.responses.put("Reason", s);
						}
					}
					
					if(finalLevel > 0 && xmlParser.getName().trim().equalsIgnoreCase("ResponseData"))
					{				
						finalLevel++;
					}
					
					// Only the outermost ResponseData creates a new InvoiceTrxData, and the field
					// setters above write into it.
					if(finalLevel == 0 && xmlParser.getName().trim().equalsIgnoreCase("ResponseData"))
					{			
						finalLevel++;
						invoice = new InvoiceTrxData();
					}
					
					if(level > 0 && xmlParser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
					{				
						level++;
					}
					

					// The first result element sets the "zz" marker that getFailureReason uses to
					// tell "result seen" from "no result".
					if(level == 0 && xmlParser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
					{			
						level++;
						this.responses.put("zz", "");
					}		
					
					
			
				}break;
				
				case XmlPullParser.END_TAG:
					if(finalLevel == 1 && xmlParser.getName().trim().equalsIgnoreCase("ResponseData"))
					{
						// Resetting to 0 lets a following sibling ResponseData start a new
						// invoice; with two blocks, invoices gets two entries.
						finalLevel = 0;
						invoices.add(invoice);
					}
					
					if(finalLevel == 1 && xmlParser.getName().trim().equalsIgnoreCase("ResponseData"))
					{
						finalLevel--;						
					}
					
					if(level == 1 && xmlParser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
					{
						// -1 matches neither level == 0 nor level > 0, so a later
						// VerifyTxnUsingRefNoResult element is not read again.
						level = -1;
					}
					
					if(level > 1 && xmlParser.getName().trim().equalsIgnoreCase("VerifyTxnUsingRefNoResult"))
					{
						level--;
					}
					
				break;
				}			
				// The loop still runs once on END_DOCUMENT and only then sets end.
				if(eventType != XmlPullParser.END_DOCUMENT){
					eventType = xmlParser.next();			}else{				
						end = true;			
					}
			}		
		} catch (IOException e) {
			
			e.printStackTrace();
			// Parser errors are logged and rethrown, and handleResponse maps them to an error
			// message.
			throw e;
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		} finally {			
			if(xmlParser != null)
				xmlParser = null;
		}


		return "";
	}
	

	
}
