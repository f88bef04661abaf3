/*
 * Requests the cash sale summary for the current batch and reports the totals to a listener.
 * sendCashSummaryRequest builds an encrypted inner block and wraps it, escaped, in a SOAP 1.2 call
 * to wm37, then starts the inherited NetworkClient. The reply comes back through handleResponse.
 * It calls parseSoapResponse to extract and decrypt the wm37Result text, then parseSummaryFields
 * to read the summary fields, then getErrorMessage. All three share the public values map. The
 * result is posted to the main thread as a CashSummaryDetailsResponseData.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashSummaryTask extends NetworkClient {

	private MSWisepadControllerResponseListener responseListener = null;
	/**
	 * Hash mapping for parameter name and it value, as key and value
	 */
	public HashMap<String, String> values = new HashMap<String, String>();
	int depth = 0;
	String errorText = "";
	Context context = null;
	Handler handler = null;

	
	public CashSummaryTask(Context appcontext, MSWisepadControllerResponseListener listener)
	{
		super(appcontext);
		context = appcontext;
		responseListener = listener;
		serviceUrl = AppPreferences.getWebServiceUrl();
	}
	
	/**
	 * This method is used to setup for send the request to the server
	 * for find the cash summary data
	 * @param authToken
	 * @param invoiceNo
	 * @param stan
	 * @param ReconcilianFlag
	 * @param networkSource
	 * @throws Exception
	 */
	public void sendCashSummaryRequest(String authToken,String invoiceNo,
			String stan,String ReconcilianFlag,
			MSWisepadController.NETWORK_SOURCE networkSource)throws Exception{
		
		// Nothing is validated here; ReconcilianFlag must be non-null, and an empty value leaves
		// out the t4 element.
		SdkUtils.identifyNetwork(context, networkSource);
		AppState.invoiceNo = invoiceNo;
		String ErrorMessageTag = "mt3";
		String errorTextTag = "t1";
		String errorAPITag = "t2";
		StringBuffer xmlRequestParameters = null;
		
		isSoap = true;
		
		// Inner block, encrypted as a whole: batch number in t1, stan in t2, the fixed text Cash
		// in t3 and the optional flag in t4.
		String requestData = "<"+ErrorMessageTag+">";
		 
		    requestData +=     "<"+errorTextTag+">"+AppState.batchNo+"</"+errorTextTag+">";
		    requestData +=     "<"+errorAPITag+">"+stan+"</"+errorAPITag+">";
		    requestData +=     "<t3>"+"Cash"+"</t3>";

		    if(ReconcilianFlag.length()>0)
		    requestData +=     "<t4>"+ReconcilianFlag+"</t4>";
		 		
		requestData += "</"+ErrorMessageTag+">"; 

		
		// Everything inside p1 is written with &lt; and &gt; escapes, so the de document travels
		// as the text of p1, not as child elements. mt1 carries the separately encrypted token,
		// version and invoice, and mt2 the encrypted inner block.
		xmlRequestParameters = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlRequestParameters.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		xmlRequestParameters.append("<soap12:Body>");
		xmlRequestParameters.append("<wm37 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

		xmlRequestParameters.append("&lt;mt1&gt;&lt;t1&gt;"+SdkUtils.encrypt(authToken)+"&lt;/t1&gt;&lt;t2&gt;"+SdkUtils.encrypt(AppPreferences.getVersion())+"&lt;/t2&gt;&lt;t3&gt;"+SdkUtils.encrypt(AppState.invoiceNo)+"&lt;/t3&gt;&lt;/mt1&gt;");
		xmlRequestParameters.append("&lt;mt2&gt;&lt;t1&gt;"+SdkUtils.encryptWithContext(requestData, context)+"&lt;/t1&gt;&lt;/mt2&gt;");

		xmlRequestParameters.append("&lt;/de&gt;</p1></wm37></soap12:Body></soap12:Envelope>");

		// NetworkClient reads isSoap, isPost and requestBody, so they must be set before start(),
		// which sends the request and later calls handleResponse.
		isPost = true;
		super.requestBody = xmlRequestParameters.toString();
		requestData = null;
		super.start();
	}

	@Override
	public void handleResponse(String result, String errorText,String errorApi) {

		String xmlString="";
		
		Message responseMessage = new Message();
		Bundle bundle = new Bundle();
		
		// values is cleared before each parse stage. parseSoapResponse leaves only TxMessage, and
		// parseSummaryFields then fills it with the fields the success branch reads; any exception
		// becomes message 20034.
		if(errorText.length()==0)
		{
			// Parse ServiceResponce
			try {
				values.clear();
				
					errorText = parseSoapResponse(result);

					if(errorText.length()==0)
					{
						/**
						 * Here, we need to parse the data
						 */
						xmlString = values.get("TxMessage"); 

						if(xmlString==null)
						{
							errorText = SdkUtils.getErrorMessage(context, 20005);
						}
						else
						{
							values.clear();
							// parseSummaryFields returns "" on every normal return, so
							// getErrorMessage decides the outcome.
							errorText =  parseSummaryFields(xmlString); 
							if (errorText.length() == 0) {
								errorText = getErrorMessage(null);
							}

						}
					}
				
			}
			catch(Exception e){
				errorText = SdkUtils.getErrorMessage(context, 20034);
				e.printStackTrace();
			}
		}

		final CashSummaryDetailsResponseData responseObject=new CashSummaryDetailsResponseData();

		// Failures carry only a reason, with no error number or code.
		if(errorText.length()>0){
			responseObject.setResponseStatus(false);
			responseObject.setResponseFailureReason(errorText);
		}
		else
		{
			// Missing fields become empty strings; for example
			// <de><t2>150.00</t2><t3>2</t3><t6>150.00</t6></de> gives amount 150.00, count 2, an
			// empty void amount and total 150.00.
			responseObject.setResponseStatus(true);
			/**
			 * the summary values come from the parsed response
			 */

			responseObject.setCashSaleAmount(values.get("t2")==null?"":values.get("t2"));
			responseObject.setCashSaleCount(values.get("t3")==null?"":values.get("t3"));
			responseObject.setVoidSaleAmount(values.get("t4")==null?"":values.get("t4"));
			responseObject.setTotalAmount(values.get("t6")==null?"":values.get("t6"));
			
		}


		Handler handler = new Handler(context.getMainLooper());

		handler.post(new Runnable() {
			@Override
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(responseObject);
			}
		});

	}


	public String getErrorMessage(StringBuffer xmlBuffer) {

		// de is stored when parseSummaryFields meets the root tag; without it the reply is
		// reported as 20005. An ErrMsg of "record not found", in any case, becomes message 20035,
		// and an empty ErrMsg becomes 20005. An absent ErrMsg yields "", meaning success.
		if(values.get("de")==null)
		{
			return SdkUtils.getErrorMessage(context, 20005);
		}
		else
		{
			String errorMessage = values.get("ErrMsg");
			if(errorMessage!=null)
			{
				if(errorMessage.length()==0)
					return SdkUtils.getErrorMessage(context, 20005);
				else if(errorMessage.equalsIgnoreCase("record not found"))
					return SdkUtils.getErrorMessage(context, 20035);
				else
					return errorMessage;
			}
			else
			{
				return "";
			}
		}
	}

	public String parseSoapResponse(String source) throws Exception{

		boolean stop = false;
		XmlPullParser parser = Xml.newPullParser();
		String errorText = "";
		int eventType = XmlPullParser.END_DOCUMENT;
		StringReader in = null;

		try {

			in = new StringReader(source);

			parser.setInput(in);

			/**
			 * Get the current event from the parser to define object representation
			 * 
			 */

			eventType = parser.getEventType();

			// Stops at the end of the document or right after the first wm37Result element. A
			// reply without that element returns "" and stores no TxMessage, which handleResponse
			// reports as 20005.
			while(!stop)
			{
				switch (eventType)
				{
				case XmlPullParser.END_DOCUMENT:
					stop = true;
					break;
				case XmlPullParser.START_TAG:

					if("wm37Result".equalsIgnoreCase(parser.getName().trim()))
					{
						// Uses the text right after the start tag, or "" for an empty element.
						// Values under five characters never count as errors, and "false|No data"
						// yields "No data". A bare "false" throws in substring(6) and ends as
						// 20034. A decryption failure gives message 20003 instead of an exception.
						eventType = parser.next();
						int tokenType = eventType;
						String tagValue = "";
						if(tokenType==XmlPullParser.TEXT)
						{
							tagValue = parser.getText();
						}

						StringBuffer buffer = new StringBuffer();

						for(int index = 0; index < 5 && tagValue.length()>=5; index++)
							buffer.append(tagValue.charAt(index));

						String errorStatusIdentifier = buffer.toString();

						if(errorStatusIdentifier.equalsIgnoreCase("false"))
						{

							errorText = tagValue.substring(6);

						}
						else
						{

							try {

								String resultXml = SdkUtils.decryptWithContext(tagValue, context);

								if(resultXml==null)
									resultXml = "";
								values.put("TxMessage", resultXml);

							} catch (Exception e) {
								errorText = SdkUtils.getErrorMessage(context, 20003);
							}


						}

						stop = true;
					}   

					break;
				}

				if(eventType!=XmlPullParser.END_DOCUMENT)
					eventType = parser.next();
			}



		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		finally
		{
			parser = null;
		}          


		return errorText;
	}
	
	public String parseSummaryFields(String xmlString) throws Exception {

		boolean stop = false;

		int eventType = XmlPullParser.END_DOCUMENT;
		XmlPullParser parser = Xml.newPullParser();

		StringReader in = null;
		String errorText = "";
		// These names are compared case-sensitively, while the root de is matched ignoring case.
		String[] selectedBlockName = {"ErrMsg","t1","t2","t3","t4","t5","t6","t7"};

		try{

			in = new StringReader(xmlString);
			parser.setInput(in);
			eventType = parser.getEventType(); 

			String rootTag = "de";	
			boolean status = false;

			while(!stop&&eventType!=XmlPullParser.END_DOCUMENT)
			{

				switch (eventType)
				{
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					String currentTag = parser.getName().trim();

					if((rootTag).equalsIgnoreCase(currentTag))
					{
						values.put("de", "");
						status = true;
					}

					else
					{
						// status turns true at the first de and never back, so matching tags
						// anywhere after it are captured, and a repeated tag overwrites the
						// earlier value.
						if(status)
						{
							String tag = parser.getName().toString();
							boolean captureValue = false;
							for(int index = 0; index < selectedBlockName.length; index++)
							{
								if(selectedBlockName[index].equals(tag))
								{
									captureValue = true;
									break;	
								}
							}

							if(captureValue)
							{
								// Stores the text following the start tag, or "" for an empty
								// element; the loop's next() then steps past it.
								eventType = parser.next();    		  
								if(eventType==XmlPullParser.TEXT)
								{
									String value = parser.getText();
									if(value==null)
										value = "";
									values.put(tag, value);
									value = null;
								}
								else if(eventType==XmlPullParser.END_TAG)
								{
									values.put(tag, "");
								}
							}
						}

					}

					break;
				}

				if(eventType!=XmlPullParser.END_DOCUMENT)
					eventType = parser.next();
			}

		}

		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally
		{

			if(parser!=null)
				parser = null;   	

		}

		return errorText;
	}
	
}
