/*
 * Supplies TemperatureTracker as the ThermoAlgorithm implementation whenever this factory is
 * asked.
 */
package com.zenridex.thermometry;

import app.thermal.TemperatureTracker;

public class ThermoAlgorithmFactory implements ThermoAlgorithm.Factory {

    @Override
    public ThermoAlgorithm createThermoAlgorithm() {
        return new TemperatureTracker();
    }

}
