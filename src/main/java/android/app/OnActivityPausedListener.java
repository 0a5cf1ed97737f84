/*
 * Callback interface whose single method receives the paused Activity.
 */
package android.app;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface OnActivityPausedListener
    extends
        InstrumentedInterface
{
  public void onPaused(Activity activity);
}
