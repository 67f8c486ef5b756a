/*
 * Mutable holder that an algorithm overwrites on each call, so one instance can serve a whole
 * stream. set writes type and temperature together, and setLatestFrame keeps the array it is given
 * rather than a copy.
 */
package com.zenridex.thermometry;

public class ThermoMeasureResult {

    private int type;
    private float temperature;
    private float[][] latestFrame;

    public void set(int type, float temperature) {
        this.type = type;
        this.temperature = temperature;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public float getTemperature() {
        return temperature;
    }

    public float[][] getLatestFrame() {
        return latestFrame;
    }

    public void setLatestFrame(float[][] latestFrame) {
        this.latestFrame = latestFrame;
    }
}
