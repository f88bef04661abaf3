/*
 * Sends a one-time-password check to the payment gateway as a SOAP 1.2 wm149 call and reports the
 * outcome to a listener as an OTPResponseData. sendOtpRequest builds the envelope and hands it to
 * the inherited NetworkClient through start(). handleResponse runs two parsing stages over the
 * shared results map. parseGatewayResult decrypts the wm149Result text into TxMessage, and
 * parseMessageFields turns that XML into the fields of its first mt1 block, which getFailureReason
 * reads. Any non-empty reason along the way marks the response as failed.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class OtpManager extends NetworkClient {

	/**
	 * Shared scratch map between the parse stages. It first holds TxMessage, then, after a clear,
	 * the mt1 field names and texts.
	 */
	private HashMap<String, String> results = new HashMap<String, String>();
	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	/**
	 * The endpoint is read once here, so later changes in AppPreferences do not affect this
	 * instance.
	 */
	public OtpManager(Context context, MSWisepadControllerResponseListener listener) {
		super(context);
		this.context = context;
		this.listener = listener;
		serviceUrl =  AppPreferences.getWebServiceUrl();
	}

	public void sendOtpRequest(String customerId, String otpValue) {
		try {
			isPost = true;

			// mt3 payload, sent encrypted inside mt2
			String mt3 = "";
			mt3+= "<mt3>";
			mt3+= "<t1>" + customerId + "</t1>";
			mt3+= "<t2>" + otpValue + "</t2>";
			mt3+= "</mt3>";

			StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					  "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					  "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">").append("<soap12:Body>");

			sb.append("<wm149 xmlns=\"MSWIPEGATEWAY\">");
			// The inner de document is written with &lt; and &gt; escapes, so it travels as the
			// text of p1 rather than as child elements of the SOAP body.
			sb.append("<p1>&lt;de&gt;");

			sb.append("&lt;mt1&gt;")
					.append("&lt;t1&gt;" + SdkUtils.encrypt(customerId) + "&lt;/t1&gt;")
					.append("&lt;t2&gt;" + SdkUtils.encrypt(AppPreferences.getVersion()) + "&lt;/t2&gt;")
					.append("&lt;t3&gt;" + SdkUtils.encrypt(AppState.invoiceNo) + "&lt;/t3&gt;")
					.append ("&lt;/mt1&gt;");

			// mt1 fields are encrypted one by one with encrypt, while mt3 holds the customer id
			// and OTP in clear until encryptWithContext encrypts it as one string.
			sb.append("&lt;mt2&gt;").append("&lt;t1&gt;" + SdkUtils.encryptWithContext(mt3, context) + "&lt;/t1&gt;").append("&lt;/mt2&gt;");
			sb.append("&lt;/de&gt;");

			sb.append("</p1></wm149></soap12:Body></soap12:Envelope>");

			isSoap = true;
			requestBody = sb.toString();
			start();
		} catch (Exception ex) {

		}
	}

	@Override
	public void handleResponse(String response, String exceptionMessage, String clientInfo) {
		String reason = exceptionMessage;
		// A non-empty exceptionMessage skips all parsing and becomes the failure reason directly.
		if(reason.length() == 0) {
			try {
				results.clear();
				reason = parseGatewayResult(response);
				if (reason.length() == 0) {
					// we have success, now check "TxMessage" field
					String tx = results.get("TxMessage");
					if (tx == null) {
						reason = SdkUtils.getErrorMessage(context, 20005);
					} else {
						// Cleared again so getFailureReason sees only fields from the decrypted
						// message, not the TxMessage entry.
						results.clear();
						reason = parseMessageFields(tx);

						if (reason.length() == 0) {
							reason = this.getFailureReason();
							if (reason.length() == 0) {

							}
						}
					}
				}
			} catch (Exception ex) {
				reason = SdkUtils.getErrorMessage(context, 20005);
			}
		}

		Handler handler = new Handler(context.getMainLooper());
		OTPResponseData responseData = new OTPResponseData();
		if(reason.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(reason);
		}else {
			responseData.setResponseStatus(true);
		}

		// Session state is reset on every response, success or failure, before the listener is
		// notified.
		AppState.sessionActive = false;
		AppState.sessionStartTime = System.currentTimeMillis();
		listener.onReponseData( responseData);
	}

	/**
	 * Success needs an mt1 block whose t1 is present and not "False" in any case. Otherwise a
	 * non-empty t2 is returned, and a missing mt1, a missing t2 or an empty t2 all give error
	 * 20005. Example: t1="False", t2="Invalid OTP" returns "Invalid OTP".
	 */
	protected String getFailureReason() {
		if(results.get("mt1") != null) {
			if(results.get("t1") != null && !results.get("t1").equalsIgnoreCase("False"))
				return "";

			String failure = results.get("t2");
			if (failure == null)
				return SdkUtils.getErrorMessage(context, 20005);

			if (failure.length() > 0) {
				return failure;
			}
		}
		return SdkUtils.getErrorMessage(context, 20005);
	}


	/** This function will parse the xml data returned from gateway
	 *
	 * @param xml
	 * @throws Exception
	 */
	public String parseGatewayResult(String xml) throws Exception {
		XmlPullParser parser = null;
		String reason = "";

		parser = Xml.newPullParser();

		try {
			parser.setInput(new StringReader(xml));

			boolean done = false;

			int eventType = parser.getEventType();

			while (!done) {
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						String name = parser.getName().trim();

						// Only the first wm149Result is read. If the document ends without one,
						// reason stays empty and no TxMessage is stored, which handleResponse
						// turns into error 20005.
						if("wm149Result".equalsIgnoreCase(name)){
							// check the status for this
							eventType = parser.next();

							String status = "";

							if (eventType == XmlPullParser.TEXT) {
								status = parser.getText();
							}

							StringBuffer buffer = new StringBuffer();

							// buffer gets the first five characters only when status has at least
							// five; shorter text leaves it empty and goes to decryption.
							for(int i = 0; i < 5; i++) {
								if(status.length() >= 5) {
									buffer.append(status.charAt(i));
								}
							}

							if(buffer.toString().equalsIgnoreCase("false")) {
								// The character at index 5 is dropped, so "False:Invalid OTP"
								// yields "Invalid OTP".
								reason = status.substring(6);
							} else {
								try {
									// got result, let's decrypt
									String txMessage = SdkUtils.decryptWithContext(status,context);
									results.put("TxMessage", txMessage == null ? "" : txMessage);
								} catch (Exception ex) {
									// A decryption failure becomes error 20003 instead of
									// propagating.
									reason = SdkUtils.getErrorMessage(context, 20003);
								}
							}

							parser = null;
							done = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;

					case XmlPullParser.END_TAG:
						break;
				}

				if(!done)
					eventType = parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// Parser and I/O errors are printed and rethrown; handleResponse maps them to error
			// 20005.
			throw (e);
		} catch (Exception e) {
			e.printStackTrace();
			throw (e);
		} finally {
			if (parser != null) {
				parser = null;
			}
		}

		return reason;
	}



	/**
	 * This function will parse the messages set re-turned from gateway
	 *
	 * @param xml
	 * @throws Exception
	 */
	public String parseMessageFields(String xml) throws Exception {
		// levels counts mt1 nesting: 0 before the first mt1, 1 directly inside it, higher inside
		// nested mt1 tags, and -1 once the first mt1 closes. The returned reason is always empty,
		// and problems surface as exceptions.
		XmlPullParser parser = null;
		String reason = "";

		parser = Xml.newPullParser();
		int levels = 0;
		int rightMost = 0;

		try {
			parser.setInput(new StringReader(xml));

			String name = "";
			boolean done = false;
			int eventType = parser.START_DOCUMENT;

			while (!done && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				name = "";
				String value = "";

				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;

					case XmlPullParser.START_TAG:
						name = parser.getName().toString();
						// only fields directly inside the outer mt1 block are stored
						if((levels != 1 || rightMost != 1) && levels == 1) {
							// Reading ahead consumes the child's text or end tag here, so the main
							// loop never sees that END_TAG.
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								value = parser.getText();
								results.put(name, value == null ? "" : value);
							} else if (eventType == XmlPullParser.END_TAG) {
								results.put(name, "");
							}
						}
						// This is checked before the levels == 0 case so the first mt1 raises
						// levels only once.
						if (levels > 0 && name.trim().equalsIgnoreCase("mt1")) {
							levels++;
						}
						if (levels == 0 && name.trim().equalsIgnoreCase("mt1")) {
							levels++;
							// first mt1 level: mark the block as present
							results.put("mt1", "");
						}
						break;

					case XmlPullParser.END_TAG:
						name = parser.getName().toString();

						if (levels == 1 && name.trim().equalsIgnoreCase("mt1")) {
							// Setting -1 rather than 0 keeps a later mt1 from being treated as a
							// new first block.
							levels = -1;
						}

						if (levels > 1 && name.trim().equalsIgnoreCase("mt1")) {
							levels--;
						}
						break;

					default:
						break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw (e);
		} catch (Exception e) {
			e.printStackTrace();
			throw (e);
		} finally {

			if (parser != null) {
				parser = null;
			}
		}

		return reason;
	}

}
