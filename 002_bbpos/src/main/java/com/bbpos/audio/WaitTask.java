package com.bbpos.audio;

class WaitTask implements Runnable {

    final EmvSwipeController emvSwipeController;

    WaitTask(EmvSwipeController emvSwipeController) {
        this.emvSwipeController = emvSwipeController;
    }

    /**
     * Unlike the other tasks, initializeDevice is not called first. Payload is audioMode, 0x00,
     * 0xfa. Presence is reported only after the lock is notified: a null responseBuffer means
     * absent. The lock is held from the send on, so a reply that comes at once is notified only
     * after the wait has begun; a reply to an earlier check is dropped first.
     */
    public void run() {
        EmvSwipeController.sessionManager.prepare();
        byte[] data = new byte[3];
        data[0] = DeviceQuirks.audioMode;
        data[1] = 0x00;
        data[2] = (byte) 0xfa;
        Command command = new Command((byte) 0x50, data);
        synchronized (EmvSwipeController.lock) {
            EmvSwipeController.responseBuffer = null;
            if (!emvSwipeController.sendCommand(command)) {
                emvSwipeController.reportError(EmvSwipeController.ErrorCode.DEVICE_BUSY, "");
            } else {
                DeviceQuirks.callbackHandler.start();
                // block until the response handler notifies the lock
                try {
                    // An interrupt ends the wait early and is swallowed, so presence is judged on
                    // whatever responseBuffer holds then.
                    EmvSwipeController.lock.wait();
                } catch (InterruptedException ex) {
                }
                if (EmvSwipeController.responseBuffer == null) {
                    emvSwipeController.reportDeviceHere(false);
                } else {
                    emvSwipeController.reportDeviceHere(true);
                }
            }
        }
    }
}
