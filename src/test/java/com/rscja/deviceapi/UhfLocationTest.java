/*
 * Runs UhfLocation against a StandInReader reached over a StandInBle link and records every value
 * the location callback gives. While the Robolectric main looper is advanced, the test changes the
 * sought tag's RSSI and then removes the tag from the field. It also checks that a second start is
 * refused, that stopping ends the inventory and clears the filter, and that starting fails once
 * the link is gone.
 */
package com.rscja.deviceapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rscja.deviceapi.uhfble.UhfBleReader;
import com.rscja.deviceapi.uhfble.UhfBleReaderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.StandInBle;
import standin.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class UhfLocationTest {
    /**
     * A copy-on-write list, so adds from the callback and contains checks from the test need no
     * locking.
     */
    private final List<Integer> values = new CopyOnWriteArrayList<>();

    /** Lets the clock run until the callback has given value; false after 20 s of reader time. */
    private boolean awaitValue(int value) throws InterruptedException {
        // Each round gives other threads 5 ms of real time and then moves the looper on by 100 ms,
        // so 200 rounds make the 20 s limit.
        for (int i = 0; i < 200 && !values.contains(value); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return values.contains(value);
    }

    @Test
    public void valueFollowsTheTagsSignalFallsToZeroWhenItLeavesAndStopClearsTheFilter() throws InterruptedException {
        StandInReader reader = new StandInReader();
        StandInReader.Tag sought = new StandInReader.Tag("E20000172211014418900001", -70f);
        reader.field.add(sought);
        reader.field.add(new StandInReader.Tag("E20000172211014418900002", -40f));
        StandInBle ble = StandInBle.attach(reader, "00:11:22:33:44:66");
        UhfBleReader uhf = UhfBleReaderTest.connect("00:11:22:33:44:66");
        UhfLocation location = new UhfLocation(RuntimeEnvironment.getApplication(), uhf);
        assertTrue(location.startLocation2("E20000172211014418900001", 1, 32, values::add));
        // A second start while the first is still running is refused.
        assertFalse(location.startLocation2("E20000172211014418900001", 1, 32, values::add));
        assertTrue(awaitValue(22));
        // Raising the sought tag from -70 to -50 must lift the value from 22 to 67.
        sought.rssi = -50f;
        assertTrue(awaitValue(67));
        assertFalse(values.contains(100)); // the stronger tag beside it is filtered out
        reader.field.remove(sought);
        assertTrue(awaitValue(0));
        assertTrue(awaitValue(63)); // decays from 67 in steps of 4
        assertTrue(location.stopLocation());
        // A single inventory now returns the other tag. The removed EPC was the filter, so this
        // shows that stopping cleared it.
        assertFalse(uhf.isWorking());
        assertEquals("E20000172211014418900002", uhf.inventorySingleTag().getEPC());
        ble.dropLink();
        // With the link dropped, starting fails.
        assertFalse(location.startLocation2("E20000172211014418900001", 1, 32, values::add));
    }
}
