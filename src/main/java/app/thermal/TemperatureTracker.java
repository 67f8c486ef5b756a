/*
 * Turns a stream of thermal frames into temperature reports by tracking one reference reading
 * across calls. Each frame is reduced to a single value: a forehead region is found, the hottest
 * steady pixels in it are averaged, and their mean is taken. A jump of more than 1.5 from the
 * reference starts a new series. A drop is also reported at once with code 2. A rise marks a new
 * subject, who gets an early code-2 report after three close readings and a code-1 report once 21
 * close readings have built up.
 */
package app.thermal;

import android.graphics.Rect;

import com.zenridex.thermometry.ThermoAlgorithm;
import com.zenridex.thermometry.ThermoMeasureResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TemperatureTracker implements ThermoAlgorithm {
    /**
     * Readings that fell within 1.5 of the reference since the last reset. The early report does
     * not clear it, so it keeps filling toward 21.
     */
    public List<Float> history = new ArrayList<>();
    /**
     * Starts at 0, so the first real reading differs by more than 1.5, clears history and sets
     * newPerson.
     */
    public float stableTemp = 0;
    public boolean newPerson = true;
    public float threshold;

    public TemperatureTracker() {
        this(30.0f);
    }

    public TemperatureTracker(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void measureTemperature(float[][] temperatures, Rect foreheadRect, ThermoMeasureResult result) {
        // Code -1 is left in place when no neighbourhood average is found and the method returns
        // early.
        result.setType(-1);
        result.setLatestFrame(temperatures);
        List<Float> ts = ThermoUtil.averageNeighborhoods(temperatures, foreheadRect);
        if (ts.isEmpty())
            return;
        float t = ThermoUtil.mean(ts);
        if (ThermoUtil.debugEnabled) ThermoUtil.logDebug("measureTemperature: %s, average: %.1f", ts, t);
        // Example: with a reference of 36.5, a reading of 34.8 is reported at once, while 38.2
        // marks a new subject; both become the new reference.
        if (Math.abs(t - stableTemp) > 1.5f) {
            //新的温度点
            if (t < stableTemp) {
                // a drop is reported at once
                result.set(2, t);
            } else {
                newPerson = true;
            }
            //重新计算
            history.clear();
            stableTemp = t;
        } else {
            //一轮计算
            history.add(t);
            // Example: after the reset at 36.5, the readings 36.6, 36.4 and 36.5 bring history to
            // three, and robustMean gives 36.5 as the early report.
            if (newPerson && history.size() > 2) {
                stableTemp = ThermoUtil.robustMean(history);
                result.set(2, stableTemp);
                newPerson = false;
            } else if (history.size() >= 21) {
                Collections.sort(history);
                // After the ascending sort, indices 14 to 18 are five values from the upper-middle
                // of the 21 readings, so the coolest fourteen and the hottest two are dropped.
                stableTemp = ThermoUtil.robustMean(history.subList(14, 19));
                if (ThermoUtil.debugEnabled) ThermoUtil.logDebug("measure result: %.1f @21: %s", stableTemp, history);
                result.set(1, stableTemp);
                history.clear();
            } else {
                // Follows the latest reading, so the next frame is compared with this one rather
                // than with an old average.
                stableTemp = t;
            }
        }
    }

    @Override
    public void measureTemperature(float[][] temperatures, ThermoMeasureResult result) {
        // A null forehead rect makes averageNeighborhoods fall back to the whole frame.
        measureTemperature(temperatures, ThermoUtil.findForeheadRect(temperatures, threshold), result);
    }
}
