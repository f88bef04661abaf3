/*
 * Runs one card sale, or a cash-at-POS sale, on the card reader and returns the outcome to the
 * launching activity as a result intent. Amounts and sale details come from the launching intent,
 * partly in setupViews and partly in InitTask, which then sets the amount and connects the reader.
 * Reader callbacks update the status line and the busy flag, and onOnlineProcess sends the sale
 * through MSWisepadController with SaleResponseListener. Every exit path goes through startTask,
 * which starts a single TaskWatcher that waits, sets a result and finishes the activity.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

public class MSCardSaleActivity extends CardSaleActivity {

	private ProcessingDialog progressDialog = null;
	public String amount = "";
	public String totalAmount = "";
	public String cashAmount = "";
	public String mobileNumber = "";
	public String receiptNumber = "";
	public String notes = "";
	public String extra1 = "";
	public String extra2 = "";
	public String extra3 = "";
	public TextView titleView = null;

	public String reference = "";
	public boolean production = false;
    private boolean signatureRequired =false;
	/**
	 * Tells TaskWatcher how to end the activity; its callbacks act only on BACK_BUTTON,
	 * ONLINE_SUBMIT and STOP_BLUETOOTH and otherwise just reset to NO_TASK.
	 */
	public enum SaleTask{
		NO_TASK,
		STOP_BLUETOOTH,
		BACK_BUTTON,
		ONLINE_SUBMIT,
		SHOW_SIGNATURE,
	}
	
	public SaleTask currentTask = SaleTask.NO_TASK;
	
	/**
	 * Set by the first startTask call and never cleared here, so each activity instance launches
	 * at most one TaskWatcher.
	 */
	public boolean taskLaunched = false;
	
	/**
	 * Turned on by onWaitingForCard and off by most connection callbacks; while it is true, back
	 * needs two presses to cancel.
	 */
	public boolean busy = false;
	
	boolean waitingForCard = false;
	
	/**
	 * Time of the last back press that only showed the warning toast; a second press within 2000
	 * ms of it cancels.
	 */
	private long lastBackPressTime = 0;
	
	TextView totalAmountView = null;
	TextView statusView = null;
	LinearLayout cancelButton = null;
	boolean cashMode = false;
	MSWisepadController.GATEWAY_ENVIRONMENT gatewayEnvironment = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
	MSWisepadController.NETWORK_SOURCE networkSource = MSWisepadController.NETWORK_SOURCE.SIM;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView adds content, or Android
		// rejects the request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ms_creditsale_view);
		
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		// Read before setupViews because it decides which extra, cashAmount or amount, supplies
		// the displayed price.
		cashMode = getIntent().getBooleanExtra("isSaleWithCash", false);
		setupViews();
		currentTask = SaleTask.NO_TASK;
		// The background step does nothing, so this only defers the rest of the setup to the main
		// thread after onCreate returns.
		new InitTask().execute();
	}


	private void setupViews(){
		String price = "";
		if(cashMode){
			price = getIntent().getStringExtra("cashAmount") == null? "" : getIntent().getStringExtra("cashAmount");
			TextView header = (TextView) findViewById(R.id.topbar_LBL_heading);
			header.setText("cash at pos");
		}
		else{
			price = getIntent().getStringExtra("amount") == null? "" : getIntent().getStringExtra("amount");
		}
        signatureRequired = getIntent().getBooleanExtra("isSignatureRequired",false);
		price = price + "";
		String formattedPrice = "";
		// A parseable amount is shown with two decimals ("1500" gives "1500.00"); a value such as
		// "1,500" fails parsing and is shown unchanged.
		try{
			double amount = Double.parseDouble(price);
			formattedPrice = String.format("%.2f", amount);
		}catch (Exception e){
			formattedPrice = price + "";
		}

		totalAmountView = (TextView) findViewById(R.id.creditsale_totalamountview_LBL_totalamount);
		totalAmountView.setText(AppPreferences.getCurrencyCode() + " " + formattedPrice);

		cancelButton = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
		// The top-bar cancel goes through the same double-press rule as the hardware back key.
		cancelButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				handleBackPress();
			}
		});

		statusView = (TextView) findViewById(R.id.creditsale_swiperview_EDT_swipe_progmsg);
		
		final ImageButton connect = (ImageButton) findViewById(R.id.creditsale_swiperview_BTN_swipe);
		// Tapping the swipe button starts another card check.
		connect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showStatus(getString(R.string.connecting));
				showDeviceSelector();
			}
		});
		
		showStatus(getString(R.string.connecting));
		
	}
	
	public void showStatus(String status){
		statusView.setText(status);
	}
	
	@Override
	protected void onStop() {
		// Leaving the screen without a running task or a pending online request is treated as a
		// cancel, so the caller still gets a RESULT_CANCELED result.
		if(!taskLaunched && progressDialog == null){
			startTask(SaleTask.STOP_BLUETOOTH);
			super.onStop();
		}
		else{
			super.onStop();
		}
	}


	/**
	 * Fills the sale fields from the intent, then pushes the amount to the session and connects
	 * the reader, in that order.
	 */
	class InitTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			return null;
		}

		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			extra3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
			if(cashMode){
				cashAmount = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
				totalAmount = getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount");
			}
			else{
				amount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
				totalAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			}
			
			mobileNumber = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
			// The receipt number is read from the extra key spelled "reciept", so callers must use
			// that spelling.
			receiptNumber = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
			notes = getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
			extra1 = getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1");
			extra2 = getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2");
			extra3 = getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3");
			production = getIntent().getBooleanExtra("production", false);
			titleView = (TextView) findViewById(R.id.topbar_LBL_heading);
			titleView.setText(getIntent().getStringExtra("title"));
			
			// Stores totalAmount in the session as a GOODS transaction before connectDevice is
			// called.
			onSetAmount();

			visible = true;
			
			connectDevice();
		}
	}

	/**
	 * Shows the processing dialog first; a non-null progressDialog is what makes onStop leave the
	 * activity running while the request is out. Commas are stripped from amounts ("1,500.00" is
	 * sent as "1500.00"), the second amount argument is fixed at "0.00" and the mobile number gets
	 * a fixed "+91" prefix.
	 */
	@Override
	public void onOnlineProcess() {
		// the AMEX code typed in showPinDialog is the security code the sale sends
		reference = pin;
		progressDialog = new ProcessingDialog(MSCardSaleActivity.this, "", getString(R.string.processing));
		progressDialog.show();
		if(cashMode){
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null).processSaleWithCashOnline(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), removeChar(amount,','), "0.00", "+91"+mobileNumber, receiptNumber, "", notes, false, false, reference,removeChar(cashAmount,','),"","","","","","","","","","", new SaleResponseListener());

		}
		else{
			
			MSWisepadController.getSharedMSWisepadController(MSCardSaleActivity.this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null).processCardSaleOnline(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), removeChar(amount,','), "0.00", "+91"+mobileNumber, receiptNumber, "", notes, false, false, reference, 0.0, 0.0, "", extra1, extra2, extra3, "","","","","","","", new SaleResponseListener());
		}
		
	}
	/**
	 * Receives the gateway reply for onOnlineProcess. It always dismisses and clears the dialog
	 * first. It builds a result only for a CardSaleResponseData, then hands off to ONLINE_SUBMIT
	 * so the activity closes after the watcher's wait.
	 */
	class SaleResponseListener implements MSWisepadControllerResponseListener{

		@Override
		public void onReponseData(MSDataStore responseStore) {
			if(progressDialog != null){
				progressDialog.dismiss();
				progressDialog = null;
			}
			if(responseStore instanceof CardSaleResponseData){
				CardSaleResponseData data = (CardSaleResponseData) responseStore;
				

				// An approved sale returns RESULT_OK with the RRN, auth code, TVR, TSI and receipt
				// text; the whole response object is added only when the caller asked for a
				// signature.
				if(data.getResponseStatus()){
					Intent intent = new Intent();
					intent.putExtra("status", true);
					intent.putExtra("statusMessage", "transaction approved");

					intent.putExtra("RRNo", data.getRRNO());
					intent.putExtra("AuthCode", data.getAuthCode());
					intent.putExtra("TVR", data.getTVR());
					intent.putExtra("TSI", data.getTSI());
					intent.putExtra("receiptDetail", data.getStrReceiptData());
                    if(signatureRequired){
                        intent.putExtra("cardSaleResponseData", data);
                    }

                        setResult(RESULT_OK, intent);
					startTask(SaleTask.ONLINE_SUBMIT);
				}
				else{
					// A declined or failed sale returns RESULT_CANCELED with the failure reason
					// and the value of getFO39Tag as errNo.
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage", data.getResponseFailureReason());
					intent.putExtra("errMsg", data.getResponseFailureReason());
					intent.putExtra("errNo", data.getFO39Tag());

					setResult(RESULT_CANCELED, intent);
					startTask(SaleTask.ONLINE_SUBMIT);
				}
			}
		}
	}

	/**
	 * Copies every character except ch into a new string, so "1,000,000" with ',' gives "1000000"
	 * and an empty string gives an empty string; a null str throws on length().
	 */
	public String removeChar(String str,char ch){
		String s="";
		for(int i=0;i<str.length();i++){
			  if(str.charAt(i)!=ch)
			      s=s+str.charAt(i);
		}
		return s;
	}
	
	/**
	 * Only reruns the CHECKCARD card action.
	 */
	public void showDeviceSelector() {
		runCardAction(CardAction.CHECKCARD);
	}
	
	/**
	 * When not busy, one press cancels. When busy, the first press shows a toast and records the
	 * time. For example, a first press at t=10000 and a second at 11500 cancels because 12000 >
	 * 11500, while a second press at 12500 shows the toast again and restarts the window.
	 */
	public void handleBackPress() {
		
		
		
		if(isBusy()){
				if((lastBackPressTime + 2000) > System.currentTimeMillis()){
					startTask(SaleTask.STOP_BLUETOOTH);
				}
				else{
					Toast.makeText(this, getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction), Toast.LENGTH_SHORT).show();
					lastBackPressTime = System.currentTimeMillis();
				}
		}
		else{
			startTask(SaleTask.STOP_BLUETOOTH);
		}
	}
	
	/**
	 * Maps reader connection states to status text. Most of them also clear busy. If a closing
	 * task is already waiting, lost-connection states cancel its watcher so the activity finishes
	 * at once instead of after the delay.
	 */
	@Override
	public void onConnectionChanged(WisePadConnection connection) {
		
		if(connection == WisePadConnection.WisePadConnection_CONNECTING){
			showStatus(getString(R.string.connecting_device));
			setBusy(false);
		}
		else if(connection == WisePadConnection.WisePadConnection_NOT_CONNECTED){
			if(currentTask == SaleTask.BACK_BUTTON || currentTask == SaleTask.ONLINE_SUBMIT){
				// Cancelling makes TaskWatcher.onCancelled run the same finish logic as
				// onPostExecute.
				if(watcher != null && watcher.getStatus() != AsyncTask.Status.FINISHED){
					watcher.cancel(true);
				}
			}
			setBusy(false);
		}
		else if(connection == WisePadConnection.WisePadConnection_CONNECTED){
			showStatus(getString(R.string.device_connected));
			setBusy(false);
		}
		else if(connection == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND){
			showStatus(getString(R.string.device_not_found));
			if(currentTask == SaleTask.BACK_BUTTON || currentTask == SaleTask.ONLINE_SUBMIT){
				if(watcher != null && watcher.getStatus() != AsyncTask.Status.FINISHED){
					watcher.cancel(true);
				}
			}
			setBusy(false);
		}
		else if(connection == WisePadConnection.WisePadConnection_DIS_CONNECTED){
			showStatus(getString(R.string.device_disconnected));
			if(currentTask == SaleTask.BACK_BUTTON ||currentTask ==SaleTask.ONLINE_SUBMIT || currentTask ==SaleTask.STOP_BLUETOOTH){
				if(watcher != null && watcher.getStatus() != AsyncTask.Status.FINISHED){
					watcher.cancel(true);
				}
			}
			setBusy(false);
		}
		else if(connection == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
				if(currentTask == SaleTask.BACK_BUTTON || currentTask == SaleTask.ONLINE_SUBMIT || currentTask ==SaleTask.STOP_BLUETOOTH){
				if(watcher != null && watcher.getStatus() != AsyncTask.Status.FINISHED){
					watcher.cancel(true);
				}
			}
			setBusy(false);
			
			// TaskWatcher waits zero steps in this connection state, so pressing OK closes the
			// activity with RESULT_CANCELED right away.
			Dialog dialog = SdkUtils.createDialogWithButtons(MSCardSaleActivity.this, title, 
					getResources().getString(
							R.string.no_paired_wisePad_found_please_pair_the_wisePad_from_your_phones_bluetooth_settings_and_try_again), 
							SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, 
					getString(R.string.ok), "");
			
			Button okButton = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					startTask(SaleTask.STOP_BLUETOOTH);
				}
			});
			
			dialog.show();
		}
		else if(connection == WisePadConnection.WisePadConnection_DEVICE_DETECTED){
			showStatus(getString(R.string.device_detected));
		}
		else if(connection == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND){
			
		}
		else if(connection == WisePadConnection.WisePadConnection_FAIL_TO_START_BT){
			showStatus(getString(R.string.fail_to_start_bluetooth_v2));
		}
		else if(connection == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED){
			showStatus(getString(R.string.creditsaleswiperfragment_enable_bluetooth));
		}
	}
	
	/**
	 * Each state shows the reader's message as is, except a PIN request. There the enter-PIN
	 * prompt is shown unless the message equals the bypass string. The WaitingForCard, PIN and
	 * CheckCard states also clear waitingForCard.
	 */
	@Override
	public void showMessage(String message) {
		if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_WaitingForCard){
			waitingForCard = false;
			showStatus(message);
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Request){
			waitingForCard = false;
			if(message.equalsIgnoreCase(getString(R.string.bypass))){
				showStatus(message);
			}
			else{
				showStatus(getString(R.string.creditsale_swiperview_lable_enter_pin));
			}
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results){
			waitingForCard = false;
			showStatus(message);
		}

		else if (getTransactionState() == WisePadTransactionState.WisePadTransactionState_ICC_SetAmount){
			showStatus(message);
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_CheckCard){
			waitingForCard = false;
			showStatus(message);
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_CancelCheckCard){
			showStatus(message);
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_Ready){
			showStatus(message);
		}
		else{
			showStatus(message);
		}
	}

	/**
	 * In the Ready state a device-busy error is prefixed with the status label; other errors are
	 * shown as is.
	 */
	@Override
	public void showError(String message) {
		if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results){
			waitingForCard = false;
			showStatus(message);
		}
		else if(getTransactionState() == WisePadTransactionState.WisePadTransactionState_Ready){
			if(message.equalsIgnoreCase(getString(R.string.device_busy))){
				showStatus(getString(R.string.creditsaleswiperfragment_status) + ": " + message);
			}
			else{
				showStatus(message);
			}
		}
		else{
			showStatus(message);
		}
	}
	
	
	@Override
	public void onSetAmount() {
		// session is set by WisepadBaseActivity.onCreate, which runs before InitTask calls this.
		if (session != null && totalAmount != null) {
			session.setAmount(totalAmount,MSWisepadDeviceControllerResponseListener.TransactionType.GOODS);
		}
	}
	
	/**
	 * Marks the sale busy so an accidental single back press cannot abort a card in progress.
	 */
	@Override
	public void onWaitingForCard() {
		setBusy(true);
	}
	
	/**
	 * The first call wins: once taskLaunched is set, later calls do nothing. For example, a back
	 * press after an approved sale cannot replace ONLINE_SUBMIT and overwrite the RESULT_OK
	 * result.
	 */
	public void startTask(SaleTask task){
		if(!taskLaunched){
			if(watcher != null && watcher.getStatus() != AsyncTask.Status.FINISHED){
				watcher.cancel(true);
			}
			currentTask = task;
			watcher = new TaskWatcher();
			watcher.execute();
			taskLaunched = true;
		}
	}
	
	public TaskWatcher watcher = null;
	
	class TaskWatcher extends AsyncTask<Void, Integer, Void>{

		// waits in 500 ms steps before finishing the activity for the current task
		@Override
		protected Void doInBackground(Void... params) {
			// Four steps of 500 ms give 2 s by default, STOP_BLUETOOTH uses two steps (1 s), and
			// no paired devices skips the wait.
			int delay = 4;
			
			if(currentTask == SaleTask.STOP_BLUETOOTH){
				delay = 2;
			}
			
			if(getConnectionState() == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND){
				delay = 0;
			}
			
			// isCancelled is checked before each step; cancel(true) interrupts the sleep, the
			// exception is swallowed, and the check then ends the loop.
			for(int i = 0; (!isCancelled()) & (i < delay); i++){
				try{
					Thread.sleep(500);
				}catch (Exception e) {
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// BACK_BUTTON and STOP_BLUETOOTH both report RESULT_CANCELED with errNo "0";
			// ONLINE_SUBMIT finishes without calling setResult, so the result set by
			// SaleResponseListener is kept.
			if(currentTask == SaleTask.BACK_BUTTON){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", "0");
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			else if(currentTask == SaleTask.ONLINE_SUBMIT){
				finish();
			}
			else if(currentTask == SaleTask.STOP_BLUETOOTH){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", "0");
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			currentTask = SaleTask.NO_TASK;
		}

		@Override
		protected void onCancelled() {
			// Mirrors onPostExecute, so a watcher cancelled from onConnectionChanged still closes
			// the activity with the same result.
			if(currentTask == SaleTask.BACK_BUTTON){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", "0");
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			else if(currentTask == SaleTask.ONLINE_SUBMIT){
				finish();
			}
			else if(currentTask == SaleTask.STOP_BLUETOOTH){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "transaction cancelled");
				intent.putExtra("errNo", "0");
				setResult(RESULT_CANCELED, intent);
				finish();
			}
			
			currentTask = SaleTask.NO_TASK;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed by returning true, so the default finish never runs; it follows
		// the same double-press rule as handleBackPress, and other keys go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(isBusy()){
					if((lastBackPressTime + 2000) > System.currentTimeMillis()){
						startTask(SaleTask.STOP_BLUETOOTH);
					}
					else{
						Toast.makeText(this, getResources().getString(R.string.processing_card_in_progress_press_back_key_twice_in_succession_to_terminate_the_transaction), Toast.LENGTH_SHORT).show();
						lastBackPressTime = System.currentTimeMillis();
					}
			}
			else{
				startTask(SaleTask.STOP_BLUETOOTH);
			}
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	
	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}

	
	
}
