/*
 * Builds a SOAP 1.2 request for either the last transaction or one transaction's detail, hands it
 * to the NetworkClient base through its inherited fields and start(), and later turns the reply
 * into a LastTransactionResponseData for the listener. Both request methods validate their inputs
 * the same way, write the device ID into AppState.invoiceNo, and set isPost, isSoap and
 * requestBody before calling start(). The reply arrives in handleResponse, which runs three steps
 * in order against the shared responseFields map. parseResultXml decrypts the wm32Result text into
 * "TxMessage", parseFields replaces the map with the fields of the outermost de element, and
 * checkErrorMessage turns missing or error fields into exceptions. The outcome is posted to the
 * main thread, where AppState session fields are reset and the listener is called.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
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
 * Each instance keeps one listener and one field map, so replies handled on the same instance
 * reuse that map.
 */
public class LastTransactionClient extends NetworkClient {
	private MSWisepadControllerResponseListener listener = null;
	private Context context = null;

	/**
	 * Holds only the "TxMessage" entry after parseResultXml; it is then cleared and refilled by
	 * parseFields, and handleResponse reads keys t1 to t18 from it.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();

	public LastTransactionClient(Context context, MSWisepadControllerResponseListener listener) {
		super(context);

		this.context = context;
		this.listener = listener;
        // The service URL is read once here, so a later change to the preference does not affect
        // an instance that already exists.
        this.serviceUrl = AppPreferences.getWebServiceUrl();
	}

	/**
	 * Checks run in the order device ID, company ID, listener, and an empty value throws
	 * ProtocolException with 106, 107 or 101. These are thrown before the try block, so they reach
	 * the caller unwrapped.
	 */
	public void requestLastTransaction(String companyID, String deviceID,
									   MSWisepadController.NETWORK_SOURCE networkSource) throws ResponseException, Exception {
		if (deviceID.length() == 0) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 0x4E27), 106,
					SdkUtils.getErrorMessage(context, 0x4E21));
		}

		if (companyID.length() == 0) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 0x4E2E), 107,
					SdkUtils.getErrorMessage(context, 0x4E21));
		}

		if (listener == null) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 0x4E22), 101,
					SdkUtils.getErrorMessage(context, 0x4E21));
		}

		SdkUtils.identifyNetwork(context, networkSource);

        try {
            // 1. Inner request block (mt3)
            StringBuffer mt3 = new StringBuffer();

            // The device ID is stored in the shared AppState.invoiceNo and then read back as the
            // encrypted mt1/t3 value. Any other code reading invoiceNo sees this change.
            AppState.invoiceNo = deviceID;
            isPost = true;

            // For the last transaction, mt3 carries only the batch number as t1.
            mt3.append("<mt3>")
                    .append("<t1>").append(AppState.batchNo).append("</t1>");

            String mt3s = mt3.toString();
            mt3s += "</mt3>";

            // 2. SOAP request string - part 1
            StringBuffer sb = new StringBuffer(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>");

            // Everything inside p1 is entity-escaped (&lt; and &gt;), so the inner de document
            // travels as text content of p1 rather than as child elements of the SOAP body.
            sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
                    .append("<soap12:Body>")
                    .append("<wm32 xmlns=\"MSWIPEGATEWAY\">")
                    .append("<p1>")
                    .append("&lt;de&gt;")
                    .append("&lt;mt1&gt;")
                    .append("&lt;t1&gt;").append(SdkUtils.encrypt(companyID))
                    .append("&lt;/t1&gt;")
                    .append("&lt;t2&gt;")
                    .append(SdkUtils.encrypt(AppPreferences.getVersion()))
                    .append("&lt;/t2&gt;").append("&lt;t3&gt;")
                    .append(SdkUtils.encrypt(AppState.invoiceNo))
                    .append("&lt;/t3&gt;").append("&lt;/mt1&gt;")
                    .append("&lt;mt2&gt;");

            // The mt1 fields are each encrypted with encrypt, while the whole mt3 document is
            // encrypted as one block with encryptWithContext and placed as the text of mt2/t1.
            sb.append("&lt;t1&gt;");

            // 3. SOAP request string - part 2 (mt3)
            sb.append(SdkUtils.encryptWithContext(mt3s, context));

            sb.append("&lt;/t1&gt;");
            sb.append("&lt;/mt2&gt;");

            // 4. SOAP request string - part 3
            sb.append("&lt;/de&gt;</p1></wm32></soap12:Body></soap12:Envelope>");

            // isSoap and requestBody are inherited fields, so they must be set before start()
            // sends the request.
            isSoap = true;
            requestBody = sb.toString();

            Object url2 = null;

            // start() only begins the call, and this method returns before any reply; the result
            // is delivered later through handleResponse.
            this.start();

        } catch (Exception e) {
            // Any exception while building or starting the request is rethrown as SdkException
            // 104, with the full stack trace attached as its detail.
            e.printStackTrace();

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            SdkException sce = new SdkException(SdkUtils.getErrorMessage(
                    context, 0x4E24), 104, SdkUtils.getErrorMessage(context,
                    0x4E21));

            sce.setDetail(sw.toString());

            throw sce;
        }
    }



    /**
     * Matches requestLastTransaction except that a non-empty trxNo adds mt3/t2. With an empty
     * trxNo the two requests are identical.
     */
    public void requestTransactionDetail(String companyID, String deviceID, String trxNo,
                                       MSWisepadController.NETWORK_SOURCE networkSource) throws ResponseException, Exception {
        if (deviceID.length() == 0) {
            throw new ProtocolException(
                    SdkUtils.getErrorMessage(context, 0x4E27), 106,
                    SdkUtils.getErrorMessage(context, 0x4E21));
        }

        if (companyID.length() == 0) {
            throw new ProtocolException(
                    SdkUtils.getErrorMessage(context, 0x4E2E), 107,
                    SdkUtils.getErrorMessage(context, 0x4E21));
        }

        if (listener == null) {
            throw new ProtocolException(
                    SdkUtils.getErrorMessage(context, 0x4E22), 101,
                    SdkUtils.getErrorMessage(context, 0x4E21));
        }

        SdkUtils.identifyNetwork(context, networkSource);

        try {
            // 1. Inner request block (mt3)
            StringBuffer mt3 = new StringBuffer();

            AppState.invoiceNo = deviceID;
            isPost = true;

            mt3.append("<mt3>")
                    .append("<t1>").append(AppState.batchNo).append("</t1>");

            // For example, batchNo "12" and trxNo "345" give "<mt3><t1>12</t1><t2>345</t2></mt3>",
            // while trxNo "" gives "<mt3><t1>12</t1></mt3>". The values are appended without XML
            // escaping.
            if(trxNo.length() > 0) {
                mt3.append("<t2>").append(trxNo).append("</t2>");
            }

            String mt3s = mt3.toString();
            mt3s += "</mt3>";

            // 2. SOAP request string - part 1
            StringBuffer sb = new StringBuffer(
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>");

            sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
                    .append("<soap12:Body>")
                    .append("<wm32 xmlns=\"MSWIPEGATEWAY\">")
                    .append("<p1>")
                    .append("&lt;de&gt;")
                    .append("&lt;mt1&gt;")
                    .append("&lt;t1&gt;").append(SdkUtils.encrypt(companyID))
                    .append("&lt;/t1&gt;")
                    .append("&lt;t2&gt;")
                    .append(SdkUtils.encrypt(AppPreferences.getVersion()))
                    .append("&lt;/t2&gt;").append("&lt;t3&gt;")
                    .append(SdkUtils.encrypt(AppState.invoiceNo))
                    .append("&lt;/t3&gt;").append("&lt;/mt1&gt;")
                    .append("&lt;mt2&gt;");

            sb.append("&lt;t1&gt;");

            // 3. SOAP request string - part 2 (mt3)
            sb.append(SdkUtils.encryptWithContext(mt3s, context));

            sb.append("&lt;/t1&gt;");
            sb.append("&lt;/mt2&gt;");

            // 4. SOAP request string - part 3
            sb.append("&lt;/de&gt;</p1></wm32></soap12:Body></soap12:Envelope>");

            isSoap = true;
            requestBody = sb.toString();

            Object url2 = null;

            this.start();

        } catch (Exception e) {
            e.printStackTrace();

            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));

            SdkException sce = new SdkException(SdkUtils.getErrorMessage(
                    context, 0x4E24), 104, SdkUtils.getErrorMessage(context,
                    0x4E21));

            sce.setDetail(sw.toString());

            throw sce;
        }
    }


	@Override
	public void handleResponse(String result, String errorMessage, String errorCode) {
		String failureReason = "";
		String txErrorReason = "";

		// A transport error code gets a generic txErrorReason. With no code, "0" is used so the
		// later Integer.parseInt has a number to read.
		if (errorCode != null && errorCode.length() > 0) {
			txErrorReason = SdkUtils.getErrorMessage(context, 20037);
		} else {
			errorCode = "0";
		}

		failureReason = errorMessage;

		// A non-empty transport error message skips parsing entirely and becomes the failure
		// reason.
		if (failureReason.length() != 0) {
			// fall through
		} else {
			try {
                // Clearing first keeps fields from an earlier reply on this instance from leaking
                // into this one.
                responseFields.clear();
				failureReason = this.parseResultXml(result);

				if (failureReason.length() == 0) {
                    String txMessage = responseFields.get("TxMessage");

					// TxMessage is absent when the reply had no wm32Result element, and that case
					// is reported as error 102.
					if (txMessage == null) {
						failureReason = SdkUtils.getErrorMessage(context, 0x4E25);
                        errorCode = "" + 102;
                        txErrorReason = SdkUtils.getErrorMessage(context, 0x4E21);
					} else {
						// This clear drops TxMessage, so after parseFields the map holds only the
						// fields read from inside de.
						this.responseFields.clear();

						failureReason = this.parseFields(txMessage);

						if (failureReason.length() == 0) {
							failureReason = this.checkErrorMessage();
						}
					}
				}
			} catch (CommandException commandException) {
				// A CommandException carries the server's own text (code 100) or a generic error
				// (103). An SdkException comes from a failed decrypt (102), and any other
				// exception maps to 101.
				errorCode = commandException.getErrorNo() + "";
				txErrorReason = commandException.getErrorCode();
				failureReason = commandException.getMessage();
			} catch (SdkException se) {
				errorCode = se.getErrorNo() + "";
				txErrorReason = se.getErrorCode();
				failureReason = se.getMessage();
			} catch (Exception e) {
				errorCode = "" + 101;
				txErrorReason = SdkUtils.getErrorMessage(context, 0x4E3A);
				failureReason = SdkUtils.getErrorMessage(context, 0x4E3B);
			}
		}

		// The Handler is bound to the main looper, so the listener always runs on the UI thread,
		// whichever thread delivered the reply.
		final Handler handler = new Handler(context.getMainLooper());
        final LastTransactionResponseData response = new LastTransactionResponseData();

		if (failureReason.length() > 0) {
			response.setResponseStatus(false);
			response.setResponseFailureReason(failureReason);
			response.setErrorCode(txErrorReason);

			if (errorCode != null && errorCode.length() > 0) {
				// errorNo comes from the string errorCode. For example, a transport error message
				// with no transport code leaves errorCode "0", so errorNo is 0.
				response.setErrorNo(Integer.parseInt(errorCode));
			}
		} else {
			response.setResponseStatus(true);
            // Any missing tag becomes "". Key t16 is never read, and only t18 (card type) is
            // trimmed.
            response.setTrxDate(responseFields.get("t1") == null ? "" : responseFields.get("t1"));
            response.setCardHolderName(responseFields.get("t2") == null ? "" : responseFields.get("t2"));
            response.setCardLastFourDigits(responseFields.get("t3") == null ? "" : responseFields.get("t3"));
            response.setTrxAmount(responseFields.get("t4") == null ? "" : responseFields.get("t4"));
            response.setTrxType(responseFields.get("t5") == null ? "" : responseFields.get("t5"));
            response.setTrxNotes(responseFields.get("t6") == null ? "" : responseFields.get("t6"));
            response.setVoucherNo(responseFields.get("t7") == null ? "" : responseFields.get("t7"));
            response.setAuthNo(responseFields.get("t8") == null ? "" : responseFields.get("t8"));
            response.setRRNo(responseFields.get("t9") == null ? "" : responseFields.get("t9"));
            response.setStanNo(responseFields.get("t10") == null ? "" : responseFields.get("t10"));
            response.setTrxStatus(responseFields.get("t11") == null ? "" : responseFields.get("t11"));
            response.setTerminalMessage(responseFields.get("t12") == null ? "" : responseFields.get("t12"));
            response.setMID(responseFields.get("t13") == null ? "" : responseFields.get("t13"));
            response.setTID(responseFields.get("t14") == null ? "" : responseFields.get("t14"));
            response.setBatchNo(responseFields.get("t15") == null ? "" : responseFields.get("t15"));
            response.setReceiptNo(responseFields.get("t17") == null ? "" : responseFields.get("t17"));
            response.setCardType(responseFields.get("t18") == null ? "" : responseFields.get("t18").trim());
        }

		handler.post(new Runnable() {
			@Override
			public void run() {
                // These session fields are reset on the main thread just before the listener runs,
                // on success and on failure alike.
                AppState.sessionActive = false;
                AppState.sessionStartTime = System.currentTimeMillis();

                listener.onReponseData(response);
			}
		});
	}

	/**
	 * Needs the "de" marker that parseFields sets when it meets the outermost de element; without
	 * it, error 103 is thrown. An ErrMsg that is present but empty also throws 103, and a
	 * non-empty ErrMsg is thrown as the message with code 100. Only an absent ErrMsg returns "",
	 * which counts as success.
	 */
	protected String checkErrorMessage() throws Exception {
		// check for important fields
		if (responseFields.get("de") != null) {
			// fall through
		} else {
			throw new CommandException(SdkUtils.getErrorMessage(context, 0x4E25),
					103, SdkUtils.getErrorMessage(context, 0x4E21));
		}

		String errorMessage = responseFields.get("ErrMsg");
		String failureReason = "";

		if (errorMessage != null && errorMessage.length() == 0) {
			throw new CommandException(SdkUtils.getErrorMessage(context, 0x4E25),
					103, SdkUtils.getErrorMessage(context, 0x4E21));
		}

		if (errorMessage != null && errorMessage.length() > 0) {
			throw new CommandException(errorMessage, 100,
					SdkUtils.getErrorMessage(context, 0x4E21));
		}

		return failureReason;
	}

	protected String parseResultXml(String responseXml) throws Exception {
		// Scans for the first start tag named wm32Result, ignoring case, and reads only the event
		// that comes straight after it.
		XmlPullParser parser = Xml.newPullParser();
		int event;
		boolean done = false;
		String failureReason = "";
		String data = null;

		try {
			parser.setInput(new StringReader(responseXml));
			event = parser.getEventType();

			while (!done) {
				switch (event) {
				case XmlPullParser.END_DOCUMENT:
					done = true;

					break;
				case XmlPullParser.START_TAG:
					String name = parser.getName().trim();

					if ("wm32Result".equalsIgnoreCase(name)) {
						event = parser.next();
						String fullMessage = "";

						if (event == XmlPullParser.TEXT) {
							fullMessage = parser.getText();
						}

						StringBuffer searchBuffer = new StringBuffer();

						// The first five characters are copied only when the message has at least
						// five. A shorter message leaves the buffer empty and is treated as
						// encrypted data.
						for (int charIndex = 0; charIndex < 5
								&& fullMessage.length() >= 5; charIndex++) {
							searchBuffer
									.append(fullMessage.charAt(charIndex));
						}

						// a result starting with "false" carries the server's error message after the prefix
						if (searchBuffer.toString().equalsIgnoreCase("false")) {
							// The character after "false" is skipped. For example, "false:Bad
							// device" produces the error text "Bad device".
							data = fullMessage.substring(6);

							throw new CommandException(data, 100,
									SdkUtils.getErrorMessage(context, 0x4E21));
						} else {
							data = fullMessage;
						}

						try {
							if (data != null) {
								data = SdkUtils.decryptWithContext(data,
										context);

								// A null result from decryption is stored as "", so parseFields
								// then receives an empty document.
								if (data == null) {
									data = "";
								}
							}
						} catch (Exception e) {
							e.printStackTrace();

							StringWriter sw = new StringWriter();
							e.printStackTrace(new PrintWriter(sw));

							SdkException sce = new SdkException(
									SdkUtils.getErrorMessage(context, 0x4E23),
									102, SdkUtils.getErrorMessage(context,
											0x4E21));

							sce.setDetail(sw.toString());

							throw sce;
						}

						responseFields.put("TxMessage", data);

						data = null;
						// Parsing stops after the first wm32Result, and any later elements are
						// ignored.
						done = true;
					}

					break;
				default:
					break;
				}

				// The parser advances only while the end has not been reached, so it never calls
				// next() past END_DOCUMENT.
				if (event != XmlPullParser.END_DOCUMENT) {
					event = parser.next();
				}
			}
		} catch (CommandException ce) {
			ce.printStackTrace();

			StringWriter sw = new StringWriter();
			ce.printStackTrace(new PrintWriter(sw));

			// The CommandException gets its own stack trace as its detail before it is rethrown to
			// handleResponse.
			ce.setDetail(sw.toString());

			throw ce;
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		} finally {
			if (data != null) {
				data = null;
			}

			if (responseXml != null) {
				responseXml = null;
			}

			if (parser != null) {
				parser = null;
			}
		}

		// Every normal exit returns ""; failures are signalled only by exceptions.
		return failureReason;
	}

	protected String parseFields(String responseXml) throws Exception {
		// Stores each element that sits directly inside the outermost de as a name-to-text entry
		// in responseFields. Elements nested more deeply are skipped.
		XmlPullParser parser = Xml.newPullParser();
		boolean done = false;
		String failureReason = "";
        String tagValue = "";
        String tagName = "";
        // depth of nested <de> elements; fields are read only directly inside the outermost one
        int level = 0;
        boolean isParsingTag = false;

		try {
			parser.setInput(new StringReader(responseXml));
            // Starting at START_TAG only lets the loop begin; the first next() then moves to the
            // document's first real event.
            int event = XmlPullParser.START_TAG;

			while (!done && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();

				switch (event) {
				case XmlPullParser.START_TAG:
					tagName = parser.getName().toString();

					if (level == 1 && isParsingTag == true) {
                    } else if (level == 1) {
						// This consumes the child's text, so the child's END_TAG is handled on the
						// next pass. For example, "<de><t1>0101</t1><t2/></de>" stores de="",
						// t1="0101" and t2="".
						event = parser.next();

                        if(event == XmlPullParser.TEXT) {
                            tagValue = parser.getText();

                            if(tagValue == null) {
                                tagValue = "";
                            }

                            responseFields.put(tagName, tagValue);
                        } else if(event == XmlPullParser.END_TAG) {
                            responseFields.put(tagName, "");
                        }
                    }

                    // This check comes before the level-0 check so that the outermost de raises
                    // the level only once, from 0 to 1. In the other order it would go from 0 to 2
                    // and no fields would be read.
                    if(level > 0 && tagName.trim().equalsIgnoreCase("de")) {
                        level++;
                    }

                    if(level == 0 && tagName.trim().equalsIgnoreCase("de")) {
                        level++;
                        responseFields.put("de", "");
                    }

                    break;
				case XmlPullParser.END_TAG:
					tagName = parser.getName().toString();

					if (level == 1 && tagName.trim().equalsIgnoreCase("de")) {
                        // Setting -1 when the outermost de closes means neither branch above
                        // matches again, so tags after it are never read and a later de cannot
                        // restart collection.
                        level = -1;
                    }

                    if (level > 1 && tagName.trim().equalsIgnoreCase("de")) {
                        // Closing a nested de goes back one level; the fields at level 1 only
                        // start being read again once the level is back at 1.
                        level--;
                    }

					break;
				default:
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

			throw e;
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		} finally {
			if (responseXml != null) {
				responseXml = null;
			}

			if (parser != null) {
				parser = null;
			}
		}

		return failureReason;
	}

}
