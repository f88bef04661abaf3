/*
 * Runs a 10-second timeout on the controller's shared handler: schedule arms it, cancel disarms
 * it, and runNow fires it early. When it fires while the command state is still waiting, it rearms
 * itself. Otherwise it sends the first queued device response with the direct-send mode set. All
 * entry points share one lock, and the isRunning flag makes each schedule fire at most once.
 */
package com.bbpos.bbdevice;

class CommandTimeoutTask implements Runnable {

    BBDeviceController ref;
    boolean isRunning;
    final Object lock = new Object();

    CommandTimeoutTask(BBDeviceController ref) {
        this.ref = ref;
        this.isRunning = false;
    }

    boolean schedule() {
        synchronized (this.lock) {
            this.isRunning = true;
            return BBDeviceController.handler.postDelayed(this, 10000);
        }
    }

    void cancel() {
        synchronized (this.lock) {
            BBDeviceController.handler.removeCallbacks(this);
            this.isRunning = false;
        }
    }

    /**
     * Fires a pending timeout at once on the calling thread and does nothing if none is armed;
     * Java monitors are reentrant, so calling run while holding the lock does not block.
     */
    void runNow() {
        synchronized (this.lock) {
            if (this.isRunning) {
                BBDeviceController.handler.removeCallbacks(this);
                this.run();
            }
        }
    }

    @Override
    public void run() {
        synchronized (this.lock) {
            boolean shouldRun = this.isRunning;
            this.isRunning = false;
            if (!shouldRun) {
                return;
            }
            // Reschedule while still waiting, otherwise send the pending command directly
            if (this.ref.commandState.isWaiting()) {
                this.schedule();
            } else {
                String command = this.ref.deviceState.pollResponse();
                if (command != null) {
                    this.ref.commandState.setMode(SpocCommandType.Mode.SEND_COMMAND_SPOC_DIRECTLY);
                    BBDeviceController.commandSender.send(command);
                }
            }
        }
    }
}
