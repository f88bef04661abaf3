/*
 * Changes the user's password through the gateway as soon as the activity opens, without asking
 * for input. onCreate shows a progress dialog and calls changePin. changePin reads the old and new
 * passwords from the Intent and sends them, with the stored reference id and session token, to the
 * shared controller. ChangePinListener dismisses the dialog. On success it resets the local
 * session and returns RESULT_OK with the new "sessionTokeniser"; otherwise it returns
 * RESULT_CANCELED with the gateway's failure reason.
 */
package com.mivanor.wisepad.sdk.view.changepin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.SessionManager;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MSChangePinActivity extends Activity {
	
	ProgressDialog progressDialog=null;
	
	/**
	 * Both hold the Intent values for the request and default to "" when an extra is missing.
	 */
	String originalPassword="";
	String newPassword="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_settings_changepin_view);
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();
		changePin();
	}
	
	private void changePin() {
		// Callers must use the exact key "orignalPassword", as spelled here.
		originalPassword = getIntent().getStringExtra("orignalPassword") == null ? "" : getIntent().getStringExtra("orignalPassword");
		newPassword = getIntent().getStringExtra("newPassword") == null ? "" : getIntent().getStringExtra("newPassword");
		
		try {
			MSWisepadController msc = MSWisepadController.getSharedMSWisepadController(this, 
					AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);
			msc.changePassword(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), originalPassword, 
					newPassword, new ChangePinListener());
			
		} catch (Exception e) {
			// Reached when the request cannot be started; the result carries the generic
			// not-changed message rather than a gateway reason.
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage", getString(R.string.changepinactivity_the_password_was_not_changed_successfully_please_try_again));
			intent.putExtra("errMsg", getString(R.string.changepinactivity_the_password_was_not_changed_successfully_please_try_again));
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}
		
	}

	
	class ChangePinListener implements MSWisepadControllerResponseListener {
		
		@Override
		public void onReponseData(MSDataStore data) {
			
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// The cast expects every reply to be ChangePasswordResponseData; any other type throws
			// ClassCastException here.
			ChangePasswordResponseData cpData = (ChangePasswordResponseData)data;
			if(cpData.getResponseStatus())
			{
				SessionManager sessionManager = new SessionManager(MSChangePinActivity.this);
				// A failing reset is swallowed, so the success result is still returned.
				try {
					sessionManager.resetSession();
				} catch (Exception e2) {
					
				}
				Intent intent = new Intent();
				intent.putExtra("status", true);
				intent.putExtra("statusMessage",  getString(R.string.changepinactivity_password_changed_successfully));
				intent.putExtra("errMsg", getString(R.string.changepinactivity_password_changed_successfully));
				// The new tokeniser from the reply goes back to the caller, since the local
				// session has just been reset.
				intent.putExtra("sessionTokeniser", cpData.getSessionTokeniser());
				setResult(Activity.RESULT_OK, intent);
				finish();
				
			}
			else {
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage", cpData.getResponseFailureReason());
				intent.putExtra("errMsg", cpData.getResponseFailureReason());
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		}
	}

}
