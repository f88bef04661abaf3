/*
 * Builds a SOAP request that asks the gateway for pre-authorisation transactions matching a batch,
 * date range and keyword, and sends it through the inherited network client. It then turns the
 * reply into a list of PreAuthData records or a failure reason. When handleResponse receives the
 * reply, it runs parseResultMessage to pull and decrypt the wm56Result text into xmlValues, then
 * parsePreAuthList to read each mt1 record, then getErrorMessage to judge the outcome. xmlValues,
 * preAuthResults and preAuthCount are the state shared across these steps. The outcome is posted
 * to the listener on the main looper.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.PreAuthData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PreauthTransactionDetailsTask extends NetworkClient
{
	private Context context = null;
	private MSWisepadControllerResponseListener responseListener = null;
	/**
	 * Holds "TxMessage" after parseResultMessage, then "de" and "ErrMsg" after parsePreAuthList;
	 * getErrorMessage reads the latter two.
	 */
	private HashMap <String,String> xmlValues = new HashMap <String,String>();
	private ArrayList <PreAuthData> preAuthResults = new ArrayList <PreAuthData>();
	/**
	 * Incremented exactly when a record is added to preAuthResults, so it matches that list's
	 * size.
	 */
	private int preAuthCount = 0;

	public PreauthTransactionDetailsTask (Context context,MSWisepadControllerResponseListener l )
	{
		super (context);
		this.context = context;
		this.responseListener = l;
		this.serviceUrl = AppPreferences.getWebServiceUrl ();
	}

	/**
	 * Besides building the request, stores stan and invoiceNo in AppState; note dateFrom goes into
	 * t2 and dateTo into t3 of the query.
	 */
	public void sendRequest (String stan,String invoiceNo,String keyword,String dateTo,String dateFrom,MSWisepadController.NETWORK_SOURCE networkType) throws Exception
	{
		SdkUtils.identifyNetwork (this.context,networkType);

		this.isPost = true;
		AppState.rrn = stan;
		AppState.invoiceNo = invoiceNo;

		// The query values are concatenated without escaping and the whole mt3 block is encrypted
		// as one string in the mt2 section below.
		String msg = "<mt3>";

		msg += "<t1>" + AppState.batchNo + "</t1>";
		msg += "<t2>" + dateFrom + "</t2>";
		msg += "<t3>" + dateTo + "</t3>";
		msg += "<t4>" + keyword + "</t4>";

		msg += "</mt3>";

		StringBuffer sb = new StringBuffer ();

		sb.append ("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append ("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
				"xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
		sb.append ("<soap12:Body>");
		// The de payload is written with escaped angle brackets so it travels as text inside p1
		// rather than as child elements of the SOAP body.
		sb.append ("<wm56 xmlns=\"MSWIPEGATEWAY\"><p1>&lt;de&gt;");

		sb.append ("&lt;mt1&gt;");
		// Each mt1 field is encrypted on its own, unlike the mt3 query, which uses the
		// context-aware encryption.
		sb.append ("&lt;t1&gt;" + SdkUtils.encrypt (stan) + "&lt;/t1&gt;");
		sb.append ("&lt;t2&gt;" + SdkUtils.encrypt (AppPreferences.getVersion ()) + "&lt;/t2&gt;");
		sb.append ("&lt;t3&gt;" + SdkUtils.encrypt (AppState.invoiceNo) + "&lt;/t3&gt;");
		sb.append ("&lt;/mt1&gt;");

		sb.append ("&lt;mt2&gt;&lt;t1&gt;" + SdkUtils.encryptWithContext (msg,this.context) + "&lt;/t1&gt;&lt;/mt2&gt;");

		sb.append ("&lt;/de&gt;</p1></wm56></soap12:Body></soap12:Envelope>");

		this.isSoap = true;
		this.requestBody = sb.toString ();
		this.start ();
	}

	@Override
	public void handleResponse (String statusMsg,String txStatusMessage,String data)
	{
		super.handleResponse (statusMsg,txStatusMessage,data);

		// The reply is parsed only when txStatusMessage is empty; a non-empty value is passed on
		// unchanged as the failure reason.
		if (txStatusMessage.length () == 0)
		{
			try
			{
				this.xmlValues.clear ();

				txStatusMessage = this.parseResultMessage (statusMsg);

				if (txStatusMessage.length () == 0)
				{
					String msg = this.xmlValues.get ("TxMessage");

					// A null here means no wm56Result element was found, since a "false" prefix or
					// a decryption failure would already have set txStatusMessage.
					if (msg == null)
					{
						txStatusMessage = SdkUtils.getErrorMessage (this.context,20005);
					}
					else
					{
						// Cleared again so "de" and "ErrMsg" can come only from the decrypted
						// message; the raw TxMessage is no longer needed.
						this.xmlValues.clear ();

						txStatusMessage = this.parsePreAuthList (msg);

						if (txStatusMessage.length () == 0)
						{
							// Runs after a parse that raised nothing; yields "" only when de was
							// present, no ErrMsg was given and at least one record was read.
							txStatusMessage = this.getErrorMessage (null);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception from either parser, for example from substring on a bare "false"
				// reply, is reported as error 20024.
				txStatusMessage = SdkUtils.getErrorMessage (this.context,20024);
			}
		}

		// Posting through a main-looper handler makes the session update and the listener callback
		// run on the UI thread, whatever thread delivered the reply.
		Handler mainHandler = new Handler (this.context.getMainLooper ());
		final PreauthTransactionDetailsResponsedata response = new PreauthTransactionDetailsResponsedata ();

		if (txStatusMessage.length () > 0)
		{
			response.setResponseStatus (false);
			response.setResponseFailureReason (txStatusMessage);
		}
		else
		{
			response.setResponseStatus (true);
			response.setPreauthTxtResultData (this.preAuthResults);
		}

		Runnable myRunnable = new Runnable ()
		{
			@Override
			public void run ()
			{
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis ();

				responseListener.onReponseData (response);
			}
		};

		mainHandler.post (myRunnable);
	}

	/**
	 * Checks in order: no de gives 20005; an empty ErrMsg gives 20005, "record not found" in any
	 * case gives 20035, and other ErrMsg text is returned as is; with no ErrMsg, zero records
	 * gives 20035; otherwise "" means success.
	 */
	public String getErrorMessage (StringBuffer errorCode)
	{
		String obj = this.xmlValues.get ("de");

		if (obj == null)
		{
			return SdkUtils.getErrorMessage (this.context,20005);
		}

		String msg = this.xmlValues.get ("ErrMsg");

		if (msg != null)
		{
			if (msg.length () == 0)
			{
				return SdkUtils.getErrorMessage (this.context,20005);
			}

			if (msg.equalsIgnoreCase ("record not found"))
			{
				return SdkUtils.getErrorMessage (this.context,20035);
			}

			return msg;
		}

		if (this.preAuthCount == 0)
		{
			return SdkUtils.getErrorMessage (this.context,20035);
		}

		return "";
	}

	/**
	 * Stops at the first wm56Result start tag or at the end of the document; with no such tag it
	 * returns "" and leaves TxMessage unset.
	 */
	public String  parseResultMessage (String statusMsg) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser ();
		boolean execute = false;
		String errorMessage = "";

		try
		{
			parser.setInput (new StringReader (statusMsg));
			int eventType = parser.getEventType ();
			boolean execute1 = false;

			while (execute == false)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:

						if ("wm56Result".equalsIgnoreCase (parser.getName ().trim ()))
						{
							String msg = "";

							eventType = parser.next ();

							if (eventType == XmlPullParser.TEXT)
							{
								msg = parser.getText ();
							}

							execute1 = false;

							StringBuffer tmp = new StringBuffer ();

							// Collects the first five characters only when the text has at least
							// five, so a shorter result skips the prefix test and goes straight to
							// decryption.
							for (int i = 0;i < 5;i++)
							{
								if (msg.length () >= 5)
								{
									tmp.append (msg.charAt (i));
								}
							}

							// A result prefixed with "false" carries the error text after the prefix
							if (tmp.toString ().equalsIgnoreCase ("false"))
							{
								// Skips six characters, the prefix plus one separator, so
								// "false:No data" yields "No data".
								errorMessage  = msg.substring (6);
								tmp = null;
								execute1 = true;
								execute = true;

								break;
							}

							tmp = null;

							try
							{
								// A null decryption result is stored as "" so that TxMessage is
								// present and the null branch in handleResponse is not taken.
								String tmp1 = SdkUtils.decryptWithContext (msg,this.context);

								if (tmp1 == null)
								{
									tmp1 = "";
								}

								this.xmlValues.put ("TxMessage",tmp1);
							}
							catch (Exception e)
							{
								// A decryption failure is reported as error 20003 rather than
								// thrown, and ends the scan.
								errorMessage  = SdkUtils.getErrorMessage (this.context,20003);
								execute = true;

								break;
							}

							tmp = null;
							execute = true;
						}

						break;

					default:
					break;
				}

				if (eventType != XmlPullParser.END_DOCUMENT)
				{
					eventType = parser.next ();
				}
				else
				{
					execute = true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			throw e;
		}
		finally
		{
			if (parser != null)
			{
				parser = null;
			}
		}

		return errorMessage;
	}

	/**
	 * Always returns ""; the outcome is read from xmlValues and the record list by
	 * getErrorMessage, or it surfaces as a thrown exception.
	 */
	public String  parsePreAuthList (String statusMsg) throws Exception
	{
		XmlPullParser parser = Xml.newPullParser ();
		boolean execute = false;
		String errorMessage = "";
		String [] mt1Fields = {"t1","t2","t3","t4","t5","t6","t7","t8","t9","t10"};
		PreAuthData preauth = null;
		boolean processingMt1 = false;
		boolean deFound = false;
		boolean errFound= false;

		try
		{
			parser.setInput (new StringReader (statusMsg));
			int eventType = parser.getEventType ();

			while (execute == false)
			{
				switch (eventType)
				{
					case XmlPullParser.START_TAG:

						String key = parser.getName ().toString ();

						if ("de".equalsIgnoreCase (parser.getName ().trim ()))
						{
							deFound = true;
							this.xmlValues.put ("de","");
						}
						else if ("ErrMsg".equalsIgnoreCase (parser.getName ().trim ()))
						{
							// An empty ErrMsg element, whose next event is its end tag, is stored
							// as "", which getErrorMessage maps to 20005.
							eventType = parser.next ();
							String msg = "";
							errFound = true;

							if (eventType == XmlPullParser.TEXT)
							{
								msg = parser.getText ();

								if (msg == null)
								{
									msg = "";
								}

								this.xmlValues.put (key,msg);
							}
							else if (eventType == XmlPullParser.END_TAG)
							{
								this.xmlValues.put (key,"");
							}
						}
						else if ("mt1".equalsIgnoreCase (parser.getName ().trim ()))
						{
							processingMt1 = true;
							preauth = new PreAuthData ();
						}
						else if (deFound && processingMt1 && errFound == false)
						{
							key = parser.getName ().toString ();

							if (key.equalsIgnoreCase ("t1"))
							{
								preauth.trxDate  = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t2"))
							{
								preauth.cardLastFourDigits = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t3"))
							{
								preauth.trxAmount = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t4"))
							{
								preauth.trxNotes  = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t5"))
							{
								preauth.merchantInvoce = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t6"))
							{
								preauth.stanNo = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t7"))
							{
								preauth.voucherNo = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t8"))
							{
								preauth.authNo = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t9"))
							{
								preauth.rrNo = parser.nextText ();
							}
							else if (key.equalsIgnoreCase ("t10"))
							{
								preauth.prismInvoiceNo = parser.nextText ();
							}

							key = "";
						}

						break;

					case XmlPullParser.END_TAG:

						// A record is added only at its closing mt1 tag, so an mt1 left unclosed,
						// or any record after an ErrMsg, is never counted.
						if (errFound == false && processingMt1 && "mt1".equalsIgnoreCase (parser.getName ().trim ()))
						{
							processingMt1 = false;
							++this.preAuthCount;
							preAuthResults.add (preauth);
						}

						break;

					default:
						break;
				}

				if (eventType != XmlPullParser.END_DOCUMENT)
				{
					eventType = parser.next ();
				}
				else
				{
					execute = true;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace ();
			throw e;
		}
		catch (Exception e)
		{
			e.printStackTrace ();
			throw e;
		}
		finally
		{
			if (parser != null)
			{
				parser = null;
			}
		}

		return errorMessage;
	}
}
