/*
 * Requests an OTP from the gateway's wm148 SOAP method and reports the outcome to the listener as
 * an OTPResponseData on the main thread. sendOtpRequest builds the envelope and starts the
 * request, and the inherited NetworkClient then calls handleResponse. handleResponse decodes the
 * reply in two stages: parseGatewayResult pulls the wm148Result text and either takes a "false"
 * prefix as the failure reason or decrypts the payload into "TxMessage". parseMessageFields then
 * reads the fields of the decrypted document into the same map, and getFailureReason judges them.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class OtpRequest extends NetworkClient {
	/**
	 * Reused by both parse stages and cleared before each one: first it holds "TxMessage", then
	 * the inner fields such as mt1, t1 and t2.
	 */
	private HashMap<String, String> responseMap = new HashMap<String, String>();
	private Context context = null;
	private MSWisepadControllerResponseListener responseListener = null;

	public OtpRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
		this.serviceUrl = AppPreferences.getWebServiceUrl();

	}


	/**
	 * The card, SDK version and amount are each encrypted on their own. The batch number goes in
	 * an mt3 block that is encrypted with the context. The inner de document is written with &lt;
	 * and &gt; so it travels as the text of p1. Any failure is rethrown as SdkException code 104,
	 * with the stack trace attached as details.
	 */
	public void sendOtpRequest(String card, String amount) throws Exception {
		try {
			// The amount argument is stored in AppState.invoiceNo as a side effect, before
			// anything is built.
			AppState.invoiceNo = amount;
			this.isPost = true;

			StringBuilder sb = new StringBuilder();


		    sb.append("<" + "mt3" + ">"); 
			// AppState.batchNo goes into the mt3 block unescaped, before encryption.
			sb.append("<" + "t1" + ">" + AppState.batchNo + "</" + "t1" + ">"); 
		    sb.append("</mt3>");
		    String data = sb.toString();
		    
		    
			StringBuffer message = new StringBuffer(); 	    
			message.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>"); 
			message.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"); 
			message.append("<soap12:Body>"); 
			message.append("<wm148 xmlns=\"MSWIPEGATEWAY\">"); 
			message.append("<p1>");
			message.append("&lt;de&gt;");
			
			message.append("&lt;mt1&gt;");
			message.append("&lt;t1&gt;"+ SdkUtils.encrypt(card)+"&lt;/t1&gt;");
			message.append("&lt;t2&gt;"+ SdkUtils.encrypt(AppPreferences.getVersion())+"&lt;/t2&gt;");
			message.append("&lt;t3&gt;"+ SdkUtils.encrypt(amount)+"&lt;/t3&gt;");
			message.append("&lt;/mt1&gt;");
			
			// The whole mt3 string is encrypted with the context and placed as the text of mt2/t1.
			message.append("&lt;mt2&gt;&lt;t1&gt;"+ SdkUtils.encryptWithContext(data, this.context) + "&lt;/t1&gt;&lt;/mt2&gt;");
			
			message.append("&lt;/de&gt;");
			message.append("</p1></wm148>"); 
			message.append("</soap12:Body>"); 
			message.append("</soap12:Envelope>");

			this.isSoap = true;
			this.requestBody = message.toString();

			// start() comes last so that isPost, isSoap and requestBody are in place.
			this.start();

		} catch(Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			SdkException ex = new SdkException(
					SdkUtils.getErrorMessage(context, 20004),
					104,
					SdkUtils.getErrorMessage(context, 20001));
			ex.setDetail(sw.toString());
			throw ex;
		}
	}


	@Override
	public void handleResponse(String responseBody, String failureReason, String errNo) {
		String error = failureReason;
		if (error.length() == 0) {	
			try {
				this.responseMap.clear();

				error = parseGatewayResult(responseBody);
				if (error.length() == 0) {
					String responseXml = this.responseMap.get("TxMessage");
					if (responseXml == null  ) {
						error = SdkUtils.getErrorMessage(context,20005);
					} else {
						// Clearing here drops "TxMessage", so getFailureReason sees only the
						// fields parsed from the inner document.
						this.responseMap.clear();

						error = parseMessageFields(responseXml);
						if (error.length() == 0) {
							error = getFailureReason();
							if (error.length() == 0) {	
								
							}
						}
					}
				}
			} catch(Exception e) {	
				error = SdkUtils.getErrorMessage(context, 20029);
			}  finally {
				
			}
		}
		
		Handler h = new Handler(context.getMainLooper());    
		final OTPResponseData response = new OTPResponseData();
		if (error.length() > 0) {
			response.setResponseStatus(false);	        	
			response.setResponseFailureReason(error);
		} else {
			response.setResponseStatus(true);	        
			response.setResponseSuccessMessage(this.responseMap.get("t2") == null ? "": this.responseMap.get("t2"));
		}
		
		
		h.post(new Runnable() {                         
			public void run() {    
				// The session flags are updated inside the posted runnable, so they change on the
				// main thread just before the listener runs.
				AppState.sessionActive = false;
			    AppState.sessionStartTime = System.currentTimeMillis();

				responseListener.onReponseData(response);
			}
		});
	}
	
	/**
	 * Returns "" when mt1 was seen and t1 is not "False". For t1 "False", it returns t2, or the
	 * message for code 20005 if t2 is empty. If mt1 is present but t1 is absent, equalsIgnoreCase
	 * throws NullPointerException, which handleResponse turns into the message for code 20029.
	 */
	protected String getFailureReason()
	{
		String fr = (String)this.responseMap.get("mt1");

		if (fr != null) {
			if(this.responseMap.get("t1").equalsIgnoreCase("False")) {
				fr = this.responseMap.get("t2");
				if (fr != null && fr.length() > 0) {
					return fr;
				} else  {
					return SdkUtils.getErrorMessage(context,20005);
				}
			}
		} else {
			return SdkUtils.getErrorMessage(context,20005);
		}
		
		return "";
	}
	

	@SuppressWarnings("resource")
	public String parseGatewayResult(String responseBody) throws Exception {	
		XmlPullParser xmlParser=Xml.newPullParser();
		boolean end = false;
		String error = "";
		String data = null;
		
		 try {		
			xmlParser.setInput(new StringReader(responseBody));
			int eventType = xmlParser.getEventType();			
			while(!end) {
				switch(eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:
					if ("wm148Result".equalsIgnoreCase(xmlParser.getName().trim())) {
						// An empty wm148Result gives no TEXT event, so data stays "" and that
						// empty string goes to decryption.
						eventType = xmlParser.next();
						data = "";
						if (eventType == XmlPullParser.TEXT) {
							data = xmlParser.getText();
						}
						
						// a result starting with "false" carries the failure reason after it
						StringBuffer success = new StringBuffer();
						// The first five characters are copied only when data has at least five;
						// shorter data leaves success empty and is treated as an encrypted
						// payload.
						for (int i=0; i<5;i++) {
							if (data.length() >= 5) {
								success.append(data.charAt(i));
							} else {
								break;
							}	 
						}
						
						if (success.toString().equalsIgnoreCase("false")) {
							// substring(6) skips the five letters and one separator character:
							// "false:Invalid card" gives "Invalid card". Data that is exactly
							// "false" throws StringIndexOutOfBoundsException here, and that
							// exception is rethrown.
							error = data.substring(6);
						} else {
							try {
								data = SdkUtils.decryptWithContext(data, context);
								if (data == null) {
									data = "";
								}

								this.responseMap.put("TxMessage", data);
							} catch (Exception e) {
								// A decryption failure becomes an error string instead of an
								// exception, so the second stage is skipped.
								error = SdkUtils.getErrorMessage(context, 20003);
							}				
						}
						
						end = true;
					}
				}
				
				if(eventType != XmlPullParser.END_DOCUMENT){
					eventType = xmlParser.next();			}else{				
					end = true;			
				}
			}		
		} catch (IOException e) {		
			e.printStackTrace();
			throw e;
		} catch (Exception e) {			
			e.printStackTrace();
			throw e;
		} finally {
			if(data != null)
				data = null;			
			if(xmlParser != null)
				xmlParser = null;		  
		}
		
		 return error;
	}
	
	/**
	 * Always returns "". level never changes from 0, so the field test below reduces to finalLevel
	 * == 1.
	 */
	public String parseMessageFields(String responseBody) throws Exception {	
		@SuppressWarnings("unused")
		String value = "";
		XmlPullParser  xmlParser=Xml.newPullParser();
		boolean end = false;
		
		
		// nesting depth of the mt1 element
		int finalLevel = 0;
		int level = 0;
		
		try {
			xmlParser.setInput(new StringReader(responseBody));
			int eventType = xmlParser.getEventType();	
			
			String value1 = null;
			String value2 = null;

			while(!end){	
				switch(eventType){
				case XmlPullParser.START_DOCUMENT:                					
					break;
					
				case XmlPullParser.START_TAG:
				{				
					String key = xmlParser.getName().toString();
					
					
				
					// This test runs before the mt1 counters update, so the opening mt1 tag is not
					// stored as a field. For <mt1><t1>True</t1><t2>OTP sent</t2></mt1>, the map
					// ends up as mt1="", t1="True", t2="OTP sent". An element with no text is
					// stored as "".
					if ((finalLevel != 1 || level != 1) && finalLevel == 1) {
	                            value1 = key;
	                            if(xmlParser.next() == XmlPullParser.TEXT){
									value2 = xmlParser.getText();
									this.responseMap.put(value1, (value2 == null ? "" :  value2));
								} else if (xmlParser.getEventType() == XmlPullParser.END_TAG) {
									this.responseMap.put(key, "");
								}
					}

					if(finalLevel > 0 && key.trim().equalsIgnoreCase("mt1"))
					{				
						finalLevel++;
					}
					
					if(finalLevel == 0 && key.trim().equalsIgnoreCase("mt1"))
					{			
						finalLevel++;
						this.responseMap.put("mt1", "");
					}				

				}break;
				
				case XmlPullParser.END_TAG:
				{					
					String key = xmlParser.getName().toString();

					if(finalLevel == 1 && xmlParser.getName().trim().equalsIgnoreCase("mt1"))
					{
						// -1 matches neither finalLevel == 0 nor finalLevel > 0, so a later mt1
						// element is ignored.
						finalLevel = -1;
					}
					
					if(finalLevel > 1 && xmlParser.getName().trim().equalsIgnoreCase("mt1"))
					{
						finalLevel--;
					}

				}
					
				
				break;
				}
				
				
				if(eventType != XmlPullParser.END_DOCUMENT){
					eventType = xmlParser.next();			}else{				
						end = true;			
					}
			}		
		} catch (IOException e) {			
			e.printStackTrace();
			// Parser errors are logged and rethrown, and handleResponse maps them to the message
			// for code 20029.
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
