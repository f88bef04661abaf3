/*
 * Requests a card summary from a SOAP web service and turns the reply into a
 * CardSummaryDetailsResponseData for the listener. sendSummaryRequest builds a SOAP 1.2 envelope
 * whose p1 element carries an escaped de document: encrypted header fields plus an encrypted inner
 * mt3 block. It stores that envelope in the inherited request fields and calls start(). The
 * overridden handleResponse then runs parseResponse, parseFields and getErrorMessage in that
 * order, all through the shared values map, which is cleared between the first two steps. The
 * outcome is posted to the main looper, where AppState session fields are reset before the
 * listener is called.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CardSummaryRequest extends NetworkClient {

	/**
	 * Called from the posted Runnable without a null check, so it must be set before a response
	 * arrives.
	 */
	private MSWisepadControllerResponseListener listener			= null;

	/**
	 * Scratch map shared by the parse steps: it first holds TxMessage from parseResponse, then,
	 * after a clear, the de marker and the field texts from parseFields, which handleResponse and
	 * getErrorMessage read.
	 */
	public HashMap<String, String> values							=	new HashMap<String, String>();

	int state														= 0;
	String body 													= "";
	
	Context context													=	null;
	Handler handler													=	null;
	
	public CardSummaryRequest(Context context,MSWisepadControllerResponseListener listener){
		super(context);
		this.context 												= 	context;
		this.listener												= listener;
		// The endpoint is read once, when this request object is created.
		serviceUrl															=	AppPreferences.getWebServiceUrl();
	}
	
	/**
	 * Builds the SOAP request for the card summary and starts sending it.
	 */
	public void sendSummaryRequest(String writerID, String trackingId, String token, String tc,MSWisepadController.NETWORK_SOURCE source)throws Exception {
		
		SdkUtils.identifyNetwork(context,source);
		
		// The tracking id becomes the shared invoice number, which is encrypted into mt1/t3 below.
		AppState.invoiceNo	=	trackingId;
		
		StringBuffer builder								=	null;
		isSoap											=	true;
		
		builder												=	new StringBuffer();
		builder.append("<mt3>");
		builder.append("<t1>"+AppState.batchNo+"</t1>");
		builder.append("<t2>"+token+"</t2>");
		// An empty tc leaves the t3 element out entirely; tc must not be null, since length() is
		// called on it.
		if(  tc.length() > 0 ){
			builder.append("<t3>"+tc+"</t3>");
		}
		builder.append("</mt3>");
		
		StringBuffer xml_body 								= 	new StringBuffer(); 
			
		xml_body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xml_body.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		xml_body.append("<soap12:Body>");
		xml_body.append("<wm36 xmlns=\"MSWIPEGATEWAY\">");
		// The inner de document is escaped with &lt; and &gt;, so it travels as the text of p1
		// rather than as child elements of the SOAP body.
		xml_body.append("<p1>&lt;de&gt;");
		
		xml_body.append("&lt;mt1&gt;");
		xml_body.append("&lt;t1&gt;"	+SdkUtils.encrypt(writerID)+"&lt;/t1&gt;");
		xml_body.append("&lt;t2&gt;"+SdkUtils.encrypt(AppPreferences.getVersion())+"&lt;/t2&gt;");
		xml_body.append("&lt;t3&gt;"	+SdkUtils.encrypt(AppState.invoiceNo)+"&lt;/t3&gt;");
		xml_body.append("&lt;/mt1&gt;");
		
		xml_body.append("&lt;mt2&gt;");
		// The whole mt3 block is encrypted as one string with the context-based method, while each
		// mt1 field is encrypted separately with encrypt.
		xml_body.append("&lt;t1&gt;"	+SdkUtils.encryptWithContext(builder.toString(), context)+"&lt;/t1&gt;");
		xml_body.append("&lt;/mt2&gt;");
		xml_body.append("&lt;/de&gt;</p1>");
		xml_body.append("</wm36>");
		xml_body.append("</soap12:Body>");
		xml_body.append("</soap12:Envelope>");
		
		isPost											=	true;
		requestBody											= 	xml_body.toString();
		
		builder												=	null;
		
		// start() is inherited from NetworkClient; the reply is processed in the overridden
		// handleResponse below.
		start();
	}
	
	@Override
	public void handleResponse(String node_data,String busyMessage,String errorNumber) {
		Message msg 			= new Message();
		Bundle bundle 			= new Bundle();
		String error 			= busyMessage;

		if( error.length() == 0 ){		
			
			try {
				
				values.clear();
				error				=	parseResponse(node_data);

				if(error.length() == 0){
					
					// There is no TxMessage when the reply had no wm36Result element; that case is
					// reported as 20005.
					String message_val			=	values.get("TxMessage");
					
					if(message_val != null){
						// Cleared so that only fields from the decrypted document remain;
						// getErrorMessage depends on the de marker from this pass.
						values.clear();
						error				=	parseFields(message_val);
								
						if(error.length() == 0){
							error				=	getErrorMessage(null);
							if(error.length() == 0){
								
							}
						}
					}else{
						error					=	SdkUtils.getErrorMessage(context, 20005);
					}
				}
				
			}catch(Exception e){
				error	=	SdkUtils.getErrorMessage(context, 20005);
				e.printStackTrace();
			}
		}

		CardSummaryDetailsResponseData response	= new CardSummaryDetailsResponseData();
		if( error.length() > 0 ){
			response.setResponseStatus(false);
			response.setResponseFailureReason(error);
		}else{
			response.setResponseStatus(true);
			// A missing summary field is reported as an empty string, never as null.
			response.setCardSaleAmount( values.get("t2") == null ? "" : values.get("t2") );
			response.setCardSaleCount( values.get("t3") == null ? "" : values.get("t3") );
			response.setVoidSaleAmount( values.get("t4") == null ? "" : values.get("t4") );
			response.setVoidSaleCount( values.get("t5") == null ? "" : values.get("t5") );
			response.setTotalAmount( values.get("t6") == null ? "" : values.get("t6") );
			response.setTotalSwipesAndVoids( values.get("t7") == null ? "" : values.get("t7") );
		}
		
		// Uses the context's main looper, so the listener runs on the UI thread whichever thread
		// delivered the response.
		Handler mainHandler					=	new Handler(context.getMainLooper());

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AppState.sessionActive		=	false;
				AppState.sessionStartTime	=	System.currentTimeMillis();
				listener.onReponseData(response);
			}
		});
		
	}
	
	/**
	 * No de element gives 20005. A de element without ErrMsg counts as success and returns "". An
	 * empty ErrMsg gives 20005, and "no data found" in any case maps to 20035. Any other ErrMsg
	 * text is returned as the error.
	 */
	public String getErrorMessage(StringBuffer main_errorMsg){
		
		String error					=	"";
		String message_val				=	values.get("de");
		
		if(message_val == null){
			error						= 	SdkUtils.getErrorMessage(context, 20005);
			return error;
		}else{
			message_val					=	values.get("ErrMsg");
		}

		if(message_val !=		null ){
			if(message_val.length() == 0){
				error					= 	SdkUtils.getErrorMessage(context, 20005);
				return error;
			}else{
				if(message_val.equalsIgnoreCase("no data found")){
					error				=	SdkUtils.getErrorMessage(context, 20035);
					return error;
				}else{
					error				= 	message_val;
					return error;
				}
			}
		}else{
			return "";
		}
	}
	
	/**
	 * Scans the SOAP reply for the first wm36Result start tag and stops there. Its text either
	 * starts with "false" in any case, and the rest becomes the error, or it is decrypted and
	 * stored under TxMessage. The method returns "" when no such tag exists.
	 */
	public String parseResponse(String node_data) throws Exception{
		String error										=	"";

		XmlPullParser parser 								= 	Xml.newPullParser();

		String string_start 								= 	"wm36Result";
		String incoming_txmessage							=	"";
		String message_val 									= 	null;
		
		boolean end_reached 								= 	false;
		int event 											= 	XmlPullParser.START_TAG;
		String txMessage									=	null;

		try {
			parser.setInput(new StringReader(node_data));
			event = parser.getEventType();

			String name 									= 	null;

			while (end_reached == false){
				switch (event){
				case XmlPullParser.END_DOCUMENT:
					end_reached 							= 	true;
					break;

				case XmlPullParser.START_DOCUMENT:
					break;
					
				case XmlPullParser.START_TAG:

					name = parser.getName().trim();

					if(string_start.equalsIgnoreCase(name)){

						event = parser.next();
						if(event == XmlPullParser.TEXT){
							incoming_txmessage			=	parser.getText();
						}else{
							incoming_txmessage			=	"";
						}
						
						StringBuffer readString 		= 	new StringBuffer();

						// The first five characters are copied only when the text has at least
						// five, so shorter text always goes to decryption. Example:
						// "false:Timeout" gives "false", and substring(6) returns "Timeout",
						// skipping the character at index 5.
						for(int i = 0; i < 5; i++) {
							if(incoming_txmessage.length() >= 5){
								char tempData 			= 	incoming_txmessage.charAt(i);
								readString.append(tempData);
							}else{
								break;
							}
						}

						if(readString.toString().equalsIgnoreCase("false")){
							error						=	incoming_txmessage.substring(6);
							end_reached 				= 	true;
						}else{
							try{
								// A decryption exception becomes error 20003; a null result is
								// stored as empty text.
								txMessage				=	SdkUtils.decryptWithContext(incoming_txmessage, context);

								if(txMessage == null){
									txMessage			=	"";
								}

								values.put("TxMessage",txMessage);
							}catch(Exception e){
								error					=	SdkUtils.getErrorMessage(context, 20003);
								end_reached 			= 	true;
							}
						}
						// Parsing ends after the first wm36Result, whatever the outcome.
						end_reached 					= 	true;
					}
					break;
				case XmlPullParser.TEXT:
					break;
				case XmlPullParser.END_TAG:
					break;
				default:
					break;
				}

				// The parser advances only while not at the end, so the loop exits at END_DOCUMENT
				// without calling next() past it.
				if(event != XmlPullParser.END_DOCUMENT){
					event 		= parser.next();
				}
			}	
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(message_val != null){
				message_val		= null;
			}
			
			if(incoming_txmessage != null){
				incoming_txmessage	= null;
			}
			
			if(parser != null){
				parser 			= 	null;
			}
		}

		return error;
	}
	
	/**
	 * Collects the text of ErrMsg and t1 to t7, but only for elements that come after a de start
	 * tag. Names are matched case-sensitively, while de itself is matched in any case. An empty
	 * element is stored as "", and one whose first child is a tag is not stored. Parse errors are
	 * thrown; otherwise the method returns "".
	 */
	public String parseFields(String incoming_txmessage) throws Exception{
		XmlPullParser parser 						= 	Xml.newPullParser();
		String error								= 	"";
		boolean end_reached 						= 	false;
		// set once the <de> element has been seen
		int counter 								=	0;
		int event 									= 	XmlPullParser.START_TAG;
		
		String[] search_for							=	{"ErrMsg","t1","t2","t3","t4","t5","t6","t7"};

		String temp_line							=	"";
		
		try {
			parser.setInput(new StringReader(incoming_txmessage));

			while (end_reached == false && event != XmlPullParser.END_DOCUMENT){

				event 								= 	parser.next();
				String name;

				switch (event) {

				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					name 							= 	parser.getName().trim();
					if("de".equalsIgnoreCase(name)){
						counter = 1;
						// This key only marks that de was present; getErrorMessage treats its
						// absence as a failure.
						values.put("de", "");
					}else{
						if(counter == 1){
							name 					= 	parser.getName().toString();
							for(int i = 0; i < search_for.length; i++){
								if((search_for[i]).equals(name)){
									// This consumes the event after the start tag, so the outer
									// loop's next() resumes after that text or end tag.
									event 			= 	parser.next();
									if(event == XmlPullParser.TEXT){
										temp_line	=	parser.getText();
										if(temp_line == null){
											temp_line	= "";
										}
										values.put(name, temp_line);
									}else{
										if(event == XmlPullParser.END_TAG){
											values.put(name, "");
										}
											
									}
									break;
								}
							}
						}
					} 
					break;
				default:
					break;
				}
			}	
		} catch (IOException e1){
			e1.printStackTrace();
			throw e1;
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}finally{
			if(parser != null){
				parser 								= 	null;
			}
		}
			
		return error;
	}
}
