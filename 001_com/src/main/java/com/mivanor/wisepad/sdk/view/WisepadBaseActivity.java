/*
 * Base activity for the SDK screens. On create it takes the shared AppState instance as session
 * and sets the window title by whether the default environment is production. On start it looks up
 * the top-bar menu and cancel layouts, so a subclass must have set its content view before then.
 */
package com.mivanor.wisepad.sdk.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.AppState;

public class WisepadBaseActivity extends Activity{
	public AppState session = null;
	public boolean initialized =true;
	public LinearLayout topMenuLayout = null;
	public LinearLayout cancelLayout = null;
	private LinearLayout titleLayout = null;
	public boolean active = false;
	private ProcessingDialog loadingDialog = null;
	private BroadcastReceiver receiver = null;
	public boolean visible = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = AppState.getInstance();



		if(AppState.defaultEnvironment == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION){
			this.setTitle(getString(R.string.app_name_live));
		}
		else{
			this.setTitle(getString(R.string.app_name_labs));
		}

	}
	
	@Override
	protected void onStart() {
		// findViewById returns null when the current layout lacks these ids, so both fields stay
		// null on screens without that top bar.
		topMenuLayout = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu);
		
		cancelLayout = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
		
		super.onStart();
	}
}
