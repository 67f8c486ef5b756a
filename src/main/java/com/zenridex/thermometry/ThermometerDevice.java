/*
 * Reads temperatures from a serial-attached thermometer through JNI calls into the thermo32a
 * library. The constructor picks the baud rate and device path from system properties and falls
 * back to a device node chosen by model. getTemperatures creates a native handle, runs the native
 * read with the listener, and deletes the handle afterwards. Meanwhile stop() can ask the native
 * side to end that read. The volatile handle field is shared under the object lock, so a second
 * concurrent getTemperatures throws.
 */
package com.zenridex.thermometry;

import app.thermal.ThermoUtil;

import android.os.Build;
import android.util.Log;

public class ThermometerDevice implements Thermometer {

    public String device;
    public int baudRate;
    public volatile long handle = 0;

    public interface Action {
        void run();
    }

    static {
        System.loadLibrary("thermo32a");
    }

    public static native long nativeCreate(String device, int baudRate);
    public static native boolean nativeIsAvailable(String device, int baudRate);
    public static native void nativeGetTemperatures(long handle, TemperaturesListener listener);
    public static native void nativeEnableDebugLog(boolean enable);
    public static native void nativeDelete(long handle);
    public static native void nativeStop(long handle);

    public ThermometerDevice() {
        ThermoUtil.refreshDebugFlag();
        nativeEnableDebugLog(ThermoUtil.debugEnabled);
        // An empty device property means unset, which selects the model-based default below.
        baudRate = ThermoUtil.getSystemProperty("persist.thermometry.baud_rate", 921600);
        device = ThermoUtil.getSystemProperty("persist.thermometry.device", "");

        if (device.isEmpty()) {
            if(Build.MODEL.equals("TPS467")){
                device = "/dev/ttyS3";
            }else{
                device = "/dev/ttyUSB7";
            }
        }
        // An unwritable device is only logged, so construction still completes.
        if (!ThermoUtil.ensureWritable(device))ThermoUtil.logError("device can not read write");
    }

    private void ensureNotRunning() {
        if (handle != 0) {
            throw new IllegalStateException("Thermometer already running, please stop first.");
        }
    }

    // Opens a native handle, runs the action with it and always releases the handle afterwards.
    private void runWithNativeHandle(Action action) {
        long localHandle = 0;
        try {
            synchronized (this) {
                ensureNotRunning();
                // The handle is copied into localHandle for the finally block; if nativeCreate
                // throws, it stays 0 and nothing is deleted.
                localHandle = handle = nativeCreate(device, baudRate);
            }
            action.run();
        } finally {
            if (localHandle != 0) {
                synchronized (this) {
                    // The handle is cleared under the lock before deletion, so stop() never passes
                    // a handle that is being freed.
                    handle = 0;
                }
                nativeDelete(localHandle);
            }
            if (ThermoUtil.debugEnabled) {
                Log.d("gfm", "Thermometer nativeDelete");
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return nativeIsAvailable(device,baudRate);
    }

    @Override
    public void getTemperatures(final TemperaturesListener listener) {
        // The lambda reads the handle field when it runs, which is after the field has been set.
        runWithNativeHandle(() -> nativeGetTemperatures(handle, listener));
    }

    @Override
    public synchronized void stop() {
        if (handle != 0) {
            nativeStop(handle);
        }
    }
}
