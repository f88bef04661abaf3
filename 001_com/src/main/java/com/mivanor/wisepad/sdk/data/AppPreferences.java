/*
 * Keeps the SDK's persistent settings in the shared preferences file that AppState.init opens.
 * Static getters and setters each read or write one key, and every setter calls commit so the
 * value is on disk before the call returns. applyEnvironmentUrls writes the gateway URLs as a set,
 * choosing them from the gateway environment and the fixed modes in AppState, and the URL getters
 * read them back one at a time. The user id, password and session token are encrypted through
 * SdkUtils on write and decrypted on read. Every method dereferences AppState.preferences, so
 * AppState.init must run first.
 */
package com.mivanor.wisepad.sdk.data;

import android.content.SharedPreferences;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.util.SdkUtils;

public class AppPreferences {
    /**
     * The URL, Aux and environment keys are opaque numeric strings, while the other settings use
     * literal names written inline. Each key must stay unique within the file and must not change,
     * or values already saved under the old key are no longer read.
     */
    private static final String KEY_TRANS_HANLDER_URL = "4406161100111";
    private static final String KEY_WS1_URL = "4406161100211";
    private static final String KEY_UM_URL = "4406161100311";
    private static final String KEY_HOST_VERIFICATION_URL = "4406161100611";
    private static final String KEY_SYNC_API_URL = "44061611019911";
    private static final String KEY_AUX_URL = "4406261100311";
    private static final String KEY_AUX_ID = "4406261100411";
    private static final String KEY_AUX_CODE = "4406261100511";
    private static final String KEY_AUX_TOKEN = "4406261100611";
    private static final String KEY_AUX_NAME = "4406261100711";
    private static final String KEY_AUX_STATUS = "4406261100811";

    /**
     * getVersion uses the same "VER4.0.0" default that applyEnvironmentUrls writes, so the version
     * reads the same before and after the URLs are applied.
     */
    private static final String KEY_AUX_VERSION = "4406261100211";

    private static final String KEY_ENVIRONMENT = "4406461100111";


    /**
     * Reads the transaction handler URL written by applyEnvironmentUrls. It returns "" until
     * something writes that key.
     */
    public static String getTxHandlerUrl() {
        return AppState.preferences.getString(KEY_TRANS_HANLDER_URL, "");
    }
    /**
     * Returns the default when the key has never been written, or after clearPreferences has run.
     */
    public static String getVersion() {
        return AppState.preferences.getString(KEY_AUX_VERSION, "VER4.0.0");
    }
    /**
     * All URLs for one environment go through a single editor and are published by a single
     * commit, so a reader sees either the previous set or the whole new one. Nothing is written
     * unless AppState.deploymentMode is SDK, and that constant is final SDK.
     */
    public static void applyEnvironmentUrls(MSWisepadController.GATEWAY_ENVIRONMENT gatewayEnvironment) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        if (AppState.deploymentMode == AppState.DeploymentMode.SDK) {
            // PRODUCTION writes all five URL keys plus the version. Every other environment value,
            // including LABS, takes the test branch.
            if (gatewayEnvironment == MSWisepadController.GATEWAY_ENVIRONMENT.PRODUCTION) {
                editor.putString(KEY_TRANS_HANLDER_URL, "wss://www.live-gateway.example/wisepad/TxHandler.ashx");
                editor.putString(KEY_WS1_URL, "https://www.live-gateway.example/wisepad/ws1.asmx");
                editor.putString(KEY_HOST_VERIFICATION_URL, "https://www.gateway.example/verificationapi/api/VerificationApi/");
                editor.putString(KEY_SYNC_API_URL, "https://ota.gateway.example/webrocket/api/WebRocket/");
                editor.putString(KEY_UM_URL, "https://chip.gateway.example/Internal/ERP.asmx");
                editor.putString(KEY_AUX_VERSION, "VER4.0.0");

            } else {
                // AppState.testEnvironment is the final value UAT, so a non-production call writes
                // the four UAT URLs. Any key a branch leaves unwritten keeps its earlier value or
                // reads as "". The CHIP branch, for example, does not write the sync API URL.
                if(AppState.testEnvironment == AppState.TestEnvironment.CHIP)
                {
                    editor.putString(KEY_TRANS_HANLDER_URL, "wss://chip.gateway.example/labstest/TxHandler.ashx");
                    editor.putString(KEY_WS1_URL, "https://chip.gateway.example/labstest/ws1.asmx");
                    editor.putString(KEY_HOST_VERIFICATION_URL, "https://chip.gateway.example/labstest/util.asmx");
                }
                else if (AppState.testEnvironment == AppState.TestEnvironment.UAT)
                {
                    editor.putString(KEY_TRANS_HANLDER_URL, "wss://uat.gateway.example/WisepadMigrationMU/TxHandler.ashx");
                    editor.putString(KEY_WS1_URL, "https://uat.gateway.example/WisepadMigrationMU/ws1.asmx");
                    editor.putString(KEY_HOST_VERIFICATION_URL, "https://uat.gateway.example/VerificationApi/api/VerificationApi/");
                    editor.putString(KEY_SYNC_API_URL, "https://uat.gateway.example/WebRocket/api/WebRocket/");
                }

                // The UM URL and the version are written for every non-production environment,
                // after whichever test branch ran.
                editor.putString(KEY_UM_URL, "https://chip.gateway.example/Internal/ERP.asmx");
                editor.putString(KEY_AUX_VERSION, "VER4.0.0");

            }
        }
        // commit writes synchronously and blocks until the preferences file is saved.
        editor.commit();
    }

    /**
     * Stores the ordinal, not the name, so the saved number depends on the declaration order of
     * GATEWAY_ENVIRONMENT. Reordering the constants changes which environment an already stored
     * number means.
     */
    public static void setGatewayEnvironment(MSWisepadController.GATEWAY_ENVIRONMENT gatewayEnvironment) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putInt(KEY_ENVIRONMENT, gatewayEnvironment.ordinal());
        editor.commit();
    }

    /**
     * Maps the stored ordinal back through values(), and returns LABS when nothing is stored. For
     * example, a stored 0 returns the first declared constant. A stored number outside the range
     * of values() throws ArrayIndexOutOfBoundsException.
     */
    public static MSWisepadController.GATEWAY_ENVIRONMENT getGatewayEnvironment() {
        return MSWisepadController.GATEWAY_ENVIRONMENT.values()[AppState.preferences.getInt(KEY_ENVIRONMENT, MSWisepadController.GATEWAY_ENVIRONMENT.LABS.ordinal())];
    }

    /**
     * Removes every key in the file, including the encrypted credentials, the URLs and the
     * environment. Afterwards each getter returns its default and getGatewayEnvironment returns
     * LABS. SessionManager.resetSession writes a few flags back after calling this.
     */
    public static void clearPreferences() {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Like the other URL getters, returns "" until applyEnvironmentUrls has written this key.
     */
    public static String getWebServiceUrl() {
        return AppState.preferences.getString(KEY_WS1_URL, "");
    }

    public static String getVerificationUrl() {
        return AppState.preferences.getString(KEY_HOST_VERIFICATION_URL, "");
    }

    public static String getWebRocketUrl() {
        return AppState.preferences.getString(KEY_SYNC_API_URL, "");
    }

    /**
     * The Aux id, code and name are each written on their own by their setters, and
     * applyEnvironmentUrls does not touch them.
     */
    public static void setAuxUrl(String auxUrl) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString(KEY_AUX_URL, auxUrl);
        editor.commit();
    }

    public static String getAuxUrl() {
        return AppState.preferences.getString(KEY_AUX_URL, "");
    }

    public static void setAuxId(String auxId) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString(KEY_AUX_ID, auxId);
        editor.commit();
    }

    public static String getAuxId() {
        return AppState.preferences.getString(KEY_AUX_ID, "");
    }

    public static void setAuxCode(String auxCode) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString(KEY_AUX_CODE, auxCode);
        editor.commit();
    }

    public static String getAuxCode() {
        return AppState.preferences.getString(KEY_AUX_CODE, "");
    }

    /**
     * This class has no setter for the Aux token key or the Aux status key, so these getters
     * return "" until a value is stored under those keys.
     */
    public static String getAuxToken() {
        return AppState.preferences.getString(KEY_AUX_TOKEN, "");
    }

    public static void setAuxName(String auxName) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString(KEY_AUX_NAME, auxName);
        editor.commit();
    }

    public static String getAuxName() {
        return AppState.preferences.getString(KEY_AUX_NAME, "");
    }

    public static String getAuxStatus() {
        return AppState.preferences.getString(KEY_AUX_STATUS, "");
    }
    /**
     * The id is encrypted before it is stored. If SdkUtils.encrypt throws, the exception is
     * swallowed, nothing is written and any previous value stays.
     */
    public static void setUserId(String userId) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        try {
            editor.putString("userId", SdkUtils.encrypt(userId));
            editor.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Reads the stored ciphertext and decrypts it. If decryption throws, the caller gets ""
     * instead of an exception.
     */
    public static String getUserId() {
        String userId = AppState.preferences.getString("userId", "");
        try {
            return SdkUtils.decrypt(userId);
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Uses the same encrypt-then-store steps as setUserId, and fails the same silent way.
     */
    public static void setUserPassword(String password) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        try {
            editor.putString("userPassword", SdkUtils.encrypt(password));
            editor.commit();

        } catch (Exception ex) {

        }
    }

    /**
     * Like getUserId, returns "" when decryption throws.
     */
    public static String getUserPassword() {
        String userPassword = AppState.preferences.getString("userPassword", "");
        try {
            return SdkUtils.decrypt(userPassword);
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Same pattern as setUserId. SessionManager.saveLoginSession passes the token from the login
     * response here.
     */
    public static void setSessionToken(String sessionToken) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        try {
            editor.putString("sessiontoken", SdkUtils.encrypt(sessionToken));
            editor.commit();

        } catch (Exception ex) {

        }
    }

    public static String getSessionToken() {
        String sessionToken = AppState.preferences.getString("sessiontoken", "");
        try {
            return SdkUtils.decrypt(sessionToken);
        } catch (Exception ex) {

        }
        return "";
    }

    /**
     * Stored as plain text, unlike the id, password and session token above.
     */
    public static void setReferenceId(String referenceId) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("referenceid", referenceId);
        editor.commit();
    }

    public static String getReferenceId() {
        return AppState.preferences.getString("referenceid", "");
    }



    /**
     * resetSession reads this flag and the print-signature flag before clearing the file and then
     * writes both back, so these two settings survive a session reset.
     */
    public static void setPrinterSupport(boolean printerSupport) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("printerSupport", printerSupport);
        editor.commit();
    }

    public static boolean isPrinterSupport() {
        return AppState.preferences.getBoolean("printerSupport", false);
    }

    public static void setPrintSignature(boolean printsignature) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("printsignature", printsignature);
        editor.commit();
    }

    public static boolean isPrintSignature() {
        return AppState.preferences.getBoolean("printsignature", false);
    }

    /**
     * This setter and each setter after it write one login-response field.
     * SessionManager.saveLoginSession calls them in sequence, one commit per call.
     */
    public static void setImeiNo(String imeino) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("imeino", imeino);
        editor.commit();
    }

    /**
     * Both resetSession and saveLoginSession set this to true.
     */
    public static void setPinBasedUserLogin(boolean pinBasedUserLogin) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("pinBasedUserLogin", pinBasedUserLogin);
        editor.commit();
    }

    public static void setPinBypass(boolean pinbypass) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("pinbypass", pinbypass);
        editor.commit();
    }

    public static void setG2User(boolean g2user) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("g2user", g2user);
        editor.commit();
    }

    public static void setGroupLoginUser(boolean groupLoginUser) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("groupLoginUser", groupLoginUser);
        editor.commit();
    }

    public static void setFirstName(String firstName) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("firstName", firstName);
        editor.commit();
    }

    public static void setAdminUser(boolean adminuser) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("adminuser", adminuser);
        editor.commit();
    }

    public static void setTipEnabled(boolean tipenabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("tipenabled", tipenabled);
        editor.commit();
    }

    public static void setCaatEnabled(boolean caatenabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("caatenabled", caatenabled);
        editor.commit();
    }

    public static void setReceiptEnabled(boolean receiptEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("receiptEnabled", receiptEnabled);
        editor.commit();
    }

    public static void setCashSaleEnabled(boolean cashSaleEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("cashSaleEnabled", cashSaleEnabled);
        editor.commit();
    }

    public static void setSaleWithCashEnabled(boolean saleWithCashEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("saleWithCashEnabled", saleWithCashEnabled);
        editor.commit();
    }

    public static void setPreauthEnabled(boolean preauthEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("preauthEnabled", preauthEnabled);
        editor.commit();
    }

    public static void setEmiEnabled(boolean emiEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("emiEnabled", emiEnabled);
        editor.commit();
    }

    public static void setVoidEnabled(boolean voidEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("voidEnabled", voidEnabled);
        editor.commit();
    }

    public static void setRefundEnabled(boolean refundEnabled) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("refundEnabled", refundEnabled);
        editor.commit();
    }

    /**
     * Stored under the key "currenyCode", spelled exactly as shown. Any reader must use that same
     * key.
     */
    public static void setCurrencyCode(String currencyCode) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("currenyCode", currencyCode);
        editor.commit();
    }

    /**
     * Defaults to "inr". saveLoginSession lowercases the code before storing it, so a login
     * currency of "INR" is stored as "inr" and matches the default's case.
     */
    public static String getCurrencyCode() {
        return AppState.preferences.getString("currenyCode", "inr");
    }

    /**
     * Both percentage setters store floats as given, and nothing here validates their range.
     */
    public static void setConveniencePercentage(float percentage) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putFloat("conveniencePercentage", percentage);
        editor.commit();
    }

    public static void setServicePercentageOnConvenience(float percentage) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putFloat("servicePercentageOnConvenience", percentage);
        editor.commit();
    }

    /**
     * The merchant and location setters store the argument unchanged. Under the SharedPreferences
     * contract, putString with null removes the key, so the getter default is returned afterwards.
     */
    public static void setMerchantName(String merchantName) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("merchantName", merchantName);
        editor.commit();

    }

    public static void setMid(String mid) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("mid", mid);
        editor.commit();
    }

    public static void setTid(String tid) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("tid", tid);
        editor.commit();
    }

    public static void setMerchantAddress(String merchantAddress) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("merchantAddress", merchantAddress);
        editor.commit();

    }

    public static void setMerchantAccNo(String merchantAccNo) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("merchantAccNo", merchantAccNo);
        editor.commit();
    }

    public static void setMerchantBankName(String merchantBankName) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("merchantBankName", merchantBankName);
        editor.commit();
    }

    public static void setVisaId(String visaId) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("visaId", visaId);
        editor.commit();

    }

    public static void setMcc(String mcc) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("mcc", mcc);
        editor.commit();

    }

    public static void setMvisa(boolean mvisa) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putBoolean("mvisa", mvisa);
        editor.commit();
    }

    public static void setCity(String city) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("city", city);
        editor.commit();
    }

    public static void setState(String state) {
        SharedPreferences.Editor editor = AppState.preferences.edit();
        editor.putString("state", state);
        editor.commit();
    }

}
