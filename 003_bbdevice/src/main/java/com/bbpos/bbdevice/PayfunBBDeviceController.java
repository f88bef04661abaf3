/*
 * Keeps a single PayfunBBDeviceController and registers it as BBDeviceController.instance, so
 * base-class code reaches the same object. getInstance creates it once, needing a non-null context
 * only then, and on later calls only replaces the shared listener. releasePayfunBBDeviceController
 * tears down the base controller and clears the reference, so the next getInstance builds a fresh
 * one. The three overridden operations log their name and delegate to BBDeviceController.
 */
package com.bbpos.bbdevice;

import android.content.Context;

import java.util.Hashtable;

public class PayfunBBDeviceController extends BBDeviceController {
    private static PayfunBBDeviceController instance;

    private PayfunBBDeviceController(Context context, PayfunBBDeviceControllerListener listener) {
        super(context, listener);
    }

    public static PayfunBBDeviceController getInstance(Context context, PayfunBBDeviceControllerListener listener) {
        // The listener is checked before the context, so a null listener fails even when an
        // instance already exists.
        if(listener == null) {
            throw new IllegalArgumentException("PayfunBBDeviceControllerListener cannot be null");
        } else {
            if(instance == null) {
                if(context == null) {
                    throw new IllegalArgumentException("Context cannot be null");
                }

                instance = new PayfunBBDeviceController(context, listener);
            } else {
                BBDeviceController.listener = listener;
            }

            // Runs on both paths so the base-class static points at this subclass instance.
            BBDeviceController.instance = instance;
            return instance;
        }
    }

    public void releasePayfunBBDeviceController() {
        Logger.log("[PayfunBBDeviceController] [releasePayfunBBDeviceController]");
        releaseBBDeviceController();
        instance = null;
    }

    @Override
    public void integrityCheck() {
        Logger.log("[PayfunBBDeviceController] [integrityCheck]");
        super.integrityCheck();
    }

    @Override
    public void injectMasterKey(Hashtable<String, String> data) {
        Logger.log("[PayfunBBDeviceController] [injectMasterKey]");
        super.injectMasterKey(data);
    }

    @Override
    public void keyExchange(Hashtable<String, String> data) {
        Logger.log("[PayfunBBDeviceController] [keyExchange]");
        super.keyExchange(data);
    }

    /**
     * Results of the integrity check, master key injection and key exchange come back through
     * these callbacks.
     */
    public interface PayfunBBDeviceControllerListener extends ExtendedController.ExtendedListener {
        void onReturnIntegrityCheckResult(boolean isSuccess);

        void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable<String, String> data);

        void onReturnKeyExchangeResult(boolean isSuccess, Hashtable<String, String> data);
    }
}
