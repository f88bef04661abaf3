/*
 * Routes merchant app calls for login, card, cash and cheque sales, receipts, voids, lookups,
 * histories and summaries to a new request object per call, along with the caller's listener and
 * the static network source. Guarded methods start work only when AppState.sessionActive is false
 * and requestIntervalMillis have passed since AppState.sessionStartTime. An exception thrown while
 * a request method starts its request becomes a response with status false, posted to the listener
 * on the main thread. Request methods rely on getSharedMSWisepadController having run, since it
 * initialises AppState and stores the Context that every request object and broadcast uses. Card
 * sales also check the AppPreferences aux id, which setTransactionVerified empties.
 */
package com.mivanor.wisepad.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.GatewayConnection;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.sdk.network.config.NetworkConfig;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exception.DeviceException;
import com.mivanor.wisepad.sdk.exception.ProtocolException;
import com.mivanor.wisepad.sdk.exception.SdkException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.bank.BankHistoryDetailsManager;
import com.mivanor.wisepad.sdk.manager.bank.BankSummaryDetailsManager;
import com.mivanor.wisepad.sdk.manager.bank.CashHistoryDetailsRequest;
import com.mivanor.wisepad.sdk.manager.bank.CashSaleReceiptTask;
import com.mivanor.wisepad.sdk.manager.bank.CashSaleRequest;
import com.mivanor.wisepad.sdk.manager.bank.CashSaleTrxRequest;
import com.mivanor.wisepad.sdk.manager.bank.CashSummaryTask;
import com.mivanor.wisepad.sdk.manager.bank.VoidTransactionRequest;
import com.mivanor.wisepad.sdk.manager.login.ChangePasswordTask;
import com.mivanor.wisepad.sdk.manager.login.LoginResponseHandler;
import com.mivanor.wisepad.sdk.manager.transaction.CardHistoryManager;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleController;
import com.mivanor.wisepad.sdk.manager.transaction.CardSummaryRequest;
import com.mivanor.wisepad.sdk.manager.transaction.CardTypeManager;
import com.mivanor.wisepad.sdk.manager.transaction.EmiTransactionManager;
import com.mivanor.wisepad.sdk.manager.transaction.InvoiceVerificationRequest;
import com.mivanor.wisepad.sdk.manager.transaction.LastTransactionClient;
import com.mivanor.wisepad.sdk.manager.transaction.OtpRequest;
import com.mivanor.wisepad.sdk.manager.transaction.PreauthTransactionDetailsTask;
import com.mivanor.wisepad.sdk.manager.transaction.ReceiptRequest;
import com.mivanor.wisepad.sdk.manager.transaction.ResendReceiptRequest;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionHandler;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionManager;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionProcessor;
import com.mivanor.wisepad.sdk.util.Logger;
import com.mivanor.wisepad.sdk.util.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 *This is mswipe wisepad controller class.
 */
public class MSWisepadController {

    /**
     * Represents the context of current activity.
     */

    Context context;

    /**
     * Verbose logging flag, disabled by default.
     */
    private final boolean verboseLogging = false;

    /**
     * Minimum interval in milliseconds between two guarded requests.
     */
    private final int requestIntervalMillis = 2000;

    public static final String log_tab = "MswipeWisepadController=>";



    /**
     * Returns the Context last stored by getSharedMSWisepadController or setContext. It is null
     * until one of them has run. Every request object this class builds receives whatever value it
     * holds at that moment.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Replaces the Context that later request objects and broadcastIssuerScript read.
     * getSharedMSWisepadController also overwrites it on every call, so whichever of the two ran
     * last decides the Context in use.
     */
    public void setContext(Context aContext){
        context=aContext;;
    }


    /**
     * Instance of MSWisepadController
     */
    static private MSWisepadController instance = null;

    /**
     * Decides what a guarded method does with a request it turns away. While false, the call
     * returns quietly and the listener is never called. While true, a failure response is posted.
     * It starts false and changes only through setMultipelRequestTrxRespose.
     */
    private boolean multipleResponsesEnabled = false;



    /**
     * Present the this application is configured to run on LABS or PRODUCTION environment.
     *
     */
    public enum GATEWAY_ENVIRONMENT {
        /**
         * Given to AppPreferences.applyEnvironmentUrls, which picks the gateway addresses.
         * getSharedMSWisepadController applies it only when it first builds the instance, while
         * setGatewaySource applies it on every call.
         */
        LABS,
        PRODUCTION
    }

    /**
     * Network source used for the transactions.
     */
    public enum NETWORK_SOURCE{
        /**
         * The chosen value is kept in the static networkSource and passed as the network argument
         * of most request calls. verifyTransactionStatus, getCardScheme and
         * initiateVoidTransactionWithOTP send their requests without it.
         */
        WIFI,
        EHTERNET,
        SIM
    }


    /**
     * Network source to perform network opertions
     */
    private static NETWORK_SOURCE networkSource = NETWORK_SOURCE.SIM;


    /**
     * Static, so the value applies to every user of the shared instance and is read by each
     * request started after this call. getSharedMSWisepadController sets it only on first
     * creation, so a later change has to go through here.
     */
    public static void setNetworkSource(NETWORK_SOURCE networkSource) {
        MSWisepadController.networkSource = networkSource;
    }

    public static NETWORK_SOURCE getNetworkSource(){
        return networkSource;
    }

    /***
     * TO set the gatway source environment to LABS for testing or PRODUCTION for live
     * transactions
     */

    public static void setGatewaySource(GATEWAY_ENVIRONMENT aGatewaySource)
    {
        // Applied on every call, unlike the environment argument of getSharedMSWisepadController,
        // which is used only when the instance is first created. A switch between LABS and
        // PRODUCTION after start-up therefore goes through this method.
        AppPreferences.applyEnvironmentUrls(aGatewaySource);
    }



    public static void setRequestTimeOut(int reqTimeOut){
        // Zero and negative values are ignored and leave NetworkConfig.port unchanged. A positive
        // value is multiplied by 1000 before it is stored, so 30 is stored as 30000. The product
        // is int arithmetic, so any input above 2147483 overflows and wraps around.
        if(reqTimeOut > 0){
            NetworkConfig.port = reqTimeOut * 1000;
        }
    }

    /**
     * Construct a new {@link MSWisepadController}.
     */
	private MSWisepadController() {
	}

    /**
     * Returns the shared instance of this singleton class
     */
    public static MSWisepadController getSharedMSWisepadController(Context context,
                                                                  GATEWAY_ENVIRONMENT aGatewayEnvironment,
                                                                  NETWORK_SOURCE aNetworkSource, MSGatewayConnectionListener mswipeWisePadGatewayConnectionListener) {

        // The whole body runs inside one try, so any failure is logged rather than thrown to the
        // caller. The method then returns whatever instance holds.
        try {

            // AppState is initialised with the given Context on every call, before the instance
            // check, not only on first creation.
            AppState.getInstance().init(context);

            // Network source and gateway environment take effect only here, when the instance is
            // first built. On later calls aNetworkSource and aGatewayEnvironment are ignored, so
            // setNetworkSource and setGatewaySource are the way to change them afterwards.
            if (instance == null) {
                instance = new MSWisepadController();
                setNetworkSource(aNetworkSource);
                AppPreferences.applyEnvironmentUrls(aGatewayEnvironment);
            }
            // The Context is overwritten on every call, so the most recent caller's Context is the
            // one that later request objects and broadcasts use.
            instance.context = context;
            // A null listener skips the setListener call, so nothing is changed on
            // GatewayConnection during that call.
            if (mswipeWisePadGatewayConnectionListener != null){
                GatewayConnection.getInstance(context).setListener(mswipeWisePadGatewayConnectionListener);
            }
        } catch (Exception ex){
            // If AppState.init throws on the very first call, instance has not been assigned yet
            // and the method returns null. On later calls the existing instance is returned
            // despite the error.
            Logger.log("com.mivanor.wisepad.sdk", ex, true, true);
        }

        return instance;
    }



    public void setMultipelRequestTrxRespose(boolean aIsMultipelRequestTrxResposeEnable){
        // Takes effect on the next guarded call. Unguarded methods such as the receipts, lookups,
        // histories and summaries never read this flag.
        this.multipleResponsesEnabled = aIsMultipelRequestTrxResposeEnable;
    }

    /***
     * TO start the gateway connection.
     *
     */
    public void startMSGatewayConnection(Context context){
        // Calls the static GatewayConnection.connect with the Context passed here, which need not
        // be the Context this instance holds.
        GatewayConnection.connect(context);
    }

    /***
     * TO stop the gateway connection.
     *
     */
    public void stopMSGatewayConnection(){
        // Static disconnect on GatewayConnection; no field of this controller changes.
        GatewayConnection.disconnect();
    }

    /***
     * Use this method to change the verified transaction status
     */

    public void setTransactionVerified() {
        // Empties the aux id that card sales test before they start. While the id is non-empty,
        // processCardSaleOnlineForApps refuses the sale and startCardSaleRequest switches to
        // startSaleWithReceiptAndAutoVoid.
        AppPreferences.setAuxId("");
    }

    /***
     * Use this method to clear the transaction data
     */

    public void clearTransactionRequestData() {
        // Clears aux code, name and url together. The aux id that card sales check is not touched;
        // only setTransactionVerified empties it.
        AppPreferences.setAuxCode("");
        AppPreferences.setAuxName("");
        AppPreferences.setAuxUrl("");
    }

    /***
     * authenticate user credentials
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aMerchantPassword
     * <i>:- Text value of Merchant Password.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */
    public void authenticateMerchant(
            String aMerchantId,
            String aMerchantPassword,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Every outcome reaches the listener through a Runnable posted to the main looper, so the
        // callback runs on the UI thread after this method has returned. The one case with no
        // callback is a guard rejection while multipleResponsesEnabled is false.
        try {

            // The lock makes reading the static session fields and updating them one step for
            // threads calling through this instance, so two callers cannot both find the flag
            // clear and both send a login.
            synchronized (this) {

                // A login starts only if no guarded request is marked active. Within this class
                // the flag goes back to false only on a rejection, a refusal or a failure. After a
                // successful start it stays true until code outside this class clears it.
                if (!AppState.sessionActive) {

                    // Worked case with requestIntervalMillis at 2000: a last start stamped at
                    // 10,000 ms and a call at 11,500 ms give a gap of 1,500, so the login is not
                    // sent. A call at 12,000 ms gives 2,000 and is accepted.
                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        // Flag and timestamp are set before sendLoginRequest runs, so a second
                        // call that arrives while this request is still starting is already
                        // blocked by the check above.
                        AppState.sessionStartTime = System.currentTimeMillis();
                        AppState.sessionActive = true;
                        final LoginResponseHandler loginResponseHandler = new LoginResponseHandler(context, aMswipeWisepadControllerResponseListener);
                        // An empty app type name and false as the fourth argument set this login
                        // apart from authenticateMerchantForApps, which forwards a name, and
                        // authenticateNonPinBasedMerchant, which passes true.
                        loginResponseHandler.sendLoginRequest(aMerchantId, aMerchantPassword, "", false, networkSource);

                    } else if (multipleResponsesEnabled) {
                        // The flag is clear but the last start is under 2000 ms old. The failure
                        // carries the message looked up for code 20006, the error code text looked
                        // up for 20001 and error number 105, the same values used by the guard
                        // rejections of card sales.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responseData = new LoginResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        responseData.setExceptoinStackTrace("");
                        responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        responseData.setErrorNo(105);

                        // Clearing the flag and restamping the time here means the next call is
                        // judged on the 2000 ms interval counted from this rejection.
                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs on the main thread. The response object is final and filled
                                // completely before posting, so the listener sees every field set
                                // above.
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                } else if (multipleResponsesEnabled) {
                    // Another guarded request is marked active. The failure is built as in the
                    // interval case. This branch also clears the flag that the running request had
                    // set, so a call 2000 ms later can start even while that request is still in
                    // progress.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final LoginResponseData responseData = new LoginResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                    responseData.setExceptoinStackTrace("");
                    responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                    responseData.setErrorNo(105);

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });
                }
            }

        } catch(ProtocolException ex) {
            // Protocol failures copy their localized message, detail text, error code and error
            // number onto the response, so the listener gets the same values the exception
            // carried.
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);

            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            // Both shared fields are reset on failure, so a retry is accepted once 2000 ms have
            // passed from this point.
            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(SdkException ex) {
            // Covers SdkException types not caught by the ProtocolException clause above. The
            // response is filled with the same four values taken from the exception.
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            // Any other exception: the trace goes to standard error and also into the response as
            // text. No error code or number is set, so those fields keep whatever a new
            // LoginResponseData starts with.
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            // StringWriter plus PrintWriter turn the full stack trace into one String, the same
            // text that printStackTrace wrote above.
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Same guard, rejection and failure handling as authenticateMerchant. The only difference is
     * that aAppTypeName reaches sendLoginRequest in place of an empty string, with false still as
     * the fourth argument.
     */
    public void authenticateMerchantForApps(
            String aMerchantId,
            String aMerchantPassword,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener,String aAppTypeName)
    {

        try {

            synchronized (this) {

                if (!AppState.sessionActive) {

                    // Example: a call 500 ms after the last guarded start gives 500, which is
                    // below 2000, so nothing is sent. The caller gets a failure only when
                    // multipleResponsesEnabled is true.
                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        AppState.sessionStartTime = System.currentTimeMillis();
                        AppState.sessionActive = true;
                        final LoginResponseHandler loginResponseHandler = new LoginResponseHandler(context, aMswipeWisepadControllerResponseListener);
                        // aAppTypeName is forwarded as given; nothing in this class checks or
                        // trims it.
                        loginResponseHandler.sendLoginRequest(aMerchantId, aMerchantPassword, aAppTypeName, false, networkSource);

                    } else if (multipleResponsesEnabled) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responseData = new LoginResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        responseData.setExceptoinStackTrace("");
                        responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        responseData.setErrorNo(105);

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                } else if (multipleResponsesEnabled) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final LoginResponseData responseData = new LoginResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                    responseData.setExceptoinStackTrace("");
                    responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                    responseData.setErrorNo(105);

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });
                }
            }

        } catch(ProtocolException ex) {
            // Failure clauses match authenticateMerchant. Each posts a LoginResponseData with
            // status false after resetting the shared flag and time.
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);

            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(SdkException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Same flow as authenticateMerchant, with an empty app type name, except that sendLoginRequest
     * gets true as its fourth argument.
     */
    public void authenticateNonPinBasedMerchant(
            String aMerchantId,
            String aMerchantPassword,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        try {

            synchronized (this) {

                if (!AppState.sessionActive) {

                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        AppState.sessionStartTime = System.currentTimeMillis();
                        AppState.sessionActive = true;
                        final LoginResponseHandler loginResponseHandler = new LoginResponseHandler(context, aMswipeWisepadControllerResponseListener);
                        loginResponseHandler.sendLoginRequest(aMerchantId, aMerchantPassword, "", true, networkSource);

                    } else if (multipleResponsesEnabled) {
                        // Rejected calls never create a LoginResponseHandler, so no login is sent;
                        // the posted failure is the only result.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final LoginResponseData responseData = new LoginResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        responseData.setExceptoinStackTrace("");
                        responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        responseData.setErrorNo(105);

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                } else if (multipleResponsesEnabled) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final LoginResponseData responseData = new LoginResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                    responseData.setExceptoinStackTrace("");
                    responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                    responseData.setErrorNo(105);

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });
                }
            }

        } catch(ProtocolException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);

            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(SdkException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            // Generic failures for this login also print to standard error and leave the error
            // code and number unset.
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final LoginResponseData responseData = new LoginResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * change password dynamically
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the login response.</i><br>
     * @param aPassword
     * <i>:- Text value of the Merchant Current Password.</i><br>
     * @param aNewPassword
     * <i>:- Text value of the Merchant change password.</i><br>
     *
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */
    public void changePassword(
            String aMerchantId,
            String aSessionTokeniser,
            String aPassword,
            String aNewPassword,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // No guard here. The flag is set and the request sent on every call, even while another
        // request is marked active or within 2000 ms of the last start.
        try {

            synchronized (this) {

                // Setting the flag blocks the guarded methods, the logins and sales among them,
                // until the flag is cleared. Within this class that happens only in the failure
                // clauses below.
                AppState.sessionActive = true;
                AppState.sessionStartTime = System.currentTimeMillis();
                final ChangePasswordTask changePasswordTask = new ChangePasswordTask(context, aMswipeWisepadControllerResponseListener);
                // All four text arguments are forwarded unchanged, together with the static
                // network source. A new ChangePasswordTask is built per call.
                changePasswordTask.sendChangePasswordRequest(aMerchantId, aSessionTokeniser, aPassword, aNewPassword, networkSource);

            }

        } catch(SdkException ex) {
            // Only SdkException and Exception are caught. The response carries message and detail
            // text but, unlike the login failures, no error code or number.
            final Handler handler = new Handler(Looper.getMainLooper());
            final ChangePasswordResponseData responseData = new ChangePasswordResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            // Generic failures give a ChangePasswordResponseData that holds the trace as text.
            // Both shared fields are reset, so guarded calls can run 2000 ms after this point.
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final ChangePasswordResponseData responseData = new ChangePasswordResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * verify the status of a transaction
     * @param aClientCode
     * <i>:- Text value of Client code retrieved from the login response.</i><br>
     * @param aUserId
     * <i>:- Text value of user ID retrieved from the login response.</i><br>
     * @param aPassword
     * <i>:- Text value of password of logged in merchant.</i><br>
     *
     * @param aInvoiceNo
     * <i>:- Text value of invoice number of the Transaction to be verified.</i><br>
     *
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */
    public void verifyTransactionStatus(
                                       String aClientCode,
                                       String aUserId,
                                       String aPassword,
                                       String aInvoiceNo,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Unguarded, like changePassword: the session flag is set on every call and
        // InvoiceVerificationRequest checks the invoice. No network source is passed.
        try {

            synchronized (this) {

                AppState.sessionActive = true;
                AppState.sessionStartTime = System.currentTimeMillis();
                final InvoiceVerificationRequest invoiceVerificationRequest = new InvoiceVerificationRequest(context, aMswipeWisepadControllerResponseListener);
                // Client code, user id, password and invoice number are passed in that order. A
                // new request object is made per call, so nothing carries over from an earlier
                // verification here.
                invoiceVerificationRequest.sendVerification(aClientCode, aUserId, aPassword, aInvoiceNo);

            }

        } catch(SdkException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Start-up failures are reported as InvoiceTransactionDetailsResponseData, with
            // message and detail but no error code or number.
            final InvoiceTransactionDetailsResponseData responseData = new InvoiceTransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final InvoiceTransactionDetailsResponseData responseData = new InvoiceTransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAppTypeName
     * <i>:- Text of Appication Name.</i><br>
     * @param aIsTrxOnlineMode
     * <i>:- boolean value of Transaction Mode.</i><br>
     * @param aTrxMT3Data
     * <i>:- Text value of Transaction MT3 data.</i><br>
     * @param aTotalAmount
     * <i>:- Text value of total amount</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCardSaleOnlineForApps(
            String aReferenceId,
            String aSessionTokeniser,
            String aAppTypeName,
            boolean aIsTrxOnlineMode,
            String aTrxMT3Data,
            String aTotalAmount,
            boolean aIsPreAuth,
            boolean aIsSalewithCash,
            boolean aIsEMISale,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {
        // Flow: guard check, then aux id check, then a choice between startPreAuthSale and
        // startSale based on the card scheme result stored in AppState. Any exception from those
        // calls lands in one of four catch clauses. Each of them also broadcasts a null issuer
        // script and resets the receipt fields before calling the listener.
        try {
            synchronized (this) {

                if (!AppState.sessionActive) {

                    // Worked guard: a last start at 40,000 ms and a call at 41,999 ms give 1,999,
                    // which is below 2000, so no sale begins. At 42,000 ms the call passes.
                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        AppState.sessionActive = true;
                        AppState.sessionStartTime = System.currentTimeMillis();
                        // The controller is built before the aux id test, so one exists even when
                        // the sale is refused. aIsTrxOnlineMode is given to it here and passed
                        // again to whichever start method runs.
                        final CardSaleController cardSaleController = new CardSaleController(context, aMswipeWisepadControllerResponseListener, aIsTrxOnlineMode);

                        // A sale starts only when the aux id is empty; setTransactionVerified
                        // clears it. When the id is not empty, the session flag is cleared and a
                        // failure is reported to the listener.
                        if(AppPreferences.getAuxId().length() == 0) {
                            // ICC_CARD is the only scheme result that takes startPreAuthSale;
                            // every other value goes to startSale.
                            if (AppState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                                // Contactless is switched on only for an ICC card in online mode.
                                // An offline ICC sale leaves the AppState setting as it was.
                                if(aIsTrxOnlineMode) {
                                    AppState.setContactlessEnabled(true);
                                }

                                // Both start methods get the same eight arguments, aIsPreAuth and
                                // networkSource included; only the CardSaleController method
                                // differs.
                                cardSaleController.startPreAuthSale(aReferenceId, aSessionTokeniser, aAppTypeName, aIsTrxOnlineMode, aTrxMT3Data,
                                        aTotalAmount, aIsPreAuth, networkSource);
                            } else {
                                cardSaleController.startSale(aReferenceId, aSessionTokeniser, aAppTypeName, aIsTrxOnlineMode,
                                        aTrxMT3Data, aTotalAmount, aIsPreAuth, networkSource);
                            }
                        } else {
                            // Refusal path: the flag is cleared but sessionStartTime keeps the
                            // value set above. A retry is therefore accepted only 2000 ms after
                            // this attempt began, for example at 42,000 ms for an attempt stamped
                            // at 40,000 ms.
                            final Handler handler = new Handler(Looper.getMainLooper());
                            final CardSaleResponseData responseData = new CardSaleResponseData();
                            responseData.setResponseStatus(false);
                            // This refusal carries only the literal reason text, with no looked-up
                            // message, error code or error number.
                            responseData.setResponseFailureReason("Previous transaction is not verified.");
                            responseData.setExceptoinStackTrace("");

                            AppState.sessionActive = false;

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                                }
                            });
                        }

                    } else if (multipleResponsesEnabled) {
                        // Interval rejection with the same values as the login rejections: message
                        // code 20006, error code text from 20001 and error number 105.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final CardSaleResponseData responseData = new CardSaleResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        responseData.setExceptoinStackTrace("");
                        responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        responseData.setErrorNo(105);

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);

                            }
                        });
                    }

                } else if (multipleResponsesEnabled) {
                    // Active-flag rejection. Like every rejection branch, it clears the flag and
                    // restamps the time before posting.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final CardSaleResponseData responseData = new CardSaleResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                    responseData.setExceptoinStackTrace("");
                    responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                    responseData.setErrorNo(105);

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });
                }
            }

        } catch(DeviceException ex) {
            // Device failures copy the exception's message, detail, code and number, as the
            // protocol and SDK clauses below also do.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Inside the Runnable the order is broadcast, then receipt reset, then
                    // callback, all on the main thread. The receipt fields are therefore already
                    // reset when the listener runs.
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(ProtocolException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(SdkException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            // Unlike the login methods, this generic clause prints nothing to standard error. The
            // trace reaches only the response, and no error code or number is set.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Shared body for every public card sale overload; the overloads differ only in the sale-type
     * flags and optional values they pass. Guard and failure handling follow
     * processCardSaleOnlineForApps, with two differences: the controller is always in online mode,
     * and a non-empty aux id does not refuse the request but changes which start method runs.
     */
    private void startCardSaleRequest(
                                      String  aReferenceId,
                                      String  aSessionTokeniser,
                                      String  aAmount,
                                      String  aTipAmount,
                                      String  aMobileNo,
                                      String  aInvoiceNo,
                                      String  aEmail,
                                      String  aNotes,
                                      boolean aIsTipEnabled,
                                      boolean aIsReceiptEnabled,
                                      String  aAmexSecurityCode,
                                      double aConveniencefeePercentage,
                                      double aServiceTaxPercentage,
                                      boolean aIsPreAuth,
                                      boolean aIsSaleWithCash,
                                      String  aSaleWithCashAmount,
                                      boolean aIsEmi,
                                      String  aEMIPeriod,
                                      String  aBankCode,
                                      String aClientId,
                                      String extraNote1,
                                      String extraNote2,
                                      String extraNote3,
                                      String extraNote4,
                                      String extraNote5,
                                      String extraNote6,
                                      String extraNote7,
                                      String extraNote8,
                                      String extraNote9,
                                      String extraNote10,
                                      MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {
        try {

            synchronized (this) {


                // Same two-level check as the logins: the flag must be clear, then the 2000 ms
                // interval must have passed. Failing either leads to a rejection callback only
                // when multipleResponsesEnabled is true.
                if (!AppState.sessionActive) {

                    // Example: after a failure restamps the time at 100,000 ms, a new sale at
                    // 101,200 ms is refused because 1,200 is under 2000, and one at 102,000 ms
                    // goes ahead.
                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        // Flag and time are set together inside the lock before any controller
                        // call, so a second sale cannot pass the guard while this one starts.
                        AppState.sessionActive = true;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        // Online mode is fixed to true for every card sale that comes through this
                        // helper.
                        final CardSaleController cardSaleController = new CardSaleController(context, aMswipeWisepadControllerResponseListener, true);
                        // An empty aux id means no earlier sale is waiting for verification, so
                        // one of the two receipt-taking start methods runs.
                        if(AppPreferences.getAuxId().length() == 0) {

                            if (AppState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                                // Contactless is enabled for every ICC result. This matches
                                // processCardSaleOnlineForApps, whose online-mode test would
                                // always be true here because the mode is fixed.
                                AppState.setContactlessEnabled(true);

                                // Arguments follow this helper's own order, except that the
                                // invoice number moves ahead of the amount. The two percentages
                                // follow aIsReceiptEnabled, and networkSource comes last.
                                cardSaleController.startPreAuthSaleWithReceipt(  aReferenceId,
                                        aSessionTokeniser,
                                        aInvoiceNo,
                                        aAmount,
                                        aTipAmount,
                                        aMobileNo,
                                        aEmail,
                                        aNotes,
                                        aIsTipEnabled,
                                        aIsReceiptEnabled,
                                        aConveniencefeePercentage,
                                        aServiceTaxPercentage,
                                        aIsPreAuth,
                                        aIsSaleWithCash,
                                        aSaleWithCashAmount,
                                        aIsEmi,
                                        aEMIPeriod,
                                        aBankCode,
                                        aClientId,
                                        extraNote1,
                                        extraNote2,
                                        extraNote3,
                                        extraNote4,
                                        extraNote5,
                                        extraNote6,
                                        extraNote7,
                                        extraNote8,
                                        extraNote9,
                                        extraNote10,
                                        networkSource
                                );

                            } else {
                                // Same argument order as the ICC call, with aAmexSecurityCode
                                // added directly after aIsReceiptEnabled.
                                cardSaleController.startSaleWithReceipt(  aReferenceId,
                                        aSessionTokeniser,
                                        aInvoiceNo,
                                        aAmount,
                                        aTipAmount,
                                        aMobileNo,
                                        aEmail,
                                        aNotes,
                                        aIsTipEnabled,
                                        aIsReceiptEnabled,
                                        aAmexSecurityCode,
                                        aConveniencefeePercentage,
                                        aServiceTaxPercentage,
                                        aIsPreAuth,
                                        aIsSaleWithCash,
                                        aSaleWithCashAmount,
                                        aIsEmi,
                                        aEMIPeriod,
                                        aBankCode,
                                        aClientId,
                                        extraNote1,
                                        extraNote2,
                                        extraNote3,
                                        extraNote4,
                                        extraNote5,
                                        extraNote6,
                                        extraNote7,
                                        extraNote8,
                                        extraNote9,
                                        extraNote10,
                                        networkSource
                                );

                            }
                        } else {
                            // When a transaction is still pending verification, the request is
                            // queued instead of run. The client id and extra notes are not
                            // carried over.
                            cardSaleController.startSaleWithReceiptAndAutoVoid(  aReferenceId,
                                    aSessionTokeniser,
                                    aInvoiceNo,
                                    aAmount,
                                    aTipAmount,
                                    aMobileNo,
                                    aEmail,
                                    aNotes,
                                    aIsTipEnabled,
                                    aIsReceiptEnabled,
                                    aAmexSecurityCode,
                                    aConveniencefeePercentage,
                                    aServiceTaxPercentage,
                                    aIsPreAuth,
                                    aIsSaleWithCash,
                                    aSaleWithCashAmount,
                                    aIsEmi,
                                    aEMIPeriod,
                                    aBankCode,
                                    networkSource);

                        }

                    }else if(multipleResponsesEnabled){
                        // Rejection text and codes are the same as for logins and ForApps sales:
                        // codes 20006 and 20001, error number 105.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final CardSaleResponseData responseData = new CardSaleResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        responseData.setExceptoinStackTrace("");
                        responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        responseData.setErrorNo(105);

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                }else if(multipleResponsesEnabled){
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final CardSaleResponseData responseData = new CardSaleResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                    responseData.setExceptoinStackTrace("");
                    responseData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                    responseData.setErrorNo(105);

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });
                }
            }


        } catch(DeviceException ex) {

            // Failure clauses match processCardSaleOnlineForApps. Each resets the shared flag and
            // time, then on the main thread broadcasts a null issuer script, resets receipt fields
            // and calls the listener.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(ProtocolException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(SdkException ex) {
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            responseData.setErrorCode(ex.getErrorCode());
            responseData.setErrorNo(ex.getErrorNo());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            // Generic failures print no trace to standard error; the trace text reaches only the
            // response.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData responseData = new CardSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    broadcastIssuerScript(null);
                    AppState.resetReceiptFields();
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
      * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCardSaleOnline( String aReferenceId,
                                       String aSessionTokeniser,
                                       String aAmount,
                                       String aTipAmount,
                                       String aMobileNo,
                                       String aInvoiceNo,
                                       String aEmail,
                                       String aNotes,
                                       boolean aIsTipEnabled,
                                       boolean aIsReceiptEnabled,
                                       String aAmexSecurityCode,
                                       double aConveniencefeePercentage,
                                       double aServiceTaxPercentage,
                                       String extraNote1,
                                       String extraNote2,
                                       String extraNote3,
                                       String extraNote4,
                                       String extraNote5,
                                       String extraNote6,
                                       String extraNote7,
                                       String extraNote8,
                                       String extraNote9,
                                       String extraNote10,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Plain sale: pre-auth off, sale-with-cash off with an empty cash amount, EMI off with an
        // empty period and bank code, and an empty client id. The fee percentages are forwarded as
        // given.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,aConveniencefeePercentage, aServiceTaxPercentage, false, false, "", false, "", "", "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);
    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCardSaleOnline( String aReferenceId,
                                       String aSessionTokeniser,
                                       String aAmount,
                                       String aTipAmount,
                                       String aMobileNo,
                                       String aInvoiceNo,
                                       String aEmail,
                                       String aNotes,
                                       boolean aIsTipEnabled,
                                       boolean aIsReceiptEnabled,
                                       String aAmexSecurityCode,
                                       double aConveniencefeePercentage,
                                       double aServiceTaxPercentage,
                                       String clientId,
                                       String extraNote1,
                                       String extraNote2,
                                       String extraNote3,
                                       String extraNote4,
                                       String extraNote5,
                                       String extraNote6,
                                       String extraNote7,
                                       String extraNote8,
                                       String extraNote9,
                                       String extraNote10,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Same values as the overload without a client id, except that clientId fills the client
        // id slot instead of an empty string.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,aConveniencefeePercentage, aServiceTaxPercentage, false, false, "", false, "", "", clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @param aSaleWithCash
     * <i>:- Text value of the cash amount to be received by the merchant.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processSaleWithCashOnline( String aReferenceId,
                                           String aSessionTokeniser,
                                           String aAmount,
                                           String aTipAmount,
                                           String aMobileNo,
                                           String aInvoiceNo,
                                           String aEmail,
                                           String aNotes,
                                           boolean aIsTipEnabled,
                                           boolean aIsReceiptEnabled,
                                           String aAmexSecurityCode,
                                           String aSaleWithCash,
                                           String extraNote1,
                                           String extraNote2,
                                           String extraNote3,
                                           String extraNote4,
                                           String extraNote5,
                                           String extraNote6,
                                           String extraNote7,
                                           String extraNote8,
                                           String extraNote9,
                                           String extraNote10,
                                           MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {
        // Sale with cash: both percentages are 0, the sale-with-cash flag is true and
        // aSaleWithCash becomes the cash amount. For example, aAmount "500" and aSaleWithCash
        // "100" reach startCardSaleRequest as two separate strings; no total is formed here.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, false, true, aSaleWithCash, false, "", "", "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @param aSaleWithCash
     * <i>:- Text value of the cash amount to be received by the merchant.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processSaleWithCashOnline( String aReferenceId,
                                           String aSessionTokeniser,
                                           String aAmount,
                                           String aTipAmount,
                                           String aMobileNo,
                                           String aInvoiceNo,
                                           String aEmail,
                                           String aNotes,
                                           boolean aIsTipEnabled,
                                           boolean aIsReceiptEnabled,
                                           String aAmexSecurityCode,
                                           String aSaleWithCash,
                                           String clientId,
                                           String extraNote1,
                                           String extraNote2,
                                           String extraNote3,
                                           String extraNote4,
                                           String extraNote5,
                                           String extraNote6,
                                           String extraNote7,
                                           String extraNote8,
                                           String extraNote9,
                                           String extraNote10,
                                           MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {
        // Same as the sale-with-cash overload above, with clientId forwarded instead of an empty
        // string.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, false, true, aSaleWithCash, false, "", "", clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }


    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processPreauthSaleOnline( String aReferenceId,
                                          String aSessionTokeniser,
                                          String aAmount,
                                          String aTipAmount,
                                          String aMobileNo,
                                          String aInvoiceNo,
                                          String aEmail,
                                          String aNotes,
                                          boolean aIsTipEnabled,
                                          boolean aIsReceiptEnabled,
                                          String aAmexSecurityCode,
                                          String extraNote1,
                                          String extraNote2,
                                          String extraNote3,
                                          String extraNote4,
                                          String extraNote5,
                                          String extraNote6,
                                          String extraNote7,
                                          String extraNote8,
                                          String extraNote9,
                                          String extraNote10,
                                          MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Pre-auth sale: only the pre-auth flag is true. Both percentages are 0, and the cash and
        // EMI values are empty.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, true, false, "", false, "", "", "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processPreauthSaleOnline( String aReferenceId,
                                          String aSessionTokeniser,
                                          String aAmount,
                                          String aTipAmount,
                                          String aMobileNo,
                                          String aInvoiceNo,
                                          String aEmail,
                                          String aNotes,
                                          boolean aIsTipEnabled,
                                          boolean aIsReceiptEnabled,
                                          String aAmexSecurityCode,
                                          String clientId,
                                          String extraNote1,
                                          String extraNote2,
                                          String extraNote3,
                                          String extraNote4,
                                          String extraNote5,
                                          String extraNote6,
                                          String extraNote7,
                                          String extraNote8,
                                          String extraNote9,
                                          String extraNote10,
                                          MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Pre-auth sale with clientId forwarded; all other fixed values match the overload above.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, true, false, "", false, "", "", clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }


    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @param aEmiPeriod
     * <i>:- Text value of EMI period on which the user wants to pay.</i><br>
     * @param aEmiBankCode
     * <i>:- Text value of Bank code to perform EMI transaction for  that particular bank.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processEMISaleOnline( String aReferenceId,
                                      String aSessionTokeniser,
                                      String aAmount,
                                      String aTipAmount,
                                      String aMobileNo,
                                      String aInvoiceNo,
                                      String aEmail,
                                      String aNotes,
                                      boolean aIsTipEnabled,
                                      boolean aIsReceiptEnabled,
                                      String aAmexSecurityCode,
                                      String aEmiPeriod,
                                      String aEmiBankCode,
                                      String extraNote1,
                                      String extraNote2,
                                      String extraNote3,
                                      String extraNote4,
                                      String extraNote5,
                                      String extraNote6,
                                      String extraNote7,
                                      String extraNote8,
                                      String extraNote9,
                                      String extraNote10,
                                      MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // EMI sale: the EMI flag is true, and aEmiPeriod and aEmiBankCode fill the period and bank
        // code slots. Both percentages are 0, and pre-auth and sale-with-cash are off.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, false, false, "", true, aEmiPeriod, aEmiBankCode, "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aTipAmount
     * <i>:- Text value of the transaction tip amount added by the merchant.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aInvoiceNo
     * <i>:- Text value of the invoice number.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aIsTipEnabled
     * <i>:- boolean value of exact tip data.</i><br>
     * @param aIsReceiptEnabled
     * <i>:- boolean value to print receipt automatically</i><br>
     * @param aAmexSecurityCode
     * <i>:- Text value of American Express Security code.</i><br>
     * @param aEmiPeriod
     * <i>:- Text value of EMI period on which the user wants to pay.</i><br>
     * @param aEmiBankCode
     * <i>:- Text value of Bank code to perform EMI transaction for  that particular bank.</i><br>
     * @extraNote1 to 10
     * <i>:- user can add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processEMISaleOnline( String aReferenceId,
                                      String aSessionTokeniser,
                                      String aAmount,
                                      String aTipAmount,
                                      String aMobileNo,
                                      String aInvoiceNo,
                                      String aEmail,
                                      String aNotes,
                                      boolean aIsTipEnabled,
                                      boolean aIsReceiptEnabled,
                                      String aAmexSecurityCode,
                                      String aEmiPeriod,
                                      String aEmiBankCode,
                                      String clientId,
                                      String extraNote1,
                                      String extraNote2,
                                      String extraNote3,
                                      String extraNote4,
                                      String extraNote5,
                                      String extraNote6,
                                      String extraNote7,
                                      String extraNote8,
                                      String extraNote9,
                                      String extraNote10,
                                      MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // EMI sale with clientId forwarded; the other fixed values match the overload above.
        startCardSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aTipAmount,aMobileNo,aInvoiceNo,aEmail,aNotes,aIsTipEnabled,aIsReceiptEnabled,aAmexSecurityCode,0, 0, false, false, "", true, aEmiPeriod, aEmiBankCode, clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }


    /**
     *@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aCardSaleResponseData
     * <i>:- response data of the card sale.</i><br>
     * @param aMSSignatureReceipt
     * <i>:- In this block signature can be caputured.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processCardSaleReceipt( String aMerchantId,
                                        String aSessionTokeniser,
                                        CardSaleResponseData aCardSaleResponseData,
                                        CardSaleReceiptView aMSSignatureReceipt,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
                                        )
    {

        // No guard and no flag set on entry; the lock only serialises building and sending the
        // ReceiptRequest. The failure clauses below still clear sessionActive and restamp the
        // time.
        try {

            synchronized (this) {

                final ReceiptRequest receiptRequest = new ReceiptRequest(context, aMswipeWisepadControllerResponseListener);
                // Last four digits, amount, stand id, TVR, TSI, certificate and PIN flag come from
                // the sale response, and the signature comes from the receipt view. A null
                // response or view throws NullPointerException here, which the generic clause
                // reports as a failed receipt.
                receiptRequest.sendReceipt(aMerchantId,
                           aSessionTokeniser,
                           aCardSaleResponseData.getLast4Digits(),
                           aCardSaleResponseData.getTrxAmount(),
                           aCardSaleResponseData.getStandId(),
                           aCardSaleResponseData.getTVR(),
                           aCardSaleResponseData.getTSI(),
                           aCardSaleResponseData.getCertif(),
                           aCardSaleResponseData.isPin(),
                           aMSSignatureReceipt.getCardSaleSignatureData(),
                           networkSource


                );
            }


        } catch(SdkException ex) {

            // SdkException failures give a CardSaleReceiptResponseData with message and detail but
            // no error code or number. The shared fields are reset before those values are copied.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            // Generic receipt failures end here with the trace text attached, including a
            // NullPointerException from a missing response object or view.
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     *@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAppTypeName
     * <i>:- Text of Appication Name.</i><br>
     * @param aTrxMT3Data
     * <i>:- Text value of Transaction MT3Data.</i><br>
     * @param aIsPinExists
     * <i>:- boolean value of Pin.</i><br>
     * @param aMSSignatureReceipt
     * <i>:- In this block signature can be caputured.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processCardSaleReceiptForApps( String aMerchantId,
                                               String aSessionTokeniser,
                                               String aAppTypeName,
                                               String aTrxMT3Data,
                                               CardSaleReceiptView aMSSignatureReceipt,
                                               boolean aIsPinExists,
                                               MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Same handling as processCardSaleReceipt, but the sale details arrive as aTrxMT3Data text
        // and the PIN flag as aIsPinExists instead of being read from a response object.
        try {

            synchronized (this) {

                final ReceiptRequest receiptRequest = new ReceiptRequest(context, aMswipeWisepadControllerResponseListener);
                // The third argument is always an empty string. The signature still comes from the
                // view, so a null view ends in the generic clause.
                receiptRequest.sendReceiptWithData(aMerchantId,
                        aSessionTokeniser,
                        "",
                        aTrxMT3Data,
                        aIsPinExists,
                        aMSSignatureReceipt.getCardSaleSignatureData(),
                        networkSource


                );
            }


        } catch(SdkException ex) {

            // Same SdkException handling as processCardSaleReceipt: message and detail, no codes,
            // and both shared fields reset.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSaleReceiptResponseData responseData = new CardSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Shared body for the cash and cheque overloads: is_Bank_sale picks payCash or payCheque on a
     * new CashSaleRequest. The guard matches the card paths, but rejections use a fixed text with
     * no codes. Only SdkException and Exception are caught.
     */
    private void startCashSaleRequest(
                                      String aReferenceId,
                                      String aSessionTokeniser,
                                      String aTotalAmount,
                                      String aReceipt,
                                      String aMobileNo,
                                      String aEmail,
                                      String aNotes,
                                      boolean is_Bank_sale,
                                      String aChequeDate,
                                      String aChequeNo,
                                      String aclientId,
                                      String extraNote1,
                                      String extraNote2,
                                      String extraNote3,
                                      String extraNote4,
                                      String extraNote5,
                                      String extraNote6,
                                      String extraNote7,
                                      String extraNote8,
                                      String extraNote9,
                                      String extraNote10,
                                      MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {

                if (!AppState.sessionActive) {

                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        // Flag and time are set before the cash-or-cheque choice, so both paths
                        // sit behind the same guard.
                        AppState.sessionActive = true;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        // Cash path: the cheque date and number are not sent, so the empty strings
                        // the cash overloads pass for them are dropped here.
                        if(!is_Bank_sale){
                            final CashSaleRequest cashSaleRequest = new CashSaleRequest(context, aMswipeWisepadControllerResponseListener);
                            cashSaleRequest.payCash(aReferenceId, aSessionTokeniser, aReceipt, aMobileNo,
                                    aEmail, aTotalAmount,
                                    aNotes,
                                    aclientId,
                                    extraNote1, extraNote2,
                        extraNote3, extraNote4, extraNote5,
                        extraNote6, extraNote7, extraNote8,
                        extraNote9, extraNote10,networkSource
                            );
                        }else{
                            final CashSaleRequest cashSaleRequest = new CashSaleRequest(context, aMswipeWisepadControllerResponseListener);
                            // Cheque path: aChequeDate and aChequeNo follow aNotes; the other
                            // arguments keep the order payCash uses.
                            cashSaleRequest.payCheque(aReferenceId, aSessionTokeniser, aReceipt, aMobileNo,
                                    aEmail, aTotalAmount,
                                    aNotes, aChequeDate,
                                    aChequeNo,
                                    aclientId,
                                    extraNote1, extraNote2,
                                    extraNote3, extraNote4, extraNote5,
                                    extraNote6, extraNote7, extraNote8,
                                    extraNote9, extraNote10,networkSource
                            );
                        }

                    } else if(multipleResponsesEnabled) {
                        // Interval rejection for cash and cheque sales. The reason is the fixed
                        // text "Multiple request exceeds...", not a looked-up message, and no
                        // error code or number is set.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData responseData = new CashSaleResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason("Multiple request exceeds...");
                        responseData.setExceptoinStackTrace("");

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                }  else if(multipleResponsesEnabled) {
                    // Active-flag rejection with the same fixed text. It also clears the flag that
                    // the running request set.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final CashSaleResponseData responseData = new CashSaleResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason("Multiple request exceeds...");
                    responseData.setExceptoinStackTrace("");

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });

                }
            }

        } catch(SdkException ex) {

            // Cash failures skip the issuer-script broadcast and receipt reset that card failures
            // perform. Only the shared flag and time are reset before the callback.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception){
            // Generic cash failures print the trace to standard error and also store it in the
            // response.
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);


            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aReceipt
     * <i>:- Text value of the Cash Sale Receipt.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @extraNote1 to 10
     * <i>:- user may add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCashSaleOnline( String aReferenceId,
                                       String aSessionTokeniser,
                                       String aAmount,
                                       String aReceipt,
                                       String aMobileNo,
                                       String aEmail,
                                       String aNotes,
                                       String extraNote1,
                                       String extraNote2,
                                       String extraNote3,
                                       String extraNote4,
                                       String extraNote5,
                                       String extraNote6,
                                       String extraNote7,
                                       String extraNote8,
                                       String extraNote9,
                                       String extraNote10,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Cash sale: bank flag false, cheque date and number empty, client id empty. The ten notes
        // pass through unchanged.
        startCashSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aReceipt,aMobileNo,aEmail,aNotes, false, "", "",  "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aReceipt
     * <i>:- Text value of the Cash Sale Receipt.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param clientId
     * <i>:- Id of merchant</i><br>
     * @extraNote1 to 10
     * <i>:- user may add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCashSaleOnline( String aReferenceId,
                                       String aSessionTokeniser,
                                       String aAmount,
                                       String aReceipt,
                                       String aMobileNo,
                                       String aEmail,
                                       String aNotes,
                                       String clientId,
                                       String extraNote1,
                                       String extraNote2,
                                       String extraNote3,
                                       String extraNote4,
                                       String extraNote5,
                                       String extraNote6,
                                       String extraNote7,
                                       String extraNote8,
                                       String extraNote9,
                                       String extraNote10,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Cash sale with clientId forwarded in the client id slot.
        startCashSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aReceipt,aMobileNo,aEmail,aNotes, false, "", "",  clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aReceipt
     * <i>:- Text value of the Cash Sale Receipt.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aChequeDate
     * <i>:- Text value of the cheque Date</i><br>
     * @param chequeNo
     * <i>:- Text value of the cheque Number like HDS6685229</i><br>
     * @extraNote1 to 10
     * <i>:- user may add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

     public void processBankSaleOnline( String aReferenceId,
                                        String aSessionTokeniser,
                                        String aAmount,
                                        String aReceipt,
                                        String aMobileNo,
                                        String aEmail,
                                        String aNotes,
                                        String aChequeDate,
                                        String chequeNo,
                                        String extraNote1,
                                        String extraNote2,
                                        String extraNote3,
                                        String extraNote4,
                                        String extraNote5,
                                        String extraNote6,
                                        String extraNote7,
                                        String extraNote8,
                                        String extraNote9,
                                        String extraNote10,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
     {

         // Cheque sale: the bank flag is true, so payCheque runs with the given date and number.
         // The client id is empty.
         startCashSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aReceipt,aMobileNo,aEmail,aNotes, true, aChequeDate, chequeNo, "", extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

     }

    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aReceipt
     * <i>:- Text value of the Cash Sale Receipt.</i><br>
     * @param aMobileNo
     * <i>:- Text value of the mobile number of the cardholder to get receipt of the transaction.</i><br>
     * @param aEmail
     * <i>:- Text value of the email address of the cardholder to get receipt over email.</i><br>
     * @param aNotes
     * <i>:- Text value of the transaction notes like order Id.</i><br>
     * @param aChequeDate
     * <i>:- Text value of the cheque Date</i><br>
     * @param chequeNo
     * <i>:- Text value of the cheque Number like HDS6685229</i><br>
     * @param clientId
     * <i>:- Id of merchant</i><br>
     * @extraNote1 to 10
     * <i>:- user may add any other information regarding the Transaction.</i><br>
     *@param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processBankSaleOnline( String aReferenceId,
                                       String aSessionTokeniser,
                                       String aAmount,
                                       String aReceipt,
                                       String aMobileNo,
                                       String aEmail,
                                       String aNotes,
                                       String aChequeDate,
                                       String chequeNo,
                                       String clientId,
                                       String extraNote1,
                                       String extraNote2,
                                       String extraNote3,
                                       String extraNote4,
                                       String extraNote5,
                                       String extraNote6,
                                       String extraNote7,
                                       String extraNote8,
                                       String extraNote9,
                                       String extraNote10,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        // Cheque sale with clientId forwarded.
        startCashSaleRequest(aReferenceId,aSessionTokeniser,aAmount,aReceipt,aMobileNo,aEmail,aNotes, true, aChequeDate, chequeNo, clientId, extraNote1, extraNote2, extraNote3, extraNote4, extraNote5, extraNote6, extraNote7, extraNote8, extraNote9, extraNote10, aMswipeWisepadControllerResponseListener);

    }

    /**
     *@param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAppTypeName
     * <i>:- Text of Appication Name.</i><br>
     * @param aTrxMT3Data
     * <i>:- Text value of Transaction MT3Data.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processCashSaleOnlineForApps( String aReferenceId,
                                              String aSessionTokeniser,
                                              String aAppTypeName,
                                              String aTrxMT3Data,
                                              MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {
        // Guarded like startCashSaleRequest, but a single sendBasicRequest carries the app type
        // name and MT3 data; there is no cash or cheque branch.
        try {

            synchronized (this) {

                if (!AppState.sessionActive) {

                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        AppState.sessionActive = true;
                        AppState.sessionStartTime = System.currentTimeMillis();

                            // Reference id, token, app type name and MT3 data are forwarded
                            // unchanged with the static network source.
                            final CashSaleRequest cashSaleRequest = new CashSaleRequest(context, aMswipeWisepadControllerResponseListener);
                            cashSaleRequest.sendBasicRequest(aReferenceId, aSessionTokeniser, aAppTypeName, aTrxMT3Data, networkSource);


                    } else if(multipleResponsesEnabled) {
                        // Same fixed rejection text as startCashSaleRequest, with no error code or
                        // number.
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData responseData = new CashSaleResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason("Multiple request exceeds...");
                        responseData.setExceptoinStackTrace("");

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                }  else if(multipleResponsesEnabled) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final CashSaleResponseData responseData = new CashSaleResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason("Multiple request exceeds...");
                    responseData.setExceptoinStackTrace("");

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });

                }
            }

        } catch(SdkException ex) {

            // Only SdkException and Exception are caught. No broadcast or receipt reset happens on
            // failure.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception){
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);


            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     *@param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aAppTypeName
     * <i>:- Text of Appication Name.</i><br>
     * @param aTrxMT3Data
     * <i>:- Text value of Transaction MT3Data.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processBankSaleOnlineForApps( String aReferenceId,
                                              String aSessionTokeniser,
                                              String aAppTypeName,
                                              String aTrxMT3Data,
                                              MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {
        // Sends the same sendBasicRequest call, with the same arguments, as
        // processCashSaleOnlineForApps. Nothing in this method marks the request as a cheque sale.
        try {

            synchronized (this) {

                if (!AppState.sessionActive) {

                    if ((System.currentTimeMillis() - AppState.sessionStartTime) >= requestIntervalMillis) {

                        AppState.sessionActive = true;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        final CashSaleRequest cashSaleRequest = new CashSaleRequest(context, aMswipeWisepadControllerResponseListener);
                        cashSaleRequest.sendBasicRequest(aReferenceId, aSessionTokeniser, aAppTypeName, aTrxMT3Data, networkSource);


                    } else if(multipleResponsesEnabled) {
                        final Handler handler = new Handler(Looper.getMainLooper());
                        final CashSaleResponseData responseData = new CashSaleResponseData();
                        responseData.setResponseStatus(false);
                        responseData.setResponseFailureReason("Multiple request exceeds...");
                        responseData.setExceptoinStackTrace("");

                        AppState.sessionActive = false;
                        AppState.sessionStartTime = System.currentTimeMillis();

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                            }
                        });
                    }

                }  else if(multipleResponsesEnabled) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    final CashSaleResponseData responseData = new CashSaleResponseData();
                    responseData.setResponseStatus(false);
                    responseData.setResponseFailureReason("Multiple request exceeds...");
                    responseData.setExceptoinStackTrace("");

                    AppState.sessionActive = false;
                    AppState.sessionStartTime = System.currentTimeMillis();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                        }
                    });

                }
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception){
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData responseData = new CashSaleResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);


            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     *@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the <i>authenticateMerchant.</i><br>
     * @param aCashSaleResponseData
     * <i>:- response data of the cash sale.</i><br>
     * @param aMSSignatureReceipt
     * <i>:- In this block signature can be caputured.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processCashSaleReceipt( String aMerchantId,
                                        String aSessionTokeniser,
                                        CashSaleResponseData aCashSaleResponseData,
                                        CashSaleReceiptView aMSSignatureReceipt,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Unguarded. Invoice and voucher numbers come from the cash sale response and the
        // signature from the view. A null response or view therefore ends in the generic clause as
        // a failed CashSaleReceiptResponseData.
        try {

            synchronized (this) {


                final CashSaleReceiptTask cashSaleReceiptTask = new CashSaleReceiptTask(context, aMswipeWisepadControllerResponseListener);
                // The signature data is read from the view at the moment the request is built
                // here, together with the invoice and voucher numbers.
                cashSaleReceiptTask.sendCashSaleReceipt(aMerchantId,
                        aSessionTokeniser,
                        aCashSaleResponseData.getInvoiceNo(),
                        aCashSaleResponseData.getVoucherNo(),
                        aMSSignatureReceipt.getCashSaleSignatureData(),networkSource);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleReceiptResponseData responseData = new CashSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            // The session flag is cleared and the time restamped here, even though this method
            // never set the flag.
            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleReceiptResponseData responseData = new CashSaleReceiptResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     *@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the <i>authenticateMerchant.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void getLastTransactionDetails( String aMerchantId,
                                           String aSessionTokeniser,
                                           MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        // Unguarded read. Neither its start nor its failure clauses touch sessionActive or
        // sessionStartTime, unlike the overload with a client id.
        try {

            synchronized (this) {


                final LastTransactionClient lastTransactionClient = new LastTransactionClient(context, aMswipeWisepadControllerResponseListener);
                // requestLastTransaction takes only merchant id, token and network source. The
                // client id overload calls requestTransactionDetail instead.
                lastTransactionClient.requestLastTransaction(aMerchantId, aSessionTokeniser, networkSource);
            }

        } catch(SdkException ex) {

            // Failure responses here leave both shared fields untouched and carry message and
            // detail only.
            final Handler handler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData responseData = new LastTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData responseData = new LastTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the <i>authenticateMerchant.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void getLastTransactionDetails( String aMerchantId,
                                           String aSessionTokeniser,
                                           String aClientId,
                                           MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Client id overload. The failure clauses clear sessionActive but leave sessionStartTime
        // as it was, so the 2000 ms interval still counts from the last guarded start.
        try {

            synchronized (this) {


                final LastTransactionClient lastTransactionClient = new LastTransactionClient(context, aMswipeWisepadControllerResponseListener);
                lastTransactionClient.requestTransactionDetail(aMerchantId, aSessionTokeniser, aClientId, networkSource);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData responseData = new LastTransactionResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final LastTransactionResponseData responseData = new LastTransactionResponseData();
            responseData.setResponseStatus(false);

            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     *@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the <i>authenticateMerchant.</i><br>
     * @param aFirst6Digits
     * <i>:- Text value of First six digits of the card.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of total amount of the transaction.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void getEMISaleTrxDetails ( String aMerchantId,
                                       String aSessionTokeniser,
                                       String aFirst6Digits,
                                       String aTrxAmount,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Sends the card's first six digits and the amount to EmiTransactionManager. Failures
        // clear the flag without restamping the time.
        try {

            synchronized (this) {


                final EmiTransactionManager emiTransactionManager = new EmiTransactionManager(context, aMswipeWisepadControllerResponseListener);
                // First six digits and amount are passed as text; nothing in this class checks
                // their length or format.
                emiTransactionManager.sendEmiRequest(aMerchantId, aSessionTokeniser, aFirst6Digits, aTrxAmount, networkSource);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final EMITransactionDetailsResponseData responseData = new EMITransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final EMITransactionDetailsResponseData responseData = new EMITransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of the Session tokenizer that was retreived from the <i>authenticateMerchant.</i><br>
     * @param aTrxDate
     * <i>:- Text value of the Date of the transaction.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of total amount of the transaction.</i><br>
     * @param aLast4Digits
     * <i>:- Text value of last four digits of the card.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void getCardSaleTrxDetails ( String aMerchantId,
                                        String aSessionTokeniser,
                                        String aTrxDate,
                                        String aTrxAmount,
                                        String aLast4Digits,
                                        String aClientId,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Looks up a card sale through TransactionManager.sendTransaction, always with
        // TransactionType.TRX_VOID as the type. aClientId is forwarded unchanged.
        try {

            synchronized (this) {

                final TransactionManager transactionManager = new TransactionManager(context, aMswipeWisepadControllerResponseListener);
                transactionManager.sendTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, aClientId, networkSource, TransactionManager.TransactionType.TRX_VOID);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    public void getCardSaleTrxDetails ( String aMerchantId,
                                        String aSessionTokeniser,
                                        String aTrxDate,
                                        String aTrxAmount,
                                        String aLast4Digits,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {

                final TransactionManager transactionManager = new TransactionManager(context, aMswipeWisepadControllerResponseListener);
                // Overload without a client id: same call and type, with an empty string in the
                // client id slot.
                transactionManager.sendTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, "", networkSource, TransactionManager.TransactionType.TRX_VOID);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    public void getCardSaleTrxDetailsForOTP ( String aMerchantId,
                                        String aSessionTokeniser,
                                        String aTrxDate,
                                        String aTrxAmount,
                                        String aLast4Digits,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {

                final TransactionManager transactionManager = new TransactionManager(context, aMswipeWisepadControllerResponseListener);
                // Calls sendTransactionLegacy rather than sendTransaction, with an empty client id
                // and the same TRX_VOID type.
                transactionManager.sendTransactionLegacy(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, "", networkSource, TransactionManager.TransactionType.TRX_VOID);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }



    /**
     * @param aReferenceId
     * <i>:- Reference Id.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aCardFirstSixDigits
     * <i>:- Text value of first six digits of the card like 543808.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */


    public void getCardScheme( String aReferenceId,
                               String aSessionTokeniser,
                               String aCardFirstSixDigits,
                               MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        // Unguarded, but it sets the flag and stamps the time on every call, so guarded requests
        // are turned away until the flag is cleared. The request carries no network source.
        try {

            synchronized (this) {

                // Stamping the time here also restarts the 2000 ms interval that guarded methods
                // measure.
                AppState.sessionActive = true;
                AppState.sessionStartTime = System.currentTimeMillis();
                final CardTypeManager cardTypeManager = new CardTypeManager(context, aMswipeWisepadControllerResponseListener);
                cardTypeManager.requestCardType(aReferenceId, aSessionTokeniser, aCardFirstSixDigits);

            }

        } catch(SdkException ex) {

            // Failures reset both shared fields, which undoes the flag set at the start of this
            // call.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardTypeResponseData responseData = new CardTypeResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardTypeResponseData responseData = new CardTypeResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**@param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */
    public void initiateVoidTransactionWithOTP (String aMerchantId,
                                                String aSessionTokeniser,
                                                MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener){

        // Requests an OTP with only merchant id and session token. No network source is passed,
        // and the flag is cleared only if starting fails.
        try {

            synchronized (this) {

                final OtpRequest otpRequest= new OtpRequest(context, aMswipeWisepadControllerResponseListener);
                // Only two arguments go to OtpRequest, which is built per call with the stored
                // Context and the given listener.
                otpRequest.sendOtpRequest(aMerchantId, aSessionTokeniser);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final OTPResponseData responseData = new OTPResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final OTPResponseData responseData = new OTPResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aTrxDate
     * <i>:- Text value of date of the transaction.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aLast4Digits
     * <i>:- Text value of last four digits of the card.</i><br>
     * @param aStanId
     * <i>:- Text value of the stan of the transaction retrieved from the Transaction details.</i><br>
     * @param aVoucherNo
     * <i>:- Text value of the Voucher No retrieved from the Transaction details.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processVoidTransaction(
            String aMerchantId,
            String aSessionTokeniser,
            String aTrxDate,
            String aTrxAmount,
            String aLast4Digits,
            String aStanId,
            String aVoucherNo,
            String aClientId,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Void through TransactionProcessor with an empty merchant invoice number and TRX_VOID.
        // processPreauthVoidTransaction uses the same call with an invoice number and TRX_PREAUTH.
        try {

            synchronized (this) {


                final TransactionProcessor transactionProcessor = new TransactionProcessor(context, aMswipeWisepadControllerResponseListener);
                // Argument order: merchant id, token, date, amount, last four digits, stan and
                // voucher number, then the empty invoice value, the client id, the network source
                // and the type.
                transactionProcessor.sendTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, aStanId, aVoucherNo, "", aClientId, networkSource, TransactionProcessor.TransactionType.TRX_VOID);

            }

        } catch(SdkException ex) {

            // SdkException failures report a VoidTransactionResponseData and reset both shared
            // fields.
            final Handler handler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData responseData = new VoidTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Generic failures are reported as TransactionDetailsResponseData, while SdkException
            // failures use VoidTransactionResponseData. A listener for this call may therefore
            // receive either type.
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aTrxDate
     * <i>:- Text value of date of the transaction.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aLast4Digits
     * <i>:- Text value of last four digits of the card.</i><br>
     * @param aStanId
     * <i>:- Text value of the stan of the transaction retrieved from the Transaction details.</i><br>
     * @param aVoucherNo
     * <i>:- Text value of the Voucher No retrieved from the Transaction details.</i><br>
     * @param aClientId
     * <i>:- Text value of client code retrieved from the Login.</i><br>
     * @param otp
     * <i>:- Text value of the OTP.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void processVoidTransactionWithOTP(
            String aMerchantId,
            String aSessionTokeniser,
            String aTrxDate,
            String aTrxAmount,
            String aLast4Digits,
            String aStanId,
            String aVoucherNo,
            String aClientId,
            String otp,
            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {

                // OTP void through TransactionHandler.startTransaction. The OTP follows the client
                // id, and the empty string stands in the same position as in
                // processVoidTransaction's call.
                final TransactionHandler transactionHandler = new TransactionHandler(context, aMswipeWisepadControllerResponseListener);

                transactionHandler.startTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, aStanId, aVoucherNo, "", aClientId, otp, networkSource, TransactionHandler.TransactionType.TRX_VOID);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData responseData = new VoidTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Again two response types: VoidTransactionResponseData for SdkException,
            // TransactionDetailsResponseData for anything else.
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * Deprecated overload without a client id. It makes the same TransactionProcessor call, with
     * empty strings for both the invoice and client id values.
     */
    @Deprecated
    public void processVoidTransaction( String aMerchantId,
                                        String aSessionTokeniser,
                                        String aTrxDate,
                                        String aTrxAmount,
                                        String aLast4Digits,
                                        String aStanId,
                                        String aVoucherNo,
                                        MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {


                final TransactionProcessor transactionProcessor = new TransactionProcessor(context, aMswipeWisepadControllerResponseListener);
                transactionProcessor.sendTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, aStanId, aVoucherNo, "", "", networkSource, TransactionProcessor.TransactionType.TRX_VOID);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData responseData = new VoidTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    public void getPreauthSaleTrxDetails( String aMerchantId,
                                          String aSessionTokeniser,
                                          String aTrxDate,
                                          String aTrxAmount,
                                          String aLast4Digits,
                                          MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        // Looks up a pre-auth sale by date, amount and last four digits. Failures clear the flag
        // but not the time.
        try {

            synchronized (this) {


                final PreauthTransactionDetailsTask preauthTransactionDetailsTask = new PreauthTransactionDetailsTask(context, aMswipeWisepadControllerResponseListener);
                // Date, amount and last four digits are forwarded with the static network source;
                // this lookup takes no stan or voucher number.
                preauthTransactionDetailsTask.sendRequest(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final PreauthTransactionDetailsResponsedata responseData = new PreauthTransactionDetailsResponsedata();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final PreauthTransactionDetailsResponsedata responseData = new PreauthTransactionDetailsResponsedata();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aTrxDate
     * <i>:- Text value of date of the transaction.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aLast4Digits
     * <i>:- Text value of last four digits of the card.</i><br>
     * @param aStanId
     * <i>:- Text value of the stan of the transaction retrieved from the Transaction details.</i><br>
     * @param aVoucherNo
     * <i>:- Text value of the Voucher No retrieved from the Transaction details.</i><br>
     * @param aMerchantInvoiceNo
     * <i>:- Text value of date of the Bank Invoice No of the trasction to be voided.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */


    public void processPreauthVoidTransaction( String aMerchantId,
                                               String aSessionTokeniser,
                                               String aTrxDate,
                                               String aTrxAmount,
                                               String aLast4Digits,
                                               String aStanId,
                                               String aVoucherNo,
                                               String aMerchantInvoiceNo,
                                               MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener)
    {

        try {

            synchronized (this) {


                final TransactionProcessor transactionProcessor = new TransactionProcessor(context, aMswipeWisepadControllerResponseListener);
                // Pre-auth void: aMerchantInvoiceNo fills the slot that plain voids leave empty,
                // the client id is empty and the type is TRX_PREAUTH.
                transactionProcessor.sendTransaction(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, aLast4Digits, aStanId, aVoucherNo, aMerchantInvoiceNo, "", networkSource, TransactionProcessor.TransactionType.TRX_PREAUTH);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData responseData = new VoidTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
        exception.printStackTrace();
        final Handler handler = new Handler(Looper.getMainLooper());
        // As in the other voids, generic failures use TransactionDetailsResponseData rather than
        // VoidTransactionResponseData.
        final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
        responseData.setResponseStatus(false);
        responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

        final StringWriter buffer = new StringWriter();
        final PrintWriter pw = new PrintWriter(buffer);
        exception.printStackTrace(pw);
        final String stackTrace = buffer.toString();

        responseData.setExceptoinStackTrace(stackTrace);

        handler.post(new Runnable() {
            @Override
            public void run() {
                aMswipeWisepadControllerResponseListener.onReponseData(responseData);
            }
        });

    }
}



    /**
     * Unguarded cash sale lookup by date and amount, with a client id. Failures clear the flag
     * only.
     */
    public void getCashSaleTrxDetails(
                                      String aMerchantId,
                                      String aSessionTokeniser,
                                      String aTrxDate,
                                      String aTrxAmount,
                                      String aClientId,
                                      MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {


                final CashSaleTrxRequest cashSaleTrxRequest = new CashSaleTrxRequest(context, aMswipeWisepadControllerResponseListener);
                // The fifth argument is always an empty string and the sixth is always true, with
                // aClientId after them.
                cashSaleTrxRequest.sendCashSaleRequest(aMerchantId, aSessionTokeniser, aTrxDate, aTrxAmount, "", true, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            // Failures clear the flag but keep the time, so the guard interval still counts from
            // the last guarded start.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleTrxDetailsResponseData responseData = new CashSaleTrxDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {

            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSaleTrxDetailsResponseData responseData = new CashSaleTrxDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aTrxDate
     * <i>:- Text value of date of the transaction.</i><br>
     * @param aTrxAmount
     * <i>:- Text value of the transaction amount.</i><br>
     * @param aVoucherNo
     * <i>:- Text value of the Voucher No retrieved from the Transaction details.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */


    public void processCashVoidTransaction( String aMerchantId,
                                            String aSessionTokeniser,
                                            String aTrxDate,
                                            String aTrxAmount,
                                            String aVoucherNo,
                                            MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        try {

            synchronized (this) {


                final VoidTransactionRequest voidTransactionRequest = new VoidTransactionRequest(context, aMswipeWisepadControllerResponseListener);
                // Cash void through VoidTransactionRequest with date, amount and voucher number;
                // no card data is involved.
                voidTransactionRequest.sendVoidRequest(aMerchantId,aSessionTokeniser,aTrxDate,aTrxAmount, aVoucherNo,networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final VoidTransactionResponseData responseData = new VoidTransactionResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            // Generic failures here use TransactionDetailsResponseData, unlike the
            // VoidTransactionResponseData of the SdkException clause.
            final TransactionDetailsResponseData responseData = new TransactionDetailsResponseData();
            responseData.setResponseStatus(false);
            responseData.setResponseFailureReason(exception.getLocalizedMessage());

            AppState.sessionActive = false;
            AppState.sessionStartTime = System.currentTimeMillis();

            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Unguarded card history read. This overload sends an empty client id, and failures clear the
     * flag but not the time.
     */
    public void  getCardHistory( String aMerchantId,
                                 String aSessionTokeniser,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                // The empty string is the client id for this overload.
                final CardHistoryManager cardHistoryManager = new CardHistoryManager(context, aMswipeWisepadControllerResponseListener);
                cardHistoryManager.requestCardHistory(aMerchantId, aSessionTokeniser, "", networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData responseData = new CardHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData responseData = new CardHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    public void getCardHistory( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aClientId,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CardHistoryManager cardHistoryManager = new CardHistoryManager(context, aMswipeWisepadControllerResponseListener);
                // Client id forwarded; otherwise identical to the overload above.
                cardHistoryManager.requestCardHistory(aMerchantId, aSessionTokeniser, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData responseData = new CardHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardHistoryDetailsResponseData responseData = new CardHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Cash history read with an empty client id, using the same failure handling as the card
     * history reads.
     */
    public void  getCashHistory( String aMerchantId,
                                 String aSessionTokeniser,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CashHistoryDetailsRequest cashHistoryDetailsRequest = new CashHistoryDetailsRequest(context, aMswipeWisepadControllerResponseListener);
                cashHistoryDetailsRequest.requestCashHistory(aMerchantId, aSessionTokeniser, "", networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData responseData = new CashHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData responseData = new CashHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    public void  getCashHistory( String aMerchantId,
                                  String aSessionTokeniser,
                                  String aClientId,
                                  MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CashHistoryDetailsRequest cashHistoryDetailsRequest = new CashHistoryDetailsRequest(context, aMswipeWisepadControllerResponseListener);
                // Client id forwarded to requestCashHistory.
                cashHistoryDetailsRequest.requestCashHistory(aMerchantId, aSessionTokeniser, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData responseData = new CashHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashHistoryDetailsResponseData responseData = new CashHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * Cheque history through BankHistoryDetailsManager with an empty client id. Failures clear the
     * flag only.
     */
    public void  getBankHistory( String aMerchantId,
                                 String aSessionTokeniser,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final BankHistoryDetailsManager bankHistoryDetailsManager = new BankHistoryDetailsManager(context, aMswipeWisepadControllerResponseListener);
                bankHistoryDetailsManager.sendHistoryRequest(aMerchantId, aSessionTokeniser, "", networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData responseData = new BankHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData responseData = new BankHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    public void  getBankHistory( String aMerchantId,
                                  String aSessionTokeniser,
                                  String aClientId,
                                  MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final BankHistoryDetailsManager bankHistoryDetailsManager = new BankHistoryDetailsManager(context, aMswipeWisepadControllerResponseListener);
                // Client id forwarded to sendHistoryRequest.
                bankHistoryDetailsManager.sendHistoryRequest(aMerchantId, aSessionTokeniser, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData responseData = new BankHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final BankHistoryDetailsResponseData responseData = new BankHistoryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getCardSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CardSummaryRequest cardSummaryRequest = new CardSummaryRequest(context, aMswipeWisepadControllerResponseListener);
                // aSelectedDate is forwarded unchanged as the day to summarise; the client id slot
                // is empty in this overload.
                cardSummaryRequest.sendSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, "", networkSource);

            }

        } catch(SdkException ex) {

            // Summary failures clear sessionActive only; sessionStartTime keeps its last guarded
            // value.
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData responseData = new CardSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData responseData = new CardSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getCardSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 String aClientId,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CardSummaryRequest cardSummaryRequest = new CardSummaryRequest(context, aMswipeWisepadControllerResponseListener);
                // Same summary request, with aClientId after the date.
                cardSummaryRequest.sendSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData responseData = new CardSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CardSummaryDetailsResponseData responseData = new CardSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getCashSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CashSummaryTask cashSummaryTask = new CashSummaryTask(context, aMswipeWisepadControllerResponseListener);
                // Cash summary for aSelectedDate with an empty client id. Failures clear the flag
                // only.
                cashSummaryTask.sendCashSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, "", networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData responseData = new CashSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData responseData = new CashSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getCashSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 String aClientId,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final CashSummaryTask cashSummaryTask = new CashSummaryTask(context, aMswipeWisepadControllerResponseListener);
                // Client id forwarded after the selected date.
                cashSummaryTask.sendCashSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData responseData = new CashSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final CashSummaryDetailsResponseData responseData = new CashSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }


    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getBankSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final BankSummaryDetailsManager bankSummaryDetailsManager = new BankSummaryDetailsManager(context, aMswipeWisepadControllerResponseListener);
                // Cheque summary through BankSummaryDetailsManager with an empty client id.
                bankSummaryDetailsManager.sendSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, "", networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData responseData = new BankSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData responseData = new BankSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aSelectedDate
     * <i>:- selectedDate to retrieve particular date summary details.</i><br>
     * @param aClientId
     * <i>:- Id of merchant</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback.</i><br>
     */

    public void  getBankSummary( String aMerchantId,
                                 String aSessionTokeniser,
                                 String aSelectedDate,
                                 String aClientId,
                                 MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener

    )
    {

        try {

            synchronized (this) {


                final BankSummaryDetailsManager bankSummaryDetailsManager = new BankSummaryDetailsManager(context, aMswipeWisepadControllerResponseListener);
                // Client id forwarded after the selected date.
                bankSummaryDetailsManager.sendSummaryRequest(aMerchantId, aSessionTokeniser, aSelectedDate, aClientId, networkSource);

            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData responseData = new BankSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final BankSummaryDetailsResponseData responseData = new BankSummaryDetailsResponseData();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }
    }

    /**
     * @param aMerchantId
     * <i>:- Text value of Merchant ID.</i><br>
     * @param aSessionTokeniser
     * <i>:- Text value of session tokeniser retrieved from the login response.</i><br>
     * @param aTxtAmount
     * <i>:- Text value of total Amount.</i><br>
     * @param aCardLastFourDigits
     * <i>:- Text value of card last four digits.</i><br>
     * @param aStanNo
     * <i>:- Txt value of Stan No of the transaction to be Resend..</i><br>
     * @param aMswipeWisepadControllerResponseListener
     * <i>:- MSWisepadControllerResponseListener callback</i><br>
     */

    public void processResendReceipt ( String aMerchantId,
                                       String aSessionTokeniser,
                                       String aTxtAmount,
                                       String aCardLastFourDigits,
                                       String aStanNo,
                                       MSWisepadControllerResponseListener aMswipeWisepadControllerResponseListener
    )
    {

        // Unguarded. Asks ResendReceiptRequest to send the receipt again for the sale identified
        // by amount, last four digits and stan number. Failures clear the flag but not the time.
        try {

            synchronized (this) {


                final ResendReceiptRequest resendReceiptRequest = new ResendReceiptRequest(context, aMswipeWisepadControllerResponseListener);
                // Arguments go in the order merchant id, token, amount, last four digits, stan
                // number, then network source.
                resendReceiptRequest.sendResendReceipt(aMerchantId, aSessionTokeniser, aTxtAmount, aCardLastFourDigits, aStanNo, networkSource);
            }

        } catch(SdkException ex) {

            final Handler handler = new Handler(Looper.getMainLooper());
            final ResendReceiptResponsedata responseData = new ResendReceiptResponsedata();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(ex.getLocalizedMessage());
            responseData.setExceptoinStackTrace(ex.getDetail());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        } catch(Exception exception) {
            exception.printStackTrace();
            final Handler handler = new Handler(Looper.getMainLooper());
            final ResendReceiptResponsedata responseData = new ResendReceiptResponsedata();
            responseData.setResponseStatus(false);
            AppState.sessionActive = false;
            responseData.setResponseFailureReason(exception.getLocalizedMessage());
            final StringWriter buffer = new StringWriter();
            final PrintWriter pw = new PrintWriter(buffer);
            exception.printStackTrace(pw);
            final String stackTrace = buffer.toString();

            responseData.setExceptoinStackTrace(stackTrace);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    aMswipeWisepadControllerResponseListener.onReponseData(responseData);
                }
            });

        }


    }


    /**
     * Sends a broadcast Intent with a fixed action string and the script under the "issuerScript"
     * extra. Every call in this class passes null, so receivers get a null extra. It runs inside
     * posted Runnables and needs context to be set, which getSharedMSWisepadController does.
     */
    private void broadcastIssuerScript(String issuerScript){
        Intent intent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
        intent.putExtra("issuerScript", issuerScript);
        context.sendBroadcast(intent);

    }

}
