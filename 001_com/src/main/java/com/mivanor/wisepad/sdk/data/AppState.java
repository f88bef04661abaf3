/*
 * Holds process-wide SDK state in static fields. These cover the preferences handle that
 * AppPreferences reads, fixed modes that steer URL selection, and the card, amount and result
 * values of the transaction in progress, which resetTransactionState and resetReceiptFields clear.
 * A lazily created singleton holds the Context and the fonts. init must run on it before any
 * preference access, and loadFonts only after init. Because the transaction fields are static,
 * every caller shares one current transaction.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

public class AppState {
    /**
     * Created by the first getInstance call and returned by every later call.
     */
    private static AppState instance = null;
    public Context context;
    /**
     * Static, yet assigned only through the instance method init. It stays null until init runs,
     * so any AppPreferences call before that throws NullPointerException.
     */
    public static SharedPreferences preferences;
    public static long sessionStartTime = 0;
    public static boolean sessionActive = false;
    /**
     * A one-element array holding only the rupee currency character.
     */
    public static BBDeviceController.CurrencyCharacter[] currencySymbols = { BBDeviceController.CurrencyCharacter.RUPEE};
    /**
     * Starts as LABS, the same value getGatewayEnvironment returns when nothing is stored.
     */
    public static MSWisepadController.GATEWAY_ENVIRONMENT currentEnvironment = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
    public enum DeploymentMode {
        SDK, APP, APK_KIT
    }

    public enum BrandType {
        MSWIPE, JET, OTHER
    }

    public enum TestEnvironment {
        CHIP, UAT
    }

    /**
     * These three are final, so the branches applyEnvironmentUrls takes on them are fixed at
     * compile time: SDK mode always writes URLs, and a non-production environment uses the UAT
     * set.
     */
    public static final DeploymentMode deploymentMode = DeploymentMode.SDK;
    public static final BrandType brandType = BrandType.MSWIPE;
    public static final TestEnvironment testEnvironment = TestEnvironment.UAT;

    public static AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /**
     * Opens the private preferences file by a fixed name, so changing that name would open a
     * different, empty file. Calling init again replaces the static preferences for every caller.
     */
    public void init(Context context) {
        this.context = context;
        preferences =
                context.getSharedPreferences("mswipeprefrences", Context.MODE_PRIVATE);
    }

    /**
     * Neither reset method clears invoiceNo, batchNo or rrn, so they carry over from one
     * transaction to the next until set again.
     */
    public static String invoiceNo = "";
    public static String batchNo = "";
    public static String rrn = "";
    public static String authCode = "";
    public static String txnId = "";
    public static String stan = "";
    public static String cardNumber = "";
    public static String cardHolder = "";
    public static String expiry = "";
    public static String tokenData = "";
    public static String amountText = "";
    public static String tipAmount = "";
    public static String cashbackAmount = "";
    public static String totalAmount = "";
    public static String remarks = "";
    /**
     * Defaults to ICC_CARD, and resetTransactionState sets it back to that value.
     */
    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResult = MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD;
    public static String emvData = "";
    public static String posEntryMode = "";
    public static String pinBlock = "";
    public static String ksn = "";
    public static String track2 = "";
    /**
     * These flags use the Boolean wrapper. A setter given null stores null, and a caller that
     * unboxes the getter's result then throws NullPointerException.
     */
    public static Boolean onlineTxn = false;
    public static String receiptNumber = "";
    public static Boolean cashbackEnabled = false;
    public static Boolean contactlessEnabled = false;
    public static Boolean emvEnabled = false;
    /**
     * A String flag, not a Boolean. resetTransactionState sets it back to "true".
     */
    public static String printEnabled = "true";
    public static Boolean debugMode = false;
    public static Boolean autoPrint = true;
    public static Boolean demoMode = false;
    public static MSWisepadController.GATEWAY_ENVIRONMENT defaultEnvironment = MSWisepadController.GATEWAY_ENVIRONMENT.LABS;
    public static String defaultCurrency = "inr";
    public static MSWisepadDeviceControllerResponseListener.TransactionType transactionType = MSWisepadDeviceControllerResponseListener.TransactionType.GOODS;
    /**
     * resetTransactionState does not clear this, so it stays as last set through setIccRetry.
     */
    public static Boolean iccRetry = false;


    /**
     * The amount and type of the sale about to be read from the card.
     */
    public void setAmount(String amount, MSWisepadDeviceControllerResponseListener.TransactionType transactionType) {
        // Although setAmount is an instance method, it writes static fields, so the amount and
        // type are visible to every reader of AppState.
        AppState.amountText = amount;
        AppState.transactionType = transactionType;
    }

    /**
     * Set when an ICC sale is sent again after its first try was left pending.
     */
    public static void setIccRetry(Boolean iccRetry) {
        AppState.iccRetry = iccRetry;
    }

    public static void setTxnId(String txnId) {
        AppState.txnId = txnId;
    }

    public static void setStan(String stan) {
        AppState.stan = stan;
    }

    public static String getCardHolder() {
        return cardHolder;
    }

    public static void setCardHolder(String cardHolder) {
        AppState.cardHolder = cardHolder;
    }

    public static String getAmountText() {
        return amountText;
    }

    public static void setAmountText(String amountText) {
        AppState.amountText = amountText;
    }

    public static String getTipAmount() {
        return tipAmount;
    }

    public static void setTipAmount(String tipAmount) {
        AppState.tipAmount = tipAmount;
    }

    public static String getCashbackAmount() {
        return cashbackAmount;
    }

    public static void setCashbackAmount(String cashbackAmount) {
        AppState.cashbackAmount = cashbackAmount;
    }

    public static String getTotalAmount() {
        return totalAmount;
    }

    public static void setTotalAmount(String totalAmount) {
        AppState.totalAmount = totalAmount;
    }

    public static String getRemarks() {
        return remarks;
    }

    public static void setRemarks(String remarks) {
        AppState.remarks = remarks;
    }

    public static MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResult() {
        return cardSchemeResult;
    }

    public static void setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResult) {
        AppState.cardSchemeResult = cardSchemeResult;
    }

    public static String getEmvData() {
        return emvData;
    }

    public static void setEmvData(String emvData) {
        AppState.emvData = emvData;
    }

    public static String getPosEntryMode() {
        return posEntryMode;
    }

    public static void setPosEntryMode(String posEntryMode) {
        AppState.posEntryMode = posEntryMode;
    }

    public static String getPinBlock() {
        return pinBlock;
    }

    public static void setPinBlock(String pinBlock) {
        AppState.pinBlock = pinBlock;
    }

    public static String getKsn() {
        return ksn;
    }

    public static void setKsn(String ksn) {
        AppState.ksn = ksn;
    }

    public static String getTrack2() {
        return track2;
    }

    public static void setTrack2(String track2) {
        AppState.track2 = track2;
    }

    public static Boolean isOnlineTxn() {
        return onlineTxn;
    }

    public static void setOnlineTxn(Boolean onlineTxn) {
        AppState.onlineTxn = onlineTxn;
    }

    public static Boolean getAutoPrint() {
        return autoPrint;
    }

    public static void setAutoPrint(Boolean autoPrint) {
        AppState.autoPrint = autoPrint;
    }

    public static String getReceiptNumber() {
        return receiptNumber;
    }

    public static Boolean isCashbackEnabled() {
        return cashbackEnabled;
    }

    public static void setCashbackEnabled(Boolean cashbackEnabled) {
        AppState.cashbackEnabled = cashbackEnabled;
    }

    public static Boolean isContactlessEnabled() {
        return contactlessEnabled;
    }

    public static void setContactlessEnabled(Boolean contactlessEnabled) {
        AppState.contactlessEnabled = contactlessEnabled;
    }

    public static Boolean isEmvEnabled() {
        return emvEnabled;
    }

    public static void setEmvEnabled(Boolean emvEnabled) {
        AppState.emvEnabled = emvEnabled;
    }

    public static String getPrintEnabled() {
        return printEnabled;
    }

    public static void setPrintEnabled(String printEnabled) {
        AppState.printEnabled = printEnabled;
    }

    public static Boolean isDebugMode() {
        return debugMode;
    }

    public static Boolean isDemoMode() {
        return demoMode;
    }

    public static void setDemoMode(Boolean demoMode) {
        AppState.demoMode = demoMode;
    }

    /**
     * Returns the per-transaction fields to their starting values: strings become "", the scheme
     * becomes ICC_CARD, onlineTxn becomes false, and printing and autoPrint are switched back on.
     * invoiceNo, batchNo, rrn, transactionType, iccRetry and the enabled, debug and demo flags
     * keep their values.
     */
    public static void resetTransactionState() {
        AppState.tokenData = "";
        AppState.authCode = "";
        AppState.txnId = "";
        AppState.stan = "";
        AppState.cardNumber = "";
        AppState.cardHolder = "";
        AppState.expiry = "";
        AppState.tokenData = "";
        AppState.amountText = "";
        AppState.tipAmount = "";
        AppState.cashbackAmount = "";
        AppState.totalAmount = "";
        AppState.remarks = "";
        AppState.cardSchemeResult = MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD;
        AppState.emvData = "";
        AppState.posEntryMode = "";
        AppState.pinBlock = "";
        AppState.ksn = "";
        AppState.track2 = "";
        AppState.onlineTxn = false;
        AppState.receiptNumber = "";
        AppState.printEnabled = "true";
        AppState.autoPrint = true;
    }

    /**
     * Clears only the seven card and authorization fields. Amounts, EMV data, PIN block, KSN,
     * track 2 and print settings are left unchanged.
     */
    public static void resetReceiptFields() {
        AppState.tokenData = "";
        AppState.authCode = "";
        AppState.txnId = "";
        AppState.stan = "";
        AppState.cardNumber = "";
        AppState.cardHolder = "";
        AppState.expiry = "";
    }

    /**
     * The fonts stay null until loadFonts runs.
     */
    public Typeface fontRegular = null;
    public Typeface fontBold = null;
    public Typeface fontMedium = null;
    public Typeface fontLight = null;
    public Typeface fontLightItalic = null;
    public Typeface dialogFont = null;
    public Typeface headingTypeface = null;

    /**
     * Needs the Context set by init. Before init, context is null and the first getAssets call
     * throws. Typeface.createFromAsset also throws if a font file is missing from the assets.
     */
    public void loadFonts() {
        fontRegular = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/english/roboto/Roboto-Regular.ttf");
        fontBold = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/english/roboto/Roboto-Bold.ttf");
        fontMedium = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/english/roboto/Roboto-Medium.ttf");
        fontLight = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/english/roboto/Roboto-Light.ttf");
        fontLightItalic = Typeface.createFromAsset(
                context.getAssets(),
                "fonts/english/roboto/Roboto-LightItalic.ttf");
        // dialogFont and headingTypeface are the same objects as fontRegular and fontBold, not
        // separate loads.
        dialogFont = fontRegular;
        headingTypeface = fontBold;
    }

}
