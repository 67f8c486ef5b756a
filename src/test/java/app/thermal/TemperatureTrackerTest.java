/*
 * Drives the factory's algorithm with synthetic frames. It checks when the algorithm reports
 * nothing (-1), a quick reading (2) or a stable one (1), and how it treats a sudden drop and a
 * frame with no usable region. It also checks that a given rectangle limits what is measured.
 */
package app.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.zenridex.thermometry.ThermoAlgorithm;
import com.zenridex.thermometry.ThermoAlgorithmFactory;
import com.zenridex.thermometry.ThermoMeasureResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemperatureTrackerTest {

    // A 25.0 frame with a block of the given temperature in rows top..bottom-1, columns 10 to 19.
    static float[][] block(float temperature, int top, int bottom) {
        float[][] frame = new float[32][32];
        for (int r = 0; r < 32; r++)
            for (int c = 0; c < 32; c++)
                frame[r][c] = r >= top && r < bottom && c >= 10 && c < 20 ? temperature : 25.0f;
        return frame;
    }

    /**
     * JUnit builds a new instance for each test, so the algorithm's history starts empty in every
     * test.
     */
    private final ThermoAlgorithm algorithm = new ThermoAlgorithmFactory().createThermoAlgorithm();
    private final ThermoMeasureResult result = new ThermoMeasureResult();

    private void measure(float temperature) {
        algorithm.measureTemperature(block(temperature, 8, 16), result);
    }

    @Test
    public void quickThenStableReadingAfterARise() {
        measure(36.0f);
        measure(36.0f);
        measure(36.1f);
        // Three frames give no reading; the fourth gives 36.1, not the newest value, 36.2.
        assertEquals(-1, result.getType());
        float[][] frame = block(36.2f, 8, 16);
        algorithm.measureTemperature(frame, result);
        // The result holds the very array that was passed in.
        assertSame(frame, result.getLatestFrame());
        assertEquals(2, result.getType());
        assertEquals(36.1f, result.getTemperature(), 0.001f);
        // readings 36.0 to 38.0 in steps of 0.1: the five above the median are 37.4 to 37.8
        for (int k = 3; k < 20; k++) {
            measure(36.0f + k / 10f);
            assertEquals(-1, result.getType());
        }
        measure(38.0f);
        assertEquals(1, result.getType());
        // 37.6 is the mean of those five readings: (37.4+37.5+37.6+37.7+37.8)/5.
        assertEquals(37.6f, result.getTemperature(), 0.001f);
    }

    @Test
    public void dropIsReportedAtOnceAndEmptyFrameChangesNothing() {
        for (int k = 0; k < 4; k++) measure(36.5f);
        measure(34.5f);
        assertEquals(2, result.getType());
        // After four steady 36.5 frames, a drop of 2.0 is reported on the very next frame with the
        // new value.
        assertEquals(34.5f, result.getTemperature(), 0.001f);

        // hot pixels with no close neighbours: no neighbourhood qualifies
        float[][] spots = new float[32][32];
        for (int r = 0; r < 32; r++)
            for (int c = 0; c < 32; c++)
                spots[r][c] = r % 3 == 0 && c % 3 == 0 ? 36.0f : 20.0f;
        // The factory's algorithm is a TemperatureTracker, and the cast reaches its stableTemp and
        // history fields.
        TemperatureTracker tracker = (TemperatureTracker) algorithm;
        tracker.measureTemperature(spots, result);
        assertEquals(-1, result.getType());
        // A frame with no usable region leaves the stable temperature as it was, and the history
        // is empty afterwards.
        assertEquals(34.5f, tracker.stableTemp, 0.001f);
        assertEquals(0, tracker.history.size());
    }

    @Test
    public void givenRectIsMeasured() {
        float[][] frame = block(36.5f, 2, 7);
        float[][] lower = block(35.0f, 20, 27);
        System.arraycopy(lower, 20, frame, 20, 7);
        // The rect covers rows 20 to 26, the 35.0 block; the hotter 36.5 block in rows 2 to 6 lies
        // outside it, so a 35.0 result shows that only the rect is measured.
        for (int k = 0; k < 4; k++) algorithm.measureTemperature(frame, new Rect(0, 20, 32, 27), result);
        assertEquals(2, result.getType());
        assertEquals(35.0f, result.getTemperature(), 0.001f);
    }
}
