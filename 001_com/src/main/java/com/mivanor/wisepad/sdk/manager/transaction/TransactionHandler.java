/*
 * Runs a void, refund or pre-authorisation request against the payment server and reports the
 * outcome to a caller-supplied listener. startTransaction checks and stores the request fields,
 * then sends an OTP request through OtpManager. OtpResponseHandler either builds and sends the
 * encrypted transaction request or reports the OTP failure. handleResponse, the NetworkClient
 * override, decrypts the reply, flattens the tags of its zz element into responseValues and, for
 * pre-auths, into a ReceiptData. Every outcome is posted to the main looper, where the static
 * AppState session fields are reset before the listener gets a VoidTransactionResponseData.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.Logger;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * The request fields, responseValues and receiptData are per-instance state shared by the OTP
 * callback, sendRequest and handleResponse. A second startTransaction before the first finishes
 * overwrites the values the first one still reads.
 */
public class TransactionHandler extends NetworkClient {
	
	public boolean enabled = true;
	public String message = "";
	AppState transactionData = null;
	/**
	 * The caller's listener. Every final result goes to it, success or failure, on the main
	 * thread.
	 */
	private MSWisepadControllerResponseListener responseListener = null;
    /**
     * Set only by parseReceipt when a pre-auth reply holds a complete mt2 block. handleResponse
     * clears it before each decode.
     */
    public  ReceiptData receiptData = null;
	private Context context = null;
	
	/**
	 * Flat map from tag name to text, filled by decodeMessage (key TxMessage) and by the two reply
	 * parsers. Lookups are case-sensitive, even though the parsers compare tag names
	 * case-insensitively.
	 */
	private HashMap<String, String> responseValues = new HashMap<String, String>();
	
	/**
	 * Chooses the act code of the request, which reply parser runs, which error text postFailure
	 * uses, and whether j carries originalRef or description.
	 */
	public static enum TransactionType{
		TRX_VOID, TRX_REFUND, TRX_PREAUTH;
	}
	private TransactionType trxType;
	
	String terminalId, orderId, amount, currency, merchantRef, authCode, cardHolder, originalRef, description;
	
	/**
	 * A null listener is accepted here. startTransaction rejects it before any network call.
	 */
	public TransactionHandler(Context context, MSWisepadControllerResponseListener responseListener){
		super(context);
		this.context = context;
		this.responseListener = responseListener;
	}

	/**
	 * Checks run in this order: empty orderId, then empty terminalId, then missing listener. Each
	 * throws a ProtocolException synchronously, and a null orderId or terminalId throws
	 * NullPointerException instead. After that, failures reach the listener asynchronously rather
	 * than as exceptions. token is used only for the OTP request.
	 */
	public void startTransaction(String terminalId, String orderId, String amount, String currency, String merchantRef, String authCode, String cardHolder, String originalRef, String description, String token, MSWisepadController.NETWORK_SOURCE source, TransactionType trxType) throws Exception {
		
		if(orderId.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		
		if(terminalId.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}
		
		if(this.responseListener == null){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		// Kept on the instance because sendRequest runs later from the OTP callback and reads
		// these fields rather than parameters.
		this.terminalId = terminalId;
		this.orderId = orderId;
		this.amount = amount;
		this.currency = currency;
		this.merchantRef = merchantRef;
		this.authCode = authCode;
		this.cardHolder = cardHolder;
		this.originalRef = originalRef;
		this.description = description;
		this.trxType = trxType;
		
		SdkUtils.identifyNetwork(context, source);
		// Shared static state. sendRequest encrypts AppState.invoiceNo into the request header, so
		// this must be set before the OTP reply can arrive.
		AppState.invoiceNo = orderId;
		// This local shadows the field. OtpManager reports to the inner handler, while the handler
		// itself still delivers to the caller's listener field.
		MSWisepadControllerResponseListener responseListener = new OtpResponseHandler();

		// The transaction request is only sent once this first request succeeds
		OtpManager packetSender = new OtpManager(context, responseListener);
		
		// A synchronous failure while sending the OTP request is turned into the type-specific
		// failure callback.
		try {
			packetSender.sendOtpRequest(terminalId, token);
		} catch (Exception ex) {
			Logger.log("com.mivanor.wisepad.sdk", ex, true, true);
			postFailure();
		}
	}
	
	/**
	 * Receives the OTP result. Its responseListener references resolve to the outer field, meaning
	 * the caller's listener, not the OtpResponseHandler instance.
	 */
	class OtpResponseHandler implements MSWisepadControllerResponseListener{

		@Override
		public void onReponseData(MSDataStore data) {
			
			// Assumes OtpManager always delivers OTPResponseData. Any other MSDataStore subtype
			// would throw ClassCastException here.
			OTPResponseData otpData = (OTPResponseData)data;
					
			Handler mainThread = new Handler(context.getMainLooper());
			
			// On success the transaction request is built and sent on whatever thread delivered
			// this callback. Only failures are handed to the main looper here.
			if(otpData.getResponseStatus()){
				sendRequest();
			}else{
				final VoidTransactionResponseData voidResponseData = new VoidTransactionResponseData();
				voidResponseData.setResponseStatus(false);
				voidResponseData.setResponseFailureReason(otpData.getResponseFailureReason());
				// The OTP failure reason is passed through unchanged, so the caller sees the OTP
				// error rather than a transaction-specific one.
				mainThread.post(new Runnable() {
					
					@Override
					public void run() {
						// Every final callback resets the session flag and stamps the time just
						// before notifying the listener, so the listener already sees the updated
						// AppState.
						AppState.sessionActive = false;
						AppState.sessionStartTime = System.currentTimeMillis();
						responseListener.onReponseData(voidResponseData);	
					}
				});
			}
		}
		
	}
	
	/**
	 * Builds an inner zz payload, encrypts it with encryptWithContext, and wraps it in an outer d
	 * element. That element carries an act code, selected by trxType, plus an encrypted header.
	 * The result goes to the inherited sendRequest(String).
	 */
	private void sendRequest(){
		
		// a carries the static AppState.batchNo as it stands when the OTP succeeds. Field values
		// are concatenated as plain text, so a null field becomes the text null.
		String str2 = "", str1 = "<zz><a>" + AppState.batchNo + "</a>";
		
		str1 += "<b>" + amount + "</b>";
		str1 += "<c>" + currency + "</c>";
		str1 += "<d>" + merchantRef + "</d>";
		str1 += "<e>" + authCode + "</e>";
		str1 += "<f>" + cardHolder + "</f>";
		// g, h and i are fixed literals sent with every request.
		str1 += "<g>none</g>";
		str1 += "<h>none</h>";
		str1 += "<i>1234567</i>";
		
		try{
			// For PREAUTH and REFUND, j always holds originalRef. For VOID, j holds description
			// and is left out when description is empty. A null description throws inside the try
			// and ends in postFailure.
			if(trxType == TransactionType.TRX_PREAUTH || trxType == TransactionType.TRX_REFUND){
				str1 += "<j>" + originalRef + "</j>";
		  	}else{
		  		if(description.length() > 0){
		  			str1 += "<j>" + description + "</j>";
		  		}
		  	}
			
			str1 += "</zz>";
			
			// The outer envelope is built separately so that only the inner payload goes through
			// encryptWithContext. Each header value is encrypted on its own.
			StringBuffer sb = new StringBuffer();
			
			// Only these three types add the opening d and a elements.
			if(trxType == TransactionType.TRX_VOID){
				sb.append("<d act=\"wm147\"><a>");
			}else if(trxType == TransactionType.TRX_PREAUTH){
				sb.append("<d act=\"wm57\"><a>"); 
			}else if(trxType == TransactionType.TRX_REFUND){
				sb.append("<d act=\"wm60\"><a>");
			}
				
				// Header fields: terminal id, SDK version from AppPreferences, and the invoice
				// number set in startTransaction.
				sb.append("<b>" + SdkUtils.encrypt(terminalId) + "</b>");
				sb.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
				sb.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
				
			sb.append("</a>");
			
			// The whole inner zz payload becomes one encrypted text value inside b/c.
			sb.append("<b><c>" + SdkUtils.encryptWithContext(str1, context) + "</c></b>");
			sb.append("</d>");
			
			str2 = sb.toString();
			
			// Calls the NetworkClient overload, not this method. Any exception, including one from
			// the encryption helpers above, lands in the catch below and ends in postFailure.
			sendRequest(str2);
			
		}catch(Exception ex){
			Logger.log("com.mivanor.wisepad.sdk", ex, true, true);
			postFailure();
		}
	}

	/**
	 * Sends the generic failure text for the current trxType to the listener on the main thread.
	 * If trxType is null, the failure reason is an empty string.
	 */
	private void postFailure(){
		String strError = "";
		if(trxType == TransactionType.TRX_VOID){
			strError = SdkUtils.getErrorMessage(context, 20023);
		}else if(trxType == TransactionType.TRX_PREAUTH){
			strError = SdkUtils.getErrorMessage(context, 20024);
		}else if(trxType == TransactionType.TRX_REFUND){
			strError = SdkUtils.getErrorMessage(context, 20025);
		}
		final VoidTransactionResponseData voidResponseData = new VoidTransactionResponseData();
		voidResponseData.setResponseStatus(false);
		voidResponseData.setResponseFailureReason(strError);
		// Posted rather than called directly, because both callers can run off the main thread.
		new Handler(context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(voidResponseData);
			}
		});
	}
	
	@Override
	public void handleResponse(String response, String message, String status) {
		
		String strError = message;
		
		if(strError.length() == 0){
			try {
				// Clearing here keeps values and a receipt from an earlier reply on this instance
				// from leaking into the result.
				responseValues.clear();
				this.receiptData = null;
				// Returns a non-empty error for a reply that starts with false or fails to
				// decrypt. Otherwise it stores the plaintext under TxMessage.
				strError = decodeMessage(response);
						
				if (strError.length() == 0) {
				
						// TxMessage is missing only if decodeMessage took neither branch, which it
						// does not on normal return. The null check guards the map lookup.
						String decMessage = responseValues.get("TxMessage");
				
						if (decMessage == null) {
						
							strError = SdkUtils.getErrorMessage(context, 20005);
						} else {
						
							// Drops the TxMessage entry so that only tags from the decrypted XML
							// remain for getErrorMessage and the field reads below.
							responseValues.clear();
							// Pre-auth replies go through parsePreauthResponse, which can also
							// fill receiptData. Void and refund share one parser.
							if(this.trxType == TransactionType.TRX_PREAUTH){
								strError = parsePreauthResponse(decMessage);
							}else{
								strError = parseVoidRefundResponse(decMessage);
							}
							
							if (strError.length() == 0) {
							
									// Parsers return empty unless they throw, so the status
									// actually comes from the parsed zz, ErrMsg, a and c values.
									strError = getErrorMessage();
							}
						}
				}
				
			} catch (Exception ex) {
		
				// Any exception from decoding or parsing, including XmlPullParserException or a
				// short false reply, becomes the generic failure text for the transaction type.
				if(this.trxType == TransactionType.TRX_VOID){
					strError = SdkUtils.getErrorMessage(context, 20023);
				}else if(this.trxType == TransactionType.TRX_PREAUTH){
					strError = SdkUtils.getErrorMessage(context, 20024);
				}else if(this.trxType == TransactionType.TRX_REFUND){
					strError = SdkUtils.getErrorMessage(context, 20025);
				}
			}
		}
		
		Handler mainThread = new Handler(this.context.getMainLooper());
		VoidTransactionResponseData voidResponseData = new VoidTransactionResponseData();
		// A failure carries only the reason. Field values are copied only on approval.
		if (strError.length() > 0){
			voidResponseData.setResponseStatus(false);
			voidResponseData.setResponseFailureReason(strError);
		}else{
			voidResponseData.setResponseStatus(true);
			voidResponseData.setResponseSuccessMessage("Approved");
			// For a pre-auth, h from the reply becomes the card type. A missing tag becomes an
			// empty string rather than null.
			if(this.trxType == TransactionType.TRX_PREAUTH){
				
				String strValue = "";
				strValue = responseValues.get("h");
				strValue = strValue == null ? "" : strValue;
				voidResponseData.setCardType(strValue);
				
			}else{
				// For void and refund, g is read as the transaction date and i as the card type,
				// both defaulting to empty.
				String strValue = "";
				strValue = responseValues.get("g");
				strValue = strValue == null ? "" : strValue;
				voidResponseData.setTrxDate(strValue);
				
				strValue = "";
				strValue = responseValues.get("i");
				strValue = strValue == null ? "" : strValue;
				voidResponseData.setCardType(strValue);	
			
			}
			
			// receiptData is kept on the instance and is set only by parseReceipt on the pre-auth
			// path. It is cleared before each reply is decoded.
			if(this.receiptData != null){
				voidResponseData.setReceiptData(this.receiptData);
			}
			
		}
						
		// Delivery always happens on the main looper, whatever thread handleResponse ran on.
		mainThread.post(new Runnable() {
					
			@Override
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(voidResponseData);	
			}
		});
		
	}
	
	/**
	 * Returns empty for success and otherwise the text to report. With no zz tag, or with an empty
	 * ErrMsg, the generic 20005 text is returned. A non-empty ErrMsg wins over everything else.
	 * Otherwise a decides: missing or empty gives generic, false (any case) gives c or generic if
	 * c is empty, and any other value such as true gives success. Example: a=false, c=Declined
	 * returns Declined.
	 */
	public String getErrorMessage(){
		
		String zzTag = responseValues.get("zz");
		
		if(zzTag == null){
			return SdkUtils.getErrorMessage(context, 20005);
		}
		
		String errorMessage = responseValues.get("ErrMsg");
		
		if(errorMessage != null){
			if(errorMessage.length() == 0){
				return SdkUtils.getErrorMessage(context, 20005);
			}else{
				return errorMessage;
			}
		}else{
			
			String success = responseValues.get("a");
			
			if(success == null || success.length() == 0){
				return SdkUtils.getErrorMessage(context, 20005);
			}else{
				
				String strStatus = responseValues.get("c");
				
				if(success.equalsIgnoreCase("false")){
					if(strStatus == null || strStatus.length() == 0){
						return SdkUtils.getErrorMessage(context, 20005);
					}else{
						return strStatus;
					}
				}else{
					return "";
				}
			}
			
		}
		
	}
	
	/**
	 * Either extracts a plain error text or decrypts the reply into responseValues under
	 * TxMessage. Returns the error text, or empty on success, and rethrows unexpected exceptions
	 * such as a null message.
	 */
	public String decodeMessage(String message) throws Exception{
		
		String errorMessage  = "";
		String strMessage = message;
		
		try{

			    // A response starting with "false" carries a plain error text
			    StringBuffer sb = new StringBuffer();
			    // Copies the first five characters only when the reply has at least five. A
			    // shorter reply leaves sb empty and goes straight to decryption.
			    for (int i = 0; i < 5; ++i) {
			      if (strMessage.length() < 5)
			        break; 
			      sb.append(strMessage.charAt(i));
			    } 
			    // Example: false|Card expired gives Card expired, because substring(6) skips the
			    // five letters and one separator character. A reply of exactly false throws
			    // StringIndexOutOfBoundsException, which is rethrown.
			    if (sb.toString().equalsIgnoreCase("false")) {
			      errorMessage = strMessage.substring(6);
			    } else {
			      try {
			        // A decryption exception is turned into the 20003 error text instead of
			        // propagating. A null plaintext is stored as empty.
			        String str = SdkUtils.decryptWithContext(strMessage, this.context);
			        this.responseValues.put("TxMessage", (str == null) ? "" : str);
			      } catch (Exception ex) {
			        errorMessage = SdkUtils.getErrorMessage(this.context, 20003);
			      } 
			    } 
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		
		return errorMessage;
	}
	
	/**
	 * Flattens the direct children of the first zz element into responseValues as tag-to-text
	 * pairs, and records zz itself so getErrorMessage can tell the element was present. It returns
	 * empty and reports malformed XML only by throwing.
	 */
	public String parseVoidRefundResponse(String message) throws Exception {
	    XmlPullParser parser = Xml.newPullParser();
	    String errorMessage = "";
	    int nTagLevel = 0;
	    boolean isHeaderParsed = false;
	    try {
	      parser.setInput(new StringReader(message));
	      boolean bDone = false;
	      // Seeded with START_TAG only so the loop condition passes before the first
	      // parser.next().
	      int eventType = XmlPullParser.START_TAG;
	      while (!bDone && eventType != XmlPullParser.END_DOCUMENT) {
	        eventType = parser.next();
	        switch (eventType) {
	          case XmlPullParser.START_TAG: {
	            String tagName = parser.getName().toString();
	            // Store the value of every direct child of the outer zz element
	            if (nTagLevel == 1 && !isHeaderParsed) {
	              // This next() consumes the child's text or end tag, so the switch never sees it.
	              // A child whose first content is another element stores nothing, and that inner
	              // start tag is skipped unexamined.
	              eventType = parser.next();
	              if (eventType == XmlPullParser.TEXT) {
	                String value = parser.getText();
	                value = (value == null) ? "" : value;
	                this.responseValues.put(tagName, value);
	              } else if (eventType == XmlPullParser.END_TAG) {
	                this.responseValues.put(tagName, "");
	              }
	            } 
	            // Counts nested zz elements so that only their matching end tags decrement the
	            // level. Their own children sit at level 2 or deeper and are ignored.
	            if (nTagLevel > 0 && tagName.trim().equalsIgnoreCase("zz")) {
	              ++nTagLevel;
	              break;
	            } 
	            // Only the first top-level zz starts collection. Tags before it stay at level 0
	            // and are not stored.
	            if (nTagLevel == 0 && tagName.trim().equalsIgnoreCase("zz")) {
	              ++nTagLevel;
	              this.responseValues.put("zz", "");
	            } 
	            break;
	          }
	          case XmlPullParser.END_TAG: {
	            String tagName = parser.getName().toString();
	            // Setting -1 once the outer zz closes means later tags in the document never match
	            // level 1 and are never stored.
	            if (nTagLevel == 1 && tagName.trim().equalsIgnoreCase("zz"))
	              nTagLevel = -1; 
	            if (nTagLevel > 1 && tagName.trim().equalsIgnoreCase("zz"))
	              --nTagLevel; 
	            break;
	          }
	        } 
	      } 
	    } catch (IOException e) {
	      e.printStackTrace();
	      throw e;
	    } catch (Exception e) {
	      e.printStackTrace();
	      throw e;
	    }
	    return errorMessage;
	  }
	
  /**
   * Same level tracking as parseVoidRefundResponse, with one change. Every direct child is stored
   * until the first f or g child. After that, only g and h are read, and the text of a later g is
   * also parsed as receipt XML.
   */
  public String parsePreauthResponse(String message) throws Exception {
    XmlPullParser parser = Xml.newPullParser();
    String errorMessage = "";
    int nTagLevel = 0;
    boolean isHeaderParsed = false;
    int nAppfieldParsed = 0;
    try {
      parser.setInput(new StringReader(message));
      boolean bDone = false;
      int eventType = XmlPullParser.START_TAG;
      while (!bDone && eventType != XmlPullParser.END_DOCUMENT) {
        eventType = parser.next();
        switch (eventType) {
          case XmlPullParser.START_TAG: {
            String tagName = parser.getName().toString();
            if (nTagLevel == 1 && !isHeaderParsed) {
              // Once f or g has been seen, only g (the receipt) and h are read
              if (nAppfieldParsed == 0) {
                // The f or g child that sets the flag is stored as plain text in this branch, so a
                // g that comes first is not passed to parseReceipt. Only a g after f, or a second
                // g, produces a receipt.
                if (tagName.equalsIgnoreCase("f") || tagName
                  .equalsIgnoreCase("g"))
                  nAppfieldParsed = 1; 
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                  String value = parser.getText();
                  value = (value == null) ? "" : value;
                  this.responseValues.put(tagName, value);
                } else if (eventType == XmlPullParser.END_TAG) {
                  this.responseValues.put(tagName, "");
                } 
              } else if (tagName.equalsIgnoreCase("g")) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                  String value = parser.getText();
                  this.responseValues.put(tagName, (value == null) ? "" : value);
                  // An exception from receipt parsing propagates out of this method, and
                  // handleResponse then reports the whole reply as a failure.
                  parseReceipt(value);
                } else if (eventType == XmlPullParser.END_TAG) {
                  this.responseValues.put(tagName, "");
                } 
              } else if (tagName.equalsIgnoreCase("h")) {
                eventType = parser.next();
                if (eventType == XmlPullParser.TEXT) {
                  String value = parser.getText();
                  value = (value == null) ? "" : value;
                  this.responseValues.put(tagName, value);
                } else if (eventType == XmlPullParser.END_TAG) {
                  this.responseValues.put(tagName, "");
                } 
              } 
            } 
            if (nTagLevel > 0 && tagName.trim().equalsIgnoreCase("zz")) {
              ++nTagLevel;
              break;
            } 
            if (nTagLevel == 0 && tagName.trim().equalsIgnoreCase("zz")) {
              ++nTagLevel;
              this.responseValues.put("zz", "");
            } 
            break;
          }
          case XmlPullParser.END_TAG: {
            String tagName = parser.getName().toString();
            if (nTagLevel == 1 && tagName.trim().equalsIgnoreCase("zz"))
              nTagLevel = -1; 
            if (nTagLevel > 1 && tagName.trim().equalsIgnoreCase("zz"))
              --nTagLevel; 
            break;
          }
        } 
      } 
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    }
    return errorMessage;
  }
  
  /**
   * Parses the receipt XML carried in the g value. Known tags inside an mt2 element fill a new
   * ReceiptData, which is published to this.receiptData only when mt2 closes. If mt2 never closes,
   * the field keeps the null set by handleResponse.
   */
  public String parseReceipt(String message) throws Exception {

    XmlPullParser parser = Xml.newPullParser();
    String errorMessage = "";

    try {

        AppState transactionData = this.transactionData;

        parser.setInput(new StringReader(message));
        boolean bDone = false;

        boolean startTag = false;

        ReceiptData receiptData = null;

        // Loop until the closing mt2 tag or the end of the document
        for (int eventType = parser.getEventType(); !bDone && eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {

            switch (eventType) {

                case XmlPullParser.START_TAG:

                    String strTag = parser.getName().toString();

                    // Each mt2 start replaces any partial receipt. Tags seen before the first mt2
                    // are ignored because startTag is still false.
                    if (strTag.equalsIgnoreCase("mt2")) {
                        startTag = true;
                        receiptData = new ReceiptData();
                        break;
                    }

                    if (startTag) {

                        if (strTag.equalsIgnoreCase("BANKNAME")) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag. An element with child elements makes nextText throw, which
                            // fails the whole reply.
                            receiptData.bankName = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("MERCHANTNAME")) {
                            receiptData.merchantName = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("MERCHANTADDRESS")) {
                            // Html.fromHtml turns markup and entities in the address, such as <br>
                            // or &amp;, into plain text.
                            receiptData.merchantAdd = Html.fromHtml(
                                    parser.nextText()).toString();
                            break;
                        } else if (strTag.equalsIgnoreCase("DATETIME")
                                || strTag.equalsIgnoreCase("TrxDate")) {
                            receiptData.dateTime = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("MID")) {
                            receiptData.mId = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TID")) {
                            receiptData.tId = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("BATCHNO")) {
                            receiptData.batchNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("INVOICENO")
                                || strTag.equalsIgnoreCase("PrismInvoiceNo")) {
                            receiptData.invoiceNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("REFNO")
                                || strTag.equalsIgnoreCase("MerInvoiceNo")) {
                            receiptData.refNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("SALETYPE")) {
                            receiptData.saleType = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CARDNO")) {
                            receiptData.cardNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TXTYPE")) {
                            receiptData.trxType = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CARDTYPE")) {
                            receiptData.cardType = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("EXPDT")
                                || strTag.equalsIgnoreCase("CardExpDt")) {
                            receiptData.expDate = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("EMVSIGEXPDT")) {
                            receiptData.emvSigExpDate = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CARDHOLDERNAME")) {
                            receiptData.cardHolderName = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CURRENCY")) {
                            receiptData.currency = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CASHAMOUNT")) {
                            receiptData.cashAmount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("BASEAMOUNT")) {
                            receiptData.baseAmount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TIPAMOUNT")) {
                            receiptData.tipAmount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TOTALAMOUNT")) {
                            receiptData.totalAmount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("AUTHCODE")) {
                            receiptData.authCode = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("RRNO")) {
                            receiptData.rrNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CERTIF")) {
                            receiptData.certif = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
                            receiptData.appId = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("APPLICATIONNAME")) {
                            receiptData.appName = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TVR")) {
                            receiptData.tvr = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("TSI")) {
                            receiptData.tsi = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("APPVERSION")
                                || strTag.equalsIgnoreCase("VersionNo")) {
                            receiptData.appVersion = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("ISPINVERIFIED")) {
                            receiptData.isPinVarifed = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("STAN")) {
                            receiptData.stan = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("CardIssuuer")) {
                            receiptData.cardIssuer = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("EMI_PM_Amount")) {
                            receiptData.emiPerMonthAmount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("Total_Pay_Amount")) {
                            receiptData.total_Pay_Amount = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("NoOfEMI")) {
                            receiptData.noOfEmi = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("ApplInttRate")) {
                            receiptData.interestRate = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("BillNo")) {
                            receiptData.billNo = parser.nextText();
                            break;
                        } else if (strTag.equalsIgnoreCase("FirstDigitsOfCard")) {
                            // Unknown tags inside mt2 fall through without reading their text, so
                            // their content is skipped as ordinary events.
                            receiptData.firstDigitsOfCard = parser.nextText();
                        }

                    }

                    break;

                case XmlPullParser.TEXT:
                    break;

                case XmlPullParser.COMMENT:
                    break;
                case XmlPullParser.END_TAG:
                    strTag = parser.getName().toString();

                    // Publishing only at the closing mt2 and setting bDone means a second mt2
                    // block later in the text is never read.
                    if (strTag.equalsIgnoreCase("mt2")) {
                        this.receiptData = new ReceiptData();
                        this.receiptData = receiptData;
                        receiptData = null;
                        bDone = true;
                        startTag = true;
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
    }

    return errorMessage;
}

}
