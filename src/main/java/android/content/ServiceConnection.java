/*
 * Callbacks receiving a ComponentName when a service connects, with its IBinder, or disconnects.
 */
package android.content;

import android.os.IBinder;

import org.robolectric.internal.bytecode.InstrumentedInterface;

public interface ServiceConnection extends InstrumentedInterface {

  void onServiceDisconnected(ComponentName name);

  void onServiceConnected(ComponentName name, IBinder service);
}
