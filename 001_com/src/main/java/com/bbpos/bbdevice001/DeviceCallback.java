/*
 * Owns one CardCommandSender and passes every public command straight to it; the sender builds the
 * frames, runs the link and calls back into the package-private notify and onReturn methods, each
 * of which forwards to the one Listener, sometimes under a method of another name. Starting a link
 * hands the matching socket, GATT handle or streams to sender.startCommLink and sets ready;
 * stopLink and release clear it. Bluetooth handles must be set through setBluetoothSocket or
 * setBluetoothGatt before the matching connect, and host streams through the static wired fields
 * before startUsb or startSerial.
 */
package com.bbpos.bbdevice001;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.audio.EmvSwipeController;
import com.bbpos.bbdevice001.core.AccountSelection;
import com.bbpos.bbdevice001.core.AudioTone;
import com.bbpos.bbdevice001.core.CardEvent;
import com.bbpos.bbdevice001.core.CardReadResult;
import com.bbpos.bbdevice001.core.DisplayMessage;
import com.bbpos.bbdevice001.core.LedIndicator;
import com.bbpos.bbdevice001.core.NfcCardStatus;
import com.bbpos.bbdevice001.core.PhoneInputResult;
import com.bbpos.bbdevice001.core.PinInputResult;
import com.bbpos.bbdevice001.core.PinInputSource;
import com.bbpos.bbdevice001.core.PrinterDetail;
import com.bbpos.bbdevice001.core.PrinterEvent;
import com.bbpos.bbdevice001.core.PrinterResult;
import com.bbpos.bbdevice001.core.PromptResult;
import com.bbpos.bbdevice001.core.SessionErrorCode;
import com.bbpos.bbdevice001.core.TransactionOutcome;
import com.bbpos.bbdevice001.core.VasStatus;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * The card-reader engine: it talks to the reader over one comm link (CardCommandSender is its
 * command half) and reports every event to one {@link Listener}. The result enums it reports
 * live in com.bbpos.bbdevice001.core; the enums it takes as input are nested here.
 */
public class DeviceCallback {

	/** Audio auto-config progress as last reported; the forwarders step it up by one, below 100. */
	protected static double audioAutoConfigProgress;

	/**
	 * The audio controller, when the engine's commands are to go to it instead of to the reader
	 * link (CardCommandSender checks it first in every command); null otherwise.
	 */
	static EmvSwipeController delegate;

	/** Hooks around each write on terminals with an output-control line (see DeviceFlags). */
	static OutputControl outputControl = new OutputControl();

	protected Context context;
	/**
	 * Fixed at construction; events reach it on whatever thread raised them, except
	 * onUsbDisconnected, which stopUsb posts to the main looper.
	 */
	protected Listener listener;

	/** Written by displayPrompt: how the prompt on the reader is shown. */
	PromptOption selectedOption;
	/** Which tags readTagList lets through. */
	ReadPolicy readPolicy = ReadPolicy.GENERAL;

	/**
	 * Streams of a wired link (USB or serial) the host has opened itself; while both are set,
	 * startUsb and startSerial run the link on them instead of opening a port.
	 */
	public static InputStream wiredInputStream;
	/**
	 * Both streams must be set for them to be used; with only one set, startSerial opens the port
	 * and startUsb goes to UsbPort instead.
	 */
	public static OutputStream wiredOutputStream;
	/** The serial port the reader is on: the project's own choice, the terminals' value is not known. */
	public static String serialPortPath = "/dev/ttyS1";

	/**
	 * Built in the constructor and never replaced.
	 */
	private CardCommandSender sender;
	/**
	 * Set only by setBluetoothSocket; stopping the link does not clear this field.
	 */
	private BluetoothSocket bluetoothSocket;
	private BluetoothGatt bluetoothGatt;
	/**
	 * Copied into CommLink's static gattWriteLock by the LE connect just before the link is built.
	 */
	private Object gattWriteLock;
	/**
	 * Non-null only while a reader opened by UsbPort is in use; startUsb on host streams leaves it
	 * null.
	 */
	private UsbPort usbPort;
	// set while a link is started and not stopped
	private boolean ready = false;
	/**
	 * Set when the session is reported started and cleared only by resetSession; starting or
	 * stopping a link leaves it as it is.
	 */
	private boolean sessionInitialized = false;

	public DeviceCallback(Context context, DeviceCallback.Listener listener) {
		this.context = context;
		this.listener = listener;
		// The sender gets this engine back, so the two refer to each other for their whole
		// lifetime.
		this.sender = new CardCommandSender(this);
	}

	/**
	 * The terminal model the engine runs on, when it is one whose writes need flow control
	 * (ThrottledOutputSink). The engine does not detect the model, so this is null: an ordinary
	 * phone or tablet.
	 */
	static TerminalModel getTerminalModel() {
		// Because this is null, CommLink never picks ThrottledOutputSink for a plain output
		// stream.
		return null;
	}

	/** Tag, length and value of each entry, in tag order; every value must be hex. */
	public static String encodeTlv(Hashtable<String, String> data) {
		// Tags are sorted as strings, so for example 5F2A comes before 9A and 9F02 before DF01.
		Object[] tags = data.keySet().toArray();
		Arrays.sort(tags);
		String tlv = "";
		for (Object tag : tags) {
			String value = data.get(tag);
			// The length is half the number of hex digits: a 12-digit value such as 000000001000
			// is passed to HexUtils.lengthToHex as 6. An odd digit count loses its last half byte
			// in the length.
			tlv += tag + HexUtils.lengthToHex(value.length() / 2) + value;
		}
		return tlv;
	}

	public Context getContext() {
		return context;
	}

	// ---- The link ----

	/**
	 * Classic Bluetooth, on the RFCOMM socket the controller opened and handed over
	 * (setBluetoothSocket); the UUIDs name the reader's service and are not needed on a socket.
	 * Without a socket there is nothing to open the link on, and the failure is reported.
	 */
	public void connect(UUID serviceUuid, UUID characteristicUuid) {
		// The socket is neither opened nor connected here; it must already be open when it is
		// handed over.
		if (bluetoothSocket == null) {
			listener.forwardError(ErrorCode.FAIL_TO_START_BTV2, "");
			return;
		}
		// Only the socket is passed; CommLink takes both of its streams from it.
		sender.startCommLink(CommLinkType.BLUETOOTH_2, bluetoothSocket, null, null, null, false, null, null, null, null, null, null);
		// ready is set before the listener hears of the connection, so commands sent from
		// onBluetoothDeviceConnected pass the ready check.
		ready = true;
		// The device in the event is the socket's remote device.
		notifyBluetoothConnected(bluetoothSocket.getRemoteDevice());
	}

	/**
	 * Bluetooth LE: the reader's notifications arrive on inputStream; commands are written to the
	 * characteristic characteristicId of the service serviceId on the GATT link handed over
	 * (setBluetoothGatt). Without that link commands cannot go out (each reports
	 * COMM_LINK_UNINITIALIZED). The pipe's size is the caller's business.
	 */
	public void connect(UUID serviceId, UUID characteristicId, PipedInputStream inputStream, int bufferSize) {
		BluetoothGattCharacteristic characteristic = null;
		// getService is checked first, so a service the GATT link lacks leaves characteristic null
		// instead of throwing.
		if (bluetoothGatt != null && bluetoothGatt.getService(serviceId) != null) {
			characteristic = bluetoothGatt.getService(serviceId).getCharacteristic(characteristicId);
		}
		// Has to come before startCommLink, because the new link reads the static lock while it
		// builds its GattSink.
		CommLink.gattWriteLock = gattWriteLock;
		sender.startCommLink(CommLinkType.BLUETOOTH_4, null, bluetoothGatt, characteristic, inputStream, false, null, null, null, null, null, null);
		// ready is set even when no characteristic was found, and no connect event is raised for
		// LE here.
		ready = true;
	}

	/** The open RFCOMM socket of the classic link, for the next connect(UUID, UUID). */
	public void setBluetoothSocket(BluetoothSocket socket) {
		bluetoothSocket = socket;
	}

	/**
	 * The GATT link of the LE link, for the next LE connect, and the lock its callback notifies
	 * when a characteristic write is done (null: writes are not paced).
	 */
	public void setBluetoothGatt(BluetoothGatt gatt, Object writeLock) {
		bluetoothGatt = gatt;
		gattWriteLock = writeLock;
	}

	/**
	 * The terminal's serial port (serialPortPath), or the streams the host opened for a wired
	 * link. The reader then counts as connected; a port that cannot be opened is reported.
	 */
	public void startSerial() {
		// Host streams take priority when both are set; otherwise the port at serialPortPath is
		// opened once for reading and once for writing.
		InputStream input = wiredInputStream;
		OutputStream output = wiredOutputStream;
		if (input == null || output == null) {
			try {
				input = new FileInputStream(serialPortPath);
				output = new FileOutputStream(serialPortPath);
			} catch (IOException e) {
				// On failure no link is started, ready is left unchanged and no connect event is
				// raised.
				listener.forwardError(ErrorCode.FAIL_TO_START_SERIAL, "");
				return;
			}
		}
		// Host streams and the opened port go through the same two arguments, so the link cannot
		// tell them apart.
		sender.startCommLink(CommLinkType.SERIAL, null, null, null, null, false, null, null, input, output, null, null);
		ready = true;
		listener.onSerialConnected();
	}

	/**
	 * A USB reader (UsbPort finds, opens and pumps it), or the streams the host opened for a wired
	 * link. The reader then counts as connected; UsbPort reports why it cannot open one.
	 */
	public void startUsb() {
		if (wiredInputStream != null && wiredOutputStream != null) {
			sender.startCommLink(CommLinkType.USB, null, null, null, null, false, null, null, wiredInputStream, wiredOutputStream, null, null);
		} else {
			usbPort = UsbPort.open(context, this);
			// Null means UsbPort could not open a reader and has reported why; ready stays
			// unchanged and no connect event is raised.
			if (usbPort == null) {
				return;
			}
			sender.startCommLink(CommLinkType.USB, null, null, null, null, false, null, null, null, null, usbPort.getInputStream(), usbPort.getOutputStream());
		}
		ready = true;
		listener.onUsbConnected();
	}

	/** The audio jack; the link reads and plays once the first command prepares it. */
	public void startAudio() {
		// Only the type is passed: the audio link builds its own playback sink and recorder.
		sender.startCommLink(CommLinkType.AUDIO, null, null, null, null, false, null, null, null, null, null, null);
		ready = true;
	}

	public void stopAudio() {
		// Goes through stopLink, so ready is cleared only when audio was the running link; no
		// disconnect event is raised.
		stopLink(CommLinkType.AUDIO);
	}

	/**
	 * Stops the USB link; the listener hears of it when one was running, once the caller is done
	 * (the controller's stop is under way, and it tears down again on hearing it).
	 */
	public void stopUsb() {
		// Taken before stopping, while the link type still shows whether USB was running.
		boolean running = getLinkType() == CommLinkType.USB;
		stopLink(CommLinkType.USB);
		// The UsbPort is closed whichever link was running.
		if (usbPort != null) {
			usbPort.close();
			usbPort = null;
		}
		if (running) {
			// Posting to the main looper runs the event after this call returns, and always on the
			// main thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onUsbDisconnected();
				}
			});
		}
	}

	/** Stops the serial link; the listener hears of it when one was running. */
	public void stopSerial() {
		boolean running = getLinkType() == CommLinkType.SERIAL;
		stopLink(CommLinkType.SERIAL);
		if (running) {
			// Unlike stopUsb, this event is raised at once, on the caller's thread.
			listener.onSerialDisconnected();
		}
	}

	/**
	 * No listener event is raised for a classic or LE disconnect, unlike stopUsb and stopSerial.
	 */
	public void disconnectClassic() {
		stopLink(CommLinkType.BLUETOOTH_2);
	}

	public void disconnectLe() {
		stopLink(CommLinkType.BLUETOOTH_4);
	}

	// Stops and drops the link when it is of this type (otherwise INVALID_FUNCTION_IN_CURRENT_MODE).
	private void stopLink(CommLinkType commLinkType) {
		// Taken before stopping; ready is cleared only when the running link was of this type, so
		// asking to stop another type leaves ready set.
		boolean running = getLinkType() == commLinkType;
		sender.stopCommLink(commLinkType);
		if (running) {
			ready = false;
		}
	}

	/** Closes the classic link, as disconnectClassic does. */
	public void close() {
		disconnectClassic();
	}

	/** Closes the LE link, as disconnectLe does. */
	public void disconnect() {
		disconnectLe();
	}

	/** Lets go of the engine: commands are refused (reportNotReady) from now on. */
	public void release() {
		// Only the flag is cleared: the link keeps running, and a later start sets ready again.
		ready = false;
	}

	public void startReading() {
		sender.startReading();
	}

	public void stopReading() {
		sender.stopReading();
	}

	/** NONE when no link is started. */
	public CommLinkType getLinkType() {
		return sender.getCommLinkType();
	}

	public void setAudioEnabled(boolean enabled) {
		// Stored in AudioHelper's static field, so the setting holds for the whole process, not
		// only this engine.
		AudioHelper.setEnabled(enabled);
	}

	/** True while a link is started and not stopped (CardCommandSender checks it before each command). */
	boolean isReady() {
		return ready;
	}

	void reportNotReady() {
		// Reported with an empty message and the same code CommLink uses when it has nothing to
		// write to.
		listener.forwardError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
	}

	// ---- Commands: each goes to CardCommandSender, which builds and sends it ----

	public void getDeviceInfo() {
		sender.getDeviceInfo();
	}

	/** The KSNs come with the device info, so this asks for the device info. */
	public void getKsn() {
		// Sends exactly the request getDeviceInfo sends.
		sender.getDeviceInfo();
	}

	public void isDeviceHere() {
		sender.isDeviceHere();
	}

	public boolean setAmount(Hashtable<String, Object> data) {
		// The sender's boolean answer is returned as it is.
		return sender.setAmount(data);
	}

	public void cancelSetAmount() {
		sender.cancelSetAmount();
	}

	public void checkCard(Hashtable<String, Object> data) {
		sender.checkCard(data);
	}

	public void cancelCheckCard() {
		sender.cancelCheckCard();
	}

	public void startPinEntry(Hashtable<String, Object> data) {
		sender.startPinEntry(data);
	}

	public void cancelPinEntry() {
		sender.cancelPinEntry();
	}

	public void bypassPinEntry() {
		sender.bypassPinEntry();
	}

	public void sendPinEntryResult(String pin) {
		sender.sendPinEntryResult(pin);
	}

	public void startGetPhoneNumber() {
		sender.startGetPhoneNumber();
	}

	public void cancelGetPhoneNumber() {
		sender.cancelGetPhoneNumber();
	}

	public void startEmv(Hashtable<String, Object> data) {
		sender.startEmv(data);
	}

	public void selectApplication(int applicationIndex) {
		sender.selectApplication(applicationIndex);
	}

	public void cancelSelectApplication() {
		sender.cancelSelectApplication();
	}

	public void sendOnlineProcessResult(String onlineProcessData) {
		sender.sendOnlineProcessResult(onlineProcessData);
	}

	public void sendTerminalTime(String terminalTime) {
		sender.sendTerminalTime(terminalTime);
	}

	public void sendFinalConfirmResult(boolean confirmed) {
		sender.sendFinalConfirmResult(confirmed);
	}

	public void sendFinalConfirmResult(boolean confirmed, String additionalData) {
		sender.sendFinalConfirmResult(confirmed, additionalData);
	}

	/** The printing parameters (numOfReceipt, reprintTimeout). */
	public void startPrinting(Hashtable<String, Object> data) {
		sender.setPrintParams(data);
	}

	public void sendPrintData(byte[] data) {
		sender.sendPrintData(data);
	}

	public void displayPrompt(Hashtable<String, Object> data) {
		sender.displayPrompt(data);
	}

	public void cancelDisplayPrompt() {
		sender.cancelDisplayPrompt();
	}

	public void enableAccountSelection(Hashtable<String, Object> data) {
		sender.enableAccountSelection(data);
	}

	public void disableAccountSelection() {
		sender.disableAccountSelection();
	}

	public void enableInputAmount(Hashtable<String, Object> data) {
		sender.enableInputAmount(data);
	}

	public void disableInputAmount() {
		sender.disableInputAmount();
	}

	public void updateAID(Hashtable<String, String> data) {
		sender.updateAID(data);
	}

	public void updateGprsSettings(Hashtable<String, String> data) {
		sender.updateGprsSettings(data);
	}

	public void updateTerminalSetting(String tlv) {
		sender.updateTerminalSetting(tlv);
	}

	public void updateWiFiSettings(Hashtable<String, String> data) {
		sender.updateWiFiSettings(data);
	}

	public void readAID(String appIndex) {
		sender.readAID(appIndex);
	}

	public void readGprsSettings() {
		sender.readGprsSettings();
	}

	public void readTerminalSetting(String tag) {
		sender.readTerminalSetting(tag);
	}

	public void readWiFiSettings() {
		sender.readWiFiSettings();
	}

	public void getEmvCardData() {
		sender.getEmvCardData();
	}

	public void getEmvCardNumber() {
		sender.getEmvCardNumber();
	}

	public void getCAPKList() {
		sender.getCAPKList();
	}

	public void getCAPKDetail(String location) {
		sender.getCAPKDetail(location);
	}

	public void findCAPKLocation(Hashtable<String, String> data) {
		sender.findCAPKLocation(data);
	}

	public void sendCapk(Capk capk) {
		sender.loadCapk(capk);
	}

	public void getEmvReportList() {
		sender.getEmvReportList();
	}

	public void getEmvReport(String applicationIndex) {
		sender.getEmvReport(applicationIndex);
	}

	public void encryptPin(Hashtable<String, Object> data) {
		sender.encryptPin(data);
	}

	public void encryptDataWithSettings(Hashtable<String, Object> data) {
		sender.encryptDataWithSettings(data);
	}

	public void injectSessionKey(Hashtable<String, String> data) {
		sender.injectSessionKey(data);
	}

	public void integrityCheck() {
		sender.integrityCheck();
	}

	public void injectMasterKey(Hashtable<String, String> data) {
		sender.injectMasterKey(data);
	}

	public void keyExchange(Hashtable<String, String> data) {
		sender.keyExchange(data);
	}

	public void powerOnIcc(Hashtable<String, Object> data) {
		sender.powerOnIcc(data);
	}

	public void powerOffIcc() {
		sender.powerOffIcc();
	}

	public void sendApdu(Hashtable<String, Object> data) {
		sender.sendApdu(data);
	}

	public void initSession(String vendorToken) {
		sender.initSession(vendorToken);
	}

	public boolean isSessionInitialized() {
		// Reflects the last onSessionInitialized since construction or since the last
		// resetSession, whatever has happened to the link meanwhile.
		return sessionInitialized;
	}

	public void resetSession() {
		// Clears only the local flag; nothing is sent to the reader, and only a new
		// onSessionInitialized sets the flag again.
		sessionInitialized = false;
	}

	public void startNfcDetection(Hashtable<String, Object> data) {
		sender.startNfcDetection(data);
	}

	public void stopNfcDetection(Hashtable<String, Object> data) {
		sender.stopNfcDetection(data);
	}

	public void nfcDataExchange(Hashtable<String, Object> data) {
		sender.nfcDataExchange(data);
	}

	public void powerDown() {
		sender.powerDown();
	}

	public void enterStandbyMode() {
		sender.enterStandbyMode();
	}

	public void controlLED(Hashtable<String, Object> data) {
		sender.controlLED(data);
	}

	/** A raw command (hex) for the reader, sent as a custom command. */
	public void sendRawCommand(String data) {
		sender.sendCustomCommand(data);
	}

	/** Several tags handed to readTerminalSetting: they are read as a list. */
	void onMultipleTags(String tags) {
		sender.readTagList(tags);
	}

	// ---- Commands of the audio controller in EMV mode (its tasks call EmvSwipeController.emvDevice) ----

	public void abort() {
		sender.abortOperation();
	}

	/** The audio controller's cancel: the card check is what it cancels. */
	public void cancel() {
		sender.cancelCheckCard();
	}

	public void startEmv() {
		sender.startEmv(new Hashtable<String, Object>());
	}

	public void reset() {
		// Resets the reader through resetDevice; the engine's own state, such as ready and the
		// session flag, stays as it is.
		sender.resetDevice();
	}

	/** The version comes with the device info. */
	public void requestVersion() {
		sender.getDeviceInfo();
	}

	public void requestConfig() {
		// The audio controller's config request becomes the sender's EMV config read.
		sender.getEmvConfig();
	}

	/** No reader command for it is known yet. */
	public void cancelPending() {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void display(boolean status, String message) {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void enableInterface(boolean enabled) {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void read() {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void readData() {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void requestCardInfo() {
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void start() {
		// Like stop below, this is the audio controller's command; starting a link goes through
		// startAudio, startUsb, startSerial or connect.
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	/** No reader command for it is known yet. */
	public void stop() {
		// Leaves any running link alone; links are stopped with stopAudio, stopUsb, stopSerial,
		// disconnectClassic or disconnectLe.
		listener.forwardError(ErrorCode.CMD_NOT_SUPPORT, "");
	}

	// ---- Events: each goes to the listener ----

	void onError(ErrorCode error, String message) {
		// Every engine error reaches the listener through forwardError, with the message passed
		// unchanged.
		listener.forwardError(error, message);
	}

	/** The result of reading a terminal setting: its status and the setting read. */
	void reportTerminalSettingResult(TlvError status, String setting) {
		listener.forwardTerminalSettingResult(status, setting);
	}

	/** The result of updating a terminal setting. */
	void reportTerminalSettingStatus(TlvError status) {
		listener.forwardUpdateTerminalSetting(status);
	}

	void notifyBatteryLevel(BatteryLevel level) {
		listener.forwardBatteryStatus(level);
	}

	/** Per-entry results of a table of settings (loadTagTable), keyed by entry. */
	void onReturnUpdateTerminalSettingsResult(Hashtable<Integer, String> results) {
		listener.forwardIntegerTable(results);
	}

	void onReturnReadTerminalSettingResult(Hashtable<String, Object> settings) {
		listener.forwardReadTerminalSetting(settings);
	}

	void onReturnReadAIDResult(Hashtable<String, Object> data) {
		listener.onReturnReadAIDResult(data);
	}

	void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {
		listener.onReturnReadGprsSettingsResult(isSuccess, settings);
	}

	void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> settings) {
		listener.onReturnReadWiFiSettingsResult(isSuccess, settings);
	}

	void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TlvError> statuses) {
		listener.onReturnUpdateGprsSettingsResult(isSuccess, statuses);
	}

	/**
	 * The audio auto-config events go to listener methods named otherwise: completion to
	 * onStatusFlag, errors to onCardEvent and progress to onAmountUpdate.
	 */
	void onAudioAutoConfigCompleted(boolean isDefaultSettings, String settings) {
		listener.onStatusFlag(isDefaultSettings, settings);
	}

	void onAudioAutoConfigError(CardEvent error) {
		listener.onCardEvent(error);
	}

	/**
	 * The percentage is passed as it is; audioAutoConfigProgress is not changed here.
	 */
	void onAudioAutoConfigProgressUpdate(double percentage) {
		listener.onAmountUpdate(percentage);
	}

	/**
	 * The absence of a device reaches the listener through onAudioStateChanged, which takes no
	 * argument.
	 */
	void onNoDeviceDetected() {
		listener.onAudioStateChanged();
	}

	void onDeviceHere(boolean isHere) {
		listener.onDeviceHere(isHere);
	}

	void notifyBluetoothConnected(BluetoothDevice device) {
		listener.onBluetoothDeviceConnected(device);
	}

	/** An LE connection: the listener's slot for it is onBluetoothDeviceDisconnected (logged as onBTv4Connected). */
	void notifyBluetoothLeConnected(BluetoothDevice device) {
		listener.onBluetoothDeviceDisconnected(device);
	}

	/**
	 * The flag is set before the listener runs, so isSessionInitialized already returns true
	 * inside onSessionInitialized.
	 */
	void onSessionInitialized() {
		sessionInitialized = true;
		listener.onSessionInitialized();
	}

	void notifyWaitingForCard(CheckCardMode mode) {
		listener.forwardWaitingForCard(mode);
	}

	void notifyCheckCardResult(CardReadResult result, Hashtable<String, String> data) {
		listener.forwardCheckCardResult(result, data);
	}

	void notifyCancelCheckCardResult(boolean isSuccess) {
		listener.onReturnCancelCheckCardResult(isSuccess);
	}

	void notifyDeviceInfo(Hashtable<String, String> data) {
		listener.onReturnDeviceInfo(data);
	}

	/**
	 * KSN results reach the listener through onDataStored.
	 */
	void onReturnKsn(Hashtable<String, String> data) {
		listener.onDataStored(data);
	}

	void notifyTransactionResult(TransactionOutcome result) {
		listener.forwardTransactionResult(result);
	}

	void notifyBatchData(String tlv) {
		listener.onReturnBatchData(tlv);
	}

	void notifyReversalData(String tlv) {
		listener.onReturnReversalData(tlv);
	}

	void notifyAmountConfirmResult(boolean isSuccess) {
		listener.onReturnAmountConfirmResult(isSuccess);
	}

	void notifyAmount(Hashtable<String, String> data) {
		listener.onReturnAmount(data);
	}

	void notifyPinEntryResult(PinInputResult result, Hashtable<String, String> data) {
		listener.forwardPinEntryResult(result, data);
	}

	void notifyPrintResult(PrinterResult result) {
		listener.forwardPrintResult(result);
	}

	void notifyEnableInputAmountResult(boolean isSuccess) {
		listener.onReturnEnableInputAmountResult(isSuccess);
	}

	void notifyDisableInputAmountResult(boolean isSuccess) {
		listener.onReturnDisableInputAmountResult(isSuccess);
	}

	void onReturnDisableAccountSelectionResult(boolean isSuccess) {
		listener.onReturnDisableAccountSelectionResult(isSuccess);
	}

	void notifyPhoneNumber(PhoneInputResult result, String phoneNumber) {
		listener.forwardPhoneEntryResult(result, phoneNumber);
	}

	void notifyEmvCardDataResult(boolean isSuccess, String cardData) {
		listener.onReturnEmvCardDataResult(isSuccess, cardData);
	}

	void notifyEmvCardNumber(boolean isSuccess, String cardNumber) {
		listener.onReturnEmvCardNumber(isSuccess, cardNumber);
	}

	/**
	 * The card balance reaches the listener through onReturnKeyExchangeResultFlag, its string in
	 * the argument named enhancedEmvTags.
	 */
	void onReturnEmvCardBalance(boolean isSuccess, String balance) {
		listener.onReturnKeyExchangeResultFlag(isSuccess, balance);
	}

	void onReturnEmvReport(String report) {
		listener.onReturnEmvReport(report);
	}

	void onReturnEmvReportList(Hashtable<String, String> reports) {
		listener.onReturnEmvReportList(reports);
	}

	void notifyEncryptDataResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.onReturnEncryptDataResult(isSuccess, data);
	}

	void notifyEncryptPinResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.onReturnEncryptPinResult(isSuccess, data);
	}

	void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.onReturnInjectSessionKeyResult(isSuccess, data);
	}

	/**
	 * The integrity check result reaches the listener through forwardBoolFlagThird.
	 */
	void onReturnIntegrityCheckResult(boolean isSuccess) {
		listener.forwardBoolFlagThird(isSuccess);
	}

	void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.forwardBoolTableResult(isSuccess, data);
	}

	/**
	 * Key exchange results go to forwardBoolTable, while master key injection results above go to
	 * forwardBoolTableResult: two methods of the same shape.
	 */
	void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.forwardBoolTable(isSuccess, data);
	}

	void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.onReturnApduResult(isSuccess, data);
	}

	void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.onReturnNfcDataExchangeResult(isSuccess, data);
	}

	void onReturnPowerOnIccResult(boolean isSuccess, Hashtable<String, String> data) {
		listener.forwardPowerOnIcc(isSuccess, data);
	}

	void onReturnPowerOffIccResult(boolean isSuccess) {
		listener.onReturnPowerOffIccResult(isSuccess);
	}

	void onReturnCAPKDetail(Capk capk) {
		listener.forwardCapkDetail(capk);
	}

	void onReturnCAPKList(List<Capk> capkList) {
		listener.onReturnCAPKList(capkList);
	}

	void onReturnCAPKLocation(String location) {
		listener.onReturnCAPKLocation(location);
	}

	void onReturnUpdateCAPKResult(boolean isSuccess) {
		listener.onReturnUpdateCAPKResult(isSuccess);
	}

	void onReturnControlLEDResult(boolean isSuccess, String data) {
		listener.onReturnControlLEDResult(isSuccess, data);
	}

	/**
	 * The VAS string result uses the general forwardStringResult; the status-and-table result goes
	 * to forwardVasResult.
	 */
	void onReturnVasResult(String result) {
		listener.forwardStringResult(result);
	}

	/**
	 * Verify-ID requests reach the listener as plain status text through onStatusText.
	 */
	void onRequestVerifyId(String message) {
		listener.onStatusText(message);
	}

	void notifySelectApplication(List<String> appList, boolean timeOut) {
		listener.forwardSelectApplication(appList, timeOut);
	}

	void notifySetAmountRequest() {
		listener.onRequestSetAmount();
	}

	void notifyPinEntryRequest(PinInputSource source) {
		listener.forwardPinEntrySource(source);
	}

	void notifyOnlineProcess(String tlv) {
		listener.onRequestOnlineProcess(tlv);
	}

	void notifyTerminalTimeRequest() {
		listener.onRequestTerminalTime();
	}

	void notifyDisplayText(DisplayMessage message) {
		listener.forwardDisplayText(message);
	}

	void notifyClearDisplay() {
		listener.onRequestClearDisplay();
	}

	void notifyFinalConfirm() {
		listener.onRequestFinalConfirm();
	}

	void notifyPrintData(int index, boolean isReprint) {
		listener.onRequestPrintData(index, isReprint);
	}

	void notifyPrintDataCancelled() {
		listener.onPrintDataCancelled();
	}

	void notifyPrintDataEnd() {
		listener.onPrintDataEnd();
	}

	void notifyPowerDown() {
		listener.onPowerDown();
	}

	void notifyPowerButtonPressed() {
		listener.onPowerButtonPressed();
	}

	void notifyDeviceReset() {
		listener.onDeviceReset();
	}

	void notifyEnterStandbyMode() {
		listener.onEnterStandbyMode();
	}

	void notifyDisplayPrompt(PromptResult result) {
		listener.forwardDisplayPrompt(result);
	}

	void onReturnEnableAccountSelectionResult(boolean isSuccess) {
		listener.onReturnEnableAccountSelectionResult(isSuccess);
	}

	void notifyAccountSelection(AccountSelection selection, int selectedIndex) {
		listener.forwardAccountSelection(selection, selectedIndex);
	}

	void notifyNfcDetectCard(NfcCardStatus status, Hashtable<String, Object> data) {
		listener.forwardNfcDetectCard(status, data);
	}

	void notifyVasResult(VasStatus status, Hashtable<String, Object> data) {
		listener.forwardVasResult(status, data);
	}

	void onReturnUpdateAIDResult(Hashtable<String, TlvError> statuses) {
		listener.onReturnUpdateAIDResult(statuses);
	}

	/** The USB reader was unplugged: its link stops, which reports it. */
	void onUsbDetached() {
		// Goes through stopUsb, so the port is closed and onUsbDisconnected is posted only when
		// the USB link was running.
		stopUsb();
	}

	/** Hooks a terminal with an output-control line runs before and after each write; none are known. */
	static final class OutputControl {
		void beforeWrite() {
		}

		void afterWrite() {
		}
	}

	/** The kind of link the engine talks to the reader over. */
	public enum CommLinkType {
		NONE,
		AUDIO,
		USB,
		SERIAL,
		BLUETOOTH_2,
		BLUETOOTH_4
	}

	/** Errors the engine reports. */
	public enum ErrorCode {
		CMD_NOT_AVAILABLE,
		CMD_NOT_SUPPORT,
		COMM_ERROR,
		COMM_LINK_UNINITIALIZED,
		CRC_ERROR,
		DEVICE_BUSY,
		INPUT_INVALID,
		CASHBACK_NOT_SUPPORTED,
		INVALID_FUNCTION_IN_CURRENT_MODE,
		TIMEOUT,
		UNKNOWN,
		VOLUME_WARNING_NOT_ACCEPTED,
		WAITING_FOR_DEVICE,
		ILLEGAL_STATE,
		FAIL_TO_START_AUDIO,
		FAIL_TO_START_BTV2,
		FAIL_TO_START_BTV4,
		BTV4_NOT_SUPPORTED,
		FAIL_TO_START_SERIAL,
		FIRMWARE_NOT_SUPPORTED,
		USB_DEVICE_NOT_FOUND,
		USB_DEVICE_PERMISSION_DENIED,
		USB_NOT_SUPPORTED,
		HARDWARE_NOT_SUPPORTED,
		CHANNEL_BUFFER_FULL,
		BLUETOOTH_PERMISSION_DENIED,
		TAMPER,
		PCI_ERROR
	}

	/** Low battery levels of the reader. */
	public enum BatteryLevel {
		LOW,
		/**
		 * Only the two low levels exist; the battery nibble of a reply is 1 for LOW and 2 for
		 * CRITICALLY_LOW.
		 */
		CRITICALLY_LOW
	}

	/** Status of one TLV (terminal setting, AID, GPRS or WiFi setting) read or update. */
	public enum TlvError {
		SUCCESS,
		INVALID_TLV_FORMAT,
		INVALID_LENGTH,
		INVALID_VALUE,
		TAG_NOT_FOUND,
		TAG_NOT_ALLOWED_TO_ACCESS,
		TAG_NOT_WRITTEN_CORRECTLY,
		BOOTLOADER_NOT_SUPPORTED,
		USER_DEFINED_DATA_NOT_ENALBLED
	}

	/** Which card interfaces a check-card request waits on; also the mode reported while waiting. */
	public enum CheckCardMode {
		SWIPE,
		INSERT,
		SWIPE_OR_INSERT,
		TAP,
		SWIPE_OR_TAP,
		INSERT_OR_TAP,
		SWIPE_OR_INSERT_OR_TAP,
		MANUAL_PAN_ENTRY,
		QR_CODE
	}

	/** How an EMV transaction is started (EnumConverter also names NORMAL and FORCE_ONLINE). */
	public enum EmvOptions {
		START,
		START_WITH_FORCE_ONLINE,
		NORMAL,
		FORCE_ONLINE
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		CASH,
		REVERSAL,
		VOID
	}

	/** Characters the reader can show for a currency symbol. */
	public enum CurrencyCharacter {
		/**
		 * The letters come first, so a letter's ordinal is its place in the alphabet minus one: A
		 * is 0, Z is 25 and RUPEE is 26.
		 */
		A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T, U, V, W, X, Y, Z,
		RUPEE,
		YEN,
		POUND,
		EURO,
		WON,
		DIRHAM,
		RIYAL,
		RIYAL_2,
		DOLLAR,
		SPACE,
		SLASH_AND_DOT,
		DOT,
		YUAN,
		NEW_SHEKEL
	}

	/** Whether an NFC read looks for payment, VAS or both. */
	public enum NfcVasMode {
		VAS,
		PAYMENT,
		SINGLE,
		DUAL
	}

	/** LED mode sent with a control-LED command. */
	public enum LedModeValue {
		DEFAULT,
		ON,
		OFF,
		FLASH
	}

	/** How a prompt is shown on the reader. */
	public enum PromptOption {
		DISPLAY_ONLY,
		DISPLAY_WITH_CONFIRM_BUTTONS,
		DISPLAY_ONLY_WITHOUT_TIMEOUT
	}

	/** Which tags a tag-list read may ask for. */
	public enum ReadPolicy {
		/**
		 * The only policy, and the one readPolicy starts with.
		 */
		GENERAL
	}

	/** What the reader asks the user to enter with the amount. */
	public enum AmountInputTypeCode {
		AMOUNT_ONLY,
		AMOUNT_AND_CASHBACK,
		AMOUNT_AND_TIPS,
		CASHBACK_ONLY,
		TIPS_ONLY,
		AMOUNT_AND_TIPS_IN_PERCENTAGE
	}

	/** Cipher or MAC method of an encrypt-data request. */
	public enum CryptoAlgorithm {
		TDES_ECB,
		TDES_CBC,
		AES_ECB,
		AES_CBC,
		MAC_ANSI_X9_9,
		MAC_ANSI_X9_19,
		MAC_METHOD_1,
		MAC_METHOD_2
	}

	/** Where the key of an encrypt-data request comes from. */
	public enum KeySourceCode {
		BY_DEVICE_8_BYTES_RANDOM_NUMBER,
		BY_DEVICE_16_BYTES_RANDOM_NUMBER,
		BY_SERVER_8_BYTES_WORKING_KEY,
		BY_SERVER_16_BYTES_WORKING_KEY,
		STORED_IN_DEVICE_16_BYTES_KEY,
		BOTH
	}

	public enum KeyType {
		TPK,
		TAK,
		TEK
	}

	public enum PaddingMethodCode {
		ZERO_PADDING,
		PKCS7
	}

	/** Which NDEF record a read returns. */
	public enum ReadMode {
		READ_1ST,
		READ_NEXT
	}

	/** Terminal models that need their own output handling. */
	public enum TerminalModel {
		/**
		 * getTerminalModel returns null, so the engine never produces either value.
		 */
		WisePOS_SEVEN,
		WisePOSPlus
	}

	/** Function keys of the reader. */
	public enum FunctionKeyCode {
		F1,
		F2,
		F3
	}

	/**
	 * Receives every event of the engine. The method names are those of the controller-side
	 * forwarder (bbdevice.DeviceCallbackForwarder); the events only the audio-side listener
	 * (audio.DeviceCallbacks) handles are named after the tags it logs, or after their parameters
	 * where it logs none.
	 */
	public interface Listener {
		// Connection
		void onBluetoothDevicesFound(List<BluetoothDevice> devices);
		void onBluetoothDeviceConnected(BluetoothDevice device);
		void onBluetoothScanFinished();
		/**
		 * Also receives the LE connect event from notifyBluetoothLeConnected.
		 */
		void onBluetoothDeviceDisconnected(BluetoothDevice device);
		void onBluetoothScanStarted();
		void onSerialConnected();
		void onSerialDisconnected();
		void onUsbConnected();
		/**
		 * Raised on the main thread by stopUsb, after its call has returned.
		 */
		void onUsbDisconnected();

		// Requests to the host
		void forwardWaitingForCard(CheckCardMode mode);
		void onWaitingReprintOrPrintNext();
		void onBatchDataDetected();
		void onOnlineProcessDataDetected();
		void onReversalDataDetected();
		void onRequestClearDisplay();
		void displayAsterisks(int numberOfAstk);
		void forwardDisplayText(DisplayMessage message);
		void onRequestFinalConfirm();
		void onRequestOnlineProcess(String data);
		void onRequestOnlineProcessByteArray(byte[] data);
		void forwardPinEntrySource(PinInputSource source);
		void onReturnSetPinPadButtonsResult(boolean isSuccess);
		void onRequestPrintData(int index, boolean isContinue);
		void forwardSelectApplication(List<String> appList, boolean timeOut);
		void onRequestSetAmount();
		void onRequestTerminalTime();
		/**
		 * Also receives the messages of verify-ID requests.
		 */
		void onStatusText(String message);

		// Results
		void onReturnAmount(Hashtable<String, String> data);
		void onReturnAmountConfirmResult(boolean isSuccess);
		void onReturnApduResult(boolean isSuccess, Hashtable<String, String> data);
		void onReturnBatchData(String batchData);
		void onReturnBatchDataByteArray(byte[] batchData);
		void onReturnCancelCheckCardResult(boolean isSuccess);
		void forwardCapkDetail(Capk capk);
		void onReturnCAPKList(List<Capk> capkList);
		void onReturnCAPKLocation(String location);
		void forwardCheckCardResult(CardReadResult result, Hashtable<String, String> data);
		void onReturnCheckCardResultByteArray(CardReadResult result, byte[] data);
		void onReturnDeviceInfo(Hashtable<String, String> data);
		void onReturnDeviceInfoFlow1(Hashtable<String, String> data);
		void onReturnDisableInputAmountResult(boolean isSuccess);
		void onErrorMessageReceived(String errorMessage);
		/**
		 * Also receives the EMV card balance from onReturnEmvCardBalance.
		 */
		void onReturnKeyExchangeResultFlag(boolean isSuccess, String enhancedEmvTags);
		void onReturnEmvCardDataResult(boolean isSuccess, String cardData);
		void onReturnEmvCardNumber(boolean isSuccess, String maskedPAN);
		void forwardAidList(String[] entries);
		void onReturnEmvReport(String tlv);
		void onReturnEmvReportList(Hashtable<String, String> data);
		void forwardAidSelection(String[] entries);
		void onSettingsChanged(boolean changed);
		void onReturnEnableInputAmountResult(boolean isSuccess);
		void onReturnEncryptDataResult(boolean errorFlag, Hashtable<String, String> data);
		void onReturnEncryptPinResult(boolean errorFlag, Hashtable<String, String> data);
		void forwardBoolTableResult(boolean isSuccess, Hashtable<String, String> data);
		/**
		 * Receives the KSN table from onReturnKsn.
		 */
		void onDataStored(Hashtable<String, String> dataMap);
		void forwardCheckCardMessage(CardReadResult result, String data);
		void forwardPhoneEntryResult(PhoneInputResult result, String phoneNumber);
		void forwardPinEntryResult(PinInputResult result, Hashtable<String, String> data);
		void onReturnPowerOffIccResult(boolean isSuccess);
		void forwardPowerOnIcc(boolean isSuccess, Hashtable<String, String> data);
		void forwardPrintResult(PrinterResult result);
		void forwardTerminalSettingResult(TlvError tlvError, String parameter);
		void forwardReadTerminalSetting(Hashtable<String, Object> data);
		void onReturnReversalData(String reversalData);
		void onReturnReversalDataByteArray(byte[] reversalData);
		void forwardTransactionResult(TransactionOutcome result);
		void onReturnUpdateCAPKResult(boolean isSuccess);
		void forwardUpdateTerminalSetting(TlvError tlvError);
		/**
		 * Receives the per-entry results of a settings table, keyed by entry.
		 */
		void forwardIntegerTable(Hashtable<Integer, String> data);
		/**
		 * Receives the VAS result string from onReturnVasResult.
		 */
		void forwardStringResult(String result);

		// Audio auto-config
		void onStatusFlag(boolean isDefaultSettings, String config);
		/**
		 * Also carries audio auto-config errors as a CardEvent.
		 */
		void onCardEvent(CardEvent cardEvent);
		/**
		 * Carries audio auto-config progress as a percentage, not an amount.
		 */
		void onAmountUpdate(double amount);

		void onPrintDataCancelled();
		void onPrintDataEnd();
		void forwardBatteryStatus(BatteryLevel level);
		/**
		 * Raised, with no argument, when no audio device is detected.
		 */
		void onAudioStateChanged();
		void onDeviceHere(boolean isCardPresent);
		void onAudioPlugged();
		void onAudioUnplugged();
		/**
		 * Receives every ErrorCode the engine raises; the commands that have no reader command
		 * send CMD_NOT_SUPPORT with an empty message.
		 */
		void forwardError(ErrorCode error, String errorMessage);
		void onMessageReceived(String message);

		// Printer (production test)
		void onPrinterMessage(PrinterEvent event, String message);
		void onPrinterDetailMessage(PrinterEvent event, PrinterDetail detail, String message);
		void onPrinterFlag(PrinterEvent event, boolean flag);

		// Keys, PAN confirm, integrity check
		void forwardBoolTable(boolean isSuccess, Hashtable<String, String> data);
		void forwardBoolFlag(boolean flag);
		void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable<String, String> data);
		void onRequestPanConfirm();
		void forwardBoolFlagSecond(boolean flag);
		/**
		 * Carries the integrity check result.
		 */
		void forwardBoolFlagThird(boolean flag);
		void onConnectionFlagChanged(boolean connectionFlag);
		void onTableReceived(Hashtable<String, String> data);
		void onTextReceived(String text);

		// GPRS, WiFi, NFC, session
		void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable<String, Object> data);
		void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable<String, TlvError> data);
		void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable<String, TlvError> data);
		void forwardNfcDetectCard(NfcCardStatus status, Hashtable<String, Object> data);
		void onReturnNfcDataExchangeResult(boolean isSuccess, Hashtable<String, String> data);
		void forwardSessionError(SessionErrorCode error, String errorMessage);
		/**
		 * Called after the engine's sessionInitialized flag is set; on this link
		 * CommLink.initSession raises it at once, without any exchange with the reader.
		 */
		void onSessionInitialized();
		void onFlagChanged(boolean flag);
		void onCountChanged(int count);
		void onResultReceived(String result);
		void onOperationData(String operation, String data);
		void onOperationDataSecond(String operation, String data);

		// Contactless status, AID, power, account selection, prompts
		void forwardLedIndicator(LedIndicator indicator);
		void forwardAudioTone(AudioTone tone);
		void onReturnReadAIDResult(Hashtable<String, Object> data);
		void onReturnUpdateAIDResult(Hashtable<String, TlvError> data);
		void onPowerDown();
		void onPowerButtonPressed();
		void onDeviceReset();
		void onRequestDisconnect();
		void forwardAccountSelection(AccountSelection selection, int selectedIndex);
		void onReturnDisableAccountSelectionResult(boolean isSuccess);
		void onReturnEnableAccountSelectionResult(boolean isSuccess);
		void onDeviceDisplayingPrompt();
		void onRequestKeypadResponse();
		void forwardDisplayPrompt(PromptResult result);
		void onEncryptedResult(String result, boolean resultEncrypted);
		void onReturnFunctionKey(FunctionKeyCode functionKey);
		void onEnterStandbyMode();
		void onReturnControlLEDResult(boolean isSuccess, String data);
		void forwardVasResult(VasStatus status, Hashtable<String, Object> data);
		void onRequestStartEmv();
	}
}
