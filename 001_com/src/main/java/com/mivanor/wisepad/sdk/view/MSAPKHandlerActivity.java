/*
 * Acts as the single entry point that another app starts with an intent action and extras, and
 * answers through the activity result. onCreate shows a progress dialog and defers all dispatch to
 * IntentDispatchTask.onPostExecute. That step reads the extras into fields, picks the gateway
 * environment, builds the shared controller and response listener, and then logs out, logs in
 * (headless or with UI), reuses a stored session, or authenticates before calling
 * startTransaction. startTransaction validates the request and opens a child screen under a
 * request code. onActivityResult matches that code and either chains to a signature or details
 * screen or copies the outcome into setResult and finishes. The fields written during dispatch
 * (credentials, production, isSignatureRequired, requestType) are read later by the listener and
 * by onActivityResult.
 */
package com.mivanor.wisepad.sdk.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionManager;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleActivity;
import com.mivanor.wisepad.sdk.view.cardsale.MSCardSaleSignatureActivity;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleActivity;
import com.mivanor.wisepad.sdk.view.cashorbanksale.MSCashSaleSignatureView;
import com.mivanor.wisepad.sdk.view.changepin.MSChangePinActivity;
import com.mivanor.wisepad.sdk.view.lasttransaction.MSLastTransactionActivity;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;
import com.mivanor.wisepad.sdk.view.login.ProcessingActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleActivity;
import com.mivanor.wisepad.sdk.view.voidsale.MSVoidSaleTxtDetailsActivity;

import java.io.Serializable;

/**
 * Each completed path ends in setResult followed by finish. Failure results carry status false
 * plus matching statusMessage and errMsg texts, so the caller can read the same keys whatever went
 * wrong.
 */
public class MSAPKHandlerActivity extends Activity {	
	/**
	 * Filled in onPostExecute from the caller's extras. A missing extra becomes an empty string,
	 * so later length checks never see null.
	 */
	private String referenceId;
	private String sessionTokeniser;
	private String username;
	private String password;
	/**
	 * Read from the "production" extra, default false. It selects PRODUCTION or LABS and is
	 * forwarded to the sale screens.
	 */
	private boolean production;
	/**
	 * Set in startTransaction for card sale and cash at POS only. onActivityResult reads it later
	 * to decide whether a successful sale goes through the signature screen before returning.
	 */
	private boolean isSignatureRequired = false;

	/**
	 * Records which login route was taken, so AuthResponseListener knows whether to hand tokens
	 * back or go on to a transaction.
	 */
	public enum RequestType {
	    REQUESTTYPE_NO_TASK,
	    REQUESTTYPE_LOGIN,
	    REQUESTTYPE_LOGIN_UI,
	    REQUESTTYPE_CARDSALE,
	    REQUESTTYPE_CARDSALE_SIGNATURE
	}
	/**
	 * Any value other than REQUESTTYPE_LOGIN makes a successful authentication continue into
	 * startTransaction after a delay.
	 */
	public RequestType requestType = RequestType.REQUESTTYPE_NO_TASK;
	
	// private instance of response listener
	private AuthResponseListener responseListener = null;

	// private instance of controller
	private MSWisepadController controller = null;

	// private instance of progress dialog
	private ProcessingDialog progressDialog = null;

	
	/**
	 * Runs the setup that must exist before dispatch: the progress dialog, AppState and the
	 * orientation. The intent itself is handled later in IntentDispatchTask.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog=null;
		// The dialog is kept in a field because several later paths dismiss it and set it to null:
		// startTransaction, onPause and the auth callback. Each checks for null first, so
		// dismissing twice is harmless.
		progressDialog = new ProcessingDialog(this,getResources().getString(R.string.loginactivity_login),getString(R.string.processing));
		progressDialog.show();
		
		// AppState must be initialised with this context before loadFonts is called on it.
		AppState.getInstance().init(this);
		AppState.getInstance().loadFonts();

				
		// If the "orientation" extra is absent, getStringExtra returns null and equalsIgnoreCase
		// throws. The empty catch absorbs this and the orientation stays at its default. Values
		// other than portrait or landscape also leave it unchanged.
		try{
			if(getIntent().getStringExtra("orientation").equalsIgnoreCase("portrait"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if(getIntent().getStringExtra("orientation").equalsIgnoreCase("landscape"))
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}catch(Exception e){
		}
		
		setContentView(R.layout.ms_layout_apkkit_dummy);
		// Dispatch is deferred so that it runs in onPostExecute on the UI thread after onCreate
		// has returned and the layout is set.
		new IntentDispatchTask().execute();
		
	}
	
	/**
	 * doInBackground does no work. The task exists only so that onPostExecute runs the dispatch on
	 * the main thread, where starting activities and showing dialogs is allowed.
	 */
	class IntentDispatchTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... arg0) {
			return null;
		}
		
		/**
		 * (non-Java doc)
		 * @see android.os.AsyncTask#onPostExecute(Object)
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The action string chooses both the login route here and the transaction type later
			// in startTransaction.
			String action = getIntent().getAction();
			
			// The extra key is read exactly as "refrenceId". A missing value falls back to "", so
			// the token branch below is skipped.
			referenceId = getIntent().getStringExtra("refrenceId") == null ? "": getIntent().getStringExtra("refrenceId");
			sessionTokeniser = getIntent().getStringExtra("sessionTokeniser") == null ? "": getIntent().getStringExtra("sessionTokeniser");
			username = getIntent().getStringExtra("username") == null ? "": getIntent().getStringExtra("username");
			password = getIntent().getStringExtra("password") == null ? "": getIntent().getStringExtra("password");
			production = getIntent().getBooleanExtra("production", false);
			boolean isPrinterSupported=getIntent().getBooleanExtra("isPrinterSupported",false);
			boolean isPrintSignatureOnReceipt=getIntent().getBooleanExtra("isPrintSignatureOnReceipt",false);
			// The environment must be stored before the controller is fetched, because the
			// controller call reads it back through AppPreferences.getGatewayEnvironment().
			if(production){
				AppPreferences.setGatewayEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION);
			}else{
				AppPreferences.setGatewayEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT.LABS);
			}
			
			// The controller and responseListener set here are what requestAuthentication uses.
			// The listener also stops this controller's gateway connection.
			controller = MSWisepadController.getSharedMSWisepadController(MSAPKHandlerActivity.this, AppPreferences.getGatewayEnvironment(),
					MSWisepadController.NETWORK_SOURCE.SIM, null);

			// instantiate auth response listener
			responseListener = new AuthResponseListener();
			// Printer options are saved on every path, before any branch can finish the activity,
			// so later screens read them from AppPreferences.
			AppPreferences.setPrinterSupport(isPrinterSupported);
			AppPreferences.setPrintSignature(isPrintSignatureOnReceipt);
			
			// Branches are checked in priority order. The LogOut action comes first whatever
			// credentials are present. Next, a non-empty reference id and session token skip
			// authentication entirely. Only then are username and password used.
			if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.LogOut"))
			{
				
				
				// The result of the ProcessingActivity screen comes back under request code
				// 4040022 and is passed to the caller unchanged.
				Intent intent = new Intent(MSAPKHandlerActivity.this,
						ProcessingActivity.class);
				MSAPKHandlerActivity.this.startActivityForResult(
						intent, 4040022);
			}else if(referenceId.length() > 0 && sessionTokeniser.length() > 0){
				
				// Tokens supplied by the caller are saved so the transaction screens can use them
				// without a new login.
				AppPreferences.setReferenceId(referenceId);
				AppPreferences.setSessionToken(sessionTokeniser);
				startTransaction();
			}
			else if(username.length() > 0 && password.length() > 0){
				
				// Credential checks run in order. For example, "987654321" (9 characters) fails
				// the length rule, "0123456789" passes length but fails the leading-zero rule, and
				// a valid user id with a 5-character password fails the password rule.
				if(username.length()<10){
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage", getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
					intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_minimum_length_userid_should_be_10_characters));
					setResult(Activity.RESULT_CANCELED, intent);
					MSAPKHandlerActivity.this.finish();
				}else if(username.startsWith("0")){
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage", getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
					intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_user_id_cannot_start_with_0));
					setResult(Activity.RESULT_CANCELED, intent);
					MSAPKHandlerActivity.this.finish();

				}else if(password.length()==0 || password.length()<6){
					Intent intent = new Intent();
					intent.putExtra("status", false);
					intent.putExtra("statusMessage", getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
					intent.putExtra("errMsg", getResources().getString(R.string.apkhandler_activity_minimum_length_password_should_be_6_characters));
					setResult(Activity.RESULT_CANCELED, intent);
					MSAPKHandlerActivity.this.finish();
				}else{

					// The headless LoginAction authenticates and returns the tokens directly.
					// LoginActionUI instead passes the credentials to MSLoginActivity and relays
					// whatever it returns under 4040011.
					if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.LoginAction")){
						requestType = RequestType.REQUESTTYPE_LOGIN;
						authenticate();
					}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.LoginActionUI")){
						requestType = RequestType.REQUESTTYPE_LOGIN_UI;
						
						Intent nextActivityIntent = new Intent(
								MSAPKHandlerActivity.this, MSLoginActivity.class);
						nextActivityIntent.putExtra("username", username);
						nextActivityIntent.putExtra("password", password);
						
						MSAPKHandlerActivity.this.startActivityForResult(
								nextActivityIntent, 4040011);
					}else{
						// Check as we have already logged in or not.
						if(AppPreferences.getUserId().length()!=0 && AppPreferences.getUserPassword().length()!=0
								&& AppPreferences.getReferenceId().length()!=0 && AppPreferences.getSessionToken().length()!=0 ){
							
							// Both stored credentials must match exactly (case-sensitive) for the
							// saved reference id and token to be reused without contacting the
							// gateway.
							if(AppPreferences.getUserId().equals(username) && AppPreferences.getUserPassword().equals(password)){
								
								startTransaction();
								
							}else{
								
								// Credentials differ from the stored ones, so the user confirms
								// first. Choosing yes authenticates with the new pair, and
								// saveLoginData then overwrites the stored values. Choosing no
								// cancels with the transaction_cancel message.
								final Dialog dialog = SdkUtils
										.createDialogWithButtons(
												MSAPKHandlerActivity.this,
												getResources().getString(
														R.string.mswipe),
												"the change in userid or password detected for authentication, do you wish to continue with the new login credentials?",
												SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION,
												getString(R.string.yes),
												getString(R.string.no));
								
								RelativeLayout RLT_yes = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
								RLT_yes
								.setOnClickListener(new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										authenticate();
									}
								});

						
								final RelativeLayout RLT_no = (RelativeLayout) dialog
										.findViewById(R.id.customdlg_sdk_RLT_no);

								RLT_no.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View arg0) {
										dialog.dismiss();
										
										Intent intent = new Intent();	
										intent.putExtra(
												"status",
												false);
										intent.putExtra(
												"statusMessage",
												getString(R.string.transaction_cancel));
										intent.putExtra(
												"errMsg",
												getString(R.string.transaction_cancel));
										setResult(
												Activity.RESULT_CANCELED,
												intent);
										MSAPKHandlerActivity.this.finish();
									}
								});
								dialog.show();

							}
						}else{
							// requestType is still REQUESTTYPE_NO_TASK here, so a successful login
							// continues into startTransaction.
							authenticate();
						}
					}
				}

			}else{
				// Reached when neither both tokens nor both credentials were supplied, for example
				// when only a username is given.
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", "invalid user credentials");
				intent.putExtra("errMsg", "invalid user credentials");
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
			}
			
			
		}
		
	}
	
	/**
	 * Dismisses the progress dialog, then picks the child screen by action, forwarding the
	 * caller's extras under the child's own key names. Each flow has its own request code for
	 * onActivityResult. A validation failure sets a cancelled result and returns before any screen
	 * starts.
	 */
	private void startTransaction() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		Intent nextActivityIntent;
		String action = getIntent().getAction();
		// Kept in a field because the signature decision is made in onActivityResult, after this
		// intent's handling is over.
		if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.CardSaleAction")){
			isSignatureRequired = getIntent()
					.getBooleanExtra("isSignatureRequired", false);
			
			// Empty amounts are rejected. Otherwise commas are stripped and the rest must parse as
			// a number. For example, "1,250.50" becomes "1250.50", then 1250.5, which passes.
			// "0.50" gives 0.5, which is below 1.0 and is rejected.
			String amountCardSale = getIntent().getStringExtra("Amount") == null ? ""
					: getIntent().getStringExtra("Amount");
			// The rejection text is formatted with AppState.defaultCurrency.
			String amountMsgCardSale = String
					.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
							AppState.defaultCurrency);

			if (amountCardSale.length() == 0) {
				
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCardSale);
				intent.putExtra("errMsg", amountMsgCardSale);
				setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				
				return;
			}else if(Double.parseDouble(removeChar(amountCardSale, ',')) < 1.0f){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCardSale);
				intent.putExtra("errMsg", amountMsgCardSale);
				setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
			String title = getIntent().getStringExtra("title");
			
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSCardSaleActivity.class);
			
			// set intent for submit
			nextActivityIntent.putExtra("amount","" + (getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount")));
			
			nextActivityIntent.putExtra("mailId","" + (getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId")));

			nextActivityIntent.putExtra("mobileNumber","" + (getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber")));

			nextActivityIntent.putExtra("reciept","" + (getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept")));

			nextActivityIntent.putExtra("notes","" + (getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes")));

			nextActivityIntent.putExtra("production", production);

			// An empty or missing title is replaced by "card sale", the same label used for the
			// signature screen and the result.
			if(title != null && title.length() >0)
				nextActivityIntent.putExtra("title",title);
			 else
				nextActivityIntent.putExtra("title","card sale");
			nextActivityIntent.putExtra("extra1","" + (getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1")));
			nextActivityIntent.putExtra("extra2","" + (getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2")));
			nextActivityIntent.putExtra("extra3","" + (getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3")));
			 
			// Passed straight from the original intent, so the child and this activity see the
			// same flag.
			nextActivityIntent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

			// The outcome returns under 4040012, where status, message and receipt fields are
			// unpacked.
			this.startActivityForResult(nextActivityIntent,
					4040012);
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.CashAtPosAction")){
			
			// Cash at POS reuses MSCardSaleActivity with isSaleWithCash set, validates
			// "cashAmount" instead of "Amount", and returns under 4040025.
			isSignatureRequired = getIntent()
					.getBooleanExtra("isSignatureRequired", false);
			
			String amountCashAtPos = getIntent().getStringExtra("cashAmount") == null ? ""
					: getIntent().getStringExtra("cashAmount");
			String amountMsgCashAtPos = String
					.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
							AppState.defaultCurrency);
			
			if (amountCashAtPos.length() == 0) {
				
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCashAtPos);
				intent.putExtra("errMsg", amountMsgCashAtPos);
				setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				
				return;
			}else if(Double.parseDouble(removeChar(amountCashAtPos, ',')) < 1.0f){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCashAtPos);
				intent.putExtra("errMsg", amountMsgCashAtPos);
				setResult(Activity.RESULT_CANCELED, intent);
				this.finish();
				return;
			}
			
			String title = getIntent().getStringExtra("title");
			
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSCardSaleActivity.class);
			
			// set intent for submit
			
			nextActivityIntent.putExtra("isSaleWithCash", true);

			nextActivityIntent.putExtra("cashAmount","" + (getIntent().getStringExtra("cashAmount") == null ? "" : getIntent().getStringExtra("cashAmount")));
			
			nextActivityIntent.putExtra("mailId","" + (getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId")));

			nextActivityIntent.putExtra("mobileNumber","" + (getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber")));

			nextActivityIntent.putExtra("reciept","" + (getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept")));

			nextActivityIntent.putExtra("notes","" + (getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes")));

			nextActivityIntent.putExtra("production", production);

			// The later putExtra with the same "title" key replaces this value, so the child sees
			// the title chosen by the if/else below.
			nextActivityIntent.putExtra("title",getIntent().getStringExtra("title"));

			if(title != null && title.length() >0)
				nextActivityIntent.putExtra("title",title);
			 else
				nextActivityIntent.putExtra("title","cash at pos");

			nextActivityIntent.putExtra("extra1","" + (getIntent().getStringExtra("extra1") == null ? "" : getIntent().getStringExtra("extra1")));
			nextActivityIntent.putExtra("extra2","" + (getIntent().getStringExtra("extra2") == null ? "" : getIntent().getStringExtra("extra2")));
			nextActivityIntent.putExtra("extra3","" + (getIntent().getStringExtra("extra3") == null ? "" : getIntent().getStringExtra("extra3")));

			nextActivityIntent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));

			this.startActivityForResult(nextActivityIntent,
					4040025);
		
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.EmiAction")){
			
			// EMI requests get the same empty and below-1.0 amount checks as the card sale flow.
			String amountMsgCashAtPos = String
					.format(getString(R.string.creitsaleamountfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
							AppState.defaultCurrency);
			
			String amount = getIntent().getStringExtra("Amount") == null ? ""
					: getIntent().getStringExtra("Amount");
			if (amount.length() == 0) {
				
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCashAtPos);
				intent.putExtra("errMsg", amountMsgCashAtPos);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
				
				return;
			}else if(Double.parseDouble(removeChar(amount, ',')) < 1.0f){
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCashAtPos);
				intent.putExtra("errMsg", amountMsgCashAtPos);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
				return;
			}
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.LastTrx")){
			
			// No extras are forwarded. The last-transaction screen's result returns under 4040015
			// and is relayed as is.
			Intent nextActivityIntent45 = new Intent(MSAPKHandlerActivity.this,
					MSLastTransactionActivity.class);
			
			this.startActivityForResult(nextActivityIntent45, 4040015);
			
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.CashSaleAction")){
			
			// Cash sale validates with a different message resource and returns under 4040016. A
			// successful result then goes through MSCashSaleSignatureView.
			String amountCardSale = getIntent().getStringExtra("Amount") == null ? ""
					: getIntent().getStringExtra("Amount");

			String amountMsgCreditSale = String
					.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
							AppState.defaultCurrency);

			if (amountCardSale.length() == 0) {
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCreditSale);
				intent.putExtra("errMsg", amountMsgCreditSale);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();

				return;
			}else if(Double.parseDouble(removeChar(amountCardSale, ',')) < 1.0f){
				
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCreditSale);
				intent.putExtra("errMsg", amountMsgCreditSale);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();

				return;
			}
			
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSCashSaleActivity.class);
			
			// set intent for submit
			nextActivityIntent.putExtra("amount","" + (getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount")));
			
			nextActivityIntent.putExtra("mailId","" + (getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId")));

			nextActivityIntent.putExtra("mobileNumber","" + (getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber")));

			nextActivityIntent.putExtra("reciept","" + (getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept")));

			nextActivityIntent.putExtra("notes","" + (getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes")));

			nextActivityIntent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			
			this.startActivityForResult(nextActivityIntent,
					4040016);
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.BankSaleAction")){
			
			// Bank sale uses the same cash sale activity, marked by mIsBankSale, and also forwards
			// "Cheque" and "FormatedDate". It returns under 4040017.
			String amountCardSale = getIntent().getStringExtra("Amount") == null ? ""
					: getIntent().getStringExtra("Amount");

			String amountMsgCreditSale = String
					.format(getString(R.string.creditsalesalecashfragment_you_need_to_enter_a_minimum_amount_of_at_least_inr_001_to_proceed),
							AppState.defaultCurrency);

			if (amountCardSale.length() == 0) {
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCreditSale);
				intent.putExtra("errMsg", amountMsgCreditSale);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();

				return;
			}else if(Double.parseDouble(removeChar(amountCardSale, ',')) < 1.0f){
				
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", amountMsgCreditSale);
				intent.putExtra("errMsg", amountMsgCreditSale);
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();

				return;
			}
			
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSCashSaleActivity.class);
			
			// set intent for submit
			nextActivityIntent.putExtra("mIsBankSale", true);

			nextActivityIntent.putExtra("amount","" + (getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount")));
			
			nextActivityIntent.putExtra("mailId","" + (getIntent().getStringExtra("MailId") == null ? "" : getIntent().getStringExtra("MailId")));

			nextActivityIntent.putExtra("mobileNumber","" + (getIntent().getStringExtra("MobileNumber") == null ? "" : getIntent().getStringExtra("MobileNumber")));

			nextActivityIntent.putExtra("cheque","" + (getIntent().getStringExtra("Cheque") == null ? "" : getIntent().getStringExtra("Cheque")));

			nextActivityIntent.putExtra("formatedDate","" + (getIntent().getStringExtra("FormatedDate") == null ? "" : getIntent().getStringExtra("FormatedDate")));

			nextActivityIntent.putExtra("reciept","" + (getIntent().getStringExtra("Reciept") == null ? "" : getIntent().getStringExtra("Reciept")));

			nextActivityIntent.putExtra("notes","" + (getIntent().getStringExtra("Notes") == null ? "" : getIntent().getStringExtra("Notes")));

			nextActivityIntent.putExtra("isSignatureRequired", getIntent().getBooleanExtra("isSignatureRequired", false));
			
			this.startActivityForResult(nextActivityIntent,
					4040017);
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.VoidSaleAction")){
			
			// The first void step looks up the transaction from amount, last four digits and date.
			// mIsRequestForSubmitVoidDetails false marks this as the lookup stage, and its result
			// under 4040018 opens the details screen.
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSVoidSaleActivity.class);
			
			// set intent for submit
			nextActivityIntent.putExtra("mIsRequestForSubmitVoidDetails", false);
			nextActivityIntent.putExtra("amount","" + (getIntent().getStringExtra("Amount") == null ? "" : getIntent().getStringExtra("Amount")));
			
			nextActivityIntent.putExtra("last4digits","" + (getIntent().getStringExtra("Last4digits") == null ? "" : getIntent().getStringExtra("Last4digits")));
			
			nextActivityIntent.putExtra("selectedDate","" + (getIntent().getStringExtra("SelectedDate") == null ? "" : getIntent().getStringExtra("SelectedDate")));
			
			this.startActivityForResult(nextActivityIntent,
					4040018);
			
		}else if(action != null && action.equalsIgnoreCase("mswipe.wisepad.sdk.ChangePassword")){
			
			// The caller's extras are read as "orignalPassword" and "newPassword", spelled exactly
			// so, and forwarded under the same keys. The result returns under 4040023.
			nextActivityIntent = new Intent(MSAPKHandlerActivity.this,
					MSChangePinActivity.class);
			
			nextActivityIntent.putExtra("orignalPassword","" + (getIntent().getStringExtra("orignalPassword") == null ? "" : getIntent().getStringExtra("orignalPassword")));
			
			nextActivityIntent.putExtra("newPassword","" + (getIntent().getStringExtra("newPassword") == null ? "" : getIntent().getStringExtra("newPassword")));

			this.startActivityForResult(nextActivityIntent,
					4040023);
			
		}
	}

	/**
	 * (non-Java doc)
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Releasing the dialog when the activity goes to the background stops its window outliving
		// the visible activity. Setting it to null makes later dismiss paths skip it.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	
	
	/**
	 * Routes each child result by the request code used when it was started. Most codes copy the
	 * child's resultCode and data into this activity's result and finish. Sale codes may first
	 * chain into a signature screen, and the void lookup chains into a details screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 4040022) {
			
			setResult(resultCode,data);
			MSAPKHandlerActivity.this.finish();
			
		}else if (requestCode == 4040011) {
			if (resultCode == Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
				
			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040016) {

			// On success the child's whole result intent is copied and retargeted to the signature
			// view, so every returned field reaches it. The signature view's outcome comes back
			// under 4040024.
			if (resultCode == Activity.RESULT_OK) {

				Intent intent = new Intent(data);
				intent.setClass(MSAPKHandlerActivity.this,MSCashSaleSignatureView.class);

				MSAPKHandlerActivity.this.startActivityForResult(intent,
						4040024);

			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040025) {

			// data is read before resultCode is checked, so the child must always return a result
			// intent, even when cancelled.
			boolean status = data.getBooleanExtra("status", false);
			String statusMessage = data.getStringExtra("statusMessage");
			String errMsg = "";
			
			if (resultCode == Activity.RESULT_OK) {

				// Uses the flag stored by startTransaction, because the child's result does not
				// carry it.
				if (isSignatureRequired) {
					Intent intent = new Intent(MSAPKHandlerActivity.this,
							MSCardSaleSignatureActivity.class);
					
					// The signature screen gets only the title and the serialized sale response.
					// Its result returns under 4040013 and is relayed unchanged.
					intent.putExtra("Title", "cash at pos");

					intent.putExtra(
							"cardSaleResponseData",
							(Serializable) data
									.getSerializableExtra("cardSaleResponseData"));

					MSAPKHandlerActivity.this.startActivityForResult(intent,
							4040013);
				} else {

					// Without a signature, the result is rebuilt with a fixed set of fields:
					// status, statusMessage, Title, RRNo, AuthCode, TVR, TSI and receiptDetail.
					// Other extras the child returned are not passed on.
					String RRNo = data.getExtras().getString("RRNo");
					String AuthCode = data.getExtras().getString("AuthCode");
					String TVR = data.getExtras().getString("TVR");
					String TSI = data.getExtras().getString("TSI");
					String receiptDetail = data.getExtras().getString("receiptDetail");

					Intent intent=new Intent();
					intent.putExtra("status", status);
					intent.putExtra("statusMessage", statusMessage);
					intent.putExtra("Title", "cash at pos");
					intent.putExtra("RRNo", RRNo);
					
					intent.putExtra("AuthCode", AuthCode);
					intent.putExtra("TVR", TVR);
					intent.putExtra("TSI", TSI);
					intent.putExtra("receiptDetail", receiptDetail);
					
					setResult(Activity.RESULT_OK, intent);
					MSAPKHandlerActivity.this.finish();
					
				}

			} else {
				// A failed cash-at-POS result returns status, statusMessage and errMsg, but not
				// errNo, unlike the card sale branch.
				errMsg = data.getExtras().getString("errMsg");
				
				Intent intent=new Intent();
				intent.putExtra("status", status);
				intent.putExtra("statusMessage", statusMessage);
				intent.putExtra("errMsg", errMsg);
				

				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
			}
		}
		else if (requestCode == 4040014) {

			// Only a non-OK result finishes here. An OK result leaves this activity open without
			// setting a result.
			if (resultCode != Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
				
			}
		} else if (requestCode == 4040012) {

			// Same handling as cash at POS above, but labelled "card sale", and a failure also
			// forwards errNo.
			boolean status = data.getBooleanExtra("status", false);
			String statusMessage = data.getStringExtra("statusMessage");
			String errMsg = "";
			
			if (resultCode == Activity.RESULT_OK) {
				
				if (isSignatureRequired) {
					Intent intent = new Intent(MSAPKHandlerActivity.this,
							MSCardSaleSignatureActivity.class);			
					
					intent.putExtra("Title", "card sale");

					intent.putExtra(
							"cardSaleResponseData",
							(Serializable) data
									.getSerializableExtra("cardSaleResponseData"));

					MSAPKHandlerActivity.this.startActivityForResult(intent,
							4040013);
				} else {
					String RRNo = data.getExtras().getString("RRNo");
					String AuthCode = data.getExtras().getString("AuthCode");
					String TVR = data.getExtras().getString("TVR");
					String TSI = data.getExtras().getString("TSI");
					String receiptDetail = data.getExtras().getString("receiptDetail");

					Intent intent=new Intent();
					intent.putExtra("status", status);
					intent.putExtra("statusMessage", statusMessage);
					intent.putExtra("Title", "card sale");
					intent.putExtra("RRNo", RRNo);
					
					intent.putExtra("AuthCode", AuthCode);
					intent.putExtra("TVR", TVR);
					intent.putExtra("TSI", TSI);
					intent.putExtra("receiptDetail", receiptDetail);

					setResult(Activity.RESULT_OK, intent);
					MSAPKHandlerActivity.this.finish();
				}

			} else {
				errMsg = data.getExtras().getString("errMsg");
				String errNo = data.getExtras().getString("errNo");

				Intent intent=new Intent();
				intent.putExtra("status", status);
				intent.putExtra("statusMessage", statusMessage);
				intent.putExtra("errMsg", errMsg);
				intent.putExtra("errNo", errNo);

				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
			}
		}else if(requestCode == 4040015){
			
			if (resultCode == Activity.RESULT_OK) {
				
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}else{
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
				
				
		}else if (requestCode == 4040018) {
			// A successful lookup opens the void details screen with status true and the
			// transaction fields copied key by key. That screen's result returns under 4040019.
			if (resultCode == Activity.RESULT_OK) {
				
				Intent intent = new Intent(MSAPKHandlerActivity.this,
						MSVoidSaleTxtDetailsActivity.class);
				
				intent.putExtra("status", true);
				intent.putExtra("trxDate",data.getStringExtra("trxDate"));
				
				intent.putExtra("formatedDate",data.getStringExtra("formatedDate"));
				
				intent.putExtra("stanId",data.getStringExtra("stanId"));
				
				intent.putExtra("voucherNo",data.getStringExtra("voucherNo"));
				
				intent.putExtra("cardNo",data.getStringExtra("cardNo"));
				
				intent.putExtra("trxAmnt",data.getStringExtra("trxAmnt"));
				
				intent.putExtra("authCode",data.getStringExtra("authCode"));
				
				intent.putExtra("rrNo",data.getStringExtra("rrNo"));

				MSAPKHandlerActivity.this.startActivityForResult(intent,
						4040019);
			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040019) {
			if (resultCode == Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
				
			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040017) {

			// Bank sale success chains into the same signature view as cash sale, sharing result
			// code 4040024.
			if (resultCode == Activity.RESULT_OK) {

				Intent intent = new Intent(data);
				intent.setClass(MSAPKHandlerActivity.this,MSCashSaleSignatureView.class);

				MSAPKHandlerActivity.this.startActivityForResult(intent,
						4040024);

			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040024) {

			if (resultCode == Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();

			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040023) {

			if (resultCode == Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();

			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}else if (requestCode == 4040013) {

			if (resultCode == Activity.RESULT_OK) {

				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();

			} else {
				setResult(resultCode,data);
				MSAPKHandlerActivity.this.finish();
			}
		}
	}

	/**
	 * Public entry used by both the dispatch code and the confirmation dialog. It depends on
	 * controller, responseListener, username and password having been set in onPostExecute.
	 */
	public void authenticate() {
		requestAuthentication();
	}

	/**
	 * This method is used to start the authentication process.
	 */
	private void requestAuthentication() {

		// Updates the dialog text, then starts an asynchronous merchant login with the stored
		// credentials. The outcome arrives later in AuthResponseListener.onReponseData, not as a
		// return value.
		try {
			progressDialog.setMessage(getString(R.string.authenticating));
			// authenticate merchant
			controller.authenticateMerchant(username, password,
					responseListener);
		} catch (Exception exception) {
		}
	}

	/**
	 * This class will implement response method. This will take action on the
	 * response passed from Controller.
	 * 
	 * 
	 */
	class AuthResponseListener implements MSWisepadControllerResponseListener {

		/**
		 * Runs once per login attempt. It dismisses the dialog, closes the gateway connection, and
		 * either returns tokens, continues to a transaction, or reports the failure reason.
		 */
		@Override
		public void onReponseData(MSDataStore response) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			try {
				if (controller != null) {
					// Errors while stopping the connection are ignored, so the login outcome below
					// is still delivered.
					controller.stopMSGatewayConnection();
				}
			} catch (Exception e) {
			}

			// The response is cast to LoginResponseData, so this listener must only be passed to
			// the login call.
			LoginResponseData data = (LoginResponseData) response;

			if (data.getResponseStatus()) {

				// Saving happens before either branch, so both the headless return and the later
				// transaction see the new reference id and token.
				saveLoginData(data);
				
				if(requestType == RequestType.REQUESTTYPE_LOGIN){
					
					Intent intent = new Intent();
					intent.putExtra("status", true);
					intent.putExtra("Reference_Id", data.getReferenceId());
					intent.putExtra("Session_Tokeniser", data
							.getSessionTokeniser());
					setResult(Activity.RESULT_OK, intent);
					MSAPKHandlerActivity.this.finish();
				}else{
					 
					// Any route other than headless login continues into startTransaction after a
					// 3000 ms delay, posted on a Handler created in this callback.
					Handler handle=new Handler();
					handle.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							startTransaction();
						}
					}, 3000);
					
				}
				

			} else {
				// A rejected login returns the gateway's failure reason as both statusMessage and
				// errMsg.
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", data.getResponseFailureReason());
				intent.putExtra("errMsg", data.getResponseFailureReason());
				setResult(Activity.RESULT_CANCELED, intent);
				MSAPKHandlerActivity.this.finish();
			}
		}
	}

	/**
	 * This method is used to store the username, password and login data.
	 * 
	 * @param data
	 */
	public void saveLoginData(LoginResponseData data) {

		// Stores the entered username and password from the fields and the reference id and token
		// from the response. These four values are what the reuse check in onPostExecute compares
		// on a later call. They are written before saveLoginSession, so an exception there, which
		// is ignored, does not lose them.
		SessionManager sessionManager = new SessionManager(this);

		AppPreferences.setUserId(username);
		AppPreferences.setUserPassword(password);
		AppPreferences.setSessionToken(data.getSessionTokeniser());
		AppPreferences.setReferenceId(data.getReferenceId());

		try {
			sessionManager.saveLoginSession(data);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Builds a copy of s with every occurrence of c dropped. For example, removeChar("1,00,000",
	 * ',') returns "100000", and an empty s returns "". The amount checks use it so grouped
	 * amounts parse as numbers.
	 */
	public String removeChar(String s, char c) {
		String r = "";
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != c)
				r += s.charAt(i);
		}
		return r;
	}
}
