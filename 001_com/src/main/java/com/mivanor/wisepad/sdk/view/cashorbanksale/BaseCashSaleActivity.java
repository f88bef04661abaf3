/*
 * Runs a cash or bank sale through the gateway and hands the outcome back to the launching
 * activity through setResult and finish. onCreate shows a progress dialog. A subclass then fills
 * saleData and calls processCashSale or processBankSale. Each of these sends the stored reference
 * id, the session token and the sale fields to the shared controller, with a CashSaleListener to
 * receive the reply. The listener returns RESULT_CANCELED with the failure reason, or RESULT_OK
 * with receipt fields and a delayed approval sound, and responseHandler treats a non-empty
 * "httperror" the same way as a failure.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.sdk.network.GatewayManager;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.TransactionData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class BaseCashSaleActivity extends Activity {
	
	/**
	 * Shown from onCreate until a response arrives; the listener dismisses it but does not clear
	 * it, while responseHandler also sets it to null.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Filled by the subclass before a process method runs; if it is still null, the dereference
	 * throws inside the try and the error path below returns instead.
	 */
	public TransactionData saleData;
	/**
	 * Only chooses the success title; which request is sent depends on which process method the
	 * subclass calls.
	 */
	public boolean isBankSale=false;
	/**
	 * Set only by the listener, from a reply of type CashSaleResponseData.
	 */
	CashSaleResponseData cashSaleResponse;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
	}
	
	public void processCashSale() {
		try {
			MSWisepadController msc = MSWisepadController.getSharedMSWisepadController(this, 
					AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);
			// Only amount, reference number, auth code, merchant id and terminal id are filled;
			// every remaining optional argument is an empty string.
			msc.processCashSaleOnline(AppPreferences.getReferenceId(), 
					AppPreferences.getSessionToken(),
					saleData.amount, 
					saleData.referenceNumber, 
					saleData.authCode, 
					saleData.merchantId,
					saleData.terminalId, 
					"", 
					"", 
					"", 
					"", 
					"",
					"", 
					"", 
					"", 
					"", 
					"", 
					"",new CashSaleListener());
			
		} catch (Exception e) {
			
			// the request could not be started: report error code 20003
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage", 20003);
			intent.putExtra("errMsg", 20003);
			
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}
	
	public void processBankSale() {
		try {
			MSWisepadController msc = MSWisepadController.getSharedMSWisepadController(this, 
					AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);
			// Unlike the cash sale, transactionTime and statusMessage fill the two slots after
			// terminalId.
			msc.processBankSaleOnline(AppPreferences.getReferenceId(), 
					AppPreferences.getSessionToken(),
					saleData.amount, 
					saleData.referenceNumber, 
					saleData.authCode, 
					saleData.merchantId,
					saleData.terminalId,
					saleData.transactionTime,
					saleData.statusMessage,
					"", 
					"", 
					"", 
					"", 
					"", 
					"", 
					"", 
					"", 
					"", 
					"", 
					"",new CashSaleListener());
			
		} catch (Exception e) {
			
			// the request could not be started: report error code 20003
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage", 20003);
			intent.putExtra("errMsg", 20003);
			
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
	}
	
	public Handler responseHandler = new Handler() {
		
		@Override
		public void handleMessage(Message message) {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// An empty "httperror" string means no error, so nothing is done and the activity
			// stays open.
			String errorMessage = message.getData().getString("httperror");
			if(errorMessage.length() != 0) {
				GatewayManager.disconnect();
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage",errorMessage);
				intent.putExtra("errMsg", errorMessage);
				
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		}	
	}; 
	
	class CashSaleListener implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore data) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			// Replies of any other type are ignored, leaving the activity open with its dialog
			// dismissed.
			if(data instanceof CashSaleResponseData) {
				cashSaleResponse = (CashSaleResponseData)data;
				if(cashSaleResponse.getResponseStatus() == false) {
					
					// Drops the gateway connection on failure before the cancelled result is
					// returned.
					GatewayManager.disconnect();
					
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage",cashSaleResponse.getResponseFailureReason());
					intent.putExtra("errMsg", cashSaleResponse.getResponseFailureReason());
					
					setResult(Activity.RESULT_CANCELED, intent);
					finish();		
				}
				else {
					// The sound runs on its own task, so finish() below is not delayed; playback
					// starts about 100 ms later.
					playSoundDelayed(100, R.raw.approved);
					
					Intent intent = new Intent();
					if(isBankSale){
						intent.putExtra("title", getString(R.string.cashsaleactivity_bank_sale));
					}else{
						intent.putExtra("title", getString(R.string.cashsaleactivity_cash_sale));
					}
					//Complete Message, last transcation details	
					intent.putExtra("mInvoiceNo", cashSaleResponse.getInvoiceNo());
					intent.putExtra("mVoucherNo", cashSaleResponse.getVoucherNo());
					intent.putExtra("mDate", cashSaleResponse.getDate());
					intent.putExtra("mMID", cashSaleResponse.getMID());
					intent.putExtra("mTID", cashSaleResponse.getTID());
					intent.putExtra("mAmt", saleData.amount);
					intent.putExtra("receiptDetail", "");
					intent.putExtra("receiptData", cashSaleResponse.getReceiptData());
					// The full response object travels along with the individual fields copied
					// above it.
					intent.putExtra("cashSaleResponseData",cashSaleResponse);
					
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}
			
		}
		
	}
	
	// plays the given sound resource after the given delay
	private void playSoundDelayed(long milliseconds, int soundResourceId) {
		new PlaySoundTask(soundResourceId).execute(milliseconds);
	}
	
	/**
	 * doInBackground sleeps for the first execute argument off the main thread, then onPostExecute
	 * starts the player on the main thread; the completion listener resets and releases it after
	 * one play.
	 */
	private class PlaySoundTask extends AsyncTask<Long, Void, Void> {
		
		int soundResourceId = 0;
		PlaySoundTask(int resourceId) {
			soundResourceId = resourceId;
		}
		
		protected Void waitFor(Long... milliseconds) {
			try {
				// If interrupted, the trace is printed and the sound simply plays early.
				Thread.sleep(milliseconds[0]);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void playSound(Void result) {
			MediaPlayer mp = MediaPlayer.create(BaseCashSaleActivity.this, soundResourceId);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
			    public void onCompletion(MediaPlayer mp) {
			        mp.reset();
			        mp.release();
			        mp = null;
			    }
			});
			mp.start();
		}
	    @Override
	    protected void onPostExecute(Void result) {
	    	playSound(result);
	    }

	    @Override
	    protected Void doInBackground(Long... milliseconds) {
	    	return waitFor(milliseconds);
	    }
	}
}
