/*
 * Collects a merchant user id and password, checks them locally and sends them to the gateway
 * through the shared MSWisepadController. Typing in the password field starts the gateway
 * connection, and GatewayConnectionListener shows its state in the top-bar icon. The connection is
 * stopped when a login response arrives or when the activity stops. validateAndLogin decides
 * whether authenticate runs, and LoginResponseListener ends the activity. On success it stores the
 * credentials and session in AppPreferences and returns Reference_Id and Session_Tokeniser.
 * Otherwise it returns RESULT_CANCELED with the failure reason.
 */
package com.mivanor.wisepad.sdk.view.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.customviews.ProcessingDialog;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

public class MSLoginActivity extends Activity {


    AppState settings = null;
    /**
     * Created after the login request is sent and dismissed by the response listener.
     */
    private ProcessingDialog progressDialog = null;

    private boolean busy = false;
    public ImageView topbarImage;

    /**
     * Loaded in onCreate and played on topbarImage while the gateway reports Connecting.
     */
    public Animation connectingAnimation;

    private ImageView userIdIcon = null;
    private ImageView pinIcon = null;
    private TextView merchantIdField = null;
    private TextView passwordField = null;
    private ImageButton signInButton = null;
    /**
     * Filled from the username and password extras of the starting Intent, and empty when an extra
     * is absent.
     */
    private String initialUsername = "";
    private String initialPassword = "";
    private LoginResponseListener responseListener = null;
    /**
     * Set by the response listener and read by saveCredentials, so saveCredentials can run only
     * after a response has arrived.
     */
    private LoginResponseData loginResponse = null;

    private MSWisepadController controller = null;

    /**
     * Static, so every instance of this activity in the process shares the two-second resubmission
     * window.
     */
    public static long lastSubmitTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        settings = AppState.getInstance();

        setContentView(R.layout.ms_loginview);
        
        connectingAnimation = AnimationUtils.loadAnimation(this, R.anim.ms_alpha_anim);
        // The GatewayConnectionListener passed here receives the connection-state events that
        // switch the top-bar icon.
        controller = MSWisepadController.getSharedMSWisepadController(this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM, new GatewayConnectionListener());
        responseListener = new LoginResponseListener();
        setupViews();
        
        // A missing extra becomes an empty string, so setText and the later length checks never
        // see null.
        initialUsername = (getIntent().getStringExtra("username") == null ? "" : getIntent().getStringExtra("username"));
        initialPassword = (getIntent().getStringExtra("password") == null ? "" : getIntent().getStringExtra("password"));
        
        merchantIdField.setText(initialUsername);
        merchantIdField.requestFocus();
        passwordField.setText(initialPassword);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels the login and returns RESULT_CANCELED with the transaction_cancel message
        // in both statusMessage and errMsg.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            Intent i = new Intent();
            i.putExtra("status",false);
            i.putExtra("statusMessage",MSLoginActivity.this.getString(R.string.transaction_cancel));
            i.putExtra("errMsg", MSLoginActivity.this.getString(R.string.transaction_cancel));
            setResult(Activity.RESULT_CANCELED,i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    
    /**
     * Wires up the fields, the length limits, the rule that enables sign-in, and both ways to
     * submit: the button and the keyboard's Done action.
     */
    private void setupViews()
    {

        
        ((TextView) findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.loginactivity_login));
        topbarImage = (ImageView) findViewById(R.id.topbar_IMG_position2);
        topbarImage.setVisibility(View.VISIBLE);
        merchantIdField = (TextView) findViewById(R.id.login_TXT_merchantid);
        passwordField = (TextView) findViewById(R.id.login_TXT_merchantpassword);
        userIdIcon=(ImageView) findViewById(R.id.login_img_merchantid);
        pinIcon=(ImageView) findViewById(R.id.login_img_merchantpassword);
        
        // The filters cap the user id at 10 characters and the password at 6. With the watchers
        // below, the button is enabled only for an id of exactly 10 and a password of exactly 6
        // characters.
        merchantIdField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
        passwordField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
        
        signInButton = (ImageButton) findViewById(R.id.login_BTN_signin);
        // Stays disabled until both watchers see input at full length.
        signInButton.setEnabled(false);
        
        merchantIdField.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Example: with a 6-character password, typing the tenth id character lights the icon
            // and enables the button; deleting one character to leave 9 greys the icon and
            // disables it again.
            public void afterTextChanged(Editable s) {
                
                if(merchantIdField.getText().toString().length()==10){
                    userIdIcon.setBackgroundResource(R.drawable.ms_userid_img_active);
                    if(passwordField.getText().toString().length()>=6)
                        signInButton.setEnabled(true);
                }else{
                    userIdIcon.setBackgroundResource(R.drawable.ms_userid_img_inactive);
                    signInButton.setEnabled(false);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher(){
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // startMSGatewayConnection is called on every text change in the password field,
                // so the gateway connection is being set up while the user types.
                if (controller != null) {
                    controller.startMSGatewayConnection(MSLoginActivity.this);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                if(passwordField.getText().toString().length()>=6){
                    pinIcon.setBackgroundResource(R.drawable.ms_pin_img_active);
                    if(merchantIdField.getText().toString().length()==10)
                        signInButton.setEnabled(true);
                }else{
                    pinIcon.setBackgroundResource(R.drawable.ms_pin_img_inactive);
                    signInButton.setEnabled(false);
                }
                    
            }
        });

        merchantIdField.setTypeface(settings.fontRegular);
        passwordField.setTypeface(settings.fontRegular);
        merchantIdField.requestFocus();
        signInButton.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Hides the soft keyboard for the focused view before validation runs. The same
                // steps repeat in the Done handler below.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm!=null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                validateAndLogin(MSLoginActivity.this.merchantIdField.getText().toString(), MSLoginActivity.this.passwordField.getText().toString());
            }
        });
        
        
        passwordField.setOnEditorActionListener(new OnEditorActionListener() {
            
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
                boolean handled = false; 
                // Only the Done action submits; for other actions the method returns false, so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) { 

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm!=null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    validateAndLogin(MSLoginActivity.this.merchantIdField.getText().toString(), MSLoginActivity.this.passwordField.getText().toString());
                    handled = true; 
                } 
                return handled; 
            } 
        }); 
    }

    
    /**
     * The checks run in order and stop at the first failure. Each failure shows an info dialog
     * and, except for an empty password, moves focus to the field at fault. Only input that passes
     * all five checks reaches authenticate. The leading-zero check trims the id, but the length
     * checks do not.
     */
    public void validateAndLogin(String userName, String password) {
        
        if( userName.length() == 0 ) {
            SdkUtils.showInfoDialog(MSLoginActivity.this, getResources().getString(R.string.loginactivity_login), getResources().getString(R.string.loginactivity_please_enter_a_valid_user_id_and_password));
            merchantIdField.requestFocus();
        } else if( userName.trim().startsWith("0") ) {
            SdkUtils.showInfoDialog(MSLoginActivity.this, getString(R.string.loginactivity_login), getString(R.string.loginactivity_the_user_id_cannot_start_with_0));
            merchantIdField.requestFocus();
        } else if ( userName.length() < 10 ) {
            String msg = String.format(getResources().getString(R.string.loginactivity_length_of_the_user_id_should_be_characters), "10");
            SdkUtils.showInfoDialog(MSLoginActivity.this, getResources().getString(R.string.loginactivity_login), msg);
            merchantIdField.requestFocus();
        } else if ( password.length() == 0 ) {
            SdkUtils.showInfoDialog(MSLoginActivity.this, getResources().getString(R.string.loginactivity_login), getResources().getString(R.string.loginactivity_please_enter_a_valid_user_id_and_password));
        } else if ( password.length() < 6) { 
            String msg = String.format(getResources().getString(R.string.loginactivity_length_of_the_password_should_be_characters), "6");
            SdkUtils.showInfoDialog(MSLoginActivity.this, getResources().getString(R.string.loginactivity_login), msg);
            passwordField.requestFocus();
        } else {
            // Ignore repeated submissions within two seconds
            if (System.currentTimeMillis() - lastSubmitTime >= 2000) {
                authenticate(userName, password);
            }
            lastSubmitTime = System.currentTimeMillis();
        }
    }

    private void authenticate(String username, String password) {

        try {
            
            // The request is sent before the dialog is created. If authenticateMerchant throws, no
            // dialog is shown; an info dialog appears instead with SdkUtils's message for code
            // 20004.
            controller.authenticateMerchant(username, password, responseListener);
            
            // Any earlier dialog is dismissed first, so only one is ever on screen.
            if (MSLoginActivity.this.progressDialog != null) {
                MSLoginActivity.this.progressDialog.dismiss();
            }
            MSLoginActivity.this.progressDialog = null;
            MSLoginActivity.this.progressDialog = new ProcessingDialog(MSLoginActivity.this,getResources().getString(R.string.loginactivity_login));
            MSLoginActivity.this.progressDialog.show();
        } catch (Exception ex) {
            SdkUtils.showInfoDialog(MSLoginActivity.this, getResources().getString(R.string.loginactivity_login), SdkUtils.getErrorMessage(MSLoginActivity.this, 20004));
            ex.printStackTrace();
        }

    }

    class LoginResponseListener implements MSWisepadControllerResponseListener {
        @Override
        public void onReponseData(MSDataStore aMSDataStore) {
            if (progressDialog != null){
                progressDialog.dismiss();
                progressDialog = null;
            }

            // The connection that typing started is stopped as soon as any response arrives,
            // success or failure.
            if (controller != null) {
                controller.stopMSGatewayConnection();
            }

            loginResponse = (LoginResponseData) aMSDataStore;

            boolean status = loginResponse.getResponseStatus();

            // saveCredentials reads loginResponse, so it has to come after the assignment above.
            if( status == true ) {

                saveCredentials();
                Intent i = new Intent();
                i.putExtra("status",true);
                i.putExtra("Reference_Id",loginResponse.getReferenceId());
                i.putExtra("Session_Tokeniser",loginResponse.getSessionTokeniser());
                setResult(Activity.RESULT_OK,i);
                finish();

            } else {
                Intent i = new Intent();
                i.putExtra("status",false);
                i.putExtra("statusMessage",loginResponse.getResponseFailureReason());
                i.putExtra("errMsg",loginResponse.getResponseFailureReason());
                setResult(Activity.RESULT_CANCELED,i);
                finish();
            }
        }
    }


    /**
     * Stores the id and password as they are in the fields when the response arrives, together
     * with the session token and reference id from the response.
     */
    public void saveCredentials() {
        AppPreferences.setUserId(merchantIdField.getText().toString());
        AppPreferences.setUserPassword(passwordField.getText().toString());
        AppPreferences.setSessionToken(loginResponse.getSessionTokeniser());
        AppPreferences.setReferenceId(loginResponse.getReferenceId());
    }

    /**
     * Maps gateway states to the top-bar icon. Connecting plays the animation on the inactive
     * icon, Connected stops it and shows the active icon, and disConnect stops it and shows the
     * inactive icon.
     */
    class GatewayConnectionListener implements MSGatewayConnectionListener {

        @Override
        public void Connected(String msg) {
            // setAnimation(null) removes the animation that Connecting started.
            topbarImage.setAnimation(null);
            topbarImage.setImageResource(R.drawable.ms_topbar_img_host_active);
        }

        @Override
        public void Connecting(String msg) {
            topbarImage.startAnimation(connectingAnimation);
            topbarImage.setImageResource(R.drawable.ms_topbar_img_host_inactive);
        }

        @Override
        public void disConnect(String msg) {
            topbarImage.setAnimation(null);
            topbarImage.setImageResource(R.drawable.ms_topbar_img_host_inactive);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // When the activity stops, the gateway connection is stopped too; only new typing in the
        // password field starts it again.
        if (controller != null) {
            controller.stopMSGatewayConnection();
        }
    }

}
