/*
 * Shows the receipt for a finished card sale, collects the customer's signature when the sale
 * needs one, and hands the outcome back to the calling screen. onCreate reads the
 * CardSaleResponseData passed in the intent and fills the receipt view. The submit button sends
 * the receipt and signature through the shared controller, and CardSaleReceiptListener turns the
 * reply into a dialog and a result intent. When printing is supported, the activity binds
 * MSPrinterService. printReceipt formats the receipt and sends it to the service.
 * PrinterEventHandler reacts to printer callbacks, and the pendingPrint flag carries a print
 * request across until the printer reports CONNECTED.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bbpos.simplyprint.SimplyPrintController;
import com.mivanor.sdk.network.GatewayManager;
import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener;
import com.mivanor.wisepad.sdk.util.ReceiptFormatter;
import com.mivanor.wisepad.sdk.util.SdkUtils;
import com.mivanor.wisepad.sdk.view.WisepadBaseActivity;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Printer state is spread over several fields (isServiceBound, printerService, pendingPrint,
 * printing) that the print path, the service connection and the printer callbacks all read and
 * write, so change them together.
 */
public class MSCardSaleSignatureActivity extends WisepadBaseActivity {
	
	/**
	 * Created when the receipt is submitted and dismissed by CardSaleReceiptListener once the
	 * controller answers; null whenever no request is in flight.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Used as the heading text and as the title of every dialog; onCreate replaces it with the
	 * "Title" intent extra.
	 */
	private String title = "";

	/**
	 * These three flags keep their false defaults if reading the intent extras throws in onCreate.
	 */
	private boolean responseStatus = false;
	private boolean signatureRequired = false;
	private boolean isIccCard = false;

	/**
	 * Shared AppState instance; only its heading typeface is used here.
	 */
	private AppState themeFonts = null;
	
	//Printer
	private ReceiptData receiptData = new ReceiptData();
	/**
	 * Holds the formatted receipt bytes; only the first element is ever sent to the printer.
	 */
	private ArrayList<byte[]> printData;
	/**
	 * Filled from a MULTIPLE_PAIRED_DEVICE connection error; the paired-device picker indexes into
	 * this list by position.
	 */
	private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
	/**
	 * Compared case-insensitively against "backbutton", "onlinesubmit" and "stopbluetooth" to
	 * decide whether printer events cancel printWaitTask and whether ActivityFinishTask finishes
	 * the activity; reset to "" when that task ends.
	 */
	private String lastAction = "";
	/**
	 * Printer callbacks cancel this task only while it is still running and lastAction matches.
	 */
	private ActivityFinishTask printWaitTask = null;
	private ImageView printerPositionIcon;
	private RelativeLayout printActionLayout;
	public boolean processing = false;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected; every call on it outside the
	 * error dialogs checks for null first.
	 */
	private MSPrinterService printerService;
	/**
	 * Set true as soon as bindService is requested, before onServiceConnected delivers
	 * printerService. A bound flag with a null service is therefore a normal, short-lived state.
	 */
	private boolean isServiceBound = false;
	/**
	 * Marks a print request that waits for the printer to connect. The CONNECTED handler prints
	 * and clears it when signature printing is enabled.
	 */
	private boolean pendingPrint = false;
	/**
	 * Set true when a receipt is sent and reset to false by every printer callback that reports an
	 * outcome.
	 */
	private boolean printing = false;
	/**
	 * When true, showMessage does nothing.
	 */
	private boolean dialogSuppressed = false;
	
	/**
	 * The single message dialog the printer code keeps on screen; it is dismissed before a new one
	 * is assigned, so at most one is tracked at a time.
	 */
	private Dialog currentDialog;

	private ImageButton submitButton = null;
	private ConnectionStateListener connectionStateListener = null;
	private CardSaleReceiptListener receiptListener = null;
	private MSWisepadController controller = null;
	private CardSaleReceiptView receiptView = null;
	private CardSaleResponseData responseData = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed without calling super, so the default back handling never runs.
		// The screen can only be left through the result dialog's OK button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_creditsale_singnatureview);
		themeFonts = AppState.getInstance();
		
		// The service is bound early so it is likely to be connected by the time a print is
		// requested.
		if (AppPreferences.isPrinterSupport()) {
			bindPrinterService();
		}
		
		// Uses the shared controller with the configured gateway environment and the SIM network
		// source. The connection listener passed here ignores every callback.
		controller = MSWisepadController.getSharedMSWisepadController(this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM,
				new ConnectionStateListener());
		initialized = false;

		if (title == null) {
			title = "Card sale";
		}

		// Any exception while reading the extras, such as a missing response object, is swallowed
		// and the flags keep their defaults.
		try {

			title = getIntent().getStringExtra("Title");

			responseData = (CardSaleResponseData) getIntent().getSerializableExtra("cardSaleResponseData");

			signatureRequired = responseData.isSignatureRequired();

			responseStatus = responseData.getResponseStatus();

			// Only ICC (chip) cards get the "please remove the card" message in setupViews.
			if (responseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
				isIccCard = true;
			}

			receiptData = responseData.getReceiptData();
			// Copies the certificate value into the receipt data so it travels with the receipt to
			// the formatter.
			receiptData.certif = responseData.getCertif();
			
			// For AMEX magnetic-stripe sales, the receipt's PIN-verified field is forced to the
			// string "false".
			if (responseData.getCardSchemeResults() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_AMEXCARD) {
				receiptData.isPinVarifed = "false";
			}
		} catch (Exception e) {
		}

		setupViews();

		// Without a required signature, a print is queued now, so the first CONNECTED printer
		// event prints the receipt automatically. With a signature, the user must tap the print
		// action after signing.
		if (!signatureRequired) {
			pendingPrint = true;
		} else {
			pendingPrint = false;
		}
	}

	/**
	 * Wires the receipt view, the top bar and the submit, clear and print controls. It must run
	 * after onCreate has read responseData and the flags, because it reads them.
	 */
	public void setupViews() {
		receiptListener = new CardSaleReceiptListener();
		receiptView = (CardSaleReceiptView) findViewById(R.id.cardsalereceiptview_CSRV_receipt);
		// The receipt view draws itself from the response data and the stored currency code.
		receiptView.setCardSaleResponseData(responseData, AppPreferences.getCurrencyCode());

		if (isIccCard) {
			TextView tvTxnMsg = (TextView) findViewById(R.id.creditsale_TXT_removecard);
			tvTxnMsg.setText(getResources().getString(R.string.creditsalesignatureactivity_please_remove_the_card));
		} else {
			TextView tvTxnMsg = (TextView) findViewById(R.id.creditsale_TXT_removecard);
			tvTxnMsg.setText(getResources().getString(R.string.creditsalesignatureactivity_card_swiped_successfully));
		}

		// The top-bar menu and cancel areas are hidden, and the cancel icon's click handler is
		// empty, so the top bar only shows the heading.
		LinearLayout lnrTopMenu = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu);
		lnrTopMenu.setVisibility(View.GONE);

		LinearLayout lnrTopCancel = (LinearLayout) findViewById(R.id.topbar_LNR_topbar_cancel);
		lnrTopCancel.setVisibility(View.GONE);

		ImageView imgCancel = (ImageView) findViewById(R.id.topbar_IMG_cancel);

		imgCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}

		});

		TextView txtHeading = (TextView) findViewById(R.id.topbar_LBL_heading);
		txtHeading.setText(title);
		txtHeading.setTypeface(themeFonts.headingTypeface);
		RelativeLayout topbarContent = (RelativeLayout) findViewById(R.id.top_bar_REL_content);
		topbarContent.setBackgroundColor(getResources().getColor(R.color.green));

		submitButton = (ImageButton) findViewById(R.id.creditsale_BTN_submitsignature);

		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// When a signature is required, submitting is blocked with an info dialog until
				// something is drawn on the receipt view.
				if (signatureRequired && !receiptView.isSignatureDrawn()) {
					SdkUtils.showInfoDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
				} else {
					visible = true;
					// The request is asynchronous: the reply arrives in
					// receiptListener.onReponseData, which dismisses the progress dialog created
					// just below.
					controller.processCardSaleReceipt(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), responseData, receiptView, receiptListener);
					progressDialog = new ProgressDialog(MSCardSaleSignatureActivity.this);
					progressDialog.show();
				}
			}
		});

		ImageButton clearButton = (ImageButton) findViewById(R.id.creditsale_BTN_clear);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clears only the drawn signature; the rest of the receipt is unchanged.
				receiptView.clearSignature();
			}
		});

		// The clear button is useless when no signature is collected, so it is removed from the
		// layout.
		if (!signatureRequired) {
			clearButton.setVisibility(View.GONE);
		}

		printActionLayout = (RelativeLayout) findViewById(R.id.creditsale_REL_print_action);

		printActionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With signature printing enabled and a signature required, printing waits for a
				// drawn signature. In every other case the receipt prints at once.
				if (AppPreferences.isPrintSignature()) {
					if (signatureRequired) {
						if (receiptView.isSignatureDrawn()) {
							printReceipt();
						} else {
							dismissMessageDialog();
							SdkUtils.showInfoDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.creditsalesignatureactivity_please_sign_the_receipt_to_proceed));
						}
					} else {
						printReceipt();
					}
				} else {
					printReceipt();
				}
			}
		});
		
		// The print action starts hidden and disabled unless both signature printing is enabled
		// and a signature is required. Any later printer callback shows and enables it again.
		if (!AppPreferences.isPrintSignature() || !signatureRequired) {
			printActionLayout.setEnabled(false);
			printActionLayout.setVisibility(View.GONE);
		} 

		printerPositionIcon = (ImageView) findViewById(R.id.topbar_IMG_position2);
		// The printer position icon in the top bar stays hidden on this screen.
		printerPositionIcon.setVisibility(View.INVISIBLE);
	}

	/*-------------------
	 * LISTENERS
	 *-------------------*/

	/**
	 * Listener class for holding the connection state
	 *
	 */
	class ConnectionStateListener implements MSGatewayConnectionListener {

		/**
		 * All three gateway connection callbacks are empty, so connection state has no effect on
		 * this screen.
		 */
		@Override
		public void Connecting(String message) {
		}

		@Override
		public void Connected(String message) {
		}

		@Override
		public void disConnect(String message) {
		}
	}

	/**
	 * Listener class for getting the card sale receipt response from the MSWisepadController
	 *
	 */
	class CardSaleReceiptListener implements MSWisepadControllerResponseListener {

		/**
		 * Runs when the controller finishes processing the receipt. It clears the progress dialog
		 * and shows a dialog with the success message or the failure reason, depending on the
		 * response status.
		 */
		@Override
		public void onReponseData(MSDataStore data) {

			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}

			// The controller is expected to deliver a CardSaleReceiptResponseData here; any other
			// MSDataStore type would throw ClassCastException.
			CardSaleReceiptResponseData response = (CardSaleReceiptResponseData) data;

			boolean status = response.getResponseStatus();

			String msg = "";

			if (status) {
				msg = response.getResponseSuccessMessage();
			} else {
				msg = response.getResponseFailureReason();
			}

			final Dialog dialog = SdkUtils.createDialog(MSCardSaleSignatureActivity.this, title, msg, SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

			Button btnOK = (Button) dialog.findViewById(R.id.customdlg_sdk_BTN_yes);

			btnOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dialog.dismiss();

					Intent i = new Intent();
					// "status" is always true here, while "signatureUpdateStatus" carries the real
					// outcome. Both the success message and the failure reason are always sent, so
					// the caller chooses which to use.
					i.putExtra("status", true);
					i.putExtra("statusMessage", response.getResponseSuccessMessage());
					i.putExtra("errMsg", response.getResponseFailureReason());
					i.putExtra("signatureUpdateStatus", status);
					// Transaction identifiers come from the original sale response, not from the
					// receipt response.
					i.putExtra("RRNo", responseData.getRRNO());
					i.putExtra("AuthCode", responseData.getAuthCode());
					i.putExtra("TVR", responseData.getTVR());
					i.putExtra("TSI", responseData.getTSI());
					i.putExtra("receiptDetail", responseData.getStrReceiptData());
					// The result is set before finishing so the calling activity receives it in
					// onActivityResult.
					setResult(RESULT_OK, i);
					finishActivity();
				}
			});

			dialog.show();
		}
	}

	// PRINTER SERVICE //
	
	
	void bindPrinterService() {
		// BIND_AUTO_CREATE starts the service if it is not running. The binder arrives later in
		// printerConnection.onServiceConnected.
		bindService(new Intent(this, MSPrinterService.class), printerConnection, Context.BIND_AUTO_CREATE);
		isServiceBound = true;
	}
	
	void unbindPrinterService() {
		// The guard avoids calling unbindService on a connection that is not bound, which Android
		// rejects with an IllegalArgumentException.
		if (isServiceBound) {
			unbindService(printerConnection);
			isServiceBound = false;
		}
	}
	
	private ServiceConnection printerConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	try {
	            // If the binder is not a PrinterBinder, the exception is swallowed and
	            // printerService stays null.
	            MSPrinterService.PrinterBinder binder = (MSPrinterService.PrinterBinder) service;
	            //get service
	            printerService = binder.getService();
	            // Registers the handler that routes every printer state change, error and result
	            // back into this activity.
	            printerService.setPrinterEventListener(new PrinterEventHandler());
	    	} catch (Exception ex) {
	    		
	    	}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    	// Only the service reference is cleared; isServiceBound stays true, so printReceipt
	    	// will not rebind.
	    	printerService = null;
	    }
	};
	
	/*-------------------
	 * MESSAGE DIALOGS
	 *-------------------*/
	
	private void dismissMessageDialog() {
	 	// Exceptions from dismissing, for example when the window is already gone, are swallowed.
	 	try {
	 		if (currentDialog != null) {
	 			currentDialog.dismiss();
	 		}
	 		
	 		currentDialog = null;
	 	} catch (Exception ex) {
	 	}
	}

	/**
	 * Shows a message dialog with the screen title as title and specified text as message
	 * @param text - message text
	 */
	private void showMessage(String text) {
		// Replaces any open message dialog with a one-button info dialog built from ms_customdlg,
		// titled with the screen title.
		if (!dialogSuppressed) {
			try {
				dismissMessageDialog();
				
		        currentDialog = new Dialog(this, R.style.StyleCustomDlg_white);
		        currentDialog.setContentView(R.layout.ms_customdlg);
		        currentDialog.setCanceledOnTouchOutside(false);
		        // The back key can close the dialog, but a touch outside it cannot.
		        currentDialog.setCancelable(true);
		        
		        AppState themeFonts = AppState.getInstance();
		        
		        TextView title = (TextView)currentDialog.findViewById(R.id.customdlg_TXT_title);
	        	// this.title is needed because the local TextView named title hides the field.
	        	title.setText(this.title);
	        	
		        TextView info = (TextView)currentDialog.findViewById(R.id.customdlg_TXT_Info);
		        info.setText(text);
		        
		        RelativeLayout yes = (RelativeLayout) currentDialog.findViewById(R.id.customdlg_sdk_RLT_yes);
		        RelativeLayout no = (RelativeLayout) currentDialog.findViewById(R.id.customdlg_sdk_RLT_no);
		        
		        Button btnYes = (Button)currentDialog.findViewById(R.id.customdlg_BTN_yes);
		        btnYes.setText(getResources().getString(R.string.ok));
		        
		        Button btnNo = (Button)currentDialog.findViewById(R.id.customdlg_BTN_no);
		        btnNo.setText(getResources().getString(R.string.cancel));
		        
		        // Only the OK area is shown, so the dialog works as an acknowledgement.
		        no.setVisibility(View.GONE);
		
		        yes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						currentDialog.dismiss();
					}
				});
		        
		        // Full width, with height fitted to the message text.
		        currentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        currentDialog.show();				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/*-------------------
	 * ACTIVITY CYCLES
	 *-------------------*/
	
	@Override
	public void onStart() {
		// The gateway connection is opened on every start and closed in onStop, so each connect is
		// paired with a disconnect.
		GatewayManager.connect(this);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		try {
			// The printer service is unbound on every stop. After a restart, printReceipt finds
			// isServiceBound false and binds again.
			unbindPrinterService();
		} catch (Exception ex) {
			
		}
		
		GatewayManager.disconnect();
		super.onStop();
	}
	
	/*-------------------
	 * UTILITY
	 *-------------------*/
	
	public void printReceipt() {
        // When bound, formats the receipt and sends it if the service is already connected.
        // Otherwise it queues the print and binds, and the CONNECTED printer event completes the
        // print later.
        if (isServiceBound) {
            String noOfEmi = "";
            try {
                // The catch covers a null receiptData and falls back to "", which selects the card
                // format below.
                noOfEmi = receiptData.noOfEmi;
            } catch (Exception ex) {
                noOfEmi = "";
            }

            ReceiptFormatter receiptFormatter = new ReceiptFormatter(this);
            //Checking for emi transaction
            if (noOfEmi.length() > 0) {
                printing = true;
                printData = new ArrayList<>();
                // The drawn signature and the signature-printing preference are both passed, so
                // the formatter decides whether the signature appears on paper.
                printData.add(receiptFormatter.formatReceipt(receiptData, receiptView.getSignature(), AppPreferences.isPrintSignature(), ReceiptFormatter.ReceiptFormatType.EMI));
            } else {
                printing = true;
                printData = new ArrayList<>();
                printData.add(receiptFormatter.formatReceipt(receiptData, receiptView.getSignature(), AppPreferences.isPrintSignature(), ReceiptFormatter.ReceiptFormatType.CARD));
            }

            // pendingPrint stays true after sending; the CONNECTED handler is what clears it after
            // printing.
            pendingPrint = true;

            //send data to printer
            if (printData.size() > 0 && printerService != null) {
                printerService.print(printData.get(0));
            }
        } else {
            pendingPrint = true;
            bindPrinterService();
        }
    }

    /**
     * Receives printer service callbacks. Each outcome resets printing and shows and enables the
     * print action again so the user can retry.
     */
    class PrinterEventHandler extends PrinterEventListener {

        @Override
        public void onPrinterStateChanged(PrinterState printerState) {

            super.onPrinterStateChanged(printerState);

            // While the printer is still connecting, an info dialog tells the user to restart the
            // printer if this takes long.
            if (printerState == PrinterState.WAITINGFORCONNECTION) {
                printing = false;
                printActionLayout.setVisibility(View.VISIBLE);
                printActionLayout.setEnabled(true);

                dismissMessageDialog();

                currentDialog = SdkUtils.createDialog(MSCardSaleSignatureActivity.this, title, getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);

                RelativeLayout yes = (RelativeLayout) currentDialog.findViewById(R.id.customdlg_sdk_RLT_yes);

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                    }
                });

                currentDialog.show();

            } else if (printerState == PrinterState.CONNECTED) {
                printing = false;
                printActionLayout.setVisibility(View.VISIBLE);
                printActionLayout.setEnabled(true);

                // Once connected, a still-running wait task is cancelled when the last action was
                // a back press or an online submit.
                if (lastAction.equalsIgnoreCase("backbutton") || lastAction.equalsIgnoreCase("onlinesubmit")) {
                    if (printWaitTask != null && printWaitTask.getStatus() != AsyncTask.Status.FINISHED) {
                        printWaitTask.cancel(true);
                    }
                }

                // printReceipt runs on a separate thread. With signature printing enabled, it
                // prints only when a request is pending; otherwise it prints on every CONNECTED
                // event.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            if (AppPreferences.isPrintSignature()) {
                                if (pendingPrint) {
                                    printReceipt();
                                    pendingPrint = false;
                                }
                            } else {
                                printReceipt();
                                pendingPrint = false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }.start();
            } else if (printerState == PrinterState.DISCONNECTED) {
                printing = false;
                printActionLayout.setVisibility(View.VISIBLE);
                printActionLayout.setEnabled(true);

                // A disconnect also cancels the wait task for "stopbluetooth", unlike the
                // CONNECTED case.
                if (lastAction.equalsIgnoreCase("backbutton") || lastAction.equalsIgnoreCase("onlinesubmit")
                        || lastAction.equalsIgnoreCase("stopbluetooth")) {
                    if (printWaitTask != null && printWaitTask.getStatus() != AsyncTask.Status.FINISHED) {
                        printWaitTask.cancel(true);
                    }
                }
            } else if (printerState == PrinterState.PRINTING) {
            }
        }

        /**
         * Maps a connection error to a message, except for errors that need their own UI: the
         * device picker, the Bluetooth enable request, the reconnect dialog and the toast.
         */
        @Override
        public void onPrinterConnectionError(PrinterErrorType printerErrorType, ArrayList<BluetoothDevice> pairedDevices) {

            super.onPrinterConnectionError(printerErrorType, pairedDevices);

            printing = false;
            String errorMessage = "";

            printActionLayout.setVisibility(View.VISIBLE);
            printActionLayout.setEnabled(true);

            if (printerErrorType == PrinterErrorType.NO_PAIRED_DEVICE_FOUND) {
                errorMessage = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
            } else if (printerErrorType == PrinterErrorType.MULTIPLE_PAIRED_DEVICE) {
                // The paired devices are stored for the picker, which PairedDevicesTask opens on
                // the UI thread. The print action stays disabled until the user chooses a device.
                MSCardSaleSignatureActivity.this.pairedDevices = pairedDevices;

                PairedDevicesTask pairedDeviceTask = new PairedDevicesTask();
                pairedDeviceTask.execute();

                printActionLayout.setEnabled(false);
            } else if (printerErrorType == PrinterErrorType.BLUETOOTH_OFF) {
                // Asks the system to turn Bluetooth on, using request code 0.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 0);
            } else if (printerErrorType == PrinterErrorType.UNKNOWN) {
                errorMessage = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
            } else if (printerErrorType == PrinterErrorType.CONNECTING) {
                errorMessage = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
            } else if (printerErrorType == PrinterErrorType.WISEPAD_SWITCHED_OFF) {
                dismissMessageDialog();
                // The dialog is built with "connect" and "close" labels, but the positive button's
                // text is then changed to "ok". Tapping it asks the service to reconnect the
                // printer.
                currentDialog = SdkUtils.createDialogWithButtons(MSCardSaleSignatureActivity.this, title, getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
                        getResources().getString(R.string.connect), getResources().getString(R.string.close));

                RelativeLayout yes = (RelativeLayout) currentDialog.findViewById(R.id.customdlg_sdk_RLT_yes);
                Button btnYes = (Button) currentDialog.findViewById(R.id.customdlg_BTN_yes);
                btnYes.setText(getResources().getString(R.string.ok));

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDialog.dismiss();
                        printerService.reconnectPrinter();
                    }
                });

                currentDialog.show();
                // The early return skips the generic message dialog at the end, since this case
                // already shows its own dialog.
                return;
            } else if (printerErrorType == PrinterErrorType.PRINTING_IN_PROGRESS) {
                // The toast is posted to the main looper so it is shown on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        Toast.makeText(MSCardSaleSignatureActivity.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Errors that set no message (multiple devices, Bluetooth off, printing in progress)
            // show no message dialog.
            if (errorMessage.length() > 0) {
                showMessage(errorMessage);
            }
        }

        @Override
        public void onDeviceInfo(Hashtable<String, String> result) {

            String r = "";

            String productId = result.get("productId");
            String firmwareVersion = result.get("firmwareVersion");
            String bootloaderVersion = result.get("bootloaderVersion");
            String hardwareVersion = result.get("hardwareVersion");
            String isUsbConnected = result.get("isUsbConnected");
            String isCharging = result.get("isCharging");
            String batteryLevel = result.get("batteryLevel");

            r = r + MSCardSaleSignatureActivity.this.getString(R.string.product_id) + productId + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.firmware_version) + firmwareVersion + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.bootloader_version) + bootloaderVersion + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.hardware_version) + hardwareVersion + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.usb) + isUsbConnected + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.charge) + isCharging + "\n";
            r = r + MSCardSaleSignatureActivity.this.getString(R.string.battery_level) + batteryLevel + "\n";
        }

        /**
         * Maps the print result to a message. Any result other than the four listed leaves m
         * empty, and showMessage is still called with it.
         */
        @Override
        public void onPrinterResult(SimplyPrintController.PrinterResult result) {

            printing = false;
            String m = "";

            printActionLayout.setVisibility(View.VISIBLE);
            printActionLayout.setEnabled(true);

            if (result == SimplyPrintController.PrinterResult.SUCCESS) {
                m = getString(R.string.printer_command_success);
            } else if (result == SimplyPrintController.PrinterResult.NO_PAPER) {
                m = getString(R.string.no_paper);
            } else if (result == SimplyPrintController.PrinterResult.WRONG_CMD) {
                m = getString(R.string.wrong_printer_cmd);
            } else if (result == SimplyPrintController.PrinterResult.OVERHEAT) {
                m = getString(R.string.printer_overheat);
            }

            showMessage(m);
        }

        /**
         * Only clears the printing flag; no dialog is shown and the print action is not changed.
         */
        @Override
        public void onPrintFinished() { printing = false; }

        /**
         * Cancels a running wait task for a back press or online submit, then shows the message
         * for the error. An error not listed below leaves the message empty.
         */
        @Override
        public void onPrinterError(SimplyPrintController.Error error) {
            printing = false;
            String errorMessage = "";
            if (lastAction.equalsIgnoreCase("backbutton") || lastAction.equalsIgnoreCase("onlinesubmit")) {
                if (printWaitTask != null && printWaitTask.getStatus() != AsyncTask.Status.FINISHED) {
                    printWaitTask.cancel(true);
                }
            }

            if (error == SimplyPrintController.Error.UNKNOWN) {
                errorMessage = getString(R.string.printer_unknown_error);
            } else if (error == SimplyPrintController.Error.CMD_NOT_AVAILABLE) {
                errorMessage = getString(R.string.printer_command_not_available);
            } else if (error == SimplyPrintController.Error.TIMEOUT) {
                errorMessage = getString(R.string.printer_device_no_response);
            } else if (error == SimplyPrintController.Error.DEVICE_BUSY) {
                errorMessage = getString(R.string.device_busy);
            } else if (error == SimplyPrintController.Error.INPUT_OUT_OF_RANGE) {
                errorMessage = getString(R.string.printer_out_of_range);
            } else if (error == SimplyPrintController.Error.INPUT_INVALID) {
                errorMessage = getString(R.string.printer_input_invalid);
            } else if (error == SimplyPrintController.Error.CRC_ERROR) {
                errorMessage = getString(R.string.printer_crc_error);
            } else if (error == SimplyPrintController.Error.FAIL_TO_START_BTV2) {
                errorMessage = getString(R.string.printer_fail_to_start_bluetooth);
            } else if (error == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED) {
                errorMessage = getString(R.string.printer_comm_link_uninitialized);
            } else if (error == SimplyPrintController.Error.BTV2_ALREADY_STARTED) {
                errorMessage = getString(R.string.printer_bluetooth_already_started);
            }

            try{
                showMessage(errorMessage);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            printActionLayout.setVisibility(View.VISIBLE);
            printActionLayout.setEnabled(true);
        }
    }
    
    /**
     * Waits in one-second steps, up to 15 seconds, or 6 seconds when lastAction is
     * "stopbluetooth". It checks for cancellation once per step. The activity field must be set
     * before execute, because every callback dereferences it.
     */
    class ActivityFinishTask extends AsyncTask<Void, Integer, Void> {
    	MSCardSaleSignatureActivity activity;
	    @Override
	    protected Void doInBackground(Void... params) {
	    	int limit = 15;
	    	
	    	if (activity.lastAction.equalsIgnoreCase("stopbluetooth")) {
	    		limit = 6;
	    	}
	    	
	    	int count = 0;
	    	
	    	// With limit 6 and no cancel, the loop sleeps six times, for about 6 seconds, before
	    	// onPostExecute runs.
	    	while (count < limit & !isCancelled()) {
	    		try {
	    			Thread.sleep(1000);
	    		} catch (Exception ex) {
	    		}
	    		
	    		count++;
	    	}

	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	// Only "stopbluetooth" finishes the activity, whether the wait ends normally or is
	    	// cancelled. In both paths lastAction is then reset to "".
	    	if (activity.lastAction.equalsIgnoreCase("backbutton") || activity.lastAction.equalsIgnoreCase("onlinesubmit")) {

	    	} else if (activity.lastAction.equalsIgnoreCase("stopbluetooth")) {
	    		activity.finish();
	    	}
	    	
	    	activity.lastAction = "";
	    }

	    @Override
	    protected void onCancelled() {
	    	if (activity.lastAction.equalsIgnoreCase("backbutton") || activity.lastAction.equalsIgnoreCase("onlinesubmit")) {
	    		
	    	} else if (activity.lastAction.equalsIgnoreCase("stopbluetooth")) {
	    		try {
	    			this.notify();
	    		} catch (Exception ex) {
	    			
	    		}
	    		activity.finish();
	    	}
	    	
	    	activity.lastAction = "";
	    }
	    
	}
    
    /**
     * Does no background work. Its onPostExecute opens the paired-device picker on the UI thread
     * and passes the empty result string.
     */
    private class PairedDevicesTask extends AsyncTask<String, Void, String> {

	    @Override
	    protected String doInBackground(String... params) {
	    	
	    	return "";
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	showPairedDevicesDialog(result);
	    }
	}
    
    /**
     * Builds a single-choice list from the stored paired devices, with the first device
     * preselected. Done connects to the chosen device through the printer service.
     */
    private void showPairedDevicesDialog(String result) {
    	final Dialog dialog = SdkUtils.createAppDialog(this, getResources().getString(R.string.creditsalesignatureactivity_paired_devices), getString(R.string.done), "");

		ArrayList<String> names = new ArrayList<String>();
		
		for (int i = 0; i < MSCardSaleSignatureActivity.this.pairedDevices.size(); i++) {
			names.add(MSCardSaleSignatureActivity.this.pairedDevices.get(i).getName());
		}

		ListView list = (ListView) dialog.findViewById(R.id.application_customdlg_LST_applications);
		
		final ArrayList<String> deviceNames = names;
		
		final ArrayList<String> selectionStates = new ArrayList<String>();
		
		// The list starts with the first device marked "yes" and all others "no"; for example,
		// three devices give [yes, no, no].
		for (int i = 0; i < deviceNames.size(); i++) {
			if (i == 0) {
				selectionStates.add(i, "yes");
			} else {
				selectionStates.add(i, "no");
			}
		}
		
		final PairedDeviceAdapter adapter = new PairedDeviceAdapter(MSCardSaleSignatureActivity.this, names, selectionStates);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parentView,
					View childView, int position, long id) {
				// Adds a "yes" entry at the tapped position and "no" at the others, then asks the
				// adapter to redraw the radio buttons.
				for (int i = 0; i < deviceNames.size(); i++) {
					if (i == position) {
						selectionStates.add(i, "yes");
					} else {
						selectionStates.add(i, "no");
					}
				}
				
				adapter.notifyDataSetChanged();
			}
		});

		View.OnClickListener onClick = new View.OnClickListener() {
			public void onClick(View v) {
				// first device marked "yes", or the first device if none is marked
				int selected = 0;
				
				// For example, states [no, yes, no] give selected = 1, and all "no" keeps 0.
				for (int i = 0; i < selectionStates.size(); i++) {
					if (selectionStates.get(i).equalsIgnoreCase("yes")) {
						selected = i;
						break;
					}
				}
				
				// Stays disabled until a printer callback reports the connection outcome and
				// enables it again.
				printActionLayout.setEnabled(false);
				
				if (printerService != null) {
					// The connection result comes back through PrinterEventHandler, which can
					// print a pending receipt once CONNECTED.
					printerService.connectDevice(MSCardSaleSignatureActivity.this.pairedDevices.get(selected));
				}
				
				dialog.dismiss();
			}
		};

		((RelativeLayout) dialog.findViewById(R.id.application_customdlg_RLT_yes))
				.setOnClickListener(onClick);

		dialog.show();
    }

    /**
     * Shows device names with a radio image. deviceNames and selectionStates are read at the same
     * position, and the row count comes from deviceNames alone.
     */
    public class PairedDeviceAdapter extends BaseAdapter {

		Context context;
		ArrayList<String> deviceNames = null;
		ArrayList<String> selectionStates = null;

		public PairedDeviceAdapter(Context context, ArrayList<String> users,
				ArrayList<String> userSelectionStates) {
			this.deviceNames = users;
			this.selectionStates = userSelectionStates;
			this.context = context;
		}

		@Override
		public int getCount() {
			return this.deviceNames.size();
		}

		@Override
		public Object getItem(int position) {
			// Item and id lookups are not used; the click listener works from the row position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Recycled rows are reused; a row is inflated only when none is passed in.
			if (convertView == null) {
				convertView = LayoutInflater.from(this.context).inflate(R.layout.ms_appcustomlstitem, null);
			}

			TextView tvAppName = (TextView) convertView.findViewById(R.id.appcustomlistitem_TXT_title);

			// A device name can be null; the text is then not set.
			if (this.deviceNames.get(position) != null) {
				tvAppName.setText(this.deviceNames.get(position));
			}

			ImageView img = (ImageView) convertView.findViewById(R.id.appcustomlistitem_IMG_radiobutton);

			// Only "no" shows the inactive radio image; any other value shows it as active.
			if (this.selectionStates.get(position)
					.equalsIgnoreCase("no")) {
				img.setBackgroundResource(R.drawable.ms_radio_button_inactive);
			} else {
				img.setBackgroundResource(R.drawable.ms_radio_button_active);
			}

			return convertView;
		}

	}

	/**
	 * Called from the result dialog's OK button after the result intent has been set.
	 */
	public void finishActivity() {
		finish();
	}
}
