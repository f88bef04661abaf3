/*
 * Declares native device-control calls, which are bound to whichever shared library the static
 * block manages to load when the class first initializes.
 */
package com.bbpos.bbdevice001;

public class ioctrl {
    static {
        try {
            System.loadLibrary("SmartPOS");
        }catch (UnsatisfiedLinkError e){
            // Runs only if "SmartPOS" cannot be linked; a failure here goes uncaught, so class
            // initialization fails.
            System.loadLibrary("pos");
        }
    }

    /*******************************************
     * device control function
     *******************************************/
    public native int MTgpioWrite(int pin, int val);
    public native int SysfsWrite(String path, int val);
    public native String SysfsRead(String path);
    public native int IsSTM8Valid();
    public native int IsAW9523Valid();


    public native int P1000PowerOnOff(int state);
    public native int P1000BootOnOff(int state);
}
