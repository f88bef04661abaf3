/*
 * Looks up the details of an earlier card sale so that it can be voided, and hands them back to
 * the caller as result extras. initVoidSale builds a TransactionData from the intent extras and a
 * date, then requestTransactionDetails passes it to the shared MSWisepadController. The answer
 * arrives asynchronously in TransactionDetailsListener, which sets RESULT_OK or RESULT_CANCELED
 * and finishes the activity.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.TransactionData;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionProcessor;

import java.util.Calendar;

/**
 * <h1>VoidSaleActivity</h1> Activity class for voidsale details transaction.
 *
 */
public class MSVoidSaleActivity extends Activity {

	/**
	 * Shown as soon as the lookup starts and dismissed only by TransactionDetailsListener.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Request values for the lookup; its transactionTime is also echoed back as the "formatedDate"
	 * extra on success.
	 */
	public TransactionData transactionData;

	private TransactionProcessor transactionRequest = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);

		// The lookup begins straight from onCreate, with no user input on this screen.
		initVoidSale();
	}

	/**
	 * Initiate the activity screen variables from the intent extras and the current date
	 */
	private void initVoidSale() {
		progressDialog = null;
		progressDialog = new ProgressDialog(this);
		progressDialog.show();

		transactionData = new TransactionData();

		// A missing "amount" extra becomes an empty string, so the controller never receives null
		// here.
		transactionData.cashbackAmount = (getIntent().getStringExtra("amount") == null ? ""
				: getIntent().getStringExtra("amount"));
		// The same "amount" value goes into surchargeAmount, but only cashbackAmount is sent in
		// the request.
		transactionData.surchargeAmount = (getIntent().getStringExtra("amount") == null ? ""
				: getIntent().getStringExtra("amount"));
		// The "last4digits" extra is stored in cardType, which is the card argument passed to
		// getCardSaleTrxDetails.
		transactionData.cardType = (getIntent().getStringExtra("last4digits") == null ? ""
				: getIntent().getStringExtra("last4digits"));

		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		// Calendar.MONTH is zero-based, hence the +1, and nothing is zero-padded: month index 2
		// and day 5 in year Y give "Y-3-5".
		transactionData.transactionTime = year + "-" + (month + 1) + "-" + day;
		// the day the merchant app chose (its SelectedDate) replaces today
		if (getIntent().getStringExtra("selectedDate") != null && getIntent().getStringExtra("selectedDate").length() > 0) {
			transactionData.transactionTime = getIntent().getStringExtra("selectedDate");
		}

		// Runs only after transactionTime is final, so a "selectedDate" override is the date that
		// gets sent.
		requestTransactionDetails();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the lookup with the same three extras as the failure paths, using the
		// generic cancel text.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra("statusMessage", getString(R.string.cancel));
			intent.putExtra("errorMsg", getString(R.string.cancel));
			setResult(Activity.RESULT_CANCELED, intent);
			cleanupAndFinish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sending transaction details request through the wisepad controller.
	 *
	 */
	private void requestTransactionDetails() {

		try {
			// Uses the SIM network source with the stored gateway environment.
			MSWisepadController simSwipeController = MSWisepadController
					.getSharedMSWisepadController(
							MSVoidSaleActivity.this,
							AppPreferences.getGatewayEnvironment(),
							MSWisepadController.NETWORK_SOURCE.SIM, null);

			// Sends the stored reference id and session token together with the date, amount and
			// card digits; the result comes later through the listener.
			simSwipeController
					.getCardSaleTrxDetails(
							AppPreferences.getReferenceId(),
							AppPreferences.getSessionToken(),
							transactionData.transactionTime,
							transactionData.cashbackAmount,
							transactionData.cardType,
							new TransactionDetailsListener());

		} catch (Exception e) {

			// Any exception while starting the request ends the activity at once with a fixed
			// failure message.
			Intent intent = new Intent();
			intent.putExtra("status", false);
			intent.putExtra(
					"statusMessage",
					getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			intent.putExtra(
					"errorMsg",
					getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			setResult(Activity.RESULT_CANCELED, intent);
			cleanupAndFinish();

		}
	}

	/**
	 * Get the transaction details response.
	 *
	 */
	class TransactionDetailsListener implements
			MSWisepadControllerResponseListener {

		@Override
		public void onReponseData(MSDataStore msDataStore) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			TransactionDetailsResponseData data = (TransactionDetailsResponseData) msDataStore;
			// On success, copies each detail the void screen needs into the result extras.
			if (data.getResponseStatus()) {
				Intent intent = new Intent();
				intent.putExtra("status", true);
				intent.putExtra("trxDate", data.getTrxDate());
				// Returns the date actually used for the lookup, which may differ from the trxDate
				// the server reported.
				intent.putExtra("formatedDate", transactionData.transactionTime);
				intent.putExtra("stanId", data.getStanNo());
				intent.putExtra("voucherNo", data.getVoucherNo());
				intent.putExtra("cardNo", data.getCardLastFourDigits());
				intent.putExtra("trxAmnt", data.getTrxAmount());
				intent.putExtra("authCode", data.getAuthNo());
				intent.putExtra("rrNo", data.getRRNo());
				MSVoidSaleActivity.this.setResult(Activity.RESULT_OK, intent);
				MSVoidSaleActivity.this.finish();

			} else {
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("statusMessage",
						data.getResponseFailureReason());
				intent.putExtra("errorMsg", data.getResponseFailureReason());
				MSVoidSaleActivity.this.setResult(Activity.RESULT_CANCELED,
						intent);
				cleanupAndFinish();
			}

		}

	}

	/**
	 * Close the activity screen and release all the activity resources.
	 */
	public void cleanupAndFinish() {

		releaseRequest();
		finish();
	}

	/**
	 * Release all the resources related to requests.
	 */
	public void releaseRequest() {

		if (transactionRequest != null) {
			transactionRequest = null;
		}
	}
}
