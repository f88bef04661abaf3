/*
 * A base activity for card-sale screens that talks to a card device through a bound controller
 * service and reports progress through overridable hooks. One second after onStart it binds the
 * service, and once bound it initialises the controller with the activity's flags and its inner
 * response handler. Subclasses call connectDevice and runCardAction. Results arrive later on
 * DeviceResponseHandler, which turns each status enum into a string resource and passes it to
 * showMessage, showError or another hook, all of which are empty here. State shared across these
 * paths is deviceController (null until bound), cardData, pin, pinBypassed and deviceName. Dialogs
 * handle application choice, paired-device choice, the PIN and turning Bluetooth on.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceController;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.device.WisePadConnection;
import com.mivanor.wisepad.sdk.device.WisePadTransactionState;
import com.mivanor.wisepad.sdk.util.SdkUtils;
import com.mivanor.wisepad.sdk.view.WisepadBaseActivity;

import java.util.ArrayList;
import java.util.Hashtable;

public class CardSaleActivity extends WisepadBaseActivity {
    /**
     * Null until onServiceConnected succeeds, and set back to null in onServiceDisconnected. Every
     * use in this class except the paired-device lookup checks for null first.
     */
    public MSWisepadDeviceController deviceController = null;
    /**
     * Created in onCreate, so it exists before the delayed bind hands it to the controller's init
     * call.
     */
    public DeviceResponseHandler responseListener = null;
    /**
     * Set true only after the binder cast succeeds. Together with bindRequested it decides whether
     * unbindDeviceService calls unbindService.
     */
    public boolean serviceBound;

    /**
     * Replaced with the object stored under "cardData" when the device asks for online processing.
     * Its scheme result picks the next step.
     */
    public CardData cardData = new CardData();
    /**
     * Used as the title of every dialog built through SdkUtils here. It stays empty unless a
     * subclass sets it.
     */
    public String title = "";

    /**
     * These three flags are read once, in onServiceConnected, and passed to the controller's init
     * call. Changing them later does not reach a controller that is already bound.
     */
    public boolean emvEnabled = false;
    public boolean magStripeEnabled = true;
    public boolean bluetoothEnabled = false;
    /**
     * Latches true on the first connectDevice call, whether or not a controller was present. After
     * that, connectDevice does nothing, while the dialog and Bluetooth paths call connect
     * directly.
     */
    protected boolean connectRequested = false;
    /**
     * Filled from the Bluetooth device name when the connection result is CONNECTED.
     */
    protected String deviceName = "";
    /**
     * Cleared each time the device starts waiting for a card and set on a PIN_BYPASS result, so it
     * describes only the current card.
     */
    public boolean pinBypassed = false;
    /**
     * Holds the delayed bind posted in onStart. onStop clears its whole queue.
     */
    private final Handler bindHandler = new Handler();
    /**
     * The return value of bindService. When true, an unbind is owed even if onServiceConnected has
     * not been called yet.
     */
    private boolean bindRequested = false;

    /**
     * runCardAction tests only for CHECKCARD. START and DEVICE_INFO both take the device-info
     * branch.
     */
    public enum CardAction {
        CHECKCARD,
        START,
        DEVICE_INFO
    }

    /**
     * Set from the PIN dialog only when the trimmed input is four characters long, just before
     * onOnlineProcess is called.
     */
    public String pin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from the window flag is swallowed, so creation goes on without the
        // keep-screen-on flag.
        try {
            // keep the screen on while the activity is shown
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
        }

        responseListener = new DeviceResponseHandler();

    }


    @Override
    protected void onStart() {
        // The bind runs 1000 ms after start. If the activity stops within that second, onStop
        // removes the posted runnable and no bind happens.
        bindHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Exceptions from bindService are printed, not rethrown. The activity then
                    // stays unbound and deviceController stays null.
                    bindDeviceService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Exceptions from unbinding are printed so that super.onStop still runs.
        try {
            // A delayed bind that has not run yet is cancelled, and a bind still waiting to
            // connect is released as well.
            bindHandler.removeCallbacksAndMessages(null);
            unbindDeviceService();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    void bindDeviceService() {
        // BIND_AUTO_CREATE makes the system create the service if it is not running. The intent
        // targets the controller class inside this app.
        Intent bindServiceIntent = new Intent(this, MSWisepadDeviceController.class);
        bindRequested = bindService(bindServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindDeviceService() {
        // unbindService throws for a connection that is not bound. Checking both flags avoids
        // that. Clearing them makes a second call do nothing.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // The cast to the controller's LocalBinder works only when the service runs in
                // this process. If it fails, the catch below leaves serviceBound false.
                MSWisepadDeviceController.LocalBinder binder = (MSWisepadDeviceController.LocalBinder) service;
                deviceController = binder.getService();

                serviceBound = true;

                /**
                 * Once bound to the service, open the device layer with the proper parameters.
                 */

                if (deviceController != null) {
                    // The SWIPE_OR_INSERT mode and the flag values are fixed at this point,
                    // together with the listener that receives every later callback.
                    deviceController.initMswipeWisepadDeviceController(responseListener,
                            emvEnabled, false, magStripeEnabled, bluetoothEnabled, MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
                }
            } catch (Exception ex) {

            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // Called when the service connection is lost, not on unbindService. Clearing the
            // controller makes the state getters return their defaults.
            serviceBound = false;
            deviceController = null;
        }
    };

    /**
     * Asks the controller to connect at most once per activity instance. Later calls are ignored
     * because connectRequested stays true.
     */
    public void connectDevice() {
        if (!connectRequested) {
            if (deviceController != null) {
                deviceController.connect();
            }
            connectRequested = true;
        }
    }

    /**
     * Reports NOT_CONNECTED while no controller is bound, for example during the first second
     * after start.
     */
    public WisePadConnection getConnectionState() {
        if (deviceController != null) {
            return deviceController.getWisepadConnectionState();
        }

        return WisePadConnection.WisePadConnection_NOT_CONNECTED;
    }

    /**
     * Reports Ready while no controller is bound.
     */
    public WisePadTransactionState getTransactionState() {
        if (deviceController != null) {
            return deviceController.getWisePadTransactionState();
        }

        return WisePadTransactionState.WisePadTransactionState_Ready;
    }

    /**
     * ************************ override the following **************************************
     */
    public void onWaitingForCard() {
    }

    /**
     * Called on the SET_AMOUNT step, before the processing message is shown.
     */
    public void onSetAmount() {
    }

    /**
     * Receives each connection result from the controller unchanged, including the ones that also
     * open a dialog.
     */
    public void onConnectionChanged(WisePadConnection connection) {
    }

    /**
     * Receives informational text already resolved from string resources, or the raw "key" value
     * for a PIN_Asterisk result.
     */
    public void showMessage(String msg) {
    }

    /**
     * Receives failure text for errors, declines and rejected card results.
     */
    public void showError(String msg) {
    }

    /**
     * Receives the controller's device-info table unchanged.
     */
    public void onDeviceInfo(Hashtable<String, String> data) {
    }

    /**
     * Called for ICC and magnetic cards as soon as online processing is requested, and for
     * MAG_AMEXCARD only after a valid PIN is entered.
     */
    public void onOnlineProcess() {
    }

    /**
     * Checks three cases in order. If there is no controller or it is still connecting, an info
     * dialog appears. If it is not connecting but no device is present, a dialog's OK retries the
     * connection. Otherwise the command is sent. For example, a CONNECTING state shows the first
     * dialog even when a device is present.
     */
    public void runCardAction(final CardAction action) {
        if (deviceController == null || deviceController.getWisepadConnectionState() == WisePadConnection.WisePadConnection_CONNECTING) {
            String strMessage = getResources()
                    .getString(R.string.mswisepadview_connecting_to_wisepad_if_its_taking_longer_than_usual_please_restart_the_wisepad_and_try_reconnecting);

            final Dialog dialog = SdkUtils.createDialog(this, title, strMessage,
                    SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

            ((Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } else if (deviceController != null && deviceController.isDevicePresent() == false) {
            String strMessage = getString(R.string.mswisepadview_wisepad_not_connected_please_make_sure_that_the_wisepad_is_switched_on);

            final Dialog dialog = SdkUtils.createDialogWithButtons(this, title, strMessage,
                    SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getString(R.string.ok), "");
            ((Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The OK button retries the connection directly, without going through
                    // connectDevice and its one-time latch.
                    if (deviceController != null) {
                        deviceController.connect();
                    }
                    dialog.dismiss();
                }
            });

            dialog.show();

        } else if (deviceController != null) {
            // CHECKCARD always uses SWIPE_OR_INSERT here. Every other action asks for device info.
            if (action == CardAction.CHECKCARD) {
                deviceController.checkCard(MSWisepadDeviceController.WisepadCheckCardMode.SWIPE_OR_INSERT);
            } else {
                deviceController.getDeviceInfo();
            }
        }
    }

    public void showPinDialog() {
        // The dialog closes with the back button but not with a touch outside it.
        final Dialog dialog = new Dialog(CardSaleActivity.this, R.style.styleCustDlg);
        dialog.setContentView(R.layout.ms_custom_input_dlg);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        final EditText pinInput = (EditText) dialog.findViewById(R.id.customdlg_sdk_TXT_Info);
        ((Button) dialog.findViewById(R.id.customdlg_BTN_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the trimmed length is checked, so exactly four characters are accepted.
                // Anything else shows a toast and leaves the dialog open.
                if (pinInput.getText().toString().trim().length() != 4) {

                    Toast.makeText(CardSaleActivity.this, getResources().getString(R.string.invalid_pin_input_should_be_4_digits_in_length), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // The dialog is closed and pin is stored before onOnlineProcess runs, so the
                    // hook can read the new pin.
                    dialog.dismiss();
                    pin = pinInput.getText().toString().trim();

                    onOnlineProcess();
                }
            }
        });

        ((Button) dialog.findViewById(R.id.customdlg_BTN_no)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling only closes the dialog. Neither pin nor onOnlineProcess is touched.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Inner class, so each callback can reach the activity's hooks, resources and dialogs. Both
     * the NFC callbacks and the network-settings callback are empty, so those events are dropped.
     */
    class DeviceResponseHandler implements MSWisepadDeviceControllerResponseListener {

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData) {
            onDeviceInfo(deviceInfoData);
        }

        @Override
        public void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {

        }

        @Override
        public void onReturnNfcDetectCardResult(NfcDetectCardResult nfcDetectCardResult, Hashtable<String, Object> data) {

        }

        @Override
        public void onReturnWispadNetwrokSettingInfo(WispadNetwrokSetting networkSetting, boolean status, Hashtable<String, Object> networkSettingInfoData) {

        }




        @SuppressLint("NewApi")
        @Override
        public void onReturnWisepadConnection(WisePadConnection result, BluetoothDevice bluetoothDevice) {
            // Every connection result is forwarded as is. Only BLUETOOTH_SWITCHEDOFF and
            // MULTIPLE_PAIRED_DEVCIES_FOUND also start a follow-up action.
            if (result == WisePadConnection.WisePadConnection_CONNECTED) {
                try {
                    // Any exception, such as one from a null device, leaves deviceName unchanged.
                    deviceName = bluetoothDevice.getName();
                } catch (Exception ex) {

                }

                onConnectionChanged(WisePadConnection.WisePadConnection_CONNECTED);
            } else if (result == WisePadConnection.WisePadConnection_CONNECTING) {
                onConnectionChanged(WisePadConnection.WisePadConnection_CONNECTING);
            } else if (result == WisePadConnection.WisePadConnection_DEVICE_DETECTED) {
                onConnectionChanged(WisePadConnection.WisePadConnection_DEVICE_DETECTED);
            } else if (result == WisePadConnection.WisePadConnection_DEVICE_NOTFOUND) {
                onConnectionChanged(WisePadConnection.WisePadConnection_DEVICE_NOTFOUND);
            } else if (result == WisePadConnection.WisePadConnection_NOT_CONNECTED) {
                onConnectionChanged(WisePadConnection.WisePadConnection_NOT_CONNECTED);
            } else if (result == WisePadConnection.WisePadConnection_DIS_CONNECTED) {
                onConnectionChanged(WisePadConnection.WisePadConnection_DIS_CONNECTED);
            } else if (result == WisePadConnection.WisePadConnection_FAIL_TO_START_BT) {
                onConnectionChanged(WisePadConnection.WisePadConnection_FAIL_TO_START_BT);
            } else if (result == WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED) {
                onConnectionChanged(WisePadConnection.WisePadConnection_BLUETOOTH_DISABLED);
            } else if (result == WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF) {
                onConnectionChanged(WisePadConnection.WisePadConnection_BLUETOOTH_SWITCHEDOFF);
                // The system answer to this request arrives in onActivityResult.
                requestBluetoothEnable();
            } else if (result == WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND) {
                onConnectionChanged(WisePadConnection.WisePadConnection_MULTIPLE_PAIRED_DEVCIES_FOUND);

                // let the user pick one of the paired devices
                showDeviceSelector();
            } else if (result == WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND) {
                onConnectionChanged(WisePadConnection.WisePadConnection_NO_PAIRED_DEVICES_FOUND);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public void onRequestWisePadCheckCardProcess(CheckCardProcess theProcess, ArrayList<String> dataList) {
            // Maps each card-check step to a message. SELECT_APPLICATION also needs an answer sent
            // back to the controller.
            String strMessage = "";
            if (theProcess == CheckCardProcess.CheckCardProcess_WAITING_FOR_CARD) {
                strMessage = getString(R.string.waiting_for_card);
                // Cleared at the start of each card wait so that a bypass from an earlier card
                // does not carry over.
                pinBypassed = false;

                onWaitingForCard();
                showMessage(strMessage);
            } else if (theProcess == CheckCardProcess.CheckCardProcess_SET_AMOUNT) {
                strMessage = getString(R.string.processing);
                onSetAmount();

                showMessage(strMessage);
            } else if (theProcess == CheckCardProcess.CheckCardProcess_PIN_ENTRY_MAG_CARD) {
                strMessage = getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin);
                showMessage(strMessage);
            } else if (theProcess == CheckCardProcess.CheckCardProcess_PIN_ENTRY_ICC_CARD) {
                strMessage = getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin);
                showMessage(strMessage);
            } else if (theProcess == CheckCardProcess.CheckCardProcess_SELECT_APPLICATION) {
                strMessage = getString(R.string.please_select_app);

                showMessage(strMessage);

                ArrayList<String> paramArrayList = dataList;
                // A single application is chosen at index 0 without asking. An empty list goes to
                // the dialog, where Done finds no "yes" entry and selects nothing.
                if (paramArrayList.size() == 1) {
                    if (deviceController != null) {
                        deviceController.selectApplication(0);
                    }

                } else {
                    final Dialog appDlg = SdkUtils.createAppDialog(CardSaleActivity.this, getResources()
                            .getString(R.string.please_select_app), getString(R.string.done), "");

                    // This copy supplies the length for the selection loop in the click handler.
                    final String applications[] = new String[paramArrayList.size()];
                    for (int i = 0; i < applications.length; i++) {
                        applications[i] = paramArrayList.get(i);
                    }

                    final ListView listView = ((ListView) appDlg.findViewById(R.id.application_customdlg_LST_applications));
                    final ArrayList<String> selections = new ArrayList<String>();

                    // The first application is preselected, so Done without a tap selects index 0.
                    for (int i = 0; i < paramArrayList.size(); i++) {
                        if (i == 0) {
                            selections.add("yes");
                        } else {
                            selections.add("no");
                        }
                    }

                    final ChoiceAdapter adapter = new ChoiceAdapter(CardSaleActivity.this, paramArrayList, selections);
                    listView.setAdapter(adapter);

                    listView.setOnItemClickListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                            listView.setOnItemClickListener(new OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                                    // Exactly one entry is set to "yes". For example, with three
                                    // applications and a tap on position 2, the list becomes no,
                                    // no, yes.
                                    int i;
                                    for (i = 0; i < applications.length; i++) {
                                        if (i == pos) {
                                            selections.set(pos, "yes");
                                        } else {
                                            selections.set(i, "no");
                                        }
                                    }

                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // the first tap only put the handler above in place: it selects too
                            listView.getOnItemClickListener().onItemClick(parent, view, pos, id);
                        }
                    });

                    ((RelativeLayout) appDlg.findViewById(R.id.application_customdlg_RLT_yes))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Calls selectApplication for each "yes" index. Because only
                                    // one entry is ever "yes", this is one call.
                                    for (int i = 0; i < selections.size(); i++) {
                                        if (selections.get(i).equalsIgnoreCase("yes")) {
                                            if (deviceController != null) {
                                                deviceController.selectApplication(i);
                                            }
                                        }
                                    }
                                    appDlg.dismiss();
                                }
                            });

                    appDlg.show();

                }
            }
        }

        @Override
        public void onError(Error ErrorState, String ErrorMessage) {
            // Each known Error value maps to its own string, and any other value falls back to the
            // unknown-error text. The result always goes to showError.
            String strMessage = "";

            if (ErrorState == Error.UNKNOWN) {
                strMessage = getString(R.string.unknown_error);
            } else if (ErrorState == Error.CMD_NOT_AVAILABLE) {
                strMessage = getString(R.string.command_not_available);
            } else if (ErrorState == Error.TIMEOUT) {
                strMessage = getString(R.string.device_no_response);
            } else if (ErrorState == Error.DEVICE_BUSY) {
                strMessage = getString(R.string.device_busy);
            } else if (ErrorState == Error.INPUT_OUT_OF_RANGE) {
                strMessage = getString(R.string.out_of_range);
            } else if (ErrorState == Error.INPUT_INVALID_FORMAT) {
                strMessage = getString(R.string.invalid_format);
            } else if (ErrorState == Error.INPUT_INVALID) {
                strMessage = getString(R.string.input_invalid);
            } else if (ErrorState == Error.CASHBACK_NOT_SUPPORTED) {
                strMessage = getString(R.string.cashback_not_supported);
            } else if (ErrorState == Error.CRC_ERROR) {
                strMessage = getString(R.string.crc_error);
            } else if (ErrorState == Error.COMM_ERROR) {
                strMessage = getString(R.string.comm_error);
            } else if (ErrorState == Error.FAIL_TO_START_BT) {
                strMessage = getString(R.string.fail_to_start_bluetooth_v2);
            } else if (ErrorState == Error.FAIL_TO_START_AUDIO) {
                strMessage = getString(R.string.fail_to_start_audio);
            } else if (ErrorState == Error.COMM_LINK_UNINITIALIZED) {
                strMessage = getString(R.string.comm_link_uninitialized);
            } else {
                strMessage = getString(R.string.unknown_error);
            }

            showError(strMessage);
        }

        @SuppressLint("CutPasteId")
        @Override
        public void onRequestDisplayWispadStatusInfo(DisplayText theDisplayText) {
            // Approvals and prompts go to showMessage, while declines, retries and battery
            // warnings go to showError. Values not listed here show nothing.
            String strMessage = "";
            if (theDisplayText == DisplayText.APPROVED) {
                strMessage = getString(R.string.approved);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.CALL_YOUR_BANK) {
                strMessage = getString(R.string.call_your_bank);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.DECLINED) {
                strMessage = getString(R.string.decline);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.ENTER_PIN_BYPASS) {
                strMessage = getString(R.string.please_enter_pin_on_wisepad_or_press_enter_green_key_to_bypass_pin);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.ENTER_PIN) {
                strMessage = getString(R.string.enter_pin);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.INCORRECT_PIN) {
                strMessage = getString(R.string.incorrect_pin);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.INSERT_CARD) {
                strMessage = getString(R.string.insert_card);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.NOT_ACCEPTED) {
                strMessage = getString(R.string.not_accepted);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.PIN_OK) {
                strMessage = getString(R.string.pin_ok);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.PLEASE_WAIT) {
                // The wait message is skipped while the transaction is in the PIN-entry-results
                // state, so the text already shown for that state stays.
                if (getTransactionState() != WisePadTransactionState.WisePadTransactionState_Pin_Entry_Results) {
                    strMessage = getString(R.string.wait);
                    showMessage(strMessage);
                }
            } else if (theDisplayText == DisplayText.REMOVE_CARD) {
                strMessage = getString(R.string.remove_card);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.USE_MAG_STRIPE) {
                strMessage = getString(R.string.use_mag_stripe);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.TRY_AGAIN) {
                strMessage = getString(R.string.try_again);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE) {
                strMessage = getString(R.string.refer_payment_device);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.TRANSACTION_TERMINATED) {
                strMessage = getString(R.string.transaction_terminated);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.PROCESSING) {
                strMessage = getString(R.string.processing);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.LAST_PIN_TRY) {
                strMessage = getString(R.string.last_pin_try);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.SELECT_ACCOUNT) {
                strMessage = getString(R.string.select_account);
                showMessage(strMessage);
            } else if (theDisplayText == DisplayText.LOW) {
                strMessage = getString(R.string.battery_low);
                showError(strMessage);
            } else if (theDisplayText == DisplayText.CRITICALLY_LOW) {
                strMessage = getString(R.string.battery_critically_low);
                showError(strMessage);
            }
        }

        @SuppressLint("CutPasteId")
        @Override
        public void onReturnWisePadOfflineCardTransactionResults(CheckCardProcessResults checkCardResults,
                Hashtable<String, Object> dataList) {
            String strMessage = "";
            // On an online-process request, ICC and magnetic cards go straight to onOnlineProcess
            // and MAG_AMEXCARD first shows the PIN dialog. Any other scheme does nothing further.
            if (checkCardResults == CheckCardProcessResults.ON_REQUEST_ONLINEPROCESS) {
                Hashtable<String, Object> theDataList = dataList;

                // The value under "cardData" is cast to CardData and replaces the field, so the
                // hooks that follow see this card.
                cardData = (CardData) theDataList.get("cardData");
                if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.ICC_CARD) {
                    onOnlineProcess();
                } else if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_CARD) {
                    onOnlineProcess();
                } else if (cardData.getCardSchemeResults() == CARDSCHEMERRESULTS.MAG_AMEXCARD) {
                    showPinDialog();
                }
            } else if (checkCardResults == CheckCardProcessResults.NO_CARD) {
                strMessage = getString(R.string.no_card_detected);

                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.NOT_ICC) {
                strMessage = getString(R.string.card_inserted);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.BAD_SWIPE) {
                strMessage = getString(R.string.bad_swipe);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.MAG_HEAD_FAIL) {
                strMessage = getString(R.string.mag_head_fail);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.USE_ICC_CARD) {
                strMessage = getString(R.string.please_use_chip_card);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_ENTERED) {
                strMessage = getString(R.string.pin_entered);
                showMessage(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_BYPASS) {
                // Recorded before the message so that hooks and later steps can tell that no PIN
                // was given for this card.
                pinBypassed = true;
                strMessage = getString(R.string.bypass);
                showMessage(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_CANCEL) {
                strMessage = getString(R.string.pin_canceled);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_TIMEOUT) {
                strMessage = getString(R.string.pin_timeout);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_UNKNOWN_ERROR) {
                strMessage = getString(R.string.key_error);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_Asterisk) {
                // The value under "key" is passed to showMessage as it is, with no string-resource
                // lookup.
                String key = (String) dataList.get("key");
                showMessage(key);
            } else if (checkCardResults == CheckCardProcessResults.PIN_WRONG_PIN_LENGTH) {
                strMessage = getString(R.string.pin_wrong_pin_length);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.PIN_INCORRECT_PIN) {
                strMessage = getString(R.string.no_pin);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_TERMINATED) {
                strMessage = getString(R.string.transaction_terminated);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_DECLINED) {
                strMessage = getString(R.string.transaction_declined);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_CANCELED_OR_TIMEOUT) {
                strMessage = getString(R.string.transaction_cancel);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_CAPK_FAIL) {
                strMessage = getString(R.string.transaction_capk_fail);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_NOT_ICC) {
                strMessage = getString(R.string.transaction_not_icc);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_SELECT_APP_FAIL) {
                strMessage = getString(R.string.transaction_app_fail);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_DEVICE_ERROR) {
                strMessage = getString(R.string.transaction_device_error);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_APPLICATION_BLOCKED) {
                strMessage = getString(R.string.transaction_application_blocked);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_ICC_CARD_REMOVED) {
                strMessage = getString(R.string.transaction_icc_card_removed);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_CARD_BLOCKED) {
                strMessage = getString(R.string.transaction_card_blocked);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_CARD_NOT_SUPPORTED) {
                strMessage = getString(R.string.transaction_card_not_supported);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_CONDITION_NOT_SATISFIED) {
                strMessage = getString(R.string.transaction_condition_not_satisfied);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_INVALID_ICC_DATA) {
                strMessage = getString(R.string.transaction_invalid_icc_data);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_MISSING_MANDATORY_DATA) {
                strMessage = getString(R.string.transaction_missing_mandatory_data);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.TRANSACTION_NO_EMV_APPS) {
                strMessage = getString(R.string.transaction_no_emv_apps);
                showError(strMessage);
            } else if (checkCardResults == CheckCardProcessResults.CANCEL_CHECK_CARD) {
                strMessage = getString(R.string.canceled_please_try_again);
                showError(strMessage);
            } else {
                // Any result not listed above is reported as an unknown error.
                strMessage = getString(R.string.unknown_error);
                showError(strMessage);
            }
        }
    }

    // Lets the user choose which of the paired WisePad devices to connect to.
    private void showDeviceSelector() {
        String strMessage = getResources().getString(R.string.mswisepadview_select_wisepad);

        final Dialog appDlg = SdkUtils.createAppDialog(CardSaleActivity.this, strMessage, getString(R.string.done), "");
        appDlg.setCancelable(true);

        // Device positions in this list match the name and selection positions, which is how Done
        // maps a row back to a BluetoothDevice.
        final ArrayList<BluetoothDevice> paramArrayList = deviceController.getMswipeWisepadPairedDevices();
        final ArrayList<String> foundDeviceNames = new ArrayList<String>();
        for (int index = 0; index < paramArrayList.size(); index++) {
            foundDeviceNames.add(paramArrayList.get(index).getName());
        }

        final ListView listView = ((ListView) appDlg.findViewById(R.id.application_customdlg_LST_applications));
        final ArrayList<String> selections = new ArrayList<String>();

        for (int i = 0; i < foundDeviceNames.size(); i++) {
            if (i == 0) {
                selections.add("yes");
            } else {
                selections.add("no");
            }
        }

        final ChoiceAdapter adapter = new ChoiceAdapter(CardSaleActivity.this, foundDeviceNames, selections);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                int i;
                for (i = 0; i < foundDeviceNames.size(); i++) {
                    if (i == pos) {
                        selections.add(pos, "yes");
                    } else {
                        selections.add(i, "no");
                    }
                }

                adapter.notifyDataSetChanged();
            }
        });

        ((RelativeLayout) appDlg.findViewById(R.id.application_customdlg_RLT_yes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts at 0, and the first "yes" found wins. For example, selections of no, yes,
                // no connect to the device at index 1.
                int indexToConnect = 0;
                for (int i = 0; i < foundDeviceNames.size(); i++) {
                    if (selections.get(i).equalsIgnoreCase("yes")) {
                        indexToConnect = i;
                        break;
                    }
                }

                if (deviceController != null) {
                    // Connects to a specific paired device, unlike the parameterless connect used
                    // elsewhere.
                    deviceController.connect(paramArrayList.get(indexToConnect));
                }

                appDlg.dismiss();
            }
        });
        appDlg.show();
    }


    /**
     * Shows each item as a row with a radio image. It keeps the callers' lists by reference, so a
     * listener that changes selections and then calls notifyDataSetChanged redraws the marks.
     */
    public class ChoiceAdapter extends BaseAdapter {
        ArrayList<String> items = null;
        ArrayList<String> selections = null;
        Context context;

        public ChoiceAdapter(Context context, ArrayList<String> items, ArrayList<String> selections) {
            this.items = items;
            this.selections = selections;
            this.context = context;
        }

        @Override
        public int getCount() {
            // The row count comes from items, so selections needs at least as many entries for
            // getView to index into it.
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // Reuses a recycled row when one is given. A new row is inflated without a parent and
            // gets its layout params from the list.
            if (rowView == null) {
                rowView = LayoutInflater.from(context).inflate(R.layout.ms_appcustomlstitem, null);
            }

            TextView title = (TextView) rowView.findViewById(R.id.appcustomlistitem_TXT_title);

            // A null item leaves the title as the inflated or recycled row already had it.
            if (items.get(position) != null) {
                title.setText(items.get(position));
            }
            ImageView radioButton = (ImageView) rowView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
            // Only "no", in any letter case, shows the inactive image. Any other value shows the
            // active one.
            if (selections.get(position).equalsIgnoreCase("no")) {
                radioButton.setBackgroundResource(R.drawable.ms_radio_button_inactive);
            } else {
                radioButton.setBackgroundResource(R.drawable.ms_radio_button_active);
            }

            return rowView;
        }
    }


    public void requestBluetoothEnable() {
        // The request code is 0, which onActivityResult checks for as a literal.
        int REQUEST_ENABLE_BT = 0;
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the Bluetooth enable request, is handled here.
        if (requestCode == 0) {
            // A refusal shows a dialog whose OK asks again, so the user is prompted until
            // Bluetooth is allowed. Any other result connects.
            if (resultCode == Activity.RESULT_CANCELED) {

                String strMessage = "bluetooth should be enabled to perform cardsale";

                final Dialog dialog = SdkUtils.createDialogWithButtons(this, title, strMessage,
                        SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getString(R.string.ok), "");
                ((Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestBluetoothEnable();

                        dialog.dismiss();
                    }
                });

                dialog.show();

            } else {
                // Goes around connectDevice's one-time latch, so the connection is tried again
                // once Bluetooth has been turned on.
                if (deviceController != null) {
                    deviceController.connect();
                }
            }
        }
    }
}
