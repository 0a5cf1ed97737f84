/*
 * Checks that SensorEvent and TriggerEvent allocate their values array at the size given to the
 * constructor, and keep the fields set on them. Both throw NegativeArraySizeException when given a
 * negative size.
 */
package android.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import local.sdk23.host.HostRunner;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Sensor and trigger events made with their sizes, as the sensor manager makes them. */
@RunWith(HostRunner.class)
public class SensorEventsTest {
    @Test
    public void eventsHoldTheValuesSet() {
        // Size 3 gives three values, all 0 until set, so the middle value, which is never set,
        // stays 0.
        SensorEvent event = new SensorEvent(3);
        event.values[0] = 1.5f;
        event.values[2] = -9.8f;
        event.accuracy = SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        event.timestamp = 42L;
        assertArrayEquals(new float[] {1.5f, 0f, -9.8f}, event.values, 0f);
        assertEquals(SensorManager.SENSOR_STATUS_ACCURACY_HIGH, event.accuracy);
        assertEquals(42L, event.timestamp);

        // A size of 1 gives a single value.
        TriggerEvent trigger = new TriggerEvent(1);
        trigger.values[0] = 1f;
        trigger.timestamp = 7L;
        assertArrayEquals(new float[] {1f}, trigger.values, 0f);
        assertEquals(7L, trigger.timestamp);
    }

    @Test
    public void aNegativeSizeIsRefused() {
        // Both constructors fail with -1, as allocating an array of that length does.
        assertThrows(NegativeArraySizeException.class, () -> new SensorEvent(-1));
        assertThrows(NegativeArraySizeException.class, () -> new TriggerEvent(-1));
    }
}
