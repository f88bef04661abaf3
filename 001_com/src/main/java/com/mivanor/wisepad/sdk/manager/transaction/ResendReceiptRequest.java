/*
 * Asks the gateway to resend a transaction receipt through a SOAP call and reports success or
 * failure to a listener. sendResendReceipt validates its inputs, builds an envelope whose payload
 * carries encrypted fields, and calls start(). handleResponse then decodes the reply in two passes
 * over the shared responseValues map: parseResult finds the wm39Result text and either throws its
 * error or stores the decrypted payload as TxMessage. The map is then cleared and parseXmlFields
 * records the de marker and the ErrMsg and t1 values from that payload. getErrorMessage turns
 * those entries into an error or an empty string, and the outcome is posted to the listener on the
 * main thread as a ResendReceiptResponsedata.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.exception.CommandException;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ResendReceiptRequest extends NetworkClient
{

	private MSWisepadControllerResponseListener listener = null;
    private Context context = null;
    /**
     * Holds TxMessage after the first parsing pass, then de, ErrMsg and t1 after the second;
     * handleResponse clears it before each pass.
     */
    private HashMap<String, String> responseValues = new HashMap<String, String>();
    
	
	public ResendReceiptRequest(Context context,MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        
        // The endpoint is read once here, so later preference changes do not affect an existing
        // instance.
        serviceUrl = AppPreferences.getWebServiceUrl();
       
    }
	
	/**
	 * Checks run in the order invoiceNo, response, listener, each failure throwing a
	 * ProtocolException with code 106, 107 or 101; for example, an empty invoiceNo fails with 106
	 * even when the listener is also null.
	 */
	public void sendResendReceipt(String response, String invoiceNo,String transactionNo,String ddd,String yyyy,MSWisepadController.NETWORK_SOURCE source) throws ResponseException, Exception {
		
		 if(invoiceNo.length() == 0)
			   throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		 
		 if(response.length() == 0)
			   throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001)); 
		 
		 if(listener == null)
			 throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		 
		
        
        SdkUtils.identifyNetwork(context,source);
        
		try
		{
			// The invoice number is stored globally first because the envelope's mt1/t3 field is
			// encrypted from AppState.invoiceNo rather than from the parameter.
			AppState.invoiceNo = invoiceNo;
			 
			isPost = true;
			// The inner block carries the global batch number, transactionNo, ddd and yyyy as t1
			// to t4, inserted as-is, and is encrypted as a whole into mt2/t1.
			String innerXML = "<mt3>";
			innerXML += ("<t1>" + AppState.batchNo + "</t1>");
			innerXML += ("<t2>" + transactionNo + "</t2>");
			innerXML += ("<t3>" + ddd + "</t3>");
			innerXML += ("<t4>" + yyyy + "</t4>");
			
			innerXML += "</mt3>";
			
			StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
	        xml.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
	        xml.append("<soap12:Body>");	        
	        // The de/mt1/mt2 payload is written with &lt; and &gt; entities, so it travels as
	        // escaped text inside p1 rather than as child elements of the envelope.
	        xml.append("<wm39 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");	
	        xml.append("&lt;mt1&gt;");
	        // Each mt1 value is encrypted separately with SdkUtils.encrypt, while the inner block
	        // uses the context-based encryptWithContext.
	        xml.append("&lt;t1&gt;" + SdkUtils.encrypt(response) + "&lt;/t1&gt;");
	        xml.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;");
	        xml.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;");
	        xml.append("&lt;/mt1&gt;");
	        xml.append("&lt;mt2&gt;&lt;t1&gt;" +  SdkUtils.encryptWithContext(innerXML, context) + "&lt;/t1&gt;&lt;/mt2&gt;");
	        xml.append("&lt;/de&gt;</p1></wm39></soap12:Body></soap12:Envelope>");
	        
	        isSoap = true;
	        
		    requestBody = xml.toString();
		    start();
			return;
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
        	StringWriter errors = new StringWriter();
        	e1.printStackTrace(new PrintWriter(errors));        		
        	SdkException e = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20001));
        	e.setDetail(errors.toString());
        	throw e;
		}
		
	}

	@Override
	public void handleResponse(String xml, String errMsg, String sStatusCode)
	{
		String error = errMsg;
		
		String result = (sStatusCode == null || sStatusCode.length() <= 0) 
				? "0"  : SdkUtils.getErrorMessage(context, 20037);
		
		
		// Parsing runs only when the transport reported no error; errMsg is dereferenced, so it
		// must be non-null.
		if(errMsg.length() == 0)
		{
			try
			{
				responseValues.clear();
				error =  parseResult(xml);
				
				if(error.length() == 0)
				{
					// A reply that parsed without error but had no wm39Result payload has no
					// TxMessage and is reported with code 20005.
					String val = responseValues.get("TxMessage");
					if(val == null)
						error = SdkUtils.getErrorMessage(context, 20005);
					else
					{
						responseValues.clear();
						error =  parseXmlFields(val);
							
						// parseXmlFields returns an empty string unless it throws, so
						// getErrorMessage decides the outcome from the de and ErrMsg entries.
						if(error.length() == 0)
							error = this.getErrorMessage();
							
					}
				}
			}
			catch (CommandException e)
			{
				String msg = e.getMessage();
				error = (msg != null && msg.length() > 0) ? msg : SdkUtils.getErrorMessage(context, 20040);
			}
			catch (Exception e)
			{
				error = SdkUtils.getErrorMessage(context, 20040);
			}
		}
		
		
		Handler handler = new Handler(context.getMainLooper());
		final ResendReceiptResponsedata responseData = new ResendReceiptResponsedata();
		
		
    	
    	
    	if(error.length() > 0)
    	{
    		responseData.setResponseStatus(false);			
			responseData.setResponseFailureReason(error);
    	}
    	else
    	{
    		responseData.setResponseStatus(true);
    		// The success message is the text for code 20039, not anything taken from the reply.
    		responseData.setResponseSuccessMessage(SdkUtils.getErrorMessage(context, 20039));
    	}
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {

				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
        		
	    		listener.onReponseData(responseData);
	    	}
		});
		
	}
	
	/**
	 * Reads the second-pass entries. A missing de throws CommandException 103, an empty ErrMsg
	 * also throws 103, and a non-empty ErrMsg throws code 100 with that text. Only when ErrMsg is
	 * absent does it return an empty string, which means success. Example: the payload
	 * <de><ErrMsg>Bad</ErrMsg></de> throws with "Bad", which handleResponse reports as the failure
	 * reason.
	 */
	protected String getErrorMessage() throws Exception {
		
		String result;
		
		result = responseValues.get("de");
		if(result == null)
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		
		
		result = responseValues.get("ErrMsg");
		
		if(result != null && result.length() == 0)
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
			
		if(result != null && result.length() > 0)
			throw new CommandException(result, 100, SdkUtils.getErrorMessage(context, 20001));
		
		
		if(result != null)
		{
			if(result.length() == 0)
				result = SdkUtils.getErrorMessage(context, 20005);
		}
		else
			result = "";
			
		return result;
	}
	
	/**
	 * Scans the SOAP reply, passed in as errMsg, for the first wm39Result element and returns an
	 * empty string whenever it does not throw. If no such element exists, the loop runs to
	 * END_DOCUMENT and nothing is stored.
	 */
	protected String parseResult(String errMsg) throws Exception
    {		

      String result = "";
      
      XmlPullParser xml = Xml.newPullParser();
      
      String tData = null; 
      XmlSerializer xmlSerializer = null;
      
      try
      {
	      xml.setInput(new StringReader(errMsg));
	        
	      int lEvent = xml.getEventType();
	      
	      boolean done = false;
	      
	      while (!done && (lEvent != XmlPullParser.END_DOCUMENT))
	      {

	          switch (lEvent)
	          {

		          case XmlPullParser.START_TAG:
		          {
		            String tLname = null;
		            tLname = xml.getName().trim();
		            
		          
		            if ("wm39Result".equalsIgnoreCase(tLname))
		            {
			              String tValue = "";
			              lEvent = xml.next();
			                
			              if (lEvent == XmlPullParser.TEXT)
			                tValue = xml.getText();
		
			                  StringBuffer temp = new StringBuffer();
			                  
			                  // Copies the first five characters only when the text has at least
			                  // five; shorter text leaves temp empty and is treated as an
			                  // encrypted payload.
			                  int len = 5;
				  				for (int i = 0; i < len; i++) 
				  				{
				  					if(tValue.length() >= 5)
				  						temp.append(tValue.charAt(i));
				  				}
				  				
				  				
				  				
				  				// a result starting with "false" carries the error message after the prefix
				  				boolean isDataError = (temp.toString().equalsIgnoreCase("false")) ? true: false;
				  				
				  				
				  				// Example: "false:Not found" yields the prefix "false", and
				  				// substring(6) skips the prefix plus one separator character,
				  				// giving "Not found".
				  				if(isDataError)
				  				{
				  					
				  					result = tValue.substring(6);
				  					
				  					
				  					// Thrown with code 100 and caught by the CommandException
				  					// handler below, which attaches the stack trace as detail
				  					// before rethrowing.
				  					throw new CommandException(result, 100, SdkUtils.getErrorMessage(context, 20001));
				  					
				  				}
				  				else
				  				{
					  				try
									{
					  					// A null decryption result is stored as an empty
					  					// TxMessage, and setting done stops the scan after the
					  					// first wm39Result; a decryption exception is rethrown as
					  					// SdkException code 102.
					  					String txMessage = SdkUtils.decryptWithContext(tValue, context);
					  					if(txMessage == null)
					  						txMessage  = "";
					  					responseValues.put("TxMessage",txMessage);
					  					txMessage = null;
					  					done = true;
									}
									catch (Exception e1)
									{
										e1.printStackTrace();
										StringWriter errors = new StringWriter();
								    	e1.printStackTrace(new PrintWriter(errors));        		
								    	SdkException e = new SdkException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
								    	e.setDetail(errors.toString());
								    	throw e;
									}	
				  				}
		            }
	              break;
		          }
		          
		          case XmlPullParser.END_DOCUMENT:
		            done = true;
		            break;
	
	          }
	         // The parser advances only while not at END_DOCUMENT, so the loop condition sees the
	         // final event.
	         if(lEvent != XmlPullParser.END_DOCUMENT)
	        	 lEvent = xml.next();
	      }
      }
      catch(CommandException e)
      {
    	  e.printStackTrace();
    	  StringWriter errors = new StringWriter();
    	  e.printStackTrace(new PrintWriter(errors));        		
    	  e.setDetail(errors.toString());
    	  throw e;
      }
      catch(Exception e)
      {
    	  e.printStackTrace();
    	  throw e;
      }
      finally
      {    	  
    	  if(xmlSerializer != null)
    		  xmlSerializer = null;
    	  
    	  if(tData != null)
    		  tData = null;
    	  
    	  if(xml != null)
    		  xml = null;
      }
      return result;

    }
	
	/**
	 * Walks the decrypted payload and records an empty de entry when a de start tag appears. After
	 * that, ErrMsg and t1 elements have their text stored, or an empty string when the element
	 * closes with no text. The returned string is never changed from empty, so callers learn of
	 * failures only through exceptions.
	 */
	public String parseXmlFields(String xml) throws Exception {
		
		String result = "";
		
		XmlPullParser parser = Xml.newPullParser();
		
		
		String v[] = {"ErrMsg","t1"};
		
		
		boolean done = false;
		
		try
		{
			parser.setInput(new StringReader(xml));		      
			boolean mt10Found = false;
			// Starting from START_TAG only lets the loop begin; the first next() call moves past
			// the document start.
			int eventType = XmlPullParser.START_TAG;
			
			
			while (!done && (eventType != XmlPullParser.END_DOCUMENT)) 
			{
				  // advancing first skips the start of the document
				  eventType = parser.next();
				  
				  switch (eventType) 
		    	  {
			            case XmlPullParser.START_TAG:
			            {
			            	// The de tag is matched case-insensitively, whereas ErrMsg and t1
			            	// below must match exactly.
			            	if("de".equalsIgnoreCase(parser.getName().trim()))
			            	{
			            		mt10Found = true;
			            		responseValues.put("de","");
			            	}
			            	else 
			            	{			            		
			            		if(mt10Found)
			            		{
			            			String elementName = parser.getName().toString();
			            			
			            			for(int j = 0; j < v.length; j++)
					  				{	
			            				if(v[j].equals(elementName))
			            				{
			            					String val;
			            					// Advancing reads the element's content, and the break
			            					// ends the name loop once a match is handled.
			            					eventType = parser.next();
			                				if (eventType == XmlPullParser.TEXT) 
			                        		{
			                        			val = parser.getText();
			                        			if(val == null)
			                        				val = "";
			                        			responseValues.put(elementName,val);
			                        			val = null;
			                        		}
			                				else if (eventType == XmlPullParser.END_TAG) 
			                				{
			                					responseValues.put(elementName,"");
			                        		}
			                				break;
			            				}
			            			}
			            		}
			            	}
			            	break;
			            }
			            
			            default:
			            	break;
		    	  }
			  } 
		}
		catch (IOException  e)
        {
            e.printStackTrace();
            throw e;
        }
        catch (Exception   e)
        {
            e.printStackTrace();
            throw e;
        }
		finally
		{
			if(parser != null)
				parser = null;
		}
		return result;
	}
	
   

}
