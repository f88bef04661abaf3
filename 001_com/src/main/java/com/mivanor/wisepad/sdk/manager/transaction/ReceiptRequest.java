/*
 * Uploads a card sale receipt and reports the outcome to a listener as
 * CardSaleReceiptResponseData. Both send methods check the invoice, tc and listener, set the
 * shared invoice number, and build one byte array for the inherited sendRequest. That array holds
 * wm48, a four-digit length, an XML d element and the raw receiptData bytes. The d element carries
 * encrypted tc, version and invoice fields plus an encrypted inner body: sendReceipt assembles
 * that body as a zz block from its arguments, while sendReceiptWithData takes it as is from
 * trackFlag. handleResponse runs parseMessage, parseFields and checkResult in turn, sharing
 * parsedFields, and posts the result on the main looper.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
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

public class ReceiptRequest extends NetworkClient {

	private MSWisepadControllerResponseListener listener				=	null;
	private Context context												=	null;
	/**
	 * Holds TxMessage after parseMessage; it is then cleared and refilled by parseFields with zz
	 * and the children of zz that checkResult reads.
	 */
	private HashMap<String, String> parsedFields						=	new HashMap<String, String>();

	public ReceiptRequest(Context context,MSWisepadControllerResponseListener listener){
		super(context);
		this.context 					=	context;
		this.listener					=	listener;
	}

	/**
	 * Builds the receipt request from the single fields and sends it together with the receipt image bytes.
	 */
	public void sendReceipt(String tc, String invoice_num, String track1,String track2,String cvv,String trackFlag,String is_contactless,String merchant_num,boolean printMerchantCopy,byte[] receiptData,MSWisepadController.NETWORK_SOURCE source)throws Exception{

		// The checks run in this order, so an empty invoice is reported before an empty tc, and
		// both before a missing listener. Each failure throws ProtocolException before any network
		// work starts.
		if(invoice_num.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007),106,SdkUtils.getErrorMessage(context, 20001));
		}else if(tc.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014),107,SdkUtils.getErrorMessage(context, 20001));
		}else if(listener == null){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002),101,SdkUtils.getErrorMessage(context, 20001));
		}
		
		SdkUtils.identifyNetwork(context,source);

		StringBuffer urlBody			=	null;
		StringBuffer de					=	null;

		try {
			AppState.invoiceNo	=	invoice_num;
			// The action code is sent as plain bytes ahead of the message and repeated in the act
			// attribute of d.
			byte[] act_byte 	= 	"wm48".getBytes();

			urlBody =	new StringBuffer();
			// The inner body uses single-letter tags: e is sent empty, and f and j hold fixed
			// values.
			urlBody.append("<zz>");
			urlBody.append("<a>"+AppState.batchNo+"</a>");
			urlBody.append("<b>"+track1+"</b>");
			urlBody.append("<c>"+track2+"</c>");
			urlBody.append("<d>"+cvv+"</d>");
			urlBody.append("<e></e>");
			urlBody.append("<f>True</f>");
			urlBody.append("<g>"+trackFlag+"</g>");
			urlBody.append("<h>"+is_contactless+"</h>");
			urlBody.append("<j>true</j>");
			urlBody.append("<k>"+merchant_num+"</k>");
			urlBody.append("</zz>");

			de	=	new StringBuffer();

			de.append("<d act=\"wm48\">");
			de.append("<a>");
			de.append("<b>"+SdkUtils.encrypt(tc)+"</b>");
			de.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			de.append("<d>"+SdkUtils.encrypt(AppState.invoiceNo)+"</d>");
			// The e element holds a fixed literal; the image bytes themselves follow the XML in
			// the request array.
			de.append("<e>base64IMG</e>");
			de.append("</a>");
			de.append("<b><c>"+SdkUtils.encryptWithContext(urlBody.toString(), context)+"</c></b>");
			de.append("</d>");

			byte[] message_byte = de.toString().getBytes();

			// Counts the XML bytes only, zero-padded to four digits: a 312-byte message gives
			// "0312". A message of 10000 bytes or more would give five digits, so the prefix would
			// no longer be four bytes.
			byte[] len_byte = String.format("%04d", message_byte.length).getBytes();

			// request layout: action code, 4 digit message length, xml message, receipt bytes
			byte[] request_byte = new byte[act_byte.length+len_byte.length+message_byte.length+(receiptData != null ? receiptData.length : 0)];
			System.arraycopy(act_byte, 0, request_byte, 0, act_byte.length);
			System.arraycopy(len_byte, 0, request_byte, act_byte.length, len_byte.length);
			System.arraycopy(message_byte, 0, request_byte, act_byte.length+len_byte.length,	message_byte.length);

			// A null receiptData adds nothing after the XML; the array was sized with zero for it
			// above.
			if(receiptData != null)
				System.arraycopy(receiptData, 0, request_byte, act_byte.length+len_byte.length+message_byte.length,	receiptData.length);

			sendRequest(request_byte);

		} catch (Exception ex) {
			// Any failure while building or sending, encryption included, is rethrown as
			// SdkException 104, with the original stack trace text as its detail.
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			SdkException ex1	=	new SdkException(SdkUtils.getErrorMessage(context, 20004),104,SdkUtils.getErrorMessage(context, 20001));
			ex1.setDetail(sw.toString());
			throw ex1;
		}

	}

	/**
	 * Sends a receipt whose inner request body is passed in already built.
	 */
	public void sendReceiptWithData(String tc, String invoice_num, String merchant_num,String trackFlag,boolean printMerchantCopy,byte[] receiptData, MSWisepadController.NETWORK_SOURCE source)throws Exception{

		// Same checks and order as sendReceipt, throwing ProtocolException 106, 107 or 101.
		if(invoice_num.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007),106,SdkUtils.getErrorMessage(context, 20001));
		}else if(tc.length() == 0){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014),107,SdkUtils.getErrorMessage(context, 20001));
		}else if(listener == null){
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002),101,SdkUtils.getErrorMessage(context, 20001));
		}

		SdkUtils.identifyNetwork(context,source);

		StringBuffer urlBody			=	null;
		StringBuffer de					=	null;

		try{
			AppState.invoiceNo	=	invoice_num;
			byte[] act_byte 	= 	"wm48".getBytes();

			urlBody =	new StringBuffer();

			// The whole trackFlag string is encrypted as the inner body here, whereas sendReceipt
			// places trackFlag only in the g element.
			urlBody.append(trackFlag);

			de	=	new StringBuffer();
			de.append("<d act=\"wm48\">");
			de.append("<a>");
			de.append("<b>"+SdkUtils.encrypt(tc)+"</b>");
			de.append("<c>"+SdkUtils.encrypt(AppPreferences.getVersion())+"</c>");
			de.append("<d>"+SdkUtils.encrypt(AppState.invoiceNo)+"</d>");
			de.append("<e>base64IMG</e>");
			de.append("</a>");
			de.append("<b><c>"+SdkUtils.encryptWithContext(urlBody.toString(), context)+"</c></b>");
			de.append("</d>");

			byte[] message_byte = de.toString().getBytes();

			byte[] len_byte = String.format("%04d", message_byte.length).getBytes();

			// request layout: action code, 4 digit message length, xml message, receipt bytes
			byte[] request_byte = new byte[act_byte.length+len_byte.length+message_byte.length+(receiptData != null ? receiptData.length : 0)];
			System.arraycopy(act_byte, 0, request_byte, 0, act_byte.length);
			System.arraycopy(len_byte, 0, request_byte, act_byte.length, len_byte.length);
			System.arraycopy(message_byte, 0, request_byte, act_byte.length+len_byte.length,message_byte.length);

			if(receiptData != null)
				System.arraycopy(receiptData, 0, request_byte, act_byte.length+len_byte.length+message_byte.length,	receiptData.length);

			sendRequest(request_byte);

		} catch (Exception ex) {
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			SdkException ex1	=	new SdkException(SdkUtils.getErrorMessage(context, 20004),104,SdkUtils.getErrorMessage(context, 20001));
			ex1.setDetail(sw.toString());
			throw ex1;
		}

	}

	/**
	 * A non-empty busyMessage skips parsing and becomes the failure reason. A non-empty
	 * errorNumber attaches code 20037 but does not by itself mark failure; when errorNumber is
	 * empty it is set to "0".
	 */
	@Override
	public void handleResponse(String response, String busyMessage,String errorNumber) {
		// Variables declaration
		String error										=	busyMessage;
		String errorErrno									=	"";

		if(errorNumber != null && errorNumber.length()>0){
			errorErrno										=	SdkUtils.getErrorMessage(context, 20037);
		}else{
			errorNumber										=	"0";
		}

		if(error.length() == 0){
			try{
				
				// Each step runs only when the previous one returned empty text; parseMessage and
				// checkResult report failures by throwing, and the catches below turn those into
				// number, code and message.
				error										=	parseMessage(response);

				switch (error.length()) {
				case 0:
					String message_val						=	parsedFields.get("TxMessage");

					if(message_val != null){
						// Cleared so that checkResult sees only fields from the decrypted
						// document.
						parsedFields.clear();
						error								=	parseFields(message_val);
						
						switch (error.length()) {
						case 0:
							error							=	checkResult();
							break;
						}
					}else{
						error								=	SdkUtils.getErrorMessage(context, 20005);
						errorNumber							=	"102";
						errorErrno							=	SdkUtils.getErrorMessage(context, 20001);
					}
					
					break;
				}

			}catch(final CommandException e){
				// CommandException and SdkException carry their own number and code; any other
				// exception becomes number 101 with messages 20019 and 20020.
				errorNumber									=	e.getErrorNo()+"";
				errorErrno									=	e.getErrorCode();
				error										=	e.getMessage();
			}catch(final SdkException e){
				errorNumber									=	e.getErrorNo()+"";
				errorErrno									=	e.getErrorCode();
				error										=	e.getMessage();
			}catch(Exception e){
				errorNumber									=	"101";
				errorErrno									=	SdkUtils.getErrorMessage(context, 20019);
				error										=	SdkUtils.getErrorMessage(context, 20020);
			}
		}

		Handler mainHandler									=	new Handler(context.getMainLooper());
		final CardSaleReceiptResponseData responseData		=	new CardSaleReceiptResponseData();

		switch (error.length()) {
		// Success returns only the fixed message 20021; failure adds the number, parsed as an
		// integer, and the code to the reason.
		case 0:
			responseData.setResponseStatus(true);
			responseData.setResponseSuccessMessage(SdkUtils.getErrorMessage(context, 20021));
			break;
		default:
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(error);
			if(errorNumber != null && errorNumber.length() > 0){
				responseData.setErrorNo(Integer.parseInt(errorNumber));
			}
			responseData.setErrorCode(errorErrno);
			break;
		}

		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// The session is marked inactive and its start time reset on the main thread just
				// before the listener is called.
				AppState.sessionActive					=	false;
				AppState.sessionStartTime				=	System.currentTimeMillis();
				listener.onReponseData(responseData);
			}
		});
	}

	/**
	 * Without zz it throws CommandException 103 with 20005. If b trimmed equals "n" in any case,
	 * it fails with e as the message (number 100) or, when e is empty, with 20022 (103); any other
	 * b value returns "". Without b, a non-empty e fails with 100 and an empty e fails with 103.
	 * Example: b="N " and e="Card declined" throws ("Card declined", 100).
	 */
	protected String checkResult() throws Exception{
		String error					=	"";
		String message_val				=	parsedFields.get("zz");
		String main_errorMsg			=	null;

		if(message_val == null){
			error						= 	SdkUtils.getErrorMessage(context, 20005);
			throw new CommandException(error,103,SdkUtils.getErrorMessage(context, 20001));
		}

		message_val						=	parsedFields.get("e");

		if(message_val != null){
			main_errorMsg 				= 	message_val;
		}else{
			main_errorMsg				=	"";
		}

		message_val						= 	parsedFields.get("b");

		if(message_val != null ){
			if(message_val.trim().equalsIgnoreCase("n")){
				if(main_errorMsg.length() == 0){
					error				= 	SdkUtils.getErrorMessage(context, 20022);
					throw new CommandException(error,103,SdkUtils.getErrorMessage(context, 20019));
				}else{
					throw new CommandException(main_errorMsg,100,SdkUtils.getErrorMessage(context, 20001));
				}
			}else{
				return "";
			}
		}else{
			if(main_errorMsg.length() > 0){
				throw new CommandException(main_errorMsg,100,SdkUtils.getErrorMessage(context, 20001));
			}else{
				error				= 	SdkUtils.getErrorMessage(context, 20005);
				throw new CommandException(error,103,SdkUtils.getErrorMessage(context, 20001));
			}
		}
	}

	/**
	 * The raw reply is either "false" in any case followed by the error text, or encrypted data.
	 * Example: "FALSE:Invalid invoice" throws CommandException 100 with "Invalid invoice",
	 * skipping the character at index 5. Any other reply is decrypted into TxMessage; a decryption
	 * failure becomes SdkException 102 with 20003. When nothing is thrown, the method returns "".
	 */
	protected String parseMessage(String mParseData) throws Exception{
		String mParsedString			=	"";

		try{
			String read_data			=	mParseData;
			StringBuffer readString 	= 	new StringBuffer();

			int readData_len			=	5;

			// Text shorter than five characters leaves readString empty, so such replies always go
			// to decryption.
			for(int i = 0; i < readData_len; i++) {
				if(read_data.length() >= readData_len){
					char tempData 		= 	read_data.charAt(i);
					readString.append(tempData);
				}else{
					break;
				}
			}

			if(readString.toString().equalsIgnoreCase("false")){
				String error_msg					=	read_data.substring(readData_len+1);
				throw new CommandException(error_msg,100,SdkUtils.getErrorMessage(context, 20001));
			}else{
				try{
					String tmp_txmessage			=	SdkUtils.decryptWithContext(read_data, context);
					
					if(tmp_txmessage == null){
						tmp_txmessage				=	"";
					}
					
					parsedFields.put("TxMessage", tmp_txmessage);

				}catch(Exception e){
					e.printStackTrace();
					StringWriter sw 				= 	new StringWriter();
					e.printStackTrace(new PrintWriter(sw));
					SdkException ee					=	new SdkException(SdkUtils.getErrorMessage(context, 20003), 102,SdkUtils.getErrorMessage(context, 20001));
					ee.setDetail(sw.toString());
					throw ee;
				}
			}
		}catch(CommandException ee){
			// The stack trace text is attached as detail before the CommandException is rethrown
			// to handleResponse.
			ee.printStackTrace();
			StringWriter sw 				= 	new StringWriter();
			ee.printStackTrace(new PrintWriter(sw));
			ee.setDetail(sw.toString());
			throw ee;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}

		return mParsedString;
	}

	/**
	 * Stores the text of each element inside the outermost zz, keyed by tag name, plus an empty zz
	 * marker; the loop ends at END_DOCUMENT. Example: <zz><b>Y</b><e></e></zz> stores zz="", b="Y"
	 * and e="". Once the outer zz closes, counter stays at -1, so nothing later is stored.
	 */
	protected String parseFields(String incoming_txmessage) throws Exception{
		XmlPullParser parser 					=	Xml.newPullParser();
		String error							=	"";
		boolean end_reached 					= 	false;
		int counter 							=	0;
		int event 								= 	XmlPullParser.START_TAG;
		String name;

		try {
			parser.setInput(new StringReader(incoming_txmessage));

			while (end_reached == false && event != XmlPullParser.END_DOCUMENT){

				event 			=	parser.next();

				switch (event) {
				case XmlPullParser.START_TAG:
					name 			= parser.getName().toString();

					if(counter == 1){
						// Reading the next event here consumes the element's text or closing tag,
						// so the switch never sees it.
						event 				= parser.next();
						String temp_line	=	"";
						if(event == XmlPullParser.TEXT){
							temp_line		=	parser.getText();
							if(temp_line == null){
								temp_line	=	"";
							}
							parsedFields.put(name, temp_line);
						}else{
							if(event == XmlPullParser.END_TAG){
								parsedFields.put(name, "");
							}
						}
					}
					// counter tracks the <zz> nesting depth; -1 once the outer <zz> is closed
					if(counter > 0 && name.trim().equalsIgnoreCase("zz")){
						counter++;
					}
					if(counter == 0){
						if(name.trim().equalsIgnoreCase("zz")){
							parsedFields.put("zz", "");
							counter++;
						}
					}	
					break;
				case XmlPullParser.END_TAG:
					name 			= parser.getName().toString();

					if(counter == 1){
						if(name.trim().equalsIgnoreCase("zz")){
							counter =	-1;
						}
					}
					if(counter > 1 && name.trim().equalsIgnoreCase("zz")){
						counter--;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
				default:
					break;
				}
			}
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			if(parser != null){
				parser 				= 	null;
			}
		}

		return error;
	}

}
