/*
 * Shows the details of a sale about to be voided and, when the user confirms, submits the void
 * through the shared MSWisepadController. Its intent extras use the same keys that
 * MSVoidSaleActivity returns on success. showDetails fills the labels and wires the next button.
 * submitVoidTransaction sends the stored values, and VoidResponseListener sets the result and
 * closes the screen. The controller is obtained once in onCreate, before any submission can
 * happen.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionProcessor;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;

/**
 * <h1>MSVoidSaleTxtDetailsActivity</h1> Activity class for void sale
 * transaction details
 *
 */
public class MSVoidSaleTxtDetailsActivity extends Activity {

	AppState transactionInfo = null;

	private TransactionProcessor pendingRequest = null;

	private ProgressDialog progressDialog = null;

	/**
	 * Set in onCreate and reused by submitVoidTransaction for the void request.
	 */
	private MSWisepadController wisepadController = null;

	/**
	 * Copied from the intent in showDetails; they are sent in the void request and echoed back in
	 * the success result.
	 */
	String formattedDate;
	String trxDate;
	String stanId;
	String voucherNo;
	String cardNumber;
	String trxAmount;
	String authCode;
	String rrNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_voidsale_trx_detailsview);

		// Must come before showDetails, because the button it wires uses this controller.
		wisepadController = MSWisepadController.getSharedMSWisepadController(
				this, AppPreferences.getGatewayEnvironment(),
				MSWisepadController.NETWORK_SOURCE.SIM, null);

		showDetails();
	}

	/**
	 * Reads every detail extra into the fields, fills the labels and attaches the debounced submit
	 * handler to the next button.
	 */
	public void showDetails() {

		((TextView) findViewById(R.id.topbar_LBL_heading))
				.setText(getResources().getString(R.string.void_sale));

		formattedDate = this.getIntent().getStringExtra("formatedDate");
		trxDate = this.getIntent().getStringExtra("trxDate");
		stanId = this.getIntent().getStringExtra("stanId");
		voucherNo = this.getIntent().getStringExtra("voucherNo");
		cardNumber = this.getIntent().getStringExtra("cardNo");
		trxAmount = this.getIntent().getStringExtra("trxAmnt");
		authCode = this.getIntent().getStringExtra("authCode");
		rrNo = this.getIntent().getStringExtra("rrNo");

		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_TxDateTime))
				.setText(trxDate.toLowerCase());
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_last4digits))
				.setText(cardNumber);
		((TextView) findViewById(R.id.creditsale_LBL_Amtprefix))
				.setText(transactionInfo.defaultCurrency);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_AmtRs))
				.setText(trxAmount);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_AuthNo))
				.setText(authCode);
		((TextView) findViewById(R.id.voidsaletxtdetails_LBL_RRNo))
				.setText(rrNo);

		((ImageButton) findViewById(R.id.voidsaletxtdetails_BTN_next))
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// The 2000 ms guard uses a static timestamp shared with MSLoginActivity,
						// and every tap resets it, even an ignored one. If a tap went through at
						// time t, taps at t+1500 and t+3000 are both ignored, since each is only
						// 1500 ms after the last tap.
						if ((System.currentTimeMillis() - MSLoginActivity.lastSubmitTime) >= 2000) {
							submitVoidTransaction();
						}
						MSLoginActivity.lastSubmitTime = System
								.currentTimeMillis();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back gives up the void and reports a cancel result with the generic cancel text.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage", getString(R.string.cancel));
			intent.putExtra("errorMsg", getString(R.string.cancel));
			setResult(Activity.RESULT_CANCELED, intent);
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sending void transaction request through the wisepad controller.
	 *
	 */
	public boolean submitVoidTransaction() {
		try {
			// Sends the details received from the previous screen; formattedDate is the day
			// looked up there, not trxDate. The empty string fills the remaining argument. The
			// result arrives asynchronously in VoidResponseListener.
			this.wisepadController.processVoidTransaction(
					AppPreferences.getReferenceId(),
					AppPreferences.getSessionToken(), formattedDate,
					this.trxAmount, this.cardNumber, this.stanId,
					this.voucherNo, "", new VoidResponseListener());
		} catch (Exception ex) {

			// A failure to start the request ends the screen at once with a fixed failure message.
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra(
					"statusMessage",
					getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			intent.putExtra(
					"errorMsg",
					getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			setResult(Activity.RESULT_CANCELED, intent);
			closeActivity();

		}

		// Returns true whether the request started or failed; the click handler ignores the value.
		return true;
	}

	/**
	 * Close the activity screen and release all the activity resources.
	 */
	public void closeActivity() {
		// Releases request state before finishing, so every close path goes through one method.
		releaseRequest();
		this.finish();
	}

	/**
	 * Release all the resources related to requests.
	 */
	public void releaseRequest() {
		if (pendingRequest != null) {
			pendingRequest = null;
		}
	}

	class VoidResponseListener implements MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore msDataStore) {

			if (MSVoidSaleTxtDetailsActivity.this.progressDialog != null) {
				MSVoidSaleTxtDetailsActivity.this.progressDialog.dismiss();
				MSVoidSaleTxtDetailsActivity.this.progressDialog = null;
			}

			// Responses of any other type are ignored, and the screen then stays open.
			if (msDataStore instanceof VoidTransactionResponseData) {
				VoidTransactionResponseData data = (VoidTransactionResponseData) msDataStore;

				if (data.getResponseStatus()) {

					// On success, statusMessage and errorMsg both carry the server's success text,
					// and the sale details are returned unchanged.
					Intent intent = new Intent();
					intent.putExtra("status", true);
					intent.putExtra("statusMessage",
							data.getResponseSuccessMessage());
					intent.putExtra("errorMsg",
							data.getResponseSuccessMessage());
					// Returns the server-reported trxDate, not the formattedDate that was used for
					// the request.
					intent.putExtra("trxDate",
							MSVoidSaleTxtDetailsActivity.this.trxDate);
					intent.putExtra("stanId",
							MSVoidSaleTxtDetailsActivity.this.stanId);
					intent.putExtra("voucherNo",
							MSVoidSaleTxtDetailsActivity.this.voucherNo);
					intent.putExtra("cardNo",
							MSVoidSaleTxtDetailsActivity.this.cardNumber);
					intent.putExtra("trxAmnt",
							MSVoidSaleTxtDetailsActivity.this.trxAmount);
					intent.putExtra("authCode",
							MSVoidSaleTxtDetailsActivity.this.authCode);
					intent.putExtra("rrNo",
							MSVoidSaleTxtDetailsActivity.this.rrNo);

					setResult(Activity.RESULT_OK, intent);
					closeActivity();

				} else {
					// Any exception while building the failure result is discarded without a
					// message.
					try {
						Intent intent = new Intent();
						intent.putExtra("status", false);
						intent.putExtra("statusMessage",
								data.getResponseFailureReason());
						intent.putExtra("errorMsg",
								data.getResponseFailureReason());
						setResult(Activity.RESULT_CANCELED, intent);
						closeActivity();
					} catch (Exception ex) {

					}
				}
			}
		}
	}

}
