/*
 * Sends a password-change request to the payment gateway as a SOAP 1.2 envelope and turns the
 * gateway's reply into a ChangePasswordResponseData for the caller's listener.
 * sendChangePasswordRequest validates input, builds the nested encrypted blocks, stores the body
 * in fields inherited from NetworkClient and calls start(). The overriding handleResponse runs
 * parseWm5Result to extract and decrypt the wm5Result payload, then parseDataSection to flatten
 * the decrypted de document, then getResultMessage to decide success. All three share the
 * responseValues map, which handleResponse clears before each parse, and the result is posted to
 * the main thread.
 */
package com.mivanor.wisepad.sdk.manager.login;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.AppPreferences;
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

public class ChangePasswordTask extends NetworkClient {
	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;
	/**
	 * Holds the parsed reply as tag name to text; it is reused for every response, filled by
	 * parseWm5Result and then refilled by parseDataSection before handleResponse reads it.
	 */
	private HashMap<String, String> responseValues = new HashMap<>();

	public ChangePasswordTask(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;

		// serviceUrl is an inherited field, read from the preferences once when the task is
		// created.
		serviceUrl = AppPreferences.getWebServiceUrl();
	}

	/*
	 * Builds the SOAP request for the password change and starts sending it.
	 * The mt3 block carries the batch number and the two password values,
	 * and is encrypted before it is put into the envelope.
	 */
	public void sendChangePasswordRequest(String currentPwd, String userId, String newPwd,
										  String confirmPwd, MSWisepadController.NETWORK_SOURCE networkSource)
			throws ResponseException, Exception {
		String batchNo = "";
		String jsonMt3 = "";
		StringBuffer sb = null;

		// These checks run before the try block, so their ProtocolExceptions reach the caller
		// unchanged, while any failure inside the try is wrapped as SdkException 104.
		if (userId.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context,
					20007), 106, SdkUtils.getErrorMessage(context,
					20001));
		}

		if (currentPwd.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context,
					20014), 107, SdkUtils.getErrorMessage(context,
					20001));
		}

		if (responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context,
					20002), 101, SdkUtils.getErrorMessage(context,
					20001));
		}

		SdkUtils.identifyNetwork(context, networkSource);

		try {
			// The user id goes into shared AppState.invoiceNo and is read back from there when mt1
			// is built below.
			AppState.invoiceNo = userId;
			batchNo = AppState.batchNo + "";

			isPost = true;
			//Generate the Transaction Msg XML
			jsonMt3 = "<mt3><t1>" + batchNo + "</t1>";
			// The password values are HTML-escaped so characters such as < or & cannot break the
			// mt3 markup; confirmPwd goes into t2 and newPwd into t3, while currentPwd travels
			// separately in mt1.
			jsonMt3 += "<t2>" + TextUtils.htmlEncode(confirmPwd)
					+ "</t2>";
			jsonMt3 += "<t3>" + TextUtils.htmlEncode(newPwd)
					+ "</t3>";


			jsonMt3 += "</mt3>";

			//Encode the Transaction Msg XML
			sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			sb.append("<soap12:Body>");
			// The inner de document is written with &lt; and &gt; entities so it travels as the
			// text of p1, not as child elements of wm5.
			sb.append("<wm5 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");
			sb.append("&lt;mt1&gt;");
			// Each mt1 value is encrypted on its own with SdkUtils.encrypt, whereas the whole mt3
			// string is encrypted with the context-aware variant and placed in mt2.
			sb.append("&lt;t1&gt;" + SdkUtils.encrypt(currentPwd) + "&lt;/t1&gt;");
			sb.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;");
			sb.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;");
			sb.append("&lt;/mt1&gt;");
			sb.append("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptWithContext(jsonMt3, context) + "&lt;/t1&gt;&lt;/mt2&gt;");
			sb.append("&lt;/de&gt;</p1></wm5></soap12:Body></soap12:Envelope>");

			// The inherited request state is completed here, before start() is called.
			isSoap = true;
			requestBody = sb.toString();
			sb = null;
			start();

		} catch (Exception e) {
			// The full stack trace is kept as the SdkException detail, while the caller sees only
			// the generic message and code 104.
			e.printStackTrace();

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			SdkException exce = new SdkException(SdkUtils.getErrorMessage(context,
					20004), 104, SdkUtils.getErrorMessage(context,
					20001));
			exce.setDetail(sw.toString());

			throw (exce);
		}
	} //sendChangePasswordRequest


	/*
	 * Parses the gateway response and reports the result to the listener
	 * on the main thread.
	 */
	@Override
	public void handleResponse(String responseXML, String message, String type) {

		String responseMessage = message;

		// errorCode gets a message only when a type was passed in.
		String errorCode = "";
		if (type != null && type.length() > 0)
			errorCode = SdkUtils.getErrorMessage(context, 20037);

		// A non-empty message is used as the failure reason as is, and parsing is skipped.
		if (responseMessage.length() == 0) {
			try {
				responseValues.clear();
				responseMessage = parseWm5Result(responseXML);

				// Parsing goes on only while each stage returns an empty string; a missing
				// TxMessage key here means wm5Result was not found or carried an empty error text.
				if (responseMessage.length() == 0) {
					String data = responseValues.get("TxMessage");
					if (data == null)
						responseMessage = (String) SdkUtils.getErrorMessage(context,
								20005);
					else {
						// Clearing drops the TxMessage entry so the map holds only the de fields,
						// which getResultMessage's size check relies on.
						responseValues.clear();
						responseMessage = parseDataSection(data);
						if (responseMessage.length() == 0)
							responseMessage = getResultMessage();
					}
				}
			} catch (Exception e) {
				// Any parse or decryption exception becomes one generic message; the exception
				// itself is not kept.
				responseMessage = (String) SdkUtils.getErrorMessage(context, 20011);
			}
		}


		Handler handleToMainThread = new Handler(context.getMainLooper());
		final ChangePasswordResponseData responseData = new ChangePasswordResponseData();

		if (responseMessage.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(responseMessage);
			// type is parsed as the numeric error number; without a type errorNo is left unset.
			if (type != null && type.length() > 0)
				responseData.setErrorNo(Integer.parseInt(type));

			responseData.setErrorCode(errorCode);
		} else {
			responseData.setResponseStatus(true);

			// On success t2 holds the server's message and t3 the session token value; absent keys
			// become empty strings rather than null.
			responseData.setResponseSuccessMessage(responseValues.get("t2") == null ? "" : responseValues.get("t2"));
			responseData.setSessionTokeniser(responseValues.get("t3") == null ? "" : responseValues.get("t3"));

			// The rate and limit fields are copied only when a t4 entry exists, so a reply without
			// t4 leaves all of them unset.
			if (responseValues.get("t4") != null) {
				responseData.setIntlMDRRate(responseValues.get("IntlMDRRate") == null ? "" : responseValues.get("IntlMDRRate"));
				responseData.setCreditPremium(responseValues.get("CreditPremium") == null ? "" : responseValues.get("CreditPremium"));
				responseData.setCreditNormal(responseValues.get("CreditNormal") == null ? "" : responseValues.get("CreditNormal"));

				responseData.setCustNetDL2(responseValues.get("Cust_Net_DL2") == null ? "" : responseValues.get("Cust_Net_DL2"));
				responseData.setCustNetDG2(responseValues.get("Cust_Net_DG2") == null ? "" : responseValues.get("Cust_Net_DG2"));

				responseData.setDLCorporate(responseValues.get("DL2000_Corporate") == null ? "" : responseValues.get("DL2000_Corporate"));
				responseData.setDGCorporate(responseValues.get("DG2000_Corporate") == null ? "" : responseValues.get("DG2000_Corporate"));

				responseData.setDLPremium(responseValues.get("DL2000_Premium") == null ? "" : responseValues.get("DL2000_Premium"));
				responseData.setDGPremium(responseValues.get("DG2000_Premium") == null ? "" : responseValues.get("DG2000_Premium"));

				responseData.setAmexMDRPer(responseValues.get("Amex_MDR_Per") == null ? "" : responseValues.get("Amex_MDR_Per"));
				responseData.setAdvanceRent(responseValues.get("AdvanceRent") == null ? "" : responseValues.get("AdvanceRent"));
				responseData.setServiceCharge(responseValues.get("ServiceCharge") == null ? "" : responseValues.get("ServiceCharge"));
				responseData.setBillingDate(responseValues.get("BillingDate") == null ? "" : responseValues.get("BillingDate"));
				responseData.setAmexActivated(responseValues.get("AmexActivated") == null ? "" : responseValues.get("AmexActivated"));
				responseData.setMaxValPerTxn(responseValues.get("MaxValPerTxn") == null ? "" : responseValues.get("MaxValPerTxn"));
				responseData.setTxnCountLimit(responseValues.get("TxnCountLimit") == null ? "" : responseValues.get("TxnCountLimit"));
				responseData.setMaxValPerDayTxn(responseValues.get("MaxValPerDayTxn") == null ? "" : responseValues.get("MaxValPerDayTxn"));
			}
		}

		handleToMainThread.post(new Runnable() {
			@Override
			public void run() {
				// Session state is updated on the main thread just before the listener runs, so
				// the listener sees sessionActive false and a fresh start time.
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(responseData);
			}
		});

	}; //handleResponse


	/**
	 * Decides success from the flattened de fields: an empty return means success and any text is
	 * the failure reason. Only a t1 equal to false, in any case, counts as failure; any other
	 * non-empty t1 is success.
	 */
	protected String getResultMessage() {

		String desc = "";

		// Size 1 means only the de marker was stored, so the section had no children.
		if (responseValues.get("de") == null || responseValues.size() <= 1) {
			desc = SdkUtils.getErrorMessage(context,
					20005);
			return desc;
		}
		String statusType = responseValues.get("t1");
		if (statusType == null || statusType.length() <= 0) {
			desc = SdkUtils.getErrorMessage(context,
					20005);
			return desc;
		}
		// Example: t1 FALSE with t2 Wrong password returns Wrong password, while t1 true skips
		// this block and returns an empty string; a false status with no t2 text falls back to the
		// generic message.
		if (statusType.equalsIgnoreCase("false")) {
			desc = responseValues.get("t2");
			if (desc == null || desc.length() <= 0) {
				desc = SdkUtils.getErrorMessage(context,
						20005);
			}
		}

		return (desc);
	}    //getResultMessage

	/**
	 * Walks the SOAP reply to the first wm5Result start tag and returns an error text, or an empty
	 * string after storing the decrypted payload under TxMessage. If the document ends without
	 * wm5Result, it returns an empty string and stores nothing.
	 */
	protected String parseWm5Result(String responseXML) throws Exception {
		XmlPullParser parser = null;

		boolean parsingComplete = false;
		int eventType = -1;
		String tag = "";
		String msg = "";

		boolean isError = false;

		String txMessage = null;
		String transactionId = null;
		String txLevel = null;

		StringBuffer failureReason = null;

		String decTxMessage = "";

		parser = Xml.newPullParser();

		try {
			parser.setInput(new StringReader(responseXML));

			eventType = parser.getEventType();

			while (!parsingComplete) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tag = parser.getName().trim();

						if ("wm5Result".equalsIgnoreCase(tag)) {
							// Only the event straight after the start tag is read; if it is not
							// text the payload stays empty.
							eventType = parser.next();

							txMessage = "";

							if (eventType == XmlPullParser.TEXT) {
								txMessage = parser.getText();
							}

							failureReason = new StringBuffer();

							// Characters are copied only when the payload has at least five, so a
							// shorter payload never matches false and goes on to decryption.
							for (int idx = 0; idx < 5; idx++) {
								if (txMessage.length() >= 5)
									failureReason.append(txMessage.charAt(idx));
							}

							//Check first 5 characters to see if data is erroneous
							if (failureReason.toString().equalsIgnoreCase("false")) {
								isError = true;

								//The error text follows the "false" prefix and one separator character
								msg = txMessage.substring(6);

							} else {
								//Decrypt the transaction message for further parsing
								try {
									decTxMessage = SdkUtils.decryptWithContext(txMessage, context);
									// A null decryption result is stored as an empty string, so
									// TxMessage is still present and handleResponse goes on to
									// parse it.
									if (decTxMessage == null)
										decTxMessage = "";

									responseValues.put("TxMessage", decTxMessage);
								} catch (Exception e) {
									// A decryption failure becomes the returned message rather
									// than an exception, so handleResponse reports it as an
									// ordinary failure.
									isError = true;
									msg = SdkUtils.getErrorMessage(context,
											20003);
								}
							} //else

							txMessage = null;
							// Parsing stops at the first wm5Result, so any later one is ignored.
							parsingComplete = true;
						} //if
						break;

					default:
						break;
				} //switch

				// END_DOCUMENT ends the loop even though parsingComplete is still false.
				if (eventType != XmlPullParser.END_DOCUMENT)
					eventType = parser.next();
				else
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();

			throw (e);
		} catch (Exception e) {
			e.printStackTrace();

			throw (e);
		} finally {
			if (transactionId != null)
				transactionId = null;
			if (txLevel != null)
				txLevel = null;

			if (parser != null)
				parser = null;
		}

		return (msg);
	} //parseWm5Result

	/**
	 * Flattens the decrypted de document into responseValues as tag name to text. After a full
	 * parse it always returns an empty string, so results travel only through the map and failures
	 * only as exceptions.
	 */
	protected String parseDataSection(String txMessage) throws Exception {
		XmlPullParser parser = null;

		boolean parsingComplete = false;
		int eventType = -1;
		String tag = "";
		String msg = "";

		// xmlTagDepth counts open de elements: 0 before the first de, 1 inside it, higher inside
		// nested de elements, and -1 once the outer de has closed, which stops further storing.
		int xmlTagDepth = 0;
		boolean xmlTagParsed = false;

		parser = Xml.newPullParser();

		try {
			parser.setInput(new StringReader(txMessage));
			eventType = XmlPullParser.START_TAG;

			while (!parsingComplete) {
				eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						tag = parser.getName().toString();

						//Store the values of the direct children of de
						if (xmlTagDepth == 1 && xmlTagParsed == true) {
							//Nothing. data already processed
						} else if (xmlTagDepth == 1) {
							// A start tag reached at depth 1 is stored with the text event right
							// after it, and an element with no text is stored as an empty string.
							// Example: <de><t1>true</t1><t2/></de> gives de empty, t1 true and t2
							// empty.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								msg = parser.getText();
								responseValues.put(tag, (msg == null ? "" : msg));
							} else if (eventType == XmlPullParser.END_TAG) {
								responseValues.put(tag, "");
							}
						}

						// This check must come before the depth-0 one; in the other order the
						// outer de would be counted twice and its children never stored. A nested
						// de raises depth so its children are skipped.
						if (xmlTagDepth > 0 && tag.trim().equalsIgnoreCase("de")) {
							xmlTagDepth++;
						}
						if (xmlTagDepth == 0 && tag.trim().equalsIgnoreCase("de")) {
							xmlTagDepth++;
							// The empty de entry is the marker getResultMessage checks for.
							responseValues.put("de", "");
						}
						break;

					case XmlPullParser.END_TAG:
						tag = parser.getName().toString();

						if (xmlTagDepth == 1 && tag.trim().equalsIgnoreCase("de")) {
							// Closing the outer de sets depth to -1 so any tags after it are not
							// stored.
							xmlTagDepth = -1;
						}
						if (xmlTagDepth > 1 && tag.trim().equalsIgnoreCase("de")) {
							xmlTagDepth--;
						}

						break;

					case XmlPullParser.END_DOCUMENT:
						// Only END_DOCUMENT ends the loop, so the whole text is read even after de
						// closes.
						parsingComplete = true;
						msg = "";
						break;

					default:
						break;
				}
			} //while
		} catch (IOException e) {
			e.printStackTrace();

			throw (e);
		} catch (Exception e) {
			e.printStackTrace();

			throw (e);
		} finally {
			if (parser != null)
				parser = null;
		}

		return (msg);
	} //parseDataSection
}
