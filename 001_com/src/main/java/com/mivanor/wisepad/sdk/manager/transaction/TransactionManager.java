/*
 * Sends void, pre-auth or refund requests for an invoice and turns the server's reply into a
 * TransactionDetailsResponseData. The two send methods check their inputs, record the transaction
 * type, build an XML request with encrypted header values and an encrypted card-data record, and
 * call the inherited sendRequest. The reply comes back through handleResponse, which uses
 * decryptMessage to put the decrypted text into responseFields under "TxMessage". It then clears
 * the map and lets parseXmlResponse refill it with the children of the "zz" element.
 * resolveErrorMessage reads those fields to decide success, and the result is posted to the main
 * looper for the listener.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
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

public class TransactionManager extends NetworkClient{
	public boolean autoRetry = true;
	public boolean secureMode = false;
	public boolean offlineMode = false;
	
	/**
	 * Chooses both the action code of the request and the error code used when reply handling
	 * throws.
	 */
	public static enum TransactionType{
		TRX_VOID,
		TRX_REFUND,
		TRX_PREAUTH
	}
	
	/**
	 * Set by each send call and read later by handleResponse, so it describes the most recent
	 * request.
	 */
	private TransactionType transactionType;

	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;
	/**
	 * Shared by the decryption and parse steps. It holds "TxMessage" first, and after clearing it
	 * holds "zz", "ErrMsg" and the single-letter result fields.
	 */
	private HashMap<String,String> responseFields = new HashMap<String,String>();

	public TransactionManager(Context context,
                              MSWisepadControllerResponseListener transactionResponse) {
		super(context);
		this.context = context;
		this.responseListener = transactionResponse;
	}

	/**
	 * Same as sendTransaction except for one case: a void in SDK deployment mode sends action
	 * "wm17" here instead of "wm146".
	 */
	public void sendTransactionLegacy(final String operatorName, String invoiceNumber, String pin, String cardNumber, String amount, String emi, MSWisepadController.NETWORK_SOURCE networkSource, final TransactionType transactionType) throws Exception{
		// Checks run in this order: invoice (106), operator (107), then listener (101). These
		// ProtocolExceptions are thrown before the try block, so they are not wrapped.
		if(invoiceNumber.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		if(operatorName.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		if(this.responseListener==null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		this.transactionType = transactionType;

		SdkUtils.identifyNetwork(context, networkSource);

		try {
			AppState.invoiceNo = invoiceNumber;
			// Inner record of batch number, amount, card number and pin; the "e" element is added
			// only when emi is non-null and non-empty.
			String dataD = "<zz>" + "<a>" + AppState.batchNo + "</a>";
			dataD = dataD + "<b>" + amount + "</b>";
			dataD = dataD + "<c>" + cardNumber + "</c>";
			dataD = dataD + "<d>" + pin + "</d>";
			if(emi!=null && emi.length() > 0) {
				dataD+= "<e>"+emi+"</e>";
			}
			dataD = dataD + "</zz>";
		


			StringBuffer postMessage = new StringBuffer();
			if(transactionType == TransactionType.TRX_VOID){
				// For a void, the action depends on the deployment mode and then on the brand
				// type; the other two types each have a fixed action.
				if(AppState.deploymentMode==AppState.DeploymentMode.SDK){
					postMessage.append("<d act=\"wm17\"><a>");
				}else{
					if(AppState.brandType==AppState.BrandType.MSWIPE){
						postMessage.append("<d act=\"wm146\"><a>");
					}else{
						postMessage.append("<d act=\"wm17\"><a>");
					}
				}
			} else if(transactionType == TransactionType.TRX_PREAUTH){
				postMessage.append("<d act=\"wm56\"><a>");
			} else if(transactionType == TransactionType.TRX_REFUND){
				postMessage.append("<d act=\"wm59\"><a>");
			}
			
			postMessage.append("<b>" + SdkUtils.encrypt(operatorName) + "</b>");
			// app version
			postMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			// invoice no
			postMessage.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
			postMessage.append("</a>");
			// Only the inner record is encrypted with the context; the header values are each
			// encrypted with encrypt.
			postMessage.append("<b><c>" + SdkUtils.encryptWithContext(dataD, context) + "</c></b>");

			postMessage.append("</d>");
			String transactionString = postMessage.toString();

			sendRequest(transactionString);

		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			// Any failure while building or sending is thrown as an SdkException with code 104,
			// with the stack trace text attached as detail.
			SdkException sdkException = new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20001));
			sdkException.setDetail(sw.toString());
			throw sdkException;
		}
	}

	/**
	 * Validates the inputs, records the transaction type, picks the network, then builds and sends
	 * the request. The reply arrives later through handleResponse.
	 */
	public void sendTransaction(final String operatorName, String invoiceNumber, String pin, String cardNumber, String amount, String emi, MSWisepadController.NETWORK_SOURCE networkSource, final TransactionType transactionType) throws Exception{
		if(invoiceNumber.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		if(operatorName.length() == 0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		if(this.responseListener==null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		this.transactionType = transactionType;
		
		SdkUtils.identifyNetwork(context, networkSource);
		
		try {
			AppState.invoiceNo = invoiceNumber;
			String dataD = "<zz>" + "<a>" + AppState.batchNo + "</a>";
			dataD = dataD + "<b>" + amount + "</b>";
			dataD = dataD + "<c>" + cardNumber + "</c>";
			dataD = dataD + "<d>" + pin + "</d>";
			if(emi!=null && emi.length() > 0) {
				dataD+= "<e>"+emi+"</e>";
			}
			dataD = dataD + "</zz>";
			
			
			
			StringBuffer postMessage = new StringBuffer();
			if(transactionType == TransactionType.TRX_VOID){
				// In SDK deployment mode a void always uses "wm146"; outside it, the brand type
				// decides between "wm146" and "wm17".
				if(AppState.deploymentMode==AppState.DeploymentMode.SDK){
					postMessage.append("<d act=\"wm146\"><a>");
				}else{
					if(AppState.brandType==AppState.BrandType.MSWIPE){
						postMessage.append("<d act=\"wm146\"><a>");
					}else{
						postMessage.append("<d act=\"wm17\"><a>");
					}
				}
			} else if(transactionType == TransactionType.TRX_PREAUTH){
				postMessage.append("<d act=\"wm56\"><a>");
			} else if(transactionType == TransactionType.TRX_REFUND){
				postMessage.append("<d act=\"wm59\"><a>");
			}
			
			postMessage.append("<b>" + SdkUtils.encrypt(operatorName) + "</b>");
			// app version
			postMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			// invoice no
			postMessage.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
			postMessage.append("</a>");
			postMessage.append("<b><c>" + SdkUtils.encryptWithContext(dataD, context) + "</c></b>");
			
			postMessage.append("</d>");
			String transactionString = postMessage.toString();
			
			sendRequest(transactionString);
			
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			SdkException sdkException = new SdkException(SdkUtils.getErrorMessage(context,20004),104,SdkUtils.getErrorMessage(context,20001));
			sdkException.setDetail(sw.toString());
			throw sdkException;
		}
	}



	@Override
	public void handleResponse(String transactionResponse, String errorMessage, String errorTrace) {
		// A non-empty network error skips parsing. Otherwise the first non-empty message from the
		// decrypt, lookup, parse and resolve steps becomes the result.
		if (errorMessage.length() == 0) {// success
			try {
				responseFields.clear();
				errorMessage = decryptMessage(transactionResponse);
				if((errorMessage).length() == 0){
					transactionResponse = responseFields.get("TxMessage");
					if(transactionResponse == null){
						errorMessage = SdkUtils.getErrorMessage(context,20005);
					} else {
						responseFields.clear();
						// The parse always returns "", so resolveErrorMessage decides the outcome
						// from the collected fields.
						errorMessage = parseXmlResponse(transactionResponse);
						if((errorMessage).length() == 0){
							errorMessage = resolveErrorMessage();
						}
					}
				}
			} catch (Exception e) {
				// When any reply-handling step throws, it is reported with an error code chosen by
				// the last transaction type sent: 20023, 20024 or 20025.
				if(transactionType==TransactionType.TRX_VOID){
					errorMessage = SdkUtils.getErrorMessage(context,20023);
				} else if(transactionType==TransactionType.TRX_PREAUTH){
					errorMessage = SdkUtils.getErrorMessage(context,20024);
				} else if(transactionType==TransactionType.TRX_REFUND){
					errorMessage = SdkUtils.getErrorMessage(context,20025);
				}
			}
		}

		// The response object is built on this thread; the listener is called on the main thread
		// after the session flags are reset.
		Handler handler = new Handler(context.getMainLooper());

		final TransactionDetailsResponseData tr_details_resp;
		final String finalErrorMessage = errorMessage;/** for thread ***/

		tr_details_resp = new TransactionDetailsResponseData();

		if ((finalErrorMessage).length() > 0) {
			tr_details_resp.setResponseStatus(false);
			tr_details_resp.setResponseFailureReason(finalErrorMessage);
		} else {
			tr_details_resp.setResponseStatus(true);

			// Maps reply children a, b, c, f, g, h and i to the response fields, using "" for any
			// child that is missing.
			tr_details_resp.setTrxDate(responseFields.get("a")==null?"":responseFields.get("a"));
			tr_details_resp.setCardLastFourDigits(responseFields.get("b")==null?"":responseFields.get("b"));
			tr_details_resp.setTrxAmount(responseFields.get("c")==null?"":responseFields.get("c"));
			tr_details_resp.setStanNo(responseFields.get("f")==null?"":responseFields.get("f"));
			tr_details_resp.setVoucherNo(responseFields.get("g")==null?"":responseFields.get("g"));
			tr_details_resp.setAuthNo(responseFields.get("h")==null?"":responseFields.get("h"));
			tr_details_resp.setRRNo(responseFields.get("i")==null?"":responseFields.get("i"));
		}
		handler.post(new Runnable() {

			@Override
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(tr_details_resp);
			}
		});



	}

    /**
     * If "zz" was never seen, it returns error 20005. An ErrMsg that is present but empty also
     * gives 20005, while a non-empty ErrMsg is returned as the failure text. If there is no ErrMsg
     * element at all, it returns "", which means success.
     */
    protected String resolveErrorMessage() {
        String errorMessage = "";
        if(responseFields.get("zz") != null){
            errorMessage = responseFields.get("ErrMsg");
            if (errorMessage != null) {
                errorMessage =  (errorMessage).length()>0?errorMessage:SdkUtils.getErrorMessage(context, 20005);

            }else{
                errorMessage = "";
            }
        }else{
            errorMessage =  SdkUtils.getErrorMessage(context, 20005);
        }
        return errorMessage;
    }

    /**
     * Returns "" after a successful decryption and stores the decrypted text under "TxMessage".
     * Any other return value is an error message.
     */
    public String decryptMessage(String message) throws Exception{
		String decryptedMessage = "";
		try{
			String prefix = message;
			StringBuffer prefix_code = new StringBuffer();
			// Takes the first five characters only when the reply has at least five, so shorter
			// replies go to decryption.
			for(int i = 0; i<5 && prefix.length() >= 5; i++){
				prefix_code.append(prefix.charAt(i));
			}
			
			if(prefix_code.toString().equalsIgnoreCase("false")){
				// A reply starting with "false" in any case is plain text, and the error is the
				// text from index 6 on. For example, "false:Declined" gives "Declined".
				decryptedMessage = prefix.substring(6);
			} else {
				try{
					String dc = SdkUtils.decryptWithContext(message, context);
					responseFields.put("TxMessage", ((dc == null)?"":dc));
				} catch(Exception e){
					// A decryption failure is returned as error 20003 instead of being thrown.
					decryptedMessage = SdkUtils.getErrorMessage(context,20003);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return decryptedMessage; 
	}
	
	// Collects the direct children of the outer "zz" element into responseFields.
	public String parseXmlResponse(String data) throws Exception {
		XmlPullParser pullParser = Xml.newPullParser();
		String errorText = "";
		String errMsg = "";
		// 0 means no "zz" has been seen yet and 1 means inside the outer "zz". Values of 2 or more
		// are inside nested "zz" elements. -1 means the outer "zz" has closed, so nothing after it
		// is collected.
		int queryLevel=0;
		boolean errerFlag=false;
		try {
			pullParser.setInput(new StringReader(data));
			boolean finish= false;
			int eventType = XmlPullParser.START_TAG;
			while (!finish && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = pullParser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = pullParser.getName().toString();

						if ((queryLevel==1) && errerFlag){
							errorText ="";
						} else if(queryLevel==1){
							eventType = pullParser.next();
							if(eventType == XmlPullParser.TEXT) {
								errorText = pullParser.getText();
								responseFields.put(tagName, errorText==null?"":errorText);
							} else if(eventType == XmlPullParser.END_TAG) {
								responseFields.put(tagName, "");
							}
						}
						// A nested "zz" raises the depth, so its own children are not collected.
						if((queryLevel)>0 && tagName.trim().equalsIgnoreCase("zz")){
							queryLevel++;
						}
						// The first "zz" leaves a marker that resolveErrorMessage requires before
						// it will report success.
						if((queryLevel)==0 && tagName.trim().equalsIgnoreCase("zz")){
							queryLevel++;
							responseFields.put("zz", "");
						}
						break;
					case XmlPullParser.END_TAG:
						tagName = pullParser.getName().toString();
						// Closing the outer "zz" sets -1, so neither branch above fires again for
						// the rest of the document.
						if(queryLevel==1 && tagName.trim().equalsIgnoreCase("zz")){
							queryLevel = -1;
						}
						if(queryLevel>1 && tagName.trim().equalsIgnoreCase("zz")){
							queryLevel--;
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
		finally{
			if (pullParser != null){
				pullParser = null;
			}
		}
		return errMsg;
	}
}
