/*
 * Shows a signed cash sale receipt screen: the customer signs on a CashSaleReceiptView, the
 * signature is submitted through MSWisepadController, and the receipt can be printed through a
 * bound MSPrinterService. onCreate composes the receipt lines from intent extras, then setupViews
 * wires the submit, clear and print buttons. The server reply reaches ReceiptResponseListener,
 * which shows the message and finishes with a result intent. Printing is coordinated by the shared
 * flags printing, printPending and printerBound: printReceipt either prints at once or marks the
 * request pending and binds, and PrinterListener replays it after the printer connects. onStart
 * and onStop pair the status receiver registration, the gateway connection and the printer
 * unbinding.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
import com.mivanor.sdk.network.util.ErrorMessages;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.AppPreferences;
import com.mivanor.wisepad.sdk.data.AppState;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.manager.services.PrinterEventListener;
import com.mivanor.wisepad.sdk.util.ReceiptFormatter;
import com.mivanor.wisepad.sdk.util.SdkUtils;
import com.mivanor.wisepad.sdk.view.WisepadBaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

// Collects the signature for a cash sale receipt and submits it to the server
public class MSCashSaleSignatureView extends WisepadBaseActivity {


	public HashMap<String, String> extras = new HashMap<String, String>();

	/**
	 * Shown right after a signature is submitted; ReceiptResponseListener dismisses it and sets it
	 * back to null.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * Started on statusIcon by the status receiver for one of the broadcast states and cleared for
	 * the other two.
	 */
	Animation blinkAnimation;

	ImageView statusIcon;

	/**
	 * Raw values copied from intent extras in onCreate; also copied back into the result intent
	 * when the screen finishes.
	 */
	String invoiceNo = "";
	String voucherNo = "";
	String merchantId = "";
	String terminalId = "";
	String amountText = "";
	String date = "";
	/**
	 * Composed in onCreate from the raw values, lowercased, and shown together in the receipt
	 * detail text.
	 */
	String invoiceLine = "";
	String dateLine = "";
	String midTidLine = "";
	String receiptSummary = "";
	String title = "";

	float density = 0;
	RelativeLayout printButton;

	/**
	 * Filled from the server reply in ReceiptResponseListener and read later, when the reply
	 * dialog's OK button builds the result intent.
	 */
	boolean updateSuccess = false;
	String updateMessage = "";
	AppState settings = null;

	ReceiptData receiptData = null;
	String receiptDetail = null;
	private CashSaleResponseData cashSaleResponse = null;

	/**
	 * Rebuilt on every printReceipt call; it holds the single formatted receipt that is sent to
	 * the printer.
	 */
	private ArrayList<byte[]> receiptBytes;

	// BT related
	int connectRetryCount = 0;
	/**
	 * Replaced with the device list from a MULTIPLE_PAIRED_DEVICE connection error; the picker
	 * dialog indexes it by the chosen row.
	 */
	ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
	boolean deviceSelected = false;
	boolean printerSwitchedOff = false;
	/**
	 * While true, showMessage shows no dialogs.
	 */
	boolean activityClosing = false;

	/**
	 * Compared case-insensitively with "backbutton", "onlinesubmit" and "stopbluetooth" to decide
	 * whether printer callbacks cancel backgroundTask and whether ReceiptPrintTask finishes the
	 * activity; the task resets it to an empty string when it ends.
	 */
	String returnAction = "";
	ReceiptPrintTask backgroundTask = null;

	/**
	 * Non-null only between onServiceConnected and onServiceDisconnected, so every use checks it
	 * or runs after a connection.
	 */
	MSPrinterService printerService;
	PrinterEventListener printerListener;
	/**
	 * Set as soon as bindService is requested, before the connection arrives, so printerBound with
	 * a null printerService means the bind is still in progress.
	 */
	boolean printerBound = false;
	/**
	 * Remembers a print request made while the service was unavailable; the CONNECTED printer
	 * state consumes it.
	 */
	boolean printPending = false;

	/**
	 * True from the start of a print until a printer result, error or state callback clears it;
	 * while set, signature submission is refused.
	 */
	boolean printing = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is swallowed, so the screen closes only through the response dialog's OK
		// button or ReceiptPrintTask.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any binding, because onServiceConnected registers this listener on the
		// service.
		printerListener = new PrinterListener();
		setContentView(R.layout.ms_cashsale_singnature);
		settings = AppState.getInstance();
		initialized = false;
		density = getResources().getDisplayMetrics().density;

		// Used as the heading and as the title of every dialog this screen shows; a default
		// applies when the extra is missing.
		title = getIntent().getStringExtra("title");
		if (title == null) {
			title = "amex card";
		}

		invoiceNo = getIntent().getStringExtra("mInvoiceNo");
		voucherNo = getIntent().getStringExtra("mVoucherNo");

		merchantId = getIntent().getStringExtra("mMID");
		terminalId = getIntent().getStringExtra("mTID");

		// The amount line is prefixed with the default currency; for example, currency "INR" and
		// mAmt "100.00" give "amt: INR 100.00".
		amountText = "amt: " + settings.defaultCurrency + " "
				+ getIntent().getStringExtra("mAmt");
		date = getIntent().getStringExtra("mDate");
		receiptDetail = getIntent().getStringExtra("receiptDetail");

		receiptData = (ReceiptData) getIntent().getSerializableExtra(
				"receiptData");
		cashSaleResponse = (CashSaleResponseData) getIntent()
				.getSerializableExtra("cashSaleResponseData");

		// mInvoiceNo, mVoucherNo, mDate, mMID and mTID must all be present in the intent, since
		// lowercasing a missing (null) extra throws a NullPointerException here.
		invoiceLine = "invoice no: " + invoiceNo.toLowerCase() + " voucher no: "
				+ voucherNo.toLowerCase();
		dateLine = "date/time: " + date.toLowerCase();
		midTidLine = "mid: " + merchantId.toLowerCase() + " tid: "
				+ terminalId.toLowerCase();
		receiptSummary = amountText;

		// Must run after the lines above are composed, because setupViews reads invoiceLine,
		// dateLine and receiptSummary.
		setupViews();
		// Binding starts early only when printer support is enabled; otherwise the first
		// printReceipt call binds on demand.
		if(AppPreferences.isPrinterSupport())
			bindPrinterService();
	}

	/**
	 * Fills the top bar and receipt text, hands the cash sale response to the receipt view, and
	 * installs the three button handlers and the status icon.
	 */
	public void setupViews() {
		((TextView) findViewById(R.id.topbar_LBL_heading)).setText(title);
		((TextView) findViewById(R.id.topbar_LBL_heading))
		.setTypeface(settings.fontRegular);
		((RelativeLayout) findViewById(R.id.top_bar_REL_content))
		.setBackgroundColor(getResources().getColor(R.color.green));
		((LinearLayout) findViewById(R.id.topbar_LNR_topbar_menu))
		.setVisibility(View.GONE);

		((TextView) findViewById(R.id.creditsale_TXT_removecard))
		.setVisibility(View.GONE);
		((TextView) findViewById(R.id.creditsale_TXT_redceiptdetails))
		.setText("" + invoiceLine + "\n" + dateLine + "\n" + receiptSummary);

		// Assigned here before any handler runs; every click handler below dereferences it.
		receiptView = (CashSaleReceiptView) findViewById(R.id.cashsalereceiptview_CSRV_receipt);
		receiptView.setCashSaleResponseData(cashSaleResponse, AppPreferences.getCurrencyCode());

		((ImageButton) findViewById(R.id.creditsale_BTN_submitsignature))
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A print in progress blocks submission with a toast, so the signature bitmap is
				// not read for both uses at once.
				if(!printing)
				{
					if(receiptView.isSignatureDrawn())
					{
						long currentTime = System.currentTimeMillis();

						// Avoid submitting the signature multiple times
						if (currentTime - lastSubmitTime >= 2000) {
							// The shared controller is fetched on every accepted tap with the SIM
							// network source; the reply comes back through
							// ReceiptResponseListener.
							MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(MSCashSaleSignatureView.this, AppPreferences.getGatewayEnvironment(), MSWisepadController.NETWORK_SOURCE.SIM,  null);
							controller.processCashSaleReceipt(AppPreferences.getReferenceId(), AppPreferences.getSessionToken(), cashSaleResponse, receiptView, new ReceiptResponseListener());
							// Shown only after the request is issued; ReceiptResponseListener
							// dismisses it.
							progressDialog = new ProgressDialog(MSCashSaleSignatureView.this);
							progressDialog.show();			
						}
						lastSubmitTime = System.currentTimeMillis();
					}
					else
					{
						// Nothing is sent until the receipt view reports a drawn signature.
						SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));
					}
				}
				else
				{
					Toast.makeText(MSCashSaleSignatureView.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
				}
			}
		});

		((ImageButton) findViewById(R.id.creditsale_BTN_clear))
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				receiptView.clearSignature();
			}
		});

		printButton = (RelativeLayout) findViewById(R.id.creditsale_RLT_print);		
		printButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// When the print-signature preference is on, a signature must be drawn first
				// because it is printed on the receipt; otherwise printing goes ahead unsigned.
				if(AppPreferences.isPrintSignature()) {
					if(receiptView.isSignatureDrawn()) {
						printReceipt();
					}
					else {
						SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, getString(R.string.cashsalesignatureactivity_please_sign_the_receipt_to_proceed));
					}
				} else {
					printReceipt();
				}
			}
		});
		// Hidden when signatures are not printed, but PrinterListener callbacks make the button
		// visible again regardless of this preference.
		if(!AppPreferences.isPrintSignature()) {
			printButton.setVisibility(View.GONE);
		}

		// Hidden initially; the status receiver only changes its image and animation.
		statusIcon = (ImageView) findViewById(R.id.topbar_IMG_position2);
		statusIcon.setVisibility(View.INVISIBLE);

		blinkAnimation = AnimationUtils.loadAnimation(this,
				R.anim.ms_alpha_anim);
	}

	/**
	 * Needs both the bound flag and a connected service. Otherwise the request is parked in
	 * printPending and, if no bind is in flight, a bind starts. The receipt data, the current
	 * signature, the print-signature flag and the CASH format type go to ReceiptFormatter, and the
	 * first formatted buffer is sent to the service.
	 */
	private void printReceipt() {
		if(printerBound && printerService != null) {
			// Set before formatting so a submit tap during the print is refused; the printer
			// callbacks clear it.
			printing = true;
			ReceiptFormatter formatter =  new ReceiptFormatter(this);
			receiptBytes = new ArrayList<>();
			byte[] bytes = formatter.formatReceipt(receiptData, receiptView.getSignature(), AppPreferences.isPrintSignature(), ReceiptFormatter.ReceiptFormatType.CASH);
			receiptBytes.add(bytes);
			if(receiptBytes.size() > 0) {
				printerService.print(receiptBytes.get(0));
			}
		}
		else {
			printPending = true;
			// When bound but still waiting for onServiceConnected, no second bind is issued; the
			// pending flag is replayed once the printer reports CONNECTED.
			if(!printerBound)
				bindPrinterService();
		}
	}

	/**
	 * binds printer service
	 */
	void bindPrinterService() {
		// BIND_AUTO_CREATE starts the service if it is not running. The connection callbacks in
		// printerConnection fill printerService.
		Intent intent = new Intent(MSCashSaleSignatureView.this, MSPrinterService.class);
		bindService(intent, printerConnection, Context.BIND_AUTO_CREATE);
		// Set without waiting for the connection, so printReceipt does not bind twice and
		// unbindPrinterService knows it has a binding to release.
		printerBound = true;
	}

	/**
	 * unbinds printer service
	 */
	void unbindPrinterService() {
		// Guarded so an unbind without a bind does not reach unbindService, which throws for an
		// unregistered connection.
		if(printerBound) {
			unbindService(printerConnection);
			printerBound = false;
		}
	}

	/**
	 * Defines callbacks for service binding, passed
	 * to bindService()
	 */
	private ServiceConnection printerConnection = new ServiceConnection() {

		// Takes the service instance from the local binder and registers printerListener so
		// printer events reach this screen. Any exception is swallowed, leaving printerService
		// unset and any print still pending.
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Cast the binder to get the printer service and register the listener
			try {
				MSPrinterService.PrinterBinder binder = (MSPrinterService.PrinterBinder) service;
				printerService = binder.getService();
				printerService.setPrinterEventListener(printerListener);
			} catch (Exception e) {}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg) {
			// Only the service reference is cleared; printerBound stays true, so a later
			// printReceipt parks the request instead of binding again.
			printerService = null;
		}
	};

	/**
	 * class to handle printer callback
	 */
	class PrinterListener extends PrinterEventListener {

		@Override
		public void onPrinterStateChanged(PrinterState aState) {
			super.onPrinterStateChanged(aState);
			// While the printer waits for a connection, printing is cleared and a dismiss-only
			// dialog tells the user it is connecting.
			if (aState == PrinterState.WAITINGFORCONNECTION) {
				printing = false;
				printButton.setVisibility(View.VISIBLE);
				final Dialog dialog = SdkUtils.createDialog(MSCashSaleSignatureView.this, title, getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
				RelativeLayout yes = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
				yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			} else if (aState == PrinterState.CONNECTED) {
				printing = false;
				printButton.setVisibility(View.VISIBLE);
				if ((returnAction.equalsIgnoreCase("backbutton") || returnAction.equalsIgnoreCase("onlinesubmit"))
						&& backgroundTask != null
						&& backgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
					backgroundTask.cancel(true);
				}
				new Thread()
				{
					@Override
					public void run()
					{
						try {
							sleep(1000);
							// With signature printing on, only a pending request is printed, so a
							// signed receipt is never printed unasked. With it off, every
							// connection triggers a print.
							if(AppPreferences.isPrintSignature()) {
								if(printPending) {
									printPending = false;
									// printReceipt runs on this worker thread, not the UI thread.
									printReceipt();
								}
							} else {
								printReceipt();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
			} else if (aState == PrinterState.DISCONNECTED) {
				printing = false;
				printButton.setVisibility(View.VISIBLE);
				deviceSelected = false;
				connectRetryCount = 0;
				if ((returnAction.equalsIgnoreCase("backbutton")
						|| returnAction.equalsIgnoreCase("onlinesubmit") || returnAction.equalsIgnoreCase("stopbluetooth"))
						&& backgroundTask != null
						&& backgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
					backgroundTask.cancel(true);
				}
			} else if (aState == PrinterState.PRINTING) {
				// Nothing to do while printing
			}
		}

		/**
		 * Maps each connection error to a message or an action. Branches that show their own UI or
		 * open the picker return early; BLUETOOTH_OFF and PRINTING_IN_PROGRESS leave the message
		 * empty, so nothing further is shown.
		 */
		@Override
		public void onPrinterConnectionError(PrinterErrorType aErrorType, ArrayList<BluetoothDevice> pDevices) {
			super.onPrinterConnectionError(aErrorType, pDevices);
			printing = false;
			String message = "";
			printButton.setVisibility(View.VISIBLE);
			deviceSelected = false;
			if (aErrorType == PrinterErrorType.NO_PAIRED_DEVICE_FOUND) {
				message = getString(R.string.no_paired_printer_found_please_pair_the_printer_from_your_phones_bluetooth_settings_and_try_again);
			} else if (aErrorType == PrinterErrorType.MULTIPLE_PAIRED_DEVICE) {
				// The printer service supplies the paired devices; the picker task shows them, and
				// the print button stays disabled until the user confirms a choice.
				pairedDevices = pDevices;
				new PairedDevicesTask().execute();
				printButton.setEnabled(false);
				return;
			} else if (aErrorType == PrinterErrorType.BLUETOOTH_OFF) {
				Intent enableBtIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				// Asks the system to enable Bluetooth with request code 0; no message dialog
				// follows.
				startActivityForResult(enableBtIntent, 0);
			} else if (aErrorType == PrinterErrorType.UNKNOWN) {
				message = getString(R.string.unable_to_connect_to_the_bluetooth_printer);
			} else if(aErrorType == PrinterErrorType.CONNECTING) {
				message = getString(R.string.connecting_to_printer_if_its_taking_longer_than_usual_please_restart_the_printer_and_try_reconnecting);
			} else if(aErrorType == PrinterErrorType.WISEPAD_SWITCHED_OFF) {
				final Dialog dialog = SdkUtils.createDialogWithButtons(MSCashSaleSignatureView.this, title, getString(R.string.printer_not_connected_please_make_sure_that_the_printer_is_switched_on), SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO, getResources().getString(R.string.connect), getResources().getString(R.string.close));
				RelativeLayout yes = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
				Button yesBtn = (Button) dialog.findViewById(R.id.customdlg_BTN_yes);
				yesBtn.setText(getResources().getString(R.string.ok));
				yes.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// The OK button asks the service to reconnect; this assumes printerService
						// is still connected when the button is tapped.
						printerService.reconnectPrinter();
					}
				});
				dialog.show();
				return;
			} else if (aErrorType == PrinterErrorType.PRINTING_IN_PROGRESS) {
				// Posted to the main looper so the toast is shown on the UI thread, whichever
				// thread delivers the callback.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(MSCashSaleSignatureView.this, getString(R.string.printing_in_process), Toast.LENGTH_SHORT).show();
					}
				});
			}
			// An empty message means that branch already handled the error, or needed no dialog.
			if (message.length() > 0)
				showMessage(message);
		}

		/**
		 * Gathers the reported device fields into one text block; a missing key yields null, which
		 * string concatenation renders as "null".
		 */
		@Override
		public void onDeviceInfo(Hashtable<String, String> pData) {
			String info = "";
			String productId = (String)pData.get("productId");
			String firmwareVersion = (String)pData.get("firmwareVersion");
			String bootloaderVersion = (String)pData.get("bootloaderVersion");
			String hardwareVersion = (String)pData.get("hardwareVersion");
			String isUsbConnected = (String)pData.get("isUsbConnected");
			String isCharging = (String)pData.get("isCharging");
			String batteryLevel = (String)pData.get("batteryLevel");

			info += getString(R.string.product_id) + productId + "\n";
			info += getString(R.string.firmware_version) + firmwareVersion + "\n";
			info += getString(R.string.bootloader_version) + bootloaderVersion + "\n";
			info += getString(R.string.hardware_version) + hardwareVersion + "\n";
			info += getString(R.string.usb) + isUsbConnected + "\n";
			info += getString(R.string.charge) + isCharging + "\n";
			info += getString(R.string.battery_level) + batteryLevel + "\n";
		}

		/**
		 * Every print outcome clears printing and restores the print button. Results not listed
		 * leave the message empty, and showMessage is called regardless.
		 */
		@Override
		public void onPrinterResult(SimplyPrintController.PrinterResult aResult) {
			printing = false;
			String message = "";
			printButton.setVisibility(View.VISIBLE);
			if (aResult == SimplyPrintController.PrinterResult.SUCCESS) {
				message = getString(R.string.printer_command_success);
			} else if (aResult == SimplyPrintController.PrinterResult.NO_PAPER) {
				message = getString(R.string.no_paper);
			} else if (aResult == SimplyPrintController.PrinterResult.WRONG_CMD) {
				message = getString(R.string.wrong_printer_cmd);
			} else if (aResult == SimplyPrintController.PrinterResult.OVERHEAT) {
				message = getString(R.string.printer_overheat);
			}
			showMessage(message);
		}

		@Override
		public void onPrinterSwitchedOff() {
			printing = false;
			// Only records the switch-off; no dialog is shown here.
			printerSwitchedOff = true;
		}

		/**
		 * Statuses other than LOW and CRITICALLY_LOW leave the message empty; dialog failures are
		 * caught so a callback arriving late cannot crash the screen.
		 */
		@Override
		public void onBatteryLow(SimplyPrintController.BatteryStatus aBatteryStatus) {
			String message = "";
			if (aBatteryStatus == SimplyPrintController.BatteryStatus.LOW) {
				message = getString(R.string.printer_battery_low);
			} else if (aBatteryStatus == SimplyPrintController.BatteryStatus.CRITICALLY_LOW) {
				message = getString(R.string.printer_battery_critically_low);
			}
			try {
				SdkUtils.showInfoDialog(MSCashSaleSignatureView.this, title, message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Cancels an unfinished backgroundTask for the back button or online submit actions, then
		 * maps the SimplyPrintController error to a message; errors not listed give an empty
		 * message.
		 */
		@Override
		public void onPrinterError(SimplyPrintController.Error aError) {
			printing = false;
			String message = "";
			if ((returnAction.equalsIgnoreCase("backbutton") || returnAction.equalsIgnoreCase("onlinesubmit"))
					&& backgroundTask != null
					&& backgroundTask.getStatus() != AsyncTask.Status.FINISHED) {
				backgroundTask.cancel(true);
			}
			if (aError == SimplyPrintController.Error.UNKNOWN) {
				message = getString(R.string.printer_unknown_error);
			} else if (aError == SimplyPrintController.Error.CMD_NOT_AVAILABLE) {
				message = getString(R.string.printer_command_not_available);
			} else if (aError == SimplyPrintController.Error.TIMEOUT) {
				message = getString(R.string.printer_device_no_response);
			} else if (aError == SimplyPrintController.Error.DEVICE_BUSY) {
				message = getString(R.string.printer_device_busy);
			} else if (aError == SimplyPrintController.Error.INPUT_OUT_OF_RANGE) {
				message = getString(R.string.printer_out_of_range);
			} else if (aError == SimplyPrintController.Error.INPUT_INVALID) {
				message = getString(R.string.printer_input_invalid);
			} else if (aError == SimplyPrintController.Error.CRC_ERROR) {
				message = getString(R.string.printer_crc_error);
			} else if (aError == SimplyPrintController.Error.FAIL_TO_START_BTV2) {
				message = getString(R.string.printer_fail_to_start_bluetooth);
			} else if (aError == SimplyPrintController.Error.COMM_LINK_UNINITIALIZED) {
				message = getString(R.string.printer_comm_link_uninitialized);
			} else if (aError == SimplyPrintController.Error.BTV2_ALREADY_STARTED) {
				message = getString(R.string.printer_bluetooth_already_started);
			}

			showMessage(message);
			printButton.setVisibility(View.VISIBLE);
		}
	}



	/**
	 * Routes printer messages into the single reusable customDialog; exceptions from showing it
	 * are caught and printed.
	 */
	private void showMessage(String aMessage) {
		if (!activityClosing) {
			try {
				showInfoDialog(aMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * class to get response on submitting signature
	 */
	class ReceiptResponseListener implements MSWisepadControllerResponseListener {
		/**
		 * The reply must be a CashSaleReceiptResponseData, or the cast throws. The progress dialog
		 * is dismissed first, then the success message or the failure reason is shown.
		 */
		@Override
		public void onReponseData(MSDataStore aMSDataStore) {
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			CashSaleReceiptResponseData aResponseData = (CashSaleReceiptResponseData) aMSDataStore;
			updateSuccess = aResponseData.getResponseStatus();

			if(updateSuccess)
				updateMessage = aResponseData.getResponseSuccessMessage();
			else
				updateMessage = aResponseData.getResponseFailureReason();

			final Dialog dialog = SdkUtils.createDialog(MSCashSaleSignatureView.this, title, updateMessage, SdkUtils.DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO);
			RelativeLayout yes = (RelativeLayout) dialog.findViewById(R.id.customdlg_sdk_RLT_yes);
			yes.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					//return to transaction activity with response

					Intent data = new Intent();
					// "status" is true on both paths; callers learn the server outcome from
					// "signatureUpdateStatus", while "statusMessage" and "errMsg" both carry the
					// same server text.
					data.putExtra("status", true);
					data.putExtra("mInvoiceNo", invoiceNo);
					data.putExtra("mVoucherNo", voucherNo);
					data.putExtra("mDate", date);
					data.putExtra("mMID", merchantId);
					data.putExtra("mTID", terminalId);
					// The amount is re-read raw from the intent, without the currency prefix that
					// amountText adds.
					data.putExtra("mAmt", getIntent().getStringExtra("mAmt"));
					data.putExtra("receiptDetail", receiptDetail);
					if (updateSuccess) {
						data.putExtra("signatureUpdateStatus", true);
						data.putExtra("statusMessage", updateMessage);
						data.putExtra("errMsg", updateMessage);
					} else {
						data.putExtra("signatureUpdateStatus", false);
						data.putExtra("statusMessage", updateMessage);
						data.putExtra("errMsg", updateMessage);
					}

					// RESULT_OK is returned even when the update failed, so the caller must check
					// signatureUpdateStatus.
					setResult(Activity.RESULT_OK, data);

					finishWithResult();
				}
			});
			dialog.show();
		}
	}


	/**
	 * Runs the onBeforeFinish hook, then finishes the activity.
	 */
	public void finishWithResult() {
		onBeforeFinish();
		super.finish();
	}

	/**
	 * Empty here; a subclass can override it to run work just before the activity finishes.
	 */
	public void onBeforeFinish() {
	}

	/**
	 * Pairs with onStop. Because onStop unbinds the printer and onCreate binds only once, after
	 * the screen returns from the background the printer stays unbound until a printReceipt call
	 * binds again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		registerStatusReceiver();

		//connect to gateway
		GatewayManager.connect(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		unregisterStatusReceiver();
		//disconnect from gateway
		GatewayManager.disconnect();

		try {
			// The unbind is wrapped in a try/catch so a failure here does not abort onStop.
			unbindPrinterService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	BroadcastReceiver statusReceiver;

	/**
	 * Each broadcast must carry extras with a "state" string, or reading them throws. The state is
	 * compared case-insensitively against three messages looked up through ErrorMessages: the
	 * first blinks the active icon, the second shows it still, and the third shows the inactive
	 * icon.
	 */
	private void registerStatusReceiver() {

		statusReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				String action = extras.getString("state");
				if (action
						.equalsIgnoreCase(ErrorMessages.getMessage(
								MSCashSaleSignatureView.this,
								10007))) {
					statusIcon.startAnimation(blinkAnimation);
					statusIcon
					.setImageResource(R.drawable.ms_topbar_img_host_active);
				} else if (action
						.equalsIgnoreCase(ErrorMessages.getMessage(
								MSCashSaleSignatureView.this,
								10008))) {
					statusIcon.setAnimation(null);
					statusIcon
					.setImageResource(R.drawable.ms_topbar_img_host_active);
				} else if (action
						.equalsIgnoreCase(ErrorMessages.getMessage(
								MSCashSaleSignatureView.this,
								10009))) {
					statusIcon.setAnimation(null);
					statusIcon
					.setImageResource(R.drawable.ms_topbar_img_host_inactive);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		// Only this one action is received; the filter is rebuilt on every onStart.
		filter.addAction("com.mswipeWisepad.connection.status");
		registerReceiver(statusReceiver, filter);
	}

	private void unregisterStatusReceiver() {
		// Must follow registerStatusReceiver; Android throws IllegalArgumentException when
		// unregistering a receiver that is not registered.
		unregisterReceiver(statusReceiver);
	}

	// Waits for a timeout and finishes the activity when bluetooth is being stopped
	class ReceiptPrintTask extends AsyncTask<Void, Integer, Void> {

		/**
		 * Must be assigned before execute, because every callback reads returnAction and calls
		 * finish through it.
		 */
		MSCashSaleSignatureView owner;

		/**
		 * On cancel, the back button and online submit actions do nothing, while "stopbluetooth"
		 * finishes the activity. Either way returnAction is cleared so a later task starts fresh.
		 */
		@Override
		protected void onCancelled() {
			if (owner.returnAction.equalsIgnoreCase("backbutton")
					|| owner.returnAction.equalsIgnoreCase("onlinesubmit")) {

			} else if (owner.returnAction.equalsIgnoreCase("stopbluetooth")) {
				try {
					this.notify();
				} catch (Exception e) {

				}
				owner.finish();
			}
			owner.returnAction = "";
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			// Waits up to 15 seconds, or 6 for "stopbluetooth", in one-second steps, checking for
			// cancellation before each step. For example, "stopbluetooth" loops at most 6 times,
			// about 6 seconds.
			int timeOut = 15;
			if (owner.returnAction.equalsIgnoreCase("stopbluetooth")) {
				timeOut = 6;
			}
			for (int i = 0; (isCancelled() == false) & (i < timeOut); i++) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {

				}
			}

			return null;
		}

		/**
		 * Mirrors onCancelled for a timeout that was not cancelled: only "stopbluetooth" finishes
		 * the activity, and returnAction is cleared.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (owner.returnAction.equalsIgnoreCase("backbutton")
					|| owner.returnAction.equalsIgnoreCase("onlinesubmit")) {

			} else if (owner.returnAction.equalsIgnoreCase("stopbluetooth")) {
				owner.finish();
			}
			owner.returnAction = "";
		}
	}

	/**
	 * Does no background work; it is used to run the paired-device picker in onPostExecute on the
	 * UI thread.
	 */
	private class PairedDevicesTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			String result = "";

			return result;
		}

		// Shows the paired devices for the user to pick one
		@Override
		protected void onPostExecute(String r) {
			final Dialog dialog = SdkUtils.createAppDialog(MSCashSaleSignatureView.this, getResources().getString(R.string.cashsalesignatureactivity_paired_devices), getString(R.string.done), "");

			// Device names come in the same order as pairedDevices, so a row index selects the
			// matching device; a null name leaves that row's text unset in the adapter.
			final ArrayList<String> names = new ArrayList<String>();

			for (int i = 0; i < pairedDevices.size(); i++) {
				names.add(pairedDevices.get(i).getName());
			}
			// setting list adapter
			ListView dialogListView = (ListView) dialog
					.findViewById(R.id.application_customdlg_LST_applications);

			// A parallel list of "yes"/"no" flags that the adapter reads per row; the first device
			// starts selected.
			final ArrayList<String> selections = new ArrayList<String>();
			for(int i=0;i<names.size();i++) {
				if(i==0)
					selections.add("yes");
				else
					selections.add("no");
			}

			final DeviceListAdapter adapter = new DeviceListAdapter(
					MSCashSaleSignatureView.this, names, selections);
			dialogListView.setAdapter(adapter);
			dialogListView
			.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int i, long id) {

					for(int j = 0; j < names.size(); j++)
					{
						if(j == i)
						{
							selections.add(i, "yes");
						}
						else
						{
							selections.add(j, "no");
						}
					}
					adapter.notifyDataSetChanged();
				}
			});

			RelativeLayout yes = (RelativeLayout) dialog.findViewById(R.id.application_customdlg_RLT_yes);
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Picks the first row flagged "yes", defaulting to row 0. It then re-enables
					// printing and connects to that device if the service is connected.
					int chosenPosition = 0;

					for(int i = 0; i < selections.size(); i++)
					{
						if(selections.get(i).equalsIgnoreCase("yes"))
						{
							chosenPosition = i;
							break;
						}
					}
					printButton.setEnabled(true);
					deviceSelected = true;
					if(printerService != null)
						printerService.connectDevice(pairedDevices.get(chosenPosition));
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	//to show selection screen to select bluetooth device
	public class DeviceListAdapter extends BaseAdapter {

		/**
		 * Holds the dialog's own lists by reference, so changes to selections appear after
		 * notifyDataSetChanged.
		 */
		ArrayList<String> items = null;
		ArrayList<String> selections = null;
		Context context;

		public DeviceListAdapter(Context aContext,
				ArrayList<String> aItems, ArrayList<String> aSelections) {
			items = aItems;
			selections = aSelections;
			context = aContext;
		}

		@Override
		public int getCount() {
			// The row count follows items, so selections must hold at least as many entries.
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// The picker reads selections by position directly, so no item object or id is needed.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when one is given. The radio icon is inactive only for "no"; any
		 * other flag shows it active.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.ms_appcustomlstitem, null);
			} else
				view = convertView;
			TextView title = (TextView) view
					.findViewById(R.id.appcustomlistitem_TXT_title);
			if (items.get(position) != null)
				title.setText(items.get(position));
			ImageView radioButton = (ImageView) view
					.findViewById(R.id.appcustomlistitem_IMG_radiobutton);
			if(selections.get(position).equalsIgnoreCase("no"))
				radioButton.setBackgroundResource(R.drawable.ms_radio_button_inactive);
			else
				radioButton.setBackgroundResource(R.drawable.ms_radio_button_active);
			return view;
		}
	}

	/**
	 * Built once on first use and reused, so repeated messages replace the text in the same
	 * dialog.
	 */
	Dialog customDialog;

	// to show custom dialog
	private void showInfoDialog(String failureReason) {
		if (customDialog == null) {
			customDialog = new Dialog(this, R.style.StyleCustomDlg_white);
			customDialog.setContentView(R.layout.ms_customdlg);
			customDialog.setCanceledOnTouchOutside(false);
			customDialog.setCancelable(true);
			AppState settings = AppState.getInstance();
			TextView text = (TextView) customDialog
					.findViewById(R.id.customdlg_TXT_title);
			text.setText(title);
			text.setTypeface(settings.dialogFont);

			text = (TextView) customDialog.findViewById(R.id.customdlg_TXT_Info);
			text.setText(failureReason);
			text.setTypeface(settings.dialogFont);

			RelativeLayout yes = (RelativeLayout) customDialog
					.findViewById(R.id.customdlg_sdk_RLT_yes);
			RelativeLayout no = (RelativeLayout) customDialog
					.findViewById(R.id.customdlg_sdk_RLT_no);
			Button btnYes = (Button) customDialog
					.findViewById(R.id.customdlg_BTN_yes);
			btnYes.setText(getResources().getString(R.string.ok));
			Button btnNo = (Button) customDialog
					.findViewById(R.id.customdlg_BTN_no);
			btnNo.setText(getResources().getString(R.string.cancel));
			no.setVisibility(View.GONE);

			yes.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					customDialog.dismiss();
				}
			});

			// The dialog fills the screen width and wraps its height.
			customDialog.getWindow().setLayout(
					WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT);
			customDialog.show();
		} else {
			AppState settings = AppState.getInstance();
			TextView text = (TextView) customDialog
					.findViewById(R.id.customdlg_TXT_title);
			text.setText(title);
			text.setTypeface(settings.dialogFont);
			text = (TextView) customDialog.findViewById(R.id.customdlg_TXT_Info);
			text.setText(failureReason);
			text.setTypeface(settings.dialogFont);
		}
		customDialog.show();
	}


	/**
	 * Starts at 0, so the first submit tap always passes the 2000 ms check.
	 */
	private long lastSubmitTime = 0;
	/**
	 * Assigned in setupViews; it supplies the signature for submission and printing.
	 */
	private CashSaleReceiptView receiptView = null;
}
