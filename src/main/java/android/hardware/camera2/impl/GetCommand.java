/*
 * Declares one operation that reads the value for a typed key from native camera metadata.
 */
package android.hardware.camera2.impl;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface GetCommand extends InstrumentedInterface {
  public <T> T getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key);
}
