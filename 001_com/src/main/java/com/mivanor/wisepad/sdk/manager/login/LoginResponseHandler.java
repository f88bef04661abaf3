/*
 * Logs a merchant into a payment back end and turns the server's reply into a LoginResponseData
 * for the caller. sendLoginRequest builds an XML envelope whose device details are encrypted
 * inside an inner zz block, and hands it to the inherited network client. The client later calls
 * handleResponse, which runs decodeTxMessage, then parseResponseXml, then validateResponse, all
 * sharing the responseValues map. It then maps the parsed keys onto the result and posts it to the
 * listener on the main thread. The brand field set by the request also changes how the response is
 * read, so a request must come before its response on the same instance.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.exception.CommandException;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Sends one login request and handles its reply; each instance keeps the listener, context, brand
 * and parsed values it needs between the two.
 */
public class LoginResponseHandler extends NetworkClient {

	// Listener to handle response received from the network
	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;
	/**
	 * Holds the values parsed from the server reply, keyed by tag name; it is cleared before each
	 * decoding stage so keys from one stage never leak into the next.
	 */
	private HashMap<String, String> responseValues =  new HashMap<String, String>();

	public LoginResponseHandler(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
	}

	/**
	 * Overwritten by every sendLoginRequest and read in handleResponse to decide what key am
	 * means, so the value from the latest request applies.
	 */
	private String brand = "mswipe";
	/**
	 * Builds the login XML and sends it; passing true for continueWithPrevious leaves out the c, d
	 * and e device fields inside zz and the d flag in the outer a block.
	 */
	public void sendLoginRequest(String pwdHas, String INVOICE_NO, String brandName, boolean continueWithPrevious, MSWisepadController.NETWORK_SOURCE network_source) throws ResponseException, Exception {

		brand = brandName;
		if (listener == null) {
			// Thrown before the try block, so a missing listener surfaces as this
			// ProtocolException with code 101 rather than being wrapped as code 104.
			throw new ProtocolException(SdkUtils.getErrorMessage(context ,20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}

		// This is used to identify the network
		SdkUtils.identifyNetwork(context, network_source);

		String txMessageXml = "";
		try {
			// Records the invoice number globally before anything is sent, so it is set even if
			// building or sending the request fails later.
			AppState.invoiceNo = INVOICE_NO;
			String insideZTag = "<zz>";
			// Only the invoice is HTML-encoded here, so characters such as < or & in it cannot
			// break the inner XML.
			insideZTag += "<a>" + TextUtils.htmlEncode(INVOICE_NO) + "</a>";
			insideZTag += "<b>" + AppState.batchNo + "</b>";
			if (!continueWithPrevious) {
				String host = AppPreferences.getTxHandlerUrl();
				String deviceType = "Android";
				// The handler URL gets a bracketed suffix, so a URL u is sent as u(3.4.2) in the d
				// element.
				host += "("+"3.4.2"+")";
				insideZTag += "<c>"+deviceType+"</c>";
				insideZTag += "<d>"+host+"</d>";
				// Pass the stored GCM registration id so push messages can be sent to the application
				String gcmRegId = context.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE).getString("GCMRegistrationId", "");
				// An empty registration id still yields an empty e element, so the e tag is always
				// present when a fresh login is requested.
				if(gcmRegId.length() != 0)
					insideZTag += "<e>"+gcmRegId+"</e>";
				else
					insideZTag += "<e></e>";
			}
			insideZTag += "</zz>";

			StringBuffer txMessageBuffer = new StringBuffer();
			txMessageBuffer.append("<d act=\"wm24\">");
			txMessageBuffer.append("<a>");
			// The password hash and version are each encrypted on their own, while the whole inner
			// zz block is encrypted as a single value in the c tag below.
			txMessageBuffer.append("<b>" + SdkUtils.encrypt(pwdHas) + "</b>");
			txMessageBuffer.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			if (!continueWithPrevious) {
				txMessageBuffer.append("<d>" + SdkUtils.encrypt("Y") + "</d>");
			}
			txMessageBuffer.append("</a>");
			// Send the b tag containing all the information about the application
			txMessageBuffer.append("<b>");
			txMessageBuffer.append("<c>" + SdkUtils.encryptWithContext(insideZTag, context) + "</c>");
			txMessageBuffer.append("</b>");
			txMessageBuffer.append("</d>");

			txMessageXml = txMessageBuffer.toString();

			// Call the send command
			super.sendRequest(txMessageXml);

		} catch (Exception exception) {
			exception.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exception.printStackTrace(pw);
			// Wrap the failure with its stack trace and raise it
			SdkException sdkException = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20001));
			// The detail carries the full stack trace of the original failure, since the exception
			// thrown to the caller only has the generic code 104 and message.
			sdkException.setDetail(sw.toString());
			throw sdkException;
		}
	}

	/**
	 * Reports the outcome of a login reply: an empty pExceptionMessage (which must not be null)
	 * means the transport succeeded and the body is decoded. Otherwise the message is treated as
	 * the failure reason. Either way exactly one LoginResponseData is delivered to the listener.
	 */
	@Override
	public void handleResponse(String pResponse, String pExceptionMessage, String errCode) {
		String errorDescription = "";

		// A non-empty transport error code is kept with a generic description; an empty or null
		// code becomes "0" so later parsing to an int succeeds.
		if(errCode != null && errCode.length()>0)
		{
			errorDescription = SdkUtils.getErrorMessage(context, 20037);
		}
		else
			errCode = "0";
		String responseFailureReason = pExceptionMessage;
		// If error length > 0, then raise exception else proceed with decoding
		// the response to display to user
		if (responseFailureReason.length() == 0) {
			try {
				// The map is cleared here and again after the TxMessage is taken, so
				// validateResponse's size check only counts keys from the parsed XML.
				responseValues.clear();
				responseFailureReason = decodeTxMessage(pResponse);
				if (responseFailureReason.length() == 0) {
					String txMessage = (String)responseValues.get("TxMessage");
					if(txMessage == null) {
						throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
					}
					responseValues.clear();
					responseFailureReason = parseResponseXml(txMessage);
					if (responseFailureReason.length() == 0) {
						responseFailureReason = validateResponse();
						if (responseFailureReason.length() > 0) {
							throw new CommandException(responseFailureReason, 100, SdkUtils.getErrorMessage(context, 20001));
						}
					}
				}

			} catch (CommandException commandException) {
				// CommandException is caught before SdkException so its own number and code are
				// kept; any other exception becomes code 101 with fixed messages.
				errCode = commandException.getErrorNo() + "";
				errorDescription = commandException.getErrorCode();
				responseFailureReason = commandException.getMessage();
			} catch (SdkException sdkException) {
				errCode = sdkException.getErrorNo() + "";
				errorDescription = sdkException.getErrorCode();
				responseFailureReason = sdkException.getMessage();
			} catch (Exception exception) {
				errCode = "101";
				errorDescription = SdkUtils.getErrorMessage(context, 20009);
				responseFailureReason = SdkUtils.getErrorMessage(context, 20010);
			}
		}

		// The handler is bound to the main looper so the listener is always called on the UI
		// thread, whichever thread delivered the network reply.
		Handler handler = new Handler(context.getMainLooper());
		final LoginResponseData responseData = new LoginResponseData();
		if (responseFailureReason.length() > 0) {
			// Request has failed
			responseData.setResponseStatus(false);
			try
			{
				// A failure reason may carry an encrypted OTP after a tilde, for example "Invalid
				// PIN~XYZ" gives the reason "Invalid PIN" and the decrypted XYZ as the OTP.
				String[] response = responseFailureReason.split("\\~");
				responseFailureReason = response[0];

				if(response.length >= 2)
				{
					responseData.setOTP(SdkUtils.decrypt(response[1]));
				}
			} 
			catch(Exception e)
			{
				e.printStackTrace();
			}
			responseData.setResponseFailureReason(responseFailureReason);
			try
			{
				// A non-numeric errCode makes parseInt throw, which the empty catch swallows; the
				// error code description is then also left unset.
				if(errCode != null && errCode.length() >0 )
					responseData.setErrorNo(Integer.parseInt(errCode));
				responseData.setErrorCode(errorDescription);
			}
			catch(Exception e)
			{
			}
		} else {
			// Request has succeeded
			responseData.setResponseStatus(true);
			// Key b sets the first-time password flag; only a case-insensitive "true" sets it, and
			// any other value leaves the default.
			String tipsRequired = responseValues.get("b") == null?"":(String)responseValues.get("b");

			if(tipsRequired != null && tipsRequired.equalsIgnoreCase("true")) {
				responseData.setFirstTimePasswordChanged(true);
			}
			responseData.setImeiNo(AppState.batchNo);
			String firstName = responseValues.get("c") == null?"":(String)responseValues.get("c");
			responseData.setFirstName(firstName);

			String referenceId = responseValues.get("e") == null?"":(String)responseValues.get("e");
			responseData.setReferenceId(referenceId);


			String sessionTokeniser = responseValues.get("j") == null?"":(String)responseValues.get("j");
			responseData.setSessionTokeniser(sessionTokeniser);

			String currency = responseValues.get("i") == null?"":(String)responseValues.get("i");
			responseData.setCurrency(currency);

			// Boolean.valueOf is true only for "true" ignoring case, so a missing key, "1" or
			// "yes" all give false.
			String receiptRequired = responseValues.get("g") == null?"false":(String)responseValues.get("g");
			responseData.setReceiptRequired(Boolean.valueOf(receiptRequired));

			String cashSaleRequired = responseValues.get("h") == null?"false":(String)responseValues.get("h");
			responseData.setCashSaleEnabled(Boolean.valueOf(cashSaleRequired));

			String preAuthEnabled = responseValues.get("k") == null?"false":(String)responseValues.get("k");
			responseData.setPreauthEnabled(Boolean.valueOf(preAuthEnabled));

			String refundEnabled = responseValues.get("l") == null?"false":(String)responseValues.get("l");
			responseData.setRefundEnabled(Boolean.valueOf(refundEnabled));

			String saleWithCashEnabled = responseValues.get("m") == null?"false":(String)responseValues.get("m");
			responseData.setSaleWithCashEnabled(Boolean.valueOf(saleWithCashEnabled));

			String emiEnabled = responseValues.get("n") == null?"false":(String)responseValues.get("n");
			responseData.setEmiEnabled(Boolean.valueOf(emiEnabled));

			String voidEnabled = responseValues.get("r") == null?"false":(String)responseValues.get("r");
			responseData.setVoidEnabled(Boolean.valueOf(voidEnabled));

			tipsRequired = responseValues.get("f") == null?"":(String)responseValues.get("f");

			if(tipsRequired != null && tipsRequired.equalsIgnoreCase("true")) {
				responseData.setTipsRequired(true);
			}

			String coPer = responseValues.get("p") == null?"0.0":(String)responseValues.get("p");
			String serTax = responseValues.get("q") == null?"0.0":(String)responseValues.get("q");

			float convenienceFeePer = 0;
			Boolean isConvenienceFeeEnabled = false;
			float serviceTax = 0;
			// Convenience fee and service tax are only read when tips are required; otherwise all
			// three stay at zero or false even if p and q are present.
			if (responseData.isTipsRequired()) {
				try {
					convenienceFeePer = Float.parseFloat(coPer);
				} catch (Exception e) {
					e.printStackTrace();
					convenienceFeePer = 0;
				}
				// The fee flag is set before service tax is parsed, so a bad tax resets it; for f
				// "true", p "2.5" and q "abc" the result is 2.5 percent, tax 0 and fee disabled.
				try {
					if (convenienceFeePer > 0)
						isConvenienceFeeEnabled = true;

					serviceTax = Float.parseFloat(serTax);
				} catch (Exception e) {
					isConvenienceFeeEnabled = false;
					e.printStackTrace();
					serviceTax = 0;
				}
			}

			responseData.setConveniencePercentage(convenienceFeePer);
			responseData.setServiceTax(serviceTax);
			responseData.setConvenienceFeesEnabled(isConvenienceFeeEnabled);

			String merchantName = responseValues.get("s") == null?"":(String)responseValues.get("s");
			responseData.setMerchantName(merchantName.trim());

			String mid = responseValues.get("t") == null?"":(String)responseValues.get("t");
			responseData.setMID(mid.trim());

			String tid = responseValues.get("u") == null?"":(String)responseValues.get("u");
			responseData.setTID(tid.trim());
			String merchantAddress = responseValues.get("v") == null?"":(String)responseValues.get("v");
			responseData.setMerchantAddress(merchantAddress.trim());

			String merAccNo = responseValues.get("w") == null?"":(String)responseValues.get("w");
			responseData.setMerchantAccNo(merAccNo.trim());

			String acqId = responseValues.get("x") == null ? "" : (String) responseValues.get("x");

			// Acquirer ids are set only when there are exactly four pipe-separated parts;
			// "1|2|3|4" fills Visa, Master, NPCI and Amex, while "1|2|3" or an empty value sets
			// none. Trailing empty parts are dropped by split, so "1|2|3|" also sets none.
			String[] acqIds = acqId.split("\\|");
			if (acqIds.length == 4) {
				responseData.setVisaId(acqIds[0]);
				responseData.setMasterId(acqIds[1]);
				responseData.setNpciId(acqIds[2]);
				responseData.setAmexId(acqIds[3]);
			}
			String mcc = responseValues.get("y") == null?"":(String)responseValues.get("y");
			responseData.setMCC(mcc.trim());

			String city = responseValues.get("z") == null?"":(String)responseValues.get("z");
			responseData.setCity(city.trim());

			String enableCaAt = responseValues.get("af") == null?"false":(String)responseValues.get("af");
			responseData.setCAATEnabled(Boolean.valueOf(enableCaAt));

			String state = responseValues.get("aa") == null?"":(String)responseValues.get("aa");
			responseData.setState(state.trim());

			// The OTP is read and trimmed here but decrypted further down, inside its own try, so
			// a bad OTP does not stop the other fields from being filled.
			String OTP_VALUE = responseValues.get("ab") == null?"":((String)responseValues.get("ab")).trim();
			state = responseValues.get("ac") == null?"0":(String)responseValues.get("ac");
			responseData.setmDealerCode(state.trim());
			state = responseValues.get("ad") == null?"0":(String)responseValues.get("ad");
			responseData.setmDealerName(state.trim());
			state = responseValues.get("af") == null?"0":(String)responseValues.get("af");
			responseData.setmTypeFinancing(state.trim());

			boolean blnPinBasedLogin = Boolean.valueOf(responseValues.get("ag") == null?"false":(String)responseValues.get("ag"));
			responseData.setPinBasedLogin(blnPinBasedLogin);

			boolean blnIsAdminUser = Boolean.valueOf(responseValues.get("ai") == null?"false":(String)responseValues.get("ai"));
			responseData.setAdminUser(blnIsAdminUser);

			// A decryption failure only logs the stack trace; the OTP stays unset and the login is
			// still reported as successful.
			try {
				if (OTP_VALUE.trim().length() > 0)
					responseData.setOTP(SdkUtils.decrypt(OTP_VALUE));
			} catch (Exception e) {
				e.printStackTrace();
			}

			state = responseValues.get("aj") == null?"":(String)responseValues.get("aj");
			responseData.setMerchantBankName(state.trim());

			String postCode = responseValues.get("ak") == null?"":(String)responseValues.get("ak");
			responseData.setPostalCode(postCode.trim());

			//User Group login changes
			boolean groupLogin = Boolean.valueOf(responseValues.get("al") == null?"false":(String)responseValues.get("al"));
			responseData.setGroupLoginUser(groupLogin);

			boolean pinbypass = Boolean.valueOf(responseValues.get("ah") == null?"false":(String)responseValues.get("ah"));
			responseData.setPinBypass(pinbypass);
			//Business product code for the bajaj brand
			if(brand.equalsIgnoreCase("bajaj"))
			{
				// For the brand matched above, key am holds a business product code; for every
				// other brand it decides the G2 flag instead.
				String businessProdCode = responseValues.get("am") == null ? "" : (String) responseValues.get("am");
				responseData.setmBusinessProductCode(businessProdCode);
			}
			else
			{
				// The G2 flag is true when am has any non-blank text, whatever that text is.
				if(responseValues.get("am") == null || responseValues.get("am").toString().trim().length() == 0)
					responseData.setG2User(Boolean.valueOf("false"));
				else
					responseData.setG2User(true);
			}

			//MVISA RESPONSE
			boolean isMvisaEnabled = Boolean.valueOf(responseValues.get("an") == null?"false":(String)responseValues.get("an"));
			responseData.setMvisaEnabled(isMvisaEnabled);
			String walletDetails = responseValues.get("as") == null ? "":(String) responseValues.get("as");
			responseData.setWalletDetails(walletDetails.trim());

			Boolean isMchargeEnabled = Boolean.valueOf(responseValues.get("av") == null?"false":(String)responseValues.get("av"));
			responseData.setMChargeEnabled(isMchargeEnabled);

			Boolean isMcardEnabled = Boolean.valueOf(responseValues.get("aw") == null?"false":(String)responseValues.get("aw"));
			responseData.setMCardEnabled(isMcardEnabled);

			String IFSCode = responseValues.get("ax") == null?"":(String)responseValues.get("ax");
			responseData.setIFSCCode(IFSCode.trim());
			
			String bankAccNo = responseValues.get("ay") == null?"":(String)responseValues.get("ay");
			responseData.setBankAccountNumber(bankAccNo.trim());
			
			String countryCode = responseValues.get("az") == null?"":(String)responseValues.get("az");
			responseData.setCountryCode(countryCode.trim());
			
			boolean blnSodexo = Boolean.valueOf(responseValues.get("ba") == null?"false":(String)responseValues.get("ba"));
			responseData.setSodexoEnabled(blnSodexo);
			
			String virtualPaymentAdd = responseValues.get("bb") == null?"":(String)responseValues.get("bb");
			responseData.setVirtualPaymentAdd(virtualPaymentAdd.trim());
			
		}

		// The runnable captures the final responseData, so every field is set before it is posted
		// and nothing changes it after posting.
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Resets the session state on each reply, successful or not, right before the
				// listener is called.
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();

				listener.onReponseData(responseData);

			}
		});
	}

	/**
	 * Checks the parsed reply: it needs the zz marker plus at least one other key, and a status in
	 * key a. Any a other than "false" succeeds with an empty string. "false" returns the message
	 * in j, or throws code 103 when j is empty. A missing zz, no other keys, or an empty or
	 * missing a also throws code 103.
	 */
	protected String validateResponse() throws Exception {

		String fStatus = "true";
		String errorMessage = "";
		// The size must be above one because zz itself is always put into the map once the outer
		// tag is seen.
		if (responseValues.get("zz") != null && responseValues.size() > 1) {
			fStatus = responseValues.get("a");
			if (fStatus != null && fStatus.length() > 0) {
				if (!fStatus.equalsIgnoreCase("false")) {
					return "";
				} else {
					// 1. False
					errorMessage = responseValues.get("j");
					if (errorMessage != null && errorMessage.length() > 0) {
						return errorMessage;
					} else {
						throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
					}
				}
			}
		}
		// Reached only when the structure or status checks above fail, since every branch inside
		// them returns or throws.
		throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
	}

	/**
	 * Returns an empty string on success after storing the decrypted body under TxMessage. A reply
	 * whose first five characters spell false, in any case, is a server-side refusal and is thrown
	 * as a CommandException with code 100. A decryption failure is thrown as an SdkException with
	 * code 102.
	 */
	protected String decodeTxMessage(String responseTxt) throws Exception {
		String result = "";
		try {
			StringBuffer statusBuffer = new StringBuffer();
			// Replies shorter than five characters leave the buffer empty, so they skip the false
			// check and go straight to decryption.
			for (int i = 0; i < 5 && responseTxt.length() >= 5; i++) {
				statusBuffer.append(responseTxt.charAt(i));
			}
			// A response starting with "false" carries the failure reason after the separator
			if (statusBuffer.toString().equalsIgnoreCase("false")) {
				// Skips the five status characters and one separator, so "false:Bad login" yields
				// the reason "Bad login".
				String failureReason = responseTxt.substring(6);
				throw new CommandException(failureReason, 100, SdkUtils.getErrorMessage(context, 20001));
			}
			try {
				// A null decryption result is stored as an empty string, so handleResponse's null
				// check on TxMessage only catches a missing key.
				String txMessage = SdkUtils.decryptWithContext(responseTxt, context);
				responseValues.put("TxMessage", txMessage == null ? "" : txMessage);
				return result;
			} catch (Exception exception) {
				exception.printStackTrace();
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));
				SdkException sdkException = new SdkException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
				sdkException.setDetail(sw.toString());
				throw sdkException;
			}
		} catch (CommandException commandException) {
			// Attaches the stack trace as detail before rethrowing, so handleResponse receives the
			// CommandException with its original number and message.
			commandException.printStackTrace();
			StringWriter sw = new StringWriter();
			commandException.printStackTrace(new PrintWriter(sw));
			commandException.setDetail(sw.toString());
			throw commandException;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		}
	}

	/**
	 * Walks the decrypted XML with a pull parser and stores the text of each element directly
	 * inside the outer zz element under its tag name; an element with no text is stored as an
	 * empty string. The zz key itself is added as a marker. Always returns an empty string, and
	 * parser errors are rethrown to handleResponse.
	 */
	protected String parseResponseXml(String responsetxt) throws Exception {
		XmlPullParser responseParser = Xml.newPullParser();
		// zTag tracks zz nesting: 0 before the outer zz, 1 directly inside it, above 1 inside
		// nested zz elements, and -1 after the outer zz has closed.
		int zTag = 0, isFirstTag = 0;
		String tagValue = "", tag = "";

		try {
			responseParser.setInput(new StringReader(responsetxt));
			// Starting as START_TAG rather than END_DOCUMENT lets the loop run at least once
			// before the first next call.
			int eventType = XmlPullParser.START_TAG;
			boolean flagEnd = false;
			while (!flagEnd && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = responseParser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// Values are taken from the tags directly inside the outer zz tag
					tag = responseParser.getName().toString();
					// isFirstTag never changes from 0, so this test is true exactly when zTag is
					// 1, that is, for children of the outer zz only.
					if ((zTag != 1 || isFirstTag != 1) && zTag == 1) {
						eventType = responseParser.next();
						if (eventType == XmlPullParser.TEXT) {

							tagValue = responseParser.getText();
							responseValues.put(tag, tagValue == null ? "" : tagValue);
						} else if (eventType == XmlPullParser.END_TAG) {
							responseValues.put(tag, "");
						}
					}
					// Counted after the value is read, so the outer zz itself is never stored as a
					// value, but a zz nested one level down is stored before the depth rises.
					if (zTag > 0 && tag.trim().equalsIgnoreCase("zz"))
						zTag++;
					// The outer zz is recorded as a marker with an empty value, which
					// validateResponse later requires.
					if (zTag == 0 && tag.trim().equalsIgnoreCase("zz")) {
						zTag++;
						responseValues.put("zz", "");
					}
					break;
				case XmlPullParser.END_TAG:
					tag = responseParser.getName().toString();
					// Closing the outer zz sets -1, so any later zz elements in the document are
					// not counted and their children are not recorded.
					if (zTag == 1 && tag.trim().equalsIgnoreCase("zz"))
						zTag = -1;
					// Closing a nested zz steps the depth back toward 1, so children that follow
					// it in the outer zz are recorded again.
					if (zTag > 1 && tag.trim().equalsIgnoreCase("zz"))
						zTag--;
				case XmlPullParser.END_DOCUMENT:
					break;
				} // end switch
			} // end loop
		}
		catch (IOException ex) {
			ex.printStackTrace();
			throw ex;
		} catch (Exception exception) {
			exception.printStackTrace();
			throw exception;
		} finally {
			if (responseParser != null)
				responseParser = null;
		}

		// Failures reach the caller only as exceptions; the empty string tells handleResponse to
		// go on to validateResponse.
		return "";
	}

}
