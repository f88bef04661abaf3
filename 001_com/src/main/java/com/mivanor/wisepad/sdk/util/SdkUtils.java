/*
 * Gathers static SDK helpers that share state through AppState. identifyNetwork reads a device
 * identifier from the SIM, Wi‑Fi or Ethernet source and stores it in AppState.batchNo. When a
 * source yields nothing, APP and APK_KIT deployments fall back along SIM, then WIFI, then
 * EHTERNET; other modes stop with a source-specific NetworkErrorException. The cipher wrappers
 * route through applyCipher, createViewId hands out view ids, getErrorMessage maps numeric codes
 * to text using a stored language preference, and the dialog builders inflate SDK layouts.
 * AppState.deploymentMode must be set before identifyNetwork runs, and the AppState instance fonts
 * must be set before any dialog is built.
 */
package com.mivanor.wisepad.sdk.util;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.AppState.DeploymentMode;
import com.mivanor.wisepad.sdk.manager.cipher.CipherFactory;
import com.mivanor.wisepad.sdk.manager.cipher.impl.CompositeCipher;
import com.mivanor.wisepad.sdk.manager.cipher.impl.PrefixCipher;
import com.mivanor.wisepad.sdk.manager.cipher.impl.ScrambleCipher;
import com.mivanor.wisepad.sdk.manager.cipher.Cipher;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds only static members; the one piece of mutable state owned here is idCounter, used by
 * nextCounterId.
 */
public class SdkUtils
{
	/**
	 * Stores the identifier in AppState.batchNo or throws; it never returns a value. For example,
	 * in APP mode with an empty SIM id and a present Wi‑Fi MAC, the recursive WIFI call stores
	 * that MAC and the SIM call returns normally. In any other mode, the first empty source
	 * throws.
	 */
	public static void identifyNetwork(Context context,MSWisepadController.NETWORK_SOURCE networkSource) throws NetworkErrorException {
        String id = "";
		try
		{
            id = readNetworkId(context, networkSource);
			// readNetworkId never returns null, so a length check is enough to tell "found" from
			// "not found".
			if(id.length() != 0)
			{
				AppState.batchNo = id;
			}
			else
			{
				if(networkSource == MSWisepadController.NETWORK_SOURCE.SIM)
				{
					if ((AppState.deploymentMode == DeploymentMode.APP) ||
						(AppState.deploymentMode == DeploymentMode.APK_KIT))
					{
						// A throw from the nested call is caught by this call's catch and wrapped
						// again with the same message, so the caller still sees a single
						// NetworkErrorException.
						identifyNetwork(context, MSWisepadController.NETWORK_SOURCE.WIFI);
					}
					else
					{
						throw new NetworkErrorException("unknown network source identified, please make sure to add the proper permissions in  android manifest file.");
					}
				}
				else if(networkSource == MSWisepadController.NETWORK_SOURCE.WIFI)
				{
					if ((AppState.deploymentMode == DeploymentMode.APP) ||
							(AppState.deploymentMode == DeploymentMode.APK_KIT))
					{
						// EHTERNET is the last step of the fallback chain; an empty result there
						// throws in every deployment mode.
						identifyNetwork(context, MSWisepadController.NETWORK_SOURCE.EHTERNET);
					}
					else
					{
						// Outside APP and APK_KIT, the Wi‑Fi enabled state only chooses which
						// message to throw: enabled points to manifest permissions, disabled
						// points to Wi‑Fi being off or absent.
						WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
			            if(wm.isWifiEnabled())
			            {
			            	throw new NetworkErrorException("error identifying WIFI soruce, please use the proper permission in manifest file.");
			            }
			            else
			            {
			            	throw new NetworkErrorException("error identifying WIFI soruce, please make sure if WIFI exists or turned on mobile device.");
			            }
					}

				}
				else if(networkSource == MSWisepadController.NETWORK_SOURCE.EHTERNET)
				{
					// An empty Ethernet result ends the search in every mode, so APP and APK_KIT
					// deployments with none of the three sources available also end here.
					throw new NetworkErrorException("error identifying Ethernet source, please make sure if ethernet adapter exists on mobile device or use the proper permission in manifest file.");
				}
				else
				{
					throw new NetworkErrorException("unknown network source identified, please make sure to add the proper permissions in  android manifest file.");
				}
			}
		}
		catch(Exception e)
		{
			// Also catches the NetworkErrorExceptions thrown above and the ones raised by
			// DeviceInfo. Each is rethrown with only its message, so the original exception is not
			// attached as a cause.
			e.printStackTrace();
			throw new NetworkErrorException(e.getMessage());
		}
	}
	
	/**
	 * Chooses the DeviceInfo call by source and normalises the result so callers only see a usable
	 * id or "". A source that matches no branch leaves data null, which becomes "". Exceptions
	 * from DeviceInfo propagate unchanged.
	 */
	public static String readNetworkId(Context context,MSWisepadController.NETWORK_SOURCE networkSource) throws Exception
	{
		String data = null;
		try
		{
			if(networkSource ==	MSWisepadController.NETWORK_SOURCE.WIFI)
			{
				data = DeviceInfo.getWifiMacAddress(context);
			}
			else if(networkSource == MSWisepadController.NETWORK_SOURCE.SIM)
			{
				data = DeviceInfo.getDeviceId2(context);
			}
			else if(networkSource == MSWisepadController.NETWORK_SOURCE.EHTERNET)
			{
				// The Ethernet lookup always queries the interface named eth0; other interface
				// names are never tried.
				data = DeviceInfo.getInterfaceMac("eth0");
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		
		// Null becomes "" so that identifyNetwork can test id.length() without a null check.
		if(data == null)
		{
			data = "";
		}
		else if(data.startsWith("0000000000000"))
		{
			data = "";
		}
		
		return data;
	}

    /**
     * Only cipherType 1 (PrefixCipher), 2 (ScrambleCipher) and 3 (CompositeCipher) select a
     * cipher, each passed through CipherFactory.copyCipher on a fresh instance. Mode 1 encodes;
     * every other mode value decodes. Cipher exceptions propagate to the caller.
     */
    public static String applyCipher(String text, int cipherType, int mode) throws Exception {

        Cipher cipher = null;


        if(cipherType == 1) {
            cipher = CipherFactory.getInstance().copyCipher(new PrefixCipher());
        }
        else if(cipherType == 2) {
            cipher = CipherFactory.getInstance().copyCipher(new ScrambleCipher());
        }
        else if(cipherType == 3) {
            cipher = CipherFactory.getInstance().copyCipher(new CompositeCipher());
        }

        if(mode == 1) {
            return cipher.encode(text);
        }
        else {
            // Each decode receives a newly allocated one-element byte array as its key argument,
            // so nothing is carried over between calls.
            byte[] newKey = new byte[1];
            return cipher.decode(text, newKey);
        }

    }

	/**
	 * Encodes with cipher type 1; decrypt reverses it, so the two must be used as a pair.
	 */
	public  static String encrypt(String plainText) throws Exception {
		return applyCipher(plainText,1,1);
	}

    /**
     * Encodes with cipher type 2; its counterpart is decryptWithContext. The result does not
     * depend on the Context argument.
     */
    public  static String encryptWithContext(String plainText, Context context) throws Exception{
        return applyCipher(plainText,2,1);
    }

	/**
	 * Decodes with cipher type 2 (mode 0). The argument is the text produced by
	 * encryptWithContext, despite the parameter name.
	 */
	public static String decryptWithContext(String plainText, Context context) throws Exception{
        return applyCipher(plainText,2,0);
    }

	/**
	 * Decodes with cipher type 1, reversing encrypt. Text from encryptWithContext will not
	 * round-trip through here.
	 */
	public static String decrypt(String plainText) throws Exception {
		return applyCipher(plainText,1,0);
    }
	
	/**
	 * Below API 17 the ids come from this class's own counter; from API 17 on, the platform's
	 * View.generateViewId is used. The two sequences are independent of each other.
	 */
	public static int createViewId()
    {
		if(android.os.Build.VERSION.SDK_INT < 17)
		{
			return nextCounterId();
		}
		else
		{
			return View.generateViewId();
		}
    }
	
	/**
	 * Holds the next id to return and starts at 1, so the fallback path never hands out 0.
	 */
	private static final AtomicInteger idCounter = new AtomicInteger(1);
	/**
	 * Returns the current counter value and advances it atomically, wrapping to 1 after 16777215.
	 * For example, when the counter holds 16777215, that value is returned and 1 is stored. If
	 * another thread changes the counter between get and compareAndSet, the loop retries.
	 */
	private static int nextCounterId()
	{
		int newValue,result;
		do
		{
			result = idCounter.get();
			newValue = result + 1;
			if(newValue > 16777215)
			{
				newValue = 1;
			}
		}
		while(!idCounter.compareAndSet(result, newValue));
		
		return result;
	}
	
	/**
	 * Returns English text when the stored language preference equals "en" ignoring case, and the
	 * alternative text otherwise. Unknown codes and any exception yield "", so callers never
	 * receive null or an exception. Some codes return a short token rather than a sentence.
	 */
	public static String getErrorMessage(Context context,int generalErrorCode)
    {
		try
		{
			String generalError = "",lang = "";
			String errorCode = "";
			
			// A failure to read the preferences, such as one caused by a null context, falls back
			// to English instead of abandoning the lookup.
			try
			{
				// The preference is read from the SDK's private preferences file under the key
				// "language", defaulting to "en" when the key is absent.
				SharedPreferences preferences = context.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE);
				lang = preferences.getString("language", "en");
			}
			catch(Exception e)
			{
				lang = "en";
			}

			switch (generalErrorCode) {
                // Both the 803 and 804 texts contain a %s placeholder and are returned
                // unformatted, so the caller must supply the code, for example with String.format.
                case 803:
                    generalError = "internet connection reset during a transaction, please check last tx status (error code %s).";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "एक सौदे के दौरान इंटरनेट कनेक्शन रीसेट, पिछले TX स्थिति की जाँच कृपया (एरर कोड %s)";
                case 804:
                    generalError = "no response received after transaction post to mswipe / read timeout, please check last tx status (error code %s).";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "लेन-देन के पद mswipe करने के लिए / पढ़ मध्यांतर के बाद प्राप्त कोई जवाब नहीं है, पिछले TX स्थिति की जाँच कृपया (एरर कोड %s)";
                // Returns a short token instead of a sentence: lowercase for English and uppercase
                // otherwise. For example, a language of "hi" yields "MSGW".
                case 20001:
                    errorCode = "MSGW";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "msgw";
                    }
                    return errorCode;
                case 20002:
                    generalError = "invalid mswipe listener handler.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध कड़ी चोट श्रोता हैंडलर।";
                case 20003:
                    generalError = "data decryption error.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "डेटा डिक्रिप्शन गलती";
                case 20004:
                    generalError = "data encryption error.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "डेटा एन्क्रिप्शन गलती";
                case 20005:
                    generalError = "invalid response from the mswipe server, please try  again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "mswipe सर्वर से अमान्य प्रतिक्रिया, पुन: प्रयास करें।";
                case 20006:
                    generalError = "multiple request exceeds.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "कई अनुरोध से अधिक";
                case 20007:
                    generalError = "invalid session tokenizer.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध सत्र tokenizer।";
                case 20008:
                    generalError = "duplicate transactions exceeds, please execute the transaction by using the card again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "डुप्लीकेट लेनदेन से अधिक है, तो कृपया कार्ड का उपयोग करके फिर से लेनदेन निष्पादित।";
                case 20009:
                    errorCode = "MSLN";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "msln";
                    }
                    return errorCode;
                case 20010:
                    generalError = "unable to login, please try again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "लॉग इन करने में असमर्थ, कृपया पुनः प्रयास करें";
                case 20011:
                    generalError = "error processing your change password request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "आपके पासवर्ड बदलें अनुरोध संसाधित करने में त्रुटि।";
                case 20012:
                    errorCode = "MSCS";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "mscs";
                    }
                    return errorCode;
                case 20013:
                    generalError = "Invalid Invoice No.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध चालान नं";
                case 20014:
                    generalError = "invalid reference id.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध संदर्भ आईडी।";
                case 20015:
                    generalError = "transaction has been auto reversed.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "लेनदेन ऑटो उलट दिया गया है।";
                case 20016:
                    generalError = "error in processing card sale.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "प्रसंस्करण कार्ड बिक्री में त्रुटि।";
                case 20017:
                    generalError = "invalid mswipe device controller handler.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध mswipe डिवाइस नियंत्रक हैंडलर";
                case 20018:
                    generalError = "invalid mswipe controller handler.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "अवैध mswipe नियंत्रक हैंडलर";
                // Both branches assign the same token, so the result for this code does not depend
                // on the language.
                case 20019:
                    errorCode = "mscssg";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "mscssg";
                    }
                    return errorCode;
                case 20020:
                    generalError = "error in uploading the receipt to mswipe server.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "सर्वर mswipe को प्राप्ति अपलोड करने में त्रुटि";
                case 20021:
                    generalError = "receipt successfully uploaded.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "रसीद सफलतापूर्वक अपलोड";
                case 20022:
                    generalError = "unable to uploaded receipt to mswipe server.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "mswipe सर्वर से रसीद अपलोड करने में असमर्थ है।";
                case 20023:
                    generalError = "error in processing the void sale request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "शून्य बिक्री अनुरोध संसाधित करने में त्रुटि।";
                case 20024:
                    generalError = "error in processing the preAuth sale request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "पूर्वप्राधिकार बिक्री अनुरोध संसाधित करने में त्रुटि।";
                case 20025:
                    generalError = "error in processing the refund sale request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "वापसी बिक्री अनुरोध संसाधित करने में त्रुटि।";
                // Like 20019, both branches return "mslt" unchanged; 20028 and 20037 behave the
                // same way.
                case 20026:
                    errorCode = "mslt";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "mslt";
                    }
                    return errorCode;
                case 20027:
                    generalError = "error in processing the last transaction request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "पिछले लेनदेन अनुरोध संसाधित करने में त्रुटि।";
                case 20028:
                    errorCode = "msvt";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "msvt";
                    }
                    return errorCode;
                case 20029:
                    generalError = "unable to validate the order id, please try gain.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "आदेश आईडी को मान्य करने में असमर्थ है, पुन: प्रयास करें।";
                case 20030:
                    generalError = "no preauth sale data found on the mswipe's server.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "कोई पूर्वप्राधिकार बिक्री डेटा mswipe's सर्वर पर पाया";
                case 20031:
                    generalError = "the cash sale history was not processed successfully. please try again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "नकद बिक्री इतिहास सफलतापूर्वक क्रियान्वित नहीं किया गया था। कृपया पुन: प्रयास करें।";
                case 20032:
                    generalError = "error in processing the cash sale request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "नकद बिक्री अनुरोध संसाधित करने में त्रुटि ।";
                case 20033:
                    generalError = "the history was not processed successfully, please try again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "इतिहास सफलतापूर्वक क्रियान्वित नहीं किया गया था, पुन: प्रयास करें ।";
                case 20034:
                    generalError = "the summary was not processed successfully, please try again.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "सारांश सफलतापूर्वक क्रियान्वित नहीं किया गया था, पुन: प्रयास करें ।";
                case 20035:
                    generalError = "no data found.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "कोई डेटा नहीं मिला।";
                case 20036:
                    generalError = "No Cash sale history found on the Mswipe server.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "कोई नकद बिक्री इतिहास Mswipe सर्वर पर पाया";
                case 20037:
                    errorCode = "MSNW";
                    if (lang.equalsIgnoreCase("en")) {
                        errorCode = "MSNW";
                    }
                    return errorCode;
                case 20038:
                    generalError = "error in processing the emi sale request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "शून्य बिक्री अनुरोध संसाधित करने में त्रुटि।";
                // Returns the same English sentence whatever the stored language is.
                case 20039:
                    generalError = "the receipt was successfully resent.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return generalError;
                case 20040:
                    generalError = "error in processing the resend receipt request.";
                    if (lang.equalsIgnoreCase("en")) {
                        return generalError;
                    }
                    return "error in processing the emi sale request.";
            }
			// Reached only for codes the switch does not list; those map to "".
			return "";
		}
		catch(Exception e)
		{
			// Any exception during the lookup returns "" rather than propagating.
			return "";
		}
    }
	
	/****** CUSTOM DIALOG *********/
	public static enum DialogType
	{
		/**
		 * Only the Yes button is shown, and clicking it dismisses the dialog.
		 */
		CUSTOM_DLG_TYPE_SHOW_DLG_INFO,
		/**
		 * Only the Yes button is shown, and no click listener is attached, so the caller must wire
		 * it.
		 */
		CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
		/**
		 * Both buttons are shown. No dismisses the dialog; Yes is left for the caller to handle.
		 */
		CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION,
		/**
		 * Like the confirmation type, but both buttons lose their compound drawables and the No
		 * text is set to size 20.
		 */
		CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS
	}
	
	 /**
	  * Builds a single-button dialog through createDialog. Because createDialogWithButtons marks
	  * the dialog non-cancelable, the key listener added here is the only way the back key can
	  * close it.
	  */
	 public static void showInfoDialog(Context activity,String message,String title)
	    {
	    	final Dialog customDialog =  createDialog(activity,message,title,DialogType.CUSTOM_DLG_TYPE_SHOW_DLG_INFO);
	    	customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
			{
				 @Override
				 public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) 
				 {
		             // Acting only on an uncancelled ACTION_UP means one back press dismisses the
		             // dialog once. Returning true consumes the key, and other keys fall through
		             // with false.
		             if (arg1 == KeyEvent.KEYCODE_BACK && arg2.getAction() == KeyEvent.ACTION_UP && !arg2.isCanceled()) 
		             {
		            	 customDialog.dismiss();
		                 return true;
		             }
		             return false;
		         }
			});
	    	customDialog.show();
	    }
	    
	    public static Dialog createDialog(Context context, String message, String title,DialogType CDlgType)
	    {
	    	// Uses the SDK's ok and cancel string resources as the Yes and No labels.
	    	return createDialogWithButtons(context, message, title, CDlgType, context.getString(R.string.ok), context.getString(R.string.cancel));
	    }
	    
	    /**
	     * Inflates ms_customdlg and configures it according to CDlgType. The dialog is already
	     * showing when it is returned, so callers attach their own Yes or No listeners to a
	     * visible dialog. AppState.getInstance() must supply fontRegular and fontLight.
	     */
	    public static Dialog createDialogWithButtons(Context context, String message, String title,DialogType CDlgType,String positiveBtnText,String negativeBtnText)
		   {
		    	final Dialog customDialog = new Dialog(context, R.style.StyleCustomDlg_white);
		    	customDialog.setContentView(R.layout.ms_customdlg);
		    	customDialog.setCanceledOnTouchOutside(false);
		    	// With both touch-outside and back-key cancelling disabled, the dialog closes only
		    	// through a dismiss call, a click listener, or a key listener added by the caller.
		    	customDialog.setCancelable(false);
		    	
		    	AppState appState = AppState.getInstance();
		    	
		    	TextView title_text = (TextView)customDialog.findViewById(R.id.customdlg_sdk_TXT_title);
		    	// The message argument is written into the view with id customdlg_sdk_TXT_title
		    	// using the regular font.
		    	title_text.setText(message);
		    	title_text.setTypeface(appState.fontRegular);
		    	
		    	TextView text =(TextView)customDialog.findViewById(R.id.customdlg_sdk_TXT_Info);
		    	// The title argument is written into the view with id customdlg_sdk_TXT_Info using
		    	// the light font.
		    	text.setText(title);
		    	text.setTypeface(appState.fontLight);

		    	final RelativeLayout Yes = (RelativeLayout)customDialog.findViewById(R.id.customdlg_sdk_RLT_yes);
		    	final RelativeLayout No = (RelativeLayout)customDialog.findViewById(R.id.customdlg_sdk_RLT_no);
		    	Button yesButton = (Button)customDialog.findViewById(R.id.customdlg_sdk_BTN_yes);
		    	yesButton.setText(positiveBtnText);
		    	Button noButton = (Button)customDialog.findViewById(R.id.customdlg_sdk_BTN_no);
		    	noButton.setText(negativeBtnText);
		    	if(CDlgType == DialogType.CUSTOM_DLG_TYPE_SHOW_DLG_INFO)
		    	{
		    		// Hides the No container and the customdlg_sdk_view element, so only the Yes
		    		// container remains visible.
		    		customDialog.findViewById(R.id.customdlg_sdk_RLT_no).setVisibility(View.GONE);
		    		customDialog.findViewById(R.id.customdlg_sdk_view).setVisibility(View.GONE);
		    		Button yesBtn = (Button)customDialog.findViewById(R.id.customdlg_sdk_BTN_yes);
		    		yesBtn.setText(positiveBtnText);
		    		// The listener goes on the Yes container rather than on the Button, so clicks
		    		// that land on the button itself depend on how the layout passes them through.
		    		Yes.setOnClickListener(new View.OnClickListener() 
		    		{
		                public void onClick(View v) 
		                {
		                	customDialog.dismiss();
		                }
		            });
		    	}
		    	else if(CDlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO)
		    	{
		    		customDialog.findViewById(R.id.customdlg_sdk_RLT_no).setVisibility(View.GONE);
		    		customDialog.findViewById(R.id.customdlg_sdk_view).setVisibility(View.GONE);
		    	}
		    	else if(CDlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION)
		    	{
		    		customDialog.findViewById(R.id.customdlg_sdk_RLT_no).setVisibility(View.VISIBLE);
		    		No.setOnClickListener(new View.OnClickListener() 
		    		{
		                public void onClick(View v) 
		                {
		                	customDialog.dismiss();
		                }
		            });
		    	}
		    	else if(CDlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS)
		    	{
		    		Button yesBtn1 = (Button)customDialog.findViewById(R.id.customdlg_sdk_BTN_yes);
		    		// Passing null for all four positions clears any icons the layout gave the
		    		// buttons.
		    		yesBtn1.setCompoundDrawables(null, null, null, null);
		    		Button noBtn = (Button)customDialog.findViewById(R.id.customdlg_sdk_BTN_no);
		    		noBtn.setCompoundDrawables(null, null, null, null);
		    		noBtn.setTextSize(20f);
		    		customDialog.findViewById(R.id.customdlg_sdk_RLT_no).setVisibility(View.VISIBLE);
		    		No.setOnClickListener(new View.OnClickListener() 
		    		{
		                public void onClick(View v) 
		                {
		                	customDialog.dismiss();
		                }
		            });
		    	}
		    	
	    		// In the standard Android layout constants, -1 is MATCH_PARENT and -2 is
	    		// WRAP_CONTENT, so the dialog fills the screen width and sizes its height to its
	    		// content.
	    		customDialog.getWindow().setLayout(-1, -2);
		    	customDialog.show();
   	    		return customDialog;

		   }
		   
		   /**
		    * Builds a dialog from ms_application_cust_dialog without showing it or attaching click
		    * listeners, so the caller must wire both buttons and call show. The message argument
		    * goes into the bold info text, title becomes the Yes label and buttonText the No
		    * label.
		    */
		   public static Dialog createAppDialog(Context context, String message, String title,String buttonText)
		   {
		    	final Dialog customDialog = new Dialog(context, R.style.StyleCustomDlg_white);
		    	customDialog.setContentView(R.layout.ms_application_cust_dialog);
		    	customDialog.setCanceledOnTouchOutside(false);
		    	customDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
		    	{			
					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) 
					{
						// The back key is consumed on both press and release, so it never
						// dismisses this dialog.
						if((keyCode==KeyEvent.KEYCODE_BACK))
					    {
							return true;
					    }
							return false;
					}
				});
		    	// Because the key listener consumes the back key first, this setting does not let
		    	// back close the dialog; touch-outside cancelling stays off from the earlier call.
		    	customDialog.setCancelable(true);
		    	
		    	AppState appState = AppState.getInstance();

		    	TextView text =(TextView)customDialog.findViewById(R.id.application_customdlg_TXT_Info);
		    	text.setText(message);
		    	text.setTypeface(appState.fontBold);
		    	
		    	Button yesButton = (Button)customDialog.findViewById(R.id.application_customdlg_BTN_yes);
		    	yesButton.setText(title);
		    	yesButton.setTypeface(appState.fontRegular);
		    	
		    	Button noButton = (Button)customDialog.findViewById(R.id.application_customdlg_BTN_no);
		    	noButton.setText(buttonText);
		    	noButton.setTypeface(appState.fontRegular);
	    		// Uses the same full-width, wrap-height sizing as createDialogWithButtons, applied
	    		// before the dialog is returned unshown.
	    		customDialog.getWindow().setLayout(-1, -2);
		    	
		    	return customDialog;
		    	
		   }
}
