/*
 * Declares one operation that writes a value into native camera metadata, without taking a key.
 */
package android.hardware.camera2.impl;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface SetCommand extends InstrumentedInterface {
  public <T> void setValue(CameraMetadataNative metadata, T value);
}
