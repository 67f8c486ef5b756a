/*
 * Sensor contract: isAvailable probes the port, getTemperatures hands frames to the listener, and
 * stop ends a running stream.
 */
package com.zenridex.thermometry;

public interface Thermometer {

    boolean isAvailable();

    void getTemperatures(TemperaturesListener listener);

    void stop();

    interface TemperaturesListener {
        // Called by the sensor's driver with each 32x32 frame, [row][column], in degrees Celsius.
        void onTemperatures(float[][] temperatures);
    }
}
