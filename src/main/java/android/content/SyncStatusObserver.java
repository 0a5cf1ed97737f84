/*
 * Declares a single-method callback, onStatusChanged, taking one int.
 */
package android.content;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface SyncStatusObserver extends InstrumentedInterface {
  public void onStatusChanged(int which);
}
