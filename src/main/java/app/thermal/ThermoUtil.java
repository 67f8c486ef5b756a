/*
 * Static helpers for 32 by 32 thermal frames, indexed as temperatures[row][column].
 * findForeheadRect picks a band of rows holding values above a threshold. averageNeighborhoods
 * then scans the hottest interior pixels in that band and keeps a noise-trimmed mean for each
 * pixel whose neighbours agree with it. mean and robustMean round to one decimal. Logging is gated
 * by the shared debugEnabled flag. The remaining helpers run a chmod through su and read Android
 * system properties by reflection.
 */
package app.thermal;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThermoUtil {
    /**
     * Starts true until refreshDebugFlag runs. It also gates the extra neighbour logging done in
     * averageNeighborhoods.
     */
    public static boolean debugEnabled = true;

    public static void refreshDebugFlag() {
        debugEnabled = Log.isLoggable("thermo", Log.DEBUG);
    }

    public static void logLeveled(int level, String msg, Object... args) {
        // Error-level messages are written even when debug logging is off.
        if (debugEnabled || level == Log.ERROR) {
            // Formatting happens only when arguments are given, so a message with a literal
            // percent sign and no arguments is not passed to String.format.
            if (args.length > 0)
                msg = String.format(msg, args);
            Log.println(level, "thermo", msg);
        }
    }

    public static void logIfDebug(String msg) {
        if (debugEnabled) Log.d("thermo", msg);
    }

    public static void logDebug(String msg, Object... args) {
        logLeveled(Log.DEBUG, msg, args);
    }

    public static void logError(String msg) {
        Log.e("thermo", msg);
    }

    public static void logErrorFormat(String msg, Object... args) {
        logLeveled(Log.ERROR, msg, args);
    }

    public static void logException(Throwable e) {
        Log.e("thermo", Log.getStackTraceString(e));
    }

    public static List<Float> allTemperatures(float[][] temperatures) {
        // A null rect makes temperaturesInRect use all 1024 values, returned hottest first.
        return temperaturesInRect(temperatures, null);
    }

    /**
     * Keeps a pixel's value together with its column (x) and row (y), so the position survives
     * sorting by temperature.
     */
    public static class ThermoPixel {
        public float temperature;
        public int column;
        public int row;

        public ThermoPixel(float temperature, int column, int row) {
            this.temperature = temperature;
            this.column = column;
            this.row = row;
        }

        @Override
        public String toString() {
            return String.format("{%.1f(%02d,%02d)}", temperature, column, row);
        }
    }

    /**
     * Sorts all 1024 pixels hottest first and returns the first of the ten hottest that is off the
     * border, as a Point with x = column and y = row. Returns null when all ten lie on the border.
     */
    public static Point findHottestPoint(float[][] temperatures) {
        List<ThermoPixel> points = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            for (int j = 0; j < 32; j++) {
                points.add(new ThermoPixel(temperatures[i][j], j, i));
            }
        }
        Collections.sort(points, (p1, p2) -> {
            if (p1.temperature > p2.temperature) return -1;
            else if (p1.temperature < p2.temperature) return 1;
            return 0;
        });
        for (int i = 0; i < 10; i++) {
            ThermoPixel p = points.get(i);
            if (p.column > 0 && p.column < 31 && p.row > 0 && p.row < 31) {
                logIfDebug("top: " + p.toString());
                return new Point(p.column, p.row);
            }
        }
        return null;
    }

    /**
     * The array is indexed row first, so the column and row arguments are swapped on access.
     */
    public static void appendTemperature(StringBuilder sb, float[][] temperatures, int column, int row) {
        sb.append(String.format("{%.1f(%02d,%02d)}", temperatures[row][column], column, row));
    }

    /**
     * Prints row + 1 first. The center must be an interior pixel, or the neighbour access goes out
     * of bounds.
     */
    public static void dumpNeighborhood(float[][] temperatures, Point center) {
        StringBuilder sb = new StringBuilder("test: \n");
        int column = center.x, row = center.y;
        appendTemperature(sb, temperatures, column - 1, row + 1);
        sb.append(" ");
        appendTemperature(sb, temperatures, column, row + 1);
        sb.append(" ");
        appendTemperature(sb, temperatures, column + 1, row + 1);
        sb.append("\n");
        appendTemperature(sb, temperatures, column - 1, row);
        sb.append(" ");
        appendTemperature(sb, temperatures, column, row);
        sb.append(" ");
        appendTemperature(sb, temperatures, column + 1, row);
        sb.append("\n");
        appendTemperature(sb, temperatures, column - 1, row - 1);
        sb.append(" ");
        appendTemperature(sb, temperatures, column, row - 1);
        sb.append(" ");
        appendTemperature(sb, temperatures, column + 1, row - 1);
        logIfDebug(sb.toString());
    }

    /**
     * Rect.contains treats right and bottom as exclusive. A null rect, or one covering no pixel,
     * yields the whole frame.
     */
    public static List<Float> temperaturesInRect(float[][] temperatures, Rect rect) {
        List<Float> ret = new ArrayList<>();
        if (rect != null) {
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    if (rect.contains(j, i)) ret.add(temperatures[i][j]);
                }
            }
        }
        if (ret.isEmpty()) {
            //use all
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    ret.add(temperatures[i][j]);
                }
            }
        }
        // Sorted descending so the hottest values come first.
        Collections.sort(ret, (f1, f2) -> {
            if (f1 > f2) return -1;
            else if (f1 < f2) return 1;
            return 0;
        });
        return ret;
    }

    /**
     * Returns at most four values, one for each accepted pixel among the sorted candidates at
     * indices 1 to 9. The list can be empty, and callers must handle that.
     */
    public static List<Float> averageNeighborhoods(float[][] temperatures, Rect rect) {
        List<ThermoPixel> points = new ArrayList<>();
        if (rect != null) {
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    if (rect.contains(j, i)) {
                        points.add(new ThermoPixel(temperatures[i][j], j, i));
                    }
                }
            }
        }
        if (points.isEmpty()) {
            //use all
            for (int i = 0; i < 32; i++) {
                for (int j = 0; j < 32; j++) {
                    points.add(new ThermoPixel(temperatures[i][j], j, i));
                }
            }
        }
        Collections.sort(points, (p1, p2) -> {
            if (p1.temperature > p2.temperature) return -1;
            else if (p1.temperature < p2.temperature) return 1;
            return 0;
        });

        // Starts at 1, so the single hottest pixel is always skipped.
        int i = 1;
        String logInfo = null;
        List<Float> nearPoints = new ArrayList<>();
        List<Float> midPoints = new ArrayList<>();
        while (i < points.size()) {
            ThermoPixel p = points.get(i);
            int row = p.row;
            int column = p.column;
            float center = p.temperature;
            // Border pixels are passed over because some of their eight neighbours would fall
            // outside indices 0 to 31.
            if (column > 0 && column < 31 && row > 0 && row < 31) {
                nearPoints.clear();
                nearPoints.add(center);
                // Neighbours are read from the full frame, so they may lie outside the rect.
                addIfClose(column - 1, row + 1, temperatures, center, nearPoints);
                addIfClose(column, row + 1, temperatures, center, nearPoints);
                addIfClose(column + 1, row + 1, temperatures, center, nearPoints);
                addIfClose(column - 1, row, temperatures, center, nearPoints);
                addIfClose(column + 1, row, temperatures, center, nearPoints);
                addIfClose(column - 1, row - 1, temperatures, center, nearPoints);
                addIfClose(column, row - 1, temperatures, center, nearPoints);
                addIfClose(column + 1, row - 1, temperatures, center, nearPoints);
                // The center itself is in the list, so five means at least four of the eight
                // neighbours are within 1.5 of it.
                if (nearPoints.size() >= 5) {
                    // enough neighbours are close to the center
                    Collections.sort(nearPoints);
                    midPoints.add(robustMean(nearPoints));
                } else if (debugEnabled) {
                    // This neighbour dump is built only for the debug log and plays no part in the
                    // result.
                    List<Float> notCenters = new ArrayList<>();
                    notCenters.add(temperatures[row + 1][column - 1]);
                    notCenters.add(temperatures[row + 1][column]);
                    notCenters.add(temperatures[row + 1][column + 1]);

                    notCenters.add(temperatures[row][column - 1]);
                    notCenters.add(temperatures[row][column + 1]);

                    notCenters.add(temperatures[row - 1][column - 1]);
                    notCenters.add(temperatures[row - 1][column]);
                    notCenters.add(temperatures[row - 1][column + 1]);
                    logInfo = "measureTemperatures i: " + i + " center: " + center + " reason: nearPoints.size()=" + nearPoints.size() + " notCenters: " + notCenters;
                }
            } else if (debugEnabled) {
                logInfo = "measureTemperatures i: " + i + " center: " + center + " reason: 不允许是边界点";
            }
            // Checked after each candidate, so the loop ends after index 9 or once four averages
            // are collected.
            if (i > 8 || midPoints.size() > 3) {
                break;
            }
            i++;
        }
        // Only the last rejection reason is logged, and only when nothing was accepted.
        if (debugEnabled && midPoints.isEmpty() && logInfo != null) logIfDebug(logInfo);
        return midPoints;
    }

    public static void addIfClose(int column, int row, float[][] temperatures, float center, List<Float> nearPoints) {
        // The comparison is strict, so a neighbour exactly 1.5 away is left out.
        if (Math.abs(temperatures[row][column] - center) < 1.5f)
            nearPoints.add(temperatures[row][column]);
    }

    public static float mean(List<Float> temperatures) {
        float sum = 0;
        int cnt = temperatures.size();
        for (Float temperature : temperatures) {
            sum += temperature;
        }
        // Rounds to one decimal. Example: 36.44 and 36.52 sum to 72.96, and 36.48 rounds to 36.5.
        // An empty list gives NaN, which Math.round turns into 0.
        return Math.round(sum / cnt * 10) / 10f;
    }

    public static float meanRange(List<Float> temperatures, int start, int length) {
        float result;
        try {
            // subList throws on an out-of-range window, and the catch then falls back to the mean
            // of the whole list.
            result = mean(temperatures.subList(start, start + length));
        } catch (Exception e) {
            result = mean(temperatures);
        }
        return result;
    }

    // 去掉可能是噪音的点
    public static float robustMean(List<Float> temperatures) {
        // Keeps values within 0.3 of the rounded mean. Example: for 36.4, 36.5, 36.5 and 37.0 the
        // mean is 36.6, the value 37.0 is dropped, and the remaining three average 36.47, which
        // rounds to 36.5. If no value is kept, the mean is returned.
        float m = mean(temperatures), sum = 0;
        int cnt = 0;
        for (Float temperature : temperatures) {
            if (Math.abs(temperature - m) <= 0.3f) {
                sum += temperature;
                cnt += 1;
            }
        }
        float avg = cnt > 0 ? sum / cnt : m;
        return Math.round(avg * 10) / 10f;
    }

    public static boolean anyAbove(float[] temps, float threshold) {
        for (float t : temps) {
            // The comparison is strict, so a value equal to the threshold does not count.
            if (t > threshold) return true;
        }
        return false;
    }

    public static Rect findForeheadRect(float[][] temperatures, float threshold) {
        // The rect spans the full width, columns 0 to 32 with right exclusive. A top or bottom of
        // -1 means not found yet.
        Rect ret = new Rect(0, -1, 32, -1);
        for (int r = 0; r < 31; r++) {
            // Two adjacent warm rows are needed, so an isolated warm row does not start the band.
            if (anyAbove(temperatures[r], threshold) && anyAbove(temperatures[r + 1], threshold)) {
                ret.top = r;
                break;
            }
        }
        if (ret.top < 0) return null;
        for (int r = ret.top + 1; r < 32; r++) {
            if (!anyAbove(temperatures[r], threshold)) {
                // The bottom is exclusive, so the band includes the first row without warm values.
                // Example: rows 5 to 9 warm and row 10 not gives top 5 and bottom 11.
                ret.bottom = r + 1;
                break;
            }
        }
        if (ret.bottom < 0) ret.bottom = 32;
        if (ret.bottom - ret.top > 12) {
            // Caps the band at 12 rows. Example: warm from row 3 to the end gives bottom 32, which
            // is cut to 15.
            ret.bottom = ret.top + 12;
        }
        if (debugEnabled) Log.d("forehead", "rect: " + ret);
        return ret;
    }

    public static boolean ensureWritable(String path) {
        // Returns true at once when the file is already readable and writable. Otherwise it asks
        // su to chmod it to 666 and checks again.
        File f = new File(path);
        boolean result;
        if (!f.canRead() || !f.canWrite()) {
            try {
                Process su = Runtime.getRuntime().exec("/system/xbin/su");
                String cmd = "chmod 666 " + f.getAbsolutePath();
                // The command runs in the root shell, which exits after it; closing its input
                // ends the shell in any case.
                try (OutputStream in = su.getOutputStream()) {
                    in.write((cmd + "\nexit\n").getBytes());
                }
                // Blocks until the shell exits. Any exception, including a missing su binary,
                // makes the result false.
                su.waitFor();
                // The result reflects the read and write permission seen once the shell is done.
                if (!f.canRead() || !f.canWrite()) {
                    result = false;
                } else {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Chooses get, getInt, getLong or getBoolean by the runtime type of defaultValue; null and
     * other types use the String overload. The method is static, so the receiver passed to invoke
     * is ignored. Any failure in the lookup or the call returns defaultValue.
     */
    public static <T> T getSystemProperty(String key, T defaultValue) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            String method = "get";
            Class<?> expectedType = String.class;
            if (defaultValue != null) {
                if (defaultValue instanceof Integer) {
                    method += "Int";
                    expectedType = int.class;
                } else if (defaultValue instanceof Long) {
                    method += "Long";
                    expectedType = long.class;
                } else if (defaultValue instanceof Boolean) {
                    method += "Boolean";
                    expectedType = boolean.class;
                }
            }
            return (T) props.getMethod(method, String.class, expectedType).invoke(props, key, defaultValue);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultValue;
        }
    }
}
