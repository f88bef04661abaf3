/*
 * Uploads a receipt image for a cash sale and reports the server's answer to a listener.
 * sendCashSaleReceipt checks its inputs and builds a wm45 request. In that request the header
 * fields are encrypted one by one, the image goes as Base64 text, and the sale record block is
 * encrypted as a whole. The request is handed to the inherited sendRequest. The network layer
 * later calls handleResponse, which runs parseResultMessage, parseXmlFields and getErrorMessage in
 * that order over the shared parsedValues map, then posts a CashSaleReceiptResponseData to the
 * main thread.
 */
package com.mivanor.wisepad.sdk.manager.bank;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.common.codec.binary.base64.Base64Codec;
import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.exception.CommandException;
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

public class CashSaleReceiptTask extends NetworkClient{

	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;

	/**
	 * Shared by the parse steps: first it holds only the decrypted body under TxMessage, then,
	 * after a clear, the fields found directly inside the first zz block.
	 */
	private HashMap<String, String> parsedValues = new HashMap<String, String>();


	public CashSaleReceiptTask(Context appcontext, MSWisepadControllerResponseListener listner) {

		super(appcontext);
		this.context = appcontext;
		responseListener = listner;
	}

	/**
	 * The three checks sit outside the try block, so their ProtocolException (106, 107, then 101)
	 * reaches the caller unchanged. Any failure while building or sending becomes an SdkException
	 * with code 104 and the stack trace as detail. invoiceNo and authToken must be non-null, since
	 * length() is called on them directly.
	 */
	public void sendCashSaleReceipt(String authToken,String invoiceNo,String batchNumber,String stan,
			byte[] imagebyte, MSWisepadController.NETWORK_SOURCE networkSource)
					throws Exception {


		/**
		 * if invoice number is not provided.
		 */
		if(invoiceNo.length()==0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106,SdkUtils.getErrorMessage(context, 20001));

		/**
		 * if service token is not provided.
		 */
		if(authToken.length()==0)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107,SdkUtils.getErrorMessage(context, 20001));

		/**
		 * if response listener is not provided.
		 */
		if(this.responseListener == null)
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101,SdkUtils.getErrorMessage(context, 20001));

		SdkUtils.identifyNetwork(context, networkSource);
		try {
			AppState.invoiceNo = invoiceNo;
			
			StringBuffer xmlRequestParameters = new StringBuffer();

			// Inner record, encrypted as one unit: the stored AppState.batchNo, the caller's
			// batchNumber and stan, a fixed True flag and an empty field.
			String saleRecordBlock = "<zz>";
			saleRecordBlock += "<a>"+AppState.batchNo+"</a>";
			saleRecordBlock += "<b>"+batchNumber+"</b>";
			saleRecordBlock += "<c>"+stan+"</c>";
			saleRecordBlock += "<d>True</d>";
			saleRecordBlock += "<e>"+""+"</e>";
			saleRecordBlock += "</zz>";

			// Outer layout: <d act="wm45"> wraps an <a> header (encrypted token, version and
			// invoice, then the Base64 image) and a <b><c> element holding the encrypted record
			// block.
			xmlRequestParameters.append("<d act=\"wm45\"><a>");
			xmlRequestParameters.append("<b>"+SdkUtils.encrypt(authToken)+"</b>");
			xmlRequestParameters.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			xmlRequestParameters.append("<d>"+SdkUtils.encrypt(invoiceNo)+"</d>");

			xmlRequestParameters.append("<e>");
			xmlRequestParameters.append(new String(Base64Codec.encode(imagebyte),"UTF-8"));
			xmlRequestParameters.append("</e>");
			xmlRequestParameters.append("</a>");

			xmlRequestParameters.append("<b><c>"+SdkUtils.encryptWithContext(saleRecordBlock, context)+
					"</c></b></d>");

			String wm45Request = xmlRequestParameters.toString();
			imagebyte = null;
			super.sendRequest(wm45Request);


		} catch (Exception e) {

			e.printStackTrace();

			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));

			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004),104,SdkUtils.getErrorMessage(context, 20001));
			exception.setDetail(sw.toString());
			throw exception;
		}

	}

	/**
	 * A non-empty errorApi marks a transport error and picks error code message 20037; otherwise
	 * errorApi becomes "0". Parsing runs only when errorText is empty. Each exception type is
	 * mapped back into the errorApi, errorCode and errorText triple that builds the response
	 * below.
	 */
	@Override
	public void handleResponse(String result, String errorText, String errorApi) {

		String errorCode = "";

		if(errorApi!=null&&errorApi.length()>0) {
			errorCode = SdkUtils.getErrorMessage(context, 20037);
		}
		else
			errorApi = "0";

		/**
		 * If result is having any errors, then we omit parsing the result and directly throw the error report
		 * to UI layer.
		 */
		if(errorText.length()==0){
			// Parsing Result
			try {
				errorText = parseResultMessage(result);
					if(errorText.length()==0)
					{
						/**
						 * Now we need to parse xml message
						 */
						String resultXml = parsedValues.get("TxMessage");
						if(resultXml==null)
						{
							errorText = SdkUtils.getErrorMessage(context, 20005);
							errorApi = "102";
							errorCode = SdkUtils.getErrorMessage(context, 20001);
						}
						else
						{
							// Cleared so TxMessage does not sit beside the fields parsed from it,
							// and getErrorMessage sees only those fields.
							parsedValues.clear();
							// parseXmlFields returns the empty string whenever it does not throw,
							// so getErrorMessage decides the outcome.
							errorText = parseXmlFields(resultXml);
							if(errorText.length()==0)
								errorText = getErrorMessage();
						}
					}
			} catch (CommandException e) {
				errorApi = e.getErrorNo()+"";
				errorCode = e.getErrorCode();
				errorText = e.getMessage();

			} catch (SdkException e) {
				errorApi = e.getErrorNo()+"";
				errorCode = e.getErrorCode();
				errorText = e.getMessage();
			} catch (Exception e) {
				errorApi = "101";
				errorCode = SdkUtils.getErrorMessage(context, 20019);
				errorText = SdkUtils.getErrorMessage(context, 20020);
			}
		}

		// Posting to the main looper runs the listener on the UI thread, whatever thread delivered
		// the response.
		Handler handler= new Handler(context.getMainLooper());

		/**
		 * Initiate the response object. If any one of error found, then create error object and provide to response
		 */
		final CashSaleReceiptResponseData responseObject=new CashSaleReceiptResponseData();

		// Any non-empty errorText means failure; errorApi is parsed as an integer into the error
		// number.
		if(errorText.length()>0){
			responseObject.setResponseStatus(false);
			responseObject.setResponseFailureReason(errorText);
			if(errorApi!=null&&errorApi.length()>0)
				responseObject.setErrorNo(Integer.parseInt(errorApi));


			responseObject.setErrorCode(errorCode);
		}
		else{
			responseObject.setResponseStatus(true);
			responseObject.setResponseSuccessMessage(SdkUtils.getErrorMessage(context, 20021));

		}


		handler.post(new Runnable() {
			@Override
			public void run() {
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				responseListener.onReponseData(responseObject);
			}
		});

	}

	/**
	 * This will return the error message from xml
	 * @return
	 * @throws Exception
	 */
	protected String getErrorMessage() throws Exception{

		// No zz entry means no zz start tag was met, which is reported as message 20005. An ErrMsg
		// with text is passed through, and an empty ErrMsg also gives 20005. An absent ErrMsg
		// returns "", which handleResponse treats as success.
		if(parsedValues.get("zz")==null)
		{
			return SdkUtils.getErrorMessage(context, 20005);
		}
		else
		{
			String errorMessage = parsedValues.get("ErrMsg");
			if(errorMessage!=null)
			{
				if(errorMessage.length()==0)
					return SdkUtils.getErrorMessage(context, 20005);
				else
					return errorMessage;
			}
			else
			{
				return "";
			}
		}
	}


	/**
	 * method to parse the data.
	 * @param rawData
	 */  
	protected String parseResultMessage(String rawData) throws Exception{

		try 
		{

			/**
			 * A response starting with "false" carries the server's error message.
			 */
			StringBuffer buffer = new StringBuffer();
			// Takes the first five characters only when the reply has at least five, so shorter
			// replies go straight to decryption. For example "false:No record" gives the prefix
			// "false", and substring(6) gives the message "No record", skipping the one separator
			// character.
			for(int index = 0; index < 5 && rawData.length()>=5; index++)
				buffer.append(rawData.charAt(index));

			String errorStatusIdentifier = buffer.toString();

			if(errorStatusIdentifier.equalsIgnoreCase("false"))
			{
				// A reply of exactly "false" makes substring(6) throw, and the generic catch below
				// passes that on to handleResponse, which reports error 101.
				String message = rawData.substring(6);
				throw new CommandException(message,100,SdkUtils.getErrorMessage(context, 20001));
			}
			else
			{
				String resultXml = "";

				try {
					resultXml = SdkUtils.decryptWithContext(rawData, context);
					if(resultXml==null)
						resultXml = "";
					parsedValues.put("TxMessage", resultXml);
					resultXml = null;
					return "";

				} catch (Exception e1) {
					e1.printStackTrace();
					StringWriter sw = new StringWriter();
					e1.printStackTrace(new PrintWriter(sw));
					SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20003),102,SdkUtils.getErrorMessage(context, 20001));
					exception.setDetail(sw.toString());
					throw exception;
				}

			}


		}
		catch(CommandException e){
			e.printStackTrace();
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			e.setDetail(sw.toString());
			throw e;
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}


	}


	/**
	 * Method is used to parse the xml message.
	 * @param rawData
	 * @return
	 * @throws Exception
	 */
	protected String parseXmlFields(String rawData) throws Exception{

		boolean incrementIndex = true;

		XmlPullParser parser=Xml.newPullParser();
		StringReader reader = null;
		int eventType = -1;
		String parsedStructure = "";

		boolean stop = false;
		// depth is 0 before the first zz, 1 directly inside it, above 1 inside nested zz elements,
		// and -1 once the first zz closes, after which nothing more is captured.
		int depth = 0;

		try 
		{
			reader = new StringReader(rawData);

			parser.setInput(reader);	
			eventType = parser.next();


			while(!stop&&eventType!=XmlPullParser.END_DOCUMENT)
			{
				/**
				 * Reading Tag
				 */
				String tagName = null;
				switch (eventType)
				{
				case XmlPullParser.START_TAG:

					tagName = parser.getName().toString();

					// Only direct children of the first zz are captured: the text right after the
					// start tag, or "" for an empty element. This branch advances the parser
					// itself, so the loop's next() steps past that text. For example
					// <zz><ErrMsg>Bad</ErrMsg><x/></zz> yields zz="", ErrMsg="Bad", x="".
					if(depth!=1&&incrementIndex)
					{

					}

					else if(depth==1)
					{
						//start capturing values.
						eventType = parser.next();
						if(eventType==XmlPullParser.TEXT)
						{
							String value = parser.getText();
							if(value==null)
								value = "";
							parsedValues.put(tagName,value);
							value = null;
						}
						else if(eventType==XmlPullParser.END_TAG)
						{
							parsedValues.put(tagName, "");
						}
					}
					// The nested test runs before the first-zz test, so the outer zz raises depth
					// only once, from 0 to 1.
					if(depth>0&&tagName.trim().equalsIgnoreCase("zz"))
					{
						depth++;
					}

					if(depth==0&&tagName.trim().equalsIgnoreCase("zz"))
					{
						depth++;
						parsedValues.put("zz", "");		
					}


					break;

				case XmlPullParser.END_TAG:
					tagName = parser.getName().toString();
					// Closing the first zz sets depth to -1, which no start-tag test matches
					// again; closing a nested zz steps depth back down.
					if(depth==1&&tagName.trim().equalsIgnoreCase("zz"))
					{
						incrementIndex = false;
						depth = -1;
					}

					if(depth>1&&tagName.trim().equalsIgnoreCase("zz"))
					{
						depth--;
					}

					break;	
				}


				eventType = parser.next();
			}

		} 
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e){
			e.printStackTrace();
			throw e;
		}
		finally
		{
			if(parser!=null)
				parser = null;
		}

		return parsedStructure;
	}



}
