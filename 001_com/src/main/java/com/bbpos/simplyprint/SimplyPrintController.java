package com.bbpos.simplyprint;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import com.bbpos.bbdevice.Logger;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

public class SimplyPrintController 
{
	// Enumerations
	public enum ConnectionMode { NONE, BLUETOOTH_2, BLUETOOTH_4 }
	
	public enum BatteryStatus { LOW, CRITICALLY_LOW }
	
	public enum Error
	{
		UNKNOWN, CMD_NOT_AVAILABLE, TIMEOUT, DEVICE_BUSY, INPUT_OUT_OF_RANGE, INPUT_INVALID, CRC_ERROR, FAIL_TO_START_BTV2, 
		COMM_LINK_UNINITIALIZED, BTV2_ALREADY_STARTED, INVALID_FUNCTION_IN_CURRENT_MODE, BTV4_NOT_SUPPORTED, BTV4_ALREADY_STARTED, 
		FAIL_TO_START_BTV4
	}
	
	public enum PrinterResult { SUCCESS, NO_PAPER, WRONG_CMD, OVERHEAT }
	
	public enum CodeType { CODE_39, CODE_128 }
	
	private static byte printerFamily;
	
	// Fields
	
	private ConnectionMode connectionMode;
	
	private Context context;
	
	private ResponseHandler commandTracker;
	
	private BluetoothLink bluetoothLink;
	
	private boolean resetting = false;
	
	private byte[] printData = null;
	
	private int dataChunkIndex = -1;
	
	private int dataChunkCount = -1;
	
	// Listener
	SimplyPrintControllerListener listener;
	
	// Handler
	private Handler handler = new Handler();
	
	public interface SimplyPrintControllerListener 
	{
		/**
		 * defaultSimplyPrintControllerListener.onBTv2Detected() will be called when bluetooth is detected.
		 */
		public abstract void onBTv2Detected();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2DeviceListRefresh() will be called when the list is refreshed.
		 * 
		 * @param	devices	the target BluetoothDevice list
		 */
		public abstract void onBTv2DeviceListRefresh(List<BluetoothDevice> devices);
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2Connected() will be called when connected.
		 *  
		 * @param	device		the connected BluetoothDevice
		 */
		public abstract void onBTv2Connected(BluetoothDevice device);
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2Disconnected() will be called when disconnected.
		 */
		public abstract void onBTv2Disconnected();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2DeviceNotFound() will be called 
		 * when no BTv2 device is found.	
		 */
		public abstract void onBTv2DeviceNotFound();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2ScanTimeout() will be called when scanning timeout.
		 */
		public abstract void onBTv2ScanTimeout();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv2ScanStopped() will be called when scanning is stopped.
		 */
		public abstract void onBTv2ScanStopped();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv4DeviceListRefresh() will be called when the list is refreshed.
		 * 
		 * @param	devices	the current BluetoothDevice list
		 */
		public abstract void onBTv4DeviceListRefresh(List<BluetoothDevice> devices);
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv4Connected() will be called when connected succesfully.
		 */
		public abstract void onBTv4Connected();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv4Disconnected() will be called when disconnected.
		 */
		public abstract void onBTv4Disconnected();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv4ScanTimeout() will be called when scanning BLE timeout.
		 */
		public abstract void onBTv4ScanTimeout();
		
		/**
		 * defaultSimplyPrintControllerListener.onBTv4ScanStopped() will be called when scanning BLE stopped.
		 */
		public abstract void onBTv4ScanStopped();
		
		
		
		/**
		 * defaultSimplyPrintControllerListener.onPrinterOperationEnd() will be called when print request is ended.
		 */
		public abstract void onPrinterOperationEnd();
		
		public abstract void onRequestPrinterData(int dataChunkIndex, boolean printAnother);
		
		public abstract void onReturnDeviceInfo(Hashtable<String, String> deviceInfoData);
		
		public abstract void onReturnPrinterResult(PrinterResult printerResult);
		
		public abstract void onReturnSetDarknessResult(boolean isSuccess);
		public abstract void onReturnGetDarknessResult(int printerDarkness);
		
		
		/**
		 * defaultSimplyPrintControllerListener.onBatteryLow() will be called when battery is low.
		 * 
		 * @param	batteryStatus the current battery status: LOW or CRITICALLY_LOW.
		 */
		public abstract void onBatteryLow(BatteryStatus batteryStatus);
		
		/**
		 * defaultSimplyPrintControllerListener.onError() will be called when error occurs.
		 * 
		 * @param	errorState the current error state
		 */
		public abstract void onError(Error errorState);
	}
	
	static
	{
	if (Build.MODEL.equalsIgnoreCase("mb860") || Build.MODEL.equalsIgnoreCase("droid2") || Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX") || Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722") || Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800") || Build.MODEL.equalsIgnoreCase("XT882") || Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("HTC T528w") || Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("MB855") || Build.MODEL.equalsIgnoreCase("DROID RAZR HD") || Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110") || Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i") || Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+") || Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058") || Build.MODEL.equalsIgnoreCase("DROID Pro") || Build.MODEL.equalsIgnoreCase("DROID X2") || Build.MODEL.equalsIgnoreCase("Motorola Electrify"))
	{
		printerFamily = (byte)'\u0001';
	}
	else if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902") || Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906") || Build.MODEL.equalsIgnoreCase("GT-I8268") || Build.MODEL.equalsIgnoreCase("vivo S3") || Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100") || Build.MODEL.equalsIgnoreCase("Lenovo A65") || Build.MODEL.equalsIgnoreCase("Lenovo A366t") || Build.MODEL.equalsIgnoreCase("Lenovo A520") || Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390") || Build.MODEL.equalsIgnoreCase("VS930 4G") || Build.MODEL.equalsIgnoreCase("GT-S6102") || Build.MODEL.equalsIgnoreCase("SCH-R680"))
	{
		printerFamily = (byte)'\u0002';
	}
	else if (Build.MODEL.equalsIgnoreCase("MT620"))
	{
		printerFamily = (byte)'\u0003';
	}
	else
	{
		printerFamily = (byte)'\u0000';	
	}
	}
	
	/**
	 * Constructor for SimplyPrintController
	 * 
	 * @param	context The context of current control
	 * @param	listener The listener registered for callbacks
	 */
	public SimplyPrintController(Context context, SimplyPrintControllerListener listener)
	{
		this.context = context;
		this.listener = listener;
		Logger.init();
		
		PacketBuilder.controller = this;
		commandTracker = new ResponseHandler(this);
		this.bluetoothLink = new BluetoothLink(context, this);

		connectionMode = ConnectionMode.NONE;
	}
	
	protected final void setConnectionMode(ConnectionMode connectionMode)
	{
		this.connectionMode = connectionMode;
	}
	
	
	
	private static byte[] buildBarcode(String barcodeBinaryString, int barcodeHeight)
	{
		String printData = "";
		int lineCount = 384 / barcodeBinaryString.length();
		
		for (int i = 0; i < barcodeBinaryString.length(); i++)
		{
			for (int j = 0; j < lineCount; j++)
			{
				printData = printData + barcodeBinaryString.charAt(i);
			}
		}
		
		while (printData.length() % 8 != 0)
		{
			printData = printData + "0";
		}
		
		
		
		
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		byte[] temp;
		
		temp = PacketBuilder.fromHexString("1D6B21");
		oStream.write(temp, 0, temp.length);
		oStream.write((byte)barcodeHeight);
		oStream.write((byte)printData.length());
		oStream.write((byte)(printData.length() >> 8));
		
		for (int i = 0; i < printData.length(); i += 8)
		{
			oStream.write(Integer.parseInt(printData.substring(i, i + 8), 2));
		}
		
		return oStream.toByteArray();
	}
	
	private boolean sendCommand(BaseCommand command)
	{
		
		if (command instanceof DataCommand)
		{
			resetting = false;
		}
		
		
		if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			return bluetoothLink.send(command);
		}
		else
		{
			notifyError(Error.COMM_LINK_UNINITIALIZED);
			return true;
		}
	}
	
	protected final void sendCommand(byte commandKind)
	{
		SimpleCommand command = new SimpleCommand(commandKind, (byte)0x00);		
		sendCommand(command);
	}
	
	protected final void sendSpecialCommand(byte commandKind)
	{
		SimpleCommand command = new SimpleCommand(commandKind, (byte)0xF2);		
		sendCommand(command);
	}
	
	protected final void handleResponse(SimpleCommand command)
	{
		
		
		
		// reject command when resetting
		if (resetting)
		{
			return;
		}
		
		
		// Processing different command status
		if (command.getStatus() == (byte)0xF0
				|| command.getStatus() == (byte)0xF2)
		{
			
			if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
			{
				bluetoothLink.acknowledge();
			}
			
			return;
		}
		else if (command.getStatus() == (byte)0xF1)
		{
			// The device requested does not support the command code of the
			// current command 
			if ((connectionMode == ConnectionMode.BLUETOOTH_2
					|| connectionMode == ConnectionMode.BLUETOOTH_4) && bluetoothLink.getCurrentKind() == command.getKind())

			{
				notifyError(Error.CMD_NOT_AVAILABLE);
				return;
			}
			else
			{
				return;
			}
			
			
		}
		
		else if (command.getStatus() == (byte)0xF3)
		{
			
			
			
			
			notifyError(Error.TIMEOUT);

			if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
			{
				bluetoothLink.retryCommand(command);				
			}
			return;
		}
		
		else if (command.getStatus() == (byte)0xF4)
		{
			return;
		}
		else if (command.getStatus() == (byte)0xF5)
		{
				notifyBatteryLow(BatteryStatus.LOW);
			
			if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
			{
				bluetoothLink.retryCommand(command);
			}
			return;
		}
		else if (command.getStatus() == (byte)0xF6)
		{
				notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
			
			if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
			{
				bluetoothLink.retryCommand(command);
			}
			return;
		}
		else
		{
			if (!(connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4))
			{
				return;
			}	
		}
		

		if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			bluetoothLink.retryCommand(command);
		}
	}
	
	protected final void sendNextDataChunk()
	{
		if (printData == null)
		{
			notifyError(Error.UNKNOWN);
			return;
		}

		if (dataChunkIndex >= dataChunkCount)
		{
			notifyError(Error.UNKNOWN);
			return;
		}

		// Length of the next data chunk in bytes
		int dataChunkLength = Math.min(250, printData.length - 250 * dataChunkIndex);
		
		byte[] dataChunk = new byte[dataChunkLength];
		System.arraycopy(printData, dataChunkIndex * 250, dataChunk, 0, dataChunkLength);
		dataChunkIndex++;
		
		
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		oStream.write(printerFamily);
		oStream.write((byte)0x11);
		oStream.write((byte)'\u00E0'); // data field 1		
		oStream.write(dataChunkCount); // data field 2	
		oStream.write(dataChunkIndex); // data field 3
		oStream.write((dataChunkLength >> 8) & 0x0FF); // data field 4
		oStream.write(dataChunkLength & 0x0FF); // data field 5
		oStream.write(dataChunk, 0, dataChunk.length); // data field 6

		commandTracker.clearLastCommand();
		boolean isSucceed = sendCommand(new DataCommand((byte)'^', oStream.toByteArray()));
		
		if (!isSucceed)
		{
			notifyError(Error.DEVICE_BUSY);
			return;
		}
	}
	
	protected final void handleDataResponse(DataCommand command)
	{
		// reject command when resetting
		if (resetting)
		{
			return;
		}
		
		
		
		
		if ((commandTracker.getLastCommand() != command.getKind() || command.getStatus() == 0) && (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4))
		{
			bluetoothLink.resetConnection();
		}
		
		commandTracker.handleMessage(command);
	}
	

	
	protected final void notifyBTv2Detected()
	{
		handler.post(new Runnable()
		{
			public final void run()
			{
				listener.onBTv2Detected();
			}
		});		
	}
	
	protected final void notifyBTv2DeviceListRefresh(final List<BluetoothDevice> devices)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv2DeviceListRefresh(devices);
            }
        });
	}
	
	protected final void notifyBTv2Connected(final BluetoothDevice device)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv2Connected(device);
            }
        });
	}
	
	protected final void notifyBTv2Disconnected()
	{
		connectionMode = ConnectionMode.NONE;
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv2Disconnected();
            }
        });
	}
	
	protected final void notifyBTv2ScanTimeout()
	{
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv2ScanTimeout();
            }
        });
	}
	
	protected final void notifyBTv4DeviceListRefresh(final List<BluetoothDevice> devices)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv4DeviceListRefresh(devices);
            }
        });
	}
	
	protected final void notifyBTv4Connected()
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv4Connected();
            }
        });
	}
	
	protected final void notifyBTv4Disconnected()
	{
		connectionMode = ConnectionMode.NONE;
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv4Disconnected();
            }
        });
	}
	
	protected final void notifyBTv4ScanTimeout()
	{
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv4ScanTimeout();
            }
        });
	}

	protected final void notifyRequestPrinterData(final int dataChunkIndex, final boolean printAnother)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onRequestPrinterData(dataChunkIndex, printAnother);
            }
        });
	}
	
	protected final void notifyReturnDeviceInfo(final Hashtable<String, String> deviceInfoData)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onReturnDeviceInfo(deviceInfoData);
            }
        });
	}
	
	protected final void notifyReturnPrinterResult(final PrinterResult printerResult)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onReturnPrinterResult(printerResult);
            }
        });
	}
	
	protected final void notifyReturnGetDarknessResult(final int printerDarkness)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onReturnGetDarknessResult(printerDarkness);
            }
        });
	}
	
	protected final void notifyReturnSetDarknessResult(final boolean isSuccess)
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onReturnSetDarknessResult(isSuccess);
            }
        });
	}
	
	protected final void notifyPrinterOperationEnd()
	{
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onPrinterOperationEnd();
            }
        });
	}
	
	
	

	
	private void notifyBatteryLow(final BatteryStatus batteryStatus)
	{
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBatteryLow(batteryStatus);
            }
        });
	}
	
	protected final void notifyBTv2DeviceNotFound()
	{
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
                listener.onBTv2DeviceNotFound();
            }
        });
	}
	
	protected final void notifyError(final Error currentError)
	{
		
		handler.post(new Runnable() 
		{
            public final void run()
            {
            	listener.onError(currentError);
            }
        });
	}

	protected final void postEmptyTask()
	{
		handler.post(new Runnable()
		{
			public final void run()
			{
				
			}
		});
	}

	public void getDeviceInfo()
	{

		commandTracker.clearLastCommand();
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		oStream.write(printerFamily);
		oStream.write((byte)0x11);
		oStream.write((byte)0x00); // data field 1

		boolean isSucceed = sendCommand(new DataCommand((byte)'\b', oStream.toByteArray()));
		
		if (!isSucceed)
		{
			notifyError(Error.DEVICE_BUSY);
			return;
		}
	}

	public void startPrinting(int numOfReceipt, int reprintTimeout, int noPaperTimeout)
	{
		if (reprintTimeout < 0 || reprintTimeout > 65535 || noPaperTimeout < 0 || noPaperTimeout > 65535)
		{
			notifyError(Error.INPUT_OUT_OF_RANGE);
			return;
		}
		
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		oStream.write(printerFamily);
		oStream.write((byte)0x11);
		oStream.write((byte)'\u00E0'); // data field 1
		oStream.write(numOfReceipt & 0x0FF); // data field 2
		oStream.write((reprintTimeout >> 8) & 0x0FF); // data field 3
		oStream.write(reprintTimeout & 0x0FF); // data field 4
		oStream.write((noPaperTimeout >> 8) & 0x0FF); // data field 5
		oStream.write(noPaperTimeout & 0x0FF); // data field 6

		boolean isSucceed = sendCommand(new DataCommand((byte)'R', oStream.toByteArray()));
		
		if (!isSucceed)
		{
			notifyError(Error.DEVICE_BUSY);
			return;
		}
	}

	public void sendPrinterData(byte[] printData)
	{
		if (printData == null || printData.length == 0)
		{
			notifyError(Error.INPUT_INVALID);
			return;
		}
		
		this.printData = printData;
		this.dataChunkIndex = 0;
		this.dataChunkCount = (int)Math.ceil((printData.length / 250.0));
		
		sendNextDataChunk();
	}

	public void getDarkness()
	{
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		oStream.write(printerFamily);
		oStream.write((byte)0x11);
		oStream.write((byte)0x00); // data field 1

		boolean isSucceed = sendCommand(new DataCommand((byte)'d', oStream.toByteArray()));
		
		if (!isSucceed)
		{
			notifyError(Error.DEVICE_BUSY);
			return;
		}	
	}

	public void setDarkness(int printerDarkness)
	{
		if (printerDarkness < 0 || printerDarkness > 7)
		{
			notifyError(Error.INPUT_OUT_OF_RANGE);
			return;
		}
		
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		oStream.write(printerFamily);
		oStream.write((byte)0x11);
		oStream.write((byte)'\u0080'); // data field 1
		oStream.write((byte)printerDarkness); // data field 2

		boolean isSucceed = sendCommand(new DataCommand((byte)'b', oStream.toByteArray()));
		
		if (!isSucceed)
		{
			notifyError(Error.DEVICE_BUSY);
			return;
		}
	}

	/**
	 * Check if the communication link to the device has been created.
	 * 
	 * @return true when the communication link has been created.
	 */
	public boolean isDevicePresent()
	{
		if (connectionMode == ConnectionMode.BLUETOOTH_2 || connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public String getApiVersion()
	{
		return "1.3.0";
	}
	
	public ConnectionMode getConnectionMode()
	{
		return connectionMode;
	}
	
	
	

	
	

	
	public void scanBTv2(String[] deviceNameList, int timeout)
	{
		if (connectionMode == ConnectionMode.NONE)
		{
			bluetoothLink.startScan(deviceNameList, timeout);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.BTV2_ALREADY_STARTED);
		}
		
	}
	
	public void stopScanBTv2()
	{
		bluetoothLink.stopScan();
		
		
		handler.post(new Runnable()
		{
			public final void run()
			{
				listener.onBTv2ScanStopped();
			}
		});
	}
	
	public void startBTv2(String[] deviceNameList)
	{
		if (connectionMode == ConnectionMode.NONE)
		{
			connectionMode = ConnectionMode.BLUETOOTH_2;
			bluetoothLink.startByName(deviceNameList);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.BTV2_ALREADY_STARTED);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}
	
	public void startBTv2(BluetoothDevice bluetoothDevice)
	{
		if (connectionMode == ConnectionMode.NONE)
		{
			connectionMode = ConnectionMode.BLUETOOTH_2;
			bluetoothLink.connectDevice(bluetoothDevice);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.BTV2_ALREADY_STARTED);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
	}
	
	public void stopBTv2()
	{
		if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			bluetoothLink.disconnect();
			connectionMode = ConnectionMode.NONE;
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
		else
		{
			notifyError(Error.COMM_LINK_UNINITIALIZED);
		}
	}

	public void scanBTv4(String[] deviceNameList, int timeout)
	{
		if (connectionMode == ConnectionMode.NONE)
		{
			if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			{
				bluetoothLink.startLeScan(deviceNameList, timeout);
			}
			else
			{
				notifyError(Error.BTV4_NOT_SUPPORTED);
			}
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			notifyError(Error.BTV4_ALREADY_STARTED);
		}
		
	}
	
	public void stopScanBTv4()
	{
		if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
		{
			bluetoothLink.stopLeScan();
			
			
			handler.post(new Runnable()
			{
				public final void run()
				{
					listener.onBTv4ScanStopped();
				}
			});
		}
		else
		{
			notifyError(Error.BTV4_NOT_SUPPORTED);
		}
	}
	
	public void connectBTv4(BluetoothDevice bluetoothDevice)
	{
		if (connectionMode == ConnectionMode.NONE)
		{
			if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			{
				connectionMode = ConnectionMode.BLUETOOTH_4;
				bluetoothLink.stopLeScan();
				
				
				bluetoothLink.connectLeDevice(bluetoothDevice);
			}
			else
			{
				notifyError(Error.BTV4_NOT_SUPPORTED);
			}
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			notifyError(Error.BTV4_ALREADY_STARTED);
		}
		
	}
	
	public void disconnectBTv4()
	{
		if (connectionMode == ConnectionMode.BLUETOOTH_4)
		{
			if (android.os.Build.VERSION.SDK_INT >= 18 && context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le"))
			{
				bluetoothLink.disconnectLE();
				connectionMode = ConnectionMode.NONE;
			}
			else
			{
				notifyError(Error.BTV4_NOT_SUPPORTED);
			}
		}
		else if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
		}
		else
		{
			notifyError(Error.COMM_LINK_UNINITIALIZED);
		}
	}
	
	public void resetSimplyPrintController()
	{
		resetting = true;
		
		if (connectionMode == ConnectionMode.BLUETOOTH_2)
		{
			bluetoothLink.resetConnection();
		}
	}
	
	public static byte[] getImageCommand(Bitmap bitmap, int threshold)
	{
		if (bitmap.getWidth() > 384)
		{			
			return null;
		}
		
		// Run-length encoding
		int runLen = 0, r, g, b, gray;
		boolean black = false;
		byte[] temp;
		ByteArrayOutputStream oStream = new ByteArrayOutputStream();
		
		byte[] tempByteStream = new byte[bitmap.getWidth() * bitmap.getHeight()];

		for (int i = 0; i < bitmap.getHeight(); i++)
		{
			runLen = 0;
			black = false;
			
			temp = PacketBuilder.fromHexString("1B2A43");
			oStream.write(temp, 0, temp.length);
			oStream.write((byte)bitmap.getWidth());
			oStream.write((byte)(bitmap.getWidth() >> 8));
			
			for (int j = 0; j < bitmap.getWidth(); j++)
			{
				int pixel = bitmap.getPixel(j, i);
				
				if (pixel >>> 24 >= 50)
				{
					r = (pixel >> 16) & 0x000000FF;
					g = (pixel >> 8) & 0x000000FF;
					b = (pixel) & 0x000000FF;
					
					gray = (r + g + b) / 3;
					
					if (gray < threshold)
					{
						tempByteStream[j + i * bitmap.getWidth()] = 1;
						
						if (!black)
						{
							black = true;
							oStream.write((byte)runLen);
							runLen = 0;
						}
						
						if (++runLen > 255)
						{
							oStream.write((byte)255);
							oStream.write((byte)0);
							runLen -= 255;
						}
					}
					else
					{
						tempByteStream[j + i * bitmap.getWidth()] = 0;
						
						if (black)
						{
							black = false;
							oStream.write((byte)runLen);
							runLen = 0;
						}

						if (++runLen > 255)
						{
							oStream.write((byte)255);
							oStream.write((byte)0);
							runLen -= 255;
						}
					}
					
				}
				else
				{
					tempByteStream[j + i * bitmap.getWidth()] = 0;
					
					if (black)
					{
						black = false;
						oStream.write((byte)runLen);
						runLen = 0;
					}

					if (++runLen > 255)
					{
						oStream.write((byte)255);
						oStream.write((byte)0);
						runLen -= 255;
					}
				}
			}

			if (runLen > 0)
			{
				oStream.write((byte)runLen);
				runLen = 0;
			}

			oStream.write((byte)10);
		}
		
		byte[] byteStream, byteStreamB;
		byteStream = oStream.toByteArray();

		temp = new byte[bitmap.getWidth() * (int)Math.ceil(bitmap.getHeight() / 8.0)];
		
		for (int j = 0; j < bitmap.getWidth(); j++)
		{
			for (int i = 0; i < (int)Math.ceil(bitmap.getHeight() / 8.0); i++)
			{
				for (int k = 0; k < 8; k++)
				{
					if ((i << 3) + k < bitmap.getHeight())
					{
						temp[j + i * bitmap.getWidth()] |= tempByteStream[j + ((i << 3) + k) * bitmap.getWidth()] << (7 - k);
					}
				}
			}
		}
		
		oStream.reset();
		
		for (int i = 0; i < temp.length / bitmap.getWidth(); i++)
		{
			byte[] header = PacketBuilder.fromHexString("1B2A00");
			oStream.write(header, 0, header.length);
			oStream.write((byte)bitmap.getWidth());
			oStream.write((byte)(bitmap.getWidth() >> 8));
			byte[] temp2 = new byte[bitmap.getWidth()];
			System.arraycopy(temp, i * bitmap.getWidth(), temp2, 0, temp2.length);
			oStream.write(temp2, 0, temp2.length);
			oStream.write((byte)10);
		}

		byteStreamB = oStream.toByteArray();

		if (byteStream.length < byteStreamB.length)
		{
			return byteStream;
		}
		else
		{
			return byteStreamB;		
		}
	}
	
	public static byte[] getBarcodeCommand(Hashtable<String,String> barcodeData)
	{
		String barcode = barcodeData.get("barcodeDataString");
		String barcodeHeightString = barcodeData.get("barcodeHeight");
		String barcodeTypeString = barcodeData.get("barcodeType");
		int barcodeHeight;
		
		if (barcode == null || barcodeHeightString == null || barcodeTypeString == null)
		{
			return null;
		}
		
		if (barcode.equals(""))
		{			
			return null;
		}
		
		try
		{
			barcodeHeight = Integer.parseInt(barcodeHeightString);
		}
		catch (Exception e)
		{
			return null;
		}

		if (barcodeTypeString.equals("39"))
		{
			String barcodeString = "1001011011010";
			int barcodeIndex;
			char barcodeDigit;
			
			for (int i = 0; i < barcode.length(); i++)
			{
				
				
				barcodeDigit = barcode.charAt(i);
				
				if (!BarcodeTables.code39Index.containsKey(barcodeDigit))
				{					
					return null;
				}
				
				barcodeIndex = (int)BarcodeTables.code39Index.get(barcodeDigit);
				
				barcodeString += BarcodeTables.code39Patterns[barcodeIndex] + "0";
			}
			
			barcodeString += "100101101101";
			
			if (barcodeString.length() > 384)
			{
				return null;
			}
			
			return buildBarcode(barcodeString, barcodeHeight);
		}
		else if (barcodeTypeString.equals("128"))
		{
			String barcodeString = "11010010000";
			int barcodeIndex;
			int barcodeIndexSum = 104;
			char barcodeDigit;
			
			for (int i = 0; i < barcode.length(); i++)
			{
				barcodeDigit = barcode.charAt(i);
				
				if (!BarcodeTables.code128Index.containsKey(barcodeDigit))
				{					
					return null;
				}
				
				barcodeIndex = (int)BarcodeTables.code128Index.get(barcodeDigit);
				
				barcodeString += BarcodeTables.code128Patterns[barcodeIndex];

				barcodeIndexSum += (i + 1) * barcodeIndex;
			}
			
			barcodeIndex = barcodeIndexSum % 103;

			barcodeString += BarcodeTables.code128Patterns[barcodeIndex];
			barcodeString += "1100011101011";

			if (barcodeString.length() > 384)
			{
				return null;
			}
			
			return buildBarcode(barcodeString, barcodeHeight);
		}
		else
		{
			return null;
		}
		
	}
}
