package com.bbpos.bbdevice;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.List;

public class BBDeviceController {

	/**
	 * @exclude
	 * Enum that dedicates the Internal connection mode.
	 */
	protected enum ConnectionModeInternal {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB,
	}

	public enum SessionError {
		FIRMWARE_NOT_SUPPORTED,
		INVALID_SESSION,
		INVALID_VENDOR_TOKEN,
		SESSION_NOT_INITIALIZED,
	}

	public enum BatteryStatus {
		LOW,
		CRITICALLY_LOW,
	}

	protected static final Hashtable<String, Integer> currencyExponents = new Hashtable<String, Integer>();

	protected enum ConnectionState {
		IDLE,
		CONNECTING,
		DISCONNECTING,
		CONNECTED,
	}

	protected static byte commandHeader = 0x00;

	protected static boolean ackReceived = false;

	public enum CheckCardResult {
		NO_CARD,
		INSERTED_CARD,
		NOT_ICC,
		BAD_SWIPE,
		MSR,
		MAG_HEAD_FAIL,
		USE_ICC_CARD,
		TAP_CARD_DETECTED,
		MANUAL_PAN_ENTRY,
	}

	public enum TransactionType {
		GOODS,
		SERVICES,
		CASHBACK,
		INQUIRY,
		TRANSFER,
		PAYMENT,
		REFUND,
		VOID,
		/** @exclude */ REVERSAL,
	}

	private static Handler handler = new Handler(Looper.getMainLooper());
	private static DeviceService audioLink;
	private static CommandGuard commandQueue;
	protected static BBDeviceControllerListener listener;
	private static BluetoothHelper bluetoothHelper;

	protected static boolean isBbDeviceMode = false;
	private static ConnectionModeInternal connectionMode;

	private static boolean cardReadPending = false;
	private static boolean amountPending = false;
	private static String amount = "0";
	private static String cashbackText = "0";
	private static String currencyCode = "";
	private static TransactionType pendingTransactionType = null;

	private static CurrencyCharacter[] currencyCharacters = null;
	protected static boolean hasCurrencyCharacters = false;

	protected static boolean amountInputEnabled;
	private static byte[] otaImage;
	private static int blockIndex = 0;
	private static byte[] keyData;

	// When set, disconnections are also reported to the OTA controller
	protected static boolean logEnabled = false;
	private ResponseTracker responseTracker = null;

	protected boolean sendCommand(BaseFrame frame) {
		// Only a DeviceCommand clears the pending card read and the ack flag. Plain CipherFrame
		// sends leave them as they are.
		if (frame instanceof DeviceCommand) {
			cardReadPending = false;
			ackReceived = false;
		}
		if (connectionMode == ConnectionModeInternal.AUDIO) {
			return audioLink.sendCommand(frame);
		} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			return bluetoothHelper.sendCommand(frame);
		} else {
			onError(BBDeviceController.Error.COMM_LINK_UNINITIALIZED, "");
			return true;
		}
	}

	protected void sendSimpleCommand(byte firstByte) {
		sendCommand(new CipherFrame(firstByte, (byte) 0x00));
	}
	protected void sendSubCommand(byte firstByte) { sendCommand(new CipherFrame(firstByte, (byte) 0xf2)); }

	// The second byte of a response carries its status code
	protected void handleResponse(CipherFrame frame) {
		ackReceived = false;

		// While a card read is pending, every response is dropped before the link sees it. The ack
		// flag has still been cleared.
		if (cardReadPending) {
			return;
		}

		// 0xf0 and 0xf2 are acknowledgements: audio retries the command named by the first byte,
		// while Bluetooth only acknowledges.
		if (frame.getSecondByte() == (byte) 0xf0 || frame.getSecondByte() == (byte) 0xf2) {
			ackReceived = true;
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.retryCurrent(frame.getFirstByte());
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.acknowledge();
			}
		} else if (frame.getSecondByte() == (byte) 0xf1) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				// A rejection that does not match the command in flight is ignored and is not
				// passed to the link.
				if (audioLink.getCurrentCommandCode() != frame.getFirstByte()) {
					return;
				}
				if (frame.getFirstByte() == (byte)0x7e+0x00) {
					onReturnCancelCheckCardResult(false);
				} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
					// The same command code serves both enable and disable, so amountInputEnabled
					// decides which callback gets the result.
					if (amountInputEnabled) {
						onReturnEnableInputAmountResult(false);
					} else {
						onReturnDisableInputAmountResult(false);
					}
				} else {
					onError(Error.CMD_NOT_AVAILABLE, "");
				}
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				if (bluetoothHelper.getCurrentCommandCode() != frame.getFirstByte()) {
					return;
				}
				if (frame.getFirstByte() == (byte) 0x7e + 0x00) {
					onReturnCancelCheckCardResult(false);
				} else if (frame.getFirstByte() == (byte) 0x5c + 0x00) {
					if (amountInputEnabled) {
						onReturnEnableInputAmountResult(false);
					} else {
						onReturnDisableInputAmountResult(false);
					}
				} else if (frame.getFirstByte() == 'P') {
					if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
						sendSimpleCommand(BluetoothHelper.pairCommand);
					} else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
						sendSubCommand(BluetoothHelper.pairCommand);
					}
				} else {
					onError(Error.CMD_NOT_AVAILABLE, "");
				}
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf3) {
			onError(Error.TIMEOUT, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf4) {
			// this status is ignored
		} else if (frame.getSecondByte() == (byte) 0xf5) {
			// Under 0xf5 the command is first completed as a success, and the low battery warning
			// is raised after that.
			if (frame.getFirstByte() == (byte)0x7e+0x00) {
				onReturnCancelCheckCardResult(true);
			} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (frame.getFirstByte() == 0x68+0x00) {
				sendNextDataBlock();
			}

			onBatteryLow(BatteryStatus.LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf6) {
			onBatteryLow(BatteryStatus.CRITICALLY_LOW);
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf7) {
			onError(Error.DEVICE_BUSY, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf8) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else if (frame.getSecondByte() == (byte) 0xf9) {
			onSessionError(SessionError.INVALID_SESSION, "");
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
		} else {
			// For any other status the link handles the frame first, and the success callbacks or
			// the next key block follow it.
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.handleResponse(frame);
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.handleResponse(frame);
			}
			if (frame.getFirstByte() == (byte)0x7e+0x00) {
				onReturnCancelCheckCardResult(true);
			} else if (frame.getFirstByte() == (byte)0x5c+0x00) {
				if (amountInputEnabled) {
					onReturnEnableInputAmountResult(true);
				} else {
					onReturnDisableInputAmountResult(true);
				}
			} else if (frame.getFirstByte() == 0x68+0x00) {
				sendNextDataBlock();
			}
		}
	}

	protected void resetTransactionState() {
		amount = "0";
		cashbackText = "0";
		pendingTransactionType = null;
		currencyCode = "";
	}

	protected void sendTransactionData() {
		// Fields are copied to locals first because resetTransactionState at the end clears them
		// after the command is built.
		String amount = this.amount;
		String cashbackAmount = this.cashbackText;
		String currencyCode = this.currencyCode;
		TransactionType transactionType = pendingTransactionType;
		int exponent = 2;

		if (currencyExponents.containsKey(currencyCode)) {
			exponent = currencyExponents.get(currencyCode);
		}

		int decimalPointPosAmount = amount.indexOf(".");
		String afterSplitIntegerAmount = amount;
		String afterSplitDecimalAmount = "";
		if (decimalPointPosAmount != -1) {
			afterSplitIntegerAmount = amount.substring(0, decimalPointPosAmount);
			afterSplitDecimalAmount = amount.substring(decimalPointPosAmount+1);
		}
		// Example with exponent 2: "12.5" splits into "12" and "5", the integer part is padded to
		// "0000000012" and the fraction to "50", giving the twelve digits "000000001250". A
		// missing currency code in the table falls back to exponent 2.
		while (afterSplitIntegerAmount.length() < 12-exponent) {
			afterSplitIntegerAmount = "0" + afterSplitIntegerAmount;
		}
		while (afterSplitDecimalAmount.length() < exponent) {
			afterSplitDecimalAmount = afterSplitDecimalAmount + "0";
		}
		amount = afterSplitIntegerAmount+afterSplitDecimalAmount;

		int decimalPointPosCashback = cashbackAmount.indexOf(".");
		String afterSplitIntegerCashback = cashbackAmount;
		String afterSplitDecimalCashback = "";
		if (decimalPointPosCashback != -1) {
			afterSplitIntegerCashback = cashbackAmount.substring(0, decimalPointPosCashback);
			afterSplitDecimalCashback = cashbackAmount.substring(decimalPointPosCashback+1);
		}
		while (afterSplitIntegerCashback.length() < 12-exponent) {
			afterSplitIntegerCashback = "0" + afterSplitIntegerCashback;
		}
		while (afterSplitDecimalCashback.length() < exponent) {
			afterSplitDecimalCashback = afterSplitDecimalCashback + "0";
		}
		cashbackAmount = afterSplitIntegerCashback + afterSplitDecimalCashback;

		byte[] bAmount = HexConverter.hexToBytes(amount);
		byte[] bCashback = HexConverter.hexToBytes(cashbackAmount);
		ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

		// The currency check comes after both amounts are converted, and on failure nothing is
		// sent and the pending transaction state is kept rather than reset.
		if (!DeviceEnumMapper.isHexString(currencyCode)) {
			onError(Error.INPUT_INVALID, "Invalid HEX string");
			return;
		}

		byte[] bCurrencyCode = HexConverter.hexToBytes(currencyCode);

		// Every type writes amount, cashback, currency code and then one type byte. A null
		// transaction type writes none of these, so only the optional currency character block
		// follows.
		if (transactionType == TransactionType.GOODS) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x04);
		} else if (transactionType == TransactionType.SERVICES) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x08);
		} else if (transactionType == TransactionType.CASHBACK) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x02);
		} else if (transactionType == TransactionType.INQUIRY) {
			// Inquiry sends six zero bytes for each of amount and cashback, in place of the
			// converted twelve-digit values.
			byte[] bZeroAmount = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			byte[] bZeroCashback = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
			dataBytes.write(bZeroAmount, 0, bZeroAmount.length);
			dataBytes.write(bZeroCashback, 0, bZeroCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x06);
		} else if (transactionType == TransactionType.TRANSFER) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x10);
		} else if (transactionType == TransactionType.PAYMENT) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x12);
		} else if (transactionType == TransactionType.REFUND) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x14);
		} else if (transactionType == TransactionType.VOID) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x5a);
		} else if (transactionType == TransactionType.REVERSAL) {
			dataBytes.write(bAmount, 0, bAmount.length);
			dataBytes.write(bCashback, 0, bCashback.length);
			dataBytes.write(bCurrencyCode, 0, bCurrencyCode.length);
			dataBytes.write(0x5b);
		}
		
		// The exponent, the character count and each character's bytes are appended only when both
		// the flag and the array are set.
		if (hasCurrencyCharacters && currencyCharacters != null) {
			dataBytes.write((byte)exponent);
			dataBytes.write((byte)currencyCharacters.length);
			for (int i = 0; i < currencyCharacters.length; i++) {
				byte[] bCurrencyCharacter = CurrencyData.characterBytes.get(currencyCharacters[i]);
				dataBytes.write(bCurrencyCharacter, 0, bCurrencyCharacter.length);
			}
		}

		DeviceCommand command = new DeviceCommand((byte) 0x04, dataBytes.toByteArray());
		sendCommand(command);
		// The amount and transaction state are cleared whatever sendCommand returns.
		amountPending = false;
		resetTransactionState();
	}

	protected void sendFirmwareChunk() {
		final int chunkSize;
		// Blocks are 80 bytes over BLUETOOTH_4 and 240 bytes on every other link.
		if (connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
			chunkSize = 80;
		} else {
			chunkSize = 240;
		}

		final int chunkSizeToUse;
		// The last block takes only what remains. Example with a 500-byte image and 240-byte
		// blocks: blocks 0 and 1 carry 240 bytes each, block 2 carries 20 bytes, and later calls
		// return early because the remainder is not positive.
		if (blockIndex * chunkSize + chunkSize > otaImage.length) {
			chunkSizeToUse = otaImage.length - blockIndex * chunkSize;
		} else {
			chunkSizeToUse = chunkSize;
		}

		if (chunkSizeToUse <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkSizeToUse];
		System.arraycopy(otaImage, blockIndex * chunkSize, chunk, 0, chunk.length);

		commandQueue.reset();
		new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();
				dataBytes.write(commandHeader);
				// The total block count and the block number each go out as a single byte. The
				// number is blockIndex after increment, so the first block is sent as 1.
				dataBytes.write((int) Math.ceil(otaImage.length / (double) chunkSize));
				// blockIndex is advanced on the worker thread, so the next call only reads the new
				// index once this thread has run.
				dataBytes.write(++blockIndex);
				dataBytes.write(chunk, 0, chunkSizeToUse);

				// A false return from sendCommand is reported as DEVICE_BUSY. The no-link case
				// returns true and reports COMM_LINK_UNINITIALIZED instead.
				if (!sendCommand(new DeviceCommand((byte) 0x42, dataBytes.toByteArray()))) {
					onError(BBDeviceController.Error.DEVICE_BUSY, "");
				}
			}
		}).start();
	}

	protected void sendNextDataBlock() {
		final int chunkSize = 240;
		final int chunkSizeToUse;
		if (blockIndex * chunkSize + chunkSize > keyData.length) {
			chunkSizeToUse = keyData.length - blockIndex * chunkSize;
		} else {
			chunkSizeToUse = chunkSize;
		}

		if (chunkSizeToUse <= 0) {
			return;
		}

		final byte[] chunk = new byte[chunkSizeToUse];
		System.arraycopy(keyData, blockIndex * chunkSize, chunk, 0, chunk.length);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// In bbDevice mode the block is not sent and blockIndex is not advanced.
				if (isBbDeviceMode) {
					onError(Error.CMD_NOT_AVAILABLE, "");
					return;
				}

				ByteArrayOutputStream dataBytes = new ByteArrayOutputStream();

				dataBytes.write(commandHeader);
				// This uses the same framing as the firmware blocks, but with a fixed 240-byte
				// size whatever the link.
				dataBytes.write((int) Math.ceil(keyData.length / (double) chunkSize));
				dataBytes.write(++blockIndex);
				dataBytes.write(chunk, 0, chunkSizeToUse);

				commandQueue.reset();

				if (!sendCommand(new DeviceCommand((byte) 0x68, dataBytes.toByteArray()))) {
					onError(Error.DEVICE_BUSY, "");
				}
			}
		}).start();

	}

	protected void onCommandReceived(DeviceCommand msg) {
		if (cardReadPending) {
			return;
		}

		// Pending state on the link is cleared when the message does not match the last queued
		// command or its second byte is zero. The queue receives the message either way.
		if (commandQueue.getLastCommand() != msg.getFirstByte() || msg.getSecondByte() == (byte)0x00) {
			if (connectionMode == ConnectionModeInternal.AUDIO) {
				audioLink.clearPending();
			} else if (connectionMode == ConnectionModeInternal.BLUETOOTH_2 || connectionMode == ConnectionModeInternal.BLUETOOTH_4) {
				bluetoothHelper.clearPending();
			}
		}
		commandQueue.handleMessage(msg);
	}

	/**
	 * Bytes are compared as unsigned values, so 0x80 ranks above 0x7f. A null expected array gives
	 * -1. Only expected.length bytes are compared, so actual must be at least that long, and equal
	 * prefixes give 0.
	 */
	protected static int compareBytes(final byte[] expected, final byte[] actual) {
		if (expected == null) {
			return -1;
		}
		int result;
		for (int i=0; i<expected.length; i++) {
			result = ((int)expected[i] & 0x000000ff) > ((int)actual[i] & 0x000000ff) ? 1 : ((int)expected[i] & 0x000000ff) < ((int)actual[i] & 0x000000ff) ? -1 : 0;
			if (result == 1) {
				return 1;
			} else if (result == -1) {
				return -1;
			}
		}
		return 0;
	}

	protected void onReady() {
	}

	protected void onBTReturnScanResults2(final List<BluetoothDevice> foundDevices) {
		Logger.log("[BBDeviceController] [onBTReturnScanResults] (2) foundDevices : " + DeviceEnumMapper.describe(foundDevices));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTReturnScanResults(foundDevices);
			}
		});
	}

	protected void onBTClassicConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (2) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected void onBTClassicDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (2)");
		if (logEnabled) {
			// The OTA notice is posted before the listener callback, so it runs first on the main
			// thread. Any Throwable it raises is swallowed so the disconnect callback still runs.
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Bluetooth disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}
		// The mode is cleared and the transaction and session are reset before the listener hears
		// of the disconnect.
		isBbDeviceMode = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	protected void onBTScanStopped2() {
		Logger.log("[BBDeviceController] [onBTScanStopped] (2)");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTScanStopped();
			}
		});
	}

	protected void onBTScanTimeout2() {
		Logger.log("[BBDeviceController] [onBTScanTimeout] (2)");
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onBTScanTimeout();
			}
		});
	}

	protected void onBTLeConnected(final BluetoothDevice bluetoothDevice) {
		Logger.log("[BBDeviceController] [onBTConnected] (4) bluetoothDevice : " + bluetoothDevice);
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTConnected(bluetoothDevice);
			}
		});
	}

	protected void onBTLeDisconnected() {
		Logger.log("[BBDeviceController] [onBTDisconnected] (4)");
		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "BLE disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}
		isBbDeviceMode = false;
		setConnectionMode(ConnectionModeInternal.NONE);
		resetTransactionState();
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onBTDisconnected();
			}
		});
	}

	/**
	 * The posted task does nothing. It only runs after the tasks already queued on the main
	 * thread.
	 */
	protected void postEmptyCallback() {
		handler.post(new Runnable() {
			public void run() {
			}
		});
	}

	protected void onSerialConnected() {
		Logger.log("[BBDeviceController] [onSerialConnected]");
		resetSession2();
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				listener.onSerialConnected();
			}
		});
	}

	protected void onSerialDisconnected() {
		Logger.log("[BBDeviceController] [onSerialDisconnected]");
		// Unlike the Bluetooth handlers, this one does not reset the connection mode or the
		// transaction state.
		isBbDeviceMode = false;
		resetSession2();
		responseTracker.reset();

		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Serial disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onSerialDisconnected();
			}
		});
	}

	protected void onUsbConnected() {
		Logger.log("[BBDeviceController] [onUsbConnected]");
		setConnectionState(ConnectionState.CONNECTED);
		resetSession2();
		responseTracker.reset();

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbConnected();
			}
		});
	}

	protected void onUsbDisconnected() {
		Logger.log("[BBDeviceController] [onUsbDisconnected]");
		isBbDeviceMode = false;
		setConnectionState(ConnectionState.IDLE);
		resetSession2();
		responseTracker.reset();

		if (logEnabled) {
			handler.post(new Runnable() {
				public void run() {
					try {
						BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "USB disconnected");
					} catch (Throwable t) {
					}
				}
			});
		}

		handler.post(new Runnable() {
			public void run() {
				listener.onUsbDisconnected();
			}
		});
	}

	protected void notifyCheckCardResult(CheckCardResult cardStatus) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus);
		// The tracker is reset here and again inside onReturnCheckCardResult.
		responseTracker.reset();
		onReturnCheckCardResult(cardStatus, null);
	}

	protected void onReturnCheckCardResult(final CheckCardResult cardStatus, final Hashtable<String, String> decodeData) {
		Logger.log("[BBDeviceController] [onReturnCheckCardResult] cardStatus : " + cardStatus + ", decodeData : " + decodeData);
		responseTracker.reset();
		handler.post(new Runnable() {
			public void run() {
				// short delay before reporting an inserted or swiped card
				if (cardStatus == CheckCardResult.INSERTED_CARD) {
					// This sleep runs inside the posted task and so blocks the main thread for 100
					// ms.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				} else if (cardStatus == CheckCardResult.MSR) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}

				listener.onReturnCheckCardResult(cardStatus, decodeData);
			}
		});
	}
}
