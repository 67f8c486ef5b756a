/*
 * Each nativeCreate opens a new reader on the file under the next handle, counting from 1, so 0 is
 * left as the failure value. The port stays in the static map until nativeDelete, and the stopped
 * flag is checked only between frames.
 */
package com.zenridex.thermometry;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the sensor's native driver, libthermo32a, which is a device's and is not here.
 * A Robolectric shadow of ThermometerDevice: it implements the six native methods and nothing
 * more. The "serial port" is a text file at the device path: each frame is 32 lines of 32
 * numbers in degrees Celsius, row 0 first; blank lines are ignored.
 */
@Implements(ThermometerDevice.class)
public class ShadowThermometerDevice {

    static class Port {
        final BufferedReader reader;
        volatile boolean stopped;

        Port(BufferedReader reader) {
            this.reader = reader;
        }
    }

    private static final Map<Long, Port> ports = new ConcurrentHashMap<>();
    private static final AtomicLong lastHandle = new AtomicLong();

    @Implementation
    protected static boolean nativeIsAvailable(String device, int baudRate) {
        return new File(device).canRead();
    }

    @Implementation
    protected static long nativeCreate(String device, int baudRate) {
        try {
            long handle = lastHandle.incrementAndGet();
            ports.put(handle, new Port(new BufferedReader(new FileReader(device))));
            return handle;
        } catch (IOException e) {
            return 0;
        }
    }

    @Implementation
    protected static void nativeGetTemperatures(long handle, Thermometer.TemperaturesListener listener) {
        Port port = ports.get(handle);
        if (port == null) return;
        try {
            float[][] frame;
            while (!port.stopped && (frame = readFrame(port.reader)) != null) {
                listener.onTemperatures(frame);
            }
        } catch (IOException e) {
            // the port is gone: the stream ends
        }
    }

    // Reads the next 32 non-blank lines of 32 numbers; null when the file ends first.
    private static float[][] readFrame(BufferedReader reader) throws IOException {
        float[][] frame = new float[32][32];
        int row = 0;
        String line;
        while (row < 32 && (line = reader.readLine()) != null) {
            if (line.isBlank()) continue;
            String[] values = line.trim().split("\\s+");
            for (int column = 0; column < 32; column++) {
                frame[row][column] = Float.parseFloat(values[column]);
            }
            row++;
        }
        return row == 32 ? frame : null;
    }

    @Implementation
    protected static void nativeEnableDebugLog(boolean enable) {
        // the stand-in keeps no log of its own
    }

    @Implementation
    protected static void nativeDelete(long handle) {
        Port port = ports.remove(handle);
        if (port == null) return;
        try {
            port.reader.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    @Implementation
    protected static void nativeStop(long handle) {
        Port port = ports.get(handle);
        // The driver frees a port at nativeDelete: stopping it afterwards would touch freed memory.
        if (port == null) throw new IllegalStateException("nativeStop on deleted handle " + handle);
        port.stopped = true;
    }
}
