/*
 * Starts a bank or cash sale at once from the values in its launching Intent, with no screen
 * input. onCreate copies the extras into saleData, with null strings turned into "", and calls the
 * matching process method. The base class then returns the result. The back key returns a
 * cancelled result with the transaction_cancel message.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.TransactionData;

public class MSCashSaleActivity extends BaseCashSaleActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);
		
		isBankSale = getIntent().getBooleanExtra("isBankSale", false);
		saleData = new TransactionData();
		// The "mIsBankSale" extra, when present, decides the flow. If it is absent, the value
		// read two lines above is kept.
		isBankSale = getIntent().getBooleanExtra("mIsBankSale", isBankSale);
		if (isBankSale) {
			// Extras map to fields by position: "mailId" fills merchantId, "mobileNumber" fills
			// authCode, "notes" fills terminalId and "reciept" fills referenceNumber.
			// surchargeAmount takes the same "amount" value.
			saleData.amount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			saleData.surchargeAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			saleData.merchantId = getIntent().getStringExtra("mailId") == null ? "" : getIntent().getStringExtra("mailId");
			saleData.authCode = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
			saleData.terminalId =  getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
			saleData.referenceNumber = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
			// Only the bank flow reads "cheque" and "formatedDate", because processBankSale sends
			// statusMessage and transactionTime and processCashSale does not.
			saleData.statusMessage = getIntent().getStringExtra("cheque") == null ? "" : getIntent().getStringExtra("cheque");
			saleData.transactionTime = getIntent().getStringExtra("formatedDate") == null ? "" : getIntent().getStringExtra("formatedDate");
			// reversed is taken from "isSignatureRequired" and defaults to false when that extra
			// is absent.
			saleData.reversed = getIntent().getBooleanExtra("isSignatureRequired", false);
			this.processBankSale();
		}
		else {
			saleData.amount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			saleData.surchargeAmount = getIntent().getStringExtra("amount") == null ? "" : getIntent().getStringExtra("amount");
			saleData.merchantId = getIntent().getStringExtra("mailId") == null ? "" : getIntent().getStringExtra("mailId");
			saleData.authCode = getIntent().getStringExtra("mobileNumber") == null ? "" : getIntent().getStringExtra("mobileNumber");
			saleData.terminalId =  getIntent().getStringExtra("notes") == null ? "" : getIntent().getStringExtra("notes");
			saleData.referenceNumber = getIntent().getStringExtra("reciept") == null ? "" : getIntent().getStringExtra("reciept");
			saleData.reversed = getIntent().getBooleanExtra("isSignatureRequired", false);
			this.processCashSale();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back returns RESULT_CANCELED and true, so the default back handling is skipped; every
        // other key goes to the superclass.
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
		       	
				Intent intent = new Intent();
				intent.putExtra("status", false);
				intent.putExtra("errMsg", getString(R.string.transaction_cancel));
				intent.putExtra("statusMessage", getString(R.string.transaction_cancel));
				
				setResult(Activity.RESULT_CANCELED, intent);
		    	finish();
		        
		    return true;
	    }
	    
	    return super.onKeyDown(keyCode, event);
	}
}
