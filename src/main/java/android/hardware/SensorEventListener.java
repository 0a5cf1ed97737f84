/*
 * Declares listener callbacks for each new SensorEvent and for a sensor's changed accuracy.
 */
package android.hardware;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public abstract interface SensorEventListener extends InstrumentedInterface {
    public abstract void onSensorChanged(SensorEvent event);

    public abstract void onAccuracyChanged(Sensor sensor, int accuracy);
}
