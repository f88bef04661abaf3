/*
 * Shows the outcome of the most recent payment transaction. onCreate shows a progress dialog and
 * asks the shared MSWisepadController for the last transaction, using the reference id and session
 * token stored in AppPreferences. The reply arrives in LastTransactionResponseListener, which
 * closes the dialog and then either finishes with RESULT_CANCELED and the failure reason or fills
 * the detail views. Every way out returns an Intent to the caller with the extras status,
 * statusMessage and errMsg: the failure path, the done button and the back key.
 */
package com.mivanor.wisepad.sdk.view.lasttransaction;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class MSLastTransactionActivity extends Activity {

    /**
     * Starts as an empty object so the field is never null before a reply arrives; the listener
     * replaces it with the controller's reply before showTransactionDetails reads it.
     */
    private LastTransactionResponseData lastTransaction = new LastTransactionResponseData();
    ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_lasttransaction_view);

        progressDialog = null;
        // The dialog is shown before the request is sent and only the response listener dismisses
        // it, so it covers the whole wait for the reply.
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
        fetchLastTransaction();
    }

    /**
     * Makes the content layout visible and copies each field of lastTransaction into its label in
     * lower case; the amount is prefixed with AppState.defaultCurrency and a space. It is called
     * only after a successful response. Any exception while the views are filled is caught and
     * printed, and the screen keeps whatever had been set up to that point.
     */
    private void showTransactionDetails() {
        try{
            RelativeLayout rellaoutLTX = (RelativeLayout) findViewById(R.id.lasttxstatus_REL_content);
            rellaoutLTX.setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.lasttransactionactivity_last_tx));

            TextView txtViewLTX = (TextView) findViewById(R.id.lasttxstatus_TXT_status);
            String y = lastTransaction.getTrxStatus().toLowerCase();
            txtViewLTX.setText(y);

            // Only a status equal to "approved", ignoring case, is shown in green; every other
            // value, including an empty one, is shown in red.
            if (y.equalsIgnoreCase("approved"))
                txtViewLTX.setTextColor(getResources().getColor(R.color.green));
            else
                txtViewLTX.setTextColor(getResources().getColor(R.color.red));

            ((TextView) findViewById(R.id.lasttxstatus_TXT_totalamount)).setText(AppState.defaultCurrency + " " + lastTransaction.getTrxAmount());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_date)).setText(lastTransaction.getTrxDate().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_type)).setText(lastTransaction.getTrxType().toLowerCase().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_cardholder)).setText(lastTransaction.getCardHolderName().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_last4digits)).setText(lastTransaction.getCardLastFourDigits().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_authorisingcode)).setText(lastTransaction.getAuthNo().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_rrno)).setText(lastTransaction.getRRNo().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_standid)).setText(lastTransaction.getStanNo().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_voucher)).setText(lastTransaction.getVoucherNo().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_txmsg)).setText(lastTransaction.getTerminalMessage().toLowerCase());
            ((TextView) findViewById(R.id.lasttxstatus_TXT_notes)).setText(lastTransaction.getTrxNotes().toLowerCase());

            // Done and back both report status true with empty messages. The lookup succeeded,
            // whatever the status of the transaction itself.
            ImageButton doneBtn = (ImageButton) findViewById(R.id.lasttxstatus_BTN_done);
            doneBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent();
                    i.putExtra("status",true);
                    i.putExtra("statusMessage","");
                    i.putExtra("errMsg","");
                    setResult(Activity.RESULT_OK, i);
                    finish();
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed and gives the same success result as the done button, instead
        // of the default finish without a result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent i = new Intent();
            i.putExtra("status",true);
            i.putExtra("statusMessage","");
            i.putExtra("errMsg","");
            setResult(Activity.RESULT_OK, i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    private void fetchLastTransaction() {
        try {
            // Passes no gateway connection listener, unlike the login screen; the request uses the
            // session values stored by a previous login.
            MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, null);
            controller.getLastTransactionDetails(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), new LastTransactionResponseListener());
        } catch (Exception ex) {
            // If getting the controller or sending the request throws, the activity ends at once
            // with RESULT_CANCELED and the same localized message in both statusMessage and
            // errMsg.
            Intent i = new Intent();
            i.putExtra("status",false);
            i.putExtra("statusMessage",getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));
            i.putExtra("errMsg",getString(R.string.lasttransactionactivity_unable_to_process_last_transaction));
            setResult(Activity.RESULT_CANCELED,i);
            finish();
        }
    }

    class LastTransactionResponseListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore aMSDataStore) {
            // The null check and the reset make sure the dialog is dismissed only once, even if a
            // second reply arrives.
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }
            //dataStore should be casted to relavent data object that you are expecting to get
            lastTransaction = (LastTransactionResponseData) aMSDataStore;
            // A false response status finishes with RESULT_CANCELED and the server's failure
            // reason in both message extras; true goes on to fill the detail views.
            boolean status = lastTransaction.getResponseStatus();
            if(status == false)
            {
                Intent i = new Intent();
                i.putExtra("status",false);
                i.putExtra("statusMessage",lastTransaction.getResponseFailureReason());
                i.putExtra("errMsg",lastTransaction.getResponseFailureReason());
                setResult(Activity.RESULT_CANCELED,i);
                finish();
            }
            else if (status == true) {
                showTransactionDetails();
            }
        }
    }

}
