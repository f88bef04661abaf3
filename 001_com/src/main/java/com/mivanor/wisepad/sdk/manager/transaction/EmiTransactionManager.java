/*
 * Builds an encrypted EMI options request for a card and amount, sends it through the inherited
 * sendRequest, and turns the server's reply into an EMITransactionDetailsResponseData for the
 * listener. The reply goes through three steps that share responseFields: decryptMessage stores
 * the decrypted text under "TxMessage", parseXmlResponse turns each "zz" record into an EMIData
 * and an XML row, and buildErrorMessage decides success or failure from the markers the parse left
 * behind. The result is always posted to the main looper, where the session flags are reset before
 * the listener runs.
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
import com.mivanor.wisepad.sdk.data.EMIData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class EmiTransactionManager extends NetworkClient{
	/**
	 * Holds "TxMessage" after decryption; it is then cleared and refilled by the parse with the
	 * "zz" and "ErrMsg" markers that buildErrorMessage reads.
	 */
	public HashMap<String,String> responseFields = new HashMap<String,String>();
	/**
	 * Gets one EMIData per closed "zz" record, in reply order; sendEmiRequest replaces it with a
	 * fresh list before each request.
	 */
	ArrayList<EMIData> emiDataList = new ArrayList<EMIData>();
	/**
	 * Counts the "zz" records closed by parseXmlResponse; when there is no ErrMsg,
	 * buildErrorMessage treats zero as "record not found".
	 */
	int dataCount=0;
	/**
	 * Concatenated "<data>" rows; the parse resets it, and buildErrorMessage wraps it in "<de>" on
	 * success.
	 */
	String resultXml = "";
	Context context=null;
	private MSWisepadControllerResponseListener responseListener = null;

	public EmiTransactionManager(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
	}
	
	/**
	 * Runs the network choice first, then fills the shared invoice and rrn state, then sends;
	 * sendRequest later feeds the reply into handleResponse.
	 */
	public void sendEmiRequest(String operatorName, String invoiceNumber, String amount, String cardNumber, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception{
		
		SdkUtils.identifyNetwork(context, networkSource);
		
		AppState.invoiceNo = invoiceNumber;
		// The operator name is what gets stored in the shared rrn field here.
		AppState.rrn = operatorName;

		emiDataList = new ArrayList<EMIData>();

		// Inner record of batch number, amount and card number; the values are concatenated as
		// given, with no escaping.
		String dataD = "<zz>"+ "<a>" +AppState.batchNo+"</a>";
		dataD+= "<b>" +amount+"</b>";
		dataD+= "<c>" +cardNumber+"</c>";
		dataD += "</zz>";

		StringBuffer postMessage = new StringBuffer();
		postMessage.append("<d act=\"wm77\"><a>");
		postMessage.append("<b>"+SdkUtils.encrypt(operatorName)+"</b>");
		//app version
		postMessage.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
		//invoice no
		postMessage.append("<d>"+SdkUtils.encrypt(invoiceNumber)+"</d>");
		postMessage.append("</a>");
		// Only the inner record is encrypted with the context; the three header values above are
		// each encrypted on their own with encrypt.
		postMessage.append("<b><c>" +SdkUtils.encryptWithContext(dataD, context)+ "</c></b>");

		postMessage.append("</d>");

		String transactionString = postMessage.toString();
		sendRequest(transactionString);
	}

	@Override    
	public void handleResponse(String response, String errorMessage, String errorTrace) {
		super.handleResponse(response, errorMessage, errorTrace);
		new Message();
		Bundle bundle = new Bundle();
		if(errorMessage.length() == 0){//success
			try {
				responseFields.clear();
				errorMessage = decryptMessage(response);
				if((errorMessage).length() == 0){
					// Reaching this line means the decryption succeeded; a missing "TxMessage" key
					// is reported as error 20005.
					response = responseFields.get("TxMessage");
					if(response == null){
						errorMessage = SdkUtils.getErrorMessage(context,20005);
					} else {
						// Cleared so that only the parse's own "zz" and "ErrMsg" markers are left
						// for buildErrorMessage.
						responseFields.clear();
						errorMessage = parseXmlResponse(response);
						if((errorMessage).length() == 0){
							// The parse always returns "", so the outcome is decided by
							// buildErrorMessage.
							errorMessage = buildErrorMessage(null);
						}
					}
				}
			}catch (Exception e) {
				errorMessage = SdkUtils.getErrorMessage(context,20038);
				e.printStackTrace();
			}
		}

        // Builds the response on this thread but hands it to the listener on the main thread.
        Handler handler = new Handler(context.getMainLooper());

        final EMITransactionDetailsResponseData emi_tr_responseData;
        final String finalErrorMessage = errorMessage;/** for thread ***/

        emi_tr_responseData = new EMITransactionDetailsResponseData ();

        if ((finalErrorMessage).length() > 0) {
            emi_tr_responseData.setResponseStatus(false);
            emi_tr_responseData.setResponseFailureReason(finalErrorMessage);
        } else {
			// With two rows this yields
			// "<ResultElement><de><data>…</data><data>…</data></de></ResultElement>", because
			// buildErrorMessage has already added "<de>".
			String tempXml = "<ResultElement>"+resultXml+"</ResultElement>";

            emi_tr_responseData.setResponseStatus(true);
            emi_tr_responseData.setEmiTxtResultData(tempXml);
            emi_tr_responseData.setEmiTxtArrayListData(emiDataList);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
                responseListener.onReponseData(emi_tr_responseData);
            }
        });

	}

    /**
     * No "zz" seen gives error 20005. An ErrMsg that is empty also gives 20005, and an ErrMsg with
     * text returns that text. With no ErrMsg at all, zero records gives "record not found" and
     * anything more counts as success. The argument is not read.
     */
    public String buildErrorMessage(StringBuffer temp) {
        String errorMsg = "";
        if(responseFields.get("zz") == null){
            return SdkUtils.getErrorMessage(context,20005);
        } else {
            errorMsg = responseFields.get("ErrMsg");
            if(errorMsg!= null){
                if((errorMsg).length()==0){
                    errorMsg = SdkUtils.getErrorMessage(context,20005);
                } else {
                    // A server message that matches case-insensitively is normalized to this exact
                    // lowercase text.
                    if(errorMsg.equalsIgnoreCase("record not found")){
                        errorMsg = "record not found";
                    }
                }
            }else{
                if(dataCount==0){
                    errorMsg = "record not found";

                }else {
					// Only the success path wraps the rows, so resultXml ends up as "<de>" plus
					// the rows plus "</de>".
					resultXml = "<de>"+resultXml+"</de>";
                    errorMsg = "";
                }
            }
            return errorMsg;
        }
    }
	
	/**
	 * Returns "" when decryption succeeded, and the decrypted text is then stored under
	 * "TxMessage". Anything else it returns is an error message.
	 */
	public String decryptMessage(String data) throws Exception{
		String errorMessage = "";
		try{
			String prefix = data;
			StringBuffer prefix_code = new StringBuffer();
			// Takes the first five characters only when the reply has at least five; shorter
			// replies go straight to decryption.
			for(int i = 0; i<5 && prefix.length() >= 5; i++){
				prefix_code.append(prefix.charAt(i));
			}
			
			if(prefix_code.toString().equalsIgnoreCase("false")){
				// A reply starting with "false" is plain text, and everything from index 6 on is
				// the error. For example, "false:Card blocked" gives "Card blocked".
				errorMessage = prefix.substring(6);
			} else {
				try{
					String dc = SdkUtils.decryptWithContext(data, context);
					responseFields.put("TxMessage", ((dc == null)?"":dc));
				} catch(Exception e){
					// A decryption failure becomes error 20003 instead of being thrown.
					errorMessage = SdkUtils.getErrorMessage(context,20003);
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		return errorMessage; 
	}
	
	// Reads each "zz" record's EMI fields in order into emiDataList and resultXml.
	public String parseXmlResponse(String data) throws Exception {
		XmlPullParser pullParser = Xml.newPullParser();
		boolean finish = false;
		String errorText = "";
		String errMsg = "";
		int queryLevel = 0;
		int fieldPosition = 0;
		boolean innerTagRead = false;
		boolean errerFlag = false;
		EMIData emiData = null;
		String innerTag="";
		String rowXml="";
		resultXml="";
		// The expected order of fields inside each record. Position i selects both the output tag
		// and the EMIData field, and EMI_Month is written out as EMI_TENURE.
		final String emiTag[] = {"EMIBankCode","EMI_Month","EMI_Rate","EMI_Amt","Cash_Back_Rate","Cash_Back_Amt"};
		
		try {
			pullParser.setInput(new StringReader(data));
			int eventType = XmlPullParser.START_TAG;
			
			while (!finish && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = pullParser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						String tagName = pullParser.getName().toString();
						// A new "zz" starts a fresh EMIData and enables field reading; errerFlag
						// stays true once any record has been seen.
						if(("zz").equalsIgnoreCase(tagName.trim())){
							responseFields.put("zz", "");
							errerFlag = true;
							innerTagRead = true;
							emiData = new EMIData();
						} else if("ErrMsg".equalsIgnoreCase(tagName.trim())){
							tagName = pullParser.getName().toString();
							eventType = pullParser.next();
							queryLevel = 1;
							if(eventType == XmlPullParser.TEXT) {
								errorText = pullParser.getText();
								responseFields.put(tagName, (errorText == null)?"":errorText);
							} else if(eventType == XmlPullParser.END_TAG) {
								responseFields.put(tagName, "");
							}
						}else if(innerTagRead && errerFlag && queryLevel==0){
							tagName = pullParser.getName().toString();
							if( (fieldPosition)<emiTag.length){
								// A field is taken only if it is the next one in emiTag order. For
								// example, if EMI_Rate comes before EMI_Month, it is skipped, and
								// every later field of that record is skipped as well.
								if(emiTag[fieldPosition].equals(tagName)){
									eventType = pullParser.next();
									innerTag = "";
									if(eventType == XmlPullParser.TEXT) {
										innerTag = pullParser.getText();
									}
									if(fieldPosition==0){
										rowXml+="<EMIBankCode>" + innerTag + "</EMIBankCode>";
									} else if(fieldPosition==1){
										rowXml+="<EMI_TENURE>" + innerTag + "</EMI_TENURE>";
									}else if(fieldPosition==2){
										rowXml+="<EMI_Rate>" + innerTag + "</EMI_Rate>";
									}else if(fieldPosition==3){
										rowXml+="<EMI_Amt>" + innerTag + "</EMI_Amt>";
									}else if(fieldPosition==4){
										rowXml+="<Cash_Back_Rate>" + innerTag + "</Cash_Back_Rate>";
									}else if(fieldPosition==5){
										rowXml+="<Cash_Back_Amt>" + innerTag + "</Cash_Back_Amt>";
									}
									if(fieldPosition==0){
										emiData.emiBankCode = innerTag;
									}else if(fieldPosition==1){
										emiData.emiTenure = innerTag;
									}else if(fieldPosition==2){
										emiData.emiRate = innerTag;
									}else if(fieldPosition==3){
										emiData.emiAmt= innerTag;
									}else if(fieldPosition==4){
										emiData.cashBackRate = innerTag;
									}else if(fieldPosition==5){
										emiData.cashBackAmt = innerTag;
									}

									fieldPosition++;
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						tagName = pullParser.getName().toString();

						// Closing a record appends its row, stores its EMIData, and resets the
						// field position for the next record.
						if(innerTagRead && errerFlag && queryLevel==0 && ("zz").equalsIgnoreCase(tagName.trim())){
							innerTagRead = false;
							resultXml = resultXml + "<data>" + rowXml + "</data>";
							rowXml = "";
							dataCount++;
							emiDataList.add(emiData);
							emiData = null;
							fieldPosition = 0;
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
			if (pullParser != null)
				pullParser = null;
		}
		return errMsg;
	}
}
