/*
 * Callbacks that CashSaleReceiptView posts to the main looper when Clear or Submit is tapped.
 */
package com.mivanor.wisepad.sdk.component;

import android.view.View;

public interface OnClickCardSaleReceiptViewListener {
	
	public void onClickSubmit(View view);
	public void onClickClear(View view);
	
	}
