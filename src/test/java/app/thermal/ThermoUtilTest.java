/*
 * Exercises ThermoUtil's frame helpers, its logging under the thermo tag, its typed
 * system-property reads and its writability check. Robolectric's ShadowLog and
 * ShadowSystemProperties set the Android state and observe it.
 */
package app.thermal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThermoUtilTest {

    private static float[][] frame(float background) {
        float[][] frame = new float[32][32];
        for (float[] row : frame) Arrays.fill(row, background);
        return frame;
    }

    @Test
    public void findForeheadRect() {
        // Every expected rect spans all 32 columns and starts at the block's first hot row. Block
        // 8-15 ends at 17, a block reaching row 29 also ends at 17, and block 20-31 ends at the
        // frame edge, 32.
        assertEquals(new Rect(0, 8, 32, 17), ThermoUtil.findForeheadRect(TemperatureTrackerTest.block(36f, 8, 16), 30));
        assertEquals(new Rect(0, 5, 32, 17), ThermoUtil.findForeheadRect(TemperatureTrackerTest.block(36f, 5, 30), 30));
        assertEquals(new Rect(0, 20, 32, 32), ThermoUtil.findForeheadRect(TemperatureTrackerTest.block(36f, 20, 32), 30));
        float[][] rows = frame(25f);
        rows[3][4] = rows[5][4] = rows[7][4] = 36f;
        // Three single hot pixels two rows apart give no rectangle.
        assertNull(ThermoUtil.findForeheadRect(rows, 30));
    }

    @Test
    public void findHottestPoint() {
        ThermoUtil.debugEnabled = true;
        float[][] temperatures = frame(20f);
        temperatures[0][5] = 50f;
        temperatures[10][12] = 40f;
        temperatures[9][12] = 30f;
        Point hottest = ThermoUtil.findHottestPoint(temperatures);
        // Point is (x, y), so this is column 12, row 10, at 40.0; the hotter 50.0 in row 0 is not
        // chosen.
        assertEquals(new Point(12, 10), hottest);
        ShadowLog.clear();
        ThermoUtil.dumpNeighborhood(temperatures, hottest);
        String dump = ShadowLog.getLogsForTag("thermo").get(0).msg;
        // Entries read value(column,row) with two-digit coordinates, and the dump ends with row 9,
        // just above the hot point.
        assertTrue(dump, dump.endsWith("{20.0(11,09)} {30.0(12,09)} {20.0(13,09)}"));

        Arrays.fill(temperatures[0], 50f);
        // With the whole of row 0 at 50.0, no point is returned.
        assertNull(ThermoUtil.findHottestPoint(temperatures));
    }

    @Test
    public void temperatureLists() {
        float[][] temperatures = frame(20f);
        temperatures[1][1] = 30f;
        temperatures[2][2] = 31f;
        temperatures[3][3] = 40f;
        // Rect(1,1,3,3) takes rows and columns 1 and 2: 30.0, 31.0 and two 20.0 values, hottest
        // first; the 40.0 at (3,3) lies outside.
        assertEquals(Arrays.asList(31f, 30f, 20f, 20f), ThermoUtil.temperaturesInRect(temperatures, new Rect(1, 1, 3, 3)));
        // An empty rect yields all 1024 values, the same sorted list that allTemperatures gives.
        List<Float> all = ThermoUtil.temperaturesInRect(temperatures, new Rect(5, 5, 5, 5));
        assertEquals(1024, all.size());
        assertEquals(Arrays.asList(40f, 31f, 30f, 20f), all.subList(0, 4));
        assertEquals(all, ThermoUtil.allTemperatures(temperatures));

        assertEquals(36.7f, ThermoUtil.mean(Arrays.asList(36.6f, 36.7f)), 0.001f);
        assertEquals(0f, ThermoUtil.mean(Arrays.asList()), 0f);
        List<Float> values = Arrays.asList(1f, 2f, 3f, 4f);
        assertEquals(2.5f, ThermoUtil.meanRange(values, 1, 2), 0.001f);
        // Both ranges give 2.5, which is also the mean of all four values, and an end past the
        // list's size does not throw.
        assertEquals(2.5f, ThermoUtil.meanRange(values, 2, 5), 0.001f);
        assertEquals(37.0f, ThermoUtil.robustMean(Arrays.asList(36.4f, 36.5f, 36.6f, 38.5f)), 0.001f);
        // The first case equals the plain mean, 148.0/4 = 37.0; in the second the plain mean would
        // be 183.5/5 = 36.7, yet 36.5 is expected.
        assertEquals(36.5f, ThermoUtil.robustMean(Arrays.asList(36.5f, 36.5f, 36.5f, 36.6f, 37.4f)), 0.001f);
    }

    @Test
    public void debugLogging() {
        ShadowLog.setLoggable("thermo", Log.DEBUG);
        ThermoUtil.refreshDebugFlag();
        assertTrue(ThermoUtil.debugEnabled);
        ShadowLog.clear();
        // %.1f rounds 36.54 to 36.5 in the logged text.
        ThermoUtil.logDebug("t=%.1f", 36.54f);
        // The stored message is the literal 100%, so logIfDebug applies no formatting.
        ThermoUtil.logIfDebug("100%");
        ShadowLog.setLoggable("thermo", Log.INFO);
        ThermoUtil.refreshDebugFlag();
        assertFalse(ThermoUtil.debugEnabled);
        // At INFO both debug calls log nothing, so only the three error-level calls add entries,
        // five in all.
        ThermoUtil.logDebug("hidden %d", 1);
        ThermoUtil.logIfDebug("hidden");
        ThermoUtil.logErrorFormat("error %d", 2);
        ThermoUtil.logError("plain");
        ThermoUtil.logException(new IllegalStateException("broken"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("thermo");
        assertEquals(5, logs.size());
        assertEquals("t=36.5", logs.get(0).msg);
        assertEquals("100%", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(2).type);
        assertEquals("error 2", logs.get(2).msg);
        assertEquals("plain", logs.get(3).msg);
        assertTrue(logs.get(4).msg.startsWith("java.lang.IllegalStateException: broken"));
    }

    @Test
    public void deviceSetupHelpers() throws Exception {
        ShadowSystemProperties.override("persist.test.int", "42");
        ShadowSystemProperties.override("persist.test.long", "5000000000");
        ShadowSystemProperties.override("persist.test.bool", "true");
        ShadowSystemProperties.override("persist.test.string", "/dev/ttyS1");
        assertEquals(Integer.valueOf(42), ThermoUtil.getSystemProperty("persist.test.int", 7));
        // The type of the default picks the parser: 5000000000 fits only in a long.
        assertEquals(Long.valueOf(5000000000L), ThermoUtil.getSystemProperty("persist.test.long", 7L));
        assertEquals(Boolean.TRUE, ThermoUtil.getSystemProperty("persist.test.bool", false));
        assertEquals("/dev/ttyS1", ThermoUtil.getSystemProperty("persist.test.string", ""));
        assertEquals(Integer.valueOf(7), ThermoUtil.getSystemProperty("persist.test.unset", 7));

        File file = File.createTempFile("port", ".txt");
        file.deleteOnExit();
        assertTrue(ThermoUtil.ensureWritable(file.getPath()));
        // A path under a regular file cannot exist, so the check fails.
        assertFalse(ThermoUtil.ensureWritable(new File(file, "missing").getPath()));
    }
}
