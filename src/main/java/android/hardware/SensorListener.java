/*
 * Deprecated listener keyed by int sensor identifiers, receiving raw float values and accuracies.
 */
package android.hardware;

import org.robolectric.internal.bytecode.InstrumentedInterface;

@Deprecated
public abstract interface SensorListener extends InstrumentedInterface {
    public abstract void onSensorChanged(int sensor, float[] values);

    public abstract void onAccuracyChanged(int sensor, int accuracy);
}
