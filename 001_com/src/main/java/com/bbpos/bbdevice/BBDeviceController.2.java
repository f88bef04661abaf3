package com.bbpos.bbdevice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import java.io.PipedInputStream;
import java.util.Hashtable;
import java.util.Locale;

public class BBDeviceController {

	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED
	}
	
	protected static boolean isBbDeviceMode = false;
	protected static boolean logEnabled = false;
	private CommandState responseTracker = null;
	
	private static Context context;
	protected static BBDeviceControllerListener listener;
	
	protected static BBDeviceController instance;
	
	protected static byte commandHeader;
	
	protected static int audioBufferSize = 0;
	
	/**
	 * Class.forName also initializes the class when it is found. Only ClassNotFoundException
	 * becomes false; any other error thrown while loading is passed on to the caller.
	 */
	protected static boolean isClassAvailable(String className) {
        try {
	        Class.forName(className);
	        return true;
        } catch (ClassNotFoundException ex) {
	        return false;
        }
	}	
	
	// ISO 4217 numeric currency codes mapped to their number of minor-unit digits
	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();
	
	// audio buffer size and command header depend on the phone model
	static {
		// Some models, such as MT620, XT800 and ST25i, are in this list and also in a buffer-size
		// list. Their header therefore comes from both choices, as worked out below.
		boolean alternateHeader = false;
		if (Build.MODEL.equalsIgnoreCase("mb860") ||
    			Build.MODEL.equalsIgnoreCase("droid2") ||
    			Build.MODEL.equalsIgnoreCase("LG-P920") ||
    			Build.MODEL.equalsIgnoreCase("DROIDX") ||
    			Build.MODEL.equalsIgnoreCase("MB525") ||
    			Build.MODEL.equalsIgnoreCase("ME722") ||
    			Build.MODEL.equalsIgnoreCase("MT870") ||
    			Build.MODEL.equalsIgnoreCase("XT800") ||
    			Build.MODEL.equalsIgnoreCase("XT882") ||
    			Build.MODEL.equalsIgnoreCase("ME600") ||
    			Build.MODEL.equalsIgnoreCase("HTC T528w") ||
    			Build.MODEL.equalsIgnoreCase("milestone") ||
    			Build.MODEL.equalsIgnoreCase("MB855") ||
    			Build.MODEL.equalsIgnoreCase("DROID RAZR HD") ||
    			Build.MODEL.equalsIgnoreCase("MT680") ||
    			Build.MODEL.equalsIgnoreCase("GT-P3110") ||
    			Build.MODEL.equalsIgnoreCase("XT702") ||
    			Build.MODEL.equalsIgnoreCase("ST25i") ||
    			Build.MODEL.equalsIgnoreCase("Q10") ||
    			Build.MODEL.equalsIgnoreCase("ME525+") ||
    			Build.MODEL.equalsIgnoreCase("MB612") ||
    			Build.MODEL.equalsIgnoreCase("XT1058") ||
    			Build.MODEL.equalsIgnoreCase("DROID Pro") ||
				Build.MODEL.equalsIgnoreCase("DROID X2") ||
				Build.MODEL.equalsIgnoreCase("Motorola Electrify") ||
				Build.MODEL.equalsIgnoreCase("MT620")

    			) {
			alternateHeader = true;
		}
		
		// Checks run in order, so a model in both this list and the next gets 2000. A model in
		// neither list falls through to 7350. Plain matches ignore case; the contains() checks in
		// the next list also match longer model strings that include those names.
		if (Build.MODEL.equalsIgnoreCase("L39H") ||
    			Build.MODEL.equalsIgnoreCase("C6902") ||
    			Build.MODEL.equalsIgnoreCase("C6903") ||
    			Build.MODEL.equalsIgnoreCase("C6906") ||
    			Build.MODEL.equalsIgnoreCase("GT-I8268") ||
    			Build.MODEL.equalsIgnoreCase("vivo S3") ||
    			Build.MODEL.equalsIgnoreCase("G17") ||
    			Build.MODEL.equalsIgnoreCase("GHONG W100") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A65") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A366t") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A520") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A500") ||
				Build.MODEL.equalsIgnoreCase("XT390") ||
				Build.MODEL.equalsIgnoreCase("VS930 4G") ||
				Build.MODEL.equalsIgnoreCase("GT-S6102") ||
				Build.MODEL.equalsIgnoreCase("SCH-R680") ||
				Build.MODEL.equalsIgnoreCase("MT620") ||
				Build.MODEL.equalsIgnoreCase("Huawei-M835") ||
				Build.MODEL.equalsIgnoreCase("VS840 4G") ||
				Build.MODEL.equalsIgnoreCase("LG-LS840") ||
				Build.MODEL.equalsIgnoreCase("LG-P999") ||
				Build.MODEL.equalsIgnoreCase("SCH-I200") ||
				Build.MODEL.equalsIgnoreCase("SGH-T769") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8950") ||
				Build.MODEL.equalsIgnoreCase("YUSUN--W 800") ||
				Build.MODEL.equalsIgnoreCase("ZTE-T U830") ||
				Build.MODEL.equalsIgnoreCase("IM-A850K") ||
				false) {
			audioBufferSize = 2000;
		}
		else if (Build.MODEL.equalsIgnoreCase("Lenovo A360") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A690") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A789") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A798T") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S720") ||
				Build.MODEL.equalsIgnoreCase("Lenovo S880") ||
				Build.MODEL.equalsIgnoreCase("Nexus One") ||
				Build.MODEL.equalsIgnoreCase("HTC One X") ||
				Build.MODEL.equalsIgnoreCase("HTC X920e") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T1982") ||
				Build.MODEL.equalsIgnoreCase("TOOKY T85") ||
				Build.MODEL.equalsIgnoreCase("Hyundai H6") ||
				Build.MODEL.equalsIgnoreCase("HUAWEI T8951") ||
				Build.MODEL.equalsIgnoreCase("R801") ||
				Build.MODEL.equalsIgnoreCase("XT800") ||
				Build.MODEL.equalsIgnoreCase("MI 1SC") ||
				Build.MODEL.equalsIgnoreCase("MI-One Plus") ||
				Build.MODEL.equalsIgnoreCase("MI 2") ||
				Build.MODEL.equalsIgnoreCase("MI 2S") ||
				Build.MODEL.equalsIgnoreCase("LG-LS970") ||
				Build.MODEL.equalsIgnoreCase("LG-E975") ||
				Build.MODEL.equalsIgnoreCase("ST25i") ||
				Build.MODEL.equalsIgnoreCase("LT22i") ||
				Build.MODEL.equalsIgnoreCase("K-Touch W619") ||
				Build.MODEL.equalsIgnoreCase("U705T") ||
				Build.MODEL.equalsIgnoreCase("HTC One X+") ||
				Build.MODEL.equalsIgnoreCase("C771") ||
				Build.MODEL.equalsIgnoreCase("ADR6400L") ||
				Build.MODEL.equalsIgnoreCase("VS920 4G") ||
				Build.MODEL.equalsIgnoreCase("LG-E739") ||
				Build.MODEL.equalsIgnoreCase("LG-MS840") ||
				Build.MODEL.equalsIgnoreCase("7260A") ||
				Build.MODEL.equalsIgnoreCase("Lenovo P700i") ||
				Build.MODEL.equalsIgnoreCase("R811") ||
				Build.MODEL.equalsIgnoreCase("GT-I9082i") ||
				Build.MODEL.equalsIgnoreCase("R821T") ||
				Build.MODEL.equalsIgnoreCase("2013022") ||
				Build.MODEL.equalsIgnoreCase("Lenovo A750") ||
				Build.MODEL.equalsIgnoreCase("H30-T00") ||
				Build.MODEL.equalsIgnoreCase("HTC S720t") ||
				Build.MODEL.equalsIgnoreCase("GT-I9082") ||
				Build.MODEL.equalsIgnoreCase("S36h") ||
				Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717") ||
				Build.MODEL.equalsIgnoreCase("SM-N9009") ||
				Build.MODEL.equalsIgnoreCase("SM-N9005") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510") ||
				Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905") ||
				false) {
			audioBufferSize = 4000;
		}
		else {
			audioBufferSize = 7350;
		}
		
		// The header depends on both lists: the buffer size picks a base value and the first model
		// list adds 1. So 2000 gives 2 or 3, 4000 gives 0 or 1, and 7350 gives 16 or 17. Changing
		// either model list therefore changes the header too.
		if (alternateHeader) {
			if (audioBufferSize == 2000)
				commandHeader = 3;
			else if (audioBufferSize == 4000)
				commandHeader = 1;
			else
				commandHeader = 17;
		}
		else if (audioBufferSize == 2000)
			commandHeader = 2;
		else if (audioBufferSize == 4000)
			commandHeader = 0;
		else
			commandHeader = 16;
		
		// Keys are four-digit strings with leading zeros, so lookups must use the same format. A
		// code that is not listed returns null from get().
		currencyExponents.put("0108", 0);
		currencyExponents.put("0152", 0);
		currencyExponents.put("0174", 0);
		currencyExponents.put("0218", 0);
		currencyExponents.put("0262", 0);
		currencyExponents.put("0324", 0);
		currencyExponents.put("0352", 0);
		currencyExponents.put("0392", 0);
		currencyExponents.put("0410", 0);
		currencyExponents.put("0548", 0);
		currencyExponents.put("0600", 0);
		currencyExponents.put("0646", 0);
		currencyExponents.put("0704", 0);
		currencyExponents.put("0800", 0);
		currencyExponents.put("0940", 0);
		currencyExponents.put("0950", 0);
		currencyExponents.put("0952", 0);
		currencyExponents.put("0953", 0);
		currencyExponents.put("0974", 0);
		currencyExponents.put("0990", 0);
		
		// Each put replaces any earlier value for the same key, so a code listed twice keeps the
		// last exponent.
		currencyExponents.put("0008", 2);
		currencyExponents.put("0012", 2);
		currencyExponents.put("0032", 2);
		currencyExponents.put("0036", 2);
		currencyExponents.put("0044", 2);
		currencyExponents.put("0050", 2);
		currencyExponents.put("0051", 2);
		currencyExponents.put("0052", 2);
		currencyExponents.put("0060", 2);
		currencyExponents.put("0064", 2);
		currencyExponents.put("0068", 2);
		currencyExponents.put("0072", 2);
		currencyExponents.put("0084", 2);
		currencyExponents.put("0090", 2);
		currencyExponents.put("0096", 2);
		currencyExponents.put("0104", 2);
		currencyExponents.put("0116", 2);
		currencyExponents.put("0124", 2);
		currencyExponents.put("0132", 2);
		currencyExponents.put("0136", 2);
		currencyExponents.put("0144", 2);
		currencyExponents.put("0156", 2);
		currencyExponents.put("0170", 2);
		currencyExponents.put("0188", 2);
		currencyExponents.put("0191", 2);
		currencyExponents.put("0192", 2);
		currencyExponents.put("0203", 2);
		currencyExponents.put("0208", 2);
		currencyExponents.put("0214", 2);
		currencyExponents.put("0222", 2);
		currencyExponents.put("0230", 2);
		currencyExponents.put("0232", 2);
		currencyExponents.put("0238", 2);
		currencyExponents.put("0242", 2);
		currencyExponents.put("0270", 2);
		currencyExponents.put("0292", 2);
		currencyExponents.put("0320", 2);
		currencyExponents.put("0328", 2);
		currencyExponents.put("0332", 2);
		currencyExponents.put("0340", 2);
		currencyExponents.put("0344", 2);
		currencyExponents.put("0348", 2);
		currencyExponents.put("0356", 2);
		currencyExponents.put("0360", 2);
		currencyExponents.put("0364", 2);
		currencyExponents.put("0376", 2);
		currencyExponents.put("0388", 2);
		currencyExponents.put("0398", 2);
		currencyExponents.put("0404", 2);
		currencyExponents.put("0408", 2);
		currencyExponents.put("0417", 2);
		currencyExponents.put("0418", 2);
		currencyExponents.put("0422", 2);
		currencyExponents.put("0426", 2);
		currencyExponents.put("0428", 2);
		currencyExponents.put("0430", 2);
		currencyExponents.put("0440", 2);
		currencyExponents.put("0446", 2);
		currencyExponents.put("0454", 2);
		currencyExponents.put("0458", 2);
		currencyExponents.put("0462", 2);
		currencyExponents.put("0478", 2);
		currencyExponents.put("0480", 2);
		currencyExponents.put("0484", 2);
		currencyExponents.put("0496", 2);
		currencyExponents.put("0498", 2);
		currencyExponents.put("0504", 2);
		currencyExponents.put("0516", 2);
		currencyExponents.put("0524", 2);
		currencyExponents.put("0532", 2);
		currencyExponents.put("0533", 2);
		currencyExponents.put("0554", 2);
		currencyExponents.put("0558", 2);
		currencyExponents.put("0566", 2);
		currencyExponents.put("0578", 2);
		currencyExponents.put("0586", 2);
		currencyExponents.put("0590", 2);
		currencyExponents.put("0598", 2);
		currencyExponents.put("0604", 2);
		currencyExponents.put("0608", 2);
		currencyExponents.put("0634", 2);
		currencyExponents.put("0643", 2);
		currencyExponents.put("0654", 2);
		currencyExponents.put("0678", 2);
		currencyExponents.put("0682", 2);
		currencyExponents.put("0690", 2);
		currencyExponents.put("0694", 2);
		currencyExponents.put("0702", 2);
		currencyExponents.put("0706", 2);
		currencyExponents.put("0710", 2);
		currencyExponents.put("0728", 2);
		currencyExponents.put("0748", 2);
		currencyExponents.put("0752", 2);
		currencyExponents.put("0756", 2);
		currencyExponents.put("0760", 2);
		currencyExponents.put("0764", 2);
		currencyExponents.put("0776", 2);
		currencyExponents.put("0780", 2);
		currencyExponents.put("0784", 2);
		currencyExponents.put("0807", 2);
		currencyExponents.put("0818", 2);
		currencyExponents.put("0826", 2);
		currencyExponents.put("0834", 2);
		currencyExponents.put("0840", 2);
		currencyExponents.put("0858", 2);
		currencyExponents.put("0860", 2);
		currencyExponents.put("0882", 2);
		currencyExponents.put("0886", 2);
		currencyExponents.put("0901", 2);
		
		currencyExponents.put("0931", 2);
		currencyExponents.put("0932", 2);
		currencyExponents.put("0934", 2);
		currencyExponents.put("0936", 2);
		currencyExponents.put("0937", 2);
		currencyExponents.put("0938", 2);
		currencyExponents.put("0941", 2);
		currencyExponents.put("0943", 2);
		currencyExponents.put("0944", 2);
		currencyExponents.put("0946", 2);
		currencyExponents.put("0947", 2);
		currencyExponents.put("0948", 2);
		currencyExponents.put("0949", 2);
		currencyExponents.put("0951", 2);

		currencyExponents.put("0967", 2);
		currencyExponents.put("0968", 2);
		currencyExponents.put("0969", 2);
		currencyExponents.put("0970", 2);
		currencyExponents.put("0971", 2);
		currencyExponents.put("0972", 2);
		currencyExponents.put("0973", 2);
		currencyExponents.put("0975", 2);
		currencyExponents.put("0976", 2);
		currencyExponents.put("0977", 2);
		currencyExponents.put("0978", 2);
		currencyExponents.put("0979", 2);
		currencyExponents.put("0980", 2);
		currencyExponents.put("0981", 2);
		currencyExponents.put("0984", 2);
		currencyExponents.put("0985", 2);
		currencyExponents.put("0986", 2);
		currencyExponents.put("0997", 2);
		currencyExponents.put("0998", 2);

		currencyExponents.put("0933", 2);
		
		// These codes use three minor-unit digits. For example, an amount of 1500 minor units is
		// 1.500 in the major unit.
		currencyExponents.put("0048", 3);
		currencyExponents.put("0368", 3);
		currencyExponents.put("0400", 3);
		currencyExponents.put("0414", 3);
		currencyExponents.put("0434", 3);
		currencyExponents.put("0512", 3);
		currencyExponents.put("0788", 3);
	}
	
	private static BBDeviceController.ConnectionModeInternal connectionMode; 
	private static BBDeviceController.ConnectionState connectionState = BBDeviceController.ConnectionState.IDLE;
	
	/**
	 * Created when the class loads, and shared by every instance.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	private static CommandGuard commandQueue;
	private static BluetoothHelper bluetoothHelper;
	
	protected static com.bbpos.transport.BBDevice activeDeviceHandler = null;
	protected static com.bbpos.audio.AudioController audioController = null;
	static PacketSender audioCallback = null;
	protected static com.bbpos.transport.BarcodeReader barcodeReader = null;
	static CommandSender bridgeListener = null;

	private String deviceName = "";
	private String deviceAddress = "";

	private boolean audioEnabled = false;
	
	/**
	 * Most state here is static, so each construction replaces the context, listener, helpers and
	 * transports for all users of the class. The last instance built wins. The context and
	 * listener are assigned before any helper is created, because the helpers receive them.
	 */
	protected BBDeviceController(Context context, BBDeviceControllerListener wisePadControllerListener) {
		Logger.log("[BBDeviceController] [BBDeviceController]");
		BBDeviceController.context = context;
		listener = wisePadControllerListener;
		
		Logger.init();
		HexUtil.controller = this;
		
		// Clears the session fields and the shared SessionKeys state left over from any earlier
		// instance.
		resetSession2();
		
		commandQueue = new CommandGuard(this);
		bluetoothHelper = new BluetoothHelper(context, this);
		audioCallback = new PacketSender(this);
		audioController = com.bbpos.audio.AudioController.create(context, audioCallback);
		bridgeListener = new CommandSender(this);
		barcodeReader = new com.bbpos.transport.BarcodeReader(context, bridgeListener);

		setConnectionMode(ConnectionModeInternal.NONE);
		
		// OTA logging is turned on only when that class is on the classpath.
		logEnabled = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");
		
		// This is created last, so it is still null while the helpers above are being built.
		responseTracker = new CommandState();
	}

	protected void startConnection() {
		// This is cleared right away, before the posted runnable runs. Until then, callers see no
		// active handler.
		activeDeviceHandler = null;
		if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
			// Scanning is turned off before the link is opened on the main thread.
			bluetoothHelper.scanning = false;
		}

		// The mode is read when the runnable runs on the main thread, not when it is posted. A
		// mode change in between decides which link is opened. With NONE, no branch matches and no
		// handler is created.
		Runnable runnable = new Runnable() {
			@Override
			@SuppressLint("NewApi")
			public void run() {
				if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
					activeDeviceHandler = new com.bbpos.transport.BBDevice(context, new DeviceCallbackForwarder(instance));
					bluetoothHelper.prepare();
					activeDeviceHandler.connect(BluetoothHelper.serviceUuid, BluetoothHelper.characteristicUuid);
					isBbDeviceMode = true;
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
					activeDeviceHandler = new com.bbpos.transport.BBDevice(context, new DeviceCallbackForwarder(instance));
					// When no stream is available, the method returns with a handler created but
					// not connected, and isBbDeviceMode keeps its previous value.
					PipedInputStream pipedInputStream = bluetoothHelper.openStream();
					if (pipedInputStream == null) {
						return;
					}
					activeDeviceHandler.connect(bluetoothHelper.serviceId, bluetoothHelper.characteristicId, pipedInputStream, BluetoothHelper.bufferSize);
					isBbDeviceMode = true;
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
					isBbDeviceMode = true;
					activeDeviceHandler = new com.bbpos.transport.BBDevice(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startSerial();
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
					isBbDeviceMode = true;
					activeDeviceHandler = new com.bbpos.transport.BBDevice(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startUsb();
				}
				else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
					isBbDeviceMode = true;
					activeDeviceHandler = new com.bbpos.transport.BBDevice(context, new DeviceCallbackForwarder(instance));
					activeDeviceHandler.startAudio();
					// The current audioEnabled value is applied only once the audio link has
					// started. Later changes to the field are not pushed here.
					activeDeviceHandler.setAudioEnabled(audioEnabled);
				}
			}
		};
		// Handler is bound to the main looper, so connecting always runs on the UI thread,
		// whatever thread calls this method.
		handler.post(runnable);
	}
	
	/**
	 * The stop call matching the link type comes before release(). Setting the handler to null
	 * afterwards makes a second call do nothing.
	 */
	protected void stopConnection() {
		if (activeDeviceHandler != null) {
			if (activeDeviceHandler.getLinkType() == com.bbpos.transport.BBDevice.LinkType.AUDIO) {
				activeDeviceHandler.stopAudio();
			}
			else if (activeDeviceHandler.getLinkType() == com.bbpos.transport.BBDevice.LinkType.USB) {
				activeDeviceHandler.stopUsb();
			}
			else if (activeDeviceHandler.getLinkType() == com.bbpos.transport.BBDevice.LinkType.BLUETOOTH_2) {
				activeDeviceHandler.disconnectClassic();
			}
			else if (activeDeviceHandler.getLinkType() == com.bbpos.transport.BBDevice.LinkType.BLUETOOTH_4) {
				activeDeviceHandler.disconnectLe();
			}
			else if (activeDeviceHandler.getLinkType() == com.bbpos.transport.BBDevice.LinkType.SERIAL) {
				activeDeviceHandler.stopSerial();
			}
			activeDeviceHandler.release();
			activeDeviceHandler = null;
		}
	}
	
	private void reserved(String key) {

	}
	
	/**
	 * Empties deviceName and then clears the session key state.
	 */
	protected void resetSession2() {
		deviceName = "";
		clearSessionKey();
	}
	
	protected String getSessionId() {
		return deviceName;
	}
	protected void setSessionId(String sessionId) {
		this.deviceName = sessionId;
	}
	
	/**
	 * Resets the key and the shared SessionKeys flags together, so inactive always goes with a
	 * null parsed key.
	 */
	protected void clearSessionKey() {
		deviceAddress = "";
		SessionKeys.active = false;
		SessionKeys.parsedKey = null;
	}

	protected String getSessionKey() {
		return deviceAddress;
	}
	/**
	 * Stores the key, then marks SessionKeys active and saves the parsed form. Call
	 * clearSessionKey to undo both.
	 */
	protected void setSessionKey(String sessionKey) {
		this.deviceAddress = sessionKey;
		SessionKeys.active = true;
		SessionKeys.parsedKey = DeviceEnumMapper.parse(this.deviceAddress);
	}
	
	protected void setConnectionMode(BBDeviceController.ConnectionModeInternal connectionMode) {
		BBDeviceController.connectionMode = connectionMode;
	}
	protected BBDeviceController.ConnectionModeInternal getConnectionMode2() {
		return connectionMode;
	}

	protected void setConnectionState(BBDeviceController.ConnectionState connectionState) {
		BBDeviceController.connectionState = connectionState;
	}
	protected BBDeviceController.ConnectionState getConnectionState() {
		return connectionState;
	}
}
