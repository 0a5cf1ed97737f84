/*
 * Adds onFlushCompleted, which names the sensor whose flush has finished.
 */
package android.hardware;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public abstract interface SensorEventListener2 extends SensorEventListener, InstrumentedInterface {
    public abstract void onFlushCompleted(Sensor sensor);
}
