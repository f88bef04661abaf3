/*
 * Moves login data into AppPreferences and clears it again. saveLoginSession copies each field of
 * a LoginResponseData into its own preference, with one commit per field. resetSession wipes the
 * file but keeps the two printer settings. Both methods let any exception from the calls inside
 * them propagate.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.Context;

public class SessionManager {
    Context context;
    AppState appState = null;

    public SessionManager(Context context) {
        this.context = context;
        appState = AppState.getInstance();
    }

    /**
     * The printer and signature flags are read before clearPreferences, because clearing would
     * reset them to false. They are written back afterwards, and PIN-based login is set to true.
     */
    public void resetSession() throws Exception {
        String rememberUserId = AppPreferences.getUserId();
        boolean printerSupport = AppPreferences.isPrinterSupport();
        boolean isPrintSignatureEnabled = AppPreferences.isPrintSignature();
        AppPreferences.clearPreferences();
        AppPreferences.setPrinterSupport(printerSupport);
        AppPreferences.setPrintSignature(isPrintSignatureEnabled);
        AppPreferences.setPinBasedUserLogin(true);
    }

    /**
     * Each setter commits on its own. If a later step throws, such as toLowerCase on a null first
     * name or currency, the fields stored before it stay saved and the rest keep their old values.
     * setSessionToken encrypts the token and silently stores nothing if encryption fails.
     */
    public void saveLoginSession(LoginResponseData loginData) throws Exception {
        AppPreferences.setPinBasedUserLogin(true);
        AppPreferences.setReferenceId(loginData.getReferenceId());
        AppPreferences.setSessionToken(loginData.getSessionTokeniser());
        AppPreferences.setImeiNo(loginData.getImeiNo());
        AppPreferences.setFirstName(loginData.getFirstName().toLowerCase());
        // Lowercasing here makes the stored code match the lowercase "inr" default of
        // getCurrencyCode.
        AppPreferences.setCurrencyCode(loginData.getCurrency().toLowerCase());
        AppPreferences.setAdminUser(loginData.isAdminUser());
        AppPreferences.setTipEnabled(loginData.isTipsRequired());
        AppPreferences.setReceiptEnabled(loginData.isReceiptRequired());
        AppPreferences.setPreauthEnabled(loginData.isPreauthEnabled());
        AppPreferences.setEmiEnabled(loginData.isEmiEnabled());
        AppPreferences.setSaleWithCashEnabled(loginData.isSaleWithCashEnabled());
        AppPreferences.setCashSaleEnabled(loginData.isCashSaleEnabled());
        AppPreferences.setVoidEnabled(loginData.isVoidEnabled());
        AppPreferences.setRefundEnabled(loginData.isRefundEnabled());
        AppPreferences.setCaatEnabled(loginData.isCAATEnabled());
        AppPreferences.setGroupLoginUser(loginData.isGroupLoginUser());

        // Both percentages are stored as floats. The service tax value from the response goes
        // under the service-percentage-on-convenience key.
        AppPreferences.setConveniencePercentage(loginData.getConveniencePercentage());
        AppPreferences.setServicePercentageOnConvenience(loginData.getServiceTax());

        AppPreferences.setMerchantName(loginData.getMerchantName());
        AppPreferences.setMerchantAddress(loginData.getMerchantAddress());
        AppPreferences.setMerchantAccNo(loginData.getMerchantAccNo());
        AppPreferences.setMerchantBankName(loginData.getMerchantBankName());
        AppPreferences.setVisaId(loginData.getVisaId());
        AppPreferences.setCity(loginData.getCity());
        AppPreferences.setState(loginData.getState());
        AppPreferences.setMid(loginData.getMID());
        AppPreferences.setTid(loginData.getTID());
        AppPreferences.setMcc(loginData.getMCC());
        AppPreferences.setPinBypass(loginData.isPinBypass());
        AppPreferences.setG2User(loginData.isG2User());
        AppPreferences.setMvisa(loginData.isMvisaEnabled());
    }
}
