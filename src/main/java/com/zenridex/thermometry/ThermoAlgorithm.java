/*
 * Turns one 32x32 frame, optionally limited to a forehead rectangle, into a reading written into a
 * result the caller owns; Factory builds implementations.
 */
package com.zenridex.thermometry;

import android.graphics.Rect;

public interface ThermoAlgorithm {

    void measureTemperature(float[][] temperatures, Rect foreheadRect, ThermoMeasureResult result);

    void measureTemperature(float[][] temperatures, ThermoMeasureResult result);

    interface Factory {
        ThermoAlgorithm createThermoAlgorithm();
    }
}
