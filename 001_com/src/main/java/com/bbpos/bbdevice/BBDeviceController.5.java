package com.bbpos.bbdevice;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;
import java.util.ArrayList;
import java.util.Hashtable;

public class BBDeviceController {
    /**
     * Shared by all instances and bound to the main looper so every listener callback is delivered
     * on the UI thread.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    private CommandState responseTracker = null;

    /**
     * Static, so one listener receives the callbacks of every controller instance; it must be set
     * before any device event arrives, since the callbacks call it without a null check.
     */
    protected static BBDeviceControllerListener listener;
    /**
     * A non-null value means transaction data can be sent as soon as the device asks for an
     * amount.
     */
    private static TransactionType pendingTransactionType = null;

    protected enum ConnectionState { IDLE, CONNECTING, DISCONNECTING, CONNECTED }
    protected enum ConnectionModeInternal {
        NONE,
        AUDIO,
        BLUETOOTH_2,
        BLUETOOTH_4,
        SERIAL,
        USB
    }


    public enum PinEntrySource {
        /**
         * Card PIN entry happens on the phone.
         */
        PHONE,
        /**
         * Card PIN entry happens on the keypad.
         */
        KEYPAD
    }
    public enum AudioAutoConfigError {
        /**
         * Audio auto config is not supported by phone.
         */
        PHONE_NOT_SUPPORTED,
        /**
         * Audio auto config is interrupted.
         */
        INTERRUPTED
    }
    public enum SessionError {
        FIRMWARE_NOT_SUPPORTED,
        INVALID_SESSION,
        INVALID_VENDOR_TOKEN,
        SESSION_NOT_INITIALIZED
    }

    public enum CheckCardMode {
        /**
         * Swipe or insert mode. **/
        SWIPE_OR_INSERT,
        /**
         * Swipe mode.
         */
        SWIPE,
        /**
         * Insert mode.
         */
        INSERT,
        /**
         * Tap mode.
         *
         */
        TAP,
        /**
         * Swipe or tap mode.
         */
        SWIPE_OR_TAP,
        /**
         * Insert or tap mode.
         */
        INSERT_OR_TAP,
        /**
         * Swipe, Insert or Tap mode.
         */
        SWIPE_OR_INSERT_OR_TAP,
        /**
         * Manual PAN entry mode.
         */
        MANUAL_PAN_ENTRY,
        /**
         * Scan QR code mode.
         */
        QR_CODE;
    }
    public enum BatteryStatus {
        /**
         * low battery
         */
        LOW,
        /**
         * critically low battery
         */
        CRITICALLY_LOW;
    }
    public enum ContactlessStatus {
        /** contactless reader not ready */
        NOT_READY,
        /** contactless reader is idle */
        IDLE,
        /** ready to read a card */
        READY_TO_READ,
        /** transaction processing */
        PROCESSING,
        /** contactless card read successfully  */
        CARD_READ_SUCCESS,
        /** processing error, or card is not removed  */
        PROCESSING_ERROR_OR_CARD_NOT_REMOVED,
        ;
    }
    public enum AccountSelectionResult {
        /**
         * Account selection succeeded.
         */
        SUCCESS,
        /**
         * Account selection cancelled.
         */
        CANCEL,
        /**
         * Account selection timed out.
         */
        TIMEOUT,
        /**
         * Invalid selection.
         */
        INVALID_SELECTION
    }
    public enum ContactlessStatusTone {
        SUCCESS,
        ALERT,
    }
    private static int appCount = -1;
    private static boolean amountPending = false;
    protected static boolean logEnabled = false;
    


    protected void onReturnAccountSelectionResult(final AccountSelectionResult accountSelectionResult, final int selectedAccountType) {
        Logger.log("[BBDeviceController] [onReturnAccountSelectionResult] AccountSelectionResult : " + accountSelectionResult + ", selectedAccountType : " + selectedAccountType);
        // Every device callback that ends the current command clears responseTracker before
        // telling the listener, so a new command can be sent from inside the listener callback.
        responseTracker.reset();
        // Listener callbacks are posted to the main looper, so they always run on the UI thread
        // and after this method has returned, never on the thread that read the device reply.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnAccountSelectionResult(accountSelectionResult, selectedAccountType);
            }
        });
    }

    protected void onReturnEnableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnEnableInputAmountResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnEnableInputAmountResult(isSuccess);
            }
        });
    }
    
    protected void onReturnDisableInputAmountResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInputAmountResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReturnDisableInputAmountResult(isSuccess);
            }
        });
    }

    protected void onPrintDataCancelled() {
        Logger.log("[BBDeviceController] [onPrintDataCancelled]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataCancelled();
            }
        });
    }

    protected void onPrintDataEnd() {
        Logger.log("[BBDeviceController] [onPrintDataEnd]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPrintDataEnd();
            }
        });
    }

    protected void onReturnKeyExchangeResult(final boolean isSuccess, final Hashtable<String, String> data) {
        Logger.log("[BBDeviceController] [onReturnKeyExchangeResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Key exchange results reach only listeners that implement
                // ExtendedController.ExtendedListener; any other listener gets nothing, though the
                // tracker is still reset.
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).notifyResultMap(isSuccess, data);
                }
            }
        });
    }

    /**
     * Requests handled only by resetting the tracker are consumed here and never reach the
     * listener.
     */
    protected void onRequestPanConfirm() {
        Logger.log("[BBDeviceController] [onRequestPanConfirm]");
        responseTracker.reset();
    }


    protected void onReturnPanConfirmResult(boolean isConfirmed) {
        Logger.log("[BBDeviceController] [onReturnPanConfirmResult]");
        responseTracker.reset();
    }

    protected void onReturnInjectMasterKeyResult(final boolean isSuccess, final Hashtable<String ,String> data) {
        Logger.log("[BBDeviceController] [onReturnInjectMasterKeyResult] isSuccess : " + isSuccess + ", data : " + data);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).notifyResultData(isSuccess, data);
                }
            }
        });
    }

    protected void onReturnIntegrityCheckResult(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnIntegrityCheckResult] isSuccess : " + isSuccess);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener instanceof ExtendedController.ExtendedListener) {
                    ((ExtendedController.ExtendedListener) listener).notifyFlag(isSuccess);
                }
            }
        });
    }

    protected void onReturnDisableInjectMasterKey(final boolean isSuccess) {
        Logger.log("[BBDeviceController] [onReturnDisableInjectMasterKey] isSuccess : " + isSuccess);
        responseTracker.reset();
        // The posted runnable is empty, so the listener is not told about this result.
        handler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    protected void onRequestSetAmount() {
        Logger.log("[BBDeviceController] [onRequestSetAmount]");
        responseTracker.reset();
        // If a transaction type is already pending, the amount is supplied straight from it and
        // the listener is not asked; otherwise amountPending records that the device is waiting
        // for an amount.
        if (pendingTransactionType != null) {
            sendTransactionData();
        } else {
            amountPending = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRequestSetAmount();
                }
            });
        }
    }

    protected void onRequestSelectApplication(final ArrayList<String> appList) {
        Logger.log("[BBDeviceController] [onRequestSelectApplication] appList : " + appList);
        responseTracker.reset();

        // appCount keeps the size of the last application list so a later selection index can be
        // checked against it; it stays -1 until the device first asks for a selection.
        appCount = appList.size();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestSelectApplication(appList);
            }
        });
    }

    protected void onRequestPinEntry(final PinEntrySource pinEntrySource) {
        Logger.log("[BBDeviceController] [onRequestPinEntry] pinEntrySource : " + pinEntrySource);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPinEntry(pinEntrySource);
            }
        });
    }

    /**
     * Connectivity is answered on the main thread with true without asking the listener, so the
     * device always reads the server as reachable.
     */
    protected void onRequestCheckServerConnectivity() {
        Logger.log("[sendServerConnectivity]" + " [onRequestCheckServerConnectivity]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                sendServerConnectivity(true);
            }
        });
    }

    protected void onRequestOnlineProcess(final String tlv) {
        Logger.log("[BBDeviceController] [onRequestOnlineProcess] tlv : " + tlv);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestOnlineProcess(tlv);
            }
        });
    }

    protected void onRequestTerminalTime() {
        Logger.log("[BBDeviceController] [onRequestTerminalTime]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestTerminalTime();
            }
        });
    }

    protected void onRequestDisplayText(final DisplayText displayText) {
        Logger.log("[BBDeviceController] [onRequestDisplayText] displayText : " + displayText);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayText(displayText);
            }
        });
    }

    protected void onRequestDisplayAsterisk(final int numofAsterisk) {
        Logger.log("[BBDeviceController] [onRequestDisplayAsterisk] numofAsterisk : " + numofAsterisk);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayAsterisk(numofAsterisk);
            }
        });
    }
    
    protected void onRequestDisplayLEDIndicator(final ContactlessStatus status) {
        Logger.log("[BBDeviceController] [onRequestDisplayLEDIndicator] status : " + status);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDisplayLEDIndicator(status);
            }
        });
    }
    
    
    protected void onRequestProduceAudioTone(final ContactlessStatusTone tone) {
        Logger.log("[BBDeviceController] [onRequestProduceAudioTone] tone : " + tone);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestProduceAudioTone(tone);
            }
        });
    }
    
    protected void onRequestClearDisplay() {
        Logger.log("[BBDeviceController] [onRequestClearDisplay]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestClearDisplay();
            }
        });
    }


    protected void onRequestReferProcess(String pan) {
        Logger.log("[BBDeviceController] [onRequestReferProcess] pan : " + pan);
        responseTracker.reset();
    }

    protected void onRequestAdviceProcess(String resultTable) {
        Logger.log("[BBDeviceController] [onRequestAdviceProcess] resultTable : " + resultTable);
        responseTracker.reset();
    }

    protected void onRequestFinalConfirm() {
        Logger.log("[BBDeviceController] [onRequestFinalConfirm]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestFinalConfirm();
            }
        });
    }

    protected void onRequestVerifyID(String reserved) {
        Logger.log("[BBDeviceController] [onRequestVerifyID] tlv : " + reserved);
        responseTracker.reset();
    }

    protected void onWaitingForCard(final CheckCardMode checkCardMode) {
        Logger.log("[BBDeviceController] [onWaitingForCard] checkCardMode : " + checkCardMode);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingForCard(checkCardMode);
            }
        });
    }

    protected void onWaitingReprintOrPrintNext() {
        Logger.log("[BBDeviceController] [onWaitingReprintOrPrintNext]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onWaitingReprintOrPrintNext();
            }
        });
    }

    protected void onRequestPrintData(final int index, final boolean isReprint) {
        Logger.log("[BBDeviceController] [onRequestPrintData] index : " + index + ", isReprint : " + isReprint);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestPrintData(index, isReprint);
            }
        });
    }


    /**
     * Battery warnings do not reset responseTracker, so they can arrive while a command is still
     * waiting for its reply without ending it.
     */
    protected void onBatteryLow(final BatteryStatus batteryStatus) {
        Logger.log("[BBDeviceController] [onBatteryLow] batteryStatus : " + batteryStatus);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onBatteryLow(batteryStatus);
            }
        });
    }

    /**
     * This event is only logged and never passed to the listener.
     */
    protected void onBTv2DeviceNotFound() {
        Logger.log("[BBDeviceController] [onBTv2DeviceNotFound]");
    }

    /**
     * No reset here either: a missing audio device is reported without ending the pending command.
     */
    protected void onNoAudioDeviceDetected() {
        Logger.log("[BBDeviceController] [onNoAudioDeviceDetected]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAudioDeviceDetected();
            }
        });
    }

    protected void onDeviceHere(final boolean isHere) {
        Logger.log("[BBDeviceController] [onDeviceHere] isHere : " + isHere);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceHere(isHere);
            }
        });
    }

    protected void onAudioDevicePlugged() {
        Logger.log("[BBDeviceController] [onAudioDevicePlugged]");
        // The tracker is only reset when audio is the active connection mode, because plugging or
        // unplugging the jack does not affect a Bluetooth, serial or USB command.
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            responseTracker.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDevicePlugged();
            }
        });
    }

    protected void onAudioDeviceUnplugged() {
        Logger.log("[BBDeviceController] [onAudioDeviceUnplugged]");
        if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
            responseTracker.reset();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioDeviceUnplugged();
            }
        });
    }


    protected void onSessionInitialized() {
        Logger.log("[BBDeviceController] [onSessionInitialized]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionInitialized();
            }
        });
    }

    protected void onSessionError(final SessionError sessionError, final String errorMessage) {
        Logger.log("[BBDeviceController] [onSessionError] sessionError : " + sessionError + ", errorMessage : " + errorMessage);
        responseTracker.reset();
        // With logging enabled, each known session error is also sent to the OTA controller on the
        // main thread; any Throwable from that call is swallowed so the listener's onSessionError
        // below still runs.
        if (logEnabled) {
            if (sessionError == SessionError.SESSION_NOT_INITIALIZED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // getInstance is called with null arguments here, which relies on the
                            // OTA controller instance having been set up before.
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Session not initialized");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.FIRMWARE_NOT_SUPPORTED) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Fimware not supported");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_SESSION) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid session");
                        } catch (Throwable t) {
                        }
                    }
                });
            } else if (sessionError == SessionError.INVALID_VENDOR_TOKEN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Invalid Vendor Token");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSessionError(sessionError, errorMessage);
            }
        });
    }

    protected void onError(Error errorState, String errorMessage) {
        handleError(errorState, errorMessage, false);
    }

    /**
     * Errors coming from a slave device leave responseTracker alone so the command pending on the
     * main device stays open; all other errors end it.
     */
    protected void handleError(Error errorState, String errorMessage, boolean fromSlaveDevice) {
        Logger.log("[BBDeviceController] [onError] errorState : " + errorState + ", errorMessage : " + errorMessage);
        if (fromSlaveDevice == false) {
            responseTracker.reset();
        }
        // These checks are separate ifs, but at most one can match since errorState is a single
        // value; each match posts its text to the OTA controller and ignores any failure there.
        if (logEnabled) {
            if (errorState == Error.COMM_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Communication error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CRC_ERROR) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "CRC error");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.DEVICE_BUSY) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.INPUT_INVALID) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Input invalid");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.UNKNOWN) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Unknown");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.CMD_NOT_AVAILABLE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device cannot support OTA");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
            if (errorState == Error.TIMEOUT) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device timeout");
                        } catch (Throwable t) {
                        }
                    }
                });
            }
        }

        // These errors mean the chosen link never started or cannot be used, so state and mode go
        // back to IDLE and NONE, letting a new connection attempt begin from a clean state.
        if (errorState == Error.USB_DEVICE_NOT_FOUND ||
                errorState == Error.USB_DEVICE_PERMISSION_DENIED ||
                errorState == Error.USB_NOT_SUPPORTED ||
                errorState == Error.BLUETOOTH_PERMISSION_DENIED ||
                errorState == Error.BTV4_NOT_SUPPORTED ||
                errorState == Error.FAIL_TO_START_AUDIO ||
                errorState == Error.FAIL_TO_START_BT ||
                errorState == Error.FAIL_TO_START_SERIAL) {
            setConnectionState(ConnectionState.IDLE);
            setConnectionMode(ConnectionModeInternal.NONE);
        }

        // The error values are copied to final locals so the anonymous Runnable can capture them.
        final Error finalErrorState = errorState;
        final String finalErrorMessage = errorMessage;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(finalErrorState, finalErrorMessage);
            }
        });
    }

    /**
     * Progress updates do not reset the tracker because auto config is still running; only the
     * completed and error callbacks end it.
     */
    protected void onAudioAutoConfigProgressUpdate(final double percentage) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigProgressUpdate] percentage : " + percentage);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigProgressUpdate(percentage);
            }
        });

    }

    protected void onAudioAutoConfigCompleted(final boolean isDefaultSettings, final String autoConfigSettings) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigCompleted] isDefaultSettings : " + isDefaultSettings + ", autoConfigSettings : " + autoConfigSettings);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigCompleted(isDefaultSettings, autoConfigSettings);
            }
        });
    }

    protected void onAudioAutoConfigError(final AudioAutoConfigError autoConfigError) {
        Logger.log("[BBDeviceController] [onAudioAutoConfigError] autoConfigError : " + autoConfigError);
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAudioAutoConfigError(autoConfigError);
            }
        });
    }


    protected void onBatchDataDetected() {
        Logger.log("[BBDeviceController] [onBatchDataDetected]");
        responseTracker.reset();
    }

    protected void onOnlineProcessDataDetected() {
        Logger.log("[BBDeviceController] [onOnlineProcessDataDetected]");
        responseTracker.reset();
    }

    protected void onPowerDown() {
        Logger.log("[BBDeviceController] [onPowerDown]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerDown();
            }
        });
    }

    /**
     * A power button press is only a notification, so the pending command stays open.
     */
    protected void onPowerButtonPressed() {
        Logger.log("[BBDeviceController] [onPowerButtonPressed]");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPowerButtonPressed();
            }
        });
    }

    protected void onDeviceReset() {
        Logger.log("[BBDeviceController] [onDeviceReset]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeviceReset();
            }
        });
    }

    protected void onEnterStandbyMode() {
        Logger.log("[BBDeviceController] [onEnterStandbyMode]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEnterStandbyMode();
            }
        });
    }

    /**
     * The device asked to disconnect, so the transport for the current mode is shut down on the
     * main thread; both Bluetooth versions use the same disconnect, and NONE does nothing.
     */
    protected void onRequestDisconnect() {
        Logger.log("[BBDeviceController] [onRequestDisconnect]");
        responseTracker.reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The mode is read when the runnable runs rather than when the request came in, so
                // a mode change in between decides which transport gets stopped.
                if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_2) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.BLUETOOTH_4) {
                    disconnectBT();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.AUDIO) {
                    stopAudio();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.SERIAL) {
                    stopSerial();
                } else if (getConnectionModeInternal() == ConnectionModeInternal.USB) {
                    stopUsb();
                }
            }
        });
    }
}
