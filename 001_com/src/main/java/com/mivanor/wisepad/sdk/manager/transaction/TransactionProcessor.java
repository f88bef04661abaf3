/*
 * Builds and sends encrypted void, refund and pre-authorization requests for a card transaction,
 * then decodes the reply and reports one outcome to a listener. sendTransaction checks its input,
 * stores the transaction type and posts an XML envelope through the inherited sendRequest. The
 * handleResponse override receives the reply and decrypts it with decodeTxMessage. It then fills
 * the shared responseFields map through parseResponseFields or, for pre-authorization,
 * parseSummaryFields, which may call parseReceipt to fill receiptData, and getErrorMessage turns
 * those fields into a status. Throughout, an empty status string means approval, and
 * transactionType must be set by sendTransaction before a reply is handled, since it picks the
 * parser and the result fields.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class TransactionProcessor extends NetworkClient {
	public boolean isEnabled = true;
	public String message = "";

	AppState transactionData = null;
	private MSWisepadControllerResponseListener responseListener = null;
	/**
	 * Receipt parsed from a pre-authorization reply; handleResponse clears it for each reply, and
	 * in this class only parseReceipt sets it, so void and refund replies leave it null.
	 */
	public ReceiptData receiptData = null;
	private Context context = null;
	/**
	 * Shared scratch map: decodeTxMessage stores the decrypted reply under TxMessage, then the map
	 * is cleared and refilled with the element names and texts the parsers read, which
	 * getErrorMessage and the success branch of handleResponse then read.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();
	
	/**
	 * Set by sendTransaction and read by handleResponse to choose the parser, the type-specific
	 * error text and which reply fields become the date and card type.
	 */
	private TransactionType transactionType;
	public enum TransactionType {
		TRX_VOID, TRX_REFUND, TRX_PREAUTH
	};
	
	public TransactionProcessor(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
	}
	
	/**
	 * Checks invStr, cardData and the listener in that order, each failure raising a
	 * ProtocolException (codes 106, 107, 101) before anything is sent. Any exception thrown while
	 * building or sending the request, including from sendRequest, is rethrown as an SdkException
	 * with code 104 and the stack trace as its detail.
	 */
	public void sendTransaction(String cardData, String invStr, 
			String merchantID, String terminalID,
			String batchNo, String invoice,
			String retRefNo, String origTermID,
			String origAuthCode,
			MSWisepadController.NETWORK_SOURCE source, TransactionType transactionType) 
					throws Exception {
		if (invStr.length() == 0) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 20007), 106,
					SdkUtils.getErrorMessage(context, 20001));
		}
		
		if (cardData.length() == 0) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 20014), 107,
					SdkUtils.getErrorMessage(context, 20001));
		}
		
		if (responseListener == null) {
			throw new ProtocolException(
					SdkUtils.getErrorMessage(context, 20002), 101,
					SdkUtils.getErrorMessage(context, 20001));
		}

		// Stored before sending, because the reply handling depends on it.
		this.transactionType = transactionType;
		SdkUtils.identifyNetwork(context, source);
		
		try {
			String postData = "", n = "";
			// The invoice goes into shared AppState and is read back below as the encrypted <d>
			// value of the outer block.
			AppState.invoiceNo = invStr;
			// Inner block: <a> takes the batch number held in AppState, while the batchNo argument
			// goes into <d>.
			n = n + "<zz><a>" + AppState.batchNo + "</a>";
			n = n + "<b>" + merchantID + "</b>";
			n = n + "<c>" + terminalID + "</c>";
			n = n + "<d>" + batchNo + "</d>";
			n = n + "<e>" + invoice + "</e>";
			n = n + "<f>" + retRefNo + "</f>";
			n = n + "<g>none</g>";
			n = n + "<h>none</h>";
			n = n + "<i>1234567</i>";
			// Pre-authorization and refund send the original terminal ID in <j>; void sends the
			// original auth code there instead, and leaves out <j> entirely when that code is
			// empty.
			if ((transactionType == TransactionType.TRX_PREAUTH) ||
					(transactionType == TransactionType.TRX_REFUND)) {
				n = n + "<j>" + origTermID + "</j>";
			} else {
				if (origAuthCode.length() > 0)
					n = n + "<j>" + origAuthCode + "</j>";
			}
			n = n + "</zz>";
			
			StringBuffer param = new StringBuffer(); 
			
			// The act attribute of the outer element names the operation, chosen by transaction
			// type.
			if (transactionType == TransactionType.TRX_VOID)
				param.append("<d act=\"wm51\"><a>");
			else if (transactionType == TransactionType.TRX_PREAUTH)
				param.append("<d act=\"wm57\"><a>");
			else if (transactionType == TransactionType.TRX_REFUND)
				param.append("<d act=\"wm60\"><a>");
			
			// Card data, app version and invoice are each encrypted separately with encrypt, while
			// the whole inner block is encrypted once with encryptWithContext and wrapped in
			// <b><c>.
			param.append("<b>" + SdkUtils.encrypt(cardData) + "</b>");
			param.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			param.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
			param.append("</a>");
			param.append("<b><c>" + SdkUtils.encryptWithContext(n, context) + "</c></b>");
			param.append("</d>");
			
			postData = param.toString();
			// The envelope goes to the inherited sendRequest; the reply is processed in
			// handleResponse.
			sendRequest(postData);
		} catch (Exception e) {
			e.printStackTrace();
			final StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			SdkException t = new SdkException(
					SdkUtils.getErrorMessage(context, 20004), 104,
					SdkUtils.getErrorMessage(context, 20001));
			t.setDetail(sw.toString());
			throw t;
		}
	}
	
	/**
	 * A non-empty failureReason skips parsing and becomes the failure text as is. Otherwise the
	 * reply is decrypted, parsed into responseFields and checked; because both parsers return an
	 * empty string, the final status comes from getErrorMessage. The outcome is always delivered
	 * on the main thread.
	 */
	@Override
	public void handleResponse(final String response, final String failureReason, final String detail) {
		String sts = failureReason;
		// Reset so a receipt from an earlier reply is never attached to this one.
		receiptData = null;
		
		if (sts.length() == 0) {
			try {
				responseFields.clear();
				sts = decodeTxMessage(response);
				// A non-empty result here is the server's plain false text or the decryption error
				// message, and is used as the failure reason unchanged.
				if (sts.length() == 0) {
					String TxMessage = responseFields.get("TxMessage");
					// No decrypted message stored means the generic 20005 message.
					if (TxMessage == null) {
						sts = SdkUtils.getErrorMessage(context, 20005);
					} else {
						// Cleared so only fields from the decrypted message remain for
						// getErrorMessage and the result fields.
						responseFields.clear();
						
						if (transactionType == TransactionType.TRX_PREAUTH)
							sts = parseSummaryFields(TxMessage);
						else
							sts = parseResponseFields(TxMessage);
						
						if (sts.length() == 0)
							sts = getErrorMessage();
					}
				}
			} catch (Exception e) {
				// Parser and other exceptions map to a message specific to the transaction type;
				// decryption failures never reach here, since decodeTxMessage turns them into a
				// status.
				if (transactionType == TransactionType.TRX_VOID)
					sts = SdkUtils.getErrorMessage(context, 20023);
				else if (transactionType == TransactionType.TRX_PREAUTH)
					sts = SdkUtils.getErrorMessage(context, 20024);
				else if (transactionType == TransactionType.TRX_REFUND)
					sts = SdkUtils.getErrorMessage(context, 20025);
			}
		}
		
		// A Handler on the main looper makes the listener run on the UI thread.
		Handler handler = new Handler(context.getMainLooper());
		final VoidTransactionResponseData response_ = new VoidTransactionResponseData();

		if (sts.length() > 0) {
			// Failed
			response_.setResponseStatus(false);
			response_.setResponseFailureReason(sts);
		} else {
			// Success
			response_.setResponseStatus(true);
			response_.setResponseSuccessMessage("Approved");
			// Pre-authorization reads the card type from h; void and refund read the date from g
			// and the card type from i, each defaulting to an empty string.
			if (transactionType == TransactionType.TRX_PREAUTH) {
				response_.setCardType(responseFields.get("h") == null ? "" : responseFields.get("h"));
			} else {
				response_.setTrxDate(responseFields.get("g") == null ? "" : responseFields.get("g"));		
				response_.setCardType(responseFields.get("i") == null ? "" : responseFields.get("i"));				
			}
			if (receiptData != null) {
				response_.setReceiptData(receiptData);
			}
		}
		
		// The AppState session flags are reset on the main thread right before the listener gets
		// the result.
		handler.post(new Runnable() {
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(response_);
			}
		});
	}
	
	/**
	 * Checks in order: zz must have been seen, a present ErrMsg wins (empty gives the generic
	 * 20005 text), then a must be non-empty, and a value of false returns c or the generic text.
	 * Any other a returns an empty string, meaning approved. Example: a=false, c=Invalid card
	 * returns Invalid card; a=true returns an empty string.
	 */
	public String getErrorMessage() {
        String zz = responseFields.get("zz");
        if (zz == null) {
            return SdkUtils.getErrorMessage(context, 20005);
        }
        String errorMessage = responseFields.get("ErrMsg");
        if (errorMessage != null) {
            if (errorMessage.length() == 0) {
                return SdkUtils.getErrorMessage(context, 20005);
            }
            return errorMessage;
        }
        String sts = responseFields.get("a");
        if ((sts == null) || (sts.length() == 0)) {
            return SdkUtils.getErrorMessage(context, 20005);
        }
        String errMsg = responseFields.get("c");
        if (sts.equalsIgnoreCase("false")) {
            if ((errMsg == null) || (errMsg.length() == 0)) {
                return SdkUtils.getErrorMessage(context, 20005);
            }
            return errMsg;
        }
        return "";
    }	
	
	/**
	 * A reply whose first five characters read false in any case is plain error text, and
	 * everything from index 6 on is returned, so false:Card expired yields Card expired. Any other
	 * reply, including one shorter than five characters, is decrypted and stored under TxMessage,
	 * a null result stored as empty; a decryption failure returns the 20003 message instead of
	 * throwing.
	 */
	public String decodeTxMessage(String resultMsg) throws Exception {
		String ret = "";

		try {
			try {
				String response = resultMsg;
				StringBuffer b = new StringBuffer();
				// check first five chars for 'false'
				for (int i = 0; i < 5; i++) {
					if (response.length() < 5)
						break;
					b.append(response.charAt(i));
				}
				if (b.toString().equalsIgnoreCase("false")) {
					ret = response.substring(6);
				} else {
					try {
						String decResult = SdkUtils.decryptWithContext(response, context);
						this.responseFields.put("TxMessage", 
								decResult == null ? "" : decResult);
					} catch (Exception innerE) {
						ret = SdkUtils.getErrorMessage(context, 20003);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
		}

		return ret;
	}
	
	/**
	 * Walks the XML and records, for each element met inside the first zz element and outside any
	 * nested zz, its name and text in responseFields. zzCount tracks zz nesting depth and becomes
	 * -1 when the outer zz closes; the zz key marks that the envelope was found. Always returns an
	 * empty string; errors are logged and rethrown.
	 */
	public String parseResponseFields(String resultTxMsg) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        int eventType = XmlPullParser.START_DOCUMENT;
        String value = "";
        boolean refundCE = false;
        boolean notFound = false;
        int zzCount = 0;
        
        String result = "";

        try {
            xpp.setInput(new StringReader(resultTxMsg));

            while (!notFound && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String e = xpp.getName().toString();
                        if (zzCount == 1 && refundCE) {
						} else if (zzCount == 1) {
							// Reads one event past the start tag: text becomes the value, an
							// immediate end tag stores an empty value, and the consumed event is
							// not seen by the switch.
							eventType = xpp.next();
							if (eventType == XmlPullParser.TEXT) {
								value = xpp.getText();
								responseFields.put(e, value == null ? "" : value);
							} else if (eventType == XmlPullParser.END_TAG) {
								responseFields.put(e, "");
							}
						}

                        if (zzCount > 0 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount++;
                        }

                        // The first zz opens the envelope; any later nested zz only raises the
                        // depth.
                        if (zzCount == 0 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount++;
                            responseFields.put("zz", "");
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        e = xpp.getName().toString();
                        // Closing the outer zz sets -1, which matches neither depth test, so no
                        // later tag is recorded even if another zz appears.
                        if (zzCount == 1 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount = -1;
                        }
                        if (zzCount > 1 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount--;
                        }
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
            if (xpp != null) {
                xpp = null;
            }
        }
        return result;
    }
	
	/**
	 * Same walk as parseResponseFields with one switch: until the first f or g inside zz every
	 * element is recorded. That f or g is itself still recorded normally, and after it only g and
	 * h are kept, each later g's text also going to parseReceipt. Example: children a, b, f, g, h
	 * store all five, and only g is parsed as a receipt.
	 */
	public String parseSummaryFields(String resultTxMsg) throws Exception {
        XmlPullParser xpp = Xml.newPullParser();
        int eventType = XmlPullParser.START_DOCUMENT;
        String value = "";
        boolean refundCE = false;
        boolean notFound = false;
        int zzCount = 0;
        int getTransSummary = 0;
        
        String result = "";

        try {
            xpp.setInput(new StringReader(resultTxMsg));

            while (!notFound && eventType != XmlPullParser.END_DOCUMENT) {
                eventType = xpp.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String e = xpp.getName().toString();
                        if (zzCount == 1 && refundCE) {
						} else if (zzCount == 1) {
							// getTransSummary flips to 1 on the first f or g, before that
							// element's own text is read.
							if (getTransSummary == 0) {
								if (e.equalsIgnoreCase("f") || e.equalsIgnoreCase("g"))
									getTransSummary = 1;
								eventType = xpp.next();
								if (eventType == XmlPullParser.TEXT) {
									value = xpp.getText();
									responseFields.put(e, value == null ? "" : value);
								} else if (eventType == XmlPullParser.END_TAG) {
									responseFields.put(e, "");
								}
							} else {
								if (e.equalsIgnoreCase("g")) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										value = xpp.getText();
										responseFields.put(e, value == null ? "" : value);
										// The text of g is receipt XML; parseReceipt sets
										// receiptData when that XML holds a closed mt2 element.
										parseReceipt(value);
									} else if (eventType == XmlPullParser.END_TAG) {
										responseFields.put(e, "");
									}
								} else if (e.equalsIgnoreCase("h")) {
									eventType = xpp.next();
									if (eventType == XmlPullParser.TEXT) {
										value = xpp.getText();
										responseFields.put(e, value == null ? "" : value);
									} else if (eventType == XmlPullParser.END_TAG) {
										responseFields.put(e, "");
									}
								}
							}
						}

                        if (zzCount > 0 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount++;
                        }

                        if (zzCount == 0 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount++;
                            responseFields.put("zz", "");
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        e = xpp.getName().toString();
                        if (zzCount == 1 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount = -1;
                        }
                        if (zzCount > 1 && e.trim().equalsIgnoreCase("zz")) {
                            zzCount--;
                        }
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
            if (xpp != null) {
                xpp = null;
            }
        }
        return result;
    }	
	
	/**
	 * Parses receipt XML into a ReceiptData. Tags count only after an mt2 start tag, which creates
	 * a fresh object, and are matched case-insensitively, several fields taking either of two tag
	 * names such as INVOICENO or PrismInvoiceNo. Unknown tags are skipped, and parsing stops at
	 * the first closing mt2. Always returns an empty string; errors are logged and rethrown.
	 */
	public String parseReceipt(String receipt)
			throws Exception {
		String ret = "";
		
		XmlPullParser xpp = Xml.newPullParser();
		int eventType = XmlPullParser.START_DOCUMENT;
		boolean done = false;
		ReceiptData rpt = null;
       boolean mt2 = false;

		try {
			xpp.setInput(new StringReader(receipt));

			// Starts from the current event and advances at the bottom of the loop, so each event
			// is handled once.
			eventType = xpp.getEventType();
			String name;

			while (!done && eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					name = xpp.getName().toString();
					if (name.equalsIgnoreCase("mt2")) {
						mt2 = true;
						rpt = new ReceiptData();
					} else if (mt2) {
						if (name.equalsIgnoreCase("BANKNAME")) {
							// nextText reads the element's text and leaves the parser on its end
							// tag, which the next loop step moves past.
							rpt.bankName = xpp.nextText();
						} else if (name.equalsIgnoreCase("MERCHANTNAME")) {
							rpt.merchantName = xpp.nextText();
						} else if (name.equalsIgnoreCase("MERCHANTADDRESS")) {
							// The address arrives HTML-encoded and is decoded to plain text.
							String encodedHtml = xpp.nextText();
							rpt.merchantAdd = Html.fromHtml(encodedHtml).toString();
						} else if (name.equalsIgnoreCase("DATETIME") ||
								name.equalsIgnoreCase("TrxDate")) {
							rpt.dateTime = xpp.nextText();							
						} else if (name.equalsIgnoreCase("MID")) {
							rpt.mId = xpp.nextText();
						} else if (name.equalsIgnoreCase("TID")) {
							rpt.tId = xpp.nextText();
						} else if (name.equalsIgnoreCase("BATCHNO")) {
							rpt.batchNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("INVOICENO")
								|| name.equalsIgnoreCase("PrismInvoiceNo")) {
							rpt.invoiceNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("REFNO")
								|| name.equalsIgnoreCase("MerInvoiceNo")) {
							rpt.refNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("SALETYPE")) {
							rpt.saleType = xpp.nextText();
						} else if (name.equalsIgnoreCase("CARDNO")) {
							rpt.cardNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("TXTYPE")) {
							rpt.trxType = xpp.nextText();
						} else if (name.equalsIgnoreCase("CARDTYPE")) {
							rpt.cardType = xpp.nextText();
						} else if (name.equalsIgnoreCase("EXPDT")
								|| name.equalsIgnoreCase("CardExpDt")) {
							rpt.expDate = xpp.nextText();
						} else if (name.equalsIgnoreCase("EMVSIGEXPDT")) {
							rpt.emvSigExpDate = xpp.nextText();
						} else if (name.equalsIgnoreCase("CARDHOLDERNAME")) {
							rpt.cardHolderName = xpp.nextText();
						} else if (name.equalsIgnoreCase("CURRENCY")) {
							rpt.currency = xpp.nextText();
						} else if (name.equalsIgnoreCase("CASHAMOUNT")) {
							rpt.cashAmount = xpp.nextText();
						} else if (name.equalsIgnoreCase("BASEAMOUNT")) {
							rpt.baseAmount = xpp.nextText();
						} else if (name.equalsIgnoreCase("TIPAMOUNT")) {
							rpt.tipAmount = xpp.nextText();
						} else if (name.equalsIgnoreCase("TOTALAMOUNT")) {
							rpt.totalAmount = xpp.nextText();
						} else if (name.equalsIgnoreCase("AUTHCODE")) {
							rpt.authCode = xpp.nextText();
						} else if (name.equalsIgnoreCase("RRNO")) {
							rpt.rrNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("CERTIF")) {
							rpt.certif = xpp.nextText();
						} else if (name.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
							rpt.appId = xpp.nextText();
						} else if (name.equalsIgnoreCase("APPLICATIONNAME")) {
							rpt.appName = xpp.nextText();
						} else if (name.equalsIgnoreCase("TVR")) {
							rpt.tvr = xpp.nextText();
						} else if (name.equalsIgnoreCase("TSI")) {
							rpt.tsi = xpp.nextText();
						} else if (name.equalsIgnoreCase("APPVERSION")
								|| name.equalsIgnoreCase("VersionNo")) {
							rpt.appVersion = xpp.nextText();
						} else if (name.equalsIgnoreCase("ISPINVERIFIED")) {
							rpt.isPinVarifed = xpp.nextText();
						} else if (name.equalsIgnoreCase("STAN")) {
							rpt.stan = xpp.nextText();
						} else if (name.equalsIgnoreCase("CardIssuuer")) {
							rpt.cardIssuer = xpp.nextText();
						} else if (name.equalsIgnoreCase("EMI_PM_Amount")) {
							rpt.emiPerMonthAmount = xpp.nextText();
						} else if (name.equalsIgnoreCase("Total_Pay_Amount")) {
							rpt.total_Pay_Amount = xpp.nextText();
						} else if (name.equalsIgnoreCase("NoOfEMI")) {
							rpt.noOfEmi = xpp.nextText();
						} else if (name.equalsIgnoreCase("ApplInttRate")) {
							rpt.interestRate = xpp.nextText();
						} else if (name.equalsIgnoreCase("BillNo")) {
							rpt.billNo = xpp.nextText();
						} else if (name.equalsIgnoreCase("FirstDigitsOfCard")) {
							rpt.firstDigitsOfCard = xpp.nextText();
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();
					if (name.equalsIgnoreCase("mt2")) {
						// The receipt is published only when mt2 closes. Without a closing mt2
						// tag, receiptData stays null.
						receiptData = new ReceiptData();
						receiptData = rpt;
						rpt = null;
						mt2 = true;
						done = true;
					}
					break;
				}

				eventType = xpp.next();
			}

		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (xpp != null)
				xpp = null;
		}
		return ret;
	}
}
