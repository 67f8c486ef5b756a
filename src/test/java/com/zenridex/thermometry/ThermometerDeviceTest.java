/*
 * Feeds ThermometerDevice frames from a temporary file through the shadowed driver. It checks
 * delivery order, the port chosen by model, stopping from inside the listener, a nested stream
 * being refused, and how the device's lock orders stop against the stream's cleanup.
 */
package com.zenridex.thermometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ThermometerDeviceTest {

    /**
     * Collects the delivered frames; each test gets a new instance, so the list starts empty.
     */
    private final List<float[][]> frames = new ArrayList<>();

    // Writes three frames whose pixel (row, column) holds frame * 1000 + row * 32 + column.
    private ThermometerDevice deviceWithThreeFrames() throws Exception {
        File port = File.createTempFile("frames", ".txt");
        port.deleteOnExit();
        try (PrintWriter out = new PrintWriter(port)) {
            for (int f = 0; f < 3; f++) {
                for (int r = 0; r < 32; r++) {
                    for (int c = 0; c < 32; c++) out.print((f * 1000 + r * 32 + c) + " ");
                    out.println();
                }
                // A blank line between frames, which the shadow skips.
                out.println();
            }
        }
        // The constructor reads these properties, so they must be set before it runs.
        ShadowSystemProperties.override("persist.thermometry.device", port.getPath());
        ShadowSystemProperties.override("persist.thermometry.baud_rate", "115200");
        ThermometerDevice device = new ThermometerDevice();
        assertEquals(port.getPath(), device.device);
        assertEquals(115200, device.baudRate);
        return device;
    }

    @Test
    public void streamsEveryFrameInOrder() throws Exception {
        ThermometerDevice device = deviceWithThreeFrames();
        assertTrue(device.isAvailable());
        device.getTemperatures(frames::add);
        assertEquals(3, frames.size());
        for (int f = 0; f < 3; f++) {
            assertEquals(f * 1000, frames.get(f)[0][0], 0f);
            // For f = 1 this pixel holds 1000 + 2*32 + 5 = 1069.
            assertEquals(f * 1000 + 2 * 32 + 5, frames.get(f)[2][5], 0f);
        }
        // A finished stream leaves the handle at 0.
        assertEquals(0, device.handle);
    }

    @Test
    public void portChosenByModel() {
        ShadowBuild.setModel("TPS467");
        ThermometerDevice device = new ThermometerDevice();
        assertEquals("/dev/ttyS3", device.device);
        assertEquals(921600, device.baudRate);
        ShadowBuild.setModel("other");
        device = new ThermometerDevice();
        assertEquals("/dev/ttyUSB7", device.device);
        // /dev/ttyUSB7 does not exist here, and the shadow checks only that the path is readable.
        assertFalse(device.isAvailable());
    }

    @Test
    public void stopFromListenerEndsStream() throws Exception {
        ThermometerDevice device = deviceWithThreeFrames();
        device.getTemperatures(frame -> {
            frames.add(frame);
            device.stop();
        });
        // Calling stop inside the listener ends the stream after the first frame.
        assertEquals(1, frames.size());
        device.getTemperatures(frames::add);
        // The same device can stream again, and the new stream starts from the file's first frame
        // and adds all three.
        assertEquals(4, frames.size());
    }

    @Test
    public void stopWhileStreamEndsNeverReachesDeletedHandle() throws Exception {
        ThermometerDevice device = deviceWithThreeFrames();
        CountDownLatch lastFrame = new CountDownLatch(1);
        CountDownLatch locked = new CountDownLatch(1);
        Thread reader = new Thread(() -> device.getTemperatures(frame -> {
            frames.add(frame);
            if (frames.size() < 3) return;
            lastFrame.countDown();
            try {
                // The reader waits inside the third frame's callback until the main thread holds
                // the device's monitor.
                locked.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        reader.start();
        lastFrame.await();
        // Holding the device's lock, the stream ends and the reader waits in its cleanup.
        synchronized (device) {
            locked.countDown();
            while (reader.getState() != Thread.State.BLOCKED) Thread.yield();
            // BLOCKED shows that the reader has left the last callback and is queued on the
            // monitor, so stop runs before the handle is deleted; the shadow's nativeStop throws
            // on a deleted handle.
            device.stop();
        }
        reader.join();
        // Once the reader gets the monitor, its cleanup deletes the handle.
        assertEquals(0, device.handle);
    }

    @Test
    public void secondStreamIsRefused() throws Exception {
        ThermometerDevice device = deviceWithThreeFrames();
        List<Exception> refused = new ArrayList<>();
        device.getTemperatures(frame -> {
            frames.add(frame);
            try {
                device.getTemperatures(frames::add);
            } catch (IllegalStateException e) {
                refused.add(e);
            }
        });
        // All three nested calls are refused and add no frames, while the outer stream still
        // delivers all three.
        assertEquals(3, refused.size());
        assertEquals(3, frames.size());
    }
}
