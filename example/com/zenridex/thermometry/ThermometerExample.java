/*
 * Runs as a Robolectric test so that the shadowed driver serves the frames. The JVM property is
 * copied into Android's system properties before the device is built. One device, one algorithm
 * and one result object serve every frame, and the listener ends the blocking stream itself.
 */
package com.zenridex.thermometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Does the host's part: streams the frames of the port named by -Dpersist.thermometry.device
 * through the algorithm and prints each result, until a stable (type 1) reading arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermometerExample {

    @Test
    public void run() {
        String port = System.getProperty("persist.thermometry.device");
        // Without -D the device keeps the port that its constructor picks from the model.
        if (port != null) ShadowSystemProperties.override("persist.thermometry.device", port);
        final ThermometerDevice thermometer = new ThermometerDevice();
        System.out.println("device: " + thermometer.device + ", available: " + thermometer.isAvailable());
        final ThermoAlgorithm algorithm = new ThermoAlgorithmFactory().createThermoAlgorithm();
        final ThermoMeasureResult result = new ThermoMeasureResult();
        thermometer.getTemperatures(frame -> {
            algorithm.measureTemperature(frame, result);
            System.out.println("type: " + result.getType() + ", temperature: " + result.getTemperature());
            // Calling stop from inside the listener makes getTemperatures return after this frame.
            if (result.getType() == 1) thermometer.stop();
        });
    }
}
