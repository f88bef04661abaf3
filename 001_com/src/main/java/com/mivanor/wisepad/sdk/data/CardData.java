/*
 * Mutable, serializable record of one card read: card number and holder details, the card scheme
 * result, chip values, PIN and signature flags, and encrypted PIN fields with their padding info.
 * Each field has a plain getter and setter with no validation, so whatever a setter receives, null
 * included, is what the getter later returns. CardSaleResponseData extends this class, so the same
 * fields travel with a sale result.
 */
package com.mivanor.wisepad.sdk.data;

import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;

import java.io.Serializable;

public class CardData extends MSDataStore implements Serializable
{
	/**
	 * The only field with no initializer, so it reads null until setCardSchemeResults is called;
	 * it is serialized too, so any non-null value must itself be serializable.
	 */
	private MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResults;

	/**
	 * String fields start as empty strings, so a getter on a fresh object returns an empty string,
	 * not null.
	 */
	private String creditCardNo = "";
	private String cardHolderName = "";
	private String expiryDate = "";
	/**
	 * The first and last four digits are stored apart from the full number; no setter derives one
	 * from another, so callers must fill each one they need.
	 */
	private String first4Digits = "";
	private String last4Digits = "";
	private String serviceCode = "";

	private String tvr = "";
	private String tsi = "";
	private String applicationName="";
    private String appIdentifier = "";
	private String certif = "";
    private String deviceId = "";
	private boolean pin = false;
	/**
	 * Starts true, so isSignatureRequired reports true unless a caller sets it false.
	 */
	private boolean signatureRequired = true;
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS getCardSchemeResults() {
		return cardSchemeResults;
	}

	public void setCardSchemeResults(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS cardSchemeResults) {
		this.cardSchemeResults = cardSchemeResults;
	}

	public String getCreditCardNo() {
		return creditCardNo;
	}

	public void setCreditCardNo(String creditCardNo) {
		this.creditCardNo = creditCardNo;
	}

	public String getCardHolderName() {
		return cardHolderName;
	}

	public void setCardHolderName(String cardHolderName) {
		this.cardHolderName = cardHolderName;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getFirst4Digits() {
		return first4Digits;
	}

	public void setFirst4Digits(String first4Digits) {
		this.first4Digits = first4Digits;
	}

	public String getLast4Digits() {
		return last4Digits;
	}

	public void setLast4Digits(String last4Digits) {
		this.last4Digits = last4Digits;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getTVR() {
        return tvr;
    }

    public void setTVR(String tVR) {
        this.tvr = tVR;
    }

    public String getTSI() {
        return tsi;
    }

    public void setTSI(String tSI) {
        this.tsi = tSI;
    }

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

    public String getCertif() {
        return certif;
    }

    public void setCertif(String certif) {
        this.certif = certif;
    }

	public boolean isPin() {
		return pin;
	}

	/**
	 * The parameter is named isPin but it writes the pin field, which isPin reads back.
	 */
	public void setPin(boolean isPin) {
		this.pin = isPin;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

    /**
     * Kept as one raw string; nothing here splits or checks it.
     */
    private String tlvData = "";

    /**
     * Stored as given; this class neither encrypts nor decodes these values.
     */
    private String epbKsn = "";
    private String epb = "";
    private String paddingInfo = "";
	/**
	 * Starts false, so isAllowFallBack reports false unless a caller sets it.
	 */
	private boolean allowFallBack = false;

    public String getTlvData() {
        return tlvData;
    }

    public void setTlvData(String tlvData) {
        this.tlvData = tlvData;
    }

    public String getEPBKsn() {
        return epbKsn;
    }

    public void setEPBKsn(String EPBKsn) {
        this.epbKsn = EPBKsn;
    }

    public String getEPB() {
        return epb;
    }

    public void setEPB(String EPB) {
        this.epb = EPB;
    }

    public String getPaddingInfo() {
        return paddingInfo;
    }

    public void setPaddingInfo(String paddingInfo) {
        this.paddingInfo = paddingInfo;
    }

	public boolean isAllowFallBack() {
		return allowFallBack;
	}

	public void setAllowFallBack(boolean allowFallBack) {
		this.allowFallBack = allowFallBack;
	}
}
