/*
 * Builds cash, cheque and caller-supplied sale requests as a small XML envelope, encrypts its
 * parts and hands the result to the NetworkClient base through sendRequest. When handleResponse is
 * later invoked with the reply, it runs extractTxMessage, then parseResponseFields (which calls
 * parseReceiptData for a receipt block), then getErrorMessage, collecting values in responseFields
 * and receiptData. It then posts a CashSaleResponseData to the listener on the main thread. The
 * instance fields carry state from the request call to the response, so a request method is
 * expected to run before its reply is handled. The static fields invoiceNo, batchNo and the
 * session flags in AppState are shared with the rest of the SDK.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.exception.CommandException;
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

/**
 * Holds state that links a request to its reply: trxAmount is written by the cash and cheque
 * methods, and responseFields and receiptData are filled while a reply is parsed. receiptData is
 * replaced only when a reply carries a receipt, so a reused instance can still hold an earlier
 * receipt.
 */
public class CashSaleRequest extends NetworkClient {
	/**
	 * Cleared at the start of reply parsing and cleared again before the decrypted body is parsed.
	 * Keys used are "TxMessage" (decrypted body), "zz" (presence marker), "ErrMsg", the letters a
	 * to g, and "receiptdata" (raw receipt XML).
	 */
	public HashMap<String, String> responseFields = new HashMap<String, String>();
	Context context = null;
	/**
	 * Set only by parseReceiptData when it reaches a closing g tag, and attached to the result on
	 * success; it can be null there.
	 */
	ReceiptData receiptData = null;
	/**
	 * Echoed into a successful result; it is never read from the reply itself.
	 */
	String trxAmount="";
	/**
	 * Required: every request method rejects a null listener before anything is sent, and
	 * handleResponse calls it without a null check.
	 */
	private MSWisepadControllerResponseListener listener = null;
	
	/**
	 * CashSaleRequest construct to initialize the data
	 * @param context activity context
	 * @param listener receives the cash sale response data
	 * 
	 */
	public CashSaleRequest(Context context, MSWisepadControllerResponseListener listener)
	{
		super(context);
		this.context = context;
		this.listener = listener;
	}

	
	/**
	 * Builds a cash sale. The three checks run in this order, before any shared state changes.
	 * invoiceNo and key must be non-null, because length() is called on them outside the try and a
	 * NullPointerException there escapes unwrapped.
	 */
	public void payCash(
			String key
			,String invoiceNo
			,String clerk
			,String custno
			,String special
			,String trxAmount
			,String referenceno
			,String remarks
			,String merchantname
			,String merchantid
			,String merchantaddress
			,String merchantcontact
			,String merchantgst
			,String merchantroc
			,String override
			,String merchantothers
			,String categoryCode
			,String serialNo
			,MSWisepadController.NETWORK_SOURCE network_source ) throws Exception
	{
		// A rejected call leaves AppState.invoiceNo and trxAmount untouched, because the checks
		// come before the assignments below.
		if (invoiceNo.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20007),106,SdkUtils.getErrorMessage(context,20001));
		
		if (key.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20014),107,SdkUtils.getErrorMessage(context,20001));
		
		if (listener == null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20002),101,SdkUtils.getErrorMessage(context,20001));
		
		// Runs outside the try, so its exceptions reach the caller as they are and are not
		// converted into the SdkException below.
		SdkUtils.identifyNetwork(context, network_source);
		
		try
		{
			// Static and shared, and it also goes into the encrypted header, so the header and
			// AppState always agree on the invoice for this call.
			AppState.invoiceNo = invoiceNo ;

			this.trxAmount=trxAmount;
			
			// The inner body uses fixed single-letter tags in a fixed order, and values are
			// concatenated without escaping. For example, trxAmount "10.00" becomes <e>10.00</e>.
			// For cash, tags h, i and j are empty, k is always N, and the batch number comes from
			// AppState rather than a parameter.
			String actionData = "<zz>";
			
			actionData += "<a>"+AppState.batchNo+"</a>";
			actionData += "<b>"+clerk+"</b>";
			actionData += "<c>"+custno+"</c>";
			actionData += "<d>"+special+"</d>";
			actionData += "<e>"+trxAmount+"</e>";
			actionData += "<f>"+referenceno+"</f>";
			actionData += "<g>Cash</g>";
			actionData += "<h></h>";
			actionData += "<i></i>";
			actionData += "<j></j>";
			actionData += "<k>N</k>";
			actionData += "<m>"+merchantname+"</m>";
			actionData += "<n>"+merchantid+"</n>";
			actionData += "<o>"+merchantaddress+"</o>";
			actionData += "<p>"+merchantcontact+"</p>";
			actionData += "<q>"+merchantgst+"</q>";
			actionData += "<r>"+merchantroc+"</r>";
			actionData += "<s>"+override+"</s>";
			actionData += "<t>"+merchantothers+"</t>";
			actionData += "<u>"+categoryCode+"</u>";
			actionData += "<v>"+serialNo+"</v>";
			// remarks is optional: an empty string leaves out the w tag entirely. A null value
			// throws inside the try and surfaces as the SdkException below.
			if (remarks.length() >0)
			{
				actionData += "<w>"+remarks+"</w>";
			}
			
			actionData += "</zz>";
			
			// The outer envelope carries act="wm4". Block a holds three separately encrypted
			// header values (key, version, invoice number). Block b holds the whole inner body
			// encrypted with the context-based variant.
			StringBuffer actionDataBuffer = new StringBuffer();
			
			actionDataBuffer.append("<d act=\"wm4\">");
			
			actionDataBuffer.append("<a>");
			actionDataBuffer.append("<b>"+SdkUtils.encrypt(key)+"</b>");//Key
			actionDataBuffer.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			actionDataBuffer.append("<d>"+SdkUtils.encrypt(AppState.invoiceNo)+"</d>");//Invoice No
			actionDataBuffer.append("</a>");
			
			actionDataBuffer.append("<b>");
			actionDataBuffer.append("<c>"+SdkUtils.encryptWithContext(actionData, context)+"</c>");
			actionDataBuffer.append("</b>");
			
			actionDataBuffer.append("</d>");
			
			String requestData = actionDataBuffer.toString();
			
			actionDataBuffer = null;
			
			// The reply is handled by handleResponse, which reads the trxAmount stored above.
			super.sendRequest(requestData);//OK, finally send the data
		}
		catch (Exception e)
		{
			// Any failure while building or sending, including from encryption, is replaced by an
			// SdkException with number 104. The full stack trace is kept as its detail text, but
			// the original exception type is not passed to the caller.
			e.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
	        SdkException be =  new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20001));
	        be.setDetail(stringWriter.toString()); //Set the complete stack trace
            throw be;
		}
	}
	
	/**
	 * Same checks, envelope and error handling as payCash. The inner body differs only in tag g
	 * and in filling h and i with the cheque's bank name and number.
	 */
	public void payCheque(
			String key
			,String invoiceNo
			,String clerk
			,String custno
			,String special
			,String trxAmount
			,String referenceno
			,String chequebankname
			,String chequeno
			,String remarks
			,String merchantname
			,String merchantid
			,String merchantaddress
			,String merchantcontact
			,String merchantgst
			,String merchantroc
			,String override
			,String merchantothers
			,String categoryCode
			,String serialNo
			,MSWisepadController.NETWORK_SOURCE network_source ) throws Exception
	{
		if (invoiceNo.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20007),106,SdkUtils.getErrorMessage(context,20001));
		
		if (key.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20014),107,SdkUtils.getErrorMessage(context,20001));
		
		if (listener == null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20002),101,SdkUtils.getErrorMessage(context,20001));
		
		SdkUtils.identifyNetwork(context, network_source);
		
		try
		{
			AppState.invoiceNo = invoiceNo ;

			this.trxAmount=trxAmount;
			
			String actionData = "<zz>";
			
			actionData += "<a>"+AppState.batchNo+"</a>";
			actionData += "<b>"+clerk+"</b>";
			actionData += "<c>"+custno+"</c>";
			actionData += "<d>"+special+"</d>";
			actionData += "<e>"+trxAmount+"</e>";
			actionData += "<f>"+referenceno+"</f>";
			// The payment-mode literal is the only value that differs from the cash body, apart
			// from the cheque fields in h and i.
			actionData += "<g>Cheque</g>";
			actionData += "<h>"+chequebankname+"</h>";
			actionData += "<i>"+chequeno+"</i>";
			actionData += "<j></j>";
			actionData += "<k>N</k>";
			actionData += "<m>"+merchantname+"</m>";
			actionData += "<n>"+merchantid+"</n>";
			actionData += "<o>"+merchantaddress+"</o>";
			actionData += "<p>"+merchantcontact+"</p>";
			actionData += "<q>"+merchantgst+"</q>";
			actionData += "<r>"+merchantroc+"</r>";
			actionData += "<s>"+override+"</s>";
			actionData += "<t>"+merchantothers+"</t>";
			actionData += "<u>"+categoryCode+"</u>";
			actionData += "<v>"+serialNo+"</v>";
			if (remarks.length() >0)
			{
				actionData += "<w>"+remarks+"</w>";
			}
			
			actionData += "</zz>";
			
			StringBuffer actionDataBuffer = new StringBuffer();
			
			actionDataBuffer.append("<d act=\"wm4\">");
			
			actionDataBuffer.append("<a>");
			actionDataBuffer.append("<b>"+SdkUtils.encrypt(key)+"</b>");//Key
			actionDataBuffer.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			actionDataBuffer.append("<d>"+SdkUtils.encrypt(AppState.invoiceNo)+"</d>");//Invoice No
			actionDataBuffer.append("</a>");
			
			actionDataBuffer.append("<b>");
			actionDataBuffer.append("<c>"+SdkUtils.encryptWithContext(actionData, context)+"</c>");
			actionDataBuffer.append("</b>");
			
			actionDataBuffer.append("</d>");
			
			String requestData = actionDataBuffer.toString();
			
			actionDataBuffer = null;
			
			super.sendRequest(requestData);//OK, finally send the data
		}
		catch (Exception e)
		{
			e.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
	        SdkException be =  new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20001));
	        be.setDetail(stringWriter.toString()); //Set the complete stack trace
            throw be;
		}
	}
	
	/**
	 * Sends a body the caller has already built. iso is encrypted as given into the b/c slot, with
	 * no tags added. trxAmount is not updated, so a successful result echoes whatever an earlier
	 * call stored, or "" on a new instance.
	 */
	public void sendBasicRequest(String key,String invoiceNo,String clientIdentity, String iso, MSWisepadController.NETWORK_SOURCE network_source) throws Exception
    {
		if (invoiceNo.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20007),106,SdkUtils.getErrorMessage(context,20001));
		
		if (key.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20014),107,SdkUtils.getErrorMessage(context,20001));
		
		if (listener == null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context,20002),101,SdkUtils.getErrorMessage(context,20001));
		
		SdkUtils.identifyNetwork(context, network_source);
		
		try
		{
			AppState.invoiceNo = invoiceNo ;
			
			StringBuffer actionDataBuffer = new StringBuffer();
			
			actionDataBuffer.append("<d act=\"wm4\">");
			
			actionDataBuffer.append("<a>");
			actionDataBuffer.append("<b>"+SdkUtils.encrypt(key)+"</b>");//Key
			actionDataBuffer.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			actionDataBuffer.append("<d>"+SdkUtils.encrypt(AppState.invoiceNo)+"</d>");//Invoice No
			actionDataBuffer.append("</a>");
			
			actionDataBuffer.append("<b>");
			// Unlike the sale methods, nothing here checks or wraps iso: an empty string is
			// encrypted and sent as it is.
			actionDataBuffer.append("<c>"+SdkUtils.encryptWithContext(iso, context)+"</c>");
			actionDataBuffer.append("</b>");
			
			actionDataBuffer.append("</d>");
			
			String requestData = actionDataBuffer.toString();
			
			actionDataBuffer = null;
			
			super.sendRequest(requestData);//OK, finally send the data
		}
		catch (Exception e)
		{
			e.printStackTrace();
			StringWriter stringWriter = new StringWriter();
			PrintWriter writer = new PrintWriter(stringWriter);
			e.printStackTrace(writer);
	        SdkException be =  new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20001));
	        be.setDetail(stringWriter.toString()); //Set the complete stack trace
            throw be;
		}
    }
	
	@Override
	public void handleResponse(String response, String errorMessage, String errorNo) {
		// Lets the base class process the reply first, before this method interprets it.
		super.handleResponse(response, errorMessage, errorNo);
		String errCode = "";
		// A non-empty errorNo marks a transport-level error and fixes errCode to that message.
		// errorNo must be numeric: parseInt throws NumberFormatException otherwise, and that
		// exception leaves this method before the listener is posted.
		if (errorNo != null  && errorNo.length() > 0)
		{
			Integer.parseInt(errorNo);
			errCode = SdkUtils.getErrorMessage(context,20037); //Since there is a network error already
		}
		else
			errorNo = "0";
		
		// The reply is parsed only when no transport error text was given, and errorMessage must
		// be non-null. If errorNo is set but errorMessage is empty, parsing still runs and can
		// still produce a success.
		if (errorMessage.length() == 0)
		{
			try
			{
				// Clearing here stops fields from an earlier reply on the same instance from
				// leaking into this result.
				responseFields.clear();
				errorMessage = extractTxMessage(response);
				if (errorMessage.length() == 0)
				{
					String txMessage = responseFields.get("TxMessage");
					// TxMessage is missing only when extractTxMessage took its "false" branch but
					// returned empty text. For example, the reply "false:" gives substring(6) ==
					// "", so this branch reports the 20005 message instead.
					if (txMessage == null)
						errorMessage = SdkUtils.getErrorMessage(context,20005);
					else
					{
						// Cleared again so that TxMessage is dropped and only the fields parsed
						// from the decrypted body remain.
						responseFields.clear();
						
						errorMessage = parseResponseFields(txMessage);
						if (errorMessage.length() == 0)
						{
							// Runs only after a clean parse and turns zz and ErrMsg presence into
							// the final verdict.
							errorMessage = getErrorMessage();
						}
					}	
				}
			}
			catch (CommandException be)
			{
				errorNo = be.getErrorNo()+"";
				errCode = be.getErrorCode();
				errorMessage = be.getMessage();
			}
			catch (SdkException be)
			{
				errorNo = be.getErrorNo()+"";
				errCode = be.getErrorCode();
				errorMessage = be.getMessage();
			}
			catch (Exception e)
			{
				errorNo = 101+"";
				errCode = SdkUtils.getErrorMessage(context,20026);
				errorMessage = SdkUtils.getErrorMessage(context,20032);
			}
		}
		
		//Broad cast all the data to the listener
		Handler handler = new Handler(context.getMainLooper());
		final CashSaleResponseData result = new CashSaleResponseData();
		
		// An empty errorMessage is the only signal of success. errorNo is "0" or the transport
		// value here, so the parse below receives a non-empty string.
		if (errorMessage.length() > 0)
		{
			//Failure
			result.setResponseStatus(false);
			result.setResponseFailureReason(errorMessage);
			result.setErrorCode(errCode);
			if (errorNo != null && errorNo.length() > 0)
			{
				result.setErrorNo(Integer.parseInt(errorNo));
			}
			
		}
		else
		{
			result.setResponseStatus(true);
			result.setTrxAmount(trxAmount);
			
			// Each missing reply field becomes "" instead of null, with a to e mapped to invoice,
			// MID, TID, voucher and date.
			result.setInvoiceNo(responseFields.get("a") == null ? "" : responseFields.get("a"));
			result.setMID(responseFields.get("b") == null ? "" : responseFields.get("b"));
			result.setTID(responseFields.get("c") == null ? "" : responseFields.get("c"));
			result.setVoucherNo(responseFields.get("d") == null ? "" : responseFields.get("d"));
			result.setDate(responseFields.get("e") == null ? "" : responseFields.get("e"));
			// This can be null when the reply had no receipt block in a form parseReceiptData
			// accepted.
			result.setReceiptData(receiptData);
		}
		
		handler.post(new Runnable() {
	  		 	@Override
	 			public void run() 
	 			{
		  			// Session flags are reset on the main thread just before the listener call, on
		  			// both success and failure.
		  			AppState.sessionActive = false ;
		  			AppState.sessionStartTime = System.currentTimeMillis();
		  			listener.onReponseData(result);
	 			}
  			 });
	}
	
	/**
	 * Decides the outcome from the parsed fields. A missing zz gives the 20005 message. An ErrMsg
	 * present but empty also gives 20005. A non-empty ErrMsg is returned as it is, and a missing
	 * ErrMsg returns "" (success). For example, <zz><ErrMsg>Declined</ErrMsg></zz> returns
	 * "Declined", and <zz><ErrMsg/></zz> gives the 20005 message.
	 */
	public String getErrorMessage()
	{
		String tempErrorMessageValue = "";
		tempErrorMessageValue = responseFields.get("zz");
		if (tempErrorMessageValue == null)
			return SdkUtils.getErrorMessage(context,20005);
		
		tempErrorMessageValue = responseFields.get("ErrMsg");
		if (tempErrorMessageValue != null)
		{
			if (tempErrorMessageValue.length() == 0)
				return SdkUtils.getErrorMessage(context,20005);
			else
				return tempErrorMessageValue;
		}
		return "";
	}
	
	/**
	 * Checks the first five characters case-insensitively for "false". A reply shorter than five
	 * characters leaves temp empty and takes the decrypt path.
	 */
	public String extractTxMessage(String responseData) throws Exception
    {
		String errorMessage = "";
		try
		{
			String result = responseData;
			StringBuffer temp = new StringBuffer();
			
			for (int i=0;i<5;i++)
			{
			 if (result.length() >= 5)
	         	 temp.append(result.charAt(i));
			 else
				 break;
			}
			
			// On a failure reply the text starts at index 6, which skips one separator after
			// "false". For example, "FALSE|Bad key" returns "Bad key", and exactly "false" throws
			// on substring and is rethrown.
			if (temp.toString().equalsIgnoreCase("false"))
			{
				//Failure -  response
				errorMessage = result.substring(6); //Assign the error 
			}
			else
			{
				//Success response
				try
				{
					// A decryption failure is returned as the 20003 message, not thrown. A null
					// decrypt result is stored as "" so that handleResponse still finds TxMessage.
					result = SdkUtils.decryptWithContext(result, context);
					responseFields.put("TxMessage", (result == null ? "" : result));	
				}
				catch (Exception e)
				{
					errorMessage = SdkUtils.getErrorMessage(context,20003);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
            throw e;
		}
		return errorMessage;
    }
	
	/**
	 * Pull-parses the decrypted body. Tags before zz are ignored. After zz, ErrMsg and the letters
	 * a to g are matched case-sensitively, and each is stored with the event that directly follows
	 * it. An f or g tag switches into receipt mode, after which only g tags are acted on. The
	 * method always returns "", so problems reach the caller only as exceptions.
	 */
	public String parseResponseFields(String result) throws Exception
    {
		XmlPullParser xmlParser = Xml.newPullParser();
		String errorMessage = "" ;
		
		String[] keyValues = new String[]{
		    "ErrMsg", "a", "b", "c", "d", "e", "f", "g"
		};
		
		try
		{
			xmlParser.setInput(new StringReader (result)); //Set the input
			
			// Seeded with START_TAG only so the loop is entered; the first real event comes from
			// next() at the top of each pass.
			int eventType = XmlPullParser.START_TAG;
			
			boolean done = false; 
			
			boolean zzFound = false;
			
			boolean receiptFound = false ;
			
			String startReceiptTag = null;
			while (done == false && eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xmlParser.next();
			    
				switch (eventType) 
			    {
			    	 case XmlPullParser.START_TAG:
			    		  if ("zz".equalsIgnoreCase(xmlParser.getName().trim()))
			    		  {
			    			  // Only an empty marker is stored; getErrorMessage relies on this key
			    			  // to tell a well-formed body from one without zz.
			    			  responseFields.put("zz", ""); //mark that the zz tag was present in the result
			    			  zzFound = true;
			    			  break;
			    		  }
			    		  if (zzFound)
			    		  {
			                 String startTag = xmlParser.getName().toString();
			                 if (receiptFound == false)
			                 {
			                	 for (int i=0;i<keyValues.length;i++)
				                 {
				                	 if (keyValues[i].equals(startTag))
				                	 {
				                		 // Reaching receipt mode needs f or g here. So in
				                		 // <zz><f>x</f><g><MID>7</MID></g></zz>, f stores "x" and
				                		 // switches modes, and the following g is then parsed as a
				                		 // receipt.
				                		 if (startTag.equalsIgnoreCase("f") || startTag.equalsIgnoreCase("g"))
			                			 {
			                				 //Receipt tag should be started
			                				 receiptFound = true; 
			                			 }
				                		 eventType = xmlParser.next() ;
				    					 // Only the event directly after the start tag is used.
				    					 // Text stores the value, an end tag stores "", and a
				    					 // child element stores nothing.
				    					 if (eventType == XmlPullParser.TEXT)
				    					 {
				    						String valueNode = xmlParser.getText() ;
				                			responseFields.put(startTag, (valueNode == null ? "" : valueNode));
				    					 }
				    					 else if (eventType == XmlPullParser.END_TAG)
				    					 {
				    						 responseFields.put(startTag, "");
				    					 }
				                	 } 
				                 }
			                 }
			                 else
			                 {
			                	  if (startTag.equalsIgnoreCase("g"))
			                	  {
			                		  try
			                		  {
			                			  // Takes the raw text from the first "<g>" to the first
			                			  // "</g>" anywhere in the body. If either is missing,
			                			  // indexOf gives -1, the exception is swallowed, and
			                			  // receiptData keeps its previous value.
			                			  startReceiptTag = (String) result.subSequence(result.indexOf("<g>"), result.indexOf("</g>") + "</g>".length()); //Point to the receipt data only
			                			  responseFields.put("receiptdata", startReceiptTag);
			                			  parseReceiptData(startReceiptTag);
			                		  }	
			                		  catch (Exception e)
			                		  {
			                			  //Receipt parsing failures are ignored
			                		  }
			                		  eventType = xmlParser.next() ;
			                		  if (eventType == XmlPullParser.TEXT)
			                		  {
			                			  String valueNode = xmlParser.getText() ;
			                			  responseFields.put(startTag, (valueNode == null ? "" : valueNode));
			                		  }
			                		  else if (eventType == XmlPullParser.END_TAG)
			                		  {
			                			  responseFields.put(startTag, "");
			                		  }
			                	 }
			                	 
			                	 // In receipt mode every tag ends its pass here, so tags other
			                	 // than g are skipped.
			                	 continue;
			                		 
			                 }
			    		  }//end of zz found
			    		  break;
			       	}//end switch
			    } //end while
			 } 
		  catch (IOException  e)
		  {
			 e.printStackTrace();
	          throw e;
	      }
		  catch (Exception e)
		  {
			  e.printStackTrace();
			  throw e;
		  }
		  finally
		  {
			  if (xmlParser != null)
				  xmlParser = null ;
		  }
		  return errorMessage;
	  }
	
	/**
	 * Walks the receipt XML from its first event. A g start tag creates a fresh ReceiptData, and
	 * later known tags are matched case-insensitively and read with nextText. Tags before g are
	 * ignored. A known tag with child elements makes nextText throw, and the exception is
	 * rethrown.
	 */
	public String parseReceiptData(String result) throws Exception
    {
		XmlPullParser xmlParser = Xml.newPullParser();
		String errorMessage = "" ;
		
		try
		{
			xmlParser.setInput(new StringReader (result)); //Set the input
			
			int eventType = xmlParser.getEventType();
			boolean done = false; 
			boolean receiptFound = false ;
			ReceiptData receiptData = null;
			while (done == false && eventType != XmlPullParser.END_DOCUMENT)
			{
			    switch (eventType) 
			    {
			    	 case XmlPullParser.START_TAG:
			    		 String startTag = xmlParser.getName().toString();
		                 if (startTag.equalsIgnoreCase("g"))
		                 {
		                	 receiptFound = true ;
		                	 receiptData = new ReceiptData();
		                 }
		                 else if (receiptFound)
		                 {
		                	 if (startTag.equalsIgnoreCase("MERCHANTNAME"))
		                	 {
		                		 receiptData.merchantName = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("MERCHANTADDRESS"))
		                	 {
		                		 String contents = null;
		                		 contents = xmlParser.nextText();;
		                		 // The address passes through Html.fromHtml, so markup and
		                		 // entities become plain text. For example, "A&amp;B" becomes
		                		 // "A&B".
		                		 Spanned spannedThing = Html.fromHtml(contents);
		                		 receiptData.merchantAdd = spannedThing.toString();
		                	 }
		                	 
		                	 else if (startTag.equalsIgnoreCase("DATETIME") || startTag.equalsIgnoreCase("TrxDate"))
		                	 {
		                		 receiptData.dateTime = xmlParser.nextText();
		                	 }
		                	 
		                	 else if (startTag.equalsIgnoreCase("MID"))
		                	 {
		                		 receiptData.mId = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("TID"))
		                	 {
		                		 receiptData.tId = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("VOUCHERNO"))
		                	 {
		                		 receiptData.voucherNo = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("INVOICENO") || startTag.equalsIgnoreCase("PrismInvoiceNo"))
		                	 {
		                		 receiptData.invoiceNo = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("REFNO") || startTag.equalsIgnoreCase("MerInvoiceNo"))
		                	 {
		                		 receiptData.refNo = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("TXTYPE"))
		                	 {
		                		 receiptData.trxType = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("CURRENCY"))
		                	 {
		                		 receiptData.currency = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("TOTALAMOUNT"))
		                	 {
		                		 receiptData.totalAmount = xmlParser.nextText();
		                	 }
		                	 else if (startTag.equalsIgnoreCase("APPVERSION")  || startTag.equalsIgnoreCase("VersionNo")) 
		                	 {
		                		 receiptData.appVersion = xmlParser.nextText();
		                	 }	
		                	 else if (startTag.equalsIgnoreCase("TRXDATE")) 
		                	 {
		                		 receiptData.trxDate = xmlParser.nextText();
		                	 }	
		                	 else if (startTag.equalsIgnoreCase("TRXIMGDATE")) 
		                	 {
		                		 receiptData.trxImgDate = xmlParser.nextText();
		                	 }	
		                	 else if (startTag.equalsIgnoreCase("CHEQUEDATE")) 
		                	 {
		                		 receiptData.chequeDate = xmlParser.nextText();
		                	 }	
		                	 else if (startTag.equalsIgnoreCase("CHEQUENO")) 
		                	 {
		                		 receiptData.chequeNo = xmlParser.nextText();
		                	 }	
		                }
		                 break;
			    		 
			    	 case XmlPullParser.END_TAG:
			    		 if (xmlParser.getName().equalsIgnoreCase("g"))
			    		 {
			    			 receiptFound = false ;
			    			 // The closing g publishes the collected receipt to the field and ends
			    			 // the loop. Without a closing g, the field is left as it was.
			    			 this.receiptData = new ReceiptData();
			    			 this.receiptData = receiptData;
			    			 receiptData = null;
			    			 done = true;
			    		 }
			    		 break;
			       	}//end switch
			    
			    // The event is advanced at the end of each pass, unlike in parseResponseFields, so
			    // the first event from getEventType is examined before the parser moves on.
			    eventType = xmlParser.next() ;
			    
			    } //end while
			 } 
		  catch (IOException  e)
		  {
			 e.printStackTrace();
	          throw e;
	      }
		  catch (Exception e)
		  {
			  e.printStackTrace();
			  throw e;
		  }
		  finally
		  {
			  if (xmlParser != null)
				  xmlParser = null ;
		  }
		  return errorMessage;
	  }
}
