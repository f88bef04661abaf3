/*
 * Builds an encrypted SOAP 1.2 request for cash transaction history, sends it through the
 * NetworkClient base, and turns the reply into a CashHistoryDetailsResponseData for the listener.
 * requestCashHistory fills requestBody and calls start(), and the reply is processed in
 * handleResponse in two passes. parseResult decrypts the wm34Result text into xmlValues under
 * TxMessage. parseHistory then walks that decrypted XML, appending one data element per mt1 record
 * to resultXml and counting records. getErrorMessage reads xmlValues and recordCount to pick a
 * failure message or wrap the result.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class CashHistoryDetailsRequest  extends NetworkClient {
	/**
	 * Holds values from the current parse pass: TxMessage from parseResult, then de and ErrMsg
	 * from parseHistory. It is cleared before each pass.
	 */
	public HashMap<String, String> xmlValues = new HashMap<String, String>();
	private MSWisepadControllerResponseListener listener = null;

	/**
	 * Incremented on each closing mt1 tag in parseHistory. getErrorMessage treats zero as no
	 * records.
	 */
	int recordCount = 0;
	String resultXml = "";
	Context context = null;
	

    public CashHistoryDetailsRequest(Context context,MSWisepadControllerResponseListener listener) {
    	super(context);
    	this.context = context;
    	this.listener = listener;
    	serviceUrl = AppPreferences.getWebServiceUrl();
    	
	}

    /**
	 * Requests the cash transaction history.
	 */
	public void requestCashHistory(String merchantId,String invoiceNo,String voucherNo,MSWisepadController.NETWORK_SOURCE source) throws Exception {
		SdkUtils.identifyNetwork(context,source);
		// Stored in AppState because the mt1 block below reads the invoice number from there.
		AppState.invoiceNo = invoiceNo;
    	isPost = true;
    	
    	String mailFields = "<mt3>";
    	
    	mailFields += "<t1>" + AppState.batchNo + "</t1>"; // 1. Batch No
    	mailFields += "<t2>" + "" + "</t2>";
    	mailFields += "<t3>" + "" + "</t3>";
    	mailFields += "<t4>Cash</t4>"; // 4. We Send this field as Fixed
    	// voucherNo must be non-null. An empty string leaves the t5 element out entirely.
    	if(voucherNo.length()>0) {
    		mailFields += "<t5>" + voucherNo + "</t5>"; // 5. Voucher No
    	}
    	mailFields += "</mt3>";
    	 
    	StringBuffer str = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    	str.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
    	str.append("<soap12:Body>");

		// The de payload is written with &lt; and &gt; entities so it travels as escaped text
		// inside p1. Merchant id, version and invoice are encrypted separately, and the whole mt3
		// block is encrypted as one value inside mt2.
		str.append("<wm34 xmlns=\"MSWIPEGATEWAY\"><p1>" + "&lt;de&gt;"
				+ "&lt;mt1&gt;" + 
					"&lt;t1&gt;" + SdkUtils.encrypt(merchantId) +  "&lt;/t1&gt;" + 
					"&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;" + 
					"&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;" + 
					"&lt;/mt1&gt;" + 					
				"&lt;mt2&gt;"
				+"&lt;t1&gt;" + SdkUtils.encryptWithContext(mailFields, context) + "&lt;/t1&gt;"
				+"&lt;/mt2&gt;"
			+"&lt;/de&gt;"
			+ "</p1></wm34>" + "</soap12:Body></soap12:Envelope>");
		
	    requestBody = str.toString();
	    isSoap = true;
	    Object rrr = null;
	    start();
	}
	
	@Override
	public void handleResponse(String response,String error, String statusLine) {
       
		// A transport error skips parsing and goes straight to a failure response.
		if(error.length() == 0) {
            try {
	           	xmlValues.clear();
	     		error = parseResult(response);
			   if(error.length() == 0){
				   String resultVal = xmlValues.get("TxMessage");
				   // No TxMessage means wm34Result was absent, so the reply is reported as error
				   // 20005.
				   if(resultVal == null) {
					   error = SdkUtils.getErrorMessage(context, 20005); 
				   }else {
					   // Cleared so parseHistory's de and ErrMsg entries are not mixed with
					   // TxMessage.
					   xmlValues.clear();
					   error = parseHistory(resultVal);
					   if(error.length() == 0) {
						   error = getErrorMessage(null);
					   }
				   }
			   }
				
            } catch(Exception e) {
            	// Any exception, including those rethrown by either parser, becomes error 20033.
            	error = SdkUtils.getErrorMessage(context, 20033);
            	e.printStackTrace();
            }
	    }
	    
	    final CashHistoryDetailsResponseData response1 = new CashHistoryDetailsResponseData();
        if (error.length() > 0) {
    		response1.setResponseStatus(false);
    		response1.setResponseFailureReason(error);
        } else {
           	response1.setResponseStatus(true);
           	// getErrorMessage has already added the de wrapper, so the payload reads
           	// <ResultElement><de><data>…</data></de></ResultElement>.
           	response1.setCashHistoryResultData("<ResultElement>" + resultXml + "</ResultElement>");
        }
        // The session flags are reset and the listener is called on the main looper's thread,
        // whatever thread handleResponse ran on.
        Handler mainHandler = new Handler(context.getMainLooper());
		mainHandler.post(new Runnable() {
		    @Override
		    public void run() {
		    	AppState.sessionActive = false;
		    	AppState.sessionStartTime = System.currentTimeMillis();
		        listener.onReponseData(response1);
		    }
		});
	}
	
	public String getErrorMessage(StringBuffer buffer) {
		/*
		 * Returns an error if de is missing, ErrMsg is present or no records were parsed;
		 * otherwise wraps the result in de and returns "".
		*/
		if(xmlValues.get("de") == null) {
			return SdkUtils.getErrorMessage(context, 20005);
		}

		// The checks run in order: missing de, then ErrMsg, then zero records. resultXml is
		// wrapped only when all three pass.
		String errStr = xmlValues.get("ErrMsg");
		if(errStr != null) {
			if(errStr.length() == 0) {
				return SdkUtils.getErrorMessage(context, 20005);
		    } else {
		    	// A case-insensitive match maps to message 20036. Any other non-empty ErrMsg is
		    	// returned word for word.
		    	if(errStr.equalsIgnoreCase("record not found")) {
		    		return SdkUtils.getErrorMessage(context, 20036);
		    	}
		    	return errStr;
		    }
		}else {
			if(recordCount == 0) {
				return SdkUtils.getErrorMessage(context, 20033);
			}
		}
		
		resultXml = "<de>"+resultXml+"</de>";
		return "";
		
	}
	/**
	 * Stops at the first wm34Result element. Returns the server error text, or "" when the data
	 * was stored or no wm34Result exists.
	 */
	public String parseResult( String xml) throws Exception {
		XmlPullParser xmlParser = null;
	    String strErrorMsg = "";
	    int eventType = 0;
	    xmlParser = Xml.newPullParser();
	    InputStream is = null;
	    Reader in = null;
	    boolean flag = false;
	    try {
		   	xmlParser.setInput(new StringReader(xml));
		  	eventType = xmlParser.getEventType();
	
		    while (flag == false ) {
			   	String xmlNodeName = "";
			   	switch (eventType) {
			   		case XmlPullParser.START_DOCUMENT:
			   			break;
			
			   		case XmlPullParser.START_TAG:
			   			xmlNodeName = xmlParser.getName().trim();
			   			if("wm34Result".equalsIgnoreCase(xmlNodeName) ) {
			   				eventType = xmlParser.next();
			   				String result = "";
			   				if (eventType == XmlPullParser.TEXT) {
			   					result = xmlParser.getText();
			   				}
			
			   				StringBuffer responseCode = new StringBuffer();
			   				// Takes five characters only when the text has at least five. Shorter
			   				// text leaves responseCode empty, so it is treated as data.
			   				for(int i = 0;i<5;i++) {
			   					if(result.length()<5) {
			   						continue;
			   					}
								responseCode.append(result.charAt(i));
			   				}
			   				
			   				// Example: "false", one more character, then "Bad" gives substring(6)
			   				// = "Bad". This skips the five code characters and the character after
			   				// them.
			   				if(responseCode.toString().equalsIgnoreCase("false")) {
			   					strErrorMsg = result.substring(6);
			   					flag = true;
			   				}else {
			   	    			String data = null;
				   				try {
				   					data = result;
				   					data = SdkUtils.decryptWithContext(data, context);
		
							    	// Storing "" keeps TxMessage present, so handleResponse still
							    	// goes on to parseHistory.
							    	if(data == null) { 
							    		data = "";
							    	}
			
			   						xmlValues.put("TxMessage", data);
				   				 } catch(Exception e) {
				   					// A decryption failure is reported as 20003 here instead of
				   					// reaching the generic 20033.
				   					strErrorMsg = SdkUtils.getErrorMessage(context, 20003);
				   				}
			   					flag = true;
			   				}
			       		}
			       		break;
			   		default:
			   			break;
			   	}//switch
			
			   	// Reaching END_DOCUMENT ends the loop when no wm34Result appeared.
			   	if (eventType == XmlPullParser.END_DOCUMENT) {
				    flag = true;
				    break;
			   	} else {
			   		eventType = xmlParser.next();
			   	}
				
		    }//while
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	
	    	throw e;
		}catch (Exception e) {
			
	    	e.printStackTrace();
	    	
    		throw e;

		}finally {
			if (is != null) {
				is = null;
			}
			if (in != null) {
				in = null;
			}
			if (xmlParser != null) {
				xmlParser = null;
			}
		}
		return strErrorMsg;
	}
	
	/*
	 * Parses the decrypted history XML: each mt1 record is appended to resultXml
	 * and an ErrMsg, if present, is stored in xmlValues.
	 */
	public String parseHistory( String xml) throws Exception {
		resultXml = "";
		boolean flagErr = false;
		XmlPullParser xmlParser = null;
	    String strErrorMsg = "";
	    int eventType = 0;
	   
		boolean rootNode = false;
		boolean recordNode = false;
		resultXml = "";
		// These are the expected mt1 children, matched strictly in this order. Only the first five
		// are mapped to named elements.
		String[] nodeList = {"t1", "t2", "t3", "t4", "t5", "t6","t7"};
		String data = "";
		int nodeCnt = 0;
	    xmlParser = Xml.newPullParser();
	    boolean flag = false;
	    try {
		   	xmlParser.setInput(new StringReader(xml));
		   	// Seeded with START_TAG so the first iteration calls next() and begins at the first
		   	// real event.
		   	eventType = XmlPullParser.START_TAG;
	
		    while (flag == false ) {
			   	String xmlNodeName = "";
			   	if (eventType != XmlPullParser.END_DOCUMENT) {
			   		eventType = xmlParser.next();
				}
				
			   	switch (eventType) {
				   	case XmlPullParser.START_TAG:
					   	xmlNodeName = xmlParser.getName().trim();
					   	// Records that de is present, which is getErrorMessage's first check.
					   	if("de".equalsIgnoreCase(xmlNodeName) ) {
				   			rootNode = true;
				   			xmlValues.put("de", "");
				   		}else if("ErrMsg".equalsIgnoreCase(xmlNodeName) ) {
				       		String tag = xmlParser.getName().toString();
				    
				       		eventType = xmlParser.next();
				       		// After ErrMsg, later fields and mt1 closings are ignored, so no
				       		// further records are added or counted.
				       		flagErr = true;
				       		if (eventType == XmlPullParser.TEXT) {
				       			String value = xmlParser.getText();
				       			if(value == null) value = "";
				       			xmlValues.put(tag, value);
				       		}else if(eventType == XmlPullParser.END_TAG) {
				       			xmlValues.put(tag, "");
				       		}
				       	}
					   	else if("mt1".equalsIgnoreCase(xmlNodeName)) {
					   		recordNode = true;
					   		data	= "";
					   		
					   	}else {
					   		
					   		if(rootNode == true && recordNode ==true && flagErr == false) {
					       		String tag = xmlParser.getName().toString();
					       		if(nodeCnt<nodeList.length) {
					       			// nodeCnt is the index of the next expected tag. An
					       			// out-of-order tag is skipped without advancing, so for t1,
					       			// t3, t2 the t3 is dropped and t2 still matches. t6 and t7
					       			// advance nodeCnt but add nothing.
					       			if(nodeList[nodeCnt].equals(tag)) {
					       				eventType = xmlParser.next();
					       				String value = "";
					       				if (eventType == XmlPullParser.TEXT) {
					       					// Values are HTML-escaped, so "A&B" is stored as
					       					// "A&amp;B" and cannot break the generated XML.
					       					value = TextUtils.htmlEncode(xmlParser.getText());
					       				}
					       			 
					       				if(nodeCnt == 0) {
					       					data += "<"+"TrxDate"+">"+value+"</"+"TrxDate"+">";
					       				}else if(nodeCnt == 1) {
					       					data += "<"+"TrxAmount"+">"+value+"</"+"TrxAmount"+">";
					       				}else if(nodeCnt == 2) {
					       					data += "<"+"TrxType"+">"+value+"</"+"TrxType"+">";
					       				}else if(nodeCnt == 3) {
					       					data += "<"+"MerchantInvoice"+">"+value+"</"+"MerchantInvoice"+">";
					       				}else if(nodeCnt == 4) {
					       					data += "<"+"VoucherNo"+">"+value+"</"+"VoucherNo"+">";
					       				}
					       				nodeCnt++;
					       			}
					       		}
					       	}
					   		
					   	}
				       	break;
				       	
				   	case XmlPullParser.END_TAG:
					   	if(flagErr == false && recordNode == true) {
							xmlNodeName = xmlParser.getName().trim();
							
					   		if("mt1".equalsIgnoreCase(xmlNodeName)) {
					   			recordNode = false;
					   			recordCount++;
					   			// Each finished mt1 becomes one data element holding up to five
					   			// named children, TrxDate through VoucherNo.
					   			resultXml += "<data>"+data+"</data>";
					   			if(recordCount == 1) {
					   			}
					   			// Reset on the closing mt1 so the next record starts matching from
					   			// t1 again.
					   			nodeCnt = 0;
					   		}
					   	}
					   	break;
				    
				   	default:
						   break;
			   	}//switch
			
			   	if (eventType == XmlPullParser.END_DOCUMENT) {
				    flag = true;
				    break;
			   	} 
				
		    }//while
	    } catch (IOException e) {
	    	
	    	e.printStackTrace();
	    	
	    	throw e;
		}catch (Exception e) {
			
	    	e.printStackTrace();
	    	
    		throw e;

		}finally {
			if (xmlParser != null) {
				xmlParser = null;
			}
		}
		return strErrorMsg;
	}
}
