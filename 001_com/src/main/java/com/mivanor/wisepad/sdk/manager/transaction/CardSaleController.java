/*
 * Runs one card sale or pre-authorisation against the gateway. It builds an XML request from the
 * call arguments and from device session values in AppState, encrypts the payload, sends it, and
 * turns the encrypted XML reply into a CardSaleResponseData that is delivered on the main thread.
 * Sale methods set isSecondaryFlow to false and pre-auth methods set it to true; that flag selects
 * the request layout, the receipt element and the reply-key mapping used in handleResponse. After
 * a transport error, or when startSaleWithReceiptAndAutoVoid is used, a follow-up lookup reports
 * back through PendingTrxResponseListener, which routes on trxState and may resend through
 * retryCardSale. The AppPreferences aux values remember the last request sent, so an identical
 * repeat is refused and lookup results can be matched against it.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.AppState.DeploymentMode;
import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTrxData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.TransactionRecord;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exception.CommandException;
import com.mivanor.wisepad.sdk.exception.DeviceException;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * One instance carries one transaction at a time. The amount fields, responseFields, cardSaleData,
 * pendingTrx and trxState are all instance state, carried from the start call through
 * handleResponse and any later lookup. cardSaleData is created once and refilled, never replaced,
 * so a value set by an earlier response stays until something overwrites it.
 */
public class CardSaleController extends NetworkClient {

	/**
	 * Receives every final result. All start methods refuse to run when it is null. The notify
	 * paths call it without a null check.
	 */
	private MSWisepadControllerResponseListener	responseListener	= null;
	private Context								context				= null;
	/**
	 * The single response object. handleResponse and the lookup handlers fill it, and the
	 * auto-reversal receiver later reads its date, amount, stan and FO39 tag back out to build the
	 * reversal request.
	 */
	private CardSaleResponseData				cardSaleData		= new CardSaleResponseData();
	/**
	 * Keyed by XML element name. extractTxMessage stores the decrypted reply under "TxMessage".
	 * handleResponse then clears the map, and parseReceiptXml refills it with the direct children
	 * of the zz element. A "zz" key with an empty value records that the zz element was seen, and
	 * both approval checks require it.
	 */
	private HashMap<String, String>				responseFields		= new HashMap<String, String>();
	/**
	 * The total that is actually sent and later stored as AuxCode. The receipt methods compute it
	 * with computeAmounts; startSale and startPreAuthSale take merchantRef as it is.
	 */
	private String								trxAmount			= "0.00";
	private String								baseAmount			= "0.00";
	private String								surchargeAmount		= "0.00";
	private String								tipAmount			= "0.00";
	/**
	 * False for the sale methods and true for the pre-auth methods. It picks receipt tag "l" or
	 * "p" in parseReceiptXml, picks the approval check in handleResponse, and picks which reply
	 * keys feed which response fields. It starts as true before any call.
	 */
	public boolean								isSecondaryFlow		= true;
	public enum PendingTrxType {
		INCOMPLETE_TRX, NETWORK_INTERUPTED_TRX, AUTO_REVERSAL_TRX
	}
	/**
	 * Tells PendingTrxResponseListener which kind of lookup it is answering. It must be set before
	 * the lookup or reversal request goes out, because it is read only when the answer arrives.
	 */
	private PendingTrxType			trxState		= PendingTrxType.NETWORK_INTERUPTED_TRX;
	/**
	 * In APP and APK_KIT modes it carries the network source used by the last-transaction lookup.
	 * In the auto-void flow it carries every argument that retryCardSale replays. It is null until
	 * a start method sets it.
	 */
	private TransactionRecord		pendingTrx		= null;
	/**
	 * Replaced by a new ReceiptData only when parseReceiptXml meets the receipt element. If a
	 * reply has no receipt element, the previous object (or null) is attached to the response as
	 * it is.
	 */
	public ReceiptData				receiptData		= null;
	/**
	 * Copied from isCreditTrx or isCredited and passed to the response through setIsPreAuthSale.
	 */
	private boolean					isPreAuthSale	= false;
	/**
	 * Set only by startSale and startPreAuthSale. handleResponse compares it to choose a sale
	 * reply layout. The receipt methods have a parameter with the same name, which shadows this
	 * field and leaves it unchanged.
	 */
	private String					acquirerName	= "";
	/**
	 * Controls whether receivers are registered and unregistered, and whether pre-auth results
	 * wait for a broadcast. startSale and startPreAuthSale can only switch it off.
	 */
	private boolean					useBroadcastReceivers	= true;
	/**
	 * Created only when useBroadcastReceivers is true at construction; otherwise it stays null and
	 * is never registered.
	 */
	BroadcastReceiver				responseReceiver;
	BroadcastReceiver				autoReversalReceiver;
	private String					reversalReason	= "";
	/**
	 * Rebuilt from the receipt element as a ReceiptData wrapper around the captured tags, and
	 * reset to empty when a new receipt element starts.
	 */
	public String					receiptXml	    = "";

	/**
	 * Both receivers are registered here, before any request, when useBroadcastReceivers is true.
	 * The delivery paths remove them again.
	 */
	public CardSaleController(Context context, MSWisepadControllerResponseListener responseListener, boolean useBroadcastReceivers) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
		this.useBroadcastReceivers = useBroadcastReceivers;
		registerResponseReceiver();
		registerAutoReversalReceiver();
	}

	/**
	 * Validates the arguments, works out the amounts and refuses an exact repeat. It then builds
	 * the sale payload, encrypts it and sends it in an envelope whose act is wm7 when isCreditTrx
	 * is false and wm54 when it is true. The method returns once the request is sent; the result
	 * reaches responseListener later through handleResponse.
	 */
	public void startSaleWithReceipt(String acquirerName, String invoiceNo, String kernalEmvData, String amount, String surChargeAmount, String merchantAddress1,
			String merchantAddress2, String merchantAddress3, Boolean autoRevesal, Boolean isEMVCard, String emvData, double convenienceFeePercent, double serviceTaxPercent, boolean isCreditTrx, boolean isDebitTipEnabled, String tipAmountText, boolean isTableSizeDefined, String tableAddress, String sizeAddress, String membershipCompanyAddress, String amountOptionalAddress, String pointOfContactAddress, String customerOptionalField1, String customerOptionalField2, String customerOptionalField3, String customerOptionalField4, String customerOptionalField5, String message1, String message2, String message3, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		// These checks run before the try block, so they throw ProtocolException or
		// DeviceException directly, with numbers 106, 107, 101 and 101. Nothing is stored or sent
		// when they fail.
		if (invoiceNo.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		if (acquirerName.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}
		// Kernel data is required only for an EMV card. isEMVCard is a Boolean, so a null value
		// fails when it is unboxed here.
		if (isEMVCard && kernalEmvData.length() == 0) {
			throw new DeviceException(SdkUtils.getErrorMessage(context, 20013), 101, SdkUtils.getErrorMessage(context, 20012));
		}

		if (this.responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		SdkUtils.identifyNetwork(context,networkSource);
		try {
			// trxAmount is reset before computeAmounts sets it. An empty surcharge becomes "0.00",
			// so computeAmounts always has a number to parse.
			this.baseAmount = amount;
			this.trxAmount = "0.00";
			this.surchargeAmount = surChargeAmount.length() == 0 ? "0.00" : surChargeAmount;
			this.tipAmount = tipAmountText;
			// Decided before computeAmounts, because computeAmounts chooses its fee formula from
			// this flag.
			boolean isAutoReversalEnabled = shouldAutoReverse(convenienceFeePercent, serviceTaxPercent, isCreditTrx, isDebitTipEnabled, autoRevesal);
			computeAmounts(isAutoReversalEnabled, convenienceFeePercent, serviceTaxPercent);
			// Refuses a repeat with error 108, and nothing is sent. A repeat means the computed
			// total, the current pin-block value and the cardholder all equal, after trimming and
			// ignoring case, the values stored after the last successful send. It runs after
			// computeAmounts so that it compares the final total.
			if (AppPreferences.getAuxCode().trim().equalsIgnoreCase(trxAmount.trim()) && AppPreferences.getAuxName().trim().equalsIgnoreCase(AppState.getPinBlock().toString()) && AppPreferences.getAuxUrl().trim().equalsIgnoreCase(AppState.cardHolder)) {
				throw new ProtocolException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}

			String strMessage = "";
			String trxTPad = AppState.getPinBlock();
			String trxMode = "<an>C</an>";
			// When emvData is present it is appended to the pin-block value after "|", and the
			// mode becomes T. With auto reversal, the base amount replaces the computed total and
			// the surcharge goes to zero, which drops the fee that computeAmounts added. The value
			// stored as AuxCode after sending is this replaced amount.
			if (emvData.length() > 0) {
				trxTPad += "|" + emvData;
				if (isAutoReversalEnabled) {
					this.trxAmount = amount;
					this.surchargeAmount = "0.00";
				}
				trxMode = "<an>T</an>";
			}

			// The cardholder and expiry are joined with "|" only when the expiry is non-empty. For
			// example, an empty expiry sends the cardholder value alone.
			String emulationType2 = AppState.cardHolder;
			String emulationType3 = AppState.expiry;
			if (emulationType3 != null && emulationType3.length() > 0) {
				emulationType2 += "|" + emulationType3;
			}

			// Same joining for the transaction id and card number: the second part and its
			// separator are added only when that part is non-empty.
			String emulationType4 = AppState.txnId;
			String emulationType5 = AppState.cardNumber;
			if (emulationType5 != null && emulationType5.length() > 0) {
				emulationType4 += "|" + emulationType5;
			}

			// Kept in AppState so that dispatchToGateway and retryCardSale can read them later.
			// rrn holds the acquirer name here, and retryCardSale passes AppState.rrn back as the
			// acquirerName argument.
			AppState.invoiceNo = invoiceNo;
			AppState.rrn = acquirerName;
			// Selects the sale layout for the reply: receipt under "l", checkApprovalStatus, and
			// the sale key mapping.
			isSecondaryFlow = false;

			String refNo = "";
			// The tag letters in this payload are not the same as the letters the pre-auth payload
			// uses for the same values, so a new field has to be placed per method. Values are
			// joined in unchanged; only the EMV data in d is wrapped in CDATA, so its characters
			// are not read as markup.
			strMessage += "<zz><a>" + AppState.batchNo + "</a><b>" + emulationType2 + "</b>";
			strMessage += "<c>" + kernalEmvData + "</c><d><![CDATA[" + AppState.getEmvData() + "]]></d>";
			strMessage += "<e>" + trxTPad + "</e><f>" + AppState.getKsn() + "</f>";
			strMessage += "<g>" + AppState.stan + "</g><h>" + emulationType4 + "</h>";
			strMessage += "<i>" + trxAmount + "</i><j>" + merchantAddress1 + "</j>";
			strMessage += "<k>" + merchantAddress2 + "</k><l>" + merchantAddress3 + "</l>";
			strMessage += "<m>" + AppState.getTrack2() + "</m><n>" + baseAmount + "</n>";
			strMessage += "<o>" + surchargeAmount + "</o>";
			strMessage += "<p>" + refNo + "</p>";
			strMessage += "<q></q>";
			strMessage += "<r>N</r>";

			// The s/t pair is added only when tips are enabled. parseDouble works on an empty tip
			// because computeAmounts has already replaced it with "0.0"; a non-numeric tip throws
			// and is reported as error 104. For example, "0" produces an empty s and t set to N.
			if (isDebitTipEnabled) {
				double tipValue = Double.parseDouble(tipAmount);
				if (tipValue != 0.00) {
					strMessage += "<s>" + tipAmountText + "</s><t>Y</t>";
				} else {
					strMessage += "<s></s><t>N</t>";
				}
			}

			strMessage += "<aa>" + AppState.isCashbackEnabled() + "</aa>";

			// Table and size are included only when the caller says they are defined.
			if (isTableSizeDefined) {
				strMessage += "<z>" + tableAddress + "</z>";
				strMessage += "<ac>" + sizeAddress + "</ac>";
			}

			// The customer and message fields go only into non-credit requests. The membership
			// element is left out entirely when its value is empty.
			if (!isCreditTrx) {
				strMessage += "<ad>" + amountOptionalAddress + "</ad>";
				strMessage += "<ae>" + pointOfContactAddress + "</ae>";
				strMessage += "<af>" + customerOptionalField1 + "</af>";
				strMessage += "<ag>" + customerOptionalField2 + "</ag>";
				strMessage += "<ah>" + customerOptionalField3 + "</ah>";
				strMessage += "<ai>" + customerOptionalField4 + "</ai>";
				strMessage += "<aj>" + customerOptionalField5 + "</aj>";
				strMessage += "<ak>" + message1 + "</ak>";
				strMessage += "<al>" + message2 + "</al>";
				strMessage += "<am>" + message3 + "</am>";
				if (membershipCompanyAddress.length() > 0) {
					strMessage += "<aq>" + membershipCompanyAddress + "</aq>";
				}
			}
			strMessage += "<ar>" + AppState.isDemoMode() + "</ar>";

			// The mode element goes in only when auto reversal is on. It reads C unless emvData
			// switched it to T above.
			if (isAutoReversalEnabled) {
				strMessage += trxMode;
			}
			strMessage += "<aw>" + "" + "</aw>";

			strMessage += "</zz>";

			String strType = "";
			if (!isCreditTrx) {
				strType = "wm7";
			} else {
				strType = "wm54";
			}
			isPreAuthSale = isCreditTrx;

			// The envelope has two parts. Part a holds three header values, each encrypted on its
			// own: acquirer name, app version and invoice number. Part b holds the whole payload
			// encrypted with the context.
			StringBuffer strXMLMessage = new StringBuffer();
			strXMLMessage.append("<d act=\"" + strType + "\"><a>");
			strXMLMessage.append("<b>" + SdkUtils.encrypt(acquirerName) + "</b>");
			strXMLMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			strXMLMessage.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
			strXMLMessage.append("</a>");

			String encryptMessage = SdkUtils.encryptWithContext(strMessage, context);
			strXMLMessage.append("<b><c>" + encryptMessage + "</c></b>");
			strXMLMessage.append("</d>");

			strMessage = strXMLMessage.toString();
			strXMLMessage = null;
			// If sendRequest throws, the aux values below keep the previous request's values and
			// the failure is reported as error 104.
			sendRequest(strMessage);
			// Records the amount sent, the pin-block value and the cardholder. The repeat check
			// reads them, and the lookup handlers compare AuxCode and AuxName with the transaction
			// they find.
			AppPreferences.setAuxCode(trxAmount);
			AppPreferences.setAuxName(AppState.getPinBlock());
			AppPreferences.setAuxUrl(AppState.cardHolder);
			// Only APP and APK_KIT modes create pendingTrx here. It carries just the network
			// source, which dispatchToGateway reads for the last-transaction lookup. In SDK mode
			// pendingTrx keeps its earlier value.
			if (AppState.deploymentMode != DeploymentMode.SDK) {
				if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
					pendingTrx = new TransactionRecord();
					pendingTrx.setNetworkSource(networkSource);
				}
			}
		} catch (ProtocolException e) {
			// A validation or repeat failure is rethrown as a ProtocolException. This catch has to
			// come before the general one, or those failures would turn into error 104.
			throw new ProtocolException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());
		} catch (Exception e) {
			// Any other failure, such as a parse error, a null argument, an encryption failure or
			// a send failure, becomes SdkException 104, with the stack trace text attached as
			// detail.
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
			exception.setDetail(writer.toString());
			throw exception;
		}
	}

	/**
	 * For callers that already have the payload. customerRef is encrypted as the whole payload.
	 * merchantRef is the amount used by the repeat check and stored as AuxCode. authCode becomes
	 * an encrypted header and AppState.rrn. acquirerRef goes into the acquirerName field that
	 * handleResponse reads. No amount is computed.
	 */
	public void startSale(String authCode, String invoiceNumber, String acquirerRef, boolean isEMVCard, String customerRef, String merchantRef, boolean isCredited, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		acquirerName = acquirerRef;
		// For a non-EMV card the receivers are unregistered first and the flag is cleared
		// afterwards. The unregister methods do nothing once the flag is false, so the reverse
		// order would leave both receivers registered. The flag then stays false for every later
		// call on this instance.
		if (useBroadcastReceivers && !isEMVCard) {
			unregisterAutoReversalReceiver();
			unregisterResponseReceiver();
		}
		useBroadcastReceivers	= useBroadcastReceivers && isEMVCard;
		// These AppState values are set before validation, so they change even when a check below
		// throws.
		AppState.invoiceNo = invoiceNumber;
		AppState.rrn = authCode;
		if (invoiceNumber.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		if (authCode.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}
		if (responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		SdkUtils.identifyNetwork(context,networkSource);
		String strMessage = "";
		String strType = "";

		try {

			// Compared as text: "100.00" matches a stored "100.00", but "100" does not.
			this.trxAmount = merchantRef;
			if (AppPreferences.getAuxCode().trim().equalsIgnoreCase(trxAmount.trim()) && AppPreferences.getAuxName().trim().equalsIgnoreCase(AppState.getPinBlock().toString()) && AppPreferences.getAuxUrl().trim().equalsIgnoreCase(AppState.cardHolder)) {
				throw new ProtocolException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}

			// Sale layout, as in startSaleWithReceipt. isPreAuthSale is left unchanged here.
			isSecondaryFlow = false;
			if (!isCredited) {
				strType = "wm7";
			} else {
				strType = "wm54";
			}

			StringBuffer strXMLMessage = new StringBuffer();
			strXMLMessage.append("<d act=\"" + strType + "\"><a>");
			strXMLMessage.append("<b>" + SdkUtils.encrypt(authCode) + "</b>");
			strXMLMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			strXMLMessage.append("<d>" + SdkUtils.encrypt(invoiceNumber) + "</d>");
			strXMLMessage.append("</a>");

			String encryptMessage = SdkUtils.encryptWithContext(customerRef, context);

			strXMLMessage.append("<b><c>" + encryptMessage + "</c></b>");
			strXMLMessage.append("</d>");

			strMessage = strXMLMessage.toString();
			strXMLMessage = null;
			sendRequest(strMessage);
			AppPreferences.setAuxCode(trxAmount);
			AppPreferences.setAuxName(AppState.getPinBlock());
			AppPreferences.setAuxUrl(AppState.cardHolder);
			// Creates pendingTrx with the network source for the APP and APK_KIT last-transaction
			// lookup.
			if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				pendingTrx = new TransactionRecord();
				pendingTrx.setNetworkSource(networkSource);
			}
		} catch (ProtocolException e) {
			throw new ProtocolException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
			exception.setDetail(writer.toString());
			throw exception;
		}
	}

	/**
	 * Same validation, amount rules and repeat check as startSaleWithReceipt, but it uses the
	 * pre-auth layout. It sets isSecondaryFlow to true, uses act wm8 or wm55, sends the raw amount
	 * plus AppState totals and remarks, and adds AppState.authCode to the envelope. There is no
	 * emvData parameter, so the mode depends on the track 2 prefix. retryCardSale uses this method
	 * for ICC cards.
	 */
	public void startPreAuthSaleWithReceipt(String acquirerName, String invoiceNo, String kernalEmvData, String amount, String surChargeAmount, String merchantAddress1,
			String merchantAddress2, String merchantAddress3, Boolean autoRevesal, Boolean isEMVCard, double convenienceFeePercent, double serviceTaxPercent, boolean isCreditTrx, boolean isDebitTipEnabled, String tipAmountText, boolean isTableSizeDefined, String tableAddress, String sizeAddress, String membershipCompanyAddress, String amountOptionalAddress, String pointOfContactAddress, String customerOptionalField1, String customerOptionalField2, String customerOptionalField3, String customerOptionalField4, String customerOptionalField5, String message1, String message2, String message3, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		if (invoiceNo.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		if (acquirerName.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}
		if (isEMVCard && kernalEmvData.length() == 0) {
			throw new DeviceException(SdkUtils.getErrorMessage(context, 20013), 101, SdkUtils.getErrorMessage(context, 20012));
		}

		if (this.responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		SdkUtils.identifyNetwork(context,networkSource);

		try {
			this.baseAmount = amount;
			this.trxAmount = "0.00";
			this.surchargeAmount = surChargeAmount.length() == 0 ? "0.00" : surChargeAmount;
			this.tipAmount = tipAmountText;
			boolean isAutoReversalEnabled = shouldAutoReverse(convenienceFeePercent, serviceTaxPercent, isCreditTrx, isDebitTipEnabled, autoRevesal);
			computeAmounts(isAutoReversalEnabled, convenienceFeePercent, serviceTaxPercent);
			if (AppPreferences.getAuxCode().trim().equalsIgnoreCase(trxAmount.trim()) && AppPreferences.getAuxName().trim().equalsIgnoreCase(AppState.getPinBlock().toString()) && AppPreferences.getAuxUrl().trim().equalsIgnoreCase(AppState.cardHolder)) {
				throw new ProtocolException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}

			String trxMode = "<ao>C</ao>";
			String trxTrack2 = AppState.getTrack2();
			// Card numbers starting with 34 or 37 get the "T" mode
			if (trxTrack2.startsWith("34") || trxTrack2.startsWith("37")) {
				// With auto reversal, a T-mode request sends the base amount and a zero surcharge,
				// as the sale method does for EMV data.
				if (isAutoReversalEnabled) {
					trxAmount = amount;
					surchargeAmount = "0.00";
				}
				trxMode = "<ao>T</ao>";
			}

			// Read back later by dispatchToGateway and retryCardSale; rrn holds the acquirer name.
			AppState.invoiceNo = invoiceNo;
			AppState.rrn = acquirerName;
			// Selects the pre-auth reply handling: receipt under "p", extractApprovalMessage, the
			// pre-auth key mapping and, with broadcasts, delivery deferred to the response
			// broadcast.
			isSecondaryFlow = true;

			String strMessage = "";
			// In this layout f carries the computed total and k carries the amount argument as
			// passed. The values in m to q come from AppState, not from the arguments.
			strMessage = "<zz><a>" + AppState.batchNo + "</a><b>" + kernalEmvData + "</b>";
			strMessage += "<c>" + AppState.getEmvData() + "</c><d>" + AppState.getPinBlock() + "</d>";
			strMessage += "<e>" + AppState.getKsn() + "</e><f>" + trxAmount + "</f>";
			strMessage += "<g>" + merchantAddress1 + "</g><h>" + merchantAddress2 + "</h>";
			strMessage += "<i>" + merchantAddress3 + "</i><j>" + trxTrack2 + "</j>";
			strMessage += "<k>" + amount + "</k><l>" + surchargeAmount + "</l>";
			strMessage += "<m>" + AppState.getAmountText() + "</m>";
			strMessage += "<n>" + AppState.getTipAmount() + "</n><o>" + AppState.getCashbackAmount() + "</o>";
			strMessage += "<p>" + AppState.getTotalAmount() + "</p><q>" + AppState.getRemarks() + "</q>";
			strMessage += "<r></r>";
			strMessage += "<s></s>";
			strMessage += "<t>N</t>";

			// Same tip rule as the sale request, but under the u/v tags.
			if (isDebitTipEnabled) {
				double tipValue = Double.parseDouble(tipAmount);
				if (tipValue != 0.00) {
					strMessage += "<u>" + tipAmountText + "</u><v>Y</v>";
				} else {
					strMessage += "<u></u><v>N</v>";
				}
			}

			// Table and size go under ab and ad here, not under the sale request's tags.
			if (isTableSizeDefined) {
				strMessage += "<ab>" + tableAddress + "</ab>";
				strMessage += "<ad>" + sizeAddress + "</ad>";
			}

			// Customer fields only for non-credit requests, shifted one letter from the sale
			// layout. The membership element is left out when it is empty.
			if (!isCreditTrx) {
				strMessage += "<ae>" + amountOptionalAddress + "</ae>";
				strMessage += "<af>" + pointOfContactAddress + "</af>";
				strMessage += "<ag>" + customerOptionalField1 + "</ag>";
				strMessage += "<ah>" + customerOptionalField2 + "</ah>";
				strMessage += "<ai>" + customerOptionalField3 + "</ai>";
				strMessage += "<aj>" + customerOptionalField4 + "</aj>";
				strMessage += "<ak>" + customerOptionalField5 + "</ak>";
				strMessage += "<al>" + message1 + "</al>";
				strMessage += "<am>" + message2 + "</am>";
				strMessage += "<an>" + message3 + "</an>";
				if (membershipCompanyAddress.length() > 0) {
					strMessage += "<ar>" + membershipCompanyAddress + "</ar>";
				}
			}

			strMessage += "<as>" + AppState.isDemoMode() + "</as>";

			// The mode element, under ao, is added only when auto reversal is on.
			if (isAutoReversalEnabled) {
				strMessage += trxMode;
			}
			strMessage += "<ax>" + "" + "</ax>";

			strMessage += "</zz>";

			// wm8 for non-credit and wm55 for credit; isPreAuthSale below records which one was
			// used.
			String strType = "";
			if (!isCreditTrx) {
				strType = "wm8";
			} else {
				strType = "wm55";
			}
			isPreAuthSale = isCreditTrx;

			StringBuffer strXMLMessage = new StringBuffer();
			strXMLMessage.append("<d act=\"" + strType + "\"><a>");
			strXMLMessage.append("<b>" + SdkUtils.encrypt(acquirerName) + "</b>");
			strXMLMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			strXMLMessage.append("<d>" + SdkUtils.encrypt(AppState.invoiceNo) + "</d>");
			strXMLMessage.append("</a>");

			String encodedMessage = SdkUtils.encryptWithContext(strMessage, context);

			// Unlike the sale envelope, part b also carries AppState.authCode after the payload,
			// and this code does not encrypt it.
			strXMLMessage.append("<b><c>" + encodedMessage + "</c>");
			strXMLMessage.append("<d>" + AppState.authCode + "</d></b>");
			strXMLMessage.append("</d>");

			strMessage = strXMLMessage.toString();
			strXMLMessage = null;
			sendRequest(strMessage);
			AppPreferences.setAuxCode(trxAmount);
			AppPreferences.setAuxName(AppState.getPinBlock());
			AppPreferences.setAuxUrl(AppState.cardHolder);
			if (AppState.deploymentMode != DeploymentMode.SDK) {
				if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
					pendingTrx = new TransactionRecord();
					pendingTrx.setNetworkSource(networkSource);
				}
			}
		} catch (ProtocolException e) {
			throw new ProtocolException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
			exception.setDetail(writer.toString());
			throw exception;
		}
	}

	/**
	 * Pre-auth counterpart of startSale. customerRef is the whole payload, merchantRef is the
	 * amount for the repeat check, and AppState.authCode is added to the envelope. It sets
	 * isSecondaryFlow to true, and isPreAuthSale from isCredited.
	 */
	public void startPreAuthSale(String authCode, String invoiceNumber, String acquirerRef, boolean isEMVCard, String customerRef, String merchantRef, boolean isCredited, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {

		acquirerName	= acquirerRef;
		// Unregisters before clearing the flag, for the same reason as in startSale.
		if (useBroadcastReceivers && !isEMVCard) {
			unregisterAutoReversalReceiver();
			unregisterResponseReceiver();
		}
		useBroadcastReceivers	= useBroadcastReceivers && isEMVCard;
		AppState.invoiceNo = invoiceNumber;
		AppState.rrn = authCode;

		if (invoiceNumber.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		}
		if (authCode.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		}

		if (responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		SdkUtils.identifyNetwork(context,networkSource);
		String strMessage = "";
		String strType = "";
		try {
			// Taken as given and stored as AuxCode after sending, with no formatting.
			this.trxAmount = merchantRef;
			if (AppPreferences.getAuxCode().trim().equalsIgnoreCase(trxAmount.trim()) && AppPreferences.getAuxName().trim().equalsIgnoreCase(AppState.getPinBlock().toString()) && AppPreferences.getAuxUrl().trim().equalsIgnoreCase(AppState.cardHolder)) {
				throw new ProtocolException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}
			isSecondaryFlow = true;
			if (!isCredited) {
				strType = "wm8";
			} else {
				strType = "wm55";
			}
			isPreAuthSale = isCredited;
			StringBuffer strXMLMessage = new StringBuffer();
			strXMLMessage.append("<d act=\"" + strType + "\"><a>");
			strXMLMessage.append("<b>" + SdkUtils.encrypt(authCode) + "</b>");
			strXMLMessage.append("<c>" + SdkUtils.encrypt(AppPreferences.getVersion()) + "</c>");
			strXMLMessage.append("<d>" + SdkUtils.encrypt(invoiceNumber) + "</d>");
			strXMLMessage.append("</a>");

			String encryptedMessage = SdkUtils.encryptWithContext(customerRef, context);

			strXMLMessage.append("<b><c>" + encryptedMessage + "</c>");
			strXMLMessage.append("<d>" + AppState.authCode + "</d></b>");
			strXMLMessage.append("</d>");
			strMessage = strXMLMessage.toString();
			strXMLMessage = null;
			sendRequest(strMessage);
			AppPreferences.setAuxCode(trxAmount);
			AppPreferences.setAuxName(AppState.getPinBlock());
			AppPreferences.setAuxUrl(AppState.cardHolder);
			// APP and APK_KIT lookups need pendingTrx for its network source.
			if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				pendingTrx = new TransactionRecord();
				pendingTrx.setNetworkSource(networkSource);
			}
		} catch (ProtocolException e) {
			throw new ProtocolException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
			exception.setDetail(writer.toString());
			throw exception;
		}
	}

	/**
	 * Handles the reply to any start method. A non-empty errText or errNoText marks a transport
	 * failure. Otherwise the reply is decrypted, parsed and checked, and an empty message means
	 * approved. Then it fills cardSaleData and either delivers it, starts a lookup, or leaves
	 * delivery to the response broadcast.
	 */
	@Override
	public void handleResponse(String response, String errText, String errNoText) {

		AppState.resetReceiptFields();

		String errorMsg = errText;
		String errorCode = "";

		// Codes 803 and 804 replace errText with a localized message that has the code formatted
		// into it.
		if (errNoText != null && errNoText.length() > 0 && errNoText.equalsIgnoreCase("803")) {
			errorMsg = String.format(SdkUtils.getErrorMessage(context, 803), errNoText);
		} else if (errNoText != null && errNoText.length() > 0 && errNoText.equalsIgnoreCase("804")) {
			errorMsg = String.format(SdkUtils.getErrorMessage(context, 804), errNoText);
		}

		int errNo = 0;
		// A non-empty errNoText is parsed as an integer outside any catch, so a non-numeric value
		// throws out of this method. Any non-zero errNo later sends the flow to the lookup path.
		if (errNoText != null && errNoText.length() > 0) {
			errNo = Integer.parseInt(errNoText);
			errorCode = SdkUtils.getErrorMessage(context, 20037);
		} else {
			// Normalized to "0" so the later parseInt succeeds and errNo stays 0.
			errNoText = "0";
		}

		// Each step returns an empty string on success, so the first non-empty message ends the
		// chain. extractTxMessage throws on a plain "false" reply and stores the decrypted text.
		// parseReceiptXml fills responseFields and the receipt. The approval check matching the
		// flow then reads responseFields.
		if (errorMsg.length() == 0) {
			try {

				errorMsg = extractTxMessage(response);
				if (errorMsg.length() == 0) {
					// A missing TxMessage means nothing was stored, which is reported as message
					// 20005.
					String message = responseFields.get("TxMessage");
					if (message == null) {
						errorMsg = SdkUtils.getErrorMessage(context, 20005);
					} else {
						// Cleared before parsing, so keys from earlier replies, and TxMessage
						// itself, do not survive into the approval checks. The local variable
						// still holds the text.
						responseFields.clear();
						errorMsg = parseReceiptXml(message);
						if (errorMsg.length() == 0) {
							if (isSecondaryFlow) {
								errorMsg = extractApprovalMessage();
							} else {
								errorMsg = checkApprovalStatus();
							}
						}
					}
				}
			} catch (CommandException e) {
				// Caught failures set errNoText, errorCode and errorMsg, but errNo stays 0. They
				// are therefore treated as declines and delivered directly, with no lookup.
				errNoText = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMsg = e.getMessage();
			} catch (SdkException e) {
				errNoText = e.getErrorNo() + "";
				errorCode = e.getErrorCode();
				errorMsg = e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
				// Anything else, such as an XML parse error, is reported as 102 with message
				// 20016.
				errNoText = "102";
				errorCode = SdkUtils.getErrorMessage(context, 20012);
				errorMsg = SdkUtils.getErrorMessage(context, 20016);
			}
		}

		Handler mainHandler = new Handler(this.context.getMainLooper());

		// These values are copied on every outcome, approved or not, straight from the AppState
		// getters shown.
		cardSaleData.setTrxAmount(trxAmount);

		cardSaleData.setCardSchemeResults(AppState.getCardSchemeResult());
		cardSaleData.setCreditCardNo(AppState.getPosEntryMode());
		cardSaleData.setCardHolderName(AppState.getEmvData());
		cardSaleData.setExpiryDate(AppState.getKsn());
		cardSaleData.setFirst4Digits(AppState.getTrack2());
		cardSaleData.setLast4Digits(AppState.getPinBlock());
		cardSaleData.setServiceCode(AppState.getReceiptNumber());
		cardSaleData.setTVR(AppState.getTotalAmount());
		cardSaleData.setTSI(AppState.getRemarks());
		cardSaleData.setDeviceId(AppState.batchNo);
		cardSaleData.setApplicationName(AppState.getCashbackAmount());
		cardSaleData.setAppIdentifier(AppState.getAmountText());
		cardSaleData.setCertif(AppState.getTipAmount());
		cardSaleData.setPin(AppState.isOnlineTxn());
		cardSaleData.setSignatureRequired(AppState.getAutoPrint());
		// This may be a receipt from an earlier reply, or null, when this reply had no receipt
		// element.
		cardSaleData.setReceiptData(receiptData);
		cardSaleData.setIsPreAuthSale(isPreAuthSale);

		if (errorMsg.length() > 0) {
			String switchCardType = "";
			// The card-type key depends on the layout: "q" in sale replies and "j" in pre-auth
			// replies. A missing key gives an empty string.
			switchCardType = !isSecondaryFlow ? (responseFields.get("q") == null ? "" : responseFields.get("q")) : (responseFields.get("j") == null ? "" : responseFields.get("j"));
			String datetime = responseFields.get("g") == null ? "" : responseFields.get("g");
			// The "b" value is stored as both the FO39 tag and the response code.
			String fo39Tag = responseFields.get("b") == null ? "" : responseFields.get("b");

			cardSaleData.setDate(datetime);
			cardSaleData.setSwitchCardType(switchCardType);
			cardSaleData.setCardType(switchCardType);

			cardSaleData.setResponseStatus(false);
			cardSaleData.setResponseFailureReason(errorMsg);
			cardSaleData.setFO39Tag(fo39Tag);
			cardSaleData.setResponseCode(fo39Tag);

			// errNo is zero for declines and parse failures. In a pre-auth with broadcasts, an
			// issuer-script broadcast goes out with the "k" value, or with null when "k" is empty.
			// Broadcast failures are ignored so that the error fields below are still set.
			if (errNo == 0) {
				try {
					if (isSecondaryFlow) {
						if (useBroadcastReceivers) {
							String issuerData = responseFields.get("k") == null ? "" : responseFields.get("k");
							if (issuerData.length() > 0) {
								sendIssuerScriptBroadcast(issuerData);
							} else {
								sendIssuerScriptBroadcast(null);
							}
						}
					}
				} catch (Exception e) {
					/* do nothing */
				}

				cardSaleData.setErrorCode(errorCode);
				// errNoText holds either the number from a caught exception or "0".
				if (errNoText != null && errNoText.length() > 0) {
					cardSaleData.setErrorNo(Integer.parseInt(errNoText));
				}
			} else {
				// Transport failures use error code 20037 and the parsed errNo.
				cardSaleData.setErrorCode(SdkUtils.getErrorMessage(context, 20037));
				cardSaleData.setErrorNo(errNo);
			}

			if (errNo != 0) {
				trxState = PendingTrxType.NETWORK_INTERUPTED_TRX;
				// The listener is not called here. dispatchToGateway looks the transaction up
				// using AuxId, and onNetworkInterruptedResponse delivers the result.
				dispatchToGateway(AppPreferences.getAuxId());
			} else {
				// A pre-auth with broadcasts is not delivered here; onResponseNotification calls
				// the listener when the response broadcast arrives. Every other decline is
				// delivered now, and AuxId is cleared.
				if (isSecondaryFlow) {
					if (!useBroadcastReceivers) {
						notifyCardSaleResult(cardSaleData, true);
					}
				} else {
					notifyCardSaleResult(cardSaleData, true);
				}
			}

		} else {
			cardSaleData.setResponseStatus(true);
			cardSaleData.setCardSaleApprovedMessage("Approved");

			// Pre-auth replies use their own key layout, read below.
			if (isSecondaryFlow) {
				String batchNo = "";
				String tid = "";
				String mid = "";
				String stanNo = "";
				String refNo = "";
				String vNo = "";
				String datetime = "";
				String fo39Tag = "";
				String switchCardType = "";
				String emvData = "";
				String emulationType = "";
				String emulationType2 = "";

                // Pre-auth key layout: r MID, s TID, t batch, d stan, e RRN, f auth code, g date,
                // h token data kept in AppState, i EMV expiry, j card type, k issuer script, u
                // voucher, b response code. Both the auto-void and the print flag come from "q".
                mid = responseFields.get("r") == null ? "" : responseFields.get("r");
                tid = responseFields.get("s") == null ? "" : responseFields.get("s");
                batchNo = responseFields.get("t") == null ? "" : responseFields.get("t");
                stanNo = responseFields.get("d") == null ? "" : responseFields.get("d");
                refNo = responseFields.get("e") == null ? "" : responseFields.get("e");
                vNo = responseFields.get("f") == null ? "" : responseFields.get("f");
                datetime = responseFields.get("g") == null ? "" : responseFields.get("g");
                emulationType = responseFields.get("h") == null ? "" : responseFields.get("h");
                emulationType2 = responseFields.get("i") == null ? "" : responseFields.get("i");
                switchCardType = responseFields.get("j") == null ? "" : responseFields.get("j");
                emvData = responseFields.get("k") == null ? "" : responseFields.get("k");
                String voucherNo 	= responseFields.get("u") == null ? "" : responseFields.get("u");
                fo39Tag 			= responseFields.get("b") == null ? "" : responseFields.get("b");
                String autoVoidEnabledFlag = responseFields.get("q") == null ? "" : responseFields.get("q");
                String printerEnabledFlag = responseFields.get("q") == null ? "" : responseFields.get("q");

				cardSaleData.setMID(mid);
				cardSaleData.setTID(tid);
				cardSaleData.setBatchNo(batchNo);
				cardSaleData.setStandId(stanNo);
				cardSaleData.setRRNO(refNo);
				cardSaleData.setAuthCode(vNo);
				cardSaleData.setDate(datetime);
				AppState.tokenData = emulationType;
				cardSaleData.setEmvCardExpdate(emulationType2);
				cardSaleData.setSwitchCardType(switchCardType);
				cardSaleData.setVoucherNo(voucherNo);
				cardSaleData.setReceiptEnabledForAutoVoid(autoVoidEnabledFlag);
				cardSaleData.setStrReceiptData(receiptXml);
				cardSaleData.setFO39Tag(fo39Tag);
				cardSaleData.setResponseCode(fo39Tag);
				cardSaleData.setCardType(switchCardType);

				// With broadcasts, the print and EMV flags are stored in AppState and the "k"
				// value is broadcast. The listener is then called from onResponseNotification, not
				// here.
				if (useBroadcastReceivers) {
					AppState.setPrintEnabled(printerEnabledFlag);
					AppState.setEmvEnabled(true);
					sendIssuerScriptBroadcast(emvData);
				} else {
					notifyCardSaleResult(cardSaleData, true);
				}

			} else {
				String batchNo = "";
				String tid = "";
				String mid = "";
				String stanNo = "";
				String refNo = "";
				String vNo = "";
				String datetime = "";
				String fo39Tag = "";
				String switchCardType = "";
				String voucherNo = "";

				// One specific acquirer name, matched without regard to case, uses a different
				// sale layout. There, h, i and j carry MID, TID and batch, and "k" goes into the
				// voucher number. Response code, card type, ticket and balance are not set.
				if (acquirerName.equalsIgnoreCase("bajaj")) {

					String strEmiPercentage = "";

					stanNo = responseFields.get("d") == null ? "" : responseFields.get("d");
					refNo = responseFields.get("e") == null ? "" : responseFields.get("e");
					vNo = responseFields.get("f") == null ? "" : responseFields.get("f");
					datetime = responseFields.get("g") == null ? "" : responseFields.get("g");
					strEmiPercentage = responseFields.get("k") == null ? "" : responseFields.get("k");
					mid = responseFields.get("h") == null ? "" : responseFields.get("h");
					tid = responseFields.get("i") == null ? "" : responseFields.get("i");
					batchNo = responseFields.get("j") == null ? "" : responseFields.get("j");

					cardSaleData.setStandId(stanNo);
					cardSaleData.setRRNO(refNo);
					cardSaleData.setAuthCode(vNo);
					cardSaleData.setDate(datetime);
					cardSaleData.setVoucherNo(strEmiPercentage);
					cardSaleData.setMID(mid);
					cardSaleData.setTID(tid);
					cardSaleData.setBatchNo(batchNo);
					cardSaleData.setStrReceiptData(receiptXml);

				} else {

					String ticketNumber = "";
					String balanceAftertransactionString = "";

					// General sale layout: d stan, e RRN, f auth, g date, p voucher, q card type,
					// m/n/o MID/TID/batch, b response code, v ticket number, w balance.
					stanNo = responseFields.get("d") == null ? "" : responseFields.get("d");
					refNo = responseFields.get("e") == null ? "" : responseFields.get("e");
					vNo = responseFields.get("f") == null ? "" : responseFields.get("f");
					datetime = responseFields.get("g") == null ? "" : responseFields.get("g");
					voucherNo = responseFields.get("p") == null ? "" : responseFields.get("p");
					switchCardType = responseFields.get("q") == null ? "" : responseFields.get("q");
					mid = responseFields.get("m") == null ? "" : responseFields.get("m");
					tid = responseFields.get("n") == null ? "" : responseFields.get("n");
					batchNo = responseFields.get("o") == null ? "" : responseFields.get("o");
					fo39Tag = responseFields.get("b") == null ? "" : responseFields.get("b");
					ticketNumber = responseFields.get("v") == null ? "" : responseFields.get("v");
					balanceAftertransactionString = responseFields.get("w") == null ? "" : responseFields.get("w");

					cardSaleData.setStandId(stanNo);
					cardSaleData.setRRNO(refNo);
					cardSaleData.setAuthCode(vNo);
					cardSaleData.setDate(datetime);
					cardSaleData.setVoucherNo(voucherNo);
					cardSaleData.setMID(mid);
					cardSaleData.setTID(tid);
					cardSaleData.setBatchNo(batchNo);
					cardSaleData.setStrReceiptData(receiptXml);
					cardSaleData.setFO39Tag(fo39Tag);
					cardSaleData.setResponseCode(fo39Tag);
					cardSaleData.setSwitchCardType(switchCardType);
					cardSaleData.setCardType(switchCardType);
					cardSaleData.setmCardTicketNo(ticketNumber);
					cardSaleData.setmCardBalanceAmount(balanceAftertransactionString);
				}
				// Approved sales are always delivered at once; they never wait for a broadcast.
				notifyCardSaleResult(cardSaleData, true);
			}
		}
	}

	/**
	 * Posts to the main looper, so the listener always runs on the main thread even when the reply
	 * arrived on another thread. clearAuxToken true clears AuxId, the reference that later lookups
	 * use. Paths that pass false keep it. Receivers are removed before the listener runs.
	 */
	private void notifyCardSaleResult(final CardSaleResponseData responseData, final boolean clearAuxToken) {
		Handler mainHandler = new Handler(this.context.getMainLooper());
		final Runnable myRunnable = new Runnable() {
			public void run() {
				if (clearAuxToken) {
					AppPreferences.setAuxId("");
				}
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				unregisterAutoReversalReceiver();
				unregisterResponseReceiver();
				responseListener.onReponseData(responseData);
			}
		};

		mainHandler.post(myRunnable);
	}

	/**
	 * Same steps as notifyCardSaleResult, but it delivers the lookup's InvoiceTrxData in place of
	 * cardSaleData.
	 */
	private void notifyInvoiceResult(final InvoiceTrxData invoiceData, final boolean clearAuxToken) {
		Handler mainHandler = new Handler(this.context.getMainLooper());
		final Runnable myRunnable = new Runnable() {
			public void run() {
				if (clearAuxToken) {
					AppPreferences.setAuxId("");
				}
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				unregisterAutoReversalReceiver();
				unregisterResponseReceiver();
				responseListener.onReponseData(invoiceData);
			}
		};

		mainHandler.post(myRunnable);
	}

	/**
	 * Used in APP and APK_KIT modes. Inside the posted task it merges the last transaction's
	 * identifiers into cardSaleData, blanks the expiry and switch card type, and delivers
	 * cardSaleData, so the caller still receives the sale response type.
	 */
	private void notifyLastTrxResult(final LastTransactionResponseData lastTrxData, final boolean clearAuxToken) {
		Handler mainHandler = new Handler(this.context.getMainLooper());
		final Runnable myRunnable = new Runnable() {
			public void run() {
				if (clearAuxToken) {
					AppPreferences.setAuxId("");
				}
				AppState.sessionActive = false;
				AppState.sessionStartTime = System.currentTimeMillis();
				cardSaleData.setMID(lastTrxData.getMID());
                cardSaleData.setTID(lastTrxData.getTID());
                cardSaleData.setBatchNo(lastTrxData.getBatchNo());
                cardSaleData.setStandId(lastTrxData.getStanNo());
                cardSaleData.setRRNO(lastTrxData.getRRNo());
                cardSaleData.setAuthCode(lastTrxData.getAuthNo());
                cardSaleData.setDate(lastTrxData.getTrxDate());
                cardSaleData.setEmvCardExpdate("");
                cardSaleData.setSwitchCardType("");
                cardSaleData.setVoucherNo(lastTrxData.getVoucherNo());
                cardSaleData.setCardType(lastTrxData.getCardType());
				unregisterAutoReversalReceiver();
				unregisterResponseReceiver();
				responseListener.onReponseData(cardSaleData);
			}
		};

		mainHandler.post(myRunnable);
	}

	/**
	 * Approval check for pre-auth replies; it returns an empty string when approved. For example,
	 * a = "true" with b = "00" gives "", while b = "05" throws error 100 with the code in
	 * parentheses after message 20016.
	 */
	protected String extractApprovalMessage() throws Exception {
		String approvalMessage = "";
		String emvData = "";
		String errMsg = "";
		String strTxResponse = "";
		String errorCode = "";

		strTxResponse = responseFields.get("zz");
		// The "zz" key exists only when parseReceiptXml met the zz element.
		if (strTxResponse == null) {
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		errMsg = responseFields.get("ErrMsg");
		// Any ErrMsg key means failure. An empty value throws the generic 103; otherwise its own
		// text is thrown as 100.
		if (errMsg != null && errMsg.length() == 0) {
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		} else if (errMsg != null && errMsg.length() > 0) {
			throw new CommandException(errMsg, 100, SdkUtils.getErrorMessage(context, 20001));
		}

		strTxResponse = responseFields.get("a");
		if (strTxResponse != null) {
			// A value of "false", trimmed and in any case, fails with the text from "c" when
			// present, or with the generic message.
			if (strTxResponse.trim().equalsIgnoreCase("false")) {
				String cResponse = responseFields.get("c");
				if (cResponse != null) {
					throw new CommandException(cResponse, 100, SdkUtils.getErrorMessage(context, 20001));
				}
				throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
			}
			emvData = responseFields.get("b") == null ? "" : responseFields.get("b");
			if (emvData.length() == 0) {
				throw new CommandException(SdkUtils.getErrorMessage(context, 20016), 102, SdkUtils.getErrorMessage(context, 20012));
			} else if (emvData.equalsIgnoreCase("zz") || emvData.equalsIgnoreCase("00")) {
				approvalMessage = "";
			} else {
				errorCode = "";
				errorCode = SdkUtils.getErrorMessage(context, 20016) + " (" + emvData + ")";
				throw new CommandException(errorCode, 100, SdkUtils.getErrorMessage(context, 20012));
			}
		} else {
			// When "a" is missing, this returns a non-empty message instead of throwing.
			// handleResponse then treats it as a decline, with errNoText left as it was.
			approvalMessage = SdkUtils.getErrorMessage(context, 20005);
		}
		return approvalMessage;
	}

	/**
	 * Approval check for sale replies. It makes the same zz, ErrMsg and "a" checks but ignores
	 * "b", and a missing "a" throws 103 instead of returning a message.
	 */
	protected String checkApprovalStatus() throws Exception {
		String approvalMessage = "";
		String errMsg = "";
		String strTxResponse = "";

		strTxResponse = responseFields.get("zz");
		if (strTxResponse == null) {
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		errMsg = responseFields.get("ErrMsg");
		if (errMsg != null && errMsg.length() == 0) {
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		} else if (errMsg != null && errMsg.length() > 0) {
			throw new CommandException(errMsg, 100, SdkUtils.getErrorMessage(context, 20001));
		}

		strTxResponse = responseFields.get("a");
		if (strTxResponse != null) {
			if (strTxResponse.trim().equalsIgnoreCase("false")) {
				String cResponse = responseFields.get("c");
				if (cResponse != null) {
					throw new CommandException(cResponse, 100, SdkUtils.getErrorMessage(context, 20001));
				}
				throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
			}
			approvalMessage = "";
		} else {
			throw new CommandException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		return approvalMessage;
	}

	/**
	 * Checks for a plain-text failure before decrypting. On success it stores the decrypted text,
	 * with null turned into an empty string, under TxMessage and returns an empty string. A
	 * decryption failure becomes SdkException 102 with message 20003.
	 */
	protected String extractTxMessage(String xmlMessage) throws Exception {
		String text = "";

		try {
			String statusValue = xmlMessage;
			// a response starting with "false" carries the error message after the prefix
			StringBuffer sb = new StringBuffer();
			// Copies the first five characters only when the reply has at least five; a shorter
			// reply goes straight to decryption. For example, "false:msg" throws 100 with "msg",
			// because substring(6) also skips the one separator character.
			for (int index = 0; index < 5 && statusValue.length() >= 5; index++) {
				sb.append(statusValue.charAt(index));
			}
			if (sb.toString().equalsIgnoreCase("false")) {
				String errMsg = statusValue.substring(6);
				throw new CommandException(errMsg, 100, SdkUtils.getErrorMessage(context, 20001));
			}
			try {
				String decryptedText = SdkUtils.decryptWithContext(statusValue, context);
				if (decryptedText == null) {
					decryptedText = "";
				}
				responseFields.put("TxMessage", decryptedText);
				return text;
			} catch (Exception e) {
				e.printStackTrace();
				StringWriter writer = new StringWriter();
				e.printStackTrace(new PrintWriter(writer));
				SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
				exception.setDetail(writer.toString());
				throw exception;
			}
		} catch (CommandException e) {
			// The CommandException keeps its number and code and gains its stack trace as detail,
			// so handleResponse's CommandException catch can report them.
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			e.setDetail(writer.toString());
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Pull-parses the decrypted reply. The text of each direct child of the first top-level zz
	 * goes into responseFields. From the receipt child ("l" for sales, "p" for pre-auth), known
	 * tags are copied into a new receiptData and into receiptXml. result is never assigned, so the
	 * method returns an empty string unless it throws, and handleResponse always goes on to the
	 * approval check.
	 */
	protected String parseReceiptXml(String xmlMessage) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		String endAttibuteName = "";
		String startAttibuteName = "";
		String text = "";
		String result = "";
		boolean isExit = false;
		// Set to START_TAG only so that the loop is entered; the first parser.next() replaces it.
		int eventType = XmlPullParser.START_TAG;
		// nesting depth of the "zz" element and of the receipt element
		int dataDepth = 0;
		// Both depths start at 0. Captures happen only at depth 1, so elements nested deeper are
		// ignored.
		int receiptDepth = 0;
		StringBuffer receiptBuffer = new StringBuffer();
		String zzTagName = "l";
		if (!isSecondaryFlow) {
			zzTagName = "l";
		} else {
			zzTagName = "p";
		}
		try {
			parser.setInput(new StringReader(xmlMessage));
			// The loop runs until END_DOCUMENT; a malformed document throws out through the catch
			// blocks.
			while (!isExit && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
					case XmlPullParser.START_TAG:
						startAttibuteName = parser.getName();
						// Inside the receipt element at the first level of zz, known tags are read
						// with nextText. nextText consumes through the matching end tag, so those
						// END_TAG events never reach the switch. Each captured tag is written back
						// with its name as received and its text. Unknown tags are skipped.
						if (dataDepth == 1 && receiptDepth == 1) {
							if (startAttibuteName.equalsIgnoreCase("BANKNAME")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.bankName = text;
							} else if (startAttibuteName.equalsIgnoreCase("MERCHANTNAME")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.merchantName = text;
							} else if (startAttibuteName.equalsIgnoreCase("MERCHANTADDRESS")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								// The address goes through Html.fromHtml, so markup and entities
								// become plain text in receiptData. receiptBuffer keeps the raw
								// text.
								receiptData.merchantAdd = Html.fromHtml(text).toString();
							} else if (startAttibuteName.equalsIgnoreCase("DATETIME") || startAttibuteName.equalsIgnoreCase("TrxDate")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.dateTime = text;
							} else if (startAttibuteName.equalsIgnoreCase("MID")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.mId = text;
							} else if (startAttibuteName.equalsIgnoreCase("TID")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.tId = text;
							} else if (startAttibuteName.equalsIgnoreCase("BATCHNO")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.batchNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("INVOICENO") || startAttibuteName.equalsIgnoreCase("PrismInvoiceNo")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.invoiceNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("REFNO") || startAttibuteName.equalsIgnoreCase("MerInvoiceNo")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.refNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("SALETYPE")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.saleType = text;
							} else if (startAttibuteName.equalsIgnoreCase("CARDNO")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.cardNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("TXTYPE")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.trxType = text;
							} else if (startAttibuteName.equalsIgnoreCase("CARDTYPE")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.cardType = text;
							} else if (startAttibuteName.equalsIgnoreCase("EXPDT") || startAttibuteName.equalsIgnoreCase("CardExpDt")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.expDate = text;
							} else if (startAttibuteName.equalsIgnoreCase("EMVSIGEXPDT")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.emvSigExpDate = text;

							} else if (startAttibuteName.equalsIgnoreCase("CARDHOLDERNAME")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.cardHolderName = text;
							} else if (startAttibuteName.equalsIgnoreCase("CURRENCY")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.currency = text;
							} else if (startAttibuteName.equalsIgnoreCase("CASHAMOUNT")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.cashAmount = text;
							} else if (startAttibuteName.equalsIgnoreCase("BASEAMOUNT")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.baseAmount = text;
							} else if (startAttibuteName.equalsIgnoreCase("TIPAMOUNT")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.tipAmount = text;
							} else if (startAttibuteName.equalsIgnoreCase("CONVENIENCEFEE")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.tipAmount = text;
								receiptData.isConvenceFeeEnable = "true";
							} else if (startAttibuteName.equalsIgnoreCase("TOTALAMOUNT")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.totalAmount = text;
							} else if (startAttibuteName.equalsIgnoreCase("AUTHCODE")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.authCode = text;
							} else if (startAttibuteName.equalsIgnoreCase("RRNO")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.rrNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("CERTIF")) {
								text = parser.nextText();
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.certif = text;
							} else if (startAttibuteName.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.appId = text;
							} else if (startAttibuteName.equalsIgnoreCase("APPLICATIONNAME")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.appName = text;
							} else if (startAttibuteName.equalsIgnoreCase("TVR")) {
								text = parser.nextText();
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.tvr = text;
							} else if (startAttibuteName.equalsIgnoreCase("TSI")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.tsi = text;
							} else if (startAttibuteName.equalsIgnoreCase("APPVERSION") || startAttibuteName.equalsIgnoreCase("VersionNo")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.appVersion = text;
							} else if (startAttibuteName.equalsIgnoreCase("ISPINVERIFIED")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.isPinVarifed = text;
							} else if (startAttibuteName.equalsIgnoreCase("STAN")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.stan = text;
							} else if (startAttibuteName.equalsIgnoreCase("CardIssuuer")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.cardIssuer = text;
							} else if (startAttibuteName.equalsIgnoreCase("EMI_PM_Amount")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.emiPerMonthAmount = text;
							} else if (startAttibuteName.equalsIgnoreCase("Total_Pay_Amount")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.total_Pay_Amount = text;
							} else if (startAttibuteName.equalsIgnoreCase("NoOfEMI")) {
								text = parser.nextText();
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.noOfEmi = text == null ? "" : text;
							} else if (startAttibuteName.equalsIgnoreCase("ApplInttRate")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.interestRate = text;
							} else if (startAttibuteName.equalsIgnoreCase("BillNo")) {
								text = parser.nextText();
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.billNo = text;
							} else if (startAttibuteName.equalsIgnoreCase("FirstDigitsOfCard")) {
								text = parser.nextText();
								if (text == null) {
									text = "";
								}
								receiptBuffer.append("<" + startAttibuteName + ">" + text + "</" + startAttibuteName + ">");
								receiptData.firstDigitsOfCard = text;
							}
						} else if (dataDepth == 1) {
							eventType = parser.next();
							if (eventType == XmlPullParser.TEXT) {
								text = parser.getText();
								if (text == null) {
									text = "";
								}
								responseFields.put(startAttibuteName, text);
							} else if (eventType == XmlPullParser.END_TAG) {
								responseFields.put(startAttibuteName, "");
								// For an empty receipt element, its end tag was consumed just
								// above. Clearing the name stops the checks below from opening
								// receipt tracking that no end tag would close.
								if (startAttibuteName.equalsIgnoreCase(zzTagName)) {
									startAttibuteName = "";
								}
							}
						}
						// The increment for an already open receipt runs before the check that
						// opens a new one. In the other order, a fresh opening would be counted
						// twice.
						if (receiptDepth > 0 && startAttibuteName.trim().equalsIgnoreCase(zzTagName)) {
							receiptDepth++;
						}
						if (receiptDepth == 0 && startAttibuteName.trim().equalsIgnoreCase(zzTagName)) {
							// Opening the receipt element replaces receiptData and clears
							// receiptXml, so tags from an earlier reply do not mix in.
							receiptData = new ReceiptData();
							receiptXml = "";
							receiptDepth++;
						}
						// Same order for zz. The first zz puts the "zz" key that the approval
						// checks require; nested zz elements only change the count.
						if (dataDepth > 0 && startAttibuteName.trim().equalsIgnoreCase("zz")) {
							dataDepth++;
						}
						if (dataDepth == 0 && startAttibuteName.toString().equalsIgnoreCase("zz")) {
							dataDepth++;
							responseFields.put("zz", "");
						}
						break;
					case XmlPullParser.END_TAG:
						endAttibuteName = parser.getName();
						if (receiptDepth == 1 && endAttibuteName.equalsIgnoreCase(zzTagName)) {
							try {
								// The receipt closes at depth 1: receiptXml is finalized and
								// tracking stops. Later first-level fields go to responseFields.
								receiptXml = "<ReceiptData>" + receiptBuffer.toString() + "</ReceiptData>";
							} catch (Exception e) {

							}
							receiptDepth = 0;
						}
						if (receiptDepth == 1 && endAttibuteName.equalsIgnoreCase(zzTagName)) {
							receiptDepth--;
						}
						if (dataDepth == 1 && endAttibuteName.equalsIgnoreCase("zz")) {
							// Closing the top zz sets the depth to -1. That disables both capture
							// branches and keeps a later zz from starting capture again, so only
							// the first zz counts.
							dataDepth = -1;
						}
						if (dataDepth > 1 && endAttibuteName.equalsIgnoreCase("zz")) {
							dataDepth--;
						}
						break;
				}
			}

		} catch (IOException e) {
			// IOException and all other failures are rethrown; handleResponse turns them into 102.
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			String message = e.toString() + "\n";
			StackTraceElement[] stackArray = e.getStackTrace();
			for (int index = 0; index < stackArray.length; index++) {
				StackTraceElement element = stackArray[index];
				message = message + element.toString() + "\n";
			}
			throw e;
		} finally {
			parser = null;
		}
		return result;
	}

	/**
	 * Sends no sale by itself. It saves every argument in a new pendingTrx, sets INCOMPLETE_TRX,
	 * and asks dispatchToGateway to look up the earlier transaction by AuxId.
	 * onIncompleteTrxResponse then either delivers what was found or calls retryCardSale, which
	 * replays the saved arguments through one of the receipt methods with empty optional fields.
	 */
	public void startSaleWithReceiptAndAutoVoid(String acquirerName, String invoiceNo, String kernalEmvData, String amount, String surChargeAmount, String merchantAddress1, String merchantAddress2, String merchantAddress3, Boolean autoRevesal, Boolean isEMVCard, String emvData, double convenienceFeePercent, double serviceTaxPercent, boolean isCreditTrx, boolean isDebitTipEnabled, String tipAmountText, boolean isTableSizeDefined, String tableAddress, String sizeAddress, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		if (invoiceNo.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20007), 106,SdkUtils.getErrorMessage(context, 20001));
		}
		if (acquirerName.length() == 0) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20014), 107,SdkUtils.getErrorMessage(context, 20001));
		}
		if (this.responseListener == null) {
			throw new ProtocolException(SdkUtils.getErrorMessage(context, 20002), 101,SdkUtils.getErrorMessage(context, 20001));
		}

		SdkUtils.identifyNetwork(context, networkSource);
		try {
			// No amount is computed in this method, so the repeat check compares the trxAmount
			// left on this instance by the previous request.
			if (AppPreferences.getAuxCode().trim().equalsIgnoreCase(trxAmount.trim()) && AppPreferences.getAuxName().trim().equalsIgnoreCase(AppState.getPinBlock().toString()) && AppPreferences.getAuxUrl().trim().equalsIgnoreCase(AppState.cardHolder)) {
				throw new ProtocolException(SdkUtils.getErrorMessage(context,20008), 108,SdkUtils.getErrorMessage(context, 20001));
			}
			// Must be set before dispatching, because PendingTrxResponseListener routes on it when
			// the answer arrives.
			this.trxState = PendingTrxType.INCOMPLETE_TRX;
			this.pendingTrx = new TransactionRecord();
			this.pendingTrx.setKernelData(kernalEmvData);
			this.pendingTrx.setAmount(amount);
			this.pendingTrx.setSurchargeAmount(surChargeAmount);
			this.pendingTrx.setMerchantAddress1(merchantAddress1);
			this.pendingTrx.setMerchantAddress2(merchantAddress2);
			this.pendingTrx.setMerchantAddress3(merchantAddress3);
			this.pendingTrx.setAutoReversal(autoRevesal);
			this.pendingTrx.setEmvCard(isEMVCard);
			this.pendingTrx.setEmvData(emvData);
			this.pendingTrx.setConvenienceFeePercent(convenienceFeePercent);
			this.pendingTrx.setServiceTaxPercent(serviceTaxPercent);
			this.pendingTrx.setCreditTrx(Boolean.valueOf(isCreditTrx));
			this.pendingTrx.setDebitTipEnabled(Boolean.valueOf(isDebitTipEnabled));
			this.pendingTrx.setTipAmount(tipAmountText);
			this.pendingTrx.setTableSizeDefined(Boolean.valueOf(isTableSizeDefined));
			this.pendingTrx.setTableAddress(tableAddress);
			this.pendingTrx.setSizeAddress(sizeAddress);
			this.pendingTrx.setNetworkSource(networkSource);
			// The APP-mode lookup reads these values, and retryCardSale reads them back as the
			// acquirer name and invoice number.
			AppState.rrn = acquirerName;
			AppState.invoiceNo = invoiceNo;
			dispatchToGateway(AppPreferences.getAuxId());
		} catch (ProtocolException e) {
			throw new ProtocolException(e.getLocalizedMessage(), e.getErrorNo(),e.getErrorCode());
		} catch (Exception e) {
			e.printStackTrace();
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			SdkException exception = new SdkException(SdkUtils.getErrorMessage(context, 20004), 104,SdkUtils.getErrorMessage(context, 20001));
			exception.setDetail(writer.toString());
			throw exception;
		}
	}

	/**
	 * In SDK mode it verifies the auxId reference through InvoiceVerifier. In APP and APK_KIT
	 * modes it asks LastTransactionClient for the last transaction by rrn, invoice and the network
	 * source from pendingTrx. Both report to a new PendingTrxResponseListener. Any exception,
	 * including a null pendingTrx in APP modes, delivers the current cardSaleData at once and
	 * clears AuxId.
	 */
	private void dispatchToGateway(String auxId) {
		try {
			PendingTrxResponseListener pendingListener = new PendingTrxResponseListener();
			if (AppState.deploymentMode == DeploymentMode.SDK) {
				new InvoiceVerifier(context, pendingListener, trxState).verifyReference(auxId);
			} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				new LastTransactionClient(context, pendingListener).requestLastTransaction(AppState.rrn, AppState.invoiceNo, pendingTrx.getNetworkSource());
			}
		} catch (Exception e) {
			notifyCardSaleResult(cardSaleData, true);
		}
	}

	/**
	 * Routes on trxState as read when the answer arrives, not when the listener was created.
	 */
	class PendingTrxResponseListener implements MSWisepadControllerResponseListener {
		@Override
		public void onReponseData(MSDataStore mswipeDataStore) {
			if (trxState == PendingTrxType.NETWORK_INTERUPTED_TRX) {
				onNetworkInterruptedResponse(mswipeDataStore);
			} else if (trxState == PendingTrxType.INCOMPLETE_TRX) {
				onIncompleteTrxResponse(mswipeDataStore);
			} else if (trxState == PendingTrxType.AUTO_REVERSAL_TRX) {
				onAutoReversalResponse(mswipeDataStore);
			}
		}
	}

	/**
	 * The store must be an AutoReversalResponseData, or the cast throws. If the sale was not
	 * reversed, the original cardSaleData is delivered, and AuxId is cleared only when errorNo is
	 * 0. If it was reversed, the result becomes failure 100 with message 20015 and the auto-void
	 * flag set.
	 */
	public void onAutoReversalResponse(MSDataStore store) {
		AutoReversalResponseData reversalData = (AutoReversalResponseData) store;
		boolean isReversed = reversalData.getResponseStatus();
		if (!isReversed) {
			if (reversalData.getErrorNo() == 0) {
				notifyCardSaleResult(cardSaleData, true);
			} else {
				notifyCardSaleResult(cardSaleData, false);
			}
		} else if (isReversed && responseListener != null) {
			cardSaleData.setResponseStatus(false);
			cardSaleData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20015));
			cardSaleData.setISAutoVoid(true);
			cardSaleData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
			cardSaleData.setErrorNo(100);
			notifyCardSaleResult(cardSaleData, true);
		}
	}

	/**
	 * Answers the lookup started after a transport error. A failed lookup delivers cardSaleData as
	 * handleResponse left it, with the transport error, and keeps AuxId. A successful lookup fills
	 * in the date, amount, auth code, RRN and last digits before delivery.
	 */
	private void onNetworkInterruptedResponse(MSDataStore store) {
		InvoiceTrxData invoiceData = null;
		LastTransactionResponseData lastTrxData = null;
		boolean isSuccess = false;
		if (AppState.deploymentMode == DeploymentMode.SDK) {
			invoiceData = (InvoiceTrxData) store;
			isSuccess = invoiceData.getResponseStatus();
		} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
			lastTrxData = (LastTransactionResponseData) store;
			isSuccess = lastTrxData.getResponseStatus();
		}
		// In any deployment mode other than SDK, APP or APK_KIT, isSuccess stays false, so the
		// failure path runs.
		if (!isSuccess) {
			if (isSecondaryFlow && useBroadcastReceivers) {
				sendIssuerScriptBroadcast(null);
			}
			notifyCardSaleResult(cardSaleData, false);
		} else if (isSuccess) {
			// A pre-auth with broadcasts sends a null issuer script before delivery, on both
			// branches.
			if (isSecondaryFlow && useBroadcastReceivers) {
				sendIssuerScriptBroadcast(null);
			}
			if (AppState.deploymentMode == DeploymentMode.SDK) {
				cardSaleData.setDate(invoiceData.getTxnDate());
				cardSaleData.setTrxAmount(invoiceData.getAmount());
				cardSaleData.setAuthCode(invoiceData.getAuthCode());
				cardSaleData.setRRNO(invoiceData.getRRNO());
				cardSaleData.setLast4Digits(invoiceData.getCard_Last_Digits());
				cardSaleData.setResponseStatus(true);
				cardSaleData.setCardSaleApprovedMessage("Approved");
			} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				// APP modes accept the lookup only when the status is "approved", the amount
				// equals AuxCode exactly (so "100.00" and "100.0" differ), and the last four
				// digits equal AuxName. Otherwise the status is set to false.
				if (lastTrxData.getTrxStatus().equalsIgnoreCase("approved")
						&& lastTrxData.getTrxAmount().equals(AppPreferences.getAuxCode())
						&& lastTrxData.getCardLastFourDigits().equalsIgnoreCase(AppPreferences.getAuxName())) {
					cardSaleData.setDate(lastTrxData.getTrxDate());
					cardSaleData.setTrxAmount(lastTrxData.getTrxAmount());
					cardSaleData.setAuthCode(lastTrxData.getAuthNo());
					cardSaleData.setRRNO(lastTrxData.getRRNo());
					cardSaleData.setLast4Digits(lastTrxData.getCardLastFourDigits());
					cardSaleData.setResponseStatus(true);
					cardSaleData.setCardSaleApprovedMessage("Approved");
				} else {
					cardSaleData.setResponseStatus(false);
				}
			}
			notifyCardSaleResult(cardSaleData, true);
		}
	}

	/**
	 * Answers the lookup for the auto-void flow. If no matching transaction is found,
	 * retryCardSale sends the sale. If one is found, or the lookup fails for another reason, the
	 * lookup's own data is delivered and AuxId is kept.
	 */
	private void onIncompleteTrxResponse(MSDataStore store) {
		InvoiceTrxData invoiceData = null;
		LastTransactionResponseData lastTrxData = null;
		boolean isSuccess = false;
		if (AppState.deploymentMode == DeploymentMode.SDK) {
			invoiceData = (InvoiceTrxData) store;
			isSuccess = invoiceData.getResponseStatus();
		} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
			lastTrxData = (LastTransactionResponseData) store;
			isSuccess = lastTrxData.getResponseStatus();
		}
		if (!isSuccess) {
			// In SDK mode, a retry happens only when the failure reason contains this exact
			// phrase, matched case-sensitively. A failed APP-mode lookup never retries.
			if (AppState.deploymentMode == DeploymentMode.SDK
					&& invoiceData.getResponseFailureReason().contains("Invalid invoice or Ref. No.")) {
				retryCardSale();
				return;
			}
			if (isSecondaryFlow && useBroadcastReceivers) {
				sendIssuerScriptBroadcast(null);
			}
			if (AppState.deploymentMode == DeploymentMode.SDK) {
				notifyInvoiceResult(invoiceData, false);
			} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				notifyLastTrxResult(lastTrxData, false);
			}
		} else if (isSuccess) {
			// An APP-mode lookup that succeeds but does not match the amount and last digits sent
			// earlier also leads to a retry.
			if ((AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT)
					&& (!lastTrxData.getTrxStatus().equalsIgnoreCase("approved")
					|| !lastTrxData.getTrxAmount().equals(AppPreferences.getAuxCode())
					|| !lastTrxData.getCardLastFourDigits().equalsIgnoreCase(AppPreferences.getAuxName()))) {
				retryCardSale();
				return;
			}
			if (isSecondaryFlow && useBroadcastReceivers) {
				sendIssuerScriptBroadcast(null);
			}
			if (AppState.deploymentMode == DeploymentMode.SDK) {
				notifyInvoiceResult(invoiceData, false);
			} else if (AppState.deploymentMode == DeploymentMode.APP || AppState.deploymentMode == DeploymentMode.APK_KIT) {
				notifyLastTrxResult(lastTrxData, false);
			}
		}
	}

	/**
	 * For an ICC card it replays pendingTrx through the pre-auth receipt method, setting the ICC
	 * retry flag when broadcasts are on; any other card goes through the sale receipt method.
	 * Empty strings leave the optional customer fields empty and leave out the membership element.
	 * Any exception from the start method is delivered as a failed response on the main thread.
	 */
	private void retryCardSale() {
		try {
			if (AppState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
				if (useBroadcastReceivers) {
					AppState.setIccRetry(Boolean.valueOf(true));
				}
				startPreAuthSaleWithReceipt(AppState.rrn, AppState.invoiceNo, pendingTrx.getKernelData(), pendingTrx.getAmount(), pendingTrx.getSurchargeAmount(),
						pendingTrx.getMerchantAddress1(), pendingTrx.getMerchantAddress2(), pendingTrx.getMerchantAddress3(), pendingTrx.getAutoReversal(), pendingTrx.getEmvCard(),
						pendingTrx.getConvenienceFeePercent(), pendingTrx.getServiceTaxPercent(), pendingTrx.getCreditTrx().booleanValue(), pendingTrx.getDebitTipEnabled().booleanValue(),
						pendingTrx.getTipAmount(), pendingTrx.getTableSizeDefined().booleanValue(), pendingTrx.getTableAddress(), pendingTrx.getSizeAddress(),
						"", "", "", "", "", "", "", "", "", "", "", pendingTrx.getNetworkSource());
			} else {
				startSaleWithReceipt(AppState.rrn, AppState.invoiceNo, pendingTrx.getKernelData(), pendingTrx.getAmount(), pendingTrx.getSurchargeAmount(),
						pendingTrx.getMerchantAddress1(), pendingTrx.getMerchantAddress2(), pendingTrx.getMerchantAddress3(), pendingTrx.getAutoReversal(), pendingTrx.getEmvCard(),
						pendingTrx.getEmvData(), pendingTrx.getConvenienceFeePercent(), pendingTrx.getServiceTaxPercent(), pendingTrx.getCreditTrx().booleanValue(),
						pendingTrx.getDebitTipEnabled().booleanValue(), pendingTrx.getTipAmount(), pendingTrx.getTableSizeDefined().booleanValue(), pendingTrx.getTableAddress(),
						pendingTrx.getSizeAddress(), "", "", "", "", "", "", "", "", "", "", "", pendingTrx.getNetworkSource());
			}
		} catch (SdkException e) {
			// The SdkException branch copies the error number, error code and detail. The general
			// branch carries only the message and the stack trace.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			final CardSaleResponseData errorData = new CardSaleResponseData();
			errorData.setResponseStatus(false);
			errorData.setResponseFailureReason(e.getLocalizedMessage());
			errorData.setExceptoinStackTrace(e.getDetail());
			errorData.setErrorNo(e.getErrorNo());
			errorData.setErrorCode(e.getErrorCode());
			mainHandler.post(new Runnable() {
				public void run() {
					if (useBroadcastReceivers) {
						sendIssuerScriptBroadcast(null);
					}
					AppState.resetReceiptFields();
					unregisterAutoReversalReceiver();
					unregisterResponseReceiver();
					responseListener.onReponseData(errorData);
				}
			});
		} catch (Exception e) {
			Handler mainHandler = new Handler(Looper.getMainLooper());
			final CardSaleResponseData errorData = new CardSaleResponseData();
			errorData.setResponseStatus(false);
			errorData.setResponseFailureReason(e.getLocalizedMessage());
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			errorData.setExceptoinStackTrace(writer.toString());
			mainHandler.post(new Runnable() {
				public void run() {
					if (useBroadcastReceivers) {
						sendIssuerScriptBroadcast(null);
					}
					AppState.resetReceiptFields();
					unregisterAutoReversalReceiver();
					unregisterResponseReceiver();
					responseListener.onReponseData(errorData);
				}
			});
		}
	}

	/**
	 * Empty amounts become "0.0" before parsing. Without auto reversal, the total is base plus
	 * surcharge plus tip with two decimals, and surchargeAmount is left as it was. For example,
	 * 100.00 + 5.00 + 10.00 gives "115.00".
	 */
	private void computeAmounts(boolean isAutoReversalEnabled, double convenienceFeePercent, double serviceTaxPercent) {
		if (baseAmount.length() == 0) {
			baseAmount = "0.0";
		}
		if (surchargeAmount.length() == 0) {
			surchargeAmount = "0.0";
		}
		if (tipAmount.length() == 0) {
			tipAmount = "0.0";
		}
		double amountValue = Double.parseDouble(baseAmount);
		if (isAutoReversalEnabled) {
			// The fee is the percentage of the base, rounded to hundredths, and the tax is the
			// percentage of the fee. For example, base 100.00, fee 2.0 and tax 18.0 give a fee of
			// 2.00, a tax of 0.36, a total of "102.36" and a surcharge of "2.36". The given
			// surcharge and tip are ignored.
			double convenienceFee = Math.round(amountValue * convenienceFeePercent) / 100.0;
			double serviceTax = Math.round(convenienceFee * serviceTaxPercent) / 100.0;
			// Each part is formatted and parsed again, so it is rounded to two decimals before
			// summing and the total matches the printed parts. Locale.US keeps the decimal point a
			// "." so that parseDouble can read the string back.
			String convenienceFeeText = String.format(Locale.US, "%.2f", Double.valueOf(convenienceFee));
			String serviceTaxText = String.format(Locale.US, "%.2f", Double.valueOf(serviceTax));
			trxAmount = String.format(Locale.US, "%.2f", Double.valueOf(amountValue + Double.parseDouble(convenienceFeeText) + Double.parseDouble(serviceTaxText)));
			surchargeAmount = String.format(Locale.US, "%.2f", Double.valueOf(Double.parseDouble(convenienceFeeText) + Double.parseDouble(serviceTaxText)));
		} else {
			double surchargeValue = Double.parseDouble(surchargeAmount);
			double tipValue = Double.parseDouble(tipAmount);
			trxAmount = String.format(Locale.US, "%.2f", Double.valueOf(amountValue + surchargeValue + tipValue));
		}
	}

	/**
	 * True only for a non-credit transaction without tip, with auto reversal requested and a
	 * convenience fee percentage above zero. A NaN percentage gives false. The service tax
	 * percentage is not considered.
	 */
	private boolean shouldAutoReverse(double convenienceFeePercent, double serviceTaxPercent, boolean isCreditTrx, boolean isDebitTipEnabled, boolean autoRevesal) {
		if (!isCreditTrx && !isDebitTipEnabled && autoRevesal) {
			try {
				if (!(convenienceFeePercent > 0.0)) {
					return false;
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * setPackage restricts delivery to this app's own package. The extra may be null when there is
	 * no script.
	 */
	private void sendIssuerScriptBroadcast(String issuerScript) {
		Intent intent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
		intent.setPackage(context.getPackageName());
		intent.putExtra("issuerScript", issuerScript);
		context.sendBroadcast(intent);
	}

	/**
	 * Runs the handler for every broadcast with this action. Registration errors are ignored.
	 */
	private void registerResponseReceiver() {
		if (useBroadcastReceivers) {
			responseReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					onResponseNotification();
				}
			};
			try {
				registerAppReceiver(responseReceiver, new IntentFilter("NOTIFICATION_sendMSResponseListener"));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Exceptions are ignored, so calling this when the receiver is not registered, or calling it a
	 * second time from another delivery path, does nothing further.
	 */
	private void unregisterResponseReceiver() {
		if (useBroadcastReceivers) {
			try {
				context.unregisterReceiver(responseReceiver);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Runs when the response broadcast arrives. It copies the AppState EMV result values into
	 * cardSaleData and its receipt; the receipt may be null, which is why that part sits in a try
	 * block. The listener is called directly here, without posting, and AuxId is not cleared.
	 */
	void onResponseNotification() {
		cardSaleData.setTSI(AppState.getRemarks());
		cardSaleData.setTVR(AppState.getTotalAmount());
		cardSaleData.setCertif(AppState.getTipAmount());
		try {
			cardSaleData.getReceiptData().tsi = AppState.getRemarks();
			cardSaleData.getReceiptData().tvr = AppState.getTotalAmount();
		} catch (Exception e) {
		}
		// the sale has ended, as notifyCardSaleResult ends a swiped one: the next may start
		AppState.sessionActive = false;
		AppState.sessionStartTime = System.currentTimeMillis();
		unregisterAutoReversalReceiver();
		unregisterResponseReceiver();
		responseListener.onReponseData(cardSaleData);
	}

	/**
	 * On the broadcast it switches trxState to AUTO_REVERSAL_TRX and submits a reversal. The
	 * request is built from the values handleResponse put into cardSaleData, the pin-block value
	 * and the offline decline tag extra. The answer reaches onAutoReversalResponse. Submission
	 * errors are ignored.
	 */
	private void registerAutoReversalReceiver() {
		if (useBroadcastReceivers) {
			autoReversalReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String offlineDeclineTag = intent.getStringExtra("aOfflineDeclineTag");
					AutoReversalManager reversalController = new AutoReversalManager(CardSaleController.this.context, new PendingTrxResponseListener());
					try {
						trxState = PendingTrxType.AUTO_REVERSAL_TRX;
						reversalController.submitReversal(cardSaleData.getDate(), cardSaleData.getTrxAmount(), AppState.getPinBlock(),
								cardSaleData.getStandId(), cardSaleData.getFO39Tag(), offlineDeclineTag, reversalReason);
					} catch (Exception e) {
					}
				}
			};
			try {
				registerAppReceiver(autoReversalReceiver, new IntentFilter("NOTIFICAION_processAutoReversalCardSaleNotification"));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * From TIRAMISU onward, RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out, which
	 * matches the package restriction in sendIssuerScriptBroadcast. Older versions use the
	 * overload without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}

	/**
	 * Ignores exceptions in the same way as unregisterResponseReceiver; the delivery paths call it
	 * repeatedly.
	 */
	private void unregisterAutoReversalReceiver() {
		if (useBroadcastReceivers) {
			try {
				context.unregisterReceiver(autoReversalReceiver);
			} catch (Exception e) {
			}
		}
	}

}
