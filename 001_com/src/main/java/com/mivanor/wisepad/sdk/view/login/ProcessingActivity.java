/*
 * Shows a processing dialog for three seconds, then clears the stored user id, password, session
 * token and reference id from AppPreferences and finishes with RESULT_OK. scheduleFinish posts
 * finishWithResult to a Handler created on the thread that runs onCreate, so the clearing happens
 * on that thread after the delay.
 */
package com.mivanor.wisepad.sdk.view.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.AppPreferences;

public class ProcessingActivity extends Activity {

    ProcessingDialog processingDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_layout_apkkit_dummy);

        processingDialog = null;
        processingDialog = new ProcessingDialog(ProcessingActivity.this, "", getString(R.string.processing));
        processingDialog.show();
        scheduleFinish();

    }

    private void scheduleFinish() {
        // The delay is 3000 ms, counted from the end of onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finishWithResult();
            }
        }, 3000);
    }

    // Clears the stored credentials and session, then finishes
    private void finishWithResult() {
        if (processingDialog != null) {
            processingDialog.dismiss();
            processingDialog = null;
        }
        try {
            // Each value is overwritten with an empty string rather than removed.
            AppPreferences.setUserId("");
            AppPreferences.setUserPassword("");
            AppPreferences.setSessionToken("");
            AppPreferences.setReferenceId("");
        } catch (Exception ex) {
            setResult(Activity.RESULT_CANCELED);
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

}
