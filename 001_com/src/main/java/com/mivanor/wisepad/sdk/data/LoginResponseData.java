/*
 * Carries the result of a login: user and session details, boolean feature switches, two float fee
 * settings with their enabling flag, and merchant, terminal and bank details as strings, plus the
 * status fields inherited from MSDataStore. The constructor gives every field a non-null default
 * of false, 0.0F or the empty string. Each accessor pair reads or replaces one field with no
 * check. Accessor names do not always follow field names: getMID and getTID read merchantId and
 * terminalId, and m-prefixed fields keep a lower-case m after get or set.
 */
package com.mivanor.wisepad.sdk.data;

import java.io.Serializable;

public class LoginResponseData  extends MSDataStore implements  Serializable{

    /**
     * Primitive booleans like this one cannot be null, unlike the inherited Boolean
     * responseStatus; unset flags read as false.
     */
    private boolean firstTimePasswordChanged;
    private String referenceId;
    /**
     * Session token text. ChangePasswordResponseData has a field of the same name, but the two
     * objects share nothing.
     */
    private String sessionTokeniser;
    private String imeiNo;
    private String firstName;
    private String currency;
    /**
     * Feature switches: each is read through an is-getter, defaults to false and is set on its
     * own. No setter here changes any other flag, so a combination such as voidEnabled true with
     * refundEnabled false is stored as given.
     */
    private boolean adminUser;
    private boolean tipsRequired;
    private boolean receiptRequired;
    private boolean cashSaleEnabled;
    private boolean preauthEnabled;
    private boolean saleWithCashEnabled;
    private boolean emiEnabled;
    private boolean voidEnabled;
    private boolean refundEnabled;
    private boolean caatEnabled;
    private boolean groupLoginUser;
    private boolean pinBasedLogin;
    private boolean pinBypass;

    private boolean g2User;

    private boolean mvisaEnabled;

    private boolean mChargeEnabled;
    private boolean mCardEnabled;
    private boolean sodexoEnabled;

    /**
     * Stored as float, so a value such as 1.1F is held as the nearest binary float, about
     * 1.10000002; no rounding or range check is done here.
     */
    private float conveniencePercentage;
    private float serviceTax;
    /**
     * The flag is independent of the two floats: turning it off leaves their values in place, and
     * a non-zero percentage is kept even while the flag is false.
     */
    private boolean convenienceFeesEnabled;

    /**
     * Merchant and terminal identifiers and address parts, all held as text; getMID, getTID,
     * getMCC and getOTP are the accessors for merchantId, terminalId, mcc and otp.
     */
    private String merchantName;
    private String merchantId;
    private String terminalId;
    private String merchantAddress;
    private String merchantAccNo;
    private String visaId;
    private String mcc;
    private String city;
    private String state;
    private String otp;

    /**
     * Fields with an m prefix keep it in their accessors, giving lower-case names such as
     * getmDealerCode; property lookups by bean rules see mDealerCode.
     */
    private String mDealerCode;
    private String mDealerName;
    private String mTypeFinancing;
    private String merchantBankName;
    private String mBusinessProductCode;
    private String postalCode;
    private String walletDetails;
    private String masterId;
    private String amexId;
    private String npciId;
    private String ifscCode;
    private String bankAccountNumber;
    private String countryCode;
    private String virtualPaymentAdd;

    /**
     * This accessor pair sits before the constructor, but the field still gets its empty default
     * there, so it returns the empty string until set.
     */
    public String getVirtualPaymentAdd() {
        return virtualPaymentAdd;
    }

    public void setVirtualPaymentAdd(String virtualPaymentAdd) {
        this.virtualPaymentAdd = virtualPaymentAdd;
    }

    /**
     * Sets each field explicitly, including false and 0.0F, which equal Java's defaults for
     * primitives. The String assignments are the ones with effect, since without them those fields
     * would start as null.
     */
    public LoginResponseData() {

        // Runs MSDataStore() first, so the inherited status and error fields have their defaults
        // before the fields below are set.
        super();

        firstTimePasswordChanged=false;
        referenceId="";
        sessionTokeniser="";
        imeiNo="";
        firstName="";
        currency = "";
        adminUser = false;
        tipsRequired = false;
        receiptRequired = false;
        cashSaleEnabled = false;
        preauthEnabled = false;
        saleWithCashEnabled = false;
        emiEnabled = false;
        voidEnabled = false;
        refundEnabled = false;
        caatEnabled = false;
        groupLoginUser = false;
        pinBasedLogin = false;
        pinBypass = false;
        g2User = false;
        mvisaEnabled = false;
        mChargeEnabled = false;
        mCardEnabled = false;
        sodexoEnabled = false;

        // Both floats start at zero and the flag at false, so fees read as zero and disabled until
        // set.
        conveniencePercentage = 0.0F;
        serviceTax = 0.0F;
        convenienceFeesEnabled = false;

        merchantName = "";
        merchantId = "";
        terminalId = "";
        merchantAddress = "";
        merchantAccNo = "";
        visaId = "";
        mcc = "";
        city = "";
        state = "";
        otp = "";

        mDealerCode = "";
        mDealerName = "";
        mTypeFinancing = "";
        merchantBankName = "";
        mBusinessProductCode = "";
        postalCode = "";
        walletDetails = "";
        masterId = "";
        amexId = "";
        npciId = "";
        ifscCode = "";
        bankAccountNumber = "";
        countryCode = "";

        virtualPaymentAdd = "";

    }

    /**
     * The accessor names use upper-case MCharge and MCard while the fields are mChargeEnabled and
     * mCardEnabled; bean tools see the properties MChargeEnabled and MCardEnabled.
     */
    public boolean isMChargeEnabled() {
        return mChargeEnabled;
    }

    public void setMChargeEnabled(boolean MChargeEnabled) {
        this.mChargeEnabled = MChargeEnabled;
    }

    public boolean isMCardEnabled() {
        return mCardEnabled;
    }

    public void setMCardEnabled(boolean MCardEnabled) {
        this.mCardEnabled = MCardEnabled;
    }


    public boolean isPinBypass() {
        return pinBypass;
    }

    public void setPinBypass(boolean pinBypass) {
        this.pinBypass = pinBypass;
    }

    public boolean isG2User() {
        return g2User;
    }

    public void setG2User(boolean g2User) {
        this.g2User = g2User;
    }

    public boolean isMvisaEnabled() {
        return mvisaEnabled;
    }

    public void setMvisaEnabled(boolean mvisaEnabled) {
        this.mvisaEnabled = mvisaEnabled;
    }

    public boolean isFirstTimePasswordChanged() {
        return firstTimePasswordChanged;
    }

    public void setFirstTimePasswordChanged(boolean firstTimePasswordChanged) {
        this.firstTimePasswordChanged = firstTimePasswordChanged;
    }


    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getSessionTokeniser() {
        return sessionTokeniser;
    }

    public void setSessionTokeniser(String sessionTokeniser) {
        this.sessionTokeniser = sessionTokeniser;
    }

    public String getImeiNo() {
        return imeiNo;
    }

    public void setImeiNo(String imeiNo) {
        this.imeiNo = imeiNo;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isAdminUser() {
        return adminUser;
    }

    public void setAdminUser(boolean adminUser) {
        this.adminUser = adminUser;
    }

    /**
     * CAAT appears in the accessor names and caat in the field; bean tools see the property as
     * CAATEnabled.
     */
    public boolean isCAATEnabled() {
        return caatEnabled;
    }

    public void setCAATEnabled(boolean CAATEnabled) {
        this.caatEnabled = CAATEnabled;
    }

    public boolean isTipsRequired() {
        return tipsRequired;
    }

    public void setTipsRequired(boolean tipsRequired) {
        this.tipsRequired = tipsRequired;
    }

    public boolean isReceiptRequired() {
        return receiptRequired;
    }

    public void setReceiptRequired(boolean receiptRequired) {
        this.receiptRequired = receiptRequired;
    }

    public boolean isCashSaleEnabled() {
        return cashSaleEnabled;
    }

    public void setCashSaleEnabled(boolean cashSaleEnabled) {
        this.cashSaleEnabled = cashSaleEnabled;
    }

    public boolean isPreauthEnabled() {
        return preauthEnabled;
    }

    public void setPreauthEnabled(boolean preauthEnabled) {
        this.preauthEnabled = preauthEnabled;
    }

    public boolean isSaleWithCashEnabled() {
        return saleWithCashEnabled;
    }

    public void setSaleWithCashEnabled(boolean saleWithCashEnabled) {
        this.saleWithCashEnabled = saleWithCashEnabled;
    }

    public boolean isEmiEnabled() {
        return emiEnabled;
    }

    public void setEmiEnabled(boolean emiEnabled) {
        this.emiEnabled = emiEnabled;
    }

    public boolean isVoidEnabled() {
        return voidEnabled;
    }

    public void setVoidEnabled(boolean voidEnabled) {
        this.voidEnabled = voidEnabled;
    }

    public boolean isRefundEnabled() {
        return refundEnabled;
    }

    public void setRefundEnabled(boolean refundEnabled) {
        this.refundEnabled = refundEnabled;
    }




    public float getConveniencePercentage() {
        return conveniencePercentage;
    }

    /**
     * Accepts any float, including negative values and NaN, and stores it unchanged.
     */
    public void setConveniencePercentage(float conveniencePercentage) {
        this.conveniencePercentage = conveniencePercentage;
    }

    public float getServiceTax() {
        return serviceTax;
    }

    public void setServiceTax(float serviceTax) {
        this.serviceTax = serviceTax;
    }

    public boolean isConvenienceFeesEnabled() {
        return convenienceFeesEnabled;
    }

    public void setConvenienceFeesEnabled(boolean convenienceFeesEnabled) {
        this.convenienceFeesEnabled = convenienceFeesEnabled;
    }



    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * Reads merchantId, not a field named mid. LastTransactionResponseData's getMID reads its own
     * mid field, so the same accessor name maps to different fields depending on the class.
     */
    public String getMID() {
        return merchantId;
    }

    public void setMID(String MID) {
        this.merchantId = MID;
    }

    /**
     * Likewise reads terminalId.
     */
    public String getTID() {
        return terminalId;
    }

    public void setTID(String TID) {
        this.terminalId = TID;
    }

    public String getMerchantAddress() {
        return merchantAddress;
    }

    public void setMerchantAddress(String merchantAddress) {
        this.merchantAddress = merchantAddress;
    }

    public String getMerchantAccNo() {
        return merchantAccNo;
    }

    public void setMerchantAccNo(String merchantAccNo) {
        this.merchantAccNo = merchantAccNo;
    }

    public String getVisaId() {
        return visaId;
    }

    public void setVisaId(String visaId) {
        this.visaId = visaId;
    }

    public String getMCC() {
        return mcc;
    }

    public void setMCC(String MCC) {
        this.mcc = MCC;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Returns otp as stored; nothing here clears it after it is read.
     */
    public String getOTP() {
        return otp;
    }

    public void setOTP(String OTP) {
        this.otp = OTP;
    }

    /**
     * The lower-case m after get matches the field's own m prefix; the setters below follow the
     * same pattern.
     */
    public String getmDealerCode() {
        return mDealerCode;
    }

    public void setmDealerCode(String mDealerCode) {
        this.mDealerCode = mDealerCode;
    }

    public String getmDealerName() {
        return mDealerName;
    }

    public void setmDealerName(String mDealerName) {
        this.mDealerName = mDealerName;
    }

    public String getmTypeFinancing() {
        return mTypeFinancing;
    }

    public void setmTypeFinancing(String mTypeFinancing) {
        this.mTypeFinancing = mTypeFinancing;
    }

    public String getMerchantBankName() {
        return merchantBankName;
    }

    public void setMerchantBankName(String merchantBankName) {
        this.merchantBankName = merchantBankName;
    }

    /**
     * Two login-mode flags set independently; no rule here ties pinBasedLogin to pinBypass or
     * groupLoginUser.
     */
    public boolean isGroupLoginUser() {
        return groupLoginUser;
    }

    public void setGroupLoginUser(boolean groupLoginUser) {
        this.groupLoginUser = groupLoginUser;
    }

    public boolean isPinBasedLogin() {
        return pinBasedLogin;
    }

    public void setPinBasedLogin(boolean pinBasedLogin) {
        this.pinBasedLogin = pinBasedLogin;
    }

    public String getmBusinessProductCode() {
        return mBusinessProductCode;
    }

    public void setmBusinessProductCode(String mBusinessProductCode) {
        this.mBusinessProductCode = mBusinessProductCode;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    /**
     * walletDetails is a single string; any structure inside it is not parsed here.
     */
    public String getWalletDetails() {
        return walletDetails;
    }

    public void setWalletDetails(String walletDetails) {
        this.walletDetails = walletDetails;
    }

    public String getMasterId() {
        return masterId;
    }

    public void setMasterId(String masterId) {
        this.masterId = masterId;
    }

    public String getAmexId() {
        return amexId;
    }

    public void setAmexId(String amexId) {
        this.amexId = amexId;
    }

    public String getNpciId() {
        return npciId;
    }

    public void setNpciId(String npciId) {
        this.npciId = npciId;
    }

    /**
     * IFSC appears in the accessor names and ifsc in the field; the value is kept as given, with
     * no format check.
     */
    public String getIFSCCode() {
        return ifscCode;
    }

    public void setIFSCCode(String IFSCCode) {
        this.ifscCode = IFSCCode;
    }

    public String getBankAccountNumber() {
        return bankAccountNumber;
    }

    public void setBankAccountNumber(String bankAccountNumber) {
        this.bankAccountNumber = bankAccountNumber;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The last of the feature flags; like the others, it defaults to false and changes only
     * through its setter.
     */
    public boolean isSodexoEnabled() {
        return sodexoEnabled;
    }

    public void setSodexoEnabled(boolean sodexoEnabled) {
        this.sodexoEnabled = sodexoEnabled;
    }
}
