/*
 * Verifies a card-sale invoice with the gateway and reports the stored transaction details to a
 * listener. sendVerification records the invoice number and credentials, builds a JSON POST body
 * and headers, and calls start(). The reply arrives in handleResponse, which runs parseJson to
 * fill the detail fields from the reply's VerificationData object. handleResponse then copies
 * those fields into a new InvoiceTransactionDetailsResponseData and posts it to the listener on
 * the main thread. The detail fields are shared between parseJson and handleResponse and persist
 * across calls on the same instance.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;

import com.mivanor.sdk.network.GatewayConnection;
import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleController.PendingTrxType;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class InvoiceVerificationRequest extends NetworkClient{
	
	private MSWisepadControllerResponseListener listener = null;
    private String clientCode = "";
    private String userId = "";
    private String password ="";
    Context context = null;
    public HashMap<String, String> responseValues = new HashMap<String, String>();
    
    private PendingTrxType pendingTrxType = PendingTrxType.NETWORK_INTERUPTED_TRX;
    
    
    
    /**
     * Starts as the refno given to sendVerification and is replaced by the reply's InvoiceNO when
     * present; handleResponse reports whichever value it holds at that point.
     */
    private String invoiceNo = "";
	/**
	 * These detail fields are filled only by parseJson, one per optional key of VerificationData;
	 * a key absent from the reply leaves the field at its previous value, which is empty on a
	 * fresh instance.
	 */
	private String amount  = "";
	private String authCode = "";
    private String batchNo  = "";
    private String cardLastDigits  = "";
    private String cardHolder  = "";
    private String cardHolderMobile  = "";
    private String merchant  = "";
    private String merchantMobile  = "";
    private String referenceNo  = "";
    private String rrNo  = "";
    private String transactionNo  = "";
    private String txnDate  = "";
    
    
    /**
     * Rebuilt for every reply and kept in a field so the Runnable posted to the main thread can
     * hand it to the listener.
     */
    InvoiceTransactionDetailsResponseData responseData = null;
    
	
	public InvoiceVerificationRequest(Context context,MSWisepadControllerResponseListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        
    }
	
	/**
	 * The body is {"client_code": code, "mer_invoiceno": refno}, while user and pass travel as the
	 * userId and password headers; every request setting is assigned before start() is called.
	 */
	public void sendVerification(String code, String user, String pass,String refno) throws Exception {
		this.invoiceNo = refno;
		clientCode = code;
		userId = user;
		password = pass;
		
		isPost = true;
		isJson = true;
		JSONObject object = new JSONObject();
		object.put("client_code", clientCode);
		object.put("mer_invoiceno", refno);
		
		requestHeaders.put("userId", userId);
		requestHeaders.put("password", password);
		
		
		requestBody = object.toString();

		// The path is appended directly to the verification base URL, so any separator must
		// already end that base.
		serviceUrl = AppPreferences.getVerificationUrl() + "MswipeCardSaleVerificationApi";  
		serverMode = GatewayConnection.ServerMode.MSWIPEAPI;
		start();
	}
	
	@Override
	public void handleResponse(String xml, String errMsg, String sStatusCode)
	{
		// The reply is parsed only when the transport reported no error; errMsg is dereferenced
		// here, so it must not be null, and any parse exception is reported as error code 20029.
		String error = errMsg;
		
		
		
		if(errMsg.length() == 0)
		{
			try
			{
				responseValues.clear();
				
				error =  parseJson(xml);
				
			}
			catch (Exception e)
			{
				error = SdkUtils.getErrorMessage(context, 20029);
			}
		}
		
		
		// Handler on the main looper so the listener runs on the UI thread, whichever thread
		// delivered the reply.
		Handler handler = new Handler(context.getMainLooper());
		
		
		
		responseData = new InvoiceTransactionDetailsResponseData();
		responseData.setInvoiceNO(invoiceNo);
		
		// A non-empty status code is recorded as an integer error number even when verification
		// succeeds.
		if (sStatusCode != null && sStatusCode.length() > 0)
			responseData.setErrorNo(Integer.parseInt(sStatusCode));
        
    	
    	if(error.length() > 0)
    	{
    		responseData.setResponseStatus(false);
    		responseData.setResponseFailureReason(error);
    	}
    	else
    	{
    	
    	
    		responseData.setResponseStatus(true);
    		responseData.setAmount(amount);
    		responseData.setAuthCode(authCode);
    		responseData.setBatchNo(batchNo);
    		responseData.setCard_Last_Digits(cardLastDigits);
    		responseData.setCardHolder(cardHolder);
    		responseData.setCardHolderMobile(cardHolderMobile);
    		responseData.setMerchant(merchant);
    		responseData.setMerchantMobile(merchantMobile);
    		responseData.setReferenceNo(referenceNo);
    		responseData.setRRNO(rrNo);
    		responseData.setTransactionNo(transactionNo);
    		responseData.setTxnDate(txnDate);
    		
    		
	    	if(pendingTrxType == PendingTrxType.NETWORK_INTERUPTED_TRX)
	    	{
	    	}
	    	
    		// Success also needs a non-empty AuthCode: a reply with status true whose
    		// VerificationData lacks AuthCode is reported as a failure with "Invalid invoice or
    		// Ref. No.".
    		if(responseData.getAuthCode().toString().length() == 0)
	    	{
	    		responseData.setResponseStatus(false);
	    		responseData.setResponseFailureReason("Invalid invoice or Ref. No.");
	    		
	    	}
	    	else
	    	{
	    		responseData.setResponseStatus(true);
	    		responseData.setResponseSuccessMessage("approved");
	    	}
    	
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
	 * Returns an empty string on success and an error message otherwise. Example:
	 * {"status":"false","ErrMsg":"Not found"} returns "Not found", while a missing status, a
	 * missing VerificationData, or a missing or empty ErrMsg returns the message for code 20005.
	 */
	private String parseJson(String xml) throws Exception
	{
		
		
		
		JSONObject jObject = new JSONObject(xml);
		
		if(!jObject.has("status"))
			return SdkUtils.getErrorMessage(context, 20005);
		
		String result = jObject.getString("status");
		
		
		if(result == null)
			return SdkUtils.getErrorMessage(context, 20005);
				
		// Status is compared case-insensitively, so "TRUE" also selects the success branch; any
		// other value takes the error branch.
		if(result.equalsIgnoreCase("true"))
		{
			
			
			if(!jObject.has("VerificationData"))
				return SdkUtils.getErrorMessage(context, 20005);
			
			JSONObject subObject = jObject.getJSONObject("VerificationData");
			
			if(subObject == null)
				return SdkUtils.getErrorMessage(context, 20005);
			
			if(subObject.has("InvoiceNO"))
				invoiceNo = subObject.getString("InvoiceNO");
			
			
			if(subObject.has("ReferenceNo"))
				referenceNo = subObject.getString("ReferenceNo");
			
		            
			if(subObject.has("Amount"))
				amount = subObject.getString("Amount");
			
			if(subObject.has("TxnDate"))
				txnDate = subObject.getString("TxnDate");
			
			
			if(subObject.has("Merchant"))
				merchant = subObject.getString("Merchant");
			
			if(subObject.has("CardHolder"))
				cardHolder = subObject.getString("CardHolder");
			
			
			
			if(subObject.has("TransactionNo"))
				transactionNo = subObject.getString("TransactionNo");
			
			
			if(subObject.has("AuthCode"))
				authCode = subObject.getString("AuthCode");
			
			
			if(subObject.has("RRNO"))
				rrNo = subObject.getString("RRNO");
			
			if(subObject.has("CardHolderMobile"))
				cardHolderMobile = subObject.getString("CardHolderMobile");
			
			
			if(subObject.has("MerchantMobile"))
				merchantMobile = subObject.getString("MerchantMobile");
			
			if(subObject.has("DummyBatchNo"))
				batchNo = subObject.getString("DummyBatchNo");
			
			
			if(subObject.has("Card_Last_Digits"))
				cardLastDigits = subObject.getString("Card_Last_Digits");
			
			// An empty result tells handleResponse that parsing succeeded.
			result = "";
		}
		else
		{
			if(!jObject.has("ErrMsg"))
				return SdkUtils.getErrorMessage(context, 20005);
			
			result = jObject.getString("ErrMsg");
			
			if(result != null && result.length() > 0)
			{				
			}
			else
				result = SdkUtils.getErrorMessage(context, 20005);
		}
		
		return result;
		
	}

}
